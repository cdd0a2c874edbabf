// Stand-in for Minecraft's HopperBlockEntity: only the members that the mod calls.
package net.minecraft.world.level.block.entity;

public class HopperBlockEntity extends net.minecraft.world.level.block.entity.BaseContainerBlockEntity {
    public HopperBlockEntity(BlockEntityType<?> type, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        super(type, pos, state);
    }
    /**
     * Puts the stack into the container, as a hopper would: into matching stacks first, then into empty
     * slots. What does not fit comes back.
     */
    public static net.minecraft.world.item.ItemStack addItem(net.minecraft.world.Container source,
            net.minecraft.world.Container destination, net.minecraft.world.item.ItemStack stack, net.minecraft.core.Direction face) {
        net.minecraft.world.item.ItemStack rest = stack;
        for (int pass = 0; pass < 2 && !rest.isEmpty(); pass++) {
            for (int i = 0; i < destination.getContainerSize() && !rest.isEmpty(); i++) {
                net.minecraft.world.item.ItemStack in = destination.getItem(i);
                if (!destination.canPlaceItem(i, rest)) continue;
                if (pass == 0 && !in.isEmpty() && net.minecraft.world.item.ItemStack.isSameItemSameComponents(in, rest)) {
                    int n = Math.min(rest.getCount(), destination.getMaxStackSize(in) - in.getCount());
                    if (n > 0) {
                        in.grow(n);
                        rest.shrink(n);
                        destination.setChanged();
                    }
                } else if (pass == 1 && in.isEmpty()) {
                    int n = Math.min(rest.getCount(), destination.getMaxStackSize(rest));
                    destination.setItem(i, rest.split(n));
                }
            }
        }
        return rest;
    }
}
