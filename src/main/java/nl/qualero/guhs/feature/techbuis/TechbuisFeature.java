/*
 * Creates the guhs deferred registers for blocks, items, block entity types and menus. It fills
 * them with the richting and filter blocks, their block items, their block entity types and three
 * menu types. register attaches all four registers to the mod bus, and every holder resolves only
 * after that. This includes the holders read inside the block entity and menu constructors.
 * payloads registers the Rit packet, and creative adds the two block items.
 */
package nl.qualero.guhs.feature.techbuis;

import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Ingangspunt van de techbuis: het richtingstuk en het filterstuk met hun blockentities, de menu's
 * van het filter, de voorraadmeter en de opzuiger, en de buis-ritten die de client bijhoudt.
 */
public final class TechbuisFeature {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    /**
     * Block entity types and menus use plain deferred registers keyed by their registry.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "guhs");

    /**
     * Both blocks have hardness 2.0, metal sound and no occlusion.
     */
    public static final DeferredBlock<RichtingBlock> RICHTING = BLOCKS.registerBlock("techbuis_richting", RichtingBlock::new,
            () -> BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.METAL).noOcclusion());

    public static final DeferredBlock<FilterBlock> FILTER = BLOCKS.registerBlock("techbuis_filter", FilterBlock::new,
            () -> BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.METAL).noOcclusion());

    public static final DeferredItem<BlockItem> RICHTING_ITEM = ITEMS.registerSimpleBlockItem(RICHTING);
    public static final DeferredItem<BlockItem> FILTER_ITEM = ITEMS.registerSimpleBlockItem(FILTER);

    /**
     * Each block entity type is valid only for its own block. The supplier runs during
     * registration, after that block exists.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RichtingBlockEntity>> RICHTING_BE =
            BLOCK_ENTITY_TYPES.register("techbuis_richting", () -> new BlockEntityType<>(RichtingBlockEntity::new, RICHTING.get()));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FilterBlockEntity>> FILTER_BE =
            BLOCK_ENTITY_TYPES.register("techbuis_filter", () -> new BlockEntityType<>(FilterBlockEntity::new, FILTER.get()));

    /** The client factories ignore the buffer: the server fills the slots. */
    public static final DeferredHolder<MenuType<?>, MenuType<FilterMenu>> FILTER_MENU =
            MENUS.register("techbuis_filter", () -> IMenuTypeExtension.create(
                    (id, inventory, buf) -> new FilterMenu(TechbuisFeature.FILTER_MENU.get(), id, inventory)));

    /** De voorraadmeter: hetzelfde scherm als het filter. */
    public static final DeferredHolder<MenuType<?>, MenuType<FilterMenu>> VOORRAADMETER_MENU =
            MENUS.register("techbuis_voorraadmeter", () -> IMenuTypeExtension.create(
                    (id, inventory, buf) -> new FilterMenu(TechbuisFeature.VOORRAADMETER_MENU.get(), id, inventory)));

    /**
     * The opzuiger client factory likewise ignores the buffer and starts from an empty five-slot
     * container.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<OpzuigerMenu>> OPZUIGER_MENU =
            MENUS.register("techbuis_opzuiger", () -> IMenuTypeExtension.create(
                    (id, inventory, buf) -> new OpzuigerMenu(id, inventory)));

    private TechbuisFeature() {}

    /**
     * All four registers must be attached before the mod bus fires its registration events, or the
     * holders stay empty.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITY_TYPES.register(modBus);
        MENUS.register(modBus);
    }

    /**
     * Registers the Rit payload so clients can decode the buis-rit packets.
     */
    public static void payloads(PayloadRegistrar registrar) {
        BuisPayloads.register(registrar);
    }

    /**
     * Only the richting and filter items go into the creative tab.
     */
    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(RICHTING_ITEM.get()));
        output.accept(new ItemStack(FILTER_ITEM.get()));
    }
}
