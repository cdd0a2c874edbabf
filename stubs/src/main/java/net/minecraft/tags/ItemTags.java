// Stand-in for Minecraft's ItemTags: only the members that the mod calls.
package net.minecraft.tags;

public class ItemTags {
}
