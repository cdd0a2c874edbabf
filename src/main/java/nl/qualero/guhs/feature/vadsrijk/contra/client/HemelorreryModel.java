package nl.qualero.guhs.feature.vadsrijk.contra.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.ARGB;
import net.minecraft.world.phys.Vec3;

/**
 * De hemelorrery: vier planeten op armen die elk in hun eigen tempo rond een as draaien,
 * een pulserende zon erboven, en een maan om de tweede planeet.
 */
final class HemelorreryModel extends Model {

    /** straal, arm-hoogte, planeet-hoogte, planeet-straal, omlooptijd in seconden. */
    private static final float[][] BAAN = {
        {4.0f, 6.8f, 8.0f, 0.75f, 18.0f},
        {6.5f, 7.25f, 9.2f, 1.00f, 30.0f},
        {9.0f, 6.5f, 8.4f, 1.05f, 46.0f},
        {11.5f, 7.0f, 9.6f, 0.80f, 70.0f},
    };
    private static final float ZON_Y = 8.7f;

    private final Mesh[] arm = new Mesh[4];
    private final Mesh[] planeet = new Mesh[4];
    private Mesh zon;
    private Mesh maan;
    private Mesh ring;      // de ring om de derde planeet
    private Mesh as;
    private Mesh tandwiel;

    @Override
    void bouw() {
        // de vier armen
        for (int i = 0; i < 4; i++) {
            // The columns are read as b[0] through b[4] in the order given in the BAAN comment.
            final float[] b = BAAN[i];
            final Mesh.Bouwer m = Mesh.bouwer();
            // staaf van de as naar buiten
            m.staaf(0.3f, b[1], 0, b[0], b[1], 0, 0.14f, GOUD, -1, 0);
            // de staaf omhoog naar de planeet
            m.staaf(b[0], b[1], 0, b[0], b[2] - b[3] * 0.85f, 0, 0.11f, GOUD, -1, 0);
            // het scharnier
            m.bol(b[0], b[1], 0, 0.13f, 0.13f, 0.13f, 6, 8, GOUD, (x, y, z) -> -1, 0);
            // de naaf om de as
            m.bol(0, b[1], 0, 0.42f, 0.12f, 0.42f, 6, 12, GOUD, (x, y, z) -> 0xFFFFE9A0, 0);
            // arm[i] and planeet[i] must keep BAAN's order, because teken pairs them by index.
            arm[i] = m.klaar();
        }

        // kraterposities op de eerste planeet
        final float[][] gaten = {
            {0.2f, 0.7f, 0.7f}, {-0.6f, 0.3f, 0.7f}, {-0.3f, -0.6f, -0.7f}, {0.5f, -0.2f, -0.8f},
            {-0.8f, 0.5f, -0.2f}, {0.1f, -0.9f, 0.3f}, {-0.2f, 0.95f, -0.1f},
        };

        // 0 — met kraters
        final Mesh.Bouwer k = Mesh.bouwer().bol(0, 0, 0, BAAN[0][3], BAAN[0][3], BAAN[0][3], 12, 18, WIT, (x, y, z) -> {
            for (final float[] g : gaten) {
                final float d = (x - g[0]) * (x - g[0]) + (y - g[1]) * (y - g[1]) + (z - g[2]) * (z - g[2]);
                // A squared distance below 0.09 means within 0.3 of a crater point.
                if (d < 0.09f) return 0xFFE0A030;
            }
            return 0xFFFFD84A;
        }, 0);
        gezicht(k, BAAN[0][3]);
        planeet[0] = k.klaar();

        // 1 — kleurverloop over de hoogte
        final Mesh.Bouwer p = Mesh.bouwer().bol(0, 0, 0, BAAN[1][3], BAAN[1][3] * 0.96f, BAAN[1][3], 12, 18, WOL,
                (x, y, z) -> ARGB.color(255, 255, 150 + (int) (25.0f * y), 205), 0);
        gezicht(p, BAAN[1][3]);
        planeet[1] = p.klaar();

        // de maan van planeet 1
        final Mesh.Bouwer mn = Mesh.bouwer().bol(0, 0, 0, 0.32f, 0.32f, 0.32f, 8, 12, WIT, (x, y, z) -> 0xFFE8E0F4, 0);
        gezicht(mn, 0.32f);
        maan = mn.klaar();

        // 2 — gestreept
        final Mesh.Bouwer r = Mesh.bouwer().bol(0, 0, 0, BAAN[2][3], BAAN[2][3], BAAN[2][3], 12, 18, WIT,
                (x, y, z) -> Math.abs(Math.sin(y * 7f)) > 0.75 ? 0xFF6FC9C0 : 0xFFB89BEA, 0);
        gezicht(r, BAAN[2][3]);
        planeet[2] = r.klaar();

        // de ring van planeet 2
        ring = Mesh.bouwer().ring(0, 1.55f, 2.35f, 36, WIT,
                (x, y, z) -> Math.sin(Math.atan2(z, x) * 9.0) > 0 ? 0xFFFFD27A : 0xFFFF9AD5, 0).klaar();

        // 3 — langgerekt, met een kroon van vijf blaadjes
        final float w = BAAN[3][3];
        final Mesh.Bouwer wo = Mesh.bouwer().bol(0, 0, 0, w, w * 1.7f, w, 14, 18, TERRA,
                (x, y, z) -> Math.abs(Math.sin(y * 9f)) > 0.9 ? 0xFFE07020 : 0xFFFF9A3C, 0);
        for (int i = 0; i < 5; i++) {
            final double a = 2 * Math.PI * i / 5;
            final float lx = (float) Math.cos(a) * 0.22f;
            final float lz = (float) Math.sin(a) * 0.22f;
            // Five leaves sit 72° apart on a 0.22 circle, 0.35 above the top of the stretched
            // planet.
            wo.bol(lx, w * 1.7f + 0.35f, lz, 0.14f, 0.5f, 0.14f, 6, 8, GROEN, (x, y, z) -> 0xFF5BCB4A, 0);
        }
        gezicht(wo, w);
        planeet[3] = wo.klaar();

        // de zon
        zon = Mesh.bouwer().bol(0, 0, 0, 1.45f, 1.45f, 1.45f, 14, 20, WIT,
                (x, y, z) -> Math.abs(Math.sin((x + z) * 5f)) > 0.85 ? -1 : 0xFFFFB6E4, 15).klaar();

        as = Mesh.bouwer().staaf(0, 6.0f, 0, 0, 7.5f, 0, 0.3f, GOUD, -1, 0).klaar();
        // sin(12θ) gives 24 alternating segments.
        tandwiel = Mesh.bouwer().ring(6.05f, 0.5f, 1.45f, 24, GOUD,
                (x, y, z) -> Math.sin(Math.atan2(z, x) * 12.0) > 0 ? 0xFFFFE070 : 0xFFC89030, 0).klaar();
    }

    /** Twee ogen en twee wangen op een bol met straal r. */
    private static void gezicht(final Mesh.Bouwer b, final float r) {
        final float e = r * 0.13f;
        // s = -1 and s = +1 mirror the eyes and cheeks across z.
        for (int s = -1; s <= 1; s += 2) {
            b.bol(r * 0.92f, r * 0.2f, s * r * 0.3f, e * 0.7f, e, e, 6, 8, ZWART, (x, y, z) -> 0xFF201820, 0);
            b.bol(r * 0.86f, -r * 0.12f, s * r * 0.5f, e * 0.5f, e * 0.7f, e * 1.1f, 6, 8, WIT, (x, y, z) -> 0xFFFF7FB8, 0);
        }
    }

    @Override
    void teken(final Tekenaar t, final Staat s) {
        final float tt = s.t + s.fase;

        t.deel(as);
        t.push().draaiY(tt * 12f).deel(tandwiel).pop();

        for (int i = 0; i < 4; i++) {
            final float[] b = BAAN[i];
            // The planet's period is b[4] seconds, so planet 0 makes a full turn in 18 s. The
            // i·77° offset spreads the planets apart.
            final float hoek = tt * 360f / b[4] + i * 77f;
            final float wieg = (float) Math.sin(tt * 0.9f + i) * 0.08f;
            t.push().draaiY(hoek).deel(arm[i]);
            // This push stays open through the ring, the planet and the moon, so all three share
            // the planet's position. The two pops below close it together with the arm.
            t.push().zet(b[0], b[2] + wieg, 0);
            if (i == 2) {
                // de ring draait om een schuine as
                t.push().draaiX(18f).draaiY(tt * 6f).deel(ring).pop();
            }
            t.deel(planeet[i]);
            // de maan draait om planeet 1
            if (i == 1) {
                // The moon circles once every 7 seconds at 1.8 from the planet's centre.
                t.push().draaiY(tt * 360f / 7f).zet(1.8f, 0.25f, 0).draaiY(-90f).deel(maan).pop();
            }
            t.pop().pop(); // de pos en rot van deze arm
        }

        // de zon: pulserend en draaiend
        final float puls = 0.85f + 0.15f * (float) Math.sin(tt * 2.1f);
        // puls runs from 0.7 to 1.0. The sun is drawn at full light, 15728880, and the halo below
        // scales with it, from 2.38 to 3.4.
        t.push().zet(0, ZON_Y, 0).draaiY(tt * 20f).schaal(puls, puls, puls).deel(zon, 15728880, -1).pop();
        t.halo(0, ZON_Y, 0, 3.4f * puls, alfa(0xFFFF5FC8, 0.45f));

        if (t.dichtbij(80)) {
            // een sterrenstofje net achter elke planeet op haar baan
            for (int i = 0; i < 4; i++) {
                final float[] b = BAAN[i];
                // Repeats the hoek formula from the arm loop, 25° further on, so this must change
                // whenever that formula does.
                final double a = Math.toRadians(-(tt * 360f / b[4] + i * 77f) - 25f);
                t.blokje((float) (Math.cos(a) * b[0]), b[2] - 0.2f, (float) (Math.sin(a) * b[0]),
                        0.06f, 0x90FF7AD2);
            }
        }
    }

    @Override
    void tik(final Staat s, final ClientLevel level) {
        // Spawns with a 15% chance per call, inside a 2.5-wide cube centred on the sun.
        if (level.getRandom().nextFloat() < 0.15f) {
            final Vec3 w = s.wereld((level.getRandom().nextFloat() - 0.5f) * 2.5f,
                    ZON_Y + (level.getRandom().nextFloat() - 0.5f) * 2.5f,
                    (level.getRandom().nextFloat() - 0.5f) * 2.5f);
            level.addParticle(ParticleTypes.END_ROD, w.x, w.y, w.z, 0, 0.01, 0);
        }
    }
}
