// Stand-in for Minecraft's WallSide: only the members that the mod calls.
package net.minecraft.world.level.block.state.properties;

public enum WallSide implements net.minecraft.util.StringRepresentable {
    NONE("none"), LOW("low"), TALL("tall");

    private final String name;

    WallSide(String name) {
        this.name = name;
    }

    /**
     * toString is not overridden here, so it gives NONE, LOW or TALL, not the lowercase names the
     * game gives.
     */
    @Override
    public String getSerializedName() {
        return name;
    }
}
