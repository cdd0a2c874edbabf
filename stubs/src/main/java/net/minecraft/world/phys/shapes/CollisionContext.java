// Stand-in for Minecraft's CollisionContext: only the members that the mod calls.
package net.minecraft.world.phys.shapes;

public class CollisionContext {
}
