package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.zeepkist;

import java.util.Random;

import net.minecraft.util.Mth;

import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.lijn.Baan;
import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.lijn.LijnEntity;
import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.lijn.LijnpaardEntity;

/**
 * De rijfysica van de zeepkist, los van de wereld: een stand op een {@link Baan} per tick bijwerken,
 * plus eenvoudige bots. Apart van {@link ZeepkistPotje} zodat spelers en bots dezelfde regels volgen.
 */
public final class ZeepkistRijden {

    private ZeepkistRijden() { }

    /** Maximale snelheid. */
    public static final double MAX = 0.95;
    public static final double TREK = 0.07;
    public static final double BASIS = 0.0035;
    public static final double WEERSTAND = 0.064;
    public static final double START_V = 0.1;
    public static final double DUW_V = 0.075;
    public static final double BEL_V = 0.1;
    /** Snelheidswinst bij een rechte landing. */
    public static final double LANDING_V = 0.035;
    public static final double APPLAUS_V = 0.03;
    public static final double REM = 0.024;
    public static final double TOETER = 15.0;

    // Gebeurtenissen, als bitmasker in Stand.gebeurd.
    public static final int BONK = 1, MODDER = 2, BEL = 4, KIP = 8, HUP = 16, LANDING = 32, TOL = 64;

    /** Eén tick rijden: snelheid, sturen, wanden, dingen op de baan, gladde plekken en springen. */
    public static void stap(final Zeepkistbaan z, final LijnEntity.Stand st, final LijnEntity.Invoer in,
                            final double[] glad, final int ik, final double vrij) {
        final Baan b = z.baan;
        // gebeurd only holds the events of this tick.
        st.gebeurd = 0;
        double stuur = Mth.clamp(in.stuur(), -1.0, 1.0);
        if (st.tol > 0) { st.tol--; stuur = 0; }     // tijdens tollen geen sturen
        final double helling = b.helling(st.s), bocht = b.bocht(st.s);
        // On flat track, speed settles where BASIS equals WEERSTAND * v², at v ≈ 0.234. Negative
        // helling adds speed.
        st.v += BASIS - TREK * helling - WEERSTAND * st.v * st.v;
        if (in.vooruit() < -0.1) st.v -= REM;
        if (st.traag > 0) { st.traag--; st.v *= 0.955; }

        // In de lucht minder grip; op de grond groeit de grip met de snelheid.
        final boolean lucht = st.hup > 0.05;
        // Grip rises from 0.35 at standstill to 1.0 from v 0.3. For example, v 0.15 gives 0.675.
        final double grip = lucht ? 0.35 : 0.35 + 0.65 * Math.min(1.0, st.v / 0.3);
        st.latV += (stuur * 0.19 * grip - st.latV) * (lucht ? 0.12 : 0.28);
        // Bends push outward only on the ground, in proportion to v².
        st.lat += st.latV - (lucht ? 0 : bocht * st.v * st.v * 2.2);
        // Wand: terugkaatsen, en alleen een harde bonk als de vorige lang genoeg geleden is.
        final double w = z.half();
        // Capped at 99 so the counter cannot overflow. A hard bonk needs more than 12 ticks since
        // the previous one.
        st.bonk = Math.min(99, st.bonk + 1);
        if (Math.abs(st.lat) > w) {
            st.lat = Math.copySign(w, st.lat);
            if (st.bonk > 12) { st.v *= 0.80; st.bonk = 0; st.gebeurd |= BONK; } else st.v *= 0.985;
            st.latV = -st.latV * 0.6;
        }
        // Speed never drops below 0.05, so the kist never stops.
        st.v = Mth.clamp(st.v, 0.05, MAX);
        final double oud = st.s;
        // Binnenbocht is korter, buitenbocht langer.
        st.s = Math.min(b.lengte, st.s + st.v / Mth.clamp(1.0 - st.lat * bocht, 0.75, 1.3));

        // Dingen tussen de oude en nieuwe s.
        for (int i = 0; i < z.dingen.size(); i++) {
            final Zeepkistbaan.Ding d = z.dingen.get(i);
            if (d.s() < oud - 2) continue;
            if (d.s() > st.s + 2) break;
            final double ds = st.s - d.s(), dl = Math.abs(st.lat - d.lat());
            switch (d.soort()) {
                case MODDER -> {
                    if (Math.abs(ds) < 1.7 && dl < 1.3 && !lucht) {
                        // While still muddy, the event fires again only when traag has dropped
                        // below 4. Staying in mud keeps refreshing traag to 8.
                        if (st.traag < 4) st.gebeurd |= MODDER;
                        st.traag = 8;
                    }
                }
                case BEL -> {
                    // Elk ding telt maar één keer.
                    if (i > st.laatste && Math.abs(ds) < 0.9 && dl < 1.0 && st.hup < 1.0) {
                        st.laatste = i;
                        st.v += BEL_V; st.gebeurd |= BEL;
                    }
                }
                case KIP -> {
                    if (i > st.laatste && Math.abs(ds) < 0.9 && dl < 0.9 && st.hup < 0.7
                            && d.s() > vrij) {
                        st.laatste = i; st.v *= 0.62; st.gebeurd |= KIP;
                    }
                }
            }
        }
        // Gladde plekken van anderen, als drietallen (s, lat, eigenaar): laten tollen.
        for (int i = 0; i + 2 < glad.length; i += 3) {
            // The kist skips its own spots, any spot while tolling or airborne, and spots it was
            // already past at the start of the tick.
            if ((int) glad[i + 2] == ik || st.tol != 0 || lucht
                    || Math.abs(st.s - glad[i]) >= 0.9 || Math.abs(st.lat - glad[i + 1]) >= 0.9
                    || oud >= glad[i] + 0.9) continue;
            st.tol = 16; st.v *= 0.72; st.gebeurd |= TOL;
        }

        // grond is taken before the jump update, so HUP marks only the tick the jump starts.
        final boolean grond = st.hup <= 0 && st.hupV <= 0;
        final boolean land = LijnpaardEntity.hup(st, in.spring() && st.tol == 0, 0.26);
        if (grond && st.hupV > 0) st.gebeurd |= HUP;
        // Rechte landing, niet tegen de wand: snelheidswinst.
        if (land && Math.abs(in.stuur()) < 0.1 && Math.abs(st.lat) < w - 0.4) {
            st.v += LANDING_V; st.gebeurd |= LANDING;
        }
    }

    /** Zijwaartse duw tussen twee kisten die dicht bij elkaar rijden. */
    public static double duw(final double s, final double lat, final double s2, final double lat2) {
        final double ds = Math.abs(s - s2);
        final double dl = lat - lat2;
        if (ds > 2.0 || Math.abs(dl) > 1.5) return 0.0;
        // The push drives the kisten apart, from 0.05 side by side to 0.01 at 2 apart. At equal
        // lat the push goes positive.
        return (dl >= 0 ? 1 : -1) * 0.05 * (1.0 - ds / 2.5);
    }

    // -- Botjes ---------------------------------------------------------------------------------

    /**
     * Eigenschappen van een bot: kunde, aantal duwen bij de start, voorkeurspositie opzij,
     * of hij remt voor kippen, en de kans dat hij over modder springt.
     */
    public record Bot(String id, double kunde, int duwen, double rechts,
                      boolean kippen, double hup) { }

    /**
     * Invoer van een bot voor deze tick: op bochten en poorten mikken, dingen ontwijken of pakken.
     */
    public static LijnEntity.Invoer bot(final Zeepkistbaan z, final Bot bot, final LijnEntity.Stand st,
                                        final Random r, final int t) {
        final Baan b = z.baan;
        double doel = bot.rechts;
        double gewicht = 0.2;
        // Vooruitkijken naar de bocht.
        doel += Mth.clamp(b.bocht(st.s + 8.0) * 30.0, -1.2, 1.2) * bot.kunde;
        // Een poort vlak voor je bepaalt het doel.
        for (final Zeepkistbaan.Poort p : z.poorten) {
            final double d = p.s() - st.s;
            // A poort less than 22 ahead sets the target. With several, the last one in the list
            // wins, and dingen are then ignored.
            if (d > 0 && d < 22) { doel = p.lat(); gewicht = 1.0; }
        }
        boolean spring = false;
        boolean rem = false;
        if (gewicht < 1.0) {
            // Alleen het eerste ding binnen bereik telt.
            for (final Zeepkistbaan.Ding d : z.dingen) {
                final double v = d.s() - st.s;
                // Reach grows with kunde. Kunde 0.5 looks from 0.5 to 11 ahead.
                if (v < 0.5 || v > 6.0 + 10.0 * bot.kunde) continue;
                if (d.soort() == Zeepkistbaan.Soort.BEL) {
                    if (bot.kunde > 0.4) doel = d.lat();
                } else if (Math.abs(doel - d.lat()) < 1.7) {
                    // Ontwijken naar de kant van het midden.
                    doel = d.lat() + (d.lat() > 0 ? -2.1 : 2.1);
                    if (d.soort() == Zeepkistbaan.Soort.KIP && bot.kippen
                            && v < 6.0 && Math.abs(st.lat - d.lat()) < 1.4) rem = true;
                    if (d.soort() == Zeepkistbaan.Soort.MODDER
                            && v < 2.2 && Math.abs(st.lat - d.lat()) < 1.3) spring = r.nextDouble() < bot.hup;
                }
                break;
            }
        }
        // Slingeren, meer naarmate de kunde lager is.
        doel += Math.sin(t * 0.07 + bot.id.hashCode()) * (1.0 - bot.kunde) * 1.6;
        final double w = z.half() - 0.25;
        final double fout = Mth.clamp(doel, -w, w) - st.lat;
        // Sturen naar het doel, met demping en compensatie voor de bocht.
        final double stuur = Mth.clamp(fout * 0.9 - st.latV * 2.0 + b.bocht(st.s) * st.v * st.v * 9.0, -1.0, 1.0);
        // The bot brakes only above 0.12. Steering below 0.12 is dropped.
        return new LijnEntity.Invoer(rem && st.v > 0.12 ? -1.0 : 0.0,
                Math.abs(stuur) < 0.12 ? 0.0 : stuur, spring);
    }

    /** Laat een bot de baan uitrijden; geeft het aantal ticks tot de finish, of -1 binnen max niet gehaald. */
    public static int rijUit(final Zeepkistbaan z, final Bot bot, final long seed, final int max) {
        LijnEntity.Stand st = new LijnEntity.Stand();
        // Each duw at the start adds 0.075 to the base speed of 0.1.
        st.s = z.start; st.v = START_V + bot.duwen * DUW_V;
        final Random r = new Random(seed);
        double[] niks = new double[0];
        int wacht = 0;
        for (int t = 1; t <= max; t++) {
            // Waiting ticks still count toward the result.
            if (wacht > 0) { wacht--; continue; }
            final double oud = st.s;
            stap(z, st, bot(z, bot, st, r, t), niks, -1, -1);
            // Poort gemist: terugzetten en even wachten.
            for (final Zeepkistbaan.Poort p : z.poorten) {
                // Passing a poort more than 2 off its lat sets the bot 7 back at start speed, with
                // 20 ticks of waiting.
                if (oud < p.s() && st.s >= p.s() && Math.abs(st.lat - p.lat()) > 2.0) {
                    st.s = p.s() - 7.0; st.v = START_V; wacht = 20;
                }
            }
            if (st.s >= z.finish) return t;
        }
        return -1;
    }
}
