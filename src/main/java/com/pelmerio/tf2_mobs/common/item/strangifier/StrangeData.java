/*
 * Stores and shows a kill-counting strange state on item stacks, kept in the stack's custom data
 * component under three keys. Reads go through getData, which works on a copy, while each write
 * goes through CustomData.update. The display name is rebuilt from a stored base name plus a
 * colored rank prefix chosen by kill count. It must be refreshed after kills change, which
 * incrementKills and makeStrangeCopy do.
 */
package com.pelmerio.tf2_mobs.common.item.strangifier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.jetbrains.annotations.Nullable;

public final class StrangeData {
    public static final String TAG_STRANGE = "Tf2Strange";
    public static final String TAG_KILLS = "Tf2StrangeKills";
    public static final String TAG_BASE_NAME = "Tf2StrangeBaseName";

    private static final int STRANGE_PREFIX_COLOR = 0xCF6A32;

    /**
     * Thresholds must stay in ascending order, because getRankName stops at the first entry the
     * count has not reached.
     */
    private static final RankEntry[] RANKS = new RankEntry[] {
            new RankEntry(0,    "Strange"),
            new RankEntry(10,   "Unremarkable"),
            new RankEntry(25,   "Scarcely Lethal"),
            new RankEntry(45,   "Mildly Menacing"),
            new RankEntry(70,   "Somewhat Threatening"),
            new RankEntry(100,  "Uncharitable"),
            new RankEntry(135,  "Notably Dangerous"),
            new RankEntry(175,  "Sufficiently Lethal"),
            new RankEntry(225,  "Truly Feared"),
            new RankEntry(275,  "Spectacularly Lethal"),
            new RankEntry(350,  "Gore-Spattered"),
            new RankEntry(500,  "Wicked Nasty"),
            new RankEntry(750,  "Positively Inhumane"),
            new RankEntry(999, "Totally Ordinary"),
            new RankEntry(1_000,"Face-Melting"),
            new RankEntry(1_500,"Rage-Inducing"),
            new RankEntry(2_500,"Server-Clearing"),
            new RankEntry(5_000,"Epic"),
            new RankEntry(7_500,"Legendary"),
            new RankEntry(7_616,"Australian"),
            new RankEntry(8_500,"Hale's Own"),

    };

    private StrangeData() {
    }

    private static net.minecraft.nbt.CompoundTag getData(ItemStack stack) {
        // copyTag means changes to the returned tag never reach the stack.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    public static boolean isStrange(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }

        // A missing flag reads as false, so stacks without custom data are not strange.
        return getData(stack).getBoolean(TAG_STRANGE);
    }

    public static int getKills(ItemStack stack) {
        if (!isStrange(stack)) {
            return 0;
        }

        // Missing counts read as 0 and stored negatives are clamped to 0, and non-strange stacks
        // report 0.
        return Math.max(0, getData(stack).getInt(TAG_KILLS));
    }

    public static void setKills(ItemStack stack, int kills) {
        if (stack.isEmpty()) {
            return;
        }

        // Writing kills also sets the strange flag, but it neither stores a base name nor
        // refreshes the display name.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putBoolean(TAG_STRANGE, true);
            tag.putInt(TAG_KILLS, Math.max(0, kills));
        });
    }

    public static void incrementKills(ItemStack stack) {
        if (!isStrange(stack)) {
            return;
        }

        // The name is refreshed after every kill so the rank prefix follows the count.
        setKills(stack, getKills(stack) + 1);
        refreshDisplayedName(stack);
    }

    public static ItemStack makeStrangeCopy(ItemStack original) {
        ItemStack result = original.copy();
        result.setCount(1);

        // The base name is resolved from the original before the copy is changed.
        final Component baseName;

        if (isStrange(original)) {
            // An already strange stack's custom name carries a rank prefix, so the stored base
            // name is used to avoid stacking prefixes.
            baseName = getBaseDisplayName(original);
        } else if (original.has(DataComponents.CUSTOM_NAME)) {
            baseName = original.getHoverName().copy();
        } else {
            baseName = original.getItem().getDescription().copy();
        }

        CustomData.update(DataComponents.CUSTOM_DATA, result, tag -> {
            tag.putBoolean(TAG_STRANGE, true);

            // Existing kills on the copy are kept, and only a missing count starts at 0.
            if (!tag.contains(TAG_KILLS, Tag.TAG_INT)) {
                tag.putInt(TAG_KILLS, 0);
            }

            // getString stores plain text, so any styling on the base name is dropped.
            tag.putString(TAG_BASE_NAME, baseName.getString());
        });

        refreshDisplayedName(result);
        return result;
    }

    public static String getRankName(ItemStack stack) {
        return getRankName(getKills(stack));
    }

    /**
     * For 30 kills the loop passes 0, 10 and 25 and stops at 45, giving "Scarcely Lethal". A
     * negative count breaks on the first entry and returns the initial "Strange".
     */
    public static String getRankName(int kills) {
        String result = RANKS[0].name();

        for (RankEntry entry : RANKS) {
            if (kills < entry.killsRequired()) {
                break;
            }
            result = entry.name();
        }

        return result;
    }

    public static Component getBaseDisplayName(ItemStack stack) {
        CompoundTag tag = getData(stack);

        // The stored base name comes first, then the custom name, then the item's default
        // description.
        if (tag.contains(TAG_BASE_NAME, Tag.TAG_STRING)) {
            return Component.literal(tag.getString(TAG_BASE_NAME));
        }

        Component customName = stack.get(DataComponents.CUSTOM_NAME);
        if (customName != null) {
            return customName.copy();
        }

        return stack.getItem().getDescription().copy();
    }

    public static void setBaseDisplayName(ItemStack stack, @Nullable Component name) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            // A null name removes the stored key, so later lookups fall back to the custom or
            // default name.
            if (name == null) {
                tag.remove(TAG_BASE_NAME);
            } else {
                tag.putString(TAG_BASE_NAME, name.getString());
            }
        });
    }

    public static Component buildRankedDisplayName(ItemStack stack) {
        Component baseName = getBaseDisplayName(stack);

        MutableComponent prefix = Component.literal(getRankName(stack) + " ")
                .withStyle(style -> style.withColor(TextColor.fromRgb(STRANGE_PREFIX_COLOR)));

        // The prefix carries the color and a trailing space, and the base name is appended as a
        // copy.
        return Component.empty().append(prefix).append(baseName.copy());
    }

    public static void refreshDisplayedName(ItemStack stack) {
        if (!isStrange(stack)) {
            return;
        }

        // Non-strange stacks return early above, so their custom name is never overwritten here.
        stack.set(DataComponents.CUSTOM_NAME, buildRankedDisplayName(stack));
    }

    private record RankEntry(int killsRequired, String name) {
    }
}
