// Stand-in for Minecraft's EntityBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public interface EntityBlock {
}
