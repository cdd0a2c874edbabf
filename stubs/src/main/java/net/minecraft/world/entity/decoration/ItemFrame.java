// Stand-in for Minecraft's ItemFrame: only the members that the mod calls.
package net.minecraft.world.entity.decoration;

public class ItemFrame extends net.minecraft.world.entity.decoration.HangingEntity {
    public ItemFrame(net.minecraft.world.entity.EntityType<? extends ItemFrame> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
    /** Whether the item is fixed: it cannot be taken out or turned. */
    public boolean fixed;
    private net.minecraft.world.item.ItemStack item = net.minecraft.world.item.ItemStack.EMPTY;
    /** A frame hanging on the block face at this position, facing this way. */
    public ItemFrame(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.core.Direction facing) {
        this(net.minecraft.world.entity.EntityType.ITEM_FRAME, level);
        this.pos = pos.immutable();
        this.direction = facing;
        setPos(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        setYRot(facing.toYRot());
    }
    public net.minecraft.world.item.ItemStack getItem() { return item; }
    public void setItem(net.minecraft.world.item.ItemStack stack) { setItem(stack, true); }
    /**
     * The update flag is ignored and no sound plays; in the game, true also tells the blocks
     * around of the change.
     */
    public void setItem(net.minecraft.world.item.ItemStack stack, boolean update) { item = stack.copyWithCount(1); }
}
