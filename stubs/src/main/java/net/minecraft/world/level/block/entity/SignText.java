// Stand-in for Minecraft's SignText: only the members that the mod calls.
package net.minecraft.world.level.block.entity;

public class SignText {
}
