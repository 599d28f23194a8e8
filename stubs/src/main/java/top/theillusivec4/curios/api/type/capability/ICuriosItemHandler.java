// Stand-in for the host API top.theillusivec4.curios.api.type.capability.ICuriosItemHandler, written from the mod's calls.
package top.theillusivec4.curios.api.type.capability;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotResult;

public interface ICuriosItemHandler {
    Optional<SlotResult> findFirstCurio(Predicate<ItemStack> filter);

    default Optional<SlotResult> findFirstCurio(Item item) { return findFirstCurio(stack -> stack.is(item)); }

    List<SlotResult> findCurios(Predicate<ItemStack> filter);

    /** Puts a stack in the first empty slot of the given slot type (one slot per call); false if refused. */
    boolean equip(String identifier, ItemStack stack);
}
