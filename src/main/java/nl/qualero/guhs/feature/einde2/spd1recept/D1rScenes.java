/*
 * Builds this quest step's six cutscenes once, while the class initialises, and plays them for a
 * player. Actor and camera positions are computed relative to one anchor marker per scene, taken
 * from the sidecar's markers. That lets a scene run wherever that anchor marker's block is found
 * in the guheinde level. Each scene factory fills a Cutscene.Builder timeline and passes it to
 * reg, which registers it and records it in ALLE. speel and speelMetMuziek look up the anchor
 * block and hand the scene to Cutscenes. The four look scenes come ready-made from StapHint and
 * skip reg.
 */
package nl.qualero.guhs.feature.einde2.spd1recept;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.spaudio.SpAudio;
import nl.qualero.guhs.feature.einde2.sponsguh.E2SponsguhFeature;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Cutscenes;

import org.slf4j.Logger;

/**
 * De cutscenes van sp_d1_recept. Posities en camera's komen uit de markers van de sidecar;
 * een camera heet {@code <scene>_camera}. Geluid uit {@link SpAudio}.
 */
final class D1rScenes {

    /**
     * Declared above the scene fields because static fields initialise in textual order. markerPos
     * and cam can log while the scenes are built, and a later declaration would still be null at
     * that moment.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Name of the marker set that Plekken.plek searches for every marker, camera and audience seat
     * lookup in this class.
     */
    private static final String sidecar = "bikinibodem";
    /**
     * Prefix for every cutscene id built here, so maak("plan_z") yields the id
     * einde2_sp_d1_recept_plan_z.
     */
    static final String ID = "einde2_sp_d1_recept_";
    static final String KAART = "einde2_sp_d1_start";

    /** Eén scène + de marker waaraan de posities van zijn acteurs relatief zijn. */
    record Scene(Cutscene cutscene, String anker) {
        /**
         * Returns the prefixed cutscene id, not the short key under which reg stores the scene in
         * ALLE.
         */
        String id() { return cutscene.id(); }
    }

    // ── alle scènes ──

    static final Map<String, Scene> ALLE = new LinkedHashMap<>();

    /**
     * ALLE must stay declared above these six fields. Each factory calls reg, which writes into
     * ALLE, so a later declaration would still be null here. The map keeps the order of these
     * lines.
     */
    static final Scene PLAN_Z = planZ();
    static final Scene KNIPOOG_KLOON = knipoogKloon();
    static final Scene SLUIP_UITLEG = sluipUitleg();
    static final Scene RECEPT = recept();
    static final Scene FEEST = feest();
    static final Scene ZOETE_ZEGE = zoeteZege();

    /** Kijk-scènes via {@link StapHint}. */
    static final Cutscene KIJK_KANTOOR = StapHint.kijkScene(ID + "kijk_kantoor", true);
    /**
     * Like KIJK_KANTOOR, these come from StapHint and never pass through reg, so they are not
     * counted in ALLE.
     */
    static final Cutscene KIJK_VETEMMER = StapHint.kijkScene(ID + "kijk_vetemmer", true);
    static final Cutscene KIJK_TERUG = StapHint.kijkScene(ID + "kijk_terug", true);
    static final Cutscene KIJK_PODIUM = StapHint.kijkScene(ID + "kijk_podium", true);

    /**
     * Holds only static members, so no instances are made.
     */
    private D1rScenes() {}

    static void registreer() {
        // Any call here first triggers class initialisation, which builds and registers every
        // scene above. The logged size is therefore 6, one entry per reg call.
        LOGGER.debug("einde2 sp_d1_recept: {} scenes", ALLE.size());
    }

    /** Speel een scène vanaf het anker-blok in guheinde; false als dat er niet is. */
    static boolean speel(ServerPlayer p, Scene s, @Nullable Consumer<ServerPlayer> daarna) {
        // A null level is handled in the next line rather than failing.
        ServerLevel g = E2SpD1Recept.guheinde(p);
        var anker = g == null ? null : E2SpD1Recept.blok(g, s.anker());
        // Short-circuit: with no level or no anchor block, Cutscenes.speel is never called and the
        // result is false. Otherwise the scene is placed at the anchor with Rotation.NONE, and its
        // result is returned.
        return anker != null && Cutscenes.speel(p, s.cutscene(), anker, Rotation.NONE, daarna);
    }

    /** Speel met het scène-muziekje (en stop het aan het eind, of meteen als de scène niet start). */
    static boolean speelMetMuziek(ServerPlayer p, Scene s, String moment, @Nullable Consumer<ServerPlayer> daarna) {
        // The music starts before the scene is attempted, so both outcomes below must stop it.
        SpAudio.moment(p, moment);
        // Wraps the caller's callback so the music stop comes first and a null daarna is skipped.
        boolean ok = speel(p, s, speler -> {
            SpAudio.stopMoment(speler, 40);
            if (daarna != null) daarna.accept(speler);
        });
        // The scene did not start, so the music begun above is stopped here with argument 10.
        if (!ok) SpAudio.stopMoment(p, 10);
        return ok;
    }

    // ── sidecar-coördinaten ──

    private static BlockPos markerPos(String id) {
        var p = Plekken.plek(sidecar, id);
        if (p == null) {
            // A missing marker only logs, so building the remaining scenes continues.
            LOGGER.warn("einde2 sp_d1_recept: the sidecar of {} has no marker {} (scene positions fall back to the anchor)", sidecar, id);
            // With ZERO in place of a marker, op subtracts or adds zero for that side. Positions
            // then degrade instead of throwing.
            return BlockPos.ZERO;
        }
        return p.pos();
    }

    /** Positie van marker {@code id} relatief aan marker {@code anker}, op het blokmidden. */
    private static Vec3 op(String anker, String id, double dx, double dy, double dz) {
        // Example: anchor at (100,64,200) and marker at (103,65,198) with no extra offset gives
        // (3.5, 1, -1.5). X and Z are centred on the block, while Y stays at the block's bottom.
        BlockPos a = markerPos(anker), b = markerPos(id);
        return new Vec3(b.getX() - a.getX() + 0.5 + dx,
                b.getY() - a.getY() + dy,
                b.getZ() - a.getZ() + 0.5 + dz);
    }

    private static Vec3 op(String anker, String id) {
        // Puts an actor on the marker's block centre in X and Z, at floor height.
        return op(anker, id, 0.0, 0.0, 0.0);
    }

    /** Een wereld-blok relatief aan het anker, op het midden van het blok. */
    private static Vec3 blok(String anker, BlockPos t) {
        BlockPos a = markerPos(anker);
        // Unlike op, Y is also shifted by 0.5, so camera points sit at the centre of their block
        // in all three axes.
        return new Vec3(t.getX() - a.getX() + 0.5, t.getY() - a.getY() + 0.5, t.getZ() - a.getZ() + 0.5);
    }

    /** Camera-setup uit de sidecar: de punten van {@code <naam>_camera}, waarvan het
     *  laatste punt het KIJKPUNT is en de punten ervoor de ogen. */
    private record Cam(List<Vec3> ogen, Vec3 kijk) {
        /**
         * Only the first eye point is returned.
         */
        Vec3 oog() { return ogen.get(0); }
        /** De camera {@code f} blok dichter op het kijkpunt, maar niet dichter dan 1,5 blok ervoor. */
        Vec3 dichter(double f) {
            // Vector from the eye to the look point, whose length is the current distance.
            Vec3 d = kijk.subtract(oog());
            // The step is capped at distance minus 1.5. Example: 5 blocks away with f 0.8 moves
            // 0.8 blocks, but 2 blocks away with f 1.0 moves only 0.5, stopping 1.5 blocks short.
            return oog().add(d.normalize().scale(Math.min(f, d.length() - 1.5)));
        }
    }

    /**
     * Each camera's world points are converted relative to the given anchor. The same named camera
     * therefore frames the same world spot whichever anchor a scene uses, as planZ and feest both
     * do with d1r_kantoor.
     */
    private static Cam cam(String anker, String scene) {
        Plekken.Plek p = Plekken.plek(sidecar, scene + "_camera");
        // A camera needs at least one eye plus the look point, so fewer than two points falls
        // back.
        if (p == null || p.punten().size() < 2) {
            LOGGER.warn("einde2 sp_d1_recept: no camera {}_camera in the sidecar of {}", scene, sidecar);
            // Fallback of a single eye at (4,3,4) looking at (0.5,1,0.5), both relative to the
            // anchor.
            return new Cam(List.of(new Vec3(4, 3, 4)), new Vec3(0.5, 1.0, 0.5));
        }
        List<Vec3> ogen = new ArrayList<>();
        // Every point except the last becomes an eye. With three points, points 0 and 1 are eyes
        // and point 2 is the look point.
        for (int i = 0; i < p.punten().size() - 1; i++) ogen.add(blok(anker, p.punten().get(i)));
        return new Cam(ogen, blok(anker, p.punten().get(p.punten().size() - 1)));
    }

    private static Vec3 plus(Vec3 v, double dx, double dy, double dz) { return v.add(dx, dy, dz); }

    /** Zes blok onder de bodem: waar je een acteur wegzet als hij even "weg" is. */
    private static Vec3 weg(Vec3 v) { return v.add(0, -6, 0); }

    private static Cutscene.Builder maak(String naam) {
        // Every scene built here gets the ID prefix, the "sponsguh_recept" value through bij, and
        // KAART through kaart.
        return Cutscene.maak(ID + naam).bij("sponsguh_recept").kaart(KAART);
    }

    private static Scene reg(String naam, Cutscene.Builder b, String anker) {
        // The builder is registered here, once per scene.
        Scene s = new Scene(b.registreer(), anker);
        // Keyed by the short name. Reusing a name would replace the earlier scene while keeping
        // its place in the map.
        ALLE.put(naam, s);
        return s;
    }

    // ── scène 1 · Plan Z ──────────────────────────────────────────────

    private static Scene planZ() {
        // Every position and camera in this scene is relative to this marker, and it is also the
        // block that speel later looks up.
        final String a = "vetemmer_ingang";
        Cam kantoor  = cam(a, "d1r_kantoor");
        Cam kantoor2 = cam(a, "d1r_kantoor_2");
        Cam lab      = cam(a, "d1r_lab");
        Cam straat   = cam(a, "d1r_straat");
        // Actors are placed by offsets from nearby markers. Several hang off the krabguh marker so
        // their spacing stays fixed relative to each other.
        Vec3 krab   = op(a, "kluis", -1.0, 0.0, 2.0);
        Vec3 spons  = op(a, "krabguh", 0.5, 0.0, 2.4);
        Vec3 sponsIn = op(a, "krabguh", 0.5, 0.0, 1.2);
        Vec3 speler = op(a, "krabguh", -1.5, 0.0, -0.6);
        Vec3 octo   = op(a, "krabguh", 2.1, 0.0, 1.1);
        Vec3 plank  = op(a, "plan_z_plankmika");
        Vec3 kast   = op(a, "plan_z_kast", 0.0, 0.8, 0.0);
        Vec3 karen  = op(a, "karen", 0.0, 0.8, 0.0);
        // The anchor's own block, 0.6 back in Z, used as the outdoor spot plankmika jumps to and
        // flees to.
        Vec3 buiten = op(a, a, 0.0, 0.0, -0.6);
        // weg(kkDeur) is used later to make plankmika vanish, 6 blocks under this door spot.
        Vec3 kkDeur = op(a, "d1r_kk_deur", 0.0, 0.0, -0.4);
        // The duration of 1400 matches the last camera tick. A loop spanning one tick (700→701,
        // 822→823, 960→961) moves an actor at once. Several of these fall inside a zwart range,
        // such as 700 inside 672–744 and 960 inside 932–1000. Each shot opens with cameraKnip at a
        // camera's eye and has a later camera entry nudged closer with dichter.
        Cutscene.Builder b = maak("plan_z").duur(1400).verbergEcht(48)
                .acteur("krabguh",  E2SponsguhFeature.MENEER_KRABGUH, krab, 180f)
                .acteur("sponsguh", E2SponsguhFeature.SPONSGUH, spons, 180f)
                // Octo begint onder de bodem en komt pas op tick 960 tevoorschijn
                .acteur("octo", E2SponsguhFeature.OCTO_MIKA, weg(octo), 180f)
                .acteur("plankmika", E2SponsguhFeature.PLANKMIKA, plank, 180f)
                .speler(speler, -90f)
                .camera(0,   kantoor.oog(),        kantoor.kijk())
                .camera(246, kantoor.dichter(0.8), kantoor.kijk())
                .animatie("krabguh", 4, "paniek")
                .geluid(4, () -> SoundEvents.IRON_DOOR_OPEN, 0.8f, 0.7f)
                .zeg(6, "krabguh", "weg", 64)
                .animatie("sponsguh", 60, "rennen")
                .loop("sponsguh", 60, 76, sponsIn)
                .zeg(76, "sponsguh", "wat", 46)
                .kijk("krabguh", 124, sponsIn)
                .animatie("krabguh", 126, "praat")
                .zeg(126, "krabguh", "kluis", 70)
                .animatie("sponsguh", 198, "schrik").zeg(200, "sponsguh", "gemeen", 44)
                .zwart(248, 326)
                .geluid(250, SpAudio.geluid("stinger.verteller"), 1.0f, 1.0f)
                .zeg(254, "verteller", "terug", 66)
                .cameraKnip(326, lab.oog(),        lab.kijk())
                .camera(666, lab.dichter(0.7), lab.kijk())
                .animatie("plankmika", 328, "plan")
                .zeg(332, "plankmika", "mislukt", 62)
                .geluid(396, SpAudio.geluid("stinger.karen"), 1.0f, 1.0f)
                .kijk("plankmika", 396, karen)
                .zeg(398, "karen", "la", 44)
                .kijk("plankmika", 444, kast)
                .geluid(446, () -> SoundEvents.BARREL_OPEN, 0.8f, 1.3f)
                .deeltjes(448, ParticleTypes.END_ROD, kast, 14, 0.4)
                .animatie("plankmika", 446, "schrik")
                .zeg(450, "plankmika", "z", 36)
                .animatie("plankmika", 488, "praat")
                .zeg(490, "plankmika", "stappen", 76)
                .kijk("plankmika", 566, karen)
                .zeg(570, "plankmika", "bedankt", 46)
                .geluid(618, SpAudio.geluid("stinger.karen"), 1.0f, 1.2f)
                .zeg(620, "karen", "graag", 34)
                .animatie("plankmika", 656, "lach_kwaad")
                .geluid(658, () -> SoundEvents.WITCH_CELEBRATE, 0.7f, 1.9f)
                .zwart(672, 744)
                .geluid(674, SpAudio.geluid("stinger.verteller"), 1.0f, 1.0f)
                .zeg(678, "verteller", "nacht", 60)
                .loop("plankmika", 700, 701, buiten)
                .cameraKnip(744, straat.oog(), straat.kijk())
                .camera(930, straat.dichter(0.6), straat.kijk())
                .loop("plankmika", 748, 820, kkDeur)
                .loop("plankmika", 822, 823, weg(kkDeur))
                .geluid(834, () -> SoundEvents.CHEST_OPEN, 0.6f, 1.6f)
                .geluid(852, () -> SoundEvents.IRON_DOOR_OPEN, 0.5f, 1.8f)
                .zeg(828, "verteller", "kraak", 54)
                .loop("plankmika", 884, 885, kkDeur)
                .animatie("plankmika", 885, "vlucht")
                .loop("plankmika", 886, 930, buiten)
                .geluid(888, () -> SoundEvents.WITCH_CELEBRATE, 0.6f, 2.0f)
                .zeg(888, "plankmika", "hihi", 36)
                .zwart(932, 1000)
                .zeg(936, "verteller", "ochtend", 56)
                .loop("plankmika", 960, 961, weg(plank))
                .loop("octo", 960, 961, octo)
                .cameraKnip(1000, kantoor2.oog(),        kantoor2.kijk())
                .camera(1108, kantoor2.dichter(0.5), kantoor2.kijk())
                .kijk("krabguh", 1000, speler)
                .zeg(1004, "krabguh", "een", 66)
                .kijk("krabguh", 1070, sponsIn)
                .animatie("sponsguh", 1072, "schrik")
                .schud(1074, 0.6f, 10)
                .zeg(1074, "sponsguh", "plankmika", 34)
                .cameraKnip(1110, kantoor.oog(),        kantoor.kijk())
                .camera(1400, kantoor.dichter(1.0), kantoor.kijk())
                .kijk("krabguh", 1110, octo)
                .kijk("octo", 1110, krab)
                .zeg(1112, "octo", "vrij", 46)
                .animatie("krabguh", 1158, "paniek")
                .zeg(1160, "krabguh", "nee", 22)
                .animatie("octo", 1184, "zucht")
                .kijk("sponsguh", 1184, krab).animatie("sponsguh", 1186, "salueer")
                .zeg(1188, "sponsguh", "halen", 46)
                .kijk("krabguh", 1236, speler)
                .animatie("krabguh", 1238, "praat")
                .zeg(1240, "krabguh", "jij", 84)
                .kijk("sponsguh", 1326, speler)
                .animatie("sponsguh", 1328, "juich")
                .zeg(1330, "sponsguh", "wacht", 60);
        // Stored under "plan_z", with the vetemmer_ingang marker as the block speel will look up.
        return reg("plan_z", b, a);
    }

    // ── scène 1b · Knipoog-kloon ──────────────────────────────────────

    private static Scene knipoogKloon() {
        // The professor stands on this anchor marker itself.
        final String a = "knipoog_kloon_professor";
        Cam c = cam(a, "knipoog_kloon");
        // op(a, a) compares the anchor with itself, giving (0.5, 0, 0.5): the anchor block's
        // centre.
        Vec3 prof  = op(a, a);
        Vec3 plank = op(a, "plankmika");
        // karen is never spawned as an actor here; this point is only a look target, 0.8 above the
        // marker.
        Vec3 karen = op(a, "karen", 0.0, 0.8, 0.0);
        // The last camera entry at 190 equals the duration. Both characters face each other from
        // tick 0.
        return reg("knipoog_kloon", maak("knipoog_kloon").duur(190).verbergEcht(8)
                .npc("professor", GuhNpcEntity.Kind.KNABBELKLOON, prof, 180f)
                .acteur("plankmika", E2SponsguhFeature.PLANKMIKA, plank, 90f)
                .camera(0,   c.oog(),       c.kijk())
                .camera(190, c.dichter(0.6), c.kijk())
                .kijk("professor", 0, plank)
                .kijk("plankmika", 0, prof)
                .animatie("professor", 6, "zwaai")
                .zeg(8, "professor", "kloon", 56)
                .animatie("plankmika", 66, "praat")
                .zeg(68, "plankmika", "geniaal", 46)
                .geluid(116, SpAudio.geluid("stinger.karen"), 1.0f, 0.8f)
                .zeg(118, "karen", "nee", 22)
                .kijk("plankmika", 142, karen)
                .zeg(144, "plankmika", "nee2", 30), a);
    }

    // ── scène 2 · Sluipproef-uitleg ───────────────────────────────────

    private static Scene sluipUitleg() {
        final String a = "vetemmer_ingang";
        Cam c = cam(a, "d1r_vetemmer_deur");
        // Both positions are offsets from the entrance marker alone, so this scene uses no other
        // markers for its actors.
        Vec3 spons  = op(a, a, 1.2, 0.0, -1.0);
        Vec3 speler = op(a, a, -1.0, 0.0, -2.2);
        // Sponsguh and the player face each other from tick 0. The rest is dialogue cued by
        // animations, and the camera narrows to dichter(0.8) by the end at 350.
        return reg("sluip_uitleg", maak("sluip_uitleg").duur(350).verbergEcht(10)
                .acteur("sponsguh", E2SponsguhFeature.SPONSGUH, spons, 135f)
                .speler(speler, -60f)
                .camera(0,   c.oog(),       c.kijk())
                .camera(350, c.dichter(0.8), c.kijk())
                .kijk("sponsguh", 0, speler)
                .kijk("speler", 0, spons)
                .animatie("sponsguh", 4, "praat")
                .zeg(6, "sponsguh", "psst", 50)
                .zeg(60, "sponsguh", "camera", 76)
                .animatie("sponsguh", 138, "praat")
                .zeg(140, "sponsguh", "laser", 70)
                .zeg(214, "sponsguh", "rust", 70)
                .animatie("sponsguh", 286, "zwaai")
                .zeg(288, "sponsguh", "succes", 50), a);
    }

    // ── scène 3 · Recept-geheim ───────────────────────────────────────

    private static Scene recept() {
        final String a = "receptkluis";
        Cam c = cam(a, "d1r_recept");
        // The player stands one block below the safe marker's floor height and one block to its -X
        // side.
        Vec3 speler = op(a, a, -1.0, -1.0, 0.0);
        // Half a block up on the safe's column, where the opening particles appear.
        Vec3 kluis  = op(a, a, 0.0, 0.5, 0.0);
        // The builder is kept in a variable because a loop must add snare hits before the chain
        // continues.
        Cutscene.Builder b = maak("recept").duur(416).verbergEcht(6)
                .speler(speler, -90f)
                .camera(0,   c.oog(),       c.kijk())
                .camera(416, c.dichter(1.2), c.kijk())
                .animatie("speler", 8, "zwaai")
                .geluid(10, () -> SoundEvents.IRON_DOOR_OPEN, 0.8f, 1.4f)
                .deeltjes(12, ParticleTypes.END_ROD, kluis, 12, 0.3)
                .zeg(16, "verteller", "open", 56)
                .zeg(76, "verteller", "lees", 56);
        // roffel op de snaredrum tijdens het lezen
        for (int t = 78; t <= 130; t += 4)
            b.geluid(t, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_SNARE::value, 0.5f, 1.0f);
        // The loop added hits every 4 ticks from 78 to 130, 14 in total. The shake and the pling
        // at 136 follow the last snare by 6 ticks.
        return reg("recept", b
                .schud(136, 0.3f, 8)
                .geluid(136, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_PLING::value, 1.0f, 1.5f)
                .zeg(138, "verteller", "knabbel", 40)
                .zeg(182, "verteller", "altijd", 40)
                .geluid(226, SpAudio.geluid("stinger.karen"), 1.0f, 1.0f)
                .zeg(228, "karen", "iemand", 50)
                .zeg(282, "plankmika", "klant", 72)
                .zeg(358, "verteller", "weg", 50), a);
    }

    // ── scène 4 · Het feest ───────────────────────────────────────────

    private static Scene feest() {
        // Uses the krabguh marker as anchor, yet the same d1r_kantoor cameras as plan_z. cam
        // converts their points relative to this anchor, so the shots frame the same spot.
        String a = "krabguh";
        Cam kantoor  = cam(a, "d1r_kantoor");
        Cam kantoor2 = cam(a, "d1r_kantoor_2");
        Vec3 krab   = op(a, a, 1.0, 0.0, -1.0);
        Vec3 speler = op(a, a, -1.5, 0.0, -0.7);
        Vec3 spons  = op(a, a, 0.1, 0.0, 0.9);
        // The same offset from the krabguh marker that plan_z uses for Octo.
        Vec3 octo   = op(a, a, 2.1, 0.0, 1.1);
        // Three shots, with cuts at 368 and 500. The blackout from 566 to 640 ends 10 ticks before
        // the duration of 650.
        return reg("feest", maak("feest").duur(650).verbergEcht(14)
                .acteur("krabguh", E2SponsguhFeature.MENEER_KRABGUH, krab, 90f)
                .acteur("sponsguh", E2SponsguhFeature.SPONSGUH, spons, 180f)
                .acteur("octo", E2SponsguhFeature.OCTO_MIKA, octo, 180f)
                .speler(speler, -90f)
                .camera(0,   kantoor.oog(),        kantoor.kijk())
                .camera(366, kantoor.dichter(0.8), kantoor.kijk())
                .kijk("krabguh", 0, speler).kijk("sponsguh", 0, speler).kijk("speler", 0, krab)
                .animatie("krabguh", 4, "knuffel")
                .zeg(6, "krabguh", "recept", 60)
                .animatie("sponsguh", 68, "juich")
                .zeg(70, "sponsguh", "held", 50)
                .animatie("krabguh", 122, "praat")
                .zeg(124, "krabguh", "feest", 84)
                .kijk("octo", 210, krab)
                .animatie("octo", 212, "zucht")
                .zeg(214, "octo", "uitdaging", 76)
                .zeg(294, "octo", "band", 70)
                .cameraKnip(368, kantoor2.oog(),        kantoor2.kijk())
                .camera(500, kantoor2.dichter(0.5), kantoor2.kijk())
                .kijk("sponsguh", 368, octo)
                .animatie("sponsguh", 370, "juich")
                .zeg(372, "sponsguh", "stad", 56)
                .zeg(432, "octo", "dom", 66)
                .cameraKnip(500, kantoor.oog(),        kantoor.kijk())
                .camera(650, kantoor.dichter(1.0), kantoor.kijk())
                .kijk("krabguh", 500, speler).kijk("sponsguh", 500, speler).kijk("octo", 500, speler)
                .zeg(504, "krabguh", "ritme", 56)
                .zwart(566, 640)
                .geluid(568, SpAudio.geluid("stinger.verteller"), 1.0f, 1.0f)
                .zeg(572, "verteller", "avond", 64), a);
    }

    // ── scène 5 · De Zoete Zege ───────────────────────────────────────

    /** Het optreden op het podium: opmaat, het lied (lengte uit {@link SpAudio#lied}) en het slot. */
    private static Scene zoeteZege() {
        // Every position in the stage show is relative to the drum marker, including the camera
        // points.
        String a = "podium_trommel";
        Cam wijd     = cam(a, "d1r_zege_wijd");
        Cam spons    = cam(a, "d1r_zege_sponsguh");
        Cam trommel  = cam(a, "d1r_zege_trommel");
        Cam octoCam  = cam(a, "d1r_zege_octo");
        Cam liam     = cam(a, "d1r_zege_octoliam");
        Cam publiek  = cam(a, "d1r_zege_publiek");
        Vec3 octo   = op(a, "podium_octo");
        Vec3 sponsguh   = op(a, "podium_sponsguh");
        Vec3 speler = op(a, "d1r_trommel_speler");
        Vec3 octoliam   = op(a, "octoliam");
        // One block above Octo's stage marker, used as the point the audience turns to and, raised
        // further, where the fireworks burst.
        Vec3 podium = op(a, "podium_octo", 0.0, 1.0, 0.0);

        // No duration is set here. The song length is only known once SpAudio.lied runs, so duur
        // is set at the very end.
        Cutscene.Builder b = maak("zoete_zege").verbergEcht(40)
                .acteur("octo", E2SponsguhFeature.OCTO_MIKA, octo, 0f)
                .acteur("sponsguh", E2SponsguhFeature.SPONSGUH, sponsguh, 0f)
                .acteur("octoliam", E2SponsguhFeature.OCTOLIAM, octoliam, 90f)
                .acteur("patguh", E2SponsguhFeature.PATGUH, op(a, "podium_sponsguh", 2.0, -2.0, 5.0), 180f)
                .acteur("krabguh", E2SponsguhFeature.MENEER_KRABGUH, op(a, "podium_octo", 2.0, -2.0, 8.0), 180f)
                .speler(speler, 0f);
        // de band — 6 acteurs, elk een eigen soort
        for (int i = 1; i <= 6; i++) {
            // A copy of i - 1 for the lambda, so band_1 to band_6 get Soort values 0 to 5.
            final int soort = i - 1;
            // The extra argument edits the actor's tag, writing its Soort value.
            b.acteur("band_" + i, E2SponsguhFeature.BIKINIBODEM_GUH, op(a, "band_" + i), 0f,
                    tag -> tag.putInt("Soort", soort));
        }
        // het publiek — stoelen 1..12 tot de eerste ontbrekende marker, gericht naar het podium
        java.util.List<String> publiekNamen = new java.util.ArrayList<>();
        // Up to twelve seats are read from the sidecar.
        for (int i = 1; i <= 12; i++) {
            Plekken.Plek stoel = Plekken.plek(sidecar, "d1r_publiek_" + i);
            // Stops at the first missing seat. If seat 4 is absent, seats 5 to 12 are ignored even
            // when present.
            if (stoel == null) break;
            // Looks the seat marker up again by its id to get an anchor-relative position.
            Vec3 pos = op(a, stoel.id());
            // (i*5)%6 counts down through all six kinds: seats 1 to 6 get 5, 4, 3, 2, 1, 0, and
            // seat 7 starts again at 5.
            final int soort = (i * 5) % 6;
            // The yaw is taken from the vector pointing from the seat to the point above the
            // stage, so every seat faces it.
            b.acteur("publiek_" + i, E2SponsguhFeature.BIKINIBODEM_GUH, pos, Cutscene.yawVan(podium.subtract(pos)),
                    tag -> tag.putInt("Soort", soort));
            // Names are collected so the song loop can animate exactly the seats that were
            // created.
            publiekNamen.add("publiek_" + i);
        }

        // The intro cuts between five shots in 318 ticks. Each closing camera entry lands two
        // ticks before the next cut.
        b.camera(0,   wijd.oog(),        wijd.kijk())
                .camera(74, wijd.dichter(1.5), wijd.kijk())
                .zeg(10, "verteller", "bellenkom", 62)
                .cameraKnip(76, liam.oog(), liam.kijk())
                .camera(154, liam.dichter(0.6), liam.kijk())
                .animatie("octoliam", 78, "lach")
                .zeg(80, "octoliam", "orkest", 72)
                .cameraKnip(156, octoCam.oog(), octoCam.kijk())
                .camera(212, octoCam.dichter(0.5), octoCam.kijk())
                .animatie("octo", 158, "zucht")
                .zeg(160, "octo", "vergissing", 50)
                .cameraKnip(214, spons.oog(), spons.kijk())
                .camera(264, spons.dichter(0.5), spons.kijk())
                .kijk("sponsguh", 214, octo).zeg(216, "sponsguh", "vertrouw", 46)
                .cameraKnip(266, octoCam.oog(), octoCam.kijk())
                .camera(316, octoCam.dichter(0.6), octoCam.kijk())
                .animatie("octo", 268, "trommel_tel")
                .zeg(270, "octo", "tel", 44);

        // ── het lied ──
        final int t0 = 318;
        // Tick 318 starts the song: a cut to wide, a bang and a shake. Sponsguh looks one block up
        // and six blocks ahead in +Z of its own spot.
        b.cameraKnip(t0, wijd.oog(), wijd.kijk())
                .geluid(t0, () -> net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 0.5f, 1.6f)
                .schud(t0, 0.7f, 12)
                .kijk("sponsguh", t0, plus(sponsguh, 0, 1.0, 6))
                .animatie("sponsguh", t0, "zing")
                .animatie("octo", t0, "speel");
        // SpAudio.lied adds the song to the builder starting at t0 + 6 and returns its length in
        // ticks. Everything after it is scheduled from that value.
        int lied = SpAudio.lied(b, "zoete_zege", t0 + 6);
        // End tick of the song. Example: a length of 1200 gives e = 318 + 6 + 1200 = 1524.
        int e = t0 + 6 + lied;

        // rook en licht rond het podium, om de 40 ticks
        for (int t = t0; t < e; t += 40) {
            // Four smoke and four light markers per round. The light bursts trail the smoke by 20
            // ticks, so the last ones can land up to 19 ticks past e.
            for (int i = 1; i <= 4; i++) {
                b.deeltjes(t, ParticleTypes.CAMPFIRE_COSY_SMOKE, op(a, "rook_" + i, 0, 1.2, 0), 10, 0.5);
                b.deeltjes(t + 20, ParticleTypes.END_ROD, op(a, "licht_" + i, 0, -1.5, 0), 16, 0.6);
            }
        }
        // de speler op de trommel: om de 24 ticks een slag
        for (int t = t0 + 6; t < e; t += 24) {
            // One drum stroke every 24 ticks from the song's first tick. A length of 1200 gives 50
            // strokes, from tick 324 to 1500.
            b.animatie("speler", t, "zwaai");
            b.geluid(t, SoundEvents.NOTE_BLOCK_BASEDRUM::value, 0.5f, 1.0f);
        }
        // band en publiek wisselen juichen en dansen af, telkens iets verschoven
        for (int t = t0 + 10; t < e; t += 48) {
            // Adding 48 raises t/48 by exactly one, so the band alternates between juich and dans
            // each round. With t0 + 10 = 328, 328/48 = 6 gives juich and 376 gives dans. Members
            // start 3 ticks apart.
            for (int i = 1; i <= 6; i++) b.animatie("band_" + i, t + i * 3, (t / 48) % 2 == 0 ? "juich" : "dans");
            // Adding i to the round number gives neighbouring seats opposite moves. Seats start 2
            // ticks apart.
            for (int i = 0; i < publiekNamen.size(); i++) b.animatie(publiekNamen.get(i), t + i * 2, ((t / 48) + i) % 2 == 0 ? "juich" : "dans");
        }
        // tijdens het lied: Sponsguh, trommel, publiek en dan weer wijd
        int fase = Math.max(40, lied / 5);
        // The song is split into four shots of fase ticks, at least 40. A length of 1200 gives
        // fase 240 and cuts at 558, 798 and 1038, then wide at 1278, drifting until e.
        b.cameraKnip(t0 + fase, spons.oog(), spons.kijk()).camera(t0 + 2 * fase - 2, spons.dichter(0.8), spons.kijk())
                .cameraKnip(t0 + 2 * fase, trommel.oog(), trommel.kijk()).camera(t0 + 3 * fase - 2, trommel.dichter(0.8), trommel.kijk())
                .cameraKnip(t0 + 3 * fase, publiek.oog(), publiek.kijk()).camera(t0 + 4 * fase - 2, publiek.dichter(1.0), publiek.kijk())
                .cameraKnip(t0 + 4 * fase, wijd.oog(), wijd.kijk()).camera(e, wijd.dichter(2.0), wijd.kijk());

        // ── na het lied ──
        b.animatie("octo", e, "idle")
                .animatie("sponsguh", e, "juich").animatie("patguh", e, "juich")
                .geluid(e + 2, () -> SoundEvents.FIREWORK_ROCKET_BLAST, 0.8f, 1.0f)
                .geluid(e + 8, () -> SoundEvents.FIREWORK_ROCKET_BLAST, 0.8f, 1.3f)
                .deeltjes(e + 2, ParticleTypes.FIREWORK, plus(podium, 0, 4, 0), 40, 2.5)
                .cameraKnip(e + 4, wijd.oog(), wijd.kijk()).camera(e + 62, wijd.dichter(1.0), wijd.kijk())
                .zeg(e + 10, "verteller", "stilte", 50)
                .cameraKnip(e + 64, liam.oog(), liam.kijk()).camera(e + 122, liam.dichter(0.5), liam.kijk())
                .zeg(e + 66, "octoliam", "prachtig", 54)
                .animatie("octoliam", e + 112, "flauw")
                .cameraKnip(e + 124, octoCam.oog(), octoCam.kijk()).camera(e + 180, octoCam.dichter(0.5), octoCam.kijk())
                .animatie("octo", e + 126, "buig").zeg(e + 128, "octo", "mij", 50)
                .cameraKnip(e + 182, spons.oog(), spons.kijk()).camera(e + 232, spons.dichter(0.5), spons.kijk())
                .kijk("sponsguh", e + 182, octo).animatie("sponsguh", e + 184, "huil_blij").zeg(e + 186, "sponsguh", "ster", 44)
                .cameraKnip(e + 234, wijd.oog(), wijd.kijk()).camera(e + 400, wijd.dichter(2.5), wijd.kijk())
                .animatie("krabguh", e + 236, "tel_geld").zeg(e + 238, "krabguh", "verkocht", 60)
                .zwart(e + 304, e + 390)
                .geluid(e + 306, SpAudio.geluid("stinger.verteller"), 1.0f, 1.0f)
                .zeg(e + 310, "verteller", "einde", 76)
                .duur(e + 400);
        // Stored under "zoete_zege" with the drum marker as anchor. duur(e + 400) above matches
        // the final camera tick.
        return reg("zoete_zege", b, a);
    }
}
