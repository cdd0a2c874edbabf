/*
 * Makes one block per player the charging point of that player's tube network, with the network's
 * charge held in HamsterNet rather than in the block. Placing the block, or clicking one that has
 * no owner yet, registers it as the owner's node and replaces any earlier node. Loading registers
 * it again only if the net has no node for that owner, and removal unregisters it only while it is
 * still the registered node. As a VadsOpslag it accepts charge but never gives any back: its room
 * and its loading pass straight to the owner's charge in the net, capped at 4000. isHet is the
 * shared check that stops a replaced block from taking part.
 */
package nl.qualero.guhs.feature.hamsterbuis;

import com.mojang.serialization.MapCodec;

import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import nl.qualero.guhs.feature.vadskracht.MachineBlock;
import nl.qualero.guhs.feature.vadskracht.MachineBlockEntity;
import nl.qualero.guhs.feature.vadskracht.VadsOpslag;

/**
 * Het knooppunt van een speler: het blok waarlangs de lading van zijn hamsterbuis-net wordt
 * opgeladen. Ontladen kan er niet.
 */
public final class Knooppunt {

	private Knooppunt() {
	}

	public static class Block extends MachineBlock {
		public static final MapCodec<Block> CODEC = simpleCodec(Block::new);

		public Block(BlockBehaviour.Properties p) {
			super(p);
		}

		@Override
		protected MapCodec<? extends BaseEntityBlock> codec() {
			return CODEC;
		}

		@Nullable
		@Override
		public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
			return new BlockEntityImpl(pos, state);
		}

		@Override
		public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
			super.setPlacedBy(level, pos, state, placer, stack);
			// setPlacedBy also runs on the client, so registration happens only for a server-side
			// player whose block entity already exists.
			if (placer instanceof ServerPlayer player && level.getBlockEntity(pos) instanceof BlockEntityImpl k) {
				k.wordtKnooppunt(player);
			}
		}

		@Override
		protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
				BlockHitResult hit) {
			// Only the server reacts, and the click is reported as handled on both sides.
			if (player instanceof ServerPlayer speler && level.getBlockEntity(pos) instanceof BlockEntityImpl k) {
				k.vertel(speler);
			}
			return InteractionResult.SUCCESS;
		}
	}

	public static class BlockEntityImpl extends MachineBlockEntity implements VadsOpslag {

		public BlockEntityImpl(BlockPos pos, BlockState state) {
			super(HamsterbuisFeature.KNOOPPUNT_BE.get(), pos, state, 0, 0);
		}

		/** Dit blok wordt het knooppunt van zijn plaatser en vervangt een eventueel ouder knooppunt. */
		public void wordtKnooppunt(ServerPlayer player) {
			// The owner is stored before the net is touched, so later isHet checks on this block
			// already see it.
			zetEigenaar(player.getUUID());
			HamsterNet net = HamsterNet.van(player.level().getServer());
			// The old node is read before it is overwritten so the message can tell a move from a
			// first node. A node at another position or dimension gives "verhuisd"; none, or the
			// same spot, gives "nieuw".
			GlobalPos oud = net.knooppunt(player.getUUID());
			GlobalPos hier = GlobalPos.of(player.level().dimension(), worldPosition);
			net.zetKnooppunt(player.getUUID(), hier);
			player.sendSystemMessage(Component.translatable(oud != null && !oud.equals(hier)
					? "block.guhs.hamsterknooppunt.verhuisd" : "block.guhs.hamsterknooppunt.nieuw")
					.withStyle(ChatFormatting.LIGHT_PURPLE));
			sync();
		}

		/** Is dit blok nog echt het aangemelde knooppunt van zijn eigenaar? */
		boolean isHet() {
			UUID e = eigenaar();
			// Holds only on the server, with an owner, and while the net's node for that owner is
			// this dimension and position. A block whose node was replaced elsewhere returns
			// false.
			return e != null && level instanceof ServerLevel server
					&& GlobalPos.of(server.dimension(), worldPosition)
							.equals(HamsterNet.van(server.getServer()).knooppunt(e));
		}

		/** Toont de stand van het net van de eigenaar: lading, maximum, reiskosten en aantal stations. */
		void vertel(ServerPlayer speler) {
			UUID e = eigenaar();
			// An unowned block is claimed by the first click, through the same path as placing it.
			if (e == null) {
				wordtKnooppunt(speler);
				return;
			}
			HamsterNet net = HamsterNet.van(speler.level().getServer());
			if (!isHet()) {
				speler.sendOverlayMessage(Component.translatable("block.guhs.hamsterknooppunt.niet_meer"));
				return;
			}
			// The arguments are the charge, the 4000 maximum, the 100 travel cost and the station
			// count. The text is green while the net runs and gold otherwise.
			speler.sendSystemMessage(Component.translatable("block.guhs.hamsterknooppunt.stand",
					net.lading(e), 4000L, 100, net.aantal(e))
					.withStyle(net.draait(e) ? ChatFormatting.GREEN : ChatFormatting.GOLD));
		}

		@Override
		public void onLoad() {
			super.onLoad();
			// The node is restored only when the net has none for this owner, so an older block
			// that loads cannot take over from a newer node.
			if (level instanceof ServerLevel server && eigenaar() != null
					&& HamsterNet.van(server.getServer()).knooppunt(eigenaar()) == null) {
				HamsterNet.van(server.getServer()).zetKnooppunt(eigenaar(),
						GlobalPos.of(server.dimension(), worldPosition));
			}
		}

		@Override
		public void preRemoveSideEffects(BlockPos pos, BlockState state) {
			// A replaced node being broken leaves the newer registration alone.
			if (level instanceof ServerLevel server && isHet()) {
				// knooppunt afmelden bij het net
				HamsterNet.van(server.getServer()).zetKnooppunt(eigenaar(), null);
			}
			super.preRemoveSideEffects(pos, state);
		}

		@Override
		public long vadsInhoud() {
			// Always 0, because the charge lives in the net and not in this block.
			return 0;
		}

		@Override
		public long vadsMax() {
			// Remaining room is 4000 minus the net's charge: for example, a charge of 3200 leaves
			// 800. It is 0 on a block that is no longer the node, so nothing flows into it.
			if (level instanceof ServerLevel server && isHet()) {
				return 4000L - HamsterNet.van(server.getServer()).lading(eigenaar());
			}
			return 0;
		}

		@Override
		public long vadsLaad(long vk) {
			if (level instanceof ServerLevel server && isHet()) {
				// Forwards to the net's laad for the owner and returns its result unchanged.
				return HamsterNet.van(server.getServer()).laad(eigenaar(), vk);
			}
			return 0;
		}

		@Override
		public long vadsOntlaad(long vk) {
			return 0;
		}

		@Override
		protected boolean kanWerken() {
			return true;
		}

		@Override
		protected boolean isVol() {
			// This check needs only an owner, not isHet. It reports full once the owner's charge
			// reaches 4000.
			return level instanceof ServerLevel server && eigenaar() != null
					&& HamsterNet.van(server.getServer()).lading(eigenaar()) >= 4000L;
		}

		@Override
		protected void werk() {
		}

		@Override
		protected boolean isInvoer(int vak) {
			return false;
		}

		@Override
		protected boolean isUitvoer(int vak) {
			return false;
		}

		@Override
		public void vadsRegels(Consumer<Component> regels) {
			// Tooltip lines appear only on the server and only for an owned block.
			if (level instanceof ServerLevel server && eigenaar() != null) {
				HamsterNet net = HamsterNet.van(server.getServer());
				regels.accept(Component.translatable("block.guhs.hamsterknooppunt.lading",
						net.lading(eigenaar()), 4000L).withStyle(ChatFormatting.AQUA));
				regels.accept(Component.translatable("block.guhs.hamsterknooppunt.reis", 100)
						.withStyle(ChatFormatting.GRAY));
			}
		}

		@Override
		protected void clientTick() {
			// About one client tick in five adds a bubble. Its x and z are jittered up to 0.4 from
			// the centre, it sits at 1.05 just above the top, and it drifts upward at 0.05.
			if (level == null || level.getRandom().nextInt(5) != 0) {
				return;
			}
			level.addParticle(ParticleTypes.BUBBLE_POP,
					worldPosition.getX() + 0.5 + (level.getRandom().nextDouble() - 0.5) * 0.8,
					worldPosition.getY() + 1.05,
					worldPosition.getZ() + 0.5 + (level.getRandom().nextDouble() - 0.5) * 0.8,
					0.0, 0.05, 0.0);
		}
	}
}
