// Stand-in for the host API net.neoforged.neoforge.attachment.AttachmentHolder, written from the mod's calls.
package net.neoforged.neoforge.attachment;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Storage for data attachments; entities, levels and chunks extend it. */
public abstract class AttachmentHolder implements IAttachmentHolder {
    public static final String ATTACHMENTS_NBT_KEY = "neoforge:attachments";

    private Map<AttachmentType<?>, Object> attachments;

    /** The holder passed to default-value factories and serializers. */
    protected IAttachmentHolder getExposedHolder() { return this; }

    private Map<AttachmentType<?>, Object> map() {
        if (attachments == null) attachments = new IdentityHashMap<>(4);
        return attachments;
    }

    @Override public boolean hasAttachments() { return attachments != null && !attachments.isEmpty(); }

    @Override public boolean hasData(AttachmentType<?> type) { return attachments != null && attachments.containsKey(type); }

    @SuppressWarnings("unchecked")
    @Override public <T> T getData(AttachmentType<T> type) {
        // Only checks for null; NeoForge also throws if the type is not registered in the
        // attachment-type registry, and setData does the same check.
        Objects.requireNonNull(type);
        T value = (T) map().get(type);
        if (value == null) {
            value = type.createDefault(getExposedHolder());
            map().put(type, value);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    @Override public <T> Optional<T> getExistingData(AttachmentType<T> type) {
        return attachments == null ? Optional.empty() : Optional.ofNullable((T) attachments.get(type));
    }

    @SuppressWarnings("unchecked")
    @Override public <T> T setData(AttachmentType<T> type, T data) {
        Objects.requireNonNull(type);
        Objects.requireNonNull(data);
        return (T) map().put(type, data);
    }

    @SuppressWarnings("unchecked")
    @Override public <T> T removeData(AttachmentType<T> type) {
        return attachments == null ? null : (T) attachments.remove(type);
    }

    /** Writes every serializable attachment, keyed by its id in the attachment-type registry; null if none. */
    public CompoundTag serializeAttachments(HolderLookup.Provider provider) {
        if (attachments == null) return null;
        CompoundTag tag = null;
        for (Map.Entry<AttachmentType<?>, Object> e : attachments.entrySet()) {
            Tag written = write(e.getKey(), e.getValue(), provider);
            if (written == null) continue;
            ResourceLocation id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(e.getKey());
            if (id == null) continue;
            if (tag == null) tag = new CompoundTag();
            tag.put(id.toString(), written);
        }
        return tag;
    }

    /** Reads attachments written by {@link #serializeAttachments}; unknown ids are skipped. */
    public void deserializeAttachments(HolderLookup.Provider provider, CompoundTag tag) {
        // Unknown or non-serializable keys are skipped silently, and an exception from a
        // serializer's read propagates; NeoForge logs an error for each such key and catches and
        // logs read failures.
        for (String key : tag.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            AttachmentType<?> type = id == null ? null : NeoForgeRegistries.ATTACHMENT_TYPES.get(id);
            if (type == null || type.serializer == null) continue;
            Object value = read(type, tag.get(key), provider);
            if (value != null) map().put(type, value);
        }
    }

    /** Copies the attachments marked copyOnDeath (through their serializer) from one holder to another. */
    public static void copyOnDeath(AttachmentHolder from, AttachmentHolder to, HolderLookup.Provider provider) {
        if (from.attachments == null) return;
        for (Map.Entry<AttachmentType<?>, Object> e : from.attachments.entrySet()) {
            AttachmentType<?> type = e.getKey();
            if (!type.copyOnDeath) continue;
            Tag written = write(type, e.getValue(), provider);
            if (written == null) continue;
            Object copy = to.read(type, written, provider);
            if (copy != null) to.map().put(type, copy);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Tag write(AttachmentType<T> type, Object value, HolderLookup.Provider provider) {
        if (type.serializer == null) return null;
        return ((IAttachmentSerializer<Tag, T>) type.serializer).write((T) value, provider);
    }

    @SuppressWarnings("unchecked")
    private <T> T read(AttachmentType<T> type, Tag tag, HolderLookup.Provider provider) {
        return ((IAttachmentSerializer<Tag, T>) type.serializer).read(getExposedHolder(), tag, provider);
    }
}
