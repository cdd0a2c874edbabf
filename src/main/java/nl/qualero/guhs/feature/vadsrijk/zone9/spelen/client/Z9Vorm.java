/*
 * Builds the entity models as lists of axis-aligned coloured boxes, measured in blocks with y = 0
 * at the entity's feet and x/z centred. van builds each (soort, colour) pair once through maak and
 * keeps it in a static map. teken later turns every box into six quads. For STUK the colour
 * argument carries a chess-piece character instead of a colour.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.spelen.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Ding;

/**
 * Procedurele vormen van de zone-9-speldingen, opgebouwd uit gekleurde dozen.
 * Gecached per (soort, kleur).
 */
final class Z9Vorm {
    /**
     * Plain RGB without alpha; vlak adds full alpha when drawing.
     */
    private static final int WIT_VACHT = 0xF7E6D0;
    private static final int WIT_BUIK = 0xFFF6EA;
    private static final int WIT_HOED = 0xF2C04A;
    private static final int ZWART_VACHT = 0x6A4A5E;
    private static final int ZWART_BUIK = 0x8A6A7C;
    private static final int ZWART_HOED = 0x4A2E7A;
    private static final int OOG = 0x2A1E22;
    private static final int NEUS = 0xF08CA8;

    /**
     * Stores the minimum and maximum corners, already converted to floats.
     */
    private record Doos(float x1, float y1, float z1, float x2, float y2, float z2, int kleur) {}

    /**
     * Entries are never removed, so every distinct colour drawn keeps its shape here.
     */
    private static final Map<Long, Z9Vorm> CACHE = new HashMap<>();
    private final List<Doos> dozen = new ArrayList<>();

    /** Vorm van dit spelding met zijn kleur — gecached. */
    static Z9Vorm van(Z9Ding.Soort s, int kleur) {
        // The ordinal fills the high 32 bits and the colour the low 32. Example: ordinal 2 with
        // 0xFF0000 gives key 0x0000000200FF0000, and masking keeps a negative colour from spilling
        // into the high bits.
        return CACHE.computeIfAbsent(((long) s.ordinal()) << 32 | (kleur & 0xFFFFFFFFL),
            k -> maak(s, kleur));
    }

    /**
     * The box is given by its centre in x/z, its bottom y and its sizes. Example: (0, 0.02, 0,
     * 1.45, 0.34, 1.2) spans x −0.725..0.725, y 0.02..0.36 and z −0.6..0.6. Returning this allows
     * chaining.
     */
    private Z9Vorm addBox(double cx, double y, double cz, double breedte, double hoog, double diep, int kleur) {
        dozen.add(new Doos((float) (cx - breedte / 2), (float) y, (float) (cz - diep / 2),
            (float) (cx + breedte / 2), (float) (y + hoog), (float) (cz + diep / 2), kleur));
        return this;
    }

    /**
     * A soort with no case below, such as ZIT, yields a shape with no boxes.
     */
    private static Z9Vorm maak(Z9Ding.Soort s, int kleur) {
        Z9Vorm v = new Z9Vorm();
        switch (s) {
            // Two crossed slabs round the corners. A taller core, mixed 25% toward white, shows on
            // top, with a small white button at the centre.
            case KUSSEN ->
                v.addBox(0, 0.02, 0, 1.45, 0.34, 1.2, kleur)
                 .addBox(0, 0.02, 0, 1.2, 0.34, 1.45, kleur)
                 .addBox(0, 0.00, 0, 1.2, 0.43, 1.2, meng(kleur, 0xFFFFFF, 0.25f))
                 .addBox(0, 0.42, 0, 0.18, 0.04, 0.18, 0xFFFFFF);
            // The legs start at y −0.12, below the feet. The two at z = +1.0, on the headboard
            // side, are 0.80 tall instead of 0.40.
            case BED ->
                v.addBox(0, 0.0, 0, 2.3, 0.22, 2.3, 0xB0805A)
                 .addBox(0, 0.22, 0, 2.15, 0.16, 2.15, 0xFFF6EA)
                 .addBox(0, 0.30, -0.35, 2.2, 0.14, 1.5, kleur)
                 .addBox(0, 0.36, 0.80, 1.4, 0.16, 0.50, 0xFFFFFF)
                 .addBox(0, 0.12, 1.12, 2.3, 0.62, 0.12, 0xC8946A)
                 .addBox(0, 0.42, -0.10, 2.21, 0.04, 0.30, meng(kleur, 0xFFFFFF, 0.5f))
                 // poten in de hoeken
                 .addBox(-1.0, -0.12, -1.0, 0.30, 0.40, 0.30, 0x9A6C48)
                 .addBox(-1.0, -0.12, 1.0, 0.30, 0.80, 0.30, 0x9A6C48)
                 .addBox(1.0, -0.12, -1.0, 0.30, 0.40, 0.30, 0x9A6C48)
                 .addBox(1.0, -0.12, 1.0, 0.30, 0.80, 0.30, 0x9A6C48);
            case BAL -> {
                // Crossed boxes approximate a sphere 1.0 across. The lighter bands stick out 0.03
                // on each side, and the ears and the bar above them sit on the top at y 1.0.
                v.addBox(0, 0.12, 0, 1.0, 0.76, 1.0, kleur)
                 .addBox(0, 0, 0, 0.76, 1.0, 0.76, kleur)
                 .addBox(0, 0.12, 0, 1.06, 0.76, 0.76, meng(kleur, 0xFFFFFF, 0.15f))
                 .addBox(0, 0.12, 0, 0.76, 0.76, 1.06, meng(kleur, 0xFFFFFF, 0.15f))
                 .addBox(-0.22, 1.00, 0, 0.12, 0.20, 0.12, kleur)
                 .addBox(0.22, 1.00, 0, 0.12, 0.20, 0.12, kleur)
                 .addBox(0, 1.18, 0, 0.56, 0.10, 0.12, kleur)
                 .addBox(-0.18, 0.56, -0.53, 0.10, 0.14, 0.03, OOG)          // ogen
                 .addBox(0.18, 0.56, -0.53, 0.10, 0.14, 0.03, OOG)
                 .addBox(0, 0.36, -0.53, 0.30, 0.06, 0.03, 0xC8466A);
            }
            // A 3.4-long shaft along z. Four bars around z 1.2–2.2 form a hollow square bow, and
            // two teeth at negative z make the bit.
            case SLEUTEL ->
                v.addBox(0, 0.10, 0, 0.28, 0.28, 3.4, kleur)
                 .addBox(0, 0, 2.2, 1.6, 0.48, 0.30, kleur)
                 .addBox(0, 0, 1.2, 1.6, 0.48, 0.30, kleur)
                 .addBox(-0.65, 0, 1.7, 0.30, 0.48, 1.0, kleur)
                 .addBox(0.65, 0, 1.7, 0.30, 0.48, 1.0, kleur)
                 .addBox(0.45, 0.05, -1.5, 0.70, 0.38, 0.28, kleur)
                 .addBox(0.35, 0.05, -1.0, 0.50, 0.38, 0.24, kleur);
            case VLAK -> // vierkant kader van vier latten
                {
                    // i takes only −1 and +1. Each lath is 3.64 long, which reaches 1.82 = 1.7 +
                    // 0.12, so the corners overlap exactly.
                    for (int i = -1; i <= 1; i += 2) {
                        v.addBox(i * 1.7, 0, 0, 0.24, 0.05, 3.64, kleur);
                        v.addBox(0, 0, i * 1.7, 3.64, 0.05, 0.24, kleur);
                    }
                }
            // The cast keeps the low 16 bits. For example, 0x71 becomes 'q', a black queen.
            case STUK -> stuk(v, (char) kleur);                             // kleur is hier het stukteken
        }
        return v;
    }

    /** Schaakstuk als figuurtje: hoofdletter is wit, het teken bepaalt maat en hoed. */
    private static void stuk(Z9Vorm v, char c) {
        // Only A–Z selects the white palette. Lower-case letters and every other character get the
        // black one.
        boolean wit = c >= 'A' && c <= 'Z';
        int vacht = wit ? WIT_VACHT : ZWART_VACHT;
        int buik = wit ? WIT_BUIK : ZWART_BUIK;
        int hoed = wit ? WIT_HOED : ZWART_HOED;
        char t = Character.toUpperCase(c);
        // Only the body and head scale with k. The hats further down use fixed sizes; only their
        // base height depends on k.
        double k = (t == 'P') ? 0.72 : (t == 'K' || t == 'Q') ? 1.1 : 1.0;  // pion kleiner, koning en dame groter

        // voet
        v.addBox(0, 0.0, 0, 2.0 * k, 0.22, 2.0 * k, hoed)
         .addBox(0, 0.22, 0, 1.7 * k, 0.18, 1.7 * k, meng(hoed, 0xFFFFFF, 0.3f));
        // 0.40 is the top of the two foot slabs (0.22 + 0.18).
        double y = 0.40;
        // lijf
        v.addBox(0, y, 0, 1.36 * k, 1.10 * k, 1.12 * k, vacht)
         .addBox(0, y + 0.12 * k, 0, 1.12 * k, 0.86 * k, 1.36 * k, vacht);
        v.addBox(0, y + 0.14 * k, -0.66 * k, 0.74 * k, 0.60 * k, 0.12 * k, buik)
         .addBox(-0.36 * k, y - 0.02, -0.60 * k, 0.36 * k, 0.20 * k, 0.40 * k, vacht)
         .addBox(0.36 * k, y - 0.02, -0.60 * k, 0.36 * k, 0.20 * k, 0.40 * k, vacht)
         .addBox(0, y + 0.20 * k, 0.74 * k, 0.40 * k, 0.40 * k, 0.24 * k, buik);

        // kop
        double h = y + 1.02 * k;
        // The head starts at y + 1.02k, just under the body's top at y + 1.10k, so the two
        // overlap. With k = 1 this gives h = 1.42 and top = 2.28.
        v.addBox(0, h, -0.04 * k, 1.16 * k, 0.86 * k, 1.00 * k, vacht)
         .addBox(0, h + 0.08 * k, -0.54 * k, 0.56 * k, 0.34 * k, 0.16 * k, buik)
         .addBox(0, h + 0.30 * k, -0.64 * k, 0.18 * k, 0.12 * k, 0.08 * k, NEUS)
         .addBox(-0.34 * k, h + 0.42 * k, -0.55 * k, 0.16 * k, 0.20 * k, 0.04 * k, OOG) // ogen
         .addBox(0.34 * k, h + 0.42 * k, -0.55 * k, 0.16 * k, 0.20 * k, 0.04 * k, OOG)
         .addBox(-0.30 * k, h + 0.52 * k, -0.57 * k, 0.06 * k, 0.07 * k, 0.04 * k, 0xFFFFFF)
         .addBox(0.38 * k, h + 0.52 * k, -0.57 * k, 0.06 * k, 0.07 * k, 0.04 * k, 0xFFFFFF)
         .addBox(-0.50 * k, h + 0.78 * k, 0, 0.32 * k, 0.26 * k, 0.20 * k, vacht) // oren
         .addBox(0.50 * k, h + 0.78 * k, 0, 0.32 * k, 0.26 * k, 0.20 * k, vacht);

        // hoed per stuksoort
        double top = h + 0.86 * k;
        // The switch uses the upper-case letter, so white and black pieces of the same kind get
        // the same hat.
        switch (t) {
            case 'B' -> {
                v.addBox(0, top - 0.04, 0, 0.74, 0.30, 0.60, hoed)
                 .addBox(0, top + 0.26, 0, 0.56, 0.32, 0.46, hoed)
                 .addBox(0, top + 0.58, 0, 0.32, 0.26, 0.30, hoed)
                 .addBox(0, top + 0.84, 0, 0.16, 0.16, 0.16, 0xFFFFFF)
                 .addBox(0, top + 0.10, -0.31, 0.10, 0.50, 0.04, 0xC83A5A)
                 .addBox(0, top + 0.28, -0.25, 0.34, 0.10, 0.06, 0xC83A5A);
            }
            case 'K' -> { // kroon
                v.addBox(0, top, 0, 0.86, 0.30, 0.86, hoed);
                // i runs over −1, 0 and 1, giving six prongs, three along the front edge and three
                // along the back.
                for (int i = -1; i <= 1; i++) {
                    v.addBox(i * 0.34, top + 0.30, -0.34, 0.18, 0.20, 0.18, hoed)
                     .addBox(i * 0.34, top + 0.30, 0.34, 0.18, 0.20, 0.18, hoed);
                }
                v.addBox(0, top + 0.30, 0, 0.46, 0.26, 0.46, 0xC83A5A)
                 .addBox(0, top + 0.56, 0, 0.12, 0.44, 0.12, hoed)
                 .addBox(0, top + 0.72, 0, 0.36, 0.12, 0.12, hoed);
            }
            case 'N' -> {
                v.addBox(0, top - 0.10, 0.12, 0.62, 0.62, 0.70, hoed)
                 .addBox(0, top + 0.02, -0.42, 0.46, 0.36, 0.56, hoed)
                 .addBox(0, top + 0.50, 0.30, 0.16, 0.20, 0.50, meng(hoed, 0, 0.35f));
                v.addBox(-0.20, top + 0.50, 0, 0.14, 0.26, 0.14, hoed)
                 .addBox(0.20, top + 0.50, 0, 0.14, 0.26, 0.14, hoed);
                v.addBox(-0.32, top + 0.26, -0.10, 0.03, 0.12, 0.12, OOG)
                 .addBox(0.32, top + 0.26, -0.10, 0.03, 0.12, 0.12, OOG);
            }
            case 'Q' -> {
                v.addBox(0, top, 0, 0.90, 0.20, 0.90, hoed);
                // Eight posts stand on a circle of radius 0.38 at 45° steps, each tipped with a
                // small cube.
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4;
                    v.addBox(Math.sin(a) * 0.38, top + 0.20, Math.cos(a) * 0.38, 0.14, 0.34, 0.14, hoed)
                     .addBox(Math.sin(a) * 0.38, top + 0.54, Math.cos(a) * 0.38, 0.12, 0.12, 0.12, 0xF08CC0);
                }
                v.addBox(0, top + 0.20, 0, 0.30, 0.46, 0.30, 0xF08CC0);
            }
            case 'R' -> { // toren met kantelen
                v.addBox(0, top - 0.06, 0, 0.92, 0.50, 0.92, hoed)
                 .addBox(0, top + 0.44, 0, 1.08, 0.16, 1.08, hoed);
                for (int i = -1; i <= 1; i++) {
                    for (int j = -1; j <= 1; j++) {
                        // The centre is skipped, leaving eight merlons. In Java, (i + j) % 2 is 0
                        // for the corners but ±1 for the edge middles, which get the lighter
                        // colour.
                        if (i == 0 && j == 0) continue;
                        v.addBox(i * 0.42, top + 0.60, j * 0.42, 0.24, 0.24, 0.24,
                            ((i + j) % 2 == 0) ? hoed : meng(hoed, 0xFFFFFF, 0.3f));
                    }
                }
            }
            // Also covers every character other than B, K, N, Q and R.
            default -> // pion en onbekende tekens
                v.addBox(0, top, 0, 0.34, 0.14, 0.34, hoed);
        }
    }

    /** Lineaire meng van twee RGB-kleuren met factor t∈[0,1]. */
    private static int meng(int a, int b, float t) {
        // i steps through 0, 8 and 16 (blue, green, red); any alpha bits are dropped. Example:
        // meng(0x000000, 0xFFFFFF, 0.25f) rounds 63.75 to 64 per channel, giving 0x404040.
        int r = 0;
        for (int i = 0; i < 24; i += 8) {
            r |= Mth.clamp(Math.round(Mth.lerp(t, (a >> i) & 0xFF, (b >> i) & 0xFF)), 0, 255) << i;
        }
        return r;
    }

    /**
     * Emits the top, bottom, −z, +z, −x and +x faces for each box. Each face's corner order is set
     * to match its outward normal, so keep that order when editing.
     */
    void teken(PoseStack.Pose pose, VertexConsumer vc, int licht) {
        for (Doos d : dozen) {
            vlak(pose, vc, licht, d, d.x1, d.y2, d.z1, d.x1, d.y2, d.z2, d.x2, d.y2, d.z2, d.x2, d.y2, d.z1, 0, 1, 0);
            vlak(pose, vc, licht, d, d.x1, d.y1, d.z2, d.x1, d.y1, d.z1, d.x2, d.y1, d.z1, d.x2, d.y1, d.z2, 0, -1, 0);
            vlak(pose, vc, licht, d, d.x2, d.y2, d.z1, d.x2, d.y1, d.z1, d.x1, d.y1, d.z1, d.x1, d.y2, d.z1, 0, 0, -1);
            vlak(pose, vc, licht, d, d.x1, d.y2, d.z2, d.x1, d.y1, d.z2, d.x2, d.y1, d.z2, d.x2, d.y2, d.z2, 0, 0, 1);
            vlak(pose, vc, licht, d, d.x1, d.y2, d.z1, d.x1, d.y1, d.z1, d.x1, d.y1, d.z2, d.x1, d.y2, d.z2, -1, 0, 0);
            vlak(pose, vc, licht, d, d.x2, d.y2, d.z2, d.x2, d.y1, d.z2, d.x2, d.y1, d.z1, d.x2, d.y2, d.z1, 1, 0, 0);
        }
    }

    /** Eén zijvlak: vier hoekpunten (q[0..11]) gevolgd door de normaal (q[12..14]). */
    private static void vlak(PoseStack.Pose pose, VertexConsumer vc, int licht, Doos d, float... q) {
        // The box colours carry no alpha. Without the forced 0xFF, the vertices would have zero
        // alpha.
        int kleur = 0xFF000000 | d.kleur;
        float nx = q[12], ny = q[13], nz = q[14];
        for (int i = 0; i < 4; i++) {
            // Corners 0 to 3 map to UV (0.02,0.02), (0.02,0.98), (0.98,0.98) and (0.98,0.02). The
            // 0.02 inset keeps sampling away from the texture's edges.
            vc.addVertex(pose, q[i * 3], q[i * 3 + 1], q[i * 3 + 2])
              .setColor(kleur)
              .setUv(i == 0 || i == 1 ? 0.02f : 0.98f, i == 0 || i == 3 ? 0.02f : 0.98f)
              .setOverlay(OverlayTexture.NO_OVERLAY)
              .setLight(licht)
              .setNormal(pose, nx, ny, nz);
        }
    }
}
