// Stand-in for the game's font: every glyph is ADVANCE pixels wide, and a § code takes no room.
package net.minecraft.client.gui;

public class Font {
    public static final int ADVANCE = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        int glyphs = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7') i++;
            else if (!Character.isLowSurrogate(c)) glyphs++;
        }
        return glyphs * ADVANCE;
    }
}
