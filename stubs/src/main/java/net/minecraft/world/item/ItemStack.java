// Stand-in for the host API net.minecraft.world.item.ItemStack, written from the mod's calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.ItemAbility;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    // Changes over the item's default components; an empty Optional marks a removed default.
    private final Map<DataComponentType<?>, Optional<Object>> patch = new HashMap<>();

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public ItemStack(Holder<Item> holder) { this(holder.value(), 1); }
    public ItemStack(Holder<Item> holder, int count) { this(holder.value(), count); }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int c) { if (this != EMPTY) this.count = c; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { grow(-n); }
    public void limitSize(int max) { if (!isEmpty() && count > max) setCount(max); }

    public ItemStack split(int n) {
        int take = Math.min(n, getCount());
        ItemStack out = copyWithCount(take);
        shrink(take);
        return out;
    }

    public ItemStack copy() { return copyWithCount(getCount()); }

    public ItemStack copyWithCount(int c) {
        if (isEmpty()) return EMPTY;
        ItemStack s = new ItemStack(item, c);
        s.patch.putAll(patch);
        return s;
    }

    public ItemStack copyAndClear() { ItemStack s = copy(); setCount(0); return s; }

    public boolean is(Item other) { return getItem() == other; }
    public boolean is(Holder<Item> holder) { return getItem() == holder.value(); }
    public boolean is(TagKey<Item> tag) { return !isEmpty() && BuiltInRegistries.ITEM.wrapAsHolder(getItem()).is(tag); }
    public boolean is(java.util.function.Predicate<ItemStack> p) { return p.test(this); }

    // ---- data components ----
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        // The game reads components even from a stack of count zero; this stub answers null for
        // any empty stack.
        if (isEmpty()) return null;
        Optional<Object> o = patch.get(type);
        if (o != null) return (T) o.orElse(null);
        return item.components().get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T def) { T v = get(type); return v != null ? v : def; }
    public boolean has(DataComponentType<?> type) { return get(type) != null; }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) return null;
        T old = (T) get(type);
        if (value == null) return remove((DataComponentType<? extends T>) type);
        if (Objects.equals(item.components().get(type), value)) patch.remove(type);
        else patch.put(type, Optional.of(value));
        return old;
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        if (this == EMPTY) return null;
        T old = get(type);
        if (item.components().has(type)) patch.put(type, Optional.empty()); else patch.remove(type);
        return old;
    }

    public <T> T update(DataComponentType<T> type, T def, UnaryOperator<T> f) { return set(type, f.apply(getOrDefault(type, def))); }

    public DataComponentMap getComponents() {
        if (isEmpty()) return DataComponentMap.EMPTY;
        Map<DataComponentType<?>, Object> m = new HashMap<>(item.components().asMap());
        patch.forEach((k, v) -> { if (v.isPresent()) m.put(k, v.get()); else m.remove(k); });
        return new DataComponentMap(m);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void applyComponents(DataComponentMap map) {
        for (DataComponentType<?> t : map.keySet()) set((DataComponentType) t, map.get(t));
    }

    // ---- stacking ----
    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }
    public boolean isStackable() { return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged()); }

    // ---- damage ----
    public boolean isDamageableItem() { return has(DataComponents.MAX_DAMAGE) && !has(DataComponents.UNBREAKABLE) && has(DataComponents.DAMAGE); }
    public boolean isDamaged() { return isDamageableItem() && getDamageValue() > 0; }
    public int getDamageValue() { return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage())); }
    public void setDamageValue(int d) { set(DataComponents.DAMAGE, Math.max(0, Math.min(d, getMaxDamage()))); }
    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }

    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        // The game applies this only on the server, lets Unbreaking reduce the amount and tells
        // the holder when the piece breaks; this stub does none of that.
        if (!isDamageableItem() || amount <= 0) return;
        if (entity instanceof Player p && p.getAbilities().instabuild) return;
        int d = getDamageValue() + amount;
        set(DataComponents.DAMAGE, Math.min(d, getMaxDamage()));
        if (d >= getMaxDamage()) {
            shrink(1);
            setDamageValue(0);
        }
    }

    // ---- names and looks ----
    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) return custom;
        Component name = get(DataComponents.ITEM_NAME);
        return name != null ? name : getItem().getName(this);
    }

    /**
     * The game also colours the brackets by rarity, italicises a custom name and adds a hover
     * event showing the item; this stub builds plain text.
     */
    public Component getDisplayName() { return Component.literal("[").append(getHoverName()).append("]"); }
    public String getDescriptionId() { return getItem().getDescriptionId(this); }
    /** The name, the item's hover text, then what ItemTooltipEvent's listeners add. */
    public java.util.List<Component> getTooltipLines(Item.TooltipContext context, @javax.annotation.Nullable Player player, TooltipFlag flag) {
        // The game's list also styles the name and adds enchantments, attribute modifiers and,
        // under the advanced flag, durability and the item id.
        java.util.List<Component> lines = new java.util.ArrayList<>();
        lines.add(getHoverName());
        getItem().appendHoverText(this, context, lines, flag);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.ItemTooltipEvent(this, player, lines, flag, context));
        return lines;
    }
    public Rarity getRarity() { return getOrDefault(DataComponents.RARITY, Rarity.COMMON); }
    /**
     * The game first honours the enchantment glint override component; this stub asks the item
     * alone.
     */
    public boolean hasFoil() { return getItem().isFoil(this); }

    // ---- enchantments ----
    public ItemEnchantments getEnchantments() { return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY); }
    public boolean isEnchanted() { return !getEnchantments().isEmpty(); }
    public int getEnchantmentLevel(Holder<Enchantment> e) { return getEnchantments().getLevel(e); }
    public void enchant(Holder<Enchantment> e, int level) { set(DataComponents.ENCHANTMENTS, getEnchantments().with(e, level)); }

    // ---- use, passed on to the item ----
    public int getUseDuration(LivingEntity entity) { return getItem().getUseDuration(this, entity); }
    public UseAnim getUseAnimation() { return getItem().getUseAnimation(this); }
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { return getItem().use(level, player, hand); }
    /**
     * The game's useOn first blocks players who may not build in adventure mode and awards a use
     * stat on success; this stub passes straight to the item.
     */
    public InteractionResult useOn(UseOnContext context) { return getItem().useOn(context); }
    public InteractionResult interactLivingEntity(Player player, LivingEntity target, InteractionHand hand) { return getItem().interactLivingEntity(this, player, target, hand); }
    public ItemStack finishUsingItem(Level level, LivingEntity entity) { return getItem().finishUsingItem(this, level, entity); }
    public void releaseUsing(Level level, LivingEntity entity, int timeLeft) { getItem().releaseUsing(this, level, entity, timeLeft); }
    public void onUseTick(Level level, LivingEntity entity, int remaining) { getItem().onUseTick(level, entity, this, remaining); }
    public void inventoryTick(Level level, Entity entity, int slot, boolean selected) { if (!isEmpty()) getItem().inventoryTick(this, level, entity, slot, selected); }
    public boolean hurtEnemy(LivingEntity target, LivingEntity attacker) { return getItem().hurtEnemy(this, target, attacker); }
    public void postHurtEnemy(LivingEntity target, LivingEntity attacker) { getItem().postHurtEnemy(this, target, attacker); }
    public boolean canPerformAction(ItemAbility ability) { return getItem().canPerformAction(this, ability); }

    // ---- comparisons ----
    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!isSameItem(a, b)) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.getComponents().equals(b.getComponents());
    }
    public static boolean matches(ItemStack a, ItemStack b) { return a == b || (a.getCount() == b.getCount() && isSameItemSameComponents(a, b)); }

    // ---- saving: id, count and the components the stand-in knows how to write ----
    public Tag save(HolderLookup.Provider registries) { return save(registries, new CompoundTag()); }

    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag t = (CompoundTag) prefix;
        t.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        t.putInt("count", count);
        CompoundTag c = new CompoundTag();
        patch.forEach((type, v) -> {
            String key = type.toString();
            if (v.isEmpty()) { c.putBoolean("!" + key, true); return; }
            Object o = v.get();
            // Only these value types are written; any other patched value is dropped, whereas the
            // game encodes every component through its codec.
            if (o instanceof CustomData d) c.put(key, d.copyTag());
            else if (o instanceof Integer i) c.putInt(key, i);
            else if (o instanceof Component comp) c.putString(key, Component.Serializer.toJson(comp, registries));
            else if (o instanceof DyedItemColor d) c.putInt(key, d.rgb());
            else if (o instanceof ItemEnchantments e) {
                CompoundTag et = new CompoundTag();
                for (Holder<Enchantment> h : e.keySet()) h.unwrapKey().ifPresent(k -> et.putInt(k.location().toString(), e.getLevel(h)));
                c.put(key, et);
            }
        });
        if (!c.isEmpty()) t.put("components", c);
        return t;
    }

    public Tag saveOptional(HolderLookup.Provider registries) { return isEmpty() ? new CompoundTag() : save(registries, new CompoundTag()); }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag raw) {
        if (!(raw instanceof CompoundTag tag) || !tag.contains("id")) return Optional.empty();
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(tag.getString("id")));
        if (item == null || item == Items.AIR) return Optional.empty();
        ItemStack s = new ItemStack(item, tag.contains("count") ? tag.getInt("count") : 1);
        CompoundTag c = tag.getCompound("components");
        // Only types in KNOWN are read back, so a saved value of any other type is lost; the game
        // decodes every component.
        for (DataComponentType<?> type : KNOWN) {
            String key = type.toString();
            if (c.contains("!" + key)) { s.remove(type); continue; }
            if (!c.contains(key)) continue;
            if (type == DataComponents.CUSTOM_DATA) s.set(DataComponents.CUSTOM_DATA, CustomData.of(c.getCompound(key)));
            else if (type == DataComponents.CUSTOM_NAME || type == DataComponents.ITEM_NAME) s.set((DataComponentType<Component>) type, Component.Serializer.fromJson(c.getString(key), registries));
            else if (type == DataComponents.DYED_COLOR) s.set(DataComponents.DYED_COLOR, new DyedItemColor(c.getInt(key), true));
            else if (type == DataComponents.ENCHANTMENTS && registries != null) {
                CompoundTag et = c.getCompound(key);
                ItemEnchantments e = ItemEnchantments.EMPTY;
                HolderLookup.RegistryLookup<Enchantment> lookup = registries.lookupOrThrow(Registries.ENCHANTMENT);
                for (String k : et.getAllKeys()) {
                    Optional<Holder.Reference<Enchantment>> h = lookup.get(ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.parse(k)));
                    if (h.isPresent()) e = e.with(h.get(), et.getInt(k));
                }
                s.set(DataComponents.ENCHANTMENTS, e);
            } else s.set((DataComponentType) type, c.getInt(key));
        }
        return Optional.of(s);
    }

    private static final java.util.List<DataComponentType<?>> KNOWN = java.util.List.of(DataComponents.CUSTOM_DATA, DataComponents.DAMAGE,
            DataComponents.MAX_DAMAGE, DataComponents.MAX_STACK_SIZE, DataComponents.CUSTOM_NAME, DataComponents.ITEM_NAME,
            DataComponents.DYED_COLOR, DataComponents.ENCHANTMENTS);

    @Override public String toString() { return getCount() + " " + getItem(); }
}
