/*
 * Registers the sauce blocks, their block items and their block entity types through deferred
 * registers, then hooks fluid capabilities onto the block entities. Every deferred entry is
 * resolved with get() only inside a supplier or lambda, so cross references are read after the
 * registries are filled. This covers block to block entity type and back again. The capability
 * listener runs after registration and exposes machines through a side-aware handler. Vats and
 * tanks expose their single tank on every side, which is how the pump's pipe search can reach them
 * from any face. VAT is 16 buckets of 1000 mB each.
 */
package nl.qualero.guhs.feature.techsaus;

import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadskracht.VadskrachtFeature;

/** Saus als grondstof: pomp, buizen, vaten en de knuffelsteen-generator. */
public final class TechsausFeature {
    /**
     * All three registers do nothing until register attaches them to the mod bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(Guhs.MODID);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(Guhs.MODID);
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, Guhs.MODID);

    /** Wat een sausvat bevat: 16 emmers. */
    public static final int VAT = 16000;
    /** Wat een saustank bevat: 64 emmers. */
    public static final int TANK = 64000;

    /**
     * Machine blocks take the constructor of their block entity, which SausMachineBlock uses to
     * create it.
     */
    public static final DeferredBlock<SausMachineBlock> KNUFFELSTEEN_GENERATOR = BLOCKS.registerBlock(
            "knuffelsteen_generator", p -> new SausMachineBlock(p, KnuffelsteenGeneratorBlockEntity::new),
            TechsausFeature::machine);
    public static final DeferredBlock<SausMachineBlock> SAUSPOMP = BLOCKS.registerBlock(
            "sauspomp", p -> new SausMachineBlock(p, SauspompBlockEntity::new), TechsausFeature::machine);
    /**
     * The pipe is weaker than the machines (1.0/3.0 against 3.0/6.0), sounds of copper, and has no
     * block entity or capabilities.
     */
    public static final DeferredBlock<SausbuisBlock> SAUSBUIS = BLOCKS.registerBlock(
            "sausbuis", SausbuisBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_YELLOW).strength(1.0F, 3.0F)
                    .sound(SoundType.COPPER).noOcclusion());
    /**
     * SAUSVAT_BE.get() is only called when a block entity is created, after the registry holds it.
     * This factory and the one in SAUSVAT_BE must both pass VAT, or the capacity would depend on
     * how the block entity was made.
     */
    public static final DeferredBlock<SausvatBlock> SAUSVAT = BLOCKS.registerBlock(
            "sausvat", p -> new SausvatBlock(p, (pos, st) -> new SausvatBlockEntity(
                    TechsausFeature.SAUSVAT_BE.get(), pos, st, VAT)), TechsausFeature::machine);
    /**
     * The capacity of this tank comes from SaustankBlockEntity's own constructor.
     */
    public static final DeferredBlock<SausvatBlock> SAUSTANK = BLOCKS.registerBlock(
            "saustank", p -> new SausvatBlock(p, SaustankBlockEntity::new), TechsausFeature::machine);

    /**
     * Each block gets a plain block item with the same name.
     */
    public static final DeferredItem<BlockItem> KNUFFELSTEEN_GENERATOR_ITEM = ITEMS.registerSimpleBlockItem(KNUFFELSTEEN_GENERATOR);
    public static final DeferredItem<BlockItem> SAUSPOMP_ITEM = ITEMS.registerSimpleBlockItem(SAUSPOMP);
    public static final DeferredItem<BlockItem> SAUSBUIS_ITEM = ITEMS.registerSimpleBlockItem(SAUSBUIS);
    public static final DeferredItem<BlockItem> SAUSVAT_ITEM = ITEMS.registerSimpleBlockItem(SAUSVAT);
    public static final DeferredItem<BlockItem> SAUSTANK_ITEM = ITEMS.registerSimpleBlockItem(SAUSTANK);

    /**
     * Each block entity type is bound to exactly one block; the block's get() runs inside the
     * supplier during registration.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<KnuffelsteenGeneratorBlockEntity>> KNUFFELSTEEN_GENERATOR_BE =
            BLOCK_ENTITIES.register("knuffelsteen_generator", () -> new BlockEntityType<>(
                    KnuffelsteenGeneratorBlockEntity::new, KNUFFELSTEEN_GENERATOR.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SauspompBlockEntity>> SAUSPOMP_BE =
            BLOCK_ENTITIES.register("sauspomp", () -> new BlockEntityType<>(SauspompBlockEntity::new, SAUSPOMP.get()));
    /**
     * Repeats the factory in SAUSVAT so the type itself can also create vats of VAT capacity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SausvatBlockEntity>> SAUSVAT_BE =
            BLOCK_ENTITIES.register("sausvat", () -> new BlockEntityType<>(
                    (pos, st) -> new SausvatBlockEntity(TechsausFeature.SAUSVAT_BE.get(), pos, st, VAT), SAUSVAT.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SaustankBlockEntity>> SAUSTANK_BE =
            BLOCK_ENTITIES.register("saustank", () -> new BlockEntityType<>(SaustankBlockEntity::new, SAUSTANK.get()));

    private TechsausFeature() {
    }

    /**
     * Shared properties for every block except the pipe.
     */
    private static BlockBehaviour.Properties machine() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_YELLOW).strength(3.0F, 6.0F)
                .sound(SoundType.METAL).noOcclusion();
    }

    /**
     * The registers are attached before the listener is added. The listener's get() calls only run
     * when the capabilities event fires, after the registries are filled.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        modBus.addListener((RegisterCapabilitiesEvent e) -> {
            // Whatever VadskrachtFeature.machineCapabilities adds is given to the two machines,
            // not to the vats.
            VadskrachtFeature.machineCapabilities(e, KNUFFELSTEEN_GENERATOR_BE.get());
            VadskrachtFeature.machineCapabilities(e, SAUSPOMP_BE.get());
            // Machines decide per side which fluid handler to return.
            e.registerBlockEntity(Capabilities.Fluid.BLOCK, KNUFFELSTEEN_GENERATOR_BE.get(), (be, kant) -> be.sausHandler(kant));
            e.registerBlockEntity(Capabilities.Fluid.BLOCK, SAUSPOMP_BE.get(), (be, kant) -> be.sausHandler(kant));
            // Vats ignore the side, including a null side, and always expose the same tank.
            e.registerBlockEntity(Capabilities.Fluid.BLOCK, SAUSVAT_BE.get(), (be, kant) -> be.tank());
            e.registerBlockEntity(Capabilities.Fluid.BLOCK, SAUSTANK_BE.get(), (be, kant) -> be.tank());
        });
    }

    /** De saus gaat door buizen, niet over het netwerk. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    /**
     * Adds the items to the creative tab in this order.
     */
    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(KNUFFELSTEEN_GENERATOR_ITEM.get()));
        output.accept(new ItemStack(SAUSPOMP_ITEM.get()));
        output.accept(new ItemStack(SAUSBUIS_ITEM.get()));
        output.accept(new ItemStack(SAUSVAT_ITEM.get()));
        output.accept(new ItemStack(SAUSTANK_ITEM.get()));
    }
}
