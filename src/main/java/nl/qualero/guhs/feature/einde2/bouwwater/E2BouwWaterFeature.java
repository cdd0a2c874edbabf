/*
 * Declares the guhs blocks for einde2's water build, gives each one an item, and wires
 * registration and creative-tab output. Five of the six blocks build on the shared ijs properties.
 * The static initialiser reads BLOCK_ITEMS, so it relies on all DeferredBlock fields above it
 * being assigned first, which source order guarantees. register attaches both deferred registers
 * and the command listener. creative resolves each block, so it works only once registration has
 * bound them.
 */
package nl.qualero.guhs.feature.einde2.bouwwater;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.guhpixel.blok.LoreBlockItem;

/**
 * Blokken en dev-commando voor de waterstam-bouw van einde 2.
 */
public final class E2BouwWaterFeature {

    /**
     * Both registers use the guhs namespace, so every name below becomes a guhs: id.
     */
    public static final DeferredRegister.Blocks BLOCKS =
        DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS =
        DeferredRegister.createItems("guhs");

    /** Gedeelde eigenschappen voor de ijsblokken. */
    private static BlockBehaviour.Properties ijs() {
        // A fresh Properties is built on each call, so the lantern's lightLevel and the
        // stamteken's mapColor tweaks stay local to those blocks; hardness is 1.2 and blast
        // resistance 3.0.
        return BlockBehaviour.Properties.of()
            .mapColor(MapColor.ICE)
            .instrument(NoteBlockInstrument.CHIME)
            .strength(1.2F, 3.0F)
            .sound(SoundType.GLASS);
    }

    public static final DeferredBlock<Block> IJSSTEEN = BLOCKS.registerSimpleBlock(
        "einde2_bouw_water_ijssteen", E2BouwWaterFeature::ijs);

    /**
     * IJSSTEEN is registered earlier in the same register, so its get() is already bound when this
     * factory runs and supplies the stair's base state.
     */
    public static final DeferredBlock<StairBlock> IJSSTEEN_TRAP = BLOCKS.registerBlock(
        "einde2_bouw_water_ijssteen_trap",
        props -> new StairBlock(IJSSTEEN.get().defaultBlockState(), props),
        E2BouwWaterFeature::ijs);

    public static final DeferredBlock<SlabBlock> IJSSTEEN_PLAAT = BLOCKS.registerBlock(
        "einde2_bouw_water_ijssteen_plaat", SlabBlock::new, E2BouwWaterFeature::ijs);

    /** IJsblok met lichtniveau 15. */
    public static final DeferredBlock<Block> IJSLANTAARN = BLOCKS.registerSimpleBlock(
        "einde2_bouw_water_ijslantaarn", () -> ijs().lightLevel(state -> 15));

    /**
     * Keeps the ice properties but replaces the ICE map colour with LAPIS.
     */
    public static final DeferredBlock<Block> STAMTEKEN = BLOCKS.registerSimpleBlock(
        "einde2_bouw_water_stamteken", () -> ijs().mapColor(MapColor.LAPIS));

    /** Kopie van gepolijste zwartsteen, met rode kaartkleur. */
    public static final DeferredBlock<Block> VUURNATIE_TEKEN = BLOCKS.registerSimpleBlock(
        "einde2_bouw_water_vuurnatie_teken",
        () -> BlockBehaviour.Properties.ofFullCopy(Blocks.POLISHED_BLACKSTONE)
            .mapColor(MapColor.COLOR_RED));

    /** Alle blokken die een item krijgen en in de creative-tab komen. */
    public static final List<DeferredBlock<? extends Block>> BLOCK_ITEMS = List.of(
        IJSSTEEN, IJSSTEEN_TRAP, IJSSTEEN_PLAAT, IJSLANTAARN, STAMTEKEN, VUURNATIE_TEKEN);

    static {
        // Trap en plaat krijgen een gewoon blok-item, de rest een LoreBlockItem.
        for (DeferredBlock<? extends Block> block : BLOCK_ITEMS) {
            // Identity comparison suffices because each field holds the single DeferredBlock
            // instance that also sits in BLOCK_ITEMS.
            if (block == IJSSTEEN_TRAP || block == IJSSTEEN_PLAAT) {
                ITEMS.registerSimpleBlockItem(block);
            } else {
                // The item reuses the block's path as its id, and useBlockDescriptionPrefix makes
                // it take the block's translation key.
                ITEMS.registerItem(block.getId().getPath(),
                    props -> new LoreBlockItem(block.get(), props),
                    () -> new Item.Properties().useBlockDescriptionPrefix());
            }
        }
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        // The command listener goes on the game bus, not the mod bus, because
        // RegisterCommandsEvent is fired there.
        NeoForge.EVENT_BUS.addListener(E2BouwWaterCommando::register);
    }

    public static void payloads(PayloadRegistrar registrar) {
        // Geen payloads.
    }

    public static void creative(Consumer<ItemStack> output) {
        // Tab order follows BLOCK_ITEMS, and get() fails if this runs before the blocks are
        // registered.
        for (DeferredBlock<? extends Block> block : BLOCK_ITEMS) {
            output.accept(new ItemStack(block.get()));
        }
    }

    private E2BouwWaterFeature() {
    }
}
