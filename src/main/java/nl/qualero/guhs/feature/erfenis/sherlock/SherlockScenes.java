/*
 * Builds and registers the Sherlock courtroom cutscenes while the class initialises, so calling
 * the empty laad is enough to make them exist. BEGIN is the opening and BEZWAAR holds the three
 * objection rounds in order. Every scene starts from cast, which seats the player and eight named
 * characters, and then adds timed camera, speech, sound and particle steps before registreer.
 * Morris's claims chain across the scenes: bewering1 in BEGIN, then bewering2 and bewering3 at the
 * end of rounds 1 and 2.
 */
package nl.qualero.guhs.feature.erfenis.sherlock;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.verhaal.Cutscene;

/**
 * De rechtbank-cutscenes van Sherlock: de aanhef en drie bezwaar-rondes.
 */
public final class SherlockScenes {
    private SherlockScenes() {}

    /** Laad deze klasse en alle scènes zijn geregistreerd. */
    static void laad() {}

    // Posities in de rechtszaal.
    static final Vec3 RECHTER   = new Vec3(0.5, 2.0, -8.5);   // op het podium
    /**
     * Front row at z -2.5. Morris and Pim sit on the positive-x side, and the player, Vadson and
     * Sherlock sit on the negative-x side. The judge stands higher and further back.
     */
    static final Vec3 MORRIS    = new Vec3(4.5, 0.0, -2.5);
    static final Vec3 PIM       = new Vec3(6.5, 0.0, -2.5);
    static final Vec3 SPELER    = new Vec3(-4.5, 0.0, -2.5);
    static final Vec3 SHERLOCK  = new Vec3(-6.5, 0.0, -2.5);
    static final Vec3 VADSON    = new Vec3(-2.5, 0.0, -2.5);
    /**
     * Back row at z 2.2. Camera aims add a height offset to these points, such as MORRIS.add(0,
     * 0.8, 0), so they aim above the feet.
     */
    static final Vec3 OEHOE     = new Vec3(-3.5, 0.0, 2.2);   // op de rij erachter
    static final Vec3 GUHRRIT   = new Vec3(3.5, 0.0, 2.2);
    static final Vec3 OMA       = new Vec3(-5.5, 0.0, 2.2);

    /**
     * Shared by every scene, so the seating never differs between them. The keys given to npc,
     * such as "rechter" and "morris", are the names that later zeg and animatie steps refer to.
     * The player is placed separately with speler.
     */
    private static Cutscene.Builder cast(Cutscene.Builder b) {
        // Alle personages van de rechtszaak, elk op hun plek.
        return b.verbergEcht(24).speler(SPELER, 180)
                .npc("rechter",   GuhNpcEntity.Kind.KNABBELHAMER,   RECHTER,  0)
                .npc("morris",    GuhNpcEntity.Kind.MORRIS_MIKA,    MORRIS,   180)
                .npc("pim",       GuhNpcEntity.Kind.PIM_MIKA,       PIM,      180)
                .npc("sherlock",  GuhNpcEntity.Kind.SHERLOCK_GUH,   SHERLOCK, 180)
                .npc("vadson",    GuhNpcEntity.Kind.DOKTER_VADSON,  VADSON,   180)
                .npc("oehoe",     GuhNpcEntity.Kind.OEHOE,          OEHOE,    180)
                .npc("guhrrit",   GuhNpcEntity.Kind.GUHRRIT_VAKANTIE, GUHRRIT, 180)
                .npc("oma",       GuhNpcEntity.Kind.DROOM_OMAGUH,   OMA,      180);
    }

    // ── De aanhef ────────────────────────────────────────────────────────

    /** De rechter opent de zaak en Morris doet zijn eerste bewering. */
    public static final Cutscene BEGIN = cast(Cutscene.maak("sherlock_rechtbank_begin").duur(300))
            .camera(0,   new Vec3(0.5, 4.5, 9.0), new Vec3(0.5, 1.5, -8.0))   // de zaal, van achteren
            .camera(110, new Vec3(0.5, 2.6, 0.5), new Vec3(0.5, 2.0, -8.0))   // in op de rechter
            .geluid(15, () -> SoundEvents.NOTE_BLOCK_BELL.value(), 1.0f, 0.8f)
            .zeg(20,  "rechter", "open", 70)
            .zeg(100, "rechter", "zaak", 70)
            .animatie("rechter", 100, "happy")
            .cameraKnip(170, new Vec3(3.6, 1.6, -5.6), MORRIS.add(0, 0.8, 0))
            .zeg(180, "morris", "bewering1", 80)
            .cameraKnip(250, new Vec3(-4.5, 1.7, -6.0), SPELER.add(0, 1.2, 0))
            .zeg(255, "sherlock", "wakker", 40)
            .registreer();

    // ── De drie rondes ───────────────────────────────────────────────────

    /**
     * Eén bezwaar-ronde. {@code ronde} 1–3; ronde 3 is langer en sluit het proces af.
     */
    private static Cutscene bezwaar(int ronde) {
        // The round number is appended to the scene id, for example sherlock_rechtbank_bezwaar2.
        // Rounds 1 and 2 last 280 and round 3 lasts 560, in the same units as the step times.
        // Every round shares these steps: the objection with shake, anvil sound and crit particles
        // at 5, the judge granting it from 130, and Morris reacting from 200.
        Cutscene.Builder b = cast(Cutscene.maak("sherlock_rechtbank_bezwaar" + ronde)
                .duur(ronde < 3 ? 280 : 560))
                .cameraKnip(0, new Vec3(-4.5, 1.6, -5.4), SPELER.add(0, 1.2, 0))
                // het bezwaar van de speler
                .zeg(5, "speler", "bezwaar", 50)
                .schud(5, 2.2f, 18)
                .geluid(5, () -> SoundEvents.ANVIL_LAND, 0.5f, 1.6f)
                .deeltjes(6, net.minecraft.core.particles.ParticleTypes.CRIT, SPELER.add(0, 1.6, -0.6), 25, 0.4)
                .zeg(60, "speler", "bewijs", 70)
                // de rechter wijst het bezwaar toe
                .cameraKnip(130, new Vec3(0.5, 3.3, -5.0), RECHTER.add(0, 1.0, 0))
                .zeg(135, "rechter", "toegewezen", 60)
                .geluid(140, () -> SoundEvents.NOTE_BLOCK_BELL.value(), 1.0f, 0.8f)
                // Morris reageert
                .cameraKnip(200, new Vec3(3.6, 1.6, -5.6), MORRIS.add(0, 0.8, 0))
                .zeg(205, "morris", "reactie", 60);

        // Rounds 1 and 2 end with Morris's next claim: ronde 1 yields the key bewering2 and ronde
        // 2 yields bewering3, which leads into the next entry of BEZWAAR.
        if (ronde < 3) {
            b.zeg(245, "morris", "bewering" + (ronde + 1), 60);
            // Returning here keeps the verdict steps below out of rounds 1 and 2.
            return b.registreer();
        }

        // Ronde 3: de uitspraak en de afloop.
        return b.cameraKnip(270, new Vec3(0.5, 3.3, -5.0), RECHTER.add(0, 1.0, 0))
                .zeg(275, "rechter", "uitspraak", 80)
                .geluid(330, () -> SoundEvents.GENERIC_EAT.value(), 1.0f, 1.1f)
                .zeg(335, "rechter", "hapje", 40)
                .cameraKnip(380, new Vec3(3.6, 1.6, -5.6), MORRIS.add(0, 0.8, 0))
                .zeg(385, "morris", "zucht", 60)
                .cameraKnip(430, new Vec3(0.5, 3.2, 1.5), new Vec3(0.5, 1.0, -3.0))
                .zeg(435, "speler", "plekje", 50)
                .zeg(470, "morris", "bloemetjes", 50)
                .zeg(505, "morris", "knipoog", 50)
                .deeltjes(520, net.minecraft.core.particles.ParticleTypes.HEART, MORRIS.add(0, 1.8, 0), 8, 0.4)
                .zeg(540, "sherlock", "zoals_gezegd", 20)
                .registreer();
    }

    /** De bezwaren, in volgorde. */
    public static final List<Cutscene> BEZWAAR = List.of(bezwaar(1), bezwaar(2), bezwaar(3));
}
