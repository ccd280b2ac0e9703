/*
 * Holds everything the mod saves as public fields in one tree: categories of sound rules, chat
 * rules and one Voidgloom settings block. tse writes the tree to config/tse.json with Gson and
 * serialises it again for each undo snapshot. undo() and loadConfig() replace tse.config with a
 * freshly parsed tree, so rule or category objects fetched earlier then belong to the old copy,
 * and edits to them are lost.
 */
package com.example;

import java.util.ArrayList;
import java.util.List;

/**
 * Everything the screens edit, saved by tse.saveConfig() as config/tse.json. Colours are ARGB. An
 * X of -1 means the element is centred on the screen.
 */
public class ModConfig {
    public List<Category> categories = new ArrayList<>();
    public List<ChatRule> chatRules  = new ArrayList<>();
    public VoidgloomSettings voidgloom = new VoidgloomSettings();

    /**
     * Category and SoundRule have no no-argument constructor, so Gson builds them without running
     * these initializers, and a key missing from the JSON leaves null, false or 0. ChatRule and
     * VoidgloomSettings keep their defaults instead.
     */
    public static class Category {
        public String name;
        public boolean pinned    = false;
        public boolean collapsed = false;
        public List<SoundRule> rules = new ArrayList<>();

        public Category(String name) { this.name = name; }
    }

    public static class SoundRule {
        public String itemKeyword;
        public String locationKeyword;
        public int delaySeconds;
        public boolean enabled;
        /** LEFT_CLICK, RIGHT_CLICK, MIDDLE_CLICK or "KEY_" plus a GLFW key code. */
        public String keybind   = "RIGHT_CLICK";
        public boolean sneakOnly = false;
        public boolean pinned    = false;
        /**
         * "Meow" is the one name tse.playSound maps to the game's cat sound rather than to a file
         * in SOUNDS_DIR.
         */
        public String soundFile = "Meow";
        /**
         * Percent from 0 to 200, as tse.playSound takes it: 0 is silent and 100 is unity gain.
         */
        public int volume       = 100;

        // Trigger overlay, shown when the sound plays.
        public boolean overlayEnabled = true;
        public String overlayText     = "&aTriggered!";
        public boolean overlayRainbow = false;
        /**
         * Scales the text about its top-left corner, as drawHudText applies it.
         */
        public float overlayScale     = 1.0f;
        public int overlayDurationMs  = 2000;
        public int overlayX           = -1;
        public int overlayY           = 60;
        public int overlayColor       = 0xFFFFFFFF;

        // Close warning, shown closeWarnSecondsBeforeEnd seconds before the sound plays.
        public boolean closeWarnEnabled      = false;
        public String closeWarnText          = "&cAlmost ready!";
        public boolean closeWarnRainbow      = false;
        public boolean closeWarnBlink        = false;
        public float closeWarnScale          = 1.0f;
        public int closeWarnSecondsBeforeEnd = 3;
        public int closeWarnX                = -1;
        public int closeWarnY                = 90;
        public int closeWarnColor            = 0xFFFF5555;

        public SoundRule(String itemKeyword, String locationKeyword, int delaySeconds, boolean enabled) {
            this.itemKeyword     = itemKeyword;
            this.locationKeyword = locationKeyword;
            this.delaySeconds    = delaySeconds;
            this.enabled         = enabled;
        }
    }

    public static class ChatRule {
        public String messageKeyword = "";
        public String soundFile      = "Meow";
        public int volume            = 100;
        public boolean enabled       = true;
        public boolean pinned        = false;
        public boolean exactMatch    = false;
        public boolean systemOnly    = false;
    }

    public static class VoidgloomSettings {
        public boolean enabled        = false;
        public String reminderSound   = "Meow";
        public int reminderVolume     = 100;
        public boolean overlayEnabled = true;
        public String overlayText     = "&c&lSNEAK!";
        public boolean overlayRainbow = false;
        public boolean overlayBlink   = false;
        public float overlayScale     = 2.0f;
        public int overlayX           = -1;
        public int overlayY           = 60;
        public int overlayColor       = 0xFFFF5555;
    }
}
