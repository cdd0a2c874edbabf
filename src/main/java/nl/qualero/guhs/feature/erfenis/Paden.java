package nl.qualero.guhs.feature.erfenis;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * De paden en hekjes op het erf.
 *
 * Tegels liggen op één grid aan het maaiveld. Wat te koop is, staat in {@link DecoWinkel}.
 *
 *   `wijk`  — haalt alle paden in een rechthoek weg; ze gaan terug in de voorraad.
 *   `trek`  — legt een soort op een reeks tegels, eerst uit de voorraad, daarna voor geld.
 *   `gum`   — haalt paden en hekjes van een reeks tegels weg.
 */
public final class Paden {

    private Paden() {}

    /** Het maximale aantal tegels dat {@link #decodeer} teruggeeft. */
    public static final int MAX_STREEK = 600;

    /** Wat een {@code trek}/{@code gum}-beurt bracht. */
    public record Uitkomst(int gezet, int betaald, int uitVoorraad, int overgeslagen, boolean geldOp, List<int[]> veranderd) {}

    // ---- het grid ----

    /** Het pad onder {@code (x, z)}, als er één ligt. */
    @Nullable
    public static String padOp(Base basis, int x, int z) {
        // Off-plot tiles, including neighbours past the edge, read as no path.
        if (!Plot.opPlot(x, z)) return null;
        // Rows are 104 long, so (3,5) is index 317. The byte holds the kind index plus one, read
        // unsigned, and 0 means empty.
        int p = basis.paden[x * 104 + z] & 0xff;
        if (p == 0) return null;
        // An index past the end of padSoorten reads as "zandpaadje".
        return p - 1 < basis.padSoorten.size() ? basis.padSoorten.get(p - 1) : "zandpaadje";
    }

    /** De vier buren die ook pad zijn, als 4-bit-masker (noord, oost, zuid, west: bits 0-3). */
    public static int verbindingen(Base basis, int x, int z) {
        // Example: paths to the north and east give 1|2 = 3.
        return (padOp(basis, x, z - 1) != null ? 1 : 0)
                | (padOp(basis, x + 1, z) != null ? 2 : 0)
                | (padOp(basis, x, z + 1) != null ? 4 : 0)
                | (padOp(basis, x - 1, z) != null ? 8 : 0);
    }

    static void zetPad(Base basis, int x, int z, String soort) {
        int i = basis.padSoorten.indexOf(soort);
        // New kinds are appended, so the indexes already stored keep pointing to the same kind.
        if (i < 0) { basis.padSoorten.add(soort); i = basis.padSoorten.size() - 1; }
        basis.paden[x * 104 + z] = (byte) (i + 1);
    }

    static boolean neemPad(Base basis, int x, int z) {
        String s = padOp(basis, x, z);
        if (s == null) return false;
        basis.paden[x * 104 + z] = 0;
        // The removed path goes back into stock under the kind that padOp reports.
        basis.padVoorraad.merge(s, 1, Integer::sum);
        return true;
    }

    public static int tegels(Base basis) {
        int n = 0;
        for (byte p : basis.paden) if (p != 0) n++;
        return n;
    }

    /**
     * Van het {@code w}-bij-{@code h}-raampje vanaf {@code (x, z)}: elk pad dat erop lag, gaat in de
     * voorraad. Geeft het aantal weggehaalde paden.
     */
    public static int wijk(Base basis, int x, int z, int w, int h) {
        int n = 0;
        // A w or h of 0 or less removes nothing, and off-plot tiles are skipped by padOp.
        for (int dx = 0; dx < w; dx++) for (int dz = 0; dz < h; dz++) {
            if (neemPad(basis, x + dx, z + dz)) n++;
        }
        return n;
    }

    // ---- trekken ----

    /** Waarom deze tegel deze soort niet krijgt, of {@code null} als het wel kan. */
    @Nullable
    public static Base.Fout tegelFout(Base basis, String soort, int x, int z) {
        // The order of these checks decides which error is reported.
        if (!Plot.opPlot(x, z)) return new Base.Fout("erfenis.fout.buiten");
        if (!basis.open(x, z)) return new Base.Fout("erfenis.fout.overwoekerd");
        if (basis.op(x, z) != null) return new Base.Fout("erfenis.decowinkel.fout.gebouw");
        Base.Deco deco = basis.decoOp(x, z);

        if (DecoWinkel.isPad(soort)) {
            if (deco != null) return new Base.Fout("erfenis.decowinkel.fout.deco");
            // A path may replace a different kind of path; only the same kind counts as already
            // there.
            return soort.equals(padOp(basis, x, z)) ? new Base.Fout("erfenis.decowinkel.fout.al") : null;
        }
        // deco: niet op andere deco en niet op een pad
        if (deco != null) return deco.id().equals(soort)
                ? new Base.Fout("erfenis.decowinkel.fout.al")
                : new Base.Fout("erfenis.decowinkel.fout.deco");
        return padOp(basis, x, z) != null ? new Base.Fout("erfenis.decowinkel.fout.op_pad") : null;
    }

    /** Wat {@code trek} vragen zou, {@code [nieuw, vanZak, uitVoorraad]} — voor de kat uit de boom. */
    public static int[] kosten(Base basis, String soort, List<int[]> tegels) {
        DecoWinkel.Stuk s = DecoWinkel.stuk(soort);
        int prijs = s == null ? 0 : s.prijs();
        int voorraad = voorraad(basis, soort);
        int nieuw = 0, zak = 0, uitV = 0;
        // This works on a local count and changes nothing. Unlike trek, it does not check money,
        // hoeveLevel or STUK.
        for (int[] t : uniek(tegels)) {
            if (tegelFout(basis, soort, t[0], t[1]) != null) continue;
            nieuw++;
            if (voorraad > 0) { voorraad--; uitV++; } else zak += prijs;
        }
        return new int[] {nieuw, zak, uitV};
    }

    public static int voorraad(Base basis, String soort) {
        return DecoWinkel.isPad(soort)
                ? basis.padVoorraad.getOrDefault(soort, 0)
                : basis.decoOpslag.getOrDefault(soort, 0);
    }

    /**
     * Legt {@code soort} op de tegels: eerst uit de voorraad, daarna voor guhlden. Is het geld op, dan
     * stopt het leggen en meldt de uitkomst dat.
     */
    public static Uitkomst trek(Base basis, String soort, List<int[]> tegels) {
        DecoWinkel.Stuk s = DecoWinkel.stuk(soort);
        List<int[]> veranderd = new ArrayList<>();
        // Unknown kinds, STUK items and kinds above the farm level place nothing, and every tile
        // counts as skipped.
        if (s == null || s.soort() == DecoWinkel.Soort.STUK || basis.hoeveLevel() < s.vanaf()) {
            return new Uitkomst(0, 0, 0, tegels.size(), false, veranderd);
        }
        boolean pad = s.soort() == DecoWinkel.Soort.PAD;
        int gezet = 0, betaald = 0, uitVoorraad = 0, over = 0;
        boolean geldOp = false;
        for (int[] t : uniek(tegels)) {
            Base.Fout f = tegelFout(basis, soort, t[0], t[1]);
            // Tiles that already have this kind are not counted as skipped.
            if (f != null) { if (!"erfenis.decowinkel.fout.al".equals(f.key())) over++; continue; }

            if (voorraad(basis, soort) > 0) {
                // Removing a zero entry keeps only positive counts in the map.
                if (pad) { basis.padVoorraad.merge(soort, -1, Integer::sum); basis.padVoorraad.remove(soort, 0); }
                else { basis.decoOpslag.merge(soort, -1, Integer::sum); basis.decoOpslag.remove(soort, 0); }
                uitVoorraad++;
            } else {
                // Laying stops at the first tile that cannot be paid for. Tiles placed before it
                // stay placed and paid for.
                if (basis.guhlden < s.prijs()) { geldOp = true; break; }
                basis.guhlden -= s.prijs();
                betaald += s.prijs();
            }
            // neemPad first returns any other kind of path on the tile to stock.
            if (pad) { neemPad(basis, t[0], t[1]); zetPad(basis, t[0], t[1], soort); }
            else basis.deco.add(new Base.Deco(soort, t[0], t[1], 0));
            veranderd.add(t);
            gezet++;
        }
        // Cosiness depends only on deco, so path changes skip the recount.
        if (!pad) Knusheid.zet(basis, ErfenisDeco.knusheid(basis.deco));
        return new Uitkomst(gezet, betaald, uitVoorraad, over, geldOp, veranderd);
    }

    /** Welk pad of hekje er ook ligt, het gaat terug in de voorraad. */
    public static Uitkomst gum(Base basis, List<int[]> tegels) {
        List<int[]> veranderd = new ArrayList<>();
        boolean hek = false;
        for (int[] t : uniek(tegels)) {
            // A tile with a path cannot hold deco, so the fence check is needed only when there
            // was no path.
            if (neemPad(basis, t[0], t[1])) { veranderd.add(t); continue; }
            Base.Deco deco = basis.decoOp(t[0], t[1]);
            if (deco != null && DecoWinkel.isHek(deco.id())) {
                basis.deco.remove(deco);
                basis.decoOpslag.merge(deco.id(), 1, Integer::sum);
                veranderd.add(t);
                hek = true;
            }
        }
        if (hek) Knusheid.zet(basis, ErfenisDeco.knusheid(basis.deco));
        return new Uitkomst(veranderd.size(), 0, 0, 0, false, veranderd);
    }

    /** Ligt er op deze tegel iets dat {@code gum} kan weghalen? */
    public static boolean gumbaar(Base basis, int x, int z) {
        if (padOp(basis, x, z) != null) return true;
        Base.Deco deco = basis.decoOp(x, z);
        return deco != null && DecoWinkel.isHek(deco.id());
    }

    // ---- de aard van de streek ----

    /**
     * Alle tegels van {@code (x0, z0)} naar {@code (x1, z1)} (zonder het begin), telkens één stap in
     * x of z, waarbij de stap gekozen wordt die het dichtst bij de rechte lijn blijft.
     */
    public static List<int[]> stap(int x0, int z0, int x1, int z1) {
        List<int[]> l = new ArrayList<>();
        int x = x0, z = z0, n = 0;
        // Each step moves one tile in x or z, so the list has |x1-x0|+|z1-z0| entries, capped at
        // 416.
        while ((x != x1 || z != z1) && n++ < 416) {
            int dx = Integer.signum(x1 - x), dz = Integer.signum(z1 - z);
            // The cross product measures how far each candidate lies from the line, and ties move
            // z. Example: (0,0)→(2,1) gives (1,0),(1,1),(2,1).
            if (dx != 0 && (dz == 0 || Math.abs((x1 - x0) * (z + dz - z0) - (z1 - z0) * (x - x0))
                    > Math.abs((x1 - x0) * (z - z0) - (z1 - z0) * (x + dx - x0)))) x += dx; else z += dz;
            l.add(new int[] {x, z});
        }
        return l;
    }

    /** Codeert tegels als {@code "x,z;x,z;..."}. */
    public static String codeer(List<int[]> tegels) {
        StringBuilder sb = new StringBuilder();
        for (int[] t : tegels) {
            if (sb.length() > 0) sb.append(';');
            sb.append(t[0]).append(',').append(t[1]);
        }
        return sb.toString();
    }

    public static List<int[]> decodeer(String s) {
        List<int[]> l = new ArrayList<>();
        if (s == null || s.isEmpty()) return l;
        for (String deel : s.split(";")) {
            String[] xz = deel.split(",");
            // Malformed parts are skipped, and split drops trailing empty parts, so "3,4;" gives
            // one tile.
            if (xz.length != 2) continue;
            try { l.add(new int[] {Integer.parseInt(xz[0].trim()), Integer.parseInt(xz[1].trim())}); }
            catch (NumberFormatException ignored) { /* half ingevuld is niet erg */ }
            // The cap counts parsed tiles, not parts.
            if (l.size() >= MAX_STREEK) break;
        }
        return l;
    }

    static List<int[]> uniek(List<int[]> tegels) {
        Set<Long> gezien = new LinkedHashSet<>();
        List<int[]> l = new ArrayList<>();
        for (int[] t : tegels) {
            // This uses the same packing as sleutel, and the first occurrence keeps its place.
            if (gezien.add(((long) t[0] << 32) ^ (t[1] & 0xffffffffL))) l.add(t);
        }
        return l;
    }
}
