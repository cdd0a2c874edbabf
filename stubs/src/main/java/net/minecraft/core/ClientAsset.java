// Stand-in for Minecraft's ClientAsset: only the members that the mod calls.
package net.minecraft.core;

public class ClientAsset {
}
