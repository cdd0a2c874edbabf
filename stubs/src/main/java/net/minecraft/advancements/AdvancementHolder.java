// Stand-in for Minecraft's AdvancementHolder: only the members that the mod calls.
package net.minecraft.advancements;

/** An advancement with its id and the names of its criteria. */
public record AdvancementHolder(net.minecraft.resources.Identifier id, java.util.List<String> criteria) {
}
