package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern;

/**
 * Ritme-logica, los van Minecraft: telt ticks, beoordeelt aanslagen op de
 * noten van de wijs en houdt punten en reeksen bij. [raak] beoordeelt de
 * dichtstbijzijnde noot.
 */
public final class RitmeSpel {

    public enum Oordeel { NIETS, GEMIST, FOUT, GOED, PERFECT }

    /** De noten van de wijs, één per tel. */
    public final int[] wijs;
    /** Server-ticks tussen twee tonen. */
    public final int tel;
    /** Aantal tellen aftellen vóór de wijs begint. */
    public final int aftel;
    /** Hoe ver de server-tik van de noot mag zitten om mee te tellen, in ticks. */
    public final int raakGoed;
    /** Binnen deze marge is hij PERFECT. */
    public final int raakPerfect;

    private final int[] oordeel;
    private int tik;
    private int punten;
    private int reeks;
    private int besteReeks;
    /** De laatst aangeslagen noot. */
    private int raak;

    public RitmeSpel(int[] wijs, int tel, int aftel, int raakGoed, int raakPerfect) {
        this.wijs = wijs.clone();
        this.tel = tel;
        this.aftel = aftel;
        this.raakGoed = raakGoed;
        this.raakPerfect = raakPerfect;
        // Per note: 0 is open, 1 is missed or wrong, 2 is GOED and 3 is PERFECT.
        this.oordeel = new int[wijs.length]; // alle 0 = nog open
    }

    // ----- De klok ------------------------------------------------------

    /** Eén server-tik verder; een gemiste noot geeft GEMIST en breekt de reeks. */
    public Oordeel stap() {
        tik++;
        Oordeel o = Oordeel.NIETS;
        // Noten waarvan het venster voorbij is zonder aanslag, tellen als gemist.
        int na = na();
        for (int i = 0; i < wijs.length && na >= 0; i++) {
            // Note i is due at na == i * tel and is missed once na passes i * tel + raakGoed. With
            // tel 10 and raakGoed 3, note 2 is missed at na 24. Several notes may lapse in one
            // tick, but only one GEMIST is returned.
            if (oordeel[i] == 0 && na > i * tel + raakGoed) {
                oordeel[i] = 1;
                reeks = 0;
                o = Oordeel.GEMIST;
            }
        }
        return o;
    }

    /** Server-ticks sinds de eerste noot, negatief tijdens het aftellen. */
    public int na() {
        return tik - aftel * tel;
    }

    public boolean telt() {
        return na() < 0;
    }

    /** 0 = geen aftiktoon deze tik, anders het aantal tellen tot de eerste noot. */
    public int aftelTel() {
        int na = na();
        // With tel 10 and aftel 4, this gives 3 at na -30, 2 at -20 and 1 at -10.
        return na < 0 && -na % tel == 0 ? -na / tel : 0;
    }

    /** De noot van deze tik, of -1. */
    public int beat() {
        int na = na();
        return na >= 0 && na % tel == 0 && na / tel < wijs.length ? na / tel : -1;
    }

    /** De dichtstbijzijnde noot. */
    public int komend() {
        // The nearest note, clamped to the wijs, so during the countdown this is note 0.
        return Math.min(wijs.length - 1, Math.max(0, (na() + tel / 2) / tel));
    }

    /** Of noot [beat] nog geen oordeel kreeg. */
    public boolean open(int beat) {
        return oordeel[beat] == 0;
    }

    public boolean voorbij() {
        return na() > (wijs.length - 1) * tel + raakGoed;
    }

    // ----- De tik --------------------------------------------------------

    /** Een aanslag van [noot]; beoordeelt de dichtstbijzijnde open noot. */
    public Oordeel raak(int noot) {
        int na = na();
        // Rounds to the nearest note: with tel 10, na 16 gives note 2, four ticks early. A note
        // outside raakGoed or already judged returns NIETS without touching the reeks.
        int i = Math.round((float) na / tel);
        if (i < 0 || i >= wijs.length || oordeel[i] != 0 || Math.abs(na - i * tel) > raakGoed) {
            return Oordeel.NIETS;
        }
        raak = i;
        if (wijs[i] != noot) {
            // De toets was wel op tijd maar de verkeerde: die noot is mis, want
            // een tweede kans op hetzelfde inzetpunt heeft ze niet.
            oordeel[i] = 1;
            reeks = 0;
            return Oordeel.FOUT;
        }
        // PERFECT scores 2 points and GOED scores 1.
        boolean perfect = Math.abs(na - i * tel) <= raakPerfect;
        oordeel[i] = perfect ? 3 : 2;
        punten += perfect ? 2 : 1;
        besteReeks = Math.max(besteReeks, ++reeks);
        return perfect ? Oordeel.PERFECT : Oordeel.GOED;
    }

    /** De laatst aangeslagen noot. */
    public int laatsteRaak() {
        return raak;
    }

    // ----- Uitslag -------------------------------------------------------

    public int punten() {
        return punten;
    }

    public int geraakt() {
        int n = 0;
        for (int o : oordeel) {
            // Both GOED and PERFECT count as hit.
            n += o >= 2 ? 1 : 0;
        }
        return n;
    }

    public int reeks() {
        return reeks;
    }

    public int besteReeks() {
        return besteReeks;
    }
}
