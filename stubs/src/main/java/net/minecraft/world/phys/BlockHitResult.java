// Stand-in for Minecraft's BlockHitResult: only the members that the mod calls.
package net.minecraft.world.phys;

public class BlockHitResult {
}
