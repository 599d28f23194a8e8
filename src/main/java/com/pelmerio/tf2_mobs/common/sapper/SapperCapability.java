/*
 * Registers the sapper data attachment under tf2_mobs and gives one lookup for it; the
 * serializable builder saves and loads the attachment through SapperCap's NBT methods.
 */
package com.pelmerio.tf2_mobs.common.sapper;

import java.util.function.Supplier;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class SapperCapability {
    private SapperCapability() {
    }

    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "tf2_mobs");

    public static final Supplier<AttachmentType<SapperCap>> SAPPER =
            ATTACHMENTS.register(
                    "sapper",
                    () -> AttachmentType.serializable(SapperCap::new).build());

    /**
     * getData returns the entity's attached cap and creates a default SapperCap on first access,
     * so this never returns null.
     */
    public static SapperCap get(LivingEntity entity) {
        return entity.getData(SAPPER);
    }
}
