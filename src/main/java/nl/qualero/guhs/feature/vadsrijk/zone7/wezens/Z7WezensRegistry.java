/*
 * Registers the zone 7 entity types and items on two deferred registers under the "guhs"
 * namespace, fills key-to-holder lookup maps, and at class load also registers loot items,
 * crystals and pets. Static initialisers run in textual order, so the registers exist before the
 * holder fields that use them, and the second static block can read STUKKEN and WAPENS and assign
 * HUISDIEREN. register() attaches both registers to the mod bus and supplies attributes through a
 * listener. It then calls the loot, set, spawner, boss, pet and hook setup in a fixed sequence,
 * adds quest actions, and adds server-start and command listeners to the game bus.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.wezens;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.AltijdBonus;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Getallen;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.RijkItem;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.zone2.systemen.Kristallen;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.baas.Stoomwals;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.baas.Vonkenkoningin;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.baas.Z7Baas;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.baas.Z7Bazen;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.baas.Z7BazenEffecten;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.baas.Z7BazenLoot;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.loot.Z7Loot;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.loot.Z7Sets;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.mob.Automaten;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.mob.Dempers;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.mob.Vonken;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.thuis.SlakjeSleutel;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.thuis.SlakjeThuis;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.thuis.Tandwielslakje;

import org.slf4j.LoggerFactory;

/**
 * Registraties voor de wezens van zone 7: mobs, bazen, baasdoelen, het
 * thuis-tandwielslakje, items, kristallen en huisdieren, plus de haken en
 * quest-acties die erbij horen.
 */
public final class Z7WezensRegistry {

    /**
     * Every entity holder below is added to this register during class initialisation, but no type
     * is built until the register is attached to the mod bus in register().
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
    /**
     * Item register for the same namespace; the item fields, both static blocks and kristal() all
     * add to it, so all of them must run before register() attaches it.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /** Gewone mob-soort (volgafstand 10). */
    private static <T extends Monster> DeferredHolder<EntityType<?>, EntityType<T>> mob(
            String id,
            EntityType.EntityFactory<T> fabriek,
            float breedte,
            float hoogte) {
        // The builder runs lazily inside the supplier when the registry event fires. Eye height is
        // 80 percent of the height, so a 1.7 tall mob looks from 1.36. The resource key is built
        // from the same id as the registry name.
        return ENTITIES.register(id, () -> EntityType.Builder
                .of(fabriek, MobCategory.MONSTER)
                .sized(breedte, hoogte)
                .eyeHeight(hoogte * 0.8f)
                .clientTrackingRange(10)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(id))));
    }

    /** Baas-soort: als {@link #mob}, maar met een grotere volgafstand (16). */
    private static <T extends Monster> DeferredHolder<EntityType<?>, EntityType<T>> baas(
            String id,
            EntityType.EntityFactory<T> fabriek,
            float breedte,
            float hoogte) {
        // Same as mob() except for the tracking range of 16, so large bosses stay visible further
        // away; for Stoomwals the 3.4 height gives an eye height of 2.72.
        return ENTITIES.register(id, () -> EntityType.Builder
                .of(fabriek, MobCategory.MONSTER)
                .sized(breedte, hoogte)
                .eyeHeight(hoogte * 0.8f)
                .clientTrackingRange(16)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(id))));
    }

    /**
     * Each field returns a holder whose get() is only valid after registration has run; width and
     * height are the hitbox size in blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Dempers.DemperGewoon>> DEMPER =
            mob("vr_z7_mob_demper", Dempers.DemperGewoon::new, 0.7f, 1.7f);
    public static final DeferredHolder<EntityType<?>, EntityType<Dempers.Toeteraar>> DEMPER_TOETERAAR =
            mob("vr_z7_mob_demper_toeteraar", Dempers.Toeteraar::new, 0.7f, 1.7f);
    public static final DeferredHolder<EntityType<?>, EntityType<Dempers.Rookguh>> DEMPER_ROOKGUH =
            mob("vr_z7_mob_demper_rookguh", Dempers.Rookguh::new, 0.7f, 1.7f);
    public static final DeferredHolder<EntityType<?>, EntityType<Dempers.Posterplakker>> DEMPER_POSTERPLAKKER =
            mob("vr_z7_mob_demper_posterplakker", Dempers.Posterplakker::new, 0.7f, 1.7f);
    public static final DeferredHolder<EntityType<?>, EntityType<Vonken.Vonkje>> VONKJE =
            mob("vr_z7_mob_vonkje", Vonken.Vonkje::new, 0.5f, 0.5f);
    public static final DeferredHolder<EntityType<?>, EntityType<Vonken.Vonkwezen>> VONKWEZEN =
            mob("vr_z7_mob_vonkwezen", Vonken.Vonkwezen::new, 0.9f, 0.9f);
    public static final DeferredHolder<EntityType<?>, EntityType<Vonken.Spoelvonk>> SPOELVONK =
            mob("vr_z7_mob_spoelvonk", Vonken.Spoelvonk::new, 0.8f, 1.2f);
    public static final DeferredHolder<EntityType<?>, EntityType<Vonken.Kopervonk>> KOPERVONK =
            mob("vr_z7_mob_kopervonk", Vonken.Kopervonk::new, 0.8f, 0.7f);
    public static final DeferredHolder<EntityType<?>, EntityType<Automaten.Poetser>> AUTOMAAT_POETSER =
            mob("vr_z7_mob_automaat_poetser", Automaten.Poetser::new, 0.8f, 1.3f);
    public static final DeferredHolder<EntityType<?>, EntityType<Automaten.Bezorger>> AUTOMAAT_BEZORGER =
            mob("vr_z7_mob_automaat_bezorger", Automaten.Bezorger::new, 0.7f, 1.3f);
    public static final DeferredHolder<EntityType<?>, EntityType<Automaten.Oogster>> AUTOMAAT_OOGSTER =
            mob("vr_z7_mob_automaat_oogster", Automaten.Oogster::new, 1.2f, 1.7f);
    public static final DeferredHolder<EntityType<?>, EntityType<Automaten.Boor>> AUTOMAAT_BOOR =
            mob("vr_z7_mob_automaat_boor", Automaten.Boor::new, 0.9f, 1.3f);
    public static final DeferredHolder<EntityType<?>, EntityType<Automaten.Wachter>> AUTOMAAT_WACHTER =
            mob("vr_z7_mob_automaat_wachter", Automaten.Wachter::new, 0.9f, 2.1f);
    public static final DeferredHolder<EntityType<?>, EntityType<Automaten.Stoomkever>> STOOMKEVER =
            mob("vr_z7_mob_stoomkever", Automaten.Stoomkever::new, 1.0f, 0.7f);

    /**
     * Bosses use baas() for the wider tracking range; their attributes are set separately in
     * register() rather than through attr().
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Stoomwals>> STOOMWALS =
            baas("vr_z7_baas_stoomwals", Stoomwals::new, 3.4f, 3.4f);
    public static final DeferredHolder<EntityType<?>, EntityType<Vonkenkoningin>> VONKENKONINGIN =
            baas("vr_z7_baas_vonkenkoningin", Vonkenkoningin::new, 1.4f, 3.6f);

    /**
     * Both targets share the Z3Doel factory and go through mob(), so they get the normal tracking
     * range of 10 despite the boss-style id, and they are not entered in BAZEN.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Doel>> STELKLEP =
            mob("vr_z7_baas_stelklep", Z3Doel::new, 1.0f, 1.4f);
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Doel>> TESLASPOEL =
            mob("vr_z7_baas_teslaspoel", Z3Doel::new, 1.2f, 3.0f);

    // Het thuis-tandwielslakje is geen monster en krijgt daarom een eigen registratie.
    public static final DeferredHolder<EntityType<?>, EntityType<Tandwielslakje>> SLAKJE_THUIS =
            ENTITIES.register("tandwielslakje_thuis", () -> EntityType.Builder
                    .of(Tandwielslakje::new, MobCategory.MISC)
                    .sized(0.5f, 0.45f)
                    .clientTrackingRange(8)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("tandwielslakje_thuis"))));

    /** Soort-sleutel → mob-soort. */
    public static final Map<String, DeferredHolder<EntityType<?>, ? extends EntityType<? extends VadsrijkMob>>> SOORTEN =
            new LinkedHashMap<>();

    /** Baas-sleutel → baas-soort. */
    public static final Map<String, DeferredHolder<EntityType<?>, ? extends EntityType<? extends VadsrijkMob>>> BAZEN =
            new LinkedHashMap<>();

    static {
        // The keys drop the "vr_z7_mob_" prefix of the registry ids; the LinkedHashMap keeps this
        // insertion order for anyone iterating the map.
        SOORTEN.put("demper", DEMPER);
        SOORTEN.put("demper_toeteraar", DEMPER_TOETERAAR);
        SOORTEN.put("demper_rookguh", DEMPER_ROOKGUH);
        SOORTEN.put("demper_posterplakker", DEMPER_POSTERPLAKKER);
        SOORTEN.put("vonkje", VONKJE);
        SOORTEN.put("vonkwezen", VONKWEZEN);
        SOORTEN.put("spoelvonk", SPOELVONK);
        SOORTEN.put("kopervonk", KOPERVONK);
        SOORTEN.put("automaat_poetser", AUTOMAAT_POETSER);
        SOORTEN.put("automaat_bezorger", AUTOMAAT_BEZORGER);
        SOORTEN.put("automaat_oogster", AUTOMAAT_OOGSTER);
        SOORTEN.put("automaat_boor", AUTOMAAT_BOOR);
        SOORTEN.put("automaat_wachter", AUTOMAAT_WACHTER);
        SOORTEN.put("stoomkever", STOOMKEVER);

        // Only the two real bosses are listed here; the boss targets STELKLEP and TESLASPOEL are
        // left out.
        BAZEN.put("stoomwals", STOOMWALS);
        BAZEN.put("vonkenkoningin", VONKENKONINGIN);
    }

    /** Stuk-id uit {@link Z7Loot#STUKKEN} → het geregistreerde {@link Item}. */
    public static final Map<String, DeferredItem<Item>> ITEMS_PER_TYPE = new LinkedHashMap<>();

    /** Wapen-id → wapen-{@link Item}. */
    public static final Map<String, DeferredItem<Item>> WAPEN_ITEMS = new LinkedHashMap<>();

    /** Het opwindveertje (stapelt tot 64). */
    public static final DeferredItem<Item> OPWINDVEERTJE = ITEMS.registerItem(
            "vr_z7_opwindveertje", Item::new, () -> new Item.Properties().stacksTo(64));

    /** Sleutel van het tandwielslakje; niet stapelbaar en zeldzaam. */
    public static final DeferredItem<Item> SLAKJE_SLEUTEL = ITEMS.registerItem(
            "tandwielslakje_sleutel", SlakjeSleutel::new,
            () -> new Item.Properties().stacksTo(1).rarity(Rarity.RARE));

    static {
        // For each piece, harness slots take their properties from
        // KernRegistry.harnasEigenschappen and all others are single-stack items; the registry
        // name is "vr_z7_mob_" plus the piece id, and ITEMS_PER_TYPE fills in STUKKEN's iteration
        // order.
        Z7Loot.STUKKEN.forEach((id, slot) -> ITEMS_PER_TYPE.put(id, slot.harnas()
                ? ITEMS.registerItem("vr_z7_mob_" + id, RijkItem::new, () -> KernRegistry.harnasEigenschappen(slot, "vr_z7_mob_" + id))
                : ITEMS.registerItem("vr_z7_mob_" + id, RijkItem::new, () -> new Item.Properties().stacksTo(1))));
        // Weapon ids get the shorter "vr_z7_" prefix, without "mob".
        for (String w : Z7Loot.WAPENS) {
            WAPEN_ITEMS.put(w, ITEMS.registerItem(
                    "vr_z7_" + w, RijkItem::new,
                    () -> new Item.Properties().stacksTo(1)
                            // Geen vanilla-attribuutmodifiers op de wapens.
                            .component(DataComponents.ATTRIBUTE_MODIFIERS,
                                    ItemAttributeModifiers.EMPTY)));
        }
        // Each crystal kind names the stat it boosts, a value of 3.0, and its own item id;
        // kristal() files it in both Kristallen maps.
        kristal(new Kristallen.Soort("kopergroen", Stat.VERDEDIGING_NEGEREN, 3.0, 0x6AC8A8, "vr_z7_kristal_kopergroen"));
        kristal(new Kristallen.Soort("vonkkwarts", Stat.AANVALSSNELHEID, 3.0, 0xFF8AD8, "vr_z7_kristal_vonkkwarts"));
        // Zorgt dat de trofeeën van Z7BazenLoot nu al geladen worden.
        Z7BazenLoot.TROFEEEN.size();

        // This assigns the blank final HUISDIEREN declared further down. Pets tied to a boss reuse
        // that boss's entity id; an empty boss string makes pet() derive "guhs:vr_z7_huisdier_"
        // plus the pet id.
        HUISDIEREN = List.of(
                pet("tandwielslakje", "guhs:vr_z7_baas_stoomwals"),
                pet("koperen_uiltje", "guhs:vr_z7_baas_vonkenkoningin"),
                pet("opwindmuisje", ""),
                pet("stoomkikker", ""),
                pet("dakduif", ""),
                pet("roetkatje", ""),
                pet("kanaaleend", ""),
                pet("schoorsteenrat", ""));
    }

    /**
     * The kind is stored under soort.id() in both maps, and the item factory passes that id into
     * each KristalItem so the item knows which kind it is.
     */
    private static void kristal(Kristallen.Soort soort) {
        Kristallen.SOORTEN.put(soort.id(), soort);
        Kristallen.ITEM.put(soort.id(), ITEMS.registerItem(
                soort.itemId(), eigenschappen -> new Kristallen.KristalItem(eigenschappen, soort.id()),
                () -> new Item.Properties().stacksTo(64)));
    }

    /**
     * Assigned once in the static block above as an immutable List.of, so isPet sees the complete
     * set as soon as the class is initialised.
     */
    public static final List<Huisdier> HUISDIEREN;

    /**
     * The list stores whatever Huisdieren.registreer returns. The model, texture and glowmask
     * paths all derive from the id; "dakduif" gives the texture
     * "textures/vadsrijk/zone7/wezens/huisdier_dakduif.png". Every pet shares the path
     * "vadsrijk/zone7/wezens/huisdier".
     */
    private static Huisdier pet(String id, String baas) {
        return Huisdieren.registreer(new Huisdier(
                id,
                baas.isEmpty() ? "guhs:vr_z7_huisdier_" + id : baas,
                "vadsrijk/zone7/wezens/huisdier_" + id,
                "textures/vadsrijk/zone7/wezens/huisdier_" + id + ".png",
                "vadsrijk/zone7/wezens/huisdier",
                0.6f,
                "textures/vadsrijk/zone7/wezens/huisdier_" + id + "_glowmask.png"));
    }

    /**
     * Linear scan over this zone's pets only; an id registered by another zone still returns false
     * here.
     */
    public static boolean isPet(String id) {
        return HUISDIEREN.stream().anyMatch(h -> h.id().equals(id));
    }

    /**
     * Static-only holder; it is never instantiated.
     */
    private Z7WezensRegistry() {}

    /**
     * Adds three values to the shared base attributes: the given movement speed, a follow range
     * fixed at 22 blocks, and knockback resistance where 0.0 means full knockback and 1.0 means
     * none.
     */
    private static AttributeSupplier attr(
            double snelheid,
            double knock) {
        return VadsrijkMob.basisAttributen()
                .add(Attributes.MOVEMENT_SPEED, snelheid)
                .add(Attributes.FOLLOW_RANGE, 22.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, knock)
                .build();
    }

    /**
     * Registreert alle Z7-wezens: entiteiten, items, attributen, loot, sets,
     * spawners, bazen, haken, quest-acties en het commando.
     */
    public static void register(IEventBus modBus) {
        // Both registers must be attached here before the registry events fire; until then every
        // DeferredHolder.get() above would fail.
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        // Every living type registered in this file gets its attribute supplier in this single
        // listener, which runs after entity types exist so the get() calls are valid.
        modBus.addListener((EntityAttributeCreationEvent evenement) -> {
            // Per mob, the first argument is movement speed and the second knockback resistance;
            // the heavy automata, for example the Wachter at 0.9, barely move when hit, while the
            // Vonkje at 0.0 is knocked back fully.
            evenement.put(DEMPER.get(), attr(0.28, 0.3));
            evenement.put(DEMPER_TOETERAAR.get(), attr(0.27, 0.2));
            evenement.put(DEMPER_ROOKGUH.get(), attr(0.29, 0.2));
            evenement.put(DEMPER_POSTERPLAKKER.get(), attr(0.28, 0.3));
            evenement.put(VONKJE.get(), attr(0.30, 0.0));
            evenement.put(VONKWEZEN.get(), attr(0.26, 0.2));
            evenement.put(SPOELVONK.get(), attr(0.24, 0.4));
            evenement.put(KOPERVONK.get(), attr(0.25, 0.4));
            evenement.put(AUTOMAAT_POETSER.get(), attr(0.27, 0.5));
            evenement.put(AUTOMAAT_BEZORGER.get(), attr(0.31, 0.3));
            evenement.put(AUTOMAAT_OOGSTER.get(), attr(0.22, 0.8));
            evenement.put(AUTOMAAT_BOOR.get(), attr(0.24, 0.7));
            evenement.put(AUTOMAAT_WACHTER.get(), attr(0.21, 0.9));
            evenement.put(STOOMKEVER.get(), attr(0.28, 0.6));
            // Bazen: geen knockback, groot volgbereik en hogere stapjes.
            for (DeferredHolder<EntityType<?>, ? extends EntityType<? extends Z7Baas>> t : List.of(STOOMWALS, VONKENKONINGIN)) {
                // The holders carry a wildcard type, so a raw cast is needed for put() to accept
                // the type alongside the built supplier.
                @SuppressWarnings({ "unchecked", "rawtypes" })
                var et = (EntityType<? extends LivingEntity>) t.get();
                // Bosses skip attr(), so they get a follow range of 64 instead of 22, immunity to
                // knockback and a step height of 1.2 for climbing over blocks.
                evenement.put(
                        (EntityType) et,
                        VadsrijkMob.basisAttributen()
                                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                                .add(Attributes.FOLLOW_RANGE, 64.0)
                                .add(Attributes.MOVEMENT_SPEED, 0.30)
                                .add(Attributes.STEP_HEIGHT, 1.2)
                                .build());
            }
            // Baasdoelen: alleen volle knockback-weerstand.
            for (var t : List.of(STELKLEP, TESLASPOEL))
                evenement.put(
                        t.get(),
                        VadsrijkMob.basisAttributen()
                                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                                .build());
            // The home snail is a MISC entity rather than a monster, so it takes its attributes
            // from Tandwielslakje instead of VadsrijkMob.
            evenement.put(SLAKJE_THUIS.get(), Tandwielslakje.attributen());
        });
        // These setup calls run once, in this sequence, while the mod is being constructed.
        Z7Loot.basisTypes();
        Z7BazenLoot.typen();
        Z7Loot.tabellen();
        Z7Loot.haken();
        // Adds the zone 7 set bonuses to the extra sources that Spelers consults for player stats.
        Spelers.EXTRA_STATS.add(Z7Sets::stats);
        Z7WezensSpawners.registreer();
        Z7Bazen.registreer();
        Z7BazenEffecten.register();
        SlakjeThuis.register();
        AltijdBonus.register();
        haken();
        acties();
        // Street areas are computed on the game bus just before the server starts; LOW priority
        // puts this after listeners of normal and higher priority for the same event.
        NeoForge.EVENT_BUS.addListener(
                EventPriority.LOW, (ServerAboutToStartEvent e) -> Z7WezensPlekken.straatGebieden());
        // Command registration hooks the game bus, not the mod bus.
        NeoForge.EVENT_BUS.addListener(Z7WezensCommando::register);
    }

    /**
     * Quest-acties van zone 7: een huisdier geven en een veldbaas starten.
     */
    static void acties() {
        // The cast fixes the lambda's type for the ACTIES map. An id that is not one of this
        // zone's pets is logged as a warning and ignored, so nothing is given.
        QuestMotor.ACTIES.put("z7_huisdier", (BiConsumer<
                        ServerPlayer,
                        String>) (speler, id) -> {
            if (!isPet(id)) {
                LoggerFactory.getLogger("guhs/z7wezens")
                        .warn("z7_huisdier: unknown pet {}", id);
                return;
            }
            Huisdieren.geef(speler, id);
        });
        // Unlike the pet action, the id is passed to Z7Bazen.start without any check here.
        QuestMotor.ACTIES.put("z7_veldbaas", (BiConsumer<
                        ServerPlayer,
                        String>) (s, id) -> Z7Bazen.start(s, id));
    }

    /**
     * Schade-haak: past de setbonussen van zone 7 toe op schade van spelers
     * (bazenfactor tegen bazen, stoomdruk tegen Vadsrijk-mobs). Ware schade
     * blijft ongemoeid.
     */
    private static void haken() {
        // Each hook receives the hit and the current damage and returns the new damage, so the
        // value returned here feeds whatever runs after it.
        Schade.VOOR_KLAP.add((klap, schade) -> {
            LivingEntity doel = klap.doel();
            LivingEntity bron = klap.bron();
            // Client-side hits and true damage pass through unchanged; only server hits of other
            // kinds get the set bonuses.
            if (!(doel.level() instanceof ServerLevel sl) || klap.soort() == Schade.Soort.WAAR) {
                return schade;
            }
            // The two checks are independent, so a target matching both multiplies twice: 10
            // damage with a boss factor of 1.25 becomes 12.5, and then 17.5 if stoomdruk also
            // holds.
            if (bron instanceof Player speler && doel instanceof VadsrijkBaas) {
                schade *= Z7Sets.bazenFactor(speler);
            }
            if (bron instanceof ServerPlayer serverSpeler
                    && doel instanceof VadsrijkMob
                    && Z7Sets.stoomdruk(serverSpeler)) {
                // Stoomdruk raises the damage by 40 percent and shows a floating text 0.5 blocks
                // above the top of the target's hitbox.
                schade *= 1.4;
                Getallen.tekst(
                        sl,
                        doel.getX(),
                        doel.getY() + doel.getBbHeight() + 0.5,
                        doel.getZ(),
                        Component.translatable("vadsrijk.z7wezens.set.stoomdruk"),
                        0.9f);
            }
            // If neither bonus applies, the damage comes back exactly as it arrived.
            return schade;
        });
    }
}
