/*
 * Awards boss loot to a single player: plaats pays the coins at once and places an owner-bound
 * chest whose block entity holds the items as saved stack tags, either directly or through the
 * optional Ceremonie hook. A click by the owner, or a call to lever, goes through open, which
 * hands out the items, drops what does not fit, plays effects, removes the block and then notifies
 * the hook. vanSpeler finds an owner's chests by scanning block entities chunk by chunk, and
 * Inhoud persists owner, name and items.
 */
package nl.qualero.guhs.feature.vadsrijk.kern.baas;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.storage.Nbt;

/** Baaskist met buit voor één speler; alleen de eigenaar kan hem openen. */
public class BaasKist extends BaseEntityBlock {

	public static final MapCodec<BaasKist> CODEC = simpleCodec(BaasKist::new);

	/** Optionele cosmetische haak rond neerzetten en openen. */
	@Nullable
	public static BaasKist.Ceremonie CEREMONIE;

	public BaasKist(BlockBehaviour.Properties p) {
		super(p);
	}

	@Override
	protected MapCodec<? extends BaseEntityBlock> codec() {
		return CODEC;
	}

	@Override
	protected RenderShape getRenderShape(BlockState state) {
		return RenderShape.MODEL;
	}

	@Override
	public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new Inhoud(pos, state);
	}

	/** Geeft de munten direct en zet een kist met de buit neer, eventueel via {@link #CEREMONIE}. */
	public static void plaats(ServerLevel sl, ServerPlayer p, BlockPos pos, LootTabel.Resultaat r) {
		// Coins go straight to the player here, so the chest itself only ever holds items.
		BaasStats.kist(p, r);
		if (r.munten() > 0) {
			Spelers.geefMunten(p, r.munten());
		}
		BlockPos plek = pos;
		// Climbs at most four blocks while the spot is occupied: if pos and pos+1 are solid and
		// pos+2 is replaceable, the chest lands at pos+2; after four steps the last position is
		// used as it is.
		for (int i = 0; i < 4 && !sl.getBlockState(plek).canBeReplaced(); i++) {
			plek = plek.above();
		}
		final BlockPos doel = plek;
		// Placement is wrapped in a Runnable so a ceremony can defer it; if the hook never runs
		// it, no chest appears.
		Runnable neerzetten = () -> {
			// Flag 3 notifies neighbours and sends the change to clients.
			sl.setBlock(doel, KernRegistry.BAASKIST.get().defaultBlockState(), 3);
			if (sl.getBlockEntity(doel) instanceof Inhoud in) {
				in.eigenaar = p.getUUID();
				in.naam = p.getGameProfile().name();
				for (ItemStack s : r.items()) {
					// Stacks are kept as saved tags so the list can be stored by Inhoud without
					// conversion.
					in.items.add(Nbt.saveStack(sl.registryAccess(), s));
				}
				in.setChanged();
			}
			sl.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, doel.getX() + 0.5, doel.getY() + 1,
					doel.getZ() + 0.5, 20, 0.3, 0.5, 0.3, 0.2);
			sl.playSound(null, doel, SoundEvents.CHEST_LOCKED, net.minecraft.sounds.SoundSource.BLOCKS,
					1f, 1.4f);
		};
		if (CEREMONIE != null) {
			CEREMONIE.val(sl, p, plek, r.items(), neerzetten);
		} else {
			neerzetten.run();
		}
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
			Player player, BlockHitResult hit) {
		// Every branch returns SUCCESS, so the click is consumed on the client side and for
		// non-owners as well.
		if (level instanceof ServerLevel sl && player instanceof ServerPlayer p
				&& level.getBlockEntity(pos) instanceof Inhoud in) {
			// A chest with no owner set can be opened by anyone through a click.
			if (in.eigenaar != null && !in.eigenaar.equals(p.getUUID())) {
				p.sendOverlayMessage(Component.translatable("vadsrijk.kern.baaskist.niet_jouw", in.naam)
						.withStyle(ChatFormatting.GRAY));
				return InteractionResult.SUCCESS;
			}
			open(sl, pos, p, in, pos);
			return InteractionResult.SUCCESS;
		}
		return InteractionResult.SUCCESS;
	}

	/** Geeft de buit aan de speler (of laat die bij volle inventaris vallen) en verwijdert de kist. */
	private static void open(ServerLevel sl, BlockPos pos, ServerPlayer p, Inhoud in, BlockPos toon) {
		List<ItemStack> buit = new ArrayList<>();

		for (CompoundTag t : in.items) {
			ItemStack s = Nbt.parseStack(sl.registryAccess(), t);
			if (s.isEmpty()) continue;
			// The copy is taken before the inventory add, because add can shrink the stack to
			// empty; hooks, the chat message and the ceremony list all see the full original
			// count.
			ItemStack kopie = s.copy();
			Haken.LOOT.forEach(h -> h.accept(p, kopie)); // loot-haken krijgen een kopie
			// A partial add leaves the remainder in s, which is then dropped as its own entity.
			if (!p.getInventory().add(s) || !s.isEmpty()) {
				// volle inventaris: item laten vallen, alleen voor de eigenaar op te rapen
				ItemEntity e = new ItemEntity(sl, p.getX(), p.getY(), p.getZ(), s);
				// The drop is bound to the owner and never despawns, so loot from a full inventory
				// is not lost or taken.
				e.setTarget(p.getUUID());
				e.setUnlimitedLifetime();
				sl.addFreshEntity(e);
			}
			p.sendSystemMessage(Component.translatable("vadsrijk.kern.baaskist.kreeg", kopie.getHoverName()));
			buit.add(kopie);
		}
		// Cleared before the block is removed, so the same block entity cannot hand out the items
		// twice.
		in.items.clear();

		Vec3 c = Vec3.atCenterOf(toon);
		sl.sendParticles(ParticleTypes.CHERRY_LEAVES, c.x, c.y, c.z, 30, 0.4, 0.4, 0.4, 0.05);
		sl.playSound(null, toon, SoundEvents.CHEST_OPEN, net.minecraft.sounds.SoundSource.BLOCKS, 1f, 1.2f);
		sl.playSound(null, toon, SoundEvents.PLAYER_LEVELUP, net.minecraft.sounds.SoundSource.BLOCKS, 0.6f, 1.8f);
		// The block is set to air at pos while the effects play at toon, which can be a different
		// position when called from lever.
		sl.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
		if (CEREMONIE != null) CEREMONIE.open(sl, p, toon, buit);
	}

	// opent de kist voor de eigenaar zonder klik
	public static boolean lever(ServerLevel sl, BlockPos pos, ServerPlayer p) {
		if (!(sl.getBlockEntity(pos) instanceof Inhoud in)) return false;
		// Unlike a click, this path refuses a chest without an owner.
		if (in.eigenaar == null || !in.eigenaar.equals(p.getUUID())) return false;
		// The chest position stays pos for removal; only particles and sounds move to the player.
		open(sl, pos, p, in, p.blockPosition()); // effecten bij de speler tonen
		return true;
	}

	/** Posities van de kisten van deze eigenaar binnen het gebied. */
	public static List<BlockPos> vanSpeler(ServerLevel sl, UUID eigenaar, BlockPos min, BlockPos max) {
		List<BlockPos> uit = new ArrayList<>();
		// Shifting by four turns block coordinates into chunk coordinates: min x -5 and max x 20
		// give chunks -1 to 1.
		for (int cx = min.getX() >> 4; cx <= max.getX() >> 4; cx++) {
			for (int cz = min.getZ() >> 4; cz <= max.getZ() >> 4; cz++) {
				for (BlockEntity be : sl.getChunk(cx, cz).getBlockEntities().values()) {
					BlockPos b = be.getBlockPos();
					// Chunks cover more than the box, so each position is checked again against
					// the inclusive bounds on all three axes.
					if (be instanceof Inhoud in && eigenaar.equals(in.eigenaar)
							&& b.getX() >= min.getX() && b.getX() <= max.getX()
							&& b.getY() >= min.getY() && b.getY() <= max.getY()
							&& b.getZ() >= min.getZ() && b.getZ() <= max.getZ()) {
						uit.add(b);
					}
				}
			}
		}
		return uit;
	}

	/** Cosmetische haak voor baaskisten. */
	public interface Ceremonie {
		/** Vóór het neerzetten; roept {@code neerzetten} aan om de kist te plaatsen. */
		void val(ServerLevel sl, ServerPlayer p, BlockPos pos, List<ItemStack> buit, Runnable neerzetten);

		/** Na het openen; de kist is dan al weg. */
		void open(ServerLevel sl, ServerPlayer p, BlockPos pos, List<ItemStack> buit);
	}

	public static class Inhoud extends BlockEntity {
		@Nullable UUID eigenaar;   // alleen deze speler mag openen
		String naam = "";          // naam van de eigenaar, voor de melding aan anderen
		final List<CompoundTag> items = new ArrayList<>();

		public Inhoud(BlockPos pos, BlockState state) {
			super(KernRegistry.BAASKIST_BE.get(), pos, state);
		}

		@Override
		protected void saveAdditional(ValueOutput out) {
			super.saveAdditional(out);
			// The owner is written only when set; loading reads a missing entry back as null,
			// which keeps ownerless chests open to any click.
			if (eigenaar != null) out.store("eigenaar", UUIDUtil.CODEC, eigenaar);
			out.putString("naam", naam);
			// A copy is stored so the written list does not follow later changes to items.
			out.store("items", CompoundTag.CODEC.listOf(), List.copyOf(items));
		}

		@Override
		protected void loadAdditional(ValueInput in) {
			super.loadAdditional(in);
			eigenaar = in.read("eigenaar", UUIDUtil.CODEC).orElse(null);
			naam = in.getStringOr("naam", "");
			// Cleared first so reloading into an existing entity does not append to old contents.
			items.clear();
			items.addAll(in.read("items", CompoundTag.CODEC.listOf()).orElse(List.of()));
		}
	}

	static Codec<UUID> uuid() {
		return UUIDUtil.CODEC;
	}
}
