/*
 * Multi-block family bed in which every grid cell is its own block state, carrying FACING and its
 * cell index DEEL; all cells share one Vorm looked up by id. Placing checks that every cell is
 * free and stores the anchor state at the clicked position. setPlacedBy then writes all cells from
 * there through Vakjes.cel. Any cell can recover its anchor by decoding DEEL and turning the local
 * offset back with Vakjes.draai, which lets breaking one cell clear the rest. Per-cell shapes are
 * built once in the constructor and picked per FACING.
 */
package nl.qualero.guhs.feature.bedden;

import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Een meerdelig familiebed: de vorm komt uit [FamilieVormen]. Elke cel is zijn
 * EIGEN blok ([DEEL] = z'n rooster-index), met z'n eigen bounding-box.
 *
 * Draait met player-FACING: lokaal `(x, z-achter)` draait mee.
 */
public class FamilieBedBlock extends HorizontalDirectionalBlock {

    /** Het celdeel in het rooster: `x + sx*(z + sz*y)` ([FamilieVormen.Vorm#cellen]). */
    public static final IntegerProperty DEEL = IntegerProperty.create("deel", 0, 127);

    /**
     * The codec always constructs the block with the id guh_hoofdbank.
     */
    public static final MapCodec<FamilieBedBlock> CODEC =
            simpleCodec(p -> new FamilieBedBlock(p, "guh_hoofdbank"));

    private final String id;
    /**
     * Grid shape taken from FamilieVormen by id; all index arithmetic below uses its sx and sz.
     */
    private final FamilieVormen.Vorm vorm;
    /** bounding-box per cel-deel, voor player-FACING. */
    private final Map<Integer, Map<Direction, VoxelShape>> vormen = new HashMap<>();

    public FamilieBedBlock(BlockBehaviour.Properties properties, String id) {
        super(properties);
        this.id = id;
        this.vorm = FamilieVormen.VORMEN.get(id);
        // The default state is the anchor cell facing NORTH, so placing only changes FACING and
        // DEEL on it.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(DEEL, ankerDeel()));
        // Each cell's shape is the union of its box parts, in sixteenth-block units.
        // rotateHorizontal turns that north-facing union into one shape per horizontal facing. A
        // cell with no parts gets empty shapes for all four directions.
        for (int deel : vorm.cellen()) {
            VoxelShape shape = Shapes.empty();
            for (double[] b : vorm.blokjes(deel))
                shape = Shapes.or(shape, Block.box(b[0], b[1], b[2], b[3], b[4], b[5]));
            vormen.put(deel, shape.isEmpty()
                    ? new EnumMap<>(Map.of(Direction.NORTH, Shapes.empty(), Direction.EAST, Shapes.empty(),
                    Direction.SOUTH, Shapes.empty(), Direction.WEST, Shapes.empty()))
                    : Shapes.rotateHorizontal(shape));
        }
    }

    public String id() {
        return id;
    }

    public FamilieVormen.Vorm vorm() {
        return vorm;
    }

    /**
     * The anchor is local (0, 0, sz-1); for a 5-by-2 grid that is 0 + 5*(1 + 2*0) = 5.
     */
    int ankerDeel() {
        return deel(0, 0, vorm.sz() - 1);
    }

    /** z'n rooster-deel. */
    int deel(int lx, int ly, int lz) {
        // Packs x fastest, then z, then y: with sx=5 and sz=2, cell (4, 0, 0) is 4 and cell (0, 1,
        // 1) is 0 + 5*(1 + 2*1) = 15.
        return lx + vorm.sx() * (lz + vorm.sz() * ly);
    }

    /** z'n lokale (x, y, z) in het rooster. */
    int[] lokaal(BlockState state) {
        // Inverse of deel, returned as (x, y, z): DEEL 5 with sx=5 and sz=2 gives lx=0, rest=1,
        // y=0, z=1.
        int d = state.getValue(DEEL);
        int lx = d % vorm.sx();
        int rest = d / vorm.sx();
        return new int[]{lx, rest / vorm.sz(), rest % vorm.sz()};
    }

    /** het ANKERBLOK (lokale (0,0,max-z)) -- waar de Vakjes-laag z'n coördinaat van rekent. */
    BlockPos anker(BlockState state, BlockPos pos) {
        int[] l = lokaal(state);
        Direction f = state.getValue(FACING);
        // Rotates the local offset (lx, lz-(sz-1)) the same way Vakjes.cel does, then subtracts it
        // and ly. Facing NORTH, cell (4,0,0) of a 5-by-2 grid gives (4,-1), so the anchor is
        // pos.offset(-4, 0, 1); rounding turns the double offsets back into whole blocks.
        double[] d = Vakjes.draai(f, l[0], l[2] - (vorm.sz() - 1));
        return pos.offset(-(int) Math.round(d[0]), -l[1], -(int) Math.round(d[1]));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, DEEL);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction f = context.getHorizontalDirection();
        BlockPos anker = context.getClickedPos();
        Level level = context.getLevel();
        // Every cell must be inside the build height and replaceable; a single failure returns
        // null, which cancels the placement.
        for (int deel : vorm.cellen()) {
            int lx = deel % vorm.sx();
            int rest = deel / vorm.sx();
            BlockPos p = Vakjes.cel(anker, f, vorm.sz(), lx, rest / vorm.sz(), rest % vorm.sz());
            if (!level.isInsideBuildHeight(p.getY()) || !level.getBlockState(p).canBeReplaced(context)) return null;
        }
        return defaultBlockState().setValue(FACING, f).setValue(DEEL, ankerDeel());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity by, ItemStack stack) {
        super.setPlacedBy(level, pos, state, by, stack);
        // Only the server writes the other cells; plaatsRest also rewrites the anchor, with the
        // same state.
        if (!level.isClientSide()) plaatsRest(level, pos, state.getValue(FACING));
    }

    /** zet alle cellen vanaf het anker. */
    public void plaatsRest(Level level, BlockPos anker, Direction f) {
        // Writes every cell, anchor included, with flag 3 (neighbour updates and client sync)
        // without looking at what stood there; only getStateForPlacement tests for free space.
        for (int deel : vorm.cellen()) {
            int lx = deel % vorm.sx();
            int rest = deel / vorm.sx();
            BlockPos p = Vakjes.cel(anker, f, vorm.sz(), lx, rest / vorm.sz(), rest % vorm.sz());
            level.setBlock(p, defaultBlockState().setValue(FACING, f).setValue(DEEL, deel), 3);
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide()) {
            // Any cell may be the broken one, so the anchor is recovered from this cell's DEEL
            // before walking all cells.
            BlockPos anker = anker(state, pos);
            Direction f = state.getValue(FACING);
            for (int deel : vorm.cellen()) {
                int lx = deel % vorm.sx();
                int rest = deel / vorm.sx();
                BlockPos p = Vakjes.cel(anker, f, vorm.sz(), lx, rest / vorm.sz(), rest % vorm.sz());
                // Skips the broken cell itself, which goes through the normal break, and any
                // position no longer holding this block; the remaining cells become air with drops
                // suppressed.
                if (!p.equals(pos) && level.getBlockState(p).is(this))
                    level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // States exist for every DEEL from 0 to 127, but only cells of the Vorm have a map, so any
        // other DEEL gets an empty shape.
        Map<Direction, VoxelShape> m = vormen.get(state.getValue(DEEL));
        return m == null ? Shapes.empty() : m.get(state.getValue(FACING));
    }
}
