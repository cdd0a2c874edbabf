// Stand-in for Minecraft's Vec2: only the members that the mod calls.
package net.minecraft.world.phys;

public class Vec2 {
}
