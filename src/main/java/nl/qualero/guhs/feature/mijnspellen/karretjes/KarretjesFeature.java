/*
 * Sets up the track minigame: three deferred registers queue its blocks, items and cart entity
 * under the "guhs" namespace while the class initialises. Nothing exists in the game until
 * register() attaches those registers to the mod bus. After that it hooks the game into the shared
 * systems: minigames, NPC roles, game-bus events, structures, compass, clothing and game groups.
 * creative() feeds the registered items to a creative tab, and checkKleding() grants the clothing
 * advancement. Both use the holders created here, so they are only valid once registration has
 * run.
 */
package nl.qualero.guhs.feature.mijnspellen.karretjes;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.kleding.KledingUnlocks;
import nl.qualero.guhs.feature.mijnspellen.MijnspelBlokken;
import nl.qualero.guhs.quest.GuhAdvancements;

/**
 * Karretjeswissels: registreert de blokken, items en het karretje-entity van het mijnspel en
 * meldt het spel aan bij de minigames, NPC-rollen, structuren, het superkompas, de kleding en
 * de spelgroepen.
 */
public final class KarretjesFeature {

    /**
     * All three registers share one namespace. Each static field below adds an entry in
     * declaration order, and the entries only get created once register() hands the registers to
     * the mod bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    /**
     * Key that register() passes to Minigames together with KarretjesGame::isPlaying.
     */
    public static final String ID = "karretjes";

    /** De structuur met de baan van het spel. */
    public static final ResourceKey<Structure> STRUCTUUR =
            ResourceKey.create(Registries.STRUCTURE, Guhs.id("karretjeswissels"));

    /** Onbreekbaar spelblok zonder loot. */
    private static BlockBehaviour.Properties spelblok(net.minecraft.world.level.block.Block like) {
        // ofFullCopy takes over the look and sound of the given block. A hardness of -1 makes the
        // block unbreakable in survival, the huge resistance stops explosions, and noLootTable
        // means nothing drops.
        return BlockBehaviour.Properties.ofFullCopy(like).strength(-1.0F, 3_600_000.0F).noLootTable();
    }

    // -- spelblokken --

    public static final DeferredBlock<MijnspelBlokken.Begin> SPOORBEGIN = BLOCKS.registerBlock(
            "karretjes_spoorbegin", MijnspelBlokken.Begin::new, () -> spelblok(Blocks.SPRUCE_PLANKS));

    /**
     * noOcclusion keeps faces of neighbouring blocks from being culled behind the bin.
     */
    public static final DeferredBlock<MijnspelBlokken.Soort> ERTSBAK = BLOCKS.registerBlock(
            "karretjes_ertsbak", p -> new MijnspelBlokken.Soort(p, 12.0), () -> spelblok(Blocks.SPRUCE_PLANKS).noOcclusion());

    // -- bouwblokken --

    public static final DeferredBlock<net.minecraft.world.level.block.Block> BIELZENHOUT = BLOCKS.registerSimpleBlock(
            "bielzenhout", () -> BlockBehaviour.Properties.ofFullCopy(Blocks.SPRUCE_PLANKS));

    /**
     * The factory calls BIELZENHOUT.get(), so the stair needs the plank block registered before
     * it. Entries are registered in the order they were added, so keep BIELZENHOUT declared above
     * this one.
     */
    public static final DeferredBlock<net.minecraft.world.level.block.StairBlock> BIELZENHOUT_TRAP =
            BLOCKS.registerBlock("bielzenhout_trap",
                    p -> new net.minecraft.world.level.block.StairBlock(BIELZENHOUT.get().defaultBlockState(), p),
                    () -> BlockBehaviour.Properties.ofFullCopy(Blocks.SPRUCE_PLANKS));

    /**
     * The slab takes the same properties as the planks, so both halves feel like the full block.
     */
    public static final DeferredBlock<net.minecraft.world.level.block.SlabBlock> BIELZENHOUT_PLAAT =
            BLOCKS.registerBlock("bielzenhout_plaat", net.minecraft.world.level.block.SlabBlock::new,
                    () -> BlockBehaviour.Properties.ofFullCopy(Blocks.SPRUCE_PLANKS));

    /**
     * Stone-based building blocks, mined and dropped like the vanilla blocks they copy.
     */
    public static final DeferredBlock<net.minecraft.world.level.block.Block> ERTSGRUISSTEEN = BLOCKS.registerSimpleBlock(
            "ertsgruissteen", () -> BlockBehaviour.Properties.ofFullCopy(Blocks.STONE));

    public static final DeferredBlock<net.minecraft.world.level.block.Block> ERTSGRUIS_BAKSTENEN = BLOCKS.registerSimpleBlock(
            "ertsgruis_bakstenen", () -> BlockBehaviour.Properties.ofFullCopy(Blocks.STONE_BRICKS));

    // -- decoratie (niet solide) --

    public static final DeferredBlock<nl.qualero.guhs.block.GuhFurnitureBlock> ERTSKARRETJE =
            BLOCKS.registerBlock("ertskarretje",
                    p -> new nl.qualero.guhs.block.GuhFurnitureBlock(p, 0.5, new double[][] {
                            {1, 0, 1, 15, 11, 15} }),
                    () -> deco(MapColor.COLOR_GRAY, SoundType.METAL));

    /**
     * Built like ERTSKARRETJE but with -1.0 instead of 0.5 as second argument and its own box; the
     * sizes are in pixel units of one block.
     */
    public static final DeferredBlock<nl.qualero.guhs.block.GuhFurnitureBlock> STATIONSKLOKJE =
            BLOCKS.registerBlock("stationsklokje",
                    p -> new nl.qualero.guhs.block.GuhFurnitureBlock(p, -1.0, new double[][] {
                            {2, 0, 6, 14, 16, 10} }),
                    () -> deco(MapColor.COLOR_BLACK, SoundType.METAL));

    /** Geeft licht (niveau 12). */
    public static final DeferredBlock<nl.qualero.guhs.block.GuhFurnitureBlock> SEINLAMPJE =
            BLOCKS.registerBlock("seinlampje",
                    p -> new nl.qualero.guhs.block.GuhFurnitureBlock(p, -1.0, new double[][] {
                            {5, 0, 5, 11, 16, 11} }),
                    () -> deco(MapColor.COLOR_BLACK, SoundType.LANTERN).lightLevel(s -> 12));

    /**
     * Fresh properties rather than a copy, so hardness 0.8 makes the decorations breakable.
     * noOcclusion suits their shapes, which are smaller than a full cube.
     */
    private static BlockBehaviour.Properties deco(MapColor colour, SoundType sound) {
        return BlockBehaviour.Properties.of().mapColor(colour).sound(sound).strength(0.8F).noOcclusion();
    }

    // -- items --

    /** De munt van dit spel. */
    public static final DeferredItem<Item> ERTSBONNETJE =
            ITEMS.registerSimpleItem("ertsbonnetje", () -> new Item.Properties().rarity(net.minecraft.world.item.Rarity.UNCOMMON));

    // -- bouwblok-items --

    public static final DeferredItem<BlockItem> BIELZENHOUT_ITEM = ITEMS.registerSimpleBlockItem(BIELZENHOUT);
    /**
     * Only building and decoration blocks get an item. SPOORBEGIN and ERTSBAK have none, so
     * players cannot place them from an item stack.
     */
    public static final DeferredItem<BlockItem> BIELZENHOUT_TRAP_ITEM = ITEMS.registerSimpleBlockItem(BIELZENHOUT_TRAP);
    public static final DeferredItem<BlockItem> BIELZENHOUT_PLAAT_ITEM = ITEMS.registerSimpleBlockItem(BIELZENHOUT_PLAAT);
    public static final DeferredItem<BlockItem> ERTSGRUISSTEEN_ITEM = ITEMS.registerSimpleBlockItem(ERTSGRUISSTEEN);
    public static final DeferredItem<BlockItem> ERTSGRUIS_BAKSTENEN_ITEM = ITEMS.registerSimpleBlockItem(ERTSGRUIS_BAKSTENEN);
    /**
     * The three decoration items are not in BOUWBLOKKEN; creative() adds them separately after the
     * building blocks.
     */
    public static final DeferredItem<BlockItem> ERTSKARRETJE_ITEM = ITEMS.registerSimpleBlockItem(ERTSKARRETJE);
    public static final DeferredItem<BlockItem> STATIONSKLOKJE_ITEM = ITEMS.registerSimpleBlockItem(STATIONSKLOKJE);
    public static final DeferredItem<BlockItem> SEINLAMPJE_ITEM = ITEMS.registerSimpleBlockItem(SEINLAMPJE);

    /** Alleen de bouwblokken; de spelblokken komen niet in de creative-tab. */
    public static final java.util.List<DeferredItem<BlockItem>> BOUWBLOKKEN = java.util.List.of(
            BIELZENHOUT_ITEM, BIELZENHOUT_TRAP_ITEM, BIELZENHOUT_PLAAT_ITEM,
            ERTSGRUISSTEEN_ITEM, ERTSGRUIS_BAKSTENEN_ITEM);

    // -- entity --

    public static final DeferredHolder<EntityType<?>, EntityType<ErtsKarretjeEntity>> KAR =
            ENTITIES.register("karretjes_kar",
                    () -> EntityType.Builder.<ErtsKarretjeEntity>of(ErtsKarretjeEntity::new, MobCategory.MISC)
                            .noLootTable()
                            .sized(0.98F, 0.7F)
                            .clientTrackingRange(8)
                            .updateInterval(1)
                            .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("karretjes_kar"))));

    // -- prijzen --

    public static final int PRIJS_PETJE = 50;

    public static final int PRIJS_KARRETJE = 64;

    public static final int PRIJS_KLOKJE = 24;

    public static final int PRIJS_SEINLAMPJE = 20;

    /**
     * Must run once with the mod event bus, before that bus fires its registration events.
     * Touching this method first initialises every static field above, so all entries are queued
     * before the three registers are attached.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITIES.register(modBus);

        // Minigames learns which players are in this game through KarretjesGame::isPlaying, under
        // the key ID.
        nl.qualero.guhs.feature.Minigames.registerGame(ID, KarretjesGame::isPlaying);
        // NPCs of kind WISSELGUH get their behaviour from the single KarretjesRole instance.
        nl.qualero.guhs.feature.verhaal.NpcRollen.zet(nl.qualero.guhs.entity.GuhNpcEntity.Kind.WISSELGUH, KarretjesRole.INSTANCE);
        // Registering the class rather than an instance subscribes its static handlers, on the
        // game bus instead of modBus.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.register(KarretjesEvents.class);
        // Adds the track structure to the shared list of mine-game structures.
        nl.qualero.guhs.feature.mijnspellen.Mijnspel.STRUCTUREN.add(STRUCTUUR);

        // Makes the karretjeswissels structure a target of the super compass under the minigames
        // category.
        nl.qualero.guhs.item.SuperkompasItem.voegToe("minigames", "karretjeswissels");

        // Het conducteurspetje, te koop voor ertsbonnetjes.
        nl.qualero.guhs.feature.kleding.KledingBronnen.bron(GuhClothes.KARRETJES_CONDUCTEURSPETJE, "karretjes",
                nl.qualero.guhs.feature.kleding.KledingBronnen.prijs("gui.guhs.kleding.prijs.munt.ertsbonnetjes", PRIJS_PETJE));

        // The group repeats the NPC kind and the structure name used above, so all of these must
        // change together. The three ids are listed from easy to hard.
        nl.qualero.guhs.feature.spelen.SpelGroepen.groep(new nl.qualero.guhs.feature.spelen.SpelGroepen.Groep(
                "karretjes",
                nl.qualero.guhs.feature.spelen.SpelGroepen.Tijdperk.GROTE_GUHSPELEN,
                nl.qualero.guhs.feature.spelen.SpelGroepen.icoon("ertsbonnetje", Items.MINECART),
                "karretjeswissels",
                GuhNpcEntity.Kind.WISSELGUH,
                java.util.List.of("karretjes_makkelijk", "karretjes_medium", "karretjes_lastig")));
    }

    /**
     * The tab order is the currency first, then the building blocks in list order, then the three
     * decorations. Game blocks are left out.
     */
    public static void creative(java.util.function.Consumer<ItemStack> output) {
        output.accept(new ItemStack(ERTSBONNETJE.get()));
        // Each call to get() needs the items registered, so this only works after register() has
        // run.
        for (DeferredItem<BlockItem> bouwblok : BOUWBLOKKEN) output.accept(new ItemStack(bouwblok.get()));
        output.accept(new ItemStack(ERTSKARRETJE_ITEM.get()));
        output.accept(new ItemStack(STATIONSKLOKJE_ITEM.get()));
        output.accept(new ItemStack(SEINLAMPJE_ITEM.get()));
    }

    /** Geeft de kleding-advancement als de speler het petje ontgrendeld heeft of bij zich draagt. */
    public static void checkKleding(ServerPlayer speler) {
        var c = GuhClothes.KARRETJES_CONDUCTEURSPETJE;
        // Either condition is enough: an unlock recorded in KledingUnlocks, or at least one cap
        // item anywhere in the inventory. countItem adds up all matching stacks.
        if (KledingUnlocks.heeft(speler, c)
                || speler.getInventory().countItem(nl.qualero.guhs.registry.ModItems.clothingItem(c)) > 0) {
            GuhAdvancements.grant(speler, "karretjes_kleding");
        }
    }

    /**
     * Only static members, so there are no instances.
     */
    private KarretjesFeature() {
    }
}
