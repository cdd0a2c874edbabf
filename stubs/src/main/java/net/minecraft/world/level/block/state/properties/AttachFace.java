// Stand-in for Minecraft's AttachFace: only the members that the mod calls.
package net.minecraft.world.level.block.state.properties;

public enum AttachFace implements net.minecraft.util.StringRepresentable {
    FLOOR, WALL, CEILING;

    @Override public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }

    @Override public String toString() { return getSerializedName(); }
}
