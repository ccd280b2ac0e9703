// Stand-in for the game's text field: typing appends, Backspace deletes the last character, at most
// 32 characters unless setMaxLength says otherwise, and every change of value calls the responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private String suggestion;
    private int maxLength = 32;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value);
    }

    public void setSuggestion(String suggestion) { this.suggestion = suggestion; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    @Override
    public boolean charTyped(char c) {
        if (c < ' ' || c == 127 || c == '\u00a7' || value.length() >= maxLength) return false;
        // Unlike the game, there is no cursor or selection, so input always lands at the end of
        // the value.
        setValue(value + c);
        return true;
    }

    @Override
    public boolean keyPressed(int key) {
        if (key != GLFW.GLFW_KEY_BACKSPACE || value.isEmpty()) return false;
        setValue(value.substring(0, value.length() - 1));
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        g.fill(x, y, x + width, y + height, 0xFFA0A0A0);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        int ty = y + (height - 8) / 2;
        // Unlike the game, no cursor is drawn and the text is not scrolled or clipped to the box.
        // The suggestion always follows the whole value.
        g.text(font, value, x + 4, ty, 0xFFE0E0E0, true);
        if (suggestion != null) g.text(font, suggestion, x + 4 + font.width(value), ty, 0xFF808080, true);
    }
}
