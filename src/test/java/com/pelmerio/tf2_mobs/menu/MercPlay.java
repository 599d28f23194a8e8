package com.pelmerio.tf2_mobs.menu;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelmerio.tf2_mobs.TestHost;
import com.pelmerio.tf2_mobs.common.menu.MercBaseMenu;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** The player's hands for the merc menu and tablet tests. */
public final class MercPlay {
    /**
     * PAYMENT_SLOT and FIRST_INV_SLOT are menu slot indices. hire() assumes menu slot
     * FIRST_INV_SLOT shows player inventory slot 9.
     */
    public static final int HIRE = MercBaseMenu.BTN_HIRE_TOGGLE, PAYMENT_SLOT = 5, FIRST_INV_SLOT = 6;

    private MercPlay() {}

    public static <T extends MercEntity> T spawn(TestHost h, EntityType<T> type, int dx, int dz) {
        return type.spawn(h.level, h.player.blockPosition().offset(dx, 0, dz), MobSpawnType.SPAWN_EGG);
    }

    /** Right-click with what the player holds; the server menu then open, if any. */
    public static MercBaseMenu open(ServerPlayer p, MercEntity m) {
        m.interact(p, InteractionHand.MAIN_HAND);
        // Null when the interaction opened no merc menu, for example when the held item was used
        // some other way.
        return p.containerMenu instanceof MercBaseMenu menu ? menu : null;
    }

    public static int count(ServerPlayer p, net.minecraft.world.item.Item item) {
        int n = 0;
        // Adds up every matching stack, so an item split across several slots counts in full.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) if (p.getInventory().getItem(i).is(item)) n += p.getInventory().getItem(i).getCount();
        return n;
    }

    /** Opens the merc's menu, shift-clicks emerald blocks from the inventory into the tray and presses Hire. */
    public static MercBaseMenu hire(ServerPlayer p, MercEntity m) {
        // The merc must open its menu here; if open returns null, the calls below throw.
        MercBaseMenu menu = open(p, m);
        // This overwrites whatever inventory slot 9 held with a full stack of 64 emerald blocks.
        p.getInventory().setItem(9, new ItemStack(Items.EMERALD_BLOCK, 64));
        menu.quickMoveStack(p, FIRST_INV_SLOT);
        // clickMenuButton returns false when the button does nothing, and the assertion stops the
        // test there.
        assertTrue(menu.clickMenuButton(p, HIRE));
        return menu;
    }
}
