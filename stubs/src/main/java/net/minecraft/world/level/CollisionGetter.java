// Stand-in for Minecraft's CollisionGetter: only the members that the mod calls.
package net.minecraft.world.level;

public interface CollisionGetter {
}
