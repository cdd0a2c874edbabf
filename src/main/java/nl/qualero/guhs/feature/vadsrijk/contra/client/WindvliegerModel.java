package nl.qualero.guhs.feature.vadsrijk.contra.client;

import nl.qualero.guhs.feature.vadsrijk.contra.Voxels;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Een windvlieger: een koperen zeil met drie rotors, hoog in de lucht aan een doorhangende kabel. */
final class WindvliegerModel extends Model {

    private static final float HOOG = 44f;          // gemiddelde vlieghoogte
    private static final float VER = 14f;           // gemiddelde afstand in z
    private static final float TOP_Y = 12f;         // ankerpunt van de kabel

    private Mesh vlieger, rotor, kabel;

    @Override
    void bouw() {
        // Het zeil: een koperen raamwerk met doek in roze en wol, gouden steunen voor de rotors
        // en een ophanging aan de onderkant.
        Voxels z = vox();
        z.blok(-12, 0, -3, 11, 0, -3, CU).blok(-12, 0, 2, 11, 0, 2, CU);   // langsribben
        for (int x = -12; x <= 11; x += 6) z.blok(x, 0, -3, x, 0, 2, CUB); // dwarsribben
        for (int x = -11; x <= 10; x++) {
            // This skips x = -6, 0 and 6, where the cross ribs already stand.
            if ((x + 12) % 6 == 0) continue;                              // daar zit een dwarsrib
            z.blok(x, 0, -2, x, 0, 1, (x / 2) % 2 == 0 ? ROZE : WOL);
        }
        // steunen voor de rotors
        for (int x : new int[]{-9, 0, 9}) z.blok(x, 1, 0, x, 2, 0, GOUD);
        // ophanging met een gouden oog voor de kabel
        z.blok(-1, -2, -1, 0, -1, 0, CUB).zet(0, -3, 0, GOUD);
        vlieger = Mesh.bouwer().voxels(z, 0.5f, 0f, 0f, 0f).klaar();

        // Elke rotor: drie wieken rond een gouden naaf.
        Voxels r = vox();
        for (int i = 0; i < 3; i++) {
            double ang = Math.PI * 2 * i / 3;
            r.lijn(0.5, 0.5, 0.5, 0.5 + 7 * Math.cos(ang), 0.5, 0.5 + 7 * Math.sin(ang), 0,
                    i == 0 ? GOUD : CU);
        }
        r.zet(0, 0, 0, GOUD);
        rotor = Mesh.bouwer().voxels(r, 0.5f, 0.5f, 0f, 0.5f).klaar();

        // The cable is one block long along y and is stretched to each segment's length in teken.
        kabel = Mesh.bouwer().staaf(0, 0, 0, 0, 1, 0, 0.10f, DONKER, 0xFF4A3A30, 0).klaar();
    }

    @Override
    void teken(Tekenaar t, Staat s) {
        float tt = s.t + s.fase;
        // drijvend en langzaam wiegend
        float x = (float) Math.sin(tt * 0.23f) * 3.5f;
        float y = HOOG + (float) Math.sin(tt * 0.37f) * 1.5f;
        float z = VER + (float) Math.sin(tt * 0.17f) * 1.5f;
        float rol = (float) Math.sin(tt * 0.31f) * 10f;
        float sta = -12f + (float) Math.sin(tt * 0.41f) * 4f;
        float gier = (float) Math.sin(tt * 0.13f) * 8f;

        t.push().zet(x, y, z).draaiY(gier).draaiX(sta).draaiZ(rol).deel(vlieger);
        for (int i = -1; i <= 1; i++) {
            // Speeds of 560, 600 and 640 degrees per second keep the rotors out of step.
            t.push().zet(i * 4.5f, 1.6f, 0f).draaiY(tt * (600f + i * 40f)).deel(rotor).pop();
        }
        t.pop();

        // de kabel van de ophanging onder de vlieger naar het ankerpunt, doorhangend
        Matrix4f m = new Matrix4f().translate(x, y, z).rotateY((float) Math.toRadians(gier))
                .rotateX((float) Math.toRadians(sta)).rotateZ((float) Math.toRadians(rol));
        Vector3f oog = m.transformPosition(new Vector3f(0, -1.4f, 0));
        boolean nabij = t.dichtbij(140);
        int segs = nabij ? 14 : 6;
        float px = 0, py = TOP_Y, pz = 0;
        for (int i = 1; i <= segs; i++) {
            float f = (float) i / segs;
            // The sag term 12f(1 - f) peaks at 3 blocks below the straight line at the midpoint.
            float qx = oog.x * f, qy = TOP_Y + (oog.y - TOP_Y) * f - 4f * f * (1 - f) * 3f, qz = oog.z * f;
            float ax = qx - px, ay = qy - py, az = qz - pz;
            float al = (float) Math.sqrt(ax * ax + ay * ay + az * az);
            // Each segment is the unit cable turned along its chord and stretched to its length
            // al.
            t.push().zet(px, py, pz).richt(ax, ay, az).schaal(1f, al, 1f).deel(kabel).pop();
            px = qx; py = qy; pz = qz;
        }

        if (t.dichtbij(160)) {
            // lichtpuntjes die langs de kabel omlaag glijden
            for (int i = 0; i < 5; i++) {
                // f falls from 1 to 0, so the lights run from the kite down to the anchor on the
                // same sagging curve.
                float f = 1f - (tt * 0.12f + i / 5f) % 1f;
                float bx = oog.x * f, by = TOP_Y + (oog.y - TOP_Y) * f - 12f * f * (1 - f), bz = oog.z * f;
                t.blokje(bx, by, bz, 0.22f, 0xFFFF5FC8);
            }
            // gloed bij het ankerpunt
            t.halo(0, 12.3f, 0, 1.2f, alfa(0xFFFF5FC8, 0.5f));
        }
    }
}
