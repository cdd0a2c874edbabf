package nl.qualero.guhs.feature.vadsrijk.klassen.boom;

import nl.qualero.guhs.feature.vadsrijk.menu.MenuIndeling;

/**
 * De geometrie van de boom-UI: links het boomgebied met een scrollbaar kijkvenster en eventueel
 * de badges onder de boom, rechts van de scheiding een paneel.
 */
public record BoomIndeling(
        int left, int top, int w, int h,
        int rijen, int dy, boolean badgesOnder) {

    /** Zijde van een knoop in px. */
    public static final int KNOOP = 26;

    /** Horizontale stap tussen de kolommen. */
    public static final int DX = 44;

    public static final int BOVEN = 42; // ruimte boven het boomgebied binnen het kader
    /** Ruimte voor de paneelkop. */
    public static final int KOP = 34;
    /** Ruimte voor de kolomkop boven de bovenste rij. */
    public static final int KOLOMKOP = 12;
    public static final int SCHEIDING = 220; // boomgebied | scheiding | rechterpaneel
    public static final int MIN_DY = 34;
    public static final int MAX_DY = 38;
    private static final int RAND = 3;

    public static MenuIndeling.Kader kader(int sw, int sh, int guiScale) {
        return MenuIndeling.kader(sw, sh, 0, 0, true, guiScale);
    }

    /** Bereken de indeling voor een kader, met een rijstap zo dicht mogelijk bij {@link #MAX_DY} waarbij
     *  de boom (en eventueel de badges eronder) nog in het kijkvenster past; anders {@link #MIN_DY}. */
    public static BoomIndeling van(MenuIndeling.Kader k, int rijen, boolean badgesOnder) {
        final int scheids = 8; // marge rondom het boomgebied
        final int hartje = 6; // luchtje boven de eerste rij
        final int statsH = 46;
        final int voetRuimte = badgesOnder ? badgesH() : 0;
        final int kijkH = k.h() - BOVEN - scheids;
        // This equals kijkH() of the returned record, since hartje + statsH = 52 = KOP + KOLOMKOP
        // + 6. Example: k.h() = 310 gives kijkH 260 and beschikbaar 208.
        final int beschikbaar = kijkH - (hartje + statsH);
        int stap = MIN_DY;
        // Tries 38 down to 35. With 4 rows and badges (voetRuimte 68), 100 + 3*ho <= 208 first
        // holds at ho = 36. If nothing fits, MIN_DY stays and maxScroll covers the overflow.
        for (int ho = MAX_DY; ho > MIN_DY; ho--)
            if (hartje + (rijen - 1) * ho + KNOOP + voetRuimte <= beschikbaar) { stap = ho; break; }
        return new BoomIndeling(k.left() + scheids, k.top() + BOVEN, k.w() - 2 * scheids, kijkH, rijen, stap, badgesOnder);
    }

    /** Maten van de punten-badges; twee naast elkaar per regel. */
    public static final int BADGE_W = 90;
    public static final int BADGE_H = 22;
    public static final int BADGES = 3;

    /**
     * Three badges take two lines: 4 + 12 + 26 + 22 = 64px below boomOnder, leaving 4px spare.
     */
    private static int badgesH() { return 68; }

    // ---- het BEELD: een viewport (vaste hoogte) + scroll ----
    public int vx0() { return left + 2; }
    public int vx1() { return left + SCHEIDING - 1; } // tot 1px vóór de scheiding
    public int vy0() { return top + KOP + KOLOMKOP; } // onder de kop en de kolomkop
    public int vy1() { return top + h - 6; }
    public int kijkH() { return vy1() - vy0(); }
    public boolean inKijk(double mx, double my) {
        return mx >= vx0() && mx < vx1() && my >= vy0() && my < vy1();
    }

    /** Links en breedte van het paneel rechts van de scheiding. */
    public int rx() { return left + SCHEIDING + 6; }
    /**
     * The panel starts 6px past the divider and ends 10px before the right edge: left + 226 + (w -
     * 236) = left + w - 10.
     */
    public int rw() { return w - SCHEIDING - 16; }

    /** Is het boomgebied laag (onder 230px)? */
    public boolean krap() {
        return h < 230;
    }

    /** Onderkant van de onderste knoop (wereld-y, vóór scroll). */
    public int boomOnder() { return 6 + (rijen - 1) * dy + KNOOP; }

    /** Hoogte van de hele inhoud: de boom plus eventueel de badges. */
    public int inhoudH() { return boomOnder() + (badgesOnder ? badgesH() : 0); }

    /**
     * Never negative, so content shorter than the viewport does not scroll.
     */
    public int maxScroll() { return Math.max(0, inhoudH() - kijkH()); }

    /** Klem een (vlot) scroll-doel op de beeldmarge, naar een geheel aantal px. */
    public int klem(double scroll) {
        // Clamps first, then rounds, so the result always lies within 0..maxScroll.
        return (int) Math.round(Math.max(0.0, Math.min(maxScroll(), scroll)));
    }

    /** Linkerkant van een knoop in een kolom. */
    public int knoopX(int kolom) { return left + 20 + kolom * DX; }

    /** Knoop-boven (wereld-y, vóór scroll) voor een rij. */
    public int knoopY(int rij) { return RAND + rij * dy; }

    /** De scroll die een rij midden in het kijkvenster zet. */
    public int scrollVoor(int rij) {
        // Example: rij 3, dy 38, kijkH 150 gives 117 + 13 - 75 = 55 before clamping.
        return klem(knoopY(rij) + KNOOP / 2.0 - kijkH() / 2.0);
    }

    /** Waar de punten-badges hangen: ONDER de boom (onder de laatste knoop-rand). */
    public int badgeKopY() { return boomOnder() + 4; }
    /**
     * 94 is BADGE_W plus a 4px gap; even i goes left and odd i goes right.
     */
    public int badgeX(int i) { return left + 12 + (i % 2) * 94; }
    /**
     * 26 is BADGE_H plus a 4px gap between badge lines.
     */
    public int badgeY(int i) { return badgeKopY() + 12 + (i / 2) * 26; }
}
