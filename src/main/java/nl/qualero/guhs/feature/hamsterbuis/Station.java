/*
 * Manages tube stations: each placed block gets a random id and is registered in HamsterNet under
 * its placer, with its position and a numbered name. The block entity saves the id and owner, so
 * onLoad can register again or correct the position. Clicking the block, or stepping on it when
 * the cooldown allows, checks access with HamsterNet.mag and sends the screen data built by
 * scherm. Screen buttons return through actie, which travels, renames or toggles public access.
 * reis checks that the target still exists, charges the target owner's net and moves the player.
 * RUST_TOT is shared between stepping on a block and travelling.
 */
package nl.qualero.guhs.feature.hamsterbuis;

import com.mojang.serialization.MapCodec;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.feature.einde2.trap5.Thuispoort;

/**
 * Het hamsterbuis-station: een blok in het net van zijn eigenaar, vanwaar je naar andere
 * bereikbare stations reist. De reis wordt betaald uit de lading van het net van het doelstation.
 */
public final class Station {

	/** Afkoeling in ticks voordat een station de speler opnieuw opent. */
	static final int RUST = 60;
	/**
	 * Maps a player to the game time until which stepping on any station does not open the screen.
	 * It is shared by every station in every dimension.
	 */
	static final Map<UUID, Long> RUST_TOT = new HashMap<>();

	private Station() {
	}

	public static class BlockImpl extends BaseEntityBlock {
		public static final MapCodec<BlockImpl> CODEC = simpleCodec(BlockImpl::new);
		public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
		/**
		 * The collision is a 2-pixel floor while the outline is inset by 1 pixel. A player
		 * therefore stands inside the block's space, where entityInside is called.
		 */
		private static final VoxelShape VLOER = Block.box(0, 0, 0, 16, 2, 16);
		private static final VoxelShape OMTREK = Block.box(1, 0, 1, 15, 16, 15);

		public BlockImpl(BlockBehaviour.Properties p) {
			super(p);
			registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
		}

		@Override
		protected MapCodec<? extends BaseEntityBlock> codec() {
			return CODEC;
		}

		@Override
		protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
			builder.add(FACING);
		}

		@Override
		public BlockState getStateForPlacement(BlockPlaceContext context) {
			// The front faces the placer, opposite to the direction they look.
			return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
		}

		@Override
		protected BlockState rotate(BlockState state, Rotation rotation) {
			return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
		}

		@Override
		protected BlockState mirror(BlockState state, Mirror mirror) {
			// Mirroring is done as the rotation that the mirror gives for the current facing.
			return state.rotate(mirror.getRotation(state.getValue(FACING)));
		}

		@Override
		protected RenderShape getRenderShape(BlockState state) {
			return RenderShape.MODEL;
		}

		@Override
		protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
			return OMTREK;
		}

		@Override
		protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
			return VLOER;
		}

		@Nullable
		@Override
		public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
			return new BlockEntityImpl(pos, state);
		}

		@Override
		public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
			super.setPlacedBy(level, pos, state, placer, stack);
			// Registration is server side only, and the block entity must already exist.
			if (placer instanceof ServerPlayer player && level.getBlockEntity(pos) instanceof BlockEntityImpl s) {
				s.inschrijven(player);
			}
		}

		@Override
		protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
				BlockHitResult hit) {
			if (player instanceof ServerPlayer speler && level.getBlockEntity(pos) instanceof BlockEntityImpl s) {
				s.open(speler);
			}
			return InteractionResult.SUCCESS;
		}

		@Override
		protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity,
				InsideBlockEffectApplier effectApplier, boolean isPrecise) {
			// erop staan opent het scherm, maar niet opnieuw binnen de afkoeltijd
			if (entity instanceof ServerPlayer speler && !speler.isShiftKeyDown()
					&& level.getBlockEntity(pos) instanceof BlockEntityImpl s) {
				long nu = level.getGameTime();
				// A missing entry counts as 0, so the first step always opens the screen. Example:
				// at time 1000 with a stored 1030 nothing happens; at time 1030 it opens and
				// stores 1090. Holding shift lets a player stand on the block without opening it.
				if (RUST_TOT.getOrDefault(speler.getUUID(), 0L) <= nu) {
					RUST_TOT.put(speler.getUUID(), nu + RUST);
					s.open(speler);
				}
			}
		}
	}

	public static class BlockEntityImpl extends BlockEntity {
		/** null tot het station is ingeschreven */
		@Nullable
		UUID id;
		/**
		 * Null until the station is registered; both this field and id are saved with the block.
		 */
		@Nullable
		UUID eigenaar;

		public BlockEntityImpl(BlockPos pos, BlockState state) {
			super(HamsterbuisFeature.STATION_BE.get(), pos, state);
		}

		@Nullable
		public UUID id() {
			return id;
		}

		/** Meld dit blok als station aan bij het net, op naam van zijn plaatser. */
		public void inschrijven(ServerPlayer player) {
			HamsterNet net = HamsterNet.van(player.level().getServer());
			// An existing id is reused, so the net entry is overwritten instead of a second one
			// being added.
			if (id == null) {
				id = UUID.randomUUID();
			}
			eigenaar = player.getUUID();
			// The name number is the owner's current station count plus one: an owner with 3
			// stations gets a name numbered 4.
			int nr = net.aantal(player.getUUID()) + 1;
			net.zet(id, eigenaar, GlobalPos.of(player.level().dimension(), worldPosition),
					Component.translatable("block.guhs.hamsterbuis_station.naam_n", nr).getString());
			setChanged();
			// The station is registered even without a node; the player is only warned.
			if (net.knooppunt(eigenaar) == null) {
				player.sendSystemMessage(Component.translatable("block.guhs.hamsterbuis_station.geen_knooppunt")
						.withStyle(ChatFormatting.GOLD));
			}
		}

		@Override
		public void onLoad() {
			super.onLoad();
			// Only blocks that were registered before come back; an unregistered block waits for a
			// click.
			if (level instanceof ServerLevel server && id != null && eigenaar != null) {
				// opnieuw aanmelden als het net het station kwijt is of het ergens anders staat
				HamsterNet net = HamsterNet.van(server.getServer());
				HamsterNet.Station s = net.station(id);
				GlobalPos hier = GlobalPos.of(server.dimension(), worldPosition);
				if (s == null) {
					// When the net has lost the entry it is added back under the fixed name
					// "Hamsterbuis". When only the position differs, the existing name is kept.
					net.zet(id, eigenaar, hier, "Hamsterbuis");
				} else if (!s.plek.equals(hier)) {
					net.zet(id, eigenaar, hier, s.naam);
				}
			}
		}

		@Override
		public void preRemoveSideEffects(BlockPos pos, BlockState state) {
			// Breaking a registered block removes its entry from the net.
			if (level instanceof ServerLevel server && id != null) {
				HamsterNet.van(server.getServer()).wis(id);
			}
			super.preRemoveSideEffects(pos, state);
		}

		void open(ServerPlayer speler) {
			HamsterNet net = HamsterNet.van(speler.level().getServer());
			// An unknown station with no owner is registered by this click. One that has an owner
			// but is missing from the net does nothing.
			HamsterNet.Station hier = id == null ? null : net.station(id);
			if (hier == null) {
				if (eigenaar == null) {
					// nog geen eigenaar: de eerste klik schrijft het station in
					inschrijven(speler);
					hier = net.station(id);
				}
				if (hier == null) {
					return;
				}
			}
			if (!HamsterNet.mag(speler.level().getServer(), hier, speler.getUUID())) {
				speler.sendOverlayMessage(Component.translatable("block.guhs.hamsterbuis_station.niet_van_jou"));
				return;
			}
			// The payload carries the block position and the screen data built for this player.
			HamsterPayloads.stuur(speler, new HamsterPayloads.Open(worldPosition, scherm(speler, net, hier)));
		}

		/** De schermgegevens voor deze speler: namen, eigendom, bereikbare stations en lading. */
		private CompoundTag scherm(ServerPlayer speler, HamsterNet net, HamsterNet.Station hier) {
			CompoundTag d = new CompoundTag();
			d.putString("Naam", hier.naam);
			d.putBoolean("Eigenaar", hier.eigenaar.equals(speler.getUUID()));
			d.putBoolean("Openbaar", hier.openbaar);
			d.putLong("Lading", net.lading(hier.eigenaar));
			d.putLong("Max", 4000L);
			d.putInt("Kost", 100);
			d.putBoolean("Draait", net.draait(hier.eigenaar));
			d.putBoolean("Knooppunt", net.knooppunt(hier.eigenaar) != null);
			ListTag lijst = new ListTag();
			// Lists every station the player may reach except this one. The id is sent as text,
			// and the screen returns it as tekst for action 0.
			for (HamsterNet.Station s : net.bereikbaar(speler.level().getServer(), speler.getUUID())) {
				if (s.id.equals(hier.id)) {
					continue;
				}
				CompoundTag c = new CompoundTag();
				c.putString("Id", s.id.toString());
				c.putString("Naam", s.naam);
				c.putString("Dim", s.plek.dimension().identifier().toString());
				c.putInt("X", s.plek.pos().getX());
				c.putInt("Y", s.plek.pos().getY());
				c.putInt("Z", s.plek.pos().getZ());
				c.putBoolean("Eigen", s.eigenaar.equals(speler.getUUID()));
				c.putBoolean("Draait", net.draait(s.eigenaar));
				lijst.add(c);
			}
			d.put("Stations", lijst);
			return d;
		}

		/** Een schermknop gedrukt: 0 reis, 1 hernoem, 2 openbaar wisselen. */
		void actie(ServerPlayer speler, int actie, String tekst) {
			// Requests for an unregistered station are ignored. So are requests from a player
			// whose squared distance to the block centre is more than 64, that is, more than 8
			// blocks away.
			if (id == null || speler.distanceToSqr(Vec3.atCenterOf(worldPosition)) > 64) {
				return;
			}
			HamsterNet net = HamsterNet.van(speler.level().getServer());
			HamsterNet.Station hier = net.station(id);
			// The same access rule as opening is checked again, because the request comes from the
			// client.
			if (hier == null || !HamsterNet.mag(speler.level().getServer(), hier, speler.getUUID())) {
				return;
			}
			boolean eigen = hier.eigenaar.equals(speler.getUUID());
			switch (actie) {
				case 0 -> {
					// A malformed id throws IllegalArgumentException and is ignored. Travel
					// returns either way without refreshing the screen.
					try {
						reis(speler, UUID.fromString(tekst));
					} catch (IllegalArgumentException e) {
						return;
					}
					return;
				}
				case 1 -> {
					// Only the owner may rename, and the new name is stripped of surrounding
					// whitespace.
					if (eigen && !tekst.isBlank()) {
						net.hernoem(id, tekst.strip());
					}
				}
				case 2 -> {
					// Only the owner may switch public access, and the switch flips the current
					// value.
					if (eigen) {
						net.zetOpenbaar(id, !hier.openbaar);
					}
				}
				// Unknown action codes change nothing and do not refresh the screen.
				default -> {
					return;
				}
			}
			// scherm verversen na de wijziging
			HamsterPayloads.stuur(speler, new HamsterPayloads.Open(worldPosition,
					scherm(speler, net, net.station(id))));
		}

		/**
		 * Brengt de speler naar het station {@code naarId} als het netwerk nog kan betalen.
		 */
		public boolean reis(ServerPlayer speler, UUID naarId) {
			HamsterNet net = HamsterNet.van(speler.level().getServer());
			HamsterNet.Station naar = net.station(naarId);
			// The trip is refused for a missing target, for this station itself, or for a station
			// the player may not use.
			if (naar == null || naarId.equals(id) || !HamsterNet.mag(speler.level().getServer(), naar, speler.getUUID())) {
				return false;
			}
			// The target's dimension may not be loaded or may not exist.
			ServerLevel doelLevel = speler.level().getServer().getLevel(naar.plek.dimension());
			if (doelLevel == null) {
				speler.sendSystemMessage(Component.translatable("block.guhs.hamsterbuis_station.weg")
						.withStyle(ChatFormatting.GOLD));
				return false;
			}
			doelLevel.getChunk(naar.plek.pos()); // chunk laden zodat het doelblok te vinden is
			// If the stored position no longer holds a station with this id, the entry is stale.
			// It is removed before reporting the station as gone.
			if (!(doelLevel.getBlockEntity(naar.plek.pos()) instanceof BlockEntityImpl doel) || !naarId.equals(doel.id)) {
				net.wis(naarId);
				speler.sendSystemMessage(Component.translatable("block.guhs.hamsterbuis_station.weg")
						.withStyle(ChatFormatting.GOLD));
				return false;
			}
			// The fee is taken from the target owner's net only after every check has passed. If
			// payment fails, the message shows the cost of 100 and the player stays put.
			if (!net.betaal(naar.eigenaar)) {
				speler.sendSystemMessage(Component.translatable("block.guhs.hamsterbuis_station.stil", 100)
						.withStyle(ChatFormatting.GOLD));
				return false;
			}
			// vertrek
			ServerLevel van = speler.level();
			// Departure effects are played at the old spot before the player is moved.
			van.sendParticles(ParticleTypes.CLOUD, speler.getX(), speler.getY() + 0.8, speler.getZ(),
					16, 0.25, 0.6, 0.25, 0.08);
			van.sendParticles(ParticleTypes.BUBBLE_POP, speler.getX(), speler.getY() + 1.0, speler.getZ(),
					24, 0.3, 0.8, 0.3, 0.1);
			van.playSound(null, speler.blockPosition(), SoundEvents.BREEZE_WIND_CHARGE_BURST.value(),
					SoundSource.PLAYERS, 0.7f, 1.6f);
			// afkoeling, zodat het doelstation niet meteen weer opent
			RUST_TOT.put(speler.getUUID(), doelLevel.getGameTime() + RUST);
			// The arrival point is the bottom centre plus 0.15, just above the 2-pixel floor,
			// which is 0.125 high.
			Thuispoort.BlockEntityImpl.verplaats(speler, doelLevel,
					Vec3.atBottomCenterOf(naar.plek.pos()).add(0, 0.15, 0));
			// aankomst
			doelLevel.sendParticles(ParticleTypes.CLOUD, Vec3.atCenterOf(naar.plek.pos()).x,
					naar.plek.pos().getY() + 0.8, Vec3.atCenterOf(naar.plek.pos()).z, 16, 0.25, 0.6, 0.25, 0.08);
			// The arrival sound plays at the target block, heard by all nearby players.
			doelLevel.playSound(null, naar.plek.pos(), SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT,
					SoundSource.PLAYERS, 1.0f, 1.4f);
			speler.sendOverlayMessage(Component.translatable("block.guhs.hamsterbuis_station.woesj", naar.naam));
			return true;
		}

		@Override
		protected void saveAdditional(ValueOutput uit) {
			super.saveAdditional(uit);
			// Null values are written as absent, and loading turns an absent key back into null,
			// so an unregistered block stays unregistered.
			uit.storeNullable("Id", UUIDUtil.CODEC, id);
			uit.storeNullable("Eigenaar", UUIDUtil.CODEC, eigenaar);
		}

		@Override
		protected void loadAdditional(ValueInput in) {
			super.loadAdditional(in);
			id = in.read("Id", UUIDUtil.CODEC).orElse(null);
			eigenaar = in.read("Eigenaar", UUIDUtil.CODEC).orElse(null);
		}
	}
}
