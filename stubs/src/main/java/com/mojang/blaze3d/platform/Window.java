// Stand-in for the game's window: the GLFW handle and the GUI scale.
package com.mojang.blaze3d.platform;

public class Window {
    private final long handle;
    private final double guiScale;

    public Window(long handle, double guiScale) {
        this.handle = handle;
        this.guiScale = guiScale;
    }

    public long handle() { return handle; }
    public double getGuiScale() { return guiScale; }
}
