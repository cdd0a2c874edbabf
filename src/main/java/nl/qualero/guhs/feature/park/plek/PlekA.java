/*
 * Registers the park's play blocks, their block items and two entity types, then ties each park
 * resident (ducks, the stall NPC, dancers and koi) to a fixed spot through Bezetting, limited to
 * GUHMENSION. register must be given the mod event bus: it attaches the three deferred registers,
 * supplies the koi attributes and hooks the park events and command onto the game bus. The
 * builders eendje, danser and koi each create an entity, place it at the given spot with a random
 * yaw and return it without adding it to the level, or return null when creation fails.
 * PlekACommando reuses eendje, so the command and the Bezetting residents build ducks the same
 * way.
 */
package nl.qualero.guhs.feature.park.plek;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.guhpixel.blok.LoreBlockItem;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.feature.waterdiertjes.GuhEendjeEntity;
import nl.qualero.guhs.feature.waterdiertjes.WaterdiertjesFeature;
import nl.qualero.guhs.feature.wereld.Bezetting;
import nl.qualero.guhs.quest.GuhDex;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.world.ModDimensions;

/**
 * Plek A, het Knabbelpark: de speelblokken, de knabbelkoi en de bewoners.
 *
 * <p>Het parkterrein staat als maaklijsten in {@code knabbelpark/}; hieronder
 * staat alleen het levende deel. Elke bewoner is een {@code Bezetting}-wezen dat
 * op zijn maaklijstplek terugkomt en alleen in GUHMENSION verschijnt.
 */
public final class PlekA {

    /**
     * Holds only static members and is never instantiated.
     */
    private PlekA() {}

    /**
     * These registers all use the "guhs" namespace and stay empty in the game until register
     * attaches them to the mod bus.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("guhs");
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    // --- wezen-ids ---
    public static final String EEND_ID = "parka_eend_";
    /**
     * This one has no trailing underscore because there is a single stall NPC; the other ids get a
     * 1-based index, such as "parka_eend_2".
     */
    public static final String KRAAM_ID = "parka_kraamguh";
    public static final String DANSER_ID = "parka_danser_";
    public static final String KOI_ID = "parka_koi_";
    /**
     * Key of the boolean flag that kuikens writes into each chick's persistent data, marking it as
     * a park chick.
     */
    public static final String KUIKEN = "guhs_parkplek_kuiken";
    /** Hoeveel kuikentjes de mama-eend bij zich heeft. */
    public static final int KUIKENS = 3;

    /** De vacht van elke danser, per plek. */
    public static final List<GuhVariant> DANSER_VACHT =
            List.of(GuhVariant.MINT, GuhVariant.CHOCO, GuhVariant.RAINBOW);

    // --- entities ---

    /** Het zitje -- zie {@link ParkZitje}. */
    public static final DeferredHolder<EntityType<?>, EntityType<ParkZitje>> ZITJE =
            ENTITY_TYPES.register("park_zitje", () -> EntityType.Builder
                    .<ParkZitje>of(ParkZitje::new, MobCategory.MISC)
                    .noLootTable().sized(0.4f, 0.3f).clientTrackingRange(8).updateInterval(1)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("park_zitje"))));

    /**
     * The attributes for this type are supplied in register through EntityAttributeCreationEvent,
     * which the game needs before it can create this living entity.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Knabbelkoi>> KNABBELKOI =
            ENTITY_TYPES.register("knabbelkoi", () -> EntityType.Builder
                    .of(Knabbelkoi::new, MobCategory.WATER_AMBIENT)
                    .sized(0.6f, 0.4f).eyeHeight(0.26f).clientTrackingRange(8)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("knabbelkoi"))));

    // --- blokken ---

    /** Gedeelde eigenschappen van de speelblokken. */
    private static BlockBehaviour.Properties speel(MapColor kleur, SoundType geluid) {
        // Properties.of() builds a fresh object on each call, so every block can extend it without
        // affecting the others; DESTROY makes a piston break the block instead of pushing it.
        return BlockBehaviour.Properties.of()
                .mapColor(kleur).strength(1.0f).sound(geluid).noOcclusion()
                .pushReaction(PushReaction.DESTROY);
    }

    /**
     * On top of the shared properties the slide has no collision box.
     */
    public static final DeferredBlock<SpeelBlokken.Glijbaan> GLIJBAAN =
            BLOCKS.registerBlock("park_glijbaan", SpeelBlokken.Glijbaan::new,
                    () -> speel(MapColor.COLOR_PINK, SoundType.METAL).noCollision());
    public static final DeferredBlock<SpeelBlokken.Schommel> SCHOMMEL =
            BLOCKS.registerBlock("park_schommel", SpeelBlokken.Schommel::new,
                    () -> speel(MapColor.WOOD, SoundType.CHERRY_WOOD));
    public static final DeferredBlock<SpeelBlokken.Wip> WIP =
            BLOCKS.registerBlock("park_wip", SpeelBlokken.Wip::new,
                    () -> speel(MapColor.COLOR_PINK, SoundType.CHERRY_WOOD));
    /**
     * Unlike the other play blocks, the sandbox has strength -1, so it cannot be mined, plus very
     * high blast resistance, no loot, and pistons cannot move it; it also gets no item and no
     * creative-tab entry.
     */
    public static final DeferredBlock<SpeelBlokken.Zandbak> ZANDBAK =
            BLOCKS.registerBlock("park_zandbak", SpeelBlokken.Zandbak::new,
                    () -> BlockBehaviour.Properties.of()
                            .mapColor(MapColor.SAND).strength(-1.0f, 3_600_000f).noLootTable()
                            .sound(SoundType.SAND).pushReaction(PushReaction.BLOCK));
    /**
     * The carpet is the only park block that lava can set alight.
     */
    public static final DeferredBlock<CarpetBlock> PICKNICKKLEED =
            BLOCKS.registerBlock("park_picknickkleed", CarpetBlock::new,
                    () -> BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_RED).strength(0.1f).sound(SoundType.WOOL)
                            .ignitedByLava());

    /**
     * Each item takes the path of its block's id, so this item is "park_glijbaan".
     */
    public static final DeferredItem<BlockItem> GLIJBAAN_ITEM = lore(GLIJBAAN);
    public static final DeferredItem<BlockItem> SCHOMMEL_ITEM = lore(SCHOMMEL);
    public static final DeferredItem<BlockItem> WIP_ITEM = lore(WIP);
    public static final DeferredItem<BlockItem> PICKNICKKLEED_ITEM = lore(PICKNICKKLEED);

    /**
     * blok.get() runs inside the item factory, so the block is looked up only when the item
     * registry fills, after the block register has run; useBlockDescriptionPrefix gives the item
     * the block's translation key.
     */
    private static DeferredItem<BlockItem> lore(DeferredBlock<?> blok) {
        return ITEMS.registerItem(blok.getId().getPath(), p -> new LoreBlockItem(blok.get(), p),
                () -> new Item.Properties().useBlockDescriptionPrefix());
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITY_TYPES.register(modBus);

        // Without this entry the Knabbelkoi type would have no default attributes when the game
        // tries to create one.
        modBus.addListener((EntityAttributeCreationEvent e) ->
                e.put(KNABBELKOI.get(), Knabbelkoi.createAttributes().build()));

        GuhDex.creaturePage(GuhVariant.KNABBELKOI, KNABBELKOI, 5.0);
        NpcRollen.zet(GuhNpcEntity.Kind.KRAAMGUH, Kraamguh.ROL);

        // This park name is passed with every resident below, together with a template path under
        // "knabbelpark/".
        String park = "knabbelpark";

        // De eendenvijver.
        for (int i = 1; i <= PlekAPlekken.EENDEN.size(); i++) {
            // The loop is 1-based for the id and 0-based for the list, so the third duck gets id
            // "parka_eend_3" and spot EENDEN.get(2); the rotation argument is ignored.
            Bezetting.wezen(EEND_ID + i, park, "knabbelpark/eendenvijver",
                    PlekAPlekken.EENDEN.get(i - 1), (l, plek, draai) -> eendje(l, plek),
                    14);
            Bezetting.alleenIn(EEND_ID + i, ModDimensions.GUHMENSION);
        }

        // De kraamguh op de picknickweide.
        Bezetting.npc(KRAAM_ID, park, "knabbelpark/picknickweide", PlekAPlekken.KRAAM,
                GuhNpcEntity.Kind.KRAAMGUH, null, 0);
        // Like every resident here, the stall NPC is bound to GUHMENSION only.
        Bezetting.alleenIn(KRAAM_ID, ModDimensions.GUHMENSION);

        // De dansers in de muziektuin, met een vaste vacht per plek.
        for (int i = 1; i <= PlekAPlekken.DANSERS.size(); i++) {
            // The coat comes from DANSER_VACHT at the same index as the spot, so DANSERS must not
            // have more than three entries or get throws IndexOutOfBoundsException; vacht is a
            // fresh variable per pass, so each lambda captures its own coat.
            GuhVariant vacht = DANSER_VACHT.get(i - 1);
            Bezetting.wezen(DANSER_ID + i, park, "knabbelpark/muziektuin",
                    PlekAPlekken.DANSERS.get(i - 1), (l, plek, draai) -> danser(l, plek, vacht),
                    10);
            Bezetting.alleenIn(DANSER_ID + i, ModDimensions.GUHMENSION);
        }

        // De japanse tuin. De knabbelkoi's.
        for (int i = 1; i <= PlekAPlekken.KOIEN.size(); i++) {
            Bezetting.wezen(KOI_ID + i, park, "knabbelpark/japanse_tuin",
                    PlekAPlekken.KOIEN.get(i - 1), (l, plek, draai) -> koi(l, plek), 12);
            Bezetting.alleenIn(KOI_ID + i, ModDimensions.GUHMENSION);
        }

        // De park-events en het aanlegcommando.
        NeoForge.EVENT_BUS.register(PlekAEvents.class);
        // Commands are hooked onto the game bus because RegisterCommandsEvent fires there, not on
        // the mod bus; PlekAEvents is registered as a class, so its static handlers are the ones
        // used.
        NeoForge.EVENT_BUS.addListener(PlekACommando::registreer);
    }

    /**
     * Adds the four block items to a creative tab in this fixed order; the sandbox has no item and
     * is left out.
     */
    public static void creative(Consumer<ItemStack> output) {
        for (DeferredItem<BlockItem> item : List.of(GLIJBAAN_ITEM, SCHOMMEL_ITEM,
                WIP_ITEM, PICKNICKKLEED_ITEM)) {
            output.accept(new ItemStack(item.get()));
        }
    }

    // --- wezen-bouwers ---

    /** De mama-eend, altijd met haar drie kuikentjes achter zich aan. */
    static GuhEendjeEntity eendje(ServerLevel level, Vec3 plek) {
        // STRUCTURE is the spawn reason used by all three builders; a null result returns early,
        // so no chicks are made without a mother.
        GuhEendjeEntity mama = WaterdiertjesFeature.GUH_EENDJE.get()
                .create(level, EntitySpawnReason.STRUCTURE);
        if (mama == null) return null;
        // The mother is lifted 0.1 above the spot and given a random yaw from 0 up to 360; kuikens
        // reads that yaw, so snapTo must come before it.
        mama.snapTo(plek.x, plek.y + 0.1, plek.z,
                level.getRandom().nextFloat() * 360f, 0);
        mama.setPersistenceRequired();
        kuikens(level, mama, KUIKENS);
        return mama;
    }

    /**
     * Zet {@code aantal} kuikentjes op een rij achter de moeder. Ze zijn gemerkt
     * als parkkuiken, onkwetsbaar en blijven bestaan.
     */
    static void kuikens(ServerLevel level, GuhEendjeEntity mama, int aantal) {
        // Each chick sits on the line opposite the mother's facing at a spacing of 1.1 blocks, so
        // with three chicks they are 1.1, 2.2 and 3.3 blocks behind her; only x and z are offset,
        // so they keep her height.
        for (int i = 0; i < aantal; i++) {
            Vec3 achter = Vec3.directionFromRotation(0, mama.getYRot())
                    .scale(-(i + 1) * 1.1);
            GuhEendjeEntity kuiken = mama.kuiken(level, mama.position().add(achter.x, 0, achter.z));
            // This flag, invulnerability and persistence are set on whatever mama.kuiken returns,
            // with no null check.
            kuiken.getPersistentData().putBoolean(KUIKEN, true);
            kuiken.setInvulnerable(true);
            kuiken.setPersistenceRequired();
        }
    }

    /** Een danser met de gegeven vacht. */
    static GuhEntity danser(ServerLevel level, Vec3 plek, GuhVariant vacht) {
        // Unlike eendje and koi, this builder does not mark the dancer as persistence-required.
        GuhEntity guh = ModEntities.GUH.get().create(level, EntitySpawnReason.STRUCTURE);
        if (guh == null) return null;
        guh.setVariant(vacht);
        // passief: hij doet niets dan dansen.
        guh.setBehavior(GuhEntity.Behavior.PASSIVE);
        guh.snapTo(plek.x, plek.y, plek.z, level.getRandom().nextFloat() * 360f, 0);
        return guh;
    }

    /** Een knabbelkoi, net boven zijn plekje in het bassin. */
    static Knabbelkoi koi(ServerLevel level, Vec3 plek) {
        Knabbelkoi koi = KNABBELKOI.get().create(level, EntitySpawnReason.STRUCTURE);
        if (koi == null) return null;
        // The koi is lifted 0.3 above its spot and given a random yaw.
        koi.snapTo(plek.x, plek.y + 0.3, plek.z, level.getRandom().nextFloat() * 360f, 0);
        koi.setPersistenceRequired();
        return koi;
    }
}
