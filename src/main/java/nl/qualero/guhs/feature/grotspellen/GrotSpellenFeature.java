/*
 * Registers the cave-game blocks, items and the catchable glow-worm entity through three deferred
 * registers, and wires the three game kinds into the mod's shared systems. `register` must run
 * with the mod event bus. It attaches the registers, adds the entity attributes, and gives every
 * `GrotSpel.Soort` an NPC role, a minigame check, a compass entry and a game group. It also sets a
 * coin price for each of the five clothes. The static helpers after it map a game kind to its coin
 * name and its gift item, recognise the borrowed tools, and grant quest advancements by awarding
 * each remaining criterion. `payloads` and `creative` are hooks that receive a registrar or a
 * creative-tab output from their caller.
 */
package nl.qualero.guhs.feature.grotspellen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.block.GuhFurnitureBlock;
import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.Protected;
import nl.qualero.guhs.feature.kleding.KledingBronnen;
import nl.qualero.guhs.feature.kleding.KledingUnlocks;
import nl.qualero.guhs.feature.spelen.SpelGroepen;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.item.SuperkompasItem;
import nl.qualero.guhs.registry.ModItems;

/**
 * Alle drie de grote grotspellen op een hoop: de registratie van blokken, items, de vangglimworm,
 * de kleding-beloningen en de spelgroepen. De per-spel-logica zit in {@link GrotSpel}.
 */
public final class GrotSpellenFeature {

    // -------------------------------------------------------------- registries

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");

    /**
     * Coins, borrowed tools and block items share the "guhs" namespace with the blocks, so each
     * `registerSimpleBlockItem` below gets the same id as its block.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /**
     * Holds only the vangglimworm entity type.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    /** De drie structuren, één per spel. */
    public static final List<ResourceKey<Structure>> STRUCTUREN = List.of(
            ResourceKey.create(Registries.STRUCTURE, Guhs.id(GrotSpel.Soort.SCHATGRAVEN.structuur)),
            ResourceKey.create(Registries.STRUCTURE, Guhs.id(GrotSpel.Soort.GLIMWORMVANGEN.structuur)),
            ResourceKey.create(Registries.STRUCTURE, Guhs.id(GrotSpel.Soort.LICHTJESPUZZEL.structuur)));

    // ------------------------------------------------------------------ blocks

    /**
     * Een blok **puur voor het spel**: een kopie van {@code like}, maar onbreekbaar en zonder
     * loot-tabel.
     */
    private static BlockBehaviour.Properties spelOnly(Block like) {
        // `ofFullCopy` keeps the look, sound and light of `like`. A destroy time of -1 makes the
        // block unbreakable by mining, and the very large resistance keeps explosions from
        // removing it. `noLootTable` means breaking it by other means drops nothing.
        return BlockBehaviour.Properties.ofFullCopy(like).strength(-1.0f, 3_600_000.0f).noLootTable();
    }

    /**
     * Starts from fresh properties rather than a copy, so only colour and sound are set.
     * `strength(0.6f)` uses 0.6 for both hardness and blast resistance. `noOcclusion` keeps
     * neighbouring faces rendered and light passing, which is needed for pieces smaller than a
     * full block.
     */
    private static BlockBehaviour.Properties deco(MapColor kleur, SoundType geluid) {
        return BlockBehaviour.Properties.of().mapColor(kleur).sound(geluid).strength(0.6f).noOcclusion();
    }

    // --- de puzzel-blokken ---

    /** Roze wol die als **grond** dienst doet. */
    public static final DeferredBlock<GrotSpellenBlocks.Schatgrond> SCHATGROND =
            BLOCKS.registerBlock("grotspel_schatgrond", GrotSpellenBlocks.Schatgrond::new,
                    () -> spelOnly(Blocks.PINK_WOOL)
                            .noOcclusion());

    /** Paddenstoellamp voor de puzzel. Schijnt altijd (minimaal als hij uit staat). */
    public static final DeferredBlock<GrotSpellenBlocks.Puzzellamp> PUZZELLAMP =
            BLOCKS.registerBlock("grotspel_puzzellamp", GrotSpellenBlocks.Puzzellamp::new,
                    () -> spelOnly(Blocks.SHROOMLIGHT)
                            .lightLevel(s -> s.getValue(GrotSpellenBlocks.AAN) ? 13 : 1));

    // --- decoratie ---

    public static final DeferredBlock<Block> SCHATZANDSTEEN = BLOCKS.registerSimpleBlock("schatzandsteen",
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.SANDSTONE).mapColor(MapColor.COLOR_PINK));

    /** Lichtroze planken. */
    public static final DeferredBlock<Block> SCHATKISTPLANKEN = BLOCKS.registerSimpleBlock("schatkistplanken",
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.CHERRY_PLANKS));

    /** Blauwe wol. */
    public static final DeferredBlock<Block> NACHTVILT = BLOCKS.registerSimpleBlock("nachtvilt",
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.BLUE_WOOL));

    /** Oplichtend mos. */
    public static final DeferredBlock<Block> GLIMMOS = BLOCKS.registerSimpleBlock("glimmos",
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.MOSS_BLOCK).lightLevel(s -> 7));

    /**
     * Copies the mushroom block but replaces its hardness and resistance with 1.2, so it is
     * sturdier than the block it copies.
     */
    public static final DeferredBlock<Block> PADDENSTOELSTEEN = BLOCKS.registerSimpleBlock("paddenstoelsteen",
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.RED_MUSHROOM_BLOCK).strength(1.2f));
    /**
     * Same treatment as the mushroom stone, copied from the mushroom stem.
     */
    public static final DeferredBlock<Block> STEELTJESSTEEN = BLOCKS.registerSimpleBlock("steeltjessteen",
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.MUSHROOM_STEM).strength(1.2f));

    // --- decoratie: meubels ({@link GuhFurnitureBlock}) ---

    public static final DeferredBlock<GuhFurnitureBlock> SCHATKISTJE =
            BLOCKS.registerBlock("schatkistje",
                    props -> new GuhFurnitureBlock(props, -1, new double[][]{{1, 0, 3, 15, 12, 13}}),
                    () -> deco(MapColor.COLOR_PINK, SoundType.WOOD));

    /**
     * Same furniture block type as the treasure chest, but with gold map colour, metal sound and a
     * constant light level of 4 whatever its state.
     */
    public static final DeferredBlock<GuhFurnitureBlock> GOUDEN_KAASJE =
            BLOCKS.registerBlock("gouden_kaasje",
                    props -> new GuhFurnitureBlock(props, -1, new double[][]{{3, 0, 3, 13, 7, 13}}),
                    () -> deco(MapColor.GOLD, SoundType.METAL)
                            .lightLevel(s -> 4));

    /** Glimpotje; de lichtsterkte hangt af van de {@code LICHT}-stand. */
    public static final DeferredBlock<GrotSpellenBlocks.Glimpot> GLIMPOT =
            BLOCKS.registerBlock("glimpotje", GrotSpellenBlocks.Glimpot::new,
                    () -> deco(MapColor.COLOR_LIGHT_GREEN, SoundType.GLASS)
                            .lightLevel(s -> GrotSpellenBlocks.LICHT_NIVEAU[s.getValue(GrotSpellenBlocks.LICHT)]));

    /**
     * No collision lets players walk through the plant, `instabreak` removes it in one hit, and it
     * always gives light level 5.
     */
    public static final DeferredBlock<GrotSpellenBlocks.Glimplant> GLIMPLANT =
            BLOCKS.registerBlock("glimplant", GrotSpellenBlocks.Glimplant::new,
                    () -> deco(MapColor.COLOR_CYAN, SoundType.AZALEA)
                            .noCollision().instabreak()
                            .lightLevel(s -> 5));

    /** Klein lampje (cadeautje van de lichtjespuzzel). */
    public static final DeferredBlock<GrotSpellenBlocks.Klein> PADDENSTOELLAMPJE =
            BLOCKS.registerBlock("paddenstoellampje",
                    props -> new GrotSpellenBlocks.Klein(props, new double[]{4, 0, 4, 12, 11, 12}),
                    () -> deco(MapColor.COLOR_RED, SoundType.WOOL)
                            .lightLevel(s -> 13));

    /** Klein krukje. */
    public static final DeferredBlock<GuhFurnitureBlock> PADDENSTOELKRUKJE =
            BLOCKS.registerBlock("paddenstoelkrukje",
                    props -> new GuhFurnitureBlock(props, 0.5, new double[][]{{2, 0, 2, 14, 9, 14}}),
                    () -> deco(MapColor.COLOR_RED, SoundType.WOOL));

    // -------------------------------------------------------- blok met staat

    /** Het **lampje-puzzelblok**: licht 12 als hij aan staat, anders donker. */
    public static final DeferredBlock<GrotSpellenBlocks.Lampjestegel> LAMPJESTEGEL =
            BLOCKS.registerBlock("lampjestegel", GrotSpellenBlocks.Lampjestegel::new,
                    () -> BlockBehaviour.Properties.ofFullCopy(Blocks.SHROOMLIGHT)
                            .lightLevel(s -> s.getValue(GrotSpellenBlocks.AAN) ? 12 : 0));

    // --------------------------------------------------------- munten & gereedschap

    /** De munt van het **schatgraven-spel**. */
    public static final DeferredItem<Item> SCHATMUNTJE = ITEMS.registerSimpleItem("schatmuntje",
            () -> new Item.Properties().rarity(Rarity.UNCOMMON));

    /** De munt van het **glimworm-spel**. */
    public static final DeferredItem<Item> GLIMMERTJE = ITEMS.registerSimpleItem("glimmertje",
            () -> new Item.Properties().rarity(Rarity.UNCOMMON));

    /** De munt van het **lichtjes-spel**. */
    public static final DeferredItem<Item> LAMPJESMUNT = ITEMS.registerSimpleItem("lampjesmunt",
            () -> new Item.Properties().rarity(Rarity.UNCOMMON));

    /** Het schepje **voor het schatgraven** (geleend, zie {@link #geleend}). */
    public static final DeferredItem<GrotSpelItems.Schepje> SCHATSCHEPJE = ITEMS.registerItem("schatschepje",
            GrotSpelItems.Schepje::new, () -> new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    /** Het **glimworm-net** (geleend). */
    public static final DeferredItem<GrotSpelItems.Netje> GLIMNETJE = ITEMS.registerItem("glimnetje",
            GrotSpelItems.Netje::new, () -> new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    /** Het **glimpotje** voor op de rug (geleend). */
    public static final DeferredItem<GrotSpelItems.Potje> GLIMPOTJE_RUG = ITEMS.registerItem("glimpotje_rug",
            GrotSpelItems.Potje::new, () -> new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    // --- de blok-items (één regel per blok) ---------------------------------------------------
    public static final DeferredItem<BlockItem> SCHATZANDSTEEN_ITEM      = ITEMS.registerSimpleBlockItem(SCHATZANDSTEEN);
    /**
     * Each decoration block and the lamp tile gets a block item with its block's id. The game-only
     * ground and puzzle lamp get none here.
     */
    public static final DeferredItem<BlockItem> SCHATKISTPLANKEN_ITEM    = ITEMS.registerSimpleBlockItem(SCHATKISTPLANKEN);
    public static final DeferredItem<BlockItem> NACHTVILT_ITEM           = ITEMS.registerSimpleBlockItem(NACHTVILT);
    public static final DeferredItem<BlockItem> GLIMMOS_ITEM             = ITEMS.registerSimpleBlockItem(GLIMMOS);
    public static final DeferredItem<BlockItem> PADDENSTOELSTEEN_ITEM    = ITEMS.registerSimpleBlockItem(PADDENSTOELSTEEN);
    public static final DeferredItem<BlockItem> STEELTJESSTEEN_ITEM      = ITEMS.registerSimpleBlockItem(STEELTJESSTEEN);
    public static final DeferredItem<BlockItem> SCHATKISTJE_ITEM         = ITEMS.registerSimpleBlockItem(SCHATKISTJE);
    public static final DeferredItem<BlockItem> GOUDEN_KAASJE_ITEM       = ITEMS.registerSimpleBlockItem(GOUDEN_KAASJE);
    /**
     * Block item of the placed GLIMPOT block (id "glimpotje"), not the GLIMPOTJE_RUG tool worn on
     * the back.
     */
    public static final DeferredItem<BlockItem> GLIMPOTJE_ITEM           = ITEMS.registerSimpleBlockItem(GLIMPOT);
    public static final DeferredItem<BlockItem> GLIMPLANT_ITEM           = ITEMS.registerSimpleBlockItem(GLIMPLANT);
    public static final DeferredItem<BlockItem> PADDENSTOELLAMPJE_ITEM   = ITEMS.registerSimpleBlockItem(PADDENSTOELLAMPJE);
    public static final DeferredItem<BlockItem> PADDENSTOELKRUKJE_ITEM   = ITEMS.registerSimpleBlockItem(PADDENSTOELKRUKJE);
    /**
     * Last block item; it is also the last entry of the creative list in `creative`.
     */
    public static final DeferredItem<BlockItem> LAMPJESTEGEL_ITEM            = ITEMS.registerSimpleBlockItem(LAMPJESTEGEL);

    // --- de vangglimworm -------------------------------------------------------------------
    public static final DeferredHolder<EntityType<?>, EntityType<VangGlimwormEntity>> VANGGLIMWORM =
            ENTITIES.register("vangglimworm", () -> EntityType.Builder
                    .<VangGlimwormEntity>of(VangGlimwormEntity::new, MobCategory.MISC)
                    .sized(0.4f, 0.4f).clientTrackingRange(8).updateInterval(2)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vangglimworm"))));

    /** De vijf grotspel-kledingstukken; elk hoort via {@link KledingBronnen} bij één spel. */
    public static final List<GuhClothes> KLEDING = List.of(
            GuhClothes.SCHAT_PIRATENHOEDJE, GuhClothes.SCHAT_OOGKLEPJE,
            GuhClothes.GLIM_ANTENNETJES, GuhClothes.GLIM_VLINDERNETJE,
            GuhClothes.LICHTJES_PADDENSTOELHOEDJE);

    // ------------------------------------------------------- registratie-haakjes

    public static void register(IEventBus modBus) {
        // The static fields above have already queued their entries when this class loaded;
        // attaching the registers here makes them fire during the registry events. If this call is
        // skipped, every `get()` on these holders fails.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITIES.register(modBus);

        // de attributen van de vangglimworm.
        modBus.addListener((EntityAttributeCreationEvent e) ->
                e.put(VANGGLIMWORM.get(), VangGlimwormEntity.createAttributes().build()));

        // For each game kind, this binds a `GrotSpelRol` to that kind's NPC. It also registers a
        // minigame check under the kind's id that asks `GrotSpel.speelt` about the given player.
        for (GrotSpel.Soort soort : GrotSpel.Soort.values()) {
            NpcRollen.zet(soort.npc(), new GrotSpelRol(soort));
            Minigames.registerGame(soort.id, p -> GrotSpel.speelt(p, soort));
        }
        // The snuffle-helper NPC gets the shared SNUFFIE role, not a per-game one.
        NpcRollen.zet(GuhNpcEntity.Kind.SNUFFELHULPJE, GrotSpelRol.SNUFFIE);

        // Registering the class itself subscribes its static event handlers on the game bus.
        NeoForge.EVENT_BUS.register(GrotSpellenEvents.class);

        // de spelzalen zijn beschermd.
        Protected.add(GrotSpellenEvents::inZaal);

        // elk kledingstuk koop je met de munt van zijn eigen spel.
        bron(GuhClothes.SCHAT_PIRATENHOEDJE,       GrotSpel.Soort.SCHATGRAVEN,    60);
        // Example: `bron(SCHAT_OOGKLEPJE, SCHATGRAVEN, 40)` links the eyepatch to the SCHATGRAVEN
        // id with price key "gui.guhs.kleding.prijs.munt.schatmuntjes" and amount 40.
        bron(GuhClothes.SCHAT_OOGKLEPJE,           GrotSpel.Soort.SCHATGRAVEN,    40);
        bron(GuhClothes.GLIM_ANTENNETJES,          GrotSpel.Soort.GLIMWORMVANGEN, 60);
        bron(GuhClothes.GLIM_VLINDERNETJE,         GrotSpel.Soort.GLIMWORMVANGEN, 50);
        bron(GuhClothes.LICHTJES_PADDENSTOELHOEDJE, GrotSpel.Soort.LICHTJESPUZZEL, 70);

        // de drie structuren in de "minigames"-lijst van het superkompas.
        for (GrotSpel.Soort soort : GrotSpel.Soort.values()) {
            // Adds each game's structure id to the superkompas under the "minigames" category; the
            // same ids back the `STRUCTUREN` keys.
            SuperkompasItem.voegToe("minigames", soort.structuur);
        }

        // alle drie in het tijdperk GROTE_GUHSPELEN.
        groep(GrotSpel.Soort.SCHATGRAVEN,     "schatmuntje", Items.GOLD_NUGGET);
        groep(GrotSpel.Soort.GLIMWORMVANGEN,  "glimmertje",  Items.GLOW_BERRIES);
        groep(GrotSpel.Soort.LICHTJESPUZZEL,  "lampjesmunt", Items.SHROOMLIGHT);
    }

    /**
     * Builds the price from `munten(soort)`, so the translation key and the game id always come
     * from the same kind.
     */
    private static void bron(GuhClothes c, GrotSpel.Soort soort, int prijs) {
        KledingBronnen.bron(c, soort.id, KledingBronnen.prijs(
                "gui.guhs.kleding.prijs.munt." + munten(soort), prijs));
    }

    /** De naam van de munt van dit spel, in het meervoud, voor de prijs-vertaalsleutel. */
    static String munten(GrotSpel.Soort soort) {
        // The switch has no default, so it compiles only while it names every Soort constant. A
        // new game kind must get a coin name here and a gift in `cadeautje`.
        return switch (soort) {
            case SCHATGRAVEN -> "schatmuntjes";
            case GLIMWORMVANGEN -> "glimmertjes";
            case LICHTJESPUZZEL -> "lampjesmunten";
        };
    }

    /** Meldt het spel aan als spelgroep, met de munt als icoon. */
    private static void groep(GrotSpel.Soort soort, String munt, Item standIn) {
        // The group takes the kind's id, the GROTE_GUHSPELEN era, an icon built from the coin's
        // item name plus the given vanilla item, and the kind's structure, NPC and `borden()`.
        SpelGroepen.groep(new SpelGroepen.Groep(soort.id, SpelGroepen.Tijdperk.GROTE_GUHSPELEN,
                SpelGroepen.icoon(munt, standIn),
                soort.structuur, soort.npc(), soort.borden()));
    }

    // ------------------------------------------------------------------ payloads

    /** Meld alle payloads die éénmalig geregistreerd moeten worden. */
    public static void payloads(PayloadRegistrar registrar) {
        // Must be called once with the registrar; `GrotSpellenPayloads` registers its packet as
        // server-to-client.
        GrotSpellenPayloads.register(registrar);
    }

    /** De munten en blok-items voor de creative-tab. */
    public static void creative(Consumer<ItemStack> output) {
        // Coins come first, then the block items in registration order. The borrowed tools are not
        // in this list.
        List<DeferredItem<?>> keur = List.of(SCHATMUNTJE, GLIMMERTJE, LAMPJESMUNT,
                SCHATZANDSTEEN_ITEM, SCHATKISTPLANKEN_ITEM,
                NACHTVILT_ITEM, GLIMMOS_ITEM,
                PADDENSTOELSTEEN_ITEM, STEELTJESSTEEN_ITEM, SCHATKISTJE_ITEM,
                GOUDEN_KAASJE_ITEM, GLIMPOTJE_ITEM, GLIMPLANT_ITEM,
                PADDENSTOELLAMPJE_ITEM, PADDENSTOELKRUKJE_ITEM, LAMPJESTEGEL_ITEM);
        // `get()` needs the registers to be filled, so this may only run after registration, which
        // holds when the creative tab is built. Each entry yields one stack of one item.
        keur.forEach(i -> output.accept(new ItemStack(i.get())));
    }

    /** Is dit geleend spelgereedschap (het schepje, netje of potje)? */
    public static boolean geleend(ItemStack stack) {
        // Compares only the item type, so stack size and components do not matter.
        return stack.is(SCHATSCHEPJE.get()) || stack.is(GLIMNETJE.get()) || stack.is(GLIMPOTJE_RUG.get());
    }

    /** Het decoratie-cadeautje dat bij een spel hoort. */
    static ItemStack cadeautje(GrotSpel.Soort soort) {
        // Exhaustive like `munten`. Example: finishing LICHTJESPUZZEL maps to one
        // paddenstoellampje block item.
        return switch (soort) {
            case SCHATGRAVEN -> new ItemStack(GOUDEN_KAASJE_ITEM.get());
            case GLIMWORMVANGEN -> new ItemStack(GLIMPOTJE_ITEM.get());
            case LICHTJESPUZZEL -> new ItemStack(PADDENSTOELLAMPJE_ITEM.get());
        };
    }

    /** Heeft de speler alle kledingstukken van een spel vrijgespeeld ({@link KledingUnlocks}) of in de
     *  inventaris? Dan krijgt hij de {@code <spel>_kleding}-advancement. */
    public static void checkKleding(ServerPlayer player) {
        // Per game kind, `alles` starts true and only clothes whose source id equals `soort.id`
        // can turn it false. A kind with no clothes in KLEDING therefore still gets its
        // advancement. Example: for SCHATGRAVEN, with the pirate hat unlocked but the eyepatch
        // neither unlocked nor in the inventory, the eyepatch makes `alles` false and nothing is
        // granted.
        for (GrotSpel.Soort soort : GrotSpel.Soort.values()) {
            boolean alles = true;
            for (GuhClothes c : KLEDING) {
                if (!soort.id.equals(KledingBronnen.bron(c))) continue;
                // `&=` keeps `alles` false once one item fails. The inventory count is only
                // checked when the unlock check returns false.
                alles &= KledingUnlocks.heeft(player, c)
                        || player.getInventory().countItem(ModItems.clothingItem(c)) > 0;
            }
            // Example: a kind id "schatgraven" leads to `advancement(player,
            // "schatgraven_kleding")`, which looks up quest/schatgraven_kleding.
            if (alles) advancement(player, soort.id + "_kleding");
        }
    }

    /**
     * Grants the advancement guhs:quest/<name> by completing every criterion still open. It is
     * public so other game code can award quests the same way.
     */
    public static void advancement(ServerPlayer player, String name) {
        AdvancementHolder holder = player.level().getServer()
                .getAdvancements().get(Guhs.id("quest/" + name));
        // An unknown advancement id is ignored silently instead of failing.
        if (holder == null) return;
        AdvancementProgress progress =
                player.getAdvancements().getOrStartProgress(holder);
        // An advancement that is already complete is left alone, so repeated calls, such as from
        // `checkKleding`, do no further work.
        if (progress.isDone()) return;
        // The remaining criteria are copied first because awarding one changes the same progress
        // object whose criteria are being iterated.
        List<String> remaining = new ArrayList<>();
        progress.getRemainingCriteria().forEach(remaining::add);
        for (String criterion : remaining) player.getAdvancements().award(holder, criterion);
    }

    /**
     * Only static members; no instances.
     */
    private GrotSpellenFeature() {}
}
