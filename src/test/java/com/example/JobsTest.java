/*
 * Drives each feature of the config screens through the screens themselves. Game.open() resets the
 * config file, the sounds folder and the undo history and shows the main screen. Each test then
 * clicks widgets found by label (the nth match in children order), types into edit boxes by index,
 * and checks tse.config, the labels, the drawn strings or the saved JSON. Key capture, dragging
 * and the wheel go through Game's Robot helpers, which move the real pointer and run the game
 * loop.
 */
package com.example;

import static com.example.Game.box;
import static com.example.Game.click;
import static com.example.Game.mc;
import static com.example.Game.type;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import org.lwjgl.glfw.GLFW;

/** One test for each job of the screens, from the Mod Menu entry as the example opens it. */
class JobsTest {
    /**
     * Enough Backspaces to empty any default text the tests replace; the longest, "New Category",
     * has 12 characters.
     */
    private static final String BACKSPACES = "\b".repeat(20);
    /**
     * The folder-opening program appends one path or name per line to this file, and the file
     * grows across tests.
     */
    private static final Path EXPLORER_RECORD = Path.of("/tmp/tse-explorer.txt");

    private static ModConfig.SoundRule newRule() throws Exception {
        Game.open();
        click("+ Category");
        click("+ Rule");
        // Returns the live object in tse.config; after an undo or reload, this reference no longer
        // follows the screen.
        return tse.config.categories.get(0).rules.get(0);
    }

    /** What the action prints on System.out. */
    private static String printed(Runnable action) {
        PrintStream old = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try { action.run(); } finally { System.setOut(old); }
        return buffer.toString();
    }

    /** Clicks a 📂 button; the explorer.exe stand-in then records the sounds folder and its files. */
    private static void assertOpensTheSoundsFolder(String label) throws Exception {
        // Bytes already in the record belong to earlier clicks, so only what is appended after
        // this click is checked.
        long before = Files.exists(EXPLORER_RECORD) ? Files.size(EXPLORER_RECORD) : 0;
        click(label);
        String added = "";
        // Polls every 50 ms, for up to 5 seconds, until the appended text names beep.wav; a
        // missing file just means nothing was written yet.
        for (long end = System.currentTimeMillis() + 5000; !added.contains("beep.wav") && System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (!Files.exists(EXPLORER_RECORD)) continue;
            byte[] all = Files.readAllBytes(EXPLORER_RECORD);
            added = new String(all, (int) before, all.length - (int) before, StandardCharsets.UTF_8);
        }
        assertTrue(added.lines().toList().containsAll(List.of(tse.SOUNDS_DIR.getAbsolutePath(), "beep.wav")), added);
    }

    @Test void categories() throws Exception {
        Game.open();
        click("+ Category");
        click("+ Category");
        type(box(1), BACKSPACES + "Mobs");
        // Pins the second row, the category still at index 1 of tse.config.categories; from here
        // it is drawn first, although the list order stays as it was.
        click("📌", 1);
        assertEquals("New Category", box(1).getValue(), "the pinned category comes first");
        // The first ▼ now belongs to the pinned category at index 1, and so does the X 🗑 below,
        // which leaves only Mobs.
        click("▼");
        assertTrue(tse.config.categories.get(1).collapsed);
        click("▶");
        assertFalse(tse.config.categories.get(1).collapsed);
        click("X 🗑");
        assertEquals(1, tse.config.categories.size());
        assertEquals("Mobs", tse.config.categories.get(0).name);
    }

    @Test void rulesInACategory() throws Exception {
        ModConfig.SoundRule rule = newRule();
        // Box 0 is the search field and box 1 the category name, so a rule's item, location and
        // seconds boxes are 2, 3 and 4.
        type(box(2), BACKSPACES + "sword");
        type(box(3), BACKSPACES + "hub");
        type(box(4), "\b12");
        click("ON");
        click("SNK");
        click("📌", 1);
        assertEquals("sword", rule.itemKeyword);
        assertEquals("hub", rule.locationKeyword);
        assertEquals(12, rule.delaySeconds);
        assertFalse(rule.enabled);
        assertTrue(rule.sneakOnly && rule.pinned);
        assertTrue(Game.labels().contains("OFF"));
        // The edited rule is pinned and so drawn first; the first 🗑 removes it and leaves the
        // fresh rule with its default item keyword.
        click("+ Rule");
        click("🗑");
        assertEquals(1, tse.config.categories.get(0).rules.size());
        assertEquals("item", tse.config.categories.get(0).rules.get(0).itemKeyword);
    }

    @Test void keyBinding() throws Exception {
        ModConfig.SoundRule rule = newRule();
        // Puts the real pointer over the window so that the Robot's middle click, which lands
        // wherever the pointer is, reaches the game.
        Game.pointTo(600, 300);
        int[][] presses = {{KeyEvent.VK_K, 0}, {KeyEvent.VK_F5, 0}, {KeyEvent.VK_NUMPAD3, 0}, {0, InputEvent.BUTTON2_DOWN_MASK}};
        String[] shown = {"K", "F5", "NP3", "MMB"};
        String before = "RMB";
        for (int i = 0; i < presses.length; i++) {
            click(before);
            assertTrue(Game.labels().contains("[key...]"));
            Game.press(presses[i][0], presses[i][1]);
            assertTrue(Game.labels().contains(shown[i]), shown[i] + " in " + Game.labels());
            before = shown[i];
        }
        // Clicking the binding starts listening again; ESC must end listening without closing the
        // screen or changing MIDDLE_CLICK.
        click("MMB");
        Game.press(KeyEvent.VK_ESCAPE, 0);
        assertInstanceOf(SoundConfigScreen.class, mc.screen, "ESC only cancels the listening");
        assertEquals("MIDDLE_CLICK", rule.keybind);
        assertTrue(Game.labels().contains("MMB"));
    }

    @Test void aRulesSound() throws Exception {
        ModConfig.SoundRule rule = newRule();
        assertTrue(printed(() -> click("▶")).contains("minecraft:entity.cat.ambient volume 1.00"));
        // The list is Meow, beep.mp3, beep.ogg, beep.wav: one step forward from Meow gives
        // beep.mp3, and two steps back from there wrap past Meow to beep.wav.
        click(">");
        assertEquals("beep.mp3", rule.soundFile);
        click("<");
        click("<");
        assertEquals("beep.wav", rule.soundFile);
        click("🔍");
        // With the search open, the filter is box 5; "ogg" still applies after ✕, so > moves to
        // beep.ogg, its only match.
        type(box(5), "ogg");
        click("✕");
        click(">");
        assertEquals("beep.ogg", rule.soundFile);
        // Volume moves in steps of 10: 100 + 10 - 10 - 10 = 90.
        click("+");
        click("-");
        click("-");
        assertEquals(90, rule.volume);
        assertTrue(Game.labels().contains("90%"));
    }

    @Test void searchAndScroll() throws Exception {
        newRule();
        // Ten more rules go straight into the config, making eleven; the test relies on the scroll
        // that follows to have the screen show them.
        for (int i = 0; i < 10; i++) tse.config.categories.get(0).rules.add(new ModConfig.SoundRule("item", "location", 5, true));
        mc.screen.mouseScrolled(100, 100, 0, 1);
        type(box(2), BACKSPACES + "sword");
        assertTrue(Game.drawn().contains("▲▼ 1/12"));
        mc.screen.mouseScrolled(100, 100, 0, -3);
        assertTrue(Game.drawn().contains("▲▼ 2/12"), "one row a notch");
        type(box(0), "swo");
        assertEquals(1, Game.labels().stream().filter("🗑"::equals).count());
        assertFalse(Game.drawn().stream().anyMatch(s -> s.startsWith("▲▼")));
    }

    @Test void undoIsSharedWithTheChatScreen() throws Exception {
        Game.open();
        click("+ Category");
        click("💬 Chat");
        click("+ Add Rule");
        // The undo history lives in tse and is shared, so the chat screen's undo first drops its
        // chat rule, then the category added on the main screen.
        click("↩ Undo");
        assertEquals(0, tse.config.chatRules.size());
        assertEquals(1, tse.config.categories.size());
        click("↩ Undo");
        assertEquals(0, tse.config.categories.size());
    }

    @Test void reloadSounds() throws Exception {
        Game.open();
        Files.copy(new File(tse.SOUNDS_DIR, "beep.wav").toPath(), new File(tse.SOUNDS_DIR, "new.wav").toPath());
        click("↺ Sounds");
        assertTrue(tse.availableSounds.contains("new.wav"));
        new File(tse.SOUNDS_DIR, "new.wav").delete();
    }

    @Test void saveAndExitThenLoadAtTheNextStart() throws Exception {
        Game.open();
        click("+ Category");
        type(box(1), BACKSPACES + "Mobs");
        click("Save & Exit");
        // Save & Exit writes config/tse.json and returns to the Mod Menu screen that the main
        // screen was opened over.
        assertSame(Game.mods, mc.screen);
        assertTrue(Files.readString(tse.CONFIG_FILE.toPath()).contains("\"name\": \"Mobs\""));
        tse.config = new ModConfig();
        new tse().onInitializeClient();
        assertEquals("Mobs", tse.config.categories.get(0).name);
        mc.setScreen(new SoundConfigScreen(Game.mods));
        mc.screen.keyPressed(GLFW.GLFW_KEY_ESCAPE);
        assertSame(Game.mods, mc.screen, "ESC goes back too");
    }

    @Test void folderOpensInExplorer() throws Exception {
        Game.open();
        assertOpensTheSoundsFolder("📂 Folder");
        assertInstanceOf(SoundConfigScreen.class, mc.screen);
    }

    @Test void chatTriggers() throws Exception {
        Game.open();
        click("💬 Chat");
        click("+ Add Rule");
        click("+ Add Rule");
        // Deletes the second chat rule, leaving one, whose keyword is box 1, after the search
        // field.
        click("🗑", 1);
        type(box(1), "boss");
        click("EX");
        click("SYS");
        click("ON");
        click("📌");
        click(">");
        click("+");
        assertOpensTheSoundsFolder("📂 Sounds Folder");
        click("Save & Back");
        assertInstanceOf(SoundConfigScreen.class, mc.screen);
        assertTrue(Files.readString(tse.CONFIG_FILE.toPath()).contains("\"messageKeyword\": \"boss\""));
        assertEquals(1, tse.config.chatRules.size());
        ModConfig.ChatRule rule = tse.config.chatRules.get(0);
        assertTrue(rule.exactMatch && rule.systemOnly && rule.pinned && !rule.enabled);
        assertEquals("beep.mp3", rule.soundFile);
        assertEquals(110, rule.volume);
    }

    @Test void ruleSettings() throws Exception {
        ModConfig.SoundRule rule = newRule();
        click("⚙");
        assertInstanceOf(RuleSettingsScreen.class, mc.screen);
        click("Overlay: ON");
        type(box(0), "!");
        click("Rainbow");
        // One click each takes the overlay scale from 1.0 to 1.1 and the duration from 2000 to
        // 2200 ms; the fourth + below raises the warning lead from 3 to 4 seconds.
        click("+", 0);
        click("+", 1);
        click("Warn: OFF");
        type(box(1), BACKSPACES + "&eSoon");
        click("Blink");
        click("+", 3);
        // ⊕ Centered turns the -1 centre marker into an explicit X of 320, the middle of this
        // screen.
        click("⊕ Centered");
        assertTrue(Game.labels().contains("X:320 Y:60"));
        click("← Back");
        assertInstanceOf(SoundConfigScreen.class, mc.screen);
        assertFalse(rule.overlayEnabled);
        assertEquals("&aTriggered!!", rule.overlayText);
        assertTrue(rule.overlayRainbow && rule.closeWarnEnabled && rule.closeWarnBlink);
        assertEquals(1.1f, rule.overlayScale, 0.001f);
        assertEquals(2200, rule.overlayDurationMs);
        assertEquals("&eSoon", rule.closeWarnText);
        assertEquals(4, rule.closeWarnSecondsBeforeEnd);
        assertEquals(320, rule.overlayX);
    }

    @Test void ruleSettingsDragMode() throws Exception {
        ModConfig.SoundRule rule = newRule();
        click("⚙");
        click("🖱 Drag & resize elements on screen");
        assertTrue(mc.screen.children().isEmpty());
        // "§aTriggered!" is 60 wide, centred at 320, from y 60.
        Game.drag(320, 64, 200, 104);
        assertEquals(170, rule.overlayX);
        assertEquals(100, rule.overlayY);
        Game.pointTo(210, 104);
        Game.wheel(-1);
        assertEquals(1.1f, rule.overlayScale, 0.001f);
        // Moving 130 px puts the left edge at 300; at scale 1.1 the text is 66 wide and centred at
        // 333, close enough to 320 to snap back to -1.
        Game.drag(210, 104, 340, 104);
        assertEquals(-1, rule.overlayX, "snapped to the centre");
        // The close warning is dragged the same way: "§cAlmost ready!" is 78 wide, from y 90.
        Game.drag(320, 94, 320, 150);
        assertEquals(146, rule.closeWarnY);
        Game.press(KeyEvent.VK_ESCAPE, 0);
        assertInstanceOf(RuleSettingsScreen.class, mc.screen);
        assertFalse(mc.screen.children().isEmpty(), "ESC leaves drag mode");
    }

    @Test void voidgloomHelper() throws Exception {
        Game.open();
        click("⚙ Voidgloom Helper");
        var s = tse.config.voidgloom;
        click("Voidgloom Helper: OFF");
        assertTrue(printed(() -> click("▶")).contains("minecraft:entity.cat.ambient"));
        click(">");
        click("+", 0);
        click("Overlay: ON");
        type(box(0), "!");
        click("Rainbow");
        click("Blink");
        click("+", 1);
        click("⊕ Centered");
        click("Save & Back");
        assertInstanceOf(SoundConfigScreen.class, mc.screen);
        assertTrue(s.enabled && s.overlayRainbow && s.overlayBlink);
        assertFalse(s.overlayEnabled);
        assertEquals("beep.mp3", s.reminderSound);
        assertEquals(110, s.reminderVolume);
        assertEquals("&c&lSNEAK!!", s.overlayText);
        assertEquals(2.1f, s.overlayScale, 0.001f);
        assertEquals(320, s.overlayX);
        assertTrue(Files.readString(tse.CONFIG_FILE.toPath()).contains("\"reminderSound\": \"beep.mp3\""));
    }

    @Test void voidgloomDragMode() throws Exception {
        Game.open();
        click("⚙ Voidgloom Helper");
        var s = tse.config.voidgloom;
        click("🖱 Drag & resize overlay on screen");
        // "§c§lSNEAK!" at scale 2 is 72 wide and 18 high, centred at 320, from y 60.
        Game.drag(320, 68, 150, 148);
        assertEquals(114, s.overlayX, "the text keeps its place under the cursor");
        assertEquals(140, s.overlayY);
        Game.pointTo(160, 150);
        Game.wheel(1);
        assertEquals(1.9f, s.overlayScale, 0.001f);
        // Now 68 wide: its centre lands at 308, within 15 px of the screen's.
        Game.drag(160, 150, 320, 150);
        assertEquals(-1, s.overlayX, "snapped to the centre");
        Game.press(KeyEvent.VK_ESCAPE, 0);
        assertInstanceOf(VoidgloomSettingsScreen.class, mc.screen);
        assertFalse(mc.screen.children().isEmpty(), "ESC leaves drag mode");
    }

    @Test void hudSettingsHandsBackToItsParent() throws Exception {
        SoundConfigScreen main = Game.open();
        mc.setScreen(new HudSettingsScreen(main));
        // Setting the HUD screen leaves the parent it was given as the current screen.
        assertSame(main, mc.screen);
    }
}
