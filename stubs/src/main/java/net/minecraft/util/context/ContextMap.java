// Stand-in for Minecraft's ContextMap: only the members that the mod calls.
package net.minecraft.util.context;

public class ContextMap {
}
