// Stand-in for Minecraft's AnvilMenu: only the members that the mod calls.
package net.minecraft.world.inventory;

public class AnvilMenu {
    /** Every anvil use doubles the cost of the next, plus one. */
    public static int calculateIncreasedRepairCost(int cost) {
        return (int) Math.min((long) cost * 2L + 1L, Integer.MAX_VALUE);
    }
}
