// Stand-in for Minecraft's CameraType: only the members that the mod calls.
package net.minecraft.client;

public class CameraType {
}
