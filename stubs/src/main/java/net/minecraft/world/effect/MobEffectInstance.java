// Stand-in for the host API net.minecraft.world.effect.MobEffectInstance, written from the mod's calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance implements Comparable<MobEffectInstance> {
    public static final int INFINITE_DURATION = -1;
    private final Holder<MobEffect> effect;
    private int duration;
    private int amplifier;
    private boolean ambient, visible, showIcon;

    public MobEffectInstance(Holder<MobEffect> effect) { this(effect, 0, 0); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration) { this(effect, duration, 0); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) { this(effect, duration, amplifier, ambient, visible, visible); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect; this.duration = duration; this.amplifier = Math.max(0, Math.min(255, amplifier));
        this.ambient = ambient; this.visible = visible; this.showIcon = showIcon;
    }
    public MobEffectInstance(MobEffectInstance other) { this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon); }

    public Holder<MobEffect> getEffect() { return effect; }
    public int getAmplifier() { return amplifier; }
    public boolean isVisible() { return visible; }
    public boolean showIcon() { return showIcon; }
    public boolean isInfiniteDuration() { return duration == INFINITE_DURATION; }
    public boolean is(Holder<MobEffect> other) { return effect.value() == other.value(); }
    public String getDescriptionId() { return effect.value().getDescriptionId(); }

    /** Takes the stronger or longer of the two; true when something changed. */
    public boolean update(MobEffectInstance other) {
        // Unlike the game's instance, a weaker but longer incoming effect is not kept as a hidden
        // effect to resume later. A lower amplifier with any duration changes nothing here.
        boolean changed = false;
        if (other.amplifier > amplifier) { amplifier = other.amplifier; duration = other.duration; changed = true; }
        else if (other.amplifier == amplifier && (isInfiniteDuration() ? false : other.isInfiniteDuration() || other.duration > duration)) { duration = other.duration; changed = true; }
        // The ambient flag is copied whenever it differs. The game only copies it when the
        // incoming effect is non-ambient over an ambient one, or when amplifier or duration
        // changed.
        if (other.ambient != ambient) { ambient = other.ambient; changed = true; }
        if (other.visible != visible) { visible = other.visible; changed = true; }
        if (other.showIcon != showIcon) { showIcon = other.showIcon; changed = true; }
        return changed;
    }

    /** One tick: applies the effect when due and counts down; false when the effect is over. */
    public boolean tick(LivingEntity entity, Runnable onChanged) {
        if (duration == 0) return false;
        // For an infinite effect the stub passes 0 as the duration, where the game passes the
        // entity's tickCount, so periodic effects can time differently.
        if (effect.value().shouldApplyEffectTickThisTick(isInfiniteDuration() ? 0 : duration, amplifier) && !effect.value().applyEffectTick(entity, amplifier)) return false;
        if (!isInfiniteDuration()) duration--;
        return duration != 0;
    }
    public void onEffectStarted(LivingEntity entity) { effect.value().onEffectStarted(entity, amplifier); }
    public void onEffectAdded(LivingEntity entity) { effect.value().onEffectAdded(entity, amplifier); }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(effect.value());
        if (id != null) t.putString("id", id.toString());
        t.putByte("amplifier", (byte) amplifier); t.putInt("duration", duration);
        t.putBoolean("ambient", ambient); t.putBoolean("show_particles", visible); t.putBoolean("show_icon", showIcon);
        return t;
    }
    public static MobEffectInstance load(CompoundTag t) {
        ResourceLocation id = ResourceLocation.tryParse(t.getString("id"));
        if (id == null) return null;
        return BuiltInRegistries.MOB_EFFECT.getHolder(id).map(h -> new MobEffectInstance(h, t.getInt("duration"), t.getByte("amplifier") & 0xFF,
                t.getBoolean("ambient"), t.getBoolean("show_particles"), t.getBoolean("show_icon"))).orElse(null);
    }

    /**
     * Sorts higher amplifiers first, whereas the game orders instances by ambient flag, infinite
     * duration, duration and effect colour.
     */
    @Override public int compareTo(MobEffectInstance o) { return Integer.compare(o.amplifier, amplifier); }
    @Override public String toString() { return getDescriptionId() + " x " + (amplifier + 1) + ", Duration: " + duration; }
}
