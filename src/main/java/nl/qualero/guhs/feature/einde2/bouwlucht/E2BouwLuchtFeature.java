/*
 * Declares this site's blocks in deferred registers under the guhs namespace and gives each of
 * them an item. When the class loads, its static block registers one item for every entry of
 * BLOKKEN, using the same path and a BaltoBlocks.LoreBlock. register attaches both registers to
 * the mod bus and adds the command registration to the game bus. creative walks the same list, so
 * BLOKKEN alone decides which blocks get an item and a creative-tab entry.
 */
package nl.qualero.guhs.feature.einde2.bouwlucht;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.block.GuhWorkstationBlock;
import nl.qualero.guhs.feature.balto.BaltoBlocks;

/**
 * Bouwplaats Bouw-in-de-Lucht (Einde 2): de eigen blokken van
 * {@code einde2_bouw_lucht_}, hun items en het bouwcommando.
 */
public final class E2BouwLuchtFeature {
    /**
     * Block ids are this namespace plus each registered path, for example
     * guhs:einde2_bouw_lucht_tegel.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /** Werkplaatsdeur: onbreekbaar, zonder loot. */
    public static final DeferredBlock<E2BouwLuchtBlokken.Werkplaatsdeur> WERKPLAATSDEUR =
            BLOCKS.registerBlock("werkplaatsdeur", E2BouwLuchtBlokken.Werkplaatsdeur::new,
                    () -> BlockBehaviour.Properties.of()
                            .mapColor(MapColor.WOOD)
                            .strength(-1.0F, 3_600_000.0F)
                            .sound(SoundType.WOOD)
                            .noLootTable()
                            .dynamicShape()
                            .isValidSpawn((s, l, pos, e) -> false)
                            .isSuffocating((s, l, pos) -> false)
                            .isViewBlocking((s, l, pos) -> false)
                            .pushReaction(PushReaction.BLOCK));

    /** Tegel. */
    public static final DeferredBlock<Block> TEGEL = BLOCKS.registerSimpleBlock("einde2_bouw_lucht_tegel",
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.CALCITE).mapColor(MapColor.QUARTZ));

    /** Pijltegel. */
    public static final DeferredBlock<E2BouwLuchtBlokken.Pijltegel> PIJLTEGEL =
            BLOCKS.registerBlock("einde2_bouw_lucht_pijltegel", E2BouwLuchtBlokken.Pijltegel::new,
                    () -> BlockBehaviour.Properties.ofFullCopy(Blocks.CALCITE).mapColor(MapColor.QUARTZ));

    /** Taart. */
    public static final DeferredBlock<E2BouwLuchtBlokken.Taart> TAART = BLOCKS.registerBlock(
            "einde2_bouw_lucht_taart", E2BouwLuchtBlokken.Taart::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_MAGENTA)
                    .strength(0.5F)
                    .sound(SoundType.WOOL)
                    .noOcclusion()
                    .pushReaction(PushReaction.DESTROY));

    /** Tandwielblok. */
    public static final DeferredBlock<Block> TANDWIEL = BLOCKS.registerSimpleBlock("einde2_bouw_lucht_tandwiel",
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.COPPER_BLOCK).mapColor(MapColor.COLOR_BROWN));

    /** Blauwdruk-workstation. */
    public static final DeferredBlock<GuhWorkstationBlock> BLAUWDRUK = BLOCKS.registerBlock(
            "einde2_bouw_lucht_blauwdruk", GuhWorkstationBlock::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS).mapColor(MapColor.COLOR_BLUE));

    /**
     * This list fixes the order of item registration and of the creative tab; a block left out of
     * it gets neither an item nor a tab entry.
     */
    public static final List<DeferredBlock<? extends Block>> BLOKKEN = List.of(TEGEL, PIJLTEGEL, TAART,
            TANDWIEL, BLAUWDRUK, WERKPLAATSDEUR);

    static {
        // block.get() is called only inside the item factory, which runs once blocks exist; the
        // cast is needed because the list holds wildcard types.
        for (DeferredBlock<? extends Block> block : BLOKKEN) {
            // Each item takes the block's path as its id, for example "werkplaatsdeur", and
            // useBlockDescriptionPrefix gives the item the block's translation key.
            ITEMS.registerItem(block.getId().getPath(),
                    p -> new BaltoBlocks.LoreBlock((Block) block.get(), p),
                    () -> new Item.Properties().useBlockDescriptionPrefix());
        }
    }

    /**
     * Must be called with the mod bus before registration runs; otherwise the deferred entries are
     * never created.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        // Command registration goes on the game bus, where RegisterCommandsEvent fires; the
        // production check happens inside the command class.
        NeoForge.EVENT_BUS.addListener(E2BouwLuchtCommando::register);
    }

    /** Pakketten van deze laag (nog geen). */
    public static void payloads(PayloadRegistrar registrar) {
    }

    /** Voegt de bouwplaatsblokken toe aan de creative tab. */
    public static void creative(Consumer<ItemStack> output) {
        // One fresh single-item stack per block, in BLOKKEN order, including the workshop door.
        for (DeferredBlock<? extends Block> block : BLOKKEN) {
            output.accept(new ItemStack(block.get()));
        }
    }

    private E2BouwLuchtFeature() {
    }
}
