/*
 * Registration entry point for this feature. It defines the telescope block and its item under
 * "guhs", attaches both registers to the mod bus in register, and adds the item to the creative
 * tab in creative. role gives no NPC role. Unlike the other features it has no block-entity
 * register.
 */
package nl.qualero.guhs.feature.sterrenwacht;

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
 * Ingangspunt van de sterrenwacht: de telescoop.
 */
public final class SterrenwachtFeature {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /**
     * Strength 1.5 with metal sounds; noOcclusion stops it from hiding neighbouring faces.
     */
    public static final DeferredBlock<TelescoopBlock> TELESCOOP = BLOCKS.registerBlock("telescoop", TelescoopBlock::new,
            () -> BlockBehaviour.Properties.of().strength(1.5F).sound(SoundType.METAL).noOcclusion());

    public static final DeferredItem<BlockItem> TELESCOOP_ITEM = ITEMS.registerSimpleBlockItem(TELESCOOP);

    private SterrenwachtFeature() {}

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(TELESCOOP_ITEM.get()));
    }

    /** No NPC code for this feature: its NPC has no role of its own. */
    @Nullable
    public static NpcRole role() {
        // Always null, so every caller has to handle a missing role.
        return null;
    }
}
