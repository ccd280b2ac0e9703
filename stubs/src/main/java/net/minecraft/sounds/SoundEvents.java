// Stand-in for the game's sound event registry: the one event the mod plays.
package net.minecraft.sounds;

public class SoundEvents {
    public static final SoundEvent CAT_AMBIENT = new SoundEvent("minecraft:entity.cat.ambient");
}
