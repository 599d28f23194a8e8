/*
 * Finds the living entity a player is looking at within a range, using only entity boxes so blocks
 * do not stop the ray. It also checks whether an entity is a living merc hired by that player. The
 * search collects living entities other than the player inside the player's box grown by the
 * range. It clips each box against the segment from the eyes to maxRange ahead, and keeps the
 * entity whose hit point is nearest the eyes.
 */
package com.pelmerio.tf2_mobs.common.item.team_tablet;

import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Поиск живой цели по лучу от глаз игрока, с игнорированием блоков (только AABB сущностей),
 * в пределах заданного радиуса.
 */
public final class TeamTabletTargeting {
    private TeamTabletTargeting() {}

    /**
     * Ближайшая пересекаемая AABB сущность, не блок.
     * Если ничего — {@code null}.
     */
    @Nullable
    public static LivingEntity pickLivingEntityIgnoringBlocks(Player player, double maxRange) {
        Vec3 eye = player.getEyePosition(1.0f);
        // The direction is normalized so that scaling by maxRange puts the end point exactly
        // maxRange away; with a range of 16, end is 16 blocks ahead of the eyes.
        Vec3 look = player.getViewVector(1.0f).normalize();
        Vec3 end = eye.add(look.scale(maxRange));
        // Growing the player's box by maxRange on every side covers the whole eye-to-end segment,
        // so no entity the ray can reach is missed.
        AABB searchBox = player.getBoundingBox().inflate(maxRange);

        double bestDist2 = Double.POSITIVE_INFINITY;
        LivingEntity best = null;
        List<LivingEntity> list = player.level()
                .getEntitiesOfClass(LivingEntity.class, searchBox, e -> e.isAlive() && e != player);
        for (LivingEntity e : list) {
            Optional<Vec3> hit = e.getBoundingBox().clip(eye, end);
            if (hit.isEmpty()) {
                continue;
            }
            // Squared distances keep the same order as real distances, so no square root is
            // needed.
            double d2 = eye.distanceToSqr(hit.get());
            // A strict comparison means that on equal distances the entity listed first is kept.
            if (d2 < bestDist2) {
                bestDist2 = d2;
                best = e;
            }
        }
        return best;
    }

    public static boolean isOwnedMerc(Player player, @Nullable LivingEntity e) {
        // A null or non-merc entity fails the pattern match and gives false.
        return e instanceof MercEntity m && m.isAlive() && m.isHiredBy(player);
    }
}
