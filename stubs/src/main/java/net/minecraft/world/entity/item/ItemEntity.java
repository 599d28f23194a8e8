// Stand-in for the host API net.minecraft.world.entity.item.ItemEntity, written from the mod's calls.
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

/** A dropped stack: falls, ages (gone after 6000 ticks) and is picked up by a touching player once its delay is over. */
public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    @Nullable private UUID thrower;
    @Nullable private UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.random.nextDouble() * 0.2 - 0.1, 0.2, level.random.nextDouble() * 0.2 - 0.1);
    }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        setItem(stack);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected double getDefaultGravity() { return 0.04; }

    @Override
    public void tick() {
        if (getItem().isEmpty()) { discard(); return; }
        super.tick();
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        // Unlike the game, the item neither floats up in water or lava nor merges with nearby
        // matching stacks.
        applyGravity();
        move(MoverType.SELF, getDeltaMovement());
        // The game scales ground sliding by the friction of the block below, so items slide
        // further on ice; this stub always uses 0.6.
        setDeltaMovement(getDeltaMovement().multiply(onGround() ? 0.6 : 0.98, 0.98, onGround() ? 0.6 : 0.98));
        if (age != -32768) age++;
        if (!level().isClientSide && age >= LIFETIME) discard();
    }

    public void playerTouch(Player player) {
        if (level().isClientSide || pickupDelay > 0 || getItem().isEmpty()) return;
        if (target != null && !target.equals(player.getUUID())) return;
        ItemStack stack = getItem();
        // In the game a pickup also plays the take animation and counts in the player's
        // statistics; here the stack only moves into the inventory.
        player.getInventory().add(stack);
        if (stack.isEmpty()) discard();
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { item = stack == null ? ItemStack.EMPTY : stack; }
    public int getAge() { return age; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setThrower(Entity e) { thrower = e.getUUID(); }
    public void setTarget(@Nullable UUID target) { this.target = target; }
    @Nullable public Entity getOwner() { return level().getEntity(thrower); }

    @Override public boolean isAttackable() { return false; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Age", age);
        tag.putInt("PickupDelay", pickupDelay);
        if (thrower != null) tag.putUUID("Thrower", thrower);
        if (target != null) tag.putUUID("Owner", target);
        if (!item.isEmpty()) tag.put("Item", item.save(level().registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        age = tag.getInt("Age");
        pickupDelay = tag.getInt("PickupDelay");
        thrower = tag.hasUUID("Thrower") ? tag.getUUID("Thrower") : null;
        target = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        setItem(tag.contains("Item") ? ItemStack.parseOptional(level().registryAccess(), tag.getCompound("Item")) : ItemStack.EMPTY);
        if (item.isEmpty()) discard();
    }
}
