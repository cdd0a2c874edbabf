/*
 * Registration entry point for the step station. It defines the block, its item and its
 * block-entity type under "guhs", and register attaches all three deferred registers to the mod
 * bus. None of the holders can be used with get() before that registration has run. creative adds
 * the station item to whatever tab output the caller passes in.
 */
package nl.qualero.guhs.feature.techbezorg;

import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Ingangspunt van de techbezorging: het stepstation.
 */
public final class TechbezorgFeature {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");

    /**
     * Strength 2.0 with metal sounds; no noOcclusion, so it hides neighbouring faces like a full
     * block.
     */
    public static final DeferredBlock<StepstationBlock> STEPSTATION = BLOCKS.registerBlock("stepstation", StepstationBlock::new,
            () -> BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.METAL));

    public static final DeferredItem<BlockItem> STEPSTATION_ITEM = ITEMS.registerSimpleBlockItem(STEPSTATION);

    /**
     * The supplier reads STEPSTATION.get() lazily, when block-entity types are registered, which
     * is after the block holder is bound.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StepstationBlockEntity>> STEPSTATION_BE =
            BLOCK_ENTITIES.register("stepstation", () -> new BlockEntityType<>(StepstationBlockEntity::new, STEPSTATION.get()));

    private TechbezorgFeature() {}

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(STEPSTATION_ITEM.get()));
    }
}
