/*
 * Declares the mod's custom advancement criterion triggers in a deferred register under the
 * tf2_mobs namespace. The ids given here, such as first_hire, are the names advancement JSON uses
 * for these criteria. Each holder resolves to its trigger only after the register has been
 * attached to the mod event bus and registration has run. Calling get() on a holder before that
 * point fails.
 */
package com.pelmerio.tf2_mobs.common.advancement;

import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCriteriaTriggers {
    private ModCriteriaTriggers() {
    }

    /**
     * Entries are declared during static initialisation and only created once the register is
     * attached through register below.
     */
    public static final DeferredRegister<CriterionTrigger<?>> TRIGGERS =
            DeferredRegister.create(Registries.TRIGGER_TYPE, "tf2_mobs");

    public static final DeferredHolder<CriterionTrigger<?>, FirstHireTrigger> FIRST_HIRE =
            TRIGGERS.register("first_hire", FirstHireTrigger::new);

    public static final DeferredHolder<CriterionTrigger<?>, OwnAllClassesTrigger> OWN_ALL_CLASSES =
            TRIGGERS.register("own_all_classes", OwnAllClassesTrigger::new);

    public static final DeferredHolder<CriterionTrigger<?>, MercKillCountTrigger> MERC_KILL_COUNT =
            TRIGGERS.register("merc_kill_count", MercKillCountTrigger::new);

    public static final DeferredHolder<CriterionTrigger<?>, KazotskyPartyTrigger> KAZOTSKY_PARTY =
            TRIGGERS.register("kazotsky_party", KazotskyPartyTrigger::new);

    public static final DeferredHolder<CriterionTrigger<?>, StrangeStrangifierTrigger> STRANGE_STRANGIFIER =
            TRIGGERS.register("strange_strangifier", StrangeStrangifierTrigger::new);

    public static final DeferredHolder<CriterionTrigger<?>, SaxtonNearbyDeathTrigger> SAXTON_NEARBY_DEATH =
            TRIGGERS.register("saxton_nearby_death", SaxtonNearbyDeathTrigger::new);

    public static final DeferredHolder<CriterionTrigger<?>, Tf2RaidStartTrigger> TF2_RAID_START =
            TRIGGERS.register("tf2_raid_start", Tf2RaidStartTrigger::new);

    public static final DeferredHolder<CriterionTrigger<?>, MercRevivedTrigger> MERC_REVIVED =
            TRIGGERS.register("merc_revived", MercRevivedTrigger::new);

    public static void register(IEventBus modbus) {
        // Attaches the register to the mod bus so that the registry event creates all eight
        // triggers declared above.
        TRIGGERS.register(modbus);
    }
}
