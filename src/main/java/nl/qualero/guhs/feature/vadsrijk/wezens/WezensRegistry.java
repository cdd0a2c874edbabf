/*
 * Registers the realm's creature entity types and armour items under the "guhs" namespace, every
 * id prefixed with "vr_mob_", and wires them into the game. Static initialisation fills the two
 * deferred registers. register(modBus) must then attach them to the mod bus, so that each holder
 * resolves before the attribute event calls get() on it. register also starts loot setup, the
 * set-bonus stat provider, the spawners, a per-tick job and the command listener. The two damage
 * hooks in haken carry the defensive specials of three mobs and the klodder and zwam set bonuses.
 */
package nl.qualero.guhs.feature.vadsrijk.wezens;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.Getallen;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.RijkItem;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.wezens.draak.DraakVlucht;
import nl.qualero.guhs.feature.vadsrijk.wezens.draak.Vahoegnir;
import nl.qualero.guhs.feature.vadsrijk.wezens.loot.SetBonussen;
import nl.qualero.guhs.feature.vadsrijk.wezens.loot.WezensLoot;
import nl.qualero.guhs.feature.vadsrijk.wezens.mob.Anderen;
import nl.qualero.guhs.feature.vadsrijk.wezens.mob.Effecten;
import nl.qualero.guhs.feature.vadsrijk.wezens.mob.Klodders;
import nl.qualero.guhs.feature.vadsrijk.wezens.mob.Zwammen;
import nl.qualero.guhs.world.TikWacht;

/**
 * Registreert de wezens van het Vadsrijk: entiteitstypes, hun attributen,
 * de harnas-items, de spawners en de schadehaken voor setbonussen en
 * speciale verdedigingen.
 */
public final class WezensRegistry {

    // ─────────────────────────────────────────────────────────────────────────
    // TYPES — guhs:vr_mob_*
    // ─────────────────────────────────────────────────────────────────────────

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    /**
     * Builds a MONSTER-category type with a hitbox of width b and height h and an eye height of
     * 75% of h, e.g. kloddertje 0.42 → 0.315. The builder lambda runs only when the registry
     * fires, so the entity id "vr_mob_" + naam is fixed now while the type itself comes later.
     */
    private static <T extends Monster> DeferredHolder<EntityType<?>, EntityType<T>> mob(
            String naam, EntityType.EntityFactory<T> f, float b, float h) {
        String id = "vr_mob_" + naam;
        return ENTITIES.register(id, () -> EntityType.Builder.<T>of(f, MobCategory.MONSTER)
                .sized(b, h).eyeHeight(h * 0.75f).clientTrackingRange(10)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(id))));
    }

    /** ── KLODDERS ── */
    public static final DeferredHolder<EntityType<?>, EntityType<Klodders.Klodder>> KLODDER =
            mob("klodder", Klodders.Klodder::new, 0.8f, 0.75f);
    /**
     * Uses the same Klodder constructor as KLODDER, so it is the same class under its own id, with
     * a smaller hitbox and the faster attributes set in register.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Klodders.Klodder>> KLODDERTJE =
            mob("kloddertje", Klodders.Klodder::new, 0.45f, 0.42f);
    public static final DeferredHolder<EntityType<?>, EntityType<Klodders.Bubbelklodder>> BUBBELKLODDER =
            mob("bubbelklodder", Klodders.Bubbelklodder::new, 0.8f, 0.85f);
    public static final DeferredHolder<EntityType<?>, EntityType<Klodders.Stuiterklodder>> STUITERKLODDER =
            mob("stuiterklodder", Klodders.Stuiterklodder::new, 0.8f, 0.95f);
    public static final DeferredHolder<EntityType<?>, EntityType<Klodders.Moederklodder>> MOEDERKLODDER =
            mob("moederklodder", Klodders.Moederklodder::new, 1.4f, 1.4f);
    public static final DeferredHolder<EntityType<?>, EntityType<Klodders.Druipslijm>> DRUIPSLIJM =
            mob("druipslijm", Klodders.Druipslijm::new, 0.8f, 0.75f);
    public static final DeferredHolder<EntityType<?>, EntityType<Klodders.Kristalklodder>> KRISTALKLODDER =
            mob("kristalklodder", Klodders.Kristalklodder::new, 0.85f, 1.0f);

    /** ── ZWAMMEN ── */
    public static final DeferredHolder<EntityType<?>, EntityType<Zwammen.Hoedjesbol>> HOEDJESBOL =
            mob("hoedjesbol", Zwammen.Hoedjesbol::new, 0.75f, 0.85f);
    public static final DeferredHolder<EntityType<?>, EntityType<Zwammen.Sporenpuffer>> SPORENPUFFER =
            mob("sporenpuffer", Zwammen.Sporenpuffer::new, 0.8f, 0.9f);
    public static final DeferredHolder<EntityType<?>, EntityType<Zwammen.Zwamwachter>> ZWAMWACHTER =
            mob("zwamwachter", Zwammen.Zwamwachter::new, 1.0f, 1.6f);
    public static final DeferredHolder<EntityType<?>, EntityType<Zwammen.Glimzwam>> GLIMZWAM =
            mob("glimzwam", Zwammen.Glimzwam::new, 0.6f, 0.7f);
    public static final DeferredHolder<EntityType<?>, EntityType<Zwammen.Tempelridder>> TEMPELRIDDER =
            mob("tempelridder", Zwammen.Tempelridder::new, 0.9f, 1.95f);
    public static final DeferredHolder<EntityType<?>, EntityType<Zwammen.Sporenpriester>> SPORENPRIESTER =
            mob("sporenpriester", Zwammen.Sporenpriester::new, 0.8f, 1.8f);

    /** ── ANDEREN ── */
    public static final DeferredHolder<EntityType<?>, EntityType<Anderen.Mosgeest>> MOSGEEST =
            mob("mosgeest", Anderen.Mosgeest::new, 0.75f, 1.0f);
    public static final DeferredHolder<EntityType<?>, EntityType<Anderen.Knaag>> KNAAG =
            mob("knaag", Anderen.Knaag::new, 0.7f, 0.6f);

    /** ── DE KAMPKLODDER ── */
    public static final DeferredHolder<EntityType<?>, EntityType<Kampklodder>> KAMPKLODDER =
            ENTITIES.register("vr_mob_kampklodder", () ->
                    EntityType.Builder.<Kampklodder>of(Kampklodder::new, MobCategory.CREATURE)
                            .sized(2.4f, 2.2f).eyeHeight(1.6f).clientTrackingRange(10)
                            .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vr_mob_kampklodder"))));

    /** ── DE DRAAK ── MISC en noSave: hij wordt nooit met een chunk opgeslagen. */
    public static final DeferredHolder<EntityType<?>, EntityType<Vahoegnir>> DRAAK =
            ENTITIES.register("vr_mob_draak", () ->
                    EntityType.Builder.<Vahoegnir>of(Vahoegnir::new, MobCategory.MISC)
                            .sized(6.0f, 4.5f).noSave().fireImmune()
                            .clientTrackingRange(32).updateInterval(1)
                            .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vr_mob_draak"))));

    /** id → type, voor wie per naam opzoekt. */
    public static final Map<String, DeferredHolder<EntityType<?>, ? extends EntityType<? extends VadsrijkMob>>>
        SOORTEN = new LinkedHashMap<>();
    static {
        // The LinkedHashMap keeps this insertion order for iteration, which differs from the field
        // order (druipslijm and kristalklodder come after mosgeest). Kampklodder and the dragon
        // are not entered, so a name lookup never returns them.
        SOORTEN.put("klodder", KLODDER);
        SOORTEN.put("kloddertje", KLODDERTJE);
        SOORTEN.put("bubbelklodder", BUBBELKLODDER);
        SOORTEN.put("stuiterklodder", STUITERKLODDER);
        SOORTEN.put("moederklodder", MOEDERKLODDER);
        SOORTEN.put("hoedjesbol", HOEDJESBOL);
        SOORTEN.put("sporenpuffer", SPORENPUFFER);
        SOORTEN.put("zwamwachter", ZWAMWACHTER);
        SOORTEN.put("mosgeest", MOSGEEST);
        SOORTEN.put("druipslijm", DRUIPSLIJM);
        SOORTEN.put("kristalklodder", KRISTALKLODDER);
        SOORTEN.put("knaag", KNAAG);
        SOORTEN.put("glimzwam", GLIMZWAM);
        SOORTEN.put("tempelridder", TEMPELRIDDER);
        SOORTEN.put("sporenpriester", SPORENPRIESTER);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // HARNAS — vr_mob_*
    // ─────────────────────────────────────────────────────────────────────────

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /**
     * Keyed by the WezensLoot id without prefix, while the item itself is registered as "vr_mob_"
     * + id. The static block below fills it from WezensLoot.HARNAS, so that map must already be
     * populated when this class initialises.
     */
    public static final Map<String, DeferredItem<Item>> HARNAS = new LinkedHashMap<>();
    static {
        WezensLoot.HARNAS.forEach((id, slot) ->
                HARNAS.put(id, harnas("vr_mob_" + id, slot)));
    }

    /**
     * Registers a RijkItem whose properties come from KernRegistry for the given slot and prefixed
     * id. The properties are passed as a supplier, so they are computed only when the item
     * registry fires.
     */
    private static DeferredItem<Item> harnas(String id, Slot slot) {
        return ITEMS.registerItem(id, RijkItem::new, () -> KernRegistry.harnasEigenschappen(slot, id));
    }

    private WezensRegistry() {}

    /** Basisattributen met eigen loopsnelheid en volgafstand. */
    private static AttributeSupplier attr(double snelheid, double volg) {
        // Covers the mobs that differ only in speed and follow range. The three sturdier mobs in
        // register build the same base inline and add knockback resistance.
        return VadsrijkMob.basisAttributen()
                .add(Attributes.MOVEMENT_SPEED, snelheid)
                .add(Attributes.FOLLOW_RANGE, volg)
                .build();
    }

    /**
     * The order matters: both deferred registers must be on the mod bus before the attribute event
     * fires, because its listener calls get() on the holders.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        // Each entity type registered above gets its attribute set here. KAMPKLODDER gets its set
        // from its own class, and the dragon gets none here.
        modBus.addListener((EntityAttributeCreationEvent e) -> {
            e.put(KLODDER.get(), attr(0.25, 12.0));
            e.put(KLODDERTJE.get(), attr(0.28, 14.0)); // klein — maar dan wel vlot!
            e.put(BUBBELKLODDER.get(), attr(0.25, 14.0));
            e.put(STUITERKLODDER.get(), attr(0.25, 16.0));
            // Knockback resistance 0.8 on top of the base set. Zwamwachter below uses 0.9 and
            // Tempelridder 0.8.
            e.put(MOEDERKLODDER.get(), VadsrijkMob.basisAttributen()
                    .add(Attributes.MOVEMENT_SPEED, 0.22).add(Attributes.FOLLOW_RANGE, 14.0)
                    .add(Attributes.KNOCKBACK_RESISTANCE, 0.8).build());
            e.put(DRUIPSLIJM.get(), attr(0.24, 12.0));
            e.put(KRISTALKLODDER.get(), attr(0.24, 14.0));
            e.put(HOEDJESBOL.get(), attr(0.26, 14.0));
            e.put(SPORENPUFFER.get(), attr(0.2, 12.0));
            e.put(ZWAMWACHTER.get(), VadsrijkMob.basisAttributen()
                    .add(Attributes.MOVEMENT_SPEED, 0.21).add(Attributes.FOLLOW_RANGE, 14.0)
                    .add(Attributes.KNOCKBACK_RESISTANCE, 0.9).build());
            e.put(GLIMZWAM.get(), attr(0.24, 14.0));
            e.put(TEMPELRIDDER.get(), VadsrijkMob.basisAttributen()
                    .add(Attributes.MOVEMENT_SPEED, 0.24).add(Attributes.FOLLOW_RANGE, 18.0)
                    .add(Attributes.KNOCKBACK_RESISTANCE, 0.8).build());
            e.put(SPORENPRIESTER.get(), attr(0.23, 20.0));
            e.put(MOSGEEST.get(), attr(0.25, 16.0));
            e.put(KNAAG.get(), attr(0.34, 16.0));
            e.put(KAMPKLODDER.get(), Kampklodder.attributen().build());
        });
        // Sets up the base types first and then the loot tables, before the stats hook and the
        // spawners are added.
        WezensLoot.basisTypes();
        WezensLoot.tabellen();
        // Adds the set-bonus stat calculation to the providers that Spelers consults for extra
        // player stats.
        Spelers.EXTRA_STATS.add(nl.qualero.guhs.feature.vadsrijk.wezens.loot.SetBonussen::stats);
        WezensSpawners.registreer();
        // De schadehaken voor het gevecht.
        haken();
        // Elke servertik: effecten, draakvlucht, uitgestelde commando's en de sfeer.
        TikWacht.post("WezensRegistry:155", ev -> {
            // Runs once per server tick in this order. Sfeer only runs when Vadsrijk.level returns
            // a level, and is skipped on null.
            Effecten.tick();
            DraakVlucht.tick();
            WezensCommando.Later.tick();
            net.minecraft.server.level.ServerLevel vr = Vadsrijk.level(ev.getServer());
            if (vr != null) Sfeer.tick(vr);
        });
        // Command registration listens on the game event bus, not on the mod bus passed in.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(WezensCommando::register);
    }

    /**
     * Left empty; no payloads are registered on the given registrar.
     */
    public static void payloads(PayloadRegistrar reg) { /* nog geen eigen pakketten */ }

    /** De haken waar het gevecht overheen loopt. */
    private static void haken() {
        // Each pre-hit hook receives the hit and the running damage and returns the new amount.
        // The mob specials are checked first and return early, so the player bonuses further down
        // never apply to a blocked, reflected or dodged hit.
        Schade.VOOR_KLAP.add((k, schade) -> {
            // Only runs on the server. On any other level, and for true damage on the next line,
            // the amount passes through unchanged.
            if (!(k.doel().level() instanceof ServerLevel sl)) return schade;
            if (k.soort() == Schade.Soort.WAAR) return schade; // ware schade gaat ongewijzigd door

            // When the Zwamwachter blocks the source, it shows the block effect and a floating
            // text, and only 10% of the damage goes through, e.g. 20 → 2.
            if (k.doel() instanceof Zwammen.Zwamwachter w && w.blokt(k.bron())) {
                w.blokEffect(sl);
                Getallen.tekst(sl, w.getX(), w.getY() + w.getBbHeight() + 0.3, w.getZ(),
                        Component.translatable("vadsrijk.wezens.geblokt"), 0.8f);
                return schade * 0.10;

            }
            // Kristalklodder kaatst magische schade soms terug naar de bron.
            if (k.doel() instanceof Klodders.Kristalklodder kk
                    && k.soort() == Schade.Soort.MAGIE && k.bron() != null
                    && Weerkaatsen.magRollen(k.bron(), k.skillId(), sl.getGameTime())
                    && (Weerkaatsen.TEST_ALTIJD || kk.getRandom().nextDouble() < 0.35)) {
                // Reflection needs magic damage, a known source, Weerkaatsen's rate check at the
                // current game time, and a 35% roll (or its test flag). A new magic hit from the
                // Kristalklodder back to the source carries the amount from Weerkaatsen.terug, and
                // the original hit is reduced to zero.
                kk.speel("speciaal");
                Getallen.tekst(sl, kk.getX(), kk.getY() + kk.getBbHeight() + 0.3, kk.getZ(),
                        Component.translatable("vadsrijk.wezens.weerkaatst"), 0.8f);
                sl.playSound(null, kk.blockPosition(), SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.HOSTILE, 1f, 1.4f);
                Schade.doe(new Schade.Klap(kk, k.bron(),
                        Weerkaatsen.terug(k.bron(), schade),
                        kk.element(), Schade.Soort.MAGIE, false, "weerkaatst"));
                return 0.0;
            }
            // A successful dodge by the Mosgeest cancels the whole hit and shows a floating text.
            if (k.doel() instanceof Anderen.Mosgeest m && m.probeerOntwijken(k.bron())) {
                Getallen.tekst(sl, m.getX(), m.getY() + m.getBbHeight() + 0.3, m.getZ(),
                        Component.translatable("vadsrijk.wezens.ontwijkt"), 0.8f);
                return 0.0;
            }

            // Player defence bonuses apply only against realm mobs. Two klodder pieces give a 15%
            // chance to cancel the hit, checked before the zwam reduction. Two zwam pieces
            // multiply the damage by 0.90.
            if (k.doel() instanceof Player doel && k.bron() instanceof VadsrijkMob) {
                // klodder 2: 15% kans om de klap te ontwijken
                if (SetBonussen.stukken(doel, "klodder") >= 2
                        && doel.getRandom().nextDouble() < 0.15) {
                    Getallen.tekst(sl, doel.getX(), doel.getY() + 2.1, doel.getZ(),
                            Component.translatable("vadsrijk.wezens.set.ontweken"), 0.7f);
                    return 0.0;
                }
                // zwam 2: 10% minder schade
                if (SetBonussen.stukken(doel, "zwam") >= 2)
                    schade *= 0.90;
            }
            // Offensive bonuses multiply, so a player with four pieces of both sets dealing magic
            // damage gets 1.12 × 1.12 = 1.2544, e.g. 10 → 12.544.
            if (k.bron() instanceof Player bron) {
                // klodder 4: 12% meer schade
                if (SetBonussen.stukken(bron, "klodder") >= 4)
                    schade *= 1.12;
                // zwam 4: 12% meer magische schade
                if (k.soort() == Schade.Soort.MAGIE
                        && SetBonussen.stukken(bron, "zwam") >= 4)
                    schade *= 1.12;
            }
            return schade;
        });
        // Na een klap die schade deed: setbonussen geven het doelwit een status.
        Schade.NA_KLAP.add(u -> {
            // The post-hit hook only acts when the hit did positive damage, was dealt by a player,
            // and landed on a realm mob that is not geplofd.
            if (u.schade() <= 0) return;
            if (!(u.klap().bron() instanceof Player p)) return;
            if (!(u.klap().doel() instanceof VadsrijkMob m) || m.geplofd()) return;
            // With four klodder pieces, any non-true hit has a 20% chance to give PLAKKERIG with
            // duration 40 and strength 1.
            if (u.klap().soort() != Schade.Soort.WAAR && SetBonussen.stukken(p, "klodder") >= 4
                    && p.getRandom().nextDouble() < 0.20)
                Statussen.geef(m, Status.PLAKKERIG, 40, 1, p);
            // With four zwam pieces, a magic hit gives GESPOREN with duration 60 and strength 8%
            // of the damage, at least 1, e.g. 25 → 2.0 and 10 → 0.8 → 1.
            if (u.klap().soort() == Schade.Soort.MAGIE && SetBonussen.stukken(p, "zwam") >= 4)
                Statussen.geef(m, Status.GESPOREN, 60, Math.max(1, u.schade() * 0.08), p);
        });
    }
}
