/*
 * Registers two cloud blocks, a lift pad and a current, each with a plain block item, and hands
 * their stacks to a creative tab. The static registers are filled as the class loads. register
 * must then attach them to the mod event bus before registry events fire. creative may only run
 * after that, since get() on a deferred entry needs the registered object.
 */
package nl.qualero.guhs.feature.eilanden;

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
 * Ingangspunt van de eilanden: de wolkenlift en de wolkenstroom erboven.
 */
public final class EilandenFeature {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /**
     * The lift glows at light level 6 in every state, and noOcclusion keeps the faces of
     * neighbouring blocks drawn next to it.
     */
    public static final DeferredBlock<WolkenliftBlock> WOLKENLIFT = BLOCKS.registerBlock("wolkenlift", WolkenliftBlock::new,
            () -> BlockBehaviour.Properties.of().strength(0.5F).sound(SoundType.WOOL).noOcclusion().lightLevel(s -> 6));

    public static final DeferredItem<BlockItem> WOLKENLIFT_ITEM = ITEMS.registerSimpleBlockItem(WOLKENLIFT);

    /**
     * noCollision lets entities move into the current's cell, which is how the current reaches the
     * entities inside it.
     */
    public static final DeferredBlock<WolkenstroomBlock> WOLKENSTROOM = BLOCKS.registerBlock("wolkenstroom", WolkenstroomBlock::new,
            () -> BlockBehaviour.Properties.of().strength(0.5F).sound(SoundType.WOOL).noOcclusion().noCollision());

    public static final DeferredItem<BlockItem> WOLKENSTROOM_ITEM = ITEMS.registerSimpleBlockItem(WOLKENSTROOM);

    private EilandenFeature() {}

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(WOLKENLIFT_ITEM.get()));
        output.accept(new ItemStack(WOLKENSTROOM_ITEM.get()));
    }
}
