/*
 * Declares every registry entry of the core under the "guhs" namespace and the content that uses
 * it. The static fields run in textual order when the class loads. They only queue entries in
 * deferred registers; item, block and entity suppliers run later, when the registries are filled.
 * register(modBus) must be called once during mod construction. It attaches the registers to the
 * mod bus, adds default entity attributes, and then fills the base types, loot tables and spawners
 * by name. payloads(r) is a separate entry point for the network payloads of the core and two
 * subsystems.
 */
package nl.qualero.guhs.feature.vadsrijk.kern;

import com.mojang.serialization.Codec;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.equipment.EquipmentAsset;
import net.minecraft.world.item.equipment.EquipmentAssets;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.BaasKist;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.KernMuziek;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.klodderreus.Klodderreus;
import nl.qualero.guhs.feature.vadsrijk.kern.beleving.Beleving;
import nl.qualero.guhs.feature.vadsrijk.kern.compat.ExtraVakken;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.RijkItem;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.ProefKlodder;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.SceneLaden;
import nl.qualero.guhs.feature.vadsrijk.kern.veilig.Veilig;
import nl.qualero.guhs.feature.vadsrijk.kern.wereld.KaartFeature;
import nl.qualero.guhs.feature.vadsrijk.klassen.ridder.Knuffelridder;

/**
 * Alle registraties van de kern op één plek.
 */
public final class KernRegistry {

    /**
     * Each register below only collects entries until register(modBus) attaches it; before that a
     * holder's get() has nothing bound and fails.
     */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "guhs");

    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "guhs");

    /**
     * Must stay declared above the item fields, because wapen, harnas and sieraad call
     * ITEMS.registerItem while those static fields initialise; a null register there would fail
     * class loading.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");

    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    public static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(Registries.FEATURE, "guhs");

    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "guhs");

    /** Baasmuziek ({@link KernMuziek#BAAS}). */
    public static final DeferredHolder<SoundEvent, SoundEvent> MUZIEK_BAAS =
            SOUNDS.register("vr.kern.muziek.baas", () ->
                    SoundEvent.createVariableRangeEvent(KernMuziek.BAAS));

    /** Spelerdata; blijft behouden na overlijden. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<SpelerData>> SPELER =
            ATTACHMENTS.register("vr_speler", () ->
                    AttachmentType.serializable(SpelerData::new).copyOnDeath().build());

    /** Uitrusting van een Vadsrijk-voorwerp, opgeslagen en gesynchroniseerd. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Uitrusting>> UITRUSTING =
            COMPONENTS.registerComponentType("vr_uitrusting", b ->
                    b.persistent(Uitrusting.CODEC).networkSynchronized(Uitrusting.STREAM_CODEC));

    /** Of een voorwerp vergrendeld is. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Boolean>> VERGRENDELD =
            COMPONENTS.registerComponentType("vr_vergrendeld", b ->
                    b.persistent(Codec.BOOL).networkSynchronized(ByteBufCodecs.BOOL));

    /**
     * Each weapon is a RijkItem with its own id; the base types in inhoud() point to these items
     * by the same id with the "guhs:" prefix.
     */
    public static final DeferredItem<Item> KUSSENZWAARD = wapen("vr_kussenzwaard");
    public static final DeferredItem<Item> KNUFFELKNOTS = wapen("vr_knuffelknots");
    public static final DeferredItem<Item> PLUISHAMER = wapen("vr_pluishamer");

    /**
     * The slot is checked only when the properties supplier runs at registration, so a non-armour
     * slot fails then, not at class load.
     */
    public static final DeferredItem<Item> PLUISHELM = harnas("vr_pluishelm", Slot.HOOFD);
    public static final DeferredItem<Item> KNUFFELHARNAS = harnas("vr_knuffelharnas", Slot.BORST);

    /**
     * Jewellery has only a stack size of one: no equippable component and no attribute override,
     * unlike the armour and weapons.
     */
    public static final DeferredItem<Item> ROZE_RING = sieraad("vr_roze_ring");
    public static final DeferredItem<Item> KNUFFELKETTING = sieraad("vr_knuffelketting");
    public static final DeferredItem<Item> PLUISOORBEL = sieraad("vr_pluisoorbel");

    /** Uiterlijk voor harnassen zonder eigen uiterlijk. */
    public static final String STANDAARD_UITERLIJK = "vr_knuffel";

    /** Onbreekbare kist zonder eigen loot. */
    public static final DeferredBlock<BaasKist> BAASKIST =
            BLOCKS.registerBlock("vr_baaskist", BaasKist::new,
                    () -> BlockBehaviour.Properties.ofFullCopy(Blocks.CHEST)
                            .strength(-1F, 3_600_000F).noLootTable());

    /**
     * BAASKIST.get() is called inside the supplier, so the block holder only has to be bound once
     * block entity types are built, not when this field is set.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BaasKist.Inhoud>> BAASKIST_BE =
            BLOCK_ENTITIES.register("vr_baaskist", () ->
                    new BlockEntityType<>(BaasKist.Inhoud::new, BAASKIST.get()));

    /** De gewone klodder. */
    public static final DeferredHolder<EntityType<?>, EntityType<ProefKlodder>> PROEFKLODDER =
            ENTITIES.register("vr_proefklodder", () ->
                    EntityType.Builder.<ProefKlodder>of(ProefKlodder::new, MobCategory.MONSTER)
                            .sized(1.0F, 1.0F)
                            .eyeHeight(0.6F)
                            .clientTrackingRange(10)
                            .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vr_proefklodder"))));

    /** De kleine variant van de klodder. */
    public static final DeferredHolder<EntityType<?>, EntityType<ProefKlodder>> PROEFKLODDERTJE =
            ENTITIES.register("vr_proefkloddertje", () ->
                    EntityType.Builder.<ProefKlodder>of(ProefKlodder::new, MobCategory.MONSTER)
                            .sized(0.52F, 0.52F)
                            .eyeHeight(0.3F)
                            .clientTrackingRange(10)
                            .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vr_proefkloddertje"))));

    /** De baas van de kern. */
    public static final DeferredHolder<EntityType<?>, EntityType<Klodderreus>> KLODDERREUS =
            ENTITIES.register("vr_klodderreus", () ->
                    EntityType.Builder.<Klodderreus>of(Klodderreus::new, MobCategory.MONSTER)
                            .sized(3.06F, 3.06F)
                            .eyeHeight(1.8F)
                            .clientTrackingRange(16)
                            .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vr_klodderreus"))));

    /**
     * Only registers the feature type; where and how it places anything is left to KaartFeature.
     */
    public static final DeferredHolder<Feature<?>, KaartFeature> KAART =
            FEATURES.register("vr_kaart", KaartFeature::new);

    /**
     * Holds only static registrations and helpers, so no instances.
     */
    private KernRegistry() {
    }

    /** Wapens hebben geen vanilla attribuutmodifiers. */
    private static DeferredItem<Item> wapen(String id) {
        // registerItem gives RijkItem::new the properties from this supplier. Setting
        // ATTRIBUTE_MODIFIERS to EMPTY replaces whatever default the item would otherwise carry.
        return ITEMS.registerItem(id, RijkItem::new, () -> new Item.Properties()
                .stacksTo(1)
                .component(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY));
    }

    /** Harnas met het standaarduiterlijk. */
    private static DeferredItem<Item> harnas(String id, Slot slot) {
        // Passing null selects STANDAARD_UITERLIJK, so the helmet and the chest piece share the
        // asset key built from "vr_knuffel".
        return ITEMS.registerItem(id, RijkItem::new, () -> harnasEigenschappen(slot, null));
    }

    /**
     * No slot is passed: a jewellery item gets no equippable component here.
     */
    private static DeferredItem<Item> sieraad(String id) {
        return ITEMS.registerItem(id, RijkItem::new, () -> new Item.Properties().stacksTo(1));
    }

    /**
     * Eigenschappen van een harnas in het gegeven slot.
     *
     * @param uiterlijk asset-id, {@code null} voor {@link #STANDAARD_UITERLIJK}
     */
    public static Item.Properties harnasEigenschappen(Slot slot, @Nullable String uiterlijk) {
        // Any slot whose harnas() is false is rejected before building. The exception text
        // includes the slot, so a wrong call at registration names it.
        if (!slot.harnas()) throw new IllegalArgumentException("not an armour slot: " + slot);

        // Equippable uses the vanilla slot mapped by slot.vanilla, the given or default asset, and
        // the leather equip sound for every armour piece. Example: harnasEigenschappen(Slot.HOOFD,
        // null) gives an asset key for "vr_knuffel".
        return new Item.Properties()
                .stacksTo(1)
                .component(DataComponents.EQUIPPABLE,
                        Equippable.builder(slot.vanilla)
                                .setAsset(uiterlijk(uiterlijk == null ? STANDAARD_UITERLIJK : uiterlijk))
                                .setEquipSound(SoundEvents.ARMOR_EQUIP_LEATHER)
                                .build());
    }

    /**
     * Builds a key in the equipment asset registry from Guhs.id(id). The same id text always
     * yields an equal key, so items may share an appearance.
     */
    public static ResourceKey<EquipmentAsset> uiterlijk(String id) {
        return ResourceKey.create(EquipmentAssets.ROOT_ID, Guhs.id(id));
    }

    /**
     * Order matters: the registers are attached before the attribute listener and the content
     * step. Those later steps use holders whose values are only bound once the registry events
     * fire.
     */
    public static void register(IEventBus modBus) {
        // Runs before anything else in this method.
        Balans.registreer();

        // Each register is attached exactly once; attaching the same DeferredRegister twice is
        // refused by NeoForge.
        ATTACHMENTS.register(modBus);
        COMPONENTS.register(modBus);
        ITEMS.register(modBus);
        BLOCKS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        ENTITIES.register(modBus);
        FEATURES.register(modBus);
        SOUNDS.register(modBus);
        SceneLaden.register(modBus);

        // Every custom living entity type needs default attributes from this event, or creating
        // that entity fails. Each put builds a fresh builder from basisAttributen().
        modBus.addListener((EntityAttributeCreationEvent e) -> {
            // Klodder and kloddertje get identical attributes. Their difference here lies only in
            // the sizes set above: 1.0 against 0.52 wide, eye height 0.6 against 0.3.
            e.put(PROEFKLODDER.get(), VadsrijkMob.basisAttributen().build());
            e.put(PROEFKLODDERTJE.get(), VadsrijkMob.basisAttributen().build());
            // De reus is immuun voor terugslag en ziet verder.
            e.put(KLODDERREUS.get(), VadsrijkMob.basisAttributen()
                    .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                    .add(Attributes.FOLLOW_RANGE, 40.0D)
                    .build());
        });

        // Runs after the registers are attached. inhoud() only passes holders such as PROEFKLODDER
        // and never calls get(), so no registry value is needed yet.
        inhoud();
        // These four are initialised in this order after the content.
        ExtraVakken.init();
        KernEvents.register();
        Veilig.register();
        Beleving.register();
    }

    /**
     * Called with the registrar of the payload event, separately from register. KernPayloads is
     * registered before the payloads of Veilig and Beleving.
     */
    public static void payloads(PayloadRegistrar r) {
        KernPayloads.register(r);
        Veilig.payloads(r);
        Beleving.payloads(r);
    }

    /**
     * Knuffelridder.init() runs before the weapon base types, which name "knuffelridder" as their
     * fourth argument. The base types are then registered by short name, and later loot rules
     * refer to those names.
     */
    private static void inhoud() {
        Knuffelridder.init();

        // Wapens.
        BasisTypes.registreer(BasisType.wapen("kussenzwaard", "guhs:vr_kussenzwaard",
                "zwaard", "knuffelridder", Element.ROZE, 5.5, 1.1,
                Stats.van(Stat.KRACHT, 2), Stats.van(Stat.KRACHT, 0.4), 3));
        // Same pattern as the sword: short name, the item id of the matching registered item, then
        // its stats.
        BasisTypes.registreer(BasisType.wapen("knuffelknots", "guhs:vr_knuffelknots",
                "knots", "knuffelridder", Element.NATUUR, 5.3, 1.05,
                Stats.van(Stat.VERDEDIGING, 2), Stats.van(Stat.VERDEDIGING, 0.4), 3));
        BasisTypes.registreer(BasisType.wapen("pluishamer", "guhs:vr_pluishamer",
                "hamer", "knuffelridder", Element.VUUR, 5.5, 1.1,
                Stats.van(Stat.KRITIEKSCHADE, 10), Stats.van(Stat.KRACHT, 0.3), 3));

        // Harnassen.
        BasisTypes.registreer(BasisType.harnas("pluishelm", "guhs:vr_pluishelm",
                Slot.HOOFD, 4.0, 12.0, 3));
        // The slot here matches the one used for the item registration above (BORST), and likewise
        // HOOFD for the helmet.
        BasisTypes.registreer(BasisType.harnas("knuffelharnas", "guhs:vr_knuffelharnas",
                Slot.BORST, 7.0, 20.0, 3));

        // Sieraden.
        BasisTypes.registreer(BasisType.sieraad("roze_ring", "guhs:vr_roze_ring",
                Slot.RING, Stats.van(Stat.KRITIEK, 2), Stats.van(Stat.KRITIEK, 0.1), 3));
        // Same order as the other jewellery: short name, item id, slot, two Stats values and a
        // final 3.
        BasisTypes.registreer(BasisType.sieraad("knuffelketting", "guhs:vr_knuffelketting",
                Slot.KETTING, Stats.van(Stat.VADS, 10), Stats.van(Stat.VADS, 3), 3));
        BasisTypes.registreer(BasisType.sieraad("pluisoorbel", "guhs:vr_pluisoorbel",
                Slot.OORBEL, Stats.van(Stat.COOLDOWNREDUCTIE, 2), Stats.van(Stat.COOLDOWNREDUCTIE, 0.1), 3));

        // Beide loottabellen gebruiken dezelfde regels.
        List<LootTabel.Regel> alle = List.of(
                new LootTabel.Regel("roze_ring", 1),
                new LootTabel.Regel("knuffelketting", 1),
                new LootTabel.Regel("pluisoorbel", 1),
                new LootTabel.Regel("kussenzwaard", 3),
                new LootTabel.Regel("knuffelknots", 3),
                new LootTabel.Regel("pluishamer", 2),
                new LootTabel.Regel("pluishelm", 3),
                new LootTabel.Regel("knuffelharnas", 3));

        // The shared rule list comes from List.of and cannot be changed, so using it in both
        // tables is harmless. Its numbers add up to 17: ring, chain and earring 1 each, hammer 2,
        // the other four items 3 each.
        LootTabellen.registreer("kern:proefklodder",
                new LootTabel(alle, 1, 0.22D, 1.0D, 3, 12));
        // Same rules as the small slime. Every other argument is larger here: 3 against 1, 1.0
        // against 0.22, 3.0 against 1.0, and 150..400 against 3..12.
        LootTabellen.registreer("kern:klodderreus",
                new LootTabel(alle, 3, 1.0D, 3.0D, 150, 400));

        // The spawner gets the PROEFKLODDER holder itself, so it can be built before the entity
        // type exists. The two spawners differ in position, the 22 against 16, the 8 against 5,
        // the 4 against 2, and element and last value (WATER with 0.10 against NATUUR with 0.0).
        Spawners.registreer(new Spawners.Spawner(
                "kern:proeftuin_oost", new BlockPos(3150, 65, 3120),
                22, PROEFKLODDER, 8, 200, 1, 4, Element.WATER, 0.10D));
        Spawners.registreer(new Spawners.Spawner(
                "kern:proeftuin_west", new BlockPos(3040, 65, 3160),
                16, PROEFKLODDER, 5, 200, 1, 2, Element.NATUUR, 0.0D));
    }
}
