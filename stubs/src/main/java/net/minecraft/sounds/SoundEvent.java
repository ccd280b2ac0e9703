// Stand-in for the game's sound event: only its name.
package net.minecraft.sounds;

public record SoundEvent(String location) {}
