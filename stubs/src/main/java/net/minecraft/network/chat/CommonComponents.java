// Stand-in for Minecraft's CommonComponents: only the members that the mod calls.
package net.minecraft.network.chat;

/** Texts that many screens share. */
public class CommonComponents {
    public static final Component GUI_BACK = Component.translatable("gui.back");
}
