/*
 * Declares the techbeurs blocks, their block items and block entity types in three deferred
 * registers under the guhs namespace. register attaches these to the mod event bus, adds a
 * listener that makes the Vadslamp and Vadsschakelaar block entities vadskracht network nodes, and
 * then calls Beurs.register. Block items come from the shared item helper, which adds a gray
 * translated lore line; creative hands two of them to a creative tab.
 */
package nl.qualero.guhs.feature.techbeurs;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.vadskracht.VadskrachtFeature;

/**
 * De blokken van de techbeurs: de Vadslamp, de Vadsschakelaar en het
 * Beursbeheer, met hun items en blok-entiteiten.
 */
public final class TechbeursFeature {

	/**
	 * All three registers use the namespace guhs, so the ids below become guhs:vadslamp and so on.
	 * Entries exist only once register(modBus) has attached the registers.
	 */
	public static final DeferredRegister.Blocks BLOCKS =
			DeferredRegister.createBlocks("guhs");
	public static final DeferredRegister.Items ITEMS =
			DeferredRegister.createItems("guhs");
	public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
			DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");

	/** De Vadslamp: een knoop in het vadsnetwerk die licht geeft. */
	public static final DeferredBlock<VadslampBlock> VADSLAMP = BLOCKS.registerBlock(
			"vadslamp", VadslampBlock::new, () -> BlockBehaviour.Properties.of()
					.mapColor(MapColor.COLOR_PINK).strength(1.5f, 6.0f).sound(SoundType.LANTERN)
					.noOcclusion()
					.lightLevel(VadslampBlock::licht).pushReaction(PushReaction.DESTROY));

	/**
	 * VADSLAMP is passed as a supplier. Its get() runs only inside the item factory, when the item
	 * registry fires, which is after the block exists.
	 */
	public static final DeferredItem<BlockItem> VADSLAMP_ITEM =
			item("vadslamp", VADSLAMP);

	/** Het licht van de Vadslamp: geen botsing, geen loot, meteen te breken. */
	public static final DeferredBlock<VadslampLicht> VADSLAMP_LICHT = BLOCKS.registerBlock(
			"vadslamp_licht", VadslampLicht::new, () -> BlockBehaviour.Properties.of()
					.replaceable().noCollision().noOcclusion().noLootTable()
					.instabreak().lightLevel(s -> 14).randomTicks()
					.pushReaction(PushReaction.DESTROY));

	/** De Vadsschakelaar: een knoop in het vadsnetwerk. */
	public static final DeferredBlock<VadsschakelaarBlock> VADSSCHAKELAAR = BLOCKS.registerBlock(
			"vadsschakelaar", VadsschakelaarBlock::new, () -> BlockBehaviour.Properties.of()
					.mapColor(MapColor.COLOR_PINK).strength(1.0f, 6.0f).sound(SoundType.METAL)
					.noOcclusion().pushReaction(PushReaction.DESTROY));

	public static final DeferredItem<BlockItem> VADSSCHAKELAAR_ITEM =
			item("vadsschakelaar", VADSSCHAKELAAR);

	/**
	 * The type accepts only the Vadsschakelaar block. VADSSCHAKELAAR.get() runs inside the
	 * supplier when block entity types register, after the blocks.
	 */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<VadsschakelaarBlock.Kern>> VADSSCHAKELAAR_BE =
			BLOCK_ENTITIES.register("vadsschakelaar", () -> new BlockEntityType<>(
					VadsschakelaarBlock.Kern::new, VADSSCHAKELAAR.get()));

	/** Het Beursbeheer: onbreekbaar, zonder loot en niet te verschuiven. */
	public static final DeferredBlock<BeursBeheer> BEURS_BEHEER = BLOCKS.registerBlock(
			"beurs_beheer", BeursBeheer::new, () -> BlockBehaviour.Properties.of()
					.mapColor(MapColor.COLOR_PINK).strength(-1.0f, 3_600_000.0f)
					.noLootTable().pushReaction(PushReaction.BLOCK));

	/**
	 * Block entity of the Beursbeheer; the game test finds it as the single caretaker and calls
	 * uitbouw on it.
	 */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BeursBeheer.Kern>> BEURS_BEHEER_BE =
			BLOCK_ENTITIES.register("beurs_beheer", () -> new BlockEntityType<>(
					BeursBeheer.Kern::new, BEURS_BEHEER.get()));

	/**
	 * This type is handed to the capability listener below, together with VADSSCHAKELAAR_BE.
	 */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<VadslampBlockEntity>> VADSLAMP_BE =
			BLOCK_ENTITIES.register("vadslamp", () -> new BlockEntityType<>(
					VadslampBlockEntity::new, VADSLAMP.get()));

	/** Registreert het blok-item, met een grijze lore-regel in de tooltip. */
	private static DeferredItem<BlockItem> item(String id, Supplier<? extends Block> block) {
		// Each call makes its own anonymous BlockItem subclass that captures id for the lore key.
		return ITEMS.registerItem(id, p -> new BlockItem(block.get(), p) {
			@Override
			public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
				// For id vadslamp the key is block.guhs.vadslamp.lore. The line is added for every
				// tooltip, whatever the flag.
				tooltip.accept(Component.translatable("block.guhs." + id + ".lore").withStyle(ChatFormatting.GRAY));
			}
		}, () -> new Item.Properties().useBlockDescriptionPrefix());
	}

	/** Registreert de registers en de capabilities, en daarna de {@link Beurs}. */
	public static void register(IEventBus modBus) {
		BLOCKS.register(modBus);
		ITEMS.register(modBus);
		BLOCK_ENTITIES.register(modBus);
		// capabilities runs when RegisterCapabilitiesEvent fires on the mod bus.
		modBus.addListener(TechbeursFeature::capabilities);

		Beurs.register();
	}

	/** De Vadslamp en de Vadsschakelaar zijn knopen in het vadsnetwerk. */
	private static void capabilities(RegisterCapabilitiesEvent event) {
		// get() is valid here because the capability event fires after the block entity types are
		// registered.
		VadskrachtFeature.knoopCapability(event, VADSLAMP_BE.get());
		VadskrachtFeature.knoopCapability(event, VADSSCHAKELAAR_BE.get());
	}

	/**
	 * Only static members, so no instances are made.
	 */
	private TechbeursFeature() {
	}

	/** De vadsblokken in de creatieve tab. */
	public static void creative(Consumer<ItemStack> output) {
		// Only these two block items are added; beurs_beheer and vadslamp_licht get no item from
		// this class.
		output.accept(new ItemStack(VADSLAMP_ITEM.get()));
		output.accept(new ItemStack(VADSSCHAKELAAR_ITEM.get()));
	}
}
