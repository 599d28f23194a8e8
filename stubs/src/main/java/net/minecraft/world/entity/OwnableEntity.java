// Stand-in for the host API net.minecraft.world.entity.OwnableEntity, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.world.level.Level;

public interface OwnableEntity {
    @Nullable UUID getOwnerUUID();
    Level level();
    @Nullable default LivingEntity getOwner() {
        UUID id = getOwnerUUID();
        return id != null && level() != null && level().getPlayerByUUID(id) instanceof LivingEntity p ? p : null;
    }
}
