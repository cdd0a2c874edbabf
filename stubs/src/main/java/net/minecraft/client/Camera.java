// Stand-in for Minecraft's Camera: only the members that the mod calls.
package net.minecraft.client;

public class Camera {
}
