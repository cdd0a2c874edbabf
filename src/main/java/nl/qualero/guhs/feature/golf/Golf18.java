/*
 * Static field initialisers queue every block, item, block entity type and ticket type on four
 * deferred registers as soon as the class loads. register hands those registers to the mod bus,
 * and nothing exists in the game until that has happened. The suppliers and factories are stored
 * rather than run, so calls like van.get() or GOLFTROFEE.get() inside them resolve only when the
 * registries are filled. creative reads the registered items to fill a creative-tab output, so it
 * may only run after registration.
 */
package nl.qualero.guhs.feature.golf;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.block.GuhFurnitureBlock;

/**
 * Registrations for the crazy-golf course: course blocks, checkered felt with
 * stairs and slabs, decoration, the trophy block entity and a chunk ticket type.
 */
public final class Golf18 {

    // ── Deferred registers (all under the "guhs" namespace) ──
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    /**
     * Block items below are created lazily from their suppliers, after the blocks they wrap exist.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");
    /**
     * Holds the single TicketType used to keep course chunks loaded.
     */
    public static final DeferredRegister<TicketType> TICKETS =
            DeferredRegister.create(Registries.TICKET_TYPE, "guhs");

    // ── Shared block property recipes ──
    /** Course parts: unbreakable, blast-proof, drop nothing. */
    private static BlockBehaviour.Properties courseOnly(Block like) {
        // Starts from every property of the given block and then overrides hardness and blast
        // resistance. Hardness -1 means the block cannot be mined, and 3,600,000 is the same
        // resistance bedrock uses.
        return BlockBehaviour.Properties.ofFullCopy(like)
                .strength(-1.0f, 3_600_000.0f)
                .noLootTable();
    }

    /** Light decoration blocks: low hardness, no occlusion. */
    private static BlockBehaviour.Properties deco(MapColor colour, SoundType sound) {
        // Starts from empty properties, unlike courseOnly. noOcclusion stops these non-full models
        // from hiding neighbouring faces or blocking light.
        return BlockBehaviour.Properties.of()
                .mapColor(colour)
                .sound(sound)
                .strength(0.8f)
                .noOcclusion();
    }

    // ── Pitch surface ──
    public static final DeferredBlock<Block> IJSVILT = BLOCKS.registerSimpleBlock(
            "golfbaan_ijsvilt",
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.LIGHT_BLUE_WOOL));
    /**
     * The course parts use courseOnly and get no block item in this class.
     */
    public static final DeferredBlock<Block> SCHUIFGUH = BLOCKS.registerSimpleBlock(
            "golfbaan_schuifguh",
            () -> courseOnly(Blocks.PINK_WOOL));
    public static final DeferredBlock<Golf18Blocks.Schuifrail> SCHUIFRAIL = BLOCKS.registerBlock(
            "golfbaan_schuifrail", Golf18Blocks.Schuifrail::new,
            () -> courseOnly(Blocks.PINK_WOOL));
    public static final DeferredBlock<Block> DRAAIAS = BLOCKS.registerSimpleBlock(
            "golfbaan_draaias",
            () -> courseOnly(Blocks.WHITE_WOOL));
    public static final DeferredBlock<Block> HAPTAND = BLOCKS.registerSimpleBlock(
            "golfbaan_haptand",
            () -> courseOnly(Blocks.PINK_WOOL));
    /**
     * The only course part that also disables occlusion, on top of courseOnly.
     */
    public static final DeferredBlock<Golf18Blocks.Bankhoek> BANKHOEK = BLOCKS.registerBlock(
            "golfbaan_bankhoek", Golf18Blocks.Bankhoek::new,
            () -> courseOnly(Blocks.WHITE_CONCRETE).noOcclusion());
    public static final DeferredBlock<Golf18Blocks.Looping> LOOPING = BLOCKS.registerBlock(
            "golfbaan_looping", Golf18Blocks.Looping::new,
            () -> courseOnly(Blocks.PINK_WOOL));

    // Ids of the checkered felt variants.
    public static final List<String> RUITJES = List.of("ruitjesvilt", "ruitjesvilt_mint", "ruitjesvilt_geel");

    /**
     * Every felt variant copies pink wool and only swaps the map colour. The ids in RUITJES are
     * written out separately from these calls, so nothing ties the two lists together.
     */
    private static DeferredBlock<Block> ruitjes(String id, MapColor colour) {
        return BLOCKS.registerSimpleBlock(id, () -> BlockBehaviour.Properties.ofFullCopy(Blocks.PINK_WOOL).mapColor(colour));
    }
    public static final DeferredBlock<Block> RUITJESVILT       = ruitjes("ruitjesvilt", MapColor.COLOR_PINK);
    public static final DeferredBlock<Block> RUITJESVILT_MINT  = ruitjes("ruitjesvilt_mint", MapColor.COLOR_LIGHT_GREEN);
    public static final DeferredBlock<Block> RUITJESVILT_GEEL  = ruitjes("ruitjesvilt_geel", MapColor.COLOR_YELLOW);

    /** Stairs and slabs copying the properties of the given base block. */
    private static DeferredBlock<StairBlock> trap(String id, DeferredBlock<Block> van) {
        // The base block is looked up inside the factory, when this entry is built. The base was
        // queued earlier on the same register, so it already exists at that point.
        return BLOCKS.registerBlock(id, p -> new StairBlock(van.get().defaultBlockState(), p),
                () -> BlockBehaviour.Properties.ofFullCopy(van.get()));
    }
    private static DeferredBlock<SlabBlock> plaat(String id, DeferredBlock<Block> van) {
        // Slabs need only the copied properties, so the plain constructor reference is enough.
        return BLOCKS.registerBlock(id, SlabBlock::new,
                () -> BlockBehaviour.Properties.ofFullCopy(van.get()));
    }
    /**
     * These fields rely on static initialisation order. Each base felt field is assigned above, so
     * the value passed as van is not null when it is captured.
     */
    public static final DeferredBlock<StairBlock> RUITJESVILT_TRAP      = trap("ruitjesvilt_trap", RUITJESVILT);
    public static final DeferredBlock<SlabBlock>  RUITJESVILT_PLAAT     = plaat("ruitjesvilt_plaat", RUITJESVILT);
    public static final DeferredBlock<StairBlock> RUITJESVILT_MINT_TRAP = trap("ruitjesvilt_mint_trap", RUITJESVILT_MINT);
    public static final DeferredBlock<SlabBlock>  RUITJESVILT_MINT_PLAAT = plaat("ruitjesvilt_mint_plaat", RUITJESVILT_MINT);
    public static final DeferredBlock<StairBlock> RUITJESVILT_GEEL_TRAP = trap("ruitjesvilt_geel_trap", RUITJESVILT_GEEL);
    public static final DeferredBlock<SlabBlock>  RUITJESVILT_GEEL_PLAAT = plaat("ruitjesvilt_geel_plaat", RUITJESVILT_GEEL);

    // ── Deco ──
    public static final DeferredBlock<GuhFurnitureBlock> GOLFREK = BLOCKS.registerBlock(
            "golfrek",
            p -> new GuhFurnitureBlock(p, -1, new double[][]{
                    {3, 0, 9, 13, 16, 16},
            }),
            () -> deco(MapColor.COLOR_PINK, SoundType.WOOD));
    /**
     * instabreak lets the tee be broken in a single hit.
     */
    public static final DeferredBlock<Golf18Blocks.GolfbalTee> GOLFBAL_TEE = BLOCKS.registerBlock(
            "golfbal_tee", Golf18Blocks.GolfbalTee::new,
            () -> deco(MapColor.SNOW, SoundType.WOOL).instabreak());
    /**
     * Copies pink wool fully, so it keeps the wool hardness and sound rather than the deco values.
     */
    public static final DeferredBlock<Golf18Blocks.GolfVlag> GOLF_VLAGGETJE = BLOCKS.registerBlock(
            "golf_vlaggetje", Golf18Blocks.GolfVlag::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.PINK_WOOL).noOcclusion());
    public static final DeferredBlock<GuhFurnitureBlock> GOLFKARRETJE = BLOCKS.registerBlock(
            "golfkarretje",
            p -> new GuhFurnitureBlock(p, 0.45, new double[]{0, 0, 0, 16, 8, 16},
                    new double[]{0, 8, 12, 16, 16, 16}),
            () -> deco(MapColor.COLOR_PINK, SoundType.WOOD));
    /**
     * The light level is a constant 5 for every block state of the trophy.
     */
    public static final DeferredBlock<Golf18Blocks.Golftrofee> GOLFTROFEE = BLOCKS.registerBlock(
            "golftrofee", Golf18Blocks.Golftrofee::new,
            () -> deco(MapColor.GOLD, SoundType.METAL).lightLevel(s -> 5));

    /**
     * The block entity type is valid only on GOLFTROFEE blocks. The game fills the block registry
     * before block entity types, so GOLFTROFEE.get() resolves when this supplier runs.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Golf18Blocks.TrofeeBlockEntity>> TROFEE_BE =
            BLOCK_ENTITIES.register("golftrofee", () -> new BlockEntityType<>(
                    Golf18Blocks.TrofeeBlockEntity::new, GOLFTROFEE.get()));

    /** Chunk ticket type for the golf course. */
    public static final DeferredHolder<TicketType, TicketType> TICKET =
            TICKETS.register("golfbaan", () -> new TicketType(100L, 22));

    // ── Items ──
    public static final DeferredItem<BlockItem> IJSVILT_ITEM = ITEMS.registerSimpleBlockItem(IJSVILT);
    /**
     * The list order sets the creative-tab order: each colour appears as base block, then stairs,
     * then slab.
     */
    public static final List<DeferredItem<BlockItem>> RUITJES_ITEMS = List.of(
            ITEMS.registerSimpleBlockItem(RUITJESVILT),
            ITEMS.registerSimpleBlockItem(RUITJESVILT_TRAP),
            ITEMS.registerSimpleBlockItem(RUITJESVILT_PLAAT),
            ITEMS.registerSimpleBlockItem(RUITJESVILT_MINT),
            ITEMS.registerSimpleBlockItem(RUITJESVILT_MINT_TRAP),
            ITEMS.registerSimpleBlockItem(RUITJESVILT_MINT_PLAAT),
            ITEMS.registerSimpleBlockItem(RUITJESVILT_GEEL),
            ITEMS.registerSimpleBlockItem(RUITJESVILT_GEEL_TRAP),
            ITEMS.registerSimpleBlockItem(RUITJESVILT_GEEL_PLAAT));
    public static final DeferredItem<BlockItem> GOLFREK_ITEM = ITEMS.registerSimpleBlockItem(GOLFREK);
    public static final DeferredItem<BlockItem> GOLFBAL_TEE_ITEM = ITEMS.registerSimpleBlockItem(GOLFBAL_TEE);
    public static final DeferredItem<BlockItem> GOLF_VLAGGETJE_ITEM = ITEMS.registerSimpleBlockItem(GOLF_VLAGGETJE);
    /**
     * Uses registerItem instead of registerSimpleBlockItem so it can set a rarity. The id must
     * match the block id, and useBlockDescriptionPrefix gives the item the block's translation
     * key.
     */
    public static final DeferredItem<BlockItem> GOLFKARRETJE_ITEM = ITEMS.registerItem(
            "golfkarretje", p -> new BlockItem(GOLFKARRETJE.get(), p),
            () -> new Item.Properties().rarity(Rarity.RARE).useBlockDescriptionPrefix());
    /**
     * The trophy is epic and stacks to only 1 per slot.
     */
    public static final DeferredItem<BlockItem> GOLFTROFEE_ITEM = ITEMS.registerItem(
            "golftrofee", p -> new BlockItem(GOLFTROFEE.get(), p),
            () -> new Item.Properties().rarity(Rarity.EPIC).stacksTo(1).useBlockDescriptionPrefix());

    /**
     * Package-private entry point; all four registers must be attached during mod construction, or
     * every DeferredHolder in this class stays unbound and get() fails.
     */
    static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        TICKETS.register(modBus);
    }

    /**
     * Each call adds fresh single-count stacks: the nine felt items first, then ice felt, then the
     * decoration items. The course parts are not added.
     */
    static void creative(Consumer<ItemStack> output) {
        for (var item : RUITJES_ITEMS) output.accept(new ItemStack(item.get()));
        output.accept(new ItemStack(IJSVILT_ITEM.get()));
        output.accept(new ItemStack(GOLFREK_ITEM.get()));
        output.accept(new ItemStack(GOLFBAL_TEE_ITEM.get()));
        output.accept(new ItemStack(GOLF_VLAGGETJE_ITEM.get()));
        output.accept(new ItemStack(GOLFKARRETJE_ITEM.get()));
        output.accept(new ItemStack(GOLFTROFEE_ITEM.get()));
    }

    private Golf18() {
    }
}
