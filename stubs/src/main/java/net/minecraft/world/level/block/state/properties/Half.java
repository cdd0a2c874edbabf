// Stand-in for Minecraft's Half: only the members that the mod calls.
package net.minecraft.world.level.block.state.properties;

public enum Half implements net.minecraft.util.StringRepresentable {
    TOP, BOTTOM;

    @Override public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }

    @Override public String toString() { return getSerializedName(); }
}
