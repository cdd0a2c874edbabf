// Stand-in for Minecraft's WalkAnimationState: only the members that the mod calls.
package net.minecraft.world.entity;

/** How far and how fast the legs of a walking entity have swung. */
public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    /** Eases the speed toward {@code target} by {@code factor} and moves the legs on, {@code scale} times as fast. */
    public void update(float target, float factor, float scale) {
        speedOld = speed;
        speed += (Math.min(target, 1.0F) - speed) * factor;
        position += speed * scale;
    }

    public float speed() { return speed; }
    public float position() { return position; }
}
