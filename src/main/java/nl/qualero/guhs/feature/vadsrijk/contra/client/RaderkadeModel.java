package nl.qualero.guhs.feature.vadsrijk.contra.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.contra.Voxels;

/**
 * Raderkade — een draaiend rad met een gezicht op de naaf, opstijgende blokjes en een gloed
 * als de speler dichtbij is, en spetterend water eronder.
 */
final class RaderkadeModel extends Model {

    /** Voxelschaal van rad en gezicht. */
    private static final float SCHAAL = 0.53f;

    private Mesh rad, gezicht;

    @Override
    void bouw() {
        Voxels v = vox();
        // Twee gouden ringen.
        v.ringZ(-3, -2, 0, 0, 11.6, 13.0, GOUD);
        v.ringZ(1, 2, 0, 0, 11.6, 13.0, GOUD);
        // Spaken tussen naaf en ring.
        for (int i = 0; i < 6; i++) {
            double a = 2 * Math.PI * i / 6;
            double c = Math.cos(a), s = Math.sin(a);
            for (int z : new int[]{-3, 2}) {
                // Spokes lie in the two planes z = -3 and z = 2, one per ring.
                v.lijn(c * 2.5, s * 2.5, z + 0.5, c * 11.6, s * 11.6, z + 0.5, 0, CU);
            }
        }
        // Schoepen over de ring heen.
        for (int i = 0; i < 12; i++) {
            // The half step puts paddles at 15°, 45° and so on, between the six spokes at
            // multiples of 60°.
            double a = 2 * Math.PI * (i + 0.5) / 12;
            double c = Math.cos(a), s = Math.sin(a);
            for (int z = -3; z <= 2; z++) v.lijn(c * 8.5, s * 8.5, z + 0.5, c * 13.6, s * 13.6, z + 0.5, 0, CUO);
        }
        // Naaf.
        v.ringZ(-4, 3, 0, 0, 0, 3.1, CUB);
        v.ringZ(-1, 0, 0, 0, 3.1, 4.2, GOUD);
        rad = Mesh.bouwer().voxels(v, SCHAAL, 0f, 0f, 0f).klaar();

        // Gezicht op de naaf — roze schijf met zwarte ogen.
        Voxels g = vox();
        g.ringZ(0, 0, 0, 0, 0, 3.2, ROZE);
        g.zet(-2, 0, 1, ZWART).zet(1, 0, 1, ZWART).zet(-2, 1, 1, ZWART).zet(1, 1, 1, ZWART);
        g.zet(-3, -2, 1, MAGENTA).zet(2, -2, 1, MAGENTA);
        g.blok(-3, 2, 0, -2, 4, 0, ROZE).blok(1, 2, 0, 2, 4, 0, ROZE);
        gezicht = Mesh.bouwer().voxels(g, SCHAAL, 0f, 0f, 0f).klaar();
    }

    @Override
    void teken(Tekenaar t, Staat s) {
        float tt = s.t + s.fase;
        float cyclus = 14f;
        // One full turn every 14 units of tt.
        float hoek = tt * 360f / cyclus;

        t.push().zet(0, 0.5f, 2);
        t.push().draaiZ(-hoek).deel(rad).pop();
        // Drawn outside the rotating push, so the face stays upright while the wheel turns.
        t.push().zet(0, 0, 2.1699998f).deel(gezicht).pop();
        t.pop();

        // Opstijgende blokjes en een gloed, alleen dichtbij.
        if (t.dichtbij(96f)) {
            for (int i = 0; i < 4; i++) {
                // Each block rises 2.2 per unit and wraps over 16, within -3..13. At tt 0 they sit
                // at -3, 1, 5 and 9.
                float y = -3 + (tt * 2.2f + i * 4f) % 16f;
                t.blokje(8, y + 0.5f, 3, 0.2f, VADS);
            }
            float puls = 0.7f + 0.3f * (float) Math.sin(tt * 1.6f + s.fase);
            t.halo(8, 14.6f, 2.5f, 1.8f * puls, alfa(VADS, 0.55f));
        }
    }

    @Override
    void tik(Staat s, ClientLevel level) {
        // Spetters en druppels onder het rad.
        if (level.getRandom().nextFloat() < 0.6f) {
            float x = (level.getRandom().nextFloat() - 0.5f) * 12f;   // ±6
            float z = (level.getRandom().nextFloat() - 0.5f) * 3.5f;  // ±1.75
            Vec3 p = s.wereld(x, -3f + level.getRandom().nextFloat() * 0.6f, 2f + z);
            level.addParticle(level.getRandom().nextBoolean() ? ParticleTypes.SPLASH : ParticleTypes.FALLING_WATER,
                    p.x, p.y, p.z, 0.0, 0.1, 0.0);
        }
    }
}
