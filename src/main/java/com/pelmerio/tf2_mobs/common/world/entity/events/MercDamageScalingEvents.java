/*
 * Rescales damage dealt by mercs, whether they hit directly or through a projectile they own, as a
 * living entity is about to take it. onIncomingDamage finds the merc through findMercAttacker and
 * multiplies the amount by a per-class config factor and by the merc's level factor. For player
 * victims it also applies the versus-player factor, then it hands off to applyOwnerKillCredit.
 * Damage from any other source passes through untouched.
 */
package com.pelmerio.tf2_mobs.common.world.entity.events;

import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractDemomanEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractEngineerEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractHeavyEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractMedicEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractPyroEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractScoutEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSentryEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSniperEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSoldierEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSpyEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "tf2_mobs")
public final class MercDamageScalingEvents {

    private MercDamageScalingEvents() {}

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        DamageSource source = event.getSource();
        // Null means the attacker is neither a merc nor a merc-owned projectile, for example
        // environmental damage, so the event is left as is.
        MercEntity merc = findMercAttacker(source);
        if (merc == null) return;

        float amount = event.getAmount();

        // The factors multiply in sequence: 6 damage with a class factor of 1.5 and a level factor
        // of 1.2 becomes 10.8, and a versus-player factor of 0.5 then makes it 5.4.
        amount *= (float) getClassDamageMultiplier(merc);
        amount *= (float) merc.getLevelDamageMultiplier();

        if (event.getEntity() instanceof Player) {
            double vsPlayer = ModCommonConfig.COMMON.general.damageMultiplierVsPlayer.get();
            // A factor of zero or below cancels the hit outright instead of setting it to zero,
            // and it also skips the kill-credit step.
            if (vsPlayer <= 0.0) {
                event.setCanceled(true);
                return;
            }
            amount *= (float) vsPlayer;
        }

        event.setAmount(amount);

        // This runs on every merc hit, not only on killing blows.
        applyOwnerKillCredit(event.getEntity(), merc);
    }

    /**
     * The causing entity is checked first. Otherwise a projectile whose owner is a merc counts.
     */
    private static MercEntity findMercAttacker(DamageSource source) {
        Entity attacker = source.getEntity();
        if (attacker instanceof MercEntity merc) {
            return merc;
        }

        Entity direct = source.getDirectEntity();
        if (direct instanceof Projectile projectile && projectile.getOwner() instanceof MercEntity ownerMerc) {
            return ownerMerc;
        }

        return null;
    }

    /**
     * The checks run top to bottom and the first match wins. Sentries read the buildings section,
     * and any other merc type gets a neutral 1.0.
     */
    private static double getClassDamageMultiplier(MercEntity merc) {
        if (merc instanceof AbstractScoutEntity) return ModCommonConfig.COMMON.mobs.scout.damageMultiplier.get();
        if (merc instanceof AbstractSoldierEntity) return ModCommonConfig.COMMON.mobs.soldier.damageMultiplier.get();
        if (merc instanceof AbstractPyroEntity) return ModCommonConfig.COMMON.mobs.pyro.damageMultiplier.get();
        if (merc instanceof AbstractDemomanEntity) return ModCommonConfig.COMMON.mobs.demoman.damageMultiplier.get();
        if (merc instanceof AbstractHeavyEntity) return ModCommonConfig.COMMON.mobs.heavy.damageMultiplier.get();
        if (merc instanceof AbstractEngineerEntity) return ModCommonConfig.COMMON.mobs.engineer.damageMultiplier.get();
        if (merc instanceof AbstractSniperEntity) return ModCommonConfig.COMMON.mobs.sniper.damageMultiplier.get();
        if (merc instanceof AbstractMedicEntity) return ModCommonConfig.COMMON.mobs.medic.damageMultiplier.get();
        if (merc instanceof AbstractSpyEntity) return ModCommonConfig.COMMON.mobs.spy.damageMultiplier.get();
        if (merc instanceof AbstractSentryEntity) return ModCommonConfig.COMMON.mobs.buildings.sentry.damageMultiplier.get();
        return 1.0;
    }

    /**
     * If enabled, hired mercs can act as "the player" for death drops, equipment drops, and kill credit.
     */
    private static void applyOwnerKillCredit(LivingEntity victim, MercEntity merc) {
        // The config flag must be on, the victim must not be a player, and the merc must be hired.
        if (!ModCommonConfig.COMMON.general.mercOwnerCountsAsPlayerKillDrops.get()) return;
        if (victim instanceof Player) return; // keep player vs player combat normal
        if (!merc.isHired()) return;

        // An owner that isn't a server-side player, including a missing owner, gets no credit.
        LivingEntity owner = merc.getOwner();
        if (!(owner instanceof ServerPlayer player)) return;

        // Marking the owner as the last player attacker lets the death count as a player kill,
        // while the merc stays recorded as the last mob attacker.
        victim.setLastHurtByPlayer(player);
        victim.setLastHurtByMob(merc);
    }
}
