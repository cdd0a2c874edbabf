/*
 * Animates a paddle-wheel lift. bouw builds the arm, axle, bucket and boat meshes once, teken
 * draws them each frame at the angle from hoek, and tik adds water drops and a sound. teken and
 * tik both take the time as s.t + s.fase and share hoek, so the drawn wheel and the drops stay in
 * step. The cycle index is stored in geluidFase so the piston sound plays once per cycle.
 */
package nl.qualero.guhs.feature.vadsrijk.contra.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;

import nl.qualero.guhs.feature.vadsrijk.contra.Voxels;

/**
 * Raderlift: twee bakken aan draaiende armen; na elke rustperiode maakt de molen een halve slag
 * en blijven de bakken rechtop hangen.
 */
final class RaderliftModel extends Model {

    /**
     * RUST is the pause and DRAAI the turn, in the same units as the summed time, so one cycle
     * lasts 42. ARM is the bucket distance from the axle, which sits at height AS_Y.
     */
    private static final float AS_X = -7f, AS_Y = 8f, ARM = 7.5f, RUST = 30f, DRAAI = 12f;
    /**
     * The two arm offsets along x are -5.25 and 4.75. The axle mesh runs from AS_X + 0.5 to 0.4
     * past the second offset.
     */
    private static final float[] ARM_X = {-(5 + 1 / 4f), 4 + 3 / 4f};

    private Mesh arm, as, bak, boot;

    @Override
    void bouw() {
        Voxels v = vox();
        // kant -1 and 1 put both arms in one voxel set. Multiplying y and the bend angle by kant
        // mirrors the second arm through the hub.
        for (int kant = -1; kant <= 1; kant += 2) {
            double px = 0, pz = 0;
            // There are 30 segments from the hub outward. The bend is 28·sin(πu) degrees: 0 at
            // both ends and 28 at u = 0.5. Each arm therefore curves, but its tip lies on the y
            // axis at ARM * 2 = 15. px and pz keep the previous point so the segments join.
            for (int i = 1; i <= 30; i++) {
                double u = i / 30.0, r = ARM * 2 * u;
                double a = Math.toRadians(28 * Math.sin(Math.PI * u)) * kant;
                double y = kant * r * Math.cos(a), z = r * Math.sin(a);
                v.lijn(0.5, px, pz, 0.5, y, z, 0, CU);
                px = y;
                pz = z;
            }
            v.ringX(0, 0, kant * ARM * 2, 0, 0, 1.6, GOUD);
        }
        v.ringX(0, 0, 0, 0, 0, 4.2, GOUD).ringX(0, 0, 0, 0, 0, 2.5, CUB);
        arm = Mesh.bouwer().voxels(v, 0.5f, 0.5f, 0, 0).klaar();

        as = Mesh.bouwer().staaf(AS_X + 0.5f, 0, 0, ARM_X[1] + 0.4f, 0, 0, 0.9f, GOUD, -1, 0)
            .klaar();

        // The bucket has a floor at y = -3, long walls up to y = 0, a gold rim at y = 1, gold end
        // caps, and blue glass filling the inside.
        Voxels b = vox();
        b.blok(-8, -3, -3, 7, -3, 2, CUOB);
        b.blok(-8, -2, -3, 7, 0, -3, CUOB).blok(-8, -2, 2, 7, 0, 2, CUOB);
        b.blok(-8, 1, -3, 7, 1, -3, GOUD).blok(-8, 1, 2, 7, 1, 2, GOUD);
        b.blok(-8, -2, -2, -8, -1, 1, GOUD).blok(7, -2, -2, 7, -1, 1, GOUD);
        b.blok(-7, -2, -2, 6, -1, 1, BLAUW_GLAS);
        bak = Mesh.bouwer().voxels(b, 0.5f, 0, 0, 0).klaar();

        Voxels bo = vox();
        bo.blok(-3, 0, -1, 2, 0, 0, EIK).blok(-4, 1, -1, 3, 1, 0, EIK).zet(-4, 1, -1, DONKER)
            .zet(3, 1, 0, DONKER);
        bo.blok(-1, 1, -1, 0, 3, 0, ROZE).zet(-1, 3, -1, ROZE).zet(0, 4, 0, MAGENTA)
            .zet(-1, 4, -1, MAGENTA);
        bo.zet(-1, 2, 1, ZWART).zet(0, 2, 1, ZWART);
        boot = Mesh.bouwer().voxels(bo, 0.5f, 0, 0, 0).klaar();
    }

    /** Hoek (graden) van de molen: per cyclus eerst rust, daarna een halve slag. */
    static float hoek(float tt) {
        // k counts whole cycles and f is the time within the current one. k % 2 adds 180 on every
        // odd cycle. At tt = 50, k = 1 and f = 8, so the result is 180 plus 180·zacht((8 - 30) /
        // 12), a negative argument during the pause. From f = 30 to 42 the argument runs from 0 to
        // 1.
        float cyc = RUST + DRAAI;
        int k = (int) Math.floor(tt / cyc);
        float f = tt - k * cyc;
        return (k % 2) * 180f + 180f * zacht((f - RUST) / DRAAI);
    }

    @Override
    void teken(Tekenaar t, Staat s) {
        float tt = s.t + s.fase, th = hoek(tt);

        // Everything up to the final pop turns with the wheel about x at axle height.
        t.push().zet(0, AS_Y, 0).draaiX(th);
        t.deel(as);
        for (float ax : ARM_X) {
            t.push().zet(ax, 0, 0).deel(arm).pop();
        }
        for (int kant = 0; kant < 2; kant++) {
            // Turning back by -th cancels the wheel's rotation, so each bucket hangs upright. The
            // boat is drawn inside this push so it rides in the first bucket.
            t.push().zet(-0.25f, kant == 0 ? ARM : -ARM, 0).draaiX(-th).zet(0, 0.4f, 0).deel(bak);
            if (kant == 0) {
                t.push().zet(0.5f, -0.4f, -0.1f).deel(boot).pop();
            }
            t.pop();
        }
        t.pop();

        if (t.dichtbij(64)) {
            // The halo alpha swings between 0.2 and 0.6.
            t.halo(0, AS_Y, 0, 1.6f, alfa(0xFFFF5FC8, 0.4f + 0.2f * (float) Math.sin(tt * 2)));
        }
    }

    /** Waterdruppels uit de bakken tijdens het draaien; piston-geluid bij het begin van de slag. */
    @Override
    void tik(Staat s, ClientLevel level) {
        // f equals hoek's in-cycle time for non-negative tt, so drops fall only while the wheel
        // turns.
        float tt = s.t + s.fase, cyc = RUST + DRAAI, f = tt % cyc;
        if (f < RUST) {
            return;
        }

        double th = Math.toRadians(hoek(tt));
        for (int kant = 0; kant < 2; kant++) {
            float r = kant == 0 ? ARM : -ARM;
            // This is the bucket's arm-end offset ±ARM rotated by the same hoek angle.
            org.joml.Vector3f p = new org.joml.Vector3f(0, AS_Y + (float) Math.cos(th) * r,
                (float) Math.sin(th) * r);
            // Each bucket has a 50% chance per tick to spawn one drop, spread ±4 in x and ±1.25 in
            // z, 1.4 below the bucket.
            if (level.getRandom().nextFloat() < 0.5f) {
                net.minecraft.world.phys.Vec3 w = s
                    .wereld((level.getRandom().nextFloat() - 0.5f) * 8, p.y - 1.4f,
                        p.z + (level.getRandom().nextFloat() - 0.5f) * 2.5f);
                level.addParticle(ParticleTypes.FALLING_WATER, w.x, w.y, w.z, 0, 0, 0);
            }
        }
        // The sound fires within 0.1 after the pause ends. Storing the cycle index blocks a second
        // play when two ticks fall in that window; for example, tt = 72.05 is cycle 1 with f =
        // 30.05.
        if (f > RUST && f - RUST < 0.1f && s.be.geluidFase != (int) (tt / cyc)) {
            s.be.geluidFase = (int) (tt / cyc);
            net.minecraft.world.phys.Vec3 w = s.wereld(AS_X, AS_Y, 0);
            level.playLocalSound(w.x, w.y, w.z,
                net.minecraft.sounds.SoundEvents.PISTON_EXTEND,
                net.minecraft.sounds.SoundSource.AMBIENT, 0.8f, 0.5f, false);
        }
    }
}
