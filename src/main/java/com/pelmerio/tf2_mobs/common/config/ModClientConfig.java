/*
 * Builds the client-side configuration spec once in a static initializer. The Client constructor
 * defines every value on one builder, and only then is the spec built, so each value must be
 * defined before build is called. Tracer options sit in their own tracers section.
 */
package com.pelmerio.tf2_mobs.common.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ModClientConfig {
    public static final ModConfigSpec SPEC;
    public static final Client CLIENT;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        CLIENT = new Client(b);
        SPEC = b.build();
    }

    /**
     * Prepends an empty string to the comment lines so each entry's comment starts with a blank
     * line; two lines become a three-entry array.
     */
    private static ModConfigSpec.Builder spaced(ModConfigSpec.Builder b, String... lines) {
        String[] out = new String[lines.length + 1];
        out[0] = "";
        System.arraycopy(lines, 0, out, 1, lines.length);
        return b.comment(out);
    }

    public static final class Client {
        public final ModConfigSpec.BooleanValue configLoaded;
        public final Tracers tracers;

        Client(ModConfigSpec.Builder b) {
            this.configLoaded = ModClientConfig.spaced(b, "Do not touch").define("configLoaded", true);
            this.tracers = new Tracers(b);
        }
    }

    public static final class Tracers {
        public final ModConfigSpec.BooleanValue useNewTracerVisuals;
        public final ModConfigSpec.DoubleValue extraTracerSkipChance;

        Tracers(ModConfigSpec.Builder b) {
            b.push("tracers");

            this.useNewTracerVisuals = ModClientConfig.spaced(
                            b,
                            "If true, use the new better tracer visuals. Toggle if experiencing lag or problems with shaders.",
                            "If false, use the legacy simple tracer beams."
                    )
                    .define("useNewTracerVisuals", true);

            // Defaults to 0.5 and only accepts values from 0.0 to 1.0.
            this.extraTracerSkipChance = ModClientConfig.spaced(
                            b,
                            "Chance to skip rendering each additional tracer when a shot has more than one tracer candidate.",
                            "0.0 = render all additional tracers, 1.0 = skip all additional tracers."
                    )
                    .defineInRange("extraTracerSkipChance", 0.5, 0.0, 1.0);

            // Closes the tracers section; without it, any value defined later would nest under
            // tracers.
            b.pop();
        }
    }
}
