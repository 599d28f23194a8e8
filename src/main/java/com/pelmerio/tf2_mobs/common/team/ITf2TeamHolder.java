/*
 * Read and write access to an entity's team, where NONE means the entity has no team.
 */
package com.pelmerio.tf2_mobs.common.team;

public interface ITf2TeamHolder {
    Tf2Team getTeam();
    void setTeam(Tf2Team team);

    default boolean hasTeam() {
        return getTeam() != Tf2Team.NONE;
    }
}
