package nl.qualero.guhs.feature.vadsrijk.contra.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.contra.Voxels;

/**
 * Voxel-tram: {@link #CABINES} cabines die rond een ring rijden, met af en toe
 * een vonk van de bovenleiding.
 */
final class TramModel extends Model {

    /** Straal van de ring. */
    static final float R = 131f;
    /** Middelpunt van de ring. */
    static final float MX = -92f, MZ = -92f;
    /** Hoogte van de rail. */
    static final float MY = 5f;
    /** Hoe ver de cabines onder de rail hangen. */
    static final float HANG = 4.2f;
    static final int CABINES = 10;
    /**
     * SNEL / R is the angular speed: 14 / 131 ≈ 0.107 rad/s, about 59 s per round.
     */
    static final float SNEL = 14f; // blokken/sec langs de ring

    static Mesh cabine, trolley;

    // De meshes opnieuw bouwen zodra de block-state-modelset verandert.
    private static Object cabineSet;

    static void zorgCabine() {
        Object set = Minecraft.getInstance().getModelManager()
                .getBlockStateModelSet();
        // Compares by identity, so the meshes are rebuilt only when a new model set appears.
        if (set == cabineSet && cabine != null) return;
        cabineSet = set;
        final BlockState KOPER = CUB, DAK = CUO, RAND = GOUD,
                GLAS = ROZE_GLAS;
        final BlockState VLOER =
                Blocks.DARK_OAK_PLANKS.defaultBlockState();
        // ── Cabine: 5 breed × 7 lang × 4 hoog + dak.
        Voxels c = vox();
        // houten vloer
        c.blok(-2, 0, -3, 2, 0, 3, VLOER);
        // koperen schil: ramen op y=2..3 behalve op de hoeken, onderste rij CU
        for (int y = 1; y <= 4; y++) {
            for (int x = -2; x <= 2; x++) {
                for (int z = -3; z <= 3; z++) {
                    boolean schil = x == -2 || x == 2 || z == -3 || z == 3;
                    if (!schil) continue;
                    boolean hoek = (x == -2 || x == 2)
                            && (z == -3 || z == 3);
                    boolean raam = !hoek
                            && (y == 2 || y == 3);
                    c.zet(x, y, z, raam ? GLAS : y == 1 ? CU : KOPER);
                }
            }
        }
        // dak met gouden rand
        c.blok(-2, 5, -3, 2, 5, 3, DAK);
        c.blok(-2, 5, -3, 2, 5, -3, RAND).blok(-2, 5, 3, 2, 5, 3, RAND)
                .blok(-2, 5, -3, -2, 5, 3, RAND).blok(2, 5, -3, 2, 5, 3, RAND);
        c.zet(0, 6, 0, RAND); // gouden knop bovenop
        // roze lichten
        c.zet(-1, 4, 4, ROZE).zet(1, 4, 4, ROZE).zet(-1, 6, 3, ROZE).zet(1, 6, 3, ROZE);
        cabine = Mesh.bouwer().voxels(c, 0.5f, 0.5f, 0.0f, 0.5f).klaar();

        // ── Trolley: smalle arm omhoog + koperen balk + gouden ringen.
        Voxels tv = vox();
        tv.blok(0, 0, 0, 0, 3, 0, CU); // dunne arm omhoog
        tv.blok(-1, 4, -2, 1, 4, 2, KOPER); // koperen balk
        tv.ringX(0, 0, 5.0, -2.0, 0.0, 1.6, GOUD).ringX(0, 0, 5.0, 2.0, 0.0, 1.6, GOUD); // gouden ringen
        trolley = Mesh.bouwer().voxels(tv, 0.5f, 0.5f, 0.0f, 0.5f).klaar();
    }

    @Override
    void bouw() {
        // Forceer een nieuwe bouw.
        cabineSet = null;
        zorgCabine();
    }

    /**
     * De cabine op de huidige matrix, om X gekanteld met {@code wiebel} (graden).
     * Gedeeld door de ring-cabines en de losse {@code TramCabine}-entity;
     * {@code licht} voegt een roze halo toe.
     */
    static void tekenCabine(
            Tekenaar t, boolean licht, float wiebel) {
        // The trolley lies inside this push, so it tilts with the cabin; the halo comes after the
        // pop and does not tilt.
        t.push().draaiX(wiebel);
        t.deel(cabine);

        // trolley boven op de cabine
        t.push().zet(0, 1.65f, 0f).deel(trolley).pop();
        t.pop();

        if (licht) {
            t.halo(0, 1.6f, 0f, 1.6f, alfa(0xFFFF5FC8, 0.35f));
        }
    }

    @Override
    void teken(Tekenaar t, Staat s) {
        zorgCabine();
        // When stil is set, every cabin stays at its start angle.
        float om = s.stil ? 0f : s.t * SNEL / R;
        // With MX = MZ = -92 this is atan2(92, 92) = 45°; the cabins follow 36° apart.
        double b0 = Math.atan2(-MZ, -MX); // eerste cabine aan de kant van de oorsprong
        for (int i = 0; i < CABINES; i++) {
            double u = b0 + 2 * Math.PI * i / CABINES + om;
            float x = MX + R * (float) Math.cos(u);
            float z = MZ + R * (float) Math.sin(u);
            // Beyond 200 camera distance, cabins more than 220 blocks horizontally from s.kijk are
            // skipped.
            if (!t.dichtbij(200f) && Math.hypot(x - s.kijk.x, z - s.kijk.z) > 220) {
                continue;
            }
            float yaw = (float) Math.toDegrees(u);

            t.push().zet(x, MY - HANG, z)
                    // cabine hangt HANG onder de rail
                    .draaiY(-yaw);
            // The phase offset i keeps the cabins from swinging in step; the tilt is ±1.5°, and a
            // standing ring shows no halo.
            tekenCabine(t, !s.stil, s.stil ? 0f : (float) java.lang.Math.sin(s.t * 1.3f + i) * 1.5f);
            t.pop();
        }
    }

    @Override
    void tik(Staat s, ClientLevel lvl) {
        // af en toe een elektrische vonk van de bovenleiding.
        if (lvl.getRandom().nextFloat() < 0.1f) {
            float om = s.t * SNEL / R;
            // The spark sits on the rail above a randomly chosen cabin.
            double u = Math.atan2(-MZ, -MX) + om + 2 * Math.PI * lvl.getRandom().nextInt(CABINES) / CABINES;
            Vec3 w = s.wereld(MX + R * (float) Math.cos(u),
                    MY + 0.1f, MZ + R * (float) Math.sin(u));
            lvl.addParticle(ParticleTypes.ELECTRIC_SPARK,
                    w.x, w.y, w.z, 0, 0, 0);
        }
    }
}
