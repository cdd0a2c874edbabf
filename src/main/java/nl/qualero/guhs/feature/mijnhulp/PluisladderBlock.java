package nl.qualero.guhs.feature.mijnhulp;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.Fluids;

/**
 * De pluisladder: een ladder die vanzelf naar beneden groeit. Onder het geplaatste
 * bovenstuk ({@link #TOP}) komen stukken bij zolang daar lucht of bronwater is, tot een
 * lengte van {@link #MAX}. Breekt een speler een stuk, dan gaat de sliert mee.
 */
public class PluisladderBlock extends LadderBlock
{
    /**
     * The codec is typed as LadderBlock to match the return type of the inherited codec().
     */
    public static final MapCodec<LadderBlock> CODEC = simpleCodec(PluisladderBlock::new);

    /** TRUE = het geplaatste bovenstuk; FALSE = een gegroeid stuk dat aan het stuk erboven hangt. */
    public static final BooleanProperty TOP = BooleanProperty.create("top");

    /** De grootste lengte van een sliert. */
    public static final int MAX = 256;

    /** Ticks tussen twee groeistappen. */
    private static final int TEMPO = 2;

    public PluisladderBlock(final BlockBehaviour.Properties properties)
    {
        super(properties);
        // Because the default state has TOP = true, only tick sets TOP = false when it grows a
        // piece.
        registerDefaultState(defaultBlockState().setValue(TOP, true));
    }

    @Override
    public MapCodec<LadderBlock> codec()
    {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder)
    {
        super.createBlockStateDefinition(builder);
        // The super call keeps the ladder's FACING and WATERLOGGED properties next to TOP.
        builder.add(TOP);
    }

    /** Een geplaatst stuk is altijd een bovenstuk. */
    @Nullable
    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context)
    {
        final BlockState s = super.getStateForPlacement(context);
        // Super returns null when there is no wall to hang on, and that null is passed on.
        return s == null ? null : s.setValue(TOP, true);
    }

    /** Een gegroeid stuk hangt aan een stuk erboven met dezelfde richting; een bovenstuk hangt als een gewone ladder. */
    @Override
    protected boolean canSurvive(final BlockState state, final LevelReader level, final BlockPos pos)
    {
        // A grown piece needs a pluisladder with the same facing directly above it. When one piece
        // breaks, every grown piece below it fails here one after another.
        if (!state.getValue(TOP))
        {
            final BlockState onder = level.getBlockState(pos.above());
            return onder.is(this) && onder.getValue(FACING) == state.getValue(FACING);
        }
        return super.canSurvive(state, level, pos);
    }

    /** Bij een buurverandering een tick plannen: om te breken als hij niet kan blijven, of om verder te groeien. */
    @Override
    protected BlockState updateShape(final BlockState state, final LevelReader level,
        final ScheduledTickAccess ticks, final BlockPos pos, final Direction richting, final BlockPos buurPos,
        final BlockState buur, final RandomSource random)
    {
        // Waterlogged pieces schedule a water tick the same way a vanilla ladder does.
        if (state.getValue(WATERLOGGED))
        {
            ticks.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        }
        // A free block below schedules growth after TEMPO ticks. A piece that can no longer stay
        // schedules its break after 1 tick.
        if (!state.canSurvive(level, pos)
            || (richting == Direction.DOWN && kanHangen(level, buurPos)))
        {
            ticks.scheduleTick(pos, this, richting == Direction.DOWN ? TEMPO : 1);
        }
        // The state is never changed here; breaking happens in tick through destroyBlock.
        return state;
    }

    /** Net geplaatst: meteen beginnen met groeien. */
    @Override
    protected void onPlace(final BlockState state, final Level level, final BlockPos pos, final BlockState oud,
        final boolean piston)
    {
        super.onPlace(state, level, pos, oud, piston);
        // A change of state on the same block, such as waterlogging, does not start growth again.
        if (!level.isClientSide() && !oud.is(this))
        {
            level.scheduleTick(pos, this, TEMPO);
        }
    }

    /** Breken als hij niet kan blijven; anders een stuk eronder bijzetten. */
    @Override
    protected void tick(final BlockState state, final ServerLevel level, final BlockPos pos, final RandomSource random)
    {
        // The piece is broken in tick and not in updateShape, so destroyBlock runs with drops
        // allowed.
        if (!state.canSurvive(level, pos))
        {
            level.destroyBlock(pos, true);
            return;
        }
        final BlockPos onder = pos.below();
        // Lengte counts this piece plus every pluisladder directly above it. At 255 one more piece
        // is added, and at 256 growth stops. At one piece per TEMPO ticks, a full strand takes
        // about 512 ticks.
        if (kanHangen(level, onder) && lengte(level, pos) < MAX)
        {
            // Only source water makes the new piece waterlogged.
            final boolean water = level.getFluidState(onder).is(Fluids.WATER) && level.getFluidState(onder).isSource();
            // The new piece's onPlace schedules its own tick, so each piece grows the next one.
            level.setBlock(onder,
                state.setValue(TOP, false).setValue(WATERLOGGED, water),
                Block.UPDATE_ALL);
            // The sound plays on one in three growth steps, at a pitch between 1.3 and 1.6.
            if (random.nextInt(3) == 0)
            {
                // af en toe een zacht geluidje
                level.playSound(null, onder, SoundEvents.WOOL_PLACE, SoundSource.BLOCKS, 0.4f,
                    1.3f + random.nextFloat() * 0.3f);
            }
        }
    }

    /**
     * Kan hier een stuk bij? Binnen de bouwhoogte, en lucht, of vervangbaar zonder vloeistof
     * of met bronwater, en geen pluisladder.
     */
    private static boolean kanHangen(final LevelReader level, final BlockPos p)
    {
        if (p.getY() < level.getMinY() || !level.isInsideBuildHeight(p))
        {
            return false;
        }
        final BlockState s = level.getBlockState(p);
        if (s.isAir())
        {
            return true;
        }
        // Replaceable blocks without fluid, or with source water, may be replaced. Flowing water
        // and other fluids stop growth, and excluding pluisladders keeps two strands from joining.
        return s.canBeReplaced() && (s.getFluidState().isEmpty() || (s.getFluidState().is(Fluids.WATER) && s.getFluidState().isSource()))
            && !(s.getBlock() instanceof PluisladderBlock);
    }

    /** Hoe lang de sliert is vanaf deze plek omhoog, hoogstens {@link #MAX}. */
    private int lengte(final LevelReader level, final BlockPos pos)
    {
        int n = 1;
        BlockPos p = pos.above();
        // The loop is capped at MAX, so a very tall stack costs at most MAX lookups.
        while (n < MAX && level.getBlockState(p).is(this))
        {
            n++;
            p = p.above();
        }
        return n;
    }

    /**
     * Breekt een speler een stuk, dan gaan de stukken eronder mee tot het volgende bovenstuk,
     * en bij een gegroeid stuk ook die erboven tot en met het bovenstuk. Stukken met water
     * laten water achter.
     */
    @Override
    public BlockState playerWillDestroy(final Level level, final BlockPos pos, final BlockState state, final Player player)
    {
        if (!level.isClientSide())
        {
            final Direction kant = state.getValue(FACING);
            // The direction is 1 for up and −1 for down.
            for (final int richting : new int[]{ 1, -1 })
            {
                // boven een bovenstuk hoort niets bij deze sliert
                if (richting > 0 && state.getValue(TOP))
                {
                    continue;
                }
                // Each direction removes at most MAX pieces.
                BlockPos p = pos.above(richting);
                for (int i = 0; i < MAX; i++)
                {
                    final BlockState s = level.getBlockState(p);
                    // Going down, a top piece starts another strand and stops the walk. Going up,
                    // a top piece is removed and then the walk stops.
                    if (!s.is(this) || s.getValue(FACING) != kant
                        || (richting < 0 && s.getValue(TOP)))
                    {
                        break;
                    }
                    // The pieces are replaced directly, so only the piece the player breaks drops
                    // through the normal block break.
                    level.setBlock(p, s.getValue(WATERLOGGED)
                        ? Fluids.WATER.defaultFluidState().createLegacyBlock()
                        : Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    if (s.getValue(TOP))
                    {
                        break;
                    }
                    p = p.above(richting);
                }
            }
            // een gebroken gegroeid stuk levert zelf een pluisladder op
            if (!state.getValue(TOP) && !player.isCreative())
            {
                // No extra item is dropped in creative mode.
                popResource(level, pos, new ItemStack(this));
            }
        }
        // The super call comes after the strand is removed.
        return super.playerWillDestroy(level, pos, state, player);
    }
}
