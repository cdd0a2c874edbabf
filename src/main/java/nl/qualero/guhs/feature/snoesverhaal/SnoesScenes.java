/*
 * Builds and registers the Snoes finale cutscene once, in a static initializer, through a fluent
 * builder. The builder adds actors, walks, looks, animations, camera points, spoken lines, a song,
 * particles and a sound, each at a time within the length set by duur(620). Walks, looks,
 * animations and lines refer to actors by the names given when they were added. registreer at the
 * end makes the scene findable through Cutscene.van under FINALE_ID, and init exists only to force
 * this class to load.
 */
package nl.qualero.guhs.feature.snoesverhaal;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.blub.BlubFeature;
import nl.qualero.guhs.feature.blub.BlubGeluid;
import nl.qualero.guhs.feature.knuffelbad.KnuffelbadFeature;
import nl.qualero.guhs.feature.verhaal.Cutscene;

/** De cutscenes van het Snoes-verhaal. */
public final class SnoesScenes {
    /** Id van de finale-cutscene. */
    public static final String FINALE_ID = "snoesverhaal_finale";

    /**
     * The finale game test needs actors named snoes, oma and gids, at least 12 lines and a length
     * of at least 600, so renaming these actors or shortening the scene makes it fail. The walks
     * to the centre all end by 170, before Snoes starts moving at 230. The gooi animations at 400
     * and 410 match the heart and firework particles, and the song line at 480 follows the LIEDJE
     * sound at 470. Lines with an empty speaker are the verteller texts.
     */
    public static final Cutscene FINALE = Cutscene.maak(FINALE_ID).duur(620)
            .verbergEcht(16)
            .cameraOntwijkt()
            .speler(new Vec3(0.5, 0, 0.5), 0)
            .acteur("gids", BlubFeature.BLUBGUH, new Vec3(1.5, 0, 1.5), 180)
            .npc("snoes", GuhNpcEntity.Kind.SNOES, new Vec3(0.5, 0, 3.5), 180)
            .npc("oma", GuhNpcEntity.Kind.DROOM_OMAGUH, new Vec3(-7.5, 0, 9.5), 90)
            .npc("rommel", GuhNpcEntity.Kind.ROMMELGUH, new Vec3(7.5, 0, 9.5), 270)
            .npc("zand", GuhNpcEntity.Kind.ZANDGUH, new Vec3(-8.5, 0, 5.5), 90)
            .npc("kussen1", GuhNpcEntity.Kind.KUSSENGEVECHT_GUH, new Vec3(8.5, 0, 5.5), 270)
            .npc("kussen2", GuhNpcEntity.Kind.KUSSENGEVECHT_GUH, new Vec3(9.5, 0, 3.5), 270)
            .npc("wekker", GuhNpcEntity.Kind.WEKKERGUH, new Vec3(-6.5, 0, 2.5), 90)
            .acteur("eend1", KnuffelbadFeature.BADEENDJE, new Vec3(-1.5, 0, 11.5), 180)
            .acteur("eend2", KnuffelbadFeature.BADEENDJE, new Vec3(1.5, 0, 11.5), 180)
            // Iedereen loopt naar het midden.
            .loop("oma", 40, 130, new Vec3(-3.5, 0, 8.5))
            .loop("rommel", 50, 140, new Vec3(3.5, 0, 8.5))
            .loop("zand", 60, 150, new Vec3(-4.5, 0, 6.5))
            .loop("kussen1", 70, 150, new Vec3(4.5, 0, 6.5))
            .loop("kussen2", 80, 160, new Vec3(5.5, 0, 4.5))
            .loop("wekker", 90, 170, new Vec3(-3.5, 0, 3.5))
            .loop("eend1", 60, 160, new Vec3(-1.5, 0, 9.5))
            .loop("eend2", 70, 170, new Vec3(1.5, 0, 9.5))
            // Snoes loopt heen en weer en kijkt rond.
            .loop("snoes", 230, 280, new Vec3(2.5, 0, 4.5))
            .kijk("snoes", 282, new Vec3(2.5, 0.5, 5.5))
            .loop("snoes", 320, 380, new Vec3(-1.5, 0, 4.5))
            .kijk("snoes", 382, new Vec3(-1.5, 0.3, 5.5))
            .loop("snoes", 384, 400, new Vec3(-1.5, 0, 5.5))
            // De kussenvechters gooien.
            .animatie("kussen1", 400, "gooi")
            .animatie("kussen2", 410, "gooi")
            // Camerapunten.
            .camera(0,   new Vec3(0.5, 2.4, -3.0), new Vec3(0.5, 1, 4.5))
            .camera(170, new Vec3(7, 4, 1), new Vec3(0, 1, 6.5))
            .camera(300, new Vec3(3.5, 2, 2), new Vec3(0, 0.8, 5))
            .cameraKnip(385, new Vec3(-1.5, 1.6, 2.0), new Vec3(-1.5, 0.6, 5.5))
            .camera(470, new Vec3(-1.5, 2.6, 2.5), new Vec3(-1.5, 0.6, 5.5))
            .camera(600, new Vec3(0.5, 9.0, -4.0), new Vec3(0, 1, 6))
            // Tekst en liedje.
            .zeg(15, "gids", "gids", 70)
            .zeg(70, "", "verteller1", 70)
            .zeg(140, "oma", "oma", 80)
            .zeg(185, "rommel", "rommel", 70)
            .zeg(215, "snoes", "snoes1", 50)
            .zeg(250, "", "verteller2", 60)
            .zeg(290, "snoes", "snoes2", 50)
            .zeg(345, "", "verteller3", 60)
            .zeg(405, "kussen1", "lachen", 50)
            .zeg(440, "zand", "zand", 60)
            .lied(480, "liedje", 70)
            .zeg(530, "snoes", "snoes3", 50)
            .zeg(575, "", "einde", 45)
            // Deeltjes.
            .deeltjes(400, ParticleTypes.HEART,
                    new Vec3(-1.5, 1.0, 5.5), 10, 0.5)
            .deeltjes(410, ParticleTypes.FIREWORK,
                    new Vec3(0, 6.0, 6), 40, 4.0)
            .deeltjes(440, ParticleTypes.END_ROD,
                    new Vec3(0, 9.0, 6), 60, 6.0)
            .deeltjes(500, ParticleTypes.END_ROD,
                    new Vec3(0, 9.0, 6), 60, 6.0)
            .deeltjes(560, ParticleTypes.END_ROD,
                    new Vec3(0, 9.0, 6), 60, 6.0)
            .geluid(470, BlubGeluid.LIEDJE::get, 0.9F, 1.0F)
            .registreer();

    /**
     * No instances; the class only holds the scene.
     */
    private SnoesScenes() {}

    /** Laadt de klasse, zodat de scène zich via de statische init registreert. */
    static void init() {
    }
}
