// Stand-in for Minecraft's AdvancementHolder: only the members that the mod calls.
package net.minecraft.advancements;

public class AdvancementHolder {
}
