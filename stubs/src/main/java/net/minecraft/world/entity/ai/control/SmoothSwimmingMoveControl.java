// Stand-in for Minecraft's SmoothSwimmingMoveControl: only the members that the mod calls.
package net.minecraft.world.entity.ai.control;

public class SmoothSwimmingMoveControl extends MoveControl {
    public SmoothSwimmingMoveControl(net.minecraft.world.entity.Mob mob, int maxTurnX, int maxTurnY, float inWaterSpeed,
                                     float outsideWaterSpeed, boolean applyGravity) {
        // These arguments are ignored here, unlike Minecraft, which steers and speeds the swimming
        // mob by them.
        super(mob);
    }
}
