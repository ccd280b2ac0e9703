/*
 * Checks the rules beneath the screens' features: the order and filtering of listed rows,
 * wrap-around sound cycling, volume and seconds bounds, undo with no history, the JSON round trip,
 * the sound folder scan, audio played through the Java Sound path, and HUD text placement. Each
 * test starts from Game.open() and reads the screens through their widgets and drawn strings, or
 * calls tse directly.
 */
package com.example;

import static com.example.Game.box;
import static com.example.Game.click;
import static com.example.Game.mc;
import static com.example.Game.type;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;

import org.junit.jupiter.api.Test;

/** The rules the screens' jobs rest on. */
class RulesTest {
    /**
     * The audio sink file: played() reads it as little-endian 16-bit samples, looking only past
     * the size it had before playing.
     */
    private static final Path SINK = Path.of("/tmp/tse-sound.raw");

    private static ModConfig.SoundRule rule(String item, boolean pinned) {
        ModConfig.SoundRule r = new ModConfig.SoundRule(item, "loc", 5, true);
        r.pinned = pinned;
        return r;
    }

    /** The values of the edit boxes below the search field, top to bottom. */
    private static List<String> boxes() {
        List<String> out = new ArrayList<>();
        for (AbstractWidget w : mc.screen.children()) if (w instanceof EditBox b) out.add(b.getValue());
        // Drops the first box, the search field, and keeps the rest in children order.
        return out.subList(1, out.size());
    }

    @Test void searchFilterAndPinnedFirst() throws Exception {
        Game.open();
        ModConfig.Category alpha = new ModConfig.Category("Alpha"), beta = new ModConfig.Category("Beta");
        alpha.rules.addAll(List.of(rule("x1", false), rule("x2", true)));
        beta.rules.add(rule("zz", false));
        beta.pinned = true;
        tse.config.categories.addAll(List.of(alpha, beta));
        mc.screen.mouseScrolled(0, 0, 0, 1);
        // Pinned items come first at both levels: pinned Beta before Alpha, and within Alpha
        // pinned x2 before x1. Each rule contributes its item, location and seconds.
        assertEquals(List.of("Beta", "zz", "loc", "5", "Alpha", "x2", "loc", "5", "x1", "loc", "5"), boxes());
        type(box(0), "alp");
        assertEquals(List.of("Alpha"), boxes(), "a name match keeps the header, its rules are still filtered");
        type(box(0), "\b\b\bx1");
        // A rule match keeps its category header, shown with only the matching rule.
        assertEquals(List.of("Alpha", "x1", "loc", "5"), boxes());
        type(box(0), "\b\bmeow");
        // "meow" matches all three rules through their default sound, so every row is back: 11
        // boxes.
        assertEquals(11, boxes().size(), "the sound's name matches too");

        click("💬 Chat");
        for (String keyword : new String[] {"first", "second"}) {
            ModConfig.ChatRule r = new ModConfig.ChatRule();
            r.messageKeyword = keyword;
            r.pinned = keyword.equals("second");
            tse.config.chatRules.add(r);
        }
        mc.screen.mouseScrolled(0, 0, 0, 1);
        assertEquals(List.of("second", "first"), boxes());
        type(box(0), "FIR");
        assertEquals(List.of("first"), boxes());
    }

    @Test void soundCycling() throws Exception {
        Game.open();
        click("+ Category");
        click("+ Rule");
        ModConfig.SoundRule r = tse.config.categories.get(0).rules.get(0);
        r.soundFile = "beep.wav";
        click(">");
        // From beep.wav, the last of Meow, beep.mp3, beep.ogg, beep.wav, > wraps to Meow.
        assertEquals("Meow", r.soundFile, "wraps forward");
        click("🔍");
        type(box(5), "nothing");
        click("✕");
        click(">");
        assertEquals("Meow", r.soundFile, "no match leaves the sound");

        click("⚙ Voidgloom Helper");
        click("<");
        assertEquals("beep.wav", tse.config.voidgloom.reminderSound, "wraps back");
        // With an empty list, > keeps the current sound.
        tse.availableSounds = List.of();
        click(">");
        assertEquals("beep.wav", tse.config.voidgloom.reminderSound, "no sounds leaves the sound");
    }

    @Test void volumeBounds() throws Exception {
        Game.open();
        click("+ Category");
        click("+ Rule");
        ModConfig.SoundRule r = tse.config.categories.get(0).rules.get(0);
        // Steps are 10: the tenth - reaches 0 from 100 and the eleventh stays there; from 0 the
        // twentieth + reaches 200 and the twenty-first stays.
        for (int i = 0; i < 11; i++) click("-");
        assertEquals(0, r.volume);
        for (int i = 0; i < 21; i++) click("+");
        assertEquals(200, r.volume);
    }

    @Test void secondsField() throws Exception {
        Game.open();
        click("+ Category");
        click("+ Rule");
        ModConfig.SoundRule r = tse.config.categories.get(0).rules.get(0);
        type(box(4), "\b");
        assertEquals(5, r.delaySeconds, "no number keeps the old value");
        type(box(4), "12a3");
        assertEquals(123, r.delaySeconds, "non-digits are dropped");
        // Appended to 123 one digit at a time, seven nines give 1239999999, still below
        // 2147483647. The eighth would give 12399999999, which overflows int, so the value stays.
        type(box(4), "99999999");
        assertEquals(1239999999, r.delaySeconds, "the digit that overflows keeps the old value");
    }

    @Test void undoWithNoHistory() throws Exception {
        Game.open();
        assertFalse(tse.canUndo());
        ModConfig before = tse.config;
        click("↩ Undo");
        assertSame(before, tse.config);
        assertFalse(tse.undo());
    }

    @Test void configWrittenThenReadBack() throws Exception {
        Game.open();
        ModConfig.Category cat = new ModConfig.Category("Dungeon");
        ModConfig.SoundRule r = rule("Hyperion", true);
        r.keybind = "KEY_294";
        r.overlayScale = 2.5f;
        r.closeWarnColor = 0xFF123456;
        cat.rules.add(r);
        tse.config.categories.add(cat);
        tse.config.chatRules.add(new ModConfig.ChatRule());
        tse.config.voidgloom.overlayText = "&bsneak";
        tse.saveConfig();
        String written = Files.readString(tse.CONFIG_FILE.toPath());
        tse.config = new ModConfig();
        new tse().onInitializeClient();
        ModConfig.SoundRule read = tse.config.categories.get(0).rules.get(0);
        assertEquals("Hyperion", read.itemKeyword);
        assertEquals(2.5f, read.overlayScale);
        assertEquals(0xFF123456, read.closeWarnColor);
        assertEquals("&bsneak", tse.config.voidgloom.overlayText);
        tse.saveConfig();
        // Saving the reloaded config gives the same text, so the key code, scale and colour
        // survive load and save unchanged.
        assertEquals(written, Files.readString(tse.CONFIG_FILE.toPath()));
    }

    @Test void soundListScan() throws Exception {
        Game.open();
        for (File f : tse.SOUNDS_DIR.listFiles()) f.delete();
        tse.SOUNDS_DIR.delete();
        tse.refreshAvailableSounds();
        assertTrue(tse.SOUNDS_DIR.isDirectory(), "the folder is made");
        // Extensions match case-insensitively and only after a dot, so notes.txt and a file named
        // just wav are left out.
        for (String name : new String[] {"c.OGG", "b.WAV", "a.Mp3", "notes.txt", "wav"})
            Files.writeString(new File(tse.SOUNDS_DIR, name).toPath(), "");
        tse.refreshAvailableSounds();
        // Arrays.sort compares names case-sensitively; here a, b and c already differ in their
        // first letter.
        assertEquals(List.of("Meow", "a.Mp3", "b.WAV", "c.OGG"), tse.availableSounds);
    }

    private static long sinkSize() throws Exception { return Files.exists(SINK) ? Files.size(SINK) : 0; }

    /** Plays the file and waits for the sink; returns the sum of the sample magnitudes it got. */
    private static long played(String file, int volume) throws Exception {
        long start = sinkSize(), last = -1;
        tse.playSound(file, volume);
        // Polls every 150 ms, at most 40 times (about 6 s), until the sink has grown past its
        // start and then stopped growing between two polls.
        for (int i = 0; i < 40 && (sinkSize() == start || sinkSize() != last); i++) {
            last = sinkSize();
            Thread.sleep(150);
        }
        byte[] bytes = Files.readAllBytes(SINK);
        ShortBuffer samples = ByteBuffer.wrap(bytes, (int) start, bytes.length - (int) start)
            .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        long sum = 0;
        while (samples.hasRemaining()) sum += Math.abs(samples.get());
        return sum;
    }

    @Test void playSoundWritesAudio() throws Exception {
        Game.open();
        for (String file : new String[] {"beep.wav", "beep.ogg", "beep.mp3"}) {
            long quiet = played(file, 50);
            assertTrue(quiet > 0, file);
            // Gain is 20 log10(volume / 100): -6.02 dB at 50 and +6.02 dB at 200, a fourfold
            // amplitude ratio, so the louder play should sum to well over three times the quieter.
            assertTrue(played(file, 200) > quiet * 3, file + " is louder at 200 %");
            long before = sinkSize();
            tse.playSound(file, 0);
            Thread.sleep(500);
            // Volume 0 returns before opening any clip, so the sink must not grow.
            assertEquals(before, sinkSize(), file + " plays nothing at 0");
        }
    }

    @Test void hudTextCentredAndScaled() throws Exception {
        Game.open();
        List<float[]> drawn = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        Graphics2D g2 = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).createGraphics();
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(g2) {
            @Override public void text(Font font, String text, int x, int y, int color, boolean shadow) {
                texts.add(text);
                // Records the pose's x and y scale and the final draw position: the translation
                // plus the text's own offset.
                drawn.add(new float[] {pose().m00, pose().m11, pose().m20 + x, pose().m21 + y});
            }
        };
        tse.drawHudText(g, mc, "&aAB", -1, 30, 2f, 0xFFFFFFFF, 200);
        tse.drawHudText(g, mc, "AB", 15, 40, 1.5f, 0xFFFFFFFF, 200);
        assertEquals(List.of("\u00a7aAB", "AB"), texts);
        // "§aAB" is 12 wide unscaled and 24 at scale 2, so the left edge is 200 / 2 - 24 / 2 = 88;
        // y is used as given.
        assertArrayEquals(new float[] {2f, 2f, 100 - 12, 30}, drawn.get(0), "2 glyphs, 24 wide, centred on 100");
        assertArrayEquals(new float[] {1.5f, 1.5f, 15, 40}, drawn.get(1));
        assertEquals(1f, g.pose().m00, "the pose is restored");
    }
}
