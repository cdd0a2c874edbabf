/*
 * Registers the glowing ring block of the second side build with a plain block item and offers
 * that item in a creative tab. There is only one block, so the item is registered directly in the
 * static block and not from a list. register must attach both registers to the mod bus before
 * creative can call get().
 */
package nl.qualero.guhs.feature.einde2.bouwzij2;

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
 * Blokken voor de tweede zij-bouw van einde 2: het gloeiende ringblok van de guhvleugel-ringenrace
 * (zie {@link Zij2Plekken#ringen()}).
 */
public final class E2BouwZij2Feature {

    public static final DeferredRegister.Blocks BLOCKS =
        DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS =
        DeferredRegister.createItems("guhs");

    /** Het ringblok: de hoepels van de race, met lichtniveau 12. */
    public static final DeferredBlock<Block> RINGENRACE_RING = BLOCKS.registerSimpleBlock(
        "ringenrace_ring",
        () -> BlockBehaviour.Properties.of()
            .mapColor(MapColor.GOLD)
            .strength(1.5F, 6.0F)
            .sound(SoundType.AMETHYST)
            .lightLevel(state -> 12));

    static {
        // Comes after RINGENRACE_RING in the text, so the field is already set when this runs.
        ITEMS.registerSimpleBlockItem(RINGENRACE_RING);
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }

    public static void payloads(PayloadRegistrar registrar) {
        // Geen payloads.
    }

    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(RINGENRACE_RING.get()));
    }

    private E2BouwZij2Feature() {
    }
}
