// Stand-in for the host API net.minecraft.world.damagesource.DamageTypes, written from the mod's calls.
package net.minecraft.world.damagesource;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * In the game these are bare keys whose types come from data. Here the VANILLA map is filled as
 * each key is made. The two tags also hold fewer types than the game's is_fire and is_explosion,
 * which include entries such as fireball and fireworks.
 */
public final class DamageTypes {
    /** The vanilla damage types built in, for the data-pack registry to hold next to the mod's files. */
    public static final Map<ResourceKey<DamageType>, DamageType> VANILLA = new LinkedHashMap<>();

    public static final ResourceKey<DamageType> IN_FIRE = key("in_fire", "inFire");
    public static final ResourceKey<DamageType> ON_FIRE = key("on_fire", "onFire");
    public static final ResourceKey<DamageType> LAVA = key("lava", "lava");
    public static final ResourceKey<DamageType> DROWN = key("drown", "drown");
    public static final ResourceKey<DamageType> FALL = key("fall", "fall");
    public static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("out_of_world", "outOfWorld");
    public static final ResourceKey<DamageType> GENERIC = key("generic", "generic");
    public static final ResourceKey<DamageType> GENERIC_KILL = key("generic_kill", "genericKill");
    public static final ResourceKey<DamageType> MAGIC = key("magic", "magic");
    public static final ResourceKey<DamageType> INDIRECT_MAGIC = key("indirect_magic", "indirectMagic");
    public static final ResourceKey<DamageType> MOB_ATTACK = key("mob_attack", "mob");
    public static final ResourceKey<DamageType> MOB_ATTACK_NO_AGGRO = key("mob_attack_no_aggro", "mob");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack", "player");
    public static final ResourceKey<DamageType> ARROW = key("arrow", "arrow");
    public static final ResourceKey<DamageType> THROWN = key("thrown", "thrown");
    public static final ResourceKey<DamageType> MOB_PROJECTILE = key("mob_projectile", "mob");
    public static final ResourceKey<DamageType> EXPLOSION = key("explosion", "explosion");
    public static final ResourceKey<DamageType> PLAYER_EXPLOSION = key("player_explosion", "explosion.player");

    /** The vanilla damage type tags the mod reads, with the built-in types they hold. */
    public static final Map<net.minecraft.tags.TagKey<DamageType>, java.util.List<ResourceKey<DamageType>>> VANILLA_TAGS = Map.of(
            net.minecraft.tags.DamageTypeTags.IS_FIRE, java.util.List.of(IN_FIRE, ON_FIRE, LAVA),
            net.minecraft.tags.DamageTypeTags.IS_EXPLOSION, java.util.List.of(EXPLOSION, PLAYER_EXPLOSION));

    /**
     * Every type gets exhaustion 0.1 through the one-argument constructor, while the game's
     * built-in data gives several types 0, fall among them.
     */
    private static ResourceKey<DamageType> key(String id, String msgId) {
        ResourceKey<DamageType> k = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(id));
        VANILLA.put(k, new DamageType(msgId));
        return k;
    }
    private DamageTypes() {}
}
