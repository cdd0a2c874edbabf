// Stand-in for Minecraft's SpawnPlacementTypes: only the members that the mod calls.
package net.minecraft.world.entity;

public class SpawnPlacementTypes {
}
