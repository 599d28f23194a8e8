/*
 * Marker interface with no members; implementing it adds no methods.
 */
package com.pelmerio.tf2_mobs.common.crit_handler;

public interface Tf2CritHandledDamage {
}
