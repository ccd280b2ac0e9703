/*
 * Opening this screen returns straight to the parent: init and onClose both set the parent screen,
 * and isTseDragging always reports false.
 */
package com.example;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class HudSettingsScreen extends Screen {
    private final Screen parent;

    public HudSettingsScreen(Screen parent) {
        super(Component.literal("HUD Settings"));
        this.parent = parent;
    }

    public boolean isTseDragging() { return false; }

    @Override
    protected void init() {
        minecraft.setScreen(parent);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
