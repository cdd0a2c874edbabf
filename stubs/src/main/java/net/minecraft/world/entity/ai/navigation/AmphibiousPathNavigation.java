// Stand-in for Minecraft's AmphibiousPathNavigation: only the members that the mod calls.
package net.minecraft.world.entity.ai.navigation;

public class AmphibiousPathNavigation extends PathNavigation {
    /**
     * This walks exactly as the base stub does, with no water or land pathing.
     */
    public AmphibiousPathNavigation(net.minecraft.world.entity.Mob mob, net.minecraft.world.level.Level level) {
        super(mob, level);
    }
}
