package nl.qualero.guhs.feature.vadsrijk.contra.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.contra.Voxels;
import nl.qualero.guhs.feature.vadsrijk.zone7.stad.client.StadClient;

/**
 * Poortwachter — een roze hoofd dat de speler volgt, een draaiende slinger aan de ene arm en een
 * bengelende lantaarn aan de andere. Stil betekent slapen: ogen dicht, hoofd gezakt.
 */
final class PoortwachterModel extends Model {

    private static final float NEK_Y = 14f;

    /** Scharnieren / aanhechtpunten in de teken-ruimte. */
    private static final float[] SCHOUDER_R = {-3.9f, 11.2f, 0f};
    private static final float[] SCHOUDER_L = {3.9f, 11.2f, 0f};
    private static final float[] SLINGER = {-8.6f, 10f, 0f};

    /** Duur van één slinger-cyclus. */
    private static final float CYCLUS = 45f;
    /** Hoe lang de slinger per cyclus draait. */
    private static final float DRAAIEN = 8f;

    private Mesh hoofd, ogen, leden, arm, gewricht, slinger, lantaarn;

    @Override
    void bouw() {
        // Hoofd — een roze doos van wol zonder randen.
        Voxels v = vox();
        for (int x = -9; x <= 8; x++) {
            for (int y = 0; y <= 11; y++) {
                for (int z = -7; z <= 6; z++) {
                    boolean rx = x == -9 || x == 8, ry = y == 0 || y == 11, rz = z == -7 || z == 6;
                    // Cells on two or more outer faces, the edges and corners, are skipped. This
                    // leaves an 18 x 12 x 14 box with open edges.
                    if ((rx ? 1 : 0) + (ry ? 1 : 0) + (rz ? 1 : 0) >= 2) continue;
                    v.zet(x, y, z, ROZE);
                }
            }
        }
        for (int s : new int[]{-1, 1}) {
            int x0 = s < 0 ? -8 : 2, x1 = s < 0 ? -3 : 7;
            v.blok(x0, 3, 6, x1, 8, 6, GOUD);
            v.blok(x0 + 1, 9, 6, x1 - 1, 9, 6, MAGENTA);
            v.blok(s < 0 ? -9 : 7, 1, 6, s < 0 ? -8 : 8, 2, 6, MAGENTA);
            int ex = s < 0 ? -7 : 4;
            v.blok(ex, 12, -1, ex + 2, 16, 0, MAGENTA).blok(ex, 17, -1, ex + 2, 17, 0, TERRA).blok(ex + 1, 18, -1, ex + 1, 18, 0, TERRA);
        }
        v.blok(-2, 1, 6, 1, 1, 6, MAGENTA);
        v.blok(-1, 12, -4, 0, 14, -3, CUB).zet(-1, 15, -4, GOUD);
        hoofd = Mesh.bouwer().voxels(v, 0.5f, 0f, 0f, 0f).klaar();

        // Ogen — verlicht, met een wit glansje.
        Voxels o = vox();
        o.blok(-7, 4, 7, -4, 7, 7, OOG).blok(3, 4, 7, 6, 7, 7, OOG);
        o.zet(-5, 6, 8, WIT).zet(4, 6, 8, WIT);
        ogen = Mesh.bouwer().voxels(o, 0.5f, 0f, 0f, 0f, 0f, 0f, 0f, true).klaar();

        // Oogleden — ogen dicht.
        Voxels l = vox();
        // Covers exactly the eye cells at z 7 and is drawn instead of the eyes, never together
        // with them.
        l.blok(-7, 4, 7, -4, 7, 7, ROZE_BETON).blok(3, 4, 7, 6, 7, 7, ROZE_BETON);
        leden = Mesh.bouwer().voxels(l, 0.5f, 0f, 0f, 0f).klaar();

        // Arm-staaf en gewricht-bol.
        arm = Mesh.bouwer().staaf(0, 0, 0, 0, 1, 0, 1f, CUO, -1, 0).klaar();
        gewricht = Mesh.bouwer().bol(0, 0, 0, 0.75f, 0.75f, 0.75f, 8, 12, GOUD, (ux, uy, uz) -> -1, 0).klaar();

        // Slinger — gouden ring met vier spaken.
        Voxels sl = vox();
        sl.ringX(0, 0, 0, 0, 3, 3.9, GOUD);
        for (int i = 0; i < 4; i++) {
            double a = Math.PI * 0.5 * i;
            sl.lijn(0.5, 3.4 * Math.cos(a), 3.4 * Math.sin(a), 0.5, 0, 0, 0, CU);
        }
        sl.blok(-2, -1, -1, 1, 0, 0, CUB);
        slinger = Mesh.bouwer().voxels(sl, 0.5f, 0.5f, 0f, 0f).klaar();

        // Lantaarn — voet, stijlen, dak met gouden piek en een lichtkern.
        Voxels la = vox();
        la.blok(-2, 0, -2, 1, 0, 1, CUB).blok(-2, 5, -2, 1, 5, 1, CUB).blok(-1, 6, -1, 0, 6, 0, GOUD);
        for (int x : new int[]{-2, 1}) {
            for (int z : new int[]{-2, 1}) la.blok(x, 1, z, x, 4, z, CU);
        }
        la.blok(-1, 1, -1, 0, 4, 0, OOG);
        lantaarn = Mesh.bouwer().voxels(la, 0.5f, 0f, 6f, 0f).klaar();
    }

    /** Teken een lid van a naar b met een gewricht op b. */
    private void lid(Tekenaar t, float[] a, float[] b) {
        float dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // richt turns the rod's Y axis toward b, and schaal stretches it to the distance between
        // the points.
        t.push().zet(a[0], a[1], a[2]).richt(dx, dy, dz).schaal(1, len, 1).deel(arm).pop();
        t.push().zet(b[0], b[1], b[2]).deel(gewricht).pop();
    }

    @Override
    void teken(Tekenaar t, Staat s) {
        // fase shifts each figure's clock so that neighbours do not move in step.
        float tt = s.t + s.fase;

        // Hoofd volgt de speler binnen bereik; anders dwaalt de blik heen en weer.
        float ax = s.kijk.x, ay = s.kijk.y - 17f, az = s.kijk.z;
        float hor = (float) Math.sqrt(ax * ax + az * az);
        float doelYaw, doelPitch;
        // Beyond 40 units, or within 1.5 where atan2 swings wildly overhead, the head wanders idly
        // instead.
        if (hor < 40f && hor > 1.5f) {
            // atan2(ax, az) makes 0 mean straight along +z, the face side. Yaw is held to ±65° and
            // pitch to -25..20°.
            doelYaw = Math.max(-65f, Math.min(65f, (float) Math.toDegrees(Math.atan2(ax, az))));
            doelPitch = Math.max(-25f, Math.min(20f, (float) Math.toDegrees(Math.atan2(-ay, hor))));
        } else {
            doelYaw = (float) Math.sin(tt * 0.15f) * 30f;
            doelPitch = 5f;
        }
        // Gedempt naar de doelhoek; de BE bewaart de kijkhoek.
        long nu = (long) (tt * 1000f);
        // kijkTijd holds Long.MIN_VALUE until the first frame, which then uses dt 1. Otherwise dt
        // is clamped to 0..0.5, so backward time gives 0 and a long pause counts as at most 0.5. A
        // second draw in the same frame gets dt 0 and the head does not move.
        float dt = s.be.kijkTijd == Long.MIN_VALUE ? 1f : Math.max(0f, Math.min(0.5f, (nu - s.be.kijkTijd) / 1000f));
        s.be.kijkTijd = nu;
        // Frame-rate independent damping. dt 0.5 gives k = 1 - e^-1.1 ≈ 0.67; dt 1 on the first
        // frame gives ≈ 0.89.
        float k = 1f - (float) Math.exp(-dt * 2.2f);
        boolean slaapt = s.stil;

        if (slaapt) {
            // Slapend: hoofd recht vooruit en naar beneden gezakt.
            s.be.kijkYaw = 0f;
            s.be.kijkPitch = 24f;
        } else {
            s.be.kijkYaw += (doelYaw - s.be.kijkYaw) * k;
            s.be.kijkPitch += (doelPitch - s.be.kijkPitch) * k;
        }
        float adem = (float) Math.sin(tt * 0.8f) * 0.08f;
        // Blinks during 0.16 of every 4.7 units, about 3.4% of the time. Asleep, the eyes are
        // always shut.
        boolean knipper = slaapt || (tt % 4.7f) < 0.16f;

        t.push().zet(0, NEK_Y + adem, 0).draaiY(s.be.kijkYaw).draaiX(s.be.kijkPitch).zet(0, 0, 0.3f);
        t.deel(hoofd);
        if (knipper) t.deel(leden);
        else t.deel(ogen, 0x00F000F0, -1);
        t.pop();

        // Slinger draait per cyclus twee rondes; met een brugstand draait hij doorlopend.
        float fase = tt % CYCLUS;
        int ronde = (int) Math.floor(tt / CYCLUS);
        // Between fase 8 and 45 the angle rests at (ronde+1)*720, which is where the next cycle
        // starts, so there is no jump. Example: tt 50 gives ronde 1 and fase 5; zacht(0.625) ≈
        // 0.684, so slag ≈ 720 + 492 = 1212°.
        float slag = ronde * 720f + 720f * zacht(fase / DRAAIEN);
        float brug = StadClient.brugStand(0f);
        // Any non-negative bridge state replaces the cycle with a steady 160° per time unit.
        if (brug >= 0) slag = tt * 160f;
        float c = (float) Math.toRadians(slag);
        // The hand sits on a circle of radius 1.6 around the crank axis, driven by the same angle
        // as the crank, so it stays on the handle. It is offset 0.9 along x.
        float[] hand = {SLINGER[0] + 0.9f, SLINGER[1] + 1.6f * (float) Math.sin(c), SLINGER[2] + 1.6f * (float) Math.cos(c)};
        t.push().zet(SLINGER[0], SLINGER[1], SLINGER[2]).draaiX(-slag).deel(slinger).pop();
        // Rechterarm: de hand volgt de slinger.
        float[] elR = {(SCHOUDER_R[0] + hand[0]) / 2f - 0.4f, (SCHOUDER_R[1] + hand[1]) / 2f - 1.6f, (SCHOUDER_R[2] + hand[2]) / 2f + 1f};
        t.push().zet(SCHOUDER_R[0], SCHOUDER_R[1], SCHOUDER_R[2]).deel(gewricht).pop();
        lid(t, SCHOUDER_R, elR);
        lid(t, elR, hand);

        // Linkerarm: zwaait af en toe als de speler dichtbij is.
        boolean zwaai = !slaapt && hor < 24f && (tt % 14f) < 3.2f;
        float zw = zwaai ? (float) Math.sin((tt % 14f) * 7f) : 0f;
        float[] handL = {6.6f + zw * 1.3f, 16.2f + (zwaai ? 1.2f : 0f) + adem, 1.4f};
        float[] elL = {6.2f, 12.6f, 1.2f};
        t.push().zet(SCHOUDER_L[0], SCHOUDER_L[1], SCHOUDER_L[2]).deel(gewricht).pop();
        lid(t, SCHOUDER_L, elL);
        lid(t, elL, handL);
        // Lantaarn bengelt aan de linkerhand.
        float slingerHoek = (float) Math.sin(tt * 1.7f) * 10f + zw * 25f;
        t.push().zet(handL[0], handL[1] - 0.6f, handL[2]).draaiZ(slingerHoek).deel(lantaarn).pop();
        // Lantaarn-licht op de kern van de bengelende lantaarn.
        double sh = Math.toRadians(slingerHoek);
        // The core sits 2 units down the swung axis, turned by the same angle as draaiZ above.
        float lx = handL[0] + (float) Math.sin(sh) * 2f, ly = (handL[1] - 0.6f) - (float) Math.cos(sh) * 2f;
        t.halo(lx, ly, handL[2], 2.2f, alfa(0xFFFFC060, 0.55f));

        // Pulserende gloed voor het hoofd.
        {
            float puls = 0.7f + 0.3f * (float) Math.sin(tt * 2.4f);
            t.halo(0, 8.5f, 2.6f, 2.0f * puls, alfa(VADS, 0.70f));
            t.blokje(0, 8.5f, 2.2f, 0.6f * puls, alfa(VADS_WIT, 0.6f));
        }

        BrugDeel.teken(t, s);
    }

    @Override
    void tik(Staat s, ClientLevel level) {
        float tt = s.t + s.fase;
        // Af en toe een wolkje.
        if (level.getRandom().nextFloat() < 0.04f) {
            Vec3 p = s.wereld(-0.5f, 22.2f, -1.8f);
            level.addParticle(ParticleTypes.CLOUD, p.x, p.y, p.z, 0.0, 0.12, 0.0);
        }
        float fase = tt % CYCLUS;
        // Chain sound only during the first 8 units of each 45-unit cycle, on about 12% of ticks.
        if (fase < DRAAIEN && level.getRandom().nextFloat() < 0.12f) { // kettinggeluid terwijl de slinger draait
            Vec3 p = s.wereld(SLINGER[0], SLINGER[1], SLINGER[2]);
            level.playLocalSound(p.x, p.y, p.z, SoundEvents.CHAIN_STEP,
                    SoundSource.AMBIENT, 0.6f, 0.6f, false);
        }
        // Spetters aan weerszijden.
        if (level.getRandom().nextFloat() < 0.2f) {
            // Lands 0.5 to 3.5 units to either side of centre.
            int kant = level.getRandom().nextBoolean() ? 2 : -2;
            Vec3 p = s.wereld(kant + (level.getRandom().nextFloat() - 0.5f) * 3, 1f,
                    (level.getRandom().nextFloat() - 0.5f) * 3);
            level.addParticle(ParticleTypes.SPLASH, p.x, p.y, p.z, 0.0, 0.05, 0.0);
        }
    }
}
