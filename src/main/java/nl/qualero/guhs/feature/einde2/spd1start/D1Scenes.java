/*
 * Defines the day-1 cutscenes for the map einde2_sp_d1_start as static constants, each built
 * through the fluent Cutscene builder and finished with registreer(). The helpers maak, v, item,
 * krat, transformatie and floats supply the shared name prefix and map/line binding, the
 * positions, and the NBT that gives display-entity props their look. Java runs the static
 * initializers in textual order: BEL before BRIEF, the static block before ALLE. That keeps every
 * scene assigned when List.of (which rejects null) builds ALLE. The static block adds one crate
 * and one part item per GrillSpel.Deel value before the rest of the uitleg scene.
 */
package nl.qualero.guhs.feature.einde2.spd1start;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.einde2.appa.E2AppaFeature;
import nl.qualero.guhs.feature.einde2.spaudio.SpAudio;
import nl.qualero.guhs.feature.einde2.sponsguh.E2SponsguhFeature;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Verteller;

/**
 * De cutscenes van dag 1 op de kaart {@code einde2_sp_d1_start}, binnen de lijn
 * {@code sponsguh_recept}.
 */
public final class D1Scenes {
    /**
     * Holds only static members, so no instances are needed; the private constructor prevents
     * them.
     */
    private D1Scenes() {}

    /**
     * Story line shared by every scene from maak and by the Verteller registration in registreer,
     * so both refer to the same line.
     */
    private static final String LIJN = "sponsguh_recept";

    /**
     * Prefixes the scene name with the map name, so "brief" becomes "einde2_sp_d1_start_brief",
     * and binds the builder to LIJN and this map before any scene-specific step.
     */
    private static Cutscene.Builder maak(String naam) {
        return Cutscene.maak("einde2_sp_d1_start_" + naam)
                .bij(LIJN)
                .kaart("einde2_sp_d1_start");
    }

    /**
     * Short alias that keeps the long builder chains readable; every position and camera target
     * below goes through it.
     */
    private static Vec3 v(double x, double y, double z) {
        return new Vec3(x, y, z);
    }

    /** Een rekwisiet: item-display met vaste schaal. */
    private static java.util.function.Consumer<CompoundTag> item(String id, float schaal, String billboard) {
        // Returns a consumer that fills an entity tag in place for an item display: a one-item
        // stack of the given id, "fixed" display mode, the given billboard mode, and a uniform
        // scale with no offset.
        return tag -> {
            CompoundTag item = new CompoundTag();
            item.putString("id", id);
            item.putInt("count", 1);
            tag.put("item", item);
            tag.putString("item_display", "fixed");
            tag.putString("billboard", billboard);
            // A shift of 0 leaves the item at the actor position, so only its size changes.
            tag.put("transformation", transformatie(schaal, 0f));
        };
    }

    /** Een gesloten ton als krat-rekwisiet (block-display). */
    private static java.util.function.Consumer<CompoundTag> krat() {
        // Returns a consumer for a block display showing a closed barrel standing upright, used as
        // the crate under each grill part.
        return tag -> {
            CompoundTag state = new CompoundTag();
            state.putString("Name", "minecraft:barrel");
            CompoundTag props = new CompoundTag();
            props.putString("facing", "up");
            props.putString("open", "false");
            state.put("Properties", props);
            tag.put("block_state", state);
            // Scale 0.6 with a shift of -0.3 centres the barrel: a one-block model shrinks to
            // 0..0.6, then moves to -0.3..0.3 on x and z, while y stays 0 so it rests on the
            // floor.
            tag.put("transformation", transformatie(0.6f, -0.3f));
        };
    }

    /**
     * Builds the display transformation compound. The shift applies only to x and z, and scale is
     * uniform over all three axes.
     */
    private static CompoundTag transformatie(float schaal, float verschuif) {
        CompoundTag t = new CompoundTag();
        t.put("translation", floats(verschuif, 0f, verschuif));
        // (0, 0, 0, 1) is the identity quaternion, so neither rotation turns the model.
        t.put("left_rotation", floats(0f, 0f, 0f, 1f));
        t.put("scale", floats(schaal, schaal, schaal));
        t.put("right_rotation", floats(0f, 0f, 0f, 1f));
        return t;
    }

    /**
     * Wraps each float in a FloatTag in argument order. Callers pass x, y, z for vectors and x, y,
     * z, w for quaternions.
     */
    private static ListTag floats(float... values) {
        ListTag list = new ListTag();
        for (float f : values) list.add(FloatTag.valueOf(f));
        return list;
    }

    /** Scène 1 — de brief: de bel knapt en het papier zakt naar beneden. */
    private static final Vec3 BEL = v(0.5, 1.5, -1.8);
    /**
     * BEL is declared just above so it is already set when this initializer runs. The letter
     * appears 0.05 above the bubble at (0.5, 1.55, -1.8). It then glides from step 32 to 70 down
     * to (0.5, 1.3, -1.0). The bubble itself drops to y -8 between steps 30 and 31, vanishing
     * almost at once. The second camera knip at 300 and the camera point at 414 form the last
     * shot, which ends in black from 400 to 414.
     */
    public static final Cutscene BRIEF = maak("brief")
            .duur(414)
            .verbergEcht(3)
            .cameraOntwijkt()
            .speler(v(0.5, 0, 0.5), 180)
            .acteur("bel", () -> EntityType.ITEM_DISPLAY,
                    BEL, 0, item("guhs:zeepbel", 0.9f, "fixed"))
            .acteur("brief", () -> EntityType.ITEM_DISPLAY,
                    BEL.add(0, 0.05, 0), 0, item("minecraft:paper", 0.45f, "vertical"))
            .zwart(0, 14)
            .camera(0, v(2.2, 2.0, 1.6), BEL)
            .camera(40, v(1.8, 1.8, 0.9), BEL)
            .deeltjes(10, ParticleTypes.END_ROD, BEL, 8, 0.5)
            // De bel knapt en verdwijnt onder de grond.
            .geluid(30, E2SponsguhFeature.BELLEN, 1.0f, 1.3f)
            .geluid(30, () -> SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 1.0f, 1.0f)
            .deeltjes(30, ParticleTypes.BUBBLE_POP, BEL, 40, 0.5)
            .deeltjes(30, ParticleTypes.SPLASH, BEL, 20, 0.4)
            .loop("bel", 30, 31, v(0.5, -8.0, -1.8))
            .loop("brief", 32, 70, v(0.5, 1.3, -1.0))
            .zeg(36, "verteller", "plop", 70)
            .cameraKnip(110, v(1.25, 1.55, -0.2), v(0.5, 1.35, -1.0))
            .zeg(112, "sponsguh", "vacature", 90)
            .zeg(206, "sponsguh", "eisen", 90)
            .geluid(206, E2SponsguhFeature.SPONSGUH_LACH, 0.8f, 1.2f)
            .cameraKnip(300, v(3.5, 4, 4.5), v(0.5, -2.0, -24.0))
            .camera(414, v(3.0, 6.5, 6), v(0.5, -10.0, -30.0))
            .geluid(300, SpAudio.geluid("stinger.verteller"), 1.0f, 1.0f)
            .zeg(304, "verteller", "bikinibodem", 92)
            .zwart(400, 414)
            .registreer();

    /** Scène 2 — aankomst: de Appa, het eiland, de stad, Knabbel. */
    public static final Cutscene AANKOMST = maak("aankomst")
            .duur(560)
            .verbergEcht(8)
            .speler(v(0.5, 0, 0.5), 180)
            .acteur("appa", E2AppaFeature.APPA_GUH, v(4.5, 0, 0.5), 90)
            .zwart(0, 16)
            .camera(0, v(26, 16, 36), v(0.5, -4, -2))
            .camera(150, v(16, 9, 24), v(0.5, -2, -2))
            .zeg(20, "verteller", "eiland", 110)
            .cameraKnip(150, v(14, -44, 30), v(2.0, -92, -2))
            .camera(300, v(6, -62, 20), v(10.0, -92, -8))
            .deeltjes(152, ParticleTypes.END_ROD, v(8, -60, 14), 30, 6.0)
            .zeg(160, "verteller", "stad", 120)
            .cameraKnip(300, v(20, -84, 8), v(33.5, -91.2, -6))
            .camera(440, v(26, -86, 4), v(33.5, -91.2, -6))
            .zeg(310, "verteller", "knabbel", 110)
            .cameraKnip(440, v(-2.5, 2.4, 4.5), v(0.5, 1.0, -3.5))
            .camera(560, v(-1.5, 2.0, 3.0), v(0.5, 1.2, -3.5))
            .deeltjes(444, ParticleTypes.BUBBLE_POP, v(0.5, 1.5, -4.0), 30, 0.8)
            .geluid(444, E2SponsguhFeature.BELLEN, 1.0f, 0.9f)
            .zeg(446, "verteller", "bubbel", 100)
            .zwart(548, 560)
            .registreer();

    /** Scène 3 — welkom: Sponsguh, Gerrit en Patguh; Sponsguh en Patguh lopen mee. */
    public static final Cutscene WELKOM = maak("welkom")
            .duur(544)
            .verbergEcht(5)
            .speler(v(0.5, 0, 0.5), -90)
            .acteur("sponsguh", E2SponsguhFeature.SPONSGUH, v(18.5, 0, 3.5), 90)
            .acteur("gerrit", E2SponsguhFeature.GERRIT, v(21.5, 0, 4), 90)
            .acteur("patguh", E2SponsguhFeature.PATGUH, v(-5.5, 0, 10.5), 160)
            .zwart(0, 10)
            .camera(0, v(-3.5, 2.6, 6.5), v(6.0, 1.0, 1.5))
            .camera(100, v(-2.6, 2.2, 5), v(4.0, 0.9, 1.2))
            .loop("sponsguh", 8, 64, v(2.5, 0, 0.8))
            .animatie("sponsguh", 8, "rennen")
            .loop("gerrit", 10, 300, v(4, 0, 2.2))
            .kijk("sponsguh", 66, v(0.5, 1.2, 0.5))
            .animatie("sponsguh", 66, "juich")
            .geluid(66, E2SponsguhFeature.SPONSGUH_LACH, 1.0f, 1.1f)
            .zeg(20, "sponsguh", "hallo", 80)
            .cameraKnipVolgt(104, v(0.9, 1.3, 2.6), "sponsguh")
            .animatie("sponsguh", 106, "praat")
            .zeg(104, "sponsguh", "ik_ben", 90)
            // Gerrit maakt z'n geluid.
            .cameraKnipVolgt(198, v(7, 0.9, 5.2), "gerrit")
            .geluid(200, E2SponsguhFeature.GERRIT_NJEG, 1.0f, 1.0f)
            .zeg(198, "gerrit", "njeg", 40)
            .zeg(240, "sponsguh", "gerrit", 70)
            .loop("patguh", 230, 300, v(-0.8, 0, 2.6))
            .kijk("patguh", 302, v(0.5, 1.2, 0.5))
            .cameraKnipVolgt(312, v(1.8, 1.9, 5.8), "patguh")
            .animatie("patguh", 314, "juich")
            .zeg(312, "patguh", "patguh", 90)
            .cameraKnip(406, v(-4.5, 3.0, 5.5), v(3.0, 1.0, 1.2))
            .animatie("sponsguh", 408, "spring")
            .zeg(406, "sponsguh", "mee", 90)
            // Weg zijn ze.
            .loop("sponsguh", 500, 540, v(9.5, 0, 3.5))
            .loop("patguh", 504, 544, v(6.5, 0, 3.5))
            .zwart(530, 544)
            .registreer();

    /**
     * Scène 4 — sollicitatie: Meneer Krabguh telt z'n geld, neemt de speler aan,
     * daarna zucht Octo.
     */
    public static final Cutscene SOLLICITATIE = maak("sollicitatie")
            .duur(596)
            .verbergEcht(9)
            .acteur("krabguh", E2SponsguhFeature.MENEER_KRABGUH, v(0.5, 0, 0.5), 180)
            .speler(v(0.5, 0, 2.5), 180)
            .acteur("octo", E2SponsguhFeature.OCTO_MIKA, v(-6.5, 0, 4.5), 0)
            .zwart(0, 10)
            .camera(0, v(-1.6, 1.5, -1), v(0.5, 0.9, 0.5))
            .animatie("krabguh", 0, "tel_geld")
            .geluid(12, () -> net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP, 0.6f, 1.4f)
            .zeg(12, "krabguh", "tellen", 80)
            // Schrik: Krabguh ziet de sollicitant.
            .kijk("krabguh", 96, v(0.5, 1.6, 2.5))
            .animatie("krabguh", 96, "schrik")
            .cameraKnip(96, v(-1.8, 2.0, 2.9), v(0.5, 0.9, 0.6))
            .zeg(98, "krabguh", "sollicitant", 70)
            .cameraKnipVolgt(172, v(1.9, 1.3, 1.6), "krabguh")
            .animatie("krabguh", 174, "praat")
            .zeg(172, "krabguh", "vragen", 100)
            .cameraKnip(276, v(2.5, 2.4, 0), v(0.5, 1.5, 2.5))
            .zeg(276, "verteller", "knik", 50)
            .cameraKnip(330, v(3.2, 2.1, 2.6), v(0.5, 1.0, 1.5))
            .animatie("krabguh", 332, "juich")
            .zeg(330, "krabguh", "aangenomen", 90)
            .deeltjes(350, ParticleTypes.HAPPY_VILLAGER, v(0.5, 2.0, 2.5), 12, 0.3)
            .geluid(350, () -> net.minecraft.sounds.SoundEvents.ITEM_PICKUP, 0.8f, 1.2f)
            .cameraKnip(424, v(-6.5, 2.4, 9.0), v(-6.5, 2.5, 4.5))
            .animatie("octo", 426, "zucht")
            .geluid(430, E2SponsguhFeature.OCTO_KLARINET, 0.7f, 0.6f)
            .zeg(426, "octo", "zucht", 70)
            .cameraKnip(500, v(-1.8, 2.0, 2.9), v(0.5, 0.9, 0.6))
            .animatie("krabguh", 502, "praat")
            .zeg(500, "krabguh", "grill", 80)
            .zwart(584, 596)
            .registreer();

    /** Scène 5 — Sponsguh legt het bakken uit, met de kratten en hun grilldelen. */
    public static final Cutscene BAKKEN_UITLEG;

    /** Scène 6 — het bakken is klaar: Sponsguh juicht, Octo zucht, Patguh springt. */
    public static final Cutscene BAKKEN_KLAAR;

    static {
        // The builder stays in a local variable so the loop can add actors between the opening
        // steps and the rest of the chain. BAKKEN_UITLEG is final and receives its single
        // assignment only after the loop.
        Cutscene.Builder b = maak("bakken_uitleg")
                .duur(428)
                .verbergEcht(4)
                .speler(v(0.5, 0, 0.5), 180)
                .acteur("sponsguh", E2SponsguhFeature.SPONSGUH, v(2.5, 0, 0.5), 90);

        // Per grilldeel een krat, met het deel als item erboven.
        GrillSpel.Deel[] delen = GrillSpel.Deel.values();
        // One crate and one part per enum value, named "krat0", "deel0", "krat1", and so on. The
        // index ties each value's position in values() to the crate at the same index.
        for (int i = 0; i < delen.length; i++) {
            // KRATTEN_REL needs an entry for every index up to delen.length - 1. The relative
            // block corner is shifted by 0.5 on x and z below to reach the block centre.
            Vec3 k = Bakken.KRATTEN_REL.get(i);
            // Crate and part share the same centre; the part item floats 0.95 higher, just above
            // the 0.6-high barrel, with a vertical billboard and half scale.
            b.acteur("krat" + i, () -> EntityType.BLOCK_DISPLAY,
                    k.add(0.5, 0, 0.5), 0, krat())
                    .acteur("deel" + i, () -> EntityType.ITEM_DISPLAY,
                            k.add(0.5, 0.95, 0.5), 0, item(delen[i].item, 0.5f, "vertical"));
        }

        // Continues the same builder with cameras, lines and animations. Unlike most scenes it
        // sets no black fade.
        BAKKEN_UITLEG = b
                .camera(0, v(-2.5, 2.1, 4.2), v(1.5, 0.9, 0.3))
                .animatie("sponsguh", 8, "juich")
                .zeg(8, "sponsguh", "keuken", 70)
                .cameraKnip(82, v(0.5, 2.0, 1.9), v(0.5, 0.9, -0.6))
                .geluid(84, E2SponsguhFeature.GRILL_SIS, 0.8f, 1.0f)
                .deeltjes(84, ParticleTypes.SMOKE, v(0.5, 1.1, -0.5), 10, 0.2)
                .animatie("sponsguh", 84, "bak")
                .zeg(82, "sponsguh", "bonnetje", 90)
                .cameraKnip(176, v(0.5, 2.7, -0.3), v(0.6, 0.4, 2.0))
                .camera(280, v(0.9, 2.8, -0.4), v(0.8, 0.4, 2.0))
                .zeg(176, "sponsguh", "kratten", 100)
                .cameraKnipVolgt(280, v(1.2, 1.2, 2.3), "sponsguh")
                .animatie("sponsguh", 282, "praat")
                .zeg(280, "sponsguh", "fout", 90)
                .animatie("sponsguh", 374, "huil_blij")
                .zeg(374, "sponsguh", "trots", 54)
                .registreer();

        // Built in the same block after BAKKEN_UITLEG, so both final fields are assigned before
        // ALLE is initialized. Patguh jumps three times at 168, 190 and 212 while speaking from
        // 170.
        BAKKEN_KLAAR = maak("bakken_klaar")
                .duur(262)
                .verbergEcht(10)
                .speler(v(0.5, 0, 0.5), -90)
                .acteur("sponsguh", E2SponsguhFeature.SPONSGUH, v(2.5, 0, 0.5), 90)
                .acteur("octo", E2SponsguhFeature.OCTO_MIKA, v(1.5, 0, 7.5), 180)
                .acteur("patguh", E2SponsguhFeature.PATGUH, v(5.5, 0, 24.5), 0)
                .camera(0, v(-1.5, 1.9, 3.2), v(1.6, 0.9, 0.5))
                .animatie("sponsguh", 4, "juich")
                .geluid(4, E2SponsguhFeature.SPONSGUH_LACH, 1.0f, 1.0f)
                .zeg(8, "sponsguh", "natuurtalent", 80)
                .cameraKnip(92, v(0.8, 2.3, 3.6), v(1.5, 2.4, 7.0))
                .animatie("octo", 94, "zucht")
                .zeg(92, "octo", "twee", 70)
                .cameraKnip(166, v(3.0, 2.0, 29), v(5.5, 1.1, 24.5))
                .animatie("patguh", 168, "spring")
                .animatie("patguh", 190, "spring")
                .animatie("patguh", 212, "spring")
                .zeg(170, "patguh", "kwallen", 80)
                .zwart(250, 262)
                .registreer();
    }

    /** De zes scènes van dag 1. */
    public static final List<Cutscene> ALLE = List.of(BRIEF, AANKOMST, WELKOM, SOLLICITATIE, BAKKEN_UITLEG, BAKKEN_KLAAR);

    /** Kijkscènes voor de staphints. */
    public static final Cutscene KIJK_BUBBEL = StapHint.kijkScene("einde2_sp_d1_start_kijk_bubbel", true);
    /**
     * Like KIJK_BUBBEL, built by StapHint rather than maak, under a name with the same map prefix,
     * and left out of ALLE.
     */
    public static final Cutscene KIJK_KNABBEL = StapHint.kijkScene("einde2_sp_d1_start_kijk_knabbel", true);

    /**
     * Calling this static method forces class initialization first, so all scene constants above
     * are built before the Verteller registration.
     */
    static void registreer() {
        // Uses the same map name and LIJN that maak gives every scene, so the registration matches
        // the scenes.
        Verteller.registreer("einde2_sp_d1_start", 4, LIJN);
    }
}
