// Stand-in for Minecraft's DamageSources: only the members that the mod calls.
package net.minecraft.world.damagesource;

public class DamageSources {
}
