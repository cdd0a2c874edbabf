/*
 * Registers the zone 5 creature and boss entity types and their loot items in deferred registers
 * under the "guhs" namespace, then hooks up everything around them: attributes, loot tables, set
 * bonuses, map areas, spawners, bosses, build ticks and commands. The static initialisers create
 * the entity holders, fill the name maps, register the loot items and the pets as soon as the
 * class loads. register(modBus) must still be called once with the mod bus so the deferred
 * registers and listeners are attached. The attribute listener reads the holders only when its
 * event fires, after registration has run.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.wezens;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Getallen;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.RijkItem;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.baas.Donderbuik;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.baas.Gorgonzola;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.baas.Z5Bazen;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.baas.Z5BazenLoot;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.baas.Zilverstaart;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.loot.Z5Loot;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.loot.Z5Sets;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.mob.Buik;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.mob.Nest;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.mob.Proef;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.mob.Rand;

public final class Z5WezensRegistry {

    /**
     * Both registers collect entries from the static fields below and only hand them to the game
     * once register(modBus) passes them the mod bus.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /**
     * Shared builder for every entity type in this class. Each type is a MONSTER with the given
     * width b and height h, and its eye height is 80% of h, so Donderbuik at 3.6 gets eyes at
     * 2.88.
     */
    private static <T extends Monster> DeferredHolder<EntityType<?>, EntityType<T>> mob(String id, EntityType.EntityFactory<T> f, float b, float h) {
        // The supplier is lazy, so the type is only built when the register fires, with a resource
        // key made from the same id that the register uses.
        return ENTITIES.register(id, () -> EntityType.Builder.of(f, MobCategory.MONSTER).sized(b, h).eyeHeight(h * 0.8f).clientTrackingRange(10)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(id))));
    }

    // wezens
    public static final DeferredHolder<EntityType<?>, EntityType<Proef.BezetenOefenpop>> BEZETEN_OEFENPOP = mob("vr_z5_mob_bezeten_oefenpop", Proef.BezetenOefenpop::new, 0.8f, 2.0f);
    public static final DeferredHolder<EntityType<?>, EntityType<Proef.Sparringridder>> SPARRINGRIDDER = mob("vr_z5_mob_sparringridder", Proef.Sparringridder::new, 0.9f, 1.4f);
    public static final DeferredHolder<EntityType<?>, EntityType<Buik.MikaSaboteur>> MIKA_SABOTEUR = mob("vr_z5_mob_mika_saboteur", Buik.MikaSaboteur::new, 0.7f, 1.7f);
    public static final DeferredHolder<EntityType<?>, EntityType<Buik.MikaLontlegger>> MIKA_LONTLEGGER = mob("vr_z5_mob_mika_lontlegger", Buik.MikaLontlegger::new, 0.7f, 1.7f);
    public static final DeferredHolder<EntityType<?>, EntityType<Buik.GrauwePluismijt>> GRAUWE_PLUISMIJT = mob("vr_z5_mob_grauwe_pluismijt", Buik.GrauwePluismijt::new, 0.6f, 0.5f);
    public static final DeferredHolder<EntityType<?>, EntityType<Rand.GrauweWolkduivel>> GRAUWE_WOLKDUIVEL = mob("vr_z5_mob_grauwe_wolkduivel", Rand.GrauweWolkduivel::new, 0.9f, 1.1f);
    public static final DeferredHolder<EntityType<?>, EntityType<Rand.Mistslier>> MISTSLIER = mob("vr_z5_mob_mistslier", Rand.Mistslier::new, 0.8f, 1.9f);
    public static final DeferredHolder<EntityType<?>, EntityType<Rand.MikaHarpoenier>> MIKA_HARPOENIER = mob("vr_z5_mob_mika_harpoenier", Rand.MikaHarpoenier::new, 0.7f, 1.7f);
    public static final DeferredHolder<EntityType<?>, EntityType<Nest.VermomdeMika>> VERMOMDE_MIKA = mob("vr_z5_mob_vermomde_mika", Nest.VermomdeMika::new, 0.9f, 1.8f);
    // bazen
    public static final DeferredHolder<EntityType<?>, EntityType<Zilverstaart>> ZILVERSTAART = mob("vr_z5_baas_zilverstaart", Zilverstaart::new, 0.9f, 2.0f);
    public static final DeferredHolder<EntityType<?>, EntityType<Gorgonzola>> GORGONZOLA = mob("vr_z5_baas_gorgonzola", Gorgonzola::new, 1.5f, 2.4f);
    public static final DeferredHolder<EntityType<?>, EntityType<Donderbuik>> DONDERBUIK = mob("vr_z5_baas_donderbuik", Donderbuik::new, 4.0f, 3.6f);
    //bazen-entiteiten
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Doel>> KLEP = mob("vr_z5_baas_klep", Z3Doel::new, 1.2f, 2.0f);
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Doel>> LOKPOP = mob("vr_z5_baas_lokpop", Z3Doel::new, 0.9f, 1.8f);

    /**
     * Both maps are keyed by the short id, without the "vr_z5_mob_" or "vr_z5_baas_" prefix.
     * LinkedHashMap keeps the order of the puts below. KLEP and LOKPOP appear in neither map.
     */
    public static final Map<String, DeferredHolder<EntityType<?>, ? extends EntityType<? extends VadsrijkMob>>> SOORTEN = new LinkedHashMap<>();
    public static final Map<String, DeferredHolder<EntityType<?>, ? extends EntityType<? extends VadsrijkMob>>> BAZEN = new LinkedHashMap<>();

    static {
        SOORTEN.put("bezeten_oefenpop", BEZETEN_OEFENPOP);
        SOORTEN.put("sparringridder", SPARRINGRIDDER);
        SOORTEN.put("mika_saboteur", MIKA_SABOTEUR);
        SOORTEN.put("mika_lontlegger", MIKA_LONTLEGGER);
        SOORTEN.put("grauwe_pluismijt", GRAUWE_PLUISMIJT);
        SOORTEN.put("grauwe_wolkduivel", GRAUWE_WOLKDUIVEL);
        SOORTEN.put("mistslier", MISTSLIER);
        SOORTEN.put("mika_harpoenier", MIKA_HARPOENIER);
        SOORTEN.put("vermomde_mika", VERMOMDE_MIKA);
        BAZEN.put("zilverstaart", ZILVERSTAART);
        BAZEN.put("gorgonzola", GORGONZOLA);
        BAZEN.put("donderbuik", DONDERBUIK);
    }

    /**
     * Buit-items per type-id: harnasstukken krijgen harnas-eigenschappen, overige stukken stapelen tot 1,
     * wapens krijgen lege attribuut-modifiers.
     */
    public static final Map<String, DeferredItem<Item>> ITEMS_PER_TYPE = new LinkedHashMap<>();

    static {
        // Each piece is registered under "vr_z5_mob_" plus its id, and that same full id is passed
        // to harnasEigenschappen for armour slots.
        Z5Loot.STUKKEN.forEach((id, slot) -> ITEMS_PER_TYPE.put(id, slot.harnas()
                ? ITEMS.registerItem("vr_z5_mob_" + id, RijkItem::new, () -> KernRegistry.harnasEigenschappen(slot, "vr_z5_mob_" + id))
                : ITEMS.registerItem("vr_z5_mob_" + id, RijkItem::new, () -> new Item.Properties().stacksTo(1))));
        // Weapons are registered under the same prefix, so a weapon id that matches a piece id
        // would replace that piece's entry in ITEMS_PER_TYPE.
        for (String w : Z5Loot.WAPENS) {
            ITEMS_PER_TYPE.put(w, ITEMS.registerItem("vr_z5_mob_" + w, RijkItem::new,
                    () -> new Item.Properties().stacksTo(1).component(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY)));
        }
        // zorgt dat Z5BazenLoot en zijn trofeeen geladen zijn
        Z5BazenLoot.TROFEEEN.size();
    }

    /** Huisdieren van de drie zone 5-bazen. */
    public static final nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier PET_DONDERBUIKJE = nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren.registreer(new nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier(
            "donderbuikje", "guhs:vr_z5_baas_donderbuik", "vadsrijk/zone5/wezens/donderbuik", "textures/vadsrijk/zone5/wezens/donderbuik_roze.png",
            "vadsrijk/zone5/wezens/huisdier", 0.14f, null));
    public static final nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier PET_WARMPJE = nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren.registreer(new nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier(
            "warmpje", "guhs:vr_z5_baas_gorgonzola", "vadsrijk/zone5/wezens/warmpje", "textures/vadsrijk/zone5/wezens/warmpje.png",
            "vadsrijk/zone5/wezens/huisdier", 0.5f, "textures/vadsrijk/zone5/wezens/warmpje_gloed.png"));
    public static final nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier PET_LOKPOPJE = nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren.registreer(new nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier(
            "lokpopje", "guhs:vr_z5_baas_zilverstaart", "vadsrijk/zone5/wezens/lokpop", "textures/vadsrijk/zone5/wezens/lokpop.png",
            "vadsrijk/zone5/wezens/huisdier", 0.3f, null));

    private Z5WezensRegistry() {
    }

    private static AttributeSupplier attr(double snelheid, double volg, double knock) {
        return VadsrijkMob.basisAttributen().add(Attributes.MOVEMENT_SPEED, snelheid).add(Attributes.FOLLOW_RANGE, volg)
                .add(Attributes.KNOCKBACK_RESISTANCE, knock).build();
    }

    /**
     * Hands the deferred registers to the mod bus, then sets up the attribute listener, the loot,
     * the areas, the spawners, the bosses and the damage hooks in a fixed order.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener((EntityAttributeCreationEvent e) -> {
            // The ordinary creatures differ only in movement speed, follow range and knockback
            // resistance, all added on top of VadsrijkMob.basisAttributen().
            e.put(BEZETEN_OEFENPOP.get(), attr(0.26, 16, 0.6));
            e.put(SPARRINGRIDDER.get(), attr(0.25, 16, 1.0));
            e.put(MIKA_SABOTEUR.get(), attr(0.28, 18, 0.3));
            e.put(MIKA_LONTLEGGER.get(), attr(0.27, 20, 0.3));
            e.put(GRAUWE_PLUISMIJT.get(), attr(0.33, 16, 0.1));
            e.put(GRAUWE_WOLKDUIVEL.get(), attr(0.3, 18, 0.4));
            e.put(MISTSLIER.get(), attr(0.24, 18, 0.4));
            e.put(MIKA_HARPOENIER.get(), attr(0.27, 20, 0.3));
            e.put(VERMOMDE_MIKA.get(), attr(0.3, 18, 0.3));
            for (var t : java.util.List.of(ZILVERSTAART, GORGONZOLA, DONDERBUIK)) {
                // The three bosses share one profile: full knockback resistance, follow range 64,
                // speed 0.30 and step height 1.2.
                e.put(t.get(), VadsrijkMob.basisAttributen().add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                        .add(Attributes.FOLLOW_RANGE, 64.0).add(Attributes.MOVEMENT_SPEED, 0.30)
                        .add(Attributes.STEP_HEIGHT, 1.2).build());
            }
            for (var t : java.util.List.of(KLEP, LOKPOP)) {
                // The helper entities get only the base attributes plus full knockback resistance,
                // with no speed or follow range added here.
                e.put(t.get(), VadsrijkMob.basisAttributen().add(Attributes.KNOCKBACK_RESISTANCE, 1.0).build());
            }
        });
        // The loot setup runs in this order: the base types, then the boss loot types, then the
        // tables.
        Z5Loot.basisTypes();
        Z5BazenLoot.typen();
        Z5Loot.tabellen();
        Spelers.EXTRA_STATS.add(Z5Sets::stats);
        // The areas are put in front here and again at every server start, through the listener
        // below.
        gebieden();
        Z5WezensSpawners.registreer();
        Z5Bazen.registreer();
        haken();
        // bij serverstart de gebieden opnieuw vooraan zetten, na de andere listeners
        NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.LOWEST, (ServerAboutToStartEvent e) -> gebieden());
        // bouw-ticker
        nl.qualero.guhs.world.TikWacht.post("Z5WezensRegistry:183", e -> {
            // Fetched again on every tick. If the Vadsrijk dimension is not loaded, the level is
            // null and the tick is skipped.
            net.minecraft.server.level.ServerLevel sl = e.getServer().getLevel(nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk.DIM);
            if (sl != null) Z5Bouw.tick(sl);
        });
        Z5LuikMerken.registreer();
        NeoForge.EVENT_BUS.addListener(Z5Bouw::luik);
        NeoForge.EVENT_BUS.addListener(Z5WezensCommando::register);
    }

    /** Zet de zone 5-gebieden vooraan, in hun eigen volgorde (laatste vooraan = eerste). */
    public static void gebieden() {
        java.util.List<Gebieden.Gebied> l = new java.util.ArrayList<>(Z5WezensPlekken.GEBIEDEN);
        java.util.Collections.reverse(l);
        for (Gebieden.Gebied g : l) Gebieden.voegVooraan(g);
    }

    /**
     * Adds two damage hooks that read the player's set piece count from Z5Sets.
     */
    private static void haken() {
        // vanaf 4 setstukken: +8% schade tegen bazen
        Schade.VOOR_KLAP.add((k, n) -> {
            net.minecraft.world.entity.LivingEntity bron = k.bron();
            // The bonus applies only when a player hits a VadsrijkBaas. Any other attacker or
            // target returns n unchanged, so a hit of 50 with four pieces becomes 54.
            if (bron instanceof net.minecraft.world.entity.player.Player p && k.doel() instanceof VadsrijkBaas && Z5Sets.stukken(p) >= 4) return n * 1.08;
            return n;
        });
        // vanaf 6 setstukken met kussen: knuffelschild onder 30% vads
        Schade.NA_KLAP.add((java.util.function.Consumer<Schade.Uitkomst>) u -> {
            // Only hits that deal positive damage to a server player go on to the shield check.
            if (!(u.schade() > 0.0) || !(u.klap().doel() instanceof ServerPlayer p)) return;
            // The shield needs all four conditions at once: vads below 30% of max, at least six
            // pieces, no active KNUFFELSCHILD and the kussen. The heeft check stops it from being
            // granted again while the shield is still active.
            if (Spelers.vads(p) < Spelers.maxVads(p) * 0.30 && Z5Sets.stukken(p) >= 6
                    && !Statussen.heeft(p, Status.KNUFFELSCHILD) && Z5Sets.kussen(p)) {
                // The shield is sized at 20% of max vads, so a player with 200 max vads gets 40.
                Statussen.geef(p, Status.KNUFFELSCHILD, 120, Spelers.maxVads(p) * 0.20, p);
                Getallen.tekst(p.level(), p.getX(), p.getY() + 2.2, p.getZ(),
                        Component.translatable("vadsrijk.z5wezens.wolkkussen"), 0.8f);
            }
        });
    }

    /**
     * Looks up a piece's slot in the same Z5Loot.STUKKEN table that was used to register the
     * items.
     */
    static Slot slotVan(String id) { return Z5Loot.STUKKEN.get(id); }
}
