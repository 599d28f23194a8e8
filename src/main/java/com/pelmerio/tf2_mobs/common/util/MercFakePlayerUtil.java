/*
 * Builds a damage source credited to a fake player so that a merc's hits count as player attacks.
 * Every call uses one fixed profile. The fake player is moved to the merc's position and rotation
 * before the source is made, so the source reflects where the merc stands at the moment of the
 * call.
 */
package com.pelmerio.tf2_mobs.common.util;

import com.mojang.authlib.GameProfile;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

public final class MercFakePlayerUtil {
    private static final UUID PROFILE_UUID = UUID.fromString("2b3b3ef0-1f8c-4f87-a3f1-7f2d6b8c8f11");
    private static final GameProfile PROFILE = new GameProfile(PROFILE_UUID, "TF2Mobs");

    private MercFakePlayerUtil() {}

    public static DamageSource playerAttackSource(ServerLevel level, MercEntity merc) {
        FakePlayer player = FakePlayerFactory.get(level, PROFILE);
        player.moveTo(merc.getX(), merc.getY(), merc.getZ(), merc.getYRot(), merc.getXRot());
        return level.damageSources().playerAttack(player);
    }
}
