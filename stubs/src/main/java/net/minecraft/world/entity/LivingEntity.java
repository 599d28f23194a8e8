// Stand-in for the host API net.minecraft.world.entity.LivingEntity, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.ArmorHurtEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final CombatTracker combatTracker = new CombatTracker(this);
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private final EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;
    private float speed;
    protected boolean dead;
    protected boolean jumping;
    public float xxa, yya, zza;
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    public int hurtTime, hurtDuration, deathTime;
    public float attackAnim, oAttackAnim;
    public boolean swinging;
    public int swingTime;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    protected float lastHurt;
    protected int noActionTime;
    protected int lastHurtByPlayerTime;
    @Nullable protected Player lastHurtByPlayer;
    @Nullable private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    @Nullable private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    @Nullable private DamageSource lastDamageSource;
    private long lastDamageStamp;
    protected ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;
    private final net.minecraft.world.entity.ai.Brain<?> brain = new net.minecraft.world.entity.ai.Brain<>();
    protected int useItemRemaining;
    /** The damage being applied, shared by the damage events; actuallyHurt applies its new damage. */
    protected final java.util.Stack<DamageContainer> damageContainers = new java.util.Stack<>();

    @SuppressWarnings("unchecked")
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        for (EquipmentSlot s : EquipmentSlot.values()) equipment.put(s, ItemStack.EMPTY);
        this.health = getMaxHealth();
        this.yBodyRot = this.yHeadRot = getYRot();
    }

    /**
     * Registers no synched data and keeps health in a plain field, so health is not sent to
     * clients as the game's LivingEntity does through its tracked health entry.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.MAX_ABSORPTION).add(Attributes.STEP_HEIGHT)
                .add(Attributes.SCALE).add(Attributes.GRAVITY).add(Attributes.SAFE_FALL_DISTANCE).add(Attributes.FALL_DAMAGE_MULTIPLIER)
                .add(Attributes.JUMP_STRENGTH).add(Attributes.WATER_MOVEMENT_EFFICIENCY);
    }

    // attributes
    public AttributeMap getAttributes() { return attributes; }
    @Nullable public AttributeInstance getAttribute(Holder<Attribute> a) { return attributes.getInstance(a); }
    public double getAttributeValue(Holder<Attribute> a) { return attributes.getValue(a); }
    public float getSpeed() { return speed; }
    public void setSpeed(float speed) { this.speed = speed; }
    public int getArmorValue() { return Mth.floor(getAttributeValue(Attributes.ARMOR)); }
    public float getScale() { AttributeInstance s = getAttribute(Attributes.SCALE); return s == null ? 1.0F : (float) s.getValue(); }
    public boolean isBaby() { return false; }
    @Override public EntityDimensions getDimensions(Pose pose) { return getDefaultDimensions(pose).scale(getScale()); }
    @Override public float maxUpStep() { AttributeInstance s = getAttribute(Attributes.STEP_HEIGHT); return s == null ? 0.6F : (float) s.getValue(); }
    @Override protected double getDefaultGravity() { AttributeInstance g = getAttribute(Attributes.GRAVITY); return g == null ? 0.08 : g.getValue(); }

    // health
    public float getHealth() { return health; }
    public void setHealth(float h) { this.health = Mth.clamp(h, 0.0F, getMaxHealth()); }
    public final float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public void heal(float amount) {
        // host event point: LivingHealEvent
        if (amount > 0 && getHealth() > 0) setHealth(getHealth() + amount);
    }
    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }
    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }
    public float getAbsorptionAmount() { return absorptionAmount; }
    public final float getMaxAbsorption() { return (float) getAttributeValue(Attributes.MAX_ABSORPTION); }
    /** Capped by the max_absorption attribute (0 unless an effect or modifier raises it). */
    public final void setAbsorptionAmount(float a) { internalSetAbsorptionAmount(Mth.clamp(a, 0.0F, getMaxAbsorption())); }
    protected void internalSetAbsorptionAmount(float a) { absorptionAmount = a; }
    public CombatTracker getCombatTracker() { return combatTracker; }

    // damage
    @Override public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) return false;
        noActionTime = 0;
        DamageContainer container = damageContainers.push(new DamageContainer(source, amount));
        try { return hurtWith(source, container); } finally { damageContainers.pop(); }
    }
    /**
     * Skips checks the game's hurt makes: fire damage is not refused under Fire Resistance, there
     * is no shield blocking, no helmet wear from falling blocks, and a sleeping entity is not
     * woken.
     */
    private boolean hurtWith(DamageSource source, DamageContainer container) {
        if (NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, container)).isCanceled()) return false;
        float amount = Math.max(0.0F, container.getNewDamage());
        boolean full = true;
        // The game lets damage with the bypasses_cooldown tag skip this invulnerability window;
        // here every source enters it.
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            container.setReduction(DamageContainer.Reduction.INVULNERABILITY, lastHurt);
            actuallyHurt(source, container.getNewDamage());
            lastHurt = amount;
            full = false;
        } else {
            lastHurt = amount;
            invulnerableTime = container.getPostAttackInvulnerabilityTicks();
            actuallyHurt(source, container.getNewDamage());
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        Entity attacker = source.getEntity();
        if (attacker != null) {
            if (attacker instanceof LivingEntity l && !source.is(net.minecraft.world.damagesource.DamageTypes.MOB_ATTACK_NO_AGGRO)) setLastHurtByMob(l);
            // Only a direct player hit sets player credit here; the game also credits the owner
            // when a tamed wolf lands the hit.
            if (attacker instanceof Player p) { lastHurtByPlayerTime = 100; lastHurtByPlayer = p; }
        }
        if (full) {
            level().broadcastEntityEvent(this, (byte) 2);
            if (attacker != null) {
                Entity from = source.getDirectEntity() != null ? source.getDirectEntity() : attacker;
                double dx = from.getX() - getX(), dz = from.getZ() - getZ();
                while (dx * dx + dz * dz < 1.0E-4) { dx = (Math.random() - Math.random()) * 0.01; dz = (Math.random() - Math.random()) * 0.01; }
                knockback(0.4, dx, dz);
            }
        }
        // No Totem of Undying check runs before dying, unlike the game, where a held totem can
        // prevent the death.
        if (isDeadOrDying()) {
            die(source);
        } else if (full) {
            playHurtSound(source);
        }
        lastDamageSource = source;
        lastDamageStamp = level().getGameTime();
        return true;
    }
    protected void actuallyHurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return;
        // As in NeoForge 1.21.1, the damage in progress (its container) decides, not the amount passed in.
        DamageContainer c = damageContainers.isEmpty() ? new DamageContainer(source, amount) : damageContainers.peek();
        // Only armour reduces the damage here; the game also applies magic absorption (the
        // Resistance effect and protection enchantments) before the pre-damage event.
        c.setReduction(DamageContainer.Reduction.ARMOR, c.getNewDamage() - getDamageAfterArmorAbsorb(source, c.getNewDamage()));
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, c));
        float damage = Math.max(0.0F, c.getNewDamage());
        c.setReduction(DamageContainer.Reduction.ABSORPTION, Math.min(getAbsorptionAmount(), damage));
        setAbsorptionAmount(getAbsorptionAmount() - Math.min(damage, c.getReduction(DamageContainer.Reduction.ABSORPTION)));
        float dealt = c.getNewDamage();
        if (dealt > 0.0F) {
            combatTracker.recordDamage(source, dealt);
            setHealth(getHealth() - dealt);
        }
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, c));
    }
    protected void hurtArmor(DamageSource source, float amount) {}
    /** Wears the armour in the slots by a quarter of the damage (at least 1), after ArmorHurtEvent. */
    protected void doHurtEquipment(DamageSource source, float amount, EquipmentSlot... slots) {
        if (amount <= 0.0F) return;
        float wear = (int) Math.max(1.0F, amount / 4.0F);
        EnumMap<EquipmentSlot, ArmorHurtEvent.ArmorEntry> map = new EnumMap<>(EquipmentSlot.class);
        for (EquipmentSlot s : slots) { ItemStack st = getItemBySlot(s); if (!st.isEmpty()) map.put(s, new ArmorHurtEvent.ArmorEntry(st, st.getItem() instanceof ArmorItem ? wear : 0.0F)); }
        if (NeoForge.EVENT_BUS.post(new ArmorHurtEvent(map, this, source)).isCanceled()) return;
        map.forEach((s, e) -> e.armorItemStack.hurtAndBreak((int) e.newDamage, this, s));
    }
    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        if (source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_ARMOR)) return amount;
        hurtArmor(source, amount);
        float armor = getArmorValue(), tough = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        float f = 2.0F + tough / 4.0F;
        float r = Mth.clamp(armor - amount / f, armor * 0.2F, 20.0F);
        return amount * (1.0F - r / 25.0F);
    }
    /**
     * Posts no LivingKnockBackEvent, so listeners cannot cancel or change the push as they can in
     * the game.
     */
    public void knockback(double strength, double x, double z) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) return;
        hasImpulse = true;
        Vec3 m = getDeltaMovement();
        Vec3 d = new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(m.x / 2.0 - d.x, onGround() ? Math.min(0.4, m.y / 2.0 + strength) : m.y, m.z / 2.0 - d.z);
    }
    /**
     * The game drops loot only when the killer's killedEntity returns true, and also awards kill
     * score, may plant a wither rose and wakes a sleeping entity; here loot always drops and none
     * of the rest happens.
     */
    public void die(DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        if (isRemoved() || dead) return;
        Entity killer = source.getEntity();
        LivingEntity credit = getKillCredit();
        dead = true;
        if (!level().isClientSide) {
            if (killer != null) killer.killedEntity((ServerLevel) level(), this);
            dropAllDeathLoot((ServerLevel) level(), source);
            level().broadcastEntityEvent(this, (byte) 3);
        }
        setPose(Pose.DYING);
    }
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        // Ignores the doMobLoot game rule and posts no LivingDropsEvent; the game collects the
        // drops first so listeners can change or cancel them.
        boolean byPlayer = lastHurtByPlayerTime > 0;
        dropFromLootTable(source, byPlayer);
        dropCustomDeathLoot(level, source, byPlayer);
        dropEquipment();
        dropExperience(source.getEntity());
    }
    /** Host point for the entity's loot table and the global loot modifiers; no loot tables are loaded here. */
    protected void dropFromLootTable(DamageSource source, boolean byPlayer) {
        if (!(level() instanceof ServerLevel sl)) return;
        net.minecraft.world.level.storage.loot.LootContext context = new net.minecraft.world.level.storage.loot.LootContext.Builder(sl)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, this).create();
        net.neoforged.neoforge.common.loot.LootModifierManager.apply(new it.unimi.dsi.fastutil.objects.ObjectArrayList<>(), context).forEach(this::spawnAtLocation);
    }
    protected void dropExperience(@Nullable Entity attacker) {
        // The game also checks the doMobLoot rule, lets LivingExperienceDropEvent change the
        // reward and splits it into several orbs; here a single orb holds it all.
        if (level() instanceof ServerLevel sl && lastHurtByPlayerTime > 0 && shouldDropExperience()) {
            int xp = getExperienceReward(sl, attacker);
            if (xp > 0) sl.addFreshEntity(new ExperienceOrb(sl, getX(), getY(), getZ(), xp));
        }
    }
    public boolean shouldDropExperience() { return !isBaby(); }
    protected int getExperienceReward(ServerLevel level, @Nullable Entity killer) { return 0; }
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean byPlayer) {}
    protected void dropEquipment() {}
    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !level().isClientSide && !isRemoved()) remove(RemovalReason.KILLED);
    }
    @Nullable public LivingEntity getKillCredit() {
        if (lastHurtByPlayer != null) return lastHurtByPlayer;
        return lastHurtByMob;
    }
    @Override public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // On a damaging fall the game also plays the fall sound and the landing block's sound;
        // none are played here.
        LivingFallEvent fall = NeoForge.EVENT_BUS.post(new LivingFallEvent(this, distance, multiplier));
        if (fall.isCanceled()) return false;
        distance = fall.getDistance();
        multiplier = fall.getDamageMultiplier();
        int dmg = calculateFallDamage(distance, multiplier);
        if (dmg > 0) { hurt(source, dmg); return true; }
        return false;
    }
    protected int calculateFallDamage(float distance, float multiplier) {
        double safe = getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
        // The game returns 0 for entity types tagged immune to fall damage; no such check is made
        // here.
        return Mth.ceil((distance - safe) * multiplier * getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER));
    }
    @Nullable public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    public void setLastHurtByMob(@Nullable LivingEntity mob) { lastHurtByMob = mob; lastHurtByMobTimestamp = tickCount; }
    public void setLastHurtByPlayer(@Nullable Player player) { lastHurtByPlayer = player; lastHurtByPlayerTime = 100; }
    @Nullable public LivingEntity getLastHurtMob() { return lastHurtMob; }
    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }
    public void setLastHurtMob(Entity e) { if (e instanceof LivingEntity l) { lastHurtMob = l; lastHurtMobTimestamp = tickCount; } }
    @Nullable public DamageSource getLastDamageSource() {
        if (level().getGameTime() - lastDamageStamp > 40L) lastDamageSource = null;
        return lastDamageSource;
    }
    /**
     * Never refuses players on Peaceful difficulty, which the game's canAttack does.
     */
    public boolean canAttack(LivingEntity target) { return target.canBeSeenAsEnemy(); }
    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && canBeSeenByAnyone(); }
    public boolean canBeSeenByAnyone() { return !isSpectator() && isAlive(); }
    public double getVisibilityPercent(@Nullable Entity viewer) {
        double d = 1.0;
        if (isDiscrete()) d *= 0.8;
        if (isInvisible()) d *= 0.07;
        return d;
    }
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = getEyePosition(), to = other.getEyePosition();
        if (to.distanceTo(from) > 128.0) return false;
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    // effects
    public boolean addEffect(MobEffectInstance inst) { return addEffect(inst, null); }
    public boolean addEffect(MobEffectInstance inst, @Nullable Entity source) {
        if (!canBeAffected(inst)) return false;
        // host event point: MobEffectEvent.Applicable
        MobEffectInstance old = activeEffects.get(key(inst.getEffect()));
        if (!level().isClientSide) NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.MobEffectEvent.Added(this, old, inst, source));
        if (old == null) {
            activeEffects.put(inst.getEffect(), inst);
            onEffectAdded(inst, source);
            return true;
        }
        if (old.update(inst)) { onEffectUpdated(old, true, source); return true; }
        return false;
    }
    /**
     * Accepts every effect, unlike the game, which refuses poison and regeneration for types
     * tagged to ignore them and some other effects by tag.
     */
    public boolean canBeAffected(MobEffectInstance inst) { return true; }
    public boolean isAffectedByPotions() { return !isDeadOrDying(); }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(key(effect)); }
    @Nullable public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(key(effect)); }
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    @Nullable public MobEffectInstance removeEffectNoUpdate(Holder<MobEffect> effect) { return activeEffects.remove(key(effect)); }
    public boolean removeEffect(Holder<MobEffect> effect) {
        if (NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.MobEffectEvent.Remove(this, effect)).isCanceled()) return false;
        MobEffectInstance inst = removeEffectNoUpdate(effect);
        if (inst == null) return false;
        onEffectRemoved(inst);
        return true;
    }
    public boolean removeAllEffects() {
        if (level().isClientSide || activeEffects.isEmpty()) return false;
        for (MobEffectInstance inst : new ArrayList<>(activeEffects.values())) removeEffect(inst.getEffect());
        return true;
    }
    /** Finds the key an equal effect is stored under, so a registry holder and a deferred holder of the same effect match. */
    private Holder<MobEffect> key(Holder<MobEffect> effect) {
        if (activeEffects.containsKey(effect)) return effect;
        MobEffect v = effect.isBound() ? effect.value() : null;
        for (Holder<MobEffect> h : activeEffects.keySet()) if (h.value() == v) return h;
        return effect;
    }
    protected void onEffectAdded(MobEffectInstance inst, @Nullable Entity source) {
        if (!level().isClientSide) { inst.getEffect().value().addAttributeModifiers(attributes, inst.getAmplifier()); inst.onEffectAdded(this); inst.onEffectStarted(this); }
        updateInvisibilityStatus();
    }
    protected void onEffectUpdated(MobEffectInstance inst, boolean reapply, @Nullable Entity source) {
        if (reapply && !level().isClientSide) { MobEffect e = inst.getEffect().value(); e.removeAttributeModifiers(attributes); e.addAttributeModifiers(attributes, inst.getAmplifier()); }
        updateInvisibilityStatus();
    }
    protected void onEffectRemoved(MobEffectInstance inst) {
        if (!level().isClientSide) inst.getEffect().value().removeAttributeModifiers(attributes);
        updateInvisibilityStatus();
    }
    protected void updateInvisibilityStatus() { setInvisible(hasEffect(MobEffects.INVISIBILITY)); }
    @Override public boolean isCurrentlyGlowing() { return super.isCurrentlyGlowing() || hasEffect(MobEffects.GLOWING); }
    protected void tickEffects() {
        Iterator<Map.Entry<Holder<MobEffect>, MobEffectInstance>> it = activeEffects.entrySet().iterator();
        List<MobEffectInstance> ended = new ArrayList<>();
        while (it.hasNext()) {
            MobEffectInstance inst = it.next().getValue();
            // Passes an empty callback, so when a hidden weaker effect takes over from an expired
            // one its attribute modifiers are not reapplied, as they are in the game.
            if (!inst.tick(this, () -> {})) {
                if (!level().isClientSide) { it.remove(); ended.add(inst); }
            }
        }
        for (MobEffectInstance inst : ended) {
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.MobEffectEvent.Expired(this, inst));
            onEffectRemoved(inst);
        }
    }

    // equipment
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.get(slot); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.EMPTY : stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public Iterable<ItemStack> getArmorSlots() { return List.of(equipment.get(EquipmentSlot.FEET), equipment.get(EquipmentSlot.LEGS), equipment.get(EquipmentSlot.CHEST), equipment.get(EquipmentSlot.HEAD)); }
    public Iterable<ItemStack> getAllSlots() { return List.copyOf(equipment.values()); }
    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        if (stack.getItem() instanceof ArmorItem armor) return armor.getEquipmentSlot();
        if (stack.getItem() instanceof net.minecraft.world.item.ShieldItem) return EquipmentSlot.OFFHAND;
        return EquipmentSlot.MAINHAND;
    }
    public void swing(InteractionHand hand) { swing(hand, false); }
    /**
     * Swing length is fixed at 6 ticks, ignoring Haste and Mining Fatigue; sendToSwingingEntity is
     * ignored and no swing animation is sent to other players.
     */
    public void swing(InteractionHand hand, boolean sendToSwingingEntity) {
        if (!swinging || swingTime >= 3 || swingTime < 0) { swingTime = -1; swinging = true; swingingArm = hand; }
    }
    protected void updateSwingTime() {
        if (swinging) { if (++swingTime >= 6) { swingTime = 0; swinging = false; } } else swingTime = 0;
        attackAnim = swingTime / 6.0F;
    }
    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public ItemStack getUseItem() { return useItem; }
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        // Posts no LivingEntityUseItemEvent.Start, so the duration cannot be changed or the use
        // cancelled as in the game.
        if (!stack.isEmpty() && !isUsingItem()) { useItem = stack; usedItemHand = hand; useItemRemaining = stack.getUseDuration(this); }
    }
    public void stopUsingItem() { useItem = ItemStack.EMPTY; useItemRemaining = 0; }
    public InteractionHand getUsedItemHand() { return usedItemHand; }
    /**
     * Never blocks, unlike the game, which checks a raised shield against the direction of the
     * source.
     */
    public boolean isDamageSourceBlocked(DamageSource source) { return false; }
    public net.minecraft.world.entity.ai.Brain<?> getBrain() { return brain; }
    /**
     * Always false, where the game checks for ladders, vines and similar blocks at the entity's
     * feet.
     */
    public boolean onClimbable() { return false; }
    public boolean isFallFlying() { return false; }

    // rotation
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float rot) { yHeadRot = rot; }
    @Override public void setYBodyRot(float rot) { yBodyRot = rot; }
    protected float tickHeadTurn(float yRot, float amount) {
        float d = Mth.wrapDegrees(yRot - yBodyRot);
        yBodyRot += d * 0.3F;
        float h = Mth.clamp(Mth.wrapDegrees(getYRot() - yBodyRot), -75.0F, 75.0F);
        yBodyRot = getYRot() - h;
        return amount;
    }

    // sound
    protected float getSoundVolume() { return 1.0F; }
    public float getVoicePitch() { return (random.nextFloat() - random.nextFloat()) * 0.2F + 1.0F; }
    @Nullable protected SoundEvent getHurtSound(DamageSource source) { return null; }
    @Nullable protected SoundEvent getDeathSound() { return null; }
    protected void playHurtSound(DamageSource source) { SoundEvent s = getHurtSound(source); if (s != null) playSound(s, getSoundVolume(), getVoicePitch()); }
    protected void playStepSound(BlockPos pos, BlockState state) {}

    // movement
    public void setJumping(boolean j) { jumping = j; }
    public void setXxa(float v) { xxa = v; }
    public void setZza(float v) { zza = v; }
    /**
     * The game multiplies by the block's jump factor (honey lowers it), adds Jump Boost and posts
     * LivingJumpEvent on a jump; here only the attribute counts.
     */
    protected float getJumpPower() { return (float) getAttributeValue(Attributes.JUMP_STRENGTH); }
    public void jumpFromGround() {
        Vec3 m = getDeltaMovement();
        setDeltaMovement(m.x, Math.max(getJumpPower(), m.y), m.z);
        if (isSprinting()) { float r = getYRot() * Mth.DEG_TO_RAD; addDeltaMovement(new Vec3(-Mth.sin(r) * 0.2, 0.0, Mth.cos(r) * 0.2)); }
        hasImpulse = true;
    }
    @Override public boolean isPickable() { return !isRemoved(); }
    @Override public boolean isPushable() { return isAlive() && !isSpectator() && !onClimbable(); }
    @Override public boolean isAttackable() { return true; }
    @Override public boolean canFreeze() { return !isSpectator(); }

    /**
     * Uses fixed ground friction (0.6 × 0.91) instead of the block beneath, and has no swimming,
     * lava, climbing, elytra, levitation or slow-falling movement.
     */
    public void travel(Vec3 input) {
        double gravity = getGravity();
        float friction = onGround() ? 0.546F : 0.91F;
        double len = input.lengthSqr();
        Vec3 move = Vec3.ZERO;
        if (len > 1.0E-7) {
            float amount = onGround() ? getSpeed() * (0.21600002F / (friction * friction * friction)) : 0.02F;
            Vec3 in = (len > 1.0 ? input.normalize() : input).scale(amount);
            float s = Mth.sin(getYRot() * Mth.DEG_TO_RAD), c = Mth.cos(getYRot() * Mth.DEG_TO_RAD);
            move = new Vec3(in.x * c - in.z * s, in.y, in.z * c + in.x * s);
        }
        Vec3 m = getDeltaMovement();
        setDeltaMovement(m.x + move.x, m.y + move.y, m.z + move.z);
        move(MoverType.SELF, getDeltaMovement());
        Vec3 after = getDeltaMovement();
        double vy = after.y - gravity;
        setDeltaMovement(after.x * friction, vy * 0.98, after.z * friction);
    }
    public void aiStep() {
        if (noActionTime >= 0) noActionTime++;
        Vec3 m = getDeltaMovement();
        setDeltaMovement(Math.abs(m.x) < 0.003 ? 0.0 : m.x, Math.abs(m.y) < 0.003 ? 0.0 : m.y, Math.abs(m.z) < 0.003 ? 0.0 : m.z);
        if (isImmobile()) { jumping = false; xxa = 0; zza = 0; }
        else if (!level().isClientSide) serverAiStep();
        if (jumping && onGround()) jumpFromGround();
        xxa *= 0.98F; zza *= 0.98F;
        travel(new Vec3(xxa, yya, zza));
        pushEntities();
    }
    protected void serverAiStep() {}
    protected boolean isImmobile() { return isDeadOrDying(); }
    protected void pushEntities() {
        if (level().isClientSide) return;
        // The game also applies the maxEntityCramming rule, hurting an entity crowded by too many
        // others.
        for (Entity e : level().getEntities(this, getBoundingBox(), e -> e.isPushable())) doPush(e);
    }
    protected void doPush(Entity e) { e.push(this); }

    // ticking
    @Override public void baseTick() {
        oAttackAnim = attackAnim;
        super.baseTick();
        // The game's baseTick also deals suffocation damage inside blocks and handles air supply
        // and drowning; only the below-world damage is kept here.
        if (isAlive() && getY() < level().getMinBuildHeight() - 64) hurt(damageSources().fellOutOfWorld(), 4.0F);
        if (hurtTime > 0) hurtTime--;
        if (lastHurtByPlayerTime > 0) lastHurtByPlayerTime--; else lastHurtByPlayer = null;
        if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || tickCount - lastHurtByMobTimestamp > 100)) lastHurtByMob = null;
        if (isDeadOrDying()) tickDeath();
        tickEffects();
        yHeadRotO = yHeadRot; yBodyRotO = yBodyRot; yRotO = getYRot(); xRotO = getXRot();
    }
    @Override public void tick() {
            super.tick();
        if (!isRemoved()) aiStep();
        updateSwingTime();
        if (isUsingItem()) useItem.onUseTick(level(), this, useItemRemaining);
        // The stack returned by finishUsingItem is dropped instead of being put back in the used
        // hand, and no LivingEntityUseItemEvent.Tick or Finish is posted, unlike the game.
        if (isUsingItem() && --useItemRemaining <= 0) { ItemStack done = useItem.getItem().finishUsingItem(useItem, level(), this); stopUsingItem(); }
        tickHeadTurn(getYRot(), 0.0F);
        double dx = getX() - xo, dz = getZ() - zo;
        walkAnimation.update(Math.min((float) Math.sqrt(dx * dx + dz * dz) * 4.0F, 1.0F), 0.4F);
        combatTracker.recheckStatus();
    }

    // save / load
    @Override public void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", getHealth());
        tag.putInt("HurtTime", hurtTime);
        tag.putInt("DeathTime", deathTime);
        tag.putFloat("AbsorptionAmount", getAbsorptionAmount());
        ListTag attrs = new ListTag();
        for (AttributeInstance a : attributes.getInstances()) {
            CompoundTag t = new CompoundTag();
            t.putString("id", attributeId(a.getAttribute()));
            t.putDouble("base", a.getBaseValue());
            ListTag mods = new ListTag();
            for (var m : a.getPermanentModifiers()) mods.add(m.save());
            if (!mods.isEmpty()) t.put("modifiers", mods);
            attrs.add(t);
        }
        tag.put("attributes", attrs);
        ListTag effects = new ListTag();
        for (MobEffectInstance e : activeEffects.values()) effects.add(e.save());
        if (!effects.isEmpty()) tag.put("active_effects", effects);
        ListTag armor = new ListTag(), hands = new ListTag();
        for (EquipmentSlot s : new EquipmentSlot[] {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD}) armor.add(saveStack(getItemBySlot(s)));
        hands.add(saveStack(getMainHandItem())); hands.add(saveStack(getOffhandItem()));
        tag.put("ArmorItems", armor);
        tag.put("HandItems", hands);
    }
    private static String attributeId(Holder<Attribute> a) {
        for (var e : Attributes.ALL.entrySet()) if (e.getValue() == a) return "minecraft:" + e.getKey();
        return a.value().getDescriptionId();
    }
    private CompoundTag saveStack(ItemStack s) { return s.isEmpty() ? new CompoundTag() : (CompoundTag) s.save(level().registryAccess()); }
    private ItemStack loadStack(CompoundTag t) { return t.isEmpty() ? ItemStack.EMPTY : ItemStack.parseOptional(level().registryAccess(), t); }
    @Override public void readAdditionalSaveData(CompoundTag tag) {
        internalSetAbsorptionAmount(tag.getFloat("AbsorptionAmount"));
        if (tag.contains("attributes", 9)) {
            ListTag attrs = tag.getList("attributes", 10);
            for (int i = 0; i < attrs.size(); i++) {
                CompoundTag t = attrs.getCompound(i);
                for (Holder<Attribute> h : Attributes.ALL.values()) {
                    if (!attributeId(h).equals(t.getString("id"))) continue;
                    AttributeInstance inst = getAttribute(h);
                    if (inst == null) continue;
                    inst.setBaseValue(t.getDouble("base"));
                    ListTag mods = t.getList("modifiers", 10);
                    for (int j = 0; j < mods.size(); j++) inst.addOrReplacePermanentModifier(net.minecraft.world.entity.ai.attributes.AttributeModifier.load(mods.getCompound(j)));
                }
            }
        }
        if (tag.contains("active_effects", 9)) {
            ListTag effects = tag.getList("active_effects", 10);
            for (int i = 0; i < effects.size(); i++) { MobEffectInstance e = MobEffectInstance.load(effects.getCompound(i)); if (e != null) activeEffects.put(e.getEffect(), e); }
        }
        if (tag.contains("Health", 99)) setHealth(tag.getFloat("Health"));
        hurtTime = tag.getInt("HurtTime");
        deathTime = tag.getInt("DeathTime");
        if (tag.contains("ArmorItems", 9)) {
            ListTag armor = tag.getList("ArmorItems", 10);
            EquipmentSlot[] order = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};
            for (int i = 0; i < armor.size() && i < 4; i++) setItemSlot(order[i], loadStack(armor.getCompound(i)));
        }
        if (tag.contains("HandItems", 9)) {
            ListTag hands = tag.getList("HandItems", 10);
            if (hands.size() > 0) setItemSlot(EquipmentSlot.MAINHAND, loadStack(hands.getCompound(0)));
            if (hands.size() > 1) setItemSlot(EquipmentSlot.OFFHAND, loadStack(hands.getCompound(1)));
        }
    }
}
