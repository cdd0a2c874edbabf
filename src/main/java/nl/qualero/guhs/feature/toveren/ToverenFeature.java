/*
 * Registers the toveren content under the guhs namespace: the glinsteraltaar block with its item
 * and block entity type, the knuffelboekenkast block and item, and two particle types. Every
 * holder here is deferred and only gets a value after register has attached the four registers to
 * the mod event bus during mod loading. The same call hooks the spell listeners of Spreuken onto
 * the game event bus, so the enchantment effects run in the world. creative hands the two block
 * items to a creative tab.
 */
package nl.qualero.guhs.feature.toveren;

import java.util.function.Consumer;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registraties voor het toveren: het glinsteraltaar, de knuffelboekenkast, het altaar-block-entity
 * en de deeltjes, plus de listeners van de spreukjes.
 */
public final class ToverenFeature {

    private ToverenFeature() {}

    /**
     * All four registers share the guhs namespace, so each registered name becomes guhs:<name>.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");
    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "guhs");

    /**
     * Copies every property of the enchanting table, then overrides map colour and sound; the
     * light level is a constant 7 for every block state.
     */
    public static final DeferredBlock<GlinsteraltaarBlock> GLINSTERALTAAR = BLOCKS.registerBlock(
            "glinsteraltaar",
            GlinsteraltaarBlock::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.ENCHANTING_TABLE)
                    .mapColor(MapColor.COLOR_PINK)
                    .sound(SoundType.AMETHYST)
                    .lightLevel(s -> 7));

    /** Een knuffelboekenkast: een kopie van de boekenkast, maar roze op de kaart. */
    public static final DeferredBlock<Block> KNUFFELBOEKENKAST =
            BLOCKS.registerSimpleBlock(
                    "knuffelboekenkast",
                    () -> BlockBehaviour.Properties.ofFullCopy(Blocks.BOOKSHELF).mapColor(MapColor.COLOR_PINK));

    /**
     * Each block item takes its registry name from the block it wraps, so the block must be
     * declared first.
     */
    public static final DeferredItem<BlockItem> GLINSTERALTAAR_ITEM =
            ITEMS.registerSimpleBlockItem(GLINSTERALTAAR);

    public static final DeferredItem<BlockItem> KNUFFELBOEKENKAST_ITEM =
            ITEMS.registerSimpleBlockItem(KNUFFELBOEKENKAST);

    /**
     * The block is fetched inside the supplier rather than at class load, because a DeferredBlock
     * has no value until the block registry is filled; only glinsteraltaar blocks can hold this
     * block entity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GlinsteraltaarBlockEntity>>
            GLINSTERALTAAR_BE = BLOCK_ENTITIES.register(
                    "glinsteraltaar",
                    () -> new BlockEntityType<>(
                            GlinsteraltaarBlockEntity::new, GLINSTERALTAAR.get()));

    /** Het glinsterhartje-deeltje van het altaar. */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> GLINSTERHARTJE =
            PARTICLES.register("glinsterhartje", () -> new SimpleParticleType(false));

    /** Het pluizige *poef* bij een zachte pluisval-landing. */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> PLUISPOEF =
            PARTICLES.register("pluispoef", () -> new SimpleParticleType(false));

    /** Doen bij modload: registreer alles + de spreukjes-listeners. */
    public static void register(IEventBus modBus) {
        // Deferred registers listen on the mod bus, which fires the registry events while the mod
        // loads.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        PARTICLES.register(modBus);
        // Spell listeners handle in-game events such as falls, ticks and pickups, so they go on
        // the global NeoForge bus, not on modBus.
        Spreuken.register(NeoForge.EVENT_BUS);
    }

    /** Voor de creative-tab: het altaar en de knuffelboekenkast. */
    public static void creative(Consumer<ItemStack> output) {
        // Only the two block items appear here; spreukjesboekjes are not added to this tab.
        output.accept(new ItemStack(GLINSTERALTAAR_ITEM.get()));
        output.accept(new ItemStack(KNUFFELBOEKENKAST_ITEM.get()));
    }
}
