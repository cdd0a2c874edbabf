/*
 * Builds and registers five side cutscenes of Einde 2 once, when the class is first initialised.
 * Each scene is put together on a Cutscene builder: an id made from VOOR, a length, a place name,
 * the player's spot and actors, then camera keys, lines, animations, sounds and particle bursts at
 * given times. registreer turns the builder into the Cutscene that is kept in a static final
 * field. Four scenes keep their builder in a local so that for loops can add repeating particle
 * bursts before registreer, while HELDEN is built in one chain.
 */
package nl.qualero.guhs.feature.einde2.spzij;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.einde2.spaudio.SpAudio;
import nl.qualero.guhs.feature.einde2.sponsguh.E2SponsguhFeature;
import nl.qualero.guhs.feature.verhaal.Cutscene;

/**
 * Zij-cutscenes van Einde 2.
 */
public final class SpZijScenes {

    /**
     * Prefix of every scene id in this class; for example VOOR + "sandy" gives
     * "einde2_sp_zij_sandy", so changing it renames all five ids at once.
     */
    public static final String VOOR = "einde2_sp_zij_";

    /** Sandy in haar boomkoepel */
    public static final Cutscene SANDY;

    /** Sandy's raket */
    public static final Cutscene RAKET;

    /** Terug naar de Guhlander */
    public static final Cutscene GUHLANDER;

    /** De hakker */
    public static final Cutscene HAKKER;

    /** Samen helden */
    public static final Cutscene HELDEN;

    static {
        // In each of the five scenes the last camera key falls on the same value as duur (here
        // 420), so changing a scene's length means moving its closing camera key along with it.
        Cutscene.Builder sandy = Cutscene.maak(VOOR + "sandy")
                .duur(420).bij("sandy_boomkoepel").verbergEcht(4.0)
                .speler(new Vec3(0.5, 0, 4.5), 180)
                .acteur("sandy", E2SponsguhFeature.SANDY_GUH, new Vec3(0.5, 0, 0.5), 0)
                .camera(0, new Vec3(4.8, 2.0, 5.6), new Vec3(0.5, 1.3, 2.5))
                .camera(120, new Vec3(4.2, 1.9, 4.4), new Vec3(0.5, 1.3, 2.5))
                .cameraKnip(130, new Vec3(1.6, 1.8, 6.8), new Vec3(0.5, 1.2, 0.5))
                .camera(200, new Vec3(1.3, 1.7, 6.2), new Vec3(0.5, 1.2, 0.5))
                .cameraKnip(205, new Vec3(0.5, 1.8, 7.4), new Vec3(0.5, 1.7, 4.5))
                .camera(270, new Vec3(0.6, 1.8, 7.0), new Vec3(0.5, 1.7, 4.5))
                .cameraKnip(275, new Vec3(1.6, 1.8, 6.8), new Vec3(0.5, 1.2, 0.5))
                .cameraKnip(340, new Vec3(4.8, 2.3, 5.2), new Vec3(0.5, 1.3, 2.5))
                .camera(420, new Vec3(4.6, 2.2, 4.6), new Vec3(0.5, 1.3, 2.5))
                .zeg(20,  "sandy", "hallo", 60)
                .zeg(85,  "sandy", "lucht", 60)
                .zeg(150, "sandy", "helm", 50)
                .zeg(215, "sandy", "grap", 55)
                .zeg(280, "sandy", "roze", 55)
                .zeg(345, "sandy", "karate", 60)
                .animatie("sandy", 20, "juich").animatie("sandy", 85, "praat")
                .animatie("sandy", 150, "praat").animatie("sandy", 215, "lach")
                .animatie("sandy", 280, "praat").animatie("sandy", 345, "karate")
                // bellen
                .geluid(170, E2SponsguhFeature.BELLEN, 1f, 1.2f)
                .geluid(215, E2SponsguhFeature.BELLEN, 0.6f, 1.6f);
        // One bubble burst every 15 from 170 to 260, seven in all (170, 185, 200, 215, 230, 245,
        // 260), covering the span from the first BELLEN sound at 170 past the second at 215.
        for (int t = 170; t <= 260; t += 15) {
            // Every burst uses the same spot, at the player's x 0.5 and z 4.5 but 1.9 up.
            sandy.deeltjes(t, ParticleTypes.BUBBLE_POP, new Vec3(0.5, 1.9, 4.5), 8, 0.35);
        }
        // The builder is registered only after the loop has added its bursts; the blank final
        // field must be assigned exactly once in this static block.
        SANDY = sandy.registreer();

        // The 'neus' actor is an item display whose tag is merged with SpZijEigen.dingData for a
        // firework rocket at 1.6, starting at y 6.4, the height its second loop later brings it
        // back to; Sandy's loop from 150 to 158 likewise returns her to her starting spot (3.5, 0,
        // 1.5) just before her line at 160.
        Cutscene.Builder raket = Cutscene.maak(VOOR + "sandy_raket")
                .duur(520).bij("sandy_boomkoepel").verbergEcht(7.0)
                .speler(new Vec3(2.0, 0, 4.0), 160)
                .acteur("sandy", E2SponsguhFeature.SANDY_GUH, new Vec3(3.5, 0, 1.5), 90)
                .acteur("neus", () -> EntityType.ITEM_DISPLAY, new Vec3(0.5, 6.4, 0.5), 0,
                        t -> t.merge(SpZijEigen.dingData("minecraft:firework_rocket", 1.6f)))
                .camera(0, new Vec3(6.5, 2.6, 7.5), new Vec3(1.5, 2.4, 1.0))
                .camera(150, new Vec3(6.0, 2.4, 6.8), new Vec3(1.5, 2.4, 1.0))
                .cameraKnip(160, new Vec3(4.5, 1.9, 4.6), new Vec3(2.6, 1.3, 2.0))
                .camera(220, new Vec3(4.3, 1.9, 4.3), new Vec3(2.6, 1.3, 2.0))
                .cameraKnip(225, new Vec3(5.5, 1.5, 6.5), new Vec3(0.5, 5.0, 0.5))
                .camera(270, new Vec3(5.5, 1.5, 6.5), new Vec3(0.5, 10.5, 0.5))
                .camera(300, new Vec3(5.5, 1.6, 6.5), new Vec3(0.5, 6.0, 0.5))
                .cameraKnip(310, new Vec3(4.5, 1.9, 4.6), new Vec3(2.6, 1.3, 2.0))
                .camera(440, new Vec3(4.3, 1.9, 4.2), new Vec3(2.6, 1.3, 2.0))
                .cameraKnip(445, new Vec3(6.5, 2.4, 7.0), new Vec3(1.5, 2.2, 1.5))
                .camera(520, new Vec3(6.2, 2.4, 6.6), new Vec3(1.5, 2.2, 1.5))
                .zeg(20,  "sandy", "onderdelen", 60)
                .zeg(160, "sandy", "aftellen", 55)
                .zeg(320, "sandy", "sprongetje", 55)
                .zeg(385, "sandy", "roze", 55)
                .zeg(450, "sandy", "helm", 60)
                .animatie("sandy", 20, "juich")
                .loop("sandy", 80, 105, new Vec3(2.0, 0, 0.6))
                .kijk("sandy", 106, new Vec3(0.5, 2.0, 0.5))
                .loop("sandy", 150, 158, new Vec3(3.5, 0, 1.5))
                .kijk("sandy", 159, new Vec3(0.5, 4.0, 0.5))
                .animatie("sandy", 160, "praat").animatie("sandy", 300, "schrik")
                .kijk("sandy", 315, new Vec3(2.0, 1.5, 4.0)).animatie("sandy", 320, "lach")
                .animatie("sandy", 385, "praat").animatie("sandy", 450, "juich")
                // de neus van de raket stijgt op en valt terug
                .loop("neus", 232, 268, new Vec3(0.5, 11.6, 0.5))
                .loop("neus", 272, 298, new Vec3(0.5, 6.4, 0.5))
                .geluid(110, () -> SoundEvents.ANVIL_USE, 0.6f, 1.4f)
                .geluid(130, () -> SoundEvents.ANVIL_USE, 0.6f, 1.7f)
                .geluid(230, () -> SoundEvents.FIREWORK_ROCKET_LAUNCH, 1f, 0.6f)
                .geluid(240, () -> SoundEvents.FIREWORK_ROCKET_BLAST, 0.8f, 0.7f)
                .geluid(298, () -> SoundEvents.SLIME_JUMP, 1f, 0.6f)
                .schud(228, 1.4f, 45);
        // Four crit bursts at 110, 120, 130 and 140, spanning the two ANVIL_USE sounds at 110 and
        // 130.
        for (int t = 110; t <= 140; t += 10) {
            raket.deeltjes(t, ParticleTypes.CRIT, new Vec3(0.9, 1.2, 0.9), 10, 0.4);
        }
        // vuur en rook bij de lancering
        for (int t = 228; t <= 290; t += 6) {
            // Eleven iterations (228, 234, ..., 288), each adding a flame and a smoke burst, so 22
            // calls; they start with the schud at 228 and stop before the neus lands back at 298.
            raket.deeltjes(t, ParticleTypes.FLAME, new Vec3(0.5, 0.3, 0.5), 10, 0.5);
            // Smoke sits 0.3 higher than the flame and uses fewer particles (3 against 10) with a
            // wider spread (0.8 against 0.5).
            raket.deeltjes(t, ParticleTypes.CAMPFIRE_COSY_SMOKE, new Vec3(0.5, 0.6, 0.5), 3, 0.8);
        }
        // A single puff at 300 at y 6.5, just above the neus's rest height of 6.4, right after its
        // return loop ends at 298 together with the slime sound.
        raket.deeltjes(300, ParticleTypes.POOF, new Vec3(0.5, 6.5, 0.5), 16, 0.5);
        RAKET = raket.registreer();

        // Camera keys from 0 to 145 tilt the view up from y 6 to y 30 toward the kapitein, who
        // stands at y 31, before the cut at 150 to a shot at his level.
        Cutscene.Builder guhlander = Cutscene.maak(VOOR + "guhlander")
                .duur(470).bij("vliegende_guhlander").verbergEcht(36.0)
                .speler(new Vec3(0.5, 0, 1.5), 160)
                .acteur("kapitein", E2SponsguhFeature.SPOOKKAPITEIN, new Vec3(-5.5, 31.0, -0.5), 20)
                .camera(0, new Vec3(6.5, 2.0, 8.5), new Vec3(0.5, 6.0, -2.0))
                .camera(100, new Vec3(6.5, 1.6, 8.5), new Vec3(-3.0, 24.0, -1.0)) // de mist in
                .camera(145, new Vec3(6.4, 1.6, 8.4), new Vec3(-3.0, 30.0, -1.0))
                .cameraKnip(150, new Vec3(-5.5, 33.5, 6.5), new Vec3(-5.5, 32.4, -0.5))
                .camera(295, new Vec3(-5.3, 33.3, 5.8), new Vec3(-5.5, 32.4, -0.5))
                .cameraKnip(300, new Vec3(2.5, 1.8, 5.0), new Vec3(0.5, 1.4, 1.5))
                .camera(375, new Vec3(2.3, 1.8, 4.6), new Vec3(0.5, 1.4, 1.5))
                .cameraKnip(380, new Vec3(6.5, 2.0, 8.5), new Vec3(-1.0, 16.0, -0.5))
                .camera(470, new Vec3(6.2, 2.4, 8.2), new Vec3(-1.0, 24.0, -0.5))
                .zeg(30,  "verteller", "mist", 60)
                .zeg(160, "kapitein", "boe", 60)
                .zeg(230, "kapitein", "levend", 60)
                .zeg(310, "kapitein", "boord", 60)
                .zeg(390, "verteller", "kolom", 60)
                .animatie("kapitein", 150, "spook").animatie("kapitein", 230, "praat")
                .animatie("kapitein", 310, "lach")
                .geluid(5, SpAudio.geluid("stinger.verteller"), 1f, 1f)
                .geluid(20, () -> SoundEvents.BELL_BLOCK, 0.8f, 0.5f)
                .geluid(110, () -> SoundEvents.GHAST_AMBIENT, 0.5f, 0.5f)
                .geluid(155, () -> SoundEvents.GHAST_AMBIENT, 0.6f, 0.7f)
                .geluid(390, E2SponsguhFeature.BELLEN, 1f, 0.8f);
        // as in de mist, zielen die langzaam dalen
        for (int t = 0; t <= 140; t += 10) {
            // Fifteen iterations, t from 0 to 140 in steps of 10, ending just before the camera
            // cut at 150; the ash stays near the ground with a wide spread of 4.0.
            guhlander.deeltjes(t, ParticleTypes.ASH, new Vec3(0.5, 3.0, 0.5), 20, 4.0);
            // The soul height drops by one per step: 30.0 - t / 10.0 gives 30.0 at t 0, 25.0 at t
            // 50 and 16.0 at t 140.
            guhlander.deeltjes(t, ParticleTypes.SOUL, new Vec3(-3.0, 30.0 - t / 10.0, -1.0), 6, 3.0);
        }
        // bellen die opstijgen
        for (int t = 380; t <= 460; t += 10) {
            // Nine bursts from 380 to 460 that rise 2.5 per step: 2.0 + (t - 380) / 4.0 gives 2.0
            // at 380, 4.5 at 390 and 22.0 at 460, while the last camera key moves its target from
            // y 16 up to y 24.
            guhlander.deeltjes(t, ParticleTypes.BUBBLE_POP, new Vec3(0.5, 2.0 + (t - 380) / 4.0, -0.5), 8, 0.4);
        }
        GUHLANDER = guhlander.registreer();

        // The 'kaars' item display stands at x 1.0 z 0.5, the same column as the flame bursts
        // added below, and the first camera shot looks at that column at (1.0, 1.2, 0.5).
        Cutscene.Builder hakker = Cutscene.maak(VOOR + "hakker")
                .duur(600).bij("vliegende_guhlander").verbergEcht(4.0)
                .speler(new Vec3(2.5, 0, 0.5), 90)
                .acteur("kapitein", E2SponsguhFeature.SPOOKKAPITEIN, new Vec3(-0.5, 0, 0.5), -90)
                .acteur("kaars", () -> EntityType.ITEM_DISPLAY, new Vec3(1.0, 0.1, 0.5), 0,
                        t -> t.merge(SpZijEigen.dingData("minecraft:candle", 0.8f)))
                .zwart(0, 40)
                .camera(0, new Vec3(1.2, 1.8, 4.0), new Vec3(1.0, 1.2, 0.5))
                .camera(115, new Vec3(1.1, 1.7, 3.6), new Vec3(1.0, 1.2, 0.5))
                .cameraKnip(120, new Vec3(0.9, 1.9, 2.4), new Vec3(-0.5, 1.7, 0.5))
                .camera(260, new Vec3(0.6, 1.9, 2.0), new Vec3(-0.5, 1.8, 0.5))
                .camera(275, new Vec3(0.2, 1.9, 1.6), new Vec3(-0.5, 1.9, 0.5))
                .cameraKnip(330, new Vec3(1.2, 1.8, 4.0), new Vec3(1.0, 1.2, 0.5))
                .camera(470, new Vec3(1.4, 1.9, 4.4), new Vec3(1.0, 1.2, 0.5))
                .cameraKnip(475, new Vec3(4.5, 2.2, 3.0), new Vec3(1.0, 1.3, 0.5))
                .camera(600, new Vec3(4.8, 2.4, 3.4), new Vec3(1.5, 1.2, 0.5))
                .zeg(5,   "verteller", "kaars", 50)
                .zeg(60,  "kapitein", "verhaal", 60)
                .zeg(130, "kapitein", "nacht", 60)
                .zeg(200, "kapitein", "dichter", 60)
                .zeg(270, "kapitein", "boe", 50)
                .zeg(340, "kapitein", "uien", 60)
                .zeg(410, "kapitein", "lantaarns", 60)
                .zeg(485, "kapitein", "vraag", 65)
                .animatie("kapitein", 60, "praat").animatie("kapitein", 130, "praat")
                .animatie("kapitein", 270, "spook").animatie("kapitein", 340, "lach")
                .animatie("kapitein", 410, "praat").animatie("kapitein", 485, "praat")
                .geluid(5, SpAudio.geluid("stinger.verteller"), 1f, 1f)
                .geluid(150, () -> SoundEvents.WOOD_HIT, 0.8f, 0.8f)
                .geluid(165, () -> SoundEvents.WOOD_HIT, 0.9f, 0.8f)
                .geluid(180, () -> SoundEvents.WOOD_HIT, 1f, 0.7f)
                .geluid(215, () -> SoundEvents.WOOD_HIT, 1f, 0.9f)
                .geluid(230, () -> SoundEvents.WOOD_HIT, 1f, 0.9f)
                .geluid(270, () -> SoundEvents.GHAST_AMBIENT, 0.7f, 0.9f)
                .geluid(565, () -> SoundEvents.PHANTOM_FLAP, 1f, 0.7f)
                .schud(270, 1.2f, 20);
        // vlammetje van de kaars
        for (int t = 40; t <= 560; t += 20) {
            // Twenty-seven small flames, one every 20 from 40 to 560, at y 0.75 above the candle
            // placed at y 0.1; they begin at 40, the second value passed to zwart, and stop before
            // 565.
            hakker.deeltjes(t, ParticleTypes.SMALL_FLAME, new Vec3(1.0, 0.75, 0.5), 2, 0.02);
        }
        // At 565, together with the PHANTOM_FLAP sound, a cloud of 30 particles appears at the
        // player's x 2.5 z 0.5.
        hakker.deeltjes(565, ParticleTypes.CLOUD, new Vec3(2.5, 0.8, 0.5), 30, 0.6);
        HAKKER = hakker.registreer();

        // With no repeating particles in this scene, the builder is chained straight into
        // registreer instead of being kept in a local; both actors face 90 and take turns
        // speaking.
        HELDEN = Cutscene.maak(VOOR + "helden")
                .duur(470).bij("zeemeerman").verbergEcht(5.0)
                .speler(new Vec3(-3.0, 0, 1.5), -90)
                .acteur("zeemeerman", E2SponsguhFeature.ZEEMEERMAN_GUH, new Vec3(0.5, 0, 0.5), 90)
                .acteur("mosselguh", E2SponsguhFeature.MOSSELGUH, new Vec3(0.5, 0, 2.5), 90)
                .camera(0, new Vec3(-1.0, 2.2, 5.6), new Vec3(-0.6, 1.1, 1.5))
                .camera(135, new Vec3(-1.1, 2.1, 5.2), new Vec3(-0.6, 1.1, 1.5))
                .cameraKnip(140, new Vec3(-2.4, 1.9, 3.4), new Vec3(0.5, 1.1, 1.0))
                .camera(270, new Vec3(-2.2, 1.9, 3.1), new Vec3(0.5, 1.1, 1.2))
                .cameraKnip(275, new Vec3(-1.6, 1.7, 0.2), new Vec3(0.5, 1.0, 1.6))
                .camera(395, new Vec3(-1.5, 1.7, 0.5), new Vec3(0.5, 1.0, 1.6))
                .cameraKnip(400, new Vec3(-1.0, 2.2, 5.6), new Vec3(-0.6, 1.1, 1.5))
                .camera(470, new Vec3(-1.2, 2.3, 6.0), new Vec3(-0.6, 1.1, 1.5))
                .zeg(20,  "zeemeerman", "ta_daa", 55)
                .zeg(80,  "mosselguh", "en", 50)
                .zeg(150, "zeemeerman", "bezoek", 60)
                .zeg(215, "mosselguh", "riem", 60)
                .zeg(285, "zeemeerman", "kwijt", 60)
                .zeg(345, "mosselguh", "onzichtbaar", 50)
                .zeg(405, "zeemeerman", "ga", 55)
                .animatie("zeemeerman", 15, "held").animatie("mosselguh", 75, "held")
                .animatie("zeemeerman", 150, "praat").animatie("mosselguh", 215, "praat")
                .animatie("zeemeerman", 285, "schrik").animatie("mosselguh", 345, "praat")
                .animatie("zeemeerman", 405, "held")
                .geluid(15, () -> SoundEvents.NOTE_BLOCK_PLING.value(), 0.8f, 1.2f)
                .geluid(80, () -> SoundEvents.NOTE_BLOCK_PLING.value(), 0.8f, 1.5f)
                .geluid(405, () -> SoundEvents.NOTE_BLOCK_PLING.value(), 1f, 1.8f)
                .registreer();
    }

    /**
     * Private, so the class only holds the static scenes and cannot be instantiated from outside;
     * register exists only to force class initialisation, which runs the static block.
     */
    private SpZijScenes() {}

    /** Laadt de klasse, zodat de scènes geregistreerd worden. */
    static void register() {
    }
}
