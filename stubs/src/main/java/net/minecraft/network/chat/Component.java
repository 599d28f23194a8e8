// Stand-in for the host API net.minecraft.network.chat.Component, written from the mod's calls.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component extends com.mojang.brigadier.Message {
    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    /**
     * Translatable parts add their bare key here, with arguments dropped; Minecraft looks up the
     * translation and fills in the arguments.
     */
    default String getString() {
        StringBuilder sb = new StringBuilder(getContents().text());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }

    default MutableComponent copy() {
        MutableComponent c = plainCopy();
        c.setStyle(getStyle());
        for (Component s : getSiblings()) c.append(s.copy());
        return c;
    }

    default MutableComponent plainCopy() { return new MutableComponent(getContents()); }

    static MutableComponent literal(String text) { return new MutableComponent(new PlainTextContents(text)); }

    static MutableComponent empty() { return literal(""); }

    static Component nullToEmpty(String text) { return text == null ? empty() : literal(text); }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args));
    }

    final class Serializer {
        private Serializer() {}

        public static MutableComponent fromJson(String json, HolderLookup.Provider registries) {
            return json == null ? null : fromJson(JsonParser.parseString(json));
        }

        public static String toJson(Component c, HolderLookup.Provider registries) { return toJsonTree(c).toString(); }

        private static MutableComponent fromJson(JsonElement e) {
            if (e == null || e.isJsonNull()) return null;
            if (e.isJsonPrimitive()) return literal(e.getAsString());
            if (e.isJsonArray()) {
                MutableComponent out = null;
                for (JsonElement x : e.getAsJsonArray()) { MutableComponent c = fromJson(x); if (out == null) out = c; else out.append(c); }
                return out == null ? empty() : out;
            }
            JsonObject o = e.getAsJsonObject();
            MutableComponent c;
            if (o.has("text")) c = literal(o.get("text").getAsString());
            else if (o.has("translate")) {
                Object[] args = new Object[0];
                if (o.has("with")) {
                    JsonArray w = o.getAsJsonArray("with");
                    args = new Object[w.size()];
                    for (int i = 0; i < args.length; i++) {
                        JsonElement a = w.get(i);
                        args[i] = a.isJsonPrimitive() ? a.getAsJsonPrimitive().isNumber() ? number(a.getAsString()) : a.getAsString() : fromJson(a);
                    }
                }
                c = translatable(o.get("translate").getAsString(), args);
            } else throw new IllegalArgumentException("Don't know how to turn " + e + " into a Component");
            // Style keys other than these six, such as insertion, font, clickEvent and hoverEvent,
            // are silently ignored here, whereas Minecraft reads them.
            Style s = Style.EMPTY;
            if (o.has("color")) s = s.withColor(TextColor.parseColor(o.get("color").getAsString()));
            if (o.has("bold")) s = s.withBold(o.get("bold").getAsBoolean());
            if (o.has("italic")) s = s.withItalic(o.get("italic").getAsBoolean());
            if (o.has("underlined")) s = s.withUnderlined(o.get("underlined").getAsBoolean());
            if (o.has("strikethrough")) s = s.withStrikethrough(o.get("strikethrough").getAsBoolean());
            if (o.has("obfuscated")) s = s.withObfuscated(o.get("obfuscated").getAsBoolean());
            c.setStyle(s);
            if (o.has("extra")) for (JsonElement x : o.getAsJsonArray("extra")) c.append(fromJson(x));
            return c;
        }

        private static Object number(String s) {
            try { return Integer.valueOf(s); } catch (NumberFormatException e) {
                try { return Long.valueOf(s); } catch (NumberFormatException e2) { return Double.valueOf(s); }
            }
        }

        private static JsonObject toJsonTree(Component c) {
            JsonObject o = new JsonObject();
            if (c.getContents() instanceof TranslatableContents t) {
                o.addProperty("translate", t.key());
                if (t.args().length > 0) {
                    JsonArray w = new JsonArray();
                    for (Object a : t.args()) {
                        if (a instanceof Component ac) w.add(toJsonTree(ac));
                        else if (a instanceof Number n) w.add(n);
                        else w.add(String.valueOf(a));
                    }
                    o.add("with", w);
                }
            } else o.addProperty("text", c.getContents().text());
            Style s = c.getStyle();
            if (s.color() != null) o.addProperty("color", s.color().serialize());
            if (s.bold() != null) o.addProperty("bold", s.bold());
            if (s.italic() != null) o.addProperty("italic", s.italic());
            if (s.underlined() != null) o.addProperty("underlined", s.underlined());
            if (s.strikethrough() != null) o.addProperty("strikethrough", s.strikethrough());
            if (s.obfuscated() != null) o.addProperty("obfuscated", s.obfuscated());
            if (!c.getSiblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component x : c.getSiblings()) extra.add(toJsonTree(x));
                o.add("extra", extra);
            }
            return o;
        }
    }
}
