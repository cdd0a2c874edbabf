// Stand-in for Minecraft's LootTable: only the members that the mod calls.
package net.minecraft.world.level.storage.loot;

public class LootTable {
    /** The table that drops nothing. */
    public static final LootTable EMPTY = new LootTable();
}
