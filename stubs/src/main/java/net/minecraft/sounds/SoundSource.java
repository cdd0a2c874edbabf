// Stand-in for Minecraft's SoundSource: only the members that the mod calls.
package net.minecraft.sounds;

public enum SoundSource {
    ;
}
