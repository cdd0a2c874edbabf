/*
 * Defines the zone 9 decor blocks: one class whose kind decides whether the block draws a block
 * model and has an outline shape. Every kind has no collision, lets skylight through and creates
 * an Anker block entity. The subclasses choose the block state properties: Decor has NR, Slotbord
 * has FACING and NR plus placement, rotation and mirroring, and Ezelsoor and Spiegel have none.
 * Anker reads the kind and number back from the current block state, so a renderer can choose a
 * model per block.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.decor;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Decorblokken van Zone 9:
 * - <b>decor</b>: genummerd decorstuk (nr 1-13)
 * - <b>slotbord</b>: gericht bord met eigen model en selectievorm
 * - <b>ezelsoor</b> en <b>spiegel</b>: zonder eigen staat
 */
public class Z9DecorBlok extends Block implements EntityBlock {

    /**
     * SLOTBORD.id() gives vr_z9_slotbord; Locale.ROOT keeps the lowercasing the same on every
     * system locale.
     */
    public enum Soort {
        DECOR, SLOTBORD, EZELSOOR, SPIEGEL;

        public String id() {
            return "vr_z9_" + name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * setValue with a number outside 1 to 13 throws.
     */
    public static final IntegerProperty NR = IntegerProperty.create("nr", 1, 13);
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * Thin upright slab from z 0.4 to 0.56 for boards facing north or south; BORD_OW is the same
     * slab along x for east or west.
     */
    private static final VoxelShape BORD_NZ = Shapes.box(0, 0, 0.4, 1, 1, 0.56);
    private static final VoxelShape BORD_OW = Shapes.box(0.4, 0, 0, 0.56, 1, 1);

    /**
     * Fixed per block instance; the render shape, the outline shape and Anker.soort all depend on
     * it.
     */
    public final Soort soort;

    protected Z9DecorBlok(Soort soort, Properties p) {
        super(p);
        this.soort = soort;
    }

    @Override
    protected net.minecraft.world.level.block.RenderShape getRenderShape(BlockState s) {
        // Alleen het slotbord heeft een blokmodel; de rest is onzichtbaar als blok.
        return soort == Soort.SLOTBORD ? net.minecraft.world.level.block.RenderShape.MODEL
                : net.minecraft.world.level.block.RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
        // FACING east has axis X and gets BORD_OW; the other kinds get an empty shape and so have
        // no outline to target.
        return soort == Soort.SLOTBORD ? s.getValue(FACING).getAxis() == Direction.Axis.Z ? BORD_NZ : BORD_OW
                : Shapes.empty();
    }

    // Geen botsing, en het daglicht gaat ongehinderd door het blok heen.
    @Override
    protected VoxelShape getCollisionShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
        return Shapes.empty();
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState s) {
        return true;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState s) {
        // Every kind gets an Anker, including the slot board that also draws a block model.
        return new Anker(pos, s);
    }

    // ------------------------------------------------------------------

    public static class Decor extends Z9DecorBlok {
        public Decor(Properties p) {
            super(Soort.DECOR, p);
            // NR exists here only because createBlockStateDefinition added it during construction;
            // setting a property that a block lacks throws.
            registerDefaultState(stateDefinition.any().setValue(NR, 1));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
            b.add(NR);
        }
    }

    public static class Slotbord extends Z9DecorBlok {
        public Slotbord(Properties p) {
            super(Soort.SLOTBORD, p);
            // NR is part of the slot board's state even though its shapes depend only on FACING.
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH).setValue(NR, 1));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
            b.add(FACING, NR);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext ctx) {
            // The board faces the placer: a player looking north places it facing south.
            return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
        }

        @Override
        protected BlockState rotate(BlockState s, Rotation r) {
            // For example, CLOCKWISE_90 turns north into east, which switches the outline to
            // BORD_OW.
            return s.setValue(FACING, r.rotate(s.getValue(FACING)));
        }

        @Override
        protected BlockState mirror(BlockState s, Mirror m) {
            return s.setValue(FACING, m.mirror(s.getValue(FACING)));
        }
    }

    /**
     * No createBlockStateDefinition override, so there is no NR, and Anker.nr returns 0 for this
     * block.
     */
    public static class Ezelsoor extends Z9DecorBlok {
        public Ezelsoor(Properties p) {
            super(Soort.EZELSOOR, p);
        }
    }

    public static class Spiegel extends Z9DecorBlok {
        public Spiegel(Properties p) {
            super(Soort.SPIEGEL, p);
        }
    }

    /** Geeft soort + nummer van het blok door, zodat de renderer per blok het juiste model tekent. */
    public static class Anker extends BlockEntity {
        public Anker(BlockPos pos, BlockState s) {
            // Nothing is stored; each getter reads the current block state, so the values follow
            // later state changes.
            super(Z9DecorRegistry.ANKER.get(), pos, s);
        }

        @Nullable
        public Soort soort() {
            // Null when the block entity sits on a block that is not a Z9DecorBlok.
            return getBlockState().getBlock() instanceof Z9DecorBlok b ? b.soort : null;
        }

        public int nr() {
            // 0 falls outside NR's 1 to 13 range and marks blocks without NR, such as Ezelsoor and
            // Spiegel.
            return getBlockState().hasProperty(NR) ? getBlockState().getValue(NR) : 0;
        }
    }
}
