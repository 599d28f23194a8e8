// Stand-in for the host API net.minecraft.advancements.critereon.ContextAwarePredicate, written from the mod's calls.
package net.minecraft.advancements.critereon;

import com.google.gson.JsonElement;
import java.util.function.Predicate;
import net.minecraft.server.level.ServerPlayer;

public final class ContextAwarePredicate {
    private final JsonElement json;
    private final Predicate<ServerPlayer> test;

    public ContextAwarePredicate(JsonElement json, Predicate<ServerPlayer> test) {
        this.json = json;
        this.test = test;
    }

    public JsonElement json() { return json; }
    public boolean matches(ServerPlayer player) { return test.test(player); }
}
