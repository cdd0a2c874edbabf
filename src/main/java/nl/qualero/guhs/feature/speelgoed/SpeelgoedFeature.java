/*
 * Registers the toy blocks in the guhs namespace. The speeltunnel gets a block item and appears in
 * the creative tab. The speelgoed_deel part block has no item and no loot table, because large
 * pieces place their own parts. register must be given the mod event bus, or none of these entries
 * reach the game registries.
 */
package nl.qualero.guhs.feature.speelgoed;

import java.util.function.Consumer;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Ingangspunt van het speelgoed: de speeltunnel, en de delen van grote speelgoedstukken.
 */
public final class SpeelgoedFeature {

    /**
     * Deferred registers only take effect once register has attached them to the mod bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /**
     * Wool sound, light strength, and noOcclusion so neighbouring faces still render through the
     * partly open tunnel shape.
     */
    public static final DeferredBlock<TunnelBlock> TUNNEL = BLOCKS.registerBlock("speeltunnel", TunnelBlock::new,
            () -> BlockBehaviour.Properties.of().strength(0.8F).sound(SoundType.WOOL).noOcclusion());

    /**
     * Declared after TUNNEL because static fields initialise in textual order, and this call needs
     * the TUNNEL holder to exist already.
     */
    public static final DeferredItem<BlockItem> TUNNEL_ITEM = ITEMS.registerSimpleBlockItem(TUNNEL);

    /** Een deel van een groot stuk; het stuk zelf zet de delen neer, dus er is geen voorwerp. */
    public static final DeferredBlock<SpeelDeelBlock> DEEL = BLOCKS.registerBlock("speelgoed_deel", SpeelDeelBlock::new,
            () -> BlockBehaviour.Properties.of().strength(0.8F).noOcclusion().noLootTable());

    /**
     * Only holds static registrations, so it is never instantiated.
     */
    private SpeelgoedFeature() {}

    public static void register(IEventBus modBus) {
        // Blocks and items are both attached; the item register refers to the block holder, so
        // both must be on the same bus.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    public static void creative(Consumer<ItemStack> output) {
        // Only the tunnel is offered, since DEEL has no item to show.
        output.accept(new ItemStack(TUNNEL_ITEM.get()));
    }
}
