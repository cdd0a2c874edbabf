/*
 * Registers the chute block of the first side build with a plain block item, and supplies that
 * item to a creative tab. BLOCK_ITEMS is the one list that both item registration and the creative
 * tab read. register must run once, so the registers reach the mod bus before creative calls
 * get().
 */
package nl.qualero.guhs.feature.einde2.bouwzij1;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Blokken voor de eerste zij-bouw van einde 2: de postgoot van Omashguh's glijbaan.
 */
public final class E2BouwZij1Feature {

    public static final DeferredRegister.Blocks BLOCKS =
        DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS =
        DeferredRegister.createItems("guhs");

    /** De goot van de glijbaan. */
    public static final DeferredBlock<PostgootBlock> POSTGOOT = BLOCKS.registerBlock(
        "einde2_bouw_zij1_postgoot", PostgootBlock::new,
        () -> BlockBehaviour.Properties.of()
            .mapColor(MapColor.METAL)
            .strength(1.5F, 6.0F)
            .sound(SoundType.COPPER)
            .noOcclusion());

    /** Alle blokken die een item krijgen en in de creative-tab komen. */
    public static final List<DeferredBlock<? extends Block>> BLOCK_ITEMS = List.of(POSTGOOT);

    static {
        // Stays after BLOCK_ITEMS because static initialisers run in text order; above it the list
        // would still be null.
        for (DeferredBlock<? extends Block> block : BLOCK_ITEMS) {
            ITEMS.registerSimpleBlockItem(block);
        }
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }

    public static void payloads(PayloadRegistrar registrar) {
        // Geen payloads.
    }

    public static void creative(Consumer<ItemStack> output) {
        for (DeferredBlock<? extends Block> block : BLOCK_ITEMS) {
            // One stack per listed block, in list order.
            output.accept(new ItemStack(block.get()));
        }
    }

    private E2BouwZij1Feature() {
    }
}
