// Stand-in for the game's text component: a plain string with a style.
package net.minecraft.network.chat;

public interface Component {
    String getString();
    Style getStyle();

    default MutableComponent copy() { return new MutableComponent(getString(), getStyle()); }

    static MutableComponent literal(String text) { return new MutableComponent(text, Style.EMPTY); }
    static MutableComponent empty() { return literal(""); }
}
