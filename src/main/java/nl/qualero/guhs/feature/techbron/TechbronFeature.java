/*
 * Registers the disco dynamo block and its block item in the guhs namespace and adds the item to
 * the creative tab. register must attach both deferred registers to the mod bus before any holder
 * is read. creative reads the item holder, so it works only after registration has run.
 */
package nl.qualero.guhs.feature.techbron;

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
 * Ingangspunt van de techbronnen: de disco-dynamo. De bronnen zelf bouwen op {@link BronBlock} en {@link BronBlockEntity}.
 */
public final class TechbronFeature {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /**
     * Hardness 1.5 and metal sound, with no occlusion so neighbouring faces stay drawn beside the
     * low shape. Every state gives off a constant light level of 7.
     */
    public static final DeferredBlock<DiscoDynamoBlock> DISCO_DYNAMO = BLOCKS.registerBlock("disco_dynamo", DiscoDynamoBlock::new,
            () -> BlockBehaviour.Properties.of().strength(1.5F).sound(SoundType.METAL).noOcclusion().lightLevel(s -> 7));

    public static final DeferredItem<BlockItem> DISCO_DYNAMO_ITEM = ITEMS.registerSimpleBlockItem(DISCO_DYNAMO);

    private TechbronFeature() {}

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(DISCO_DYNAMO_ITEM.get()));
    }
}
