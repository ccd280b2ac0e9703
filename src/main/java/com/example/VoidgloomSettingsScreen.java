/*
 * A settings screen for the reminder sound and the sneak overlay that writes every change straight
 * into the object at tse.config.voidgloom. Each button callback flips or steps a field and then
 * calls init() again, so the rebuilt labels and colors show the new value. The drag button sets
 * dragModeActive, after which init builds no widgets. In that mode tick polls the raw mouse to
 * move the overlay, mouseScrolled resizes it and extractRenderState draws only a preview, until
 * ESC goes through onClose back to the normal layout. Save & Back persists via tse.saveConfig and
 * returns to the parent screen.
 */
package com.example;

import java.awt.Color;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

import org.lwjgl.glfw.GLFW;

public class VoidgloomSettingsScreen extends Screen {

    /**
     * Screen shown again by Save & Back, and by closing while not in drag mode.
     */
    private final Screen parent;

    // Drag mode
    private boolean dragModeActive  = false;
    /**
     * Set only by a press that starts inside the overlay's hit box; cleared on the first tick the
     * button is up.
     */
    private boolean draggingOverlay = false;
    /**
     * Cursor position relative to the overlay's top-left at the moment of the press, so the
     * overlay keeps its grip point instead of jumping to the cursor.
     */
    private int dragOffsetX, dragOffsetY;
    private int lastMX, lastMY;
    /**
     * Button state from the previous tick, used to detect the up-to-down edge of a click.
     */
    private boolean lastMouseDown = false;

    public VoidgloomSettingsScreen(Screen parent) {
        super(Component.literal("Voidgloom Helper Settings"));
        this.parent = parent;
    }

    /**
     * True for the whole time the screen is in drag mode, not only while the mouse button is held.
     */
    public boolean isTseDragging() { return dragModeActive; }

    @Override
    protected void init() {
        // Every callback re-runs init, so the old widgets must be removed first or each click
        // would stack another copy of them.
        clearWidgets();
        // With no widgets in drag mode, clicks reach the preview instead of being taken by
        // buttons.
        if (dragModeActive) return;

        var s  = tse.config.voidgloom;
        int cx = this.width / 2;
        // Left column starts 230 px left of center; rows advance y by fixed steps below.
        int lx = cx - 230;
        int y  = 30;

        // Master enable
        addToggle("Voidgloom Helper: " + (s.enabled ? "ON" : "OFF"),
            s.enabled ? 0xFF00FF00 : 0xFFFF0000, lx, y, 160, () -> { s.enabled = !s.enabled; init(); });
        y += 26;

        // ── Sound ──────────────────────────────────────────────────────────────
        addSectionLabel(cx, y, "\u2500\u2500 Reminder Sound \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        y += 14;
        addRenderableWidget(Button.builder(cc("<", 0xFF888888),
            b -> { cycleSoundIndex(-1); init(); }).bounds(lx, y, 13, 18).build());
        var snd = Button.builder(cc(getSoundDisplayName(s.reminderSound), 0xFFDDDDDD), b -> {})
            .bounds(lx + 14, y, 80, 18).build();
        // Inactive button used as a read-only label showing the shortened sound name.
        snd.active = false; addRenderableWidget(snd);
        addRenderableWidget(Button.builder(cc(">", 0xFF888888),
            b -> { cycleSoundIndex(1); init(); }).bounds(lx + 95, y, 13, 18).build());
        // Plays the current sound at the current volume without saving.
        addRenderableWidget(Button.builder(cc("\u25b6", 0xFF00FFAA),
            b -> tse.playSound(s.reminderSound, s.reminderVolume)).bounds(lx + 112, y, 16, 18).build());

        // Volume
        addRenderableWidget(Button.builder(cc("-", 0xFFFF8888),
            b -> { s.reminderVolume = Math.max(0, s.reminderVolume - 10); init(); })
            .bounds(lx + 135, y, 11, 18).build());
        // Volume moves in steps of 10 and is clamped to 0..200; from 195, + gives 205, which is
        // clamped to 200.
        addInfoBtn(s.reminderVolume + "%", lx + 147, y, 34, volumeColor(s.reminderVolume));
        addRenderableWidget(Button.builder(cc("+", 0xFF88FF88),
            b -> { s.reminderVolume = Math.min(200, s.reminderVolume + 10); init(); })
            .bounds(lx + 182, y, 11, 18).build());
        y += 28;

        // ── Text overlay ───────────────────────────────────────────────────────
        addSectionLabel(cx, y, "\u2500\u2500 Sneak Reminder Overlay (shown while not sneaking) \u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        y += 14;
        addToggle("Overlay: " + (s.overlayEnabled ? "ON" : "OFF"),
            s.overlayEnabled ? 0xFF00FF00 : 0xFFFF0000, lx, y, 90,
            () -> { s.overlayEnabled = !s.overlayEnabled; init(); });

        // The responder writes each edit into overlayText without calling init. A later rebuild
        // seeds the new box from that field, so typed text survives.
        var tf = new EditBox(this.font, lx + 95, y, 200, 18, Component.empty());
        tf.setMaxLength(256);
        tf.setValue(s.overlayText);
        tf.setResponder(v -> s.overlayText = v);
        addRenderableWidget(tf);

        addToggle("Rainbow", s.overlayRainbow ? 0xFF44FFAA : 0xFF555555, lx + 300, y, 70,
            () -> { s.overlayRainbow = !s.overlayRainbow; init(); });
        addToggle("Blink", s.overlayBlink ? 0xFF44AAFF : 0xFF555555, lx + 375, y, 55,
            () -> { s.overlayBlink = !s.overlayBlink; init(); });
        y += 22;

        addLabelWidget(lx, y, "Scale:");
        // Scale steps by 0.1 within 0.5..8. Float sums can drift, and the label below hides this
        // by rounding to one decimal.
        addRenderableWidget(smallBtn("-", lx + 45,  y, () -> { s.overlayScale = Math.max(0.5f, s.overlayScale - 0.1f); init(); }));
        addInfoBtn(String.format("%.1f\u00d7", s.overlayScale), lx + 76, y, 42, 0xFFDDDDDD);
        addRenderableWidget(smallBtn("+", lx + 121, y, () -> { s.overlayScale = Math.min(8f, s.overlayScale + 0.1f); init(); }));

        // Position: toggles between centered and a fixed X, or use the drag mode button
        addRenderableWidget(Button.builder(
            cc(s.overlayX < 0 ? "\u2295 Centered" : "X:" + s.overlayX + " Y:" + s.overlayY,
               s.overlayX < 0 ? 0xFF00FF88 : 0xFFAAAA00),
            b -> { s.overlayX = s.overlayX < 0 ? this.width / 2 : -1; init(); })
            .bounds(lx + 165, y, 120, 18).build());
        // The position button above toggles overlayX between -1, meaning centered, and width/2, a
        // fixed left edge at screen center. Each toggle keeps overlayY.
        y += 28;

        // ── Drag mode ──────────────────────────────────────────────────────────
        addRenderableWidget(Button.builder(
            cc("\ud83d\uddb1 Drag & resize overlay on screen", 0xFFFFDD44),
            b -> { dragModeActive = true; init(); })
            .bounds(cx - 130, y, 260, 20).build());
        y += 28;

        // Footer is anchored 28 px above the bottom, whatever the screen height.
        int footY = this.height - 28;
        addRenderableWidget(Button.builder(Component.literal("Save & Back"),
            b -> { tse.saveConfig(); this.minecraft.setScreen(parent); })
            .bounds(cx - 55, footY, 110, 20).build());
    }

    @Override
    public void tick() {
        super.tick();
        if (!dragModeActive || this.minecraft == null) return;

        // Mouse state is read from GLFW each tick rather than from events. The cursor comes in
        // window pixels and is divided by the GUI scale, e.g. 600 px at scale 3 gives GUI x 200.
        long win = GLFW.glfwGetCurrentContext();
        boolean mouseDown = GLFW.glfwGetMouseButton(win, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
        double[] mx = new double[1], my = new double[1];
        GLFW.glfwGetCursorPos(win, mx, my);
        double scale = this.minecraft.getWindow().getGuiScale();
        int gmx = (int)(mx[0] / scale), gmy = (int)(my[0] / scale);
        lastMX = gmx; lastMY = gmy;

        var s = tse.config.voidgloom;

        // Only a fresh press can start a drag, so a button already held while the cursor slides
        // onto the overlay does not pick it up.
        if (mouseDown && !lastMouseDown) {
            // Check if clicking on overlay preview area
            int ow = renderedWidth(s.overlayText, s.overlayScale);
            int oh = renderedHeight(s.overlayScale);
            // A centered overlay has no stored x, so its left edge is derived: width 400 and ow
            // 100 give 150.
            int ox = s.overlayX < 0 ? this.width / 2 - ow / 2 : s.overlayX;
            // The hit box is padded by 4 px on every side, the same box that renderDragPreview
            // outlines.
            if (inBox(gmx, gmy, ox - 4, s.overlayY - 4, ow + 8, oh + 8)) {
                draggingOverlay = true;
                // The offset is measured from the drawn left edge, which is what overlayX stores.
                dragOffsetX = gmx - ox;
                dragOffsetY = gmy - s.overlayY;
            }
        }
        if (!mouseDown) draggingOverlay = false;

        if (mouseDown && draggingOverlay) {
            // The text's center landing within 15 px of the screen center snaps to centered
            // (overlayX = -1); Y is clamped so it never goes above 0.
            int newX = gmx - dragOffsetX;
            s.overlayY = Math.max(0, gmy - dragOffsetY);
            // Snap to center
            s.overlayX = (Math.abs(newX + renderedWidth(s.overlayText, s.overlayScale) / 2 - this.width / 2) < 15) ? -1 : newX;
        }
        // Must run after the edge check above, or every tick would look like a new press.
        lastMouseDown = mouseDown;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double hAmt, double vAmt) {
        if (!dragModeActive) return super.mouseScrolled(mx, my, hAmt, vAmt);
        var s = tse.config.voidgloom;
        int ow = renderedWidth(s.overlayText, s.overlayScale);
        int oh = renderedHeight(s.overlayScale);
        int ox = s.overlayX < 0 ? this.width / 2 - ow / 2 : s.overlayX;
        // Scrolling resizes while dragging or while the cursor is over the box. One notch (vAmt 1)
        // adds 0.1, clamped to 0.5..8.
        if (draggingOverlay || inBox((int)mx, (int)my, ox - 4, s.overlayY - 4, ow + 8, oh + 8)) {
            s.overlayScale = Math.max(0.5f, Math.min(8f, s.overlayScale + (float)(vAmt * 0.1f)));
            return true;
        }
        return super.mouseScrolled(mx, my, hAmt, vAmt);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // In drag mode super is skipped, so only the dim layer, the preview and the hint are
        // drawn.
        if (dragModeActive) {
            // Dim overlay + preview
            g.fill(0, 0, this.width, this.height, 0x44000000);
            renderDragPreview(g, mouseX, mouseY);

            g.centeredText(this.font,
                "Drag to move   |   Scroll wheel to resize   |   ESC to exit",
                this.width / 2, this.height - 15, 0xFFAAAAAA);
            return;
        }

        super.extractRenderState(g, mouseX, mouseY, delta);
        int cx = this.width / 2;
        int lx = cx - 230;
        long t = System.currentTimeMillis();
        // Hue cycles once every 3000 ms; at t % 3000 = 1500 the hue is 0.5.
        int rainbow = Color.HSBtoRGB((t % 3000L) / 3000f, 0.8f, 1f);

        g.pose().pushMatrix();
        // The title is drawn at 1.2× scale, so its x is divided by 1.2 to land back on cx after
        // scaling; cx 240 becomes 200, which scales back to 240.
        g.pose().scale(1.2f, 1.2f);
        g.centeredText(this.font,
            Component.literal("Voidgloom Helper Settings").copy()
                .withStyle(Style.EMPTY.withBold(true)),
            (int)(cx / 1.2f), 3, rainbow);
        g.pose().popMatrix();

        // Section labels
        g.text(this.font, "\u2500\u2500 Reminder Sound \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500", lx, 57, 0xFF334466, true);
        g.text(this.font, "\u2500\u2500 Sneak Overlay (shown while not sneaking) \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500", lx, 95, 0xFF334466, true);

        // Hint
        g.text(this.font,
            "Use & for colors: &aGreen  &cRed  &eYellow  &bCyan  &6Gold  &lBold  &kScrambled",
            lx, this.height - 48, 0xFF667788, true);
    }

    private void renderDragPreview(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        var s  = tse.config.voidgloom;
        long t = System.currentTimeMillis();
        int sw = this.width;

        // Draw overlay preview
        int color = s.overlayRainbow
            ? Color.HSBtoRGB((t % 3000L) / 3000f, 0.8f, 1f)
            : s.overlayColor;
        // Uses the same rainbow hue formula as the title, so the preview and the title change
        // color together.
        tse.drawHudText(g, this.minecraft, s.overlayText, s.overlayX, s.overlayY,
            s.overlayScale, color, sw);

        // Drag handle border
        int ow = renderedWidth(s.overlayText, s.overlayScale);
        int oh = renderedHeight(s.overlayScale);
        // Recomputes the left edge exactly as tick and mouseScrolled do, so the outline matches
        // the hit area.
        int ox = s.overlayX < 0 ? sw / 2 - ow / 2 : s.overlayX;
        boolean hover = inBox(mouseX, mouseY, ox - 4, s.overlayY - 4, ow + 8, oh + 8);
        // Only alpha changes: opaque while dragging, AA on hover, 55 otherwise.
        int borderColor = draggingOverlay ? 0xFFFFFF00 : hover ? 0xAAFFFF00 : 0x55FFFF00;
        drawBox(g, ox - 4, s.overlayY - 4, ow + 8, oh + 8, borderColor);
        g.text(this.font, "\u283f Sneak Overlay", ox - 2, s.overlayY - 2, 0x88FFFFFF, true);
    }

    public void onClose() {
        // ESC first leaves drag mode. A second ESC returns to the parent without calling
        // saveConfig, though edits remain in the config object.
        if (dragModeActive) { dragModeActive = false; init(); }
        else this.minecraft.setScreen(parent);
    }

    // ── Sound helpers ─────────────────────────────────────────────────────────

    private void cycleSoundIndex(int dir) {
        List<String> list = tse.availableSounds;
        // With no sounds listed the selection is left unchanged.
        if (list.isEmpty()) return;
        int idx = list.indexOf(tse.config.voidgloom.reminderSound);
        // A sound not in the list is treated as index 0, so the first step lands on index 1 or on
        // the last entry.
        if (idx < 0) idx = 0;
        // The extra + size keeps the index non-negative: idx 0, dir -1, size 5 gives (-1 % 5 + 5)
        // % 5 = 4.
        idx = ((idx + dir) % list.size() + list.size()) % list.size();
        tse.config.voidgloom.reminderSound = list.get(idx);
    }

    private String getSoundDisplayName(String raw) {
        // Both null and "Meow" display as "Meow".
        if (raw == null || raw.equals("Meow")) return "Meow";
        // Drops the 11-character "[built-in] " prefix and returns the rest untruncated.
        if (raw.startsWith("[built-in] ")) return raw.substring(11);
        String lower = raw.toLowerCase();
        if (lower.endsWith(".ogg") || lower.endsWith(".wav") || lower.endsWith(".mp3"))
            raw = raw.substring(0, raw.lastIndexOf('.'));
        // Names over 9 characters are cut to 8 plus an ellipsis, e.g. "thunderclap" becomes
        // "thunderc…"; exactly 9 stays whole.
        if (raw.length() > 9) raw = raw.substring(0, 8) + "\u2026";
        return raw;
    }

    private int renderedWidth(String text, float scale) {
        if (this.minecraft == null) return 60;
        // & is swapped for § so color codes are measured as formatting, not as visible glyphs.
        // Without a client the width falls back to 60.
        return (int)(this.minecraft.font.width(text.replace('&', '\u00a7')) * scale);
    }

    private int renderedHeight(float scale) {
        if (this.minecraft == null) return 10;
        // The height is the font line height times scale; a line height of 9 at scale 2.0 gives
        // 18.
        return (int)(this.minecraft.font.lineHeight * scale);
    }

    /**
     * Bands: 0 gray, 1–100 green, 101–150 yellow, above 150 red.
     */
    private int volumeColor(int vol) {
        if (vol == 0)   return 0xFF555555;
        if (vol <= 100) return 0xFF88FF88;
        if (vol <= 150) return 0xFFFFDD44;
        return 0xFFFF6644;
    }

    // ── Widget helpers ────────────────────────────────────────────────────────

    private MutableComponent cc(String text, int color) {
        return Component.literal(text).withStyle(s -> s.withColor(color));
    }

    private void addToggle(String label, int color, int x, int y, int w, Runnable r) {
        addRenderableWidget(Button.builder(cc(label, color), b -> r.run()).bounds(x, y, w, 18).build());
    }

    private Button smallBtn(String l, int x, int y, Runnable r) {
        return Button.builder(Component.literal(l), b -> r.run()).bounds(x, y, 28, 18).build();
    }

    private void addInfoBtn(String label, int x, int y, int w, int color) {
        // Disabled button with a no-op action, used as a colored read-only field.
        var b = Button.builder(cc(label, color), btn -> {}).bounds(x, y, w, 18).build();
        b.active = false; addRenderableWidget(b);
    }

    private void addLabelWidget(int x, int y, String text) {
        var b = Button.builder(cc(text, 0xFF888888), btn -> {}).bounds(x, y, 40, 18).build();
        b.active = false; addRenderableWidget(b);
    }

    private void addSectionLabel(int cx, int y, String text) {
        // Section labels are drawn in extractRenderState
    }

    private void drawBox(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        // The outline is four 1-px strips: top, bottom, left and right.
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }

    private boolean inBox(int mx, int my, int x, int y, int w, int h) {
        // Both edges are inclusive, so the hit area is w+1 by h+1 pixels.
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }
}
