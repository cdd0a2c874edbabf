package nl.qualero.guhs.feature.droombadje;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.verhaal.Cutscene;

/**
 * Het filmpje van Snoes' bad: ze loopt naar de rand, springt erin, duikt
 * onder en bedankt de speler.
 */
public final class BadjeScene {

    /**
     * Badje.praat plays this scene with DroomEilanden.midden("badje") as the anchor.
     */
    private static final Vec3 IN_BAD = new Vec3(-7.5, 2.15, 22.5);
    private static final Vec3 SNOES = new Vec3(-7.5, 1.0, 25.5);
    private static final Vec3 RAND = new Vec3(-7.5, 3.0, 24.2);
    /** Waar de speler staat. */
    private static final Vec3 SPELER = new Vec3(-3.5, 1.0, 26.5);

    /**
     * Times are in ticks. The jump runs from tick 115 to 125, with splash, sound and text at 118.
     * The hard cut at 126 comes just after she is in the water.
     */
    public static final Cutscene BAD = Cutscene.maak("droombadje_snoes_bad")
            .duur(260) // ~13 sec
            .npc("snoes", GuhNpcEntity.Kind.SNOES, SNOES, 180f)
            .speler(SPELER, 135f)
            .verbergEcht(3.0)

            // Opening: een ruim beeld van het bad en de twee
            .camera(0, new Vec3(-1.5, 4.5, 29.5), new Vec3(-7.5, 2.0, 23.5))
            .zeg(10, "snoes", "kijk", 60)

            // Snoes loopt naar de rand
            .camera(70, new Vec3(-3.5, 3.5, 27.5), new Vec3(-7.5, 2.4, 23.5))
            .loop("snoes", 70, 100, RAND)
            .zeg(80, "snoes", "teen", 50)

            // En dan springt ze het bad in
            .loop("snoes", 115, 125, IN_BAD)
            .zeg(118, "snoes", "plons", 30)
            .geluid(118, () -> SoundEvents.GENERIC_SPLASH, 1.0f, 1.2f)
            .deeltjes(118, ParticleTypes.SPLASH, IN_BAD.add(0, 0.6, 0), 60, 1.2)

            // Onder water
            .deeltjes(120, ParticleTypes.BUBBLE_POP, IN_BAD.add(0, 0.8, 0), 40, 1.0)
            .cameraKnip(126, new Vec3(-5.5, 4.0, 25.5), new Vec3(-7.5, 2.4, 22.5))
            .geluid(140, () -> SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, 1.0f, 1.4f)
            .deeltjes(140, ParticleTypes.BUBBLE_POP, IN_BAD.add(0, 1.2, 0), 50, 1.4)

            // Bovenkomen
            .deeltjes(160, ParticleTypes.END_ROD, IN_BAD.add(0, 2.5, 0), 20, 1.5)
            .zeg(150, "snoes", "blub", 50)

            // Bedanken
            .deeltjes(200, ParticleTypes.HEART, IN_BAD.add(0, 1.5, 0), 12, 0.8)
            .geluid(200, () -> SoundEvents.NOTE_BLOCK_CHIME.value(), 0.8f, 1.4f)
            .zeg(188, "snoes", "dank", 32)
            .camera(250, new Vec3(-2.5, 6.0, 30.5), new Vec3(-7.5, 2.0, 22.5))

            // De verteller sluit af
            .zeg(222, "", "verteller", 36)
            .registreer();

    /** Laadt de klasse, zodat de scene geregistreerd wordt. */
    static void init() {}

    private BadjeScene() {}
}
