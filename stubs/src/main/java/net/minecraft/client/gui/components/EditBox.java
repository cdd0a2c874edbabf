// Stand-in for Minecraft's EditBox: only the members that the mod calls.
package net.minecraft.client.gui.components;

public class EditBox {
}
