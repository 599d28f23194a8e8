/*
 * Declares the mod's menu types in a deferred register under the tf2_mobs namespace. Each type is
 * built lazily by its supplier once MENUS is attached to the mod event bus, and is read later
 * through the returned holder. Four entries use IMenuTypeExtension.create, whose constructors also
 * receive a network buffer of extra data sent when the menu opens. team_select uses a vanilla
 * MenuType, whose constructor gets only the window id and the player inventory.
 */
package com.pelmerio.tf2_mobs.common.registry;

import com.pelmerio.tf2_mobs.common.menu.BuildingBaseMenu;
import com.pelmerio.tf2_mobs.common.menu.MercBaseMenu;
import com.pelmerio.tf2_mobs.common.menu.ScoutStorageMenu;
import com.pelmerio.tf2_mobs.common.menu.TeamSelectMenu;
import com.pelmerio.tf2_mobs.common.menu.TeamTabletMainMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModMenus {
    private ModMenus() {
    }

    /**
     * Namespace for every id registered here, so each menu type resolves as tf2_mobs:<name>.
     */
    public static final String MODID = "tf2_mobs";

    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, MODID);

    public static final DeferredHolder<MenuType<?>, MenuType<MercBaseMenu>> MERC_BASE =
            MENUS.register("merc_base", () -> IMenuTypeExtension.create(MercBaseMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<ScoutStorageMenu>> SCOUT_STORAGE =
            MENUS.register("scout_storage", () -> IMenuTypeExtension.create(ScoutStorageMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<BuildingBaseMenu>> BUILDING_BASE =
            MENUS.register("building_base", () -> IMenuTypeExtension.create(BuildingBaseMenu::new));

    /** Plain menu type without extra client data. */
    public static final DeferredHolder<MenuType<?>, MenuType<TeamSelectMenu>> TEAM_SELECT =
            MENUS.register("team_select", () -> new MenuType<>(TeamSelectMenu::new, FeatureFlags.DEFAULT_FLAGS));

    public static final DeferredHolder<MenuType<?>, MenuType<TeamTabletMainMenu>> TEAM_TABLET_MAIN =
            MENUS.register("team_tablet_main", () -> IMenuTypeExtension.create(TeamTabletMainMenu::new));
}
