// Stand-in for the game's sound manager: it has no sound engine and prints what it would play.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {
    public void play(SimpleSoundInstance sound) {
        System.out.printf("[sound] %s volume %.2f pitch %.2f%n",
            sound.event().location(), sound.volume(), sound.pitch());
    }
}
