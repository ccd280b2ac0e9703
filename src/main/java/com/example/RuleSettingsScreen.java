/*
 * Edits one ModConfig.SoundRule in place: widget callbacks and drag steps write straight into the
 * rule's fields, and each button that changes a value calls init() to rebuild the widgets so their
 * labels show the new state. A drag mode swaps the widgets for a live preview of the overlay and
 * close-warning text. In that mode tick() polls GLFW for the left button and cursor, picks the
 * element under the cursor on a press, and moves it while the button is held, and mouseScrolled()
 * rescales the held or hovered element. Rendered sizes come from the font width of the text with &
 * turned into § times the scale, and the same boxes serve for hit tests, hover outlines and center
 * snapping. onClose() leaves drag mode first, and only a later close returns to the parent screen.
 */
package com.example;

import java.awt.Color;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import org.lwjgl.glfw.GLFW;

/**
 * Per-rule settings screen for the trigger overlay and the close warning,
 * with a drag mode for moving and resizing both elements on screen.
 * Text colors use &amp; codes typed directly into the text fields.
 */
public class RuleSettingsScreen extends Screen {
    /**
     * Screen restored by the Back button and by onClose() outside drag mode.
     */
    private final Screen parent;
    /**
     * Object being edited; this class has no apply or cancel step, so every responder, button and
     * drag writes into it immediately.
     */
    private final ModConfig.SoundRule rule;
    private final String ruleLabel;

    /**
     * When true, init() adds no widgets, and rendering, tick() and scrolling switch to their drag
     * behaviour.
     */
    private boolean dragModeActive = false;
    /**
     * "overlay", "warn" or null; set on a press over an element in tick(), cleared on release, and
     * used to pick the opaque outline color in the preview.
     */
    private String draggingElement = null;
    private boolean holdingElement = false;
    /**
     * Set together with draggingElement; mouseScrolled() resizes this element first, without any
     * hover test.
     */
    private String heldElement = null;
    /**
     * Cursor minus the element's top-left at press time, so the element keeps its grab point while
     * it moves.
     */
    private int dragOffsetX, dragOffsetY;
    /**
     * Cursor in GUI units from the most recent drag-mode tick.
     */
    private int lastMX, lastMY;
    /**
     * Button state from the previous tick; an element is picked only on the up-to-down edge, so
     * holding the button does not re-pick.
     */
    private boolean lastMouseDown = false;

    private final long previewStart = System.currentTimeMillis();

    public RuleSettingsScreen(Screen parent, ModConfig.SoundRule rule, String ruleLabel) {
        super(Component.literal("Rule Settings"));
        this.parent    = parent;
        this.rule      = rule;
        this.ruleLabel = ruleLabel;
    }

    public boolean isTseDragging() { return dragModeActive; }

    @Override
    protected void init() {
        // Each rebuild after a toggle or step starts from an empty widget list, so widgets never
        // stack up.
        clearWidgets();
        // Returning here also drops the Back button, so onClose() is the only way out of drag
        // mode.
        if (dragModeActive) return; // in drag mode, only render preview — done in extractRenderState

        int cx = this.width / 2;
        // Rows span from cx - 230 to cx + 230; the overlay position button ends at lx + 340 + 120
        // = lx + 460.
        int lx = cx - 230;
        int y  = 30;

        // ── OVERLAY SECTION ─────────────────────────────────────────────
        addToggle("Overlay: " + (rule.overlayEnabled ? "ON" : "OFF"),
                rule.overlayEnabled ? 0xFF00FF00 : 0xFFFF0000, lx, y, 90,
                () -> { rule.overlayEnabled = !rule.overlayEnabled; init(); });

        // The responder copies each edit into overlayText as typed; & codes stay raw in the rule
        // and are converted only when sizes are measured.
        EditBox otf = new EditBox(font, lx + 95, y, 200, 18, Component.empty());
        otf.setMaxLength(256);
        otf.setValue(rule.overlayText);
        otf.setResponder(v -> rule.overlayText = v);
        addRenderableWidget(otf);

        addToggle("Rainbow",
                rule.overlayRainbow ? 0xFF44FFAA : 0xFF555555, lx + 300, y, 70,
                () -> { rule.overlayRainbow = !rule.overlayRainbow; init(); });
        y += 22;

        addLabel(lx, y, "Scale:");
        // Scale moves in 0.1 steps within 0.5 to 8.0; repeated float additions can leave values
        // such as 1.2000001, which the one-decimal label hides.
        addRenderableWidget(smallBtn("-", lx + 45, y, () -> { rule.overlayScale = Math.max(0.5f, rule.overlayScale - 0.1f); init(); }));
        addInfoBtn(String.format("%.1f×", rule.overlayScale), lx + 76, y, 42);
        addRenderableWidget(smallBtn("+", lx + 121, y, () -> { rule.overlayScale = Math.min(8.0f, rule.overlayScale + 0.1f); init(); }));

        addLabel(lx + 165, y, "Show:");
        // Show time changes by 200 ms per click, with a floor of 200 ms and no ceiling.
        addRenderableWidget(smallBtn("-", lx + 210, y, () -> { rule.overlayDurationMs = Math.max(200, rule.overlayDurationMs - 200); init(); }));
        addInfoBtn(rule.overlayDurationMs + "ms", lx + 241, y, 50);
        addRenderableWidget(smallBtn("+", lx + 294, y, () -> { rule.overlayDurationMs += 200; init(); }));

        // An X below 0 means centered. Clicking while centered stores the screen middle as a
        // left-edge X (width 480 gives 240), and clicking a set position returns X to -1; Y is
        // untouched.
        addRenderableWidget(Button.builder(
                Component.literal(rule.overlayX < 0 ? "⊕ Centered"
                        : "X:" + rule.overlayX + " Y:" + rule.overlayY)
                        .withStyle(s -> s.withColor(rule.overlayX < 0 ? 0xFF00FF88 : 0xFFAAAA00)),
                b -> { rule.overlayX = rule.overlayX < 0 ? this.width / 2 : -1; init(); }
        ).bounds(lx + 340, y, 120, 18).build());
        // 30 + 22 + 28 puts the warning row at y 80, just under the CLOSE WARNING header drawn at
        // y 70.
        y += 28;

        // ── CLOSE WARN SECTION ──────────────────────────────────────────
        addToggle("Warn: " + (rule.closeWarnEnabled ? "ON" : "OFF"),
                rule.closeWarnEnabled ? 0xFF00FF00 : 0xFFFF0000, lx, y, 80,
                () -> { rule.closeWarnEnabled = !rule.closeWarnEnabled; init(); });

        // Starts at lx + 85 because the Warn toggle is 10 px narrower than the Overlay toggle.
        EditBox wtf = new EditBox(font, lx + 85, y, 200, 18, Component.empty());
        wtf.setMaxLength(256);
        wtf.setValue(rule.closeWarnText);
        wtf.setResponder(v -> rule.closeWarnText = v);
        addRenderableWidget(wtf);

        addToggle("Rainbow", rule.closeWarnRainbow ? 0xFF44FFAA : 0xFF555555, lx + 290, y, 70,
                () -> { rule.closeWarnRainbow = !rule.closeWarnRainbow; init(); });
        addToggle("Blink", rule.closeWarnBlink ? 0xFF44AAFF : 0xFF555555, lx + 365, y, 55,
                () -> { rule.closeWarnBlink = !rule.closeWarnBlink; init(); });
        y += 22;

        addLabel(lx, y, "Scale:");
        addRenderableWidget(smallBtn("-", lx + 45, y, () -> { rule.closeWarnScale = Math.max(0.5f, rule.closeWarnScale - 0.1f); init(); }));
        addInfoBtn(String.format("%.1f×", rule.closeWarnScale), lx + 76, y, 42);
        addRenderableWidget(smallBtn("+", lx + 121, y, () -> { rule.closeWarnScale = Math.min(8.0f, rule.closeWarnScale + 0.1f); init(); }));

        addLabel(lx + 150, y, "At:");
        // Seconds before the end never drop below 1; the + button has no limit.
        addRenderableWidget(smallBtn("-", lx + 190, y, () -> { rule.closeWarnSecondsBeforeEnd = Math.max(1, rule.closeWarnSecondsBeforeEnd - 1); init(); }));
        addInfoBtn(rule.closeWarnSecondsBeforeEnd + "s", lx + 221, y, 34);
        addRenderableWidget(smallBtn("+", lx + 258, y, () -> { rule.closeWarnSecondsBeforeEnd++; init(); }));

        // Same centered/explicit X switch as the overlay button, applied to the close warning.
        addRenderableWidget(Button.builder(
                Component.literal(rule.closeWarnX < 0 ? "⊕ Centered"
                        : "X:" + rule.closeWarnX + " Y:" + rule.closeWarnY)
                        .withStyle(s -> s.withColor(rule.closeWarnX < 0 ? 0xFF00FF88 : 0xFFAAAA00)),
                b -> { rule.closeWarnX = rule.closeWarnX < 0 ? this.width / 2 : -1; init(); }
        ).bounds(lx + 300, y, 120, 18).build());
        y += 30;

        // Drag mode
        addRenderableWidget(Button.builder(
                Component.literal("🖱 Drag & resize elements on screen")
                        .withStyle(s -> s.withColor(0xFFFFDD44)),
                b -> { dragModeActive = true; init(); }
        ).bounds(cx - 140, y, 280, 20).build());
        y += 28;

        // Footer
        int footY = this.height - 28;
        // Returns without undoing anything, since edits were already written into the rule.
        addRenderableWidget(Button.builder(Component.literal("← Back"), b -> minecraft.setScreen(parent))
                .bounds(cx - 55, footY, 110, 20).build());
    }

    @Override
    public void tick() {
        super.tick();
        // Dragging runs off raw GLFW state read once per tick rather than the screen's mouse
        // events, and only while drag mode is on.
        if (!dragModeActive || minecraft == null) return;
        long window = GLFW.glfwGetCurrentContext();
        boolean md = GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
        double[] gx = new double[1], gy = new double[1];
        GLFW.glfwGetCursorPos(window, gx, gy);
        // GLFW reports window pixels; dividing by the GUI scale gives the same units as width and
        // height, e.g. cursor x 960 at scale 2 becomes 480.
        double sc = this.minecraft.getWindow().getGuiScale();
        int mx = (int)(gx[0] / sc), my = (int)(gy[0] / sc);
        lastMX = mx; lastMY = my;

        // Press edge: decide which element, if any, the press grabbed.
        if (md && !lastMouseDown) {
            // Detect which element is under the cursor
            int ow = overlayRenderedWidth(), oh = overlayRenderedHeight();
            int ww = warnRenderedWidth(),    wh = warnRenderedHeight();
            // A centered element's left edge is width / 2 - w / 2, e.g. width 480 and width 100
            // give 190; the hit box adds a 4 px margin on each side, matching the outline drawn in
            // renderDragPreview.
            int ox = rule.overlayX < 0 ? this.width / 2 - ow / 2 : rule.overlayX;
            int oy = rule.overlayY;
            // The overlay is tested first, so where the two boxes overlap the overlay wins.
            if (inBox(mx, my, ox - 4, oy - 4, ow + 8, oh + 8)) {
                draggingElement = "overlay"; heldElement = "overlay";
                // The offset is taken from the drawn left edge, which is what a stored X holds.
                dragOffsetX = mx - ox;
                dragOffsetY = my - rule.overlayY;
            } else {
                int wx = rule.closeWarnX < 0 ? this.width / 2 - ww / 2 : rule.closeWarnX;
                int wy = rule.closeWarnY;
                if (inBox(mx, my, wx - 4, wy - 4, ww + 8, wh + 8)) {
                    draggingElement = "warn"; heldElement = "warn";
                    dragOffsetX = mx - wx;
                    dragOffsetY = my - rule.closeWarnY;
                }
            }
        }

        // Releasing the button ends both the drag and the scroll target.
        if (!md) { draggingElement = null; heldElement = null; }

        // Snap back to centered when dragged within 15px of the screen center
        if (md && "overlay".equals(draggingElement)) {
            // Example: width 480, rendered width 100, cursor 250 with offset 60 gives newX 190 and
            // center 240, so X becomes -1; newX 160 puts the center 30 px off, so X stays 160.
            int newX = mx - dragOffsetX;
            rule.overlayY = Math.max(0, my - dragOffsetY);
            // If the element's center lands within 15 px of the screen center, X is stored as -1,
            // which turns centering back on. Y is clamped so it never goes above 0.
            rule.overlayX = Math.abs(newX + overlayRenderedWidth() / 2 - this.width / 2) < 15 ? -1 : newX;
        }
        // Same move and snap rule for the close warning, using its own width.
        if (md && "warn".equals(draggingElement)) {
            int newX = mx - dragOffsetX;
            rule.closeWarnY = Math.max(0, my - dragOffsetY);
            rule.closeWarnX = Math.abs(newX + warnRenderedWidth() / 2 - this.width / 2) < 15 ? -1 : newX;
        }
        // Stored last so the next tick can spot a new press.
        lastMouseDown = md;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double hAmount, double vAmount) {
        // The held element takes priority; otherwise the same 4 px hover boxes are tested, overlay
        // first.
        if (dragModeActive) {
            String target = this.heldElement;
            if (target == null) {
                int ow = overlayRenderedWidth(), oh = overlayRenderedHeight();
                int ox = rule.overlayX < 0 ? this.width / 2 - ow / 2 : rule.overlayX;
                if (inBox((int)mouseX, (int)mouseY, ox - 4, rule.overlayY - 4, ow + 8, oh + 8)) {
                    target = "overlay";
                } else {
                    int ww = warnRenderedWidth(), wh = warnRenderedHeight();
                    int wx = rule.closeWarnX < 0 ? this.width / 2 - ww / 2 : rule.closeWarnX;
                    if (inBox((int)mouseX, (int)mouseY, wx - 4, rule.closeWarnY - 4, ww + 8, wh + 8)) {
                        target = "warn";
                    }
                }
            }
            if ("overlay".equals(target)) {
                // One notch (vAmount 1) changes scale by 0.1, clamped to 0.5 to 8.0, e.g. 7.95
                // becomes 8.0, not 8.05.
                rule.overlayScale = Math.max(0.5f, Math.min(8.0f, rule.overlayScale + (float) (vAmount * 0.1f)));
                return true;
            } else if ("warn".equals(target)) {
                rule.closeWarnScale = Math.max(0.5f, Math.min(8.0f, rule.closeWarnScale + (float) (vAmount * 0.1f)));
                return true;
            }
        }
        // Outside drag mode, or with no element targeted, scrolling falls through to the default
        // handling.
        return super.mouseScrolled(mouseX, mouseY, hAmount, vAmount);
    }

    /**
     * & is swapped for § so color codes are measured as formatting rather than printed characters;
     * the width times the scale is truncated, e.g. 50 at 1.5 gives 75, and 60 is returned when
     * there is no client yet.
     */
    private int overlayRenderedWidth() {
        if (minecraft == null) return 60;
        String converted = rule.overlayText.replace('&', '§');
        return (int)(minecraft.font.width(converted) * rule.overlayScale);
    }

    /**
     * Line height times scale, truncated, e.g. 9 at scale 2.0 gives 18.
     */
    private int overlayRenderedHeight() {
        return (int)(minecraft.font.lineHeight * rule.overlayScale);
    }

    private int warnRenderedWidth() {
        if (minecraft == null) return 60;
        String converted = rule.closeWarnText.replace('&', '§');
        return (int)(minecraft.font.width(converted) * rule.closeWarnScale);
    }

    private int warnRenderedHeight() {
        return (int)(minecraft.font.lineHeight * rule.closeWarnScale);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // In drag mode the screen is dimmed, the preview and hint drawn, and super is skipped, so
        // no widgets render.
        if (dragModeActive) {
            context.fill(0, 0, this.width, this.height, 0x44000000);
            renderDragPreview(context, mouseX, mouseY);
            context.centeredText(this.font,
                    "Drag to move   |   Scroll wheel over element to resize   |   ESC to exit",
                    this.width / 2, this.height - 15, 0xFFAAAAAA);
            return;
        }

        super.extractRenderState(context, mouseX, mouseY, delta);
        int cx = this.width / 2;
        int lx = cx - 230;

        long t = System.currentTimeMillis();
        // The hue cycles every 3000 ms: 1500 ms into a cycle gives hue 0.5.
        int rc = Color.HSBtoRGB((t % 3000L) / 3000.0f, 0.8f, 1.0f);
        var header = Component.literal("Rule Settings: " + ruleLabel).copy()
                .withStyle(Style.EMPTY.withBold(true));
        // Drawing at cx / 1.2 under a 1.2 scale lands the header at cx, e.g. 240 becomes 200 and
        // scales back to 240; popMatrix keeps the scale off later text.
        context.pose().pushMatrix();
        context.pose().scale(1.2f, 1.2f);
        context.centeredText(this.font, header,
                (int)(cx / 1.2f), 3, rc);
        context.pose().popMatrix();

        // Headers at y 20 and 70 sit just above the rows starting at y 30 and 80.
        context.text(this.font,
                "\u2500\u2500 TRIGGER OVERLAY (shown when sound plays) \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500",
                lx, 20, 0xFF334466, true);
        context.text(this.font,
                "\u2500\u2500 CLOSE WARNING (shown N seconds before sound plays) \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500",
                lx, 70, 0xFF334466, true);

        // Color code hint
        context.text(this.font,
                "Use & for colors: &aGreen &cRed &eYellow &bCyan &6Gold &lBold &kObfuscated",
                lx, this.height - 50, 0xFF667788, true);
        context.text(this.font,
                "&0-9 &a-f for colors   &l bold   &o italic   &k scrambled   &r reset",
                lx, this.height - 40, 0xFF445566, true);
    }

    /**
     * Passes each stored X, which may be -1, with the screen width to drawHudText, and computes
     * the outline with the same centering rule as tick() so it matches the hit area.
     */
    private void renderDragPreview(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        long time = System.currentTimeMillis();
        int sw = this.width;

        // Overlay preview
        if (rule.overlayEnabled) {
            // Rainbow uses the same 3-second hue cycle as the header, so both animate in step.
            int color = rule.overlayRainbow
                    ? Color.HSBtoRGB((time % 3000L) / 3000.0f, 0.8f, 1.0f)
                    : rule.overlayColor;
            tse.drawHudText(context, minecraft, rule.overlayText,
                    rule.overlayX, rule.overlayY, rule.overlayScale, color, sw);

            int ow = overlayRenderedWidth(), oh = overlayRenderedHeight();
            int ox = rule.overlayX < 0 ? sw / 2 - ow / 2 : rule.overlayX;
            boolean hov = inBox(mouseX, mouseY, ox - 4, rule.overlayY - 4, ow + 8, oh + 8);
            // Alpha marks state: opaque while dragged, AA when hovered, 55 otherwise; yellow is
            // the overlay, red the close warning.
            int bc = "overlay".equals(draggingElement) ? 0xFFFFFF00
                    : hov ? 0xAAFFFF00 : 0x55FFFF00;
            drawBox(context, ox - 4, rule.overlayY - 4, ow + 8, oh + 8, bc);
            context.text(this.font, "⠿ Overlay", ox - 2, rule.overlayY - 2, 0x88FFFFFF, true);
        }

        // CloseWarn preview
        int color = rule.closeWarnRainbow
                ? Color.HSBtoRGB((time % 3000L) / 3000.0f, 0.8f, 1.0f)
                : rule.closeWarnColor;
        tse.drawHudText(context, minecraft, rule.closeWarnText,
                rule.closeWarnX, rule.closeWarnY, rule.closeWarnScale, color, sw);

        int ww = warnRenderedWidth(), wh = warnRenderedHeight();
        int wx = rule.closeWarnX < 0 ? sw / 2 - ww / 2 : rule.closeWarnX;
        boolean hov = inBox(mouseX, mouseY, wx - 4, rule.closeWarnY - 4, ww + 8, wh + 8);
        int bc = "warn".equals(draggingElement) ? 0xFFFF4444
                : hov ? 0xAAFF4444 : 0x55FF4444;
        drawBox(context, wx - 4, rule.closeWarnY - 4, ww + 8, wh + 8, bc);
        context.text(this.font, "⠿ CloseWarn", wx - 2, rule.closeWarnY - 2, 0x88FFFFFF, true);
    }

    @Override
    public void onClose() {
        // The first close only leaves drag mode and rebuilds the widgets; a second one returns to
        // the parent.
        if (dragModeActive) { dragModeActive = false; init(); return; }
        minecraft.setScreen(parent);
    }

    // ── Helpers ────────────────────────────────────────────────────────────
    private void addToggle(String label, int color, int x, int y, int w, Runnable r) {
        // Toggles are 18 px tall, with the state color applied to the label text.
        addRenderableWidget(Button.builder(
                Component.literal(label).withStyle(s -> s.withColor(color)),
                b -> r.run()).bounds(x, y, w, 18).build());
    }
    private Button smallBtn(String label, int x, int y, Runnable r) {
        return Button.builder(Component.literal(label), b -> r.run()).bounds(x, y, 28, 18).build();
    }
    /**
     * A disabled button with an empty handler serves as a read-only value display.
     */
    private void addInfoBtn(String label, int x, int y, int w) {
        Button b = Button.builder(Component.literal(label).withStyle(s -> s.withColor(0xFFDDDDDD)), btn -> {}).bounds(x, y, w, 18).build();
        b.active = false; addRenderableWidget(b);
    }
    /**
     * Fixed 40 px width; disabled so it acts only as a caption.
     */
    private void addLabel(int x, int y, String text) {
        Button b = Button.builder(Component.literal(text).withStyle(s -> s.withColor(0xFF888888)), btn -> {}).bounds(x, y, 40, 18).build();
        b.active = false; addRenderableWidget(b);
    }
    /**
     * Four 1 px fills form the outline and leave the inside untouched, so the preview text stays
     * visible.
     */
    private void drawBox(GuiGraphicsExtractor ctx, int x, int y, int w, int h, int color) {
        ctx.fill(x, y, x + w, y + 1, color); ctx.fill(x, y + h - 1, x + w, y + h, color);
        ctx.fill(x, y, x + 1, y + h, color); ctx.fill(x + w - 1, y, x + w, y + h, color);
    }
    /**
     * Both edges are inclusive, so a box w wide accepts w + 1 pixel positions.
     */
    private boolean inBox(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }
}
