// Stand-in for Minecraft's StringRepresentable: only the members that the mod calls.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
