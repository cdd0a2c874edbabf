/*
 * A rotating VK node block that lies along one axis and comes in four sizes. Its state holds the
 * axis and the inherited AAN flag. The axis comes from the clicked face at placement. The hitbox
 * is a thin rod for AS and a flat disc for the wheel sizes. verbindt decides which faces join
 * neighbouring nodes, and each placed block gets a Kern block entity.
 */
package nl.qualero.guhs.feature.vksurvival;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Draaibare VK-knoop langs een as: een losse as of een wiel in drie maten. */
public class DraaiBlock extends VkKnoopBlock {
    /**
     * The vanilla axis property is reused so rotate can hand the state to
     * RotatedPillarBlock.rotatePillar.
     */
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.AXIS;

    /** De vier maten, met straal en draaisnelheid. */
    public enum Soort {
        AS(0.19f, 1f),
        KLEIN(0.50f, 1f),
        /**
         * Larger wheels turn slower: 0.33333334f is one third as a float, and REUS turns at one
         * fifth.
         */
        GROOT(1.5f, 0.33333334f),
        REUS(2.5f, 0.2f);

        public final float straal;
        public final float snelheid;

        Soort(float straal, float snelheid) {
            this.straal = straal;
            this.snelheid = snelheid;
        }
    }

    /**
     * Box coordinates are in sixteenths of a block: the rod is 4 wide (6 to 10) through the centre
     * and runs 0-16 along its own axis.
     */
    private static final VoxelShape AS_X = Block.box(0, 6, 6, 16, 10, 10);
    private static final VoxelShape AS_Y = Block.box(6, 0, 6, 10, 16, 10);
    private static final VoxelShape AS_Z = Block.box(6, 6, 0, 10, 10, 16);
    /**
     * Wheel shapes are a 4-thick slab across the whole block, perpendicular to the axis; WIEL_X
     * covers 6-10 on x and the full y and z.
     */
    private static final VoxelShape WIEL_X = Block.box(6, 0, 0, 10, 16, 16);
    private static final VoxelShape WIEL_Y = Block.box(0, 6, 0, 16, 10, 16);
    private static final VoxelShape WIEL_Z = Block.box(0, 0, 6, 16, 16, 10);

    /**
     * Soort is not part of the block state, so each instance keeps a codec that rebuilds the block
     * with the same soort.
     */
    private final MapCodec<DraaiBlock> codec;
    public final Soort soort;

    public DraaiBlock(BlockBehaviour.Properties p, Soort soort) {
        super(p);
        this.soort = soort;
        this.codec = simpleCodec(props -> new DraaiBlock(props, soort));
        // New blocks default to a vertical axis and AAN false.
        registerDefaultState(stateDefinition.any()
                .setValue(AXIS, Direction.Axis.Y)
                .setValue(AAN, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return codec;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, or the setValue calls in the constructor would
        // throw.
        builder.add(AXIS, AAN);
    }

    /**
     * For example, an AS with AXIS Y connects only UP and DOWN, while any wheel connects on all
     * six faces.
     */
    @Override
    public boolean verbindt(BlockState staat, Direction kant) {
        // een losse as verbindt alleen langs zijn eigen as, wielen aan alle kanten
        return soort != Soort.AS || kant.getAxis() == staat.getValue(AXIS);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The axis points out of the clicked face: clicking a top face gives Y, and clicking an
        // east or west face gives X.
        return defaultBlockState().setValue(AXIS, context.getClickedFace().getAxis());
    }

    @Override
    protected VoxelShape getShape(BlockState staat, BlockGetter level,
                                  BlockPos pos, CollisionContext context) {
        // Only AS versus wheel picks the shape; KLEIN, GROOT and REUS share one one-block shape
        // whatever their radius.
        Direction.Axis as = staat.getValue(AXIS);
        if (soort == Soort.AS)
            return as == Direction.Axis.X ? AS_X : as == Direction.Axis.Y ? AS_Y : AS_Z;
        return as == Direction.Axis.X ? WIEL_X : as == Direction.Axis.Y ? WIEL_Y : WIEL_Z;
    }

    @Override
    protected BlockState rotate(BlockState staat, Rotation rotatie) {
        // A quarter turn swaps X and Z, and a Y axis stays Y.
        return RotatedPillarBlock.rotatePillar(staat, rotatie);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState staat) {
        return new Kern(pos, staat);
    }

    /**
     * Block entity bound to VkFeature.DRAAI_BE; newBlockEntity creates it for every size.
     */
    public static class Kern extends VkKern.Kijker {
        public Kern(BlockPos pos, BlockState staat) {
            super(VkFeature.DRAAI_BE.get(), pos, staat);
        }
    }
}
