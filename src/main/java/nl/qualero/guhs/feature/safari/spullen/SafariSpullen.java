/*
 * Declares the safari blocks and items in deferred registers, with one block item for each block
 * in BLOKKEN, and lists the safari clothing. The mod must call register with its event bus. That
 * call attaches the block and item registers and the sound register of SafariGeluid, and files
 * each clothing piece under the "safari" source. creative then adds the block items in BLOKKEN
 * order, followed by the three standalone items, to a creative tab output.
 */
package nl.qualero.guhs.feature.safari.spullen;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SpyglassItem;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.kleding.KledingBronnen;

public final class SafariSpullen {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    public static final DeferredBlock<Block> SAFARI_ACACIAPLANKEN = BLOCKS.registerSimpleBlock(
        "safari_acaciaplanken",
        () -> BlockBehaviour.Properties.ofFullCopy(Blocks.ACACIA_PLANKS)
    );

    /**
     * The numbers 6.0 and 10.0 are passed to DunBlok unchanged, the same pair BAMBOE_OMHEINING
     * uses. noOcclusion stops this block from hiding the faces of the blocks next to it.
     */
    public static final DeferredBlock<DunBlok> DIERENTUINBORDJE = BLOCKS.registerBlock(
        "dierentuinbordje",
        properties -> new DunBlok(properties, 6.0, 10.0),
        () -> BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS)
            .strength(1.0F)
            .noOcclusion()
    );

    public static final DeferredBlock<Block> BAMBOEWAND = BLOCKS.registerSimpleBlock(
        "bamboewand",
        () -> BlockBehaviour.Properties.ofFullCopy(Blocks.BAMBOO_PLANKS).mapColor(MapColor.PLANT)
    );

    public static final DeferredBlock<DunBlok> BAMBOE_OMHEINING = BLOCKS.registerBlock(
        "bamboe_omheining",
        properties -> new DunBlok(properties, 6.0, 10.0),
        () -> BlockBehaviour.Properties.ofFullCopy(Blocks.BAMBOO_PLANKS)
            .mapColor(MapColor.PLANT)
            .noOcclusion()
    );

    public static final DeferredBlock<FenceBlock> SAFARIHEK = BLOCKS.registerBlock(
        "safarihek",
        FenceBlock::new,
        () -> BlockBehaviour.Properties.ofFullCopy(Blocks.DARK_OAK_FENCE)
    );

    /* Het rieten dak, met een trap en een plaat in dezelfde eigenschappen. */
    public static final DeferredBlock<Block> RIETEN_DAK = BLOCKS.registerSimpleBlock(
        "rieten_dak",
        () -> BlockBehaviour.Properties.ofFullCopy(Blocks.HAY_BLOCK)
            .mapColor(MapColor.COLOR_YELLOW)
            .sound(SoundType.GRASS)
            .strength(0.6F)
    );

    /**
     * The base block state is fetched with RIETEN_DAK.get() inside the factory, so it is read only
     * when the register builds this block. By then RIETEN_DAK, declared above, has already been
     * registered. The three roof properties are written out separately, so a change to one has to
     * be copied to the others.
     */
    public static final DeferredBlock<StairBlock> RIETEN_DAK_TRAP = BLOCKS.registerBlock(
        "rieten_dak_trap",
        properties -> new StairBlock(RIETEN_DAK.get().defaultBlockState(), properties),
        () -> BlockBehaviour.Properties.ofFullCopy(Blocks.HAY_BLOCK)
            .mapColor(MapColor.COLOR_YELLOW)
            .sound(SoundType.GRASS)
            .strength(0.6F)
    );

    public static final DeferredBlock<SlabBlock> RIETEN_DAK_PLAAT = BLOCKS.registerBlock(
        "rieten_dak_plaat",
        SlabBlock::new,
        () -> BlockBehaviour.Properties.ofFullCopy(Blocks.HAY_BLOCK)
            .mapColor(MapColor.COLOR_YELLOW)
            .sound(SoundType.GRASS)
            .strength(0.6F)
    );

    public static final DeferredBlock<Block> ROTSWAND = BLOCKS.registerSimpleBlock(
        "rotswand",
        () -> BlockBehaviour.Properties.ofFullCopy(Blocks.STONE)
            .mapColor(MapColor.TERRACOTTA_ORANGE)
    );


    /**
     * As with the roof stair, ROTSWAND.get() runs only inside the factory. The stone properties
     * are repeated here and must match ROTSWAND and ROTSWAND_MUUR by hand.
     */
    public static final DeferredBlock<StairBlock> ROTSWAND_TRAP = BLOCKS.registerBlock(
        "rotswand_trap",
        properties -> new StairBlock(ROTSWAND.get().defaultBlockState(), properties),
        () -> BlockBehaviour.Properties.ofFullCopy(Blocks.STONE)
            .mapColor(MapColor.TERRACOTTA_ORANGE)
    );

    public static final DeferredBlock<WallBlock> ROTSWAND_MUUR = BLOCKS.registerBlock(
        "rotswand_muur",
        WallBlock::new,
        () -> BlockBehaviour.Properties.ofFullCopy(Blocks.STONE)
            .mapColor(MapColor.TERRACOTTA_ORANGE)
            // altijd als vast blok behandelen
            .forceSolidOn()
    );

    /**
     * Only blocks in this list get a block item and a creative tab entry, so a new block must be
     * added here as well. The list order is also the order of those items and of the tab entries.
     */
    static final List<DeferredBlock<?>> BLOKKEN = List.of(
        RIETEN_DAK, RIETEN_DAK_TRAP, RIETEN_DAK_PLAAT, BAMBOEWAND, BAMBOE_OMHEINING,
        SAFARI_ACACIAPLANKEN, DIERENTUINBORDJE, SAFARIHEK,
        ROTSWAND, ROTSWAND_TRAP, ROTSWAND_MUUR
    );

    static {
        // Static initializers run in textual order, so this loop sees a filled BLOKKEN. It
        // registers the block items before SAFARIVOER and the other items below it. Each item
        // takes its block's registry name.
        for (final DeferredBlock<?> blok : BLOKKEN) {
            ITEMS.registerSimpleBlockItem(blok);
        }
    }

    public static final DeferredItem<Item> SAFARIVOER = ITEMS.registerSimpleItem(
        "safarivoer",
        () -> new Item.Properties()
    );

    /** De safarihoed, te dragen op het hoofd. */
    public static final DeferredItem<Item> SAFARIHOED = ITEMS.registerSimpleItem(
        "safarihoed",
        () -> new Item.Properties()
            .stacksTo(1)
            .component(
                DataComponents.EQUIPPABLE,
                Equippable.builder(EquipmentSlot.HEAD)
                    .setEquipSound(SoundEvents.ARMOR_EQUIP_LEATHER)
                    // de hoed slijt niet als de drager geraakt wordt
                    .setDamageOnHurt(false)
                    .build()
            )
    );

    /**
     * The item is the vanilla SpyglassItem, so it zooms like a spyglass. It stacks to one and
     * shows uncommon rarity.
     */
    public static final DeferredItem<SpyglassItem> VERREKIJKER = ITEMS.registerItem(
        "verrekijker",
        SpyglassItem::new,
        () -> new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)
    );

    /** De bron waaronder de safarikleding bij {@link KledingBronnen} staat. */
    public static final String BRON = "safari";

    /**
     * register walks this list and files every piece under BRON, so a piece left out here gets no
     * safari source.
     */
    public static final List<GuhClothes> KLEDING = List.of(
        GuhClothes.SAFARI_HOEDJE,
        GuhClothes.SAFARI_RANGERPET,
        GuhClothes.SAFARI_VESTJE,
        GuhClothes.SAFARI_VERREKIJKER
    );

    private SafariSpullen() {
    }

    /**
     * Touching SafariGeluid.SOUNDS initializes that class, and its static block fills the register
     * with all safari sounds before it is attached to the bus.
     */
    public static void register(final IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        SafariGeluid.SOUNDS.register(modBus);
        // Each piece is passed to KledingBronnen.bron with the same BRON value, "safari".
        for (final GuhClothes kleding : KLEDING) {
            KledingBronnen.bron(kleding, BRON);
        }
    }

    /**
     * The holders are resolved with get(), so this should run only after registration has
     * completed. The blocks come first, then the food, the hat and the spyglass.
     */
    public static void creative(final Consumer<ItemStack> output) {
        for (final DeferredBlock<?> blok : BLOKKEN) {
            output.accept(new ItemStack(blok.get()));
        }
        output.accept(new ItemStack(SAFARIVOER.get()));
        output.accept(new ItemStack(SAFARIHOED.get()));
        output.accept(new ItemStack(VERREKIJKER.get()));
    }
}
