/*
 * Plays a 12-unit loop in which six small jets fire in turn, followed by a large one. Everything
 * is drawn directly each frame, since bouw builds no meshes. teken and tik reduce the summed time
 * to c within the cycle and use the same start times and durations, so jets, lamps, sounds and
 * splashes line up. hoogte gives each jet's height and straal draws it. geluidFase holds a
 * per-round key so that each jet's sounds start once.
 */
package nl.qualero.guhs.feature.vadsrijk.contra.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;

import nl.qualero.guhs.feature.vadsrijk.contra.Bouwwerken;

/**
 * Zes kleine geisers spuiten om beurten, elk met een fluittoon; daarna schiet de grote geiser in
 * het midden met een akkoord. Lampjes op de grond tonen wie aan de beurt is.
 */
final class StoomgeisersModel extends Model {

    /**
     * Small jet i starts at i * 1.4 and lasts 2.6, so starts run from 0 to 7.0 and the last ends
     * at 9.6. That overlaps the big jet, which runs from 8.8 to 11.8.
     */
    private static final float CYCLUS = 12.0f, STAP = 1.4f, KLEIN = 2.6f;
    private static final float GROOT_START = 8.8f, GROOT = 3.0f;
    /**
     * Flute pitches for the small jets, indexed by jet.
     */
    private static final float[] TOON = {0.707f, 0.794f, 0.891f, 0.944f, 1.06f, 1.19f};

    @Override
    void bouw() {
    }

    /** 0 -> top -> eindigt op 0, met zachte in/uitloop. */
    private static float hoogte(float tau, float duur, float max) {
        if (tau < 0 || tau > duur) {
            return 0;
        }
        // The jet rises over the first 16% and falls over the last 30%. For KLEIN = 2.6 it rises
        // from 0 to 0.416 and falls from 1.82 to 2.6.
        float op = duur * 0.16f, af = duur * 0.3f;
        if (tau < op) {
            return max * zacht(tau / op);
        }
        if (tau > duur - af) {
            return max * (1 - zacht((tau - (duur - af)) / af));
        }
        // On the plateau the height flickers between 94% and 100% of max.
        return max * (0.94f + 0.06f * (float) Math.sin(tau * 23));
    }

    private void straal(Tekenaar t, float x, float z, float h, float r, boolean fijn, float tau) {
        if (h <= 0.05f) {
            return;
        }
        // An outer column and a thinner, slightly taller inner core are drawn, with a halo 3.2·r
        // wide at the top.
        t.zuil(x, z, 1, 1 + h, r, fijn ? 8 : 5, alfa(0xFFFF5FC8, 0.55f), alfa(0xFFFFD8F2, 0.75f));
        t.zuil(x, z, 1, 1 + h * 1.02f, r * 0.45f, 5, alfa(0xFFFFD8F2, 0.7f), 0xFFFFD8F2);
        t.halo(x, 1 + h, z, r * 3.2f, alfa(0xFFFF5FC8, 0.6f));
        if (fijn) {
            // f loops from 0 to 1 at rate 1.7, with each of the 8 drops offset by 1/8. A drop
            // moves out by up to 1.8 and sinks by f²·0.6·h, so the spray falls away from the top.
            for (int i = 0; i < 8; i++) {
                double a = Math.PI * 2 * i / 8 + tau;
                float f = (tau * 1.7f + i * 0.125f) % 1, rr = r + f * 1.8f;
                float y = 1 + h - f * f * h * 0.6f;
                t.blokje(x + (float) Math.cos(a) * rr, y, z + (float) Math.sin(a) * rr, 0.09f,
                    0x90FF7AD2);
            }
        }
    }

    @Override
    void teken(Tekenaar t, Staat s) {
        float c = (s.t + s.fase) % CYCLUS;
        boolean fijn = t.dichtbij(64);
        float groot = c - GROOT_START;
        // This window opens 0.6 before the big jet starts, so all lamps begin pulsing before it
        // rises.
        boolean grootAan = groot >= -0.6f && groot <= GROOT;
        for (int i = 0; i < 6; i++) {
            int[] g = Bouwwerken.geiser(i), l = Bouwwerken.lamp(i);
            float tau = c - i * STAP;
            straal(t, g[0], g[1], hoogte(tau, KLEIN, 7), 0.38f, fijn, tau);

            // A lamp's turn opens one STAP before its own start, which is when the previous jet
            // starts. It shows half brightness until its own jet begins.
            boolean beurt = tau >= -STAP && tau <= KLEIN;
            float licht = grootAan ? 0.6f + 0.4f * (float) Math.abs(Math.sin(groot * 9))
                : beurt ? (tau < 0 ? 0.5f : 1) : 0.12f;
            int k = alfa(0xFFFF5FC8, licht);
            float q = 0.47f;
            // Draws a flat square 0.94 wide, just above ground at the lamp position.
            t.kwad(new float[] {l[0] - q, 0.03f, l[1] - q}, new float[] {l[0] + q, 0.03f, l[1] - q}, new float[] {l[0] + q, 0.03f, l[1] + q}, new float[] {l[0] - q, 0.03f, l[1] + q}, k, k, k, k);
            if (beurt && fijn) {
                t.halo(l[0], 0.2f, l[1], 0.9f, alfa(0xFFFF5FC8, 0.5f * licht));
            }
        }
        straal(t, 0, 0, hoogte(groot, GROOT, 15), 0.75f, fijn, groot);
        // Since grootAan already covers groot >= -0.6, this warning glow shows only for groot
        // between -2.5 and -0.6, that is for c from 6.3 to 8.2.
        if (!grootAan && groot < 0 && groot > -2.5f) {
            t.halo(0, 1.2f, 0, 1.5f + (float) Math.sin(c * 20) * 0.3f, alfa(0xFFFF5FC8, 0.5f));
        }
    }

    @Override
    void tik(Staat s, ClientLevel level) {
        float c = (s.t + s.fase) % CYCLUS;
        // ronde counts whole cycles so that each round produces new sound keys.
        int ronde = (int) Math.floor((s.t + s.fase) / CYCLUS);
        // Index 6 stands for the big jet, with its own start and duration.
        for (int i = 0; i <= 6; i++) {
            float start = i < 6 ? i * STAP : GROOT_START, duur = i < 6 ? KLEIN : GROOT;
            float tau = c - start;
            int[] g = Bouwwerken.geiser(i);
            if (tau >= 0 && tau < duur) {
                // Because i stays below 10, each event gets its own key. Round 3, jet 2 gives 32;
                // after it plays, 32 is stored, so later ticks of that jet skip, while jet 3's key
                // of 33 is higher and plays.
                int sleutel = ronde * 10 + i;
                // A stored value more than 1000 above the key, such as one left from a far later
                // round, is also overwritten so that sounds can resume.
                if (s.be.geluidFase < sleutel || s.be.geluidFase > sleutel + 1000) {
                    s.be.geluidFase = sleutel;
                    // The tones come from one fixed point at (0, 6, -12), not from the jet.
                    net.minecraft.world.phys.Vec3 o = s.wereld(0, 6, -12);
                    if (i < 6) {
                        level.playLocalSound(o.x, o.y, o.z,
                            net.minecraft.sounds.SoundEvents.NOTE_BLOCK_FLUTE.value(),
                            net.minecraft.sounds.SoundSource.AMBIENT, 1.2f, TOON[i], false);
                    } else {
                        // The three bell pitches are TOON entries 0, 2 and 4 played together.
                        for (float p : new float[] {0.707f, 0.891f, 1.06f}) {
                            level.playLocalSound(o.x, o.y, o.z,
                                net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BELL.value(),
                                net.minecraft.sounds.SoundSource.AMBIENT, 1, p, false);
                        }
                    }
                    net.minecraft.world.phys.Vec3 w = s.wereld(g[0], 1.2f, g[1]);
                    level.playLocalSound(w.x, w.y, w.z,
                        net.minecraft.sounds.SoundEvents.FIRE_EXTINGUISH,
                        net.minecraft.sounds.SoundSource.AMBIENT, i < 6 ? 0.35f : 0.7f, 1.4f,
                        false);
                    // Cloud puffs form an arch at z = -12, from y = 6.2 at x = ±3 up to 9.2 at x =
                    // 0.
                    for (int x = -3; x <= 3; x++) {
                        net.minecraft.world.phys.Vec3 p = s.wereld(x, 4 + (3 - Math.abs(x)) + 2.2f, -12);
                        level.addParticle(ParticleTypes.CLOUD, p.x, p.y, p.z, 0, 0.06, 0);
                    }
                }
                if (level.getRandom().nextFloat() < 0.5f) {
                    // These heights match the maxima that teken passes to hoogte, so splashes
                    // appear at 70 to 100% of the jet's height.
                    float h = i < 6 ? 7 : 15;
                    net.minecraft.world.phys.Vec3 w = s.wereld(g[0] + (level.getRandom().nextFloat() - 0.5f),
                        1 + h * (0.7f + 0.3f * level.getRandom().nextFloat()),
                        g[1] + (level.getRandom().nextFloat() - 0.5f));
                    level.addParticle(ParticleTypes.SPLASH, w.x, w.y, w.z, 0, 0, 0);
                }
            }
        }
    }
}
