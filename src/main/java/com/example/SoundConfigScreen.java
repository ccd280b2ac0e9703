/*
 * Edits the sound rules held in tse.config.categories on a Minecraft client screen, with undo,
 * search, pinning, collapsing and keybind capture. Every change rebuilds all widgets by calling
 * init(). init() flattens categories and rules into rows through buildRowList() and creates
 * widgets only for the slice of rows that starts at scrollOffset. Buttons that change the config
 * call tse.pushUndo() before the change, while text boxes write into the model directly. Keybind
 * capture spans two calls: the key button records which rule is listening and snapshots input,
 * then tick() polls GLFW until a newly pressed key or mouse button appears.
 */
package com.example;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import org.lwjgl.glfw.GLFW;

public class SoundConfigScreen extends Screen {

    /**
     * Screen shown again by onClose().
     */
    private final Screen parent;
    /**
     * Rule being bound, as category index and rule index; -1 in either means no capture is
     * running, and the two are set and cleared together.
     */
    private int listeningForKeybindIndex = -1;
    private int listeningForKeybindCat   = -1;

    /**
     * Press state of GLFW mouse buttons 0 to 7 from the last snapshot or tick; a binding is taken
     * only from a press that was not already held then.
     */
    private final boolean[] prevMouseState = new boolean[8];
    /**
     * Keys from WATCHED_KEYS that were held at the last snapshot or tick, used for the same edge
     * check.
     */
    private final Set<Integer> prevKeyState = new HashSet<>();

    /**
     * Index into buildRowList() of the first row drawn; init() clamps it to 0..maxScroll.
     */
    private int scrollOffset = 0;
    private static final int ROW_HEIGHT   = 25;
    /**
     * Space above the first row for the title, search box and column labels; rows start at y = 50.
     */
    private static final int HEADER_HEIGHT = 50;
    /**
     * Space below the rows for the two lines of buttons and the help text.
     */
    private static final int FOOTER_HEIGHT = 65;

    /**
     * Filter typed into the top search box; it is compared lower-cased and trimmed.
     */
    private String searchQuery = "";
    /**
     * Per-row sound filter text, keyed "categoryIndex_ruleIndex"; it stays after the search box
     * closes and keeps narrowing the < and > cycling.
     */
    private final Map<String, String> soundSearchMap      = new HashMap<>();
    /**
     * Key of the single rule row showing its sound search box, or null when no row is.
     */
    private String                    activeSoundSearchKey = null;

    /**
     * Keys that tick() can capture as a binding; any other key is ignored while listening, and
     * Escape is not in the list.
     */
    private static final int[] WATCHED_KEYS = {
        GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_B, GLFW.GLFW_KEY_C, GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_E, GLFW.GLFW_KEY_F,
        GLFW.GLFW_KEY_G, GLFW.GLFW_KEY_H, GLFW.GLFW_KEY_I, GLFW.GLFW_KEY_J, GLFW.GLFW_KEY_K, GLFW.GLFW_KEY_L,
        GLFW.GLFW_KEY_M, GLFW.GLFW_KEY_N, GLFW.GLFW_KEY_O, GLFW.GLFW_KEY_P, GLFW.GLFW_KEY_Q, GLFW.GLFW_KEY_R,
        GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_T, GLFW.GLFW_KEY_U, GLFW.GLFW_KEY_V, GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_X,
        GLFW.GLFW_KEY_Y, GLFW.GLFW_KEY_Z,
        GLFW.GLFW_KEY_0, GLFW.GLFW_KEY_1, GLFW.GLFW_KEY_2, GLFW.GLFW_KEY_3, GLFW.GLFW_KEY_4, GLFW.GLFW_KEY_5,
        GLFW.GLFW_KEY_6, GLFW.GLFW_KEY_7, GLFW.GLFW_KEY_8, GLFW.GLFW_KEY_9,
        GLFW.GLFW_KEY_F1, GLFW.GLFW_KEY_F2, GLFW.GLFW_KEY_F3, GLFW.GLFW_KEY_F4, GLFW.GLFW_KEY_F5, GLFW.GLFW_KEY_F6,
        GLFW.GLFW_KEY_F7, GLFW.GLFW_KEY_F8, GLFW.GLFW_KEY_F9, GLFW.GLFW_KEY_F10, GLFW.GLFW_KEY_F11, GLFW.GLFW_KEY_F12,
        GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_TAB, GLFW.GLFW_KEY_BACKSPACE,
        GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_LEFT_ALT,
        GLFW.GLFW_KEY_RIGHT_SHIFT, GLFW.GLFW_KEY_RIGHT_CONTROL, GLFW.GLFW_KEY_RIGHT_ALT,
        GLFW.GLFW_KEY_KP_0, GLFW.GLFW_KEY_KP_1, GLFW.GLFW_KEY_KP_2, GLFW.GLFW_KEY_KP_3, GLFW.GLFW_KEY_KP_4,
        GLFW.GLFW_KEY_KP_5, GLFW.GLFW_KEY_KP_6, GLFW.GLFW_KEY_KP_7, GLFW.GLFW_KEY_KP_8, GLFW.GLFW_KEY_KP_9,
        GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_UP,
        GLFW.GLFW_KEY_CAPS_LOCK, GLFW.GLFW_KEY_SCROLL_LOCK, GLFW.GLFW_KEY_NUM_LOCK, GLFW.GLFW_KEY_PRINT_SCREEN,
        GLFW.GLFW_KEY_PAUSE, 285, GLFW.GLFW_KEY_COMMA, GLFW.GLFW_KEY_PERIOD, GLFW.GLFW_KEY_SLASH,
        GLFW.GLFW_KEY_SEMICOLON, GLFW.GLFW_KEY_LEFT_BRACKET, GLFW.GLFW_KEY_RIGHT_BRACKET, GLFW.GLFW_KEY_MINUS,
        GLFW.GLFW_KEY_EQUAL, GLFW.GLFW_KEY_GRAVE_ACCENT
    };

    /**
     * Keeps the calling screen so that closing returns to it.
     */
    public SoundConfigScreen(Screen parent) {
        super(Component.literal("TSE Configuration"));
        this.parent = parent;
    }

    /**
     * Flattens the config into rows of {kind, categoryIndex, ruleIndex}: kind 0 is a category
     * header with rule index -1, and kind 1 is a rule. Pinned categories come first, then the
     * rest, each group in list order; the same two passes order rules inside an expanded category.
     * With a query, a category is listed if its name or any of its rules matches, but its rules
     * are listed only when they match themselves, so a category matched by name alone shows as a
     * bare header.
     */
    private List<int[]> buildRowList() {
        List<int[]> rows = new ArrayList<>();
        String q = searchQuery.toLowerCase().trim();
        List<ModConfig.Category> cats = tse.config.categories;
        // Pass 0 takes the pinned categories, pass 1 the unpinned ones.
        for (int pass = 0; pass < 2; pass++) {
            for (int ci = 0; ci < cats.size(); ci++) {
                ModConfig.Category cat = cats.get(ci);
                if (pass == 0 && !cat.pinned) continue;
                if (pass == 1 && cat.pinned)  continue;
                // A category whose name misses the query is kept only if at least one of its rules
                // matches, whether or not it is collapsed.
                if (!q.isEmpty() && !cat.name.toLowerCase().contains(q)) {
                    boolean any = false;
                    for (ModConfig.SoundRule r : cat.rules) {
                        if (ruleMatchesSearch(r, q)) { any = true; break; }
                    }
                    if (!any) continue;
                }
                rows.add(new int[]{0, ci, -1});
                // A collapsed category contributes its header row and nothing else.
                if (!cat.collapsed) {
                    for (int rpass = 0; rpass < 2; rpass++) {
                        for (int ri = 0; ri < cat.rules.size(); ri++) {
                            ModConfig.SoundRule rule = cat.rules.get(ri);
                            if (rpass == 0 && !rule.pinned) continue;
                            if (rpass == 1 && rule.pinned)  continue;
                            // Rules are filtered by their own fields even when the category name
                            // matched.
                            if (q.isEmpty() || ruleMatchesSearch(rule, q))
                                rows.add(new int[]{1, ci, ri});
                        }
                    }
                }
            }
        }
        return rows;
    }

    /**
     * True when q is a substring of the lower-cased item keyword, location keyword, sound file or
     * keybind; q must already be lower-case, as buildRowList passes it.
     */
    private boolean ruleMatchesSearch(ModConfig.SoundRule r, String q) {
        return r.itemKeyword.toLowerCase().contains(q)
            || r.locationKeyword.toLowerCase().contains(q)
            || r.soundFile.toLowerCase().contains(q)
            || r.keybind.toLowerCase().contains(q);
    }

    /**
     * Rows that fit between header and footer, never fewer than 1; for a height of 240, (240 - 50
     * - 65) / 25 = 5.
     */
    private int visibleRows() {
        return Math.max(1, (this.height - HEADER_HEIGHT - FOOTER_HEIGHT) / ROW_HEIGHT);
    }

    /**
     * Largest scrollOffset that still fills the view; 12 rows with 5 visible give 7, and a list
     * that fits entirely gives 0.
     */
    private int maxScroll(List<int[]> rows) { return Math.max(0, rows.size() - visibleRows()); }

    /**
     * Rebuilds the whole screen from the current state and is called again after every change; it
     * must start with clearWidgets(), or each rebuild would stack new widgets on top of the old
     * ones.
     */
    @Override
    protected void init() {
        this.clearWidgets();
        int centerX  = this.width / 2;
        // Rows and footer buttons are laid out from 240 pixels left of center.
        int rowStartX = centerX - 240;

        EditBox searchField = new EditBox(font, rowStartX, 28, 200, 16, Component.empty());
        searchField.setValue(searchQuery);
        // The suggestion shows placeholder text only while the box is empty.
        searchField.setSuggestion(searchQuery.isEmpty() ? "Search rules/categories..." : "");
        // Typing a query resets the view to the top and rebuilds, so both the row list and the
        // search box are recreated with the new value.
        searchField.setResponder(val -> {
            searchQuery  = val;
            searchField.setSuggestion(val.isEmpty() ? "Search rules/categories..." : "");
            scrollOffset = 0;
            init();
        });
        this.addRenderableWidget(searchField);

        List<int[]> rows = buildRowList();
        // Clamped because the row list may have shrunk since scrollOffset was set, for example
        // when a search narrows it.
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll(rows)));

        for (int rowIdx = scrollOffset; rowIdx < Math.min(rows.size(), scrollOffset + visibleRows()); rowIdx++) {
            int[] row   = rows.get(rowIdx);
            int catIdx  = row[1];
            int ruleIdx = row[2];
            // Screen y of the row: with scrollOffset 4, row 6 lands at 50 + 2 × 25 = 100.
            int y       = HEADER_HEIGHT + (rowIdx - scrollOffset) * ROW_HEIGHT;
            ModConfig.Category cat = tse.config.categories.get(catIdx);
            if (row[0] == 0) renderCategoryRow(cat, catIdx, y, rowStartX);
            else             renderRuleRow(cat.rules.get(ruleIdx), catIdx, ruleIdx, cat, y, rowStartX);
        }

        int buttonsY  = this.height - FOOTER_HEIGHT + 5;
        // The colour is fixed at build time from tse.canUndo(), so it changes only on the next
        // init().
        int undoColor = tse.canUndo() ? 0xFFFFAA00 : 0xFF555555;

        this.addRenderableWidget(Button.builder(
            Component.literal("↩ Undo").withStyle(s -> s.withColor(undoColor)), btn -> {
            // Rebuilds only when tse.undo() reports success.
            if (tse.undo()) init();
        }).bounds(centerX - 240, buttonsY, 55, 20).build());

        this.addRenderableWidget(Button.builder(
            Component.literal("+ Category").withStyle(s -> s.withColor(0xFFFFDD44)), btn -> {
            tse.pushUndo();
            tse.config.categories.add(new ModConfig.Category("New Category"));
            // A new unpinned category is appended, so its header is the last row unless the query
            // filters it out; scrolling to maxScroll brings the end of the list into view.
            scrollOffset = maxScroll(buildRowList());
            init();
        }).bounds(centerX - 181, buttonsY, 82, 20).build());

        this.addRenderableWidget(Button.builder(
            Component.literal("↺ Sounds"), btn -> {
            // Reloads the sound list that cycleSoundIndex reads, then rebuilds.
            tse.refreshAvailableSounds();
            init();
        }).bounds(centerX - 94, buttonsY, 65, 20).build());

        this.addRenderableWidget(Button.builder(
            Component.literal("💬 Chat").withStyle(s -> s.withColor(0xFF88DDFF)), btn ->
            minecraft.setScreen(new ChatTriggerScreen(this))
        ).bounds(centerX - 25, buttonsY, 55, 20).build());

        this.addRenderableWidget(Button.builder(Component.literal("Save & Exit"), btn -> {
            // Only this button saves; onClose() on its own returns to the parent without calling
            // tse.saveConfig().
            tse.saveConfig();
            this.onClose();
        }).bounds(centerX + 34, buttonsY, 85, 20).build());

        this.addRenderableWidget(Button.builder(Component.literal("📂 Folder"), btn -> {
            // Opens the sounds directory with explorer.exe; if the process fails to start, the
            // error is printed and otherwise ignored.
            try { new ProcessBuilder("explorer.exe", tse.SOUNDS_DIR.getAbsolutePath()).start(); }
            catch (Exception e) { e.printStackTrace(); }
        }).bounds(centerX + 123, buttonsY, 63, 20).build());

        int buttonsY2  = buttonsY + 24;
        // The button colour shows whether the voidgloom settings were enabled at build time.
        int vgColor = tse.config.voidgloom.enabled ? 0xFFAA44FF : 0xFF775577;
        this.addRenderableWidget(Button.builder(
            Component.literal("⚙ Voidgloom Helper").withStyle(s -> s.withColor(vgColor)), btn ->
            minecraft.setScreen(new VoidgloomSettingsScreen(this))
        ).bounds(centerX - 240, buttonsY2, 140, 20).build());
    }

    /**
     * Adds the widgets for one category header at height y: pin, collapse toggle, name box,
     * add-rule and delete. Each of these buttons ends by calling init(), so widgets holding an
     * outdated catIdx are replaced before they can be clicked again.
     */
    private void renderCategoryRow(ModConfig.Category cat, int catIdx, int y, int rowStartX) {
        int pinColor = cat.pinned ? 0xFFFFDD44 : 0xFF555555;
        this.addRenderableWidget(Button.builder(
            Component.literal("📌").withStyle(s -> s.withColor(pinColor)), btn -> {
            // Pin and collapse flips are recorded for undo and trigger a rebuild, since both
            // change the order or number of rows.
            tse.pushUndo(); cat.pinned = !cat.pinned; init();
        }).bounds(rowStartX, y, 16, 20).build());

        this.addRenderableWidget(Button.builder(
            Component.literal(cat.collapsed ? "▶" : "▼").withStyle(s -> s.withColor(0xFFFFDD44)), btn -> {
            tse.pushUndo(); cat.collapsed = !cat.collapsed; init();
        }).bounds(rowStartX + 18, y, 15, 20).build());

        EditBox nf = new EditBox(font, rowStartX + 36, y, 110, 20, Component.empty());
        nf.setValue(cat.name);
        // Name edits go straight into the category without an undo step or a rebuild, so the box
        // is not recreated while the user types.
        nf.setResponder(val -> cat.name = val);
        this.addRenderableWidget(nf);

        this.addRenderableWidget(Button.builder(
            Component.literal("+ Rule").withStyle(s -> s.withColor(0xFF00FF88)), btn -> {
            tse.pushUndo();
            cat.rules.add(new ModConfig.SoundRule("item", "location", 5, true));
            // Expands the category so the new rule has a row to scroll to.
            cat.collapsed = false;
            // Scroll only as far as it takes to bring the new rule's row into view.
            List<int[]> rows = buildRowList();
            // With 5 visible rows and scrollOffset 0, a new row at index 8 gives max(min(0, 8), 8
            // - 4) = 4, which shows rows 4 to 8. A row already in view leaves the offset
            // unchanged. If the query hides the new rule, no row matches and nothing moves. Header
            // rows carry rule index -1, so they never match.
            for (int i = 0; i < rows.size(); i++)
                if (rows.get(i)[1] == catIdx && rows.get(i)[2] == cat.rules.size() - 1)
                    scrollOffset = Math.max(Math.min(scrollOffset, i), i - visibleRows() + 1);
            init();
        }).bounds(rowStartX + 150, y, 52, 20).build());

        this.addRenderableWidget(Button.builder(
            Component.literal("X 🗑").withStyle(s -> s.withColor(0xFFFF4444)), btn -> {
            tse.pushUndo();
            // Removes by index; later categories shift down, and the clamp below keeps the offset
            // within the shorter list.
            tse.config.categories.remove(catIdx);
            scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll(buildRowList())));
            init();
        }).bounds(rowStartX + 206, y, 42, 20).build());
    }

    /**
     * Adds one rule row from left to right, advancing x by each widget's width plus a small gap;
     * the first column labels in extractRenderState use the same steps.
     */
    private void renderRuleRow(ModConfig.SoundRule rule, int catIdx, int ruleIdx,
                               ModConfig.Category cat, int y, int rowStartX) {
        // Rule rows are indented 8 pixels from category rows.
        int x = rowStartX + 8;

        int pinColor = rule.pinned ? 0xFFFFDD44 : 0xFF444444;
        this.addRenderableWidget(Button.builder(
            Component.literal("📌").withStyle(s -> s.withColor(pinColor)), btn -> {
            tse.pushUndo(); rule.pinned = !rule.pinned; init();
        }).bounds(x, y, 16, 20).build());
        x += 18;

        int tc = rule.enabled ? 0xFF00FF00 : 0xFFFF0000;
        this.addRenderableWidget(Button.builder(
            Component.literal(rule.enabled ? "ON" : "OFF").withStyle(s -> s.withColor(tc)), btn -> {
            tse.pushUndo(); rule.enabled = !rule.enabled; init();
        }).bounds(x, y, 35, 20).build());
        x += 38;

        EditBox itemField = new EditBox(font, x, y, 58, 20, Component.empty());
        itemField.setValue(rule.itemKeyword);
        // Keyword edits write into the rule directly, without an undo step or a rebuild.
        itemField.setResponder(val -> rule.itemKeyword = val);
        this.addRenderableWidget(itemField);
        x += 61;

        EditBox locField = new EditBox(font, x, y, 58, 20, Component.empty());
        locField.setValue(rule.locationKeyword);
        locField.setResponder(val -> rule.locationKeyword = val);
        this.addRenderableWidget(locField);
        x += 61;

        EditBox delayField = new EditBox(font, x, y, 22, 20, Component.empty());
        delayField.setValue(String.valueOf(rule.delaySeconds));
        delayField.setResponder(val -> {
            // Non-digits are stripped before parsing, so "1a2" becomes 12; an empty result or a
            // number too large for int throws, and the old delay stays.
            try { rule.delaySeconds = Integer.parseInt(val.replaceAll("[^0-9]", "")); }
            catch (Exception e) { /* ignore */ }
        });
        this.addRenderableWidget(delayField);
        x += 26;

        // isListening is fixed for this build, so the key button either starts or cancels capture,
        // and its label shows "[key...]" while waiting.
        boolean isListening = (listeningForKeybindCat == catIdx && listeningForKeybindIndex == ruleIdx);
        String kbLabel = isListening ? "[key...]" : formatKeybindLabel(rule.keybind);
        int   kbColor  = isListening ? 0xFFFFFF00 : 0xFFAAAAAA;
        this.addRenderableWidget(Button.builder(
            Component.literal(kbLabel).withStyle(s -> s.withColor(kbColor)), btn -> {
            if (isListening) { listeningForKeybindIndex = -1; listeningForKeybindCat = -1; }
            else { listeningForKeybindCat = catIdx; listeningForKeybindIndex = ruleIdx; }
            // Snapshots the current press state so that the mouse press which clicked this button
            // is not taken as the new binding on the next tick; init() then redraws the label.
            snapshotInputState(); init();
        }).bounds(x, y, 52, 20).build());
        x += 55;

        int snkC = rule.sneakOnly ? 0xFF00FFFF : 0xFF444444;
        this.addRenderableWidget(Button.builder(
            Component.literal("SNK").withStyle(s -> s.withColor(snkC)), btn -> {
            tse.pushUndo(); rule.sneakOnly = !rule.sneakOnly; init();
        }).bounds(x, y, 28, 20).build());
        x += 31;

        // Search state is keyed by category and rule position, not by the rule itself. A rule's
        // delete moves it along; after a category delete or an undo, the stored query belongs to
        // whatever rule now sits at that position.
        String soundKey = catIdx + "_" + ruleIdx;
        // Only the row whose key equals activeSoundSearchKey shows the search box in place of the
        // < label > controls.
        boolean ssActive = soundKey.equals(activeSoundSearchKey);

        if (ssActive) {
            String sq = soundSearchMap.getOrDefault(soundKey, "");
            EditBox ssf = new EditBox(font, x, y, 68, 20, Component.empty());
            ssf.setValue(sq);
            ssf.setSuggestion(sq.isEmpty() ? "search..." : "");
            // The query is stored without a rebuild; it takes effect when the box is closed with ✕
            // and the arrows return.
            ssf.setResponder(val -> {
                soundSearchMap.put(soundKey, val);
                ssf.setSuggestion(val.isEmpty() ? "search..." : "");
            });
            this.addRenderableWidget(ssf); x += 71;

            this.addRenderableWidget(Button.builder(
                Component.literal("✕").withStyle(s -> s.withColor(0xFFFF4444)), btn -> {
                // Closing leaves the typed query in soundSearchMap, so the arrows keep cycling
                // only through matching sounds.
                activeSoundSearchKey = null; init();
            }).bounds(x, y, 13, 20).build());
            x += 16;
        } else {
            this.addRenderableWidget(Button.builder(Component.literal("<").withStyle(s -> s.withColor(0xFF888888)), btn -> {
                cycleSoundIndex(rule, -1, soundKey); init();
            }).bounds(x, y, 13, 20).build());
            x += 13;

            // A disabled button serves as a fixed-width label for the shortened sound name.
            Button lbl = Button.builder(
                Component.literal(getSoundDisplayName(rule.soundFile)).withStyle(s -> s.withColor(0xFFDDDDDD)), btn -> {}
            ).bounds(x, y, 46, 20).build();
            lbl.active = false;
            this.addRenderableWidget(lbl);
            x += 46;

            this.addRenderableWidget(Button.builder(Component.literal(">").withStyle(s -> s.withColor(0xFF888888)), btn -> {
                cycleSoundIndex(rule, 1, soundKey); init();
            }).bounds(x, y, 13, 20).build());
            x += 16;

            this.addRenderableWidget(Button.builder(
                Component.literal("🔍").withStyle(s -> s.withColor(0xFF88AAFF)), btn -> {
                // Opening the search starts from an empty query, which drops any earlier filter
                // for this row.
                activeSoundSearchKey = soundKey; soundSearchMap.put(soundKey, ""); init();
            }).bounds(x, y, 14, 20).build());
            x += 17;
        }

        this.addRenderableWidget(Button.builder(Component.literal("▶").withStyle(s -> s.withColor(0xFF00FFAA)), btn ->
            tse.playSound(rule.soundFile, rule.volume)
        ).bounds(x, y, 14, 20).build());
        x += 17;

        this.addRenderableWidget(Button.builder(Component.literal("-").withStyle(s -> s.withColor(0xFFFF8888)), btn -> {
            // Volume moves in steps of 10 within 0 to 200: 5 - 10 clamps to 0, and 195 + 10 clamps
            // to 200.
            tse.pushUndo(); rule.volume = Math.max(0, rule.volume - 10); init();
        }).bounds(x, y, 11, 20).build());
        x += 11;

        // Disabled button used as the volume label, coloured by volumeColor.
        Button vl = Button.builder(
            Component.literal(rule.volume + "%").withStyle(s -> s.withColor(volumeColor(rule.volume))), btn -> {}
        ).bounds(x, y, 32, 20).build();
        vl.active = false;
        this.addRenderableWidget(vl);
        x += 32;

        this.addRenderableWidget(Button.builder(Component.literal("+").withStyle(s -> s.withColor(0xFF88FF88)), btn -> {
            tse.pushUndo(); rule.volume = Math.min(200, rule.volume + 10); init();
        }).bounds(x, y, 11, 20).build());
        x += 14;

        // Per-rule settings gear button
        this.addRenderableWidget(Button.builder(
            Component.literal("⚙").withStyle(s -> s.withColor(0xFFAADDFF)), btn ->
            minecraft.setScreen(new RuleSettingsScreen(this, rule,
                rule.itemKeyword.isEmpty() ? "Rule " + ruleIdx : rule.itemKeyword))
        ).bounds(x, y, 16, 20).build());
        x += 19;

        // Delete
        this.addRenderableWidget(Button.builder(
            Component.literal("🗑").withStyle(s -> s.withColor(0xFFFF3333)), btn -> {
            // The deleted rule's sound search state goes, and that of the rules below it moves up one.
            String p = catIdx + "_";
            // Returns null for the deleted rule's key, the key with rule index minus one for later
            // rules of this category, and the key unchanged otherwise. Deleting rule 1 of category
            // 2 drops "2_1", turns "2_3" into "2_2", and keeps "2_0" and "12_3", since "12_3" does
            // not start with "2_".
            UnaryOperator<String> shift = k -> { int r = k.startsWith(p) ? Integer.parseInt(k.substring(p.length())) : -1; return r == ruleIdx ? null : r > ruleIdx ? p + (r - 1) : k; };
            // Shifted keys go into a new map rather than being rewritten in place, so a moved key
            // cannot overwrite one that forEach has not visited yet.
            Map<String, String> moved = new HashMap<>();
            soundSearchMap.forEach((k, v) -> { String nk = shift.apply(k); if (nk != null) moved.put(nk, v); });
            soundSearchMap.clear(); soundSearchMap.putAll(moved);
            // If the open search box belonged to the deleted rule it closes, and if it belonged to
            // a later rule it follows that rule up.
            if (activeSoundSearchKey != null) activeSoundSearchKey = shift.apply(activeSoundSearchKey);
            // Keys are shifted before the removal, and the offset is then clamped to the shorter
            // list.
            tse.pushUndo(); cat.rules.remove(ruleIdx); scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll(buildRowList()))); init();
        }).bounds(x, y, 16, 20).build());
    }

    /**
     * Moves rule.soundFile by delta through tse.availableSounds, narrowed to names containing the
     * row's stored query, ignoring case. The index wraps both ways: with 3 matches, index 0 and
     * delta -1 give ((0 - 1) % 3 + 3) % 3 = 2. A current sound outside the filtered list counts as
     * index 0, so > picks the second match and < the last. With no matches the sound is left
     * unchanged.
     */
    private void cycleSoundIndex(ModConfig.SoundRule rule, int delta, String soundKey) {
        String sq = soundSearchMap.getOrDefault(soundKey, "").toLowerCase().trim();
        List<String> sounds = new ArrayList<>();
        for (String s : tse.availableSounds)
            if (sq.isEmpty() || s.toLowerCase().contains(sq)) sounds.add(s);
        if (sounds.isEmpty()) return;
        int idx = sounds.indexOf(rule.soundFile);
        if (idx < 0) idx = 0;
        idx = ((idx + delta) % sounds.size() + sounds.size()) % sounds.size();
        rule.soundFile = sounds.get(idx);
    }

    /**
     * Four bands for the volume label: exactly 0, 1 to 100, 101 to 150, and above 150.
     */
    private int volumeColor(int vol) {
        if (vol == 0)   return 0xFF555555; if (vol <= 100) return 0xFF88FF88;
        if (vol <= 150) return 0xFFFFDD44; return 0xFFFF6644;
    }

    /**
     * Shortens a sound name for the 46-pixel label. Null or "Meow" shows "Meow", and a "[built-in]
     * " prefix (11 characters) is cut off and the rest returned whole. For other names, a .ogg,
     * .wav or .mp3 extension is dropped, matched ignoring case. Names still longer than 7
     * characters keep 6 plus an ellipsis, so "alarm_long.ogg" becomes "alarm_…" while "beep.wav"
     * becomes "beep".
     */
    private String getSoundDisplayName(String f) {
        if (f == null || f.equals("Meow")) return "Meow";
        if (f.startsWith("[built-in] ")) return f.substring(11);
        String low = f.toLowerCase();
        if (low.endsWith(".ogg") || low.endsWith(".wav") || low.endsWith(".mp3"))
            f = f.substring(0, f.lastIndexOf('.'));
        if (f.length() > 7) f = f.substring(0, 6) + "…";
        return f;
    }

    /**
     * Moves one row per scroll event whatever its size, upward for a positive vs; the result is
     * clamped to 0..maxScroll and the event is always consumed.
     */
    @Override public boolean mouseScrolled(double mx, double my, double hs, double vs) {
        List<int[]> rows = buildRowList();
        scrollOffset = Math.max(0, Math.min(scrollOffset - (int)Math.signum(vs), maxScroll(rows)));
        init(); return true;
    }

    /**
     * Records which of the 8 mouse buttons and which WATCHED_KEYS are held in the current GLFW
     * context, so that tick() reacts only to presses that start afterwards; it does nothing while
     * minecraft is unset.
     */
    private void snapshotInputState() {
        if (minecraft == null) return;
        long w = GLFW.glfwGetCurrentContext();
        for (int b = 0; b < prevMouseState.length; b++)
            prevMouseState[b] = GLFW.glfwGetMouseButton(w, b) == GLFW.GLFW_PRESS;
        prevKeyState.clear();
        for (int key : WATCHED_KEYS)
            if (GLFW.glfwGetKey(w, key) == GLFW.GLFW_PRESS) prevKeyState.add(key);
    }

    /**
     * Polls input while a capture is running. Indexes that no longer point at a rule, as after a
     * deletion, make it return early without clearing the capture state. Mouse buttons 0 to 2 are
     * checked before the keys, and the first new press wins. That press is stored as "LEFT_CLICK",
     * "RIGHT_CLICK", "MIDDLE_CLICK" or "KEY_" plus the GLFW code, after an undo step, and capture
     * ends.
     */
    @Override public void tick() {
        super.tick();
        if (listeningForKeybindIndex < 0 || listeningForKeybindCat < 0) return;
        if (listeningForKeybindCat >= tse.config.categories.size()) return;
        ModConfig.Category cat = tse.config.categories.get(listeningForKeybindCat);
        if (listeningForKeybindIndex >= cat.rules.size()) return;
        if (minecraft == null) return;
        long w = GLFW.glfwGetCurrentContext();
        ModConfig.SoundRule rule = cat.rules.get(listeningForKeybindIndex);
        // Escape cancels listening without changing the binding.
        boolean escNow = GLFW.glfwGetKey(w, GLFW.GLFW_KEY_ESCAPE) == GLFW.GLFW_PRESS;
        if (escNow && !prevKeyState.contains(GLFW.GLFW_KEY_ESCAPE)) {
            listeningForKeybindIndex = -1; listeningForKeybindCat = -1; init(); return;
        }
        // Indexes 0, 1 and 2 are GLFW's left, right and middle mouse buttons.
        String[] mn = {"LEFT_CLICK","RIGHT_CLICK","MIDDLE_CLICK"};
        for (int b = 0; b < 3; b++) {
            boolean now = GLFW.glfwGetMouseButton(w, b) == GLFW.GLFW_PRESS;
            if (now && !prevMouseState[b]) { tse.pushUndo(); rule.keybind = mn[b]; listeningForKeybindIndex = -1; listeningForKeybindCat = -1; init(); return; }
        }
        for (int key : WATCHED_KEYS) {
            if (key == GLFW.GLFW_KEY_ESCAPE) continue;
            boolean now = GLFW.glfwGetKey(w, key) == GLFW.GLFW_PRESS;
            if (now && !prevKeyState.contains(key)) { tse.pushUndo(); rule.keybind = "KEY_" + key; listeningForKeybindIndex = -1; listeningForKeybindCat = -1; init(); return; }
        }
        // Nothing new was pressed, so this tick's state becomes the baseline for the next one; a
        // key that is still held from an earlier check never counts.
        for (int b = 0; b < prevMouseState.length; b++)
            prevMouseState[b] = GLFW.glfwGetMouseButton(w, b) == GLFW.GLFW_PRESS;
        prevKeyState.clear();
        for (int key : WATCHED_KEYS) if (GLFW.glfwGetKey(w, key) == GLFW.GLFW_PRESS) prevKeyState.add(key);
    }

    /**
     * Short label for a stored binding: the three click names become LMB, RMB and MMB, and
     * "KEY_290" goes through getKeyName to "F1". An unparsable number after "KEY_", or any other
     * string, is shown as stored.
     */
    private String formatKeybindLabel(String k) { return switch(k) { case"LEFT_CLICK"->"LMB"; case"RIGHT_CLICK"->"RMB"; case"MIDDLE_CLICK"->"MMB"; default-> { if (k.startsWith("KEY_")) { try { yield getKeyName(Integer.parseInt(k.substring(4))); } catch (Exception e) { yield k; } } yield k; } }; }
    /**
     * Names a GLFW key code. Punctuation and special keys come from the table, and 65 to 90 and 48
     * to 57 become their ASCII letter or digit. 290 to 301 become F1 to F12 (code minus 289), 320
     * to 329 become NP0 to NP9, and anything else shows as "K:" plus the code.
     */
    private String getKeyName(int k) { return switch(k) { case 61->"="; case 45->"-"; case 32->"Space"; case 257->"Enter"; case 258->"Tab"; case 259->"Back"; case 340->"LShift"; case 341->"LCtrl"; case 342->"LAlt"; case 344->"RShift"; case 345->"RCtrl"; case 346->"RAlt"; case 262->"Right"; case 263->"Left"; case 264->"Down"; case 265->"Up"; case 44->","; case 46->"."; case 47->"/"; case 59->";"; default-> k>=65&&k<=90 ? String.valueOf((char)k) : k>=48&&k<=57 ? String.valueOf((char)k) : k>=290&&k<=301 ? "F"+(k-289) : k>=320&&k<=329 ? "NP"+(k-320) : "K:"+k; }; }

    /**
     * Draws the text over the widgets: a title in cycling colour, column labels, the scroll
     * position, the help line and the capture prompt.
     */
    @Override public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        super.extractRenderState(ctx, mouseX, mouseY, delta);
        int cx = this.width / 2;
        long time = System.currentTimeMillis();
        // Hue runs from 0 to 1 over each 3000 ms, so the title colour repeats every three seconds.
        int rc = Color.HSBtoRGB((time % 3000L) / 3000.0f, 0.8f, 1.0f);
        Component header = Component.literal("TSE MOD BY Zephyr").copy().withStyle(Style.EMPTY.withBold(true));
        ctx.pose().pushMatrix();
        ctx.pose().scale(1.5f, 1.5f);
        // The title is drawn inside a 1.5× scale, so the center is divided by 1.5 to land
        // mid-screen after scaling; for width 480, cx 240 becomes 160, which is drawn at 240.
        int cw = (int)(cx / 1.5f);
        ctx.centeredText(this.font, header, cw, 2, rc);
        ctx.pose().popMatrix();

        int columnColor = 0xFFA0A0A0;
        // Labels start at rowStartX + 26, the ON button's x in renderRuleRow (8 indent plus 18 for
        // the pin), and up to Sound they advance by the same steps as the rule-row widgets.
        int rx = cx - 240 + 26;
        ctx.text(this.font, "ON",    rx,        HEADER_HEIGHT - 12, columnColor, true); rx += 38;
        ctx.text(this.font, "Item",  rx,        HEADER_HEIGHT - 12, columnColor, true); rx += 61;
        ctx.text(this.font, "Loc",   rx,        HEADER_HEIGHT - 12, columnColor, true); rx += 61;
        ctx.text(this.font, "Sec",   rx,        HEADER_HEIGHT - 12, columnColor, true); rx += 26;
        ctx.text(this.font, "Key",   rx,        HEADER_HEIGHT - 12, columnColor, true); rx += 55;
        ctx.text(this.font, "",      rx,        HEADER_HEIGHT - 12, 0xFF00FFFF, true); rx += 31;
        ctx.text(this.font, "Sound", rx + 13,   HEADER_HEIGHT - 12, columnColor, true); rx += 100;
        ctx.text(this.font, "Vol",   rx + 11,   HEADER_HEIGHT - 12, columnColor, true); rx += 57;
        ctx.text(this.font, "",      rx,        HEADER_HEIGHT - 12, 0xFFAADDFF, true);

        List<int[]> rows = buildRowList();
        if (maxScroll(rows) > 0) {
            // Shows the first visible row, counted from 1, over the total, e.g. "▲▼ 5/12" at
            // scrollOffset 4; it appears only when some rows don't fit.
            String st = "▲▼ " + (scrollOffset + 1) + "/" + rows.size();
            ctx.text(this.font, st, this.width - 65, HEADER_HEIGHT - 12, 0xFF888888, true);
        }

        ctx.centeredText(this.font,
            "⚙ = overlay & warning settings   SNK = only fire when sneaking   Use & for colors",
            cx, this.height - FOOTER_HEIGHT - 8, 0xFF446688);

        // The prompt shows while a capture is running; only the rule index is checked, since both
        // indexes are set together.
        if (listeningForKeybindIndex >= 0)
            ctx.centeredText(this.font, "Press any key or mouse button... [ESC = cancel]",
                cx, this.height - 8, 0xFFFFFF00);
    }

    /**
     * While a rule waits for a key, ESC is left to tick(), which cancels the listening.
     */
    @Override public boolean shouldCloseOnEsc() { return listeningForKeybindIndex < 0; }

    /**
     * Returns to the screen passed to the constructor, without saving.
     */
    @Override public void onClose() { minecraft.setScreen(parent); }
}
