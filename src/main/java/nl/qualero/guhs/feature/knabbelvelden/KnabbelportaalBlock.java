/*
 * Builds a two-wide, two-high portal pillar out of four block states of one block, told apart by
 * the DEEL property. Bit 0 of DEEL is a step in the positive direction of the axis (east for X,
 * south for Z), and bit 1 is a step up. basis and deelPos convert between a cell and the base
 * cell, and placement, neighbour updates and use all rely on them. getStateForPlacement checks
 * that the three other cells are free, setPlacedBy then fills them, and updateShape turns a cell
 * into air once the pillar is no longer whole. This lets the removal spread through the remaining
 * cells.
 */
package nl.qualero.guhs.feature.knabbelvelden;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * De Knabbelportaal: twee breed en twee hoog, opgedeeld in vier vakken
 * (deel). Het laagste bit van deel is de stap langs de as, het hoogste de
 * stap omhoog. Wie een vak gebruikt, opent het pensioen bij de basis
 * (deel 0); valt een vak weg, dan verdwijnt de rest mee.
 */
public class KnabbelportaalBlock extends Block {

	public static final MapCodec<KnabbelportaalBlock> CODEC = simpleCodec(KnabbelportaalBlock::new);

	public static final EnumProperty<Direction.Axis> AS = BlockStateProperties.HORIZONTAL_AXIS;
	/**
	 * Four cells: 0 is the base, 1 is beside it along the axis, 2 is above the base and 3 is above
	 * cell 1.
	 */
	public static final IntegerProperty DEEL = IntegerProperty.create("deel", 0, 3);

	/**
	 * An 8-pixel-thick slab centred in the block, with its long side along the axis, so the pillar
	 * is thin across its face.
	 */
	private static final VoxelShape LANGS_X = Block.box(0, 0, 4, 16, 16, 12);
	private static final VoxelShape LANGS_Z = Block.box(4, 0, 0, 12, 16, 16);

	private static final DustParticleOptions ROZE = new DustParticleOptions(0xFF8FCB, 1.0F);
	private static final DustParticleOptions GEEL = new DustParticleOptions(0xFFE07A, 0.9F);

	public KnabbelportaalBlock(BlockBehaviour.Properties properties) {
		super(properties);
		registerDefaultState(stateDefinition.any().setValue(AS, Direction.Axis.X).setValue(DEEL, 0));
	}

	@Override
	protected MapCodec<? extends Block> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(AS, DEEL);
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		// The axis is turned into its positive direction, rotated, and then turned back. Example:
		// axis X (EAST) rotated 180° gives WEST, which is negative, so deel 1 becomes 0 and the
		// base moves to the other column.
		return langs(state, rotation.rotate(langs(state.getValue(AS))));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		return langs(state, mirror.mirror(langs(state.getValue(AS))));
	}

	/**
	 * Zet de as naar de nieuwe richting; wijst die de negatieve kant op, dan
	 * wisselen de vakken langs de as van plaats.
	 */
	private static BlockState langs(BlockState state, Direction nieuw) {
		int deel = state.getValue(DEEL);
		boolean om = nieuw.getAxisDirection() == Direction.AxisDirection.NEGATIVE;
		// XOR 1 flips only the along-axis bit and keeps the height bit, e.g. deel 3 becomes 2.
		return state.setValue(AS, nieuw.getAxis()).setValue(DEEL, om ? deel ^ 1 : deel);
	}

	/** De richting richting welke deel 1 ligt, in plaats van deel 0. */
	static Direction langs(Direction.Axis as) {
		return as == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
	}

	/** De basis, vanuit elk van de vier vakken te vinden. */
	public static BlockPos basis(BlockState state, BlockPos pos) {
		int deel = state.getValue(DEEL);
		// Undoes both steps of the cell index. Example: deel 3 at (10,65,5) on axis X goes one
		// block west to (9,65,5), then one down to (9,64,5).
		return pos.relative(langs(state.getValue(AS)), -(deel & 1)).below(deel >> 1);
	}

	/** Waar een vak staat, gerekend vanaf de basis. */
	static BlockPos deelPos(BlockPos basis, Direction.Axis as, int deel) {
		// The exact inverse of basis: steps east or south for bit 0 and up for bit 1.
		return basis.relative(langs(as), deel & 1).above(deel >> 1);
	}

	/** Zet de hele pijler neer. */
	public static void zet(Level level, BlockPos basis, Direction.Axis as) {
		BlockState staat = KnabbelveldenFeature.PORTAAL.get().defaultBlockState().setValue(AS, as);
		for (int deel = 0; deel < 4; deel++) {
			level.setBlock(deelPos(basis, as, deel), staat.setValue(DEEL, deel), Block.UPDATE_ALL);
		}
	}

	@Nullable
	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// The axis runs across the player's view. Facing north, clockwise gives east, so the axis
		// is X.
		Direction.Axis as = context.getHorizontalDirection().getClockWise().getAxis();
		BlockPos basis = context.getClickedPos();

		// The clicked cell is deel 0 and is left to the normal placement check; returning null for
		// any blocked cell cancels placement of the whole pillar.
		for (int deel = 1; deel < 4; deel++) {
			BlockPos pos = deelPos(basis, as, deel);
			// A cell at or above the level's max Y, or outside the world border, blocks placement
			// just as an occupied cell does.
			if (!context.getLevel().getWorldBorder().isWithinBounds(pos)
					|| pos.getY() >= context.getLevel().getMaxY()
					|| !context.getLevel().getBlockState(pos).canBeReplaced(context)) {
				return null;
			}
		}

		return defaultBlockState().setValue(AS, as).setValue(DEEL, 0);
	}

	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
		super.setPlacedBy(level, pos, state, placer, stack);
		Direction.Axis as = state.getValue(AS);
		// Parts are added after the base exists, without shape updates. Neighbours hear of them only
		// once the pillar is whole, so updateShape never removes a half-built pillar.
		for (int deel = 1; deel < 4; deel++) {
			level.setBlock(deelPos(pos, as, deel), state.setValue(DEEL, deel),
					Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
		}
		// Second pass: only now are neighbours notified and shapes updated, because all four cells
		// exist at this point.
		for (int deel = 1; deel < 4; deel++) {
			BlockPos plek = deelPos(pos, as, deel);
			level.updateNeighborsAt(plek, this);
			state.setValue(DEEL, deel).updateNeighbourShapes(level, plek, Block.UPDATE_ALL);
		}
	}

	/**
	 * True only when every cell, found from this cell's base, holds this block with the same axis
	 * and the deel number that belongs at that spot.
	 */
	private static boolean heel(BlockState state, LevelReader level, BlockPos pos) {
		BlockPos basis = basis(state, pos);
		Direction.Axis as = state.getValue(AS);
		for (int deel = 0; deel < 4; deel++) {
			BlockState staat = level.getBlockState(deelPos(basis, as, deel));
			if (!(staat.getBlock() instanceof KnabbelportaalBlock) || staat.getValue(AS) != as
					|| staat.getValue(DEEL) != deel) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
			Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
		// Reacts only when a neighbour became air. Breaking deel 2 makes deel 0 see air above it,
		// heel fails and deel 0 turns to air, which triggers the same check in the other cells.
		if (neighborState.isAir() && !heel(state, level, pos)) {
			return Blocks.AIR.defaultBlockState();
		}
		return state;
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// The shape depends only on the axis, so all four cells share it.
		return state.getValue(AS) == Direction.Axis.X ? LANGS_X : LANGS_Z;
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
			Player player, BlockHitResult hit) {
		// The pension is opened only on the server, always at the base whichever cell was used;
		// both sides still return SUCCESS.
		if (!level.isClientSide() && player instanceof ServerPlayer sp) {
			Pensioen.open(sp, basis(state, pos));
		}
		return InteractionResult.SUCCESS;
	}

	@Override
	public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
		// Only the base spawns particles, so a pillar has one source, and about half of the ticks
		// are skipped.
		if (state.getValue(DEEL) != 0) {
			return;
		}

		if (random.nextInt(2) != 0) {
			return;
		}

		// De puntjes komen op tussen de twee kolommen, verspreid langs de as.
		Direction l = langs(state.getValue(AS));
		// On axis X (EAST), x = pos.x + 1.0 ± 0.7, which is centred on the seam between the two
		// columns. z stays at pos.z + 0.5 because its step is 0. y lies between 0.2 and 1.8 above
		// the base.
		double x = pos.getX() + 0.5
				+ l.getStepX() * 0.5
				+ (random.nextDouble() - 0.5) * 1.4 * Math.abs(l.getStepX());
		double z = pos.getZ() + 0.5
				+ l.getStepZ() * 0.5
				+ (random.nextDouble() - 0.5) * 1.4 * Math.abs(l.getStepZ());
		double y = pos.getY() + 0.2 + random.nextDouble() * 1.6;
		level.addParticle(random.nextBoolean() ? ROZE : GEEL, x, y, z, 0.0, 0.02, 0.0);
	}

	@Override
	protected boolean propagatesSkylightDown(BlockState state) {
		// Skylight passes down through every cell of the pillar.
		return true;
	}
}
