// Stand-in for the host API net.minecraft.world.entity.player.Player, written from the mod's calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import org.jetbrains.annotations.Nullable;

public abstract class Player extends LivingEntity {
    /** Key of the sub-tag of the persistent data that is kept across death. */
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";

    static { DefaultAttributes.put(EntityType.PLAYER, createAttributes().build()); }

    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    protected FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final GameProfile gameProfile;
    @Nullable public AbstractContainerMenu containerMenu;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    public int takeXpDelay;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        setUUID(profile.getId());
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED);
    }

    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    public GameProfile getGameProfile() { return gameProfile; }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot.getType()) {
            case HAND -> slot == EquipmentSlot.MAINHAND ? inventory.getSelected() : inventory.offhand.get(0);
            case HUMANOID_ARMOR -> inventory.armor.get(slot.getIndex());
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        ItemStack s = stack == null ? ItemStack.EMPTY : stack;
        switch (slot.getType()) {
            case HAND -> { if (slot == EquipmentSlot.MAINHAND) inventory.setItem(inventory.selected, s); else inventory.offhand.set(0, s); }
            case HUMANOID_ARMOR -> inventory.armor.set(slot.getIndex(), s);
            default -> {}
        }
    }

    @Override public Iterable<ItemStack> getArmorSlots() { return inventory.armor; }
    @Override public Iterable<ItemStack> getAllSlots() { return java.util.List.of(getMainHandItem(), getOffhandItem(), inventory.armor.get(0), inventory.armor.get(1), inventory.armor.get(2), inventory.armor.get(3)); }

    /**
     * The game asks the player's game mode; this stub treats the instabuild ability as creative.
     */
    public boolean isCreative() { return abilities.instabuild; }
    /**
     * In the game a player in spectator mode answers true; here it is always false, so the
     * spectator checks in tick and TargetingConditions never skip a player.
     */
    @Override public boolean isSpectator() { return false; }

    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    @Override public String getScoreboardName() { return gameProfile.getName(); }
    public Scoreboard getScoreboard() { return level().getScoreboard(); }

    /**
     * Does nothing here; in the game the message is shown to the player in chat or, with
     * actionBar, above the hotbar.
     */
    public void displayClientMessage(Component message, boolean actionBar) {}
    /**
     * The game sets containerMenu back to the player's own inventory menu, not to null.
     */
    public void closeContainer() { containerMenu = null; }

    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        super.tick();
        // The game's server tick also runs the food data (hunger and natural healing); this stub
        // does not.
        cooldowns.tick();
        if (!level().isClientSide && isAlive() && !isSpectator()) {
            for (net.minecraft.world.entity.Entity e : level().getEntities(this, getBoundingBox().inflate(1.0, 0.5, 1.0))) {
                if (e.isRemoved()) continue;
                if (e instanceof ItemEntity item) item.playerTouch(this);
                else if (e instanceof net.minecraft.world.entity.ExperienceOrb orb) orb.playerTouch(this);
                else if (e instanceof net.minecraft.world.entity.projectile.AbstractArrow arrow) arrow.playerTouch(this);
            }
        }
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    /** A left-click on an entity: AttackEntityEvent (cancelled: no attack), the held item's onLeftClickEntity (true: no attack), then the hit with the attack damage and the held item's hurtEnemy. */
    public void attack(net.minecraft.world.entity.Entity target) {
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled()) return;
        ItemStack stack = getMainHandItem();
        if (!stack.isEmpty() && stack.getItem().onLeftClickEntity(stack, this, target)) return;
        if (!target.isAttackable()) return;
        // Unlike the game, the damage is not scaled by the attack cooldown and gets no critical,
        // sweep or enchantment bonus.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        if (damage <= 0.0F || !target.hurt(damageSources().playerAttack(this), damage)) return;
        // After a sprint knockback the game also slows the attacker to 0.6 of its motion and stops
        // the sprint; this stub does neither.
        if (isSprinting() && target instanceof LivingEntity l) l.knockback(0.5, Math.sin(Math.toRadians(getYRot())), -Math.cos(Math.toRadians(getYRot())));
        setLastHurtMob(target);
        ItemStack held = getMainHandItem();
        if (target instanceof LivingEntity l && held.hurtEnemy(l, this)) held.postHurtEnemy(l, this);
    }

    @Override
    protected void hurtArmor(DamageSource source, float amount) { doHurtEquipment(source, amount, EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD); }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The game lets through every damage type tagged as bypassing invulnerability, not only
        // falling out of the world, and scales damage from mobs by difficulty.
        if (abilities.invulnerable && !source.is(net.minecraft.world.damagesource.DamageTypes.FELL_OUT_OF_WORLD)) return false;
        return super.hurt(source, amount);
    }

    /** Throws the stack in front of the player (at the feet when dying); the item entity joins the level. */
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) { return drop(stack, throwRandomly, false); }

    @Nullable
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean retainOwnership) {
        if (stack.isEmpty()) return null;
        ItemEntity e = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        e.setPickUpDelay(40);
        if (retainOwnership) e.setThrower(this);
        if (throwRandomly) {
            float f = getRandom().nextFloat() * 0.5F, a = getRandom().nextFloat() * (float) (Math.PI * 2);
            e.setDeltaMovement(-Math.sin(a) * f, 0.2, Math.cos(a) * f);
        } else {
            // The game adds a small random spread to this throw; here it goes straight along the
            // look direction.
            e.setDeltaMovement(getLookAngle().scale(0.3).add(0.0, 0.1, 0.0));
        }
        level().addFreshEntity(e);
        return e;
    }

    public int getXpNeededForNextLevel() {
        return experienceLevel >= 30 ? 112 + (experienceLevel - 30) * 9 : experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    public void giveExperiencePoints(int points) {
        experienceProgress += (float) points / getXpNeededForNextLevel();
        totalExperience = Math.max(0, totalExperience + points);
        while (experienceProgress < 0.0F) {
            float f = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) { giveExperienceLevels(-1); experienceProgress = 1.0F + f / getXpNeededForNextLevel(); }
            else { giveExperienceLevels(-1); experienceProgress = 0.0F; }
        }
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public void giveExperienceLevels(int levels) {
        experienceLevel += levels;
        if (experienceLevel < 0) { experienceLevel = 0; experienceProgress = 0.0F; totalExperience = 0; }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("Inventory", inventory.save(new ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.putFloat("XpP", experienceProgress);
        tag.putInt("XpLevel", experienceLevel);
        tag.putInt("XpTotal", totalExperience);
        abilities.addSaveData(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.load(tag.getList("Inventory", 10));
        inventory.selected = tag.getInt("SelectedItemSlot");
        experienceProgress = tag.getFloat("XpP");
        experienceLevel = tag.getInt("XpLevel");
        totalExperience = tag.getInt("XpTotal");
        abilities.loadSaveData(tag);
    }
}
