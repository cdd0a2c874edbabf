// Stand-in for Minecraft's MoveControl: only the members that the mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** Where a mob wants to go and how fast; the stand-in keeps the wish, the navigation does the moving. */
public class MoveControl {
    protected final Mob mob;
    protected double wantedX, wantedY, wantedZ;
    protected double speedModifier;
    private boolean wanted;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public boolean hasWanted() { return wanted; }
    public double getSpeedModifier() { return speedModifier; }
    public double getWantedX() { return wantedX; }
    public double getWantedY() { return wantedY; }
    public double getWantedZ() { return wantedZ; }

    public void setWantedPosition(double x, double y, double z, double speed) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speed;
        this.wanted = true;
    }

    /**
     * Does nothing here, unlike Minecraft, which makes the mob strafe on its next tick.
     */
    public void strafe(double forward, double right) { }

    public void tick() {
        wanted = false;
    }
}
