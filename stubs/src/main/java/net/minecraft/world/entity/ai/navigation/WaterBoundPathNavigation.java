// Stand-in for Minecraft's WaterBoundPathNavigation: only the members that the mod calls.
package net.minecraft.world.entity.ai.navigation;

public class WaterBoundPathNavigation extends PathNavigation {
    public WaterBoundPathNavigation(net.minecraft.world.entity.Mob mob, net.minecraft.world.level.Level level) {
        // This walks exactly as the base stub does.
        super(mob, level);
    }
}
