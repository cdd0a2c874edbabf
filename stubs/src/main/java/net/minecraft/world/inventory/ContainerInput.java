// Stand-in for Minecraft's ContainerInput: only the members that the mod calls.
package net.minecraft.world.inventory;

public class ContainerInput {
}
