/*
 * Sandvich lying in the world that only the server updates, where it ages, falls and slides, and
 * heals or is collected by living entities whose box touches its own. Each server tick runs in a
 * fixed order: count down the pickup delay, age and possibly expire, move, then scan nearby
 * targets, so the first target that qualifies ends the entity. Its owner is kept only as a UUID,
 * so it survives saving and needs no live reference. If that owner is a player, pickup repairs a
 * damaged Sandvich in their inventory or hands over a new one.
 */
package com.pelmerio.tf2_mobs.common.world.entity.projectile;

import com.pelmerio.tf2_mobs.common.registry.ModItems;
import com.pelmerio.tf2_mobs.common.util.SandvichPickupBlacklist;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractHeavyEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * 盖伦之仁（Sandvich）在地面可交互后的投掷物：
 * <ul>
 *   <li>抛出者为玩家时，免拾取时间结束后可拾取（修复背包内的三明治或补发一个）；重甲不拾取；</li>
 *   <li>其他未满血单位靠近后回复 50% 最大生命（最多 50 点）并消失；</li>
 *   <li>最长存活 600 tick。</li>
 * </ul>
 */
public class SandvichEntity extends Entity implements GeoEntity {
    /**
     * Compared with lifeTicks after the increment, so the entity is discarded on its 600th server
     * tick.
     */
    public static final int MAX_LIFETIME_TICKS = 600;

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    @Nullable
    private UUID ownerUUID;
    private int lifeTicks;
    /**
     * Counted down before the pickup check in the same tick: a delay of 20 lets the owner pick it
     * up on the 20th tick.
     */
    private int pickupDelayTicks;

    public SandvichEntity(EntityType<? extends SandvichEntity> type, Level level) {
        super(type, level);
        noPhysics = false;
    }

    public void setPickupDelay(int ticks) {
        // Negative input is clamped to zero, which means immediate pickup.
        pickupDelayTicks = Math.max(0, ticks);
    }

    public void setOwner(@Nullable Entity owner) {
        ownerUUID = owner == null ? null : owner.getUUID();
    }

    public void setOwnerId(int entityId) {
        // If no entity has this id, the lookup yields null and setOwner clears the owner.
        Entity owner = level().getEntity(entityId);
        setOwner(owner);
    }

    @Nullable
    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    private boolean isOwner(Entity entity) {
        return ownerUUID != null && ownerUUID.equals(entity.getUUID());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        // Aging, movement and pickup run only on the server, so clients only see the synced
        // position.
        if (level().isClientSide) return;

        if (pickupDelayTicks > 0) {
            pickupDelayTicks--;
        }
        lifeTicks++;
        if (lifeTicks >= MAX_LIFETIME_TICKS) {
            discard();
            return;
        }

        applyMovement();

        // The box is grown by 0.1 so that targets just touching the Sandvich count, and
        // blacklisted or dead entities are left out before the loop.
        List<LivingEntity> candidates = level().getEntitiesOfClass(
                LivingEntity.class,
                getBoundingBox().inflate(0.1D),
                entity -> entity.isAlive() && !SandvichPickupBlacklist.isBlacklisted(entity)
        );

        // List order decides who benefits: the first owner player or hurt non-owner ends the scan,
        // and later candidates get nothing that tick.
        for (LivingEntity target : candidates) {
            if (tryOwnerPickup(target)) {
                return;
            }
            // The owner never heals from their own Sandvich, whether it is a Heavy or a player
            // still inside the pickup delay.
            if (isOwner(target) || target.getHealth() >= target.getMaxHealth()) {
                continue;
            }
            // Healing is half of max health, capped at 50: a 20-health target with 10 health gets
            // 10, and a 300-health target gets 50.
            target.heal(Math.min(target.getMaxHealth() * 0.5f, 50.0f));
            discard();
            return;
        }
    }

    private void applyMovement() {
        Vec3 velocity = getDeltaMovement();
        if (!this.isNoGravity()) {
            // Gravity is added before the move and drag after it, so a Sandvich dropped at rest
            // falls 0.04 on its first tick.
            velocity = velocity.add(0.0D, -0.04D, 0.0D);
        }
        this.move(MoverType.SELF, velocity);

        if (this.onGround()) {
            // On the ground, vertical speed is dropped and horizontal speed keeps 55% each tick,
            // so a slide of 1.0 falls to about 0.30 after two ticks.
            velocity = new Vec3(velocity.x * 0.55D, 0.0D, velocity.z * 0.55D);
        } else {
            velocity = velocity.scale(0.98D);
        }
        this.setDeltaMovement(velocity);
    }

    private boolean tryOwnerPickup(LivingEntity target) {
        if (!isOwner(target)) return false;
        // Heavies are turned away here, and the isOwner check in tick then keeps them from healing
        // as well.
        if (target instanceof AbstractHeavyEntity) return false;
        if (target instanceof Player player) {
            if (pickupDelayTicks > 0) return false;
            repairOrGiveSandvich(player);
            discard();
            return true;
        }
        return false;
    }

    private void repairOrGiveSandvich(Player player) {
        Item sandvichItem = ModItems.SANDVICH.get();
        Inventory inventory = player.getInventory();

        // Only the first damaged Sandvich stack is repaired, and only by one point. Undamaged
        // stacks are skipped, so the player then receives a new one.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty() || !stack.is(sandvichItem)) continue;
            if (stack.isDamaged()) {
                stack.setDamageValue(Math.max(0, stack.getDamageValue() - 1));
                inventory.setChanged();
                return;
            }
        }

        ItemStack fresh = new ItemStack(sandvichItem);
        int maxDamage = fresh.getMaxDamage();
        if (maxDamage > 0) {
            // The new stack starts one point short of its max damage: with a max damage of 10 it
            // gets a damage value of 9.
            fresh.setDamageValue(maxDamage - 1);
        }
        // If the inventory cannot take the stack, it is dropped at the player instead.
        if (!inventory.add(fresh)) {
            player.drop(fresh, false);
        }
        inventory.setChanged();
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A tag with no Owner clears the owner. Missing Life or PickupDelay keep their current
        // values.
        if (tag.hasUUID("Owner")) {
            this.ownerUUID = tag.getUUID("Owner");
        } else {
            this.ownerUUID = null;
        }
        if (tag.contains("Life")) {
            lifeTicks = tag.getInt("Life");
        }
        if (tag.contains("PickupDelay")) {
            pickupDelayTicks = Math.max(0, tag.getInt("PickupDelay"));
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // The Owner key is written only when an owner exists, which matches the hasUUID check on
        // read.
        if (ownerUUID != null) {
            tag.putUUID("Owner", ownerUUID);
        }
        tag.putInt("Life", lifeTicks);
        tag.putInt("PickupDelay", pickupDelayTicks);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }
}
