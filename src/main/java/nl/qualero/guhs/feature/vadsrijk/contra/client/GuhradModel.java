package nl.qualero.guhs.feature.vadsrijk.contra.client;

import nl.qualero.guhs.feature.vadsrijk.contra.Voxels;

/**
 * Het Guh-rad: een draaiend rad op de noten z = -2 en z = +1, met twaalf wiegende
 * bakjes, een gezicht op de naaf en lichtjes op de rand.
 */
final class GuhradModel extends Model {

    /**
     * Only the edge lights use R. The rim, spokes, supports and bakjes all have their own literal
     * radii.
     */
    private static final float R = 21f; // de straal van het rad
    private static final int BAKJES = 12;

    private Mesh rad;
    private Mesh gezicht;
    private Mesh bakje;

    @Override
    void bouw() {
        // het grote rad: twee randen (z = -2 en z = +1), spaken en naaf
        final Voxels v = vox();
        v.ringZ(-2, -2, 0, 0, 20.2, 21.6, GOUD).ringZ(1, 1, 0, 0, 20.2, 21.6, GOUD);
        v.ringZ(-2, -2, 0, 0, 13.4, 14.4, CU).ringZ(1, 1, 0, 0, 13.4, 14.4, CU);
        // Sixteen spokes per rim, alternating PAREL and CU, running from the hub at 2.5 out to
        // 20.5.
        for (int i = 0; i < 16; i++) {
            final double a = 2 * Math.PI * i / 16;
            final double c = Math.cos(a);
            final double s = Math.sin(a);
            for (final int z : new int[]{-2, 1}) {
                v.lijn(2.5 * c, 2.5 * s, z + 0.5, 20.5 * c, 20.5 * s, z + 0.5, 0, i % 2 == 0 ? PAREL : CU);
            }
        }
        // de bakkensteunen op de rand
        for (int i = 0; i < BAKJES; i++) {
            final double a = 2 * Math.PI * i / BAKJES;
            // Each support spans z -1.5 to 1.5 to join both rims. It sits at the same 20.9 radius
            // and 30° spacing that teken uses for the bakjes.
            v.lijn(20.9 * Math.cos(a), 20.9 * Math.sin(a), -1.5, 20.9 * Math.cos(a), 20.9 * Math.sin(a), 1.5, 0, CUB);
        }
        v.ringZ(-3, 2, 0, 0, 0, 3.2, CUB);
        rad = Mesh.bouwer().voxels(v, 1f, 0, 0, 0).klaar();

        final Voxels g = vox();
        g.ringZ(0, 0, 0, 0, 0, 3, ROZE);
        // ogen, wangen en twee blokjes erboven
        g.zet(-2, 0, 1, ZWART).zet(1, 0, 1, ZWART)
                .zet(-3, -2, 1, MAGENTA).zet(2, -2, 1, MAGENTA)
                .blok(-3, 2, 0, -2, 4, 0, ROZE).blok(1, 2, 0, 2, 4, 0, ROZE);
        gezicht = Mesh.bouwer().voxels(g, 0.5f, 0, 0, 0).klaar();

        final Voxels b = vox();
        b.blok(-2, -5, -2, 1, -5, 1, CU)                 // bodem
         .blok(-2, -4, -2, 1, -3, -2, ROZE_BETON).blok(-2, -4, 1, 1, -3, 1, ROZE_BETON)
         .blok(-2, -4, -1, -2, -3, 0, GOUD).blok(1, -4, -1, 1, -3, 0, GOUD)
         .blok(-1, -4, -1, 0, -3, 0, ROZE)
         .zet(-1, -2, -1, MAGENTA).zet(0, -2, 0, MAGENTA)
         .blok(-2, -1, -2, 1, -1, 1, MAGENTA) // het dak
         .blok(-1, 0, -1, 0, 0, 0, GOUD);
        bakje = Mesh.bouwer().voxels(b, 0.5f, 0, 0, 0).klaar();
    }

    @Override
    void teken(final Tekenaar t, final Staat s) {
        // The per-position phase keeps neighbouring wheels from turning in step.
        final float tt = s.t + s.fase;
        // At four degrees per second, one full turn takes 90 seconds.
        final float hoek = tt * 4f; // vier graden per seconde

        t.push().draaiZ(-hoek).deel(rad).pop();

        // het gezicht op de voorkant van de naaf
        t.push().zet(0, 0, 3.05f).deel(gezicht).pop();

        // de twaalf bakjes, licht wiegend
        for (int i = 0; i < BAKJES; i++) {
            final double a = Math.toRadians(360f * i / BAKJES - hoek);
            final float x = (float) Math.cos(a) * 20.9f;
            final float y = (float) Math.sin(a) * 20.9f;
            // Each bakje swings ±4°, offset by its index so they do not swing together.
            final float wieg = (float) Math.sin(tt * 1.1f + i) * 4f;
            // The bakjes are only moved along the rim, not turned with the wheel, so apart from
            // the swing they hang level.
            t.push().zet(x, y, 0).draaiZ(wieg).deel(bakje).pop();
        }

        // The lights and the hub glow are only drawn when t.dichtbij(160) holds.
        if (t.dichtbij(160)) {
            // de lichtjes op de rand: draaiend
            for (int i = 0; i < 24; i++) {
                final double a = Math.toRadians(i * 15 - hoek);
                // Every third of the 24 lights is on, so 8 are lit at once. The pattern steps four
                // times per second.
                final boolean aan = ((int) (tt * 4f) + i) % 3 == 0;
                t.blokje((float) Math.cos(a) * (R + 0.8f), (float) Math.sin(a) * (R + 0.8f), 2.1f, 0.25f,
                        aan ? 0xFFFFD8F2 : 0x40FF6EC8);
            }
            // een gloed op de naaf
            t.halo(0, 0, 2.2f, 4f, alfa(0xFFFF5FC8, 0.35f));
        }
    }
}
