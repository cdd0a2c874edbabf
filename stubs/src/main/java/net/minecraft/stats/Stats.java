// Stand-in for Minecraft's Stats: only the members that the mod calls.
package net.minecraft.stats;

public class Stats {
}
