// Stand-in for Minecraft's Containers: only the members that the mod calls.
package net.minecraft.world;

public class Containers {
    private Containers() {
    }

    /** Drops the stack as an item in the world at this point. */
    public static void dropItemStack(net.minecraft.world.level.Level level, double x, double y, double z,
            net.minecraft.world.item.ItemStack stack) {
        if (stack.isEmpty()) return;
        // Here one entity is dropped exactly at the point; Minecraft's version offsets it
        // randomly, gives it motion and splits the stack into smaller drops.
        level.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(level, x, y, z, stack.copy()));
        stack.setCount(0);
    }

    /** Drops everything in the container at the middle of this block. */
    public static void dropContents(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, container.getItem(i));
        }
    }

    /** Tells the neighbours of a removed container block; the stand-in has no comparators to tell. */
    public static void updateNeighboursAfterDestroy(net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
    }
}
