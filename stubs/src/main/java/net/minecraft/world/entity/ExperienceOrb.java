// Stand-in for the host API net.minecraft.world.entity.ExperienceOrb, written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
    public int value;
    private int age;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) { super(type, level); }
    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityType.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        setYRot((float) (random.nextDouble() * 360.0));
        this.value = value;
    }

    public int getValue() { return value; }
    @Override protected double getDefaultGravity() { return 0.03; }
    /**
     * Unlike the game's orb, never merges with nearby orbs and has no health, so it cannot be
     * destroyed by damage.
     */
    @Override public void tick() {
        super.tick();
        applyGravity();
        Player near = level().getNearestPlayer(this, 8.0);
        if (near != null && !near.isSpectator()) {
            Vec3 to = new Vec3(near.getX() - getX(), near.getEyeY() / 2.0 + near.getY() / 2.0 - getY(), near.getZ() - getZ());
            double d = to.lengthSqr();
            if (d < 64.0) { double f = 1.0 - Math.sqrt(d) / 8.0; setDeltaMovement(getDeltaMovement().add(to.normalize().scale(f * f * 0.1))); }
        }
        move(MoverType.SELF, getDeltaMovement());
        if (near != null && !level().isClientSide && near.getBoundingBox().intersects(getBoundingBox())) playerTouch(near);
        setDeltaMovement(getDeltaMovement().scale(onGround() ? 0.5 : 0.98));
        if (++age >= 6000) discard();
    }
    /**
     * Gives the whole value at once and discards itself; the game's orb also waits on the player's
     * pickup delay, repairs Mending items first and counts down merged orbs.
     */
    public void playerTouch(Player player) {
        if (level().isClientSide || isRemoved()) return;
        player.giveExperiencePoints(value);
        discard();
    }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) { value = tag.getInt("Value"); age = tag.getInt("Age"); }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putInt("Value", value); tag.putInt("Age", age); }
    @Override public boolean isAttackable() { return false; }
}
