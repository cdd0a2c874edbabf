/*
 * Registers the kaaskas block with its block item and block entity type, the pluisbolletje crop
 * with its seed item, and the sorteerband block with its item, all under the "guhs" namespace
 * through three deferred registers. Before any of these exist, register must be called once with
 * the mod event bus. That call attaches the registers, hooks up capability registration, and adds
 * two named work areas and two guh chores. The holders only resolve after the registries have
 * filled, so the getters are called inside callbacks and suppliers rather than at class load.
 */
package nl.qualero.guhs.feature.kaaskas;

import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.fabriek.FabriekFeature;
import nl.qualero.guhs.feature.huisje.Klusjes;
import nl.qualero.guhs.feature.klusjes.KlusGebied;
import nl.qualero.guhs.feature.techsaus.SausMachineBlockEntity;
import nl.qualero.guhs.feature.vadskracht.VadskrachtFeature;

/**
 * Registreert de kaaskas, het pluisbolletje-gewas met zijn zaad en de sorteerband, plus hun
 * klusgebieden en klusjes voor guhs.
 */
public final class KaaskasFeature {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");

    /**
     * The properties start as a full copy of the iron block and then override several settings.
     * With occlusion, redstone conduction, suffocation and view blocking all off, the glassy kas
     * lets light and sight through and does not choke entities standing in it. PushReaction.BLOCK
     * keeps pistons from moving it.
     */
    public static final DeferredBlock<KaaskasBlock> KAASKAS = BLOCKS.registerBlock("kaaskas",
            KaaskasBlock::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).mapColor(MapColor.COLOR_PINK)
                    .strength(3.0F, 6.0F)
                    .noOcclusion()
                    .sound(SoundType.GLASS)
                    .isRedstoneConductor((s, l, p) -> false)
                    .isSuffocating((s, l, p) -> false)
                    .isViewBlocking((s, l, p) -> false)
                    .pushReaction(PushReaction.BLOCK));
    public static final DeferredItem<BlockItem> KAASKAS_ITEM = ITEMS.registerSimpleBlockItem(KAASKAS);
    /** Het pluisbolletje-gewas. */
    public static final DeferredBlock<PluisbolletjeBlock> PLUISBOLLETJE = BLOCKS.registerBlock("pluisbolletje_plant",
            PluisbolletjeBlock::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.WHEAT).mapColor(MapColor.SNOW));
    /** Het zaad, dat het pluisbolletje-gewas plant. */
    public static final DeferredItem<BlockItem> PLUIS_ZAAD = ITEMS.registerItem("pluisbolletje_zaad",
            props -> new BlockItem(PLUISBOLLETJE.get(), props),
            () -> new Item.Properties().useItemDescriptionPrefix());
    /** Pluis, hetzelfde item als dat van de fabriek. */
    public static final DeferredItem<Item> PLUIS = FabriekFeature.PLUIS;
    /** De sorteerband. */
    public static final DeferredBlock<SorteerbandBlock> SORTEERBAND = BLOCKS.registerBlock("sorteerband",
            SorteerbandBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PINK)
                    .strength(1.0F, 3.0F)
                    .sound(SoundType.WOOL)
                    .noOcclusion());
    public static final DeferredItem<BlockItem> SORTEERBAND_ITEM = ITEMS.registerSimpleBlockItem(SORTEERBAND);

    /**
     * The type accepts only the KAASKAS block, so a KaaskasBlockEntity is only created for that
     * block. KaaskasBlockEntity's constructor reads this holder to get its own type. The supplier
     * may call KAASKAS.get() because block types are registered before block entity types.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<KaaskasBlockEntity>> KAASKAS_BE =
            BLOCK_ENTITIES.register("kaaskas", () -> new BlockEntityType<>(KaaskasBlockEntity::new, KAASKAS.get()));

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        // Capabilities can only be attached once the block entity type exists, so this happens in
        // the capability event rather than right here.
        modBus.addListener(KaaskasFeature::capabilities);
        // Klusgebieden: de kern van de kaaskas en het eind van een sorteerband.
        KlusGebied.registreer("kaaskas_kern", (level, pos, state) -> state.getBlock() instanceof KaaskasBlock);
        // This area matches a sorteerband only where SorteerbandBlock.isEind holds for that
        // position, so the other blocks of a band do not count.
        KlusGebied.registreer("sorteerband_eind", (level, pos, state) -> state.getBlock() instanceof SorteerbandBlock
                && SorteerbandBlock.isEind(level, pos));
        // De klusjes voor guhs bij de kaaskas en de sorteerband.
        Klusjes.registreer(new KassierKlus());
        Klusjes.registreer(new SorteerderKlus());
    }

    private static void capabilities(RegisterCapabilitiesEvent event) {
        // The shared machine capabilities come from the vadskracht feature. The cast in the fluid
        // lambda below holds because this type only ever creates KaaskasBlockEntity, which is a
        // SausMachineBlockEntity.
        VadskrachtFeature.machineCapabilities(event, KAASKAS_BE.get());
        // Vloeistoftoegang via de saushandler van de machine.
        event.registerBlockEntity(Capabilities.Fluid.BLOCK, KAASKAS_BE.get(),
                (be, side) -> ((SausMachineBlockEntity) be).sausHandler(side));
    }

    /** Voegt de items toe aan het creative-tabblad. */
    public static void creative(Consumer<ItemStack> output) {
        // Items appear in the tab in this order. The pluisbolletje plant has no item of its own,
        // so the seed is how it gets placed. PLUIS is not added here.
        output.accept(new ItemStack(KAASKAS_ITEM.get()));
        output.accept(new ItemStack(PLUIS_ZAAD.get()));
        output.accept(new ItemStack(SORTEERBAND_ITEM.get()));
    }

    /**
     * Holds only static registrations, so it is never instantiated.
     */
    private KaaskasFeature() {
    }
}
