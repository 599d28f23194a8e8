// Stand-in for the host API top.theillusivec4.curios.api.CuriosApi, written from the mod's calls.
package top.theillusivec4.curios.api;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/**
 * Keeps curio items and per-entity slot lists in memory. equip appends a new slot every call and
 * only canEquip can refuse it, with the index counting earlier slots of that identifier. Curios
 * instead limits each slot type to a set number of slots.
 */
public final class CuriosApi {
    private static final Map<Item, ICurioItem> CURIOS = new IdentityHashMap<>();
    private static final Map<LivingEntity, Handler> INVENTORIES = new WeakHashMap<>();

    private CuriosApi() {}

    public static void registerCurio(Item item, ICurioItem curio) { CURIOS.put(item, curio); }

    public static Optional<ICurioItem> getCurio(ItemStack stack) { return Optional.ofNullable(CURIOS.get(stack.getItem())); }

    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        if (entity == null) return Optional.empty();
        return Optional.of(INVENTORIES.computeIfAbsent(entity, Handler::new));
    }

    private static final class Handler implements ICuriosItemHandler {
        private final LivingEntity entity;
        private final List<SlotResult> slots = new ArrayList<>();

        Handler(LivingEntity entity) { this.entity = entity; }

        @Override public Optional<SlotResult> findFirstCurio(Predicate<ItemStack> filter) {
            for (SlotResult r : slots) if (!r.stack().isEmpty() && filter.test(r.stack())) return Optional.of(r);
            return Optional.empty();
        }

        @Override public List<SlotResult> findCurios(Predicate<ItemStack> filter) {
            List<SlotResult> out = new ArrayList<>();
            for (SlotResult r : slots) if (!r.stack().isEmpty() && filter.test(r.stack())) out.add(r);
            return out;
        }

        @Override public boolean equip(String identifier, ItemStack stack) {
            SlotContext ctx = new SlotContext(identifier, entity, (int) slots.stream().filter(r -> r.slotContext().identifier().equals(identifier)).count(), false, true);
            ICurioItem curio = CURIOS.get(stack.getItem());
            if (curio != null && !curio.canEquip(ctx, stack)) return false;
            slots.add(new SlotResult(ctx, stack));
            return true;
        }
    }
}
