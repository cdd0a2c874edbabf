// Stand-in for Minecraft's RailShape: only the members that the mod calls.
package net.minecraft.world.level.block.state.properties;

/** How a rail lies: straight along an axis, sloped, or curved between two sides. */
public enum RailShape implements net.minecraft.util.StringRepresentable {
    NORTH_SOUTH("north_south"), EAST_WEST("east_west"),
    ASCENDING_EAST("ascending_east"), ASCENDING_WEST("ascending_west"), ASCENDING_NORTH("ascending_north"), ASCENDING_SOUTH("ascending_south"),
    SOUTH_EAST("south_east"), SOUTH_WEST("south_west"), NORTH_WEST("north_west"), NORTH_EAST("north_east");

    private final String name;

    RailShape(String name) { this.name = name; }

    /**
     * toString is not overridden here, so it gives NORTH_SOUTH rather than the game's north_south.
     */
    public boolean isSlope() { return name.startsWith("ascending"); }

    @Override public String getSerializedName() { return name; }
}
