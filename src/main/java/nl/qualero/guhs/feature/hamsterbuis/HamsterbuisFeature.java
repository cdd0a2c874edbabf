/*
 * Declares the hamsterbuis content under the "guhs" namespace: the knooppunt and station blocks,
 * their block items and block entity types, plus the trip price and buffer size that HamsterNet
 * uses to charge and cap VK per owner. Nothing is registered until register hands the deferred
 * registers the mod event bus. The payloads method passes networking setup to HamsterPayloads, and
 * creative hands both items to a creative tab. REIS and BUFFER also feed the item tooltips, so
 * changing them changes the shown text.
 */
package nl.qualero.guhs.feature.hamsterbuis;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * De hamsterbuis: een netwerk van stations waartussen je kunt reizen.
 *
 * <ul>
 * <li>Het <b>knooppunt</b> houdt VK vast voor wie het eigent; elke reis kost {@link #REIS}.</li>
 * <li>Een <b>station</b> is een hamsterbuis-aansluiting: je richt hem in, geeft hem een naam,
 *     en daarna kies je er tussen vanaf elke andere. Je kunt ze verzetten; ze houden hun id.</li>
 * </ul>
 */
public final class HamsterbuisFeature {

	/** VK die één reis kost. */
	public static final int REIS = 100;

	/** De buffer van het knooppunt; genoeg voor veertig reizen. */
	public static final long BUFFER = 4000L;

	/**
	 * All three registers share the "guhs" namespace, and each entry is built from its supplier
	 * when the matching registry event fires, not when this class loads.
	 */
	public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
	public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister
			.create(Registries.BLOCK_ENTITY_TYPE, "guhs");

	/**
	 * Pistons cannot move the knooppunt (PushReaction.BLOCK), it only drops with the correct tool,
	 * and it always gives off light level 6 whatever its state.
	 */
	public static final DeferredBlock<Knooppunt.Block> KNOOPPUNT = BLOCKS.registerBlock(
			"hamsterknooppunt", Knooppunt.Block::new, () -> BlockBehaviour.Properties.of()
					.mapColor(MapColor.COLOR_PINK).strength(2.5f, 6.0f)
					.sound(SoundType.METAL).requiresCorrectToolForDrops()
					.pushReaction(PushReaction.BLOCK).noOcclusion().lightLevel(s -> 6));
	/**
	 * The factory calls KNOOPPUNT.get(), so it only works once the block registry has been filled,
	 * which happens before items are registered.
	 */
	public static final DeferredItem<Item> KNOOPPUNT_ITEM = ITEMS.registerItem(
			"hamsterknooppunt",
			p -> lore(KNOOPPUNT, "block.guhs.hamsterknooppunt.lore", p),
			() -> new Item.Properties().rarity(Rarity.RARE).useBlockDescriptionPrefix());

	/**
	 * Unlike the knooppunt, the station drops without a particular tool; like it, it resists
	 * pistons. It glows at light level 4.
	 */
	public static final DeferredBlock<Station.BlockImpl> STATION = BLOCKS.registerBlock(
			"hamsterbuis_station", Station.BlockImpl::new, () -> BlockBehaviour.Properties.of()
					.mapColor(MapColor.COLOR_PINK).strength(1.5f, 6.0f)
					.sound(SoundType.GLASS).pushReaction(PushReaction.BLOCK)
					.noOcclusion().lightLevel(s -> 4));
	public static final DeferredItem<Item> STATION_ITEM = ITEMS.registerItem(
			"hamsterbuis_station",
			p -> lore(STATION, "block.guhs.hamsterbuis_station.lore", p),
			() -> new Item.Properties().useBlockDescriptionPrefix());

	/**
	 * Each block entity type is bound to exactly one block. The get() call sits inside the
	 * supplier, so the block is looked up at registration time, not at class load.
	 */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Knooppunt.BlockEntityImpl>> KNOOPPUNT_BE =
			BLOCK_ENTITIES.register("hamsterknooppunt",
					() -> new BlockEntityType<>(Knooppunt.BlockEntityImpl::new, KNOOPPUNT.get()));

	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Station.BlockEntityImpl>> STATION_BE =
			BLOCK_ENTITIES.register("hamsterbuis_station",
					() -> new BlockEntityType<>(Station.BlockEntityImpl::new, STATION.get()));

	private HamsterbuisFeature() {
	}

	/** Een BlockItem met een uitlegregel in de tooltip. */
	private static Item lore(DeferredBlock<?> blok, String sleutel, Item.Properties p) {
		// The anonymous subclass keeps normal block placement and only adds a tooltip line.
		return new BlockItem(blok.get(), p) {
			@Override
			public void appendHoverText(ItemStack stack, TooltipContext context,
					TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
				// REIS and BUFFER are passed as translation arguments, here 100 and 4000, so the
				// text follows the constants.
				tooltip.accept(Component.translatable(sleutel, REIS, BUFFER).withStyle(ChatFormatting.GRAY));
			}
		};
	}

	/**
	 * This must be called with the mod bus during mod construction. Without it, none of the
	 * blocks, items or block entity types above get registered.
	 */
	public static void register(IEventBus modBus) {
		BLOCKS.register(modBus);
		ITEMS.register(modBus);
		BLOCK_ENTITIES.register(modBus);
	}

	public static void payloads(PayloadRegistrar registrar) {
		HamsterPayloads.register(registrar);
	}

	/**
	 * Adds one stack of each item, knooppunt before station.
	 */
	public static void creative(Consumer<ItemStack> output) {
		output.accept(new ItemStack(KNOOPPUNT_ITEM.get()));
		output.accept(new ItemStack(STATION_ITEM.get()));
	}
}
