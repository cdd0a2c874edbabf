// Stand-in for Minecraft's RandomStrollGoal: only the members that the mod calls.
package net.minecraft.world.entity.ai.goal;

public class RandomStrollGoal {
}
