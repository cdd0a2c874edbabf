/*
 * Registers the pink Onderwol blocks, one block item per block and four worldgen features, all in
 * the "guhs" namespace, through three deferred registers. The block fields are built first. The
 * static initializer then walks BLOCK_ITEMS to queue an item for each block. The feature holders
 * follow. Nothing reaches the game until register attaches the three registers to the mod event
 * bus. Until then, every holder here stays unresolved.
 */
package nl.qualero.guhs.feature.onderwol;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HangingRootsBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.DripstoneClusterConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.PointedDripstoneConfiguration;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * De Onderwol-grot: registraties van de roze blokken, hun blok-items en de worldgen-features.
 * <ul>
 *   <li><b>Kristalpegel</b> (+ blok) — roze druipsteen die licht geeft</li>
 *   <li><b>Knuffelwortelaarde + -wortels</b> — bemesten laat wortels onder de aarde hangen</li>
 *   <li><b>Belletjeskristal</b> — klinkt bij lopen, vallen, slaan en projectielen</li>
 *   <li><b>Belletjestrosje</b> — klinkt bij gebruiken, slaan en projectielen</li>
 *   <li><b>Rozenkwarts-druppel</b> — klein, zwak lichtgevend kristal</li>
 * </ul>
 */
public final class OnderWolGrot {

    /**
     * Blocks and items share the "guhs" namespace, so each block item gets the same id as its
     * block.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("guhs");
    public static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(Registries.FEATURE, "guhs");

    /**
     * Copies every dripstone block property and changes only the map color. The block has no
     * behaviour of its own.
     */
    public static final DeferredBlock<Block> KRISTALPEGELBLOK = BLOCKS.registerSimpleBlock(
            "kristalpegelblok", () -> BlockBehaviour.Properties.ofFullCopy(Blocks.DRIPSTONE_BLOCK)
                    .mapColor(MapColor.COLOR_PINK));

    /**
     * The light level is computed per block state by Kristalpegel::licht rather than being a fixed
     * value.
     */
    public static final DeferredBlock<Kristalpegel> KRISTALPEGEL = BLOCKS.registerBlock(
            "kristalpegel", Kristalpegel::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.POINTED_DRIPSTONE)
                    .mapColor(MapColor.COLOR_PINK)
                    .lightLevel(Kristalpegel::licht));

    /**
     * The constructor reference receives the copied rooted-dirt properties. Its bonemeal override
     * reads KNUFFELWORTELS, which must therefore be registered as well.
     */
    public static final DeferredBlock<OnderWolGrotBlokken.Knuffelwortelaarde> KNUFFELWORTELAARDE =
            BLOCKS.registerBlock("knuffelwortelaarde", OnderWolGrotBlokken.Knuffelwortelaarde::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.ROOTED_DIRT)
                    .mapColor(MapColor.COLOR_PINK));

    public static final DeferredBlock<HangingRootsBlock> KNUFFELWORTELS =
            BLOCKS.registerBlock("knuffelwortels", HangingRootsBlock::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.HANGING_ROOTS)
                    .mapColor(MapColor.COLOR_PINK));

    public static final DeferredBlock<OnderWolGrotBlokken.Belletjeskristal> BELLETJESKRISTAL =
            BLOCKS.registerBlock("belletjeskristal", OnderWolGrotBlokken.Belletjeskristal::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.AMETHYST_BLOCK)
                    .mapColor(MapColor.COLOR_PINK));

    /**
     * The two floats are passed to the amethyst-cluster constructor as its shape sizes. The light
     * level is 4 for every state, whichever way the cluster faces.
     */
    public static final DeferredBlock<OnderWolGrotBlokken.Belletjestrosje> BELLETJESTROSJE =
            BLOCKS.registerBlock("belletjestrosje",
            p -> new OnderWolGrotBlokken.Belletjestrosje(7.0F, 10.0F, p),
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.AMETHYST_CLUSTER)
                    .mapColor(MapColor.COLOR_PINK).lightLevel(s -> 4));

    /**
     * The light level is a constant 2, half that of the bell cluster.
     */
    public static final DeferredBlock<AmethystClusterBlock> ROZENKWARTS_DRUPPEL =
            BLOCKS.registerBlock("rozenkwarts_druppel",
            p -> new AmethystClusterBlock(3.0F, 8.0F, p),
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.SMALL_AMETHYST_BUD)
                    .mapColor(MapColor.COLOR_PINK).sound(SoundType.SMALL_AMETHYST_BUD)
                    .lightLevel(s -> 2));

    /**
     * Static fields initialise in textual order. A block declared below this list would still be
     * null here, and List.of throws on null elements, so new blocks belong above it.
     */
    public static final List<DeferredBlock<? extends Block>> BLOCK_ITEMS = List.of(
            KRISTALPEGELBLOK, KRISTALPEGEL, KNUFFELWORTELAARDE, KNUFFELWORTELS,
            BELLETJESKRISTAL, BELLETJESTROSJE, ROZENKWARTS_DRUPPEL);
    static {
        // Each entry gets a plain block item with the block's id. A block left out of the list
        // gets no item.
        for (DeferredBlock<? extends Block> blok : BLOCK_ITEMS) {
            ITEMS.registerSimpleBlockItem(blok);
        }
    }

    /**
     * The holder's generic type fixes which configuration the feature accepts, here the vanilla
     * dripstone-cluster configuration.
     */
    public static final DeferredHolder<Feature<?>, Feature<DripstoneClusterConfiguration>> KRISTALPEGEL_CLUSTER =
            FEATURES.register("onderwol_kristalpegel_cluster",
            OnderWolGrotWorldgen.KristalpegelCluster::new);

    public static final DeferredHolder<Feature<?>, Feature<PointedDripstoneConfiguration>> KRISTALPEGEL_PUNT =
            FEATURES.register("onderwol_kristalpegel",
            OnderWolGrotWorldgen.KristalpegelPunt::new);

    /**
     * These two features take no configuration, so all placement choices live in their own
     * classes.
     */
    public static final DeferredHolder<Feature<?>, Feature<NoneFeatureConfiguration>> BELLETJES =
            FEATURES.register("onderwol_belletjes", OnderWolGrotWorldgen.Belletjes::new);

    public static final DeferredHolder<Feature<?>, Feature<NoneFeatureConfiguration>> DRUPPELS =
            FEATURES.register("onderwol_druppels", OnderWolGrotWorldgen.Druppels::new);

    /**
     * Call this once during mod construction. Without it, get() on any holder above fails because
     * the registries are never filled.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        FEATURES.register(modBus);
    }

    /**
     * The class holds only static registrations and is never instantiated.
     */
    private OnderWolGrot() {}
}
