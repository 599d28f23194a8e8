/*
 * Builds the tooltip for a building box that holds a packed building, reading the packed data
 * through Tf2BuildingBoxNbt and adding a name line and then an owner line. The name comes from the
 * packed entity's CustomName when it parses; otherwise it comes from a translation key chosen by
 * building kind and packed team.
 */
package com.pelmerio.tf2_mobs.common.util;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class Tf2BuildingBoxTooltip {
    private Tf2BuildingBoxTooltip() {
    }

    public enum BuildingKind {
        SENTRY, DISPENSER, TELEPORTER
    }

    public static Component getPackedBuildingName(ItemStack stack, BuildingKind kind, HolderLookup.Provider registries) {
        CompoundTag entityTag = Tf2BuildingBoxNbt.getPackedEntityTagCopy(stack);
        // CustomName is stored as a JSON string; malformed JSON throws and is caught, so the
        // default name is used instead.
        if (entityTag.contains("CustomName", Tag.TAG_STRING)) {
            String json = entityTag.getString("CustomName");
            try {
                Component custom = Component.Serializer.fromJson(json, registries);
                if (custom != null) {
                    return custom;
                }
            } catch (RuntimeException ignored) {
            }
        }

        // A stack without a packed team falls back to NONE, and any team other than RED or BLU
        // picks the neutral key. For example, a packed BLU team id with kind SENTRY gives
        // entity.tf2_mobs.blu_sentry.
        Tf2Team team = Tf2Team.fromId(Tf2BuildingBoxNbt.getPackedTeamId(stack, Tf2Team.NONE.id));
        return switch (kind) {
            case SENTRY -> switch (team) {
                case RED -> Component.translatable("entity.tf2_mobs.red_sentry");
                case BLU -> Component.translatable("entity.tf2_mobs.blu_sentry");
                default -> Component.translatable("entity.tf2_mobs.sentry");
            };
            case DISPENSER -> switch (team) {
                case RED -> Component.translatable("entity.tf2_mobs.red_dispenser");
                case BLU -> Component.translatable("entity.tf2_mobs.blu_dispenser");
                default -> Component.translatable("entity.tf2_mobs.dispenser");
            };
            case TELEPORTER -> switch (team) {
                case RED -> Component.translatable("entity.tf2_mobs.red_teleporter");
                case BLU -> Component.translatable("entity.tf2_mobs.blu_teleporter");
                default -> Component.translatable("entity.tf2_mobs.teleporter");
            };
        };
    }

    public static void addPackedTooltip(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, BuildingKind kind) {
        // Boxes without packed data get no extra lines.
        if (!Tf2BuildingBoxNbt.hasPackedData(stack)) return;

        Component name = getPackedBuildingName(stack, kind, context.registries());
        tooltip.add(Component.translatable("item.tf2_mobs.box.building", name));

        String owner = Tf2BuildingBoxNbt.getPackedOwnerName(stack);
        // An owner name is present only if it was resolved at packing time; otherwise the
        // unknown-owner line is shown.
        if (!owner.isEmpty()) {
            tooltip.add(Component.translatable("item.tf2_mobs.box.owner", Component.literal(owner)));
        } else {
            tooltip.add(Component.translatable("item.tf2_mobs.box.owner_unknown"));
        }
    }
}
