package nl.qualero.guhs.feature.vadsrijk.contra.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.contra.Voxels;

/**
 * Een schuin staande schroef van goud en koper die water omhoog schept en het via een goot laat
 * uitstromen, met spatten en druppels.
 */
final class VadsschroefModel extends Model {

    /** Voet van de schroef. */
    private static final float AX = 0f, AY = -0.5f, AZ = 0f;
    /** Top van de schroef. */
    private static final float BX = 0f, BY = 12.5f, BZ = -19.5f;
    /** Begin van de goot. */
    private static final float TUIT_X = 4.6f, TUIT_Y = 13.1f, TUIT_Z = -20.0f;
    /** Uitstroompunt van de goot. */
    private static final float LAND_X = 5.9f, LAND_Y = 12.05f, LAND_Z = -20.0f;

    private Mesh schroef;
    private float lengte;

    @Override
    void bouw() {
        // This is the vector from foot to top, B - A = (0, 13, -19.5), so its length matches the
        // axis set by richt.
        final float dx = 0f, dy = 13f, dz = -19.5f;
        lengte = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The length is about 23.44, so n = round(46.87) = 47 layers of half a block.
        int n = Math.round(lengte * 2.0f);                          // een laag per halve blok

        Voxels v = vox();
        for (int y = 0; y < n; y++) {
            // de buis, met een koperen ring om de acht lagen
            v.cilinderY(0, 0, y, y, 5f, 0f, (y % 8 == 3) ? CU : CUB);
            // twee helixen, 180° uit fase, langs de as
            for (int helix = 0; helix < 2; helix++) {
                // The angle step is 2π/14, so each blade makes one full turn every 14 layers.
                double baan = y * 0.4487989505128276 + helix * Math.PI;
                // Steps of 0.25 are exact in binary, so this loop always gives three cells: -0.25,
                // 0 and 0.25 rad.
                for (double bladi = -0.25; bladi <= 0.25; bladi += 0.25) {
                    double ang = baan + bladi;
                    // Radius 4.6 puts the blades just inside the tube of radius 5.
                    v.zet((int) Math.floor(4.6 * Math.cos(ang)), y, (int) Math.floor(4.6 * Math.sin(ang)),
                            helix == 0 ? GOUD : CUO);
                }
            }
        }
        // roosters aan beide uiteinden
        v.cilinderY(0, 0, 0, 0, 4.2f, 0f, ROOSTER)
         .cilinderY(0, 0, n - 1, n - 1, 4.2f, 0f, ROOSTER);

        // gouden as door het midden, aan beide kanten iets uitstekend
        v.blok(-1, -2, -1, 0, n + 1, 0, GOUD);

        schroef = Mesh.bouwer().voxels(v, 0.5f, 0f, 0f, 0f).klaar();
    }

    @Override
    void teken(Tekenaar t, Staat s) {
        // fase offsets each instance so that neighbouring screws do not turn in step.
        float tijd = s.t + s.fase;

        // de schroef, schuin van voet naar top
        t.push().zet(AX, AY, AZ).richt(BX - AX, BY - AY, BZ - AZ)
                .draaiY(tijd * 40f)          // draaisnelheid
                .deel(schroef).pop();

        // water loopt vanaf de top via een goot over de rand naar buiten
        int zee = 0xA070B8FF, zeeLicht = 0x6090D0FF;
        float reuk = (float) Math.sin(tijd * 6.0f) * 0.06f;
        float loog = 0.8f, vlak = TUIT_Y + reuk;
        float uit = LAND_X;
        // midY lies 0.05 above the spout, so the overflow rises slightly before it drops to the
        // outlet.
        float midX = 5.25f, midY = 13.150001f + reuk;
        t.balk(0.6f, vlak, TUIT_Z, TUIT_X, vlak, TUIT_Z, loog, zee, zee);                  // goot
        t.balk(TUIT_X, vlak, TUIT_Z, midX, midY, TUIT_Z, loog, zee, zeeLicht);             // overloop
        t.balk(midX, midY, TUIT_Z, uit, LAND_Y, LAND_Z, 0.9f, zeeLicht, Model.alfa(zeeLicht, 0.4f)); // uitstroom

        // uitwaaiende waterdruppels
        if (t.dichtbij(64)) {
            for (int i = 0; i < 5; i++) {
                // i / 5 spreads the five drops evenly over one cycle.
                float r = (tijd * 0.9f + i / 5f) % 1.0f;
                float px = 0.6f + (uit - 0.6f) * r;
                // The cube keeps each drop near spout level at first and then lets it fall quickly
                // to LAND_Y.
                float py = TUIT_Y + (LAND_Y - TUIT_Y) * r * r * r;
                t.blokje(px, py, TUIT_Z + (Model.hash(i) - 0.5f) * 0.5f, 0.10f, 0xFFFFD8F2);
            }
            // gloed bij de voet en bij de uitstroom
            t.halo(0.0f, 0.6f, 0.0f, 1.5f, Model.alfa(zeeLicht, 0.6f));
            t.halo(uit, LAND_Y + 0.1f, TUIT_Z, 1.4f, Model.alfa(zeeLicht, 0.5f));
        }
    }

    @Override
    void tik(Staat s, ClientLevel level) {
        // spatten waar het water uitstroomt
        if (level.getRandom().nextFloat() < 0.5f) {
            Vec3 p = s.wereld(LAND_X + (level.getRandom().nextFloat() - 0.5f), LAND_Y + 0.2f,
                    TUIT_Z + (level.getRandom().nextFloat() - 0.5f));
            level.addParticle(ParticleTypes.SPLASH, p.x, p.y, p.z, 0, 0.1, 0);
        }
        // druppels langs de schroef
        if (level.getRandom().nextFloat() < 0.3f) {
            float by = level.getRandom().nextFloat();
            // by picks a point along the foot-to-top direction (13 up, -19.5 in z), lowered by 2.4
            // and scattered ±1.5 in x.
            Vec3 p = s.wereld(AX + (level.getRandom().nextFloat() - 0.5f) * 3f, AY + 13.0f * by - 2.4f,
                    AZ + -19.5f * by);
            level.addParticle(ParticleTypes.FALLING_WATER, p.x, p.y, p.z, 0, 0, 0);
        }
    }
}
