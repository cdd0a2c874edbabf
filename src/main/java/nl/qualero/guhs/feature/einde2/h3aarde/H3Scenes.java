/*
 * Builds and registers the cutscenes for the ba_sing_guh city map. Each factory method reads named
 * markers from that map's sidecar through Plekken and converts them into offsets from an anchor
 * marker. It then feeds those offsets, with actors, camera keyframes, lines, sounds and particles,
 * into a Cutscene builder. The static scene fields run these factories during class
 * initialisation, and reg stores each resulting Scene in ALLE, so loading the class is what
 * registers them. At play time speel resolves the scene's anchor name to a block position in the
 * given city. A missing marker does not abort the build: it logs a warning and falls back to
 * BlockPos.ZERO or a default camera.
 */
package nl.qualero.guhs.feature.einde2.h3aarde;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.appa.E2AppaFeature;
import nl.qualero.guhs.feature.einde2.audio.E2Audio;
import nl.qualero.guhs.feature.einde2.audio.LuTenLied;
import nl.qualero.guhs.feature.landdiertjes.LanddiertjesFeature;
import nl.qualero.guhs.feature.mewtwo.MewtwoFeature;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Cutscenes;

import org.slf4j.Logger;

/**
 * De cutscenes van Ba Sing Guh (einde2, h3_aarde). De posities komen uit de markers van de sidecar
 * en worden omgerekend naar posities ten opzichte van het anker van elke scène.
 */
public final class H3Scenes {
    /**
     * Used during class initialisation by markerPos and cam, so it must stay declared above the
     * scene fields whose factories call them.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Holds only static members and is never instantiated.
     */
    private H3Scenes() {
    }

    /** De kaart van deze stad — de sidecar waar elke scène zijn markers vandaan haalt. */
    private static final String LEVEL = "ba_sing_guh";

    /** Een scène en het anker waar hij zich afspeelt. */
    public record Scene(Cutscene cutscene, String anker) {
        /**
         * Delegates to the cutscene id, which maak builds as einde2_h3_aarde_ plus the scene name,
         * for example einde2_h3_aarde_loket. This differs from the short key the scene has in
         * ALLE.
         */
        public String id() {
            return cutscene.id();
        }
    }

    /** Alle scènes, in de volgorde zoals ze geregistreerd zijn. */
    public static final Map<String, Scene> ALLE = new LinkedHashMap<>();

    /** De tick waarop het Lu Ten-lied in de scène ophoudt. */
    private static final int LIED_EINDE = 1400;

    /** Wereldcoördinaten van Appa's vliegroute; {@link #vlucht} rekent ze om naar het anker. */
    private static final double[][] VLUCHT = {
        {48, 82, 134},
        {18, 70, 143},
        {15.5, 50, 145.5},
        {0, 60, 138},
        {-40, 70, 128},
    };

    /**
     * Each scene field runs its factory during class initialisation, in the order written here,
     * and that order is also the insertion order of ALLE. LOGGER, ALLE and VLUCHT are declared
     * above these fields, so they are already set when the factories run. Moving these fields
     * above ALLE or VLUCHT would make reg or vlucht hit null.
     */
    public static final Scene AANKOMST = aankomst();
    public static final Scene LOKET = loket();
    public static final Scene AARDROMMEL = aardrommel();
    public static final Scene JASMIJN_DRAAK = jasmijnDraak();

    /**
     * The dai li in this scene are added in a loop inside appaOntvoerd, not as separate builder
     * calls.
     */
    public static final Scene APPA_ONTVOERD = appaOntvoerd();

    public static final Scene LONG_FENG = longFeng();
    public static final Scene WEERZIEN = weerzien();

    /**
     * Reading LuTenLied.REGELS while this field initialises also loads LuTenLied as part of this
     * class's initialisation.
     */
    public static final Scene LU_TEN = luTen();
    /**
     * The val scene calls shiftTick, whose constants VAL_IN and VAL_EXTRA are declared further
     * down. Both are compile-time constants, so they already hold their values when this field
     * runs.
     */
    public static final Scene VAL = val();

    /**
     * The two knipoog scenes also read a path marker straight from Plekken, and use hard-coded
     * fallback points when that marker is missing.
     */
    public static final Scene KNIPOOG_MEWTWO = knipoogMewtwo();
    public static final Scene KNIPOOG_SJOKKEL = knipoogSjokkel();

    /**
     * From here on, several scenes place actors and cameras by absolute world coordinates through
     * relativePos instead of by named markers.
     */
    public static final Scene LERAAR = leraar();
    public static final Scene MIDDENRING = middenring();
    public static final Scene UITNODIGING = uitnodiging();
    public static final Scene GEVOLGD = gevolgd();
    public static final Scene NA_APPA = naAppa();
    public static final Scene WAAROM_MIROH = waaromMiroh();
    public static final Scene KATARA_WEG = kataraWeg();
    public static final Scene KRISTALCEL = kristalcel();
    public static final Scene MIROH_GEVANGEN = mirohGevangen();
    /**
     * ontsnapping and koers share the flight route in VLUCHT: koers starts at waypoint 2, which is
     * where ontsnapping ends.
     */
    public static final Scene ONTSNAPPING = ontsnapping();
    public static final Scene KOERS = koers();

    /** In de val-scène schuift alles vanaf tick VAL_IN VAL_EXTRA ticks op. */
    private static final int VAL_IN = 470;
    /**
     * Together with VAL_IN: ticks before 470 stay where they are, and every later tick moves 240
     * ticks on. This opens a gap from 470 to 710 that val fills with lines added at unshifted
     * ticks.
     */
    private static final int VAL_EXTRA = 240;

    /**
     * Example: shiftTick(300) is 300, shiftTick(469) is 469, shiftTick(470) is 710, and
     * shiftTick(1680) is 1920, which is the val scene's total duration.
     */
    private static int shiftTick(int t) {
        return t < VAL_IN ? t : t + VAL_EXTRA;
    }

    /** Roep dit aan om de klasse te laden (en z'n scènes te registreren). */
    static void registreer() {
        // Only reads the size of ALLE. The real work is the class initialisation that the first
        // call triggers, which builds and registers every scene field. Later calls just log again.
        LOGGER.debug("einde2 h3_aarde: {} scenes", ALLE.size());
    }

    /** Speel een scène op zijn anker van deze lijn. */
    public static boolean speel(ServerPlayer p, E2H3Aarde.Stad stad, Scene s, @Nullable Consumer<ServerPlayer> daarna) {
        // The anchor is looked up per city at play time, so one Scene can play in any Stad that
        // has a position for its anchor name. A null position means the scene cannot be placed in
        // that city.
        BlockPos anker = stad.pos(s.anker());
        // Short-circuits: with no anchor, Cutscenes.speel is never called and false is returned.
        // Otherwise its result is passed through unchanged, with the cutscene played unrotated.
        return anker != null && Cutscenes.speel(p, s.cutscene(), anker, Rotation.NONE, daarna);
    }

    /**
     * Als {@link #speel}, maar met de muziek van {@code moment}; die stopt zodra de scène eindigt,
     * of meteen als de scène niet start.
     */
    public static boolean speelMetMuziek(ServerPlayer p, E2H3Aarde.Stad stad, Scene s, String moment,
                                         @Nullable Consumer<ServerPlayer> daarna) {
        // The music starts before the scene is attempted, so both outcomes below have to stop it.
        E2Audio.moment(p, moment);
        // The callback handed to speel is a wrapper. It first stops the music moment, passing 40,
        // and only then runs daarna if one was given; a null daarna just means there is no
        // follow-up.
        boolean ok = speel(p, stad, s, speler -> {
            E2Audio.stopMoment(speler, 40);
            if (daarna != null) daarna.accept(speler);
        });
        // When the scene does not start, the wrapper is never called, so the music is stopped here
        // straight away, passing 10.
        if (!ok) E2Audio.stopMoment(p, 10);
        return ok;
    }

    /* ================================================================== MARKERS */

    private static BlockPos markerPos(String id) {
        // Markers are read from the LEVEL sidecar on every call; nothing is cached in this class.
        Plekken.Plek p = Plekken.plek(LEVEL, id);
        if (p == null) {
            // BlockPos.ZERO as a fallback means any offset computed against it equals the other
            // position's raw world coordinates. The scene is therefore still built, but lands in
            // the wrong place.
            LOGGER.warn("einde2 h3_aarde: the sidecar of {} has no marker {} (scene positions fall back to the anchor)", LEVEL, id);
            return BlockPos.ZERO;
        }
        return p.pos();
    }

    /** Positie van een marker ten opzichte van het anker, midden op het blok. */
    private static Vec3 op(String anker, String id) {
        // Without offsets, op(a, a) is (0.5, 0, 0.5): the centre of the anchor block, at its floor
        // level.
        return op(anker, id, 0, 0, 0);
    }

    /** Zelfde, maar dan verschoven. */
    private static Vec3 op(String anker, String id, double dx, double dy, double dz) {
        // Both markers are resolved separately. If either one is missing, ZERO takes its place in
        // the subtraction.
        BlockPos a = markerPos(anker), b = markerPos(id);
        // X and Z get +0.5 to stand in the middle of the block, but Y gets nothing, so the
        // position sits on the block's floor. Example: anchor at (10, 60, 20), marker at (13, 61,
        // 18) and offsets (1, 0, 0) give (4.5, 1, -1.5).
        return new Vec3(b.getX() - a.getX() + 0.5 + dx, b.getY() - a.getY() + dy, b.getZ() - a.getZ() + 0.5 + dz);
    }

    /** Een blokpositie ten opzichte van het anker, midden in het blok. */
    private static Vec3 blok(String anker, BlockPos t) {
        BlockPos a = markerPos(anker);
        // Unlike op, Y also gets +0.5, which puts the point in the very centre of the block. cam
        // and the knipoog paths use this. Example: anchor at (10, 60, 20) and t at (14, 65, 20)
        // give (4.5, 5.5, 0.5).
        return new Vec3(t.getX() - a.getX() + 0.5, t.getY() - a.getY() + 0.5, t.getZ() - a.getZ() + 0.5);
    }

    /** Camera-ogen langs een pad en het punt waar ze naar kijken. */
    private record Cam(java.util.List<Vec3> ogen, Vec3 kijk) {
        /**
         * Clamps a non-negative index to the last eye, so asking a two-eye camera for oog(3)
         * returns its second eye instead of throwing. ogen is never empty, because cam always
         * supplies at least one eye.
         */
        Vec3 oog(int i) {
            return ogen.get(Math.min(i, ogen.size() - 1));
        }
    }

    /**
     * De camerapunten van een scène: alle punten behalve het laatste zijn ogen, het laatste is het
     * kijkpunt. Met minder dan twee punten wordt het een vaste standaardcamera.
     */
    private static Cam cam(String anker, String scene) {
        // The camera marker is named after the scene key plus _camera, for example
        // h3_loket_camera, and holds a list of block positions.
        Plekken.Plek p = Plekken.plek(LEVEL, scene + "_camera");
        // At least two points are needed: one eye plus the look-at point.
        if (p == null || p.punten().size() < 2) {
            LOGGER.warn("einde2 h3_aarde: no camera {}_camera in the sidecar of {}", scene, LEVEL);
            // The fallback has a single eye at (4, 3, 4) looking at (0.5, 1, 0.5), both relative
            // to the anchor, so every oog(i) call returns that same eye.
            return new Cam(java.util.List.of(new Vec3(4, 3, 4)), new Vec3(0.5, 1, 0.5));
        }
        java.util.List<Vec3> ogen = new ArrayList<>();
        // Every point except the last becomes an eye, in marker order. Example: five points give
        // eyes 0 to 3, and the fifth point is the look-at point.
        for (int i = 0; i < p.punten().size() - 1; i++) ogen.add(blok(anker, p.punten().get(i)));
        return new Cam(ogen, blok(anker, p.punten().get(p.punten().size() - 1)));
    }

    /**
     * Shorthand for Vec3.add. The input vector is not changed; a new one is returned, so one base
     * position can be reused for several offsets.
     */
    private static Vec3 plus(Vec3 v, double dx, double dy, double dz) {
        return v.add(dx, dy, dz);
    }

    /** Een cutscene-builder voor deze lijn en kaart. */
    private static Cutscene.Builder maak(String naam) {
        // Every scene gets the id prefix einde2_h3_aarde_, belongs to the line E2H3Aarde.LIJN and
        // uses the map key einde2_h3_aarde.
        return Cutscene.maak("einde2_h3_aarde_" + naam).bij(E2H3Aarde.LIJN.id()).kaart("einde2_h3_aarde");
    }

    /**
     * Finishes the builder by calling registreer and stores the Scene in ALLE under the short
     * name. A repeated name would replace the earlier Scene in ALLE while keeping its original
     * position in the iteration order.
     */
    private static Scene reg(String naam, Cutscene.Builder b, String anker) {
        Scene s = new Scene(b.registreer(), anker);
        ALLE.put(naam, s);
        return s;
    }

    /**
     * The anchor is the marker aankomst_speler, and the player stands on it. The companions, Momo
     * and Appa are placed at fixed offsets around it, and four of them walk to points just short
     * of the buitenpoort marker between ticks 270 and 338. The last two camera keyframes use
     * oog(1); if the camera marker has only one eye, oog clamps them back to oog(0).
     */
    private static Scene aankomst() {
        String a = "aankomst_speler";
        Cam c = cam(a, "h3_aankomst");
        Vec3 poort = op(a, "buitenpoort");
        return reg("aankomst", maak("aankomst")
            .duur(340).verbergEcht(10)
            .speler(op(a, a), -90f)
            .npc("aang", GuhNpcEntity.Kind.AANG_GUH, op(a, a, 1.2, 0, -1.6), -90f)
            .npc("katara", GuhNpcEntity.Kind.KATARA_GUH, op(a, a, -0.8, 0, 1.6), -90f)
            .npc("sokka", GuhNpcEntity.Kind.SOKKA_GUH, op(a, a, 1.0, 0, 2.6), -90f)
            .acteur("momo", E2AppaFeature.MOMO_GUH, op(a, a, 2.0, 0, -0.4), -90f)
            .acteur("appa", E2AppaFeature.APPA_GUH, op(a, a, -6, 0, 0), -90f)
            .camera(0, c.oog(0), c.kijk()).camera(180, c.oog(1), c.kijk()).camera(340, plus(c.oog(1), 1.5, -0.5, 0), c.kijk())
            .zeg(12, "", "begin", 64)
            .kijk("sokka", 76, poort).zeg(80, "sokka", "muur", 52)
            .kijk("katara", 136, op(a, a)).zeg(140, "katara", "hoop", 56)
            .animatie("aang", 196, "lach").zeg(200, "aang", "knabbels", 54)
            .zeg(262, "", "poort", 60)
            .loop("aang", 270, 330, plus(poort, -3, 0, -1))
            .loop("sokka", 278, 338, plus(poort, -4, 0, 2))
            .loop("katara", 284, 338, plus(poort, -5, 0, 1))
            .loop("momo", 270, 320, plus(poort, -2, 0, 0)), a);
    }

    /**
     * Anchored on the loket marker itself, with the player 1.5 blocks further in +Z facing 180.
     * Each stamp animation gets a wood-hit sound six ticks after it starts, at pitch 0.7 and then
     * 0.8. The piston sound and the shake at 204 to 206 close the scene.
     */
    private static Scene loket() {
        String a = "loket";
        Cam c = cam(a, "h3_loket");
        return reg("loket", maak("loket")
            .duur(280).verbergEcht(6)
            .npc("loketguh", GuhNpcEntity.Kind.LOKETGUH, op(a, "loketguh"), 0f)
            .speler(op(a, a, 0, 0, 1.5), 180f)
            .camera(0, c.oog(0), c.kijk()).camera(280, plus(c.oog(0), 0.6, -0.3, -0.6), c.kijk())
            .animatie("loketguh", 16, "stempel").geluid(22, () -> SoundEvents.WOOD_HIT, 1f, 0.7f).zeg(12, "loketguh", "stempel", 40)
            .animatie("loketguh", 62, "stempel").geluid(68, () -> SoundEvents.WOOD_HIT, 1f, 0.8f).zeg(60, "loketguh", "papieren", 62)
            .animatie("loketguh", 128, "praat").zeg(130, "loketguh", "welkom", 66)
            .geluid(204, () -> SoundEvents.PISTON_EXTEND, 0.8f, 0.6f).schud(206, 0.4f, 10)
            .zeg(204, "", "poort", 64), a);
    }

    /**
     * Two camera sets alternate: the wide shot, and a low shot that follows Toph, joined by hard
     * cuts at 204, 262 and 384. Toph's stomp at 264 sets off the shake, blast and cloud at 270.
     * The kei actor then moves in two legs: 4 up and 7 out in Z by tick 288, then back down and on
     * to 11 in Z by 302, when the stone-fall sound plays.
     */
    private static Scene aardrommel() {
        String a = "toph";
        Cam wijd = cam(a, "h3_aardrommel"), laag = cam(a, "h3_aardrommel_toph");
        Vec3 kei = op(a, "kei");
        return reg("aardrommel", maak("aardrommel")
            .duur(520).verbergEcht(22)
            .npc("toph", GuhNpcEntity.Kind.TOPH_GUH, op(a, a), 0f)
            .npc("kei", GuhNpcEntity.Kind.KEI_GUH, kei, 180f)
            .npc("omroeper", GuhNpcEntity.Kind.AARDROMMEL_OMROEPER, op(a, "omroeper"), 0f)
            .npc("burger_1", GuhNpcEntity.Kind.BA_SING_GUH_BURGER, op(a, "omroeper", -3, 0, 0), 0f)
            .npc("burger_2", GuhNpcEntity.Kind.BA_SING_GUH_BURGER, op(a, "omroeper", 3, 0, 0), 0f)
            .speler(op(a, "rustpunt_2"), -45f)
            .camera(0, wijd.oog(0), wijd.kijk()).camera(200, plus(wijd.oog(0), 1, -0.5, 1), wijd.kijk())
            .cameraKnipVolgt(204, laag.oog(0), "toph")
            .camera(258, plus(laag.oog(0), 0.3, 0, 0.3), laag.kijk()).cameraKnip(262, wijd.oog(0), wijd.kijk())
            .camera(380, plus(wijd.oog(0), 1, -0.5, 1), wijd.kijk()).cameraKnipVolgt(384, laag.oog(0), "toph")
            .camera(520, plus(laag.oog(0), -0.4, 0.2, -0.4), laag.kijk())
            .animatie("omroeper", 10, "roep").zeg(10, "omroeper", "kei", 62)
            .animatie("kei", 78, "spierbal").zeg(80, "kei", "rotsen", 52)
            .animatie("omroeper", 138, "roep").zeg(140, "omroeper", "bandiet", 64)
            .animatie("toph", 208, "lach").zeg(210, "toph", "kom", 44)
            .animatie("toph", 264, "stamp").schud(270, 1.6f, 12).geluid(270, () -> SoundEvents.GENERIC_EXPLODE.value(), 0.5f, 1.4f)
            .deeltjes(270, ParticleTypes.CLOUD, plus(kei, 0, 0.5, 0), 30, 1.2)
            .loop("kei", 272, 288, plus(kei, 0, 4, 7))
            .loop("kei", 288, 302, plus(kei, 0, 0, 11))
            .geluid(302, () -> SoundEvents.STONE_FALL, 1f, 0.6f).zeg(320, "kei", "verslagen", 62)
            .zeg(390, "toph", "wie", 42)
            .kijk("toph", 436, op(a, "rustpunt_2")).animatie("toph", 438, "wijs").zeg(440, "toph", "jij", 74), a);
    }

    /**
     * The player stands 5.5 blocks in -Z from Miroh's anchor. Zuka walks from the zuka_ober marker
     * to a spot beside the player between 200 and 240, and back to that marker between 470 and
     * 520. Three camera markers are used, with cuts at 64, 200 and 384.
     */
    private static Scene jasmijnDraak() {
        String a = "miroh";
        Cam buiten = cam(a, "h3_thee_buiten"), binnen = cam(a, "h3_thee_binnen"), zuka = cam(a, "h3_thee_zuka");
        Vec3 speler = op(a, a, 0, 0, -5.5);
        return reg("jasmijn_draak", maak("jasmijn_draak")
            .duur(540).verbergEcht(12)
            .npc("miroh", GuhNpcEntity.Kind.OOM_MIROH, op(a, a), 180f)
            .npc("zuka", GuhNpcEntity.Kind.ZUKA, op(a, "zuka_ober"), 180f)
            .npc("klant_1", GuhNpcEntity.Kind.BA_SING_GUH_BURGER, op(a, "klant_1"), 180f)
            .npc("klant_2", GuhNpcEntity.Kind.BA_SING_GUH_BURGER, op(a, "klant_2"), 180f)
            .npc("klant_3", GuhNpcEntity.Kind.BA_SING_GUH_BURGER, op(a, "klant_3"), 0f)
            .speler(speler, 0f)
            .camera(0, buiten.oog(0), buiten.kijk()).camera(60, plus(buiten.oog(0), 0, -0.5, 1.5), buiten.kijk())
            .cameraKnip(64, binnen.oog(0), binnen.kijk()).camera(196, plus(binnen.oog(0), -0.5, 0, 0.5), binnen.kijk())
            .cameraKnipVolgt(200, zuka.oog(0), "zuka").camera(380, plus(zuka.oog(0), 0.5, 0, 0.5), zuka.kijk())
            .cameraKnip(384, binnen.oog(0), binnen.kijk()).camera(540, plus(binnen.oog(0), -0.8, 0, 0.8), binnen.kijk())
            .geluid(0, E2Audio.geluid("deuntje.theehuis"), 0.7f, 1f)
            .zeg(10, "", "draak", 54)
            .animatie("miroh", 68, "lach").zeg(70, "miroh", "welkom", 54)
            .animatie("miroh", 128, "thee").zeg(130, "miroh", "vreemde", 84)
            .loop("zuka", 200, 240, plus(speler, 0.8, 0, 1.2)).kijk("zuka", 240, speler).animatie("zuka", 242, "zucht")
            .zeg(244, "zuka", "thee", 34).geluid(244, () -> SoundEvents.DECORATED_POT_INSERT, 0.8f, 1.2f)
            .animatie("miroh", 290, "wijsheid").zeg(290, "miroh", "zuur", 64)
            .zeg(360, "zuka", "neef", 54)
            .zeg(420, "", "blik", 62)
            .loop("zuka", 470, 520, op(a, "zuka_ober")).animatie("miroh", 470, "praat").zeg(476, "miroh", "ketel", 64), a);
    }

    /**
     * At 1090 ticks this is told in three shots, separated by black intervals at 376-440 and
     * 782-830: the camp, the city, then the empty camp. The actors are relocated at 441-442, right
     * after the cut to the city shot, and Momo again at 829-830, at the end of the second black
     * interval.
     */
    private static Scene appaOntvoerd() {
        String a = "appa_kamp";
        Cam kamp = cam(a, "h3_appa_kamp"), stad = cam(a, "h3_appa_stad"), leeg = cam(a, "h3_appa_leeg");

        // Appa stands on the anchor marker itself, and Momo starts 2.6 blocks above him.
        Vec3 appa = op(a, a);
        // Plekken zonder eigen marker: waar de dai li Appa heen slepen, en diep onder de grond.
        Vec3 weg = op(a, a, -14, 0, -4);
        // Forty blocks straight below Appa. At ticks 441-442, Appa, Momo and the dai li are all
        // moved down here.
        Vec3 diep = op(a, a, 0, -40, 0);

        // The builder is kept in b so the dai li loop below can add to it before reg finishes the
        // chain.
        var b = maak("appa_ontvoerd")
            .duur(1090).verbergEcht(14)
            .acteur("appa", E2AppaFeature.APPA_GUH, appa, 90f)
            .acteur("momo", E2AppaFeature.MOMO_GUH, plus(appa, 0.6, 2.6, 0.2), 90f)
            .camera(0, kamp.oog(0), kamp.kijk()).camera(370, plus(kamp.oog(0), 1.5, -0.5, 1.5), kamp.kijk())
            .zwart(376, 440).cameraKnip(440, stad.oog(0), stad.kijk())
            .camera(780, plus(stad.oog(0), 3, -1, 2), stad.kijk()).zwart(782, 830)
            .cameraKnip(830, leeg.oog(0), leeg.kijk()).camera(1090, plus(leeg.oog(0), 0.6, 0.4, 0.6), leeg.kijk())
            .zeg(20, "", "dut", 74);

        // De dai li komen uit de grond omhoog rond Appa en slepen hem weg.
        double[][] dl = {{-3, -2.5}, {3, -2.5}, {-3, 2.5}, {3, 2.5}};
        // Each dai li starts 3 blocks below its corner and rises to it, staggered by 4 ticks; for
        // example, the third one (i = 2) rises from 126 to 142. Dai li with a negative X offset
        // face -90, the others face 90.
        for (int i = 0; i < dl.length; i++) {
            String n = "dai_li_" + (i + 1);
            Vec3 plek = plus(appa, dl[i][0], 0, dl[i][1]);
            // While Appa is dragged to weg from 300 to 372, each dai li heads to weg plus half its
            // corner offset, so they keep a 1.5 by 1.25 square around him. Each is later sunk to
            // diep, shifted i blocks in X, which places them 0 to 3 blocks apart.
            b.npc(n, GuhNpcEntity.Kind.DAI_LI_MIKA, plus(plek, 0, -3, 0), dl[i][0] < 0 ? -90f : 90f)
                .loop(n, 118 + i * 4, 134 + i * 4, plek)
                .animatie(n, 140, "stenen_hand")
                .loop(n, 300 + i * 3, 372, plus(weg, dl[i][0] * 0.5, 0, dl[i][1] * 0.5))
                .loop(n, 441, 442, plus(diep, i, 0, 0));
        }

        // The chain continues on the same builder the loop added to, so the dai li entries and
        // these events end up in one timeline.
        return reg("appa_ontvoerd", b
            .schud(120, 0.9f, 20).geluid(120, () -> SoundEvents.ROOTED_DIRT_BREAK, 1f, 0.5f)
            .deeltjes(120, ParticleTypes.CLOUD, plus(appa, 0, 0.5, 0), 40, 3.0)
            .zeg(130, "", "stenen", 50)

            .zeg(190, "dai_li_1", "mee", 54)

            .geluid(252, E2AppaFeature.BRUL::get, 1f, 0.8f)
            .zeg(256, "", "brul", 56)

            .loop("appa", 300, 372, weg)
            .loop("momo", 250, 300, plus(appa, -4, 0, 6))
            .zeg(326, "", "momo", 46)
            .loop("appa", 441, 442, diep).loop("momo", 441, 442, plus(diep, 0, 0, 2))
            .zeg(452, "", "dag1", 80)
            .zeg(540, "", "dag2", 84)
            .zeg(632, "", "dag3", 84)
            .zeg(722, "", "wacht", 56)
            .loop("momo", 829, 830, plus(appa, -1.5, 0, -0.5)).kijk("momo", 830, appa)
            .deeltjes(840, ParticleTypes.WHITE_ASH, plus(appa, 0, 0.3, 0), 18, 0.8)
            .zeg(846, "", "leeg", 62)
            .geluid(926, E2AppaFeature.MOMO::get, 0.7f, 0.7f)
            .zeg(930, "", "momo2", 64)
            .zeg(1010, "", "zoek", 64), a);
    }

    /**
     * Long Feng and two dai li start 5 and 7 blocks in -X from their marker and close in between
     * ticks 56 and 118. The team walks 6 blocks in +Z up to the laogai_team marker between 296 and
     * 344. From 490 to 516, Long Feng and the dai li sink 3 blocks below where they stood.
     */
    private static Scene longFeng() {
        String a = "appa_poort";
        Cam c = cam(a, "h3_laogai"), dicht = cam(a, "h3_laogai_long_feng");
        Vec3 lf = op(a, "laogai_long_feng");
        Vec3 team = op(a, "laogai_team");
        return reg("long_feng", maak("long_feng")
            .duur(520).verbergEcht(12)
            .speler(op(a, a, 0, 0, -1.2), 0f)
            .acteur("appa", E2AppaFeature.APPA_GUH, op(a, "appa_gevangen"), 180f)
            .npc("long_feng", GuhNpcEntity.Kind.LONG_FENG_MIKA, plus(lf, -5, 0, 0), -90f)
            .npc("dai_li_1", GuhNpcEntity.Kind.DAI_LI_MIKA, plus(lf, -7, 0, -1), -90f)
            .npc("dai_li_2", GuhNpcEntity.Kind.DAI_LI_MIKA, plus(lf, -7, 0, 1), -90f)
            .npc("aang", GuhNpcEntity.Kind.AANG_GUH, plus(team, -1, 0, -6), 0f)
            .npc("katara", GuhNpcEntity.Kind.KATARA_GUH, plus(team, 1, 0, -6), 0f)
            .npc("sokka", GuhNpcEntity.Kind.SOKKA_GUH, plus(team, 0, 0, -7), 0f)
            .camera(0, c.oog(0), c.kijk()).camera(196, plus(c.oog(0), -0.6, 0, 0.4), c.kijk())
            .cameraKnipVolgt(200, dicht.oog(0), "long_feng")
            .camera(326, plus(dicht.oog(0), 0.3, 0, 0.3), dicht.kijk())
            .cameraKnip(330, c.oog(0), c.kijk()).camera(520, plus(c.oog(0), 0.5, 0.2, -0.5), c.kijk())
            .zeg(10, "", "tralies", 54)

            .loop("long_feng", 56, 110, lf)
            .loop("dai_li_1", 60, 116, plus(lf, -2, 0, -1))
            .loop("dai_li_2", 64, 118, plus(lf, -2, 0, 1))
            .kijk("long_feng", 112, op(a, a, 0, 0, -1.2)).animatie("long_feng", 116, "buig")
            .zeg(118, "long_feng", "knap", 62)
            .animatie("long_feng", 182, "praat").zeg(184, "long_feng", "niets", 60)
            .animatie("long_feng", 246, "fluister").zeg(248, "long_feng", "knabbel", 66)

            .loop("aang", 296, 336, plus(team, -1, 0, 0))
            .loop("katara", 300, 340, plus(team, 1, 0, 0))
            .loop("sokka", 304, 344, plus(team, 0, 0, -1))

            .animatie("sokka", 346, "plan").zeg(346, "sokka", "dit", 54)
            .animatie("katara", 404, "armen").zeg(404, "katara", "liegen", 62)

            .zeg(470, "long_feng", "weg", 50)
            .geluid(490, () -> SoundEvents.ROOTED_DIRT_BREAK, 1f, 0.6f)
            // Long Feng en de dai li zakken de grond in.
            .loop("long_feng", 490, 516, plus(lf, 0, -3, 0))
            .loop("dai_li_1", 490, 516, plus(lf, -2, -3, -1))
            .loop("dai_li_2", 490, 516, plus(lf, -2, -3, 1)), a);
    }

    /**
     * Uses the same appa_poort anchor and player spot as longFeng. Appa moves from appa_gevangen
     * to 2 blocks in +Z of the anchor between 60 and 140, following the explosion effects at ticks
     * 2 to 4.
     */
    private static Scene weerzien() {
        String a = "appa_poort";
        Cam c = cam(a, "h3_weerzien"), gang = cam(a, "h3_laogai");
        Vec3 speler = op(a, a, 0, 0, -1.2);
        Vec3 team = op(a, "laogai_team");
        return reg("weerzien", maak("weerzien")
            .duur(450).verbergEcht(12)
            .speler(speler, 0f)
            .acteur("appa", E2AppaFeature.APPA_GUH, op(a, "appa_gevangen"), 180f)
            .acteur("momo", E2AppaFeature.MOMO_GUH, plus(speler, 1.2, 0, -0.4), 0f)
            .npc("aang", GuhNpcEntity.Kind.AANG_GUH, plus(team, -1, 0, 0), 0f)
            .npc("katara", GuhNpcEntity.Kind.KATARA_GUH, plus(team, 1, 0, 0), 0f)
            .npc("sokka", GuhNpcEntity.Kind.SOKKA_GUH, plus(team, 0, 0, -1), 0f)
            .camera(0, c.oog(0), c.kijk()).camera(246, plus(c.oog(0), 0.6, 0, 0.6), c.kijk())
            .cameraKnip(250, gang.oog(0), gang.kijk()).camera(450, plus(gang.oog(0), -0.5, 0, 0.5), gang.kijk())
            .schud(2, 1.2f, 14).geluid(2, () -> SoundEvents.GENERIC_EXPLODE.value(), 0.5f, 1.6f)
            .deeltjes(4, ParticleTypes.CLOUD, op(a, a, 0, 1.5, 0), 40, 2.0)
            .zeg(10, "", "krak", 46)
            .loop("appa", 60, 140, op(a, a, 0, 0, 2))
            .zeg(90, "", "appa", 52)
            .geluid(160, E2AppaFeature.BRUL::get, 1f, 1.2f)
            .animatie("momo", 162, "spring")
            .animatie("aang", 170, "lach").zeg(172, "aang", "appa", 54)
            .deeltjes(236, ParticleTypes.SPLASH, plus(speler, 0, 1.2, 0), 40, 0.6)
            .zeg(240, "", "lik", 56)
            .zeg(310, "katara", "thuis", 52)
            .animatie("sokka", 378, "boemerang").zeg(380, "sokka", "jipjip", 44)
            .geluid(384, E2AppaFeature.JIP_JIP::get, 1f, 1f), a);
    }

    /**
     * At 1500 ticks, the song runs until LIED_EINDE. After that, the cut at 1400, Miroh's
     * animation at 1404 and his line at 1410 close the scene. The far camera steps through eyes 0
     * to 3 of the lu_ten marker; with fewer eyes, oog clamps and the later keyframes reuse the
     * last eye.
     */
    private static Scene luTen() {
        String a = "lu_ten_boom";
        Cam dicht = cam(a, "lu_ten_dicht"), weg = cam(a, "lu_ten");
        Vec3 miroh = op(a, "lu_ten_miroh");
        Vec3 boom = op(a, a);
        var b = maak("lu_ten")
            .duur(1500).verbergEcht(10)
            .npc("miroh", GuhNpcEntity.Kind.OOM_MIROH, miroh, 90f)
            .speler(op(a, "lu_ten_speler"), 135f)
            .camera(0, dicht.oog(0), dicht.kijk()).camera(260, plus(dicht.oog(0), -0.6, 0.2, 0.3), dicht.kijk())
            .camera(320, weg.oog(0), weg.kijk()).camera(620, weg.oog(1), weg.kijk())
            .camera(960, weg.oog(2), weg.kijk()).camera(1300, weg.oog(3), weg.kijk())
            .camera(1396, plus(weg.oog(3), -0.5, 0.3, -0.5), weg.kijk())
            .cameraKnip(1400, dicht.oog(0), dicht.kijk()).camera(1500, plus(dicht.oog(0), -0.4, 0, 0.2), dicht.kijk())
            .kijk("miroh", 30, boom).animatie("miroh", 40, "thee")
            .deeltjes(60, ParticleTypes.CHERRY_LEAVES, plus(boom, 0, 4, 0), 14, 2.5)
            .kijk("miroh", 200, plus(miroh, -6, 0, 0))
            .kijk("speler", 10, miroh);

        // Bloesem dwarrelt tot het einde van het lied.
        for (int t = 300; t < 1400; t += 160) {
            // Bursts come every 160 ticks starting at 300: at 300, 460, 620, 780, 940, 1100 and
            // 1260. The next step, 1420, is past the song's end and is not added.
            b.deeltjes(t, ParticleTypes.CHERRY_LEAVES, plus(boom, 0, 4, 0), 10, 3.0);
        }

        // De regels van het lied, afgekapt op LIED_EINDE.
        for (LuTenLied.Regel r : LuTenLied.REGELS) {
            // A line that starts at or after the song's end is dropped entirely rather than
            // shortened.
            if (r.tick() >= LIED_EINDE) continue;
            // The key is cut to its last dot-separated part and given the prefix lied.; its length
            // is clipped so it ends by LIED_EINDE. A line at tick 1350 lasting 120 ticks gets
            // min(120, 1400 - 1350) = 50. A key without a dot is used whole, because lastIndexOf
            // returns -1.
            b.lied(r.tick(), "lied." + r.key().substring(r.key().lastIndexOf('.') + 1), Math.min(r.ticks(), LIED_EINDE - r.tick()));
        }

        // The closing animation is tied to LIED_EINDE + 4, which is 1404, but the closing line
        // keeps its fixed tick of 1410. Changing LIED_EINDE therefore moves only the animation.
        return reg("lu_ten", b.animatie("miroh", LIED_EINDE + 4, "wijsheid").zeg(1410, "miroh", "delen", 84), a);
    }

    /**
     * Written in base ticks and passed through shiftTick: events up to 469 keep their ticks, and
     * later ones move on by 240. The lines added at raw ticks from 470 to 680 fill the 470-710 gap
     * the shift opens. shiftTick(472) and shiftTick(480) land at 712 and 720, just after the gap.
     */
    private static Scene val() {
        String a = "bliksem_speler";
        Cam wijd = cam(a, "h3_val_wijd"), zuka = cam(a, "h3_val_zuka"),
            bliksem = cam(a, "h3_val_bliksem"), katara = cam(a, "h3_val_katara"), schacht = cam(a, "h3_val_schacht");
        // The player stands 2 blocks in +X and +Z from the anchor marker, and most positions below
        // are offsets from this spot.
        Vec3 sp = op(a, a, 2, 0, 2);
        Vec3 azula = op(a, "azula");
        Vec3 keuze = op(a, "zuka_keuze");
        Vec3 redt = op(a, "katara_redt");
        Vec3 miroh = op(a, a, 3, 0, 4);
        Vec3 gevangen = op(a, "miroh_gevangen");
        Vec3 appaBoven = op(a, "val_appa_boven");
        // The bottom of the shaft is 22 blocks below Appa's top marker. Appa descends to it
        // between shiftTick(1250) and shiftTick(1340), that is, from 1490 to 1580.
        Vec3 appaOnder = plus(appaBoven, 0, -22, 0);
        Vec3 bazula = op(a, "bliksem_azula");

        // The total length is shiftTick(1680) = 1920 ticks.
        var b = maak("val")
            .duur(shiftTick(1680)).verbergEcht(24)
            .speler(sp, 90f)
            .npc("katara", GuhNpcEntity.Kind.KATARA_GUH, plus(sp, 0, 0, 2), 90f)
            .npc("aang", GuhNpcEntity.Kind.AANG_GUH, plus(sp, 1.5, 0, -1), 90f)
            .npc("miroh", GuhNpcEntity.Kind.OOM_MIROH, miroh, 90f)
            .npc("zuka", GuhNpcEntity.Kind.ZUKA, plus(sp, -2, 0, 2.5), 90f)
            .npc("azula", GuhNpcEntity.Kind.AZULA_MIKA, plus(azula, -10, 0, 0), -90f)
            .acteur("appa", E2AppaFeature.APPA_GUH, appaBoven, 0f)
            .camera(0, wijd.oog(0), wijd.kijk()).camera(320, plus(wijd.oog(0), -1, -1, -1), wijd.kijk())
            .cameraKnipVolgt(324, zuka.oog(0), "zuka")
            .camera(shiftTick(516), plus(zuka.oog(0), 0.4, 0, 0.4), zuka.kijk())
            .cameraKnip(shiftTick(520), wijd.oog(0), wijd.kijk())
            .camera(shiftTick(756), plus(wijd.oog(0), -2, -1, -1), wijd.kijk())
            .cameraKnip(shiftTick(760), bliksem.oog(0), bliksem.kijk())
            .camera(shiftTick(950), plus(bliksem.oog(0), 0.5, 0.4, -0.5), bliksem.kijk())
            .cameraKnip(shiftTick(1012), katara.oog(0), katara.kijk())
            .camera(shiftTick(1240), plus(katara.oog(0), 0.4, 0, 0.4), katara.kijk())
            .cameraKnip(shiftTick(1244), schacht.oog(0), schacht.kijk())
            .camera(shiftTick(1420), plus(schacht.oog(0), 0.5, 0.5, 0.5), schacht.kijk())
            .camera(shiftTick(1560), plus(appaOnder, -2.5, 24, -2.5), plus(appaOnder, 0, 34, 0))
            .camera(shiftTick(1680), plus(appaOnder, -2.0, 30, -2.0), plus(appaOnder, 0, 40, 0))
            .zeg(10, "", "kristal", 64)
            .loop("azula", 60, 120, azula).animatie("azula", 80, "grijns").zeg(82, "azula", "reunie", 64)
            .animatie("azula", 158, "lok").zeg(160, "azula", "zuka", 74)
            .kijk("miroh", 244, plus(sp, -2, 0, 2.5)).animatie("miroh", 246, "wijsheid").zeg(250, "miroh", "weg", 84)
            .zeg(340, "", "stil", 62)
            .loop("zuka", 410, 470, keuze)
            .kijk("zuka", shiftTick(472), op(a, a, 2, 0, 2)).zeg(430, "miroh", "zuka_naam", 40)
            .kijk("zuka", 470, azula)
            .animatie("azula", 470, "lok").zeg(472, "azula", "thuis", 66)
            .animatie("zuka", 542, "zucht").zeg(546, "zuka", "eer", 50).kijk("zuka", 600, miroh)
            .animatie("miroh", 600, "wijsheid").zeg(604, "miroh", "trots", 72)
            .zeg(680, "zuka", "sorry", 36)
            .zeg(shiftTick(480), "", "keuze", 52);

        // De dai li komen uit de grond omhoog.
        double[][] dl = {{-5, -4}, {-5, 8}, {-10, 2}};
        // Three dai li rise from 3 blocks below their spots, staggered by 6 ticks from
        // shiftTick(540) = 780. The first rises from 780 to 800, the third from 792 to 812, and
        // all of them start the stone-hand animation at 806.
        for (int i = 0; i < dl.length; i++) {
            String n = "dai_li_" + (i + 1);
            Vec3 plek = plus(sp, dl[i][0], 0, dl[i][1]);
            b.npc(n, GuhNpcEntity.Kind.DAI_LI_MIKA, plus(plek, 0, -3, 0), -90f)
                .loop(n, shiftTick(540) + i * 6, shiftTick(560) + i * 6, plek).animatie(n, shiftTick(566), "stenen_hand");
        }
        // The shake and dirt sound at 780 line up with the first dai li starting to rise. Further
        // on, the second spark burst sits at the mean of two points: with bazula at (0, 0, 0) and
        // sp at (2, 0, 2), the points (0, 1.5, 0) and (2, 4, 2) average to (1, 2.75, 1).
        b.schud(shiftTick(540), 0.8f, 16).geluid(shiftTick(540), () -> SoundEvents.ROOTED_DIRT_BREAK, 1f, 0.5f)
            .animatie("aang", shiftTick(560), "zweef").zeg(shiftTick(562), "aang", "nu", 62)
            .loop("speler", shiftTick(640), shiftTick(700), plus(sp, 0, 3, 0))
            .deeltjes(shiftTick(640), ParticleTypes.END_ROD, plus(sp, 0, 1.5, 0), 40, 1.0)
            .deeltjes(shiftTick(680), ParticleTypes.END_ROD, plus(sp, 0, 4, 0), 50, 1.4)
            .geluid(shiftTick(640), () -> SoundEvents.BEACON_ACTIVATE, 1f, 1.2f).zeg(shiftTick(704), "", "staat", 62)
            .loop("azula", shiftTick(760), shiftTick(776), bazula).kijk("azula", shiftTick(776), plus(sp, 0, 3, 0))
            .animatie("azula", shiftTick(778), "bliksem").zeg(shiftTick(780), "azula", "bliksem", 30)
            .geluid(shiftTick(810), () -> SoundEvents.LIGHTNING_BOLT_THUNDER, 0.7f, 1.3f).schud(shiftTick(810), 2.6f, 18)
            .zwart(shiftTick(808), shiftTick(812))
            .deeltjes(shiftTick(810), ParticleTypes.ELECTRIC_SPARK, plus(sp, 0, 4, 0), 80, 1.2)
            // Halverwege tussen Azula's hand en de speler.
            .deeltjes(shiftTick(810), ParticleTypes.ELECTRIC_SPARK,
                plus(bazula, 0, 1.5, 0).add(plus(sp, 0, 4, 0)).scale(0.5), 60, 2.5)
            .loop("speler", shiftTick(820), shiftTick(880), plus(redt, 0, 0, 0.6)).zeg(shiftTick(900), "", "val", 62)
            .zwart(shiftTick(960), shiftTick(1010)).loop("katara", shiftTick(958), shiftTick(1010), plus(redt, 1, 0, 0.6))
            .kijk("katara", shiftTick(1010), redt).animatie("katara", shiftTick(1018), "genees").zeg(shiftTick(1020), "katara", "water", 76)
            .deeltjes(shiftTick(1030), ParticleTypes.GLOW, plus(redt, 0, 0.6, 0.6), 30, 0.5)
            .deeltjes(shiftTick(1080), ParticleTypes.GLOW, plus(redt, 0, 0.6, 0.6), 30, 0.5)
            .zeg(shiftTick(1100), "", "ogen", 56)
            .loop("miroh", shiftTick(1150), shiftTick(1180), plus(sp, -3, 0, 1)).kijk("miroh", shiftTick(1180), azula)
            .deeltjes(shiftTick(1176), ParticleTypes.FLAME, plus(sp, -4, 1, 1), 40, 1.2)
            .animatie("miroh", shiftTick(1170), "wijsheid").zeg(shiftTick(1172), "miroh", "ga", 66)
            .loop("appa", shiftTick(1250), shiftTick(1340), appaOnder).geluid(shiftTick(1250), E2AppaFeature.BRUL::get, 1f, 1f)
            .animatie("aang", shiftTick(1258), "lach").zeg(shiftTick(1260), "aang", "appa", 44)
            .loop("speler", shiftTick(1350), shiftTick(1400), plus(appaOnder, 0, 0, 1.5))
            .loop("katara", shiftTick(1350), shiftTick(1404), plus(appaOnder, 1, 0, 1.5))
            .loop("aang", shiftTick(1350), shiftTick(1400), plus(appaOnder, -1, 0, 1.5))
            .loop("miroh", shiftTick(1340), shiftTick(1380), gevangen).kijk("miroh", shiftTick(1382), appaOnder)
            .deeltjes(shiftTick(1384), ParticleTypes.HAPPY_VILLAGER, plus(gevangen, 0, 1, 0), 40, 0.9)
            .zeg(shiftTick(1380), "", "miroh", 70);
        // Appa en zijn rijders stijgen samen op uit de schacht.
        for (String n : List.of("appa", "speler", "katara", "aang")) {
            // Each rider starts from its offset at the bottom of the shaft, which is where the
            // loops at shiftTick(1350) placed it. Appa himself starts at appaOnder.
            Vec3 van = n.equals("appa") ? appaOnder
                : n.equals("speler") ? plus(appaOnder, 0, 0, 1.5)
                : n.equals("katara") ? plus(appaOnder, 1, 0, 1.5) : plus(appaOnder, -1, 0, 1.5);
            // All four rise 34 blocks between 1660 and 1840. Because appaOnder is 22 below
            // appaBoven, they end 12 blocks above appaBoven.
            b.loop(n, shiftTick(1420), shiftTick(1600), plus(van, 0, 34, 0));
        }
        // The JIP_JIP sound is keyed to the start of the rise, shiftTick(1420) = 1660.
        return reg("val", b.geluid(shiftTick(1420), E2AppaFeature.JIP_JIP::get, 1f, 1f).zeg(shiftTick(1590), "", "gevallen", 84), a);
    }

    /* ============================================================= KNIPOOGJES */

    private static Scene knipoogMewtwo() {
        // Mew travels between the first two points of the knipoog_mewtwo_mew marker from 110 to
        // 170. Without that marker, two fixed anchor-relative points 6 blocks apart in Z are used
        // instead.
        String a = "knipoog_mewtwo_tank";
        Cam c = cam(a, "knipoog_mewtwo");
        Plekken.Plek mew = Plekken.plek(LEVEL, "knipoog_mewtwo_mew");
        Vec3 mew0 = mew == null ? new Vec3(-4, 2, -3) : blok(a, mew.punten().get(0));
        Vec3 mew1 = mew == null ? new Vec3(-4, 2, 3) : blok(a, mew.punten().get(1));
        return reg("knipoog_mewtwo", maak("knipoog_mewtwo")
            .duur(180).verbergEcht(6)
            .guh("mewtwo", GuhVariant.MEWTWO, op(a, a), 90f)
            .npc("dai_li", GuhNpcEntity.Kind.DAI_LI_MIKA, op(a, "knipoog_mewtwo_dai_li"), -90f)
            .acteur("mew", MewtwoFeature.MEW, mew0, 0f)
            .camera(0, c.oog(0), c.kijk()).camera(180, plus(c.oog(0), 0.4, 0, -0.4), c.kijk())
            .zeg(10, "dai_li", "vrijwillig", 56)
            .zeg(80, "mewtwo", "portie", 44)
            .loop("mew", 110, 170, mew1)
            .zeg(124, "", "giechel", 46), a);
    }

    /**
     * The camera marker is looked up here only to log a warning; cam reads the same marker again
     * and applies its own fallback.
     */
    private static Scene knipoogSjokkel() {
        Plekken.Plek camera = Plekken.plek(LEVEL, "knipoog_sjokkel_camera");
        Plekken.Plek pad = Plekken.plek(LEVEL, "knipoog_sjokkel");
        String a = "station_midden";
        Cam c = cam(a, "knipoog_sjokkel");
        // Path points are taken at block centre by blok and then lowered by 0.5, so the actor
        // stands on the block's floor level, as it would with op.
        Vec3 van = pad == null ? new Vec3(-12, -5, -8) : blok(a, pad.punten().get(0)).add(0, -0.5, 0);
        Vec3 naar = pad == null ? new Vec3(-9, -5, -15) : blok(a, pad.punten().get(1)).add(0, -0.5, 0);
        if (camera == null) LOGGER.warn("einde2 h3_aarde: no knipoog_sjokkel_camera");
        // The Shuckle covers only 60% of the path over ticks 10 to 150. With the fallback points
        // (-12, -5, -8) and (-9, -5, -15), it stops at (-10.2, -5, -12.2).
        return reg("knipoog_sjokkel", maak("knipoog_sjokkel")
            .duur(160)
            .acteur("sjokkel", LanddiertjesFeature.SHUCKLE, van, 0f)
            .camera(0, c.oog(0), c.kijk()).camera(160, plus(c.oog(0), 0.3, 0, -0.3), c.kijk())
            .loop("sjokkel", 10, 150, van.lerp(naar, 0.6))
            .zeg(20, "", "sjokkel", 74), a);
    }

    /* ======================================================= RELATIEVE POSITIES */

    /** Een wereldpositie, omgerekend naar een positie ten opzichte van het anker van de scène. */
    private static Vec3 relativePos(String anker, double x, double y, double z) {
        // Unlike op and blok, nothing is added for centring, because the caller passes exact
        // fractional world coordinates. Example: with the anchor at (20, 46, 120), (27.5, 46,
        // 126.6) becomes (7.5, 0, 6.6). A missing anchor marker makes this return the world
        // coordinates unchanged.
        BlockPos a = markerPos(anker);
        return new Vec3(x - a.getX(), y - a.getY(), z - a.getZ());
    }

    /**
     * Anchored on loket like the loket scene, but only the loketguh uses a marker; every other
     * actor and camera is given in world coordinates. After the arena sound and shake at 318, the
     * companions and Momo walk 6 to 8 blocks in +X, starting between 326 and 334.
     */
    private static Scene leraar() {
        String a = "loket";
        Vec3 sp = relativePos(a, 27.5, 46, 126.6);
        Vec3 aang = relativePos(a, 29.6, 46, 126.6);
        Vec3 katara = relativePos(a, 29.2, 46, 128.9);
        Vec3 sokka = relativePos(a, 30.6, 46, 128.0);
        Vec3 momo = relativePos(a, 29.5, 46, 125.7);
        Vec3 camA = relativePos(a, 24.6, 48.6, 129.8);
        Vec3 kijkA = relativePos(a, 29.0, 47.2, 127.6);
        Vec3 camS = relativePos(a, 27.4, 48, 130.4);
        Vec3 camC = relativePos(a, 25.5, 49, 128.5);
        Vec3 stadKijk = relativePos(a, 46.5, 50, 128.5);
        return reg("leraar", maak("leraar")
            .duur(400).verbergEcht(8).cameraOntwijkt()
            .speler(sp, -90f)
            .npc("loketguh", GuhNpcEntity.Kind.LOKETGUH, op(a, "loketguh"), 0f)
            .npc("aang", GuhNpcEntity.Kind.AANG_GUH, aang, 90f)
            .npc("katara", GuhNpcEntity.Kind.KATARA_GUH, katara, 120f)
            .npc("sokka", GuhNpcEntity.Kind.SOKKA_GUH, sokka, 90f)
            .acteur("momo", E2AppaFeature.MOMO_GUH, momo, 90f)
            .camera(0, camA, kijkA).camera(130, plus(camA, 0.4, 0, -0.3), kijkA)
            .cameraKnipVolgt(134, camS, "sokka").camera(300, plus(camS, 0.3, 0, -0.2), kijkA)
            .cameraKnip(316, camC, stadKijk).camera(400, plus(camC, 1.5, 0, 0), stadKijk)
            .animatie("aang", 8, "lach").zeg(10, "aang", "binnen", 60)
            .kijk("katara", 70, aang).zeg(74, "katara", "geduld", 58)
            .animatie("sokka", 136, "plan").zeg(138, "sokka", "affiche", 72)
            .animatie("aang", 212, "lach").zeg(214, "aang", "kampioen", 48)
            .animatie("sokka", 264, "honger").zeg(266, "sokka", "pauze", 44)
            .geluid(318, () -> SoundEvents.GENERIC_EXPLODE.value(), 0.25f, 0.6f).schud(318, 0.4f, 10)
            .zeg(322, "", "arena", 60)
            .loop("aang", 330, 400, plus(aang, 7, 0, 1.5)).loop("katara", 334, 400, plus(katara, 7, 0, -0.5))
            .loop("sokka", 330, 400, plus(sokka, 6, 0, 0.3)).loop("momo", 326, 380, plus(momo, 8, 0, 2)), a);
    }

    /**
     * Reuses the low Toph camera marker from aardrommel for its eye, but aims it at a fixed world
     * point instead of that marker's look-at point. In the follow shot, the end keyframe looks one
     * block above Toph's anchor spot.
     */
    private static Scene middenring() {
        String a = "toph";
        Cam laag = cam(a, "h3_aardrommel_toph");
        Vec3 toph = op(a, a);
        Vec3 sp = relativePos(a, 88.5, 42, 205.4);
        Vec3 aang = relativePos(a, 90.4, 42, 205.6);
        Vec3 katara = relativePos(a, 92.0, 42, 204.6);
        Vec3 sokka = relativePos(a, 91.6, 42, 206.6);
        Vec3 momo = relativePos(a, 89.6, 42, 206.4);
        Vec3 midden = relativePos(a, 90.6, 43, 204.4);
        Vec3 zuid = relativePos(a, 89.6, 43.6, 208.4);
        return reg("middenring", maak("middenring")
            .duur(470).verbergEcht(10).cameraOntwijkt()
            .npc("toph", GuhNpcEntity.Kind.TOPH_GUH, toph, 0f)
            .speler(sp, 180f)
            .npc("aang", GuhNpcEntity.Kind.AANG_GUH, aang, 180f)
            .npc("katara", GuhNpcEntity.Kind.KATARA_GUH, katara, 170f)
            .npc("sokka", GuhNpcEntity.Kind.SOKKA_GUH, sokka, 190f)
            .acteur("momo", E2AppaFeature.MOMO_GUH, momo, 180f)
            .camera(0, laag.oog(0), midden).camera(196, plus(laag.oog(0), -0.4, 0.2, -0.3), midden)
            .cameraKnipVolgt(200, zuid, "toph").camera(330, plus(zuid, 0.6, 0, 0), toph.add(0, 1, 0))
            .cameraKnip(334, laag.oog(0), midden).camera(470, plus(laag.oog(0), -0.6, 0.3, -0.4), midden)
            .animatie("toph", 8, "lach").zeg(10, "toph", "kiezel", 56)
            .zeg(74, "katara", "koning", 62)
            .animatie("toph", 138, "wijs").zeg(140, "toph", "muren", 64)
            .animatie("sokka", 208, "plan").zeg(210, "sokka", "afspraak", 50)
            .animatie("toph", 266, "stamp").schud(272, 0.6f, 8).zeg(270, "toph", "monorail", 74)
            .zeg(350, "aang", "mee", 42).animatie("toph", 398, "lach").zeg(400, "toph", "titel", 62), a);
    }

    /**
     * Same anchor and player spot as jasmijnDraak, 5.5 blocks in -Z from Miroh, with Aang, Katara
     * and Sokka within 1.2 blocks of the player. Zuka turns to the player at 330, and the camera
     * cuts to follow him at 340.
     */
    private static Scene uitnodiging() {
        String a = "miroh";
        Cam binnen = cam(a, "h3_thee_binnen"), zuka = cam(a, "h3_thee_zuka");
        Vec3 sp = op(a, a, 0, 0, -5.5);
        Vec3 aang = plus(sp, 1.2, 0, 0.6);
        Vec3 katara = plus(sp, -1.2, 0, 0.4);
        Vec3 sokka = plus(sp, 0.6, 0, -1.0);
        return reg("uitnodiging", maak("uitnodiging")
            .duur(440).verbergEcht(12)
            .npc("miroh", GuhNpcEntity.Kind.OOM_MIROH, op(a, a), 180f)
            .npc("zuka", GuhNpcEntity.Kind.ZUKA, op(a, "zuka_ober"), 90f)
            .npc("klant_1", GuhNpcEntity.Kind.BA_SING_GUH_BURGER, op(a, "klant_1"), 180f)
            .npc("klant_2", GuhNpcEntity.Kind.BA_SING_GUH_BURGER, op(a, "klant_2"), 180f)
            .speler(sp, 0f)
            .npc("aang", GuhNpcEntity.Kind.AANG_GUH, aang, 0f)
            .npc("katara", GuhNpcEntity.Kind.KATARA_GUH, katara, 0f)
            .npc("sokka", GuhNpcEntity.Kind.SOKKA_GUH, sokka, 0f)
            .camera(0, binnen.oog(0), binnen.kijk()).camera(336, plus(binnen.oog(0), -0.6, 0, 0.6), binnen.kijk())
            .cameraKnipVolgt(340, zuka.oog(0), "zuka").camera(440, plus(zuka.oog(0), 0.4, 0, 0.3), zuka.kijk())
            .animatie("miroh", 8, "thee").zeg(10, "miroh", "oren", 70)
            .zeg(84, "sokka", "wie", 40)
            .animatie("miroh", 128, "wijsheid").zeg(130, "miroh", "dai_li", 76)
            .zeg(210, "katara", "gids", 64)
            .animatie("miroh", 278, "praat").zeg(280, "miroh", "luister", 56)
            .kijk("zuka", 330, sp).animatie("zuka", 344, "zucht").zeg(346, "", "zuka", 70), a);
    }

    /**
     * Everything is placed relative to the joo_dee marker except the two dai li, who stand at the
     * dai_li_4 marker, the second 0.6 in -X and 1.8 in +Z from it. Both turn to the player at 140,
     * when the camera cuts to follow dai_li_1, and look away at 170 and 172.
     */
    private static Scene gevolgd() {
        String a = "joo_dee";
        Vec3 jd = op(a, a);
        Vec3 sp = op(a, a, 0, 0, 3);
        Vec3 aang = op(a, a, 1.6, 0, 3.6);
        Vec3 katara = op(a, a, -1.4, 0, 3.8);
        Vec3 sokka = op(a, a, 0.8, 0, 5);
        Vec3 dl1 = op(a, "dai_li_4");
        Vec3 dl2 = op(a, "dai_li_4", -0.6, 0, 1.8);
        Vec3 camA = op(a, a, 3.4, 2.4, 7.6), kijkA = op(a, a, 0, 1, 2.6);
        Vec3 camD = op(a, a, 1.6, 2.0, 6.0);
        return reg("gevolgd", maak("gevolgd")
            .duur(360).verbergEcht(12).cameraOntwijkt()
            .npc("joo_dee", GuhNpcEntity.Kind.JOO_DEE_GUH, jd, 0f)
            .npc("dai_li_1", GuhNpcEntity.Kind.DAI_LI_MIKA, dl1, 0f)
            .npc("dai_li_2", GuhNpcEntity.Kind.DAI_LI_MIKA, dl2, 0f)
            .speler(sp, 180f)
            .npc("aang", GuhNpcEntity.Kind.AANG_GUH, aang, 160f)
            .npc("katara", GuhNpcEntity.Kind.KATARA_GUH, katara, 200f)
            .npc("sokka", GuhNpcEntity.Kind.SOKKA_GUH, sokka, 180f)
            .camera(0, camA, kijkA).camera(136, plus(camA, -0.5, 0, 0.3), kijkA)
            .cameraKnipVolgt(140, camD, "dai_li_1").camera(212, plus(camD, -0.3, 0, 0.2), dl1.add(0, 1, 0))
            .cameraKnip(216, camA, kijkA).camera(360, plus(camA, 0.6, 0.2, 0.4), kijkA)
            .animatie("joo_dee", 6, "glimlach").zeg(10, "", "glimlach", 60)
            .animatie("sokka", 72, "plan").zeg(74, "sokka", "raar", 60)
            .kijk("dai_li_1", 140, sp).kijk("dai_li_2", 140, sp)
            .kijk("dai_li_1", 170, plus(dl1, -3, 0, -2)).kijk("dai_li_2", 172, plus(dl2, -3, 0, 2))
            .animatie("katara", 148, "armen").zeg(150, "katara", "miroh", 58)
            .zeg(220, "aang", "appa", 60)
            .animatie("sokka", 286, "boemerang").zeg(290, "sokka", "kamp", 50), a);
    }

    /**
     * Uses the appa_kamp anchor of appaOntvoerd, with the group within about 3 blocks of Appa's
     * old spot. No Appa actor is placed; the white ash at 80 is emitted on that spot.
     */
    private static Scene naAppa() {
        String a = "appa_kamp";
        Cam leeg = cam(a, "h3_appa_leeg"), kamp = cam(a, "h3_appa_kamp");
        Vec3 appa = op(a, a);
        Vec3 sp = op(a, a, -1.6, 0, -1.6);
        Vec3 aang = op(a, a, -0.4, 0, -0.6);
        Vec3 katara = op(a, a, -2.4, 0, 0.4);
        Vec3 sokka = op(a, a, 1.2, 0, -2.2);
        Vec3 momo = op(a, a, -1.0, 0, -2.6);
        return reg("na_appa", maak("na_appa")
            .duur(440).verbergEcht(10)
            .speler(sp, 45f)
            .npc("aang", GuhNpcEntity.Kind.AANG_GUH, aang, 0f)
            .npc("katara", GuhNpcEntity.Kind.KATARA_GUH, katara, 90f)
            .npc("sokka", GuhNpcEntity.Kind.SOKKA_GUH, sokka, -30f)
            .acteur("momo", E2AppaFeature.MOMO_GUH, momo, 0f)
            .camera(0, leeg.oog(0), leeg.kijk()).camera(212, plus(leeg.oog(0), 0.4, 0.1, 0.3), leeg.kijk())
            .cameraKnip(216, kamp.oog(0), kamp.kijk()).camera(440, plus(kamp.oog(0), 1, -0.4, 1), kamp.kijk())
            .animatie("aang", 6, "buk").zeg(10, "aang", "schuld", 60)
            .animatie("katara", 70, "armen").zeg(76, "katara", "stenen", 66)
            .deeltjes(80, ParticleTypes.WHITE_ASH, plus(appa, 0, 0.3, 0), 14, 0.8)
            .animatie("aang", 140, "sta").animatie("sokka", 148, "plan")
            .zeg(150, "sokka", "dai_li", 62)
            .zeg(220, "katara", "koning", 64)
            .animatie("sokka", 288, "boemerang").zeg(290, "sokka", "paleis", 60)
            .loop("momo", 350, 362, plus(sp, 0.3, 1.6, 0)).geluid(352, E2AppaFeature.MOMO::get, 0.7f, 1.1f)
            .zeg(364, "", "momo", 66), a);
    }

    /**
     * Set in the appa_poort room of longFeng and weerzien. Appa stands where weerzien moves him, 2
     * blocks in +Z, and the team stands 2 to 3 blocks in +Z from laogai_team. Sokka walks to Long
     * Feng's marker at 40-80, bends at 82, stands at 100, then walks back between 196 and 230.
     */
    private static Scene waaromMiroh() {
        String a = "appa_poort";
        Cam c = cam(a, "h3_laogai"), dicht = cam(a, "h3_laogai_long_feng"), kamer = cam(a, "h3_weerzien");
        Vec3 sp = op(a, a, 0, 0, -1.2);
        Vec3 team = op(a, "laogai_team");
        Vec3 lf = op(a, "laogai_long_feng");
        Vec3 aang = plus(team, -1, 0, 3);
        Vec3 katara = plus(team, 1, 0, 3);
        Vec3 sokka = plus(team, 0, 0, 2);
        return reg("waarom_miroh", maak("waarom_miroh")
            .duur(560).verbergEcht(12)
            .speler(sp, 0f)
            .acteur("appa", E2AppaFeature.APPA_GUH, op(a, a, 0, 0, 2), 180f)
            .acteur("momo", E2AppaFeature.MOMO_GUH, plus(sp, 1.2, 0, -0.4), 0f)
            .npc("aang", GuhNpcEntity.Kind.AANG_GUH, aang, 0f)
            .npc("katara", GuhNpcEntity.Kind.KATARA_GUH, katara, 0f)
            .npc("sokka", GuhNpcEntity.Kind.SOKKA_GUH, sokka, 0f)
            .camera(0, c.oog(0), c.kijk()).camera(36, plus(c.oog(0), -0.3, 0, 0.2), c.kijk())
            .cameraKnipVolgt(40, dicht.oog(0), "sokka").camera(196, plus(dicht.oog(0), 0.3, 0, 0.3), dicht.kijk())
            .cameraKnip(200, c.oog(0), c.kijk()).camera(400, plus(c.oog(0), -0.6, 0.1, 0.4), c.kijk())
            .cameraKnip(404, kamer.oog(0), kamer.kijk()).camera(560, plus(kamer.oog(0), 0.5, 0, 0.5), kamer.kijk())
            .deeltjes(6, ParticleTypes.END_ROD, plus(lf, 0, 0.3, 0), 6, 0.2)
            .zeg(10, "", "brief", 50)
            .loop("sokka", 40, 80, plus(lf, 0.6, 0, 0)).animatie("sokka", 82, "buk")
            .animatie("sokka", 100, "sta").kijk("sokka", 102, plus(lf, -1, 1, 0))
            .zeg(104, "sokka", "lees", 90)
            .loop("sokka", 196, 230, plus(team, 0, 0, 4.5)).kijk("sokka", 232, sp)
            .animatie("katara", 198, "armen").zeg(200, "katara", "zuka", 66)
            .animatie("sokka", 268, "plan").zeg(270, "sokka", "oom", 62)
            .zeg(340, "aang", "aardig", 64)
            .zeg(410, "katara", "heuvel", 66)
            .animatie("aang", 482, "lach").zeg(484, "aang", "waarschuwen", 62)
            .geluid(500, E2AppaFeature.BRUL::get, 0.6f, 1.2f), a);
    }

    /**
     * Shares the lu_ten_boom anchor and the Miroh and player markers with luTen, while Aang, Sokka
     * and the wide camera use world coordinates. Sokka runs from sokkaStart to his spot between 10
     * and 70, and returns to sokkaStart from 556 to 600, when the scene ends.
     */
    private static Scene kataraWeg() {
        String a = "lu_ten_boom";
        Vec3 miroh = op(a, "lu_ten_miroh");
        Vec3 sp = op(a, "lu_ten_speler");
        Vec3 sokkaStart = relativePos(a, 17.5, 46, 116.5);
        Vec3 sokka = relativePos(a, 16.5, 48, 109.5);
        Vec3 aang = relativePos(a, 14.5, 48, 111.5);
        Vec3 camA = relativePos(a, 10.5, 52, 113.5);
        Vec3 kijkA = relativePos(a, 14.2, 49.4, 110);
        Cam dicht = cam(a, "lu_ten_dicht");
        return reg("katara_weg", maak("katara_weg")
            .duur(600).verbergEcht(10).cameraOntwijkt()
            .npc("miroh", GuhNpcEntity.Kind.OOM_MIROH, miroh, 90f)
            .speler(sp, 135f)
            .npc("aang", GuhNpcEntity.Kind.AANG_GUH, aang, 160f)
            .npc("sokka", GuhNpcEntity.Kind.SOKKA_GUH, sokkaStart, 180f)
            .camera(0, camA, kijkA).camera(150, plus(camA, 0.4, 0, -0.3), kijkA)
            .cameraKnipVolgt(154, dicht.oog(0), "miroh").camera(470, plus(dicht.oog(0), -0.4, 0.2, 0.3), dicht.kijk())
            .cameraKnip(474, camA, kijkA).camera(600, plus(camA, -0.5, 0.3, 0.4), kijkA)
            .zeg(10, "", "rennen", 50).loop("sokka", 10, 70, sokka).kijk("sokka", 72, sp)
            .animatie("sokka", 76, "plan").zeg(78, "sokka", "katara", 72)
            .kijk("miroh", 150, sokka).zeg(156, "miroh", "neefje", 40)
            .zeg(200, "aang", "waarom", 56).kijk("miroh", 254, sp).animatie("miroh", 256, "wijsheid")
            .zeg(258, "miroh", "vader", 84)
            .animatie("miroh", 346, "praat").zeg(348, "miroh", "thuis", 64).zeg(416, "miroh", "azula", 72)
            .animatie("sokka", 490, "boemerang").zeg(492, "sokka", "appa", 60).loop("sokka", 556, 600, sokkaStart), a);
    }

    /**
     * Every position is a world coordinate converted against the kristalcel marker. Hard cuts at
     * 70, 430 and 668 move the camera from corridor to cell to outside and back. Miroh reaches the
     * opening at 452, and the flame and sound follow at 454.
     */
    private static Scene kristalcel() {
        String a = "kristalcel";
        Vec3 katara = relativePos(a, 121.6, 17, 139.2);
        Vec3 zuka = relativePos(a, 123.6, 17, 137.4);
        Vec3 sp = relativePos(a, 128.5, 17, 138.5);
        Vec3 miroh = relativePos(a, 128.6, 17, 137.1);
        Vec3 aang = relativePos(a, 128.4, 17, 139.9);
        Vec3 opening = relativePos(a, 125.7, 17, 138.5), camGang = relativePos(a, 128.6, 19.3, 143.4), kijkGang = relativePos(a, 126.0, 18.0, 138.5), camCel = relativePos(a, 124.5, 19.4, 136.5), kijkCel = relativePos(a, 122.6, 17.9, 138.3), camUit = relativePos(a, 121.5, 19.4, 137.5), kijkUit = relativePos(a, 126.2, 18.0, 138.5);
        return reg("kristalcel", maak("kristalcel")
            .duur(760).verbergEcht(8).cameraOntwijkt()
            .npc("katara", GuhNpcEntity.Kind.KATARA_GUH, katara, -60f)
            .npc("zuka", GuhNpcEntity.Kind.ZUKA, zuka, 160f)
            .speler(sp, 90f)
            .npc("miroh", GuhNpcEntity.Kind.OOM_MIROH, miroh, 90f)
            .npc("aang", GuhNpcEntity.Kind.AANG_GUH, aang, 90f)
            // Gang → cel → buiten → terug in de gang.
            .camera(0, camGang, kijkGang).camera(66, plus(camGang, 0, -0.2, -0.6), kijkGang)
            .cameraKnip(70, camCel, kijkCel).camera(426, plus(camCel, -0.3, -0.1, 0.3), kijkCel)
            .cameraKnip(430, camUit, kijkUit).camera(664, plus(camUit, 0.4, 0, 0.2), kijkUit)
            .cameraKnip(668, camGang, kijkGang).camera(760, plus(camGang, 0, 0, -0.8), kijkGang)
            .zeg(10, "", "stemmen", 56).kijk("katara", 70, zuka)
            .zeg(74, "katara", "oor", 66).animatie("zuka", 144, "zucht")
            .zeg(146, "zuka", "vader", 70)
            .zeg(222, "zuka", "thuis", 70)
            .animatie("katara", 296, "genees").zeg(298, "katara", "water", 66)
            .kijk("zuka", 366, katara)
            .zeg(370, "zuka", "dank", 52)
            .loop("miroh", 424, 452, opening)
            .deeltjes(454, ParticleTypes.FLAME, plus(opening, -0.6, 1, 0), 30, 0.5)
            .geluid(454, () -> SoundEvents.FIRECHARGE_USE, 0.8f, 1f)
            .deeltjes(462, ParticleTypes.HAPPY_VILLAGER, plus(opening, -0.6, 1, 0), 20, 0.6)
            .animatie("miroh", 456, "lach").zeg(458, "miroh", "neefje", 66)
            .kijk("zuka", 520, opening).loop("zuka", 520, 548, plus(opening, -1.4, 0, -0.4))
            .zeg(530, "zuka", "oom", 50)
            .animatie("miroh", 592, "wijsheid").zeg(594, "miroh", "harten", 68)
            .schud(668, 0.7f, 14).geluid(668, () -> SoundEvents.ROOTED_DIRT_BREAK, 0.8f, 0.5f).zeg(672, "", "kamer", 60)
            .zwart(740, 760), a);
    }

    /**
     * Opens and closes with black, at 0-24 and 610-640. The crystal dust uses a
     * DustParticleOptions built from 0x6BE07A with scale 1.4, emitted at 70 and again at 536 as
     * Miroh is led away. dai_li_3 is never moved.
     */
    private static Scene mirohGevangen() {
        String a = "miroh_gevangen";
        Vec3 miroh = op(a, a);
        Vec3 azula = relativePos(a, 146.5, 17, 124.6);
        Vec3 zuka = relativePos(a, 148.6, 17, 125.6);
        Vec3 zukaVoor = relativePos(a, 147.6, 17, 122.4);
        Vec3 dl1 = relativePos(a, 143.6, 17, 121.6);
        Vec3 dl2 = relativePos(a, 149.6, 17, 121.2);
        Vec3 dl3 = relativePos(a, 145.0, 17, 126.4);
        Vec3 weg = relativePos(a, 158.5, 17, 121.5);
        Vec3 camWijd = relativePos(a, 146.5, 19.6, 128.0), kijkWijd = relativePos(a, 146.5, 18.0, 120.5), camMiroh = relativePos(a, 144.6, 18.6, 122.6);
        Vec3 camZuka = relativePos(a, 150.6, 18.8, 123.2);
        DustParticleOptions kristal = new DustParticleOptions(0x6BE07A, 1.4f);
        var b = maak("miroh_gevangen")
            .duur(640).verbergEcht(12).cameraOntwijkt()
            .npc("miroh", GuhNpcEntity.Kind.OOM_MIROH, miroh, 0f)
            .npc("azula", GuhNpcEntity.Kind.AZULA_MIKA, azula, 180f)
            .npc("zuka", GuhNpcEntity.Kind.ZUKA, zuka, 180f)
            .npc("dai_li_1", GuhNpcEntity.Kind.DAI_LI_MIKA, dl1, -120f)
            .npc("dai_li_2", GuhNpcEntity.Kind.DAI_LI_MIKA, dl2, 120f)
            .npc("dai_li_3", GuhNpcEntity.Kind.DAI_LI_MIKA, dl3, 180f)
            .zwart(0, 24).camera(0, camWijd, kijkWijd)
            .camera(142, plus(camWijd, 0, -0.3, -0.8), kijkWijd)
            .cameraKnipVolgt(146, camMiroh, "miroh")
            .camera(288, plus(camMiroh, 0.3, 0, -0.2), miroh.add(0, 1.2, 0))
            .cameraKnipVolgt(292, camZuka, "zuka")
            .camera(450, plus(camZuka, 0.3, 0, 0.3), zukaVoor.add(0, 1.2, 0))
            .cameraKnip(454, camWijd, kijkWijd)
            .camera(640, plus(camWijd, 0, 0.6, 1.2), kijkWijd);

        // The dialogue is added in a separate statement on the same builder. The camera switches
        // at 146, 292 and 454 fall just before Miroh's line at 150, Zuka's walk from 292 and
        // Azula's line at 458.
        b.zeg(12, "", "stilte", 56)

            .animatie("dai_li_1", 64, "stenen_hand").animatie("dai_li_2", 66, "stenen_hand")
            .deeltjes(70, kristal, plus(miroh, 0, 1, 0), 50, 0.9)
            .geluid(70, () -> SoundEvents.AMETHYST_CLUSTER_PLACE, 1f, 0.7f)
            .animatie("azula", 78, "grijns").zeg(80, "azula", "kooi", 62)
            .animatie("miroh", 148, "wijsheid").zeg(150, "miroh", "thee", 70)
            .animatie("azula", 224, "praat").zeg(226, "azula", "vader", 62)
            .loop("zuka", 292, 322, zukaVoor).kijk("zuka", 324, miroh)
            .zeg(326, "zuka", "oom", 40)
            .kijk("miroh", 368, zukaVoor).zeg(372, "", "blik", 80)
            .animatie("zuka", 454, "zucht").kijk("azula", 456, zukaVoor)
            .zeg(458, "azula", "huis", 56);
        // De dai li voeren Miroh af.
        b.loop("dai_li_1", 530, 620, plus(weg, -1, 0, -1)).loop("dai_li_2", 530, 620, plus(weg, -1, 0, 1))
            .loop("miroh", 536, 626, weg).deeltjes(536, kristal, plus(miroh, 0, 1, 0), 30, 0.8)
            .zwart(610, 640);
        // The exit loops run from 530 to 620 or 626, so Miroh is still moving when the black at
        // 610 begins.
        return reg("miroh_gevangen", b, a);
    }

    /* ========================================= DE ONTSNAPPING EN DE VLUCHT */

    /** De plek van elke rijder op Appa's rug. */
    private static Vec3 rug(String wie) {
        // Seat offsets on Appa's back, relative to Appa's position. All are 2.6 above him except
        // Momo, at 2.9. Any other name, toph included, gets the default seat (-0.6, 2.6, 1.1).
        return switch (wie) {
            case "speler" -> new Vec3(0.4, 2.6, 0.6);
            case "aang" -> new Vec3(-0.7, 2.6, -0.6);
            case "katara" -> new Vec3(0.7, 2.6, -0.5);
            case "sokka" -> new Vec3(0.0, 2.6, -1.7);
            case "momo" -> new Vec3(0.5, 2.9, 1.4);
            default -> new Vec3(-0.6, 2.6, 1.1);
        };
    }

    /** Punt {@code i} van de vliegroute, ten opzichte van het anker. */
    private static Vec3 vlucht(String anker, int i) {
        // Reads one row of VLUCHT and converts it with relativePos. i must be 0 to 4; any other
        // value throws ArrayIndexOutOfBoundsException.
        return relativePos(anker, VLUCHT[i][0], VLUCHT[i][1], VLUCHT[i][2]);
    }

    /** Appa en zijn rijders vliegen samen naar punt {@code naar} van de vliegroute. */
    private static void vlieg(Cutscene.Builder b, String anker, java.util.List<String> rijders,
                              int naar, int t0, int t1) {
        // Appa and every rider share the same start and end tick, and each rider's target is the
        // waypoint plus its seat from rug, so the group arrives in formation. A name left out of
        // the list is not moved.
        b.loop("appa", t0, t1, vlucht(anker, naar));
        for (String r : rijders) {
            b.loop(r, t0, t1, vlucht(anker, naar).add(rug(r)));
        }
    }

    /**
     * Appa and the riders start at waypoint 0, fly to waypoint 1 over ticks 0-120, and to waypoint
     * 2 over 120-200. Toph is not in the rider list: she stays at team_toph, then jumps to her
     * default seat above waypoint 2 between 268 and 286, after Appa has arrived there.
     */
    private static Scene ontsnapping() {
        String a = "appa_kamp";
        java.util.List<String> rijders = java.util.List.of("speler", "aang", "katara", "sokka", "momo");
        Vec3 w0 = vlucht(a, 0);
        Vec3 w2 = vlucht(a, 2);
        Vec3 toph = op(a, "team_toph");
        // The first two cameras are fixed world points. The third is placed relative to waypoint
        // 2, where Appa hovers from tick 200 onwards.
        Vec3 camA = relativePos(a, 4.5, 50.5, 157.5);
        Vec3 camB = relativePos(a, 8.5, 48.2, 152.5);
        Vec3 camC = plus(w2, -5.5, 3, 5);
        var b = maak("ontsnapping")
            .duur(500).verbergEcht(16).cameraOntwijkt()
            .acteur("appa", E2AppaFeature.APPA_GUH, w0, 90f)
            .speler(w0.add(rug("speler")), 90f)
            .npc("aang", GuhNpcEntity.Kind.AANG_GUH, w0.add(rug("aang")), 90f)
            .npc("katara", GuhNpcEntity.Kind.KATARA_GUH, w0.add(rug("katara")), 90f)
            .npc("sokka", GuhNpcEntity.Kind.SOKKA_GUH, w0.add(rug("sokka")), 90f)
            .acteur("momo", E2AppaFeature.MOMO_GUH, w0.add(rug("momo")), 90f)
            .npc("toph", GuhNpcEntity.Kind.TOPH_GUH, toph, -160f)
            .zwart(0, 24).cameraVolgt(0, camA, "appa").cameraVolgt(196, plus(camA, 0.5, -0.3, 0), "appa").cameraKnipVolgt(204, camB, "toph")
            .cameraVolgt(286, plus(camB, 0.4, 0.6, 0), "toph").cameraKnipVolgt(290, camC, "appa")
            .cameraVolgt(500, plus(camC, 0.5, 0.3, -0.4), "appa")
            .geluid(4, E2AppaFeature.BRUL::get, 1f, 1f)
            .zeg(10, "", "vlucht", 70);
        vlieg(b, a, rijders, 1, 0, 120);
        vlieg(b, a, rijders, 2, 120, 200);
        // Toph stampt zichzelf omhoog op Appa's rug.
        Vec3 tophOp = w2.add(rug("toph"));
        b.kijk("toph", 202, w2.add(0, 2, 0))
            .zeg(206, "toph", "wacht", 50)
            .animatie("toph", 260, "stamp").schud(266, 1.4f, 12)
            .geluid(266, () -> SoundEvents.GENERIC_EXPLODE.value(), 0.5f, 1.3f)
            .deeltjes(266, ParticleTypes.CLOUD, toph.add(0, 0.3, 0), 30, 0.9)
            .deeltjes(270, ParticleTypes.CLOUD, toph.lerp(tophOp, 0.5), 20, 0.6)
            .loop("toph", 268, 286, tophOp)
            .kijk("toph", 288, w2.add(0, 2.6, -3)).animatie("toph", 292, "lach").zeg(294, "toph", "hier", 58)
            .kijk("katara", 350, tophOp).zeg(356, "katara", "vliegen", 40)
            .animatie("toph", 398, "wijs").zeg(400, "toph", "help", 84);
        return reg("ontsnapping", b, a);
    }

    /**
     * Continues from where ontsnapping stops. Appa starts at waypoint 2 with Toph now among the
     * riders, flies to waypoint 3 over 0-140, then to waypoint 4 over 140-520. Each follow-camera
     * keyframe sits at its waypoint plus the fixed offset naast (-5.5, 3, 5), the same offset
     * ontsnapping uses for its last camera.
     */
    private static Scene koers() {
        String a = "appa_kamp";
        java.util.List<String> rijders = java.util.List.of("speler", "aang", "katara", "sokka", "momo", "toph");
        Vec3 w2 = vlucht(a, 2), w3 = vlucht(a, 3), w4 = vlucht(a, 4), naast = new Vec3(-5.5, 3, 5);
        var b = maak("koers")
            .duur(520).verbergEcht(16).cameraOntwijkt()
            .acteur("appa", E2AppaFeature.APPA_GUH, w2, 90f)
            .speler(w2.add(rug("speler")), 90f)
            .npc("aang", GuhNpcEntity.Kind.AANG_GUH, w2.add(rug("aang")), 90f)
            .npc("katara", GuhNpcEntity.Kind.KATARA_GUH, w2.add(rug("katara")), 90f)
            .npc("sokka", GuhNpcEntity.Kind.SOKKA_GUH, w2.add(rug("sokka")), 90f)
            .acteur("momo", E2AppaFeature.MOMO_GUH, w2.add(rug("momo")), 90f)
            .npc("toph", GuhNpcEntity.Kind.TOPH_GUH, w2.add(rug("toph")), 90f)
            .cameraVolgt(0, w2.add(naast), "appa").cameraVolgt(140, w3.add(naast), "appa").cameraVolgt(520, w4.add(naast), "appa")
            .geluid(2, E2AppaFeature.JIP_JIP::get, 1f, 1f);
        // The two legs must cover indices 3 and 4 in order and meet at tick 140, where the second
        // camera keyframe is also set.
        vlieg(b, a, rijders, 3, 0, 140);
        vlieg(b, a, rijders, 4, 140, 520);
        b.animatie("sokka", 8, "plan").zeg(10, "sokka", "waarheen", 66)
            .zeg(80, "aang", "miroh", 60)
            .zeg(146, "katara", "vuur", 66)
            .animatie("sokka", 214, "plan").zeg(216, "sokka", "vermomming", 84)
            .animatie("toph", 304, "stamp").zeg(306, "toph", "snor", 52)
            .animatie("aang", 362, "lach").zeg(364, "aang", "school", 50)
            .zeg(420, "", "west", 84);
        return reg("koers", b, a);
    }
}
