// Stand-in for Minecraft's SimpleSoundInstance: only the members that the mod calls.
package net.minecraft.client.resources.sounds;

public class SimpleSoundInstance {
}
