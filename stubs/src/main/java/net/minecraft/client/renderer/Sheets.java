// Stand-in for Minecraft's Sheets: only the members that the mod calls.
package net.minecraft.client.renderer;

public class Sheets {
}
