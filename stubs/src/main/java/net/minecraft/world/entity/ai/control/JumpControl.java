// Stand-in for Minecraft's JumpControl: only the members that the mod calls.
package net.minecraft.world.entity.ai.control;

/** Makes a mob jump on its next tick; the stand-in has no physics, so it only notes the wish. */
public class JumpControl {
    protected final net.minecraft.world.entity.Mob mob;
    protected boolean jump;

    public JumpControl(net.minecraft.world.entity.Mob mob) {
        this.mob = mob;
    }

    public void jump() { this.jump = true; }

    /**
     * Clears the wish without passing it to mob.setJumping, as Minecraft does first.
     */
    public void tick() { this.jump = false; }
}
