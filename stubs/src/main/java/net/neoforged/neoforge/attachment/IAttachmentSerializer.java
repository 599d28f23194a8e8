// Stand-in for the host API net.neoforged.neoforge.attachment.IAttachmentSerializer, written from the mod's calls.
package net.neoforged.neoforge.attachment;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;

public interface IAttachmentSerializer<S extends Tag, T> {
    T read(IAttachmentHolder holder, S tag, HolderLookup.Provider provider);

    /** Null means "write nothing". */
    S write(T attachment, HolderLookup.Provider provider);
}
