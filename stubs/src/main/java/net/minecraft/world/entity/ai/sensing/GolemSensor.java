// Stand-in for Minecraft's GolemSensor: only the members that the mod calls.
package net.minecraft.world.entity.ai.sensing;

public class GolemSensor {
}
