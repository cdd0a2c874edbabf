// Stand-in for Minecraft's DripstoneThickness: only the members that the mod calls.
package net.minecraft.world.level.block.state.properties;

public enum DripstoneThickness implements net.minecraft.util.StringRepresentable {
    TIP_MERGE, TIP, FRUSTUM, MIDDLE, BASE;

    @Override public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }

    @Override public String toString() { return getSerializedName(); }
}
