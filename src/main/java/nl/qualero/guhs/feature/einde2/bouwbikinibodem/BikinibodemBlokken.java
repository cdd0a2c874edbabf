package nl.qualero.guhs.feature.einde2.bouwbikinibodem;

import com.mojang.serialization.MapCodec;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;

/** De bikinibodem-blokken: de mechanieken en de sierblokken, in één bestand. */
public final class BikinibodemBlokken {

	private BikinibodemBlokken() {}

	/** Doorzichtig bel-glas. */
	public static class Zeepbel extends TransparentBlock {
		public Zeepbel(BlockBehaviour.Properties properties) { super(properties); }
	}

	public enum Richting implements StringRepresentable {
		OMLAAG, OMHOOG;

		@Override
		public String getSerializedName() {
			// Locale.ROOT keeps "omhoog"/"omlaag" the same on every system locale. The name feeds
			// the blockstate value and the overlay translation key.
			return name().toLowerCase(Locale.ROOT);
		}
	}

	/**
	 * De draagstromen: een blok zonder collision dat entiteiten omhoog of omlaag draagt. Bovenaan
	 * een opwaartse kolom krijgt een entiteit een zijwaartse zet naar een vrije uitgang. Wie kort
	 * geleden gedragen werd, krijgt via {@link #onVal} geen valschade.
	 */
	public static class Bubbelstroom extends Block implements LiquidBlockContainer {
		public static final EnumProperty<Richting> RICHTING = EnumProperty.create("richting", Richting.class);

		/** Maximale stijgsnelheid in een opwaartse kolom. */
		public static final double STIJG = 0.6;
		/** Zaksnelheid in een neerwaartse kolom. */
		public static final double ZAK = 0.4;
		/** Opwaartse snelheid bij de top-uitgang. */
		public static final double TOP_OP = 0.36;
		/** Zijwaartse duw bij de top-uitgang. */
		public static final double TOP_DUW = 0.32;
		/** Maximale zijwaartse snelheid in de stroom. */
		public static final double OPZIJ = 0.12;

		/** Sleutel in PersistentData: laatste tick waarop een stroom deze entiteit droeg. */
		public static final String ZACHT = "guhs_einde2_bouw_bikinibodem_gedragen";
		/**
		 * Grace window in game ticks, 5 seconds at 20 ticks per second. It governs both the
		 * fall-damage grace and how soon the overlay message may repeat.
		 */
		public static final int ZACHT_TICKS = 100;
		/** Sleutel: laatste tick waarop deze entiteit in een stroom was (voor de melding). */
		private static final String GEMELD = "guhs_einde2_bouw_bikinibodem_gemeld";

		public Bubbelstroom(BlockBehaviour.Properties properties) {
			super(properties);
			this.registerDefaultState(this.stateDefinition.any().setValue(RICHTING, Richting.OMHOOG));
		}

		@Override
		protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
			builder.add(RICHTING);
		}

		@Override
		protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
			return Shapes.empty();
		}

		@Override
		protected boolean propagatesSkylightDown(BlockState state) { return true; }

		@Override
		protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
			return 1.0F;
		}

		/** Mobs plannen geen pad door de stroom. */
		@Override
		protected boolean isPathfindable(BlockState state, PathComputationType type) { return false; }

		/** Vloeistof vervangt de stroom niet. */
		@Override
		protected boolean canBeReplaced(BlockState state, Fluid fluid) { return false; }

		// Geen vloeistof in de stroom plaatsen.
		@Override
		public boolean canPlaceLiquid(@Nullable LivingEntity player, BlockGetter level, BlockPos pos, BlockState state, Fluid fluid) {
			return false;
		}

		@Override
		public boolean placeLiquid(LevelAccessor level, BlockPos pos, BlockState state, FluidState fluidState) {
			return false;
		}

		private static boolean isStroom(BlockGetter level, BlockPos pos) {
			// Matches any Bubbelstroom regardless of RICHTING, so up and down blocks count as one
			// column.
			return level.getBlockState(pos).getBlock() instanceof Bubbelstroom;
		}

		/** Of dit het bovenste blok van de kolom is. */
		public static boolean isTop(BlockGetter level, BlockPos pos) {
			// Only the block directly above is checked. A stream with a gap above it is its own
			// top.
			return !isStroom(level, pos.above());
		}

		private static boolean vrij(BlockGetter level, BlockPos pos) {
			// A stream block never counts as free, even though it has no collision.
			return !isStroom(level, pos) && level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
		}

		/** Eerste horizontale richting met binnen drie blokken een vrije uitgang (blok en blok eronder). */
		public static @Nullable Direction uitgang(BlockGetter level, BlockPos top) {
			// For each direction, walks up to three blocks out through stream blocks. The first
			// non-stream block decides: it is a free exit, or that direction is dropped. If all
			// three are stream, the direction is also dropped. The first direction in HORIZONTAL
			// order that passes wins.
			for (Direction d : Direction.Plane.HORIZONTAL) {
				BlockPos p = top;
				for (int i = 0; i < 3; i++) {
					p = p.relative(d);
					if (!isStroom(level, p)) {
						if (vrij(level, p) && vrij(level, p.below())) return d;
						break;
					}
				}
			}
			return null;
		}

		/** De zet die elke entiteit (mens/mob/item) krijgt terwijl die in de stroom staat. */
		public static void draag(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
			Vec3 v = entity.getDeltaMovement();
			// Cleared every tick in the stream, so a long ride builds up no fall distance.
			entity.resetFallDistance();
			if (state.getValue(RICHTING) == Richting.OMLAAG) {
				// Downward speed is fixed. Sideways speed is only clamped, never set.
				entity.setDeltaMovement(klem(v.x), -ZAK, klem(v.z));
				return;
			}
			boolean top = isTop(level, pos);
			// The push starts one block below the top as well. The exit is always searched from
			// the top block.
			if (top || isTop(level, pos.above())) {
				// Bij de top: zijwaartse zet richting de vrije uitgang.
				Direction uit = uitgang(level, top ? pos : pos.above());
				if (uit != null) {
					entity.setDeltaMovement(uit.getStepX() * TOP_DUW, TOP_OP, uit.getStepZ() * TOP_DUW);
					return;
				}
			}
			// Anders: opstijgen, begrensd op STIJG.
			entity.setDeltaMovement(klem(v.x), Math.min(STIJG, Math.max(v.y, 0.0) + 0.15), klem(v.z));
		}

		private static double klem(double opzij) {
			return Mth.clamp(opzij, -OPZIJ, OPZIJ);
		}

		@Override
		protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effects, boolean moved) {
			// Only living entities and item entities are carried.
			if (!(entity instanceof LivingEntity) && !(entity instanceof ItemEntity)) return;
			// Passengers, flying players and spectators are not carried.
			if (entity.isPassenger() || entity instanceof Player player && (player.getAbilities().flying || player.isSpectator())) return;
			// Alleen het blok waar de voeten in staan draagt.
			if (Mth.floor(entity.getY() + 1.0E-4) != pos.getY()) return;
			draag(state, level, pos, entity);
			// draag runs on whichever side calls this. The timestamps are written only on the
			// server.
			if (!level.isClientSide()) {
				long nu = level.getGameTime();
				// Melding alleen na meer dan ZACHT_TICKS zonder stroom.
				if (entity instanceof ServerPlayer serverPlayer
						&& nu - entity.getPersistentData().getLongOr(GEMELD, -1000L) > ZACHT_TICKS) {
					serverPlayer.sendOverlayMessage(Component.translatable(
							"gui.guhs.einde2_bouw_bikinibodem." + state.getValue(RICHTING).getSerializedName()));
				}
				entity.getPersistentData().putLong(GEMELD, nu);
				entity.getPersistentData().putLong(ZACHT, nu);
			}
		}

		public static void onVal(LivingFallEvent event) {
			Entity entity = event.getEntity();
			// The window includes its end: a fall up to exactly 100 ticks after the last carry
			// does no damage. The -1000 default gives no grace to entities never carried.
			if (entity.level().getGameTime() - entity.getPersistentData().getLongOr(ZACHT, -1000L) <= ZACHT_TICKS) {
				event.setDamageMultiplier(0.0F);
			}
		}

		@Override
		public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
			boolean omlaag = state.getValue(RICHTING) == Richting.OMLAAG;
			// About one in three client animation ticks shows a bubble that drifts with the stream
			// direction.
			if (random.nextInt(3) == 0) {
				level.addParticle(ParticleTypes.BUBBLE_POP,
						pos.getX() + random.nextDouble(), pos.getY() + random.nextDouble(), pos.getZ() + random.nextDouble(),
						0.0, omlaag ? -0.08 : 0.12, 0.0);
			}
			// Af en toe een lichtdeeltje mee.
			if (random.nextInt(14) == 0) {
				level.addParticle(ParticleTypes.END_ROD,
						pos.getX() + random.nextDouble(), pos.getY() + random.nextDouble(), pos.getZ() + random.nextDouble(),
						0.0, omlaag ? -0.04 : 0.06, 0.0);
			}
		}
	}

	/**
	 * Wolkblok zonder valschade, met een kleur (0-3) die bij plaatsing uit de positie volgt
	 * (per 3 blokken in x en z).
	 */
	public static class Bloemwolk extends Block {
		public static final IntegerProperty KLEUR = IntegerProperty.create("kleur", 0, 3);

		public Bloemwolk(BlockBehaviour.Properties properties) {
			super(properties);
			this.registerDefaultState(this.stateDefinition.any().setValue(KLEUR, 0));
		}

		@Override
		protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
			builder.add(KLEUR);
		}

		@Override
		public BlockState getStateForPlacement(BlockPlaceContext context) {
			BlockPos pos = context.getClickedPos();
			// Integer division truncates toward zero, so x from -2 to 2 all give 0 and the band
			// around 0 is five blocks wide. Y changes the colour per block. Example: (4, 1, 7)
			// gives 1 + 1 + 2 = 4, which floorMod turns into 0. Example: (-3, 0, 0) gives -1,
			// which becomes 3.
			return this.defaultBlockState().setValue(KLEUR, Math.floorMod(pos.getX() / 3 + pos.getY() + pos.getZ() / 3, 4));
		}

		/** Geen valschade op de wolk. */
		@Override
		public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, double speed) { }
	}

	/** Draaibaar sierblok met een vaste vorm. */
	public static class Sierblok extends HorizontalDirectionalBlock {
		/**
		 * The codec always builds a full cube. The shape given at registration is not part of it.
		 */
		public static final MapCodec<Sierblok> CODEC = simpleCodec(p -> new Sierblok(Shapes.block(), p));

		private final VoxelShape vorm;

		public Sierblok(VoxelShape vorm, BlockBehaviour.Properties properties) {
			super(properties);
			this.vorm = vorm;
			this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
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
			// The block faces back toward the placing player.
			return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
		}

		@Override
		protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
			return this.vorm;
		}
	}

	/** Plat wandportret met een willekeurige soort (0-3). */
	public static class Zelfportret extends HorizontalDirectionalBlock {
		public static final MapCodec<Zelfportret> CODEC = simpleCodec(Zelfportret::new);
		public static final IntegerProperty SOORT = IntegerProperty.create("soort", 0, 3);

		/**
		 * Each shape is a 2-pixel slab on the side opposite FACING, against the block that was
		 * clicked.
		 */
		private static final VoxelShape NOORD = Block.box(0, 0, 14, 16, 16, 16);
		private static final VoxelShape ZUID = Block.box(0, 0, 0, 16, 16, 2);
		private static final VoxelShape OOST = Block.box(0, 0, 0, 2, 16, 16);
		private static final VoxelShape WEST = Block.box(14, 0, 0, 16, 16, 16);

		public Zelfportret(BlockBehaviour.Properties properties) {
			super(properties);
			this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(SOORT, 0));
		}

		@Override
		protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
			return CODEC;
		}

		@Override
		protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
			builder.add(FACING, SOORT);
		}

		@Override
		public BlockState getStateForPlacement(BlockPlaceContext context) {
			// A click on a wall side faces out from that wall. A click on a floor or ceiling faces
			// the player.
			Direction kant = context.getClickedFace().getAxis().isHorizontal() ? context.getClickedFace()
					: context.getHorizontalDirection().getOpposite();
			return this.defaultBlockState().setValue(FACING, kant)
					.setValue(SOORT, context.getLevel().getRandom().nextInt(4));
		}

		@Override
		protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
			return switch (state.getValue(FACING)) {
				case SOUTH -> ZUID;
				case EAST -> OOST;
				case WEST -> WEST;
				// Covers NORTH as well.
				default -> NOORD;
			};
		}

		// Geen collision: de portretten blokkeren niets.
		@Override
		protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
			return Shapes.empty();
		}
	}
}
