/*
 * Registration entry point for this feature's blocks, item and block entities under the "guhs"
 * namespace. All of them are deferred holders, so none can be read with get() until register has
 * attached the three registers to the mod event bus and registration has run. register also calls
 * KnabbelbakenMenu.init. creative adds the powder and the two block items to whatever output the
 * caller passes in.
 */
package nl.qualero.guhs.feature.spiesburcht;

import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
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
 * Ingangspunt van de spiesburcht: het grillspiespoeder, de guhbrouwketel en het knabbelbaken
 * (met zijn menu, {@link KnabbelbakenMenu}). De rookguh ({@link RookguhEntity}) registreren de
 * features die hem gebruiken.
 */
public final class SpiesburchtFeature {

    /**
     * Each register here is separate from the ones in the other features, so each must be attached
     * to the bus in register.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");

    public static final DeferredItem<Item> GRILLSPIESPOEDER = ITEMS.registerSimpleItem("grillspiespoeder");

    /**
     * noOcclusion keeps the kettle from hiding neighbouring block faces.
     */
    public static final DeferredBlock<GuhbrouwketelBlock> GUHBROUWKETEL = BLOCKS.registerBlock("guhbrouwketel",
            GuhbrouwketelBlock::new, () -> BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.METAL).noOcclusion());
    public static final DeferredItem<BlockItem> GUHBROUWKETEL_ITEM = ITEMS.registerSimpleBlockItem(GUHBROUWKETEL);

    public static final DeferredBlock<KnabbelbakenBlock> KNABBELBAKEN = BLOCKS.registerBlock("knabbelbaken",
            KnabbelbakenBlock::new, () -> BlockBehaviour.Properties.of().strength(3.0F).lightLevel(s -> 15).noOcclusion());
    public static final DeferredItem<BlockItem> KNABBELBAKEN_ITEM = ITEMS.registerSimpleBlockItem(KNABBELBAKEN);

    /**
     * The supplier runs only when the block-entity registry is filled, so GUHBROUWKETEL.get() must
     * already be bound by then.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GuhbrouwketelBlockEntity>> GUHBROUWKETEL_BE =
            BLOCK_ENTITY_TYPES.register("guhbrouwketel",
                    () -> new BlockEntityType<>(GuhbrouwketelBlockEntity::new, GUHBROUWKETEL.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<KnabbelbakenBlockEntity>> KNABBELBAKEN_BE =
            BLOCK_ENTITY_TYPES.register("knabbelbaken",
                    () -> new BlockEntityType<>(KnabbelbakenBlockEntity::new, KNABBELBAKEN.get()));

    private SpiesburchtFeature() {}

    /**
     * Must be called once, during mod construction, before registration events fire;
     * KnabbelbakenMenu.init runs last.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITY_TYPES.register(modBus);
        KnabbelbakenMenu.init();
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    /**
     * Adds the items in this order: powder, kettle and beacon.
     */
    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(GRILLSPIESPOEDER.get()));
        output.accept(new ItemStack(GUHBROUWKETEL_ITEM.get()));
        output.accept(new ItemStack(KNABBELBAKEN_ITEM.get()));
    }
}
