// Stand-in for Minecraft's AdvancementProgress: only the members that the mod calls.
package net.minecraft.advancements;

public class AdvancementProgress {
}
