// Stand-in for Minecraft's BlockItem: only the members that the mod calls.
package net.minecraft.world.item;

public class BlockItem extends Item {
    private final net.minecraft.world.level.block.Block block;

    public BlockItem(net.minecraft.world.level.block.Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        block.setItem(this);
    }

    public net.minecraft.world.level.block.Block getBlock() { return block; }

    @Override
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        return place(new net.minecraft.world.item.context.BlockPlaceContext(context));
    }

    /** Places the block as a player would: the state for the spot, then setPlacedBy, then one item used. */
    public net.minecraft.world.InteractionResult place(net.minecraft.world.item.context.BlockPlaceContext context) {
        if (!context.canPlace()) return net.minecraft.world.InteractionResult.FAIL;
        net.minecraft.world.level.block.state.BlockState state = getPlacementState(context);
        if (state == null) return net.minecraft.world.InteractionResult.FAIL;
        net.minecraft.core.BlockPos pos = context.getClickedPos();
        net.minecraft.world.level.Level level = context.getLevel();
        if (!level.setBlock(pos, state, net.minecraft.world.level.block.Block.UPDATE_ALL_IMMEDIATE)) {
            return net.minecraft.world.InteractionResult.FAIL;
        }
        ItemStack stack = context.getItemInHand();
        net.minecraft.world.level.block.state.BlockState placed = level.getBlockState(pos);
        placed.getBlock().setPlacedBy(level, pos, placed, context.getPlayer(), stack);
        // Unlike Minecraft, no place sound or game event comes from this stub, and no block-entity
        // data is copied from the stack.
        stack.consume(1, context.getPlayer());
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    protected net.minecraft.world.level.block.state.BlockState getPlacementState(net.minecraft.world.item.context.BlockPlaceContext context) {
        net.minecraft.world.level.block.state.BlockState state = block.getStateForPlacement(context);
        return state != null && canPlace(context, state) ? state : null;
    }

    protected boolean canPlace(net.minecraft.world.item.context.BlockPlaceContext context,
            net.minecraft.world.level.block.state.BlockState state) {
        // Minecraft also requires the spot to be free of entities in the way; this stub checks
        // only that the state can survive.
        return state.canSurvive(context.getLevel(), context.getClickedPos());
    }

    @Override
    public String getDescriptionId() {
        return block.getDescriptionId();
    }
}
