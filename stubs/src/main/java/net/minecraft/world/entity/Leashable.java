// Stand-in for Minecraft's Leashable: only the members that the mod calls.
package net.minecraft.world.entity;

public interface Leashable {
}
