package nl.qualero.guhs.feature.vadsrijk.momenten;

import javax.annotation.Nullable;

import net.minecraft.util.RandomSource;

/**
 * Puur bewegings-model van de karavaan. Fasen:
 * <ul>
 *   <li>{@link Fase#RIJDEN} — schuift op afstand-langs-de-lijn, heen-en-terug;</li>
 *   <li>{@link Fase#STOP} — wacht bij een tussenstop;</li>
 *   <li>{@link Fase#AANVAL} — de karavaan wordt aangevallen.</li>
 * </ul>
 * De echte wereld (spelers-dichtbij, aanval-toegestaan?) en wat de gebeurtenissen
 * doen blijft buiten dit model — dit model weet alleen van zichzelf.
 */
public final class KaravaanStaat {

    /** Vaste rijsnelheid (blocks/tick). 0.1 ≈ 2 blocks/s. */
    public static final double SNELHEID = 0.1;
    /** Maximale duur van een aanval (ticks); daarna rijdt de karavaan verder. */
    public static final int AANVAL_MAX = 2400; // 2 min

    /** Pauze tussen karavaan-aanvallen (ticks): 20–30 minuten. */
    public static final int PAUZE_MIN = 24000;
    public static final int PAUZE_MAX = 36000;

    public enum Fase {RIJDEN, STOP, AANVAL}

    public enum Gebeurtenis {GEEN, AANGEKOMEN, VERTROKKEN, AANVAL_BEGINT, AANVAL_OPGEGEVEN}

    private final KaravaanRoute route;
    double s; // afstand-langs-de-lijn
    int richting = 1;
    Fase fase = Fase.STOP;
    int timer;
    int aanvalPauze;
    @Nullable String stop;
    boolean forceer;

    public KaravaanStaat(KaravaanRoute route, RandomSource r) {
        this.route = route;
        // Requires at least one stop; the caravan starts parked at the first one with its full
        // wait time.
        KaravaanRoute.Stop eerste = route.stops().get(0);
        s = route.afstandVan(eerste.index());
        stop = eerste.id();
        timer = eerste.ticks();
        // 12000 + nextInt(24000) gives a first pause of 12000 to 35999 ticks.
        aanvalPauze = PAUZE_MIN / 2 + r.nextInt(PAUZE_MAX - PAUZE_MIN / 2); // eerste in 10–30 min
    }

    /**
     * Eén tick vooruit.
     *
     * @param spelersDichtbij er is een speler dichtbij
     * @param magAanvalHier er mag hier een aanval beginnen — anders valt de karavaan
     *                      (nog) niet aan, tenzij de aanval geforceerd is
     */
    public Gebeurtenis tick(boolean spelersDichtbij, boolean magAanvalHier, RandomSource r) {
        // Counts down in every phase, so stops and attacks also shorten the pause.
        if (aanvalPauze > 0) aanvalPauze--;
        switch (fase) {
            case STOP -> {
                // Pre-decrement: a timer of 1200 departs on the 1200th tick.
                if (--timer > 0) return Gebeurtenis.GEEN;
                // Direction flips only at the ends; stops along the route keep it.
                if (s >= route.lengte() - 1.0e-6) richting = -1; // aan het eind: terug
                else if (s <= 1.0e-6) richting = 1;              // bij de haven weer heen
                fase = Fase.RIJDEN;
                stop = null;
                return Gebeurtenis.VERTROKKEN;
            }
            case AANVAL -> {
                if (--timer > 0) return Gebeurtenis.GEEN;
                fase = Fase.RIJDEN;
                aanvalPauze = pauze(r);
                return Gebeurtenis.AANVAL_OPGEGEVEN;
            }
            default -> {
                // Attacks start only while driving; forceer stays set until an attack actually
                // begins.
                if (aanvalPauze == 0 && spelersDichtbij && (magAanvalHier || forceer)) {
                    forceer = false;
                    fase = Fase.AANVAL;
                    timer = AANVAL_MAX;
                    return Gebeurtenis.AANVAL_BEGINT;
                }
                // rijden naar de eerstvolgende stop in de rijrichting
                KaravaanRoute.Stop volgende = route.volgendeStop(s, richting);
                double doel = volgende != null ? route.afstandVan(volgende.index())
                        : (richting > 0 ? route.lengte() : 0);
                s += SNELHEID * richting;
                // Overshoot is snapped back to the target, so the stop is reached exactly despite
                // steps of 0.1.
                if ((s - doel) * richting >= 0) {
                    s = doel;
                    fase = Fase.STOP;
                    // 600 ticks is the wait at an end that has no stop.
                    timer = volgende != null ? volgende.ticks() : 600;
                    stop = volgende != null ? volgende.id() : null;
                    return Gebeurtenis.AANGEKOMEN;
                }
                return Gebeurtenis.GEEN;
            }
        }
    }

    /** De karavaan won haar aanval — weer rijden, plan de volgende pauze. */
    public void aanvalGewonnen(RandomSource r) {
        // Resets the pause even when no attack is running.
        if (fase == Fase.AANVAL) fase = Fase.RIJDEN;
        aanvalPauze = pauze(r);
    }

    /** Zet de aanvalspauze op nul. */
    public void aanvalNu() {
        aanvalPauze = 0;
    }

    /** Laat de volgende aanval ook beginnen waar dat anders niet mag. */
    public void forceerAanval() {
        forceer = true;
    }

    /** Zet de karavaan rijdend op een afstand-langs-de-lijn. */
    public void zet(double s, int richting) {
        // Leaves timer, aanvalPauze and forceer untouched; richting is always stored as ±1.
        this.s = Math.max(0, Math.min(route.lengte(), s));
        this.richting = richting >= 0 ? 1 : -1;
        fase = Fase.RIJDEN;
        stop = null;
    }

    static int pauze(RandomSource r) {
        // Inclusive bounds: 24000 to 36000 ticks.
        return PAUZE_MIN + r.nextInt(PAUZE_MAX - PAUZE_MIN + 1);
    }

    public double s() {
        return s;
    }

    public int richting() {
        return richting;
    }

    public Fase fase() {
        return fase;
    }

    public int timer() {
        return timer;
    }

    public int aanvalPauze() {
        return aanvalPauze;
    }

    @Nullable
    public String stop() {
        return stop;
    }

    public KaravaanRoute route() {
        return route;
    }
}
