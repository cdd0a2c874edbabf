/*
 * Registers three decorative reward blocks in the "guhs" namespace, each with a plain block item
 * that takes the block's own name. The static registers fill as the class loads. register hands
 * them to the mod bus, and creative may only run after registration, because it calls get on the
 * item holders. The three blocks share the sier properties and differ only in map colour.
 */
package nl.qualero.guhs.feature.guhwinter.verhaal;

import java.util.function.Consumer;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** De beloningsblokken van de winterverhalen: elk afgerond hoofdstuk geeft er één. */
public final class VerhaalBlokken {

	public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

	public static final DeferredBlock<Block> PAKJESSTAPEL =
			BLOCKS.registerSimpleBlock("guhwinter_pakjesstapel", () -> sier(MapColor.COLOR_RED));
	public static final DeferredBlock<Block> KERSTSTUKJE =
			BLOCKS.registerSimpleBlock("guhwinter_kerststukje", () -> sier(MapColor.COLOR_GREEN));
	public static final DeferredBlock<Block> OLIEBOLLENKRAAM =
			BLOCKS.registerSimpleBlock("guhwinter_oliebollenkraam", () -> sier(MapColor.WOOD));

	public static final DeferredItem<BlockItem> PAKJESSTAPEL_ITEM = ITEMS.registerSimpleBlockItem(PAKJESSTAPEL);
	public static final DeferredItem<BlockItem> KERSTSTUKJE_ITEM = ITEMS.registerSimpleBlockItem(KERSTSTUKJE);
	public static final DeferredItem<BlockItem> OLIEBOLLENKRAAM_ITEM = ITEMS.registerSimpleBlockItem(OLIEBOLLENKRAAM);

	private VerhaalBlokken() {
	}

	/** Sierblokken: gewoon te plaatsen en weer op te pakken. */
	private static BlockBehaviour.Properties sier(MapColor kleur) {
		// Strength 0.5 sets both hardness and blast resistance. noOcclusion keeps the block from
		// hiding the faces of its neighbours.
		return BlockBehaviour.Properties.of().mapColor(kleur).strength(0.5F).noOcclusion().sound(SoundType.WOOD);
	}

	/**
	 * Both registers must be attached before the mod bus fires its registry events. Otherwise the
	 * holders above stay unbound and get fails.
	 */
	public static void register(IEventBus modBus) {
		BLOCKS.register(modBus);
		ITEMS.register(modBus);
	}

	public static void creative(Consumer<ItemStack> output) {
		// The items are listed in a fixed order, stapel, stukje, kraam, and each stack holds one
		// item.
		output.accept(new ItemStack(PAKJESSTAPEL_ITEM.get()));
		output.accept(new ItemStack(KERSTSTUKJE_ITEM.get()));
		output.accept(new ItemStack(OLIEBOLLENKRAAM_ITEM.get()));
	}
}
