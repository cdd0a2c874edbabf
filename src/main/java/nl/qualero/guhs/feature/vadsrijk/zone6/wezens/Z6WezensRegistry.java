/*
 * Declares the zone 6 content to NeoForge: creature, boss and target entity types, loot, weapon,
 * crystal and harness items, and pets. Loading the class runs its static fields and blocks in
 * textual order, so every item and pet is queued before any code in register runs.
 * register(modBus) then attaches both deferred registers to the mod bus and supplies attributes
 * for each entity type. It also triggers the loot, set, spawner and boss setup, adds a damage
 * adjuster, and hooks a level callback plus game-bus listeners. The SOORTEN and BAZEN maps expose
 * the creature and boss types by short id to other code.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.wezens;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Getallen;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.RijkItem;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.rijdier.RijdierExtraRegistry;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Uiterlijk;
import nl.qualero.guhs.feature.vadsrijk.zone2.systemen.Kristallen;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone6.bultguh.Bultguh;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.baas.Astrolabiumwachter;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.baas.Glimmertje;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.baas.Sterrenguh;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.baas.Wormelien;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.baas.Z6Baas;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.baas.Z6Bazen;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.baas.Z6BazenEffecten;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.baas.Z6BazenLoot;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.baas.Zoutkolos;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.loot.Z6Loot;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.loot.Z6Sets;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.mob.Duin;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.mob.Kloof;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.mob.Ruine;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.mob.Zout;
import nl.qualero.guhs.world.TikWacht;

/**
 * Registreert de wezens, bazen, doelen, items, kristallen, het tuig en de huisdieren van zone 6.
 */
public final class Z6WezensRegistry {

    /**
     * No instances: every member is static and the class only serves as a holder for
     * registrations.
     */
    private Z6WezensRegistry() {}

    /**
     * Entity types registered here are built lazily from suppliers, so the builders only run once
     * this register is attached in register(modBus).
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /**
     * Registers a MONSTER-category type that is b wide and h high, with eye height at 80% of h and
     * a client tracking range of 10. For example, Ruinewachter at 1.0 by 2.0 gets an eye height of
     * 1.6. The resource key comes from the same id passed to the register.
     */
    private static <T extends Monster> DeferredHolder<EntityType<?>, EntityType<T>> mob(
            String id, EntityType.EntityFactory<T> f, float b, float h) {
        return ENTITIES.register(id, () -> EntityType.Builder.of(f, MobCategory.MONSTER)
                .sized(b, h).eyeHeight(h * 0.8f).clientTrackingRange(10)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(id))));
    }

    // Duin
    public static final DeferredHolder<EntityType<?>, EntityType<Duin.Zandvlooi>> ZANDVLOOI = mob("vr_z6_mob_zandvlooi", Duin.Zandvlooi::new, 0.5f, 0.5f);
    /**
     * The sizes decide each hitbox. Duinkruiper, at 1.0 wide and 0.6 high, is flatter than it is
     * wide, and its eyes sit at 0.48.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Duin.Fennekguh>> FENNEKGUH = mob("vr_z6_mob_fennekguh", Duin.Fennekguh::new, 0.7f, 1.0f);
    public static final DeferredHolder<EntityType<?>, EntityType<Duin.Springpiep>> SPRINGPIEP = mob("vr_z6_mob_springpiep", Duin.Springpiep::new, 0.6f, 0.8f);
    public static final DeferredHolder<EntityType<?>, EntityType<Duin.Duinkruiper>> DUINKRUIPER = mob("vr_z6_mob_duinkruiper", Duin.Duinkruiper::new, 1.0f, 0.6f);
    // Kloof
    public static final DeferredHolder<EntityType<?>, EntityType<Kloof.Dadelaapje>> DADELAAPJE = mob("vr_z6_mob_dadelaapje", Kloof.Dadelaapje::new, 0.6f, 0.9f);
    public static final DeferredHolder<EntityType<?>, EntityType<Kloof.Gierguh>> GIERGUH = mob("vr_z6_mob_gierguh", Kloof.Gierguh::new, 1.0f, 0.9f);
    // Zout
    public static final DeferredHolder<EntityType<?>, EntityType<Zout.Spiegelslang>> SPIEGELSLANG = mob("vr_z6_mob_spiegelslang", Zout.Spiegelslang::new, 1.1f, 0.7f);
    public static final DeferredHolder<EntityType<?>, EntityType<Zout.Zoutkreeft>> ZOUTKREEFT = mob("vr_z6_mob_zoutkreeft", Zout.Zoutkreeft::new, 1.2f, 0.8f);
    public static final DeferredHolder<EntityType<?>, EntityType<Zout.Zandgeestje>> ZANDGEESTJE = mob("vr_z6_mob_zandgeestje", Zout.Zandgeestje::new, 0.8f, 1.6f);
    public static final DeferredHolder<EntityType<?>, EntityType<Zout.Zoutslang>> ZOUTSLANG = mob("vr_z6_mob_zoutslang", Zout.Zoutslang::new, 1.4f, 1.2f);
    // Ruine
    public static final DeferredHolder<EntityType<?>, EntityType<Ruine.Ruinewachter>> RUINEWACHTER = mob("vr_z6_mob_ruinewachter", Ruine.Ruinewachter::new, 1.0f, 2.0f);
    public static final DeferredHolder<EntityType<?>, EntityType<Ruine.MikaLampendover>> MIKA_LAMPENDOVER = mob("vr_z6_mob_mika_lampendover", Ruine.MikaLampendover::new, 0.7f, 1.7f);
    public static final DeferredHolder<EntityType<?>, EntityType<Ruine.MikaRingdrager>> MIKA_RINGDRAGER = mob("vr_z6_mob_mika_ringdrager", Ruine.MikaRingdrager::new, 0.8f, 1.8f);
    public static final DeferredHolder<EntityType<?>, EntityType<Ruine.GedoofdSterretje>> GEDOOFD_STERRETJE = mob("vr_z6_mob_gedoofd_sterretje", Ruine.GedoofdSterretje::new, 0.8f, 0.8f);

    // Bazen
    public static final DeferredHolder<EntityType<?>, EntityType<Wormelien>> WORMELIEN = baas("vr_z6_baas_wormelien", Wormelien::new, 3.0f, 3.4f);
    public static final DeferredHolder<EntityType<?>, EntityType<Zoutkolos>> ZOUTKOLOS = baas("vr_z6_baas_zoutkolos", Zoutkolos::new, 2.6f, 4.2f);
    public static final DeferredHolder<EntityType<?>, EntityType<Astrolabiumwachter>> ASTROLABIUMWACHTER = baas("vr_z6_baas_astrolabiumwachter", Astrolabiumwachter::new, 2.4f, 3.2f);
    public static final DeferredHolder<EntityType<?>, EntityType<Glimmertje>> GLIMMERTJE = baas("vr_z6_baas_glimmertje", Glimmertje::new, 0.9f, 2.1f);
    public static final DeferredHolder<EntityType<?>, EntityType<Sterrenguh>> STERRENGUH = baas("vr_z6_baas_sterrenguh", Sterrenguh::new, 3.0f, 3.8f);
    /**
     * Same as mob, except the client tracking range is 16 instead of 10, so clients keep tracking
     * these large types from farther away. Being a static method, it can be called by the fields
     * above even though it is declared after them.
     */
    private static <T extends Monster> DeferredHolder<EntityType<?>, EntityType<T>> baas(
            String id, EntityType.EntityFactory<T> f, float b, float h) {
        return ENTITIES.register(id, () -> EntityType.Builder.of(f, MobCategory.MONSTER)
                .sized(b, h).eyeHeight(h * 0.8f).clientTrackingRange(16)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(id))));
    }

    /** De vier doelen, geregistreerd als gewone mob-types. */
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Doel>>
            ZOUTKORST = mob("vr_z6_baas_zoutkorst", Z3Doel::new, 1.4f, 1.0f),
            ZINGKRISTAL = mob("vr_z6_baas_zingkristal", Z3Doel::new, 0.9f, 1.6f),
            VUURSCHAAL = mob("vr_z6_baas_vuurschaal", Z3Doel::new, 1.0f, 1.3f),
            TELESCOOP = mob("vr_z6_baas_telescoop", Z3Doel::new, 1.0f, 2.0f);

    /** Soort-id → type van de gewone wezens. */
    public static final Map<String, DeferredHolder<EntityType<?>, ? extends EntityType<? extends VadsrijkMob>>> SOORTEN = new LinkedHashMap<>();
    /** Soort-id → type van de bazen. */
    public static final Map<String, DeferredHolder<EntityType<?>, ? extends EntityType<? extends VadsrijkMob>>> BAZEN = new LinkedHashMap<>();

    static {
        // Keys are short ids without the "vr_z6_mob_" prefix. LinkedHashMap keeps this insertion
        // order for iteration, so zoutslang comes last even though its field comes earlier.
        // Putting a key a second time would replace the earlier type.
        SOORTEN.put("zandvlooi", ZANDVLOOI); SOORTEN.put("fennekguh", FENNEKGUH);
        SOORTEN.put("springpiep", SPRINGPIEP); SOORTEN.put("duinkruiper", DUINKRUIPER);
        SOORTEN.put("dadelaapje", DADELAAPJE); SOORTEN.put("gierguh", GIERGUH);
        SOORTEN.put("spiegelslang", SPIEGELSLANG); SOORTEN.put("zoutkreeft", ZOUTKREEFT);
        SOORTEN.put("zandgeestje", ZANDGEESTJE); SOORTEN.put("ruinewachter", RUINEWACHTER);
        SOORTEN.put("mika_lampendover", MIKA_LAMPENDOVER);
        SOORTEN.put("mika_ringdrager", MIKA_RINGDRAGER);
        SOORTEN.put("gedoofd_sterretje", GEDOOFD_STERRETJE);
        SOORTEN.put("zoutslang", ZOUTSLANG);
        // Only the five bosses go here; the four target types registered through mob appear in
        // neither map.
        BAZEN.put("wormelien", WORMELIEN);
        BAZEN.put("zoutkolos", ZOUTKOLOS);
        BAZEN.put("astrolabiumwachter", ASTROLABIUMWACHTER);
        BAZEN.put("glimmertje", GLIMMERTJE);
        BAZEN.put("sterrenguh", STERRENGUH);
    }

    /** Het slot van een loot-stuk per id. */
    static Slot slotVan(String id) { return Z6Loot.STUKKEN.get(id); }

    /**
     * Loot id to registered item. It must be declared before the static block that fills it,
     * because static initialisers run top to bottom.
     */
    public static final Map<String, DeferredItem<Item>> ITEMS_PER_TYPE = new LinkedHashMap<>();
    /**
     * Weapon name to registered item, filled in the same static block from Z6Loot.WAPENS.
     */
    public static final Map<String, DeferredItem<Item>> WAPEN_ITEMS = new LinkedHashMap<>();

    /**
     * A plain stackable material item: no behaviour of its own, up to 64 per stack.
     */
    public static final DeferredItem<Item> STERRENSTOF = ITEMS.registerItem("vr_z6_sterrenstof",
            Item::new, () -> new Item.Properties().stacksTo(64));
    /**
     * Single-stack item with EPIC rarity; it uses the plain Item class, so it adds no behaviour
     * here.
     */
    public static final DeferredItem<Item> STERRENKOMPAS = ITEMS.registerItem("vr_z6_sterrenkompas",
            Item::new, () -> new Item.Properties().stacksTo(1).rarity(Rarity.EPIC));

    /** De zadeldeken van Wormelien. */
    public static final Uiterlijk.Variant TUIG_WORMELIEN = Uiterlijk.registreer(new Uiterlijk.Variant(
            Uiterlijk.As.TUIG, "wormelien_zadeldeken", null, 0xFFF6A8C0,
            Uiterlijk.Bron.baas("guhs:vr_z6_baas_wormelien")));

    static {
        // Each loot piece gets id "vr_z6_mob_" + id. Harness slots take their properties from
        // KernRegistry.harnasEigenschappen, given the slot and that full id. Every other slot just
        // gets a stack size of 1.
        Z6Loot.STUKKEN.forEach((id, slot) -> ITEMS_PER_TYPE.put(id, slot.harnas()
                ? ITEMS.registerItem("vr_z6_mob_"+id, RijkItem::new,
                        () -> KernRegistry.harnasEigenschappen(slot, "vr_z6_mob_"+id))
                : ITEMS.registerItem("vr_z6_mob_"+id, RijkItem::new,
                        () -> new Item.Properties().stacksTo(1))));
        // Weapons use the "vr_z6_" prefix without "mob_". They start with an empty
        // attribute-modifier component, so the item carries no built-in attribute modifiers of its
        // own.
        for (String w : Z6Loot.WAPENS) WAPEN_ITEMS.put(w,
                ITEMS.registerItem("vr_z6_" + w, RijkItem::new,
                        () -> new Item.Properties().stacksTo(1)
                                .component(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY)));
        // Crystal items are queued here along with the other items, so they are in ITEMS before
        // register(modBus) attaches it.
        registreerKristallen();
        // The harness item is registered only if the shared TUIG map has no entry yet for this
        // variant id. This keeps the same "vr_rijtuig_" name from being registered twice.
        if (!RijdierExtraRegistry.TUIG.containsKey(TUIG_WORMELIEN.id())) {
            RijdierExtraRegistry.TUIG.put(TUIG_WORMELIEN.id(), ITEMS.registerItem("vr_rijtuig_"+TUIG_WORMELIEN.id(),
                    p -> new RijdierExtraRegistry.TuigItem(p, TUIG_WORMELIEN.id()), () -> new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
        }
        // Laadt de trofeeën van de bazen mee.
        Z6BazenLoot.TROFEEEN.size();
    }

    /**
     * Each pet call registers with Huisdieren while the class loads; the list keeps the returned
     * pets in this order.
     */
    public static final List<Huisdier> HUISDIEREN = List.of(
            pet("fennekje", "", "fennekguh", 0.6f),
            pet("springpiepje", "", "springpiep", 0.6f),
            pet("sterretje", "", "gedoofd_sterretje", 0.6f),
            pet("dadelaapje", "", "dadelaapje", 0.6f),
            pet("bobbeltje", "", "bobbeltje", 0.4f),
            pet("wormelientje", "guhs:vr_z6_baas_wormelien", "wormelientje", 0.2f),
            pet("zoutklontje", "guhs:vr_z6_baas_zoutkolos", "zoutklontje", 0.6f),
            pet("sterrenguhtje", "guhs:vr_z6_baas_sterrenguh", "sterrenguhtje", 0.22f));

    /**
     * Calling this static method first completes class initialisation, so all the static item and
     * pet registrations above happen before the two registers are attached.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);

        // The holders are resolved with get() inside this listener rather than when register runs,
        // because the listener only runs later when the attribute event fires.
        modBus.addListener((EntityAttributeCreationEvent e) -> {
            // Each ordinary creature gets a movement speed and knockback resistance through attr.
            // For example, zoutkreeft gets 0.22 and 0.7, which makes it slow and hard to push.
            e.put(ZANDVLOOI.get(), attr(0.30, 0.0));
            e.put(FENNEKGUH.get(), attr(0.32, 0.2));
            e.put(SPRINGPIEP.get(), attr(0.30, 0.1));
            e.put(DUINKRUIPER.get(), attr(0.24, 0.5));
            e.put(DADELAAPJE.get(), attr(0.30, 0.1));
            e.put(GIERGUH.get(), attr(0.28, 0.3));
            e.put(SPIEGELSLANG.get(), attr(0.27, 0.3));
            e.put(ZOUTKREEFT.get(), attr(0.22, 0.7));
            e.put(ZANDGEESTJE.get(), attr(0.22, 0.4));
            e.put(ZOUTSLANG.get(), attr(0.26, 0.9));
            e.put(RUINEWACHTER.get(), attr(0.20, 0.9));
            e.put(MIKA_LAMPENDOVER.get(), attr(0.28, 0.3));
            e.put(MIKA_RINGDRAGER.get(), attr(0.26, 0.4));
            e.put(GEDOOFD_STERRETJE.get(), attr(0.22, 0.2));
            // Bosses get full knockback resistance (1.0), follow range 64, speed 0.30 and step
            // height 1.2 on top of the base attributes.
            for (DeferredHolder<EntityType<?>, ? extends EntityType<? extends Z6Baas>> t : java.util.List.of(WORMELIEN, ZOUTKOLOS, ASTROLABIUMWACHTER, GLIMMERTJE, STERRENGUH))
                e.put(t.get(), VadsrijkMob.basisAttributen().add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                        .add(Attributes.FOLLOW_RANGE, 64.0).add(Attributes.MOVEMENT_SPEED, 0.30)
                        .add(Attributes.STEP_HEIGHT, 1.2).build());
            // Targets add only knockback resistance 1.0 to the base attributes; no speed or follow
            // range is set here.
            for (DeferredHolder<EntityType<?>, EntityType<Z3Doel>> t : java.util.List.of(ZOUTKORST, ZINGKRISTAL, VUURSCHAAL, TELESCOOP))
                e.put(t.get(), VadsrijkMob.basisAttributen().add(Attributes.KNOCKBACK_RESISTANCE, 1.0).build());
        });

        // Loottabellen en stukken bekend vóór serverstart.
        Z6Loot.basisTypes();
        // These calls run during mod setup, in the order given, before any server exists.
        Z6BazenLoot.typen();
        Z6Loot.tabellen();
        // Z6Sets::stats is appended to the shared EXTRA_STATS collection next to any other
        // contributors.
        Z6Loot.haken(); Spelers.EXTRA_STATS.add(Z6Sets::stats);

        // Spawners, boss logic and boss effects each set up their own hooks.
        Z6WezensSpawners.registreer(); Z6Bazen.registreer(); Z6BazenEffecten.register();
        Bultguh.registreer();
        haken();
        // The label string tags the callback. Each call looks up the Vadsrijk dimension and skips
        // Z6Bouw.tick when the server returns no level for it.
        TikWacht.post("Z6WezensRegistry:242", e -> { ServerLevel sl = e.getServer().getLevel(Vadsrijk.DIM); if (sl != null) Z6Bouw.tick(sl); });
        // These go on the game event bus, not modBus, and NeoForge infers the event type from each
        // method reference's parameter.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(Z6Bouw::luik);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(Z6WezensCommando::register);
    }

    /**
     * Two crystal kinds: rozenkwarts tied to Stat.KRITIEK and sterrenzout to Stat.BAZENSCHADE,
     * each with value 3.0, a colour and an item id.
     */
    private static void registreerKristallen() {
        kristal(new Kristallen.Soort("rozenkwarts", Stat.KRITIEK, 3.0, 0xFFB8D0, "vr_z6_kristal_rozenkwarts"));
        kristal(new Kristallen.Soort("sterrenzout", Stat.BAZENSCHADE, 3.0, 0xE8E4F4, "vr_z6_kristal_sterrenzout"));
    }

    /**
     * Stores the kind under its id and registers its item under itemId. The KristalItem keeps the
     * kind id, and the crystals stack to 64.
     */
    private static void kristal(Kristallen.Soort s) {
        Kristallen.SOORTEN.put(s.id(), s);
        Kristallen.ITEM.put(s.id(), ITEMS.registerItem(s.itemId(),
                p -> new Kristallen.KristalItem(p, s.id()), () -> new Item.Properties().stacksTo(64)));
    }

    private static void haken() {
        // Schade-aanpassing: korst van de zoutkreeft, bazenfactor en sterretje-set; ware schade blijft ongemoeid.
        Schade.VOOR_KLAP.add((Schade.Aanpasser)(k, n) -> { var doel = k.doel(); var b = k.bron(); var niveau = doel.level(); if (!(niveau instanceof net.minecraft.server.level.ServerLevel sl) || k.soort() == Schade.Soort.WAAR) return n;
                // The crab's factor depends on the damage source. A factor above 1 counts as a
                // weak spot; otherwise the hit falls on the crust.
                if (doel instanceof Zout.Zoutkreeft kreeft) { double f = kreeft.schildFactor(b);
                    n *= f;
                    // The popup shows only when game time modulo 15 is 0, 1 or 2, so at most 3
                    // ticks in every 15 produce text instead of one per hit.
                    if (sl.getGameTime() % 15 < 3) Getallen.tekst(sl,kreeft.getX(), kreeft.getY() + kreeft.getBbHeight() + 0.3, kreeft.getZ(), Component.translatable(f > 1 ? "vadsrijk.z6wezens.zoutkreeft.zwak" : "vadsrijk.z6wezens.zoutkreeft.korst"), 0.7f); }
                // The boss factor applies only when the source is a Player and the target is a
                // VadsrijkBaas.
                if (b instanceof Player p && doel instanceof VadsrijkBaas) n *= Z6Sets.bazenFactor(p);
                // The sterretje set adds 40% against any VadsrijkMob, bosses included if they
                // extend it, and shows a popup on every such hit.
                if (b instanceof ServerPlayer p && doel instanceof VadsrijkMob && Z6Sets.sterretje(p)) { n *= 1.40;
                    Getallen.tekst(sl,doel.getX(), doel.getY() + doel.getBbHeight() + 0.5, doel.getZ(), Component.translatable("vadsrijk.z6wezens.set.sterretje"), 0.9f); }
            return n; });
    }

    /**
     * Ordinary creatures get a follow range of 22, against 64 for bosses. Speed and knockback
     * resistance come from the caller.
     */
    private static AttributeSupplier attr(double snelheid, double knock) {
        return VadsrijkMob.basisAttributen().add(Attributes.MOVEMENT_SPEED, snelheid).add(Attributes.FOLLOW_RANGE, 22.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, knock).build();
    }

    /** Huisdieren met een eigen model gebruiken hun eigen textuur; de rest de '_blij'-variant. */
    private static Huisdier pet(String id, String baas, String model, float schaal) {
        // Only these four models count as having their own texture. For example, "bobbeltje" keeps
        // "bobbeltje", while "fennekguh" becomes "fennekguh_blij".
        boolean eigen = java.util.List.of("bobbeltje", "wormelientje", "zoutklontje", "sterrenguhtje").contains(model);
        String tex = eigen ? model : model + "_blij";
        // An empty baas string yields a generated id. "fennekje" gives
        // "guhs:vr_z6_huisdier_fennekje", while wormelientje passes "guhs:vr_z6_baas_wormelien"
        // through as is.
        return Huisdieren.registreer(new Huisdier(id, baas.isEmpty() ? "guhs:vr_z6_huisdier_" + id : baas,
                "vadsrijk/zone6/wezens/" + model, "textures/vadsrijk/zone6/wezens/" + tex + ".png", "vadsrijk/zone6/wezens/huisdier", schaal, null));
    }

}
