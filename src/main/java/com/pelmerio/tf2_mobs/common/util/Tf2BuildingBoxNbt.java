/*
 * Stores a building entity inside an item stack's custom data and brings it back later.
 * makePackedBox saves the entity, its team and its owner into the stack, and the read helpers
 * return copies or fallbacks so callers cannot alter the stack. On placement, the packed tag is
 * parked on the new building's persistent data with attachPendingRestore and later taken once with
 * consumePendingRestore. patchPackedForLoadKeepingPosition then prepares it for loading into that
 * entity.
 */
package com.pelmerio.tf2_mobs.common.util;

import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class Tf2BuildingBoxNbt {
    private Tf2BuildingBoxNbt() {
    }

    /**
     * Keys inside the stack's custom data; a compound under KEY_PACKED_TAG is what marks a stack
     * as packed.
     */
    public static final String KEY_PACKED_TAG = "PackedEntityTag";
    public static final String KEY_PACKED_TEAM = "PackedTeamId";
    public static final String KEY_PACKED_OWNER_NAME = "PackedOwnerName";
    public static final String KEY_PACKED_OWNER_UUID = "PackedOwnerUUID";

    /**
     * This key lives in a living entity's persistent data, not in item data.
     */
    public static final String KEY_PENDING_RESTORE = "Tf2PackedRestore";

    /**
     * Returns a copy of the stack's custom data, or an empty tag when it has none, so edits to the
     * result never reach the stack.
     */
    private static CompoundTag getCustomData(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    public static boolean hasPackedData(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        CompoundTag tag = getCustomData(stack);
        return tag.contains(KEY_PACKED_TAG, Tag.TAG_COMPOUND);
    }

    public static int getPackedTeamId(ItemStack stack, int fallbackTeamId) {
        if (stack == null || stack.isEmpty()) return fallbackTeamId;
        CompoundTag tag = getCustomData(stack);
        // Only an int tag counts; a missing or differently typed entry yields the fallback.
        if (tag.contains(KEY_PACKED_TEAM, Tag.TAG_INT)) {
            return tag.getInt(KEY_PACKED_TEAM);
        }
        return fallbackTeamId;
    }

    public static String getPackedOwnerName(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return "";
        CompoundTag tag = getCustomData(stack);
        if (tag.contains(KEY_PACKED_OWNER_NAME, Tag.TAG_STRING)) {
            return tag.getString(KEY_PACKED_OWNER_NAME);
        }
        return "";
    }

    public static CompoundTag getPackedEntityTagCopy(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return new CompoundTag();
        CompoundTag tag = getCustomData(stack);
        if (!tag.contains(KEY_PACKED_TAG, Tag.TAG_COMPOUND)) return new CompoundTag();
        return tag.getCompound(KEY_PACKED_TAG).copy();
    }

    public static ItemStack makePackedBox(Item boxItem, MercEntity entity) {
        ItemStack result = new ItemStack(boxItem);

        CompoundTag entityTag = new CompoundTag();
        // saveWithoutId leaves out the entity type id, so the packed tag does not record which
        // entity type to create.
        entity.saveWithoutId(entityTag);
        UUID owner = findOwnerUuid(entityTag);
        String ownerName = resolveOwnerName(entity, entityTag);

        // Owner UUID and name are written only when found, so readers treat absent keys as
        // unknown.
        CustomData.update(DataComponents.CUSTOM_DATA, result, root -> {
            root.put(KEY_PACKED_TAG, entityTag.copy());
            root.putInt(KEY_PACKED_TEAM, Tf2Teams.getTeam(entity).id);
            if (owner != null) {
                root.putUUID(KEY_PACKED_OWNER_UUID, owner);
            }
            if (!ownerName.isEmpty()) {
                root.putString(KEY_PACKED_OWNER_NAME, ownerName);
            }
        });

        return result;
    }

    @Nullable
    private static UUID findOwnerUuid(CompoundTag entityTag) {
        // Keys are checked in this order, and the first UUID present wins.
        if (entityTag.hasUUID("OwnerUUID")) {
            return entityTag.getUUID("OwnerUUID");
        }
        if (entityTag.hasUUID("SentryOwner")) {
            return entityTag.getUUID("SentryOwner");
        }
        if (entityTag.hasUUID("DispOwner")) {
            return entityTag.getUUID("DispOwner");
        }
        if (entityTag.hasUUID("TeleOwner")) {
            return entityTag.getUUID("TeleOwner");
        }
        return null;
    }

    private static String resolveOwnerName(MercEntity entity, CompoundTag savedEntityTag) {
        // On the client no name lookup is done and the result is empty.
        if (!(entity.level() instanceof ServerLevel serverLevel)) {
            return "";
        }

        UUID owner = findOwnerUuid(savedEntityTag);
        if (owner == null) {
            return "";
        }

        // An owner loaded in this level gives its current profile name. Otherwise the server's
        // profile cache is tried, and a UUID it does not hold yields an empty name.
        Entity loadedOwner = serverLevel.getEntity(owner);
        if (loadedOwner instanceof Player player) {
            return player.getGameProfile().getName();
        }

        GameProfileCache cache = serverLevel.getServer().getProfileCache();
        if (cache == null) {
            return "";
        }

        return cache.get(owner)
                .map(profile -> profile.getName())
                .orElse("");
    }

    public static void attachPendingRestore(LivingEntity building, CompoundTag packedEntityTag) {
        if (packedEntityTag == null) return;
        // A copy is stored so later changes to the caller's tag do not alter the pending data.
        building.getPersistentData().put(KEY_PENDING_RESTORE, packedEntityTag.copy());
    }

    public static boolean hasPendingRestore(LivingEntity building) {
        return building.getPersistentData().contains(KEY_PENDING_RESTORE, Tag.TAG_COMPOUND);
    }

    public static CompoundTag consumePendingRestore(LivingEntity building) {
        CompoundTag persistentData = building.getPersistentData();
        // getCompound gives an empty tag when the key is absent, so consuming without a pending
        // restore returns an empty tag. The key is removed so the restore is taken only once.
        CompoundTag result = persistentData.getCompound(KEY_PENDING_RESTORE).copy();
        persistentData.remove(KEY_PENDING_RESTORE);
        return result;
    }

    public static CompoundTag patchPackedForLoadKeepingPosition(Entity current, CompoundTag packed) {
        CompoundTag result = packed.copy();

        // Drops every UUID form so loading keeps the current entity's UUID rather than taking the
        // packed one.
        result.remove("UUID");
        result.remove("UUIDMost");
        result.remove("UUIDLeast");

        // Pos and Motion are overwritten with the current entity's values, so loading leaves it
        // where it stands and moving as before.
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(current.getX()));
        pos.add(DoubleTag.valueOf(current.getY()));
        pos.add(DoubleTag.valueOf(current.getZ()));
        result.put("Pos", pos);

        Vec3 motion = current.getDeltaMovement();
        ListTag mot = new ListTag();
        mot.add(DoubleTag.valueOf(motion.x));
        mot.add(DoubleTag.valueOf(motion.y));
        mot.add(DoubleTag.valueOf(motion.z));
        result.put("Motion", mot);

        return result;
    }
}
