/*
 * Makes a mercenary dance near a jukebox that is playing the Kazotsky disc. It only starts while
 * the merc is alive, on the server, off cooldown, out of water and lava, and without a valid
 * combat target. canUse rescans loaded chunks for the closest such jukebox once every 30 to 60
 * calls. start sets the dancing flag, clears the target and pins movement speed to 0.04 with a
 * transient modifier, while tick wanders to random nearby spots every 8 to 16 ticks.
 * canContinueToUse keeps rechecking the jukebox and ends the dance on a fresh hit from a player or
 * mob, and stop then removes the modifier and sets a 600-tick cooldown.
 */
package com.pelmerio.tf2_mobs.common.ai.goals;

import com.pelmerio.tf2_mobs.common.advancement.KazotskyPartyAdvancementHelper;
import com.pelmerio.tf2_mobs.common.registry.ModItems;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

/**
 * Idle-only Kazotsky dance (server AI + client-synced anim via entity data).
 * Random short movements (hops) inside the jukebox radius.
 *
 * Behavior tuning:
 * - Speed cap: 0.04 total
 * - Interrupt cooldown: 600 ticks on hit from hostile/player
 * - KazotskyPartyAdvancement: checked on start and periodically while dancing
 */
public class KazotskyDanceGoal extends Goal {
    /**
     * A fixed modifier id lets removeModifier find the slow modifier this goal added, so repeated
     * starts replace it instead of stacking it.
     */
    private static final ResourceLocation KAZOTSKY_SLOW_ID =
            ResourceLocation.fromNamespaceAndPath("tf2_mobs", "kazotsky_speed");

    /**
     * This is the absolute movement speed the dance aims for, not a multiplier; applyKazotskySpeed
     * derives the multiplier from the current speed.
     */
    private static final double TARGET_SPEED = 0.04;

    private final MercEntity merc;
    private final double moveSpeed;
    private final int radius;
    /**
     * Counts the canUse calls left before the next chunk scan; each scan resets it to a random 30
     * to 60 (30 + nextInt(31)).
     */
    private int scanCd = 0;
    /**
     * Ticks to wait before tick picks another wander target; 0 means it acts on this tick.
     */
    private int nextMoveCd = 0;
    /**
     * Holds the hurtTime seen on the previous canContinueToUse call, so a new hit shows up as a
     * change from 0 to above 0.
     */
    private int lastHurtTime = 0;
    /**
     * Closest valid jukebox from the last scan; it is null outside a dance because stop resets it.
     */
    private BlockPos jukeboxPos;

    public KazotskyDanceGoal(MercEntity merc, double moveSpeed, int radius) {
        this.merc = merc;
        this.moveSpeed = moveSpeed;
        this.radius = radius;
        // Other goals that claim MOVE or LOOK cannot run alongside the dance.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!merc.isAlive()) return false;
        if (merc.level().isClientSide) return false;
        // stop sets this cooldown after a hit from a player or mob, which blocks an immediate
        // restart.
        if (merc.getKazotskyCooldownTicks() > 0) return false;

        // No dancing in water or lava
        if (merc.isInWaterOrBubble() || merc.isInLava()) return false;
        // Never start during active fight
        LivingEntity t = merc.getTarget();
        // A leftover target that no longer counts as a valid combat target does not block dancing.
        if (t != null && merc.isValidCombatTarget(t)) return false;

        // The scan walks every block entity in nearby chunks, so it is throttled. The counter only
        // drops on calls where all the earlier checks passed.
        if (scanCd > 0) {
            scanCd--;
            return false;
        }
        scanCd = 30 + merc.getRandom().nextInt(31);
        jukeboxPos = findNearbyKazotskyJukebox();
        // Returns true only if a playing Kazotsky jukebox lies within the radius; canContinueToUse
        // reuses the stored position.
        return jukeboxPos != null;
    }

    @Override
    public boolean canContinueToUse() {
        if (!merc.isAlive()) return false;
        if (merc.isInWaterOrBubble() || merc.isInLava()) return false;

        LivingEntity t = merc.getTarget();
        if (t != null && merc.isValidCombatTarget(t)) return false;
        if (jukeboxPos == null) return false;

        // Ends the dance if the merc moved out of the radius or the disc was removed or stopped.
        if (!isKazotskyJukeboxStillValid(jukeboxPos)) return false;

        int ht = merc.hurtTime;
        // Only the rising edge of hurtTime counts as a new hit. A previous value of 0 and a
        // current value of 10 checks the source, while 10 followed by 9 is the same hit. Damage
        // with no entity source lets the dance continue.
        if (lastHurtTime == 0 && ht > 0) {
            DamageSource src = merc.getLastDamageSource();
            if (src != null) {
                Entity attacker = src.getEntity();
                if (attacker instanceof Player
                        || attacker instanceof Mob) {
                    return false;
                }
            }
        }
        // Stored on every passing call so the next call can detect the next change.
        lastHurtTime = ht;
        return true;
    }

    @Override
    public void start() {
        merc.setKazotskyDancing(true);
        // Clearing the target keeps canContinueToUse from ending the dance at once over a leftover
        // target.
        merc.setTarget(null);
        applyKazotskySpeed();
        // Seeding with the current hurtTime means a hit already under way when the dance starts is
        // not treated as new.
        lastHurtTime = merc.hurtTime;
        // Zero lets the first tick pick a wander target at once.
        nextMoveCd = 0;
        // Check advancement on dance start
        KazotskyPartyAdvancementHelper.checkAround(merc);
    }

    @Override
    public void stop() {
        removeKazotskySpeed();
        boolean gotHitByLiving = false;
        DamageSource src = merc.getLastDamageSource();
        if (src != null) {
            Entity attacker = src.getEntity();
            // This check runs whatever ended the dance: a player or mob as the last damage source
            // while hurtTime is still above 0 triggers the 600-tick cooldown.
            if ((attacker instanceof Player
                    || attacker instanceof Mob)
                    && merc.hurtTime > 0) {
                gotHitByLiving = true;
            }
        }
        if (gotHitByLiving) {
            merc.setKazotskyCooldownTicks(600);
        }
        merc.setKazotskyDancing(false);
        // Reset so that canContinueToUse fails until a later scan in canUse finds a jukebox again.
        jukeboxPos = null;
        // Halts the last wander path so the merc does not keep walking after the dance.
        merc.getNavigation().stop();
    }

    @Override
    public void tick() {
        // Keep advancement check running periodically
        if (merc.tickCount % 40 == 0) {
            // Runs when tickCount is a multiple of 40, independent of the move countdown below.
            KazotskyPartyAdvancementHelper.checkAround(merc);
        }

        // Between decisions the current path is left to play out.
        if (nextMoveCd > 0) {
            nextMoveCd--;
            return;
        }

        // When the last path is done, a new random spot within 8 blocks horizontally and 4
        // vertically is chosen. While still walking there is a 25% chance to switch early. Spots
        // are not limited to the jukebox radius, and leaving it ends the dance through
        // canContinueToUse.
        if (merc.getNavigation().isDone()) {
            Vec3 p = DefaultRandomPos.getPos(merc, 8, 4);
            if (p != null) {
                merc.getNavigation().moveTo(p.x, p.y, p.z, moveSpeed);
            }
        } else if (merc.getRandom().nextFloat() < 0.25f) {
            Vec3 p = DefaultRandomPos.getPos(merc, 8, 4);
            if (p != null) {
                merc.getNavigation().moveTo(p.x, p.y, p.z, moveSpeed);
            }
        }
        // The next decision comes in 8 to 16 ticks.
        nextMoveCd = 8 + merc.getRandom().nextInt(9);
    }

    private void applyKazotskySpeed() {
        AttributeInstance attr = merc.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attr == null) {
            return;
        }
        // Removing the modifier first means the speed read below excludes this goal's own
        // modifier.
        attr.removeModifier(KAZOTSKY_SLOW_ID);

        // Recalculate every start() in case base speed changed.
        double cur = merc.getAttributeValue(Attributes.MOVEMENT_SPEED);
        // Avoids dividing by zero or a near-zero speed; the merc then dances without the modifier.
        if (cur <= 1.0e-6) return;

        // With ADD_MULTIPLIED_TOTAL:
        // finalSpeed = base * (1 + sum(multipliers)) = cur * (1 + multTotal) = TARGET_SPEED
        // Solve for multTotal: multTotal = (TARGET_SPEED / cur) - 1
        double multTotal = (TARGET_SPEED / cur) - 1.0;

        // A transient modifier is not saved with the entity.
        attr.addTransientModifier(new AttributeModifier(
                KAZOTSKY_SLOW_ID,
                multTotal,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    private void removeKazotskySpeed() {
        AttributeInstance attr = merc.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attr != null) {
            attr.removeModifier(KAZOTSKY_SLOW_ID);
        }
    }

    private boolean isKazotskyJukeboxStillValid(BlockPos pos) {
        if (pos == null) return false;

        // Distance is measured to the block centre against the squared radius, the same rule the
        // scan uses.
        if (merc.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > radius * radius) return false;

        BlockState st = merc.level().getBlockState(pos);
        // Both the block and its block entity are checked, since the block may have been replaced.
        if (!(st.getBlock() instanceof JukeboxBlock)) return false;

        BlockEntity be = merc.level().getBlockEntity(pos);
        if (!(be instanceof JukeboxBlockEntity j)) return false;

        ItemStack rec = j.getTheItem();
        if (rec.isEmpty()) return false;
        if (!rec.is((Item) ModItems.KAZOTSKY_DISC.get())) return false;

        // A Kazotsky disc with no current song no longer counts.
        return j.getSongPlayer().getSong() != null;
    }

    private BlockPos findNearbyKazotskyJukebox() {
        // Only a server level exposes the chunk source used below.
        if (merc.level() instanceof ServerLevel sl) {
            BlockPos origin = merc.blockPosition();
            int r = radius;

            // Shifting right by 4 turns block coordinates into chunk coordinates, flooring for
            // negative values too. For example, x = -3 with r = 16 covers chunks -2 to 0.
            int minCx = (origin.getX() - r) >> 4;
            int maxCx = (origin.getX() + r) >> 4;
            int minCz = (origin.getZ() - r) >> 4;
            int maxCz = (origin.getZ() + r) >> 4;

            BlockPos bestPos = null;
            double bestDist2 = Double.MAX_VALUE;

            for (int cx = minCx; cx <= maxCx; cx++) {
                for (int cz = minCz; cz <= maxCz; cz++) {
                    // getChunkNow only returns chunks that are already loaded, so the scan never
                    // loads chunks; null ones are skipped.
                    LevelChunk chunk = sl.getChunkSource().getChunkNow(cx, cz);
                    if (chunk == null) continue;

                    for (BlockPos bePos : chunk.getBlockEntitiesPos()) {
                        if (bePos == null) continue;

                        double d2 = merc.distanceToSqr(bePos.getX() + 0.5, bePos.getY() + 0.5, bePos.getZ() + 0.5);
                        // Cheap distance filters run before fetching the block entity. The check
                        // d2 >= bestDist2 keeps the first one found among jukeboxes at equal
                        // distance.
                        if (d2 > (double) (r * r)) continue;
                        if (d2 >= bestDist2) continue;

                        BlockEntity be = chunk.getBlockEntity(bePos);
                        if (be instanceof JukeboxBlockEntity j) {
                            ItemStack rec = j.getTheItem();
                            if (!rec.isEmpty() && rec.is((Item) ModItems.KAZOTSKY_DISC.get()) && j.getSongPlayer().getSong() != null) {
                                bestDist2 = d2;
                                // Stored as an immutable position because it outlives the loop.
                                bestPos = bePos.immutable();
                            }
                        }
                    }
                }
            }
            // Null when no jukebox qualifies.
            return bestPos;
        }
        return null;
    }
}
