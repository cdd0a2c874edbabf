// Stand-in for Minecraft's LightLayer: only the members that the mod calls.
package net.minecraft.world.level;

public enum LightLayer {
    SKY, BLOCK
}
