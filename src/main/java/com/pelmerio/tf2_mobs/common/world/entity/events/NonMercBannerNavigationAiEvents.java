/*
 * When a mob that is not a MercEntity and carries the banner path capability joins a level, its
 * goal selector is left holding exactly one NavigateMobToEnemyBannerGoal. Extra copies are
 * removed, and one is added at priority 5 when none exist. Running this on every join means
 * repeated join events never stack goals.
 */
package com.pelmerio.tf2_mobs.common.world.entity.events;

import com.pelmerio.tf2_mobs.common.ai.goals.NavigateMobToEnemyBannerGoal;
import com.pelmerio.tf2_mobs.common.team_banner_path.TeamBannerPathData;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tf2_mobs", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NonMercBannerNavigationAiEvents {
  private NonMercBannerNavigationAiEvents() {}

  @SubscribeEvent
  public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
    if (event.getLevel().m_5776_()) return;
    if (!(event.getEntity() instanceof Mob mob)) return;

    // Mercs are excluded, and so are mobs without the capability, so other mobs' AI stays
    // untouched.
    if (mob instanceof MercEntity) return;
    if (!mob.getCapability(TeamBannerPathData.BANNER_PATH_CAP).isPresent()) return;

    // Keep only one banner navigation goal; add one if the mob has none
    Goal firstNavGoal = null;
    // Duplicates are gathered first and removed after the scan, so the selector's goals are not
    // changed while the loop walks them.
    List<Goal> duplicates = new ArrayList<>();
    for (WrappedGoal wrapped : mob.f_21345_.m_148105_()) {
      Goal inner = wrapped.m_26015_();
      if (inner instanceof NavigateMobToEnemyBannerGoal<?>) {
        if (firstNavGoal == null) firstNavGoal = inner; else duplicates.add(inner);
      }
    }

    for (Goal dup : duplicates) {
      mob.f_21345_.m_25363_(dup);
    }

    if (firstNavGoal == null) {
      // This runs only when the scan found no existing goal.
      mob.f_21345_.m_25352_(5, new NavigateMobToEnemyBannerGoal<>(mob, 1.0, 6.0, 20));
    }

  }
}
