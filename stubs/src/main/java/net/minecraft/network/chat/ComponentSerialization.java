// Stand-in for Minecraft's ComponentSerialization: only the members that the mod calls.
package net.minecraft.network.chat;

public class ComponentSerialization {
}
