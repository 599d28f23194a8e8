// Stand-in for the host API net.minecraft.world.entity.projectile.AbstractArrow, written from the mod's calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/**
 * Flies by its motion (drag 0.99, water inertia in water, gravity 0.05), calls onHit for the block or entity its path
 * meets, sticks in blocks (in ground, gone after 1200 ticks) and can be picked up by a touching player.
 */
public abstract class AbstractArrow extends Projectile {
    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }

    public Pickup pickup = Pickup.DISALLOWED;
    protected boolean inGround;
    protected int inGroundTime;
    public int shakeTime;
    @Nullable private BlockState lastState;
    private int life;
    private double baseDamage = 2.0;
    private boolean critArrow;
    private byte pierceLevel;
    @Nullable private SoundEvent soundEvent;
    private ItemStack pickupItemStack;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
        this.pickupItemStack = getDefaultPickupItem();
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level, ItemStack pickupItem, @Nullable ItemStack weapon) {
        this(type, level);
        this.pickupItemStack = pickupItem.copy();
        setPos(x, y, z);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickupItem, @Nullable ItemStack weapon) {
        this(type, owner.getX(), owner.getEyeY() - 0.1, owner.getZ(), level, pickupItem, weapon);
        setOwner(owner);
        if (owner instanceof Player) pickup = Pickup.ALLOWED;
    }

    protected abstract ItemStack getDefaultPickupItem();

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected double getDefaultGravity() { return 0.05; }
    protected float getWaterInertia() { return 0.6F; }

    public void setSoundEvent(SoundEvent sound) { soundEvent = sound; }
    public void setCritArrow(boolean crit) { critArrow = crit; }
    public void setPierceLevel(byte level) { pierceLevel = level; }
    public void setNoPhysics(boolean b) { noPhysics = b; }
    public boolean isNoPhysics() { return noPhysics; }
    protected ItemStack getPickupItem() { return pickupItemStack.copy(); }

    @Override
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        super.shoot(x, y, z, velocity, inaccuracy);
        life = 0;
    }

    @Override
    public void tick() {
        super.tick();
        boolean noPhys = isNoPhysics();
        Vec3 m = getDeltaMovement();
        if (xRotO == 0.0F && yRotO == 0.0F) {
            setYRot((float) (Mth.atan2(m.x, m.z) * 180.0 / Math.PI));
            setXRot((float) (Mth.atan2(m.y, m.horizontalDistance()) * 180.0 / Math.PI));
            yRotO = getYRot(); xRotO = getXRot();
        }
        BlockPos pos = blockPosition();
        BlockState state = level().getBlockState(pos);
        if (!state.isAir() && !noPhys) {
            for (AABB b : state.getCollisionShape(level(), pos).toAabbs()) {
                if (b.move(pos.getX(), pos.getY(), pos.getZ()).contains(position())) { inGround = true; break; }
            }
        }
        if (shakeTime > 0) shakeTime--;
        if (isInWaterOrRain()) clearFire();
        if (inGround && !noPhys) {
            if (lastState != state && level().noCollision(getBoundingBox().inflate(0.06))) {
                inGround = false;
                setDeltaMovement(m.multiply(random.nextFloat() * 0.2F, random.nextFloat() * 0.2F, random.nextFloat() * 0.2F));
                life = 0;
            } else if (!level().isClientSide) {
                if (++life >= 1200) discard();
            }
            inGroundTime++;
            return;
        }
        inGroundTime = 0;
        Vec3 from = position(), to = from.add(m);
        HitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS) to = hit.getLocation();
        while (!isRemoved()) {
            EntityHitResult eh = findHitEntity(from, to);
            if (eh != null) hit = eh;
            // The game drops a hit on a player whom the shooting player may not harm, and posts
            // ProjectileImpactEvent before onHit so listeners can cancel it; this stub does
            // neither.
            if (hit != null && hit.getType() != HitResult.Type.MISS && !noPhys) {
                onHit(hit);
                hasImpulse = true;
            }
            if (eh == null || pierceLevel <= 0) break;
            hit = null;
        }
        if (isRemoved()) return;
        m = getDeltaMovement();
        double x = getX() + m.x, y = getY() + m.y, z = getZ() + m.z;
        double h = m.horizontalDistance();
        setYRot((float) (Mth.atan2(noPhys ? -m.x : m.x, noPhys ? -m.z : m.z) * 180.0 / Math.PI));
        setXRot((float) (Mth.atan2(m.y, h) * 180.0 / Math.PI));
        setXRot(lerpRotation(xRotO, getXRot()));
        setYRot(lerpRotation(yRotO, getYRot()));
        setDeltaMovement(m.scale(isInWater() ? getWaterInertia() : 0.99F));
        if (!noPhys) applyGravity();
        setPos(x, y, z);
    }

    @Nullable
    protected EntityHitResult findHitEntity(Vec3 from, Vec3 to) {
        return ProjectileUtil.getEntityHitResult(level(), this, from, to, getBoundingBox().expandTowards(getDeltaMovement()).inflate(1.0), this::canHitEntity);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();
        double speed = getDeltaMovement().length();
        int dmg = Mth.ceil(Mth.clamp(speed * baseDamage, 0.0, Integer.MAX_VALUE));
        if (critArrow) dmg = (int) Math.min(random.nextInt(dmg / 2 + 2) + (long) dmg, Integer.MAX_VALUE);
        Entity owner = getOwner();
        DamageSource src = damageSources().arrow(this, owner == null ? this : owner);
        if (owner instanceof LivingEntity l) l.setLastHurtMob(target);
        // Unlike the game, a burning arrow does not set the target alight and a hit living target
        // gets no stuck-arrow count.
        if (target.hurt(src, (float) dmg)) {
            if (soundEvent != null) playSound(soundEvent, 1.0F, 1.2F / (random.nextFloat() * 0.2F + 0.9F));
            // A piercing arrow here is never used up by hits and can strike the same entity again;
            // the game skips entities it has already passed and removes the arrow after
            // pierceLevel + 1 of them.
            if (pierceLevel <= 0) discard();
        } else {
            setDeltaMovement(getDeltaMovement().scale(-0.1));
            setYRot(getYRot() + 180.0F);
            yRotO += 180.0F;
            // When the game removes a stalled arrow that players may pick up, it drops the arrow
            // item first; here it just vanishes.
            if (!level().isClientSide && getDeltaMovement().lengthSqr() < 1.0E-7) discard();
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        // The game also passes the hit on to the block, so bells ring, targets give a redstone
        // signal and burning arrows light TNT; this stub does not.
        lastState = level().getBlockState(result.getBlockPos());
        Vec3 d = result.getLocation().subtract(getX(), getY(), getZ());
        setDeltaMovement(d);
        Vec3 back = d.normalize().scale(0.05);
        setPos(getX() - back.x, getY() - back.y, getZ() - back.z);
        if (soundEvent != null) playSound(soundEvent, 1.0F, 1.2F / (random.nextFloat() * 0.2F + 0.9F));
        inGround = true;
        shakeTime = 7;
        setCritArrow(false);
        setPierceLevel((byte) 0);
    }

    /** A touching player takes the arrow back when it lies in the ground and pickup allows it. */
    public void playerTouch(Player player) {
        if (level().isClientSide || (!inGround && !isNoPhysics()) || shakeTime > 0) return;
        boolean taken = switch (pickup) {
            case ALLOWED -> player.getInventory().add(getPickupItem());
            case CREATIVE_ONLY -> player.getAbilities().instabuild;
            case DISALLOWED -> false;
        };
        if (taken) discard();
    }

    @Override public boolean isAttackable() { return false; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("life", life);
        tag.putBoolean("inGround", inGround);
        tag.putByte("pickup", (byte) pickup.ordinal());
        tag.putDouble("damage", baseDamage);
        tag.putBoolean("crit", critArrow);
        tag.putByte("PierceLevel", pierceLevel);
        tag.put("item", getPickupItem().save(level().registryAccess()));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        life = tag.getInt("life");
        inGround = tag.getBoolean("inGround");
        pickup = Pickup.values()[Math.max(0, Math.min(2, tag.getByte("pickup")))];
        if (tag.contains("damage")) baseDamage = tag.getDouble("damage");
        critArrow = tag.getBoolean("crit");
        pierceLevel = tag.getByte("PierceLevel");
        if (tag.contains("item")) pickupItemStack = ItemStack.parseOptional(level().registryAccess(), tag.getCompound("item"));
        if (pickupItemStack.isEmpty()) pickupItemStack = getDefaultPickupItem();
    }
}
