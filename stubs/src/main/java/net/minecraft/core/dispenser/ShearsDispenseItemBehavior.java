// Stand-in for Minecraft's ShearsDispenseItemBehavior: only the members that the mod calls.
package net.minecraft.core.dispenser;

/**
 * Empty here; Minecraft's shears sheep and more.
 */
public class ShearsDispenseItemBehavior implements DispenseItemBehavior {
}
