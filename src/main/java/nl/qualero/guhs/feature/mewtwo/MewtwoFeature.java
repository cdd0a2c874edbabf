/*
 * Registers the kloontank block, its block item and its block entity type, plus the entity type
 * for Mew, each through a deferred register keyed on Guhs.MODID. register hands all four registers
 * to the mod bus; the holders resolve only after that, so their get must not be called earlier.
 * creative puts the kloontank item in the creative tab, and payloads registers nothing.
 */
package nl.qualero.guhs.feature.mewtwo;

import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.wereld.Plaatshouder;

/** Mewtwo: de kloontank, en Mew als acteur in de scènes. */
public final class MewtwoFeature {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(Guhs.MODID);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(Guhs.MODID);
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, Guhs.MODID);
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, Guhs.MODID);

    /**
     * Hardness 3 and blast resistance 6, with glass sounds. noOcclusion keeps the faces of
     * neighbouring blocks behind it drawn.
     */
    public static final DeferredBlock<KloontankBlock> KLOONTANK = BLOCKS.registerBlock("kloontank",
            KloontankBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PINK).strength(3.0F, 6.0F)
                    .sound(SoundType.GLASS).noOcclusion());
    public static final DeferredItem<BlockItem> KLOONTANK_ITEM = ITEMS.registerSimpleBlockItem(KLOONTANK);
    /**
     * KLOONTANK.get() sits inside the supplier, so the block is looked up only when block entity
     * types are registered, which is after blocks. The type is valid only on kloontank blocks.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<KloontankBlockEntity>> KLOONTANK_BE =
            BLOCK_ENTITIES.register("kloontank", () -> new BlockEntityType<>(KloontankBlockEntity::new, KLOONTANK.get()));

    /** Mew: alleen een acteur in de scènes. */
    public static final DeferredHolder<EntityType<?>, EntityType<Plaatshouder>> MEW =
            Plaatshouder.type(ENTITY_TYPES, "mew");

    private MewtwoFeature() {
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        ENTITY_TYPES.register(modBus);
    }

    /** Geen eigen berichten. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(KLOONTANK_ITEM.get()));
    }
}
