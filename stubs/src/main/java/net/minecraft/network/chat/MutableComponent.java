// Stand-in for the game's mutable text component.
package net.minecraft.network.chat;

import java.util.function.UnaryOperator;

public class MutableComponent implements Component {
    private final String text;
    private Style style;

    MutableComponent(String text, Style style) {
        this.text = text;
        this.style = style;
    }

    @Override public String getString() { return text; }
    @Override public Style getStyle() { return style; }

    public MutableComponent withStyle(UnaryOperator<Style> change) { style = change.apply(style); return this; }
    /**
     * This replaces the style outright, whereas the game merges the given style over the current
     * one.
     */
    public MutableComponent withStyle(Style style) { this.style = style; return this; }
}
