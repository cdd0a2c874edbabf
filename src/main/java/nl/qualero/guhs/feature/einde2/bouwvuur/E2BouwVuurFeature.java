/*
 * Declares six building blocks, each with a matching block item, in deferred registers under the
 * "guhs" namespace, which register() then attaches to the mod event bus. Most blocks start from
 * the shared stone properties of steen(). The item list is derived from the block list, so each
 * item reuses its block's id path. creative() puts one stack per block on a creative tab, in the
 * order of BLOKKEN.
 */
package nl.qualero.guhs.feature.einde2.bouwvuur;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.balto.BaltoBlocks;

/**
 * Einde 2 — de VuurNatie-bouw. Voorraad: lauwe lava, lauwe vlam, vuurnatie-embleem, portret,
 * zonnesteen, lotustegel.
 */
public final class E2BouwVuurFeature {

    public static final String STRUCTUUR = "vuurnatie_hoofdstad";
    public static final String LAAG_LEEUWSCHILDPAD = "leeuwschildpad";

    private E2BouwVuurFeature() {}

    /**
     * Builds a fresh Properties each call: hardness 1.5, blast resistance 6, base-drum note, stone
     * sound. A caller's chained setters, such as sound(), replace these values for that block
     * only.
     */
    private static BlockBehaviour.Properties steen(MapColor kleur) {
        return BlockBehaviour.Properties.of().mapColor(kleur).instrument(NoteBlockInstrument.BASEDRUM)
                .strength(1.5f, 6f).sound(SoundType.STONE);
    }

    /**
     * Entries in both registers exist only after register() attaches them to the mod bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /** Lichtgevende lava-steen. */
    public static final DeferredBlock<Block> LAUWE_LAVA = BLOCKS.registerSimpleBlock("einde2_bouw_vuur_lauwe_lava",
            () -> steen(MapColor.FIRE).sound(SoundType.BASALT).lightLevel(s -> 15));
    /** Lichtgevende vlam zonder botsing; breekt direct en bij duwen. */
    public static final DeferredBlock<Block> LAUWE_VLAM = BLOCKS.registerSimpleBlock("einde2_bouw_vuur_lauwe_vlam",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.FIRE).noCollision().instabreak()
                    .sound(SoundType.WOOL).lightLevel(s -> 15).noOcclusion()
                    .pushReaction(PushReaction.DESTROY));
    public static final DeferredBlock<Block> EMBLEEM = BLOCKS.registerSimpleBlock("einde2_bouw_vuur_embleem",
            () -> steen(MapColor.NETHER));
    /**
     * Keeps stone hardness but swaps in the wood sound.
     */
    public static final DeferredBlock<Block> PORTRET_MIKAI = BLOCKS.registerSimpleBlock("einde2_bouw_vuur_portret_mikai",
            () -> steen(MapColor.GOLD).sound(SoundType.WOOD));
    public static final DeferredBlock<Block> ZONNESTEEN = BLOCKS.registerSimpleBlock("einde2_bouw_vuur_zonnesteen",
            () -> steen(MapColor.SAND));
    public static final DeferredBlock<Block> LOTUSTEGEL = BLOCKS.registerSimpleBlock("einde2_bouw_vuur_lotustegel",
            () -> steen(MapColor.QUARTZ));

    /**
     * Drives both item registration and creative-tab order. A block left out of this list gets no
     * item and no tab entry. It must stay declared above BLOK_ITEMS, whose initializer streams
     * over it during class initialization.
     */
    public static final List<DeferredBlock<Block>> BLOKKEN = List.of(LAUWE_LAVA, LAUWE_VLAM,
            EMBLEEM, PORTRET_MIKAI, ZONNESTEEN, LOTUSTEGEL);

    /** Per blok een item met dezelfde naam. */
    public static final List<DeferredItem<BlockItem>> BLOK_ITEMS = BLOKKEN.stream()
            .map(blok -> ITEMS.<BlockItem>registerItem(blok.getId().getPath(),
                    p -> new BaltoBlocks.LoreBlock(blok.get(), p),
                    () -> new Item.Properties().useBlockDescriptionPrefix()))
            .toList();

    /**
     * Both registers must be attached during mod setup, or none of the blocks or items above get
     * created.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }

    /**
     * No network payloads to register for this build.
     */
    public static void payloads(PayloadRegistrar registrar) {}

    /**
     * Each stack comes from the block's registered item, so this works only once the registers
     * have run.
     */
    public static void creative(Consumer<ItemStack> output) {
        for (DeferredBlock<Block> blok : BLOKKEN) output.accept(new ItemStack(blok.get()));
    }
}
