/*
 * Shows the chat rules in tse.config.chatRules as one editable row of widgets each, with a search
 * bar, scrolling and a footer of global actions. filteredRules supplies the rows: pinned rules
 * first, then the rest, both narrowed by the search text. visibleRows and maxScroll turn the
 * screen height into a page size and a scroll limit. init throws away and rebuilds every widget
 * from that list, and nearly every handler changes a rule or the screen state and then calls init
 * again so labels and colours are recomputed. The pin, toggle, volume, delete and add handlers
 * call tse.pushUndo before changing anything.
 */
package com.example;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public class ChatTriggerScreen extends Screen {
    private final Screen parent;
    /**
     * Index into filteredRules() of the first row shown; init, deletion and scrolling clamp it to
     * 0..maxScroll().
     */
    private int scrollOffset = 0;

    /**
     * Rows start HEADER_HEIGHT px from the top and stop FOOTER_HEIGHT px above the bottom, each
     * ROW_HEIGHT tall.
     */
    private static final int ROW_HEIGHT  = 25;
    private static final int HEADER_HEIGHT= 50;
    private static final int FOOTER_HEIGHT= 55;

    /**
     * Lowercased and trimmed by filteredRules; empty text matches every rule.
     */
    private String searchQuery = "";
    private EditBox searchField;

    /**
     * Per-rule sound filter text, keyed by the rule's position in tse.config.chatRules rather than
     * its filtered row, so it stays with the rule while searching or scrolling; the delete handler
     * renumbers the keys.
     */
    private final Map<Integer, String> soundSearchMap = new HashMap<>();
    /**
     * Position in chatRules of the one row showing its sound search field, or -1 when none is
     * open.
     */
    private int activeSoundSearchIdx = -1;

    public ChatTriggerScreen(Screen parent) {
        super(Component.literal("TSE Chat Triggers"));
        this.parent = parent;
    }

    // ── Build a search-filtered, pinned-first copy of chat rules ─────────────
    private List<ModConfig.ChatRule> filteredRules() {
        String q = searchQuery.toLowerCase().trim();
        List<ModConfig.ChatRule> result = new ArrayList<>();
        List<ModConfig.ChatRule> all = tse.config.chatRules;
        // Two passes keep config order within each group while putting every pinned match ahead of
        // every unpinned one; a rule matches when the query is a case-insensitive substring of its
        // keyword or its sound file name.
        for (ModConfig.ChatRule r : all) {
            if (r.pinned && (q.isEmpty() || r.messageKeyword.toLowerCase().contains(q) || r.soundFile.toLowerCase().contains(q)))
                result.add(r);
        }
        for (ModConfig.ChatRule r : all) {
            if (!r.pinned && (q.isEmpty() || r.messageKeyword.toLowerCase().contains(q) || r.soundFile.toLowerCase().contains(q)))
                result.add(r);
        }
        return result;
    }

    private int visibleRows() {
        // Rows that fit between header and footer, at least 1: at height 300, (300 - 50 - 55) / 25
        // = 7 by integer division.
        return Math.max(1, (height - HEADER_HEIGHT - FOOTER_HEIGHT) / ROW_HEIGHT);
    }

    private int maxScroll() {
        // Highest valid scrollOffset: 10 matching rules with 7 visible rows gives 3, and 0 when
        // everything fits. Each call rebuilds the filtered list.
        return Math.max(0, filteredRules().size() - visibleRows());
    }

    @Override
    protected void init() {
        // Every widget is rebuilt from current state on each call, so handlers can change state
        // and call init to refresh; the clamp below covers a list that shrank since the last
        // build.
        clearWidgets();
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll()));

        int centerX = width / 2;
        // A row is 456 px wide (the widths and gaps below, with the sound block 108 px in either
        // form), so starting 227 px left of centre roughly centres it.
        final int rowStartX = centerX - 227;

        // ── Search bar at top ─────────────────────────────────────────────────
        searchField = new EditBox(font, rowStartX, HEADER_HEIGHT - 22, 200, 16, Component.empty());
        searchField.setValue(searchQuery);
        searchField.setSuggestion(searchQuery.isEmpty() ? "Search chat rules..." : "");
        // Each keystroke stores the query, jumps back to the top and rebuilds the rows; the
        // rebuild creates a new search box seeded with the stored text.
        searchField.setResponder(val -> {
            searchQuery = val;
            searchField.setSuggestion(val.isEmpty() ? "Search chat rules..." : "");
            scrollOffset = 0;
            init();
        });
        this.addRenderableWidget(searchField);

        List<ModConfig.ChatRule> rules = filteredRules();
        int visStart = scrollOffset;
        int visEnd   = Math.min(rules.size(), scrollOffset + visibleRows());

        for (int i = visStart; i < visEnd; i++) {
            final ModConfig.ChatRule rule = rules.get(i);
            // find the real index in config for delete operations
            int realIdx = tse.config.chatRules.indexOf(rule);
            // Rows are placed relative to the first visible one, so the top row sits at y = 50.
            int y = HEADER_HEIGHT + (i - visStart) * ROW_HEIGHT;
            int x = rowStartX;

            // 📌 Pin
            final int pinColor = rule.pinned ? 0xFFFFDD44 : 0xFF444444;
            this.addRenderableWidget(Button.builder(
                    Component.literal("📌").withStyle(s -> s.withColor(pinColor)),
                    btn -> { tse.pushUndo(); rule.pinned = !rule.pinned; init(); })
                    .bounds(x, y, 16, 20).build());
            x += 19;

            // ON/OFF
            final int tColor = rule.enabled ? 0xFF00FF00 : 0xFFFF0000;
            this.addRenderableWidget(Button.builder(
                    Component.literal(rule.enabled ? "ON" : "OFF").withStyle(s -> s.withColor(tColor)),
                    btn -> { tse.pushUndo(); rule.enabled = !rule.enabled; init(); })
                    .bounds(x, y, 35, 20).build());
            x += 38;

            // Message keyword EditBox
            EditBox kwField = new EditBox(
                    font, x, y, 140, 20, Component.empty());
            kwField.setValue(rule.messageKeyword);
            kwField.setSuggestion(rule.messageKeyword.isEmpty() ? "chat message keyword..." : "");
            // Keyword edits write straight into the rule without init or pushUndo, so the field
            // keeps its text while typing.
            kwField.setResponder(val -> { rule.messageKeyword = val;
                kwField.setSuggestion(val.isEmpty() ? "chat message keyword..." : ""); });
            this.addRenderableWidget(kwField);
            x += 143;

            // EX toggle
            final int exColor = rule.exactMatch ? 0xFF88FFFF : 0xFF555555;
            this.addRenderableWidget(Button.builder(
                    Component.literal("EX").withStyle(s -> s.withColor(exColor)),
                    btn -> { tse.pushUndo(); rule.exactMatch = !rule.exactMatch; init(); })
                    .bounds(x, y, 22, 20).build());
            x += 25;

            // SYS toggle
            final int sysColor = rule.systemOnly ? 0xFFFF88FF : 0xFF555555;
            this.addRenderableWidget(Button.builder(
                    Component.literal("SYS").withStyle(s -> s.withColor(sysColor)),
                    btn -> { tse.pushUndo(); rule.systemOnly = !rule.systemOnly; init(); })
                    .bounds(x, y, 28, 20).build());
            x += 31;

            // Sound — arrows + search toggle
            boolean soundSearchActive = (activeSoundSearchIdx == realIdx);
            if (soundSearchActive) {
                String sq = soundSearchMap.getOrDefault(realIdx, "");
                EditBox ssf = new EditBox(
                        font, x, y, 88, 20, Component.empty());
                ssf.setValue(sq);
                ssf.setSuggestion(sq.isEmpty() ? "search sounds..." : "");
                ssf.setResponder(val -> { soundSearchMap.put(realIdx, val);
                    ssf.setSuggestion(val.isEmpty() ? "search sounds..." : ""); });
                this.addRenderableWidget(ssf);
                x += 91;
                // Closing leaves the typed text in soundSearchMap, so the < and > arrows shown
                // afterwards still cycle only through matching sounds until the search button
                // clears it.
                this.addRenderableWidget(Button.builder(
                        Component.literal("✕").withStyle(s -> s.withColor(0xFFFF4444)),
                        btn -> { activeSoundSearchIdx = -1; init(); })
                        .bounds(x, y, 14, 20).build());
                x += 17;
            } else {
                this.addRenderableWidget(Button.builder(
                        Component.literal("<").withStyle(s -> s.withColor(0xFF888888)),
                        btn -> { cycleSoundIndex(rule, -1, realIdx); init(); })
                        .bounds(x, y, 13, 20).build());
                x += 13;

                Button lbl = Button.builder(
                        Component.literal(getSoundDisplayName(rule.soundFile)).withStyle(s -> s.withColor(0xFFDDDDDD)),
                        btn -> {}).bounds(x, y, 60, 20).build();
                // Inactive, so the button only displays the shortened sound name.
                lbl.active = false;
                this.addRenderableWidget(lbl);
                x += 60;

                this.addRenderableWidget(Button.builder(
                        Component.literal(">").withStyle(s -> s.withColor(0xFF888888)),
                        btn -> { cycleSoundIndex(rule, 1, realIdx); init(); })
                        .bounds(x, y, 13, 20).build());
                x += 16;

                this.addRenderableWidget(Button.builder(
                        Component.literal("🔍").withStyle(s -> s.withColor(0xFF88AAFF)),
                        btn -> { activeSoundSearchIdx = realIdx; soundSearchMap.put(realIdx, ""); init(); })
                        .bounds(x, y, 16, 20).build());
                x += 19;
            }

            // ▶
            this.addRenderableWidget(Button.builder(
                    Component.literal("▶").withStyle(s -> s.withColor(0xFF00FFAA)),
                    btn -> tse.playSound(rule.soundFile, rule.volume))
                    .bounds(x, y, 14, 20).build());
            x += 17;

            // Volume
            this.addRenderableWidget(Button.builder(
                    Component.literal("-").withStyle(s -> s.withColor(0xFFFF8888)),
                    btn -> { tse.pushUndo(); rule.volume = Math.max(0, rule.volume - 10); init(); })
                    .bounds(x, y, 11, 20).build());
            x += 11;

            Button volLbl = Button.builder(
                    Component.literal(rule.volume + "%").withStyle(s -> s.withColor(volumeColor(rule.volume))),
                    btn -> {}).bounds(x, y, 34, 20).build();
            volLbl.active = false;
            this.addRenderableWidget(volLbl);
            x += 34;

            this.addRenderableWidget(Button.builder(
                    Component.literal("+").withStyle(s -> s.withColor(0xFF88FF88)),
                    btn -> { tse.pushUndo(); rule.volume = Math.min(200, rule.volume + 10); init(); })
                    .bounds(x, y, 11, 20).build());
            x += 14;

            // Delete
            this.addRenderableWidget(Button.builder(
                    Component.literal("🗑").withStyle(s -> s.withColor(0xFFFF3333)),
                    btn -> { tse.pushUndo();
                        // realIdx is an int, so this removes by position, not by object.
                        tse.config.chatRules.remove(realIdx);
                        // Sound search state is keyed by position: the deleted rule's goes, and the
                        // state of the rules below moves up one with them.
                        Map<Integer, String> moved = new HashMap<>();
                        // Example: deleting position 2 turns {1:a, 2:b, 4:c} into {1:a, 3:c}.
                        soundSearchMap.forEach((k, v) -> { if (k != realIdx) moved.put(k > realIdx ? k - 1 : k, v); });
                        soundSearchMap.clear(); soundSearchMap.putAll(moved);
                        // An open search on the deleted row closes; one below it moves up with its
                        // rule, e.g. 4 becomes 3.
                        if (activeSoundSearchIdx >= realIdx) activeSoundSearchIdx = activeSoundSearchIdx == realIdx ? -1 : activeSoundSearchIdx - 1;
                        // The list is one shorter, so the offset is clamped again before
                        // rebuilding.
                        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll()));
                        init(); })
                    .bounds(x, y, 16, 20).build());
        }

        // ── Footer ────────────────────────────────────────────────────────────
        int buttonsY = height - FOOTER_HEIGHT + 5;

        // The colour is fixed when the button is built, so it reflects tse.canUndo at the last
        // init.
        final int undoColor = tse.canUndo() ? 0xFFFFAA00 : 0xFF555555;
        this.addRenderableWidget(Button.builder(
                Component.literal("↩ Undo").withStyle(s -> s.withColor(undoColor)),
                btn -> { if (tse.undo()) init(); })
                .bounds(centerX - 200, buttonsY, 58, 20).build());

        this.addRenderableWidget(Button.builder(
                Component.literal("+ Add Rule").withStyle(s -> s.withColor(0xFF00FF88)),
                btn -> { tse.pushUndo();
                    tse.config.chatRules.add(new ModConfig.ChatRule());
                    // Jumps to the last page so the end of the filtered list is in view.
                    scrollOffset = maxScroll();
                    init(); })
                .bounds(centerX - 135, buttonsY, 80, 20).build());

        // Reloads tse.availableSounds, which cycleSoundIndex reads, then rebuilds.
        this.addRenderableWidget(Button.builder(
                Component.literal("↺ Sounds"),
                btn -> { tse.refreshAvailableSounds(); init(); })
                .bounds(centerX - 50, buttonsY, 65, 20).build());

        this.addRenderableWidget(Button.builder(
                Component.literal("Save & Back"),
                btn -> { tse.saveConfig(); this.onClose(); })
                .bounds(centerX + 20, buttonsY, 85, 20).build());

        this.addRenderableWidget(Button.builder(
                Component.literal("📂 Sounds Folder"),
                btn -> { try { new ProcessBuilder("explorer.exe", tse.SOUNDS_DIR.getAbsolutePath()).start(); }
                         catch (Exception e) { e.printStackTrace(); } })
                .bounds(centerX + 110, buttonsY, 110, 20).build());
    }

    /**
     * Steps rule.soundFile by delta through tse.availableSounds, narrowed by this row's saved
     * filter text. An empty result leaves the sound unchanged. A current sound missing from the
     * list counts as index 0, so the first step lands on index 1 or on the last entry.
     */
    private void cycleSoundIndex(ModConfig.ChatRule rule, int delta, int ruleIdx) {
        String sq = soundSearchMap.getOrDefault(ruleIdx, "").toLowerCase().trim();
        List<String> sounds = new ArrayList<>();
        for (String s : tse.availableSounds) {
            if (!sq.isEmpty() && !s.toLowerCase().contains(sq)) continue;
            sounds.add(s);
        }
        if (sounds.isEmpty()) return;
        int idx = sounds.indexOf(rule.soundFile);
        if (idx < 0) idx = 0;
        // Wraps both ways, since Java's % keeps the sign: with 5 sounds, idx 0 and delta -1 give
        // ((-1 % 5) + 5) % 5 = 4.
        idx = ((idx + delta) % sounds.size() + sounds.size()) % sounds.size();
        rule.soundFile = sounds.get(idx);
    }

    /**
     * 0 is grey, 1..100 green, 101..150 yellow, above 150 orange-red.
     */
    private int volumeColor(int vol) {
        if (vol == 0)   return 0xFF555555;
        if (vol <= 100)  return 0xFF88FF88;
        if (vol <= 150)  return 0xFFFFDD44;
        return 0xFFFF6644;
    }

    private String getSoundDisplayName(String soundFile) {
        // null and the literal "Meow" both display as Meow.
        if (soundFile == null || soundFile.equals("Meow")) return "Meow";
        String name = soundFile;
        String low = name.toLowerCase();
        // The extension is stripped case-insensitively, for .ogg, .wav and .mp3 only.
        if (low.endsWith(".ogg") || low.endsWith(".wav") || low.endsWith(".mp3"))
            name = name.substring(0, name.lastIndexOf('.'));
        // Names longer than 8 become 7 characters plus an ellipsis: "thunderstorm.ogg" gives
        // "thunderstorm", then "thunder…".
        if (name.length() > 8) name = name.substring(0, 7) + "…";
        return name;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double h, double v) {
        // Moves one row per event whatever the delta's size, and a positive (upward) delta lowers
        // the offset; init must run because row widgets sit at fixed positions.
        scrollOffset = Math.max(0, Math.min(scrollOffset - (int) Math.signum(v), maxScroll()));
        init();
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        super.extractRenderState(context, mouseX, mouseY, delta);
        int centerX = width / 2;

        long time = System.currentTimeMillis();
        // The hue cycles once every 3000 ms; 1500 ms into a cycle gives hue 0.5.
        int rainbowColor = Color.HSBtoRGB((time % 3000) / 3000f, 0.8f, 1.0f);

        Component header = Component.literal("TSE Chat Triggers").copy()
                .withStyle(Style.EMPTY.withBold(true));

        context.pose().pushMatrix();
        // At 1.5x scale the centre x is divided by 1.5 to land at screen centre, and y 2 ends up
        // about 3 px down on screen.
        context.pose().scale(1.5f, 1.5f);
        int scaledX = (int)(centerX / 1.5f);
        context.centeredText(this.font, header, scaledX, 2, rainbowColor);
        context.pose().popMatrix();

        // Column headers aligned below search bar
        int rx = centerX - 227;
        int hy = HEADER_HEIGHT - 12;
        context.text(font, " ", rx,       hy, 0xFFFFDD44, true); rx += 19;
        context.text(font, "ON",           rx,       hy, 0xFFA0A0A0, true); rx += 38;
        context.text(font, "Message Keyword", rx,   hy, 0xFFA0A0A0, true); rx += 143;
        context.text(font, "", rx,        hy, 0xFF88FFFF, true); rx += 25;
        context.text(font, "", rx,       hy, 0xFFFF88FF, true); rx += 31;
        context.text(font, "Sound",        rx+13,    hy, 0xFFA0A0A0, true); rx += 108;
        context.text(font, "Vol",          rx+11,    hy, 0xFFA0A0A0, true);

        // Shown only when rows overflow, as the first visible row (counting from 1) over the
        // filtered total.
        if (maxScroll() > 0) {
            String st = "▲▼ " + (scrollOffset + 1) + "/" + filteredRules().size();
            context.text(font, st, width - 65, HEADER_HEIGHT - 12, 0xFF888888, true);
        }
        context.centeredText(font, "EX = exact match only   SYS = system/server messages only", centerX, height - FOOTER_HEIGHT - 10, 0xFF555555);
    }

    /**
     * Returns to the screen that opened this one without saving.
     */
    @Override
    public void onClose() { this.minecraft.setScreen(parent); }
}
