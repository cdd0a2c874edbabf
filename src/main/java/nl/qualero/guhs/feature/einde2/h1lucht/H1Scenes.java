/*
 * Builds the eight cutscenes of the first chapter as static constants. Each one is a single
 * Cutscene builder chain that starts in maak and ends in registreer, adding actors, camera moves,
 * lines, sounds, particles, shakes and fades, each keyed by an integer moment. Actors are placed
 * under string keys such as "aang" or "bal", and later steps in the same chain refer back to them
 * by that key; "speler" refers to the player placed by speler. Shared Vec3 constants tie scenes
 * together, so INTRO opens with the kaasbol, Aang and Appa where KAASBOL leaves them. All of this
 * runs in the static initializer, top to bottom, which calling laad triggers, so ALLE must stay
 * below the eight scenes it collects.
 */
package nl.qualero.guhs.feature.einde2.h1lucht;

import java.util.List;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.einde2.appa.E2AppaFeature;
import nl.qualero.guhs.feature.landdiertjes.LanddiertjesFeature;
import nl.qualero.guhs.feature.verhaal.Cutscene;

/**
 * De scènes van Hoofdstuk 1 — de lucht.
 *
 *  - {@link #KAASBOL}: de kaasbol gaat open, Aang Guh en Appa Guh verschijnen.
 *  - {@link #INTRO}: Aangs visioen — water→Katara, aarde→Toph, vuur→Mikai, lucht→Aang.
 *  - {@link #AANKOMST}: aankomst bij de tempel.
 *  - {@link #HAL}: de beelden-hal met Roku en Kyoshi.
 *  - {@link #MOMO}: Momo.
 *  - {@link #ZUKA_STEIGER}: Zuka en de vuurnatie op de steiger.
 *  - {@link #GELEERD}: het leren-einde, vliegend op Appa.
 *  - {@link #KNIPOOG_SJOKKEL}: Sjokkel.
 */
public final class H1Scenes {
    /**
     * Every scene passes this value to bij through maak, so all eight share it; changing it moves
     * the whole chapter at once.
     */
    private static final String LIJN = "guhvatar_lucht";
    /**
     * Every scene passes this value to kaart through maak. The id prefix in maak repeats the same
     * text plus an underscore as its own literal, so changing this value leaves the scene ids as
     * they are, and changing the prefix leaves this value as it is.
     */
    private static final String KAART = "einde2_h1_lucht";

    /**
     * No instances: the class only holds static scenes and helpers.
     */
    private H1Scenes() {}

    /**
     * Starts each scene chain and fixes its id as the literal prefix plus naam, so
     * maak("zuka_steiger") yields "einde2_h1_lucht_zuka_steiger". The eight names used below all
     * differ, which gives eight different ids; a new scene needs a name not already in use to keep
     * that true.
     */
    private static Cutscene.Builder maak(String naam) {
        // The three shared settings come before any scene-specific step, so each chain below only
        // adds its own duration, actors and timeline. Where a scene closes with zwart, that fade
        // ends exactly at its duur value (1150, 1020, 330, 460); HAL and KNIPOOG_SJOKKEL instead
        // end on a camera step at their duur (595, 180).
        return Cutscene.maak("einde2_h1_lucht_" + naam).bij(LIJN).kaart(KAART).cameraOntwijkt();
    }

    // --- Kaasbol ---
    private static final Vec3 BOL    = new Vec3(0.5, 0.0, 0.5);
    /**
     * The player's spot in both KAASBOL and INTRO, each time with facing -53. Several steps copy
     * its x and z as literals instead of deriving them: Aang and Appa look at (-3.5, 1.0, -2.5),
     * and the eye particles in KAASBOL sit at height 1.65 on the same column. Moving SPELER
     * without updating those literals leaves them pointing at the old spot.
     */
    private static final Vec3 SPELER = new Vec3(-3.5, 0.0, -2.5);
    /**
     * End point of Aang's hop in KAASBOL (loop from 330 to 352, with "spring" at 330) and Aang's
     * start point in INTRO, so the second scene picks Aang up where the first left him. BOL plays
     * the same role for the bal: KAASBOL moves it there between 10 and 140, and INTRO places it
     * there and plays "open" at 0, matching the "open" at 292 in KAASBOL.
     */
    private static final Vec3 AANG   = new Vec3(0.5, 0.0, -1.5);
    /**
     * Appa's resting spot. In KAASBOL Appa starts at (4.0, -6.0, 3.5), the same column six lower,
     * and loops up to here between 500 and 520 while cloud particles and a wool sound fire at 500.
     * INTRO then places Appa directly here.
     */
    private static final Vec3 APPA   = new Vec3(4.0, 0.0, 3.5);

    /** De kaasbol drijft aan, gaat open, en Aang en Appa komen tevoorschijn. */
    public static final Cutscene KAASBOL = maak("kaasbol").duur(1150).verbergEcht(5)
            .acteur("bal", E2H1LuchtFeature.KAASBOL, new Vec3(14.5, 7.0, 20.5), 200)
            .npc("aang", GuhNpcEntity.Kind.AANG_GUH, new Vec3(14.5, 7.2, 20.5), 200)
            .acteur("appa", E2AppaFeature.APPA_GUH, new Vec3(4.0, -6.0, 3.5), 200)
            .speler(SPELER, -53)
            .zwart(0, 20)
            .camera(0, new Vec3(-6, 4, -8), new Vec3(10, 5, 14))
            .camera(140, new Vec3(-4.5, 2.4, -5.5), new Vec3(0.5, 0.8, 0.5))
            .loop("bal", 10, 140, BOL)
            .loop("aang", 10, 140, new Vec3(0.5, 0.2, 0.5))
            .zeg(20, "", "drijft", 100)
            .geluid(140, () -> SoundEvents.WOOL_FALL, 1f, 0.6f)
            .deeltjes(140, ParticleTypes.POOF, new Vec3(0.5, 0.3, 0.5), 24, 0.6)
            .schud(140, 0.5f, 8)
            .zeg(150, "", "plof", 60)
            .cameraKnip(215, new Vec3(-2.6, 1.4, -2.8), new Vec3(0.5, 0.9, 0.5))
            .deeltjes(220, ParticleTypes.END_ROD, new Vec3(0.5, 1.0, 0.5), 20, 0.5)
            .geluid(220, () -> SoundEvents.AMETHYST_BLOCK_CHIME, 1f, 0.7f)
            .zeg(222, "", "barst", 70)
            .animatie("bal", 292, "open")
            .deeltjes(296, ParticleTypes.END_ROD, new Vec3(0.5, 1.4, 0.5), 70, 0.9)
            .deeltjes(296, ParticleTypes.CLOUD, new Vec3(0.5, 1.0, 0.5), 30, 0.8)
            .geluid(296, () -> SoundEvents.BEACON_ACTIVATE, 1f, 1.2f)
            .schud(296, 0.7f, 12)
            .loop("aang", 330, 352, AANG)
            .animatie("aang", 330, "spring")
            .kijk("aang", 352, new Vec3(-3.5, 1.0, -2.5))
            .cameraKnipVolgt(372, new Vec3(-1.4, 1.5, -3.6), "aang")
            .zeg(380, "aang", "gaap", 80)
            .animatie("aang", 380, "praat")
            .cameraKnip(462, new Vec3(-7.0, 3.6, -6.0), new Vec3(1.8, 1.4, 1.6))
            .zeg(470, "aang", "hallo", 90)
            .loop("appa", 500, 520, APPA)
            .deeltjes(500, ParticleTypes.CLOUD, new Vec3(2.5, 0.6, 2.0), 60, 1.6)
            .geluid(500, () -> SoundEvents.WOOL_PLACE, 1f, 0.5f)
            .kijk("appa", 522, new Vec3(-3.5, 1.0, -2.5))
            .zeg(570, "appa", "brom", 40)
            .geluid(570, E2AppaFeature.BRUL, 1f, 1f)
            .cameraKnipVolgt(612, new Vec3(-1.9, 1.75, -1.3), "speler")
            .zeg(620, "", "ogen", 80)
            .deeltjes(626, ParticleTypes.END_ROD, new Vec3(-3.5, 1.65, -2.5), 30, 0.25)
            .deeltjes(640, ParticleTypes.ELECTRIC_SPARK, new Vec3(-3.5, 1.65, -2.5), 20, 0.3)
            .geluid(626, () -> SoundEvents.BEACON_POWER_SELECT, 1f, 1.4f)
            .cameraKnipVolgt(702, new Vec3(-1.2, 1.4, -3.9), "aang")
            .zeg(710, "aang", "guhvatar", 80)
            .animatie("aang", 712, "spring")
            .zeg(800, "aang", "korra", 60)
            .zeg(870, "aang", "korra2", 70)
            .animatie("aang", 872, "lach")
            .cameraKnip(942, new Vec3(-7.5, 3.2, -5.5), new Vec3(0.5, 1.1, 0.5))
            .zeg(950, "aang", "stokje", 100)
            .camera(1040, new Vec3(-8.5, 4.8, -7.5), new Vec3(0.5, 1.4, 0.5))
            .zeg(1055, "aang", "verhaal", 80)
            .zwart(1132, 1150)
            .registreer();

    // --- Intro / Aangs visioen ---
    private static final Vec3 KATARA = new Vec3(-4.5, 5.0, 8.5);   // waterstam
    /**
     * The four stands sit 3 apart along x (-4.5, -1.5, 1.5, 4.5) at z 8.5. INTRO visits them with
     * camera cuts at 0, 76, 132 and 188 that copy each stand's x, placing the camera at z 4.6 or
     * 4.0 and looking toward z 8.5. After each cut the effects keep a fixed rhythm: for the earth
     * stand, particles and shake come at 80, then the line and the stamp animation at 86. The x
     * values in those cuts are literals, so a moved stand needs its cut moved as well.
     */
    private static final Vec3 TOPH   = new Vec3(-1.5, 5.0, 8.5);   // aardestam
    /**
     * Mikai stands 0.4 lower than the other three (4.6 against 5.0). The soldiers' targets and
     * Mikai's walk target keep that 4.6, and the fire-stand cut at 132 frames at height 6.9
     * instead of the 6.4 and 6 used at the other stands. Mikai walks to (0.5, 4.6, 6.5) between
     * 350 and 400, and the later flame bursts at 372 and 700 are placed on that x and z.
     */
    private static final Vec3 MIKAI  = new Vec3(1.5, 4.6, 8.5);    // vuurstam
    /**
     * Start of the vision Aang, who walks out to (7.5, 5.0, 10.5) by 400. Between 462 and 500 he
     * moves back to (3.5, 5.4, 8.5), while water, fire, air and end-rod particles fire at 470,
     * 480, 490 and 500 one block above that point. He then sinks to (3.5, 5.0, 8.5) between 570
     * and 590. The visioenbol and both soldiers start far below the stands (y -14 and -12) and are
     * moved up by loop, with the bol reaching Aang's final spot in the same 570 to 590 window.
     */
    private static final Vec3 LUCHT  = new Vec3(4.5, 5.0, 8.5);    // lucht / Aang

    /** Aangs visioen van de vier elementen. */
    public static final Cutscene INTRO = maak("intro").duur(1020).verbergEcht(5)
            .acteur("bal", E2H1LuchtFeature.KAASBOL, BOL, 200)
            .npc("aang", GuhNpcEntity.Kind.AANG_GUH, AANG, 140)
            .acteur("appa", E2AppaFeature.APPA_GUH, APPA, 200)
            .speler(SPELER, -53)
            .npc("katara", GuhNpcEntity.Kind.KATARA_GUH, KATARA, 180)
            .npc("toph", GuhNpcEntity.Kind.TOPH_GUH, TOPH, 180)
            .npc("mikai", GuhNpcEntity.Kind.VUURHEER_MIKAI, MIKAI, 180)
            .npc("aang_visioen", GuhNpcEntity.Kind.AANG_GUH, LUCHT, 180)
            .npc("soldaat1", GuhNpcEntity.Kind.VUURNATIE_MIKA, new Vec3(-1.5, -12, 12.5), 180)
            .npc("soldaat2", GuhNpcEntity.Kind.VUURNATIE_MIKA, new Vec3(4.5, -12, 12.5), 180)
            .acteur("visioenbol", E2H1LuchtFeature.KAASBOL, new Vec3(4.5, -14, 8.5), 180)
            .animatie("bal", 0, "open")
            .zwart(0, 20)
            .cameraKnip(0, new Vec3(-4.5, 6.4, 4.6), new Vec3(-4.5, 6, 8.5))           // waterstam
            .deeltjes(24, ParticleTypes.SPLASH, new Vec3(-4.5, 6, 8.5), 60, 0.7)
            .deeltjes(26, ParticleTypes.BUBBLE_POP, new Vec3(-4.5, 6.4, 8.5), 30, 0.6)
            .geluid(24, () -> SoundEvents.GENERIC_SPLASH, 0.8f, 1.2f)
            .zeg(30, "", "water", 40)
            .animatie("katara", 30, "waterzweep")
            .cameraKnip(76, new Vec3(-1.5, 6.4, 4.6), new Vec3(-1.5, 6, 8.5))          // aardestam
            .deeltjes(80, new BlockParticleOption(ParticleTypes.BLOCK,
                    Blocks.STONE.defaultBlockState()), new Vec3(-1.5, 5.4, 8.5), 60, 0.8)
            .geluid(80, () -> SoundEvents.STONE_BREAK, 1f, 0.6f)
            .schud(80, 0.5f, 8)
            .zeg(86, "", "aarde", 40)
            .animatie("toph", 86, "stamp")
            .cameraKnip(132, new Vec3(1.5, 6.9, 4.0), new Vec3(1.5, 6.9, 8.5))        // vuurstam
            .deeltjes(136, ParticleTypes.FLAME, new Vec3(1.5, 6.6, 8.5), 60, 0.7)
            .geluid(136, () -> SoundEvents.FIRECHARGE_USE, 0.9f, 0.9f)
            .zeg(142, "", "vuur", 40)
            .animatie("mikai", 142, "vuurstoot")
            .cameraKnip(188, new Vec3(4.5, 6.4, 4.6), new Vec3(4.5, 6, 8.5))          // lucht
            .deeltjes(192, ParticleTypes.CLOUD, new Vec3(4.5, 6, 8.5), 50, 0.8)
            .geluid(192, () -> SoundEvents.ENDER_DRAGON_FLAP, 0.7f, 1.6f)
            .zeg(198, "", "lucht", 40)
            .animatie("aang_visioen", 198, "zweef")
            .cameraKnip(244, new Vec3(0, 5.2, -1.5), new Vec3(0, 6, 8.5))
            .camera(330, new Vec3(0, 6.4, 0.5), new Vec3(0, 6, 8.5))
            .deeltjes(250, ParticleTypes.HEART, new Vec3(0, 6.8, 8.5), 16, 3)
            .zeg(254, "", "vroeger", 90)
            .loop("mikai", 350, 400, new Vec3(0.5, 4.6, 6.5))
            .loop("katara", 350, 400, new Vec3(-7.5, 5.0, 10.5))
            .loop("toph", 350, 400, new Vec3(-5.0, 5.0, 11.5))
            .loop("aang_visioen", 350, 400, new Vec3(7.5, 5.0, 10.5))
            .loop("soldaat1", 350, 380, new Vec3(-1.5, 4.6, 9.5))
            .loop("soldaat2", 350, 380, new Vec3(2.5, 4.6, 9.5))
            .deeltjes(372, ParticleTypes.FLAME, new Vec3(0.5, 6.0, 6.5), 120, 1.6)     // Mikai's vuur
            .deeltjes(380, ParticleTypes.LARGE_SMOKE, new Vec3(0.5, 7.5, 7.5), 40, 2.0)
            .geluid(372, () -> SoundEvents.BLAZE_SHOOT, 1.0f, 0.6f)
            .schud(372, 0.6f, 14)
            .zeg(366, "", "trek", 90)
            .cameraKnip(462, new Vec3(5.5, 6.5, 6.0), new Vec3(4.0, 6.2, 9.0))
            .loop("aang_visioen", 462, 500, new Vec3(3.5, 5.4, 8.5))
            .deeltjes(470, ParticleTypes.SPLASH, new Vec3(3.5, 6.4, 8.5), 30, 0.6)     // water
            .deeltjes(480, ParticleTypes.FLAME, new Vec3(3.5, 6.4, 8.5), 20, 0.6)      // vuur
            .deeltjes(490, ParticleTypes.CLOUD, new Vec3(3.5, 6.4, 8.5), 20, 0.6)      // lucht
            .deeltjes(500, ParticleTypes.END_ROD, new Vec3(3.5, 6.4, 8.5), 40, 0.8)
            .zeg(470, "", "guhvatar", 100)
            .loop("visioenbol", 570, 590, new Vec3(3.5, 5.0, 8.5))
            .loop("aang_visioen", 570, 590, new Vec3(3.5, 5.0, 8.5))
            .deeltjes(586, ParticleTypes.SNOWFLAKE, new Vec3(3.5, 6.0, 8.5), 40, 0.9)
            .geluid(586, () -> SoundEvents.AMETHYST_BLOCK_RESONATE, 1f, 0.6f)
            .zeg(592, "", "slaap", 100)
            .cameraKnip(696, new Vec3(0.5, 3.8, 3.0), new Vec3(0.5, 7.4, 6.5))
            .deeltjes(700, ParticleTypes.FLAME, new Vec3(0.5, 7.0, 6.5), 80, 1.2)
            .animatie("mikai", 704, "brul")
            .zeg(706, "", "mikai", 90)
            .cameraKnipVolgt(806, new Vec3(-1.9, 1.75, -1.3), "speler")
            .deeltjes(810, ParticleTypes.END_ROD, new Vec3(-3.5, 1.4, -2.5), 30, 0.6)
            .zeg(814, "", "jij", 80)
            .cameraKnip(902, new Vec3(-5.5, 2.6, -6.0), new Vec3(1.0, 1.2, 0.0))
            .kijk("aang", 902, new Vec3(-3.5, 1.0, -2.5))
            .zeg(906, "aang", "jipjip", 80)
            .animatie("aang", 906, "praat")
            .geluid(990, E2AppaFeature.JIP_JIP, 1f, 1f)
            .animatie("appa", 990, "spring")
            .zwart(1000, 1020)
            .registreer();

    /** Aankomst bij de tempel. */
    public static final Cutscene AANKOMST = maak("aankomst").duur(330).verbergEcht(30)
            .speler(new Vec3(0.5, 0, 0.5), 180f)
            .npc("aang", GuhNpcEntity.Kind.AANG_GUH, new Vec3(0.5, 8, -26.5), 0f)
            .zwart(0, 16)
            .camera(0, new Vec3(0.5, 30, 50), new Vec3(0.5, 14, -60))
            .camera(190, new Vec3(3.5, 5, 7), new Vec3(0.5, 8.5, -24))           // naar de Avatar
            .zeg(40, "", "tempel", 100)
            .cameraKnipVolgt(196, new Vec3(2.5, 9.6, -23), "aang")
            .zeg(206, "aang", "thuis", 110)
            .animatie("aang", 206, "praat")
            .zwart(316, 330)
            .registreer();

    // --- Beelden-hal ---
    private static final Vec3 ROKU  = new Vec3(10.5, 0, 5.5);
    /**
     * Roku and Kyoshi stand on the same x, 9 apart along z, both at facing 90. The glow particles
     * at 128 and 234 are derived from these constants with add, so they follow a move. The camera
     * spots are literals, though: the follow cuts at 126 and 232 use z 7.8 and -6, and the
     * two-shot at 318 aims at (10.5, 1.6, 1), where z 1 is the midpoint of 5.5 and -3.5. Those
     * need updating by hand if either statue moves.
     */
    private static final Vec3 KYOSHI = new Vec3(10.5, 0, -3.5);

    /** De beelden-hal — Roku en Kyoshi spreken je toe. */
    public static final Cutscene HAL = maak("hal").duur(595).verbergEcht(16)
            .speler(new Vec3(6.5, 0, 1), -90f)
            .npc("roku", GuhNpcEntity.Kind.ROKU_GUH, ROKU, 90f)
            .npc("kyoshi", GuhNpcEntity.Kind.KYOSHI_GUH, KYOSHI, 90f)
            .camera(0, new Vec3(-14, 5, 14), new Vec3(-14, 3, -14))
            .camera(120, new Vec3(14, 5, 14), new Vec3(14, 3, -14))
            .zeg(16, "", "beelden", 100)
            .cameraKnipVolgt(126, new Vec3(7.2, 2, 7.8), "roku")
            .deeltjes(128, ParticleTypes.END_ROD, ROKU.add(0, 1.2, 0), 24, 0.4)
            .geluid(128, () -> SoundEvents.AMETHYST_BLOCK_RESONATE, 1f, 0.8f)
            .zeg(136, "roku", "roku1", 90)
            .animatie("roku", 136, "praat")
            .cameraKnipVolgt(232, new Vec3(7.2, 2, -6), "kyoshi")
            .deeltjes(234, ParticleTypes.END_ROD, KYOSHI.add(0, 1.4, 0), 24, 0.4)
            .zeg(242, "kyoshi", "kyoshi1", 70)
            .animatie("kyoshi", 242, "waaier")
            .cameraKnip(318, new Vec3(4.5, 3.2, 1), new Vec3(10.5, 1.6, 1))
            .zeg(324, "roku", "roku2", 90)
            .animatie("roku", 324, "raad")
            .zeg(420, "kyoshi", "kyoshi2", 70)
            .animatie("kyoshi", 420, "praat")
            // Terug naar het voetstuk.
            .cameraKnip(498, new Vec3(-3.5, 4.5, -3.5), new Vec3(0.5, 0.6, 0.5))
            .camera(595, new Vec3(-2.2, 2.6, -2.2), new Vec3(0.5, 0.8, 0.5))
            .deeltjes(504, ParticleTypes.END_ROD, new Vec3(0.5, 1.5, 0.5), 30, 0.4)
            .geluid(504, () -> SoundEvents.AMETHYST_BLOCK_CHIME, 1f, 0.6f)
            .zeg(505, "", "voetstuk", 80)
            .registreer();

    // --- Momo ---
    /** Momo, gevangen en dan bij de speler. */
    public static final Cutscene MOMO = maak("momo").duur(290).verbergEcht(6)
            .speler(new Vec3(0.5, 0, 2.5), 180f)
            .acteur("momo", E2AppaFeature.MOMO_GUH, new Vec3(0.5, 0.3, 0.5), 0f)
            .camera(0, new Vec3(-2.4, 1.7, 3.6), new Vec3(0.5, 0.8, 0.8))
            .zeg(12, "", "gevangen", 70)
            .geluid(90, E2AppaFeature.MOMO, 1f, 1.1f)
            .zeg(92, "momo", "kwiek", 40)
            .animatie("momo", 92, "blij")
            .loop("momo", 136, 160, new Vec3(0.85, 1.55, 2.5))
            .cameraKnipVolgt(136, new Vec3(-1.5, 2, 4.6), "speler")
            .zeg(142, "", "terug", 70)
            .deeltjes(214, ParticleTypes.HEART, new Vec3(0.6, 2.2, 2.5), 8, 0.4)
            .zeg(216, "", "naam", 70)
            .registreer();

    // --- Zuka's komst ---
    /** Zuka verschijnt met de vuurnatie op de steiger. */
    public static final Cutscene ZUKA_STEIGER = maak("zuka_steiger").duur(590).verbergEcht(10)
            .speler(new Vec3(0.5, 0, 0.5), -90f)
            .npc("zuka", GuhNpcEntity.Kind.ZUKA_BALLING, new Vec3(14.5, 2, 0.5), 90f)
            .npc("mika1", GuhNpcEntity.Kind.VUURNATIE_MIKA, new Vec3(17.5, 2, -1.5), 90f)
            .npc("mika2", GuhNpcEntity.Kind.VUURNATIE_MIKA, new Vec3(17.5, 2, 2.5), 90f)
            .zwart(0, 28)
            .camera(0, new Vec3(4, 4.2, -11), new Vec3(11, 2.2, 0.5))
            .camera(150, new Vec3(2.5, 3, -8), new Vec3(9, 1.8, 0.5))
            .schud(18, 1.3f, 16)
            .geluid(18, () -> SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR, 1f, 0.5f)
            .geluid(20, () -> SoundEvents.GENERIC_EXPLODE.value(), 0.6f, 1.2f)
            .deeltjes(20, ParticleTypes.EXPLOSION, new Vec3(11.5, 1.2, 0.5), 5, 1.2)
            .deeltjes(22, new BlockParticleOption(ParticleTypes.BLOCK,
                    Blocks.SPRUCE_PLANKS.defaultBlockState()), new Vec3(11, 1, 0.5), 80, 1.4)
            .zeg(36, "", "boem", 80)
            .animatie("zuka", 120, "spring")
            .loop("zuka", 120, 146, new Vec3(8.5, 0, 0.5))
            .deeltjes(146, ParticleTypes.POOF, new Vec3(8.5, 0.2, 0.5), 14, 0.4)
            .cameraKnipVolgt(156, new Vec3(5, 1.8, -2.4), "zuka")
            .zeg(162, "zuka", "eindelijk", 60)
            .animatie("zuka", 162, "praat")
            .zeg(232, "zuka", "eer", 100)
            .animatie("zuka", 232, "mijn_eer")
            .deeltjes(240, ParticleTypes.FLAME, new Vec3(8.5, 1.4, 0.5), 20, 0.3)
            .cameraKnip(340, new Vec3(2, 5, -10.5), new Vec3(12, 2.4, 0.5))
            .loop("mika1", 346, 372, new Vec3(10.5, 0, -2.5))
            .loop("mika2", 352, 378, new Vec3(10.5, 0, 3.5))
            .animatie("mika1", 346, "spring")
            .animatie("mika2", 352, "spring")
            .zeg(350, "", "wie", 100)
            .cameraKnipVolgt(452, new Vec3(4.6, 1.9, 2.2), "zuka")                 // weer naar Zuka
            .zeg(458, "zuka", "pak", 70)
            .animatie("zuka", 458, "vuur")
            .deeltjes(464, ParticleTypes.FLAME, new Vec3(8, 1.2, 0.5), 30, 0.4)
            .geluid(464, () -> SoundEvents.FIRECHARGE_USE, 0.8f, 1.0f)
            .cameraKnipVolgt(526, new Vec3(-2.2, 1.8, 1.8), "speler")
            .zeg(530, "", "rennen", 50)
            .registreer();

    // --- Leren-einde ---
    /** Zuka valt aan, jij blaast het vuur weg en Appa vliegt weg. */
    public static final Cutscene GELEERD = maak("geleerd").duur(460).verbergEcht(8)
            .acteur("appa", E2AppaFeature.APPA_GUH, new Vec3(0.5, 0, 0.5), 90f)
            .npc("aang", GuhNpcEntity.Kind.AANG_GUH, new Vec3(-0.6, 2.6, 0.5), 90f)
            .speler(new Vec3(1.2, 2.4, 0.5), -90f)                                // op Appa's rug
            .npc("zuka", GuhNpcEntity.Kind.ZUKA_BALLING, new Vec3(24.5, 0, 0.5), 90f)
            .zwart(0, 14)
            .camera(0, new Vec3(-6, 3.2, -6), new Vec3(14, 1.6, 0.5))
            .zeg(14, "zuka", "eer", 40)
            .animatie("zuka", 14, "mijn_eer")
            .deeltjes(58, ParticleTypes.FLAME, new Vec3(21, 1.6, 0.5), 20, 0.3)
            .deeltjes(64, ParticleTypes.FLAME, new Vec3(16, 2, 0.5), 20, 0.3)
            .deeltjes(70, ParticleTypes.FLAME, new Vec3(11, 2.4, 0.5), 20, 0.3)
            .deeltjes(76, ParticleTypes.FLAME, new Vec3(6, 2.8, 0.5), 20, 0.3)
            .geluid(58, () -> SoundEvents.BLAZE_SHOOT, 0.9f, 1.0f)
            .animatie("speler", 80, "zwaai")
            .deeltjes(82, ParticleTypes.CLOUD, new Vec3(3, 3.4, 0.5), 50, 0.8)
            .deeltjes(84, ParticleTypes.GUST, new Vec3(3, 3.4, 0.5), 3, 0.4)
            .geluid(82, () -> SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 1f, 1f)
            .deeltjes(88, ParticleTypes.FLAME, new Vec3(4, 6, 4), 20, 0.4)
            .deeltjes(94, ParticleTypes.FLAME, new Vec3(5, 9, 8), 20, 0.4)
            .zeg(96, "", "blaas", 70)
            // Appa vliegt weg met Aang en de speler.
            .loop("appa", 170, 330, new Vec3(-20.5, 10, 0.5))
            .loop("aang", 170, 330, new Vec3(-21.6, 12.6, 0.5))
            .loop("speler", 170, 330, new Vec3(-19.8, 12.4, 0.5))
            .geluid(170, E2AppaFeature.JIP_JIP, 1f, 1f)
            .geluid(180, () -> SoundEvents.ENDER_DRAGON_FLAP, 0.8f, 0.8f)
            .cameraKnipVolgt(170, new Vec3(-3.5, 4.5, -6.5), "aang")
            .cameraVolgt(330, new Vec3(-24, 14.5, -7.5), "aang")
            .zeg(176, "aang", "zag_je", 80)
            .animatie("aang", 176, "lach")
            .zeg(262, "aang", "geleerd", 80)
            .zeg(344, "appa", "brom", 30)
            .geluid(344, E2AppaFeature.BRUL, 1f, 1f)
            .zeg(378, "aang", "volgende", 70)
            .zwart(446, 460)
            .registreer();

    // --- Sjokkel ---
    /** Sjokkel kruipt voorbij. */
    public static final Cutscene KNIPOOG_SJOKKEL = maak("knipoog_sjokkel").duur(180).verbergEcht(4)
            .acteur("sjokkel", LanddiertjesFeature.SHUCKLE, new Vec3(2.5, 0, 4.5), 200f)
            .camera(0, new Vec3(9.5, 1.6, -3.5), new Vec3(1.5, 0.4, 2.5))
            .camera(180, new Vec3(8.5, 1.4, -4.5), new Vec3(-1, 0.4, -2))
            .loop("sjokkel", 10, 175, new Vec3(-1.5, 0, -3.5))
            .zeg(30, "", "sjokkel", 100)
            .registreer();

    /** Alle scènes van dit hoofdstuk. */
    public static final List<Cutscene> ALLE = List.of(
            KAASBOL, INTRO, AANKOMST, HAL, MOMO, ZUKA_STEIGER, GELEERD, KNIPOOG_SJOKKEL);

    /** Laadt de klasse, zodat de scènes zich registreren. */
    static void laad() {}
}
