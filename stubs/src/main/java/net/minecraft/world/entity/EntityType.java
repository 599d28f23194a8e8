// Stand-in for the host API net.minecraft.world.entity.EntityType, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /** Vanilla entries named by the mod, keyed by their path in the minecraft namespace, for the registry to bind. */
    public static final Map<String, EntityType<?>> VANILLA = new LinkedHashMap<>();

    /**
     * None of these entries sets a tracking range or update interval, so all keep the builder's 5
     * and 3; the host gives each vanilla type its own values.
     */
    public static final EntityType<ItemEntity> ITEM = vanilla("item", Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = vanilla("experience_orb", Builder.<ExperienceOrb>of(ExperienceOrb::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<Mob> COW = vanilla("cow", Builder.<Mob>createNothing(MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Mob> PIG = vanilla("pig", Builder.<Mob>createNothing(MobCategory.CREATURE).sized(0.9F, 0.9F));
    public static final EntityType<Mob> SHEEP = vanilla("sheep", Builder.<Mob>createNothing(MobCategory.CREATURE).sized(0.9F, 1.3F));
    public static final EntityType<Mob> CHICKEN = vanilla("chicken", Builder.<Mob>createNothing(MobCategory.CREATURE).sized(0.4F, 0.7F));
    public static final EntityType<net.minecraft.world.entity.monster.Zombie> ZOMBIE = vanilla("zombie", Builder.<net.minecraft.world.entity.monster.Zombie>of(net.minecraft.world.entity.monster.Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<net.minecraft.world.entity.animal.IronGolem> IRON_GOLEM = vanilla("iron_golem", Builder.<net.minecraft.world.entity.animal.IronGolem>of(net.minecraft.world.entity.animal.IronGolem::new, MobCategory.MISC).sized(1.4F, 2.7F));
    public static final EntityType<Mob> SKELETON = vanilla("skeleton", Builder.<Mob>createNothing(MobCategory.MONSTER).sized(0.6F, 1.99F));
    public static final EntityType<Mob> SPIDER = vanilla("spider", Builder.<Mob>createNothing(MobCategory.MONSTER).sized(1.4F, 0.9F));
    public static final EntityType<Mob> CREEPER = vanilla("creeper", Builder.<Mob>createNothing(MobCategory.MONSTER).sized(0.6F, 1.7F));
    public static final EntityType<Player> PLAYER = vanilla("player", Builder.<Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F).eyeHeight(1.62F).noSave());

    private static <T extends Entity> EntityType<T> vanilla(String id, Builder<T> b) {
        EntityType<T> t = b.build(id);
        VANILLA.put(id, t);
        net.minecraft.core.Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(id), t);
        return t;
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> { T create(EntityType<T> type, Level level); }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune, serialize, canSpawnFarFromPlayer;
    private final int clientTrackingRange, updateInterval;
    @Nullable private String descriptionId;

    public EntityType(EntityFactory<T> factory, MobCategory category, boolean serialize, boolean fireImmune, boolean canSpawnFarFromPlayer,
                      EntityDimensions dimensions, int clientTrackingRange, int updateInterval) {
        this.factory = factory; this.category = category; this.serialize = serialize; this.fireImmune = fireImmune;
        this.canSpawnFarFromPlayer = canSpawnFarFromPlayer; this.dimensions = dimensions; this.clientTrackingRange = clientTrackingRange; this.updateInterval = updateInterval;
    }

    @Nullable public T create(Level level) {
        if (factory == null || !isEnabled()) return null;
        return factory.create(this, level);
    }
    /**
     * Always true in this stub; the host checks the type's required feature flags against the
     * level's enabled features, so create can return null there.
     */
    private boolean isEnabled() { return true; }

    @Nullable public T spawn(ServerLevel level, BlockPos pos, MobSpawnType reason) { return spawn(level, null, null, pos, reason, false, false); }
    /**
     * This stub ignores player, alignPosition and invertY and takes only the custom name from the
     * stack; the host uses the two flags to offset the spawn height from the block's collision
     * shape and also applies the stack's entity data.
     */
    @Nullable public T spawn(ServerLevel level, @Nullable ItemStack stack, @Nullable Player player, BlockPos pos, MobSpawnType reason, boolean alignPosition, boolean invertY) {
        T e = create(level);
        if (e == null) return null;
        e.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
        if (e instanceof Mob mob) {
            mob.yHeadRot = mob.getYRot(); mob.yBodyRot = mob.getYRot();
            net.neoforged.neoforge.event.EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(mob.blockPosition()), reason, null);
            if (mob.isRemoved()) return null; // FinalizeSpawnEvent cancelled the spawn
        }
        if (stack != null && stack.has(net.minecraft.core.component.DataComponents.CUSTOM_NAME)) e.setCustomName(stack.getHoverName());
        level.addFreshEntity(e);
        return e;
    }

    public static Optional<Entity> create(CompoundTag tag, Level level) {
        return by(tag).map(t -> t.create(level)).map(e -> { e.load(tag); return e; });
    }
    public static Optional<EntityType<?>> by(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        return id == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(id);
    }
    /**
     * Exceptions thrown by load propagate here; the host's recursive load catches a failed load
     * and treats that entity as absent.
     */
    @Nullable public static Entity loadEntityRecursive(CompoundTag tag, Level level, Function<Entity, Entity> onLoaded) {
        Entity e = create(tag, level).map(onLoaded).orElse(null);
        if (e == null) return null;
        if (tag.contains("Passengers", 9)) {
            var list = tag.getList("Passengers", 10);
            for (int i = 0; i < list.size(); i++) { Entity p = loadEntityRecursive(list.getCompound(i), level, onLoaded); if (p != null) p.startRiding(e, true); }
        }
        return e;
    }
    public static ResourceLocation getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }

    public MobCategory getCategory() { return category; }
    public EntityDimensions getDimensions() { return dimensions; }
    public float getWidth() { return dimensions.width(); }
    public float getHeight() { return dimensions.height(); }
    public boolean fireImmune() { return fireImmune; }
    public boolean canSerialize() { return serialize; }
    public boolean canSpawnFarFromPlayer() { return canSpawnFarFromPlayer; }
    public int clientTrackingRange() { return clientTrackingRange; }
    public int updateInterval() { return updateInterval; }
    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(this);
            descriptionId = key == null ? "entity.unregistered" : "entity." + key.getNamespace() + "." + key.getPath().replace('/', '.');
        }
        return descriptionId;
    }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    public String toShortString() { ResourceLocation k = BuiltInRegistries.ENTITY_TYPE.getKey(this); return k == null ? "unregistered" : k.getPath(); }
    public boolean is(net.minecraft.tags.TagKey<EntityType<?>> tag) { return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this).is(tag); }
    @Override public String toString() { return "EntityType[" + toShortString() + "]"; }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private boolean serialize = true, fireImmune, canSpawnFarFromPlayer;
        private int clientTrackingRange = 5, updateInterval = 3;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private Float eyeHeight;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory; this.category = category;
            this.canSpawnFarFromPlayer = category == MobCategory.CREATURE || category == MobCategory.MISC;
        }
        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public static <T extends Entity> Builder<T> createNothing(MobCategory category) { return new Builder<>((t, l) -> null, category); }
        public Builder<T> sized(float w, float h) { dimensions = EntityDimensions.scalable(w, h); return this; }
        public Builder<T> eyeHeight(float h) { eyeHeight = h; return this; }
        public Builder<T> clientTrackingRange(int r) { clientTrackingRange = r; return this; }
        public Builder<T> updateInterval(int i) { updateInterval = i; return this; }
        public Builder<T> fireImmune() { fireImmune = true; return this; }
        public Builder<T> noSave() { serialize = false; return this; }
        public Builder<T> canSpawnFarFromPlayer() { canSpawnFarFromPlayer = true; return this; }
        /**
         * The id is unused in this stub; the host uses it to look up the data-fixer type of
         * serializable entries.
         */
        public EntityType<T> build(String id) {
            EntityDimensions d = eyeHeight == null ? dimensions : dimensions.withEyeHeight(eyeHeight);
            return new EntityType<>(factory, category, serialize, fireImmune, canSpawnFarFromPlayer, d, clientTrackingRange, updateInterval);
        }
    }
}
