/*
 * Builds the seven cutscenes of the finale and stores them in the public static fields when
 * registreer runs; until then those fields are null. Four scenes are scripted tick by tick on a
 * Cutscene.Builder from scene(), and the three look scenes come from StapHint.kijkScene. Positions
 * are either literal offsets made with p or structure-relative offsets from r, which asks Plekken
 * at build time. Actor tags are assembled through nbt, looks and soort. Building the song scene
 * also writes liedStart and liedDuur, so those two only hold real values after registreer.
 */
package nl.qualero.guhs.feature.einde2.spd2finale;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.spaudio.SpAudio;
import nl.qualero.guhs.feature.einde2.spcast.SpCast;
import nl.qualero.guhs.feature.einde2.sponsguh.E2SponsguhFeature;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.verhaal.Cutscene;

/**
 * Scènes van de sp-tak-finale van Einde 2: vier cutscenes en drie kijkscènes.
 *
 * Actoren die later pas opstaan beginnen ver onder de wereld (y = -40) en
 * worden op hun moment met een korte {@code loop} op hun plek gezet.
 */
public final class D2fScenes {

    /**
     * Prefix shared by every scene name built here, both the scripted scenes via scene() and the
     * look scenes in registreer, so "hasselguh" becomes ID + "hasselguh".
     */
    public static final String ID = "einde2_sp_d2_finale_";

    /**
     * Names of anchor places looked up through Plekken by r; each scripted scene measures its
     * structure-relative positions from one of these.
     */
    public static final String ANKER_PIER     = "hasselguh_opstap";
    public static final String ANKER_THUIS    = "hasselguh_landing";
    public static final String ANKER_PODIUM   = "podium_octo";

    /**
     * Null until registreer has run; registreer assigns them in the order declared here.
     */
    public static Cutscene HASSELGUH;
    public static Cutscene THUIS;
    public static Cutscene GUHFY_GUHBER;
    public static Cutscene BEDANKT;
    public static Cutscene KIJK_PIER;
    public static Cutscene KIJK_EMMERS;
    public static Cutscene KIJK_PODIUM;

    /** Start en duur van het lied (in ticks), gezet bij het registreren. */
    static int liedStart;
    /**
     * Both are written inside guhfyGuhber, so they read 0 before registreer and afterwards hold
     * the song start tick 326 and the length chosen there, at least 200.
     */
    static int liedDuur;

    /**
     * Keyed by the same names passed to scene() for the four scripted scenes; Map.of makes the map
     * itself immutable and rejects duplicate keys, but the int arrays inside can still be changed
     * by anyone holding them.
     */
    public static final Map<String, int[]> LENGTES = Map.of(
            "hasselguh",    new int[]{15, 25},
            "thuis",        new int[]{20, 30},
            "guhfy_guhber", new int[]{40, 90},
            "bedankt",      new int[]{15, 25});

    private D2fScenes() {}

    /**
     * Order matters for side effects: guhfyGuhber sets liedStart and liedDuur, and each builder's
     * registreer call runs here, so all scenes exist only once this method returns.
     */
    static void registreer() {
        HASSELGUH = hasselguh();
        THUIS = thuis();
        GUHFY_GUHBER = guhfyGuhber();
        BEDANKT = bedankt();
        KIJK_PIER = StapHint.kijkScene(ID + "kijk_pier", true);
        KIJK_EMMERS = StapHint.kijkScene(ID + "kijk_emmers", true);
        KIJK_PODIUM = StapHint.kijkScene(ID + "kijk_podium", true);
    }

    /**
     * Positie van een plek ten opzichte van het anker in de structuur, plus verschuiving;
     * ontbreekt een van beide plekken, dan alleen de verschuiving.
     */
    static Vec3 r(String structuur, String anker, String plek, double dx, double dy, double dz) {
        // Both places are looked up in the same structure; the result is the place's block offset
        // from the anchor, not a world position.
        var a = Plekken.plek(structuur, anker);
        var p = Plekken.plek(structuur, plek);
        // Without either place the offset falls back to the block centre of the anchor itself, so
        // a scene still builds with actors near the origin.
        if (a == null || p == null) {
            return new Vec3(0.5 + dx, dy, 0.5 + dz);
        }
        BlockPos ab = a.pos(), pb = p.pos();
        // The 0.5 centres the point on the block in x and z but not y; e.g. anchor (10,64,20),
        // place (13,65,18), no shift gives (3.5, 1.0, -1.5).
        return new Vec3(pb.getX() - ab.getX() + 0.5 + dx, pb.getY() - ab.getY() + dy, pb.getZ() - ab.getZ() + 0.5 + dz);
    }

    /** Korte schrijfwijze voor een positie. */
    private static Vec3 p(double x, double y, double z) {
        return new Vec3(x, y, z);
    }

    /**
     * Every scripted scene starts here, so its name gets the ID prefix and its initial duration in
     * ticks is set before any events are added.
     */
    private static Cutscene.Builder scene(String naam, int duur) {
        return Cutscene.maak(ID + naam).duur(duur).bij("sponsguh_kroon").cameraOntwijkt();
    }

    /** Zet de acteur stil, geeft de looks door aan SpCast en past daarna de extra tags toe. */
    static Consumer<CompoundTag> nbt(String[] looks, Consumer<CompoundTag> meer) {
        // Returns a consumer rather than writing a tag, so the builder can apply it later to each
        // spawned actor.
        return tag -> {
            // Steps run in a fixed order: the Stil flag, then the looks through SpCast, then the
            // extra tags, so the extra consumer sees and may overwrite what the first two wrote.
            tag.putBoolean("Stil", true);
            SpCast.nbt(tag, looks);
            // A null extra consumer is allowed; looks() relies on this.
            if (meer != null) {
                meer.accept(tag);
            }
        };
    }

    /**
     * With no arguments this passes an empty looks array, as for the plain actors such as patguh.
     */
    static Consumer<CompoundTag> looks(String... looks) {
        return nbt(looks, null);
    }

    /**
     * Adds an int Soort tag after the looks; the audience loops use it to vary residents, e.g.
     * soort(5 - i, "emmer") gives 5, 4, 3, 2 for i = 0..3.
     */
    static Consumer<CompoundTag> soort(int soort, String... looks) {
        return nbt(looks, tag -> tag.putInt("Soort", soort));
    }

    /**
     * Wraps a fixed vanilla sound in a Supplier so it fits the same geluid parameter as registered
     * sounds passed as HASSELGUH_PLONS::get.
     */
    private static Supplier<SoundEvent> vastGeluid(SoundEvent ev) {
        return () -> ev;
    }

    /** Een regel van de verteller boven een stukje zwart, met stinger. */
    private static void kaartje(Cutscene.Builder b, int from, int tot, String key) {
        // The narrator line starts 6 ticks in and lasts the span less 10, and the stinger plays at
        // +4; for kaartje(b, 0, 52, ...) that is black 0..52, speech at 6 for 42 ticks, sound at
        // 4.
        b.zwart(from, tot)
                .zeg(from + 6, "verteller", key, tot - from - 10)
                .geluid(from + 4, SpAudio.geluid("stinger.verteller"), 0.9f, 1.0f);
    }

    /* ============ Hasselguh ============ */

    private static Cutscene hasselguh() {
        // All r lookups in this scene use the schelpenstad structure measured from the pier
        // anchor.
        String s = "schelpenstad";
        String anker = ANKER_PIER;
        Vec3 davidOnder = p(-0.5, -9, 8.5);
        Vec3 davidBoven = p(-0.5, -1.2, 8.5);
        Vec3 davidKop = p(-0.5, 0.2, 4.6);
        // Only davidStart depends on Plekken; davidOnder, davidBoven and davidKop are fixed
        // offsets, so David rises straight up in x and z from y -9 to -1.2.
        Vec3 davidStart = r(s, anker, "d2f_hasselguh_start", 0, 0, 0);

        // Scene length 470 ticks; the last event, David's walk to his start point, ends at 468 so
        // it finishes inside the scene.
        Cutscene.Builder b = scene("hasselguh", 470)
                .verbergEcht(14)
                .speler(p(0.5, 0, 0.5), 0f)
                .acteur("sponsguh", E2SponsguhFeature.SPONSGUH, p(-1.0, 0, -0.5), 0f, looks("kroon_vast"))
                .acteur("patguh", E2SponsguhFeature.PATGUH, p(1.8, 0, -0.8), 0f, looks())
                .acteur("mindy", E2SponsguhFeature.MINDY_GUH, p(-1.5, 0, 2.0), 180f, looks())
                // David begint onder water
                .acteur("david", E2SponsguhFeature.DAVID_HASSELGUH, davidOnder, 180f, looks());

        // Camera and speech ticks are hand-spaced: each cut comes about two ticks before its line,
        // and each line's length ends before the next cut, e.g. speech at 16 for 40 ticks ends at
        // 56 where the next cut starts.
        b.zwart(0, 14)
                .camera(0, p(9, 4, 9), p(-0.5, 1.2, 0)).camera(54, p(7.5, 3.2, 7.5), p(-0.5, 1.2, 0.5))
                .zeg(16, "mindy", "mindy", 40).animatie("mindy", 16, "zwaai")
                .kijk("mindy", 14, p(0, 1.4, 0))
                .cameraKnip(56, p(0.6, 1.5, 3.0), p(-1.0, 1.0, -0.5)).kijk("sponsguh", 56, p(0.6, 1.5, 3.0))
                .zeg(58, "sponsguh", "kroon", 42).animatie("sponsguh", 58, "lach")
                .cameraKnip(102, p(-0.2, 1.7, 2.8), p(1.8, 1.2, -0.8)).kijk("patguh", 100, p(-0.2, 1.7, 2.8))
                .zeg(104, "patguh", "rozijn", 40)
                .cameraKnip(146, p(0.2, 1.9, -1.8), p(-1.5, 1.3, 2.0)).kijk("mindy", 146, p(0.2, 1.9, -1.8))
                .zeg(148, "mindy", "haast", 46);
        // From 196 the camera follows sponsguh by name instead of a fixed target, because he is
        // animated running.
        b.cameraKnipVolgt(196, p(1.4, 1.5, 2.6), "sponsguh").kijk("sponsguh", 196, p(1.4, 1.5, 2.6))
                .zeg(198, "sponsguh", "paniek", 40).animatie("sponsguh", 198, "rennen")
                .animatie("patguh", 200, "schrik");
        // The surfacing sequence starts here; two splash sounds at 252 and 276 bracket David's
        // move from 272 to 312.
        b.cameraKnip(240, p(1.2, 1.4, 4.2), p(-1.5, 1.4, 2.0)).kijk("mindy", 238, p(1.2, 1.4, 4.2))
                .zeg(242, "mindy", "vriend", 26).animatie("mindy", 244, "zwaai");
        // David komt boven: vuur, bellen, wolken en een plons
        b.geluid(250, vastGeluid(SoundEvents.FIRECHARGE_USE), 0.2f, 0.4f)
                .geluid(252, E2SponsguhFeature.HASSELGUH_PLONS::get, 1.0f, 0.6f)
                .cameraKnip(270, p(3.5, 2.6, -0.5), davidBoven.add(0, 0.6, 0))
                .camera(330, p(2.6, 1.9, 1.2), davidKop)
                .loop("david", 272, 312, davidBoven)
                .schud(276, 0.4f, 30)
                .deeltjes(274, ParticleTypes.BUBBLE_POP, davidBoven.add(0, 1.0, 0), 60, 3.0)
                .deeltjes(296, ParticleTypes.CLOUD, davidBoven.add(0, 1.2, 0), 30, 2.5)
                .geluid(276, E2SponsguhFeature.HASSELGUH_PLONS::get, 1.2f, 0.7f)
                // de bende en de speler kijken naar zijn kop
                .kijk("sponsguh", 272, davidKop).kijk("patguh", 272, davidKop)
                .kijk("mindy", 272, davidKop).kijk("speler", 272, davidKop)
                .cameraKnip(314, p(1.6, 1.3, 1.9), davidKop)
                .zeg(316, "david", "lift", 40);
        b.cameraKnipVolgt(358, p(0.4, 1.6, 2.6), "patguh").kijk("patguh", 356, p(0.4, 1.6, 2.6))
                .zeg(360, "patguh", "berg", 34);
        b.cameraKnip(396, p(1.6, 1.3, 1.9), davidKop).zeg(398, "david", "train", 40);
        // David gaat naar zijn startplek
        b.cameraKnip(440, p(5.0, 3.0, 5.0), p(-0.5, 0.8, 2.0))
                .loop("david", 440, 468, davidStart.add(0, 0, 0))
                .zeg(442, "sponsguh", "vahoeg", 26).animatie("sponsguh", 442, "juich")
                .animatie("patguh", 444, "juich")
                .geluid(442, SpAudio.geluid("stinger.lach"), 0.9f, 1.0f);

        // Registration happens inside the builder call, so the returned Cutscene is already
        // registered when assigned to its field.
        return b.registreer();
    }

    /* ============ Thuis ============ */

    private static Cutscene thuis() {
        // Positions in this scene are taken from the bikinibodem structure relative to the landing
        // anchor.
        String s = "bikinibodem";
        String anker = ANKER_THUIS;
        Vec3 poort = r(s, anker, "stadspoort", 0, 0, 0);
        // The three bucket residents stand in a staggered line west of the gate, at x -5, -8 and
        // -11 with z alternating -1, +1, -1.
        Vec3 blok1 = poort.add(-5, 0, -1), blok2 = poort.add(-8, 0, 1), blok3 = poort.add(-11, 0, -1);

        // Scene length 514 ticks; the black at the end runs 500..514 so it ends exactly with the
        // scene.
        Cutscene.Builder b = scene("thuis", 514)
                .verbergEcht(16)
                // we kijken naar de stad
                .speler(p(0.5, 0, 0.5), 135f)
                .acteur("sponsguh", E2SponsguhFeature.SPONSGUH, p(-0.8, 0, 1.8), 135f, looks("kroon_vast"))
                .acteur("patguh", E2SponsguhFeature.PATGUH, p(1.8, 0, -0.4), 135f, looks())
                // drie bewoners met een emmer bij de poort
                .acteur("emmer_1", E2SponsguhFeature.BIKINIBODEM_GUH, blok1, 90f, soort(0, "emmer"))
                .acteur("emmer_2", E2SponsguhFeature.BIKINIBODEM_GUH, blok2, 90f, soort(2, "emmer"))
                .acteur("emmer_3", E2SponsguhFeature.BIKINIBODEM_GUH, blok3, 90f, soort(4, "emmer"));

        // Opens with a narrator card over black for ticks 0..52, the first cut at 52 coincides
        // with its end.
        kaartje(b, 0, 52, "titel");

        Vec3 voor1 = p(-2.4, 1.6, -0.8), voor2 = p(0.2, 1.6, -2.4);
        // Each bucket resident walks 30 blocks toward -x over ticks 60..460, i.e. 400 ticks or
        // 0.075 blocks per tick, so they are still moving while the later lines play.
        b.camera(0, p(6, 3, 6), p(0.5, 1.0, 0.5))
                .cameraKnip(52, p(3.4, 2.2, 3.6), poort.add(0, 1.5, 0))
                .camera(88, p(2.6, 2, 2.8), poort.add(-2, 1.4, 0))
                // de emmerbewoners lopen weg van de poort
                .loop("emmer_1", 60, 460, blok1.add(-30, 0, 0))
                .loop("emmer_2", 60, 460, blok2.add(-30, 0, 0))
                .loop("emmer_3", 60, 460, blok3.add(-30, 0, 0))
                .cameraKnip(90, voor1, p(-0.8, 1.0, 1.8))
                .zeg(92, "sponsguh", "ruik", 44).animatie("sponsguh", 92, "lach")
                .cameraKnipVolgt(136, voor2, "patguh")
                .zeg(138, "patguh", "mode", 40).animatie("patguh", 138, "schrik")
                .cameraKnip(180, poort.add(4, 1.8, 3.5), blok2.add(-12, 1.0, 0))
                .camera(276, poort.add(2, 1.6, 3.0), blok2.add(-22, 1.0, 0))
                .geluid(186, SpAudio.geluid("stinger.karen"), 1.0f, 1.0f)
                .zeg(188, "karen", "piep", 44)
                .zeg(234, "plankmika_stem", "muahaha", 44).schud(236, 0.15f, 20)
                .cameraKnip(278, p(1.0, 1.4, -2.2), poort.add(-6, 4, 0))
                .camera(360, p(0.4, 1.6, -1.6), poort.add(-10, 5, 0))
                .zeg(280, "karen", "limonade", 44)
                .zeg(326, "plankmika_stem", "karen", 34)
                .kijk("sponsguh", 360, voor1).kijk("patguh", 360, voor1).kijk("speler", 360, p(-0.8, 1.2, 1.8));
        b.cameraKnipVolgt(362, voor1, "sponsguh")
                .zeg(366, "sponsguh", "blazer", 46).animatie("sponsguh", 366, "salueer")
                .deeltjes(382, ParticleTypes.BUBBLE_POP, p(-0.2, 1.3, 1.2), 12, 0.3)
                .zeg(414, "sponsguh", "plan", 40)
                .kijk("patguh", 454, voor2).cameraKnipVolgt(456, voor2, "patguh")
                .zeg(458, "patguh", "aanmoedigen", 40).animatie("patguh", 460, "juich")
                .zwart(500, 514);

        // Registers the scene through the builder, as in the other scripted scenes.
        return b.registreer();
    }

    /* ============ Guhfy Guhber ============ */

    private static Cutscene guhfyGuhber() {
        // This scene measures structure-relative positions from the stage anchor in the
        // bikinibodem structure.
        String s = "bikinibodem";
        String anker = ANKER_PODIUM;
        Vec3 trommel = r(s, anker, "podium_trommel", 0, 0, 0);
        Vec3 sponsLied = r(s, anker, "podium_sponsguh", 0, 0, 0);
        // nep and krab lie 2 blocks below the stage floor level used for plank and sponsGraf.
        Vec3 nep = p(-1.5, -2, 6.5), sponsGraf = p(-1.5, 0, 3.2);
        Vec3 plank = p(0.5, 0, 0);
        Vec3 krab = p(2.0, -2, 7.5);
        Vec3 poort = r(s, anker, "d2f_bellenkom_poort", 0, 0, 0);
        // camera vlak voor Plankmika
        Vec3 voor = p(0.5, 0.7, 3.4);
        Vec3 voorNept = p(-1.0, 1.4, 3.6);
        Vec3 voorKrab = p(2.8, 0.4, 5.2);

        // The 2000 here is only an initial duration; the final length is set again at the end from
        // the song length.
        Cutscene.Builder b = scene("guhfy_guhber", 2000)
                .verbergEcht(34)
                // de speler staat bij de trommel
                .speler(trommel, 0f)
                .acteur("sponsguh", E2SponsguhFeature.SPONSGUH, sponsLied, 0f, looks("kroon_vast"))
                // de manager-versie komt pas later in beeld
                .acteur("sponsguh_m", E2SponsguhFeature.SPONSGUH, sponsGraf.add(0, -40, 0), 0f, looks("manager"))
                .acteur("patguh", E2SponsguhFeature.PATGUH, p(-0.5, 0, 2.0), 0f, looks())
                .acteur("plankmika", E2SponsguhFeature.PLANKMIKA, plank, 0f, looks())
                // Neptuguh eerst zonder kroon bij de poort, later gekroond
                .acteur("neptuguh", E2SponsguhFeature.NEPTUGUH, poort.add(0, 0, 0), 180f,
                        nbt(new String[0], tag -> tag.putBoolean("Kroon", false)))
                .acteur("neptuguh_k", E2SponsguhFeature.NEPTUGUH, nep.add(0, -40, 0), 180f,
                        nbt(new String[0], tag -> tag.putBoolean("Kroon", true)))
                // Krabguh eerst bevroren naast de poort, later ontdooid
                .acteur("ijs", E2SponsguhFeature.MENEER_KRABGUH, poort.add(2.0, 0, 1), 180f,
                        nbt(new String[0], tag -> tag.putBoolean("Bevroren", true)))
                .acteur("krabguh", E2SponsguhFeature.MENEER_KRABGUH, krab.add(0, -40, 0), 180f,
                        nbt(new String[0], tag -> tag.putBoolean("Bevroren", false)))
                .acteur("octo", E2SponsguhFeature.OCTO_MIKA, p(7.5, -2, 14.5), 180f, looks("emmer"))
                .acteur("octo_vrij", E2SponsguhFeature.OCTO_MIKA, p(7.5, -42, 14.5), 180f, looks());
        // vrije bewoners in het publiek
        for (int i = 0; i < 6; i++) {
            // Six free audience members spread along x from -5.5 to 5.5 in steps of 2.2, with z
            // alternating 9.5 and 10.3; e.g. i = 3 gives (1.1, -2, 10.3).
            b.acteur("vrij_" + i, E2SponsguhFeature.BIKINIBODEM_GUH, p(-5.5 + i * 2.2, -2, 9.5 + (i % 2) * 0.8), 180f, soort(i));
        }
        // vier bewoners met emmer, elk met een bevrijde versie onder de wereld
        for (int i = 0; i < 4; i++) {
            // Bucket residents stand at x -4.5, -1.5, 1.5, 4.5 with z alternating 13.0 and 13.7;
            // each freed copy is parked 40 blocks straight below the same spot.
            Vec3 plek = p(-4.5 + i * 3.0, -2, 13.0 + (i % 2) * 0.7);
            b.acteur("emmer_" + i, E2SponsguhFeature.BIKINIBODEM_GUH, plek, 180f, soort(5 - i, "emmer"));
            b.acteur("bevrijd_" + i, E2SponsguhFeature.BIKINIBODEM_GUH, plek.add(0, -40, 0), 180f, soort(5 - i));
        }

        // The opening exchange alternates between the fixed shot voor on Plankmika and follow
        // shots on the speaker.
        b.zwart(0, 16)
                .camera(0, p(0.5, 2.0, 16), p(0.5, 1.0, 0.5))
                .cameraKnip(14, voor, p(0.5, 0.35, 0))
                .zeg(16, "plankmika", "te_laat", 52).animatie("plankmika", 16, "lach_kwaad");
        b.cameraKnipVolgt(70, p(-2.5, 1.5, 6.0), "sponsguh")
                .zeg(72, "sponsguh", "zes", 40)
                .cameraKnip(114, voor, p(0.5, 0.35, 0))
                .zeg(116, "plankmika", "honderden", 44);
        b.cameraKnipVolgt(162, p(0.0, 1.6, 5.8), "patguh")
                .zeg(164, "patguh", "wat", 30)
                .cameraKnip(196, voor, p(0.5, 0.35, 0))
                .zeg(198, "plankmika", "onzin", 42).animatie("plankmika", 198, "lach_kwaad");
        // Sponsguh turns to the drum before his idea line and to the audience before his last
        // line, and each look is set just ahead of its cut.
        b.kijk("sponsguh", 240, trommel.add(0, 1.4, 0)).animatie("sponsguh", 242, "knipper")
                .cameraKnip(242, p(-1.0, 1.5, 6.5), sponsLied.add(0, 1.0, 0))
                .zeg(244, "sponsguh", "idee", 46)
                .kijk("sponsguh", 290, p(0.5, 1.4, 14)).cameraKnip(292, p(0.5, 3.0, 15), p(0.5, 1.2, 1.0))
                .zeg(294, "sponsguh", "voor_jullie", 30).animatie("sponsguh", 294, "salueer");

        // het lied; de duur komt van SpAudio, minstens 200 ticks
        int l0 = 326;
        // The song length is whatever SpAudio reports, raised to at least 200 ticks; a report of
        // 180 yields 200, one of 640 stays 640.
        int ldur = Math.max(200, SpAudio.lied(b, "guhfy_guhber", l0));
        // Stored as a side effect for other code in this package, so they reflect the last time
        // this method built the scene.
        liedStart = l0;
        liedDuur = ldur;
        // The song is split into quarters by integer division; for ldur 200 that is vers2 376,
        // vers3 426 and vers45 476.
        int vers2 = l0 + ldur / 4, vers3 = l0 + ldur / 2, vers45 = l0 + 3 * ldur / 4;
        Vec3[] lichten = {r(s, anker, "licht_1", 0, 0, 0), r(s, anker, "licht_2", 0, 0, 0),
                r(s, anker, "licht_3", 0, 0, 0), r(s, anker, "licht_4", 0, 0, 0)};
        Vec3[] rook = {r(s, anker, "rook_1", 0, 0, 0), r(s, anker, "rook_2", 0, 0, 0),
                r(s, anker, "rook_3", 0, 0, 0), r(s, anker, "rook_4", 0, 0, 0)};

        // Camera keyframes are placed relative to the song, so a longer song stretches the shots
        // instead of cutting them short.
        b.animatie("sponsguh", l0, "zing").animatie("patguh", l0, "zing").animatie("plankmika", l0 + 10, "schrik")
                .camera(l0, p(0.5, 1.4, 7), p(0.5, 1.2, 2))
                .camera(l0 + ldur / 6, p(3.5, 1.6, 6), trommel.add(0, 1.0, 0))
                .camera(vers2, p(-6, 1.0, 12), p(0, -1.0, 11))
                .camera(vers3 - 10, p(0, 0.5, 18), p(0, -1.0, 13));
        // The four lights and smoke points are paired by index, with bursts staggered by 4 ticks
        // at the start and 3 ticks at the midpoint.
        for (int i = 0; i < 4; i++) {
            b.deeltjes(l0 + 6 + i * 4, ParticleTypes.END_ROD, lichten[i].add(0, -3, 0), 30, 1.2)
                    .deeltjes(l0 + 8 + i * 4, ParticleTypes.CAMPFIRE_COSY_SMOKE, rook[i].add(0, 0.6, 0), 14, 0.8)
                    .deeltjes(vers3 + i * 3, ParticleTypes.END_ROD, lichten[i].add(0, -3, 0), 30, 1.4);
        }
        // de speler springt elke 40 ticks mee
        for (int tick = l0 + 20; tick < l0 + ldur; tick += 40) {
            // Jumps at l0 + 20, then every 40 ticks while before the song ends; for ldur 200 that
            // is ticks 346, 386, 426, 466, 506.
            b.animatie("speler", tick, "spring").deeltjes(tick, ParticleTypes.NOTE, trommel.add(0, 1.6, 0), 3, 0.5);
        }
        b.animatie("vrij_0", l0 + 30, "juich").animatie("vrij_2", l0 + 34, "juich")
                .animatie("vrij_4", l0 + 38, "juich")
                .animatie("vrij_1", vers2, "dans").animatie("vrij_3", vers2 + 4, "dans")
                .animatie("vrij_5", vers2 + 8, "dans");

        // halverwege het lied: een klap
        b.schud(vers3, 0.6f, 24).geluid(vers3, vastGeluid(SoundEvents.ANVIL_LAND), 0.6f, 1.8f)
                .geluid(vers3 + 3, vastGeluid(SoundEvents.ANVIL_LAND), 0.5f, 2.0f);
        // de emmerbewoners worden ingewisseld voor hun bevrijde versie
        for (int i = 0; i < 4; i++) {
            Vec3 plek = p(-4.5 + i * 3.0, -2, 13.0 + (i % 2) * 0.7);
            b.loop("emmer_" + i, vers3, vers3 + 1, plek.add(0, -40, 0))
                    .loop("bevrijd_" + i, vers3, vers3 + 1, plek)
                    .deeltjes(vers3, ParticleTypes.CRIT, plek.add(0, 1.4, 0), 16, 0.4)
                    .deeltjes(vers3 + 1, ParticleTypes.BUBBLE_POP, plek.add(0, 1.6, 0), 10, 0.5)
                    .animatie("bevrijd_" + i, vers3 + 6, "juich")
                    .animatie("bevrijd_" + i, vers45 + i * 3, "dans");
        }
        // Octo uses the same one-tick swap as the residents: the bucket version drops 40 blocks
        // and the free version rises from -42 to -2.
        b.loop("octo", vers3, vers3 + 1, p(7.5, -42, 14.5))
                .loop("octo_vrij", vers3, vers3 + 1, p(7.5, -2, 14.5))
                .deeltjes(vers3, ParticleTypes.CRIT, p(7.5, 0.8, 14.5), 16, 0.5)
                .camera(vers3 + 2, p(0, 0.6, 18.5), p(0, -0.6, 12))
                // laatste kwart: vuurwerk
                .camera(vers45, p(0.5, 2.6, 16), p(0.5, 1.0, 1.0))
                .camera(l0 + ldur - 10, p(0.5, 1.6, 9), p(0.5, 1.0, 1.5))
                .deeltjes(vers45, ParticleTypes.FIREWORK, p(0.5, 4, 2), 40, 3.0)
                .deeltjes(vers45 + 20, ParticleTypes.FIREWORK, p(-4, 4, 2), 40, 3.0);

        // na het lied
        int nl = l0 + ldur;
        // All post-song timings are offsets from nl, the song end; for ldur 200, nl is 526.
        b.animatie("sponsguh", nl, "idle").animatie("patguh", nl, "idle")
                .cameraKnip(nl, voor, p(0.5, 0.35, 0))
                .zeg(nl + 2, "plankmika", "nee", 40).animatie("plankmika", nl + 2, "schrik")
                .cameraKnip(nl + 44, nep.add(3.5, 1.8, 6), poort.add(0, 2.5, 0))
                .camera(nl + 110, nep.add(3.0, 1.6, 4.5), nep.add(0, 2.4, 0))
                .loop("neptuguh", nl + 44, nl + 104, nep)
                .loop("ijs", nl + 44, nl + 104, krab)
                .zeg(nl + 46, "neptuguh", "wie", 52).geluid(nl + 46, vastGeluid(SoundEvents.FIRECHARGE_USE), 0.3f, 0.5f)
                .kijk("neptuguh", nl + 106, sponsGraf.add(0, 1.0, 0))
                .loop("sponsguh", nl + 100, nl + 130, sponsGraf)
                .kijk("sponsguh", nl + 132, nep.add(0, 2.5, 0))
                .cameraKnip(nl + 132, p(-4.5, 0.6, 7.5), sponsGraf.add(0, 1.0, 0))
                .zeg(nl + 134, "sponsguh", "uw_kroon", 46)
                .cameraKnip(nl + 182, voorNept, nep.add(0, 2.4, 0))
                .zeg(nl + 184, "neptuguh", "maar_wie", 46)
                .geluid(nl + 230, SpAudio.geluid("stinger.karen"), 1.0f, 1.0f)
                .kijk("neptuguh", nl + 230, plank).kijk("patguh", nl + 230, plank).kijk("speler", nl + 230, plank)
                .cameraKnip(nl + 232, p(0.5, 0.7, 3.4), p(0.5, 0.35, 0))
                .zeg(nl + 234, "karen", "opgenomen", 46)
                .zeg(nl + 282, "plankmika", "weg", 36).animatie("plankmika", nl + 284, "vlucht")
                .loop("plankmika", nl + 320, nl + 346, p(-10.0, 0, -1.0))
                .deeltjes(nl + 322, ParticleTypes.CLOUD, plank.add(0, 0.3, 0), 12, 0.3)
                .geluid(nl + 322, vastGeluid(SoundEvents.ANVIL_LAND), 0.3f, 2.0f)
                // Neptuguh krijgt zijn kroon
                .loop("neptuguh", nl + 348, nl + 349, nep.add(0, -40, 0))
                .loop("neptuguh_k", nl + 348, nl + 349, nep)
                .loop("sponsguh", nl + 348, nl + 360, sponsLied)
                .cameraKnip(nl + 350, voorNept, nep.add(0, 2.4, 0))
                .zeg(nl + 352, "neptuguh_k", "vrij", 44)
                .animatie("neptuguh_k", nl + 352, "lach")
                .animatie("neptuguh_k", nl + 398, "blaas")
                .geluid(nl + 400, vastGeluid(SoundEvents.GLASS_BREAK), 0.9f, 0.7f)
                .deeltjes(nl + 400, ParticleTypes.SNOWFLAKE, krab.add(0, 1.0, 0), 50, 0.8)
                .loop("ijs", nl + 402, nl + 403, krab.add(0, -40, 0))
                .loop("krabguh", nl + 402, nl + 403, krab)
                .cameraKnip(nl + 404, voorKrab, krab.add(0, 1.0, 0))
                .zeg(nl + 406, "krabguh", "brrr", 42).animatie("krabguh", nl + 406, "paniek")
                .cameraKnip(nl + 450, krab.add(-1.2, 1.8, -2.6), krab.add(0, 1.0, 0))
                .zeg(nl + 452, "krabguh", "manager", 48)
                .loop("sponsguh", nl + 500, nl + 501, sponsLied.add(0, -40, 0))
                .loop("sponsguh_m", nl + 500, nl + 501, sponsLied)
                // Sponsguh wordt de manager-versie
                .deeltjes(nl + 500, ParticleTypes.HAPPY_VILLAGER, sponsLied.add(0, 1.2, 0), 20, 0.6)
                .cameraKnipVolgt(nl + 502, p(-2.0, 1.4, 6.0), "sponsguh_m")
                .zeg(nl + 504, "sponsguh_m", "ik", 48).animatie("sponsguh_m", nl + 504, "huil_blij")
                .geluid(nl + 506, SpAudio.geluid("stinger.lach"), 1.0f, 1.0f)
                .cameraKnipVolgt(nl + 554, p(0.5, 1.6, 6.0), "patguh")
                .zeg(nl + 556, "patguh", "klant", 36).animatie("patguh", nl + 556, "trots")
                .cameraKnip(nl + 594, p(6.0, 1.4, 10.5), p(7.5, 0.6, 14.5))
                .kijk("octo_vrij", nl + 594, p(6.0, 1.4, 10.5))
                .zeg(nl + 596, "octo_vrij", "emmer_terug", 46).animatie("octo_vrij", nl + 596, "zucht");
        // slotfeest
        b.cameraKnip(nl + 644, p(0.5, 2.0, 8.0), p(0.5, 1.0, 1.0))
                .camera(nl + 700, p(0.5, 6.0, 19.0), p(0.5, 1.0, 2.0))
                .geluid(nl + 646, SpAudio.geluid("stinger.opgelost"), 1.0f, 1.0f)
                .deeltjes(nl + 650, ParticleTypes.FIREWORK, p(0.5, 5, 2), 60, 4.0);
        // The six audience members cheer two ticks apart, from nl + 646 to nl + 656.
        for (int i = 0; i < 6; i++) {
            b.animatie("vrij_" + i, nl + 646 + i * 2, "juich");
        }
        for (int i = 0; i < 4; i++) {
            b.animatie("bevrijd_" + i, nl + 650 + i * 2, "juich");
        }
        // Sets the final duration to nl + 704, which for ldur 200 is 1230 ticks, so the black from
        // nl + 690 closes the scene.
        b.animatie("krabguh", nl + 650, "juich").animatie("patguh", nl + 648, "juich")
                .animatie("sponsguh_m", nl + 646, "juich")
                .zwart(nl + 690, nl + 704).duur(nl + 704);

        return b.registreer();
    }

    /* ============ Bedankt ============ */

    private static Cutscene bedankt() {
        // Scene length 320 ticks with a narrator card over ticks 0..44 at the start.
        Cutscene.Builder b = scene("bedankt", 320)
                .verbergEcht(20)
                .speler(p(0.5, 0, 2.5), 0f)
                .acteur("sponsguh_m", E2SponsguhFeature.SPONSGUH, p(-1.5, 0, 2.5), 0f, looks("manager"))
                .acteur("patguh", E2SponsguhFeature.PATGUH, p(2.6, 0, 2.4), 0f, looks())
                .acteur("gerrit", E2SponsguhFeature.GERRIT, p(-7.5, 0, 1.5), -90f, looks());

        // Speech at 6 for 34 ticks and stinger at 4, all inside the 0..44 black.
        kaartje(b, 0, 44, "titel");

        b.camera(0, p(0.5, 0.6, 8), p(0.5, 1.0, 2.5))
                .kijk("sponsguh_m", 44, p(0.5, 1.4, 2.5)).kijk("speler", 44, p(-1.5, 1.0, 2.5))
                .cameraKnip(44, p(-0.5, 1.5, 6), p(-1.2, 1.0, 2.5))
                .zeg(48, "sponsguh_m", "collega", 46)
                .zeg(96, "sponsguh_m", "logeren", 42).animatie("sponsguh_m", 96, "lach");
        // Gerrit walks from his start at x -7.5 to (-2.6, 0, 3.4) over ticks 120..150, and the
        // later shots and sponsguh_m's look target that end point.
        b.loop("gerrit", 120, 150, p(-2.6, 0, 3.4))
                .cameraKnip(140, p(-2.2, 0.7, 6), p(-2.6, 0.3, 3.4))
                .zeg(152, "gerrit", "njeg", 20).animatie("gerrit", 152, "njeg")
                .kijk("sponsguh_m", 150, p(-2.6, 0.3, 3.4))
                .cameraKnip(174, p(-1.0, 1.3, 6), p(-2.0, 0.7, 3.0))
                .zeg(176, "sponsguh_m", "gerrit", 42)
                .cameraKnipVolgt(220, p(2.4, 1.5, 5.6), "patguh").kijk("patguh", 218, p(2.4, 1.5, 5.6))
                .zeg(222, "patguh", "waar", 34).animatie("patguh", 222, "schrik");
        // The closing wide shot pulls back from 258 to 318 while the black 306..320 ends with the
        // scene.
        b.cameraKnip(258, p(0.5, 2.2, 9), p(0.5, 1.0, 2.5))
                .camera(318, p(0.5, 3.4, 12), p(0.5, 1.0, 2.5))
                .zeg(260, "verteller", "slot", 50).geluid(260, SpAudio.geluid("stinger.verteller"), 0.9f, 1.0f)
                .animatie("sponsguh_m", 262, "juich").animatie("patguh", 264, "juich")
                .zwart(306, 320);

        return b.registreer();
    }

    /** Duur van de scène in seconden (20 ticks per seconde). */
    static double seconden(Cutscene c) {
        // Divides by 20.0 so the result keeps fractions, e.g. 470 ticks gives 23.5 seconds.
        return c.duur() / 20.0;
    }

    /** Het entiteitstype van een acteur, of null als de acteur of zijn type ontbreekt. */
    static EntityType<?> type(Cutscene c, String acteur) {
        Cutscene.Acteur a = c.acteur(acteur);
        // Returns null when the actor name is unknown or its type supplier is null; otherwise
        // calls the supplier to get the type.
        return a == null || a.type() == null ? null : a.type().get();
    }
}
