/*
 * Registers the Kegelgrot bowling minigame's blocks, items and entity types through three deferred
 * registers, and ties the game into the mod's shared tables in register. The game blocks copy a
 * vanilla block's look but are unbreakable and drop nothing. The building blocks and decorations
 * are the goods that KegelRole sells, and the PRIJS_ constants feed both those trades and the
 * clothing price labels. creative lists the items for a creative tab, and checkKleding grants an
 * advancement once both clothing pieces are owned. The static holders are filled at class load,
 * but their objects exist only after register has attached the registers to the mod bus.
 */
package nl.qualero.guhs.feature.mijnspellen.kegelgrot;

import java.util.List;
import java.util.function.Consumer;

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
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.block.GuhFurnitureBlock;
import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.kleding.KledingBronnen;
import nl.qualero.guhs.feature.kleding.KledingUnlocks;
import nl.qualero.guhs.feature.mijnspellen.Mijnspel;
import nl.qualero.guhs.feature.mijnspellen.MijnspelBlokken;
import nl.qualero.guhs.feature.spelen.SpelGroepen;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.item.SuperkompasItem;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.registry.ModItems;

/** Kegelen in de Kegelgrot: registraties, kleding en creatieve items. */
public final class KegelgrotFeature {
    /**
     * All three registers use the "guhs" namespace, and none of their entries is created until
     * register attaches the register to the mod bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
    /**
     * ID is the shared key for Minigames, the clothing sources and the SpelGroepen group.
     */
    public static final String ID = "kegelen";
    public static final ResourceKey<Structure> STRUCTUUR =
            ResourceKey.create(Registries.STRUCTURE, Guhs.id("kegelgrot"));

    /** Onbreekbaar spelblok zonder loot, gekopieerd van een bestaand blok. */
    private static BlockBehaviour.Properties spelblok(Block copy) {
        // A hardness of -1 makes the block unbreakable in survival, 3,600,000 resistance shrugs
        // off explosions, and noLootTable means it drops nothing even when removed.
        return BlockBehaviour.Properties.ofFullCopy(copy).strength(-1, 3_600_000).noLootTable();
    }

    /** Eigenschappen voor de decoratieblokken. */
    private static BlockBehaviour.Properties deco(MapColor kleur, SoundType geluid) {
        // noOcclusion keeps neighbouring faces rendering behind these non-full decorative shapes.
        // 0.8 hardness makes them quick to break.
        return BlockBehaviour.Properties.of().mapColor(kleur).sound(geluid).strength(0.8F)
                .noOcclusion();
    }

    public static final DeferredBlock<MijnspelBlokken.Begin> BAANBEGIN = BLOCKS.registerBlock(
            "kegelgrot_baanbegin", MijnspelBlokken.Begin::new,
            () -> spelblok(Blocks.BIRCH_PLANKS));
    public static final DeferredBlock<MijnspelBlokken.Laag> GOOT = BLOCKS.registerBlock(
            "kegelgrot_goot", p -> new MijnspelBlokken.Laag(p, 0, 12, 16),
            () -> spelblok(Blocks.WHITE_CONCRETE).noOcclusion());
    public static final DeferredBlock<MijnspelBlokken.Laag> BUMPER = BLOCKS.registerBlock(
            "kegelgrot_bumper", p -> new MijnspelBlokken.Laag(p, 0, 8, 16),
            () -> spelblok(Blocks.PINK_WOOL).noOcclusion());
    public static final DeferredBlock<MijnspelBlokken.Laag> PAALTJE = BLOCKS.registerBlock(
            "kegelgrot_paaltje", p -> new MijnspelBlokken.Laag(p, 4, 14, 12),
            () -> spelblok(Blocks.PINK_WOOL).noOcclusion());
    public static final DeferredBlock<Block> WOLBAL_BLOK = BLOCKS.registerBlock(
            "kegelgrot_wolbal", Block::new, () -> spelblok(Blocks.PINK_WOOL).noOcclusion());
    public static final DeferredBlock<Block> MIKABLOKJE = BLOCKS.registerBlock(
            "kegelgrot_mikablokje", Block::new, () -> spelblok(Blocks.PURPLE_WOOL).noOcclusion());

    /** Gewone bouwblokken, ook te koop bij de Kegelbaas. */
    public static final DeferredBlock<Block> KEGELBAANHOUT = BLOCKS.registerSimpleBlock(
            "kegelbaanhout", () -> BlockBehaviour.Properties.ofFullCopy(Blocks.BIRCH_PLANKS));
    /**
     * The factory runs during registration, when KEGELBAANHOUT, added earlier to the same
     * register, is already bound. Calling get() at class load would fail.
     */
    public static final DeferredBlock<StairBlock> KEGELBAANHOUT_TRAP =
            BLOCKS.registerBlock("kegelbaanhout_trap",
                    p -> new StairBlock(KEGELBAANHOUT.get().defaultBlockState(), p),
                    () -> BlockBehaviour.Properties.ofFullCopy(Blocks.BIRCH_PLANKS));
    public static final DeferredBlock<SlabBlock> KEGELBAANHOUT_PLAAT =
            BLOCKS.registerBlock("kegelbaanhout_plaat",
                    SlabBlock::new,
                    () -> BlockBehaviour.Properties.ofFullCopy(Blocks.BIRCH_PLANKS));
    public static final DeferredBlock<Block> RETROTEGEL = BLOCKS.registerSimpleBlock(
            "retrotegel", () -> BlockBehaviour.Properties.ofFullCopy(Blocks.WHITE_CONCRETE));
    public static final DeferredBlock<Block> RETROTEGEL_PAARS = BLOCKS.registerSimpleBlock(
            "retrotegel_paars", () -> BlockBehaviour.Properties.ofFullCopy(Blocks.WHITE_CONCRETE));

    /** Kegeltje als meubel; direct stuk te slaan. */
    public static final DeferredBlock<GuhFurnitureBlock> KEGELTJE = BLOCKS.registerBlock(
            "kegeltje", p -> new GuhFurnitureBlock(p, -1,
                    new double[][]{{5, 0, 5, 11, 15, 11}}),
            () -> deco(MapColor.SNOW, SoundType.WOOL).instabreak());
    public static final DeferredBlock<GuhFurnitureBlock> WOLBALREK = BLOCKS.registerBlock(
            "wolbalrek", p -> new GuhFurnitureBlock(p, -1,
                    new double[][]{{0, 0, 3, 16, 12, 13}}),
            () -> deco(MapColor.COLOR_PINK, SoundType.WOOD));
    /** Neon-kegelbord: plat bord dat licht geeft. */
    public static final DeferredBlock<GuhFurnitureBlock> NEON_KEGELBORD = BLOCKS.registerBlock(
            "neon_kegelbord", p -> new GuhFurnitureBlock(p, -1,
                    new double[][]{{0, 0, 14, 16, 16, 16}}),
            () -> deco(MapColor.COLOR_MAGENTA, SoundType.GLASS).lightLevel(s -> 13));

    /**
     * The currency used for every KegelRole trade and shown in the clothing price labels.
     */
    public static final DeferredItem<Item> KEGELKNOOP = ITEMS.registerSimpleItem("kegelknoop",
            () -> new Item.Properties().rarity(Rarity.UNCOMMON));
    /** Geleende wolbal, één per stapel. */
    public static final DeferredItem<WolbalItem> WOLBAL = ITEMS.registerItem(
            "kegelgrot_wolbal_leen", WolbalItem::new,
            () -> new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    /**
     * Each block item takes its block's registry name.
     */
    public static final DeferredItem<BlockItem> KEGELBAANHOUT_ITEM =
            ITEMS.registerSimpleBlockItem(KEGELBAANHOUT);
    public static final DeferredItem<BlockItem> KEGELBAANHOUT_TRAP_ITEM =
            ITEMS.registerSimpleBlockItem(KEGELBAANHOUT_TRAP);
    public static final DeferredItem<BlockItem> KEGELBAANHOUT_PLAAT_ITEM =
            ITEMS.registerSimpleBlockItem(KEGELBAANHOUT_PLAAT);
    public static final DeferredItem<BlockItem> RETROTEGEL_ITEM =
            ITEMS.registerSimpleBlockItem(RETROTEGEL);
    public static final DeferredItem<BlockItem> RETROTEGEL_PAARS_ITEM =
            ITEMS.registerSimpleBlockItem(RETROTEGEL_PAARS);
    public static final DeferredItem<BlockItem> KEGELTJE_ITEM = ITEMS.registerSimpleBlockItem(KEGELTJE);
    public static final DeferredItem<BlockItem> WOLBALREK_ITEM = ITEMS.registerSimpleBlockItem(WOLBALREK);
    public static final DeferredItem<BlockItem> NEON_KEGELBORD_ITEM =
            ITEMS.registerSimpleBlockItem(NEON_KEGELBORD);

    /** Wat de Kegelbaas verkoopt op stapels, voor een knoop. */
    public static final List<DeferredItem<BlockItem>> BOUWBLOKKEN = List.of(
            KEGELBAANHOUT_ITEM, KEGELBAANHOUT_TRAP_ITEM, KEGELBAANHOUT_PLAAT_ITEM,
            RETROTEGEL_ITEM, RETROTEGEL_PAARS_ITEM);

    // Entiteiten van het spel: kegel, bal en schuif.
    public static final DeferredHolder<EntityType<?>, EntityType<KegelEntity>> KEGEL =
            ding("kegelgrot_kegel", 0.3F, 0.9F);
    /**
     * The two numbers are the hitbox width and height in blocks, so the ball is a 0.4 by 0.4 cube.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<KegelEntity>> BAL =
            ding("kegelgrot_bal", 0.4F, 0.4F);
    public static final DeferredHolder<EntityType<?>, EntityType<KegelEntity>> SCHUIF =
            ding("kegelgrot_schuif", 0.7F, 0.6F);

    /**
     * Tracking range 6 and updateInterval 1 make clients within range receive position updates
     * every tick, which keeps the moving pins, ball and slider smooth. The build key reuses the
     * same id.
     */
    private static DeferredHolder<EntityType<?>, EntityType<KegelEntity>> ding(String id, float b, float h) {
        return ENTITIES.register(id, () -> EntityType.Builder
                .<KegelEntity>of(KegelEntity::new, MobCategory.MISC)
                .noLootTable().sized(b, h).clientTrackingRange(6).updateInterval(1)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(id))));
    }

    /**
     * Prices are in kegelknopen. KegelRole charges these amounts and KledingBronnen displays them,
     * so a change here updates both.
     */
    public static final int PRIJS_SHIRTJE = 70;
    public static final int PRIJS_ZWEETBANDJE = 40;
    public static final int PRIJS_KEGELTJE = 20;
    public static final int PRIJS_REK = 40;
    public static final int PRIJS_NEON = 32;

    /** Wat dit spel aan kleding uitgeeft. */
    public static final List<GuhClothes> KLEDING =
            List.of(GuhClothes.KEGELGROT_BOWLINGSHIRTJE, GuhClothes.KEGELGROT_ZWEETBANDJE);

    /**
     * Attaches the three deferred registers to the mod bus, then records the game, the NPC role,
     * the event handlers, the structure and the compass entry in the shared tables.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        // Minigames can ask KegelGame::isPlaying whether a player is in this game.
        Minigames.registerGame(ID, KegelGame::isPlaying);
        NpcRollen.zet(GuhNpcEntity.Kind.KEGELGUH, KegelRole.INSTANCE);
        // Registering a Class on the NeoForge bus subscribes only its static @SubscribeEvent
        // methods.
        NeoForge.EVENT_BUS.register(KegelEvents.class);
        Mijnspel.STRUCTUREN.add(STRUCTUUR);
        SuperkompasItem.voegToe("minigames", "kegelgrot");

        // Both clothing pieces are listed as coming from this game, with a price label taken from
        // the kegelknopen translation key.
        KledingBronnen.bron(GuhClothes.KEGELGROT_ZWEETBANDJE, ID,
                KledingBronnen.prijs(
                        "gui.guhs.kleding.prijs.munt.kegelknopen", PRIJS_ZWEETBANDJE));
        KledingBronnen.bron(GuhClothes.KEGELGROT_BOWLINGSHIRTJE, ID,
                KledingBronnen.prijs(
                        "gui.guhs.kleding.prijs.munt.kegelknopen", PRIJS_SHIRTJE));

        // The group links ID, the GROTE_GUHSPELEN era, the kegelgrot name, the KEGELGUH NPC and
        // the three kegelen_ entries.
        SpelGroepen.groep(new SpelGroepen.Groep(
                ID, SpelGroepen.Tijdperk.GROTE_GUHSPELEN,
                SpelGroepen.icoon("kegelknoop", Items.SNOWBALL),
                "kegelgrot", GuhNpcEntity.Kind.KEGELGUH,
                List.of("kegelen_makkelijk", "kegelen_medium", "kegelen_lastig")));
    }

    /**
     * Adds the currency first, then the five BOUWBLOKKEN in list order, then the pin, rack and
     * neon board, so the creative order matches this sequence.
     */
    public static void creative(Consumer<ItemStack> add) {
        add.accept(new ItemStack(KEGELKNOOP.get()));
        for (var blok : BOUWBLOKKEN) {
            add.accept(new ItemStack(blok.get()));
        }
        add.accept(new ItemStack(KEGELTJE_ITEM.get()));
        add.accept(new ItemStack(WOLBALREK_ITEM.get()));
        add.accept(new ItemStack(NEON_KEGELBORD_ITEM.get()));
    }

    /** Alle pakjes: ontgrendeld of in de inventaris. */
    public static void checkKleding(ServerPlayer speler) {
        // Starts true, and each clothing piece can only clear it. For example, a player with the
        // shirt unlocked and the headband only in the inventory keeps it true and gets the
        // advancement, while lacking the headband in both places makes it false.
        boolean alles = true;
        for (var gek : KLEDING) {
            // The || skips the inventory count when the piece is already unlocked. Any count above
            // zero in the inventory also counts as owned.
            alles &= KledingUnlocks.heeft(speler, gek)
                    || speler.getInventory().countItem(ModItems.clothingItem(gek)) > 0;
        }
        if (alles) {
            GuhAdvancements.grant(speler, "kegelen_kleding");
        }
    }

    private KegelgrotFeature() {
    }
}
