// Stand-in for Minecraft's DispenserBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class DispenserBlock extends net.minecraft.world.level.block.Block {
}
