/*
 * Declares the park's blocks, items, block entity type, sound and structure type on deferred
 * registers in the guhs namespace, and attaches them to the mod bus in register. register also
 * declares the residents through Bezetting by id, structure and piece name: two NPCs of a fixed
 * kind, three cage deer and a travelling guh built by reisguh. All six resident ids are limited to
 * Guhmension. Beyond that, it installs the NPC roles, the click and item hooks, the protection of
 * the park spots, a compass target and the command listener, then hands off to PlekA and PlekB.
 * payloads and creative pass through to those subparts in the same way.
 */
package nl.qualero.guhs.feature.park;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.block.GuhFurnitureBlock;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.guhpixel.blok.LoreBlockItem;
import nl.qualero.guhs.feature.knus.GuhHooks;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.feature.wereld.Bezetting;
import nl.qualero.guhs.item.SuperkompasItem;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.world.ModDimensions;

/**
 * Knabbelpark: een structuur op Guhmension, bewoond door de parkwachter guh, de
 * kooiverzorger guh, drie kooiherten en een reisguh, met de bijbehorende parkblokken.
 */
public final class ParkFeature {
    /** Structuur-id van het knabbelpark. */
    public static final String STRUCTUUR = "knabbelpark";
    public static final int RAND = 3;
    public static final int KOOIHERT = 1 << 29;

    public static final String REISGUH_ID = "park_reisguh";
    public static final String WACHTER_ID = "park_wachter";
    public static final String VERZORGER_ID = "park_verzorger";
    /**
     * Only a prefix: register appends 1 to 3, giving park_hert_1 through park_hert_3.
     */
    public static final String HERT_ID = "park_hert_";

    /**
     * Given to the reisguh as its travel name in reisguh.
     */
    public static final String REISGUH_NAAM = "Knabbelpark";

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "guhs");
    private static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "guhs");

    /**
     * The outer supplier runs at registration. The inner lambda is the StructureType itself, whose
     * single method hands out ParkStructure.CODEC so the structure can be read from data.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<ParkStructure>> KNABBELPARK_TYPE =
            STRUCTURE_TYPES.register("knabbelpark", () -> () -> ParkStructure.CODEC);

    /**
     * A variable-range event lets the audible distance follow the volume it is played at, instead
     * of using a fixed range.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> NJEG = SOUNDS.register("park.njeg",
            () -> SoundEvent.createVariableRangeEvent(Guhs.id("park.njeg")));

    // ── Blokken ──────────────────────────────────────────────────────────────

    /** Bankje met rugleuning om op te zitten. */
    public static final DeferredBlock<GuhFurnitureBlock> BANKJE = BLOCKS.registerBlock("park_bankje",
            p -> new GuhFurnitureBlock(p, 0.45,
                    new double[] {1, 5, 3, 15, 7, 12}, new double[] {1, 7, 11, 15, 15, 13},
                    new double[] {2, 0, 4, 4, 5, 11}, new double[] {12, 0, 4, 14, 5, 11}),
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PINK).strength(1.0F).sound(SoundType.CHERRY_WOOD).noOcclusion());

    /** Parklantaarn: een lantaarn die in het donker straalt. */
    public static final DeferredBlock<ParkBlokken.Lantaarn> LANTAARN = BLOCKS.registerBlock("park_lantaarn",
            ParkBlokken.Lantaarn::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PINK).strength(0.5F).sound(SoundType.LANTERN)
                    .lightLevel(s -> 15).noOcclusion().pushReaction(PushReaction.DESTROY));

    /**
     * Breakable and dropped normally, with metal sounds; no push reaction is set, so the default
     * piston behaviour applies.
     */
    public static final DeferredBlock<ParkBlokken.Prullenbak> PRULLENBAK = BLOCKS.registerBlock("park_prullenbak",
            ParkBlokken.Prullenbak::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PINK).strength(1.0F).sound(SoundType.METAL).noOcclusion());

    /** De bronzen plaquette, onbreekbaar. */
    public static final DeferredBlock<ParkBlokken.Plaquette> PLAQUETTE = BLOCKS.registerBlock("park_plaquette",
            ParkBlokken.Plaquette::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.GOLD).strength(-1.0F, 3_600_000.0F).noLootTable().noOcclusion()
                    .sound(SoundType.COPPER).pushReaction(PushReaction.BLOCK));

    /** Het stenen beeld, onbreekbaar. */
    public static final DeferredBlock<ParkBlokken.Beeld> BEELD = BLOCKS.registerBlock("park_beeld",
            ParkBlokken.Beeld::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.STONE).strength(-1.0F, 3_600_000.0F).noLootTable().noOcclusion()
                    .sound(SoundType.STONE).pushReaction(PushReaction.BLOCK));

    /** Eigen beeld: breekbaar en zelf te plaatsen. */
    public static final DeferredBlock<ParkBlokken.EigenBeeld> EIGEN_BEELD = BLOCKS.registerBlock("park_eigen_beeld",
            ParkBlokken.EigenBeeld::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.TERRACOTTA_ORANGE).strength(1.0F).noOcclusion().sound(SoundType.COPPER));

    // ── Items ────────────────────────────────────────────────────────────────

    public static final DeferredItem<BlockItem> BANKJE_ITEM = lore(BANKJE);
    /**
     * Each lore call registers an item under its block's own id path, so the lantern's item is
     * also named park_lantaarn.
     */
    public static final DeferredItem<BlockItem> LANTAARN_ITEM = lore(LANTAARN);
    public static final DeferredItem<BlockItem> PRULLENBAK_ITEM = lore(PRULLENBAK);

    /** Eigen beeld-item, max. 16 per stapel. */
    public static final DeferredItem<BlockItem> EIGEN_BEELD_ITEM = ITEMS.registerItem("park_eigen_beeld",
            p -> new EigenBeeldItem(EIGEN_BEELD.get(), p),
            () -> new Item.Properties().useBlockDescriptionPrefix().stacksTo(16));

    /**
     * Called from field initialisers, so it works only because ITEMS and the block fields are
     * declared above its callers; static fields initialise in textual order, and moving them below
     * would leave ITEMS null. The block itself is fetched inside the factory, once the block
     * registry has filled.
     */
    private static DeferredItem<BlockItem> lore(DeferredBlock<?> blok) {
        return ITEMS.registerItem(blok.getId().getPath(), p -> new LoreBlockItem(blok.get(), p),
                () -> new Item.Properties().useBlockDescriptionPrefix());
    }

    // ── Blokentiteiten ───────────────────────────────────────────────────────

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BeeldBlockEntity>> BEELD_BE =
            BLOCK_ENTITIES.register("park_beeld",
                    () -> new BlockEntityType<>(BeeldBlockEntity::new,
                            BEELD.get(), EIGEN_BEELD.get()));

    /**
     * Registreert de registers, de bezetting van het park, de NPC-rollen, de hooks
     * en het commando.
     */
    public static void register(IEventBus modBus) {
        // These calls only attach the registers to the mod bus; the entries are created later when
        // the registry events fire, so this must run during mod construction.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        SOUNDS.register(modBus);
        STRUCTURE_TYPES.register(modBus);

        // De NPC's: de parkwachter en de kooiverzorger.
        Bezetting.npc(WACHTER_ID, STRUCTUUR, "knabbelpark/parkwachter", ParkPlekken.WACHTER,
                GuhNpcEntity.Kind.PARKWACHTERGUH, null, -90f);
        Bezetting.npc(VERZORGER_ID, STRUCTUUR, "knabbelpark/hertenkooi", ParkPlekken.VERZORGER,
                GuhNpcEntity.Kind.KOOIVERZORGERGUH, null, 180f);

        // De kooiherten: drie wezens in de hertenkooi.
        for (int n = 1; n <= 3; n++) {
            // HERTEN is indexed from zero while n counts from one, so it needs at least three
            // entries. The factory ignores the rotation and leaves building each deer to
            // Park.kooiHert.
            Bezetting.wezen(HERT_ID + n, STRUCTUUR, "knabbelpark/hertenkooi",
                    ParkPlekken.HERTEN.get(n - 1),
                    (level, plek, draai) -> Park.kooiHert(level, plek), 14);
        }

        // De reisguh op het plein.
        Bezetting.wezen(REISGUH_ID, STRUCTUUR, "knabbelpark/plein", ParkPlekken.REISGUH,
                (level, plek, draai) -> reisguh(level, plek), 6);

        // Alles alleen op Guhmension.
        Bezetting.alleenIn(WACHTER_ID, ModDimensions.GUHMENSION);
        Bezetting.alleenIn(VERZORGER_ID, ModDimensions.GUHMENSION);
        Bezetting.alleenIn(REISGUH_ID, ModDimensions.GUHMENSION);
        // Together these cover the same six ids declared above: wachter, verzorger, reisguh and
        // the three deer.
        for (int n = 1; n <= 3; n++) Bezetting.alleenIn(HERT_ID + n, ModDimensions.GUHMENSION);

        // Rollen voor de parkwachter en de kooiverzorger.
        NpcRollen.zet(GuhNpcEntity.Kind.PARKWACHTERGUH, new Park.WachterRol());
        // Keyed by the same Kind values passed to Bezetting.npc above.
        NpcRollen.zet(GuhNpcEntity.Kind.KOOIVERZORGERGUH, new Park.VerzorgerRol());

        GuhHooks.klik(Park::klik);
        // Het eigen beeld-item telt als item voor een guh.
        GuhHooks.item((guh, stack) -> stack.is(EIGEN_BEELD_ITEM.get()));

        // Bescherming van de parkplekjes.
        ParkPlekjes.bescherm();

        // Een superkompas kan naar het park wijzen.
        SuperkompasItem.voegToe("knus", STRUCTUUR);

        // RegisterCommandsEvent is posted on the game bus, not the mod bus, hence
        // NeoForge.EVENT_BUS.
        NeoForge.EVENT_BUS.addListener(ParkCommando::registreer);
        // The subparts receive the mod bus themselves, so their own registrations attach alongside
        // this class's.
        nl.qualero.guhs.feature.park.plek.PlekA.register(modBus);
        nl.qualero.guhs.feature.park.plek.PlekB.register(modBus);
    }

    /** Maakt de vaste reisguh van het knabbelpark. */
    private static GuhNpcEntity reisguh(ServerLevel level, net.minecraft.world.phys.Vec3 plek) {
        // create can give null, in which case null goes back to the factory caller and no reisguh
        // appears.
        GuhNpcEntity npc = ModEntities.GUH_NPC.get().create(level, EntitySpawnReason.STRUCTURE);
        if (npc == null) return null;
        npc.setKind(GuhNpcEntity.Kind.REISGUH);
        npc.setReisName(Component.literal(REISGUH_NAAM));
        // The flag travels with the entity's saved data, and setPersistenceRequired keeps the mob
        // from despawning.
        npc.getPersistentData().putBoolean("guhs_reis_vast", true);
        npc.setPersistenceRequired();
        // Sets position with yaw and pitch of 0; the rotation argument in register's factory is
        // dropped, so the reisguh starts facing the same way every time.
        npc.snapTo(plek.x, plek.y, plek.z, 0f, 0f);
        return npc;
    }

    /**
     * Passes the registrar only to PlekB, the one subpart here that registers payloads.
     */
    public static void payloads(PayloadRegistrar registrar) {
        nl.qualero.guhs.feature.park.plek.PlekB.payloads(registrar);
    }

    /** Het knabbelpark-deel voor de creatieve tab. */
    public static void creative(Consumer<ItemStack> output) {
        // Fixed order: bench, lantern, bin and own statue, then the entries of PlekA and PlekB.
        // The plaquette and stone statue get no item in this class, so they are not listed.
        for (DeferredItem<? extends Item> item : List.of(BANKJE_ITEM, LANTAARN_ITEM, PRULLENBAK_ITEM,
                EIGEN_BEELD_ITEM)) {
            output.accept(new ItemStack(item.get()));
        }
        nl.qualero.guhs.feature.park.plek.PlekA.creative(output);
        nl.qualero.guhs.feature.park.plek.PlekB.creative(output);
    }

    private ParkFeature() {}
}
