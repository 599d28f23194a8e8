/*
 * Runs a dispenser's server-side effects each tick. It finds living, valid recipients within a
 * radius, sends the recipient set to tracking clients, and heals each recipient by an amount set
 * by build level and a config multiplier. Players also gain food and saturation on a per-player
 * cooldown. Mercs get primary and secondary ammo refilled every tick and, where the entity exposes
 * getMetal and setMetal, receive metal on a short per-entity cooldown. The goal stops while the
 * dispenser is sapped or dead, and it claims no flags, so it holds no movement or look control.
 */
package com.pelmerio.tf2_mobs.common.ai.goals;

import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.sapper.SapperHelper;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractDispenserEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.api.DispenserLike;

import java.lang.reflect.Method;
import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Dispenser emitter goal: heal allies in range; feed players per building level; refill merc ammo; engineers periodic metals. */
public class DispenserGoal<T extends AbstractDispenserEntity<?> & DispenserLike> extends Goal {

    private final T disp;
    private final double radius;

    // ===== Metal =====
    private final int metalAmount = 10;        // 每次供给 +10
    private final int metalIntervalTicks = 5;  // 每 5 ticks 才给一次
    /**
     * Countdown per entity id until that entity can get metal again. An entry is written on a
     * grant and decreased at the end of each tick that reaches the apply loop.
     */
    private final java.util.Map<Integer, Integer> metalCdByEntityId = new java.util.HashMap<>();

    // ===== Food/Saturation (60tick 一次；+1/+1/+2) =====
    private final int foodIntervalTicks = 60;  // 60 ticks
    /**
     * Same countdown scheme for player food grants, with foodIntervalTicks between grants.
     */
    private final java.util.Map<Integer, Integer> foodCdByEntityId = new java.util.HashMap<>();

    // 上一次发送给客户端的接收者 ID 集（用于避免无谓 packet）
    private java.util.Set<Integer> lastSentRecipients = java.util.Collections.emptySet();
    /**
     * Calls of maybeSendRecipients left before it may compare and send again.
     */
    private int sendCooldown = 0; // 防抖：每 4 ticks 才允许一次下发

    public DispenserGoal(T dispenser, double radius) {
        this.disp = dispenser;
        // The radius is floored at 0.25, so a zero or negative value still gives a small scan
        // area.
        this.radius = Math.max(0.25, radius);
        this.setFlags(EnumSet.noneOf(Flag.class)); // 只负责逻辑 tick
    }

    @Override
    public boolean canUse() {
        if (SapperHelper.isSapped(disp)) return false; // 被 Sapper 附着时不工作
        return disp.isAlive();
    }

    @Override
    public boolean canContinueToUse() {
        if (SapperHelper.isSapped(disp)) return false; // 中途被 Sapper 附着立刻停止
        return disp.isAlive();
    }

    @Override public boolean isInterruptable() { return true; }

    @Override
    public void tick() {
        // Healing, feeding and client sync happen on the server only.
        if (disp.level().isClientSide) return;

        // 等级
        int lvl = disp.getBuildLevel();      // 1..3
        // At level 0 or below, nothing is applied and clients are offered an empty recipient set,
        // subject to the debounce.
        if (lvl <= 0) {                      // 不可用 —— 不治疗/不喂食
            maybeSendRecipients(java.util.Collections.emptySet());
            return;
        }

            // === 生命回复：每 tick 的治疗量 ===
            float healPerTick;
            switch (lvl) {
                case 1  -> healPerTick = 0.10f;
                case 2  -> healPerTick = 0.15f;
                case 3  -> healPerTick = 0.20f;
                default -> healPerTick = 0.0f;
            }

            // 乘上配置里的“治愈强度系数”
            float mult = (float) net.minecraft.util.Mth.clamp(
                    ModCommonConfig.COMMON.mobs.buildings.dispenser.healStrengthMultiplier.get(),
                    0.0, 100.0);
            // The config value is clamped to 0..100, so 0 turns healing off. Example: level 2
            // gives 0.15, and a multiplier of 2.0 makes that 0.3 health per tick, or 6 per second
            // at 20 ticks per second.
            healPerTick *= mult;

        // 扫半径
        AABB aabb = disp.getBoundingBox().inflate(radius);
        // The inflated box is only a coarse filter; isWithinRadiusCircle keeps only entities whose
        // beam end is within radius of the beam start.
        java.util.List<LivingEntity> targets = disp.level().getEntitiesOfClass(
                LivingEntity.class, aabb,
                e -> e != disp && e.isAlive() && isValidRecipient(e) && isWithinRadiusCircle(e)
        );

        // With nobody in range, the empty set is still offered so a previously sent list can be
        // replaced. This return also skips the cooldown countdown for the tick.
        if (targets.isEmpty()) {
            java.util.Set<Integer> recipientsNow = java.util.Collections.emptySet();
            maybeSendRecipients(recipientsNow);
            return;
        }

        // ===== 发送接收者列表给客户端（用于画面渲染）=====
        java.util.Set<Integer> recipientsNow = new java.util.HashSet<>();
        for (LivingEntity le : targets) recipientsNow.add(le.getId());
        maybeSendRecipients(recipientsNow);

        // ===== 对每个目标应用效果 =====
        for (LivingEntity ally : targets) {
            // 不给建造体本体回血/喂食
            if (ally instanceof DispenserLike) continue;

        // 每 tick 回血（vanilla 支持小数，直接赋值）
        if (healPerTick > 0.0f && ally.getHealth() < ally.getMaxHealth()) {
            // Health is clamped to the maximum so a fractional step cannot overshoot.
            ally.setHealth(net.minecraft.util.Mth.clamp(ally.getHealth() + healPerTick, 0.0f, ally.getMaxHealth()));
        }

            // ==== 饥饿&饱和（只对玩家）====
            if (ally instanceof Player p) {
                feedPlayerHungerPeriodic(p, lvl);
                // continue skips the ammo and metal step for players.
                continue;
            }

            // ==== 弹药与金属（只对 MercEntity）====
            if (ally instanceof MercEntity m) {
                refillAllAmmo(m);          // 每 tick 都补
                giveEngineerMetalPeriodic(m);
            }
        }

        // 更新冷却
        metalCdByEntityId.replaceAll((id, cd) -> Math.max(0, cd - 1));
        foodCdByEntityId.replaceAll((id, cd) -> Math.max(0, cd - 1));
    }

    // ---------- Helpers ----------

    private boolean isWithinRadiusCircle(LivingEntity e) {
        // Distance is measured between the two beam endpoints at partial tick 1, not between the
        // entities' positions.
        Vec3 from = disp.getBeamFromWorldPos(1f);
        Vec3 to   = disp.getBeamToWorldPos(e, 1f);
        double r2 = radius * radius;
        return from.distanceToSqr(to) <= r2;
    }

    private void maybeSendRecipients(java.util.Set<Integer> now) {
        // 简单防抖：每 4 tick 最多发送一次；并仅在集合变化时发送
        if (sendCooldown > 0) { sendCooldown--; return; }
        sendCooldown = 4;

        // A null last set always counts as a change, and a null current set is treated as empty.
        boolean changed;
        if (lastSentRecipients == null) {
            changed = true;
        } else if (now == null) {
            changed = !lastSentRecipients.isEmpty();
        } else {
            changed = !now.equals(lastSentRecipients);
        }
        if (!changed) return;

        // 发送给 tracking 客户端
        disp.serverBroadcastFeedingRecipients(now == null ? java.util.Collections.emptySet() : now);
        // A copy is stored so that later edits to the caller's set cannot affect the next
        // comparison.
        this.lastSentRecipients = (now == null || now.isEmpty()) ? java.util.Collections.emptySet() : new java.util.HashSet<>(now);
    }

    /**
     * Spectator players and mercs that decline dispenser effects are excluded. Unless the
     * dispenser feeds anyone, only Tf2Teams allies qualify.
     */
    private boolean isValidRecipient(LivingEntity e) {
        if (e == null || !e.isAlive()) return false;
        if (e instanceof Player p && p.isSpectator()) return false;
        if (e instanceof MercEntity me && !me.acceptsDispenserEffects()) return false;

        if (!disp.isFeedAnyone()) {
            return com.pelmerio.tf2_mobs.common.team.Tf2Teams.areAllies(disp, e);
        }
        return true;
    }
    // ===== 饥饿&饱和（60tick，按等级 +1/+1/+2）=====
    private void feedPlayerHungerPeriodic(Player p, int dispenserLevel) {
        int id = p.getId();
        int cd = foodCdByEntityId.getOrDefault(id, 0);
        if (cd > 0) return; // 还在冷却

        FoodData fd = p.getFoodData();
        int curFood = fd.getFoodLevel();
        // A full player gets nothing but still restarts the 60-tick countdown.
        if (curFood >= 20) {
            foodCdByEntityId.put(id, foodIntervalTicks); // 重置
            return; // 饱食满就不加
        }

        // 按等级增加点数：1→+1, 2→+1, 3→+2
        int add = switch (dispenserLevel) {
            case 1 -> 1;
            case 2 -> 1;
            case 3 -> 2;
            default -> 1;
        };

        // 饱食度 +增量
        int nextFood = Math.min(20, curFood + add);
        fd.setFoodLevel(nextFood);

        // 饱和度同步 +增量（不超过饱食）
        float sat = fd.getSaturationLevel();
        float satAdd = 0.5f * add;
        // Saturation rises by half the food gain and is capped at the new food level. Example: at
        // level 3 with food 19 and saturation 5.0, food becomes min(20, 21) = 20 and saturation
        // becomes 6.0.
        fd.setSaturation(Math.min(nextFood, sat + satAdd));

        foodCdByEntityId.put(id, foodIntervalTicks);
    }

    // 把所有可用弹药补满（主/副），近战不补

    /** 主/副武器槽补满弹药；若实体有 setReserveAmmo，则经反射把备弹也补到上限 */
    private void refillAllAmmo(com.pelmerio.tf2_mobs.common.world.entity.MercEntity m) {
        tryRefillSlot(m, MercEntity.WeaponSlot.PRIMARY);
        tryRefillSlot(m, MercEntity.WeaponSlot.SECONDARY);
        try {
            Method setReserveAmmo = m.getClass().getMethod("setReserveAmmo", MercEntity.WeaponSlot.class, int.class);
            Method maxAmmo = m.getClass().getMethod("maxAmmo", MercEntity.WeaponSlot.class);
            for (MercEntity.WeaponSlot s : new MercEntity.WeaponSlot[]{MercEntity.WeaponSlot.PRIMARY,
                    MercEntity.WeaponSlot.SECONDARY}) {
                int max = (int) maxAmmo.invoke(m, s);
                if (max > 0) {
                    setReserveAmmo.invoke(m, s, max);
                }
            }
        } catch (Throwable ignored) {}
    }

    /** 单槽补弹 */
    private void tryRefillSlot(MercEntity m, MercEntity.WeaponSlot slot) {
        // Melee never gets ammo, and a slot whose maximum is zero or less is left as it is.
        if (slot == MercEntity.WeaponSlot.MELEE) {
            return;
        }

        int max = m.maxAmmo(slot);
        if (max > 0) {
            m.setAmmo(slot, max);
        }
    }

    // ===== 工程师金属 =====
    private void giveEngineerMetalPeriodic(MercEntity m) {
            // The method lookups run before the cooldown check, so mercs without public getMetal
            // and setMetal drop out through the caught exception.
            try {
                java.lang.reflect.Method getMetal = m.getClass().getMethod("getMetal");
                java.lang.reflect.Method setMetal = m.getClass().getMethod("setMetal", int.class);

                int id = m.getId();
                int cd = metalCdByEntityId.getOrDefault(id, 0);
                if (cd > 0) return;

                int cur = (int) getMetal.invoke(m);
                // Metal is capped at 200, and the cooldown is set only when the value changed.
                // Example: 195 becomes 200 with a 5-tick wait, while at 200 nothing changes and
                // the merc is checked again next tick.
                int next = Math.min(200, cur + metalAmount);
                if (next != cur) {
                    setMetal.invoke(m, next);
                    metalCdByEntityId.put(id, metalIntervalTicks);
                }
            } catch (Throwable ignored) {}
    }
}
