/*
 * Builds the eight cutscenes of this chapter with the Cutscene builder and keeps them in static
 * fields. Stage positions come either from literal offsets or from named markers looked up through
 * Plekken, which r turns into coordinates relative to each scene's anchor marker. camera reads an
 * optional marker for the opening shot and falls back to fixed vectors. Each scene factory first
 * declares its cast, then a timeline of camera, dialogue, animation, sound, particle and movement
 * steps keyed by tick, and ends by registering the builder. registreer must run before the fields
 * are read, and van looks a scene up again by its prefixed id.
 */
package nl.qualero.guhs.feature.einde2.spd2heen;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.spaudio.SpAudio;
import nl.qualero.guhs.feature.einde2.spcast.SpCast;
import nl.qualero.guhs.feature.einde2.sponsguh.E2SponsguhFeature;
import nl.qualero.guhs.feature.verhaal.Cutscene;

/**
 * Static holder that is never instantiated; its only state is the eight Cutscene fields that
 * registreer fills.
 */
public final class D2Scenes {

    /**
     * Prefix for every cutscene id built here. It ends in an underscore, so scene("manager", ...)
     * builds "einde2_sp_d2_heen_manager" and van("manager") asks for the same id.
     */
    public static final String ID = "einde2_sp_d2_heen_";

    /**
     * Structure keys passed to Plekken. Some calls below spell the same strings as literals, which
     * resolve to the same markers.
     */
    private static final String STRUCTURE_BIKINIBODEM = "bikinibodem";
    private static final String STRUCTURE_SCHELPENSTAD = "schelpenstad";

    /**
     * Each field is null until registreer has run; after that it holds the Cutscene returned by
     * its builder's registreer call.
     */
    public static Cutscene MANAGER;
    public static Cutscene IJSSALON;
    public static Cutscene KNIPOOG_IJS;
    public static Cutscene BEVROREN;
    public static Cutscene RIT;
    public static Cutscene KROEG;
    public static Cutscene BABY;
    public static Cutscene SLEUTEL_TERUG;

    /**
     * Two numbers per scene, keyed by the same short names that are given to scene(...). In every
     * entry the first number is smaller than the second. Map.of gives an unmodifiable map and
     * would throw at class initialisation on a repeated key; all eight keys here differ.
     */
    public static final java.util.Map<String, int[]> LENGTES = java.util.Map.of(
            "manager", new int[] { 20, 30 }, "ijssalon", new int[] { 20, 31 }, "knipoog_ijs", new int[] { 5, 10 },
            "bevroren", new int[] { 45, 60 }, "rit", new int[] { 10, 16 }, "kroeg", new int[] { 15, 27 },
            "baby", new int[] { 15, 25 }, "sleutel_terug", new int[] { 10, 15 });

    private D2Scenes() {}

    /**
     * Package-private entry point. Positions are computed once, while each factory runs, so any
     * marker that Plekken lacks at that moment is replaced by the fallbacks in r and camera for
     * the stored scene.
     */
    static void registreer() {
        MANAGER = manager();
        IJSSALON = ijssalon();
        KNIPOOG_IJS = knipoogIjs();
        BEVROREN = bevroren();
        RIT = rit();
        KROEG = kroeg();
        BABY = baby();
        SLEUTEL_TERUG = sleutelTerug();
    }

    /**
     * Block position of a named marker, or null when Plekken has no entry for that structure and
     * id; r and camera treat null as the signal to use their fallbacks.
     */
    private static net.minecraft.core.BlockPos pos(String structuur, String id) {
        Plekken.Plek p = Plekken.plek(structuur, id);
        return p == null ? null : p.pos();
    }

    /** Position of b relative to the anchor, centred on the block, plus the given offset. */
    static net.minecraft.world.phys.Vec3 r(String structuur, String anker, net.minecraft.core.BlockPos b,
                                               double dx, double dy, double dz) {
        net.minecraft.core.BlockPos a = pos(structuur, anker);
        // If either the anchor or b is missing, the result is the anchor's own block centre plus
        // the offset: dx 1, dy 0, dz 0 gives (1.5, 0, 0.5).
        if (a == null || b == null) return new net.minecraft.world.phys.Vec3(0.5 + dx, dy, 0.5 + dz);
        // Only x and z get the +0.5 block-centre shift; y stays on the block's bottom face plus
        // dy. Example: anchor (10, 64, 20) and b (13, 65, 18) with no offset give (3.5, 1, -1.5).
        return new net.minecraft.world.phys.Vec3(b.getX() - a.getX() + 0.5 + dx, b.getY() - a.getY() + dy, b.getZ() - a.getZ() + 0.5 + dz);
    }

    /**
     * Resolves plek in the same structure as the anchor, then defers to the BlockPos overload; a
     * missing plek gives that overload's fallback.
     */
    static net.minecraft.world.phys.Vec3 r(String structuur, String anker, String plek,
                                               double dx, double dy, double dz) {
        return r(structuur, anker, pos(structuur, plek), dx, dy, dz);
    }

    /** Camera origin and target from the first and last point of the `{id}_camera` marker, else the fallbacks. */
    static net.minecraft.world.phys.Vec3[] camera(String structuur, String anker, String sleutel, net.minecraft.world.phys.Vec3 ogFallback,
                                            net.minecraft.world.phys.Vec3 kijkFallback) {
        // The marker key is the scene key plus "_camera", so "d2h_manager" reads the
        // "d2h_manager_camera" marker.
        Plekken.Plek p = Plekken.plek(structuur, sleutel + "_camera");
        // Falls back when the marker is missing, has fewer than two points, or the anchor is
        // missing. Without the anchor check, r would place both points at the same spot, (0.5,
        // 0.5, 0.5).
        if (p == null || p.punten().size() < 2 || pos(structuur, anker) == null) {
            return new net.minecraft.world.phys.Vec3[] { ogFallback, kijkFallback };
        }
        // Only the first and last points count, and any points in between are ignored; with
        // exactly two points these are simply index 0 and index 1.
        net.minecraft.core.BlockPos og = p.punten().get(0);
        net.minecraft.core.BlockPos kijk = p.punten().get(p.punten().size() - 1);
        // dy 0.5 lifts both points half a block. Index 0 is the camera origin and index 1 its
        // target, in the same order as the two fallbacks.
        return new net.minecraft.world.phys.Vec3[] {
                r(structuur, anker, og, 0, 0.5, 0),
                r(structuur, anker, kijk, 0, 0.5, 0) };
    }

    private static net.minecraft.world.phys.Vec3 vector(double x, double y, double z) {
        return new net.minecraft.world.phys.Vec3(x, y, z);
    }

    /**
     * Shared setup for every scene here: the prefixed id, the length, and the same bij, kaart and
     * cameraOntwijkt settings, so each factory only adds its cast and timeline.
     */
    private static Cutscene.Builder scene(String naam, int duur) {
        return Cutscene.maak(ID + naam).duur(duur).bij("sponsguh_kroon")
                .kaart("einde2_sp_d2_heen").cameraOntwijkt();
    }

    /**
     * Thin wrapper so scenes can write look("petje"); the tag writing itself is left to
     * SpCast.nbt.
     */
    static Consumer<net.minecraft.nbt.CompoundTag> look(String... looks) {
        return SpCast.nbt(looks);
    }

    /**
     * Returns a deferred tag edit that writes nothing until the builder applies it to an actor's
     * tag. Here it starts twin actors, such as neptuguh_kroon and neptuguh, in opposite states.
     */
    private static Consumer<net.minecraft.nbt.CompoundTag> vlag(String naam, boolean aan) {
        return tag -> tag.putBoolean(naam, aan);
    }

    /** Set the `Soort` of a `guh` in the cutscene. */
    private static Consumer<net.minecraft.nbt.CompoundTag> soort(int nummer) {
        // The number is stored as given; the crowd loop in bevroren passes its index, 0 to 4.
        return tag -> tag.putInt("Soort", nummer);
    }

    /**
     * Wraps an already resolved SoundEvent for the builder's geluid. Call sites unwrap the
     * SoundEvents constants that are holders with value() before passing them here.
     */
    private static Supplier<SoundEvent> soundSupplier(SoundEvent sound) {
        return () -> sound;
    }

    /**
     * Scene of 576 ticks at the d2h_zaal anchor. Only octo and the two customers are placed from
     * markers; the other positions are literal offsets from the anchor.
     */
    private static Cutscene manager() {
        String a = "d2h_zaal";
        net.minecraft.world.phys.Vec3 krabguh = vector(0.5, 0, -4.5);
        net.minecraft.world.phys.Vec3 octo = r(STRUCTURE_BIKINIBODEM, a, "octo_kassa", 0, 0, 0);
        net.minecraft.world.phys.Vec3 sponsguh = vector(-1.5, 0, -0.5);
        net.minecraft.world.phys.Vec3 speler = vector(1.8, 0, 0.3);
        // patguh spawns at deur and is moved to patguh by the loop spanning ticks 412 to 456, so
        // its line at 432 falls inside that span.
        net.minecraft.world.phys.Vec3 deur = vector(0, 0, 8);
        net.minecraft.world.phys.Vec3 patguh = vector(-0.6, 0, 1.6);
        // When the d2h_manager_camera marker or the anchor is missing, the fallback origin (6.5,
        // 3.5, 5.5) aims at (0.5, 1.5, -3.5).
        net.minecraft.world.phys.Vec3[] cam = camera("bikinibodem", a, "d2h_manager", vector(6.5, 3.5, 5.5), vector(0.5, 1.5, -3.5));
        // The cast comes before the timeline, and the actor names given here are the keys that the
        // later zeg, kijk, animatie, loop and camera-follow calls refer to.
        Cutscene.Builder b = scene("manager", 576).verbergEcht(14)
                .speler(speler, 180)
                .acteur("krabguh", E2SponsguhFeature.MENEER_KRABGUH, krabguh, 0)
                .acteur("octo", E2SponsguhFeature.OCTO_MIKA, octo, 0)
                .acteur("sponsguh", E2SponsguhFeature.SPONSGUH, sponsguh, 180, look("petje"))
                .acteur("patguh", E2SponsguhFeature.PATGUH, deur, 180)
                .acteur("klant_1", E2SponsguhFeature.BIKINIBODEM_GUH, r("bikinibodem", a, "klant_1", 0, 0, 0), 90, soort(1))
                .acteur("klant_2", E2SponsguhFeature.BIKINIBODEM_GUH, r("bikinibodem", a, "klant_2", 0, 0, 0), 90, soort(3));

        // The first argument is the tick, or the second one after an actor name. Calls are not
        // written in strict tick order here; for example camera at 430 comes before zeg at 380.
        // The closing zwart ends at 576, the scene length.
        b.zwart(0, 14)
                .camera(0, cam[0], cam[1])
                .camera(80, cam[0].add(-1.5, -0.6, -1.5), cam[1])
                .cameraKnipVolgt(14, krabguh.add(2, 1.4, 3), "krabguh")
                .zeg(14, "krabguh", "nieuws", 60)
                .animatie("krabguh", 14, "juich")
                .geluid(16, soundSupplier(SoundEvents.NOTE_BLOCK_BELL.value()), 0.7f, 1.2f)
                .kijk("sponsguh", 74, speler.add(0, 1.4, 0))
                .cameraKnipVolgt(74, sponsguh.add(0.6, 1.3, -1.8), "sponsguh")
                .zeg(76, "sponsguh", "fluister", 56)
                .animatie("sponsguh", 76, "lach")
                .kijk("sponsguh", 132, krabguh.add(0, 1, 0))
                .cameraKnipVolgt(132, krabguh.add(1.5, 1.3, 2.4), "krabguh")
                .zeg(134, "krabguh", "wordt", 40)
                .geluid(136, soundSupplier(SoundEvents.NOTE_BLOCK_SNARE.value()), 0.8f, 1.0f)
                .geluid(146, soundSupplier(SoundEvents.NOTE_BLOCK_SNARE.value()), 0.8f, 1.1f)
                .geluid(156, soundSupplier(SoundEvents.NOTE_BLOCK_SNARE.value()), 0.8f, 1.2f)
                .geluid(166, soundSupplier(SoundEvents.NOTE_BLOCK_SNARE.value()), 0.9f, 1.3f)
                .cameraKnipVolgt(176, octo.add(1.2, 2.2, 3.2), "octo")
                .zeg(176, "krabguh", "octo", 36)
                .geluid(176, soundSupplier(SoundEvents.NOTE_BLOCK_BELL.value()), 0.9f, 0.8f)
                .zeg(214, "octo", "zucht", 50)
                .animatie("octo", 214, "zucht")
                .cameraKnipVolgt(264, sponsguh.add(0.4, 1.2, -1.6), "sponsguh")
                .zeg(266, "sponsguh", "maar", 52)
                .animatie("sponsguh", 266, "schrik")
                .cameraKnipVolgt(318, sponsguh.add(-0.6, 1.5, 0.9), "krabguh")
                .zeg(320, "krabguh", "kind", 58)
                .cameraKnip(378, sponsguh.add(0.2, 1, -1.4), sponsguh.add(0, 1.1, 0))
                .camera(430, sponsguh.add(0.2, 0.8, -1.1), sponsguh.add(0, 0.9, 0))
                .zeg(380, "verteller", "oortjes", 50)
                .loop("patguh", 412, 456, patguh)
                .cameraKnipVolgt(430, vector(1.5, 1.8, 4.5), "patguh")
                .zeg(432, "patguh", "ijs", 58)
                .animatie("patguh", 432, "juich")
                .kijk("sponsguh", 432, patguh.add(0, 1.2, 0))
                .kijk("patguh", 490, speler.add(0, 1.4, 0))
                .cameraKnipVolgt(490, speler.add(-1.2, 1.6, -0.6), "patguh")
                .zeg(492, "patguh", "mee", 60)
                .animatie("sponsguh", 500, "juich")
                .zwart(556, 576);
        // The returned Cutscene is what registreer stores in MANAGER.
        return b.registreer();
    }

    /**
     * The ijssalon scene, 604 ticks at the ijs_speler anchor. The player is placed at y 1, while
     * every other scene here places it at y 0.
     */
    private static Cutscene ijssalon() {
        String a = "ijs_speler";
        net.minecraft.world.phys.Vec3 speler = vector(0.5, 1, 0.5);
        net.minecraft.world.phys.Vec3 sponsguh = r(STRUCTURE_BIKINIBODEM, a, "ijs_sponsguh", 0, 0, 0);
        net.minecraft.world.phys.Vec3 patguh = r(STRUCTURE_BIKINIBODEM, a, "ijs_patguh", 0, 0, 0);
        net.minecraft.world.phys.Vec3 verkoper = r(STRUCTURE_BIKINIBODEM, a, "ijsverkoper", 0, 0, 0);
        net.minecraft.world.phys.Vec3[] cam = camera("bikinibodem", a, "d2h_ijs", vector(-0.5, 2.5, -3.5), vector(-1.5, 1.5, 0.5));
        // Head heights used as look and particle targets; patguh's sits 0.3 higher than
        // sponsguh's.
        net.minecraft.world.phys.Vec3 sHoofd = sponsguh.add(0, 1, 0);
        net.minecraft.world.phys.Vec3 pHoofd = patguh.add(0, 1.3, 0);
        Cutscene.Builder b = scene("ijssalon", 604).verbergEcht(10)
                .speler(speler, 180)
                .acteur("sponsguh", E2SponsguhFeature.SPONSGUH, sponsguh, 180, look("ijsje"))
                .acteur("patguh", E2SponsguhFeature.PATGUH, patguh, 180, look("ijsje"))
                .acteur("ijsverkoper", E2SponsguhFeature.BIKINIBODEM_GUH, verkoper, 0, soort(2));

        // Several shots pair a cut with a later camera call on the same subject: cameraKnip at 70
        // followed by camera at 118, and cameraKnip at 266 whose origin cam[0] is reused by camera
        // at 456 and, shifted, at 510.
        b.zwart(0, 14)
                .geluid(2, SpAudio.geluid("deuntje.ijssalon"), 0.6f, 1f)
                .camera(0, cam[0], cam[1])
                .cameraKnipVolgt(12, vector(-2.5, 2.4, 2.4), "ijsverkoper")
                .zeg(14, "ijsverkoper", "torens", 54)
                .animatie("ijsverkoper", 14, "praat")
                .geluid(40, soundSupplier(SoundEvents.WOOD_PLACE), 1f, 0.6f)
                .schud(40, 0.3f, 8)
                .cameraKnip(70, patguh.add(0.1, 0.8, -1.6), patguh.add(0, 3.2, -0.6))
                .camera(118, patguh.add(0.1, 0.9, -1.5), patguh.add(0, 4.6, -0.6))
                .zeg(70, "patguh", "top", 50)
                .cameraKnipVolgt(122, sponsguh.add(0.3, 1.2, -1.9), "sponsguh")
                .zeg(122, "sponsguh", "mooi", 52)
                .animatie("sponsguh", 122, "huil_blij")
                .camera(176, sponsguh.add(0.3, 1.2, -1.9), sHoofd)
                .camera(206, sponsguh.add(0.1, 1.05, -1.05), sHoofd)
                .animatie("sponsguh", 190, "knipper")
                .zeg(206, "sponsguh", "poppetje", 60)
                .cameraKnip(266, cam[0], vector(-2.0, 1.6, 0.5))
                .geluid(270, soundSupplier(SoundEvents.WOOD_FALL), 1f, 1.4f)
                .kijk("patguh", 266, sHoofd)
                .kijk("ijsverkoper", 266, sHoofd)
                .cameraKnipVolgt(284, verkoper.add(0.2, 2, 2.6), "ijsverkoper")
                .zeg(286, "ijsverkoper", "speelgoed", 54)
                .cameraKnipVolgt(340, patguh.add(0.4, 1.4, -1.6), "patguh")
                .zeg(342, "patguh", "gelijk", 54)
                .cameraKnipVolgt(396, sponsguh.add(0.3, 1.2, -1.6), "sponsguh")
                .zeg(398, "sponsguh", "hap", 58)
                .animatie("sponsguh", 398, "slurp")
                .geluid(420, soundSupplier(SoundEvents.GENERIC_EAT.value()), 1f, 1.2f)
                .schud(426, 0.25f, 8)
                .deeltjes(426, ParticleTypes.SNOWFLAKE, sHoofd.add(0, 0.4, 0), 20, 0.4)
                .camera(456, cam[0], vector(-2.0, 1.6, 0.5))
                .camera(510, cam[0].add(-0.8, -0.2, 0.4), vector(-2.0, 1.6, 0.5))
                .zeg(458, "samen", "zingen", 58)
                .animatie("sponsguh", 458, "juich")
                .animatie("patguh", 458, "juich")
                .geluid(460, soundSupplier(SoundEvents.NOTE_BLOCK_BELL.value()), 0.8f, 1.0f)
                .geluid(470, soundSupplier(SoundEvents.NOTE_BLOCK_BELL.value()), 0.8f, 1.26f)
                .geluid(480, soundSupplier(SoundEvents.NOTE_BLOCK_BELL.value()), 0.8f, 1.5f)
                .deeltjes(462, ParticleTypes.NOTE, sHoofd.add(0, 0.6, 0), 4, 0.4)
                .deeltjes(474, ParticleTypes.NOTE, pHoofd.add(0, 0.6, 0), 4, 0.4)
                .cameraKnipVolgt(516, verkoper.add(0.6, 2, 2.6), "ijsverkoper")
                .zeg(518, "ijsverkoper", "hoedje", 60)
                .animatie("ijsverkoper", 518, "praat")
                .deeltjes(540, ParticleTypes.HAPPY_VILLAGER, speler.add(0, 2.1, 0), 10, 0.3)
                .zwart(588, 604);
        return b.registreer();
    }

    /**
     * Scene of 170 ticks that places a guh of variant BALTOGUH instead of an E2SponsguhFeature
     * actor. Both opening camera calls aim at balto raised 0.8, whatever the marker's second point
     * holds.
     */
    private static Cutscene knipoogIjs() {
        String a = "knipoog_ijs_coupe";
        net.minecraft.world.phys.Vec3 balto = r(STRUCTURE_BIKINIBODEM, a, "knipoog_ijs_balto", 0, 0, 0);
        net.minecraft.world.phys.Vec3 kistje = r(STRUCTURE_BIKINIBODEM, a, "knipoog_ijs_kistje", 0, 0, 0);
        net.minecraft.world.phys.Vec3[] cam = camera("bikinibodem", a, "knipoog_ijs", vector(6.5, 2.5, 4.5), vector(0.5, 2.5, 0.5));
        Cutscene.Builder b = scene("knipoog_ijs", 170).verbergEcht(4)
                .guh("balto", GuhVariant.BALTOGUH, balto, -90);

        b.zwart(0, 10)
                .camera(0, cam[0], balto.add(0, 0.8, 0))
                .camera(60, cam[0].add(-2, -0.3, -1.5), balto.add(0, 0.8, 0))
                .zeg(10, "balto", "ijs", 46)
                .zeg(58, "balto", "zoeken", 44)
                .animatie("balto", 58, "zwaai")
                .cameraKnip(104, kistje.add(2, 1, 1.5), kistje.add(0, 0.2, 0))
                .zeg(106, "verteller", "kistje", 50)
                .zwart(158, 170);
        return b.registreer();
    }

    /**
     * The longest scene, 1150 ticks at the neptuguh_troon anchor. A night part runs until the
     * zwart span from 278 to 318, and a morning part follows it.
     */
    private static Cutscene bevroren() {
        String a = "neptuguh_troon";
        net.minecraft.world.phys.Vec3 troon = vector(0.5, 0, 0.5);
        // Holding spot 40 blocks under the throne. At tick 160 the two neptuguh actors trade
        // places through it, the crowned one leaving and the uncrowned one arriving.
        net.minecraft.world.phys.Vec3 weg = vector(0.5, -40, 0.5);
        // The only marker-based position in this scene; both krabguh actors use it, offset 40 down
        // until their moves.
        net.minecraft.world.phys.Vec3 krabguh = r(STRUCTURE_BIKINIBODEM, a, "bevroren_krabguh", 0, 0, 0);
        net.minecraft.world.phys.Vec3 sponsguh = vector(5, 0, -3.5);
        net.minecraft.world.phys.Vec3 patguh = vector(7, 0, -3);
        net.minecraft.world.phys.Vec3 speler = vector(6, 0, -4.8);
        net.minecraft.world.phys.Vec3 plank = vector(9.5, 0, -0.5);
        // Point 2.8 above the throne, reused as the look target for several actors.
        net.minecraft.world.phys.Vec3 nHoofd = troon.add(0, 2.8, 0);
        net.minecraft.world.phys.Vec3[] cam = camera("bikinibodem", a, "d2h_plein", vector(9.5, 3.5, -8.5), vector(1.5, 2.5, 0.5));
        // A single yaw, from sponsguh towards the throne, is reused for patguh and the player, so
        // all three face one way instead of each turning to the throne from its own spot.
        float naarKoning = D2Plek.yaw(sponsguh, troon);
        // Actors that only appear later start 40 blocks below the scene and are moved into place at tick 300.
        Cutscene.Builder b = scene("bevroren", 1150).verbergEcht(18)
                .acteur("neptuguh_kroon", E2SponsguhFeature.NEPTUGUH, troon, -130, vlag("Kroon", true))
                .acteur("neptuguh", E2SponsguhFeature.NEPTUGUH, weg, -130, vlag("Kroon", false))
                .acteur("plankmika", E2SponsguhFeature.PLANKMIKA, vector(7, 0, 6), 160)
                .acteur("krabguh", E2SponsguhFeature.MENEER_KRABGUH, krabguh.add(0, -40, 0), 80, vlag("Bevroren", false))
                .acteur("krabguh_ijs", E2SponsguhFeature.MENEER_KRABGUH, krabguh.add(0, -40, 0), 80, vlag("Bevroren", true))
                .acteur("sponsguh", E2SponsguhFeature.SPONSGUH, sponsguh.add(0, -40, 0), naarKoning)
                .acteur("patguh", E2SponsguhFeature.PATGUH, patguh.add(0, -40, 0), naarKoning)
                .speler(speler.add(0, -40, 0), naarKoning);
        // Crowd offsets as block x,z pairs. Each gets +0.5 to centre it, so {3, -7} becomes (3.5,
        // 0, -6.5).
        int[][] menigte = { { 3, -7 }, { 5, -8 }, { 9, -6 }, { 10, -2 }, { 9, 2 } };
        for (int i = 0; i < menigte.length; i++) {
            net.minecraft.world.phys.Vec3 m = vector(menigte[i][0] + 0.5, 0, menigte[i][1] + 0.5);
            // Each citizen faces the throne from its own spot, and its loop index becomes its
            // Soort, 0 to 4.
            b.acteur("burger_" + i, E2SponsguhFeature.BIKINIBODEM_GUH, m.add(0, -40, 0), D2Plek.yaw(m, troon), soort(i));
            // A one-tick move at 300, the same tick as the main cast, brings the citizen up from
            // 40 below to m.
            b.loop("burger_" + i, 300, 301, m);
        }

        // Every move at tick 300 falls inside zwart(278, 318), which separates the night and
        // morning parts.
        b.zwart(0, 30)
                .geluid(4, SpAudio.geluid("stinger.verteller"), 1f, 1f)
                .camera(0, troon.add(6, 1.2, 4), nHoofd)
                .camera(94, troon.add(4.5, 1, 3), nHoofd)
                .zeg(34, "verteller", "nacht", 60)
                .loop("plankmika", 96, 150, vector(2, 0, 1.5))
                .cameraKnipVolgt(96, vector(4.5, 0.7, 4.5), "plankmika")
                .zeg(98, "plankmika", "plan", 52)
                .animatie("plankmika", 98, "plan")
                .cameraKnip(150, troon.add(3.5, 2.2, 2.5), troon.add(0.3, 2.7, 0.3))
                .deeltjes(158, ParticleTypes.END_ROD, troon.add(0, 3.1, 0), 12, 0.3)
                .geluid(158, soundSupplier(SoundEvents.AMETHYST_BLOCK_CHIME), 1f, 1.4f)
                .loop("neptuguh_kroon", 160, 161, weg)
                .loop("neptuguh", 160, 161, troon)
                .cameraKnipVolgt(164, vector(3.6, 0.7, 3.4), "plankmika")
                .zeg(166, "plankmika", "pakket", 52)
                .animatie("plankmika", 166, "lach_kwaad")
                .loop("plankmika", 222, 290, vector(14, 0, -6))
                .cameraKnip(220, cam[0], cam[1])
                .zeg(222, "verteller", "verstopt", 54)
                .zwart(278, 318)
                .zeg(284, "verteller", "ochtend", 32)
                .loop("plankmika", 300, 301, plank)
                .loop("krabguh", 300, 301, krabguh)
                .loop("sponsguh", 300, 301, sponsguh)
                .loop("patguh", 300, 301, patguh)
                .loop("speler", 300, 301, speler)
                .kijk("plankmika", 302, nHoofd)
                .kijk("krabguh", 302, nHoofd)
                .cameraKnipVolgt(320, troon.add(4, 1.4, -2.5), "neptuguh")
                .geluid(320, soundSupplier(SoundEvents.RAID_HORN.value()), 1f, 1f)
                .schud(320, 0.6f, 25)
                .zeg(322, "neptuguh", "wie", 50)
                .animatie("neptuguh", 320, "blaas")
                .cameraKnipVolgt(374, plank.add(-1.2, 0.8, -1.8), "plankmika")
                .zeg(376, "plankmika", "zag", 50)
                .animatie("plankmika", 376, "plan")
                .cameraKnipVolgt(428, krabguh.add(-1.2, 1.5, -2), "krabguh")
                .zeg(428, "krabguh", "kussentje", 58)
                .animatie("krabguh", 428, "lach")
                .cameraKnipVolgt(488, troon.add(3.5, 1.6, 2.5), "neptuguh")
                .zeg(488, "neptuguh", "waar", 40)
                .schud(490, 0.3f, 10)
                .cameraKnipVolgt(530, krabguh.add(-1.2, 1.5, -2), "krabguh")
                .zeg(530, "krabguh", "weet_niet", 60)
                .animatie("krabguh", 530, "paniek")
                .kijk("plankmika", 590, plank.add(0, 0.4, -1.5))
                .cameraKnip(590, plank.add(0, 0.7, -1.5), plank.add(0, 0.4, 0))
                .zeg(592, "plankmika", "fluister", 40)
                .animatie("plankmika", 592, "lach_kwaad")
                .cameraKnipVolgt(632, troon.add(4, 1.4, -2.5), "neptuguh")
                .zeg(634, "neptuguh", "dief", 40)
                .animatie("neptuguh", 640, "bevries")
                .cameraKnip(652, krabguh.add(2, 1.8, -2.5), krabguh.add(0, 0.9, 0))
                .geluid(650, SpAudio.geluid("stinger.bevries"), 1f, 1f)
                .geluid(650, soundSupplier(SoundEvents.GLASS_BREAK), 0.8f, 0.6f)
                .schud(650, 0.8f, 15)
                .deeltjes(650, ParticleTypes.SNOWFLAKE, krabguh.add(0, 1, 0), 50, 0.8)
                // Swap the normal actor for the frozen one.
                .loop("krabguh", 652, 653, krabguh.add(0, -40, 0))
                .loop("krabguh_ijs", 652, 653, krabguh)
                .loop("sponsguh", 672, 700, krabguh.add(-0.5, 0, -2.2))
                .cameraKnipVolgt(676, krabguh.add(-2.4, 1.3, -3.6), "sponsguh")
                .zeg(678, "sponsguh", "nooit", 58)
                .animatie("sponsguh", 678, "rennen")
                .kijk("sponsguh", 700, nHoofd)
                .cameraKnipVolgt(738, troon.add(3.5, 1.6, -1.5), "neptuguh")
                .zeg(738, "neptuguh", "schelpenstad", 60)
                .kijk("sponsguh", 798, speler.add(0, 1.4, 0))
                .cameraKnip(798, troon.add(3, 1.8, -2), vector(6, 1.1, -3.5))
                .zeg(800, "sponsguh", "wij", 55)
                .animatie("sponsguh", 800, "salueer")
                .kijk("sponsguh", 856, nHoofd)
                .cameraKnipVolgt(855, vector(8.5, 1.5, -7.5), "neptuguh")
                .zeg(857, "neptuguh", "lach", 45)
                .animatie("neptuguh", 857, "lach")
                .zeg(904, "neptuguh", "zonsondergang", 62)
                .cameraKnipVolgt(966, patguh.add(-1.4, 1.7, 1.2), "patguh")
                .zeg(968, "patguh", "zeepbel", 58)
                .cameraKnipVolgt(1026, troon.add(3, 2, -1), "neptuguh")
                .zeg(1028, "neptuguh", "probleem", 38)
                .cameraKnip(1066, cam[0], vector(6, 1.2, -3.5))
                .zeg(1068, "sponsguh", "mobiel", 50)
                .animatie("sponsguh", 1070, "rennen")
                .loop("sponsguh", 1090, 1150, vector(18, 0, -6))
                .loop("patguh", 1094, 1150, vector(18, 0, -5))
                .loop("speler", 1098, 1150, vector(18, 0, -7))
                .zwart(1120, 1150);
        return b.registreer();
    }

    /**
     * Scene of 310 ticks at mobiel_start, with the KNABBELBURGERMOBIEL actor on the anchor's block
     * centre. The riders move between 270 and 298, overlapping the closing zwart from 290.
     */
    private static Cutscene rit() {
        String a = "mobiel_start";
        net.minecraft.world.phys.Vec3 sponsguh = vector(-0.6, 0, -2.2);
        net.minecraft.world.phys.Vec3 patguh = vector(1.6, 0, -2.2);
        net.minecraft.world.phys.Vec3 speler = vector(0.5, 0, -3.6);
        // Fallback origin (6.5, 2.5, 5.5) aims at (0.5, 1.5, 0.5) when d2h_mobiel_camera is
        // missing.
        net.minecraft.world.phys.Vec3[] cam = camera("bikinibodem", a, "d2h_mobiel", vector(6.5, 2.5, 5.5), vector(0.5, 1.5, 0.5));
        Cutscene.Builder b = scene("rit", 310).verbergEcht(8)
                .acteur("mobiel", E2SponsguhFeature.KNABBELBURGERMOBIEL, vector(0.5, 0, 0.5), -90)
                .acteur("sponsguh", E2SponsguhFeature.SPONSGUH, sponsguh, 0)
                .acteur("patguh", E2SponsguhFeature.PATGUH, patguh, 0)
                .speler(speler, 0);

        b.zwart(0, 14)
                .camera(0, cam[0], cam[1])
                .cameraKnipVolgt(12, sponsguh.add(-0.3, 1.3, 1.5), "sponsguh")
                .zeg(14, "sponsguh", "kijk", 56)
                .animatie("sponsguh", 14, "juich")
                .kijk("patguh", 70, sponsguh.add(0, 1, 0))
                .cameraKnipVolgt(70, patguh.add(0.3, 1.5, 1.5), "patguh")
                .zeg(72, "patguh", "wie", 40)
                .kijk("sponsguh", 112, patguh.add(0, 1.2, 0))
                .cameraKnipVolgt(112, sponsguh.add(-0.3, 1.3, 1.5), "sponsguh")
                .zeg(114, "sponsguh", "voorlopig", 58)
                .animatie("sponsguh", 114, "schrik")
                .kijk("sponsguh", 172, speler.add(0, 1.5, 0))
                .kijk("patguh", 172, speler.add(0, 1.5, 0))
                .cameraKnipVolgt(172, speler.add(0.4, 1.6, 2.4), "speler")
                .zeg(174, "patguh", "jij", 36)
                .animatie("patguh", 174, "juich")
                .cameraKnip(210, vector(8, 2.5, 1.5), vector(-2, 1, -1))
                .zeg(212, "sponsguh", "weg", 64)
                .loop("sponsguh", 270, 296, vector(0.8, 0, -1))
                .loop("patguh", 270, 296, vector(0.2, 0, 1.8))
                .loop("speler", 272, 298, vector(-0.2, 0, -1))
                .zwart(290, 310);
        return b.registreer();
    }

    /**
     * Scene of 540 ticks at kroeg_parkeer in schelpenstad. mika starts at the door marker, walks
     * towards sponsguh, walks back to the door, and jumps to the sleeping spot at 380, inside
     * zwart(360, 392).
     */
    private static Cutscene kroeg() {
        String a = "kroeg_parkeer";
        net.minecraft.world.phys.Vec3 deur = r(STRUCTURE_SCHELPENSTAD, a, "kroeg_sluip", 0, 0, 0);
        net.minecraft.world.phys.Vec3 slaper = r(STRUCTURE_SCHELPENSTAD, a, "slapende_mika", 0, 0, 0);
        net.minecraft.world.phys.Vec3 sponsguh = vector(-2, 0, -2.2);
        net.minecraft.world.phys.Vec3 patguh = vector(-3.2, 0, -1);
        net.minecraft.world.phys.Vec3 speler = vector(-0.8, 0, -1);
        // Shared yaw from sponsguh towards the door for all three of the group. If kroeg_sluip is
        // missing, deur falls back to (0.5, 0, 0.5).
        float naarDeur = D2Plek.yaw(sponsguh, deur);
        net.minecraft.world.phys.Vec3[] cam = camera("schelpenstad", a, "d2h_kroeg", vector(6.5, 3.5, 5.5), vector(-4.5, 1.5, -3.5));
        Cutscene.Builder b = scene("kroeg", 540).verbergEcht(16)
                .acteur("mobiel", E2SponsguhFeature.KNABBELBURGERMOBIEL, vector(0.5, 0, 0.5), 180)
                .acteur("sponsguh", E2SponsguhFeature.SPONSGUH, sponsguh, naarDeur)
                .acteur("patguh", E2SponsguhFeature.PATGUH, patguh, naarDeur)
                .speler(speler, naarDeur)
                .npc("mika", GuhNpcEntity.Kind.SLAPENDE_MIKA, deur, 180);

        // Camera spot in front of sponsguh, reused for the three cuts that follow sponsguh.
        net.minecraft.world.phys.Vec3 sVoor = sponsguh.add(-1.2, 1.3, -1);
        b.zwart(0, 14)
                .camera(0, cam[0], cam[1])
                .cameraKnipVolgt(12, sVoor, "sponsguh")
                .zeg(14, "sponsguh", "kroeg", 54)
                .cameraKnipVolgt(68, patguh.add(-1.2, 1.5, -0.8), "patguh")
                .zeg(70, "patguh", "stoer", 50)
                .animatie("patguh", 70, "trots")
                .kijk("sponsguh", 120, speler.add(0, 1.5, 0))
                .cameraKnipVolgt(120, sVoor, "sponsguh")
                .zeg(122, "sponsguh", "sleutel", 56)
                .animatie("sponsguh", 122, "juich")
                .loop("mika", 150, 205, sponsguh.add(-0.9, 0, -0.9))
                .cameraKnip(178, vector(1.5, 2.2, 0.5), sponsguh.add(-2.5, 1.2, -2.5))
                .kijk("sponsguh", 190, deur.add(0, 1.6, 0))
                .cameraKnipVolgt(206, sponsguh.add(0.6, 1.8, 0.4), "mika")
                .zeg(208, "mika", "mooi", 44)
                .geluid(210, soundSupplier(SoundEvents.CHAIN_PLACE), 1f, 1.6f)
                .cameraKnipVolgt(252, sVoor, "sponsguh")
                .zeg(254, "sponsguh", "he", 42)
                .animatie("sponsguh", 254, "schrik")
                .cameraKnipVolgt(296, sponsguh.add(0.6, 1.8, 0.4), "mika")
                .zeg(298, "mika", "baby", 50)
                .loop("mika", 330, 372, deur)
                .zwart(360, 392)
                .zeg(364, "verteller", "later", 28)
                .loop("mika", 380, 381, slaper)
                .animatie("mika", 384, "buk")
                .cameraKnip(394, deur.add(0, 1.8, -0.2), slaper.add(0, 0.8, 0))
                .zeg(396, "verteller", "slaapt", 54)
                .geluid(420, soundSupplier(SoundEvents.FOX_SLEEP), 0.8f, 0.6f)
                .cameraKnip(452, sponsguh.add(-2.8, 1.6, -1.8), sponsguh.add(0, 1.1, 0))
                .kijk("patguh", 452, deur.add(0, 1.4, 0))
                .zeg(454, "patguh", "makkie", 36)
                .animatie("patguh", 454, "juich")
                .kijk("sponsguh", 490, patguh.add(0, 1.2, 0))
                .zeg(492, "sponsguh", "tien", 46)
                .zwart(526, 540);
        return b.registreer();
    }

    /**
     * Bar scene of 490 ticks anchored on kroeg_sluip, the marker that kroeg uses as its door, so
     * this scene's origin is that door.
     */
    private static Cutscene baby() {
        String a = "kroeg_sluip";
        net.minecraft.world.phys.Vec3 speler = vector(0.5, 0, 0.3);
        net.minecraft.world.phys.Vec3 sponsguh = vector(1.6, 0, 0.3);
        net.minecraft.world.phys.Vec3 patguh = vector(2.7, 0, 0.3);
        net.minecraft.world.phys.Vec3 uitsmijter = vector(-1.6, 0, 0.2);
        net.minecraft.world.phys.Vec3 barman = r(STRUCTURE_SCHELPENSTAD, a, "barman", 0, 0, 0);
        net.minecraft.world.phys.Vec3[] cam = camera("schelpenstad", a, "d2h_binnen", vector(9.5, 3.5, -1.5), vector(-0.5, 1.5, -6.5));
        // The mikas are npc entries of GuhNpcEntity kinds, while the three heroes are
        // E2SponsguhFeature actors.
        Cutscene.Builder b = scene("baby", 490).verbergEcht(20)
                .speler(speler, 180)
                .acteur("sponsguh", E2SponsguhFeature.SPONSGUH, sponsguh, 180)
                .acteur("patguh", E2SponsguhFeature.PATGUH, patguh, 180)
                .npc("barman", GuhNpcEntity.Kind.KROEG_BARMAN_MIKA, barman, 0)
                .npc("uitsmijter", GuhNpcEntity.Kind.KROEG_UITSMIJTER_MIKA, uitsmijter, -90)
                .npc("slaper", GuhNpcEntity.Kind.SLAPENDE_MIKA, r(STRUCTURE_SCHELPENSTAD, a, "slapende_mika", 0, 0, 0), -90);
        // Names of the mikas that turn together. It is an ArrayList so that the six stoer_ names
        // can be appended; slaper is left out and keeps its own facing.
        java.util.List<String> mikas = new java.util.ArrayList<>(java.util.List.of("barman", "uitsmijter"));
        // Markers stoere_mika_1 to stoere_mika_6. A missing marker gives yaw 0 and a position on
        // the anchor's block centre through r.
        for (int i = 1; i <= 6; i++) {
            // Looked up separately from r only to read the marker's yaw.
            Plekken.Plek m = Plekken.plek(STRUCTURE_SCHELPENSTAD, "stoere_mika_" + i);
            b.npc("stoer_" + i, GuhNpcEntity.Kind.STOERE_MIKA,
                    r(STRUCTURE_SCHELPENSTAD, a, "stoere_mika_" + i, 0, 0, 0), m == null ? 0 : m.yaw());
            mikas.add("stoer_" + i);
        }
        // Bubble point 1.4 above sponsguh, used for the particles, the cut's camera target and
        // every mika's look at 138.
        net.minecraft.world.phys.Vec3 bubbel = sponsguh.add(0, 1.4, 0);

        b.zwart(0, 14)
                .camera(0, cam[0], cam[1])
                .camera(70, cam[0].add(-1.5, -0.4, 0.5), cam[1])
                .animatie("slaper", 2, "buk")
                .zeg(14, "verteller", "ruikt", 56)
                .cameraKnipVolgt(70, sponsguh.add(0.4, 1.3, -1.7), "sponsguh")
                .zeg(72, "sponsguh", "stoer_doen", 50)
                .cameraKnip(122, sponsguh.add(0.3, 1.4, -1.4), bubbel.add(0, 0.5, 0))
                .deeltjes(124, ParticleTypes.BUBBLE_POP, bubbel, 6, 0.1)
                .deeltjes(132, ParticleTypes.BUBBLE_POP, bubbel.add(0, 0.6, 0), 6, 0.1)
                .geluid(126, soundSupplier(SoundEvents.BUBBLE_COLUMN_BUBBLE_POP), 1f, 1.3f)
                .geluid(134, soundSupplier(SoundEvents.BUBBLE_COLUMN_BUBBLE_POP), 1f, 1.6f);
        // All mikas in the bar turn towards the bubbles.
        for (String m : mikas) {
            // All eight names in mikas turn at the same tick.
            b.kijk(m, 138, bubbel);
        }
        b.cameraKnipVolgt(138, barman.add(0, 1.8, 2.2), "barman")
                .zeg(140, "barman", "wie", 44)
                .cameraKnipVolgt(184, speler.add(-0.4, 1.9, -0.9), "uitsmijter")
                .zeg(186, "uitsmijter", "baby", 44)
                .cameraKnip(230, vector(1.5, 2.4, 0.9), vector(1, 1.2, -8))
                .zeg(232, "kroeg", "allemaal", 44)
                .schud(234, 0.5f, 15)
                .zeg(278, "verteller", "stil", 60);
        for (String m : mikas) {
            // At 312 all eight turn to a point 1 up and 4 blocks along -z from the barman.
            b.kijk(m, 312, barman.add(0, 1, -4));
        }
        b.cameraKnipVolgt(340, patguh.add(0.4, 1.4, -1.7), "patguh")
                .zeg(342, "patguh", "huiswerk", 58)
                .kijk("patguh", 342, speler.add(0, 1.5, 0))
                .cameraKnipVolgt(402, sponsguh.add(0.4, 1.3, -1.7), "sponsguh")
                .zeg(404, "sponsguh", "glas", 64)
                .geluid(408, soundSupplier(SoundEvents.AMETHYST_BLOCK_CHIME), 1f, 1.8f)
                .geluid(416, soundSupplier(SoundEvents.AMETHYST_BLOCK_CHIME), 1f, 2f)
                .kijk("sponsguh", 404, speler.add(0, 1.5, 0))
                .zwart(474, 490);
        return b.registreer();
    }

    /**
     * Scene of 214 ticks at rustpunt_1. It reads no camera marker and uses only literal camera
     * vectors, and it places the mobiel at the kroeg_parkeer marker relative to this anchor.
     */
    private static Cutscene sleutelTerug() {
        String a = "rustpunt_1";
        net.minecraft.world.phys.Vec3 speler = vector(0.5, 0, 0.5);
        net.minecraft.world.phys.Vec3 sponsguh = vector(2, 0, -0.5);
        net.minecraft.world.phys.Vec3 patguh = vector(2, 0, 1.5);
        Cutscene.Builder b = scene("sleutel_terug", 214).verbergEcht(10)
                .speler(speler, -90)
                .acteur("sponsguh", E2SponsguhFeature.SPONSGUH, sponsguh, 90)
                .acteur("patguh", E2SponsguhFeature.PATGUH, patguh, 90)
                .acteur("mobiel", E2SponsguhFeature.KNABBELBURGERMOBIEL,
                        r(STRUCTURE_SCHELPENSTAD, a, "kroeg_parkeer", 0, 0, 0), 180);

        b.zwart(0, 12)
                .camera(0, vector(4.5, 2.2, 3.5), vector(1.2, 1.2, 0.5))
                .geluid(10, soundSupplier(SoundEvents.CHAIN_PLACE), 1f, 1.6f)
                .cameraKnipVolgt(12, sponsguh.add(-1.4, 1.3, -0.4), "sponsguh")
                .zeg(14, "sponsguh", "held", 56)
                .animatie("sponsguh", 14, "juich")
                .cameraKnipVolgt(70, patguh.add(-1.4, 1.5, 0.4), "patguh")
                .zeg(72, "patguh", "stil", 56)
                .animatie("patguh", 72, "trots")
                .cameraKnip(128, vector(-2.5, 2, 0.5), vector(2, 1.2, 0.5))
                .zeg(130, "sponsguh", "verder", 64)
                .animatie("sponsguh", 130, "salueer")
                .zwart(200, 214);
        return b.registreer();
    }

    /**
     * Finds a scene by its short name through Cutscene.van with the ID prefix added; van("baby")
     * asks for "einde2_sp_d2_heen_baby".
     */
    static Cutscene van(String naam) {
        return Cutscene.van(ID + naam);
    }

}
