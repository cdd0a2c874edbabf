/*
 * Registers every core block through one DeferredRegister: simple blocks from property suppliers,
 * blocks with their own classes through constructors, and, in the static block, a cushion and a
 * beanbag per dye colour plus three lanterns. Property suppliers run at registration time, so
 * values such as the ModFluids fluid are looked up only then. Furniture shares its base properties
 * through meubel, and single entries chain more settings onto it.
 */
package nl.qualero.guhs.registry;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.block.BankGuhBlock;
import nl.qualero.guhs.block.FryingPanBlock;
import nl.qualero.guhs.block.GuhFurnitureBlock;
import nl.qualero.guhs.block.GuhPortalBlock;
import nl.qualero.guhs.block.GuhWheelBlock;
import nl.qualero.guhs.block.GuhWheelPartBlock;
import nl.qualero.guhs.block.GuhWireBlock;
import nl.qualero.guhs.block.SleeRailBlock;
import nl.qualero.guhs.block.SleeRailPartBlock;

/** De eigen blokken van de kern: meubels, de bank-guh, het guhrad, de draad, de sleerail en meer. */
public final class ModBlocks {
    // Guhs registers this on the mod bus: ModBlocks.BLOCKS.register(modBus)
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(Guhs.MODID);

    /**
     * Low strength 0.8 with wool sound, so it breaks quickly.
     */
    public static final DeferredBlock<Block> BLOCK_OF_KAASKNABBELS = BLOCKS.registerSimpleBlock("block_of_kaasknabbels",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_YELLOW).strength(0.8F).sound(SoundType.WOOL));
    /**
     * Drops only when mined with the right tool, and gives a constant light level of 6 whatever
     * its state.
     */
    public static final DeferredBlock<Block> GUH_KRISTAL_BLOK = BLOCKS.registerSimpleBlock("guh_kristal_blok",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PINK).strength(1.5F).sound(SoundType.AMETHYST)
                    .requiresCorrectToolForDrops().lightLevel(s -> 6));
    /**
     * Two-argument strength: hardness 1.5 and blast resistance 6.0.
     */
    public static final DeferredBlock<Block> GUH_KRISTALSTEEN = BLOCKS.registerSimpleBlock("guh_kristalsteen",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PINK).strength(1.5F, 6.0F).sound(SoundType.STONE)
                    .requiresCorrectToolForDrops());
    /**
     * Full light level 15.
     */
    public static final DeferredBlock<Block> GUH_KRISTAL_LAMP = BLOCKS.registerSimpleBlock("guh_kristal_lamp",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PINK).strength(0.3F).sound(SoundType.AMETHYST)
                    .lightLevel(s -> 15));
    /**
     * noOcclusion stops this block from hiding the faces of its neighbours.
     */
    public static final DeferredBlock<Block> GUH_KRISTAL_CLUSTER = BLOCKS.registerSimpleBlock("guh_kristal_cluster",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PINK).strength(1.5F).sound(SoundType.AMETHYST)
                    .noOcclusion());
    /**
     * Hardness 5.0 with metal sound, and no occlusion like the cluster.
     */
    public static final DeferredBlock<Block> GUH_SPAWNER = BLOCKS.registerSimpleBlock("guh_spawner",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PINK).strength(5.0F).sound(SoundType.METAL)
                    .noOcclusion());
    public static final DeferredBlock<Block> GUH_TAART = BLOCKS.registerSimpleBlock("guh_taart",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PINK).strength(0.5F).sound(SoundType.WOOL)
                    .noOcclusion());

    /** De korf van de guhbijtjes: een bijenkorf. */
    public static final DeferredBlock<BeehiveBlock> KNABBELKORF = BLOCKS.registerBlock("knabbelkorf", BeehiveBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_YELLOW).strength(0.6F).sound(SoundType.WOOD));

    /** De bank-guh: een opslagblok dat per soort telt, met een eigen bank-id. */
    public static final DeferredBlock<BankGuhBlock> BANK_GUH = BLOCKS.registerBlock("bank_guh", BankGuhBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PINK).strength(2.5F).sound(SoundType.WOOD)
                    .noOcclusion());

    /**
     * Built around the ModFluids source fluid; replaceable and without collision, hardness 100, no
     * loot table so it drops nothing, and pistons destroy it.
     */
    public static final DeferredBlock<LiquidBlock> KAAS_SAUS = BLOCKS.registerBlock("kaas_saus",
            p -> new LiquidBlock(ModFluids.KAAS_SAUS.get(), p),
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_YELLOW).replaceable().noCollision()
                    .strength(100.0F).pushReaction(PushReaction.DESTROY).noLootTable().liquid());

    /**
     * Negative hardness makes the portal unbreakable; it has no collision, pistons cannot push it,
     * it drops nothing and it glows at level 11.
     */
    public static final DeferredBlock<GuhPortalBlock> GUH_PORTAL = BLOCKS.registerBlock("guh_portal", GuhPortalBlock::new,
            () -> BlockBehaviour.Properties.of().noCollision().strength(-1.0F).sound(SoundType.GLASS)
                    .lightLevel(s -> 11).pushReaction(PushReaction.BLOCK).noLootTable());

    public static final DeferredBlock<FryingPanBlock> FRYING_PAN = BLOCKS.registerBlock("frying_pan", FryingPanBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(2.0F).sound(SoundType.METAL)
                    .noOcclusion());

    public static final DeferredBlock<GuhWheelBlock> GUH_WHEEL = BLOCKS.registerBlock("guh_wheel", GuhWheelBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD)
                    .noOcclusion());
    /**
     * Same properties as the wheel, but noLootTable makes it drop nothing.
     */
    public static final DeferredBlock<GuhWheelPartBlock> GUH_WHEEL_PART = BLOCKS.registerBlock("guh_wheel_part",
            GuhWheelPartBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD)
                    .noOcclusion().noLootTable());
    /**
     * No collision, and it breaks instantly.
     */
    public static final DeferredBlock<GuhWireBlock> GUH_WIRE = BLOCKS.registerBlock("guh_wire", GuhWireBlock::new,
            () -> BlockBehaviour.Properties.of().noCollision().instabreak().sound(SoundType.WOOL));

    public static final DeferredBlock<SleeRailBlock> SLEE_RAIL = BLOCKS.registerBlock("slee_rail", SleeRailBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(0.7F).sound(SoundType.WOOD)
                    .noOcclusion());
    /**
     * Same properties as the rail, but it drops nothing.
     */
    public static final DeferredBlock<SleeRailPartBlock> SLEE_RAIL_PART = BLOCKS.registerBlock("slee_rail_part",
            SleeRailPartBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(0.7F).sound(SoundType.WOOD)
                    .noOcclusion().noLootTable());

    // ---- meubels ----

    public static final DeferredBlock<GuhFurnitureBlock> GUH_STOEL = BLOCKS.registerBlock("guh_stoel",
            p -> new GuhFurnitureBlock(p, 0.5, new double[][]{{2, 0, 2, 14, 8, 14}, {2, 8, 12, 14, 18, 14}}),
            () -> meubel(MapColor.WOOD, SoundType.WOOD));
    /**
     * Each inner array is six numbers on the 0 to 16 grid of a block; the table passes -1 as its
     * second argument, like the garland, where the seat pieces pass a positive value.
     */
    public static final DeferredBlock<GuhFurnitureBlock> GUH_TAFEL = BLOCKS.registerBlock("guh_tafel",
            p -> new GuhFurnitureBlock(p, -1, new double[][]{{0, 13, 0, 16, 16, 16}, {6, 0, 6, 10, 13, 10}}),
            () -> meubel(MapColor.WOOD, SoundType.WOOD));
    public static final DeferredBlock<GuhFurnitureBlock> GUH_BANK = BLOCKS.registerBlock("guh_bank",
            p -> new GuhFurnitureBlock(p, 0.45, new double[][]{{0, 0, 2, 16, 7, 14}, {0, 7, 12, 16, 16, 14}}),
            () -> meubel(MapColor.WOOD, SoundType.WOOD));
    /**
     * Starts from meubel and adds noCollision and instabreak; instabreak replaces meubel's 0.8
     * strength.
     */
    public static final DeferredBlock<GuhFurnitureBlock> VLAGGETJES = BLOCKS.registerBlock("vlaggetjes",
            p -> new GuhFurnitureBlock(p, -1, new double[][]{{0, 12, 7, 16, 16, 9}}),
            () -> meubel(MapColor.COLOR_PINK, SoundType.WOOL).noCollision().instabreak());

    /** Per kleur een kussen en een zitzak; de lampionnen (hangend, als een lantaarn) per naam van hun kleur. */
    public static final Map<DyeColor, DeferredBlock<GuhFurnitureBlock>> KUSSENS = new EnumMap<>(DyeColor.class);
    /**
     * EnumMap iterates in DyeColor order, for both cushions and beanbags.
     */
    public static final Map<DyeColor, DeferredBlock<GuhFurnitureBlock>> ZITZAKKEN = new EnumMap<>(DyeColor.class);
    /**
     * LinkedHashMap keeps the insertion order roze, geel, mint.
     */
    public static final Map<String, DeferredBlock<LanternBlock>> LAMPIONNEN = new java.util.LinkedHashMap<>();

    static {
        // Each lambda captures its own loop variable, so every supplier keeps its own colour. The
        // ids are the colour's serialized name plus _kussen or _zitzak: two blocks per dye colour.
        for (DyeColor kleur : DyeColor.values()) {
            String naam = kleur.getSerializedName();
            KUSSENS.put(kleur, BLOCKS.registerBlock(naam + "_kussen",
                    p -> new GuhFurnitureBlock(p, 0.3, new double[][]{{1, 0, 1, 15, 5, 15}}),
                    () -> meubel(kleur.getMapColor(), SoundType.WOOL)));
            ZITZAKKEN.put(kleur, BLOCKS.registerBlock(naam + "_zitzak",
                    p -> new GuhFurnitureBlock(p, 0.45, new double[][]{{1, 0, 1, 15, 9, 15}}),
                    () -> meubel(kleur.getMapColor(), SoundType.WOOL)));
        }
        // Uses vanilla LanternBlock; all three share meubel's pink map colour and add light level
        // 12.
        for (String kleur : java.util.List.of("roze", "geel", "mint")) {
            LAMPIONNEN.put(kleur, BLOCKS.registerBlock(kleur + "_lampion", LanternBlock::new,
                    () -> meubel(MapColor.COLOR_PINK, SoundType.WOOL).lightLevel(s -> 12)));
        }
    }

    /**
     * Shared base: the given map colour and sound, strength 0.8 and noOcclusion; each call returns
     * a new builder, so chaining onto it affects only that block.
     */
    private static BlockBehaviour.Properties meubel(MapColor kleur, SoundType geluid) {
        return BlockBehaviour.Properties.of().mapColor(kleur).strength(0.8F).sound(geluid).noOcclusion();
    }

    private ModBlocks() {}
}
