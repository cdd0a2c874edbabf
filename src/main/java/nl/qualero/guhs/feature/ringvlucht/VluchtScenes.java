/*
 * Builds the two departure cutscenes, one with Sam and one without, and picks the rotation that
 * gives the flight the most room. registreer fills ZONDER_SAM and MET_SAM, so both stay null until
 * it has run. scene puts every event on one timeline in ticks from 0 to DUUR. openste scores the
 * four rotations against the PAD points around an anchor.
 */
package nl.qualero.guhs.feature.ringvlucht;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.registry.ModSounds;

/**
 * Twee cutscenes van het vertrek op de rookguh: met Sam, en zonder hem.
 */
public final class VluchtScenes {

    /** Zonder Sam. */
    public static Cutscene ZONDER_SAM;
    /** Met Sam. */
    public static Cutscene MET_SAM;

    /** Lengte in ticks (acht seconden). */
    public static final int DUUR = 160;

    /** Punten langs de vlucht, relatief aan het anker, die vrij moeten zijn; gebruikt door {@link #openste}. */
    private static final List<Vec3> PAD = List.of(
            new Vec3(0.5, 1.5, 2.2),
            new Vec3(0.5, 3.0, 4.0),
            new Vec3(0.5, 4.5, 5.5),
            new Vec3(0.5, 6.5, 8.0),
            new Vec3(0.5, 7.5, 11.0),
            new Vec3(0.5, 8.0, 14.0),
            new Vec3(0.5, 8.5, 18.0),
            // cameraposities
            new Vec3(-3.5, 2.4, -2.0),
            new Vec3(-4.5, 3.0, 1.0));

    static void registreer() {
        ZONDER_SAM = scene("ringvlucht_vlucht", false);
        MET_SAM = scene("ringvlucht_vlucht_sam", true);
    }

    /** Bouw en registreer de vluchtscene, met of zonder Sam. */
    private static Cutscene scene(String id, boolean sam) {
        // The player stands at the anchor's block centre. The rookguh starts 4.5 blocks up and 6
        // ahead, turned by 180 so it faces the player.
        Cutscene.Builder b = Cutscene.maak(id)
                .duur(DUUR).verbergEcht(6.0).cameraOntwijkt()
                .speler(new Vec3(0.5, 0.0, 0.5), 0f)
                .acteur("rookguh", RingVluchtFeature.ROOKGUH, new Vec3(0.5, 4.5, 6.0), 180f);

        // Sam staat naast de speler.
        if (sam) b.guh("sam", GuhVariant.SAM_GUH, new Vec3(1.8, 0.0, 0.3), 0f);

        // The screen starts black for the first 10 ticks. The camera cuts at 0 and 70 and then
        // follows the rookguh from 80.
        b.zwart(0, 10)
                .camera(0, new Vec3(-3.5, 2.4, -2.0), new Vec3(0.5, 1.4, 2.5))
                .camera(70, new Vec3(-3.0, 2.0, -0.6), new Vec3(0.5, 1.4, 2.4))

                // De rookguh daalt naar de speler.
                .loop("rookguh", 0, 30, new Vec3(0.5, 0.4, 2.4))
                .kijk("rookguh", 30, new Vec3(0.5, 1.0, 0.5))
                .deeltjes(30, ParticleTypes.CLOUD, new Vec3(0.5, 0.6, 2.4), 16, 0.7)
                .zeg(26, "rookguh", "instappen", 46)
                // De speler springt op de rookguh.
                .animatie("speler", 44, "spring")
                .loop("speler", 44, 56, new Vec3(0.5, 1.7, 2.3))
                .geluid(46, () -> ModSounds.GUH_HAPPY.get(), 1f, 1.3f);

        // Sam's line at 40 falls between the rookguh's lines at 26 and 70. His jump at 50 starts
        // six ticks after the player's.
        if (sam) {
            b.zeg(40, "sam", "sam", 36)
                    .animatie("sam", 50, "spring")
                    .loop("sam", 50, 62, new Vec3(1.0, 1.7, 2.8));
        }

        // Spoken at 70, together with the camera's second cut, just before the lift-off at 80.
        b.zeg(70, "rookguh", "hou_vast", 36);

        // Opstijgen en wegvliegen.
        b.loop("rookguh", 80, 124, new Vec3(0.5, 6.0, 8.0))
                .loop("speler", 80, 124, new Vec3(0.5, 7.3, 7.9))
                .cameraVolgt(80, new Vec3(-4.5, 3.0, 1.0), "rookguh")
                .cameraVolgt(124, new Vec3(-5.0, 6.0, 3.0), "rookguh")
                .deeltjes(82, ParticleTypes.CLOUD, new Vec3(0.5, 0.6, 2.4), 24, 0.9)
                .geluid(84, () -> SoundEvents.PHANTOM_FLAP, 0.8f, 1.4f)
                .geluid(104, () -> SoundEvents.PHANTOM_FLAP, 0.8f, 1.2f);
        // Sam moves in the same tick spans as the player, always 0.5 further out in both x and z.
        // That way he stays beside the player throughout.
        if (sam) {
            b.loop("sam", 80, 124, new Vec3(1.0, 7.3, 8.4))
                    .zeg(96, "sam", "sam_juich", 30)
                    .animatie("sam", 96, "juich");
        }
        // The last moves end at tick 160, which equals DUUR. The fade to black from 138 covers the
        // end of the flight.
        b.zeg(110, "", "weg", 40)
                .loop("rookguh", 124, 160, new Vec3(0.5, 8.5, 22.0))
                .loop("speler", 124, 160, new Vec3(0.5, 9.8, 21.9))
                .deeltjes(126, ParticleTypes.HEART, new Vec3(0.5, 8.0, 9.0), 6, 0.8)
                .zwart(138, 160);
        if (sam) b.loop("sam", 124, 160, new Vec3(1.0, 9.8, 22.4));
        return b.registreer();
    }

    /**
     * De rotatie waarbij het minste van het pad door vaste blokken gaat.
     */
    static Rotation openste(ServerLevel level, BlockPos anker) {
        // Starts with NONE. Because only a strictly lower count replaces the best, a tie keeps the
        // earlier rotation in the order NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90.
        Rotation beste = Rotation.NONE;
        int besteN = Integer.MAX_VALUE;
        for (Rotation rot : new Rotation[]{Rotation.NONE, Rotation.CLOCKWISE_90,
                Rotation.CLOCKWISE_180, Rotation.COUNTERCLOCKWISE_90}) {
            int n = 0;
            for (Vec3 p : PAD) {
                BlockPos at = BlockPos.containing(Cutscene.wereld(anker, rot, p));
                // Each point counts both its own block and the block above it, so the nine PAD
                // points give a score from 0 to 18. Positions in unloaded chunks count as free.
                if (level.isLoaded(at) && level.getBlockState(at).blocksMotion()) n++;
                if (level.isLoaded(at.above()) && level.getBlockState(at.above()).blocksMotion()) n++;
            }
            // Example: if NONE scores 3 and CLOCKWISE_90 scores 0, CLOCKWISE_90 wins, and a later
            // 0 does not replace it.
            if (n < besteN) {
                beste = rot;
                besteN = n;
            }
        }
        return beste;
    }

    private VluchtScenes() {}
}
