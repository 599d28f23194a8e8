/*
 * Registers the team_banner_path attachment type under the tf2_mobs namespace, backed by a
 * serializable TeamBannerPathHolder. ATTACHMENTS must be registered with the mod event bus before
 * BANNER_PATH.get() resolves.
 */
package com.pelmerio.tf2_mobs.common.team_banner_path;

import java.util.function.Supplier;

import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class TeamBannerPathAttachment {
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "tf2_mobs");

    /**
     * TeamBannerPathAccess calls get() on this supplier at each access.
     */
    public static final Supplier<AttachmentType<TeamBannerPathHolder>> BANNER_PATH =
            ATTACHMENTS.register("team_banner_path", () -> AttachmentType.serializable(TeamBannerPathHolder::new).build());

    private TeamBannerPathAttachment() {
    }
}
