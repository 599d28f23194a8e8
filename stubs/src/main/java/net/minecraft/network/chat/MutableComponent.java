// Stand-in for the host API net.minecraft.network.chat.MutableComponent, written from the mod's calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    public MutableComponent(ComponentContents contents) { this.contents = contents; }

    @Override public ComponentContents getContents() { return contents; }
    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }

    public MutableComponent setStyle(Style s) { this.style = s; return this; }
    public MutableComponent append(Component c) { siblings.add(c); return this; }
    public MutableComponent append(String s) { return append(Component.literal(s)); }
    /**
     * Replaces the whole style; Minecraft merges, keeping current settings that the given style
     * leaves unset.
     */
    public MutableComponent withStyle(Style s) { this.style = s; return this; }
    public MutableComponent withStyle(UnaryOperator<Style> f) { this.style = f.apply(style); return this; }
    public MutableComponent withStyle(ChatFormatting... fs) { this.style = style.applyFormats(fs); return this; }
    public MutableComponent withColor(int rgb) { this.style = style.withColor(rgb); return this; }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent m && m.contents.equals(contents) && m.style.equals(style) && m.siblings.equals(siblings);
    }
    @Override public int hashCode() { return java.util.Objects.hash(contents, style, siblings); }
    @Override public String toString() { return "Component[" + getString() + "]"; }
}
