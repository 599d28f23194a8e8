// Stand-in for the host API net.neoforged.neoforge.attachment.IAttachmentHolder, written from the mod's calls.
package net.neoforged.neoforge.attachment;

import java.util.Optional;
import java.util.function.Supplier;

public interface IAttachmentHolder {
    boolean hasAttachments();

    boolean hasData(AttachmentType<?> type);

    default <T> boolean hasData(Supplier<AttachmentType<T>> type) { return hasData(type.get()); }

    /** Returns the value, creating and storing the type's default first if there is none. */
    <T> T getData(AttachmentType<T> type);

    default <T> T getData(Supplier<AttachmentType<T>> type) { return getData(type.get()); }

    <T> Optional<T> getExistingData(AttachmentType<T> type);

    default <T> Optional<T> getExistingData(Supplier<AttachmentType<T>> type) { return getExistingData(type.get()); }

    /** Returns the previous value, or null. */
    <T> T setData(AttachmentType<T> type, T data);

    default <T> T setData(Supplier<AttachmentType<T>> type, T data) { return setData(type.get(), data); }

    <T> T removeData(AttachmentType<T> type);

    default <T> T removeData(Supplier<AttachmentType<T>> type) { return removeData(type.get()); }
}
