// Stand-in for Minecraft's BlockTags: only the members that the mod calls.
package net.minecraft.tags;

public class BlockTags {
    public static final TagKey<net.minecraft.world.level.block.Block> ANIMALS_SPAWNABLE_ON = bind("animals_spawnable_on");
    public static final TagKey<net.minecraft.world.level.block.Block> ANVIL = bind("anvil");
    public static final TagKey<net.minecraft.world.level.block.Block> BASE_STONE_OVERWORLD = bind("base_stone_overworld");
    public static final TagKey<net.minecraft.world.level.block.Block> BEDS = bind("beds");
    public static final TagKey<net.minecraft.world.level.block.Block> CAMPFIRES = bind("campfires");
    public static final TagKey<net.minecraft.world.level.block.Block> CLIMBABLE = bind("climbable");
    public static final TagKey<net.minecraft.world.level.block.Block> CROPS = bind("crops");
    public static final TagKey<net.minecraft.world.level.block.Block> DEEPSLATE_ORE_REPLACEABLES = bind("deepslate_ore_replaceables");
    public static final TagKey<net.minecraft.world.level.block.Block> DIRT = bind("dirt");
    public static final TagKey<net.minecraft.world.level.block.Block> DOORS = bind("doors");
    public static final TagKey<net.minecraft.world.level.block.Block> DRIPSTONE_REPLACEABLE = bind("dripstone_replaceable");
    public static final TagKey<net.minecraft.world.level.block.Block> FENCES = bind("fences");
    public static final TagKey<net.minecraft.world.level.block.Block> FENCE_GATES = bind("fence_gates");
    public static final TagKey<net.minecraft.world.level.block.Block> FIRE = bind("fire");
    public static final TagKey<net.minecraft.world.level.block.Block> FLOWERS = bind("flowers");
    public static final TagKey<net.minecraft.world.level.block.Block> GRASS_BLOCKS = bind("grass_blocks");
    public static final TagKey<net.minecraft.world.level.block.Block> ICE = bind("ice");
    public static final TagKey<net.minecraft.world.level.block.Block> IMPERMEABLE = bind("impermeable");
    public static final TagKey<net.minecraft.world.level.block.Block> MINEABLE_WITH_PICKAXE = bind("mineable/pickaxe");
    public static final TagKey<net.minecraft.world.level.block.Block> INCORRECT_FOR_DIAMOND_TOOL = bind("incorrect_for_diamond_tool");
    public static final TagKey<net.minecraft.world.level.block.Block> INCORRECT_FOR_NETHERITE_TOOL = bind("incorrect_for_netherite_tool");
    public static final TagKey<net.minecraft.world.level.block.Block> LEAVES = bind("leaves");
    public static final TagKey<net.minecraft.world.level.block.Block> LOGS = bind("logs");
    /**
     * Minecraft names this tag mineable/hoe; here it is mineable_with_hoe, so it will not match
     * the real tag's files.
     */
    public static final TagKey<net.minecraft.world.level.block.Block> MINEABLE_WITH_HOE = bind("mineable_with_hoe");
    /**
     * Likewise Minecraft's id is mineable/shovel, not mineable_with_shovel.
     */
    public static final TagKey<net.minecraft.world.level.block.Block> MINEABLE_WITH_SHOVEL = bind("mineable_with_shovel");
    public static final TagKey<net.minecraft.world.level.block.Block> PLANKS = bind("planks");
    public static final TagKey<net.minecraft.world.level.block.Block> REPLACEABLE = bind("replaceable");
    public static final TagKey<net.minecraft.world.level.block.Block> REPLACEABLE_BY_TREES = bind("replaceable_by_trees");
    public static final TagKey<net.minecraft.world.level.block.Block> SAND = bind("sand");
    public static final TagKey<net.minecraft.world.level.block.Block> SAPLINGS = bind("saplings");
    public static final TagKey<net.minecraft.world.level.block.Block> SLABS = bind("slabs");
    public static final TagKey<net.minecraft.world.level.block.Block> SMALL_FLOWERS = bind("small_flowers");
    public static final TagKey<net.minecraft.world.level.block.Block> SNOW = bind("snow");
    public static final TagKey<net.minecraft.world.level.block.Block> STAIRS = bind("stairs");
    public static final TagKey<net.minecraft.world.level.block.Block> STANDING_SIGNS = bind("standing_signs");
    public static final TagKey<net.minecraft.world.level.block.Block> STONE_BRICKS = bind("stone_bricks");
    public static final TagKey<net.minecraft.world.level.block.Block> STONE_ORE_REPLACEABLES = bind("stone_ore_replaceables");
    public static final TagKey<net.minecraft.world.level.block.Block> SUBSTRATE_OVERWORLD = bind("substrate_overworld");
    public static final TagKey<net.minecraft.world.level.block.Block> TERRACOTTA = bind("terracotta");
    public static final TagKey<net.minecraft.world.level.block.Block> TRAPDOORS = bind("trapdoors");
    public static final TagKey<net.minecraft.world.level.block.Block> WALLS = bind("walls");
    public static final TagKey<net.minecraft.world.level.block.Block> WOODEN_FENCES = bind("wooden_fences");
    public static final TagKey<net.minecraft.world.level.block.Block> WOOL = bind("wool");

    private BlockTags() {
    }

    private static TagKey<net.minecraft.world.level.block.Block> bind(String name) {
        return TagKey.create(net.minecraft.core.registries.Registries.BLOCK, net.minecraft.resources.Identifier.withDefaultNamespace(name));
    }

    /** A tag of the mod's own (a NeoForge extension). */
    public static TagKey<net.minecraft.world.level.block.Block> create(net.minecraft.resources.Identifier id) {
        return TagKey.create(net.minecraft.core.registries.Registries.BLOCK, id);
    }
}
