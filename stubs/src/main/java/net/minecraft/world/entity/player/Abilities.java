// Stand-in for Minecraft's Abilities: what a player may do (fly, build at once, be hurt).
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;
    private float flyingSpeed = 0.05F;
    private float walkingSpeed = 0.1F;

    public float getFlyingSpeed() { return flyingSpeed; }
    public void setFlyingSpeed(float s) { this.flyingSpeed = s; }
    public float getWalkingSpeed() { return walkingSpeed; }
    public void setWalkingSpeed(float s) { this.walkingSpeed = s; }
}
