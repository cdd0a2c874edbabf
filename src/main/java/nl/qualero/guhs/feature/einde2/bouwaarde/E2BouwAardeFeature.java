/*
 * Declares the feature's blocks and their item forms under the guhs namespace and connects them to
 * the game. Six blocks are queued on BLOCKS, and the static initializer queues one lore block item
 * on ITEMS for each entry in BLOCK_ITEMS. Calling register first loads the class, so the items are
 * already queued when both registers are attached to the mod bus. register also hooks the command
 * onto the game bus. creative then emits the stacks in BLOCK_ITEMS order.
 */
package nl.qualero.guhs.feature.einde2.bouwaarde;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.balto.BaltoBlocks;

/**
 * Einde 2 — Bouw Aarde. The feature's blocks, each with a lore block item, plus the dev command.
 * No payloads.
 */
public final class E2BouwAardeFeature {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /**
     * Copies every stone-brick property and only changes the map colour. SPOOR and THEEKIST below
     * follow the same pattern with their own base blocks.
     */
    public static final DeferredBlock<Block> STADSSTEEN = BLOCKS.registerSimpleBlock("einde2_bouw_aarde_stadssteen",
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.STONE_BRICKS).mapColor(MapColor.SAND));
    public static final DeferredBlock<Block> AARDEMUNT = BLOCKS.registerSimpleBlock("einde2_bouw_aarde_aardemunt",
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.STONE_BRICKS).mapColor(MapColor.COLOR_GREEN));
    /**
     * KOOL is the only block here that uses a custom class and hand-built properties. noOcclusion
     * stops it from hiding the faces of neighbouring blocks.
     */
    public static final DeferredBlock<Block> KOOL = BLOCKS.registerBlock("einde2_bouw_aarde_kool",
            E2BouwAardeBlokken.Kool::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).strength(0.6F)
                    .sound(SoundType.MOSS).noOcclusion());
    public static final DeferredBlock<Block> SPOOR = BLOCKS.registerSimpleBlock("einde2_bouw_aarde_spoor",
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.SMOOTH_STONE).mapColor(MapColor.SAND));
    /**
     * The light level is 12 in every block state, because the lambda ignores its state argument.
     */
    public static final DeferredBlock<Block> GROEN_KRISTAL = BLOCKS.registerSimpleBlock("einde2_bouw_aarde_groen_kristal",
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.AMETHYST_BLOCK).mapColor(MapColor.EMERALD)
                    .lightLevel(s -> 12));
    public static final DeferredBlock<Block> THEEKIST = BLOCKS.registerSimpleBlock("einde2_bouw_aarde_theekist",
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.BARREL).mapColor(MapColor.WOOD));

    /** alle blokken met lore-itemvorm, in deze volgorde ook in de creative-tab. */
    public static final List<DeferredBlock<Block>> BLOCK_ITEMS = List.of(
            STADSSTEEN, AARDEMUNT, SPOOR, GROEN_KRISTAL, THEEKIST, KOOL);

    // eigen BlockItem met lore-tooltip, net als balto.
    static {
        // Each item reuses its block's registry path, so the item id matches the block id.
        // block.get() sits inside the factory because the blocks do not exist yet when this
        // initializer runs.
        for (DeferredBlock<Block> block : BLOCK_ITEMS) {
            ITEMS.registerItem(block.getId().getPath(),
                    p -> new BaltoBlocks.LoreBlock(block.get(), p),
                    () -> new Item.Properties().useBlockDescriptionPrefix());
        }
    }

    /** entry point: block/item registers + het commando. */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);

        // RegisterCommandsEvent fires on the NeoForge game bus, not on the mod bus passed in.
        NeoForge.EVENT_BUS.addListener(E2BouwAardeCommando::register);
    }

    /** geen payloads. */
    public static void payloads(PayloadRegistrar registrar) {}

    public static void creative(Consumer<ItemStack> output) {
        // Each stack's item comes from the block registered in the static initializer. The call
        // needs registration to be complete before creative runs.
        for (DeferredBlock<Block> block : BLOCK_ITEMS) output.accept(new ItemStack(block.get()));
    }

    private E2BouwAardeFeature() {}
}
