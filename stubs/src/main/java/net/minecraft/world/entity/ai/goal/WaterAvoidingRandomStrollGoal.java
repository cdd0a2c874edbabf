// Stand-in for Minecraft's WaterAvoidingRandomStrollGoal: only the members that the mod calls.
package net.minecraft.world.entity.ai.goal;

/** A walking goal; the stand-in has no pathfinding, so it never starts. */
public class WaterAvoidingRandomStrollGoal extends RandomStrollGoal {

    public WaterAvoidingRandomStrollGoal(net.minecraft.world.entity.PathfinderMob mob, double speedModifier) {
        super(mob, speedModifier);
    }

    /**
     * probability is dropped in this stub. Minecraft keeps it for choosing where to stroll.
     */
    public WaterAvoidingRandomStrollGoal(net.minecraft.world.entity.PathfinderMob mob, double speedModifier, float probability) {
        super(mob, speedModifier);
    }

}
