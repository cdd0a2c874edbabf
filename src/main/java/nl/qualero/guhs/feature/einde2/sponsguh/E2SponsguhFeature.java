/*
 * Declares and registers, under the "guhs" namespace, the blocks, block items, foods, creature
 * entity types with spawn eggs, sound events and a point-of-interest type for one world section of
 * the mod. Most entries are created as static fields through deferred registers while the class
 * initialises, so the order of the static fields matters: the map and list that the helper methods
 * fill must exist before those helpers run. The register method then attaches the registers to the
 * mod event bus, gives each Cast creature its attributes, and hooks up handbook pages, clothing
 * sources, a toy and game-bus listeners. The creative method reads the same lists to fill a
 * creative tab in a fixed order.
 */
package nl.qualero.guhs.feature.einde2.sponsguh;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.balto.BaltoBlocks;
import nl.qualero.guhs.feature.huisje.Speelgoed;
import nl.qualero.guhs.feature.kleding.KledingBronnen;
import nl.qualero.guhs.feature.landdiertjes.LanddierItems;
import nl.qualero.guhs.quest.GuhDex;
import nl.qualero.guhs.registry.ModItems;

/**
 * Einde 2 · de Sponsguh-wereld: registreert blokken, items, wezens, geluiden en de bellenblaas-PoI.
 */
public final class E2SponsguhFeature {

    /**
     * Holds only static registrations, so no instances are ever made.
     */
    private E2SponsguhFeature() {
    }

    /**
     * None of these five registers adds anything to the game until register(IEventBus) attaches it
     * to the mod bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "guhs");
    public static final DeferredRegister<PoiType> POI_TYPES = DeferredRegister.create(Registries.POINT_OF_INTEREST_TYPE, "guhs");

    public static final long SALT = 21401550L;

    // --- blokken --------------------------------------------------------------------------

    public static final DeferredBlock<SponsguhBlokken.KarenBlock> KAREN = BLOCKS.registerBlock("karen",
            SponsguhBlokken.KarenBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_CYAN).strength(2.0F, 6.0F)
                    .sound(SoundType.METAL).noOcclusion().lightLevel(s -> 7).pushReaction(PushReaction.BLOCK));

    /**
     * Light is worked out per block state: a state whose BAKT property is true gives level 9 and
     * any other state gives 0, so the grill glows only while that property is set.
     */
    public static final DeferredBlock<SponsguhBlokken.GrillBlock> KROKANTE_GRILL = BLOCKS.registerBlock(
            "krokante_grill", SponsguhBlokken.GrillBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(3.0F, 6.0F)
                    .sound(SoundType.METAL).noOcclusion()
                    .lightLevel(s -> s.getValue(SponsguhBlokken.GrillBlock.BAKT) ? 9 : 0)
                    .pushReaction(PushReaction.BLOCK));

    /**
     * A single strength value sets both hardness and blast resistance to 1.5, and ignitedByLava
     * lets nearby lava set the table alight.
     */
    public static final DeferredBlock<SponsguhBlokken.BesteltafelBlock> BESTELTAFEL = BLOCKS.registerBlock(
            "besteltafel", SponsguhBlokken.BesteltafelBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(1.5F).sound(SoundType.WOOD)
                    .noOcclusion().ignitedByLava());

    /**
     * Plain blocks with no behaviour of their own; strength(1.5F, 4.0F) means hardness 1.5 and
     * blast resistance 4.
     */
    public static final DeferredBlock<Block> VRUCHTHUIS_WAND = BLOCKS.registerBlock("vruchthuis_wand", Block::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE)
                    .strength(1.5F, 4.0F).sound(SoundType.WOOD));
    public static final DeferredBlock<Block> VRUCHTHUIS_DAK = BLOCKS.registerBlock("vruchthuis_dak", Block::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE)
                    .strength(1.0F, 3.0F).sound(SoundType.AZALEA_LEAVES));
    // het Vruchthuis-raam: doorzichtig, geen spawns, geleidt geen redstone, verstikt en blokkeert geen zicht.
    public static final DeferredBlock<TransparentBlock> VRUCHTHUIS_RAAM = BLOCKS.registerBlock("vruchthuis_raam",
            TransparentBlock::new, () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE)
                    .strength(1.0F, 3.0F).sound(SoundType.GLASS).noOcclusion()
                    .isValidSpawn((s, l, p, t) -> false).isRedstoneConductor((s, l, p) -> false)
                    .isSuffocating((s, l, p) -> false).isViewBlocking((s, l, p) -> false));
    // het Vruchthuis-hout: blok-set met kersenhout-geluiden voor de deur.
    public static final BlockSetType VRUCHT_SET =
            BlockSetType.register(
                    new BlockSetType("guhs:vruchthuis", true, true,
                            true, BlockSetType.PressurePlateSensitivity.EVERYTHING,
                            SoundType.WOOD, SoundEvents.CHERRY_WOOD_DOOR_CLOSE, SoundEvents.CHERRY_WOOD_DOOR_OPEN,
                            SoundEvents.CHERRY_WOOD_TRAPDOOR_CLOSE, SoundEvents.CHERRY_WOOD_TRAPDOOR_OPEN,
                            SoundEvents.CHERRY_WOOD_PRESSURE_PLATE_CLICK_OFF,
                            SoundEvents.CHERRY_WOOD_PRESSURE_PLATE_CLICK_ON,
                            SoundEvents.CHERRY_WOOD_BUTTON_CLICK_OFF,
                            SoundEvents.CHERRY_WOOD_BUTTON_CLICK_ON));
    /**
     * The door takes its sounds from VRUCHT_SET, which is built and registered during class
     * initialisation, before this supplier runs. PushReaction.DESTROY makes a piston break the
     * door instead of moving it.
     */
    public static final DeferredBlock<DoorBlock> VRUCHTHUIS_DEUR = BLOCKS.registerBlock("vruchthuis_deur",
            p -> new DoorBlock(VRUCHT_SET, p),
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE)
                    .strength(2.0F).sound(SoundType.WOOD).noOcclusion().pushReaction(PushReaction.DESTROY));

    /**
     * Every state of this block feeds BELLENBLAAS_POI, so adding a block state property here also
     * widens what that point of interest matches.
     */
    public static final DeferredBlock<SponsguhBlokken.BellenblaasBlock> BELLENBLAAS = BLOCKS.registerBlock(
            "bellenblaas", SponsguhBlokken.BellenblaasBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PINK)
                    .strength(1.0F, 3.0F).sound(SoundType.WOOL).noOcclusion().pushReaction(PushReaction.DESTROY));

    // de spooklantaarn: een groen getinte kopie van de zielenlantaarn, lichtniveau 12.
    public static final DeferredBlock<LanternBlock> SPOOKLANTAARN = BLOCKS.registerBlock("spooklantaarn",
            LanternBlock::new, () -> BlockBehaviour.Properties.ofFullCopy(Blocks.SOUL_LANTERN)
                    .mapColor(MapColor.COLOR_LIGHT_GREEN).lightLevel(s -> 12));

    /**
     * This order sets both the order in which the static block below registers block items and the
     * order of blocks in the creative tab. A block left out of this list gets no block item from
     * this class and no tab entry.
     */
    public static final List<DeferredBlock<? extends Block>> BLOKKEN = List.of(KROKANTE_GRILL, BESTELTAFEL,
            KAREN, VRUCHTHUIS_WAND, VRUCHTHUIS_DAK, VRUCHTHUIS_RAAM, VRUCHTHUIS_DEUR, BELLENBLAAS, SPOOKLANTAARN);

    static {
        // Runs after BLOKKEN is assigned, because static initialisers run in text order. Each
        // block item takes its block's id path as its own name and uses the block's description id
        // for its display name. blok.get() sits inside the factory, so the block is looked up only
        // when the item is built during registration, not at class load.
        for (DeferredBlock<? extends Block> blok : BLOKKEN) {
            ITEMS.registerItem(blok.getId().getPath(),
                    p -> new BaltoBlocks.LoreBlock(blok.get(), p),
                    () -> new Item.Properties().useBlockDescriptionPrefix());
        }
    }

    // de bellenblaas-PoI omvat alle staten van het bellenblaas-blok.
    public static final DeferredHolder<PoiType, PoiType> BELLENBLAAS_POI =
            POI_TYPES.register("einde2_sponsguh_wezens_bellenblaas", () -> new PoiType(
                    ImmutableSet.copyOf(BELLENBLAAS.get().getStateDefinition().getPossibleStates()), 0, 1));

    // --- eten -----------------------------------------------------------------------------

    public static final DeferredItem<LanddierItems.LoreItem> KNABBELBURGER = ITEMS.registerItem("knabbelburger",
            LanddierItems.LoreItem::new, () -> new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(7).saturationModifier(0.8F).build()));
    /**
     * Vanilla turns nutrition and saturation modifier into saturation as nutrition × modifier × 2.
     * That gives 3 × 0.4 × 2 = 2.4 here, against 7 × 0.8 × 2 = 11.2 for the knabbelburger above.
     */
    public static final DeferredItem<LanddierItems.LoreItem> KWALLENJAM = ITEMS.registerItem("kwallenjam",
            LanddierItems.LoreItem::new, () -> new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.4F).build()));

    // --- wezens ---------------------------------------------------------------------------

    public static final String KLEDINGBRON = "einde2_sponsguh";

    /**
     * In register(), each piece is given KLEDINGBRON as its source. The list is immutable, so any
     * new piece must be added here.
     */
    public static final List<GuhClothes> KLEDING = List.of(GuhClothes.SPONSGUH_VIERKANTE_BROEK,
            GuhClothes.SPONSGUH_KNABBELPETJE, GuhClothes.SPONSGUH_BLOEMETJESBROEK,
            GuhClothes.SPONSGUH_LUCHTHELM, GuhClothes.SPONSGUH_ANTENNES,
            GuhClothes.SPONSGUH_IJSHOEDJE, GuhClothes.SPONSGUH_HELDENCAPE);

    /**
     * Filled by wezen() as each creature field below initialises. This map and the list after it
     * must therefore be declared above the first wezen call, because static fields initialise top
     * to bottom and a later declaration would still be null there. LinkedHashMap keeps the
     * insertion order, which is the field order.
     */
    private static final Map<Cast, DeferredHolder<EntityType<?>, ? extends EntityType<? extends SponsguhWezen>>> TYPES
            = new LinkedHashMap<>();
    /**
     * Spawn eggs are stored in the same order as the creature fields, and creative() adds them to
     * the tab in that order.
     */
    private static final List<DeferredItem<SpawnEggItem>> EIEREN = new ArrayList<>();
    /**
     * Each creature field pairs one Cast constant with the constructor to use: most use
     * SponsguhWezen, a few use their own subclass. Every Cast constant needs such a field, because
     * the attribute listener in register() calls type() for every Cast value.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SponsguhEntity>> SPONSGUH = wezen(
            Cast.SPONSGUH, SponsguhEntity::new);
    public static final DeferredHolder<EntityType<?>, EntityType<SponsguhWezen>> PATGUH = wezen(
            Cast.PATGUH, SponsguhWezen::new);
    public static final DeferredHolder<EntityType<?>, EntityType<MeneerKrabguhEntity>> MENEER_KRABGUH
            = wezen(Cast.MENEER_KRABGUH, MeneerKrabguhEntity::new);
    public static final DeferredHolder<EntityType<?>, EntityType<SponsguhWezen>> PAREL_GUH = wezen(
            Cast.PAREL_GUH, SponsguhWezen::new);
    public static final DeferredHolder<EntityType<?>, EntityType<SponsguhWezen>> SANDY_GUH = wezen(
            Cast.SANDY_GUH, SponsguhWezen::new);
    public static final DeferredHolder<EntityType<?>, EntityType<GerritEntity>> GERRIT = wezen(
            Cast.GERRIT, GerritEntity::new);
    public static final DeferredHolder<EntityType<?>, EntityType<SponsguhWezen>> OCTO_MIKA = wezen(
            Cast.OCTO_MIKA, SponsguhWezen::new);
    public static final DeferredHolder<EntityType<?>, EntityType<SponsguhWezen>> OCTOLIAM = wezen(
            Cast.OCTOLIAM, SponsguhWezen::new);
    public static final DeferredHolder<EntityType<?>, EntityType<SponsguhWezen>> PLANKMIKA = wezen(
            Cast.PLANKMIKA, SponsguhWezen::new);
    public static final DeferredHolder<EntityType<?>, EntityType<JufPufguhEntity>> JUF_PUFGUH
            = wezen(Cast.JUF_PUFGUH, JufPufguhEntity::new);
    public static final DeferredHolder<EntityType<?>, EntityType<NeptuguhEntity>> NEPTUGUH
            = wezen(Cast.NEPTUGUH, NeptuguhEntity::new);
    public static final DeferredHolder<EntityType<?>, EntityType<SponsguhWezen>> MINDY_GUH = wezen(
            Cast.MINDY_GUH, SponsguhWezen::new);
    public static final DeferredHolder<EntityType<?>, EntityType<DennisMikaEntity>> DENNIS_MIKA
            = wezen(Cast.DENNIS_MIKA, DennisMikaEntity::new);
    public static final DeferredHolder<EntityType<?>, EntityType<SponsguhWezen>> CYCLOOP_MIKA
            = wezen(Cast.CYCLOOP_MIKA, SponsguhWezen::new);
    public static final DeferredHolder<EntityType<?>, EntityType<DavidHasselguhEntity>> DAVID_HASSELGUH
            = wezen(Cast.DAVID_HASSELGUH, DavidHasselguhEntity::new);
    public static final DeferredHolder<EntityType<?>, EntityType<SponsguhWezen>> LOOPGRAAFMONSTER
            = wezen(Cast.LOOPGRAAFMONSTER, SponsguhWezen::new);
    public static final DeferredHolder<EntityType<?>, EntityType<SponsguhWezen>> BIKINIBODEM_GUH
            = wezen(Cast.BIKINIBODEM_GUH, SponsguhWezen::new);
    public static final DeferredHolder<EntityType<?>, EntityType<SponsguhWezen>> SPOOKKAPITEIN
            = wezen(Cast.SPOOKKAPITEIN, SponsguhWezen::new);
    public static final DeferredHolder<EntityType<?>, EntityType<SponsguhWezen>> ZEEMEERMAN_GUH
            = wezen(Cast.ZEEMEERMAN_GUH, SponsguhWezen::new);
    public static final DeferredHolder<EntityType<?>, EntityType<SponsguhWezen>> MOSSELGUH = wezen(
            Cast.MOSSELGUH, SponsguhWezen::new);

    /**
     * Registered directly rather than through wezen(), so it has no Cast entry, no spawn egg, and
     * gets no attributes from the loop in register(). It is 1.7 wide and 1.2 high with eyes at
     * 0.9, is tracked from 10 chunks away, and sends updates every tick (updateInterval 1).
     */
    public static final DeferredHolder<EntityType<?>, EntityType<KnabbelburgermobielEntity>> KNABBELBURGERMOBIEL
            = ENTITY_TYPES.register("knabbelburgermobiel",
                    () -> EntityType.Builder.of(KnabbelburgermobielEntity::new, MobCategory.MISC)
                            .sized(1.7F, 1.2F).eyeHeight(0.9F).clientTrackingRange(10).updateInterval(1)
                            .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("knabbelburgermobiel"))));

    // --- geluiden -------------------------------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> GUH_BABBEL = sound("einde2_sponsguh_wezens.guh_babbel");
    public static final DeferredHolder<SoundEvent, SoundEvent> MIKA_BROM = sound("einde2_sponsguh_wezens.mika_brom");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPONSGUH_LACH
            = sound("einde2_sponsguh_wezens.sponsguh_lach");
    public static final DeferredHolder<SoundEvent, SoundEvent> GERRIT_NJEG = sound("einde2_sponsguh_wezens.gerrit_njeg");
    public static final DeferredHolder<SoundEvent, SoundEvent> OCTO_KLARINET
            = sound("einde2_sponsguh_wezens.octo_klarinet");
    public static final DeferredHolder<SoundEvent, SoundEvent> MONSTER_BRUL = sound("einde2_sponsguh_wezens.monster_brul");
    public static final DeferredHolder<SoundEvent, SoundEvent> MONSTER_ZING = sound("einde2_sponsguh_wezens.monster_zing");
    public static final DeferredHolder<SoundEvent, SoundEvent> HASSELGUH_PLONS
            = sound("einde2_sponsguh_wezens.hasselguh_plons");
    // de Knabbelburgermobiel: motor en toeter.
    public static final DeferredHolder<SoundEvent, SoundEvent> MOBIEL_MOTOR
            = sound("einde2_sponsguh_wezens.mobiel_motor");
    public static final DeferredHolder<SoundEvent, SoundEvent> MOBIEL_TOET = sound("einde2_sponsguh_wezens.mobiel_toet");
    public static final DeferredHolder<SoundEvent, SoundEvent> GRILL_SIS = sound("einde2_sponsguh_wezens.grill_sis");
    public static final DeferredHolder<SoundEvent, SoundEvent> BESTELBEL = sound("einde2_sponsguh_wezens.bestelbel");
    public static final DeferredHolder<SoundEvent, SoundEvent> KAREN_PIEP = sound("einde2_sponsguh_wezens.karen_piep");
    public static final DeferredHolder<SoundEvent, SoundEvent> BELLEN = sound("einde2_sponsguh_wezens.bellen");

    /**
     * Registers one creature type, records its holder in TYPES, creates its spawn egg named id +
     * "_spawn_egg" in ITEMS, and returns the holder for the caller's field. The builder supplier
     * runs later, during registration, and reads width breed, height hoog and eye height oog from
     * the Cast constant. The tracking range is in chunks: 12 for David Hasselguh and 8 for every
     * other creature.
     */
    private static <T extends SponsguhWezen> DeferredHolder<EntityType<?>, EntityType<T>> wezen(Cast cast, EntityType.EntityFactory<T> maker) {
        String id = cast.id();
        // David Hasselguh wordt verder gevolgd dan de andere wezens.
        var type = ENTITY_TYPES.register(id, () -> EntityType.Builder.of(maker, MobCategory.MISC)
                .sized(cast.breed, cast.hoog).eyeHeight(cast.oog)
                .clientTrackingRange(cast == Cast.DAVID_HASSELGUH ? 12 : 8)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(id))));
        // TYPES and EIEREN are filled during class initialisation, before any registry event, so
        // type() and creative() see every creature declared above. A second call for the same Cast
        // would replace its TYPES entry.
        TYPES.put(cast, type);
        EIEREN.add(ModItems.spawnEgg(ITEMS, id + "_spawn_egg", type));
        return type;
    }

    /**
     * get() on the holder works only after the entity registry has been filled. A Cast that was
     * never passed to wezen() has no map entry, so TYPES.get returns null and the lookup fails
     * with a NullPointerException.
     */
    public static EntityType<? extends SponsguhWezen> type(Cast cast) {
        return TYPES.get(cast).get();
    }

    /**
     * The same Guhs.id(naam) serves as both the registry name and the sound's location, and the
     * variable-range event lets its hearing distance scale with volume.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String naam) {
        return SOUNDS.register(naam, () -> SoundEvent.createVariableRangeEvent(Guhs.id(naam)));
    }

    /** Koppelt de registers, attributen, handboek-pagina's, kledingbronnen en event-luisteraars. */
    public static void register(IEventBus modBus) {
        // All five registers must be attached here, before the mod bus fires its registration
        // events; a register that is never attached adds none of its entries.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITY_TYPES.register(modBus);
        SOUNDS.register(modBus);
        POI_TYPES.register(modBus);
        // Gives every Cast creature the same base attribute set, built fresh for each type.
        // type(cast) can be called here because this event fires after the entity types are
        // registered. KNABBELBURGERMOBIEL is not a Cast, so this loop does not cover it.
        modBus.addListener((EntityAttributeCreationEvent event) -> {
            for (Cast cast : Cast.values()) {
                event.put(type(cast), SponsguhWezen.createAttributes().build());
            }
        });
        // de handboek-pagina's van Sponsguh en Gerrit.
        GuhDex.creaturePage(GuhVariant.SPONSGUH, SPONSGUH);
        GuhDex.creaturePage(GuhVariant.GERRIT, GERRIT);
        // Marks each clothing piece in KLEDING as coming from this world's source key.
        for (GuhClothes stuk : KLEDING) KledingBronnen.bron(stuk, KLEDINGBRON);
        // het Bellen-speelgoed.
        Speelgoed.registreer(BellenSpel.SOORT);
        // Registering a class object on the game bus subscribes its static annotated handler
        // methods.
        NeoForge.EVENT_BUS.register(Maatjes.class);
        NeoForge.EVENT_BUS.register(Hasselguh.class);
        // Added as a plain listener, so the event type it handles is taken from the method's
        // parameter type.
        NeoForge.EVENT_BUS.addListener(E2SponsguhCommando::register);
    }

    // geen eigen payloads.
    public static void payloads(PayloadRegistrar r) {
    }

    /** Vult de creatieve tab: eten, blokken en spawn-eieren. */
    public static void creative(Consumer<ItemStack> output) {
        // The tab order is the two foods, then the blocks in BLOKKEN order (a stack built from a
        // block holds its block item), then one spawn egg per creature in field declaration order.
        output.accept(new ItemStack(KNABBELBURGER.get()));
        output.accept(new ItemStack(KWALLENJAM.get()));
        for (DeferredBlock<? extends Block> blok : BLOKKEN) output.accept(new ItemStack(blok.get()));
        for (DeferredItem<SpawnEggItem> ei : EIEREN) output.accept(new ItemStack(ei.get()));
    }
}
