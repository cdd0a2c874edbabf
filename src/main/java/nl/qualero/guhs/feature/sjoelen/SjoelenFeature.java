/*
 * Registers the sjoelbak block and its plain block item under the guhs namespace. register
 * attaches both deferred registers to the mod bus, and creative later offers the item. The feature
 * has no packets and no NPC role of its own.
 */
package nl.qualero.guhs.feature.sjoelen;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.NpcRole;

/**
 * Ingangspunt van het sjoelen: de sjoelbak.
 */
public final class SjoelenFeature {

    /**
     * Both registers use the "guhs" namespace, so the block id is guhs:sjoelbak.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /**
     * Wood sound, strength 1.0, and noOcclusion, so the block does not hide the faces of the
     * blocks next to it.
     */
    public static final DeferredBlock<SjoelenBlocks.Kop> KOP = BLOCKS.registerBlock("sjoelbak", SjoelenBlocks.Kop::new,
            () -> BlockBehaviour.Properties.of().strength(1.0F).sound(SoundType.WOOD).noOcclusion());

    /**
     * A plain BlockItem with the same name that places KOP.
     */
    public static final DeferredItem<BlockItem> KOP_ITEM = ITEMS.registerSimpleBlockItem(KOP);

    private SjoelenFeature() {}

    /**
     * Both registers must be on the mod bus before registration runs. Otherwise KOP and KOP_ITEM
     * never resolve and get() fails.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    public static void creative(Consumer<ItemStack> output) {
        // Calls get(), so this may run only after registration has finished.
        output.accept(new ItemStack(KOP_ITEM.get()));
    }

    /** No NPC code for this feature: its NPC has no role of its own. */
    @Nullable
    public static NpcRole role() {
        // A null result tells the caller there is no role.
        return null;
    }
}
