// Stand-in for Minecraft's DoorHingeSide: only the members that the mod calls.
package net.minecraft.world.level.block.state.properties;

/** Which side of a door its hinge is on. */
public enum DoorHingeSide implements net.minecraft.util.StringRepresentable {
    LEFT, RIGHT;

    /**
     * toString is not overridden here, so it gives LEFT or RIGHT, not left or right as in the
     * game.
     */
    @Override
    public String getSerializedName() { return this == LEFT ? "left" : "right"; }
}
