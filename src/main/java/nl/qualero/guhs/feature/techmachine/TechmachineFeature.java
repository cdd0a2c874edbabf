/*
 * Registers the vadsmolen and the knutselmachine, each with a block, a block item and a block
 * entity type bound to that block, plus four plain items sold by the vadsmonteur. The static
 * fields only queue entries. register must attach the three registers to the mod bus before the
 * registry events fire, and it also hooks up the vadskracht capabilities of both machine types.
 * Block entity constructors call the .get() of these holders, so they work only after
 * registration.
 */
package nl.qualero.guhs.feature.techmachine;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadskracht.VadskrachtFeature;

/** De techmachines die niet bij een eigen feature horen: de vadsmolen, de knutselmachine en de monteurswaar. */
public final class TechmachineFeature {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(Guhs.MODID);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(Guhs.MODID);
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, Guhs.MODID);

    /**
     * The block properties are supplied lazily, so nothing is built before the registry event.
     */
    public static final DeferredBlock<VadsmolenBlock> VADSMOLEN = BLOCKS.registerBlock("vadsmolen",
            VadsmolenBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PINK).strength(3.0F, 6.0F)
                    .sound(SoundType.METAL).noOcclusion());
    public static final DeferredItem<BlockItem> VADSMOLEN_ITEM = ITEMS.registerSimpleBlockItem(VADSMOLEN);
    /**
     * The type is built inside the supplier, so VADSMOLEN.get() is read only after the blocks are
     * registered.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<VadsmolenBlockEntity>> VADSMOLEN_BE =
            BLOCK_ENTITIES.register("vadsmolen", () -> new BlockEntityType<>(
                    VadsmolenBlockEntity::new, VADSMOLEN.get()));

    public static final DeferredBlock<KnutselmachineBlock> KNUTSELMACHINE = BLOCKS.registerBlock("knutselmachine",
            KnutselmachineBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PINK).strength(3.0F, 6.0F)
                    .sound(SoundType.METAL).noOcclusion());
    public static final DeferredItem<BlockItem> KNUTSELMACHINE_ITEM = ITEMS.registerSimpleBlockItem(KNUTSELMACHINE);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<KnutselmachineBlockEntity>> KNUTSELMACHINE_BE =
            BLOCK_ENTITIES.register("knutselmachine", () -> new BlockEntityType<>(
                    KnutselmachineBlockEntity::new, KNUTSELMACHINE.get()));

    /** De andere machines die de vadsmonteur verkoopt: hier alleen hun item. */
    public static final List<DeferredItem<Item>> MONTEURSWAAR = List.of(ITEMS.registerSimpleItem("oogster"),
            ITEMS.registerSimpleItem("neerzetter"), ITEMS.registerSimpleItem("knabbelaar"),
            ITEMS.registerSimpleItem("tekentafel"));

    private TechmachineFeature() {
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        // The listener reads the block entity types only when the capability event fires, by which
        // time they are registered.
        modBus.addListener((RegisterCapabilitiesEvent e) -> {
            VadskrachtFeature.machineCapabilities(e, VADSMOLEN_BE.get());
            VadskrachtFeature.machineCapabilities(e, KNUTSELMACHINE_BE.get());
        });
    }

    /** De techmachines hebben geen eigen berichten: hun uitlezing gaat via vadskracht. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    public static void creative(Consumer<ItemStack> output) {
        // Items go to the creative tab in this order: mill, knutselmachine, then the four
        // vadsmonteur items.
        output.accept(new ItemStack(VADSMOLEN_ITEM.get()));
        output.accept(new ItemStack(KNUTSELMACHINE_ITEM.get()));
        MONTEURSWAAR.forEach(i -> output.accept(new ItemStack(i.get())));
    }
}
