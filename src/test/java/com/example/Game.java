package com.example;

import java.awt.Graphics2D;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import example.Main;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

/**
 * The game as the example runs it, started once: the window, the client entrypoint and Mod Menu's
 * factory. Each test starts from no config file, the test sounds in the sounds folder, and the
 * main screen open over the mod list.
 */
final class Game {
    static Minecraft mc;
    static Screen mods;
    private static Robot robot;

    static SoundConfigScreen open() throws Exception {
        tse.CONFIG_FILE.delete();
        tse.SOUNDS_DIR.mkdirs();
        for (File f : tse.SOUNDS_DIR.listFiles()) f.delete();
        for (String name : new String[] {"beep.wav", "beep.ogg", "beep.mp3"})
            Files.copy(Game.class.getResourceAsStream("/sounds/" + name), new File(tse.SOUNDS_DIR, name).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        if (mc == null) {
            mc = Main.start();
            robot = new Robot();
        } else {
            while (tse.undo()) { }
            tse.config = new ModConfig();
            new tse().onInitializeClient();
        }
        mods = Main.openModConfig(mc);
        return (SoundConfigScreen) mc.screen;
    }

    /** The strings the open screen draws. */
    static List<String> drawn() {
        List<String> out = new ArrayList<>();
        Graphics2D g = new BufferedImage(Main.WIDTH, Main.HEIGHT, BufferedImage.TYPE_INT_RGB).createGraphics();
        mc.screen.extractRenderState(new GuiGraphicsExtractor(g) {
            @Override public void text(Font font, String text, int x, int y, int color, boolean shadow) { out.add(text); }
        }, 0, 0, 0f);
        return out;
    }

    static List<String> labels() {
        List<String> out = new ArrayList<>();
        for (AbstractWidget w : mc.screen.children()) out.add(w.getMessage().getString());
        return out;
    }

    static AbstractWidget widget(String label, int nth) {
        for (AbstractWidget w : mc.screen.children())
            if (w.getMessage().getString().equals(label) && nth-- == 0) return w;
        throw new AssertionError("no widget " + label + " in " + labels());
    }

    static void click(String label) { click(label, 0); }
    static void click(String label, int nth) { click(widget(label, nth)); }

    static void click(AbstractWidget w) {
        mc.screen.mouseClicked(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, 0);
    }

    static EditBox box(int nth) {
        for (AbstractWidget w : mc.screen.children())
            if (w instanceof EditBox box && nth-- == 0) return box;
        throw new AssertionError("no edit box " + nth);
    }

    /** Clicks the box, then types: each character, or \b for Backspace. */
    static void type(EditBox box, String text) {
        click(box);
        for (char c : text.toCharArray()) {
            if (c == '\b') mc.screen.keyPressed(GLFW.GLFW_KEY_BACKSPACE);
            else mc.screen.charTyped(c);
        }
    }

    /** Runs the game loop for about this long. */
    static void run(long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) Main.step(mc);
    }

    /** Moves the real pointer to a GUI position over the window. */
    static void pointTo(int guiX, int guiY) {
        int[] wx = new int[1], wy = new int[1];
        GLFW.glfwGetWindowPos(mc.getWindow().handle(), wx, wy);
        robot.mouseMove(wx[0] + guiX * Main.GUI_SCALE, wy[0] + guiY * Main.GUI_SCALE);
        run(150);
    }

    /** Presses and releases a key or mouse buttons (an InputEvent mask) with the real input. */
    static void press(int keyCode, int buttons) {
        if (buttons != 0) robot.mousePress(buttons); else robot.keyPress(keyCode);
        run(200);
        if (buttons != 0) robot.mouseRelease(buttons); else robot.keyRelease(keyCode);
        run(200);
    }

    /** Turns the real wheel: notches as java.awt.Robot counts them, negative is up. */
    static void wheel(int notches) {
        robot.mouseWheel(notches);
        run(200);
    }

    /** Drags with the real left button from one GUI position to another. */
    static void drag(int fromX, int fromY, int toX, int toY) {
        pointTo(fromX, fromY);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        run(200);
        pointTo(toX, toY);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        run(200);
    }
}
