/*
 * Stores a team as its integer id and saves it in NBT under the "Tf2Team" key.
 */
package com.pelmerio.tf2_mobs.common.team;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.common.util.INBTSerializable;

public final class Tf2TeamHolder implements ITf2TeamHolder, INBTSerializable<CompoundTag> {
    private int teamId = Tf2Team.NONE.id;

    @Override
    public Tf2Team getTeam() {
        return Tf2Team.fromId(teamId);
    }

    @Override
    public void setTeam(Tf2Team team) {
        // A null team is stored as NONE's id.
        this.teamId = team == null ? Tf2Team.NONE.id : team.id;
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Tf2Team", teamId);
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider registries, CompoundTag nbt) {
        // A missing tag or key resets the team to NONE instead of keeping the old value. An
        // unrecognised stored id is kept as it is and reads back as NONE through fromId.
        if (nbt == null || !nbt.contains("Tf2Team")) {
            teamId = Tf2Team.NONE.id;
            return;
        }
        teamId = nbt.getInt("Tf2Team");
    }
}
