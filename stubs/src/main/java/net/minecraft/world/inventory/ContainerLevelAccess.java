// Stand-in for Minecraft's ContainerLevelAccess: only the members that the mod calls.
package net.minecraft.world.inventory;

public class ContainerLevelAccess {
}
