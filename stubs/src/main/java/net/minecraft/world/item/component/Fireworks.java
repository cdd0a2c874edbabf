// Stand-in for Minecraft's Fireworks: only the members that the mod calls.
package net.minecraft.world.item.component;

/** A firework rocket: its flight duration and its explosions. */
public record Fireworks(int flightDuration, java.util.List<FireworkExplosion> explosions) {
}
