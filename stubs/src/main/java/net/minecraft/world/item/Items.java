// Stand-in for Minecraft's Items: only the members that the mod calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class Items {
    /** The empty item: what an empty stack holds; the default of the item registry. */
    public static final Item AIR = register("air", new Item.Properties());
    public static final Item AMETHYST_CLUSTER = registerBlock(Blocks.AMETHYST_CLUSTER, new Item.Properties());
    public static final Item AMETHYST_SHARD = register("amethyst_shard", new Item.Properties());
    public static final Item ANVIL = registerBlock(Blocks.ANVIL, new Item.Properties());
    public static final Item APPLE = register("apple", food(4, 0.3F));
    public static final Item ARMOR_STAND = register("armor_stand", new Item.Properties().stacksTo(16));
    public static final Item BAKED_POTATO = register("baked_potato", food(5, 0.6F));
    public static final Item BAMBOO_RAFT = register("bamboo_raft", new Item.Properties().stacksTo(1));
    public static final Item BARREL = registerBlock(Blocks.BARREL, new Item.Properties());
    public static final Item BARRIER = registerBlock(Blocks.BARRIER, new Item.Properties());
    public static final Item BEACON = registerBlock(Blocks.BEACON, new Item.Properties());
    public static final Item BEEF = register("beef", food(3, 0.3F));
    public static final Item BEETROOT = register("beetroot", food(1, 0.6F));
    public static final Item BELL = registerBlock(Blocks.BELL, new Item.Properties());
    public static final Item BLACK_DYE = register("black_dye", new Item.Properties());
    public static final Item BLAZE_ROD = register("blaze_rod", new Item.Properties());
    public static final Item BLUE_DYE = register("blue_dye", new Item.Properties());
    public static final Item BONE_MEAL = register("bone_meal", new Item.Properties());
    public static final Item BOOK = register("book", new Item.Properties());
    public static final Item BOOKSHELF = registerBlock(Blocks.BOOKSHELF, new Item.Properties());
    public static final Item BOW = register("bow", new Item.Properties().durability(384));
    public static final Item BOWL = register("bowl", new Item.Properties());
    public static final Item BREAD = register("bread", food(5, 0.6F));
    public static final Item BRICK = register("brick", new Item.Properties());
    public static final Item BRICKS = registerBlock(Blocks.BRICKS, new Item.Properties());
    public static final Item BRUSH = register("brush", new Item.Properties().durability(64));
    public static final Item BUCKET = register("bucket", new Item.Properties().stacksTo(16));
    public static final Item BUNDLE = register("bundle", new Item.Properties().stacksTo(1)
            .component(net.minecraft.core.component.DataComponents.BUNDLE_CONTENTS, net.minecraft.world.item.component.BundleContents.EMPTY));
    public static final Item CAKE = registerBlock(Blocks.CAKE, new Item.Properties().stacksTo(1));
    public static final Item CAMPFIRE = registerBlock(Blocks.CAMPFIRE, new Item.Properties());
    public static final Item CARROT = register("carrot", food(3, 0.6F));
    public static final Item CHERRY_DOOR = registerBlock(Blocks.CHERRY_DOOR, new Item.Properties());
    public static final Item CHERRY_PLANKS = registerBlock(Blocks.CHERRY_PLANKS, new Item.Properties());
    public static final Item CHEST = registerBlock(Blocks.CHEST, new Item.Properties());
    /**
     * The game's chorus fruit can be eaten when full and teleports whoever eats it; neither is set
     * here.
     */
    public static final Item CHORUS_FRUIT = register("chorus_fruit", food(4, 0.3F));
    public static final Item CLAY = registerBlock(Blocks.CLAY, new Item.Properties());
    public static final Item CLAY_BALL = register("clay_ball", new Item.Properties());
    public static final Item CLOCK = register("clock", new Item.Properties());
    public static final Item COAL = register("coal", new Item.Properties());
    public static final Item COBBLESTONE = registerBlock(Blocks.COBBLESTONE, new Item.Properties());
    public static final Item COD = register("cod", food(2, 0.1F));
    public static final Item COD_BUCKET = register("cod_bucket", new Item.Properties().stacksTo(1));
    public static final Item COMPARATOR = registerBlock(Blocks.COMPARATOR, new Item.Properties());
    public static final Item COMPASS = register("compass", new Item.Properties());
    public static final Item COOKIE = register("cookie", food(2, 0.1F));
    public static final Item COPPER_INGOT = register("copper_ingot", new Item.Properties());
    public static final Item CORNFLOWER = registerBlock(Blocks.CORNFLOWER, new Item.Properties());
    public static final Item CRAFTING_TABLE = registerBlock(Blocks.CRAFTING_TABLE, new Item.Properties());
    public static final Item DIAMOND = register("diamond", new Item.Properties());
    /**
     * Tools, weapons and the bow get durability only: no tool rules, attack damage or attributes,
     * unlike the game's tool and weapon items.
     */
    public static final Item DIAMOND_AXE = register("diamond_axe", new Item.Properties().durability(1561));
    public static final Item DIAMOND_BLOCK = registerBlock(Blocks.DIAMOND_BLOCK, new Item.Properties());
    /**
     * Armour gets durability only, with no equippable slot or armour values, so unlike in the game
     * it cannot be worn.
     */
    public static final Item DIAMOND_BOOTS = register("diamond_boots", new Item.Properties().durability(429));
    public static final Item DIAMOND_CHESTPLATE = register("diamond_chestplate", new Item.Properties().durability(528));
    public static final Item DIAMOND_HELMET = register("diamond_helmet", new Item.Properties().durability(363));
    public static final Item DIAMOND_HOE = register("diamond_hoe", new Item.Properties().durability(1561));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new Item.Properties().durability(1561));
    public static final Item DIAMOND_SHOVEL = register("diamond_shovel", new Item.Properties().durability(1561));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item.Properties().durability(1561));
    public static final Item DIRT = registerBlock(Blocks.DIRT, new Item.Properties());
    /**
     * Registered as a plain Item rather than the game's block item, and the wither skeleton skull
     * below is handled the same way.
     */
    public static final Item DRAGON_HEAD = register("dragon_head", new Item.Properties());
    public static final Item EGG = register("egg", new Item.Properties().stacksTo(16));
    public static final Item ELYTRA = register("elytra", new Item.Properties().durability(432));
    public static final Item EMERALD = register("emerald", new Item.Properties());
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new Item.Properties().stacksTo(1));
    /**
     * Only nutrition, saturation and always-edible are set; the game's golden apples also give
     * effects when eaten, and the enchanted one has a glint and epic rarity.
     */
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", food(4, 1.2F, true));
    public static final Item ENDER_EYE = register("ender_eye", new Item.Properties());
    public static final Item ENDER_PEARL = register("ender_pearl", new Item.Properties().stacksTo(16));
    public static final Item FEATHER = register("feather", new Item.Properties());
    public static final Item FILLED_MAP = register("filled_map", new Item.Properties());
    public static final Item FIREWORK_ROCKET = register("firework_rocket", new Item.Properties());
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new Item.Properties().durability(64));
    public static final Item FLOWER_POT = registerBlock(Blocks.FLOWER_POT, new Item.Properties());
    public static final Item GLASS = registerBlock(Blocks.GLASS, new Item.Properties());
    public static final Item GLASS_BOTTLE = register("glass_bottle", new Item.Properties());
    public static final Item GLASS_PANE = registerBlock(Blocks.GLASS_PANE, new Item.Properties());
    public static final Item GLOWSTONE_DUST = register("glowstone_dust", new Item.Properties());
    public static final Item GLOW_BERRIES = register("glow_berries", food(2, 0.1F));
    public static final Item GOLDEN_APPLE = register("golden_apple", food(4, 1.2F, true));
    public static final Item GOLDEN_CARROT = register("golden_carrot", food(6, 1.2F));
    public static final Item GOLDEN_HELMET = register("golden_helmet", new Item.Properties().durability(77));
    public static final Item GOLDEN_SHOVEL = register("golden_shovel", new Item.Properties().durability(32));
    public static final Item GOLDEN_SWORD = register("golden_sword", new Item.Properties().durability(32));
    public static final Item GOLD_BLOCK = registerBlock(Blocks.GOLD_BLOCK, new Item.Properties());
    public static final Item GOLD_INGOT = register("gold_ingot", new Item.Properties());
    public static final Item GOLD_NUGGET = register("gold_nugget", new Item.Properties());
    public static final Item GRAVEL = registerBlock(Blocks.GRAVEL, new Item.Properties());
    public static final Item GRAY_DYE = register("gray_dye", new Item.Properties());
    /**
     * A plain Item here, as is the lime pane below, while the game makes every stained glass pane
     * a block item, as the pink one is here.
     */
    public static final Item GRAY_STAINED_GLASS_PANE = register("gray_stained_glass_pane", new Item.Properties());
    public static final Item HAY_BLOCK = registerBlock(Blocks.HAY_BLOCK, new Item.Properties());
    public static final Item HONEYCOMB = register("honeycomb", new Item.Properties());
    public static final Item HONEY_BOTTLE = register("honey_bottle", food(6, 0.1F).stacksTo(16));
    public static final Item HOPPER = registerBlock(Blocks.HOPPER, new Item.Properties());
    public static final Item IRON_AXE = register("iron_axe", new Item.Properties().durability(250));
    public static final Item IRON_BARS = registerBlock(Blocks.IRON_BARS, new Item.Properties());
    public static final Item IRON_BLOCK = registerBlock(Blocks.IRON_BLOCK, new Item.Properties());
    public static final Item IRON_BOOTS = register("iron_boots", new Item.Properties().durability(195));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", new Item.Properties().durability(240));
    public static final Item IRON_HELMET = register("iron_helmet", new Item.Properties().durability(165));
    public static final Item IRON_INGOT = register("iron_ingot", new Item.Properties());
    public static final Item IRON_NUGGET = register("iron_nugget", new Item.Properties());
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item.Properties().durability(250));
    public static final Item IRON_SWORD = register("iron_sword", new Item.Properties().durability(250));
    public static final Item KNOWLEDGE_BOOK = register("knowledge_book", new Item.Properties().stacksTo(1));
    public static final Item LANTERN = registerBlock(Blocks.LANTERN, new Item.Properties());
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", new Item.Properties());
    public static final Item LAVA_BUCKET = register("lava_bucket", new Item.Properties().stacksTo(1));
    public static final Item LEAD = register("lead", new Item.Properties());
    public static final Item LEATHER_BOOTS = register("leather_boots", new Item.Properties().durability(65));
    public static final Item LEATHER_CHESTPLATE = register("leather_chestplate", new Item.Properties().durability(80));
    public static final Item LEATHER_HELMET = register("leather_helmet", new Item.Properties().durability(55));
    public static final Item LEATHER_HORSE_ARMOR = register("leather_horse_armor", new Item.Properties().stacksTo(1));
    public static final Item LEATHER_LEGGINGS = register("leather_leggings", new Item.Properties().durability(75));
    public static final Item LIME_DYE = register("lime_dye", new Item.Properties());
    public static final Item LIME_STAINED_GLASS_PANE = register("lime_stained_glass_pane", new Item.Properties());
    public static final Item MACE = register("mace", new Item.Properties().durability(500));
    public static final Item MAGMA_CREAM = register("magma_cream", new Item.Properties());
    public static final Item MAP = register("map", new Item.Properties());
    public static final Item MELON_SLICE = register("melon_slice", food(2, 0.3F));
    public static final Item MILK_BUCKET = register("milk_bucket", new Item.Properties().stacksTo(1));
    public static final Item MINECART = register("minecart", new Item.Properties().stacksTo(1));
    public static final Item MOSSY_COBBLESTONE = registerBlock(Blocks.MOSSY_COBBLESTONE, new Item.Properties());
    public static final Item MUSIC_DISC_BLOCKS = register("music_disc_blocks", new Item.Properties().stacksTo(1));
    public static final Item MUSIC_DISC_CAT = register("music_disc_cat", new Item.Properties().stacksTo(1));
    public static final Item MUSIC_DISC_CHIRP = register("music_disc_chirp", new Item.Properties().stacksTo(1));
    public static final Item MUSIC_DISC_FAR = register("music_disc_far", new Item.Properties().stacksTo(1));
    public static final Item MUSIC_DISC_MALL = register("music_disc_mall", new Item.Properties().stacksTo(1));
    public static final Item MUSIC_DISC_MELLOHI = register("music_disc_mellohi", new Item.Properties().stacksTo(1));
    public static final Item MUSIC_DISC_STAL = register("music_disc_stal", new Item.Properties().stacksTo(1));
    public static final Item MUSIC_DISC_STRAD = register("music_disc_strad", new Item.Properties().stacksTo(1));
    public static final Item MUSIC_DISC_WARD = register("music_disc_ward", new Item.Properties().stacksTo(1));
    public static final Item NAME_TAG = register("name_tag", new Item.Properties());
    public static final Item NETHERITE_HELMET = register("netherite_helmet", new Item.Properties().durability(407));
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item.Properties());
    public static final Item NETHERITE_PICKAXE = register("netherite_pickaxe", new Item.Properties().durability(2031));
    public static final Item NETHERITE_SCRAP = register("netherite_scrap", new Item.Properties());
    public static final Item NETHER_STAR = register("nether_star", new Item.Properties());
    public static final Item OAK_BOAT = register("oak_boat", new Item.Properties().stacksTo(1));
    public static final Item OAK_DOOR = registerBlock(Blocks.OAK_DOOR, new Item.Properties());
    public static final Item OAK_LEAVES = registerBlock(Blocks.OAK_LEAVES, new Item.Properties());
    public static final Item OAK_LOG = registerBlock(Blocks.OAK_LOG, new Item.Properties());
    public static final Item OAK_PLANKS = registerBlock(Blocks.OAK_PLANKS, new Item.Properties());
    public static final Item OAK_SAPLING = registerBlock(Blocks.OAK_SAPLING, new Item.Properties());
    public static final Item OAK_SIGN = registerBlock(Blocks.OAK_SIGN, new Item.Properties().stacksTo(16));
    public static final Item OAK_SLAB = registerBlock(Blocks.OAK_SLAB, new Item.Properties());
    public static final Item OAK_STAIRS = registerBlock(Blocks.OAK_STAIRS, new Item.Properties());
    public static final Item PAINTING = register("painting", new Item.Properties());
    public static final Item PAPER = register("paper", new Item.Properties());
    /**
     * Registered as a plain Item, unlike the game's banner, which is a block item.
     */
    public static final Item PINK_BANNER = register("pink_banner", new Item.Properties().stacksTo(16));
    public static final Item PINK_BED = registerBlock(Blocks.PINK_BED, new Item.Properties().stacksTo(1));
    public static final Item PINK_CARPET = registerBlock(Blocks.PINK_CARPET, new Item.Properties());
    public static final Item PINK_DYE = register("pink_dye", new Item.Properties());
    /**
     * A plain Item here, unlike SHULKER_BOX below and the game, where every shulker box is a block
     * item.
     */
    public static final Item PINK_SHULKER_BOX = register("pink_shulker_box", new Item.Properties().stacksTo(1)
            .component(net.minecraft.core.component.DataComponents.CONTAINER, net.minecraft.world.item.component.ItemContainerContents.EMPTY));
    public static final Item PINK_STAINED_GLASS_PANE = registerBlock(Blocks.PINK_STAINED_GLASS_PANE, new Item.Properties());
    public static final Item PINK_TULIP = registerBlock(Blocks.PINK_TULIP, new Item.Properties());
    public static final Item PINK_WOOL = registerBlock(Blocks.PINK_WOOL, new Item.Properties());
    public static final Item PLAYER_HEAD = registerBlock(Blocks.PLAYER_HEAD, new Item.Properties());
    /**
     * Eating it carries no chance of poison, unlike the game's poisonous potato.
     */
    public static final Item POISONOUS_POTATO = register("poisonous_potato", food(2, 0.3F));
    public static final Item PORKCHOP = register("porkchop", food(3, 0.3F));
    public static final Item POTATO = register("potato", food(1, 0.3F));
    public static final Item PURPLE_DYE = register("purple_dye", new Item.Properties());
    public static final Item RAW_COPPER = register("raw_copper", new Item.Properties());
    public static final Item RAW_GOLD = register("raw_gold", new Item.Properties());
    public static final Item RAW_IRON = register("raw_iron", new Item.Properties());
    public static final Item RECOVERY_COMPASS = register("recovery_compass", new Item.Properties());
    public static final Item REDSTONE = register("redstone", new Item.Properties());
    public static final Item RED_DYE = register("red_dye", new Item.Properties());
    public static final Item RED_MUSHROOM = registerBlock(Blocks.RED_MUSHROOM, new Item.Properties());
    public static final Item RED_SAND = registerBlock(Blocks.RED_SAND, new Item.Properties());
    public static final Item RED_WOOL = registerBlock(Blocks.RED_WOOL, new Item.Properties());
    public static final Item ROOTED_DIRT = registerBlock(Blocks.ROOTED_DIRT, new Item.Properties());
    public static final Item SADDLE = register("saddle", new Item.Properties().stacksTo(1));
    public static final Item SALMON = register("salmon", food(2, 0.1F));
    public static final Item SAND = registerBlock(Blocks.SAND, new Item.Properties());
    public static final Item SHIELD = register("shield", new Item.Properties().durability(336));
    public static final Item SHROOMLIGHT = registerBlock(Blocks.SHROOMLIGHT, new Item.Properties());
    public static final Item SHULKER_BOX = registerBlock(Blocks.SHULKER_BOX, new Item.Properties().stacksTo(1)
            .component(net.minecraft.core.component.DataComponents.CONTAINER, net.minecraft.world.item.component.ItemContainerContents.EMPTY));
    public static final Item SLIME_BALL = register("slime_ball", new Item.Properties());
    public static final Item SMOOTH_STONE = registerBlock(Blocks.SMOOTH_STONE, new Item.Properties());
    public static final Item SNOWBALL = register("snowball", new Item.Properties().stacksTo(16));
    public static final Item SPRUCE_PLANKS = registerBlock(Blocks.SPRUCE_PLANKS, new Item.Properties());
    public static final Item SPYGLASS = register("spyglass", new Item.Properties());
    public static final Item STICK = register("stick", new Item.Properties());
    public static final Item STONE = registerBlock(Blocks.STONE, new Item.Properties());
    public static final Item STONE_BRICKS = registerBlock(Blocks.STONE_BRICKS, new Item.Properties());
    public static final Item STRING = register("string", new Item.Properties());
    public static final Item SUGAR = register("sugar", new Item.Properties());
    public static final Item SWEET_BERRIES = register("sweet_berries", food(2, 0.1F));
    public static final Item TALL_GRASS = registerBlock(Blocks.TALL_GRASS, new Item.Properties());
    public static final Item TARGET = registerBlock(Blocks.TARGET, new Item.Properties());
    public static final Item TORCH = registerBlock(Blocks.TORCH, new Item.Properties());
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Item.Properties().stacksTo(1));
    public static final Item TRIPWIRE_HOOK = registerBlock(Blocks.TRIPWIRE_HOOK, new Item.Properties());
    public static final Item TROPICAL_FISH = register("tropical_fish", food(1, 0.1F));
    public static final Item WATER_BUCKET = register("water_bucket", new Item.Properties().stacksTo(1));
    /**
     * Bound to the wheat crop block here; in the game, wheat is a plain item and the seeds are the
     * crop's block item.
     */
    public static final Item WHEAT = registerBlock(Blocks.WHEAT, new Item.Properties());
    /**
     * A plain Item here, not the game's block item for the wheat crop.
     */
    public static final Item WHEAT_SEEDS = register("wheat_seeds", new Item.Properties());
    public static final Item WHITE_CARPET = registerBlock(Blocks.WHITE_CARPET, new Item.Properties());
    public static final Item WHITE_WOOL = registerBlock(Blocks.WHITE_WOOL, new Item.Properties());
    public static final Item WITHER_SKELETON_SKULL = register("wither_skeleton_skull", new Item.Properties());
    public static final Item WRITABLE_BOOK = register("writable_book", new Item.Properties().stacksTo(1));
    public static final Item WRITTEN_BOOK = register("written_book", new Item.Properties().stacksTo(16));

    static {
        // the game gives every block its own block item, but for the blocks that have none or an item of another name
        java.util.Set<String> zonder = java.util.Set.of("cave_air", "void_air", "water", "lava", "fire", "soul_fire", "frosted_ice",
                "kelp_plant", "tall_seagrass", "water_cauldron", "redstone_wire", "sweet_berry_bush", "powder_snow");
        // Unlike the game, which declares each block item by name, every minecraft block still
        // without an item gets a BlockItem with default properties, so its stack size and
        // components are defaults; air, the names listed above, potted_ names and any name
        // containing wall_ are skipped, so oak_wall_sign gets no item of its own.
        for (Identifier id : java.util.List.copyOf(BuiltInRegistries.BLOCK.keySet())) {
            String n = id.getPath();
            Block block = BuiltInRegistries.BLOCK.getValue(id);
            if (id.getNamespace().equals("minecraft") && block.asItem() == AIR && !n.equals("air") && !zonder.contains(n)
                    && !n.startsWith("potted_") && !n.contains("wall_")) {
                registerBlock(block, new Item.Properties());
            }
        }
    }

    private Items() {
    }

    /** The properties of a food of the game: how much it fills and how long that lasts. */
    private static Item.Properties food(int nutrition, float saturationModifier) {
        return new Item.Properties().food(new net.minecraft.world.food.FoodProperties.Builder()
                .nutrition(nutrition).saturationModifier(saturationModifier).build());
    }

    private static Item.Properties food(int nutrition, float saturationModifier, boolean alwaysEdible) {
        net.minecraft.world.food.FoodProperties.Builder b = new net.minecraft.world.food.FoodProperties.Builder()
                .nutrition(nutrition).saturationModifier(saturationModifier);
        return new Item.Properties().food((alwaysEdible ? b.alwaysEdible() : b).build());
    }

    private static Item register(String name, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        Item item = new Item(properties.setId(key));
        BuiltInRegistries.ITEM.register(key, item);
        return item;
    }

    /** The item of a game block, which places that block. */
    private static Item registerBlock(Block block, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(block));
        Item item = new BlockItem(block, properties.setId(key).useBlockDescriptionPrefix());
        BuiltInRegistries.ITEM.register(key, item);
        // the game's item tags that copy a block tag of the same name
        for (String tag : java.util.List.of("logs", "planks", "wool", "flowers")) {
            if (block.defaultBlockState().is(net.minecraft.tags.TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(tag))))
                BuiltInRegistries.ITEM.bindTag(net.minecraft.tags.TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(tag)), key.identifier());
        }
        return item;
    }
}
