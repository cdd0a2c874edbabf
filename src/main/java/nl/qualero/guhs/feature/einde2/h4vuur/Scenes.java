/*
 * Builds every cutscene of this chapter as a timeline on Cutscene.Builder and stores each result
 * in a public static field, which stays null until registreer runs. Actor and camera positions are
 * offsets from an anchor plek. The helpers r and pos turn measured Plekken positions into those
 * offsets, and several scenes average or pick points from multi-point plekken, each with a fixed
 * fallback when a plek is missing. registreer sets the shared TOP_ANKER field from Finale just
 * before building top(), which reads it as its anchor. Each scene method ends by calling
 * registreer on its builder.
 */
package nl.qualero.guhs.feature.einde2.h4vuur;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.appa.E2AppaFeature;
import nl.qualero.guhs.feature.einde2.audio.E2Audio;
import nl.qualero.guhs.feature.einde2.castschurk.E2CastSchurkFeature;
import nl.qualero.guhs.feature.landdiertjes.LanddiertjesFeature;
import nl.qualero.guhs.feature.verhaal.Cutscene;

/** Alle cutscenes van Einde II H4 Vuurnatie, geplaatst ten opzichte van ingemeten plekken. */
public final class Scenes {

    /**
     * Prefix joined to each scene name in vuur, finale and the two hand-built knipoog builders,
     * giving ids such as "einde2_h4_vuur_aankomst". The keys of LENGTES are these same names
     * without the prefix.
     */
    public static final String ID = "einde2_h4_vuur_";
    /**
     * Structure used by pos lookups, by the five-argument r and by the direct Plekken.plek calls.
     * Only top() passes a different structure.
     */
    private static final String S = "vuurnatie_hoofdstad";

    /**
     * Assigned only in registreer, so reading any of these before it has run gives null.
     */
    public static Cutscene AANKOMST, SCHOOL, ZWARTE_ZON, GEVANGENIS, KAMP, KOKEND_ROTSBLOK, DRAKEN, TONEEL,
        TENT, TOP, LEEUWSCHILDPAD, AGNI_KAI, OMSLAG, TREK_WEG, KRONING, AFTITELING, KNIPOOG_STITCH,
        KNIPOOG_SJOKKEL, DUEL_BEGIN;

    /**
     * Also assigned in registreer, after the two knipoog scenes.
     */
    public static Cutscene PLAN, VIJVER, ROTSBLOK_PLAN, ZONNEKRIJGERS, LOTUS_TEGEL, VLOOT_PLAN;

    /** Anker van de top-scène in de geestenwereld: de landing uit de finale, anders "fang_landing". */
    public static String TOP_ANKER = "fang_landing";

    /** Lengte-bereik per scène. */
    public static final Map<String, int[]> LENGTES = Map.ofEntries(
        Map.entry("aankomst", new int[]{10, 20}), Map.entry("school", new int[]{10, 20}),
        Map.entry("zwarte_zon", new int[]{60, 90}), Map.entry("gevangenis", new int[]{20, 30}),
        Map.entry("kamp", new int[]{20, 30}), Map.entry("kokend_rotsblok", new int[]{20, 30}),
        Map.entry("draken", new int[]{45, 60}), Map.entry("toneel", new int[]{45, 60}),
        Map.entry("tent", new int[]{45, 75}), Map.entry("top", new int[]{30, 45}),
        Map.entry("leeuwschildpad", new int[]{45, 90}), Map.entry("agni_kai", new int[]{45, 75}),
        Map.entry("omslag", new int[]{30, 45}), Map.entry("trek_weg", new int[]{30, 45}),
        Map.entry("kroning", new int[]{45, 90}), Map.entry("aftiteling", new int[]{60, 90}),
        Map.entry("knipoog_stitch", new int[]{5, 10}), Map.entry("knipoog_sjokkel_finish", new int[]{5, 10}),
        Map.entry("plan", new int[]{15, 30}), Map.entry("vijver", new int[]{12, 25}),
        Map.entry("rotsblok_plan", new int[]{20, 33}), Map.entry("zonnekrijgers", new int[]{20, 30}),
        Map.entry("lotus_tegel", new int[]{20, 30}), Map.entry("vloot_plan", new int[]{20, 30}), Map.entry("duel_begin", new int[]{20, 30}));

    /**
     * No instances; everything here is static.
     */
    private Scenes() {}

    /**
     * One step depends on order: TOP_ANKER is reassigned right before top() is built, because top
     * reads it as its anchor. No other scene reads another's result. Calling this a second time
     * builds every scene again, calls registreer on each new builder and overwrites the fields.
     */
    static void registreer() {
        AANKOMST = aankomst();
        SCHOOL = school();
        ZWARTE_ZON = zwarteZon();
        GEVANGENIS = gevangenis();
        KAMP = kamp();
        KOKEND_ROTSBLOK = kokendRotsblok();
        DRAKEN = draken();
        TONEEL = toneel();
        TENT = tent();
        // Finale.eerste picks the landing anchor for the spirit-world scene. A null result keeps
        // the "fang_landing" default, so top() always receives a non-null anchor name.
        String landing = Finale.eerste(Finale.LANDING);
        TOP_ANKER = landing == null ? "fang_landing" : landing;
        TOP = top();
        LEEUWSCHILDPAD = leeuwschildpad();
        AGNI_KAI = agniKai();
        OMSLAG = omslag();
        TREK_WEG = trekWeg();
        KRONING = kroning();
        AFTITELING = aftiteling();
        KNIPOOG_STITCH = knipoogStitch();
        KNIPOOG_SJOKKEL = knipoogSjokkel();
        PLAN = plan();
        VIJVER = vijver();
        ROTSBLOK_PLAN = rotsblokPlan();
        ZONNEKRIJGERS = zonnekrijgers();
        LOTUS_TEGEL = lotusTegel();
        VLOOT_PLAN = vlootPlan();
        DUEL_BEGIN = duelBegin();
    }


    // ────────────────────────────────────────────────────────── bouwsteen-helpers

    /** Positie van een plek in een structuur, of null als die plek ontbreekt. */
    private static BlockPos pos(String structuur, String id) {
        // A null Plek becomes a null position. r and the scene builders test for it to choose
        // their fallbacks.
        Plekken.Plek p = Plekken.plek(structuur, id);
        return p == null ? null : p.pos();
    }

    /** Positie van plek relatief aan een anker in de vuurnatie-hoofdstad, plus offset.
     *  Ontbreekt een van beide, dan alleen de offset vanaf het blokmidden. */
    static Vec3 r(String anker, String plek, double dx, double dy, double dz) {
        // Shortcut for the capital structure S. Most scenes use this form.
        return r(S, anker, plek, dx, dy, dz);
    }

    /** Idem, maar voor een willekeurige structuur (vb. geestenwereld). */
    static Vec3 r(String structuur, String anker, String plek, double dx, double dy, double dz) {
        // Both lookups go through pos, so either one can come back null.
        BlockPos a = pos(structuur, anker);
        BlockPos b = pos(structuur, plek);
        // If the anchor or the plek is missing, the offset is measured from the centre of block
        // (0,0,0) instead. For example, dx=2, dy=1, dz=-1 gives (2.5, 1, -0.5). The scene then
        // still plays, built around the anchor's own spot.
        if (a == null || b == null) return new Vec3(0.5 + dx, dy, 0.5 + dz);
        // Takes the difference of the two block positions and shifts x and z by 0.5 to the block
        // centre. y is not shifted, so it stays at the block's lower face. Example: anchor
        // (10,64,20) and plek (13,65,18) with no offset give (3.5, 1, -1.5).
        return new Vec3(b.getX() - a.getX() + 0.5 + dx, b.getY() - a.getY() + dy, b.getZ() - a.getZ() + 0.5 + dz);
    }

    /**
     * Short alias that keeps the many literal positions below readable.
     */
    private static Vec3 vec(double x, double y, double z) { return new Vec3(x, y, z); }

    private static Cutscene.Builder vuur(String naam, int duur) {
        // Common setup for the regular scenes: the prefixed id, the length passed to duur, the
        // "guhvatar_vuur" tag passed to bij, the chapter map and cameraOntwijkt. Every duur value,
        // divided by Minecraft's 20 ticks per second, lands inside the LENGTES range of the same
        // name. For example, 320 / 20 = 16 falls within 10..20 for aankomst.
        return Cutscene.maak(ID + naam).duur(duur).bij("guhvatar_vuur").kaart("einde2_h4_vuur").cameraOntwijkt();
    }

    private static Cutscene.Builder finale(String naam, int duur) {
        // Same chain as vuur except for the "guhvatar_finale" tag. It is used by vloot_plan, top,
        // leeuwschildpad, duel_begin, agni_kai, omslag, trek_weg, kroning and aftiteling.
        // knipoog_sjokkel sets the same tag by hand.
        return Cutscene.maak(ID + naam).duur(duur).bij("guhvatar_finale").kaart("einde2_h4_vuur").cameraOntwijkt();
    }

    // ────────────────────────────────────────────────────────── AANKOMST

    private static Cutscene aankomst() {
        // The anchor is used only for the smoke above "kraterpoort". Every actor stands on a
        // literal offset around the player's spot (0.5,0,0.5).
        String a = "aankomst_speler";
        Cutscene.Builder b = vuur("aankomst", 320).verbergEcht(14)
            .speler(vec(0.5, 0, 0.5), 180)
            .npc("aang", GuhNpcEntity.Kind.AANG_GUH, vec(-1.3, 0, -0.4), 180)
            .npc("sokka", GuhNpcEntity.Kind.SOKKA_GUH, vec(2.2, 0, 1.0), 160)
            .npc("katara", GuhNpcEntity.Kind.KATARA_GUH, vec(-2.4, 0, 1.6), 200)
            .npc("toph", GuhNpcEntity.Kind.TOPH_GUH, vec(1.0, 0, 2.6), 180)
            .acteur("appa", E2AppaFeature.APPA_GUH, vec(-5.0, 0, 4.5), 180)
            .acteur("momo", E2AppaFeature.MOMO_GUH, vec(-1.0, 0, -1.6), 180);

        // The 320 ticks sit between zwart(0,18) and zwart(300,320). Each cut to a speaker comes up
        // to two ticks before that speaker's line (86/88, 150/152, 209/210, 262/264). The ids used
        // in zeg, animatie and cameraKnipVolgt are the ids given to npc and acteur above, so
        // renaming one means renaming every use of it.
        b.zwart(0, 18)
         .camera(0, vec(7, 9, 12), vec(0.5, 1, -2))
         .camera(100, vec(4, 4, 7), vec(0.5, 1.2, 0))
         .zeg(22, "", "verteller", 60)
         .geluid(22, () -> SoundEvents.FIRECHARGE_USE, 0.4f, 0.6f)
         .deeltjes(30, ParticleTypes.CAMPFIRE_COSY_SMOKE, r(a, "kraterpoort", 0, 14, 0), 20, 6.0)
         .cameraKnipVolgt(86, vec(3.5, 1.6, -2.5), "sokka")
         .zeg(88, "sokka", "plan", 60).animatie("sokka", 88, "plan")
         .cameraKnipVolgt(150, vec(-4.5, 1.6, -0.5), "katara")
         .zeg(152, "katara", "moe", 55).animatie("katara", 152, "praat")
         .cameraKnipVolgt(209, vec(3, 1.4, 5.5), "toph")
         .zeg(210, "toph", "schoenen", 50).animatie("toph", 210, "stamp")
         .cameraKnip(262, vec(-1, 1.7, -4), vec(-1, 1, 0.5))
         .zeg(264, "aang", "welkom", 50).animatie("aang", 264, "lach")
         .animatie("momo", 270, "spring")
         .zwart(300, 320);
        // Every scene method ends this way; registreer assigns the returned Cutscene to the
        // matching field.
        return b.registreer();
    }

    // ────────────────────────────────────────────────────────── DE SCHOOL

    private static Cutscene school() {
        // The teacher and the five pupils stand on measured plekken relative to the player's
        // bench, while the player stands on the anchor itself at (0.5,0,0.5).
        String a = "schoolbank_speler";
        Cutscene.Builder b = vuur("school", 330).verbergEcht(15)
            .speler(vec(0.5, 0, 0.5), 90)
            .npc("juf", GuhNpcEntity.Kind.VUURNATIE_JUF, r(a, "juf", 0, 0, 0), -90)
            .npc("leerling_1", GuhNpcEntity.Kind.VUURNATIE_LEERLING, r(a, "leerling_1", 0, 0, 0), 90)
            .npc("leerling_2", GuhNpcEntity.Kind.VUURNATIE_LEERLING, r(a, "leerling_2", 0, 0, 0), 90)
            .npc("leerling_3", GuhNpcEntity.Kind.VUURNATIE_LEERLING, r(a, "leerling_3", 0, 0, 0), 90)
            .npc("leerling_4", GuhNpcEntity.Kind.VUURNATIE_LEERLING, r(a, "leerling_4", 0, 0, 0), 90)
            .npc("leerling_5", GuhNpcEntity.Kind.VUURNATIE_LEERLING, r(a, "leerling_5", 0, 0, 0), 90);
        // Same value as the teacher's spawn position. The first two cameras are offsets from it,
        // so they follow the measured classroom layout.
        Vec3 juf = r(a, "juf", 0, 0, 0);

        // At 240 the teacher turns to the player's spot 1 block up, and the camera cuts there at
        // 244. The player's "buk" at 250 and "sta" at 290 bracket her "oren" line at 246, and the
        // whispered line at 294 follows the player standing up again.
        b.zwart(0, 14)
         .camera(0, juf.add(1.5, 2.6, -3.5), vec(-3, 1, 0))
         .camera(90, juf.add(2, 2, -2), vec(-2, 1, 0))
         .zeg(16, "juf", "beste", 60).animatie("juf", 16, "tik")
         .zeg(80, "leerling_1", "mikai", 40).animatie("leerling_1", 80, "hand_op")
         .animatie("leerling_3", 82, "hand_op")
         .cameraKnipVolgt(124, juf.add(3, 1.6, 1.5), "juf")
         .zeg(126, "juf", "knabbels", 55)
         .zeg(185, "leerling_4", "opgegeten", 55).animatie("leerling_4", 185, "hand_op")
         .cameraKnip(244, vec(-1.5, 1.4, 2.5), vec(0.5, 1.2, 0.5))
         .zeg(246, "juf", "oren", 45)
         .kijk("juf", 240, vec(0.5, 1, 0.5))
         .animatie("speler", 250, "buk")
         .animatie("speler", 290, "sta")
         .zeg(294, "leerling_5", "fluister", 30);
        return b.registreer();
    }

    // ────────────────────────────────────────────────────────── DE ZWARTE ZON

    private static Cutscene zwarteZon() {
        String a = "rustpunt_2";
        // troon, vader and mikai are anchor-relative points. Each later part of the scene places
        // its cameras and walk targets as offsets from one of them.
        Vec3 troon = r(a, "troon", 0, 0, 0);
        Vec3 vader = r(a, "zuka_vader", 0, 0, 0);
        Vec3 mikai = r(a, "mikai_bunker", 0, 0, 0);

        // Azula spawns 40 blocks below the throne. The one-tick loop at 405 moves her to 0.5 in
        // front of it, on the same tick as the soul-fire burst and the blaze sound.
        Cutscene.Builder b = vuur("zwarte_zon", 1500).verbergEcht(10)
            .speler(vec(0.5, 0, 2.5), 180)
            .npc("aang", GuhNpcEntity.Kind.AANG_GUH, vec(-1, 0, 5), 180)
            .npc("sokka", GuhNpcEntity.Kind.SOKKA_GUH, vec(1.5, 0, 5.5), 180)
            .npc("katara", GuhNpcEntity.Kind.KATARA_GUH, vec(-2, 0, 7), 180)
            .npc("toph", GuhNpcEntity.Kind.TOPH_GUH, vec(2.5, 0, 7.5), 180)
            .npc("azula", GuhNpcEntity.Kind.AZULA_MIKA, troon.add(0, -40, 0), 0)
            .npc("zuka", GuhNpcEntity.Kind.ZUKA_PRINS, vader.add(0, 0, -1.5), 0)
            .npc("mikai", GuhNpcEntity.Kind.VUURHEER_MIKAI, mikai, 180);

        // The 1500 ticks run in parts: sky and eclipse 0–160, the group's walk 160–295, the throne
        // room from 290, Azula 405–555, the father scene 555–1160, the regroup at 1160 and the
        // last shot at 1300. The five walkers start 5 ticks apart. One-tick loops reposition
        // actors just before cuts: at 288 Aang and Sokka are placed 13 in front of the throne and
        // then walk to 9 over 300–360, and at 1158 all five are put back near their start.
        b.zwart(0, 20)
         .camera(0, vec(-12, 26, 18), vec(0, 8, -60))
         .camera(150, vec(-6, 18, 10), vec(0, 10, -50))
         .zeg(22, "", "zon", 70)
         .deeltjes(40, ParticleTypes.LARGE_SMOKE, vec(0, 40, -50), 80, 25)
         .deeltjes(90, ParticleTypes.LARGE_SMOKE, vec(0, 42, -40), 80, 25)
         .zeg(96, "", "acht_minuten", 60)
         .schud(96, 0.3f, 30)

         .cameraKnipVolgt(160, vec(3, 2, -4), "sokka")
         .loop("aang", 160, 280, vec(-1, 0, -6))
         .loop("sokka", 165, 285, vec(1.5, 0, -5.5))
         .loop("katara", 170, 290, vec(-2, 0, -4))
         .loop("toph", 175, 295, vec(2.5, 0, -3.5))
         .loop("speler", 165, 285, vec(0.5, 0, -4.5))
         .zeg(162, "sokka", "plan", 65).animatie("sokka", 162, "plan")
         .zeg(230, "aang", "nu", 50)

         .cameraKnip(290, troon.add(0, 3.5, 15), troon.add(0, 1.5, 0))
         .loop("aang", 288, 289, troon.add(-1.2, -3, 13))
         .loop("sokka", 288, 289, troon.add(1.2, -3, 13))
         .loop("aang", 300, 360, troon.add(-1, -3, 9))
         .loop("sokka", 300, 360, troon.add(1, -3, 9))
         .zeg(292, "", "leeg", 60)
         .zeg(356, "aang", "waar", 45)

         .loop("azula", 405, 406, troon.add(0, 0, 0.5))
         .deeltjes(405, ParticleTypes.SOUL_FIRE_FLAME, troon.add(0, 1, 0.5), 40, 0.6)
         .geluid(405, () -> SoundEvents.BLAZE_SHOOT, 1, 0.6f)
         .cameraKnipVolgt(406, troon.add(2.5, 1.8, 4), "azula")
         .zeg(410, "azula", "wist", 70).animatie("azula", 410, "grijns")
         .cameraKnipVolgt(484, troon.add(-2.5, -1.4, 11), "sokka")
         .zeg(486, "sokka", "val", 60).animatie("sokka", 486, "praat")

         .cameraKnip(555, vader.add(-3, 1.8, -2.5), vader.add(0, 1.2, 2.5))
         .zeg(558, "zuka", "luister", 70).animatie("zuka", 558, "praat")
         .cameraKnipVolgt(632, vader.add(1.5, 1.6, 1.5), "mikai")
         .zeg(634, "mikai", "durft", 60).animatie("mikai", 634, "praat")
         .cameraKnipVolgt(698, mikai.add(-1.5, 1.8, -2.5), "zuka")
         .zeg(700, "zuka", "weggestuurd", 80)
         .zeg(782, "zuka", "bang", 80).animatie("zuka", 782, "mijn_eer")
         .cameraKnip(866, vader.add(-3.5, 1.5, 1), vader.add(0, 1.4, 2))
         .zeg(868, "mikai", "les", 55).animatie("mikai", 868, "vuurstoot")
         .deeltjes(925, ParticleTypes.ELECTRIC_SPARK, mikai.add(0, 1.6, -1.5), 60, 0.4)
         .deeltjes(928, ParticleTypes.ELECTRIC_SPARK, vader.add(0, 1.4, 0), 60, 0.4)
         .deeltjes(935, ParticleTypes.ELECTRIC_SPARK, vader.add(0, 4, 0), 50, 0.6)
         .geluid(926, () -> SoundEvents.LIGHTNING_BOLT_THUNDER, 0.5f, 1.4f)
         .schud(926, 1.2f, 20)
         .animatie("zuka", 928, "vuur")
         .zeg(934, "", "bliksem", 80)
         .cameraKnipVolgt(1016, vader.add(-1.5, 1.6, -2.5), "zuka")
         .zeg(1018, "zuka", "dag", 70).animatie("zuka", 1018, "buig")
         .loop("zuka", 1090, 1160, vader.add(-3, 0, -5))
         .zeg(1092, "", "weg", 60)

         .cameraKnip(1160, vec(2.5, 1.8, -7), vec(0.5, 1, -3))
         .loop("aang", 1158, 1159, vec(-1, 0, -4))
         .loop("sokka", 1158, 1159, vec(1.5, 0, -4))
         .loop("katara", 1158, 1159, vec(-2, 0, -3))
         .loop("toph", 1158, 1159, vec(2.5, 0, -3))
         .loop("speler", 1158, 1159, vec(0.5, 0, -2.5))
         .zeg(1162, "katara", "terug", 70).animatie("katara", 1162, "armen")
         .zeg(1236, "sokka", "plan_b", 60).animatie("sokka", 1236, "honger")
         .cameraKnip(1300, vec(-6, 14, 6), vader.add(0, 10, 0))
         .zeg(1302, "", "oom", 80)
         .zwart(1460, 1500);
        return b.registreer();
    }

    // ────────────────────────────────────────────────────────── DE GEVANGENIS

    private static Cutscene gevangenis() {
        // No speler call here, so only Miroh and Zuka are placed. Miroh at z 1.2 faces 180 and
        // Zuka at z -3.6 faces 0; in Minecraft's yaw convention these face each other along z, 4.8
        // blocks apart.
        Cutscene.Builder b = vuur("gevangenis", 500).verbergEcht(8)
            .npc("miroh", GuhNpcEntity.Kind.OOM_MIROH_GEVANGENE, vec(0.5, 0, 1.2), 180)
            .npc("zuka", GuhNpcEntity.Kind.ZUKA_PRINS, vec(0.5, 0, -3.6), 0);
        // Zuka walks off to (-2.5,0,-8) between 355 and 400. The camera then cuts to Miroh, whose
        // buk/sta pairs at 366/384 and 400/416 finish before the chain-break sound at 420 and his
        // line at 440, all before the closing zwart at 485.
        b.zwart(0, 14)
         .camera(0, vec(2.8, 1.7, -5.5), vec(0.5, 1.2, -1))
         .zeg(18, "zuka", "nee_gezegd", 70).animatie("zuka", 18, "praat")
         .kijk("miroh", 90, vec(0.5, 1, 4))
         .zeg(94, "", "draait", 60)
         .cameraKnipVolgt(158, vec(-1.5, 1.5, -5), "zuka")
         .zeg(160, "zuka", "goedmaken", 80).animatie("zuka", 160, "zucht")
         .zeg(244, "", "stilte", 50)
         .geluid(250, () -> SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 1, 1.0f)
         .geluid(280, () -> SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 1, 0.9f)
         .zeg(298, "zuka", "ga", 55)
         .loop("zuka", 355, 400, vec(-2.5, 0, -8))
         .cameraKnip(362, vec(-1.2, 1.4, 3.6), vec(0.5, 0.6, 1.2))
         .zeg(366, "", "opdrukjes", 70)
         .animatie("miroh", 366, "buk").animatie("miroh", 384, "sta")
         .animatie("miroh", 400, "buk").animatie("miroh", 416, "sta")
         .geluid(420, () -> SoundEvents.CHAIN_BREAK, 0.8f, 0.7f)
         .zeg(440, "miroh", "sterk", 55)
         .zwart(485, 500);
        return b.registreer();
    }

    // ────────────────────────────────────────────────────────── AVOND IN HET KAMP

    private static Cutscene kamp() {
        // Shares its layout with rotsblokPlan: the same anchor, the same fire point and the same
        // team_* plekken.
        String a = "appa_kamp";
        // The fire point is offset (-0.5, 0, -2.5) from team_zuka. Every camera in this scene is
        // an offset from it.
        Vec3 vuur = r(a, "team_zuka", -0.5, 0, -2.5);
        // Zuka spawns 12 blocks along x from his team spot, and the loop at 70–140 walks him in to
        // 3 blocks from it while the others already sit on their team_* spots. Appa stands on the
        // anchor itself.
        Cutscene.Builder b = vuur("kamp", 590).verbergEcht(16)
            .speler(r(a, "team_zuka", -2, 0, 1), 200)
            .npc("aang", GuhNpcEntity.Kind.AANG_GUH, r(a, "team_aang", 0, 0, 0), 0)
            .npc("katara", GuhNpcEntity.Kind.KATARA_GUH, r(a, "team_katara", 0, 0, 0), 60)
            .npc("sokka", GuhNpcEntity.Kind.SOKKA_GUH, r(a, "team_sokka", 0, 0, 0), 90)
            .npc("toph", GuhNpcEntity.Kind.TOPH_GUH, r(a, "team_toph", 0, 0, 0), -60)
            .npc("zuka", GuhNpcEntity.Kind.ZUKA_PRINS, r(a, "team_zuka", 12, 0, 0), 90)
            .acteur("appa", E2AppaFeature.APPA_GUH, vec(0.5, 0, 0.5), 90)
            .acteur("momo", E2AppaFeature.MOMO_GUH, r(a, "team_momo", 0, 0, 0), 0);

        // After the two opening cameras, each cut follows one speaker two ticks ahead of that
        // speaker's line (82/84, 156/158, 220/222, 294/296, 362/364, 496/498). The last cut at 555
        // returns to the opening framing, vuur.add(-6,5,7).
        b.zwart(0, 18)
         .camera(0, vuur.add(-6, 5, 7), vuur)
         .camera(80, vuur.add(-4, 3, 5), vuur)
         .deeltjes(10, ParticleTypes.CAMPFIRE_COSY_SMOKE, vuur, 6, 0.3)
         .deeltjes(10, ParticleTypes.FLAME, vuur, 12, 0.3)
         .zeg(20, "", "avond", 60)
         .loop("zuka", 70, 140, r(a, "team_zuka", 3, 0, 0))
         .cameraKnipVolgt(82, vuur.add(-1.5, 1.6, 3.5), "zuka")
         .zeg(84, "zuka", "hoi", 70).animatie("zuka", 84, "praat")
         .cameraKnipVolgt(156, vuur.add(2.5, 1.6, -1.5), "katara")
         .zeg(158, "katara", "eruit", 60).animatie("katara", 158, "waterzweep")
         .cameraKnipVolgt(220, vuur.add(-2.5, 1.6, -1), "sokka")
         .zeg(222, "sokka", "eer", 70).animatie("sokka", 222, "praat")
         .cameraKnipVolgt(294, vuur.add(-1, 1.6, 3), "zuka")
         .zeg(296, "zuka", "leraar", 65).animatie("zuka", 296, "vuur")
         .cameraKnipVolgt(362, vuur.add(1, 1.4, 3), "toph")
         .zeg(364, "toph", "voeten", 85).animatie("toph", 364, "wijs")
         .zeg(450, "zuka", "sorry", 45).animatie("zuka", 450, "zucht")
         .cameraKnipVolgt(496, vuur.add(-2, 1.6, -2), "aang")
         .zeg(498, "aang", "tweede", 55).animatie("aang", 498, "lach")
         .cameraKnip(555, vuur.add(-6, 5, 7), vuur)
         .zeg(556, "", "eten", 30);
        return b.registreer();
    }

    // ────────────────────────────────────────────────────────── KOKEND ROTSBLOK

    private static Cutscene kokendRotsblok() {
        // Uses two measured ends of the gondola. The scene starts at the lower one, and everyone
        // is later moved to offsets from gondel_boven.
        String a = "gondel_onder";
        Vec3 boven = r(a, "gondel_boven", 0, 0, 0);
        // Azula spawns 3 blocks along x from her measured gondola spot.
        Cutscene.Builder b = vuur("kokend_rotsblok", 560).verbergEcht(10)
            .speler(vec(0.5, 0, 0.5), 90)
            .npc("sokka", GuhNpcEntity.Kind.SOKKA_GUH, vec(0.5, 0, 1.6), 90)
            .npc("suki", GuhNpcEntity.Kind.SUKI_GUH, vec(0.5, 0, -0.6), 90)
            .npc("zuka", GuhNpcEntity.Kind.ZUKA_PRINS, vec(-0.6, 0, 0.6), 90)
            .npc("directeur", GuhNpcEntity.Kind.GEVANGENIS_DIRECTEUR_MIKA, vec(6.5, 0, -2), 90)
            .npc("ty_lee", GuhNpcEntity.Kind.TY_LEE_MIKA, r(a, "ty_lee", 0, 0, 0), 90)
            .npc("azula", GuhNpcEntity.Kind.AZULA_MIKA, r(a, "azula_gondel", 3, 0, 0), 90);

        // The move happens inside zwart(366,392). At 380, one-tick loops place the heroes at boven
        // minus 2 to 3.2 on x, and move Azula, Ty Lee and the warden to 14 along x and 30 up. The
        // camera then cuts at 392, looking 4 past boven along x. Suki's kijk at 488 targets the
        // spot Zuka was moved to, 1 block up, two ticks before her line at 490.
        b.zwart(0, 14)
         .camera(0, vec(-4.5, 2.5, 4), vec(1, 1, 0.5))
         .zeg(16, "sokka", "suki", 70).animatie("sokka", 16, "plan")
         .zeg(88, "suki", "rennen", 45).animatie("suki", 88, "waaier")
         .cameraKnipVolgt(134, vec(3.5, 2, 2.5), "directeur")
         .zeg(136, "directeur", "kabel", 55).animatie("directeur", 136, "tier")
         .cameraKnipVolgt(192, vec(2.5, 1.8, 3.5), "ty_lee")
         .zeg(194, "ty_lee", "mee", 55).animatie("ty_lee", 194, "radslag")
         .cameraKnipVolgt(250, vec(-1, 3.5, 3.5), "azula")
         .zeg(252, "azula", "broertje", 60).animatie("azula", 252, "grijns")
         .cameraKnipVolgt(314, vec(-2, 1.6, -2.5), "zuka")
         .zeg(316, "zuka", "eenzaam", 50)
         .zwart(366, 392)
         .loop("speler", 380, 381, boven.add(-2, 0, 0))
         .loop("sokka", 380, 381, boven.add(-2, 0, 1.2))
         .loop("suki", 380, 381, boven.add(-2, 0, -1.2))
         .loop("zuka", 380, 381, boven.add(-3.2, 0, 0.2))
         .loop("azula", 380, 381, boven.add(14, 30, 0))
         .loop("ty_lee", 380, 381, boven.add(14, 30, 2))
         .loop("directeur", 380, 381, boven.add(14, 30, -2))
         .cameraKnip(392, boven.add(-6, 3, 4), boven.add(4, 0, 0))
         .geluid(400, () -> SoundEvents.CHAIN_BREAK, 1, 0.5f)
         .geluid(420, () -> SoundEvents.GENERIC_SPLASH, 1.2f, 0.6f)
         .deeltjes(420, ParticleTypes.CLOUD, boven.add(12, -8, 0), 40, 3)
         .zeg(396, "", "kabel_zakt", 90)
         .zeg(490, "suki", "dank", 55)
         .kijk("suki", 488, boven.add(-3.2, 1, 0.2)).animatie("suki", 490, "groet");
        return b.registreer();
    }

    // ────────────────────────────────────────────────────────── DE DRAKENDANS

    private static Cutscene draken() {
        // Built around the upper stairs. The two dragons stand on measured plekken, while the
        // terrace centre and the spot where the dance ends are computed from the two dance routes.
        String a = "trap_boven";
        Vec3 rood = r(a, "draak_rood", 0, 0, 0);
        Vec3 blauw = r(a, "draak_blauw", 0, 0, 0);
        Vec3 midden = r(a, "drakendans", 0, 0, 0);   // terugval als de dansroutes ontbreken

        // het terras is het gemiddelde van alle punten van beide dansroutes
        BlockPos ap = pos(S, a);
        // Points from both routes go into one list. A route with more points therefore pulls the
        // average toward itself: routes of 3 points and 1 point are weighted 3:1.
        java.util.List<BlockPos> stappen = new java.util.ArrayList<>();
        for (String route : new String[]{"drakendans_speler", "drakendans_zuka"}) {
            Plekken.Plek p = Plekken.plek(S, route);
            if (p != null) stappen.addAll(p.punten());
        }
        Vec3 laatste = midden;
        // Both the averaged midden and laatsteStap need the anchor and at least one route point.
        // Otherwise midden keeps the drakendans plek and laatste equals it. A non-empty list means
        // at least one route has points, so laatsteStap then never falls back.
        if (ap != null && !stappen.isEmpty()) {
            double x = 0, y = 0, z = 0;
            for (BlockPos q : stappen) { x += q.getX(); y += q.getY(); z += q.getZ(); }
            int n = stappen.size();
            // Average of the points minus the anchor, with +0.5 on x and z as in r. Example:
            // points (10,70,20) and (14,70,24) with anchor (12,68,30) average to (12,70,22),
            // giving (0.5, 2, -7.5).
            midden = new Vec3(x / n - ap.getX() + 0.5, y / n - ap.getY(), z / n - ap.getZ() + 0.5);
            laatste = laatsteStap(ap);
        }

        // The player and Zuka stand 0.8 to either side of laatste on x, and the Zonnekrijger
        // stands 6 further along z from midden. The two DRAAKGUH actors get an int "Soort" on the
        // tag passed to the callback: 0 for rood, 1 for blauw.
        Cutscene.Builder b = vuur("draken", 1000).verbergEcht(26)
            .speler(laatste.add(-0.8, 0, 0), 0)
            .npc("zuka", GuhNpcEntity.Kind.ZUKA_PRINS, laatste.add(0.8, 0, 0), 0)
            .npc("zonnekrijger", GuhNpcEntity.Kind.ZONNEKRIJGER_GUH, midden.add(0, 0, 6), 180)
            .acteur("rood", E2CastSchurkFeature.DRAAKGUH, rood, -90, t -> t.putInt("Soort", 0))
            .acteur("blauw", E2CastSchurkFeature.DRAAKGUH, blauw, 90, t -> t.putInt("Soort", 1));

        // The dragons rise over 170–255. They then fly three 70-tick legs (260–330, 330–400,
        // 400–470) around midden at heights 6–8, always on opposite sides and two ticks apart.
        // Their fire at 310 and 316 is answered by bursts centred on laatste, where the dancers
        // stand. From 645 to 760 both fly back to their starting plekken.
        b.zwart(0, 15)
         .camera(0, midden.add(0, 11, 12), midden.add(0, 1, 0))
         .camera(160, midden.add(0, 7, 9), midden)
         .zeg(18, "", "laatste_stap", 70)
         .zeg(92, "zonnekrijger", "oordeel", 70).animatie("zonnekrijger", 92, "zonnegroet")
         .geluid(168, () -> SoundEvents.ENDER_DRAGON_GROWL, 0.35f, 1.4f)
         .schud(168, 0.6f, 30)
         .loop("rood", 170, 250, midden.add(-7, 6, -2))
         .loop("blauw", 175, 255, midden.add(7, 6, 2))
         .animatie("rood", 170, "vlieg_rond").animatie("blauw", 175, "vlieg_rond")
         .cameraKnipVolgt(172, laatste.add(2.5, 1.5, 3.5), "zuka")
         .zeg(176, "zuka", "menu", 60).kijk("zuka", 176, midden.add(0, 6, 0))
         .cameraKnip(240, midden.add(0, 2, 11), midden.add(0, 6, 0))
         .zeg(242, "", "cirkel", 60)
         .loop("rood", 260, 330, midden.add(0, 7, -8))
         .loop("blauw", 262, 332, midden.add(0, 8, 8))
         .loop("rood", 330, 400, midden.add(8, 6, 0))
         .loop("blauw", 332, 402, midden.add(-8, 7, 0))
         .loop("rood", 400, 470, midden.add(0, 6, 8))
         .loop("blauw", 402, 472, midden.add(0, 7, -8))
         .animatie("rood", 310, "vuur").animatie("blauw", 316, "vuur")
         .deeltjes(312, ParticleTypes.FLAME, laatste.add(0, 1.5, 0), 120, 1.6)
         .deeltjes(318, ParticleTypes.SOUL_FIRE_FLAME, laatste.add(0, 1.5, 0), 120, 1.6)
         .deeltjes(330, ParticleTypes.FIREWORK, laatste.add(0, 2.5, 0), 80, 1.8)
         .deeltjes(345, ParticleTypes.HAPPY_VILLAGER, laatste.add(0, 2, 0), 40, 1.6)
         .deeltjes(360, ParticleTypes.END_ROD, laatste.add(0, 2, 0), 60, 1.8)
         .deeltjes(375, ParticleTypes.CHERRY_LEAVES, laatste.add(0, 3, 0), 60, 2)
         .geluid(312, () -> SoundEvents.FIRECHARGE_USE, 1, 0.6f)
         .geluid(318, () -> SoundEvents.FIRECHARGE_USE, 1, 0.9f)
         .cameraKnip(380, laatste.add(0, 1.6, 4.5), laatste.add(0, 1.4, 0))
         .zeg(382, "", "regenboog", 90)
         .zeg(476, "zuka", "leven", 80).animatie("zuka", 476, "vuur")
         .zeg(560, "", "jij", 80)
         .loop("rood", 645, 760, rood).loop("blauw", 645, 760, blauw)
         .cameraKnipVolgt(646, laatste.add(-2.5, 1.6, 4), "zonnekrijger")
         .loop("zonnekrijger", 640, 690, laatste.add(0, 0, 3))
         .zeg(650, "zonnekrijger", "gezien", 80)
         .cameraKnipVolgt(734, laatste.add(3, 1.6, 2.5), "zuka").kijk("zuka", 734, laatste.add(-0.8, 1, 0))
         .zeg(736, "zuka", "dank", 80)
         .cameraKnip(820, midden.add(0, 12, 14), midden.add(0, 0, 0))
         .zeg(822, "", "vuur_van_jou", 70)
         .zwart(965, 1000);
        return b.registreer();
    }

    /** Gemiddelde van de eindpunten van beide dansroutes, relatief aan het anker. */
    private static Vec3 laatsteStap(BlockPos ap) {
        // Only the final point of each route counts, one per route and weighted equally, unlike
        // the full averaging used for midden. With no usable route, the end is the anchor's block
        // centre (0.5,0,0.5).
        double x = 0, y = 0, z = 0;
        int n = 0;
        for (String route : new String[]{"drakendans_speler", "drakendans_zuka"}) {
            Plekken.Plek p = Plekken.plek(S, route);
            // A route that is missing or has no points is skipped, so n counts only the routes
            // actually used.
            if (p == null || p.punten().isEmpty()) continue;
            BlockPos l = p.punten().get(p.punten().size() - 1);
            x += l.getX(); y += l.getY(); z += l.getZ(); n++;
        }
        // Example: end points (12,70,22) and (14,70,22) with anchor (12,68,30) average to
        // (13,70,22), giving (1.5, 2, -7.5).
        return n == 0 ? vec(0.5, 0, 0.5) : new Vec3(x / n - ap.getX() + 0.5, y / n - ap.getY(), z / n - ap.getZ() + 0.5);
    }

    /** Punt op afstand voor wie, in de richting van naar, met zijwaartse en hoogte-offset. */
    private static Vec3 voor(Vec3 wie, Vec3 naar, double afstand, double opzij, double hoog) {
        // Only the horizontal direction counts; the y values of wie and naar are ignored.
        Vec3 d = new Vec3(naar.x - wie.x, 0, naar.z - wie.z);
        // When naar lies on or straight above wie, +z is used instead of a direction of near-zero
        // length.
        d = d.lengthSqr() < 1e-6 ? vec(0, 0, 1) : d.normalize();
        // Example: wie (0,0,0), naar (0,0,4), afstand 2, opzij 0.8, hoog 1.6. d is (0,0,1), the
        // point 2 ahead is (0,0,2), and adding (-1·0.8, 1.6, 0·0.8) gives (-0.8, 1.6, 2). A
        // negative opzij puts the point on the other side; the scenes alternate this sign between
        // speakers.
        return wie.add(d.scale(afstand)).add(-d.z * opzij, hoog, d.x * opzij);   // (−z, x) staat loodrecht op d
    }

    /** Midden van het terras (gemiddelde van alle dansroute-punten), anders een vaste terugval. */
    private static Vec3 terrasMidden(String anker) {
        // Uses the same weighting as the averaging in draken: every point of both routes counts
        // once.
        BlockPos ap = pos(S, anker);
        double x = 0, y = 0, z = 0;
        int n = 0;
        for (String route : new String[]{"drakendans_speler", "drakendans_zuka"}) {
            Plekken.Plek p = Plekken.plek(S, route);
            if (p != null) {
                for (BlockPos q : p.punten()) { x += q.getX(); y += q.getY(); z += q.getZ(); n++; }
            }
        }
        // Unlike in draken, the fallback is a fixed spot 7 blocks toward -z of the anchor's
        // centre, and the drakendans plek is not consulted.
        return ap != null && n != 0 ? new Vec3(x / n - ap.getX() + 0.5, y / n - ap.getY(), z / n - ap.getZ() + 0.5)
            : vec(0.5, 0, -6.5);
    }

    // ────────────────────────────────────────────────────────── HET PLAN

    private static Cutscene plan() {
        // The group stands around m. Each NPC's yaw comes from Cutscene.yawVan applied to the
        // vector from that NPC to m, so changing a position also changes the yaw derived for it.
        Vec3 m = vec(0.5, 0, 0.5);
        Vec3 aang = vec(-1, 0, -1.3), sokka = vec(2.4, 0, -0.4), katara = vec(-1.6, 0, 1.8), toph = vec(1.9, 0, 2.3);
        // Only the player's yaw comes from a fixed direction, (0.2,0,1).
        Cutscene.Builder b = vuur("plan", 580).verbergEcht(14)
            .speler(m, Cutscene.yawVan(vec(0.2, 0, 1)))
            .npc("aang", GuhNpcEntity.Kind.AANG_GUH, aang, Cutscene.yawVan(m.subtract(aang)))
            .npc("sokka", GuhNpcEntity.Kind.SOKKA_GUH, sokka, Cutscene.yawVan(m.subtract(sokka)))
            .npc("katara", GuhNpcEntity.Kind.KATARA_GUH, katara, Cutscene.yawVan(m.subtract(katara)))
            .npc("toph", GuhNpcEntity.Kind.TOPH_GUH, toph, Cutscene.yawVan(m.subtract(toph)))
            .acteur("appa", E2AppaFeature.APPA_GUH, vec(-5, 0, 4.5), 180)
            .acteur("momo", E2AppaFeature.MOMO_GUH, vec(0.4, 0, 1.6), 0);
        // Close-ups come from voor: each camera stands 2–2.2 blocks from the speaker toward m, 0.8
        // to one side and 1.4–1.6 up, with the side flipped for Toph and Aang. The cut at 390 aims
        // 6 above the kraterpoort plek, measured from the aankomst anchor, the same plek whose
        // smoke appears in aankomst. The player's buk at 4 and sta at 500 span the talk.
        b.zwart(0, 14)
         .camera(0, vec(5.5, 4, 6.5), vec(0.5, 0.8, 0.5))
         .camera(110, vec(4, 2.6, 5), vec(0.5, 1, 0.5))
         .animatie("speler", 4, "buk").animatie("momo", 30, "spring")
         .zeg(16, "", "kring", 60)
         .cameraKnipVolgt(80, voor(katara, m, 2.2, 0.8, 1.6), "katara")
         .zeg(82, "katara", "geheim", 80).animatie("katara", 82, "praat")
         .cameraKnipVolgt(166, voor(sokka, m, 2, 0.8, 1.6), "sokka")
         .zeg(168, "sokka", "komeet", 75).animatie("sokka", 168, "plan")
         .deeltjes(200, ParticleTypes.FLAME, vec(10, 30, -40), 40, 8)
         .zeg(246, "sokka", "zwarte_zon", 75)
         .cameraKnipVolgt(325, voor(toph, m, 2, -0.8, 1.4), "toph")
         .zeg(327, "toph", "tot_dan", 60).animatie("toph", 327, "stamp")
         .cameraKnip(390, vec(0.5, 2.6, 4), r("aankomst_speler", "kraterpoort", 0, 6, 0))
         .zeg(392, "sokka", "school", 80).animatie("sokka", 392, "praat")
         .cameraKnipVolgt(476, voor(aang, m, 2, -0.8, 1.5), "aang")
         .zeg(478, "aang", "kuzon", 80).animatie("aang", 478, "lach")
         .animatie("speler", 500, "sta")
         .zwart(565, 580);
        return b.registreer();
    }

    // ────────────────────────────────────────────────────────── DE VIJVER

    private static Cutscene vijver() {
        // Every position is a literal offset. The basket on the player's block centre and the pond
        // 6 blocks toward -z are the two focus points.
        Vec3 mand = vec(0.5, 0, 0.5), vijver = vec(0.5, 0, -5.5);
        Vec3 jij = vec(0.5, 0, 1.6);
        Vec3 aang = vec(-1.6, 0, 1.4), katara = vec(2.6, 0, 1.2), sokka = vec(-3.2, 0, 0.8), toph = vec(3.8, 0, 1.6);
        // Aang, Katara and Sokka get their yaw from the vector toward the pond. The player faces
        // 180, toward the pond side.
        Cutscene.Builder b = vuur("vijver", 370).verbergEcht(2.5)
            .speler(jij, 180)
            .npc("aang", GuhNpcEntity.Kind.AANG_GUH, aang, Cutscene.yawVan(vijver.subtract(aang)))
            .npc("katara", GuhNpcEntity.Kind.KATARA_GUH, katara, Cutscene.yawVan(vijver.subtract(katara)))
            .npc("sokka", GuhNpcEntity.Kind.SOKKA_GUH, sokka, Cutscene.yawVan(vijver.subtract(sokka)))
            .npc("toph", GuhNpcEntity.Kind.TOPH_GUH, toph, Cutscene.yawVan(mand.subtract(toph)));   // Toph kijkt naar de mand
        // Close-ups for Aang, Katara and Sokka come from voor toward the pond, with the side sign
        // alternating. From 292 the shot and the player's kijk turn to the basket, 0.6 up, and the
        // two small bursts at 294 and 330 sit 1.2 above it.
        b.zwart(0, 12)
         .camera(0, vec(5, 4.5, 6), vijver.add(0, 0.5, 0))
         .camera(80, vec(3.5, 3, 4.5), vijver.add(0, 0.5, 2))
         .deeltjes(10, ParticleTypes.SPLASH, vijver.add(0, 1, 0), 20, 2)
         .zeg(14, "", "verstopt", 65)
         .cameraKnipVolgt(80, voor(aang, vijver, 2.2, 0.6, 1.5), "aang")
         .zeg(82, "aang", "eendjes", 70).animatie("aang", 82, "lach")
         .cameraKnipVolgt(154, voor(katara, vijver, 2.2, -0.6, 1.5), "katara")
         .zeg(156, "katara", "morgen", 65).animatie("katara", 156, "praat")
         .cameraKnipVolgt(223, voor(sokka, vijver, 2.2, 0.6, 1.6), "sokka")
         .zeg(225, "sokka", "strand", 65).animatie("sokka", 225, "plan")
         .cameraKnip(292, vec(2.2, 1.7, 2.6), mand.add(0, 0.6, 0))
         .deeltjes(294, ParticleTypes.HAPPY_VILLAGER, mand.add(0, 1.2, 0), 12, 0.4)
         .deeltjes(330, ParticleTypes.HAPPY_VILLAGER, mand.add(0, 1.2, 0), 12, 0.4)
         .zeg(296, "toph", "mand", 60).animatie("toph", 296, "wijs")
         .kijk("speler", 292, mand.add(0, 0.6, 0));
        return b.registreer();
    }

    // ────────────────────────────────────────────────────────── HET ROTSBLOK-PLAN

    private static Cutscene rotsblokPlan() {
        // Same camp layout as kamp(): the anchor, fire point and team_* plekken all match. Moving
        // the camp in only one of the two scenes makes them disagree.
        String a = "appa_kamp";
        Vec3 vuur = r(a, "team_zuka", -0.5, 0, -2.5);
        // The prison square is only used as a camera target, 3 up, for the gondola shot at 390.
        Vec3 plein = r(a, "gevangenis_plein", 0, 0, 0);
        // Here Zuka already sits on his team_zuka spot facing 180. In kamp he walks in from 12
        // blocks away instead.
        Cutscene.Builder b = vuur("rotsblok_plan", 650).verbergEcht(16)
            .speler(r(a, "team_zuka", -2, 0, 1), 200)
            .npc("aang", GuhNpcEntity.Kind.AANG_GUH, r(a, "team_aang", 0, 0, 0), 0)
            .npc("katara", GuhNpcEntity.Kind.KATARA_GUH, r(a, "team_katara", 0, 0, 0), 60)
            .npc("sokka", GuhNpcEntity.Kind.SOKKA_GUH, r(a, "team_sokka", 0, 0, 0), 90)
            .npc("toph", GuhNpcEntity.Kind.TOPH_GUH, r(a, "team_toph", 0, 0, 0), -60)
            .npc("zuka", GuhNpcEntity.Kind.ZUKA_PRINS, r(a, "team_zuka", 0, 0, 0), 180)
            .acteur("appa", E2AppaFeature.APPA_GUH, vec(0.5, 0, 0.5), 90)
            .acteur("momo", E2AppaFeature.MOMO_GUH, r(a, "team_momo", 0, 0, 0), 0);

        // Every close-up recomputes the speaker's plek with r and frames it with voor toward the
        // fire, with the side sign alternating. The cut at 390 leaves the camp for a shot 7 above
        // and 5 along z from gondel_boven, and the cloud at 392 sits 6 below gondel_onder, shifted
        // 6 on x. Both plekken are resolved relative to appa_kamp.
        b.zwart(0, 14)
         .camera(0, vuur.add(-5, 4, 6), vuur)
         .camera(70, vuur.add(-3.5, 2.5, 4.5), vuur)
         .deeltjes(8, ParticleTypes.CAMPFIRE_COSY_SMOKE, vuur, 6, 0.3)
         .deeltjes(8, ParticleTypes.FLAME, vuur, 10, 0.3)
         .zeg(16, "", "stil", 60)
         .cameraKnipVolgt(80, voor(r(a, "team_sokka", 0, 0, 0), vuur, 2.2, 0.7, 1.6), "sokka")
         .zeg(82, "sokka", "suki", 85).animatie("sokka", 82, "praat")
         .cameraKnipVolgt(170, voor(r(a, "team_katara", 0, 0, 0), vuur, 2.2, -0.7, 1.6), "katara")
         .zeg(172, "katara", "wie", 65).animatie("katara", 172, "praat")
         .cameraKnipVolgt(240, voor(r(a, "team_toph", 0, 0, 0), vuur, 2.2, 0.7, 1.4), "toph")
         .zeg(242, "toph", "hart", 55).animatie("toph", 242, "lach")
         .cameraKnipVolgt(300, voor(r(a, "team_zuka", 0, 0, 0), vuur, 2, 0.8, 1.6), "zuka")
         .zeg(302, "zuka", "rotsblok", 85).animatie("zuka", 302, "praat")
         .cameraKnip(390, r(a, "gondel_boven", -3, 7, 5), plein.add(0, 3, 0))
         .deeltjes(392, ParticleTypes.CLOUD, r(a, "gondel_onder", 6, -6, 0), 30, 4)
         .zeg(392, "zuka", "gondel", 80)
         .cameraKnipVolgt(476, voor(r(a, "team_sokka", 0, 0, 0), vuur, 2.2, -0.7, 1.6), "sokka")
         .zeg(478, "sokka", "plan", 85).animatie("sokka", 478, "plan")
         .cameraKnipVolgt(566, voor(r(a, "team_aang", 0, 0, 0), vuur, 2.2, 0.7, 1.6), "aang")
         .zeg(568, "aang", "mee", 60).animatie("aang", 568, "lach")
         .zwart(635, 650);
        return b.registreer();
    }

    // ────────────────────────────────────────────────────────── DE ZONNEKRIJGERS

    private static Cutscene zonnekrijgers() {
        // Shares the anchor and the dragon plekken with draken(), but takes the terrace centre
        // from terrasMidden, whose fallback differs from the one in draken.
        String a = "trap_boven";
        Vec3 rood = r(a, "draak_rood", 0, 0, 0);
        Vec3 blauw = r(a, "draak_blauw", 0, 0, 0);
        Vec3 midden = terrasMidden(a);
        // The player and Zuka stand on fixed offsets from the anchor, not from midden. The
        // Zonnekrijger's spot is 1.5 along z from midden.
        Vec3 jij = vec(-0.3, 0, -0.5);
        Vec3 zuka = vec(1.3, 0, -0.5);
        Vec3 hoofd = midden.add(0, 0, 1.5);
        Cutscene.Builder b = vuur("zonnekrijgers", 550).verbergEcht(26)
            .speler(jij, 180)
            .npc("zuka", GuhNpcEntity.Kind.ZUKA_PRINS, zuka, 180)
            .npc("zonnekrijger", GuhNpcEntity.Kind.ZONNEKRIJGER_GUH, hoofd, 0)
            .acteur("rood", E2CastSchurkFeature.DRAAKGUH, rood, -90, t -> t.putInt("Soort", 0))
            .acteur("blauw", E2CastSchurkFeature.DRAAKGUH, blauw, 90, t -> t.putInt("Soort", 1));
        // Both dragons get "slaap" at tick 0 and only switch to "praat" at 348 and 356. Zuka's
        // failing fire at 100–102 is a small smoke burst, two small flames and the extinguish
        // sound, all 0.8 in front of him at chest height. The Zonnekrijger's lines at 172 and 260
        // lead into a ring of 60 flame particles at midden.
        b.zwart(0, 14).animatie("rood", 0, "slaap").animatie("blauw", 0, "slaap")
         .camera(0, midden.add(0, 10, 13), midden.add(0, 1, 0))
         .camera(120, midden.add(0, 5, 10), midden.add(0, 1, 0))
         .zeg(16, "", "terras", 65)
         .cameraKnipVolgt(84, zuka.add(1.8, 1.6, -2.5), "zuka")
         .zeg(86, "zuka", "zwak", 80).animatie("zuka", 90, "vuur")
         .deeltjes(100, ParticleTypes.SMOKE, zuka.add(0, 1.3, -0.8), 8, 0.10)   // zijn vuur dooft
         .deeltjes(102, ParticleTypes.SMALL_FLAME, zuka.add(0, 1.3, -0.8), 2, 0.05)
         .geluid(100, () -> SoundEvents.FIRE_EXTINGUISH, 0.5f, 1.6f)
         .cameraKnipVolgt(170, hoofd.add(-1.5, 1.6, 3), "zonnekrijger")
         .zeg(172, "zonnekrijger", "brandstof", 85).animatie("zonnekrijger", 172, "zonnegroet")
         .zeg(260, "zonnekrijger", "dans", 85)
         .deeltjes(262, ParticleTypes.FLAME, midden.add(0, 0.3, 0), 60, 3)
         .cameraKnip(348, midden.add(-4, 3, 3), rood.add(0, 1.5, 0))
         .animatie("rood", 348, "praat").animatie("blauw", 356, "praat")
         .geluid(350, () -> SoundEvents.ENDER_DRAGON_GROWL, 0.3f, 1.3f).schud(350, 0.4f, 20)
         .deeltjes(352, ParticleTypes.FLAME, rood.add(2, 1.5, 0), 30, 0.6)
         .deeltjes(360, ParticleTypes.SOUL_FIRE_FLAME, blauw.add(-2, 1.5, 0), 30, 0.6)
         .zeg(352, "", "meesters", 70)
         .cameraKnipVolgt(424, zuka.add(-1.5, 1.6, -2.5), "zuka")
         .zeg(426, "zuka", "als_niet", 40).animatie("zuka", 426, "zucht")
         .cameraKnipVolgt(468, hoofd.add(1.5, 1.6, 3), "zonnekrijger")
         .zeg(470, "zonnekrijger", "teleurgesteld", 70).animatie("zonnekrijger", 470, "zonnegroet");
        return b.registreer();
    }

    // ────────────────────────────────────────────────────────── DE LOTUSTEGEL

    private static Cutscene lotusTegel() {
        // Zuka stands 3 to the side of the player in the audience row. Piandao spawns 11 along x
        // and one block lower, then walks to piandaoDaar between 14 and 80.
        Vec3 zuka = vec(3.5, 0, 0.5);
        Vec3 piandaoDaar = vec(4.2, -1, 2.6);
        Cutscene.Builder b = vuur("lotus_tegel", 540).verbergEcht(18)
            .speler(vec(0.5, 0, 0.5), 0)
            .npc("aang", GuhNpcEntity.Kind.AANG_GUH, vec(-0.5, 0, 0.5), 0)
            .npc("katara", GuhNpcEntity.Kind.KATARA_GUH, vec(-1.5, 0, 0.5), 0)
            .npc("sokka", GuhNpcEntity.Kind.SOKKA_GUH, vec(1.5, 0, 0.5), 0)
            .npc("toph", GuhNpcEntity.Kind.TOPH_GUH, vec(2.5, 0, 0.5), 0)
            .npc("zuka", GuhNpcEntity.Kind.ZUKA_TEAM, zuka, 0)
            .npc("piandao", GuhNpcEntity.Kind.PIANDAO_GUH, vec(11.5, -1, 2.6), -90);

        // At 80 and 82 Zuka and Piandao turn to each other's head height (1.4 up). The close-ups
        // then alternate between two voor shots from Piandao toward Zuka, on opposite sides (1.3
        // and -1.3), and fixed shots behind Zuka. The END_ROD sparkle at 300 sits halfway between
        // the two, 1.2 up. Katara and Aang turn to Zuka at 424, just before their short lines.
        b.zwart(0, 12)
         .camera(0, vec(4, 2.4, 7), vec(2.5, 1, 1))
         .loop("piandao", 14, 80, piandaoDaar)
         .zeg(14, "", "na_afloop", 65)
         .kijk("zuka", 80, piandaoDaar.add(0, 1.4, 0))
         .kijk("piandao", 82, zuka.add(0, 1.4, 0))
         .cameraKnipVolgt(84, voor(piandaoDaar, zuka, 1.3, 1.3, 1.7), "piandao")
         .zeg(86, "piandao", "prins", 55)
         .cameraKnipVolgt(146, zuka.add(-1.2, 1.5, 2.6), "zuka")
         .zeg(148, "zuka", "meester", 55).animatie("zuka", 148, "praat")
         .cameraKnipVolgt(208, voor(piandaoDaar, zuka, 1.3, -1.3, 1.7), "piandao")
         .zeg(210, "piandao", "oom", 75)
         .zeg(290, "piandao", "tegel", 75)
         .deeltjes(300, ParticleTypes.END_ROD, piandaoDaar.lerp(zuka, 0.5).add(0, 1.2, 0), 14, 0.2)
         .geluid(300, () -> SoundEvents.AMETHYST_BLOCK_CHIME, 0.8f, 1.2f)
         .cameraKnipVolgt(370, zuka.add(-1, 1.5, 2.4), "zuka")
         .zeg(372, "zuka", "bang", 50).animatie("zuka", 372, "zucht")
         .kijk("katara", 424, zuka.add(0, 1.2, 0))
         .kijk("aang", 424, zuka.add(0, 1.2, 0))
         .cameraKnip(426, vec(-0.5, 1.6, 3.5), vec(-1.5, 1.2, 0.5))
         .zeg(428, "katara", "ga", 45).animatie("katara", 428, "armen")
         .cameraKnip(476, vec(1.5, 2.2, 5), vec(1, 1, 0.5))
         .zeg(478, "aang", "thee", 45).animatie("aang", 478, "lach")
         .zwart(525, 540);
        return b.registreer();
    }

    // ────────────────────────────────────────────────────────── HET VLOOT-PLAN

    private static Cutscene vlootPlan() {
        // Everyone except the player, who has yaw 0, gets the vector toward m as input to yawVan.
        Vec3 m = vec(0.5, 0, 0.5);
        Vec3 aang = vec(-0.8, 0, 2.4);
        Vec3 katara = vec(-2.4, 0, 2.0);
        Vec3 zuka = vec(-3.3, 0, 3.3);
        Vec3 sokka = vec(1.9, 0, 2.3);
        Vec3 suki = vec(3.1, 0, 3.4);
        Vec3 toph = vec(0.6, 0, 3.9);
        // Built with finale(), so its tag is "guhvatar_finale".
        Cutscene.Builder b = finale("vloot_plan", 560).verbergEcht(14)
            .speler(m, 0)
            .npc("aang", GuhNpcEntity.Kind.AANG_GUH, aang, Cutscene.yawVan(m.subtract(aang)))
            .npc("katara", GuhNpcEntity.Kind.KATARA_GUH, katara, Cutscene.yawVan(m.subtract(katara)))
            .npc("zuka", GuhNpcEntity.Kind.ZUKA_TEAM, zuka, Cutscene.yawVan(m.subtract(zuka)))
            .npc("sokka", GuhNpcEntity.Kind.SOKKA_GUH, sokka, Cutscene.yawVan(m.subtract(sokka)))
            .npc("suki", GuhNpcEntity.Kind.SUKI_GUH, suki, Cutscene.yawVan(m.subtract(suki)))
            .npc("toph", GuhNpcEntity.Kind.TOPH_GUH, toph, Cutscene.yawVan(m.subtract(toph)));
        // The opening camera looks up at (-10,25,-30), next to the flame and smoke bursts at
        // (-12,30,-30) and (-12,28,-30). At 250 Zuka and Katara look at each other, and the camera
        // then stands only 1.0 from Katara toward Zuka. The last cut at 458 targets Aang's head
        // height, where the player's kijk turns two ticks earlier.
        b.zwart(0, 14)
         .camera(0, vec(0.5, 9, -6), vec(-10, 25, -30))
         .camera(80, vec(0.5, 3.5, -3.5), vec(0.5, 1, 2.5))
         .deeltjes(10, ParticleTypes.FLAME, vec(-12, 30, -30), 80, 12)
         .deeltjes(50, ParticleTypes.LARGE_SMOKE, vec(-12, 28, -30), 40, 10)
         .zeg(16, "", "ochtend", 60)
         .cameraKnipVolgt(80, voor(sokka, m, 1.8, 0.9, 1.6), "sokka")
         .zeg(82, "sokka", "vloot", 80).animatie("sokka", 82, "plan")
         .cameraKnipVolgt(166, voor(zuka, m, 2, -0.9, 1.6), "zuka")
         .zeg(168, "zuka", "azula", 80).animatie("zuka", 168, "praat")
         .kijk("zuka", 250, katara.add(0, 1.2, 0)).kijk("katara", 250, zuka.add(0, 1.2, 0))
         .cameraKnipVolgt(252, voor(katara, zuka, 1.0, 1.2, 1.5), "katara")
         .zeg(254, "katara", "ja", 45).animatie("katara", 254, "armen")
         .cameraKnipVolgt(302, voor(suki, m, 2, 0.9, 1.6), "suki")
         .zeg(304, "suki", "schepen", 80).animatie("suki", 304, "waaier")
         .cameraKnipVolgt(388, voor(toph, m, 2, -0.9, 1.4), "toph")
         .zeg(390, "toph", "vliegen", 65).animatie("toph", 390, "stamp")
         .cameraKnip(458, vec(-1.2, 1.7, -1.6), aang.add(0, 1.2, 0))
         .zeg(460, "aang", "mikai", 70).animatie("aang", 460, "lach")
         .kijk("speler", 456, aang.add(0, 1.4, 0))
         .zwart(545, 560);
        return b.registreer();
    }

    // ────────────────────────────────────────────────────────── HET TONEEL

    private static Cutscene toneel() {
        // The stage centre is the midpoint of the first and fifth actor plekken. The audience sits
        // in the anchor row at z 0.5: the player at x 0.5 and the friends from x -1.5 to 3.5.
        String a = "publiek_speler";
        Vec3 t1 = r(a, "acteur_1", 0, 0, 0);
        Vec3 t5 = r(a, "acteur_5", 0, 0, 0);
        // lerp with 0.5 gives the midpoint; for example, (-2,0,8) and (4,0,8) give (1,0,8).
        Vec3 toneel = t1.lerp(t5, 0.5);
        // The five actors face 180 and the audience faces 0, so the two rows face each other along
        // z.
        Cutscene.Builder b = vuur("toneel", 1000).verbergEcht(18)
            .speler(vec(0.5, 0, 0.5), 0)
            .npc("aang", GuhNpcEntity.Kind.AANG_GUH, vec(-0.5, 0, 0.5), 0)
            .npc("katara", GuhNpcEntity.Kind.KATARA_GUH, vec(-1.5, 0, 0.5), 0)
            .npc("sokka", GuhNpcEntity.Kind.SOKKA_GUH, vec(1.5, 0, 0.5), 0)
            .npc("toph", GuhNpcEntity.Kind.TOPH_GUH, vec(2.5, 0, 0.5), 0)
            .npc("zuka", GuhNpcEntity.Kind.ZUKA_TEAM, vec(3.5, 0, 0.5), 0)
            .npc("acteur_1", GuhNpcEntity.Kind.TONEELSPELER_GUH, t1, 180)
            .npc("acteur_2", GuhNpcEntity.Kind.TONEELSPELER_GUH_KATARA, r(a, "acteur_2", 0, 0, 0), 180)
            .npc("acteur_3", GuhNpcEntity.Kind.TONEELSPELER_GUH_SOKKA, r(a, "acteur_3", 0, 0, 0), 180)
            .npc("acteur_4", GuhNpcEntity.Kind.TONEELSPELER_GUH_TOPH, r(a, "acteur_4", 0, 0, 0), 180)
            .npc("acteur_5", GuhNpcEntity.Kind.TONEELSPELER_GUH_ZUKA, t5, 180);
        // Fixed camera target 1.2 up at x 1.5 of the audience row, used by the cut at 172.
        Vec3 publiek = vec(1.5, 1.2, 0.5);
        // Each actor close-up is followed by a cut from the stage to the friend whose Kind name
        // matches that actor, targeting that friend's seat: Katara -1.5, Sokka 1.5, Toph 2.5, Zuka
        // 3.5. At 745 the four others look at Zuka's seat. The five bows run two ticks apart from
        // 842 to 850. The opening stinger is requested through E2Audio.geluid at tick 4.
        b.zwart(0, 15)
         .geluid(4, E2Audio.geluid("stinger.toneel_fanfare"), 1, 1)
         .camera(0, vec(1.5, 3.2, -4.5), toneel.add(0, 1, 0))
         .camera(95, vec(1.5, 2.6, -2), toneel.add(0, 1, 0))
         .zeg(18, "", "vanavond", 75)
         .cameraKnipVolgt(98, t1.add(2, 1.5, -3), "acteur_1")
         .zeg(100, "acteur_1", "guhvatar", 70).animatie("acteur_1", 100, "drama")
         .cameraKnip(172, toneel.add(0, 1.6, -3), publiek)
         .zeg(174, "aang", "lach", 55).animatie("aang", 174, "praat")
         .cameraKnipVolgt(232, r(a, "acteur_2", 1.5, 1.5, -3), "acteur_2")
         .zeg(234, "acteur_2", "hoop", 65).animatie("acteur_2", 234, "drama")
         .cameraKnip(302, toneel.add(-1, 1.6, -3), vec(-1.5, 1.2, 0.5))
         .zeg(304, "katara", "soms", 55).animatie("katara", 304, "armen")
         .cameraKnipVolgt(362, r(a, "acteur_3", 1.5, 1.5, -3), "acteur_3")
         .zeg(364, "acteur_3", "honger", 60).animatie("acteur_3", 364, "drama")
         .cameraKnip(427, toneel.add(1, 1.6, -3), vec(1.5, 1.2, 0.5))
         .zeg(429, "sokka", "goed", 45).animatie("sokka", 429, "honger")
         .cameraKnipVolgt(477, r(a, "acteur_4", 1.5, 2, -3.5), "acteur_4")
         .zeg(479, "acteur_4", "reus", 60).animatie("acteur_4", 479, "drama")
         .cameraKnip(542, toneel.add(2, 1.6, -3), vec(2.5, 1.2, 0.5))
         .zeg(544, "toph", "tien", 60).animatie("toph", 544, "lach")
         .cameraKnipVolgt(607, t5.add(-1.5, 1.5, -3), "acteur_5")
         .zeg(609, "acteur_5", "eer", 60).animatie("acteur_5", 609, "drama")
         .cameraKnip(672, toneel.add(3, 1.6, -3), vec(3.5, 1.2, 0.5))
         .zeg(674, "zuka", "kant", 70).animatie("zuka", 674, "zucht")
         .kijk("aang", 745, vec(3.5, 1, 0.5)).kijk("katara", 745, vec(3.5, 1, 0.5))
         .kijk("sokka", 745, vec(3.5, 1, 0.5)).kijk("toph", 745, vec(3.5, 1, 0.5))
         .zeg(748, "", "iedereen_kijkt", 40)
         .zeg(792, "zuka", "vaak", 45).animatie("zuka", 792, "mijn_eer")
         // het doek: de acteurs buigen
         .cameraKnip(840, vec(1.5, 4.5, -6), toneel.add(0, 1, 0))
         .animatie("acteur_1", 842, "buig").animatie("acteur_2", 844, "buig").animatie("acteur_3", 846, "buig")
         .animatie("acteur_4", 848, "buig").animatie("acteur_5", 850, "buig")
         .geluid(842, () -> SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.8f, 1)
         .zeg(842, "", "doek", 60)
         .cameraKnip(905, vec(0.5, 1.6, 4), vec(0.5, 1.2, 0.5))
         .zeg(907, "aang", "samen", 65).animatie("aang", 907, "lach")
         .kijk("aang", 905, vec(0.5, 1, 0.5))
         .zwart(975, 1000);
        return b.registreer();
    }

    // ────────────────────────────────────────────────────────── DE TENT

    private static Cutscene tent() {
        // Laid out from the Zuka reconciliation anchor. Miroh and the three guests stand on
        // measured plekken, while buiten is a fixed spot 8 blocks toward -x of the anchor centre.
        String a = "verzoening_zuka";
        Vec3 miroh = r(a, "miroh_tent", 0, 0, 0);
        Vec3 buiten = vec(-7.5, 0, 0.5);
        // Zuka and the player start outside facing -90. Zuka walks the 8 blocks to the anchor
        // centre over 170–235 and bows there at 236.
        Cutscene.Builder b = vuur("tent", 1100).verbergEcht(20)
            .speler(buiten.add(-1.5, 0, 2), -90)
            .npc("zuka", GuhNpcEntity.Kind.ZUKA_TEAM, buiten, -90)
            .npc("miroh", GuhNpcEntity.Kind.OOM_MIROH_LOTUS, miroh, 90)
            .npc("bumi", GuhNpcEntity.Kind.BUMI_GUH, r(a, "bumi", 0, 0, 0), 0)
            .npc("pakguh", GuhNpcEntity.Kind.PAKGUH, r(a, "pakguh_lotus", 0, 0, 0), 180)
            .npc("piandao", GuhNpcEntity.Kind.PIANDAO_GUH, r(a, "piandao", 0, 0, 0), 90);

        // Miroh gets up over 345–395 by walking 2.2 toward -x from his plek. The player walks to
        // (0.5,0,2.5) over 760–820, and Miroh looks at that same spot, 1 up, at 826 before his
        // last two lines. The campfire smoke sits on the measured rustpunt_10 plek of this anchor.
        b.zwart(0, 20)
         .camera(0, buiten.add(-7, 6, 8), vec(0.5, 2, 0.5))
         .camera(95, buiten.add(-4, 3, 5), vec(0.5, 1.5, 0.5))
         .deeltjes(10, ParticleTypes.CAMPFIRE_COSY_SMOKE, r(a, "rustpunt_10", 0, 0, 0), 8, 0.6)
         .zeg(22, "", "kamp", 75)
         .cameraKnipVolgt(98, buiten.add(-2, 1.6, 2.5), "zuka")
         .zeg(100, "zuka", "nooit", 65).animatie("zuka", 100, "zucht")
         .loop("zuka", 170, 235, vec(0.5, 0, 0.5))
         .cameraKnip(171, vec(2.5, 2, 3), vec(0.5, 1, 0.5))
         .animatie("zuka", 236, "buig")
         .cameraKnipVolgt(238, miroh.add(-0.5, 1.4, 2.5), "zuka")
         .zeg(240, "zuka", "spijt", 100)
         .loop("miroh", 345, 395, miroh.add(-2.2, 0, 0))
         .zeg(346, "", "opstaan", 50)
         .cameraKnip(398, vec(1.5, 1.6, 2.8), vec(1.2, 1.2, 0.5))
         .zeg(400, "miroh", "nooit_boos", 110).animatie("miroh", 400, "praat")
         .animatie("zuka", 470, "sta")
         .cameraKnipVolgt(513, vec(-1.5, 1.6, 2), "zuka")
         .zeg(515, "zuka", "haten", 60)
         .cameraKnipVolgt(578, vec(2.5, 1.6, 2), "miroh")
         .zeg(580, "miroh", "neefje", 100).animatie("miroh", 580, "wijsheid")
         .zeg(684, "miroh", "thee", 60).animatie("miroh", 684, "thee")
         .cameraKnip(748, vec(0.5, 4, 6), vec(1, 1, 0.5))
         .zeg(750, "", "thee_drinken", 70)
         .loop("speler", 760, 820, vec(0.5, 0, 2.5))
         .cameraKnipVolgt(828, vec(-1.5, 1.6, 4.5), "miroh")
         .kijk("miroh", 826, vec(0.5, 1, 2.5))
         .zeg(830, "miroh", "lot", 90)
         .zeg(924, "miroh", "kopje", 85).animatie("miroh", 924, "lach")
         .zwart(1060, 1100);
        return b.registreer();
    }

    // ────────────────────────────────────────────────────────── DE TOP (geestenwereld)

    private static Cutscene top() {
        // Every position comes from the spirit-world structure relative to TOP_ANKER, so the
        // five-argument r is used instead of the S shortcut.
        String g = "geestenwereld";
        String a = TOP_ANKER;
        Vec3 roku = r(g, a, "roku", 0, 0, 0);
        Vec3 kyoshi = r(g, a, "kyoshi", 0, 0, 0);
        // midden is the point between Roku and Kyoshi; the player stays on (0.5,0,0.5).
        Vec3 midden = roku.lerp(kyoshi, 0.5);
        // Unit vector from the player's spot toward midden, with y included. Example: Roku
        // (-1.5,0,-5.5) and Kyoshi (2.5,0,-5.5) give midden (0.5,0,-5.5) and terug (0,0,-1).
        Vec3 terug = midden.subtract(vec(0.5, 0, 0.5)).normalize();
        // When midden falls on the player's spot the direction has no usable length. This test
        // also rejects non-finite values, and both cases fall back to (0,0,-1).
        if (!Double.isFinite(terug.x) || terug.lengthSqr() < 1.0e-6) terug = vec(0, 0, -1);
        // Four blocks further along terug, so the three earlier avatars stand behind Roku and
        // Kyoshi as seen from the player. In the example, achter is (0.5,0,-9.5). Their ±3.5
        // spread is on the world x axis, and they stand 1 to 1.5 up.
        Vec3 achter = midden.add(terug.scale(4));
        // Roku and Kyoshi get the vector toward the player's spot, the back row gets -terug, and
        // the player gets the vector toward midden.
        Cutscene.Builder b = finale("top", 740).verbergEcht(14)
            .speler(vec(0.5, 0, 0.5), Cutscene.yawVan(midden.subtract(vec(0.5, 0, 0.5))))
            .npc("roku", GuhNpcEntity.Kind.ROKU_GUH, roku, Cutscene.yawVan(vec(0.5, 0, 0.5).subtract(roku)))
            .npc("kyoshi", GuhNpcEntity.Kind.KYOSHI_GUH, kyoshi, Cutscene.yawVan(vec(0.5, 0, 0.5).subtract(kyoshi)))
            .npc("kuruk", GuhNpcEntity.Kind.KURUK_GUH, achter.add(-3.5, 1, 0), Cutscene.yawVan(terug.scale(-1)))
            .npc("yangchen", GuhNpcEntity.Kind.YANGCHEN_GUH, achter.add(0, 1.5, 0), Cutscene.yawVan(terug.scale(-1)))
            .npc("szeto", GuhNpcEntity.Kind.SZETO_GUH, achter.add(3.5, 1, 0), Cutscene.yawVan(terug.scale(-1)));

        // subtract(terug.scale(k)) moves against terug, so the opening cameras stand 8 and 4
        // behind the player. subtract(terug.scale(-3)) equals adding 3 along terug, so the
        // close-ups stand 3 beyond midden, or 4 beyond achter for the back row, and follow the
        // speaker from there.
        b.zwart(0, 15)
         .camera(0, vec(0.5, 6, 0.5).subtract(terug.scale(8)), midden.add(0, 2, 0))
         .camera(90, vec(0.5, 3, 0.5).subtract(terug.scale(4)), midden.add(0, 1.5, 0))
         .deeltjes(10, ParticleTypes.END_ROD, midden.add(0, 2, 0), 40, 3)
         .zeg(18, "", "top", 70)
         .cameraKnipVolgt(92, midden.add(-1.5, 1.6, 0).subtract(terug.scale(-3)), "roku")
         .zeg(94, "roku", "komeet", 80).animatie("roku", 94, "raad")
         .zeg(178, "roku", "twijfel", 100)
         .cameraKnipVolgt(282, midden.add(1.5, 1.6, 0).subtract(terug.scale(-3)), "kyoshi")
         .zeg(284, "kyoshi", "hard", 90).animatie("kyoshi", 284, "waaier")
         .cameraKnipVolgt(378, achter.add(0, 2, 0).subtract(terug.scale(-4)), "yangchen")
         .zeg(380, "yangchen", "geluk", 90)
         .cameraKnipVolgt(474, achter.add(-3.5, 2, 0).subtract(terug.scale(-4)), "kuruk")
         .zeg(476, "kuruk", "vissen", 70)
         .cameraKnipVolgt(548, achter.add(3.5, 2, 0).subtract(terug.scale(-4)), "szeto")
         .zeg(550, "szeto", "papier", 60)
         .cameraKnip(614, vec(0.5, 2, 0.5).subtract(terug.scale(3)), midden.add(0, 1.5, 0))
         .zeg(616, "roku", "alleen", 90)
         .deeltjes(700, ParticleTypes.END_ROD, vec(0.5, 1, 0.5), 60, 1.2)
         .zwart(705, 740);
        return b.registreer();
    }

    // ────────────────────────────────────────────────────────── DE LEEUWSCHILDPAD

    private static Cutscene leeuwschildpad() {
        // Everything is offset from the turtle's head plek; the player stands on the rug anchor
        // itself.
        String a = "leeuwschildpad_rug";
        Vec3 kop = r(a, "leeuwschildpad_kop", 0, 0, 0);
        Vec3 kade = r(a, "leeuwschildpad_kade", 0, 0, 0);
        // If both plekken are missing, r returns (0.5,0,0.5) for each, this test fires, and the
        // dock moves 3 along z from the head. A missing dock alone instead resolves to the anchor
        // centre, which differs from the head, so no fallback applies.
        if (kade.distanceToSqr(kop) < 1.0e-6) kade = kop.add(0, 0, 3);   // geen aparte kade-plek: vlak voor de kop

        // The face and eye targets are fixed offsets above the head. wijd, dicht, dicht2 and
        // schuin are camera spots reused across several cuts.
        Vec3 gezicht = kop.add(0, 3.5, -0.6);
        Vec3 ogen = kop.add(0, 5.0, -0.5);
        Vec3 wijd = kop.add(0, 4.5, 17);
        // camerastanden rond het gezicht
        Vec3 dicht = kop.add(2.5, 3.5, 9);
        Vec3 dicht2 = kop.add(-2.6, 3.0, 8.5);
        Vec3 schuin = kop.add(6, 6, 15);
        Vec3 jij = vec(0.5, 0, 0.5);
        // 40% of the way from the player to the head, lowered 6 blocks: the target of the wide
        // shots at 120 and 194. Example: a head at (0.5,0,20.5) gives (0.5,-6,8.5).
        Vec3 midden = jij.lerp(kop, 0.4).add(0, -6, 0);

        // The turtle actor gets "Soort" 1 on its tag.
        Cutscene.Builder b = finale("leeuwschildpad", 1700)
            .speler(jij, Cutscene.yawVan(kop.subtract(jij)))
            .acteur("schildpad", E2CastSchurkFeature.LEEUWSCHILDPAD_GUH, kop, 0, t -> t.putInt("Soort", 1));

        // The longest scene, at 1700 ticks (85 s, inside its 45–90 range). During zwart(196,222)
        // the player is moved to the dock at 208 and turned toward the eyes at 210. The turtle's
        // lines from 743 on last 110 ticks each and start 112–114 apart (743, 857, 971, 1083,
        // 1195), so none overlaps the next; for example, 971 + 110 = 1081 is before 1083.
        b.zwart(0, 40)
         .camera(0, jij.add(1.5, 1.2, -1.5), jij.add(0, 0.6, 0))
         .camera(110, jij.add(2, 1.8, -2), jij.add(0, 1, 0))
         .animatie("speler", 0, "buk")
         .schud(40, 0.25f, 80)
         .zeg(44, "", "wakker", 70)
         .animatie("speler", 116, "sta")
         .cameraKnip(120, kop.add(-24, 14, 20), midden)
         .camera(194, kop.add(-20, 11, 23), midden)
         .zeg(122, "", "schildpad", 70)
         .geluid(150, () -> SoundEvents.ELDER_GUARDIAN_AMBIENT, 0.6f, 0.5f)
         .zwart(196, 222)
         .loop("speler", 208, 209, kade)
         .kijk("speler", 210, ogen)
         .cameraKnip(224, kade.add(1.3, 2.0, 2.8), gezicht.add(0, 1.0, 0))
         .zeg(226, "", "klimt", 80)
         .cameraKnip(308, wijd, kop.add(0, 3, 0))
         .animatie("schildpad", 310, "ontwaak")
         .geluid(310, () -> SoundEvents.ELDER_GUARDIAN_AMBIENT, 0.8f, 0.4f)
         .schud(310, 0.3f, 40)
         .zeg(312, "", "oog", 60)
         .cameraKnip(374, dicht, gezicht)
         .zeg(376, "schildpad", "bang", 80).animatie("schildpad", 376, "praat")
         .zeg(458, "schildpad", "geroepen", 95)
         .cameraKnip(555, kop.add(1.6, 3.2, 1.6), kade.add(0, 1.5, 0))
         .zeg(557, "", "vraag", 100)
         .cameraKnip(659, dicht2, gezicht)
         .zeg(661, "schildpad", "hart", 80)
         .zeg(743, "schildpad", "vroeger", 110)
         .cameraKnip(855, schuin, kop.add(0, 3, 0))
         .zeg(857, "schildpad", "vuur", 110)
         .cameraKnip(969, dicht, gezicht)
         .zeg(971, "schildpad", "honger", 110)
         .zeg(1083, "schildpad", "gevaar", 110)
         .zeg(1195, "schildpad", "voel", 60)
         .animatie("schildpad", 1257, "zegen")
         .cameraKnipVolgt(1257, kade.add(2, 1.6, 2), "speler")
         .deeltjes(1261, ParticleTypes.END_ROD, kade.add(0, 1.6, 0), 40, 0.4)
         .deeltjes(1291, ParticleTypes.END_ROD, kade.add(0, 1, 0), 50, 0.6)
         .deeltjes(1321, ParticleTypes.GLOW, kade.add(0, 1.2, 0), 50, 0.8)
         .geluid(1263, () -> SoundEvents.BEACON_ACTIVATE, 0.8f, 1.2f)
         .zeg(1265, "", "licht", 80)
         .cameraKnip(1347, dicht, gezicht)
         .zeg(1349, "schildpad", "eten", 70)
         .cameraKnip(1421, kop.add(-18, 16, 30), kop.add(0, 0, -10))
         .camera(1650, kop.add(-24, 24, 38), kop.add(0, -2, -10))
         .zeg(1423, "", "zakt", 70)
         .schud(1500, 0.4f, 120)
         .geluid(1500, () -> SoundEvents.GENERIC_SPLASH, 1, 0.4f)
         .zwart(1650, 1700);
        return b.registreer();
    }

    // ────────────────────────────────────────────────────────── DUEL BEGIN

    private static Cutscene duelBegin() {
        // The geometry follows the line from the player's spot to Mikai's measured plek, so
        // offsets rotate with whatever duel orientation the plekken give.
        String a = "duel_speler";
        Vec3 jij = vec(0.5, 0, 0.5);
        Vec3 mikai = r(a, "duel_mikai", 0, 0, 0);
        // multiply(1,0,1) drops the height difference before normalizing.
        Vec3 naarMikai = mikai.subtract(jij).multiply(1, 0, 1);   // alleen horizontaal
        // A zero length, with Mikai on the player's spot, falls back to +z.
        naarMikai = naarMikai.lengthSqr() < 1.0e-6 ? vec(0, 0, 1) : naarMikai.normalize();
        // (-z, 0, x) is perpendicular to naarMikai, the same construction as in voor.
        Vec3 opzij = vec(-naarMikai.z, 0, naarMikai.x);
        // Appa stands 1.5 behind the player, 3.6 to the side and 0.8 lower. Example: Mikai at
        // (0.5,0,10.5) gives naarMikai (0,0,1), opzij (-1,0,0) and appa (-3.1,-0.8,-1.0).
        Vec3 appa = jij.subtract(naarMikai.scale(1.5)).add(opzij.scale(3.6)).add(0, -0.8, 0);
        Vec3 aang = appa.add(0, 2.4, 0);    // op Appa's rug
        // Flight target 6 further to the side and 9 up: (-9.1, 8.2, -1.0) in the example. Aang
        // flies to 2.4 above it, keeping his height on Appa's back.
        Vec3 weg = appa.add(opzij.scale(6)).add(0, 9, 0);

        // Every yaw here comes from these directions: the player and Appa toward Mikai, Mikai back
        // along -naarMikai, and Aang toward the player.
        Cutscene.Builder b = finale("duel_begin", 540).speler(jij, Cutscene.yawVan(naarMikai))
            .npc("mikai", GuhNpcEntity.Kind.VUURHEER_MIKAI_KOMEET, mikai, Cutscene.yawVan(naarMikai.scale(-1)))
            .acteur("appa", E2AppaFeature.APPA_GUH, appa, Cutscene.yawVan(naarMikai))
            .npc("aang", GuhNpcEntity.Kind.AANG_GUH, aang, Cutscene.yawVan(jij.subtract(aang)));

        // The opening cameras stand 8 and 5 behind the player and 4 and 2.5 to the -opzij side.
        // Mikai's close-ups use voor from Mikai toward the player, on opposite sides at 92 and
        // 386. Appa and Aang fly off over 470–525, which overlaps zwart(520,540) by 5 ticks.
        b.zwart(0, 15)
         .camera(0, jij.subtract(naarMikai.scale(8)).add(opzij.scale(-4)).add(0, 5, 0), mikai.add(0, 3, 0))
         .camera(90, jij.subtract(naarMikai.scale(5)).add(opzij.scale(-2.5)).add(0, 3, 0), mikai.add(0, 2, 0))
         .deeltjes(10, ParticleTypes.FLAME, mikai.add(0, 30, 0), 80, 10)
         .deeltjes(50, ParticleTypes.LARGE_SMOKE, mikai.add(0, 28, 0), 40, 8)
         .zeg(18, "", "pilaren", 70)
         .cameraKnipVolgt(92, voor(mikai, jij, 3.2, 0.8, 2.2), "mikai")
         .zeg(94, "mikai", "komeet", 85).animatie("mikai", 94, "brul")
         .deeltjes(96, ParticleTypes.FLAME, mikai.add(0, 2, 0), 40, 0.8)
         .cameraKnipVolgt(183, voor(aang, jij, 2.4, -0.6, 0.4), "aang")
         .zeg(185, "aang", "les", 95).animatie("aang", 185, "praat")
         .kijk("speler", 183, aang.add(0, 1.2, 0))
         .zeg(284, "aang", "vier", 100).kijk("speler", 386, mikai.add(0, 2, 0))
         .cameraKnipVolgt(386, voor(mikai, jij, 3, -0.9, 2.2), "mikai")
         .zeg(388, "mikai", "pijn", 65).animatie("mikai", 388, "vuurstoot")
         .deeltjes(392, ParticleTypes.FLAME, mikai.add(naarMikai.scale(-2)).add(0, 2, 0), 60, 0.8)
         .geluid(392, () -> SoundEvents.BLAZE_SHOOT, 0.8f, 0.8f)
         .cameraKnip(457, jij.subtract(naarMikai.scale(4)).add(opzij.scale(1.5)).add(0, 2.5, 0), mikai.add(0, 2, 0))
         .zeg(459, "aang", "ga", 55).animatie("aang", 459, "lach")
         .loop("appa", 470, 525, weg)
         .loop("aang", 470, 525, weg.add(0, 2.4, 0))
         .zwart(520, 540);
        return b.registreer();
    }

    // ────────────────────────────────────────────────────────── DE AGNI KAI

    private static Cutscene agniKai() {
        // zonder eigen agni-kai-plek valt de scène terug op de kroningsplek
        String a = Plekken.plek(S, "agni_kai_midden") != null ? "agni_kai_midden" : "kroning_zuka";
        // The fallback anchor needs an extra shift: with kroning_zuka the arena centre becomes
        // (0.5,-2,9.5), 4 further along z than kroning's plein at (0.5,-2,5.5). Within this
        // method, a only selects these offsets.
        double dy = "kroning_zuka".equals(a) ? -2 : 0;
        double dz = "kroning_zuka".equals(a) ? 9 : 0;
        Vec3 m = vec(0.5, dy, 0.5 + dz);
        // Zuka and Azula stand 10 blocks apart on x, facing each other. Katara stands at (-8,0,4)
        // from m, the spot Azula's kijk at 394 aims at.
        Cutscene.Builder b = finale("agni_kai", 1100).verbergEcht(20)
            .speler(m.add(0, 0, 9), 180)
            .acteur("appa", E2AppaFeature.APPA_GUH, m.add(-4, 0, 11), 180)
            .npc("zuka", GuhNpcEntity.Kind.ZUKA_TEAM, m.add(-5, 0, 0), -90)
            .npc("azula", GuhNpcEntity.Kind.AZULA_MIKA, m.add(5, 0, 0), 90)
            .npc("katara", GuhNpcEntity.Kind.KATARA_GUH, m.add(-8, 0, 4), -120);

        // Zuka crosses to (-7,0,2.5) in 16 ticks (458–474). The spark bursts at 470 and 476 and
        // the thunder at 472 land on his path, and the later cut, fall and healing effects all aim
        // at that same point. Katara heals from (-6.5,0,2.5) beside him. The chain runs to
        // zwart(1070,1100).
        b.zwart(0, 15)
         .camera(0, m.add(0, 14, 14), m.add(0, 1, 0))
         .camera(90, m.add(0, 8, 11), m.add(0, 1, 0))
         .deeltjes(20, ParticleTypes.FLAME, m.add(0, 30, -20), 80, 12)
         .zeg(18, "", "komeet", 70)
         .cameraKnipVolgt(94, m.add(2, 1.6, 3), "azula")
         .zeg(96, "azula", "agni_kai", 75).animatie("azula", 96, "lok")
         .cameraKnipVolgt(174, m.add(-2, 1.6, 3), "zuka")
         .zeg(176, "zuka", "niet_in_orde", 80).animatie("zuka", 176, "praat")
         .cameraKnipVolgt(258, m.add(2.5, 1.6, -2.5), "azula")
         .zeg(260, "azula", "perfect", 55).animatie("azula", 260, "grijns")
         .cameraKnip(318, m.add(0, 3, 7), m.add(0, 1.2, 0))
         .deeltjes(320, ParticleTypes.SOUL_FIRE_FLAME, m.add(2, 1.4, 0), 80, 1.2)
         .deeltjes(330, ParticleTypes.FLAME, m.add(-2, 1.4, 0), 80, 1.2)
         .deeltjes(350, ParticleTypes.SOUL_FIRE_FLAME, m.add(0, 1.4, 0), 100, 1.6)
         .deeltjes(360, ParticleTypes.FLAME, m.add(0, 1.4, 0), 100, 1.6)
         .geluid(320, () -> SoundEvents.FIRECHARGE_USE, 1, 0.8f)
         .geluid(352, () -> SoundEvents.FIRECHARGE_USE, 1, 0.6f)
         .animatie("azula", 320, "bliksem").animatie("zuka", 330, "vuur")
         .zeg(322, "", "vlammen", 70)
         .cameraKnipVolgt(394, m.add(1.5, 1.6, 4), "azula")
         .kijk("azula", 394, m.add(-8, 1, 4))
         .zeg(396, "azula", "waterguh", 60).animatie("azula", 456, "bliksem")
         // Zuka springt voor Katara
         .loop("zuka", 458, 474, m.add(-7, 0, 2.5))
         .zeg(458, "zuka", "katara", 25)
         .deeltjes(470, ParticleTypes.ELECTRIC_SPARK, m.add(-3, 1.4, 1.5), 80, 0.8)
         .deeltjes(476, ParticleTypes.ELECTRIC_SPARK, m.add(-7, 1.2, 2.5), 60, 0.4)
         .geluid(472, () -> SoundEvents.LIGHTNING_BOLT_THUNDER, 0.4f, 1.5f)
         .schud(472, 1.0f, 18)
         .cameraKnip(486, m.add(-9, 2, 0), m.add(-7, 0.6, 2.5))
         .animatie("zuka", 486, "buk")
         .zeg(490, "", "zuka_valt", 90)
         .loop("katara", 586, 610, m.add(-8, 0, 3))
         .zeg(588, "katara", "hou_vol", 60).animatie("katara", 588, "armen")
         .cameraKnip(652, m.add(4, 4, 8), m.add(2, 0.6, 0))
         .loop("azula", 652, 700, m.add(2, 0, -1))
         .loop("katara", 660, 700, m.add(-1, 0, 1))
         .deeltjes(700, ParticleTypes.SPLASH, m.add(1, 0.5, 0), 160, 2.0)
         .deeltjes(708, ParticleTypes.SNOWFLAKE, m.add(1.5, 1, -0.5), 120, 1.5)
         .geluid(700, () -> SoundEvents.GENERIC_SPLASH, 1, 0.8f)
         .geluid(712, () -> SoundEvents.GLASS_PLACE, 1, 0.6f)
         .animatie("katara", 700, "waterzweep")
         .zeg(654, "", "ketting", 100)
         .cameraKnipVolgt(758, m.add(4, 1.4, 1.5), "azula")
         .zeg(760, "azula", "nee", 60).animatie("azula", 760, "buk")
         .zeg(822, "", "ijs", 80)
         // Katara geneest Zuka
         .loop("katara", 905, 960, m.add(-6.5, 0, 2.5))
         .cameraKnip(905, m.add(-9, 1.6, 4.5), m.add(-7, 0.6, 2.5))
         .zeg(910, "katara", "dank", 70).animatie("katara", 960, "genees")
         .deeltjes(962, ParticleTypes.SPLASH, m.add(-7, 1, 2.5), 40, 0.4)
         .deeltjes(970, ParticleTypes.GLOW, m.add(-7, 1, 2.5), 30, 0.5)
         .animatie("zuka", 980, "sta")
         .zeg(984, "zuka", "ga", 80)
         .zwart(1070, 1100);
        return b.registreer();
    }

    // ────────────────────────────────────────────────────────── DE OMSLAG

    private static Cutscene omslag() {
        String a = "duel_speler";
        Vec3 mikai = r(a, "duel_mikai", 0, 0, 0);
        Vec3 jij = vec(0.5, 0, 0.5);
        // Same player-to-Mikai axis as duelBegin: horizontal and normalized.
        Vec3 naarMikai = mikai.subtract(jij).multiply(1, 0, 1).normalize();
        // achter is 3 behind the player. The six predecessors stand around it in three rows, 0,
        // 1.5 and 3 further back, spread 1.2, 3 and 1.5 to the sides.
        Vec3 achter = jij.subtract(naarMikai.scale(3));
        Vec3 opzij = vec(-naarMikai.z, 0, naarMikai.x);
        float kijk = Cutscene.yawVan(naarMikai);
        // All six predecessors spawn 12 below their final spots and share the player's yaw kijk.
        Cutscene.Builder b = finale("omslag", 640).speler(jij, kijk)
            .npc("mikai", GuhNpcEntity.Kind.VUURHEER_MIKAI_KOMEET, mikai, Cutscene.yawVan(naarMikai.scale(-1)))
            // de voorgangers beginnen verborgen onder de grond achter je
            .npc("aang", GuhNpcEntity.Kind.AANG_GUH, achter.add(opzij.scale(1.2)).add(0, -12, 0), kijk)
            .npc("roku", GuhNpcEntity.Kind.ROKU_GUH, achter.add(opzij.scale(-1.2)).add(0, -12, 0), kijk)
            .npc("kyoshi", GuhNpcEntity.Kind.KYOSHI_GUH, achter.subtract(naarMikai.scale(1.5)).add(opzij.scale(3)).add(0, -12, 0), kijk)
            .npc("kuruk", GuhNpcEntity.Kind.KURUK_GUH, achter.subtract(naarMikai.scale(1.5)).add(opzij.scale(-3)).add(0, -12, 0), kijk)
            .npc("yangchen", GuhNpcEntity.Kind.YANGCHEN_GUH, achter.subtract(naarMikai.scale(3)).add(opzij.scale(1.5)).add(0, -12, 0), kijk)
            .npc("szeto", GuhNpcEntity.Kind.SZETO_GUH, achter.subtract(naarMikai.scale(3)).add(opzij.scale(-1.5)).add(0, -12, 0), kijk);

        // No opening zwart: tick 0 starts on Mikai's blast, followed by the player's buk and the
        // shake at 8. The predecessors rise over 35 ticks each, starting 5 ticks apart from 165 to
        // 190, and end 0.4, 0.8 or 1.4 up depending on their row. The choir sound is requested
        // through E2Audio.geluid at 166.
        b.camera(0, jij.add(naarMikai.scale(2.5)).add(opzij.scale(1.5)).add(0, 1.6, 0), jij.add(0, 1, 0))
         .animatie("mikai", 0, "vuurstoot")
         .deeltjes(4, ParticleTypes.FLAME, jij.add(naarMikai.scale(2)).add(0, 1.2, 0), 80, 0.8)
         .animatie("speler", 8, "buk")
         .schud(8, 1.0f, 16)
         .geluid(8, () -> SoundEvents.STONE_BREAK, 1, 0.6f)
         .zeg(14, "", "litteken", 90)
         .zeg(108, "", "open", 50)
         .deeltjes(160, ParticleTypes.END_ROD, jij.add(0, 1, 0), 120, 1.5)
         .geluid(160, () -> SoundEvents.BEACON_ACTIVATE, 1, 0.8f)
         .geluid(166, E2Audio.geluid("moment.duel_koor"), 0.6f, 1.0f)
         .animatie("speler", 160, "sta").schud(160, 0.6f, 40)
         .loop("aang", 165, 200, achter.add(opzij.scale(1.2)).add(0, 0.4, 0))
         .loop("roku", 170, 205, achter.add(opzij.scale(-1.2)).add(0, 0.4, 0))
         .loop("kyoshi", 175, 210, achter.subtract(naarMikai.scale(1.5)).add(opzij.scale(3)).add(0, 0.8, 0))
         .loop("kuruk", 180, 215, achter.subtract(naarMikai.scale(1.5)).add(opzij.scale(-3)).add(0, 0.8, 0))
         .loop("yangchen", 185, 220, achter.subtract(naarMikai.scale(3)).add(opzij.scale(1.5)).add(0, 1.4, 0))
         .loop("szeto", 190, 225, achter.subtract(naarMikai.scale(3)).add(opzij.scale(-1.5)).add(0, 1.4, 0))
         .cameraKnip(168, jij.add(naarMikai.scale(5)).add(0, 2.5, 0), achter.add(0, 1.5, 0))
         .zeg(230, "roku", "bij_je", 50)
         .zeg(282, "kyoshi", "alle", 45)
         .zeg(329, "aang", "ga", 55).animatie("aang", 329, "lach")
         .cameraKnipVolgt(386, jij.add(naarMikai.scale(1.8)).add(0, 1.7, 0), "speler")
         .deeltjes(390, ParticleTypes.CLOUD, jij.add(0, 1, 0), 40, 1.4)
         .deeltjes(400, ParticleTypes.SPLASH, jij.add(0, 1, 0), 60, 1.4)
         .deeltjes(410, ParticleTypes.FLAME, jij.add(0, 1, 0), 60, 1.4)
         .deeltjes(420, ParticleTypes.END_ROD, jij.add(0, 1.6, 0), 40, 1.0)
         .zeg(388, "", "ogen", 90)
         .cameraKnipVolgt(480, mikai.subtract(naarMikai.scale(3)).add(0, 2.2, 0), "mikai")
         .zeg(482, "mikai", "wat_ben_jij", 60).animatie("mikai", 482, "brul")
         .cameraKnip(545, jij.subtract(naarMikai.scale(5)).add(0, 3, 0), mikai.add(0, 2, 0))
         .zeg(547, "", "laatste_ronde", 60)
         .zwart(615, 640);
        return b.registreer();
    }

    // ────────────────────────────────────────────────────────── TREK WEG

    private static Cutscene trekWeg() {
        String a = "duel_speler";
        Vec3 jij = vec(0.5, 0, 0.5);
        Vec3 mikai = r(a, "duel_mikai", 0, 0, 0);
        // Horizontal unit vector toward Mikai's plek.
        Vec3 naarMikai = mikai.subtract(jij).multiply(1, 0, 1).normalize();
        // Mikai lies 1.8 blocks in front of the player. Both Mikai actors and every effect use
        // this point.
        Vec3 ligt = jij.add(naarMikai.scale(1.8));
        Cutscene.Builder b = finale("trek_weg", 780).speler(jij, Cutscene.yawVan(naarMikai))
            .npc("mikai", GuhNpcEntity.Kind.VUURHEER_MIKAI_KOMEET, ligt, Cutscene.yawVan(naarMikai.scale(-1)))
            .npc("mikai_vadsig", GuhNpcEntity.Kind.VUURHEER_MIKAI_VADSIG, ligt.add(0, -20, 0), Cutscene.yawVan(naarMikai.scale(-1)));   // eerst verborgen onder de grond

        // Perpendicular to naarMikai; the cameras are set beside the pair along it.
        Vec3 zij = vec(-naarMikai.z, 0, naarMikai.x);
        // The player steps to 0.9 short of Mikai over 150–170 and crouches at 160. The light
        // effects run 236–280, and after the swap the camera follows mikai_vadsig from 352. The
        // small flames 0.6 to the side at 526 and 560 go with the line at 524.
        b.zwart(0, 15)
         .camera(0, jij.add(zij.scale(3.5)).add(0, 2.2, 0), ligt.add(0, 0.8, 0))
         .animatie("mikai", 0, "buk")
         .zeg(18, "", "ademt", 80)
         .cameraKnipVolgt(102, ligt.add(zij.scale(-2)).add(0, 1.2, 0), "mikai")
         .zeg(104, "mikai", "maak_af", 45)
         .loop("speler", 150, 170, ligt.subtract(naarMikai.scale(0.9)))
         .cameraKnip(152, ligt.add(zij.scale(2.5)).add(0, 1.6, 0), ligt.add(0, 1.0, 0))
         .zeg(154, "", "poten", 80)
         .animatie("speler", 160, "buk")
         .deeltjes(236, ParticleTypes.END_ROD, ligt.add(0, 1.2, 0), 80, 0.8)
         .deeltjes(250, ParticleTypes.SQUID_INK, ligt.add(0, 1.0, 0), 40, 0.6)
         .deeltjes(280, ParticleTypes.END_ROD, ligt.add(0, 1.2, 0), 120, 1.2)
         .geluid(236, () -> SoundEvents.BEACON_POWER_SELECT, 1, 0.8f)
         .schud(250, 0.8f, 60)
         .zeg(238, "", "licht", 90)
         .zwart(330, 352)
         // tijdens het zwart wisselt de komeet-Mikai met de vadsige
         .loop("mikai", 340, 341, ligt.add(0, -20, 0))
         .loop("mikai_vadsig", 340, 341, ligt)
         .animatie("speler", 342, "sta")
         .cameraKnipVolgt(352, ligt.add(zij.scale(2)).add(0, 1.3, 0), "mikai_vadsig")
         .zeg(356, "mikai_vadsig", "vol", 60).animatie("mikai_vadsig", 356, "smul")
         .zeg(420, "", "tevreden", 100)
         .deeltjes(526, ParticleTypes.SMALL_FLAME, ligt.add(zij.scale(0.6)).add(0, 1.3, 0), 6, 0.05)
         .deeltjes(560, ParticleTypes.SMALL_FLAME, ligt.add(zij.scale(0.6)).add(0, 1.3, 0), 6, 0.05)
         .zeg(524, "", "vlammetje", 100)
         .zeg(624, "mikai_vadsig", "dutje", 60)
         .animatie("mikai_vadsig", 660, "boer")
         .cameraKnip(690, jij.add(zij.scale(6)).add(0, 4.0, 0), ligt)
         .zeg(692, "", "snurkt", 60)
         .zwart(755, 780);
        return b.registreer();
    }

    // ────────────────────────────────────────────────────────── DE KRONING

    private static Cutscene kroning() {
        // Zuka stands on the anchor. The plaza is 5 along z and 2 lower, where the player and the
        // crowd face him with yaw 180.
        Vec3 zuka = vec(0.5, 0, 0.5);
        Vec3 plein = vec(0.5, -2, 5.5);
        // The friends stand 1.4 apart on x around the player. Seven burgers of mixed kinds form a
        // wider arc 4 to 8 further along z.
        Cutscene.Builder b = finale("kroning", 1404).verbergEcht(26)
            .speler(plein, 180)
            .npc("zuka", GuhNpcEntity.Kind.ZUKA_VUURHEER, zuka, 0)
            .npc("miroh", GuhNpcEntity.Kind.OOM_MIROH_LOTUS, zuka.add(-2, 0, 0.3), 30)
            .npc("aang", GuhNpcEntity.Kind.AANG_GUH, plein.add(-1.4, 0, -0.2), 180)
            .npc("katara", GuhNpcEntity.Kind.KATARA_GUH, plein.add(-2.8, 0, 0.3), 180)
            .npc("sokka", GuhNpcEntity.Kind.SOKKA_GUH, plein.add(1.4, 0, -0.2), 180)
            .npc("toph", GuhNpcEntity.Kind.TOPH_GUH, plein.add(2.8, 0, 0.3), 180)
            .npc("suki", GuhNpcEntity.Kind.SUKI_GUH, plein.add(4.2, 0, 0.6), 180)
            .npc("burger_1", GuhNpcEntity.Kind.VUURNATIE_BURGER_MIKA, plein.add(-6, 0, 4), 180)
            .npc("burger_2", GuhNpcEntity.Kind.VUURNATIE_BURGER_MIKA, plein.add(-3, 0, 6), 180)
            .npc("burger_3", GuhNpcEntity.Kind.GEVANGENE_GUH, plein.add(0, 0, 7), 180)
            .npc("burger_4", GuhNpcEntity.Kind.ZONNEKRIJGER_GUH, plein.add(3, 0, 6), 180)
            .npc("burger_5", GuhNpcEntity.Kind.VUURNATIE_LEERLING, plein.add(6, 0, 4), 180)
            .npc("burger_6", GuhNpcEntity.Kind.BA_SING_GUH_BURGER, plein.add(-5, 0, 8), 180)
            .npc("burger_7", GuhNpcEntity.Kind.WATERSTAM_GUH, plein.add(5, 0, 8), 180)
            .acteur("appa", E2AppaFeature.APPA_GUH, plein.add(-10, 0, 3), 150)
            .acteur("momo", E2AppaFeature.MOMO_GUH, plein.add(-1, 0, 0.8), 180);

        // Zuka walks from his spot to 1.6 in front of the player's plaza spot over 832–884, then
        // looks at the player and bows at 886. The closing fireworks fire 30 ticks apart at 1244,
        // 1274 and 1304, each with its own sound, while the camera key at 1354 pulls back to 18 up
        // and 30 along z from the plaza.
        b.zwart(0, 20)
         .camera(0, plein.add(0, 14, 20), zuka.add(0, 1, 0))
         .camera(105, plein.add(0, 6, 12), zuka.add(0, 1.5, 0))
         .deeltjes(30, ParticleTypes.FIREWORK, zuka.add(0, 12, -6), 60, 6)
         .geluid(30, () -> SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 0.8f, 1)
         .zeg(24, "", "ochtend", 80)
         .cameraKnip(108, zuka.add(-2.5, 1.8, 3.5), zuka.add(-0.8, 1.6, 0))
         .zeg(110, "", "kroon", 70)
         .animatie("miroh", 112, "wijsheid")
         .deeltjes(150, ParticleTypes.WAX_ON, zuka.add(0, 2.2, 0), 30, 0.4)
         .geluid(150, () -> SoundEvents.PLAYER_LEVELUP, 0.8f, 1)
         .cameraKnipVolgt(182, zuka.add(1.5, 1.4, 4), "zuka")
         .zeg(184, "zuka", "voorbij", 90).animatie("zuka", 184, "praat")
         .zeg(278, "zuka", "proberen", 90)
         .zeg(372, "zuka", "oom", 60)
         .animatie("miroh", 380, "lach")
         .zeg(436, "zuka", "vader", 100).animatie("zuka", 436, "praat")
         .cameraKnip(540, plein.add(0, 4, 10), plein.add(0, 1, 2))
         .animatie("burger_1", 542, "groet")
         .animatie("burger_3", 542, "juich")
         .animatie("burger_5", 544, "dans")
         .animatie("burger_4", 544, "zonnegroet")
         .deeltjes(544, ParticleTypes.FIREWORK, plein.add(0, 10, -4), 80, 6)
         .geluid(544, () -> SoundEvents.FIREWORK_ROCKET_TWINKLE, 1, 1)
         .cameraKnipVolgt(548, plein.add(2.5, 1.6, -2), "sokka")
         .zeg(550, "sokka", "plan", 70).animatie("sokka", 550, "plan")
         .cameraKnipVolgt(622, plein.add(4, 1.4, -2), "toph")
         .zeg(624, "toph", "voeten", 55).animatie("toph", 624, "lach")
         .cameraKnipVolgt(681, plein.add(-4, 1.6, -2), "katara")
         .zeg(683, "katara", "samen", 55).animatie("katara", 683, "armen")
         .cameraKnip(740, plein.add(-1, 1.6, -2.5), plein.add(-0.7, 1.2, 0))
         .kijk("aang", 738, plein.add(0, 1, 0))
         .zeg(742, "aang", "juiste_guh", 90).animatie("aang", 742, "lach")
         .loop("zuka", 832, 884, plein.add(0, 0, -1.6))
         .cameraKnip(834, plein.add(1.5, 1.7, -4), plein.add(0, 1.4, -1))
         .zeg(886, "zuka", "dank", 90)
         .kijk("zuka", 884, plein.add(0, 1, 0)).animatie("zuka", 886, "buig")
         .cameraKnipVolgt(980, zuka.add(-3.5, 1.6, 3), "miroh")
         .zeg(982, "miroh", "mooiste_dag", 100).animatie("miroh", 982, "thee")
         .zeg(1084, "miroh", "theehuis", 70).animatie("miroh", 1084, "lach")
         .cameraKnip(1158, plein.add(0, 5, 16), zuka.add(0, 2, 0))
         .camera(1354, plein.add(0, 18, 30), zuka.add(0, 4, 0))
         .zeg(1160, "", "zo", 80)
         .deeltjes(1244, ParticleTypes.FIREWORK, zuka.add(-6, 14, -4), 100, 7)
         .deeltjes(1274, ParticleTypes.FIREWORK, zuka.add(6, 16, -4), 100, 7)
         .deeltjes(1304, ParticleTypes.FIREWORK, zuka.add(0, 20, -8), 140, 9)
         .geluid(1244, () -> SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 1, 1)
         .geluid(1274, () -> SoundEvents.FIREWORK_ROCKET_BLAST, 1, 0.9f)
         .geluid(1304, () -> SoundEvents.FIREWORK_ROCKET_TWINKLE_FAR, 1, 1)
         .zwart(1366, 1404);
        return b.registreer();
    }

    // ────────────────────────────────────────────────────────── DE AFTITELING

    private static Cutscene aftiteling() {
        Vec3 m = vec(0.5, 0, 0.5);
        // Camera-only scene: no actors are placed. Five camera keys move from 20 in front of the
        // centre up to 100 high, looking away along z by the end.
        Cutscene.Builder b = finale("aftiteling", 1500)
            .camera(0, m.add(0, 6, 20), m.add(0, 3, 0))
            .camera(300, m.add(-30, 30, 40), m.add(0, 5, 0))
            .camera(700, m.add(-60, 60, 0), m.add(0, 0, 40))
            .camera(1100, m.add(0, 80, -60), m.add(0, 0, 60))
            .camera(1440, m.add(40, 100, -20), m.add(0, 40, 200));
        // Fifteen credit lines, each passed to lied as a key.
        String[] regels = {"titel", "jij", "aang", "waterstam", "toph", "zuka_miroh", "appa_momo", "suki", "mikai",
            "azula", "voorgangers", "wezens", "muziek", "knipoog", "iedereen"};
        // elke regel krijgt een vast tijdvak
        int t = 20;
        // Each line starts 86 ticks after the previous one and is given 80 (stap - 6). The first
        // starts at 20, and the fifteenth at 20 + 14·86 = 1224, running to 1304.
        int stap = 86;
        for (String regel : regels) {
            b.lied(t, regel, stap - 6);
            // After the loop, t is 20 + 15·86 = 1310, so "einde" runs from 1320 to 1410, before
            // zwart(1460,1500). A sixteenth line would move it to 1406–1496, into the closing
            // zwart.
            t += stap;
        }
        b.deeltjes(40, ParticleTypes.FIREWORK, m.add(0, 30, -10), 80, 10)
         .deeltjes(400, ParticleTypes.FIREWORK, m.add(-30, 40, 10), 80, 12)
         .deeltjes(800, ParticleTypes.FIREWORK, m.add(-10, 50, 40), 100, 14)
         .zeg(t + 10, "", "einde", 90)
         .zwart(1460, 1500);
        return b.registreer();
    }

    // ────────────────────────────────────────────────────────── KNIPOOG: STITCH

    private static Cutscene knipoogStitch() {
        // The three cell doors, the guard and the camera are all measured around the control-panel
        // anchor.
        String a = "knipoog_stitch_paneel";
        Vec3 deur1 = r(a, "knipoog_stitch_celdeur_1", 0, 0, 0);
        Vec3 deur2 = r(a, "knipoog_stitch_celdeur_2", 0, 0, 0);
        Vec3 deur3 = r(a, "knipoog_stitch_celdeur_3", 0, 0, 0);
        // Default camera spot from the camera plek's own position. It is replaced below when that
        // plek has points.
        Vec3 oog = r(a, "knipoog_stitch_camera", 0, 0, 0);
        Plekken.Plek cam = Plekken.plek(S, "knipoog_stitch_camera");
        // Without the anchor, ap becomes BlockPos.ZERO, so the point below comes out in absolute
        // coordinates.
        BlockPos ap = Plekken.plek(S, a) == null ? BlockPos.ZERO : Plekken.plek(S, a).pos();
        if (cam != null && !cam.punten().isEmpty()) {
            // eerste punt van de camera-plek, midden in het blok
            BlockPos o = cam.punten().get(0);
            // Centred on all three axes, including +0.5 on y, unlike r. Example: point (5,70,8)
            // with anchor (2,68,8) gives (3.5, 2.5, 0.5).
            oog = new Vec3(o.getX() - ap.getX() + 0.5, o.getY() - ap.getY() + 0.5, o.getZ() - ap.getZ() + 0.5);
        }
        // Built by hand rather than through vuur(), with the same tag, map and cameraOntwijkt plus
        // verbergEcht(6). Stitch is added through guh with a GuhVariant, 1 block up on the
        // anchor's centre.
        Cutscene.Builder b = Cutscene.maak(ID + "knipoog_stitch").duur(170).bij("guhvatar_vuur")
            .kaart("einde2_h4_vuur").cameraOntwijkt().verbergEcht(6)
            .guh("stitch", GuhVariant.STITCH626, vec(0.5, 1, 0.5), 90)
            .npc("bewaker", GuhNpcEntity.Kind.VUURNATIE_MIKA, r(a, "knipoog_stitch_bewaker", 0, 0, 0), 180);
        // The two button clicks and the lever at 52–66 come before the cut at 72. The three doors
        // then open 4 ticks apart (74, 78, 82), each with its own pitch and a puff 1 up at its
        // door.
        b.camera(0, oog, vec(0.5, 1.4, 0.5))
         .zeg(8, "stitch", "aloha", 40).animatie("stitch", 8, "spring")
         .geluid(52, () -> SoundEvents.STONE_BUTTON_CLICK_ON, 1, 1)
         .geluid(59, () -> SoundEvents.STONE_BUTTON_CLICK_ON, 1, 1.2f)
         .geluid(66, () -> SoundEvents.LEVER_CLICK, 1, 1)
         .cameraKnip(72, deur2.add(0, 4, 5), deur2.add(0, 1, 0))
         .geluid(74, () -> SoundEvents.IRON_DOOR_OPEN, 1, 1)
         .geluid(78, () -> SoundEvents.IRON_DOOR_OPEN, 1, 0.9f)
         .geluid(82, () -> SoundEvents.IRON_DOOR_OPEN, 1, 1.1f)
         .deeltjes(74, ParticleTypes.POOF, deur1.add(0, 1, 0), 10, 0.3)
         .deeltjes(78, ParticleTypes.POOF, deur2.add(0, 1, 0), 10, 0.3)
         .deeltjes(82, ParticleTypes.POOF, deur3.add(0, 1, 0), 10, 0.3)
         .cameraKnipVolgt(100, r(a, "knipoog_stitch_bewaker", 1.5, 1.6, -2), "bewaker")
         .zeg(102, "bewaker", "wie", 60).animatie("bewaker", 102, "duw");
        return b.registreer();
    }

    // ────────────────────────────────────────────────────────── KNIPOOG: SJOKKEL

    private static Cutscene knipoogSjokkel() {
        String a = "knipoog_sjokkel_finish";
        // The path's points become the shell's route; the camera plek is optional, as in
        // knipoogStitch.
        Plekken.Plek pad = Plekken.plek(S, "knipoog_sjokkel");
        Plekken.Plek cam = Plekken.plek(S, "knipoog_sjokkel_camera");
        // Same ZERO fallback as in knipoogStitch: without the finish anchor, the route stays in
        // absolute coordinates plus 0.5 on x and z.
        BlockPos ap = Plekken.plek(S, a) == null ? BlockPos.ZERO : Plekken.plek(S, a).pos();
        List<Vec3> punten = new ArrayList<>();
        if (pad != null) {
            for (BlockPos q : pad.punten()) {
                // Relative to the finish anchor, centred on x and z but not on y.
                punten.add(new Vec3(q.getX() - ap.getX() + 0.5, q.getY() - ap.getY(), q.getZ() - ap.getZ() + 0.5));
            }
        }
        // Two points are the minimum for a walk, and this also keeps the divisor below at one or
        // more. The fallback has three points, each 1 block up.
        if (punten.size() < 2) {
            // terugval-route als het pad ontbreekt
            punten = List.of(vec(6.5, 1, 6.5), vec(3.5, 1, 3.5), vec(1.5, 1, 0.5));
        }
        // Default camera spot, replaced by the camera plek's first point when there is one.
        Vec3 oog = vec(9.5, 4.5, 3.5);
        if (cam != null && !cam.punten().isEmpty()) {
            BlockPos o = cam.punten().get(0);
            oog = new Vec3(o.getX() - ap.getX() + 0.5, o.getY() - ap.getY() + 0.5, o.getZ() - ap.getZ() + 0.5);
        }
        // The last route point is the finish; Aang waits 2 toward -x and 2.5 toward +z of it.
        Vec3 finish = punten.get(punten.size() - 1);
        // The shell spawns on the first point, with its yaw taken from the vector toward the
        // finish.
        Cutscene.Builder b = Cutscene.maak(ID + "knipoog_sjokkel_finish").duur(180).bij("guhvatar_finale")
            .kaart("einde2_h4_vuur").cameraOntwijkt()
            .acteur("sjokkel", LanddiertjesFeature.SHUCKLE, punten.get(0), Cutscene.yawVan(finish.subtract(punten.get(0))))
            .npc("aang", GuhNpcEntity.Kind.AANG_GUH, finish.add(-2, 0, 2.5), 140);
        // de route wordt gelijk verdeeld over 110 ticks
        int t = 0;
        // Integer division: three points give 55 ticks per leg, ending at 110, while four points
        // give 36 per leg, ending at 108. With 112 or more points each leg gets 0 ticks.
        int stuk = 110 / (punten.size() - 1);
        for (int i = 1; i < punten.size(); i++) {
            // Each leg starts where the previous one ended and walks to point i; point 0 is the
            // spawn spot.
            b.loop("sjokkel", t, t + stuk, punten.get(i));
            t += stuk;
        }
        // The firework and sound at 118 and Aang's line at 124 come after the walk has ended (at
        // most tick 110) and within the 180-tick duration.
        b.camera(0, oog, finish.add(0, 0.3, 0))
         .zeg(6, "", "sjokkel", 70)
         .deeltjes(118, ParticleTypes.FIREWORK, finish.add(0, 1.5, 0), 30, 0.8)
         .geluid(118, () -> SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.8f, 1.2f)
         .zeg(124, "aang", "gehaald", 45)
         .animatie("aang", 124, "lach");
        return b.registreer();
    }
}
