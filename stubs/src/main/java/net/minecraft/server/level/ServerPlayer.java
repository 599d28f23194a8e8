// Stand-in for the host API net.minecraft.server.level.ServerPlayer, written from the mod's calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private final ClientInformation clientInformation;
    private final List<Component> systemMessages = new ArrayList<>();
    private final List<Component> actionBarMessages = new ArrayList<>();
    private int containerCounter;
    public AbstractContainerMenu clientMenu;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation info) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server;
        this.clientInformation = info;
        this.gameMode = new ServerPlayerGameMode(this);
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    @Override public MinecraftServer getServer() { return server; }
    public net.minecraft.server.PlayerAdvancements getAdvancements() { return server.getPlayerList().getPlayerAdvancements(this); }
    public void teleportTo(ServerLevel to, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = serverLevel();
        if (to != from) {
            from.removeEntity(this); setLevel(to); moveTo(x, y, z, yRot, xRot); to.addNewPlayer(this);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), to.dimension()));
        }
        else moveTo(x, y, z, yRot, xRot);
    }
    public void restoreFrom(ServerPlayer old, boolean keepEverything) {
        boolean keepInv = keepEverything || serverLevel().getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY) || old.isSpectator();
        if (keepInv) {
            for (int i = 0; i < old.getInventory().getContainerSize(); i++) getInventory().setItem(i, old.getInventory().getItem(i));
            getInventory().selected = old.getInventory().selected;
            experienceLevel = old.experienceLevel; totalExperience = old.totalExperience; experienceProgress = old.experienceProgress;
        }
        if (keepEverything) setHealth(old.getHealth());
        net.minecraft.nbt.CompoundTag persisted = old.getPersistentData().getCompound(PERSISTED_NBT_TAG);
        if (!persisted.isEmpty()) getPersistentData().put(PERSISTED_NBT_TAG, persisted.copy());
        if (keepEverything) getPersistentData().merge(old.getPersistentData());
        net.neoforged.neoforge.attachment.AttachmentHolder.copyOnDeath(old, this, server.registryAccess());
        gameMode.changeGameModeForPlayer(old.gameMode.getGameModeForPlayer());
    }

    /**
     * Every op gets 4 here; Minecraft uses the level stored for that op in the ops list.
     */
    public int getPermissionLevel() { return server.getPlayerList().isOp(getGameProfile()) ? 4 : 0; }
    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        return new net.minecraft.commands.CommandSourceStack(server, serverLevel(), position(), this, getPermissionLevel());
    }
    public ClientInformation clientInformation() { return clientInformation; }
    public boolean setGameMode(GameType type) {
        if (!gameMode.changeGameModeForPlayer(type)) return false;
        getAbilities().instabuild = type.isCreative();
        getAbilities().invulnerable = type.isCreative() || type == GameType.SPECTATOR;
        getAbilities().mayfly = getAbilities().invulnerable;
        return true;
    }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }
    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }

    /**
     * Messages are only kept in lists for later reading; Minecraft sends them to the client
     * instead.
     */
    public void sendSystemMessage(Component message) { systemMessages.add(message); }
    @Override public void displayClientMessage(Component message, boolean actionBar) { (actionBar ? actionBarMessages : systemMessages).add(message); }
    public int nextContainerCounter() { containerCounter = containerCounter % 100 + 1; return containerCounter; }

    public OptionalInt openMenu(MenuProvider provider) { return openMenu(provider, (Consumer<RegistryFriendlyByteBuf>) null); }

    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != null) closeContainer();
        int id = nextContainerCounter();
        AbstractContainerMenu menu = provider.createMenu(id, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(server.registryAccess());
        if (extraData != null) extraData.accept(buf);
        // No open-screen packet is sent; instead the stub builds the client-side menu from the
        // same extra data and mirrors the server menu's changes into it.
        clientMenu = menu.getType() == null ? null : menu.getType().create(id, getInventory(), new RegistryFriendlyByteBuf(buf, server.registryAccess()));
        if (clientMenu != null) menu.setSynchronizer(net.minecraft.world.inventory.ContainerSynchronizer.mirrorTo(clientMenu));
        return OptionalInt.of(id);
    }

    /** Closing the open menu runs its removed() (menus hand back what their trays hold). */
    @Override public void closeContainer() { if (containerMenu != null) containerMenu.removed(this); containerMenu = null; clientMenu = null; }

    /** Each tick the open menu sends its changes, and closes once it is no longer valid for this player. */
    @Override public void tick() {
        super.tick();
        if (containerMenu != null) { containerMenu.broadcastChanges(); if (!containerMenu.stillValid(this)) closeContainer(); }
    }

    public List<Component> getSystemMessages() { return systemMessages; }
    public List<Component> getActionBarMessages() { return actionBarMessages; }
}
