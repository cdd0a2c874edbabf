// Stand-in for Minecraft's Music: only the members that the mod calls.
package net.minecraft.sounds;

public class Music {
}
