package nl.qualero.guhs.feature.kaaskas;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Een stuk sorteerband: horizontaal, makkelijk naast elkaar te leggen. Wat
 * erop ligt rijdt mee in de richting van de band. Aan het EIND worden items
 * naar het midden getrokken, zodat de sorteerder ze daar kan oppakken.
 */
public class SorteerbandBlock extends HorizontalDirectionalBlock {

    public static final MapCodec<SorteerbandBlock> CODEC = simpleCodec(SorteerbandBlock::new);
    /**
     * A slab 4 of 16 high, so items on top rest at about y + 0.25.
     */
    private static final VoxelShape VORM = Block.box(0, 0, 0, 16, 4, 16);

    public SorteerbandBlock(BlockBehaviour.Properties p) {
        super(p);
        // The default faces north. Placement turns the band to the player's horizontal direction.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
            CollisionContext context) {
        return VORM;
    }

    /** De band eindigt hier: het volgende stuk in de richting van de band is geen band. */
    public static boolean isEind(BlockGetter level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        if (!(s.getBlock() instanceof SorteerbandBlock)) {
            return false;
        }
        // Only the piece straight ahead in FACING counts. A band there facing a different way
        // still makes this piece not an end.
        return !(level.getBlockState(pos.relative(s.getValue(FACING))).getBlock()
                instanceof SorteerbandBlock);
    }

    @Override
    protected void entityInside(BlockState state, Level level,
            BlockPos pos, Entity entity,
            InsideBlockEffectApplier effectApplier, boolean isPrecise) {
        // Alleen wat op de band ligt rijdt mee.
        if (entity.getY() < pos.getY() + 0.2
                || entity.getY() > pos.getY() + 0.6) {
            return;
        }
        Direction richting = state.getValue(FACING);
        // Only items are held at the end. Other entities keep the normal push below and ride off
        // the edge.
        if (isEind(level, pos) && entity instanceof ItemEntity) {
            // Aan het eind naar het midden trekken, niet over de rand.
            Vec3 midden = Vec3.atCenterOf(pos);
            // Each tick closes 0.2 of the remaining distance. For example, 0.5 off center gives a
            // speed of 0.1, then 0.08, and so on, so the item settles without overshooting.
            entity.setDeltaMovement((midden.x - entity.getX()) * 0.2,
                    entity.getDeltaMovement().y,
                    (midden.z - entity.getZ()) * 0.2);
            return;
        }
        // Langs de band: met de richting mee, dwars erop naar het midden.
        double v = KaaskasGetallen.BAND_SNELHEID;
        Vec3 d = entity.getDeltaMovement();
        // Along the band a fixed 0.08 per tick (about 12.5 ticks per block). Across it, 0.2 times
        // the offset from the center line.
        double dx = richting.getStepX() != 0
                ? richting.getStepX() * v
                : (pos.getX() + 0.5 - entity.getX()) * 0.2;
        double dz = richting.getStepZ() != 0
                ? richting.getStepZ() * v
                : (pos.getZ() + 0.5 - entity.getZ()) * 0.2;
        entity.setDeltaMovement(dx, d.y, dz);
    }
}
