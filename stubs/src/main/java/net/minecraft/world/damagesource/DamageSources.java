// Stand-in for the host API net.minecraft.world.damagesource.DamageSources, written from the mod's calls.
package net.minecraft.world.damagesource;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class DamageSources {
    @Nullable private final Registry<DamageType> registry;
    private final Map<ResourceKey<DamageType>, Holder<DamageType>> fallback = new HashMap<>();

    /**
     * The registry is null when no access is passed or the access has no damage type registry;
     * every lookup then goes to the fallback map.
     */
    public DamageSources(RegistryAccess access) { this.registry = access == null ? null : access.<DamageType>registry(Registries.DAMAGE_TYPE).orElse(null); }

    /**
     * When a key is missing, the stub registers it from DamageTypes.VANILLA or builds a detached
     * holder whose message id is the key's path. The game looks keys up with getHolderOrThrow and
     * so throws instead.
     */
    private Holder<DamageType> holder(ResourceKey<DamageType> key) {
        if (registry != null) {
            var h = registry.getHolder(key);
            if (h.isPresent()) return h.get();
            DamageType vanilla = DamageTypes.VANILLA.get(key);
            if (vanilla != null) return registry.register(key, vanilla);
        }
        return fallback.computeIfAbsent(key, k -> new Holder.Reference<>(k, DamageTypes.VANILLA.getOrDefault(k, new DamageType(k.location().getPath()))));
    }
    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(holder(key)); }
    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity entity) { return new DamageSource(holder(key), entity); }
    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) { return new DamageSource(holder(key), direct, causing); }

    /**
     * Each of these calls builds a new DamageSource here, while the game returns one cached
     * instance for each fixed source.
     */
    public DamageSource inFire() { return source(DamageTypes.IN_FIRE); }
    public DamageSource onFire() { return source(DamageTypes.ON_FIRE); }
    public DamageSource lava() { return source(DamageTypes.LAVA); }
    public DamageSource drown() { return source(DamageTypes.DROWN); }
    public DamageSource fall() { return source(DamageTypes.FALL); }
    public DamageSource fellOutOfWorld() { return source(DamageTypes.FELL_OUT_OF_WORLD); }
    public DamageSource generic() { return source(DamageTypes.GENERIC); }
    public DamageSource genericKill() { return source(DamageTypes.GENERIC_KILL); }
    public DamageSource magic() { return source(DamageTypes.MAGIC); }
    public DamageSource indirectMagic(@Nullable Entity direct, @Nullable Entity causing) { return source(DamageTypes.INDIRECT_MAGIC, direct, causing); }
    public DamageSource mobAttack(LivingEntity mob) { return source(DamageTypes.MOB_ATTACK, mob); }
    public DamageSource playerAttack(Player player) { return source(DamageTypes.PLAYER_ATTACK, player); }
    public DamageSource arrow(Entity arrow, @Nullable Entity owner) { return source(DamageTypes.ARROW, arrow, owner); }
    public DamageSource thrown(Entity projectile, @Nullable Entity owner) { return source(DamageTypes.THROWN, projectile, owner); }
    public DamageSource mobProjectile(Entity projectile, @Nullable LivingEntity owner) { return source(DamageTypes.MOB_PROJECTILE, projectile, owner); }
    public DamageSource explosion(@Nullable Entity direct, @Nullable Entity causing) {
        return source(causing instanceof Player ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, direct, causing);
    }
    public DamageSource explosion(@Nullable Vec3 pos) { return new DamageSource(holder(DamageTypes.EXPLOSION), pos); }
}
