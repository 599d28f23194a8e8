// Stand-in for the host API net.minecraft.client.multiplayer.ClientLevel, written from the mod's calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class ClientLevel extends Level {
    private static final AABB EVERYWHERE = new AABB(-3.0E7, -2048, -3.0E7, 3.0E7, 2048, 3.0E7);

    public ClientLevel(Level shared) { super(shared, true); }

    public Iterable<Entity> entitiesForRendering() { return getEntitiesOfClass(Entity.class, EVERYWHERE); }
}
