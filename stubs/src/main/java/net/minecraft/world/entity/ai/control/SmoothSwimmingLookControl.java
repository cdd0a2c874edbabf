// Stand-in for Minecraft's SmoothSwimmingLookControl: only the members that the mod calls.
package net.minecraft.world.entity.ai.control;

public class SmoothSwimmingLookControl extends LookControl {
    public SmoothSwimmingLookControl(net.minecraft.world.entity.Mob mob, int maxYRotFromCenter) {
        // maxYRotFromCenter is ignored here, unlike Minecraft, which limits head turning by it.
        super(mob);
    }
}
