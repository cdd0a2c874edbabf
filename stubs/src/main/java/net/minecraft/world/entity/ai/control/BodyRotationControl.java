// Stand-in for Minecraft's BodyRotationControl: only the members that the mod calls.
package net.minecraft.world.entity.ai.control;

/** Turns the body after the head; the stand-in has no rendering, so it does nothing. */
public class BodyRotationControl {
    protected final net.minecraft.world.entity.Mob mob;

    public BodyRotationControl(net.minecraft.world.entity.Mob mob) {
        this.mob = mob;
    }

    public void clientTick() { }
}
