// Stand-in for Minecraft's Stat: only the members that the mod calls.
package net.minecraft.stats;

public class Stat<T> {
}
