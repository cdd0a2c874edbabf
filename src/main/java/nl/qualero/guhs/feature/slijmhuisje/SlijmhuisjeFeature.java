package nl.qualero.guhs.feature.slijmhuisje;

import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.huisje.Klusjes;
import nl.qualero.guhs.feature.klusjes.KlusGebied;
import nl.qualero.guhs.feature.vadskracht.VadskrachtFeature;

/**
 * Het slijmhuisje: een kracht-machine waarin een opgepakte guh slime woont en
 * guh slimeballs in de schaal legt. Registreert het huisje, de delen, het
 * opgepakte-slime-item, de block entity en het klusje.
 */
public final class SlijmhuisjeFeature {
	/**
	 * All three registers use the "guhs" namespace.
	 */
	public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
	public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
			DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");

	/** Klus-"soort" van het slijmhuisje (zie {@link SlijmpjesKlus}). */
	public static final String KLUS_SOORT = "slijmhuisje";

	/** Het slijmhuisje zelf – de kern, met het kussen en de schaal. */
	public static final DeferredBlock<SlijmhuisjeBlock> SLIJMHUISJE = BLOCKS.registerBlock("slijmhuisje",
			SlijmhuisjeBlock::new,
			() -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PINK).strength(2.0F, 3.0F)
					.sound(SoundType.WOOL).noOcclusion().pushReaction(PushReaction.BLOCK));
	/**
	 * Only the core gets a block item. The parts have no item and no loot.
	 */
	public static final DeferredItem<BlockItem> SLIJMHUISJE_ITEM = ITEMS.registerSimpleBlockItem(SLIJMHUISJE);

	/** Een slijmhuisje-deel (het huisje bestaat uit SLIJMHUISJE + 26 stuks hiervan).
	 *  Dropt niets en heeft geen eigen item. */
	public static final DeferredBlock<SlijmhuisjeDeelBlock> SLIJMHUISJE_DEEL = BLOCKS.registerBlock("slijmhuisje_deel",
			SlijmhuisjeDeelBlock::new,
			() -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PINK).strength(2.0F, 3.0F)
					.sound(SoundType.WOOL).noOcclusion().noLootTable().pushReaction(PushReaction.BLOCK));

	/** De opgepakte guh slime – onthoudt grootte en naam. */
	public static final DeferredItem<OpgepakteGuhSlimeItem> OPGEPAKTE_GUH_SLIME =
			ITEMS.registerItem("opgepakte_guh_slime", OpgepakteGuhSlimeItem::new, () -> new Item.Properties().stacksTo(1));

	/**
	 * The block entity type is bound only to the core block. The parts carry no machine state of
	 * their own.
	 */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SlijmhuisjeBlockEntity>> SLIJMHUISJE_BE =
			BLOCK_ENTITIES.register("slijmhuisje",
					() -> new BlockEntityType<>(SlijmhuisjeBlockEntity::new, SLIJMHUISJE.get()));

	/** Het klusje van het slijmhuisje. */
	public static final SlijmpjesKlus KLUS = new SlijmpjesKlus();

	/**
	 * Must receive the mod event bus so the deferred registers and the capability listener attach
	 * to it. The interaction listener goes on the game bus.
	 */
	public static void register(final IEventBus modBus) {
		BLOCKS.register(modBus);
		ITEMS.register(modBus);
		BLOCK_ENTITIES.register(modBus);

		// Capabilities are registered on the mod bus, after the types exist.
		modBus.addListener(SlijmhuisjeFeature::capabilities);

		// Een guh slime oppakken als item.
		NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.EntityInteract event) ->
				OpgepakteGuhSlimeItem.oppakken(event));

		// Het klusje in de Klusjes-lijst.
		Klusjes.registreer(KLUS);
		// Het slijmhuisje telt als klus-gebied.
		KlusGebied.registreer("slijmhuisje", (level, pos, state) -> state.getBlock() instanceof SlijmhuisjeBlock);
	}

	/** De vadskracht toegepast op het slijmhuisje en z'n delen (zie {@link VadskrachtFeature}). */
	private static void capabilities(final RegisterCapabilitiesEvent event) {
		// Machine capabilities sit on the core's block entity type. The parts get their own part
		// capabilities through their block.
		VadskrachtFeature.machineCapabilities(event, SLIJMHUISJE_BE.get());
		// Ook de delen krijgen capabilities.
		VadskrachtFeature.deelCapabilities(event, SLIJMHUISJE_DEEL.get());
	}

	/**
	 * Only the core is offered, because the parts have no item.
	 */
	public static void creative(final Consumer<ItemStack> output) {
		output.accept(new ItemStack(SLIJMHUISJE_ITEM.get()));
	}

	/**
	 * Static holder that is never instantiated.
	 */
	private SlijmhuisjeFeature() {}
}
