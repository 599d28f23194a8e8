/*
 * Registers one creative-mode tab under the tf2_mobs namespace through a deferred register and
 * fills it with the mod's items in a fixed display order. TABS collects the entry, and init
 * attaches it to the event bus; only after the registry event has fired does TF2_TAB resolve to a
 * real tab. The icon supplier and the displayItems callback call get() on ModItems holders, so
 * they depend on those items being registered before the tab is shown or its contents are built.
 */
package com.pelmerio.tf2_mobs.common.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {
    /**
     * Nothing is registered when this field is created; entries are queued here and added to the
     * creative tab registry only after init hands this register to a bus.
     */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "tf2_mobs");

    /**
     * The builder lambda is a supplier, so the tab is built when registration runs rather than
     * when the class loads; the title is a translation key, so the shown name comes from a
     * language entry for itemGroup.tf2_mobs.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TF2_TAB =
            TABS.register("tf2_tab", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.tf2_mobs"))
                    .icon(() -> new ItemStack(ModItems.RED_HEAVY_SPAWN_EGG.get()))
                    .displayItems((params, output) -> {
                        // Red Team Spawn Eggs
                        output.accept(ModItems.RED_SCOUT_SPAWN_EGG.get());
                        // Items appear in the tab in exactly the order they are passed to
                        // output.accept, so moving a line moves that item in the tab; each accept
                        // adds one stack of the item.
                        output.accept(ModItems.RED_SOLDIER_SPAWN_EGG.get());
                        output.accept(ModItems.RED_PYRO_SPAWN_EGG.get());
                        output.accept(ModItems.RED_DEMOMAN_SPAWN_EGG.get());
                        output.accept(ModItems.RED_HEAVY_SPAWN_EGG.get());
                        output.accept(ModItems.RED_ENGINEER_SPAWN_EGG.get());
                        output.accept(ModItems.RED_MEDIC_SPAWN_EGG.get());
                        output.accept(ModItems.RED_SNIPER_SPAWN_EGG.get());
                        output.accept(ModItems.RED_SPY_SPAWN_EGG.get());

                        // BLU Team Spawn Eggs
                        output.accept(ModItems.BLU_SCOUT_SPAWN_EGG.get());
                        // The BLU eggs follow the same class order as the RED block above (scout
                        // through spy), so the two rows line up; keep both blocks in step when
                        // adding a class.
                        output.accept(ModItems.BLU_SOLDIER_SPAWN_EGG.get());
                        output.accept(ModItems.BLU_PYRO_SPAWN_EGG.get());
                        output.accept(ModItems.BLU_DEMOMAN_SPAWN_EGG.get());
                        output.accept(ModItems.BLU_HEAVY_SPAWN_EGG.get());
                        output.accept(ModItems.BLU_ENGINEER_SPAWN_EGG.get());
                        output.accept(ModItems.BLU_MEDIC_SPAWN_EGG.get());
                        output.accept(ModItems.BLU_SNIPER_SPAWN_EGG.get());
                        output.accept(ModItems.BLU_SPY_SPAWN_EGG.get());

                        // Raid Items
                        output.accept(ModItems.RED_TEAM_SPAWN.get());
                        // Raid-related items sit right after the eggs; RED and BLU spawn items
                        // stay paired in team order, as in the egg blocks.
                        output.accept(ModItems.BLU_TEAM_SPAWN.get());
                        output.accept(ModItems.RAID_ITEM.get());
                        output.accept(ModItems.AUSTRALIUM_TRANSMITTER.get());

                        // Bosses
                        output.accept(ModItems.SAXTON_HALE_SPAWN_EGG.get());
                        output.accept(ModItems.LIVING_BREAD_BUCKET.get());

                        // Tablets
                        output.accept(ModItems.TEAM_TABLET.get());
                        output.accept(ModItems.AUSTRALIUM_TEAM_TABLET.get());

                        // Buildings
                        output.accept(ModItems.DISPENSER_BOX.get());
                        // Engineer buildings are grouped together as placeable boxes, one entry
                        // for each building kind.
                        output.accept(ModItems.SENTRY_BOX.get());
                        output.accept(ModItems.TELEPORTER_BOX.get());

                        // Utility
                        output.accept(ModItems.REANIMATOR.get());
                        output.accept(ModItems.AMMO_BOX.get());

                        // Healing / buff items
                        output.accept(ModItems.JARATE_PILLS.get());
                        output.accept(ModItems.HEALING_COMPOUND.get());
                        output.accept(ModItems.SANDVICH.get());

                        // Cosmetics / armor
                        output.accept(ModItems.SCOUT_SHOES.get());
                        output.accept(ModItems.SAXTON_HAT.get());
                        // Wearables are grouped here whatever their actual function, so this
                        // grouping only reflects display order.
                        output.accept(ModItems.INVISIBILITY_WATCH.get());

                        // Demoman items
                        output.accept(ModItems.EYELANDER.get());
                        output.accept(ModItems.CHARGIN_TARGE.get());

                        // Other weapons / items
                        output.accept(ModItems.JARATE.get());
                        output.accept(ModItems.SUSPICIOUS_BREAD.get());
                        output.accept(ModItems.STRANGIFIER.get());

                        // Materials
                        output.accept(ModItems.AUSTRALIUM_INGOT.get());
                        output.accept(ModItems.RAW_AUSTRALIUM.get());
                        output.accept(ModItems.AUSTRALIUM_ORE.get());
                        // Materials run from the refined ingot down to the two ore variants.
                        output.accept(ModItems.DEEPSLATE_AUSTRALIUM_ORE.get());

                        // Class Sound Discs
                        output.accept(ModItems.MEDIC_DISC.get());
                        output.accept(ModItems.DEMOMAN_DISC.get());
                        output.accept(ModItems.SOLDIER_DISC.get());
                        output.accept(ModItems.ENGINEER_DISC.get());
                        output.accept(ModItems.SAXTON_DISC.get());

                        // Team Sound Discs (right after class discs)
                        output.accept(ModItems.RED_DISC.get());
                        // Team discs follow the class discs directly, keeping RED before BLU as
                        // elsewhere in this list.
                        output.accept(ModItems.BLU_DISC.get());

                        // Other Sound Discs
                        output.accept(ModItems.KAZOTSKY_DISC.get());

                        // Team wand
                        output.accept(ModItems.TF2_TEAM_WAND.get());

                        // Banners (red + blue)
                        output.accept(ModItems.RED_BANNER.get());
                        output.accept(ModItems.BLU_BANNER.get());

                        // Checkpoints (placed after banners)
                        output.accept(ModItems.RED_CHECKPOINT.get());
                        // Checkpoints close the list, so any item added after this line will
                        // appear at the very end of the tab.
                        output.accept(ModItems.BLU_CHECKPOINT.get());
                    })
                    .build());

    /**
     * Must be given the mod event bus, where registry events fire, during mod setup; until then
     * TF2_TAB cannot be resolved.
     */
    public static void init(IEventBus modBus) {
        TABS.register(modBus);
    }

    /**
     * The class only holds static registry fields, so it is never instantiated.
     */
    private ModCreativeTabs() {
    }
}
