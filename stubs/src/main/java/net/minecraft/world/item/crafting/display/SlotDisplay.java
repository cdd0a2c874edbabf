// Stand-in for Minecraft's SlotDisplay: only the members that the mod calls.
package net.minecraft.world.item.crafting.display;

/** What one slot of a recipe view shows. */
public interface SlotDisplay {
    /** The stacks it shows, looked up in the context. */
    java.util.List<net.minecraft.world.item.ItemStack> resolveForStacks(net.minecraft.util.context.ContextMap context);
}
