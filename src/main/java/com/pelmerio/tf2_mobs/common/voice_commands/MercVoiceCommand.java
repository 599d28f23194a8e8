/*
 * Lists the voice commands and maps each one to a numeric wire id and a translation key, with
 * fromId turning an id back into a constant.
 */
package com.pelmerio.tf2_mobs.common.voice_commands;

public enum MercVoiceCommand {
    MEDIC,
    HELP,
    GO,
    UBER;

    public static MercVoiceCommand fromId(int id) {
        var values = values();
        // Out-of-range ids, for example -1 or 4, fall back to MEDIC instead of throwing.
        if (id < 0 || id >= values.length) return MEDIC;
        return values[id];
    }

    public int id() {
        // Ids follow declaration order, so reordering the constants changes what a given id
        // decodes to.
        return ordinal();
    }

    public String translationKey() {
        return switch (this) {
            case MEDIC ->
                    "command.tf2_mobs.voice.medic";
            case HELP ->
                    "command.tf2_mobs.voice.help";
            case GO ->
                    "command.tf2_mobs.voice.go";
            case UBER ->
                    "command.tf2_mobs.voice.uber";
        };
    }
}
