/*
 * Registers the per-player cloak attachment under the tf2_mobs namespace, so each player carries
 * one PlayerCloakData that is saved through its NBT methods.
 */
package com.pelmerio.tf2_mobs.common.player.cloak;

import java.util.function.Supplier;

import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class CloakAttachment {

    private CloakAttachment() {}

    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "tf2_mobs");

    /**
     * A new attachment comes from PlayerCloakData's no-argument constructor, so it starts at full
     * charge.
     */
    public static final Supplier<AttachmentType<PlayerCloakData>> PLAYER_CLOAK =
            ATTACHMENTS.register("player_cloak", () -> AttachmentType.serializable(PlayerCloakData::new).build());
}
