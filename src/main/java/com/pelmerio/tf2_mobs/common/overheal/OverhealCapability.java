/*
 * Registers an "overheal" data attachment so each living entity gets its own OverhealImpl on first
 * access, and returns it through get as an IOverheal. ATTACHMENTS must be registered on the mod
 * event bus before OVERHEAL is resolved.
 */
package com.pelmerio.tf2_mobs.common.overheal;

import java.util.function.Supplier;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class OverhealCapability {

    private OverhealCapability() {}

    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "tf2_mobs");

    /**
     * No serializer is set, so the value is not written to the entity's save data.
     */
    public static final Supplier<AttachmentType<OverhealImpl>> OVERHEAL =
            ATTACHMENTS.register("overheal", () -> AttachmentType.builder(OverhealImpl::new).build());

    public static IOverheal get(LivingEntity e) {
        // getData creates a fresh default OverhealImpl the first time it is asked for on an
        // entity.
        return e.getData(OVERHEAL);
    }
}
