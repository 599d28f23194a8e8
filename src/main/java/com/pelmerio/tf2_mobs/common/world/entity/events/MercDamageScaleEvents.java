/*
 * Scales damage dealt by mercs, whether a merc hits directly or through a projectile it owns.
 * Multipliers apply in a fixed order and compound: class, then the merc's level, then the
 * vs-player value. Example: 6 damage with class 1.5, level 1.2 and vs-player 0.5 becomes 9, then
 * 10.8, then 5.4. The amount is cast to float after each step. When enabled, kills of non-player
 * victims are then credited to a hired merc's owner. No bus is named, so the handler registers on
 * Forge's default event bus.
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

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tf2_mobs")
public final class MercDamageScaleEvents {

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        DamageSource src = event.getSource();

        // The merc is the m_7639_ entity if that is a merc. Otherwise it is the m_19749_ of a
        // Projectile that is the direct source. Damage from neither path is left untouched.
        MercEntity merc = null;
        Entity attacker = src.m_7639_();
        if (attacker instanceof MercEntity) merc = (MercEntity) attacker;
        else {
            Entity direct = src.m_7640_();
            if (direct instanceof Projectile proj && proj.m_19749_() instanceof MercEntity m) merc = m;
        }
        if (merc == null) return;

        // Mercs that match none of the listed types keep 1.0, so this step leaves their damage
        // unchanged.
        double mult = 1.0D;

// Class-specific doubles (MercEntity subclasses)
if (merc instanceof AbstractScoutEntity) {
    mult = ModCommonConfig.COMMON.mobs.scout.damageMultiplier.get();
} else if (merc instanceof AbstractSoldierEntity) {
    mult = ModCommonConfig.COMMON.mobs.soldier.damageMultiplier.get();
} else if (merc instanceof AbstractPyroEntity) {
    mult = ModCommonConfig.COMMON.mobs.pyro.damageMultiplier.get();
} else if (merc instanceof AbstractDemomanEntity) {
    mult = ModCommonConfig.COMMON.mobs.demoman.damageMultiplier.get();
} else if (merc instanceof AbstractHeavyEntity) {
    mult = ModCommonConfig.COMMON.mobs.heavy.damageMultiplier.get();
} else if (merc instanceof AbstractEngineerEntity) {
    mult = ModCommonConfig.COMMON.mobs.engineer.damageMultiplier.get();
} else if (merc instanceof AbstractSniperEntity) {
    mult = ModCommonConfig.COMMON.mobs.sniper.damageMultiplier.get();
} else if (merc instanceof AbstractMedicEntity) {
    mult = ModCommonConfig.COMMON.mobs.medic.damageMultiplier.get();
} else if (merc instanceof AbstractSpyEntity) {
    mult = ModCommonConfig.COMMON.mobs.spy.damageMultiplier.get();
} else if (merc instanceof AbstractSentryEntity) {
    // Sentries read their multiplier from the buildings section of the config, not from a class
    // section.
    mult = ModCommonConfig.COMMON.mobs.buildings.sentry.damageMultiplier.get();
}

// Apply class multiplier
event.setAmount((float) (event.getAmount() * mult));

// Apply per-mob level scaling (only when not the baseline 1.0)
double lvlMult = merc.getLevelDamageMultiplier();
// A level multiplier of exactly 1.0 skips the multiply and cast.
if (lvlMult != 1.0D) {
    event.setAmount((float) (event.getAmount() * lvlMult));
}

// Player-victim multiplier; zero or less blocks the damage
if (event.getEntity() instanceof Player) {
    double vsPlayer = ModCommonConfig.COMMON.general.damageMultiplierVsPlayer.get();
    // Zero or below sets the damage to 0 and returns, so no kill credit is assigned for that hit.
    if (vsPlayer <= 0.0D) {
        event.setAmount(0.0F);
        return;
    }
    if (vsPlayer != 1.0D) {
        event.setAmount((float) (event.getAmount() * vsPlayer));
    }
}

// ---------- Player PvE kill-credit behavior switch ----------
// If disabled, do NOT modify credit
if (!ModCommonConfig.COMMON.general.mercOwnerCountsAsPlayerKillDrops.get()) {
    return;
}

// Mark owning player as the last damager ONLY for non-player victims
// (Do not interfere with real PvP, and do not spoof PvE kill if merc isn't hired)
if (!(event.getEntity() instanceof Player)
        && event.getEntity() instanceof LivingEntity) {
    LivingEntity victim = event.getEntity();
    if (merc == null) return;
    // Credit goes only to a merc that is hired and whose level is a ServerLevel.
    if (!merc.isHired()) return;
    if (!(merc.m_9236_() instanceof ServerLevel)) return;

    // Credit only if the owner is a ServerPlayer
    var owner = merc.m_269323_();
    // If the owner is a ServerPlayer, the victim is passed that player through m_6598_ and the
    // merc through m_6703_. Any other owner, including none, leaves the victim unchanged.
    if (owner instanceof ServerPlayer sop) {
        victim.m_6598_(sop);
        victim.m_6703_(merc);
    }
}
    }
}
