// Stand-in for Minecraft's EnchantmentTags: only the members that the mod calls.
package net.minecraft.tags;

public class EnchantmentTags {
}
