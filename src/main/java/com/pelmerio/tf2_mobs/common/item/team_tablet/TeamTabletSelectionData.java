/*
 * Keeps a tablet's selected mercs in the stack's CUSTOM_DATA component, as a list of compounds
 * under SelectedMercs. Each compound has a UUID Id and, when one was given, a Name string. Readers
 * work on a copied tag and skip entries without an Id. Writers make their edits through
 * CustomData.update, so the change is set back on the stack. toggle adds or removes one id, and
 * remove deletes every entry with that id.
 */
package com.pelmerio.tf2_mobs.common.item.team_tablet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Набор выбранных наёмников на планшете: UUID + имя для подписи при оффлайне.
 */
public final class TeamTabletSelectionData {

    /**
     * This key is public, so other code can read or check the raw list by the same name.
     */
    public static final String TAG_LIST = "SelectedMercs";
    private static final String KEY_ID = "Id";
    private static final String KEY_NAME = "Name";

    private TeamTabletSelectionData() {}

    public record SelectedEntry(UUID id, String name) {}

    private static CompoundTag getData(ItemStack tablet) {
        // A stack without the component yields an empty tag, and readers get a copy, so reading
        // never edits the stack.
        return tablet.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    /**
     * Duplicate entries collapse into one UUID. A null or empty stack, or a missing list, gives an
     * empty set.
     */
    public static Set<UUID> getSelectedUuids(ItemStack tablet) {
        Set<UUID> out = new HashSet<>();
        if (tablet == null || tablet.isEmpty()) {
            return out;
        }
        CompoundTag tag = getData(tablet);
        if (!tag.contains(TAG_LIST, Tag.TAG_LIST)) {
            return out;
        }
        // getList returns an empty list when the stored elements are not compounds, so a malformed
        // list reads as no selection.
        ListTag list = tag.getList(TAG_LIST, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            if (e.hasUUID(KEY_ID)) {
                out.add(e.getUUID(KEY_ID));
            }
        }
        return out;
    }

    /**
     * Unlike getSelectedUuids, this keeps list order and duplicates. An entry without a Name gets
     * an empty string.
     */
    public static List<SelectedEntry> getSelectedEntries(ItemStack tablet) {
        List<SelectedEntry> out = new ArrayList<>();
        if (tablet == null || tablet.isEmpty()) {
            return out;
        }
        CompoundTag tag = getData(tablet);
        if (!tag.contains(TAG_LIST, Tag.TAG_LIST)) {
            return out;
        }
        ListTag list = tag.getList(TAG_LIST, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            if (!e.hasUUID(KEY_ID)) {
                continue;
            }
            UUID id = e.getUUID(KEY_ID);
            String name = e.contains(KEY_NAME, Tag.TAG_STRING) ? e.getString(KEY_NAME) : "";
            out.add(new SelectedEntry(id, name));
        }
        return out;
    }

    public static boolean contains(ItemStack tablet, UUID id) {
        if (tablet == null || tablet.isEmpty() || id == null) {
            return false;
        }
        CompoundTag tag = getData(tablet);
        if (!tag.contains(TAG_LIST, Tag.TAG_LIST)) {
            return false;
        }
        ListTag list = tag.getList(TAG_LIST, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            if (e.hasUUID(KEY_ID) && id.equals(e.getUUID(KEY_ID))) {
                return true;
            }
        }
        return false;
    }

    /** @return true если после вызова id в наборе, false если удалён. */
    public static boolean toggle(ItemStack tablet, UUID id, String displayName) {
        if (tablet == null || tablet.isEmpty() || id == null) {
            return false;
        }
        boolean[] nowSelected = new boolean[] { true };
        CustomData.update(DataComponents.CUSTOM_DATA, tablet, tag -> {
            // A new ListTag is made when none exists, which is why the list is put back into the
            // tag after adding.
            ListTag list = tag.contains(TAG_LIST, Tag.TAG_LIST) ? tag.getList(TAG_LIST, Tag.TAG_COMPOUND) : new ListTag();
            for (int i = 0; i < list.size(); i++) {
                CompoundTag e = list.getCompound(i);
                if (e.hasUUID(KEY_ID) && id.equals(e.getUUID(KEY_ID))) {
                    list.remove(i);
                    tag.put(TAG_LIST, list);
                    nowSelected[0] = false;
                    return;
                }
            }
            CompoundTag e = new CompoundTag();
            e.putUUID(KEY_ID, id);
            if (displayName != null && !displayName.isEmpty()) {
                e.putString(KEY_NAME, displayName);
            }
            list.add(e);
            tag.put(TAG_LIST, list);
        });
        return nowSelected[0];
    }

    /**
     * Removes every entry with the id, not just the first. A null or empty stack, null id, or
     * missing list leaves the stack unchanged.
     */
    public static void remove(ItemStack tablet, UUID id) {
        if (tablet == null || tablet.isEmpty() || id == null) {
            return;
        }
        CustomData.update(DataComponents.CUSTOM_DATA, tablet, tag -> {
            if (!tag.contains(TAG_LIST, Tag.TAG_LIST)) {
                return;
            }
            ListTag list = tag.getList(TAG_LIST, Tag.TAG_COMPOUND);
            // The loop walks backwards so that removing index i does not shift entries still to be
            // checked. Example: removing A from [A,A,B] checks index 2 (B kept), removes index 1,
            // then removes index 0, leaving [B].
            for (int i = list.size() - 1; i >= 0; i--) {
                CompoundTag e = list.getCompound(i);
                if (e.hasUUID(KEY_ID) && id.equals(e.getUUID(KEY_ID))) {
                    list.remove(i);
                }
            }
            tag.put(TAG_LIST, list);
        });
    }
}
