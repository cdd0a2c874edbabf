// Stand-in for Minecraft's RandomizableContainer: only the members that the mod calls.
package net.minecraft.world;

/** A container that is filled from a loot table the first time it is opened. */
public interface RandomizableContainer {
    /** The loot table still to fill it from, or null. */
    net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> getLootTable();
}
