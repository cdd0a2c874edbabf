// Stand-in for Minecraft's CommonComponents: only the members that the mod calls.
package net.minecraft.network.chat;

public class CommonComponents {
}
