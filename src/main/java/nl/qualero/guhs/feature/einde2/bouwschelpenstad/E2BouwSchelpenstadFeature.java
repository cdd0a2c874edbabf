/*
 * Registers the decorative blocks of the shell-city build, gives each listed block a plain block
 * item, and feeds those items to a creative tab in list order. register attaches both registers to
 * the mod bus. It also puts Schelpenstad's per-player tick handler on the game event bus, so that
 * listener exists only once register has run. BLOKKEN is the one list that both item registration
 * and the creative tab read, so a new block needs only to be added there.
 */
package nl.qualero.guhs.feature.einde2.bouwschelpenstad;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Blokken van de schelpenstad-bouw van einde 2: de drooghoek van de souvenirwinkel (lamp,
 * stopcontact, sproeier), de souvenirs, het kroonkussen en de neon.
 */
public final class E2BouwSchelpenstadFeature {

    public static final DeferredRegister.Blocks BLOCKS =
        DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS =
        DeferredRegister.createItems("guhs");

    /**
     * Shared prefix that keeps every registry name here apart from the names of other builds.
     */
    private static final String P = "einde2_bouw_schelpenstad_";

    /** De drooglamp boven de droogtafel: brandt altijd. */
    public static final DeferredBlock<Block> DROOGLAMP = BLOCKS.registerSimpleBlock(
        P + "drooglamp",
        () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_YELLOW).strength(0.3F)
            .sound(SoundType.GLASS).lightLevel(state -> 15));

    /** Het stopcontact: een plaatje op de muur. */
    public static final DeferredBlock<SchelpenstadBlokken.Gericht> STOPCONTACT = BLOCKS.registerBlock(
        P + "stopcontact", SchelpenstadBlokken.Gericht::new,
        () -> BlockBehaviour.Properties.of().mapColor(MapColor.QUARTZ).strength(0.5F)
            .noCollision().noOcclusion());

    /** De sproeier onder het plafond. */
    public static final DeferredBlock<Block> SPROEIER = BLOCKS.registerSimpleBlock(
        P + "sproeier",
        () -> BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(0.5F)
            .sound(SoundType.METAL).noOcclusion());

    /** Gedroogde souvenirs op de planken. */
    public static final DeferredBlock<SchelpenstadBlokken.Souvenir> SOUVENIR = BLOCKS.registerBlock(
        P + "souvenir", SchelpenstadBlokken.Souvenir::new,
        () -> BlockBehaviour.Properties.of().mapColor(MapColor.SAND).strength(0.3F)
            .sound(SoundType.CORAL_BLOCK).noOcclusion());

    /** Het kussen onder de kroon. */
    public static final DeferredBlock<Block> KROONKUSSEN = BLOCKS.registerSimpleBlock(
        P + "kroonkussen",
        () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_RED).strength(0.8F)
            .sound(SoundType.WOOL));

    /** De neon van de kroeg, met lichtniveau 10. */
    public static final DeferredBlock<Block> NEON = BLOCKS.registerSimpleBlock(
        P + "neon",
        () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PINK).strength(0.3F)
            .sound(SoundType.GLASS).lightLevel(state -> 10));

    /** De sierblokken, die een item krijgen en in de creative-tab komen. */
    public static final List<DeferredBlock<? extends Block>> BLOKKEN = List.of(
        DROOGLAMP, STOPCONTACT, SPROEIER, SOUVENIR, KROONKUSSEN, NEON);

    static {
        // Must stay below BLOKKEN: static initialisers run in text order, and above it the list
        // would still be null.
        for (DeferredBlock<? extends Block> block : BLOKKEN) {
            ITEMS.registerSimpleBlockItem(block);
        }
    }

    /** Registers en de pier-controle van {@link Schelpenstad} op de spelertik. */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        // Unlike the two registers, this listener goes on the game bus and not on the mod bus.
        NeoForge.EVENT_BUS.addListener(Schelpenstad::onPlayerTick);
    }

    public static void payloads(PayloadRegistrar registrar) {
        // Geen payloads.
    }

    public static void creative(Consumer<ItemStack> output) {
        for (DeferredBlock<? extends Block> block : BLOKKEN) {
            // get() needs the filled registry, so the tab must be built after registration.
            output.accept(new ItemStack(block.get()));
        }
    }

    private E2BouwSchelpenstadFeature() {
    }
}
