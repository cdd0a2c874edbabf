/*
 * Registers the oven's block, block item and block entity type under the "guhs" namespace through
 * deferred registers. It also exposes the block entity to the vadskracht net as the KNOOP
 * capability. register must be called with the mod bus so the three registers and the capability
 * listener are attached; creative adds one oven item to a tab.
 */
package nl.qualero.guhs.feature.guhoven;

import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.vadskracht.VadsKracht;

/** Ingangspunt van de guhoven: het blok, zijn blockentity en zijn plek in het vadskracht-net. */
public final class GuhovenFeature {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");

    /**
     * Strength 3.5 with stone sounds; requiresCorrectToolForDrops means the block drops nothing
     * when broken without the right tool.
     */
    public static final DeferredBlock<GuhOvenBlock> GUH_OVEN = BLOCKS.registerBlock("guh_oven", GuhOvenBlock::new,
            () -> BlockBehaviour.Properties.of().strength(3.5F).sound(SoundType.STONE).requiresCorrectToolForDrops());

    public static final DeferredItem<BlockItem> GUH_OVEN_ITEM = ITEMS.registerSimpleBlockItem(GUH_OVEN);

    /**
     * GUH_OVEN.get() is resolved inside the supplier at registration time, not when this field is
     * initialised, and the type is valid only for that block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GuhOvenBlockEntity>> GUH_OVEN_BE =
            BLOCK_ENTITY_TYPES.register("guh_oven", () -> new BlockEntityType<>(GuhOvenBlockEntity::new, GUH_OVEN.get()));

    private GuhovenFeature() {}

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITY_TYPES.register(modBus);
        // The block entity itself serves as the capability for every side asked; the side argument
        // is ignored.
        modBus.addListener((RegisterCapabilitiesEvent e) ->
                e.registerBlockEntity(VadsKracht.KNOOP, GUH_OVEN_BE.get(), (be, kant) -> be));
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    public static void creative(Consumer<ItemStack> output) {
        // Creates a fresh one-item stack on each call.
        output.accept(new ItemStack(GUH_OVEN_ITEM.get()));
    }
}
