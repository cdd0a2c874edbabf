/*
 * Builds the two ring H3 cutscenes, EMMER and BRUG, as static final fields using Cutscene's fluent
 * builder. Each chain ends in registreer(), so both scenes are built and registered as soon as the
 * class initializes. The empty static registreer() lets a caller force that load. The public
 * arrays FLITSEN, LENZEN and STOTEN and the constant BRUG_BREEKT hold timed data for the BRUG
 * scene, keyed by tick. BRUG's own chain writes tick 1300 as a literal in several places (break
 * sound, shake, smoke), so moving BRUG_BREEKT means editing those by hand to keep them aligned.
 */
package nl.qualero.guhs.feature.ringh3;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.verhaal.Cutscene;

/**
 * De cutscenes van ring H3. Elke scène hier is puur data: figuranten, posities, camera-keytimes,
 * dialoog, geluiden, deeltjes en schokken per tick.
 */
public final class Scenes {

    /** Tick in de BRUG-scène waarop de brug breekt. */
    public static final int BRUG_BREEKT = 1300;

    /** Flitsen in de BRUG-scène, per rij drie getallen met de begintick voorop. */
    public static final int[][] FLITSEN = {{298, 6, 30}, {1029, 9, 70}, {1172, 18, 100}, {1300, 4, 30}};

    /** Lenswaarden per tickvak van de BRUG-scène: {van, tot, begin, eind}. */
    public static final float[][] LENZEN = {{200.0F, 350.0F, 76.0F, 76.0F}, {705.0F, 816.0F, 78.0F, 78.0F},
            {816.0F, 934.0F, 74.0F, 74.0F}, {934.0F, 1004.0F, 58.0F, 58.0F}, {1004.0F, 1075.0F, 76.0F, 76.0F},
            {1075.0F, 1142.0F, 86.0F, 82.0F}, {1142.0F, 1170.0F, 68.0F, 62.0F}, {1170.0F, 1254.0F, 78.0F, 78.0F},
            {1254.0F, 1396.0F, 84.0F, 84.0F}, {1396.0F, 1436.0F, 60.0F, 60.0F}, {1436.0F, 1458.0F, 78.0F, 78.0F},
            {1458.0F, 1552.0F, 62.0F, 52.0F}, {1552.0F, 1586.0F, 72.0F, 56.0F}, {1586.0F, 1660.0F, 56.0F, 50.0F},
            {1660.0F, 1770.0F, 64.0F, 64.0F}};

    /** Stoten in de BRUG-scène, per rij zes getallen met de tick voorop. */
    public static final double[][] STOTEN = {{300.0, 2.0, -57.5, 0.2, 0.5, 1.6}, {792.0, 2.0, -7.5, 0.2, 0.5, 1.6},
            {1029.0, 1.0, 0.6, 3.0, 0.5, 1.0}, {1086.0, 1.0, 2.0, 2.3, 0.9, 0.3}, {1114.0, 1.0, 2.0, 2.3, 0.9, 0.4},
            {1142.0, 1.0, 2.0, 2.3, 0.9, 0.5}, {1172.0, 1.0, 1.8, 0.8, 0.5, 1.6}, {1173.0, 2.0, 1.8, 0.15, 0.5, 1.2},
            {1178.0, 2.0, -1.0, 0.15, 0.5, 0.8}, {1184.0, 2.0, -3.5, 0.15, 0.5, 0.6},
            {1388.0, 4.0, -2.0, -9.5, 0.5, 1.0}, {1434.0, 3.0, 2.3, 0.2, 0.5, 1.0}, {1550.0, 3.0, 1.6, -0.6, 0.5, 0.7},
            {1584.0, 2.0, 1.3, -8.8, 0.5, 0.7}};

    // ═══════════════════════════════════════════════════════════════════════
    //  EMMER
    // ═══════════════════════════════════════════════════════════════════════

    public static final Cutscene EMMER = Cutscene.maak("ringh3_emmer").duur(470).bij("ring_h3")
            .kaart("ring_h3").verbergEcht(14.0)
            .speler(new Vec3(6.5, 0, 0.5), 90)
            .npc("pippguh",  GuhNpcEntity.Kind.PIPPGUH,   new Vec3(3.5, 0, -0.5), 100)
            .npc("merrie",   GuhNpcEntity.Kind.MERRIE,    new Vec3(3.5, 0,  2.5),  60)
            .npc("guhdalf",  GuhNpcEntity.Kind.GUHDALF,   new Vec3(-3.5, 0, -2.5), 300)
            .npc("gimguh",   GuhNpcEntity.Kind.GIMGUH,    new Vec3(-4.5, 0, 2.5),  280)
            .guh("sam",      GuhVariant.SAM_GUH,          new Vec3(5.5, 0, 2.5),    90)
            .camera(0,   new Vec3( 6.2, 4.2, 6.2), new Vec3( 0.5, 1.0,  0.5))
            .camera(50,  new Vec3( 5.2, 3.4, 5.2), new Vec3( 0.5, 1.0,  0.5))
            .cameraKnip(55,  new Vec3( 4.8,  1.5,  -2.3), new Vec3( 3.4, 0.8, -0.4))
            .camera(118, new Vec3( 5.0,  1.3,  -1.9), new Vec3( 3.3, 0.8, -0.3))
            .cameraKnip(122, new Vec3( 1.4,  3.5,  -0.5), new Vec3( 0.5, -15, 0.5))
            .camera(196, new Vec3( 1.3,  2.6,  -0.4), new Vec3( 0.5, -15, 0.5))
            .cameraKnip(200, new Vec3( 6.0,  1.7,  4.0), new Vec3(-0.5, 1.0, -0.5))
            .camera(300, new Vec3( 5.4,  1.7,  3.4), new Vec3(-0.5, 1.0, -0.5))
            .cameraKnip(304, new Vec3(-1.4,  1.5, -0.8), new Vec3(-3.5, 1.2, -2.5))
            .camera(384, new Vec3(-1.1,  1.5, -0.4), new Vec3(-3.5, 1.2, -2.5))
            .cameraKnip(388, new Vec3( 1.2,  1.6,  4.6), new Vec3(-4.5, 1.0,  2.3))
            .camera(455, new Vec3( 0.4,  1.6,  4.2), new Vec3(-4.5, 1.0,  2.3))
            .kijk("pippguh", 55,  new Vec3(0.5, 1.0, 0.5))
            .kijk("gimguh",  200, new Vec3(3.5, 0.5, -0.5))
            .kijk("guhdalf", 200, new Vec3(3.5, 0.5, -0.5))
            .kijk("merrie",  200, new Vec3(3.5, 0.5, -0.5))
            .kijk("sam",     200, new Vec3(3.5, 0.5, -0.5))
            .kijk("speler",  200, new Vec3(3.5, 0.5, -0.5))
            .kijk("guhdalf", 300, new Vec3(3.5, 0.5, -0.5))
            .kijk("gimguh",  388, new Vec3(-8, 1.0, 0.5))
            .animatie("pippguh",  60, "kijk")
            .animatie("pippguh", 104, "grijp")
            .animatie("pippguh", 122, "schrik")
            .animatie("merrie",  250, "schrik")
            .animatie("gimguh",  268, "schrik")
            .animatie("guhdalf", 304, "ruzie")
            .animatie("pippguh", 330, "schaam")
            .animatie("gimguh",  392, "wijs")
            .zeg(8, "", "begin", 44).zeg(62, "pippguh", "emmertje", 52)
            .zeg(124,    "", "kleng", 70)
            .zeg(206,    "", "stil", 36)
            .zeg(248,    "", "doem", 50)
            .zeg(306,   "guhdalf", "dwaas", 80)
            .zeg(392, "gimguh", "weg", 64)
            .geluid(120, RingH3Feature.EMMER::get,   1.0f, 1.0f)
            .geluid(146, RingH3Feature.EMMER::get,   0.6f, 0.8f)
            .geluid(174, RingH3Feature.EMMER::get,   0.3f, 0.62f)
            .geluid(246, RingH3Feature.TROMMEL::get, 1.0f, 0.90f)
            .geluid(266, RingH3Feature.TROMMEL::get, 1.0f, 0.86f)
            .geluid(286, RingH3Feature.TROMMEL::get, 1.0f, 0.82f)
            .geluid(392, RingH3Feature.TROMMEL::get, 1.0f, 0.80f)
            .geluid(424, RingH3Feature.TROMMEL::get, 1.0f, 0.80f)
            .schud(120, 0.6f, 8)
            .schud(246, 0.7f, 6).schud(266, 0.7f, 6).schud(286, 0.7f, 6)
            .zwart(456, 470)
            .registreer();

    // ═══════════════════════════════════════════════════════════════════════
    //  BRUG
    // ═══════════════════════════════════════════════════════════════════════

    public static final Cutscene BRUG = Cutscene.maak("ringh3_brug").duur(1770).bij("ring_h3").kaart("ring_h3").verbergEcht(70.0)
            .acteur("rog", RingH3Feature.BARBECUEROG, new Vec3(-59.5, 0, 0.5), 270)
            .npc("guhdalf",  GuhNpcEntity.Kind.GUHDALF,  new Vec3(-30.5, 0, 0.5), 90)
            .npc("araguh",   GuhNpcEntity.Kind.ARAGUH,   new Vec3(-33.5, 0, -1.5), 90)
            .npc("leguhlas", GuhNpcEntity.Kind.LEGUHLAS, new Vec3(-34.5, 0,  2.5), 90)
            .speler(new Vec3(-32.5, 0, 1.5), 90)
            .guh("sam",      GuhVariant.SAM_GUH,         new Vec3(-33.5, 0, 0.5), 90)
            .npc("gimguh",   GuhNpcEntity.Kind.GIMGUH,   new Vec3(-35.5, 0, -0.5), 90)
            .npc("boromika", GuhNpcEntity.Kind.BOROMIKA, new Vec3(-36.5, 0, 1.5), 90)
            .npc("merrie",   GuhNpcEntity.Kind.MERRIE,   new Vec3(-37.5, 0, -0.5), 90)
            .npc("pippguh",  GuhNpcEntity.Kind.PIPPGUH,  new Vec3(-38.5, 0, 1.5), 90)
            .camera(0, new Vec3(-27.5, 3.4, 0.5), new Vec3(-59.5, 5.0, 0.5))
            .camera(200, new Vec3(-38.0, 2.6, 0.5), new Vec3(-59.5, 6.0, 0.5))
            .cameraKnip(200, new Vec3(-50.0, 0.7, -1.6), new Vec3(-59.5, 5.5, 0.5))
            .camera(300, new Vec3(-47.0, 0.8, -1.4), new Vec3(-59.5, 7.5, 0.5))
            .camera(345, new Vec3(-44.5, 0.9, -1.2), new Vec3(-59.5, 8.0, 0.5))
            .cameraKnip(350, new Vec3(-27.4, 1.3, -1.1), new Vec3(-30.5, 1.3, 0.5))
            .camera(418, new Vec3(-27.0, 1.4, -0.8), new Vec3(-30.5, 1.3, 0.5))
            .cameraKnip(420, new Vec3(-15.0, 11.5, -9.4), new Vec3(-19.0, 0.5, -1.0))
            .camera(520, new Vec3(-11.0, 10.5, -9.2), new Vec3(-14.0, 0.5, 0.0))
            .cameraKnip(524, new Vec3(-11.5, 1.2, 7.4), new Vec3(-25.0, 5.0, 0.5))
            .camera(600, new Vec3(-10.5, 1.3, 7.6), new Vec3(-27.0, 6.5, 0.5))
            .cameraKnip(604, new Vec3(7.2, 3.3, 5.4), new Vec3(-4.0, 1.6, 0.2))
            .camera(700, new Vec3(6.6, 3.3, 5.0), new Vec3(-3.5, 2.6, 0.4))
            .cameraKnip(705, new Vec3(1.4, 2.6, 4.6), new Vec3(-17.0, 7.0, 0.5))
            .camera(792, new Vec3(1.8, 2.4, 4.8), new Vec3(-7.5, 6.0, 0.5))
            .camera(812, new Vec3(1.8, 2.4, 4.8), new Vec3(-7.5, 6.5, 0.5))
            .cameraKnip(816, new Vec3(8.0, 0.7, 8.6), new Vec3(-2.8, 5.2, 0.2))
            .camera(930, new Vec3(7.4, 0.8, 8.0), new Vec3(-2.4, 5.6, 0.2))
            .cameraKnip(934, new Vec3(0.2, 0.8, 1.7), new Vec3(2.5, 1.45, 0.5))
            .camera(1000, new Vec3(-0.1, 0.8, 1.5), new Vec3(2.5, 1.5, 0.5))
            .cameraKnip(1004, new Vec3(6.0, 2.9, 3.6), new Vec3(-3.4, 5.4, 0.3))
            .camera(1070, new Vec3(6.3, 3.0, 3.7), new Vec3(-3.0, 5.2, 0.4))
            .cameraKnip(1075, new Vec3(6.5, 1.4, -2.5), new Vec3(-0.4, 4.4, 1.1))
            .camera(1140, new Vec3(6.0, 1.4, -2.2), new Vec3(-0.3, 4.5, 1.0))
            .cameraKnip(1142, new Vec3(3.9, 3.5, 1.6), new Vec3(0.4, 5.7, 0.5))
            .camera(1168, new Vec3(3.4, 3.6, 1.4), new Vec3(0.5, 5.6, 0.5))
            .cameraKnip(1170, new Vec3(7.8, 3.4, 4.6), new Vec3(-4.0, 5.0, 0.6))
            .camera(1250, new Vec3(7.4, 3.3, 4.3), new Vec3(-4.0, 5.6, 0.6))
            .cameraKnip(1254, new Vec3(5.8, 7.4, -8.6), new Vec3(-2.0, 5.0, 0.5))
            .camera(1296, new Vec3(5.8, 7.2, -8.5), new Vec3(-2.0, 4.0, 0.5))
            .camera(1384, new Vec3(5.6, 5.4, -8.3), new Vec3(-2.0, -8.0, 0.5))
            .cameraKnip(1396, new Vec3(5.2, 1.4, -0.8), new Vec3(2.5, 1.35, 0.5))
            .camera(1430, new Vec3(5.4, 1.4, -0.9), new Vec3(2.5, 1.35, 0.5))
            .cameraKnip(1436, new Vec3(4.8, 1.3, 5.4), new Vec3(0.9, 0.1, 0.5))
            .camera(1456, new Vec3(4.6, 1.3, 5.2), new Vec3(1.1, 0.2, 0.5))
            .cameraKnip(1458, new Vec3(5.9, 1.9, 0.0), new Vec3(1.8, 0.5, 0.5))
            .camera(1548, new Vec3(4.9, 1.5, 0.1), new Vec3(1.7, 0.35, 0.5))
            .cameraKnip(1552, new Vec3(1.9, 2.4, 3.0), new Vec3(1.6, -0.6, 0.5))
            .camera(1586, new Vec3(1.95, 2.3, 3.05), new Vec3(1.3, -9.4, 0.5))
            .camera(1640, new Vec3(2.0, 2.2, 3.1), new Vec3(1.3, -9.4, 0.5))
            .cameraKnip(1660, new Vec3(4.6, 2.6, 1.6), new Vec3(11.6, 0.9, 0.9))
            .camera(1760, new Vec3(5.4, 2.3, 1.4), new Vec3(11.6, 0.9, 0.9))
            .loop("araguh", 396, 422, new Vec3(-25.5, 0.0, 0.0)).loop("leguhlas", 405, 435, new Vec3(-25.5, 0.0, 0.0))
            .loop("speler", 414, 437, new Vec3(-25.5, 0.0, 0.0)).loop("rog", 420, 690, new Vec3(-29.5, 0.0, 0.5))
            .loop("araguh", 422, 446, new Vec3(-18.0, 0.0, 0.0)).loop("sam", 423, 449, new Vec3(-25.5, 0.0, 0.0))
            .loop("gimguh", 432, 464, new Vec3(-25.5, 0.0, 0.0)).loop("leguhlas", 435, 459, new Vec3(-18.0, 0.0, 0.0))
            .loop("speler", 437, 461, new Vec3(-18.0, 0.0, 0.0)).loop("boromika", 441, 477, new Vec3(-25.5, 0.0, 0.0))
            .loop("araguh", 446, 466, new Vec3(-18.0, 0.0, -6.0)).loop("sam", 449, 473, new Vec3(-18.0, 0.0, 0.0))
            .loop("merrie", 450, 489, new Vec3(-25.5, 0.0, 0.0)).loop("leguhlas", 459, 479, new Vec3(-18.0, 0.0, -6.0))
            .loop("pippguh", 459, 501, new Vec3(-25.5, 0.0, 0.0)).loop("speler", 461, 481, new Vec3(-18.0, 0.0, -6.0))
            .loop("gimguh", 464, 488, new Vec3(-18.0, 0.0, 0.0)).loop("araguh", 466, 482, new Vec3(-13.0, 0.0, -6.0))
            .loop("sam", 473, 492, new Vec3(-18.0, 0.0, -6.0)).loop("boromika", 477, 501, new Vec3(-18.0, 0.0, 0.0))
            .loop("leguhlas", 479, 495, new Vec3(-13.0, 0.0, -6.0)).loop("speler", 481, 497, new Vec3(-13.0, 0.0, -6.0))
            .loop("araguh", 482, 521, new Vec3(-13.0, 0.0, 6.0)).loop("gimguh", 488, 508, new Vec3(-18.0, 0.0, -6.0))
            .loop("merrie", 489, 513, new Vec3(-18.0, 0.0, 0.0)).loop("sam", 492, 509, new Vec3(-13.0, 0.0, -6.0))
            .loop("guhdalf", 493, 509, new Vec3(-25.5, 0.0, 0.0)).loop("leguhlas", 495, 534, new Vec3(-13.0, 0.0, 6.0))
            .loop("speler", 497, 535, new Vec3(-13.0, 0.0, 6.0)).loop("boromika", 501, 520, new Vec3(-18.0, 0.0, -6.0))
            .loop("pippguh", 501, 525, new Vec3(-18.0, 0.0, 0.0)).loop("gimguh", 508, 524, new Vec3(-13.0, 0.0, -6.0))
            .loop("guhdalf", 509, 533, new Vec3(-18.0, 0.0, 0.0)).loop("sam", 509, 547, new Vec3(-13.0, 0.0, 6.0))
            .loop("merrie", 513, 532, new Vec3(-18.0, 0.0, -6.0)).loop("boromika", 520, 536, new Vec3(-13.0, 0.0, -6.0))
            .loop("araguh", 521, 534, new Vec3(-9.0, 0.0, 6.0)).loop("gimguh", 524, 563, new Vec3(-13.0, 0.0, 6.0))
            .loop("pippguh", 525, 545, new Vec3(-18.0, 0.0, -6.0)).loop("merrie", 532, 548, new Vec3(-13.0, 0.0, -6.0))
            .loop("guhdalf", 533, 553, new Vec3(-18.0, 0.0, -6.0)).loop("araguh", 534, 545, new Vec3(-8.5, 0.0, 2.5))
            .loop("leguhlas", 534, 546, new Vec3(-9.0, 0.0, 6.0)).loop("speler", 535, 548, new Vec3(-9.0, 0.0, 6.0))
            .loop("boromika", 536, 575, new Vec3(-13.0, 0.0, 6.0)).loop("araguh", 545, 554, new Vec3(-6.5, 0.0, 0.5))
            .loop("pippguh", 545, 561, new Vec3(-13.0, 0.0, -6.0)).loop("leguhlas", 546, 558, new Vec3(-8.5, 0.0, 2.5))
            .loop("sam", 547, 560, new Vec3(-9.0, 0.0, 6.0)).loop("merrie", 548, 587, new Vec3(-13.0, 0.0, 6.0))
            .loop("speler", 548, 560, new Vec3(-8.5, 0.0, 2.5)).loop("guhdalf", 553, 569, new Vec3(-13.0, 0.0, -6.0))
            .loop("araguh", 554, 561, new Vec3(-4.5, 0.0, 0.5)).loop("leguhlas", 558, 567, new Vec3(-6.5, 0.0, 0.5))
            .loop("sam", 560, 572, new Vec3(-8.5, 0.0, 2.5)).loop("speler", 560, 569, new Vec3(-6.5, 0.0, 0.5))
            .loop("araguh", 561, 593, new Vec3(5.5, 0.0, 0.5)).loop("pippguh", 561, 600, new Vec3(-13.0, 0.0, 6.0))
            .loop("gimguh", 563, 576, new Vec3(-9.0, 0.0, 6.0)).loop("leguhlas", 567, 573, new Vec3(-4.5, 0.0, 0.5))
            .loop("guhdalf", 569, 608, new Vec3(-13.0, 0.0, 6.0)).loop("speler", 569, 575, new Vec3(-4.5, 0.0, 0.5))
            .loop("sam", 572, 581, new Vec3(-6.5, 0.0, 0.5)).loop("leguhlas", 573, 606, new Vec3(5.5, 0.0, 0.5))
            .loop("boromika", 575, 588, new Vec3(-9.0, 0.0, 6.0)).loop("speler", 575, 608, new Vec3(5.5, 0.0, 0.5))
            .loop("gimguh", 576, 587, new Vec3(-8.5, 0.0, 2.5)).loop("sam", 581, 587, new Vec3(-4.5, 0.0, 0.5))
            .loop("gimguh", 587, 596, new Vec3(-6.5, 0.0, 0.5)).loop("merrie", 587, 600, new Vec3(-9.0, 0.0, 6.0))
            .loop("sam", 587, 619, new Vec3(5.5, 0.0, 0.5)).loop("boromika", 588, 600, new Vec3(-8.5, 0.0, 2.5))
            .loop("araguh", 593, 610, new Vec3(10.5, 0.0, -1.5)).loop("gimguh", 596, 603, new Vec3(-4.5, 0.0, 0.5))
            .loop("boromika", 600, 609, new Vec3(-6.5, 0.0, 0.5)).loop("merrie", 600, 611, new Vec3(-8.5, 0.0, 2.5))
            .loop("pippguh", 600, 613, new Vec3(-9.0, 0.0, 6.0)).loop("gimguh", 603, 635, new Vec3(5.5, 0.0, 0.5))
            .loop("leguhlas", 606, 627, new Vec3(11.5, 0.0, 3.5)).loop("guhdalf", 608, 620, new Vec3(-9.0, 0.0, 6.0))
            .loop("speler", 608, 621, new Vec3(9.5, 0.0, 1.5)).loop("boromika", 609, 615, new Vec3(-4.5, 0.0, 0.5))
            .loop("merrie", 611, 621, new Vec3(-6.5, 0.0, 0.5)).loop("pippguh", 613, 624, new Vec3(-8.5, 0.0, 2.5))
            .loop("boromika", 615, 647, new Vec3(5.5, 0.0, 0.5)).loop("sam", 619, 637, new Vec3(10.5, 0.0, 2.5))
            .loop("guhdalf", 620, 632, new Vec3(-8.5, 0.0, 2.5)).loop("merrie", 621, 627, new Vec3(-4.5, 0.0, 0.5))
            .loop("pippguh", 624, 633, new Vec3(-6.5, 0.0, 0.5)).loop("merrie", 627, 659, new Vec3(5.5, 0.0, 0.5))
            .loop("guhdalf", 632, 641, new Vec3(-6.5, 0.0, 0.5)).loop("pippguh", 633, 639, new Vec3(-4.5, 0.0, 0.5))
            .loop("gimguh", 635, 658, new Vec3(12.5, 0.0, -0.5)).loop("pippguh", 639, 672, new Vec3(5.5, 0.0, 0.5))
            .loop("guhdalf", 641, 647, new Vec3(-4.5, 0.0, 0.5)).loop("boromika", 647, 673, new Vec3(13.5, 0.0, 1.5))
            .loop("guhdalf", 647, 670, new Vec3(2.5, 0.0, 0.5)).loop("merrie", 659, 681, new Vec3(11.5, 0.0, -2.5))
            .loop("pippguh", 672, 698, new Vec3(12.5, 0.0, 4.5)).loop("rog", 722, 792, new Vec3(-7.5, 0.0, 0.5))
            .loop("rog", 1004, 1030, new Vec3(-4.5, 0.0, 0.5)).loop("rog", 1270, 1298, new Vec3(-2.0, 0.0, 0.5))
            .loop("rog", 1304, 1392, new Vec3(-2.0, -22.0, 0.5)).loop("guhdalf", 1438, 1452, new Vec3(1.62, -0.9, 0.5))
            .loop("guhdalf", 1550, 1612, new Vec3(1.3, -18.0, 0.5))
            .kijk("araguh", 0, new Vec3(-59.5, 0.0, 0.5))
            .kijk("boromika", 0, new Vec3(-59.5, 0.0, 0.5)).kijk("gimguh", 0, new Vec3(-59.5, 0.0, 0.5))
            .kijk("guhdalf", 0, new Vec3(-59.5, 0.0, 0.5)).kijk("leguhlas", 0, new Vec3(-59.5, 0.0, 0.5))
            .kijk("merrie", 0, new Vec3(-59.5, 0.0, 0.5)).kijk("pippguh", 0, new Vec3(-59.5, 0.0, 0.5))
            .kijk("sam", 0, new Vec3(-59.5, 0.0, 0.5)).kijk("speler", 0, new Vec3(-59.5, 0.0, 0.5))
            .kijk("guhdalf", 372, new Vec3(-11.0, 0.0, 0.5)).kijk("araguh", 612, new Vec3(2.5, 0.0, 0.5))
            .kijk("speler", 623, new Vec3(2.5, 0.0, 0.5)).kijk("leguhlas", 629, new Vec3(2.5, 0.0, 0.5))
            .kijk("sam", 639, new Vec3(2.5, 0.0, 0.5)).kijk("gimguh", 660, new Vec3(2.5, 0.0, 0.5))
            .kijk("guhdalf", 672, new Vec3(-7.5, 0.0, 0.5)).kijk("boromika", 675, new Vec3(2.5, 0.0, 0.5))
            .kijk("merrie", 683, new Vec3(2.5, 0.0, 0.5)).kijk("pippguh", 700, new Vec3(2.5, 0.0, 0.5))
            .kijk("guhdalf", 1398, new Vec3(9.0, 0.0, 0.5)).kijk("guhdalf", 1453, new Vec3(9.0, 0.0, 0.5))
            .kijk("araguh", 1660, new Vec3(12.0, 0.0, 11.0))
            .animatie("rog", 1, "slaap").animatie("rog", 106, "donker")
            .animatie("pippguh", 120, "schrik").animatie("merrie", 128, "schrik").animatie("rog", 200, "opkomst")
            .animatie("guhdalf", 374, "wijs").animatie("rog", 420, "loop").animatie("rog", 700, "brul")
            .animatie("rog", 800, "").animatie("rog", 824, "zwaard").animatie("guhdalf", 836, "praat")
            .animatie("rog", 866, "dreig").animatie("rog", 1004, "").animatie("rog", 1008, "zwaard")
            .animatie("guhdalf", 1016, "toover").animatie("rog", 1076, "dreig").animatie("guhdalf", 1078, "toover")
            .animatie("guhdalf", 1168, "toover").animatie("rog", 1176, "").animatie("rog", 1236, "brul")
            .animatie("merrie", 1240, "schrik").animatie("pippguh", 1244, "schrik").animatie("boromika", 1248, "schrik")
            .animatie("rog", 1302, "wankel").animatie("araguh", 1304, "wijs").animatie("guhdalf", 1310, "buig")
            .animatie("sam", 1322, "juich").animatie("gimguh", 1326, "juich").animatie("pippguh", 1330, "juich")
            .animatie("merrie", 1334, "juich").animatie("boromika", 1336, "knik").animatie("leguhlas", 1340, "juich")
            .animatie("guhdalf", 1394, "").animatie("guhdalf", 1438, "schrik").animatie("araguh", 1444, "schrik")
            .animatie("boromika", 1444, "schrik").animatie("gimguh", 1444, "schrik")
            .animatie("leguhlas", 1444, "schrik").animatie("merrie", 1444, "schrik").animatie("pippguh", 1444, "schrik")
            .animatie("sam", 1444, "schrik").animatie("speler", 1444, "schrik").animatie("guhdalf", 1550, "val")
            .animatie("pippguh", 1662, "huil").animatie("merrie", 1664, "huil").animatie("araguh", 1666, "wijs")
            .animatie("gimguh", 1668, "huil")
            .zeg(24, "", "trommels", 66).zeg(112, "", "ogen", 70)
            .zeg(214, "", "barbecuerog", 76).zeg(352, "guhdalf", "vijand", 66).zeg(430, "araguh", "brug", 56)
            .zeg(532, "pippguh", "omkijken", 54).zeg(612, "gimguh", "gooien", 52).zeg(672, "araguh", "guhdalf", 34)
            .zeg(832, "guhdalf", "dienaar", 92).zeg(940, "guhdalf", "schaduw", 58).zeg(1086, "guhdalf", "you_1", 28)
            .zeg(1114, "guhdalf", "you_2", 28).zeg(1142, "guhdalf", "you_3", 28).zeg(1170, "guhdalf", "you_4", 76)
            .zeg(1400, "guhdalf", "zo", 32).zeg(1446, "araguh", "nee", 26).zeg(1484, "guhdalf", "vlucht", 62)
            .zeg(1600, "", "weg", 54).zeg(1668, "araguh", "verder", 70)
            .geluid(12, RingH3Feature.TROMMEL::get, 1.0f, 0.8f).geluid(44, RingH3Feature.TROMMEL::get, 1.0f, 0.8f)
            .geluid(76, RingH3Feature.TROMMEL::get, 1.0f, 0.8f).geluid(108, RingH3Feature.TROMMEL::get, 1.0f, 0.8f)
            .geluid(140, RingH3Feature.TROMMEL::get, 1.0f, 0.8f).geluid(172, RingH3Feature.TROMMEL::get, 1.0f, 0.8f)
            .geluid(224, RingH3Feature.ONTBRAND::get, 1.0f, 0.8f).geluid(252, RingH3Feature.ONTBRAND::get, 1.0f, 1.0f)
            .geluid(296, RingH3Feature.BRUL::get, 1.0f, 1.0f).geluid(432, RingH3Feature.STAP::get, 0.9f, 0.7f)
            .geluid(456, RingH3Feature.STAP::get, 0.9f, 0.7f).geluid(480, RingH3Feature.STAP::get, 0.9f, 0.7f)
            .geluid(504, RingH3Feature.STAP::get, 0.9f, 0.7f).geluid(528, RingH3Feature.STAP::get, 0.9f, 0.7f)
            .geluid(552, RingH3Feature.STAP::get, 0.9f, 0.7f).geluid(576, RingH3Feature.STAP::get, 0.9f, 0.7f)
            .geluid(600, RingH3Feature.STAP::get, 0.9f, 0.7f).geluid(624, RingH3Feature.STAP::get, 0.9f, 0.7f)
            .geluid(648, RingH3Feature.STAP::get, 0.9f, 0.7f).geluid(672, RingH3Feature.STAP::get, 0.9f, 0.7f)
            .geluid(702, RingH3Feature.BRUL::get, 1.0f, 0.9f).geluid(792, RingH3Feature.STAP::get, 1.0f, 0.5f)
            .geluid(838, RingH3Feature.ONTBRAND::get, 1.0f, 0.7f).geluid(1006, RingH3Feature.STAP::get, 1.0f, 0.6f)
            .geluid(1029, RingH3Feature.STAF::get, 1.0f, 1.2f).geluid(1086, RingH3Feature.STAF::get, 0.9f, 0.7f)
            .geluid(1114, RingH3Feature.STAF::get, 0.9f, 0.78f).geluid(1142, RingH3Feature.STAF::get, 0.9f, 0.86f)
            .geluid(1172, () -> SoundEvents.LIGHTNING_BOLT_THUNDER, 1.0f, 0.9f)
            .geluid(1172, RingH3Feature.STAF::get, 1.0f, 0.5f).geluid(1238, RingH3Feature.BRUL::get, 1.0f, 1.1f)
            .geluid(1272, RingH3Feature.STAP::get, 1.0f, 0.6f).geluid(1300, RingH3Feature.BREUK::get, 1.0f, 0.8f)
            .geluid(1318, RingH3Feature.BRUL::get, 1.0f, 0.7f).geluid(1380, RingH3Feature.BRUL::get, 0.5f, 0.55f)
            .geluid(1434, RingH3Feature.ZWEEP::get, 1.0f, 1.0f).geluid(1554, RingH3Feature.VAL::get, 0.9f, 0.8f)
            .deeltjes(226, ParticleTypes.FLAME, new Vec3(-59.5, 9.5, 0.5), 50, 1.4)
            .deeltjes(254, ParticleTypes.FLAME, new Vec3(-59.5, 8.0, 0.5), 70, 2.0)
            .deeltjes(254, ParticleTypes.LAVA, new Vec3(-59.5, 6.0, 0.5), 24, 1.6)
            .deeltjes(280, ParticleTypes.LARGE_SMOKE, new Vec3(-59.5, 9.0, 0.5), 60, 2.4)
            .deeltjes(300, ParticleTypes.FLAME, new Vec3(-58.0, 8.5, 0.5), 120, 3.0)
            .deeltjes(300, ParticleTypes.LAVA, new Vec3(-58.0, 4.0, 0.5), 40, 2.6)
            .deeltjes(792, ParticleTypes.LARGE_SMOKE, new Vec3(-7.5, 0.4, 0.5), 90, 2.6)
            .deeltjes(792, ParticleTypes.LAVA, new Vec3(-7.5, 0.4, 0.5), 36, 2.2)
            .deeltjes(1031, ParticleTypes.FLAME, new Vec3(-0.5, 3.5, 0.5), 40, 1.2)
            .deeltjes(1300, ParticleTypes.CAMPFIRE_COSY_SMOKE, new Vec3(-2.0, -1.0, 0.5), 40, 2.0)
            .deeltjes(1300, ParticleTypes.LARGE_SMOKE, new Vec3(-2.0, -0.5, 0.5), 120, 2.4)
            .deeltjes(1302, ParticleTypes.LAVA, new Vec3(-2.0, -1.0, 0.5), 50, 2.4)
            .deeltjes(1390, ParticleTypes.LAVA, new Vec3(-2.0, -8.5, 0.5), 60, 3.0)
            .deeltjes(1440, ParticleTypes.LAVA, new Vec3(2.2, 0.3, 0.5), 14, 0.4)
            .schud(12, 0.35f, 3)
            .schud(44, 0.35f, 3).schud(76, 0.35f, 3).schud(108, 0.35f, 3).schud(140, 0.35f, 3).schud(172, 0.35f, 3)
            .schud(298, 1.7f, 22).schud(432, 0.6f, 3).schud(456, 0.6f, 3).schud(480, 0.6f, 3).schud(504, 0.6f, 3)
            .schud(528, 0.6f, 3).schud(552, 0.6f, 3).schud(576, 0.6f, 3).schud(600, 0.6f, 3).schud(624, 0.6f, 3)
            .schud(648, 0.6f, 3).schud(672, 0.6f, 3).schud(792, 1.9f, 14).schud(1006, 0.9f, 4).schud(1029, 1.4f, 8)
            .schud(1086, 0.55f, 3).schud(1114, 0.55f, 3).schud(1142, 0.55f, 3).schud(1172, 2.2f, 18)
            .schud(1256, 1.2f, 14).schud(1272, 0.8f, 4).schud(1300, 2.2f, 20).schud(1390, 1.1f, 10).schud(1438, 0.8f, 5)
            .zwart(-10, 6).zwart(1754, 1770)
            .registreer();

    /**
     * Doet zelf niets; een aanroep laadt deze klasse, waarna de scènes hierboven al zijn geregistreerd.
     */
    static void registreer() {}

    /**
     * The private constructor blocks instantiation, because everything the class offers is a
     * static field or the static loader above.
     */
    private Scenes() {}
}
