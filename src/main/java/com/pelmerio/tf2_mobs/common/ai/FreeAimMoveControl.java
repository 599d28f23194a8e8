package com.pelmerio.tf2_mobs.common.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * MoveControl для мобов с режимом FREE_AIM.
 * Реализует движение в любых направлениях независимо от поворота тела:
 * моб может стрейфиться боком и задом, двигаясь в любую сторону.<br/><br/>
 *
 * ПРИМЕНЕНИЕ:<br/>
 * <pre>{@code
 * FreeAimMoveControl freeAimMove = new FreeAimMoveControl(this);
 * this.moveControl = freeAimMove;
 * // Для переключения режима FREE_AIM в рантайме:
 * if (this.moveControl instanceof FreeAimMoveControl fam) {
 *     fam.setFreeAim(true);
 * }
 * // Для возврата в стандартный режим:
 * if (this.moveControl instanceof FreeAimMoveControl fam) {
 *     fam.setFreeAim(false);
 * }
 * }</pre>
 */
public class FreeAimMoveControl extends MoveControl {

    private final Mob mob;

    /**
     * Состояние режима FREE_AIM:<br/>
     * {@code false} (по умолчанию) - стандартное поведение,<br/>
     * {@code true} - FREE_AIM-режим, тело не поворачивается.
     */
    private boolean freeAim = false;

    public FreeAimMoveControl(Mob mob) {
        super(mob);
        this.mob = mob;
    }

    /**
     * Включает или выключает FREE_AIM-режим во время выполнения.
     *
     * <p>{@code true} — разворот тела к цели при движении заблокирован (FREE_AIM-поведение).<br/>
     * {@code false} — возврат к стандартному режиму движения, как у {@link MoveControl}.</p>
     *
     * @param enabled {@code true} для включения FREE_AIM, {@code false} для выключения
     */
    public void setFreeAim(boolean enabled) {
        this.freeAim = enabled;
    }

    /** Возвращает текущее состояние FREE_AIM-режима. */
    public boolean isFreeAim() {
        return freeAim;
    }

    // =========================================================================
    // Основной тик - подробная логика описана в коде
    // =========================================================================

    @Override
    public void tick() {
        // === Режим стрейфого движения (strafe) ===
        // Вызывается напрямую через метод strafe(forward, strafe).
        // Работает по собственной логике, независимо от freeAim.
        if (this.operation == Operation.STRAFE) {
            // 3.1) Нормализуем желаемое направление strafeForwards/strafeRight.
            // Это позволяет одинаково трактовать все 8 направлений (и диагонали).
            float fwd = strafeForwards;
            float str = strafeRight;
            // Length of the strafe input; dividing by it makes a diagonal input such as (1, 1)
            // become about (0.707, 0.707), so diagonals are no faster than straight moves. Below
            // 1e-4 the vector is left unscaled to avoid dividing by zero.
            float len2 = Mth.sqrt(fwd * fwd + str * str);
            if (len2 > 1.0E-4F) {
                fwd /= len2;
                str /= len2;
            }

            // 3.2) Целевая скорость движения: базовая скорость * speedModifier.
            float strafeAttr = (float) mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
            float speed = (float) (this.speedModifier * (double) strafeAttr);

            // Выставляем скорость мобу.
            this.mob.setSpeed(speed);

            // 3.3) Масштаб вектора стрейфа: speedModifier, ограниченный сверху 1.5,
            // чтобы моб не стрейфился слишком сильно при высоком speedModifier.
            float maxNavSpeed = (float) Mth.clamp(this.speedModifier, 0.0D, 1.5D);
            float strafeForward = fwd * maxNavSpeed;
            float strafeRightScaled = str * maxNavSpeed;

            // Переводим желаемый strafeForward/strafeRightScaled-вектор в мировые координаты через yaw.
            float yawRad = this.mob.getYRot() * ((float) Math.PI / 180F);
            float sin = Mth.sin(yawRad);
            float cos = Mth.cos(yawRad);
            // This rotates the body-local (forward, right) vector by the yaw into world X/Z. At
            // yaw 0 the forward input maps fully to +Z and the right input maps to +X.
            float worldX = strafeRightScaled * cos - strafeForward * sin;
            float worldZ = strafeForward * cos + strafeRightScaled * sin;

            // Небольшой шаг впереди по этому направлению.
            float dx = worldX * 0.5F;
            float dz = worldZ * 0.5F;

            // 3.4) Проверка дальнейшего шага с помощью NodeEvaluator.
            // Если через половину шага клетка не проходима, отменяем стрейф и идём вперёд.
            if (!isWalkableWorldOffset(dx, dz)) {
                // The stored strafe inputs are overwritten as well, so the fallback to straight
                // forward movement also persists in the fields and not only in this tick's output.
                this.strafeForwards = 1.0F;
                this.strafeRight = 0.0F;
                // Продолжим движение вперёд без strafeRight-компоненты.
                strafeForward = 1.0F * maxNavSpeed;
                strafeRightScaled = 0.0F;
            }

            // 3.5) Отдаём итоговые strafeForward и strafeRightScaled в стандартные каналы mob.
            // setZza задаёт "forward"-ось спереди-назад,
            // setXxa - "strafe"-ось вбок.
            this.mob.setZza(strafeForward);
            this.mob.setXxa(strafeRightScaled);

            // 3.6) Переводим operation в WAIT, чтобы стрейф продолжался
            // только при новом вызове strafe(...).
            this.operation = Operation.WAIT;

            return;
        }

        // === Режим путевого движения (moveTo) ===
        // Основная логика: можем идти в режиме FREE_AIM или в стандартном режиме MoveControl.
        if (this.operation == Operation.MOVE_TO) {
            // По умолчанию после выполнения шага вернёмся в WAIT,
            // а навигация каждый такт будет снова задавать новую точку.
            this.operation = Operation.WAIT;

            // 1) Вычисляем горизонтальный вектор к цели + вертикальный отрыв.
            // Эти значения будут использоваться как для FREE_AIM-поворота,
            // так и для проверки прыжков через "step height".
            double dx = this.wantedX - this.mob.getX();
            double dz = this.wantedZ - this.mob.getZ();
            double dy = this.wantedY - this.mob.getY();

            // 2) Квадрат расстояния до точки назначения (с учётом высоты).
            double distSqr = dx * dx + dy * dy + dz * dz;

            // Если почти пришли - просто стоим.
            if (distSqr < (double) 2.5000003E-7F) {
                this.mob.setZza(0.0F);
                this.mob.setXxa(0.0F);
                return;
            }

            // 2.1) Общая логика скорости для всех режимов.
            // Базовая скорость моба * speedModifier из навигации.
            // Каждый режим потом сам решает, как распорядиться этим вектором (fwd/str).
            float baseSpeedAttr = (float) this.mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
            float speed = (float) (this.speedModifier * (double) baseSpeedAttr);
            this.mob.setSpeed(speed);

            // 3) Ветка поведения:
            // - если freeAim == false → стандартное поведение MoveControl (как ванилла);
            // - если freeAim == true → FREE_AIM: движение через forward/strafe без поворота тела.
            if (!this.freeAim) {
                // --- Стандартное поведение (как MoveControl по сути) ---
                // Поворачиваем тело к цели.
                float targetYRot = (float) (Mth.atan2(dz, dx) * (180D / Math.PI)) - 90.0F;
                // rotlerp limits the turn to 90 degrees per tick.
                this.mob.setYRot(this.rotlerp(this.mob.getYRot(), targetYRot, 90.0F));

                // Step-prediction - если цель выше, можно попробовать джампнуть.
                handleStepAndJump(dx, dz, dy);

                // В обычном режиме будем двигаться строго вперёд.
                this.mob.setZza(1.0F);
                this.mob.setXxa(0.0F);
                return;
            }

            // --- FREE_AIM: движемся бочком (forward/strafe), но при этом yaw тела не трогаем.
            // Суть: нужно понять, куда относительно текущего тела надо идти, и выставить zza/xxa.

            // 3.1) Считаем направление на цель по yaw (targetYaw)
            // и разницу между текущим yaw тела и этим направлением.
            float currentYaw = this.mob.getYRot();
            float targetYaw = (float) (Mth.atan2(dz, dx) * (180D / Math.PI)) - 90.0F;
            // This is the signed, wrapped yaw delta in the range [-180, 180], so turning the long
            // way round never happens.
            float yawDiff = Mth.degreesDifference(currentYaw, targetYaw);
            float yawRad = yawDiff * ((float) Math.PI / 180F);

            // 3.2) Нормализуем желаемое направление (forward/strafe) до локального единичного 2D‑вектора.
            float forward = Mth.cos(yawRad);
            // Forward is the cosine of the delta and strafe is its negated sine. For example, a
            // target 90 degrees to one side gives forward 0 and strafe ±1.
            float strafe = -Mth.sin(yawRad);

            // Since (cos, -sin) already has length 1, this normalisation only guards against float
            // drift.
            float len = Mth.sqrt(forward * forward + strafe * strafe);
            if (len > 1.0E-4F) {
                forward /= len;
                strafe /= len;
            }

            // 3.3) Домножаем нормализованное направление на speedModifier навигации,
            // ограниченный сверху 1.5.
            float navSpeed = (float) Mth.clamp(this.speedModifier, 0.0D, 1.5D);
            forward *= navSpeed;
            strafe  *= navSpeed;

            // 3.3.1) Ограничиваем компоненты: назад - до 60% от максимума,
            // вбок - до 75% от максимума, чтобы моб не "дёргался" из стороны в сторону.
            float maxForward = 1.0F * navSpeed;
            // Backward movement is capped harder than forward. With navSpeed 1.0 the limits are
            // forward 1.0, backward -0.6 and sideways ±0.75, so the resulting vector no longer
            // points exactly at the target.
            float maxBackward = -0.6F * navSpeed;
            float maxStrafe = 0.75F * navSpeed;
            forward = Mth.clamp(forward, maxBackward, maxForward);
            strafe = Mth.clamp(strafe, -maxStrafe, maxStrafe);

            // 3.3.2) Финальное округление компонент.
            // Если после clamp компонента слишком маленькая - обнуляем её.
            if (Math.abs(forward) < 0.05F) {
                forward = 0.0F;
            }
            if (Math.abs(strafe) < 0.05F) {
                strafe = 0.0F;
            }

            // 3.4) Локальное сканирование препятствий при freeAim.
            // Приведём desired forward/strafe из локальных координат тела в мировые,
            // учитывая текущий yaw, и проверим, проходимо ли это направление.
            yawRad = this.mob.getYRot() * ((float) Math.PI / 180F);
            float sin = Mth.sin(yawRad);
            float cos = Mth.cos(yawRad);

            float worldX = strafe * cos - forward * sin;
            float worldZ = forward * cos + strafe * sin;

            // Небольшой шаг вперёд в выбранном направлении.
            // Если там непроходимо, уменьшаем сайдстрейф.
            float dx2 = worldX * 0.5F;
            float dz2 = worldZ * 0.5F;

            if (!isWalkableWorldOffset(dx2, dz2)) {
                // When the probe fails, only the sideways part is halved and forward is kept.
                // Repeated failures halve it again on each tick, since the value is recomputed
                // every tick.
                strafe *= 0.5F;
            }

            // 5) Step-prediction / джамп-предиктор для FREE_AIM.
            // Даже при freeAim логика прыжка полезна, просто yaw менять не нужно.
            handleStepAndJump(dx, dz, dy);

            // 6) Отдаём итоговые forward/strafe в стандартные каналы mob.
            // Поворот тела здесь не используется.
            this.mob.setZza(forward);
            this.mob.setXxa(strafe);

        } else if (this.operation == Operation.JUMPING) {
            // Режим прыжка, выставляется в handleStepAndJump.
            float jumpSpeedAttr = (float) this.mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
            // During JUMPING, zza/xxa are not reset here, so the mob keeps the last input it was
            // given until it lands.
            float jumpSpeed = (float) (this.speedModifier * (double) jumpSpeedAttr);
            this.mob.setSpeed(jumpSpeed);

            // Как только приземлились - вернёмся в WAIT.
            if (this.mob.onGround()) {
                this.operation = Operation.WAIT;
            }
        } else if (this.operation == Operation.WAIT) {
            // WAIT - явное "нейтральное" состояние:
            // стоим на месте, ждём решений от navigation/goal.
            this.mob.setZza(0.0F);
            this.mob.setXxa(0.0F);
        }
    }

    // =========================================================================
    // Локальное сканирование препятствий
    // =========================================================================

    /**
     * Проверка клетки мира со смещением (dx, dz) относительно моба.
     *
     * <p>Обёртка над NodeEvaluator: возвращаем true, если тип пути в этой позиции WALKABLE
     * (или если навигация/оценщик недоступны).</p>
     */
    private boolean isWalkableWorldOffset(float dx, float dz) {
        PathNavigation navigation = this.mob.getNavigation();
        // If there is no navigation or no node evaluator, the target counts as walkable, so the
        // mob keeps its chosen direction.
        if (navigation == null) {
            return true; // fallback - считаем, что всё нормально, решаем не мы.
        }

        NodeEvaluator evaluator = navigation.getNodeEvaluator();
        if (evaluator == null) {
            return true;
        }

        // The probe uses the mob's feet-level block Y, so any step up or down counts as not
        // WALKABLE.
        BlockPos pos = BlockPos.containing(this.mob.getX() + dx, this.mob.getBlockY(), this.mob.getZ() + dz);
        PathType type = evaluator.getPathType(this.mob, pos);

        // Only an exact WALKABLE result passes. Any other path type returned by the evaluator
        // counts as blocked.
        return type == PathType.WALKABLE;
    }

    // =========================================================================
    // Step-prediction / jump-assist
    // =========================================================================

    /**
     * Общая логика для обоих режимов (и стандартный MoveControl,
     * и FREE_AIM). Прыгаем, если:<br/>
     * (1) цель выше {@code stepHeight} и горизонтально уже близко, или<br/>
     * (2) моб стоит внутри коллизии блока ниже её верхней грани, и этот блок не дверь и не забор.<br/>
     * Если да - вызываем {@code jumpControl.jump()} и переводим FSM в {@code JUMPING}. <br/>
     * (jump лишь устанавливает флаг в JumpControl - реальный прыжок произойдёт в его тике).
     *
     * @param dx мировой X-компонент вектора к цели.
     * @param dz мировой Z-компонент вектора к цели.
     * @param dy высота цели относительно позиции моба.
     */
    private void handleStepAndJump(double dx, double dz, double dy) {
        // 1) Берём блок в позиции моба и его форму коллизии.
        BlockPos blockPos = this.mob.blockPosition();
        BlockState blockState = this.mob.level().getBlockState(blockPos);
        VoxelShape collisionShape = blockState.getCollisionShape(this.mob.level(), blockPos);
        // Доступный stepHeight (атрибут Attributes.STEP_HEIGHT): чем он выше,
        // тем проще моб забирается на высокие блоки.
        double stepHeight = this.mob.getAttributeValue(Attributes.STEP_HEIGHT);

        // 2) Мы хотим сделать jump, если:
        // - нужное Y (dy) больше stepHeight (цель существенно выше),
        // и горизонтально мы уже достаточно близко.
        // ИЛИ:
        // - у нас есть непустой collisionShape (не воздух),
        // - и моб стоит ниже его верхней грани (не до конца "вылезли"),
        // - и блок не дверь/забор.
        boolean shouldJump = (dy > stepHeight && dx * dx + dz * dz < (double)Math.max(1.0F, this.mob.getBbWidth()))
                || (!collisionShape.isEmpty()
                    && this.mob.getY() < collisionShape.max(Direction.Axis.Y) + (double)blockPos.getY()
                    && !blockState.is(BlockTags.DOORS)
                    && !blockState.is(BlockTags.FENCES));

        if (shouldJump) {
            // Ставим флаг прыжка; сам прыжок выполнит JumpControl.
            this.mob.getJumpControl().jump();
            this.operation = Operation.JUMPING;
        }
    }
}
