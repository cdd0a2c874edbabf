// Stand-in for Minecraft's LootTable: only the members that the mod calls.
package net.minecraft.world.level.storage.loot;

public class LootTable {
    /** The table that drops nothing. */
    public static final LootTable EMPTY = new LootTable();

    /** The stand-in has no loot pools: a roll gives nothing. */
    public java.util.List<net.minecraft.world.item.ItemStack> getRandomItems(LootParams params) {
        return new java.util.ArrayList<>();
    }
}
