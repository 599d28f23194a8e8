package com.pelmerio.tf2_mobs.client.sound.robot_voice;

/**
 * Marker interface for robot voice sound instances.
 *
 * Instances implementing this are tracked by the effect manager and get
 * routed into the ring-modulator effect slot.
 */
public interface RobotVoiceSound {
}
