// Stand-in for Minecraft's BlockHitResult: only the members that the mod calls.
package net.minecraft.world.phys;

/**
 * Records a ray that hit a block face or missed. withDirection and withPosition return copies that
 * keep the miss and inside flags, as the game's do.
 */
public class BlockHitResult extends HitResult {
    private final net.minecraft.core.Direction direction;
    private final net.minecraft.core.BlockPos blockPos;
    private final boolean miss;
    private final boolean inside;

    public BlockHitResult(Vec3 location, net.minecraft.core.Direction direction, net.minecraft.core.BlockPos blockPos, boolean inside) {
        this(false, location, direction, blockPos, inside);
    }

    private BlockHitResult(boolean miss, Vec3 location, net.minecraft.core.Direction direction,
            net.minecraft.core.BlockPos blockPos, boolean inside) {
        super(location);
        this.miss = miss;
        this.direction = direction;
        this.blockPos = blockPos;
        this.inside = inside;
    }

    public static BlockHitResult miss(Vec3 location, net.minecraft.core.Direction direction, net.minecraft.core.BlockPos blockPos) {
        return new BlockHitResult(true, location, direction, blockPos, false);
    }

    public BlockHitResult withDirection(net.minecraft.core.Direction direction) {
        return new BlockHitResult(miss, location, direction, blockPos, inside);
    }

    public BlockHitResult withPosition(net.minecraft.core.BlockPos blockPos) {
        return new BlockHitResult(miss, location, direction, blockPos, inside);
    }

    public net.minecraft.core.BlockPos getBlockPos() { return blockPos; }

    public net.minecraft.core.Direction getDirection() { return direction; }

    public boolean isInside() { return inside; }

    @Override
    public Type getType() { return miss ? Type.MISS : Type.BLOCK; }
}
