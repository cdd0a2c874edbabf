package nl.qualero.guhs.feature.vadsrijk.contra.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.contra.Voxels;

/**
 * Een kettingcarrousel: een paal, een kap en twaalf kettingen met elk een stoel.
 * Elke cyclus trekt hij op, draait, remt af en staat even stil; tijdens de rit
 * speelt er een deuntje.
 */
final class CarrouselModel extends Model {

    /** zoveel seconden voor één cyclus - vijf optrekken, twintig draaien, vijf afremmen, de rest stil */
    private static final float CYCLUS = 42f;
    /** de snelheid tijdens de rit, in graden per seconde */
    private static final float MAX = 60f;
    /** de hoogte van de kap */
    private static final float KAP_Y = 11f;
    /** de straal waarop de kettingen hangen */
    private static final float RAND = 6f;
    /** de lengte van de kettingen */
    private static final float KETTING = 4f;
    /** het aantal stoelen */
    private static final int STOELEN = 12;
    /** het deuntje, in halve tonen; -1 is een rust */
    private static final int[] DEUNTJE = {6, 10, 13, 10, 6, 10, 13, 18, 17, 13, 10, 13, 11, 8, 6, -1};

    private Mesh zuil, kap, stoel, ketting;

    @Override
    void bouw() {
        // de paal: een schacht van roze glas met een gouden spiraal.
        Voxels z = vox();
        for (int y = 0; y < 20; y++) {
            z.cilinderY(0, 0, y, y, 2.0, 0, ROZE_GLAS);
            // twee gouden spiraalbanden
            double a = y * 0.7;
            // Two bands half a turn apart at radius 1.7, advancing 0.7 rad per layer.
            z.zet((int) Math.floor(1.7 * Math.cos(a)), y, (int) Math.floor(1.7 * Math.sin(a)), GOUD);
            z.zet((int) Math.floor(1.7 * Math.cos(a + Math.PI)), y, (int) Math.floor(1.7 * Math.sin(a + Math.PI)), GOUD);
        }
        // gouden ringen onder en boven
        z.cilinderY(0, 0, 0, 0, 2.6, 0, GOUD).cilinderY(0, 0, 19, 19, 2.6, 0, GOUD);
        // At 0.5 per voxel the 20 layers make a pole 10 units tall.
        zuil = Mesh.bouwer().voxels(z, 0.5f, 0, 0, 0).klaar();

        // de kap: een schotel met acht lobben, roze en witte banen en een gouden rand.
        Voxels k = vox();
        for (int x = -15; x <= 15; x++)
            for (int zz = -15; zz <= 15; zz++) {
                // Distances are measured from voxel centres, so the disc is symmetric about the
                // axis.
                double r = Math.sqrt((x + 0.5) * (x + 0.5) + (zz + 0.5) * (zz + 0.5));
                double a = Math.atan2(zz + 0.5, x + 0.5);
                // The edge lies at 14 voxels, give or take 0.8.
                double rand = RAND + 8 + Math.sin(a * 8) * 0.8;     // acht lobben
                if (r > rand) continue;
                // Height 5 at the centre, dropping to round(0.52) = 1 at radius 14.
                int y = (int) Math.round(5 - r * 0.32);             // het loopt omlaag naar de rand
                // 16 sectors of 22.5 degrees; alternating them gives eight pink and eight white
                // bands.
                int sector = (int) Math.floor((a + Math.PI) / (2 * Math.PI) * 16);
                k.zet(x, y, zz, (r > rand - 1.2) ? GOUD : (sector % 2 == 0 ? ROZE : WOL));
                // The outer 2.2 voxels are two layers thick.
                if (r > rand - 2.2) k.zet(x, y - 1, zz, (r > rand - 1.2) ? GOUD : (sector % 2 == 0 ? ROZE : WOL));
            }
        // een lantaarn onder de rand tussen elk paar stoelen
        for (int i = 0; i < STOELEN; i++) {
            double a = 2 * Math.PI * (i + 0.5) / STOELEN;
            // i + 0.5 puts each lantern midway between two chairs; 12.8 voxels at 0.5 scale is
            // 6.4, where teken draws their halos.
            k.zet((int) Math.floor(12.8 * Math.cos(a)), -1, (int) Math.floor(12.8 * Math.sin(a)), LANTAARN);
        }
        // de top: een gouden bol met een roze spits
        k.bol(0, 7, 0, 1.6, 0, GOUD)
                .blok(-1, 8, -1, 0, 9, 0, ROZE)
                .zet(-1, 10, -1, MAGENTA).zet(0, 10, 0, MAGENTA);
        kap = Mesh.bouwer().voxels(k, 0.5f, 0, 0, 0).klaar();

        // de stoel
        Voxels st = vox();
        st.blok(-2, 0, -2, 1, 0, 1, CU)                   // de bodem
                .blok(-2, 1, -2, 1, 3, -2, CU)            // de rugkant
                .blok(-2, 1, -2, -2, 1, 1, GOUD)          // zijleuningen
                .blok(1, 1, -2, 1, 1, 1, GOUD)
                .blok(-1, 1, -1, 0, 3, 0, ROZE)           // de zit
                .blok(-2, 2, -1, 1, 2, 0, ROZE)
                .zet(-1, 4, -1, MAGENTA).zet(0, 4, -1, MAGENTA);   // de beugels, om je vast te houden
        // zwarte voetjes
        st.zet(-1, 3, 1, ZWART).zet(0, 3, 1, ZWART);
        stoel = Mesh.bouwer().voxels(st, 0.25f, 0, 0, 0).klaar();

        // en een kabel, van kap naar stoel: een staaf.
        ketting = Mesh.bouwer().staaf(0, 0, 0, 0, -1, 0, 0.07f, GOUD, 0xFFDDBB66, 0).klaar();
    }

    /** {hoek van de kap, vaart 0..1}, op duur {@code tt} */
    private static float[] draai(float tt) {
        // One cycle turns 1500 = MAX * 25 degrees, and k of those are added before the modulo so
        // the angle carries over between cycles.
        int k = (int) Math.floor(tt / CYCLUS);
        float f = tt - k * CYCLUS;
        float hoek, v;
        // Spin-up covers 150 degrees and ends at 60 deg/s, equal to MAX, so there is no jerk; the
        // ride adds 60 * 20 to reach 1350 at 25 s, and braking adds 150 more to reach 1500.
        if (f < 5f) { float u = f / 5f; hoek = 5 * 60f * (u * u * u - u * u * u * u / 2); v = zacht(u); }
        else if (f < 25f) { hoek = 150f + MAX * (f - 5); v = 1; }
        else if (f < 30f) { float u = (f - 25) / 5f; hoek = 1350f + 5 * 60f * (u - (u * u * u - u * u * u * u / 2)); v = 1 - zacht(u); }
        else { hoek = 1500f; v = 0; }
        // tel de vorige cycli mee, zodat de hoek doorloopt
        return new float[] {(k * MAX * 25f + hoek) % 360f, v};
    }

    @Override
    void teken(Tekenaar t, Staat s) {
        float tt = s.t + s.fase;
        float[] d = draai(tt);
        float hoek = d[0], v = d[1];
        // bij volle vaart zwaaien de stoelen uit, en minder als 't langzaam gaat
        float zwaai = 40f * v * v;

        t.push().zet(0, 1, 0).draaiY(hoek * 0.5f).deel(zuil).pop();   // de paal draait zacht mee

        // Stays pushed until the pop after the chair loop, so the cap and chairs both turn with
        // hoek.
        t.push().draaiY(hoek);                            // het rad
        // de kap wiebelt een beetje bij vaart
        float wiebel = (float) Math.sin(tt * 1.3f) * 1.5f * v;
        t.push().zet(0, KAP_Y, 0).draaiX(wiebel).deel(kap).pop();

        boolean fijn = t.dichtbij(64f);
        for (int i = 0; i < STOELEN; i++) {
            float eigen = zwaai + (float) Math.sin(tt * 2.1f + i) * 3f * v;
            // Turn to the chair's angle, move out to the rim, then tilt about Z so the chain
            // swings outward.
            t.push()
                    .draaiY(i * 360f / STOELEN)
                    .zet(RAND, KAP_Y - 0.6f, 0)
                    .draaiZ(eigen);
            // de ketting, en de stoel er eerlijk onder.
            t.push().schaal(1, KETTING, 1).deel(ketting).pop();
            t.push().zet(0, -KETTING - 0.25f, 0).draaiY(90).deel(stoel).pop();
            t.pop();

            // een gloed bij de lantaarns onder de rand
            if (fijn) {
                double a = 2 * Math.PI * (i + 0.5) / STOELEN;
                t.halo((float) Math.cos(a) * (RAND + 0.4f), KAP_Y - 0.25f, (float) Math.sin(a) * (RAND + 0.4f),
                        0.8f, alfa(-16288, 0.5f));
            }
        }
        t.pop();

        // de paal gloeit feller bij vaart
        float gloed = 0.5f + 0.5f * v;
        t.zuil(0, 0, 1, KAP_Y, 0.55f, 6, alfa(-41016, 0.4f * gloed + 0.15f), alfa(-9998, 0.5f * gloed + 0.1f));

        // en ronddwarrelende vonkjes langs de paal
        if (fijn) for (int sn = 0; sn < 2; sn++) for (int i = 0; i < 8; i++) {
            float f = (tt * (0.15f + 0.25f * v) + i / 8f) % 1f;
            // 6π gives three turns per climb; the second spiral is half a turn ahead, and both
            // follow the pole's half-speed rotation.
            double a = f * Math.PI * 6 + sn * Math.PI + Math.toRadians(hoek * 0.5f);
            t.blokje((float) Math.cos(a) * 1.15f, 1 + f * (KAP_Y - 1), (float) -Math.sin(a) * 1.15f, 0.1f, -41016);
        }
    }

    /** Speelt het deuntje tijdens de rit, met een wolkje bij elke noot. */
    @Override
    void tik(Staat s, ClientLevel level) {
        float tt = s.t + s.fase;
        // From 30 s on, the cycle is in its still part.
        float f = tt % CYCLUS;
        if (f >= 30f) return;                             // stil: geen muziek
        // One note per 0.3 s; geluidFase keeps the same note from repeating across ticks.
        int noot = (int) Math.floor(tt / 0.3f);
        if (noot == s.be.geluidFase || !dichtbij(s, level, 40)) return;
        s.be.geluidFase = noot;
        // floorMod keeps the index non-negative; the 16 steps loop every 4.8 s.
        int n = DEUNTJE[Math.floorMod(noot, DEUNTJE.length)];
        if (n < 0) return;
        Vec3 w = s.wereld(0, 3, 3);
        // Step 12 plays at pitch 1, 6 at about 0.71 and 18 at about 1.41; the bass on every fourth
        // note sits an octave lower at half this pitch.
        float pitch = (float) Math.pow(2, (n - 12) / 12.0);
        level.playLocalSound(w.x, w.y, w.z, SoundEvents.NOTE_BLOCK_FLUTE.value(),
                SoundSource.AMBIENT, 0.9f, pitch, false);
        // elke vierde noot een bas eronder
        if (noot % 4 == 0) level.playLocalSound(w.x, w.y, w.z, SoundEvents.NOTE_BLOCK_BASS.value(),
                SoundSource.AMBIENT, 0.7f, pitch * 0.5f, false);
        // en een wolkje
        Vec3 p = s.wereld(level.getRandom().nextInt(3) - 1, 5.4f, 3);
        level.addParticle(ParticleTypes.CLOUD, p.x, p.y, p.z, 0, 0.05, 0);
    }
}
