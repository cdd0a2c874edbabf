// Stand-in for Minecraft's SoundInstance: only the members that the mod calls.
package net.minecraft.client.resources.sounds;

public class SoundInstance {
}
