/*
 * Builds four meshes once in bouw() and draws them each frame in teken(): a mirror per entry of
 * Bouwwerken.SPIEGELS, aimed to reflect the sun toward the receiver at height ONTVANGER_Y above
 * the centre, with beams to it, then the turning crown and the pulsing sphere with its halo.
 * teken() uses the mesh fields, so bouw() has to run before it. tik() now and then spawns
 * particles around the sphere.
 */
package nl.qualero.guhs.feature.vadsrijk.contra.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.contra.Bouwwerken;
import nl.qualero.guhs.feature.vadsrijk.contra.Voxels;

import org.joml.Vector3f;

/**
 * De Zonnekroon: spiegels die het zonlicht naar een gloeiende bol kaatsen,
 * boven een draaiende kroon.
 */
final class ZonnekroonModel extends Model {

    private static final float ONTVANGER_Y = 25.5f;

    private Mesh grof;
    private Mesh fine;
    private Mesh kroon;
    private Mesh orb;

    @Override
    void bouw() {
        Voxels v = vox();
        for (int x = -5, z; x <= 4; x++) {
            for (z = -5; z <= 4; z++) {
                // Radius and angle are measured from cell centres (+.5), so the grid from -5 to 4
                // is symmetric about the origin.
                double r = Math.sqrt((x + .5) * (x + .5) + (z + .5) * (z + .5));
                double a = Math.atan2(z + .5, x + .5);
                if (r <= 3.3) {
                    v.zet(x, 0, z, IJS);
                    v.zet(x, -1, z, CU);
                } else if (r <= 4.2 + .9 * Math.max(0, Math.cos(a * 8))) {
                    v.zet(x, 0, z, Math.cos(a * 8) > .3 ? GEEL : GOUD);
                }
            }
        }
        v.blok(-1, -3, -1, 0, -2, 0, GOUD);
        fine = Mesh.bouwer().voxels(v, .18f, 0, 0, 0).klaar();
        Voxels g = vox();
        g.blok(-1, 0, -1, 1, 0, 1, IJS)
            .zet(0, 0, -2, GOUD).zet(0, 0, 2, GOUD)
            .zet(-2, 0, 0, GOUD).zet(2, 0, 0, GOUD);
        // The coarse head is a 3x3 plate with four tips at half scale, centred by the .5 pivot.
        grof = Mesh.bouwer().voxels(g, .5f, .5f, .5f, .5f).klaar();

        // de kroon: twaalf schuine spaken in afwisselende kleur op een ring
        Voxels k = vox();
        for (int i = 0; i < 12; i++) {
            double a = 2 * Math.PI * i / 12;
            k.lijn(3 * Math.cos(a), .5, 3 * Math.sin(a),
                6 * Math.cos(a), 3.5, 6 * Math.sin(a), 0, i % 2 == 0 ? GOUD : GEEL);
        }
        k.ringY(0, 0, 0, 0, 2, 3.4, GOUD);
        kroon = Mesh.bouwer().voxels(k, .5f, 0, 0, 0).klaar();

        orb = Mesh.bouwer().bol(0, 0, 0, 1.3f, 1.3f, 1.3f, 12, 18,
            WIT, (x, y, z) -> 0xFFFFE6B0, 0xF).klaar();
    }

    @Override
    void teken(Tekenaar t, Model.Staat s) {
        float tt = s.t + s.fase;
        // s.dag maps one full turn onto 24000; zon rises from 0 to 1 as the sun height goes from 0
        // to 1/3, so a height of .2 gives .6.
        double a = s.dag / 24000.0 * Math.PI * 2;
        float zonHoog = (float) Math.sin(a);
        float zon = Math.max(0, Math.min(1, zonHoog * 3));
        // The sun direction is turned by the negated yaw so it lies in model space.
        double y = Math.toRadians(-s.yaw());
        double ka = Math.cos(y);
        double ks = Math.sin(y);
        float wx = (float) Math.cos(a);
        float wy = zonHoog;
        Vector3f zonDir = new Vector3f((float) (wx * ka), wy, (float) (-wx * ks)).normalize();
        boolean dicht = t.dichtbij(64);
        Vector3f n = new Vector3f();
        int straal = alfa(0xFFFFE8C8, .1f * zon);
        for (int i = 0; i < Bouwwerken.SPIEGELS.size(); i++) {
            int[] p = Bouwwerken.SPIEGELS.get(i);
            float px = p[0], pz = p[1];
            float py = 2.6f;
            Vector3f naar = new Vector3f(-px, ONTVANGER_Y - py, -pz).normalize();
            if (zon > 0) {
                // The halfway vector between sun and receiver is the normal that reflects sunlight
                // onto the receiver; as zon drops it blends toward near-up, tipped .3 toward the
                // receiver, which is the pose used at night.
                n.set(zonDir).add(naar).normalize();
                n.lerp(new Vector3f(0, 1, 0).add(naar.x * .3f, 0, naar.z * .3f).normalize(),
                    1 - zon)
                    .normalize();
            } else {
                n.set(naar.x * .3f, 1f, naar.z * .3f).normalize();
            }
            float wiebel = (float) Math.sin(tt * .7f + i) * 1.5f;
            float kx = s.kijk.x - px, ky = s.kijk.y - py, kz = s.kijk.z - pz;
            // Squared distance is compared to 24*24, so the detailed head is used only within 24
            // blocks.
            Mesh kop = kx * kx + ky * ky + kz * kz < 24 * 24 ? fine : grof;
            t.push().zet(px, py, pz).richt(n.x, n.y, n.z)
                .draaiY(wiebel * 10).deel(kop).pop();
            // lichtstraal naar de ontvanger; veraf alleen elke tweede spiegel
            if (zon > .05f && (dicht || i % 2 == 0)) {
                t.balk(px + n.x * .2f, py + n.y * .2f,
                    pz + n.z * .2f, 0, ONTVANGER_Y, 0, .35f, straal, alfa(straal, 1.6f));
            }
        }
        float gloed = .25f + .75f * zon;
        // de kroon staat op 23,1 en draait langzaam rond
        t.push().zet(0, 23.1f, 0).draaiY(tt * 9).deel(kroon).pop();
        // The pulse swings between .8 and 1.0 and scales both the sphere and its halo.
        float puls = .9f + .1f * (float) Math.sin(tt * 1.7f);
        t.push().zet(0, ONTVANGER_Y, 0).schaal(puls, puls, puls)
            .deel(orb, 0xF000F0, 0xFFFFFFFF).pop();
        // gloed rond de bol, groter bij zon
        t.halo(0, ONTVANGER_Y, 0, (2.5f + 4f * zon) * puls,
            alfa(0xFFFFC070, .35f + .5f * gloed));
    }

    @Override
    void tik(Model.Staat s, ClientLevel level) {
        // About one tick in five adds an END_ROD particle within 1.5 of the sphere on each axis,
        // converted to world coordinates by s.wereld.
        if (level.getRandom().nextFloat() < .2f) {
            Vec3 w = s.wereld(
                (level.getRandom().nextFloat() - .5f) * 3,
                ONTVANGER_Y + (level.getRandom().nextFloat() - .5f) * 3,
                (level.getRandom().nextFloat() - .5f) * 3);
            level.addParticle(ParticleTypes.END_ROD,
                w.x, w.y, w.z, 0, 0.02, 0);
        }
    }
}
