// Stand-in for the game client: the open screen, the font, the window and the sound manager.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.sounds.SoundManager;

public class Minecraft {
    private static Minecraft instance;
    public final Font font = new Font();
    public Screen screen;
    private final Window window;
    private final int guiWidth, guiHeight;
    private final SoundManager soundManager = new SoundManager();

    public Minecraft(Window window, int guiWidth, int guiHeight) {
        this.window = window;
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }
    public Window getWindow() { return window; }
    public SoundManager getSoundManager() { return soundManager; }

    /** As in the game: the new screen is current before its init() runs, so init() may hand on. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(this, guiWidth, guiHeight);
    }
}
