/*
 * Optional Curios integration: each public entry first checks that the curios mod is loaded and
 * only then calls into a nested holder class that uses the Curios API, so nothing there is touched
 * without Curios. Setup registers the scout shoes as a curio, and the query reports whether a
 * player wears them.
 */
package com.pelmerio.tf2_mobs.common.compat.curios;

import com.pelmerio.tf2_mobs.common.registry.ModItems;

import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import top.theillusivec4.curios.api.CuriosApi;

public final class CuriosCompat {
    private CuriosCompat() {
    }

    public static boolean isLoaded() {
        return ModList.get().isLoaded("curios");
    }

    public static void onCommonSetup(FMLCommonSetupEvent event) {
        if (!isLoaded()) {
            return;
        }
        // Registration is queued to run after the parallel setup phase rather than inside it.
        event.enqueueWork(LoadedOnly::registerCurios);
    }

    public static boolean hasScoutShoes(Player player) {
        if (!isLoaded()) {
            return false;
        }
        return LoadedOnly.hasScoutShoes(player);
    }

    private static final class LoadedOnly {
        private static final ScoutShoesCurio SCOUT_SHOES_CURIO = new ScoutShoesCurio();

        private static void registerCurios() {
            CuriosApi.registerCurio(ModItems.SCOUT_SHOES.get(), SCOUT_SHOES_CURIO);
        }

        private static boolean hasScoutShoes(Player player) {
            return CuriosApi.getCuriosInventory(player)
                    .flatMap(handler -> handler.findFirstCurio(ModItems.SCOUT_SHOES.get()))
                    .isPresent();
        }
    }
}
