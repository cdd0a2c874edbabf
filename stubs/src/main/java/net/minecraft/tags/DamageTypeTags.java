// Stand-in for Minecraft's DamageTypeTags: only the members that the mod calls.
package net.minecraft.tags;

public class DamageTypeTags {
}
