// Stand-in for the game's GUI drawing: it draws with Java2D on the Graphics2D it is given, through
// the JOML pose. § colour codes colour the text, as in the game.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

public class GuiGraphicsExtractor {
    private static final int[] CODE_COLORS = {
        0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
        0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF
    };
    private static final java.awt.Font GLYPHS = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9);

    private final Graphics2D g;
    private final AffineTransform base;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public GuiGraphicsExtractor(Graphics2D g) {
        this.g = g;
        this.base = g.getTransform();
    }

    public Matrix3x2fStack pose() { return pose; }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        applyPose();
        g.setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /**
     * The font argument is ignored: glyphs come from a 9-point Java2D monospaced face and each
     * steps Font.ADVANCE pixels, whereas the game draws with the given Font's own glyphs and
     * widths.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        // A colour with no alpha is taken as opaque.
        int argb = (color >>> 24) == 0 ? color | 0xFF000000 : color;
        if (shadow) draw(text, x + 1, y + 1, argb, true);
        draw(text, x, y, argb, false);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        centeredText(font, text.getString(), x, y, color);
    }

    private void draw(String text, int x, int y, int argb, boolean shadow) {
        applyPose();
        g.setFont(GLYPHS);
        int color = argb;
        for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                char code = Character.toLowerCase(text.charAt(++i));
                int idx = "0123456789abcdef".indexOf(code);
                if (idx >= 0) color = (argb & 0xFF000000) | CODE_COLORS[idx];
                else if (code == 'r') color = argb;
                continue;
            }
            int shown = shadow ? (color & 0xFF000000) | (color & 0xFCFCFC) >> 2 : color;
            g.setColor(new Color(shown, true));
            g.drawString(new String(Character.toChars(text.codePointAt(i))), x, y + 7);
            x += Font.ADVANCE;
        }
    }

    private void applyPose() {
        Matrix3x2f m = pose;
        AffineTransform t = new AffineTransform(base);
        t.concatenate(new AffineTransform(m.m00, m.m01, m.m10, m.m11, m.m20, m.m21));
        g.setTransform(t);
    }
}
