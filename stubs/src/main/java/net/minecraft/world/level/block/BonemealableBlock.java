// Stand-in for Minecraft's BonemealableBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public interface BonemealableBlock {
}
