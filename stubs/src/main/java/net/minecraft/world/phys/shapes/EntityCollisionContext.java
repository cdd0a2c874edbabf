// Stand-in for Minecraft's EntityCollisionContext: only the members that the mod calls.
package net.minecraft.world.phys.shapes;

public class EntityCollisionContext {
}
