/*
 * Registers the insect-house blocks: two kinds of glass and the info board with its block entity.
 * Each block in ALLE gets a matching block item, and `creative` lists those blocks. `register`
 * must attach all three deferred registers to the mod bus. The board opens its text through its
 * block entity when a server player clicks it.
 */
package nl.qualero.guhs.feature.safari.kriebel;

import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** De blokken van het kriebelhuis: terrariumglas, kasglas en het infobord bij een soort. */
public final class KriebelBlokken {
	/**
	 * All three registers use the literal "guhs" namespace, not the mod-id constant.
	 */
	public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
	public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
			DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");

	/** Glas voor de bakken: doorzichtig, zodat je (en de camera) de dieren ziet. */
	public static final DeferredBlock<TransparentBlock> TERRARIUMGLAS = BLOCKS.registerBlock(
			"terrariumglas", TransparentBlock::new,
			() -> BlockBehaviour.Properties.ofFullCopy(Blocks.GLASS));

	/** Glas voor de kas van de kriebelzaal. */
	public static final DeferredBlock<TransparentBlock> KASGLAS = BLOCKS.registerBlock(
			"kasglas", TransparentBlock::new,
			() -> BlockBehaviour.Properties.ofFullCopy(Blocks.GLASS).mapColor(MapColor.COLOR_LIGHT_GREEN));

	/** Het bordje bij een bak; wie het aanklikt, leest over de soort. */
	public static final DeferredBlock<Infobord> INFOBORD = BLOCKS.registerBlock(
			"infobord", Infobord::new,
			() -> BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS).strength(1.0F).noOcclusion());

	/**
	 * The type is bound to INFOBORD only. The supplier calls INFOBORD.get() at registration time,
	 * so the block must already be registered by then.
	 */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<InfobordBlockEntity>> INFOBORD_BE =
			BLOCK_ENTITIES.register("infobord", () -> new BlockEntityType<>(InfobordBlockEntity::new, INFOBORD.get()));

	/** Elk kriebelblok, met een item en een plek in de creatieve tab. */
	public static final List<DeferredBlock<?>> ALLE = List.of(TERRARIUMGLAS, KASGLAS, INFOBORD);

	static {
		// Stays below ALLE: each block item takes the block's own name.
		for (DeferredBlock<?> blok : ALLE) {
			// The item is created when the class loads, so it is queued before ITEMS is attached
			// to the bus.
			ITEMS.registerSimpleBlockItem(blok);
		}
	}

	private KriebelBlokken() {
	}

	public static void register(IEventBus modBus) {
		// Each register must be attached before the mod bus fires its registry events. If one is
		// left out, its entries never exist.
		BLOCKS.register(modBus);
		ITEMS.register(modBus);
		BLOCK_ENTITIES.register(modBus);
	}

	public static void creative(Consumer<ItemStack> output) {
		// Tab order follows ALLE: terrarium glass, then greenhouse glass, then the board.
		for (DeferredBlock<?> blok : ALLE) {
			output.accept(new ItemStack(blok.get()));
		}
	}

	/** Het infobord: een dun bordje dat zijn soort in een block entity bewaart. */
	public static class Infobord extends BaseEntityBlock {
		public static final MapCodec<Infobord> CODEC = simpleCodec(Infobord::new);

		/**
		 * In pixels from 0 to 16: 14 wide (x 1 to 15), 14 high and 4 thick (z 6 to 10), centred
		 * front to back. The shape is the same whatever way the board faces.
		 */
		private static final VoxelShape VORM = Block.box(1, 0, 6, 15, 14, 10);

		public Infobord(BlockBehaviour.Properties properties) {
			super(properties);
		}

		@Override
		protected MapCodec<? extends BaseEntityBlock> codec() {
			return CODEC;
		}

		@Override
		public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
			// Every board gets a new, empty block entity; the kind it describes is stored on that
			// entity.
			return new InfobordBlockEntity(pos, state);
		}

		@Override
		protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
			return VORM;
		}

		@Override
		protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
				BlockHitResult hit) {
			// Only the server reads, and only when the block entity at pos really is an
			// InfobordBlockEntity.
			if (player instanceof ServerPlayer p && level.getBlockEntity(pos) instanceof InfobordBlockEntity be) {
				be.lees(p);
			}
			// SUCCESS is returned on both sides even when nothing was read, so the click is taken
			// by the board either way.
			return InteractionResult.SUCCESS;
		}
	}
}
