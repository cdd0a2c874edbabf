// Stand-in for Minecraft's InteractionResult: only the members that the mod calls.
package net.minecraft.world;

public class InteractionResult {
}
