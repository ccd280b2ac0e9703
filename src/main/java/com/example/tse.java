package com.example;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;

import org.lwjgl.stb.STBVorbis;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * The mod's main class: the config, its undo history, the sound list and sound playback. Paths are
 * relative to the game directory, which is the working directory.
 */
public class tse implements ClientModInitializer {
    public static final File CONFIG_FILE = new File("config/tse.json");
    public static final File SOUNDS_DIR  = new File("config/tse/sounds");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public static ModConfig config = new ModConfig();
    /** "Meow" first, then the sound files in SOUNDS_DIR in name order. */
    public static List<String> availableSounds = new ArrayList<>();
    /** Snapshots of the whole config as JSON, newest first. */
    private static final Deque<String> undoHistory = new ArrayDeque<>();

    @Override
    public void onInitializeClient() {
        loadConfig();
        refreshAvailableSounds();
    }

    /** Keeps the defaults when the file is missing or can't be read. */
    static void loadConfig() {
        if (!CONFIG_FILE.exists()) return;
        try (Reader r = Files.newBufferedReader(CONFIG_FILE.toPath())) { config = GSON.fromJson(r, ModConfig.class); }
        catch (Exception e) { e.printStackTrace(); }
    }

    public static void saveConfig() {
        CONFIG_FILE.getParentFile().mkdirs();
        try (Writer w = Files.newBufferedWriter(CONFIG_FILE.toPath())) { GSON.toJson(config, w); }
        catch (IOException e) { e.printStackTrace(); }
    }

    public static void pushUndo() { undoHistory.push(GSON.toJson(config)); }

    /** Restores the config as it was at the last pushUndo(); false when there is none. */
    public static boolean undo() {
        if (undoHistory.isEmpty()) return false;
        config = GSON.fromJson(undoHistory.pop(), ModConfig.class);
        return true;
    }

    public static boolean canUndo() { return !undoHistory.isEmpty(); }

    public static void refreshAvailableSounds() {
        SOUNDS_DIR.mkdirs();
        List<String> sounds = new ArrayList<>();
        sounds.add("Meow");
        String[] files = SOUNDS_DIR.list((dir, name) -> name.toLowerCase().matches(".*\\.(ogg|wav|mp3)"));
        if (files != null) {
            Arrays.sort(files);
            sounds.addAll(Arrays.asList(files));
        }
        availableSounds = sounds;
    }

    /**
     * Plays "Meow" (or null) as the game's cat sound, any other name as a file in SOUNDS_DIR. Volume
     * is 0 to 200 %: 0 plays nothing, 200 is the clip's highest gain (+6.02 dB).
     */
    public static void playSound(String soundFile, int volume) {
        if (volume <= 0) return;
        if (soundFile == null || soundFile.equals("Meow")) {
            Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.CAT_AMBIENT, 1.0f, volume / 100f));
            return;
        }
        try {
            File file = new File(SOUNDS_DIR, soundFile);
            String low = soundFile.toLowerCase();
            AudioInputStream in = low.endsWith(".ogg") ? decodeOgg(file) : AudioSystem.getAudioInputStream(file);
            if (low.endsWith(".mp3")) {
                AudioFormat mp3 = in.getFormat();
                in = AudioSystem.getAudioInputStream(
                    new AudioFormat(mp3.getSampleRate(), 16, mp3.getChannels(), true, false), in);
            }
            byte[] data = in.readAllBytes();
            Clip clip = AudioSystem.getClip();
            clip.open(in.getFormat(), data, 0, data.length);
            FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
            float db = (float) (20 * Math.log10(volume / 100.0));
            gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), db)));
            clip.addLineListener(e -> { if (e.getType() == LineEvent.Type.STOP) clip.close(); });
            clip.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static AudioInputStream decodeOgg(File file) throws IOException {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer channels = stack.mallocInt(1), rate = stack.mallocInt(1);
            ShortBuffer pcm = STBVorbis.stb_vorbis_decode_filename(file.getPath(), channels, rate);
            if (pcm == null) throw new IOException("Cannot decode " + file);
            byte[] data = new byte[pcm.remaining() * 2];
            ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm);
            MemoryUtil.memFree(pcm);
            AudioFormat format = new AudioFormat(rate.get(0), 16, channels.get(0), true, false);
            return new AudioInputStream(new ByteArrayInputStream(data), format, data.length / format.getFrameSize());
        }
    }

    /**
     * Draws text with & colour codes, with shadow, scaled by scale from its top left corner. An x
     * below 0 centres it on screenWidth, the way the settings screens place their hit boxes.
     */
    public static void drawHudText(GuiGraphicsExtractor g, Minecraft mc, String text, int x, int y,
                                   float scale, int color, int screenWidth) {
        String converted = text.replace('&', '\u00a7');
        int left = x < 0 ? screenWidth / 2 - (int) (mc.font.width(converted) * scale) / 2 : x;
        g.pose().pushMatrix();
        g.pose().translate(left, y);
        g.pose().scale(scale, scale);
        g.text(mc.font, converted, 0, 0, color, true);
        g.pose().popMatrix();
    }
}
