// Stand-in for Minecraft's Feature: only the members that the mod calls.
package net.minecraft.world.level.levelgen.feature;

public class Feature<T> {
}
