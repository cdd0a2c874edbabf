/*
 * Sets up the bikinibodem building blocks. It declares each block on a deferred block register and
 * gives every block in BLOCK_ITEMS a simple block item from the static initializer. register()
 * attaches both registers to the mod bus and hooks the current's fall handler onto the game bus,
 * then sets up Leegtemist. payloads() and creative() are called separately for the mist packet and
 * for the creative-tab contents.
 */
package nl.qualero.guhs.feature.einde2.bouwbikinibodem;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.einde2.zwevers.Kruimelkwallen;

/**
 * De bikinibodem-bouwblokken: registratie van blokken en blok-items, de valschade-listener
 * van de stroom, de leegtemist en de mist-payload.
 */
public final class E2BouwBikinibodemFeature {

	/**
	 * Both registers use the "guhs" namespace and only take effect once register() attaches them
	 * to the mod bus.
	 */
	public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

	/**
	 * Only the coral and the decorative blocks get this prefix; the bubble, the current and the
	 * flower cloud are registered under bare names.
	 */
	private static final String P = "einde2_bouw_bikinibodem_";

	/**
	 * Shared base for the decorative blocks: strength 1.0, and noOcclusion so that faces next to
	 * these partial shapes still render.
	 */
	private static BlockBehaviour.Properties sier(net.minecraft.world.level.material.MapColor kleur) {
		return BlockBehaviour.Properties.of().mapColor(kleur).strength(1.0F).noOcclusion();
	}

	// De mechanieken.
	public static final DeferredBlock<Block> ZEEPBEL = BLOCKS.registerBlock("zeepbel",
			BikinibodemBlokken.Zeepbel::new,
			() -> BlockBehaviour.Properties.ofFullCopy(Blocks.GLASS)
					.mapColor(net.minecraft.world.level.material.MapColor.COLOR_LIGHT_BLUE)
					.strength(0.8f).noLootTable());

	/**
	 * noCollision matches the empty collision shape in Bubbelstroom. pushReaction BLOCK stops
	 * pistons from moving a column. The light level is 10 for both directions.
	 */
	public static final DeferredBlock<Block> BUBBELSTROOM = BLOCKS.registerBlock("bubbelstroom",
			BikinibodemBlokken.Bubbelstroom::new,
			() -> BlockBehaviour.Properties.of()
					.mapColor(net.minecraft.world.level.material.MapColor.COLOR_LIGHT_BLUE)
					.noCollision().strength(0.4F).sound(net.minecraft.world.level.block.SoundType.WOOL)
					.noLootTable().noOcclusion().lightLevel(s -> 10)
					.isValidSpawn((state, level, pos, type) -> false)
					.isSuffocating((state, level, pos) -> false)
					.isViewBlocking((state, level, pos) -> false)
					.pushReaction(net.minecraft.world.level.material.PushReaction.BLOCK));

	/**
	 * The colour property is set only in getStateForPlacement, so blocks placed without a
	 * placement context keep the default colour 0.
	 */
	public static final DeferredBlock<Block> BLOEMWOLK = BLOCKS.registerBlock("bloemwolk",
			BikinibodemBlokken.Bloemwolk::new,
			() -> BlockBehaviour.Properties.of()
					.mapColor(net.minecraft.world.level.material.MapColor.COLOR_PINK).strength(0.6f)
					.sound(net.minecraft.world.level.block.SoundType.WOOL)
					.instrument(net.minecraft.world.level.block.state.properties.NoteBlockInstrument.GUITAR)
					.lightLevel(s -> 10));

	// Lichtgevend koraal.
	public static final DeferredBlock<Block> KORAAL = BLOCKS.registerSimpleBlock(P + "koraal",
			() -> BlockBehaviour.Properties.ofFullCopy(Blocks.BRAIN_CORAL_BLOCK)
					.mapColor(net.minecraft.world.level.material.MapColor.COLOR_ORANGE)
					.lightLevel(s -> 14));

	// De sierblokken.
	public static final DeferredBlock<Block> PYLON = BLOCKS.registerBlock(P + "pylon",
			p -> new BikinibodemBlokken.Sierblok(Block.column(8, 0, 14), p),
			() -> sier(net.minecraft.world.level.material.MapColor.COLOR_ORANGE)
					.sound(SoundType.WOOL).pushReaction(PushReaction.DESTROY));
	/**
	 * Its shape and random type come from Zelfportret itself; only sound and piston behaviour are
	 * set here.
	 */
	public static final DeferredBlock<Block> ZELFPORTRET = BLOCKS.registerBlock(P + "zelfportret",
			BikinibodemBlokken.Zelfportret::new,
			() -> sier(net.minecraft.world.level.material.MapColor.WOOD)
					.sound(SoundType.WOOD).pushReaction(PushReaction.DESTROY));
	/**
	 * Narrow column 6 pixels wide and 15 high; it keeps its collision, unlike the camera.
	 */
	public static final DeferredBlock<Block> KLARINET = BLOCKS.registerBlock(P + "klarinet",
			p -> new BikinibodemBlokken.Sierblok(Block.column(6, 0, 15), p),
			() -> sier(net.minecraft.world.level.material.MapColor.COLOR_BLACK)
					.sound(SoundType.WOOD));
	/**
	 * Full cube that copies every iron-block property and skips sier(), so it keeps the occlusion
	 * and hardness of iron.
	 */
	public static final DeferredBlock<Block> KLUIS = BLOCKS.registerBlock(P + "kluis",
			p -> new BikinibodemBlokken.Sierblok(Shapes.block(), p),
			() -> BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK));
	public static final DeferredBlock<Block> KASSA = BLOCKS.registerBlock(P + "kassa",
			p -> new BikinibodemBlokken.Sierblok(Block.column(12, 0, 11), p),
			() -> sier(net.minecraft.world.level.material.MapColor.COLOR_CYAN)
					.sound(SoundType.METAL));
	/**
	 * The box covers the upper half of the block, so the camera appears to hang from above.
	 * noCollision lets players walk through it.
	 */
	public static final DeferredBlock<Block> CAMERA = BLOCKS.registerBlock(P + "camera",
			p -> new BikinibodemBlokken.Sierblok(Block.box(5, 8, 3, 11, 16, 13), p),
			() -> sier(net.minecraft.world.level.material.MapColor.METAL)
					.sound(SoundType.METAL).noCollision());
	public static final DeferredBlock<Block> ARCHIEFKAST = BLOCKS.registerBlock(P + "archiefkast",
			p -> new BikinibodemBlokken.Sierblok(Shapes.block(), p),
			() -> BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK)
					.mapColor(net.minecraft.world.level.material.MapColor.COLOR_GREEN));

	/** Alle blokken die een blok-item krijgen; ook de inhoud van de creative-tab. */
	public static final List<DeferredBlock<Block>> BLOCK_ITEMS = List.of(
			ZEEPBEL, BUBBELSTROOM, BLOEMWOLK, KORAAL, PYLON, ZELFPORTRET, KLARINET, KLUIS,
			KASSA, CAMERA, ARCHIEFKAST);

	static {
		// This block runs after the BLOCK_ITEMS field above is initialised. If it were moved above
		// that declaration, the list would still be null here.
		for (DeferredBlock<Block> block : BLOCK_ITEMS) {
			ITEMS.registerSimpleBlockItem(block);
		}
	}

	private E2BouwBikinibodemFeature() {
	}

	/**
	 * The fall handler goes on the game bus because LivingFallEvent is a game event, not a mod-bus
	 * event.
	 */
	public static void register(net.neoforged.bus.api.IEventBus modBus) {
		BLOCKS.register(modBus);
		ITEMS.register(modBus);
		net.neoforged.neoforge.common.NeoForge.EVENT_BUS
				.addListener(BikinibodemBlokken.Bubbelstroom::onVal);
		Leegtemist.register();
		Kruimelkwallen.ookIn(Leegtemist::inKwallenveld);
	}

	/** Payloads van dit domein (de mist). */
	public static void payloads(PayloadRegistrar registrar) {
		// Registered play-to-client only, so the mist packet can only be sent from server to
		// client.
		registrar.playToClient(Leegtemist.Mist.TYPE, Leegtemist.Mist.STREAM_CODEC,
				(payload, context) -> Leegtemist.Mist.handle(payload, context));
	}

	/** Creative-tab: elk bikinibodem-blok als stack. */
	public static void creative(java.util.function.Consumer<ItemStack> output) {
		// get() needs the blocks to be registered already, so this may only run after
		// registration, such as while a creative tab is being built.
		for (DeferredBlock<Block> block : BLOCK_ITEMS) {
			output.accept(new ItemStack(block.get()));
		}
	}
}
