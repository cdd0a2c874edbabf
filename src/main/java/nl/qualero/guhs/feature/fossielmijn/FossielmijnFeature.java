/*
 * Registers the salt crystal item, the salt crystal block and its block item in the guhs namespace
 * through deferred registers, and hands the two items to the creative tab. The deferred registers
 * only take effect once register has attached them to the mod bus. The holders can only be
 * resolved with get after that registration has run, so creative must be called later than
 * register.
 */
package nl.qualero.guhs.feature.fossielmijn;

import java.util.function.Consumer;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Ingangspunt van de fossielmijn: het zoutkristal en het zoutkristalblok.
 */
public final class FossielmijnFeature {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    public static final DeferredItem<Item> ZOUTKRISTAL = ITEMS.registerItem("zoutkristal", Item::new,
            () -> new Item.Properties());

    /**
     * strength(1.5F) sets both hardness and blast resistance to 1.5.
     */
    public static final DeferredBlock<Block> ZOUTKRISTALBLOK = BLOCKS.registerBlock("zoutkristalblok", Block::new,
            () -> BlockBehaviour.Properties.of().strength(1.5F).sound(SoundType.AMETHYST));

    /**
     * This must stay below ZOUTKRISTALBLOK because static fields initialise in order. The block
     * item is registered under the block's own name.
     */
    public static final DeferredItem<BlockItem> ZOUTKRISTALBLOK_ITEM = ITEMS.registerSimpleBlockItem(ZOUTKRISTALBLOK);

    private FossielmijnFeature() {}

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        // Both registers must be attached here, or none of the three entries will exist.
        ITEMS.register(modBus);
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(ZOUTKRISTAL.get()));
        output.accept(new ItemStack(ZOUTKRISTALBLOK_ITEM.get()));
    }
}
