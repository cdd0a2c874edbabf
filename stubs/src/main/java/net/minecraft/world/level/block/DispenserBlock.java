// Stand-in for Minecraft's DispenserBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class DispenserBlock extends net.minecraft.world.level.block.Block {
    /** What dispensers do with each item. */
    private static final java.util.Map<net.minecraft.world.item.Item, net.minecraft.core.dispenser.DispenseItemBehavior> BEHAVIOURS = new java.util.HashMap<>();

    public static void registerBehavior(net.minecraft.world.level.ItemLike item, net.minecraft.core.dispenser.DispenseItemBehavior behavior) {
        BEHAVIOURS.put(item.asItem(), behavior);
    }

    public DispenserBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
