// Stand-in for Minecraft's DispenseItemBehavior: only the members that the mod calls.
package net.minecraft.core.dispenser;

/** What a dispenser does with an item it dispenses. */
public interface DispenseItemBehavior {
}
