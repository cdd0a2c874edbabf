/*
 * Registers the knuffelsteen, a plain Block with no behaviour of its own, together with its item,
 * and offers the usual feature entry points. Instead of a single role method, it answers two NPC
 * lookups, burgemeester and cocotje. Both return null, so callers must handle a missing role.
 */
package nl.qualero.guhs.feature.knuffeldal;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.NpcRole;

/**
 * Ingangspunt van het knuffeldal: de knuffelsteen.
 */
public final class KnuffeldalFeature {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /**
     * Sets a hardness of 1.5 and a blast resistance of 6.0. requiresCorrectToolForDrops means the
     * block drops nothing unless it is mined with a suitable tool, and which tool is suitable is
     * decided by block tags.
     */
    public static final DeferredBlock<Block> KNUFFELSTEEN = BLOCKS.registerBlock("knuffelsteen", Block::new,
            () -> BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops());

    public static final DeferredItem<BlockItem> KNUFFELSTEEN_ITEM = ITEMS.registerSimpleBlockItem(KNUFFELSTEEN);

    private KnuffeldalFeature() {}

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(KNUFFELSTEEN_ITEM.get()));
    }

    /** No NPC code for this NPC: no role of its own. */
    @Nullable
    public static NpcRole burgemeester() {
        return null;
    }

    /** No NPC code for this NPC: no role of its own. */
    @Nullable
    public static NpcRole cocotje() {
        return null;
    }
}
