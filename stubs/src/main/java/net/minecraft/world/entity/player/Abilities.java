// Stand-in for the host API net.minecraft.world.entity.player.Abilities, written from the mod's calls.
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;

/**
 * Unlike the game's Abilities, there are no walk or fly speeds here, so none are saved or loaded.
 */
public class Abilities {
    public boolean invulnerable, flying, mayfly, instabuild;
    public boolean mayBuild = true;

    public void addSaveData(CompoundTag tag) {
        CompoundTag a = new CompoundTag();
        a.putBoolean("invulnerable", invulnerable); a.putBoolean("flying", flying); a.putBoolean("mayfly", mayfly);
        a.putBoolean("instabuild", instabuild); a.putBoolean("mayBuild", mayBuild);
        tag.put("abilities", a);
    }

    public void loadSaveData(CompoundTag tag) {
        if (!tag.contains("abilities")) return;
        CompoundTag a = tag.getCompound("abilities");
        invulnerable = a.getBoolean("invulnerable"); flying = a.getBoolean("flying"); mayfly = a.getBoolean("mayfly");
        instabuild = a.getBoolean("instabuild"); mayBuild = a.getBoolean("mayBuild");
    }
}
