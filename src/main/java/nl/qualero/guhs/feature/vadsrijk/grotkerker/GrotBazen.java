/*
 * Registers six cave boss entity types and keeps a definition for each cave: model, texture,
 * scale, animations, tint, element, helper, attack list, pet and plume colour. It also keeps a
 * helper pack of three creatures per cave. The cave id is the shared key: TYPES, DEFS and PAKKEN
 * all use the same six strings, and the registry path of each boss type ends in that id.
 * Definitions are built lazily by a synchronized fill on first lookup. register() attaches the
 * deferred register to the mod bus and adds attributes to every boss type. It then creates a pet,
 * a mount-loot source and a matching loot goal for each definition.
 */
package nl.qualero.guhs.feature.vadsrijk.grotkerker;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.vfx.Aanval;
import nl.qualero.guhs.feature.vadsrijk.vfx.Vorm;
import nl.qualero.guhs.feature.vadsrijk.vint.RijdierBuit;
import nl.qualero.guhs.feature.vadsrijk.wezens.WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.Z2WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.Z3WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone4.wezens.Z4WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.Z5WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6WezensRegistry;

/** De zes eindkisten van de grotzone, elk met eigen baas, helper en tint. */
public final class GrotBazen {

    /**
     * Entries are added by baas() while this class initializes. The holders only resolve to real
     * types once register() has attached this register to the mod bus and the entity registry has
     * been filled.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    /**
     * Plain 24-bit RGB with no alpha byte, unlike the ARGB tints in the definitions below. PAARS
     * colours two phase-2 attacks.
     */
    static final int ROOD = 0xFF2A2A, PAARS = 0xA040FF, GEEL = 0xFFD62A;

    /** Alles wat een grotbaas bepaalt: model, tint, aanvallen, huisdier en pluimkleur. */
    public record Def(
            String grot, String model, String tex, float schaal, String loop, String aanval, int tint,
            String thema, Element element,
            Supplier<? extends EntityType<? extends VadsrijkMob>> hulp,
            List<Aanval> aanvallen, String pet, float petSchaal,
            RijdierSoort.PluimKleur pluim) {

        /** Textuur van het huisdier; voor sommige mappen de blije variant van de skin. */
        public String petTex() {
            // The parenthesised test picks the suffix, and "textures/" and ".png" are added around
            // it. Example: "vadsrijk/zone4/wezens/zeurslak" gives
            // "textures/vadsrijk/zone4/wezens/zeurslak_blij.png".
            // "vadsrijk/zone2/wezens/kristalspin" gives
            // "textures/vadsrijk/zone2/wezens/kristalspin.png" with no suffix, and zone3 and zone5
            // paths behave the same way.
            return "textures/" + tex + (tex.startsWith("vadsrijk/wezens/")
                    || tex.startsWith("vadsrijk/zone4/")
                    || tex.startsWith("vadsrijk/zone6/") ? "_blij" : "") + ".png";
        }
        /**
         * The key that ties RijdierBuit.bron and RijdierBuit.doel together in register(), e.g.
         * "grot_zoutgrot_pluim" for the salt cave. Both calls must receive the same string.
         */
        public String mountBron() { return "grot_" + grot + "_pluim"; }
    }

    /** Hulp in het gevecht — drie wezens uit de gewone wezens-registers. */
    public record Pak(Supplier<? extends EntityType<? extends VadsrijkMob>> a,
                      Supplier<? extends EntityType<? extends VadsrijkMob>> b,
                      Supplier<? extends EntityType<? extends VadsrijkMob>> elite) {}

    /**
     * The registry id is "vr_grot_baas_" plus the cave id, and van() strips this exact prefix to
     * find the cave again. Eye height is three quarters of the height, so a 3.2 tall boss looks
     * out at 2.4. The tracking range of 10 is in chunks, as EntityType.Builder uses.
     */
    private static DeferredHolder<EntityType<?>, EntityType<GrotBaas>> baas(String grot, float w, float h) {
        String id = "vr_grot_baas_" + grot;
        // The builder supplier runs only when the registry is filled, not when the holder is
        // created.
        return ENTITIES.register(id, () -> EntityType.Builder.of(GrotBaas::new, MobCategory.MONSTER)
                .sized(w, h).eyeHeight(h * 0.75f).clientTrackingRange(10)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(id))));
    }

    /**
     * The two numbers are width and height in blocks. The zwamgrot boss is narrow and tall (1.6 by
     * 3.2), while KRISTALGROT and ZOUTGROT are wider than they are high.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GrotBaas>> ZWAMGROT   = baas("zwamgrot", 1.6f, 3.2f);
    public static final DeferredHolder<EntityType<?>, EntityType<GrotBaas>> KRISTALGROT = baas("kristalgrot", 3.0f, 2.4f);
    public static final DeferredHolder<EntityType<?>, EntityType<GrotBaas>> WORTELGROT  = baas("wortelgrot", 2.0f, 3.2f);
    public static final DeferredHolder<EntityType<?>, EntityType<GrotBaas>> KORAALGROT  = baas("koraalgrot", 2.4f, 2.8f);
    public static final DeferredHolder<EntityType<?>, EntityType<GrotBaas>> WOLKENGROT  = baas("wolkengrot", 2.2f, 2.8f);
    public static final DeferredHolder<EntityType<?>, EntityType<GrotBaas>> ZOUTGROT    = baas("zoutgrot", 3.2f, 2.2f);

    /** grot-id -> baas-type. */
    public static final Map<String, DeferredHolder<EntityType<?>, EntityType<GrotBaas>>> TYPES = new java.util.LinkedHashMap<>();
    static {
        // The keys must match both the registry-id suffix and Def.grot(). The insertion order of
        // the LinkedHashMap sets the order in which the attribute listener visits the types.
        TYPES.put("zwamgrot", ZWAMGROT);
        TYPES.put("kristalgrot", KRISTALGROT);
        TYPES.put("wortelgrot", WORTELGROT);
        TYPES.put("koraalgrot", KORAALGROT);
        TYPES.put("wolkengrot", WOLKENGROT);
        TYPES.put("zoutgrot", ZOUTGROT);
    }

    /**
     * Stays empty until vul() runs. Emptiness is the only signal that the definitions have not
     * been built yet.
     */
    static final Map<String, Def> DEFS = new java.util.LinkedHashMap<>();
    /**
     * Filled eagerly at class initialization, with the same cave ids as TYPES.
     */
    static final Map<String, Pak> PAKKEN = new java.util.LinkedHashMap<>();
    static {
        // Reading these holders here makes the zone registry classes initialize as soon as
        // GrotBazen does.
        PAKKEN.put("zwamgrot",   new Pak(WezensRegistry.GLIMZWAM, WezensRegistry.SPORENPUFFER, WezensRegistry.ZWAMWACHTER));
        PAKKEN.put("kristalgrot", new Pak(Z2WezensRegistry.KRISTALNAALDKRUIPER, Z2WezensRegistry.SPLINTERLING, Z2WezensRegistry.VERSTEENDE_WACHT));
        PAKKEN.put("wortelgrot", new Pak(Z3WezensRegistry.WORTELSCHIM, Z3WezensRegistry.SCHORSKRUIPER, Z3WezensRegistry.WORTELSLANG));
        PAKKEN.put("koraalgrot", new Pak(Z4WezensRegistry.KORAALKOBOLD, Z4WezensRegistry.STEKELPLUIS, Z4WezensRegistry.MOPPERKRAB));
        PAKKEN.put("wolkengrot", new Pak(Z5WezensRegistry.MISTSLIER, Z5WezensRegistry.GRAUWE_WOLKDUIVEL, Z5WezensRegistry.GRAUWE_WOLKDUIVEL));
        PAKKEN.put("zoutgrot",   new Pak(Z6WezensRegistry.ZANDGEESTJE, Z6WezensRegistry.SPIEGELSLANG, Z6WezensRegistry.ZOUTSLANG));
    }

    /**
     * Holds only static state and is never instantiated.
     */
    private GrotBazen() {}

    /**
     * The isEmpty check outside the lock is a quick path; vul() checks again under its lock.
     * Returns null for any id that has no definition.
     */
    @Nullable public static Def def(String grot) { if (DEFS.isEmpty()) vul(); return DEFS.get(grot); }
    @Nullable public static Def van(EntityType<?> t) {
        // Only the path is compared, and the namespace is ignored. "guhs:vr_grot_baas_koraalgrot"
        // has the path "vr_grot_baas_koraalgrot", which gives "koraalgrot" and its Def. Any other
        // entity type gives null.
        String pad = BuiltInRegistries.ENTITY_TYPE.getKey(t).getPath();
        return pad.startsWith("vr_grot_baas_") ? def(pad.substring("vr_grot_baas_".length())) : null;
    }
    /**
     * Returns the backing map itself, not a copy, with the six caves in insertion order.
     */
    public static Map<String, Def> alle() { if (DEFS.isEmpty()) vul(); return DEFS; }
    /**
     * A second Def with the same cave id would replace the first.
     */
    private static void zet(Def d) { DEFS.put(d.grot(), d); }

    /**
     * Synchronized, so two threads that both see an empty map do not build the definitions in
     * parallel.
     */
    private static synchronized void vul() {
        // A thread that waited on the lock finds the map already filled and returns, so each Def
        // is constructed once.
        if (!DEFS.isEmpty()) return;
        // Arguments in order: cave id, model, texture, model scale, walk animation, attack
        // animation, ARGB tint, theme, element, helper type, attacks, pet name, pet scale and
        // plume colour. Each cave uses the same path for model and texture, so petTex() builds the
        // pet texture from that same base. This wezens path gets the "_blij" pet texture.
        zet(new Def("zwamgrot", "vadsrijk/wezens/sporenpriester", "vadsrijk/wezens/sporenpriester",
                1.9f, "loop", "spreuk", 0xFFE8FFE8, "opperzwam", Element.NATUUR,
                WezensRegistry.GLIMZWAM, List.of(
                        Aanval.nieuw("grot_sporenkegel").wacht(340)
                                .treffer("spreuk")
                                .stap(Aanval.Stap.op(0, 36, Vorm.kegel(11, 70), Aanval.Anker.BAAS)
                                        .factor(1.2).status(Status.GESPOREN, 80).effect(Aanval.Effect.SPOREN)),
                        Aanval.nieuw("grot_sporenregen").wacht(420).eerst(120)
                                .stap(Aanval.Stap.op(0, 40, Vorm.cirkel(2.6), Aanval.Anker.WILLEKEURIG).aantal(6)
                                        .factor(0.9).effect(Aanval.Effect.SPOREN))
                                .stap(Aanval.Stap.op(12, 36, Vorm.cirkel(2.6), Aanval.Anker.ELKE_SPELER)
                                        .factor(0.9).status(Status.GESPOREN, 60).effect(Aanval.Effect.SPOREN)),
                        Aanval.nieuw("grot_glimschuil").fase(2).wacht(600).eerst(100)
                                .treffer("spreuk")
                                .stap(Aanval.Stap.op(0, 70, Vorm.veilig(3.0), Aanval.Anker.WILLEKEURIG).aantal(2)
                                        .factor(1.5).effect(Aanval.Effect.SPOREN).schud(0.5f))),
                "glimhoedje", 0.28f, RijdierSoort.PluimKleur.GLIMZWAM));

        // The draadwaaier attack has three identical line steps that differ only in their draai
        // value (-35, none, 35), which spreads them as a fan around the boss. The phase-2
        // kristalzang passes a nietOnderbroken callback that calls GrotBaas.heel with 0.06,
        // compared with 0.05 for the coral cave.
        zet(new Def("kristalgrot", "vadsrijk/zone2/wezens/kristalspin", "vadsrijk/zone2/wezens/kristalspin",
                2.8f, "loop", "spuug", 0xFFEAF4FF, "spiegelzucht", Element.WATER,
                Z2WezensRegistry.KRISTALNAALDKRUIPER, List.of(
                        Aanval.nieuw("grot_draadwaaier").wacht(360)
                                .treffer("spuug")
                                .stap(Aanval.Stap.op(0, 34, Vorm.lijn(16, 2.8), Aanval.Anker.BAAS).draai(-35)
                                        .factor(1.1).effect(Aanval.Effect.KRISTAL))
                                .stap(Aanval.Stap.op(0, 34, Vorm.lijn(16, 2.8), Aanval.Anker.BAAS).factor(1.1)
                                        .effect(Aanval.Effect.KRISTAL))
                                .stap(Aanval.Stap.op(0, 34, Vorm.lijn(16, 2.8), Aanval.Anker.BAAS).draai(35)
                                        .factor(1.1).effect(Aanval.Effect.KRISTAL)),
                        Aanval.nieuw("grot_rinkelregen").wacht(440).eerst(140)
                                .stap(Aanval.Stap.op(0, 40, Vorm.cirkel(2.4), Aanval.Anker.WILLEKEURIG).aantal(7)
                                        .factor(0.9).effect(Aanval.Effect.KRISTAL))
                                .stap(Aanval.Stap.op(12, 36, Vorm.cirkel(2.6), Aanval.Anker.ELKE_SPELER)
                                        .factor(0.9).status(Status.PLAKKERIG, 40).effect(Aanval.Effect.KRISTAL)),
                        Aanval.nieuw("grot_kristalzang").fase(2).wacht(640).eerst(120)
                                .onderbreek(0.05).treffer("aanval")
                                .stap(Aanval.Stap.op(0, 80, Vorm.donut(3.5, 13), Aanval.Anker.BAAS)
                                        .factor(1.3).kleur(PAARS).effect(Aanval.Effect.KRISTAL).schud(0.5f))
                                .nietOnderbroken((b, sl) -> GrotBaas.heel(b, sl, 0.06))),
                "tinkeltje", 0.5f, RijdierSoort.PluimKleur.AMETHIST));

        // In knoestkruis the second cross equals the first turned by 45, with 20 instead of 0 as
        // its first Stap.op value. The zone3 texture path gets no "_blij" pet variant.
        zet(new Def("wortelgrot", "vadsrijk/zone3/wezens/harsgolem", "vadsrijk/zone3/wezens/harsgolem",
                1.5f, "loop", "klap", 0xFFFFF0DC, "wortelwurger", Element.NATUUR,
                Z3WezensRegistry.WORTELSCHIM, List.of(
                        Aanval.nieuw("grot_wortelgreep").wacht(380)
                                .treffer("hef")
                                .stap(Aanval.Stap.op(0, 34, Vorm.cirkel(2.8), Aanval.Anker.ELKE_SPELER)
                                        .factor(1.1).status(Status.PLAKKERIG, 60).effect(Aanval.Effect.WORTEL))
                                .stap(Aanval.Stap.op(10, 34, Vorm.cirkel(2.8), Aanval.Anker.WILLEKEURIG).aantal(4)
                                        .factor(1.1).effect(Aanval.Effect.WORTEL)),
                        Aanval.nieuw("grot_knoestkruis").wacht(420).eerst(140)
                                .treffer("klap")
                                .stap(Aanval.Stap.op(0, 32, Vorm.kruis(13, 3), Aanval.Anker.BAAS)
                                        .factor(1.3).effect(Aanval.Effect.WORTEL).schud(0.4f))
                                .stap(Aanval.Stap.op(20, 32, Vorm.kruis(13, 3), Aanval.Anker.BAAS)
                                        .draai(45).factor(1.3).effect(Aanval.Effect.WORTEL).schud(0.4f)),
                        Aanval.nieuw("grot_samen_tillen").fase(2).wacht(560).eerst(100)
                                .treffer("uithaal")
                                .stap(Aanval.Stap.op(0, 46, Vorm.cirkel(3.5), Aanval.Anker.DOEL).factor(1.9)
                                        .stapel().effect(Aanval.Effect.WORTEL).schud(0.6f))),
                "knoestje", 0.22f, RijdierSoort.PluimKleur.WORTELHOUT));

        // This is the only boss whose walk animation is "kruip" instead of "loop". Its zone4
        // texture path gives the pet the "_blij" texture. Getij first places a circle of radius
        // 5.0 with duw(0.6), then a donut from 5.0 to 14 starting at value 38.
        zet(new Def("koraalgrot", "vadsrijk/zone4/wezens/zeurslak", "vadsrijk/zone4/wezens/zeurslak",
                4.0f, "kruip", "aanval", 0xFFFFF0F0, "zeeslurf", Element.WATER,
                Z4WezensRegistry.KORAALKOBOLD, List.of(
                        Aanval.nieuw("grot_bubbelregen").wacht(400)
                                .treffer("aanval")
                                .stap(Aanval.Stap.op(0, 40, Vorm.cirkel(2.6), Aanval.Anker.WILLEKEURIG).aantal(7)
                                        .factor(0.9).effect(Aanval.Effect.PLOF))
                                .stap(Aanval.Stap.op(12, 36, Vorm.cirkel(2.6), Aanval.Anker.ELKE_SPELER)
                                        .factor(0.9).effect(Aanval.Effect.PLOF)),
                        Aanval.nieuw("grot_getij").wacht(440).eerst(100)
                                .treffer("schelp")
                                .stap(Aanval.Stap.op(0, 38, Vorm.cirkel(5.0), Aanval.Anker.BAAS).factor(1.3)
                                        .duw(0.6).effect(Aanval.Effect.PLOF).schud(0.45f))
                                .stap(Aanval.Stap.op(38, 22, Vorm.donut(5.0, 14), Aanval.Anker.BAAS).factor(1.3)
                                        .effect(Aanval.Effect.PLOF).schud(0.45f)),
                        Aanval.nieuw("grot_schelpzeur").fase(2).wacht(680).eerst(160)
                                .onderbreek(0.05).treffer("schelp")
                                .stap(Aanval.Stap.op(0, 80, Vorm.cirkel(3.5), Aanval.Anker.BAAS)
                                        .factor(0.7).kleur(PAARS).effect(Aanval.Effect.SCHADUW))
                                .nietOnderbroken((b, sl) -> GrotBaas.heel(b, sl, 0.05))),
                "zeurtje", 0.65f, RijdierSoort.PluimKleur.KORAAL));

        // At 7.0 this boss has the largest model scale, and its pet scale of 1.2 is also the
        // largest. The zone5 path gets no "_blij" pet texture.
        zet(new Def("wolkengrot", "vadsrijk/zone5/wezens/grauwe_pluismijt", "vadsrijk/zone5/wezens/grauwe_pluismijt",
                7.0f, "loop", "aanval", 0xFFF4F0FF, "donderbuik", Element.WATER,
                Z5WezensRegistry.MISTSLIER, List.of(
                        Aanval.nieuw("grot_pluisbui").wacht(400)
                                .stap(Aanval.Stap.op(0, 40, Vorm.cirkel(2.6), Aanval.Anker.WILLEKEURIG).aantal(8)
                                        .factor(1.0).effect(Aanval.Effect.VEREN))
                                .stap(Aanval.Stap.op(14, 36, Vorm.cirkel(3.0), Aanval.Anker.ELKE_SPELER)
                                        .factor(1.0).effect(Aanval.Effect.VEREN)),
                        Aanval.nieuw("grot_donderknuffel").wacht(420).eerst(160)
                                .treffer("aanval")
                                .stap(Aanval.Stap.op(0, 40, Vorm.cirkel(3.4), Aanval.Anker.DOEL).factor(1.9)
                                        .effect(Aanval.Effect.STER).schud(0.5f)),
                        Aanval.nieuw("grot_wolkenschuil").fase(2).wacht(480).eerst(100)
                                .treffer("aanval")
                                .stap(Aanval.Stap.op(0, 36, Vorm.donut(5.5, 14), Aanval.Anker.BAAS)
                                        .factor(1.3).effect(Aanval.Effect.VEREN).schud(0.4f))
                                .stap(Aanval.Stap.op(36, 22, Vorm.cirkel(5.5), Aanval.Anker.BAAS).factor(1.3)
                                        .duw(0.8).effect(Aanval.Effect.VEREN).schud(0.5f))),
                "pluisje", 1.2f, RijdierSoort.PluimKleur.ONWEER));

        // In zoutzang the second cone is the first turned by 180, so the two cones point in
        // opposite directions. The zone6 texture path gets the "_blij" pet texture.
        zet(new Def("zoutgrot", "vadsrijk/zone6/wezens/zoutkreeft", "vadsrijk/zone6/wezens/zoutkreeft",
                5.0f, "loop", "aanval", 0xFFFFF0F4, "zoutkolos", Element.WATER,
                Z6WezensRegistry.ZANDGEESTJE, List.of(
                        Aanval.nieuw("grot_zoutzang").wacht(380)
                                .treffer("aanval")
                                .stap(Aanval.Stap.op(0, 32, Vorm.kegel(12, 60), Aanval.Anker.BAAS).factor(1.2)
                                        .effect(Aanval.Effect.KRISTAL))
                                .stap(Aanval.Stap.op(16, 32, Vorm.kegel(12, 60), Aanval.Anker.BAAS).draai(180)
                                        .factor(1.2).effect(Aanval.Effect.KRISTAL)),
                        Aanval.nieuw("grot_galmring").wacht(440).eerst(120)
                                .treffer("aanval")
                                .stap(Aanval.Stap.op(0, 38, Vorm.cirkel(5.5), Aanval.Anker.BAAS).factor(1.3)
                                        .duw(0.6).effect(Aanval.Effect.KRISTAL).schud(0.45f))
                                .stap(Aanval.Stap.op(38, 22, Vorm.donut(5.5, 14), Aanval.Anker.BAAS).factor(1.3)
                                        .effect(Aanval.Effect.KRISTAL).schud(0.45f)),
                        Aanval.nieuw("grot_kristalschuil").fase(2).wacht(620).eerst(100)
                                .treffer("aanval")
                                .stap(Aanval.Stap.op(0, 70, Vorm.veilig(3.2), Aanval.Anker.WILLEKEURIG).aantal(2)
                                        .factor(1.6).effect(Aanval.Effect.KRISTAL).schud(0.6f))),
                "galmpje", 1.0f, RijdierSoort.PluimKleur.ZOUTROZE));
    }

    /**
     * Call this once with the mod bus. Its loop calls alle(), which fills the definitions if
     * nothing has looked one up yet.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        // Each boss gets the shared base attributes plus full knockback resistance (1.0), a follow
        // range of 32, a movement speed of 0.27 and a step height of 1.1.
        modBus.addListener((EntityAttributeCreationEvent e) -> {
            // Iterates TYPES, not DEFS, so attributes depend only on the six registered holders.
            for (DeferredHolder<EntityType<?>, EntityType<GrotBaas>> t : TYPES.values())
                e.put(t.get(), VadsrijkMob.basisAttributen()
                        .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                        .add(Attributes.FOLLOW_RANGE, 32.0)
                        .add(Attributes.MOVEMENT_SPEED, 0.27)
                        .add(Attributes.STEP_HEIGHT, 1.1)
                        .build());
        });

        // Per grot een huisdier en een eigen pluimkleur als rijdierbuit.
        for (Def d : alle().values()) {
            // Each pet has the id "guhs:grotpet_" plus the cave id and uses the boss model with
            // petTex(). All six pets share the path "vadsrijk/zone5/wezens/huisdier" as the fifth
            // argument.
            Huisdieren.registreer(new Huisdier(d.pet(), "guhs:grotpet_" + d.grot(),
                    d.model(), d.petTex(), "vadsrijk/zone5/wezens/huisdier", d.petSchaal(), null));
            // The colour is copied into a local so the three lambdas below can capture it.
            RijdierSoort.PluimKleur k = d.pluim();
            // The label reads "Pluimguh <colour id> (eindkist <cave>)". The three lambdas check
            // that the player owns the PLUIMGUH mount, check whether colour k is already owned,
            // and grant colour k.
            RijdierBuit.bron(d.mountBron(), "Pluimguh " + k.id() + " (eindkist " + d.grot() + ")",
                    null, p -> Rijdieren.heeft(p, RijdierSoort.PLUIMGUH),
                    p -> Rijdieren.heeftKleur(p, k), p -> Rijdieren.geefKleur(p, k));
            // Registered under the same mountBron key as the source above. The last argument is
            // the per-cave name key "vadsrijk.grotten.naam." plus the cave id.
            RijdierBuit.doel(d.mountBron(), new RijdierBuit.Doel(
                    RijdierSoort.PLUIMGUH, k, "clear", "vadsrijk.vint.pech.waar.grot",
                    "vadsrijk.grotten.naam." + d.grot()));
        }
    }
}
