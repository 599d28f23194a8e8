// Stand-in for the host API net.minecraft.world.entity.ai.targeting.TargetingConditions, written from the mod's calls.
package net.minecraft.world.entity.ai.targeting;

import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import org.jetbrains.annotations.Nullable;

public class TargetingConditions {
    private final boolean isCombat;
    private double range = -1.0;
    private boolean checkLineOfSight = true;
    @Nullable private Predicate<LivingEntity> selector;

    private TargetingConditions(boolean isCombat) { this.isCombat = isCombat; }

    public static TargetingConditions forCombat() { return new TargetingConditions(true); }

    public TargetingConditions range(double range) { this.range = range; return this; }
    public TargetingConditions ignoreLineOfSight() { this.checkLineOfSight = false; return this; }
    public TargetingConditions selector(@Nullable Predicate<LivingEntity> selector) { this.selector = selector; return this; }

    public boolean test(@Nullable LivingEntity attacker, LivingEntity target) {
        if (attacker == target) return false;
        if (!target.isAlive() || target.isSpectator()) return false;
        if (isCombat && target instanceof Player p && p.getAbilities().invulnerable) return false;
        if (selector != null && !selector.test(target)) return false;
        if (attacker == null) return true;
        if (isCombat && (!attacker.canAttack(target) || attacker.isAlliedTo(target))) return false;
        // The game first scales the range by how visible the target is (sneaking, invisibility)
        // and keeps it at least 2 blocks; this stub compares the raw range.
        if (range > 0 && attacker.distanceToSqr(target.getX(), target.getY(), target.getZ()) > range * range) return false;
        return !checkLineOfSight || !(attacker instanceof Mob mob) || mob.getSensing().hasLineOfSight(target);
    }
}
