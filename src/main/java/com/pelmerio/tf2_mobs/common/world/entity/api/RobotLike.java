/*
 * Flags whether an entity is a robot, a giant robot, or a wave robot.
 */
package com.pelmerio.tf2_mobs.common.world.entity.api;

public interface RobotLike {
    boolean isRobot();
    boolean isGiantRobot();
    boolean isWaveRobot();
}
