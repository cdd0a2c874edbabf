package nl.qualero.guhs.feature.mijnspellen.karretjes;

import static java.lang.Integer.signum;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.util.Comparator.comparingInt;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nullable;

import nl.qualero.guhs.feature.spelen.Niveau;

/**
 * Het spoornet van De Ertskarretjes: alle data en alle wiskunde, zonder
 * Minecraft eromheen.
 *
 * <h2>De boom, niet de rails</h2>
 * Het spoor bestaat nergens los uit. Je bouwt het uit wissels en bakken, en
 * de rails volgen als afgeleide.
 *
 * <h2>Twee assen</h2>
 * u loopt langs je spoor, v loodrecht erop; de stam ligt op v=0.
 *
 * <h2>Hoe de scenario's ontstaan</h2>
 * De scenario's worden gerealiseerd als procedurele code die tijdens runtime
 * de scenario's uit bouwt. Bij het uit bouwen wordt alle nodige data voor het 
 * spel gevuld: aantal wissels, aantal bakken, de coordinaten van al deze 
 * objecten, en niet onbelangrijk, de ertsen!
 */
public final class KarretjesNet {

    // ===== De ertsen =====

    public enum Erts {
        KOLEN("guhs:kolenerts_vilt", "minecraft:coal_ore"),
        IJZER("guhs:ijzererts_vilt", "minecraft:iron_ore"),
        GOUD("guhs:gouderts_vilt", "minecraft:gold_ore"),
        VADS("guhs:vadserts_vilt", "minecraft:pink_wool"),
        KAASKNABBEL("guhs:kaasknabbelerts_vilt", "minecraft:yellow_wool"),
        DIAMANT("guhs:diamanterts_vilt", "minecraft:diamond_ore");

        /** Het vilten blok op de bak. */
        public final String blok;
        /** Het reserveblok. */
        public final String reserve;

        Erts(String blok, String reserve) {
            this.blok = blok;
            this.reserve = reserve;
        }

        public String id() {
            // Locale.ROOT keeps the result the same whatever the default locale is. For example,
            // KAASKNABBEL gives "kaasknabbel".
            return name().toLowerCase(Locale.ROOT);
        }
    }

    // ===== Cellen =====

    /** Een cel op papier: u langs de baan, v loodrecht erop (het spoor ligt op v=0). */
    public record Punt(int u, int v) {
        public Punt plus(int du, int dv) {
            return new Punt(u + du, v + dv);
        }
    }

    /**
     * De vier kanten van een vakje, in u-v.
     */
    public enum Kant {
        VOOR(1, 0),
        ACHTER(-1, 0),
        LINKS(0, -1),
        RECHTS(0, 1);

        public final int du, dv;

        Kant(int du, int dv) {
            this.du = du;
            this.dv = dv;
        }

        /** De kant die van {@code a} naar {@code b} wijst, of {@code null}. */
        @Nullable
        public static Kant van(Punt a, Punt b) {
            for (Kant k : values()) {
                if (b.u() - a.u() == k.du && b.v() - a.v() == k.dv) return k;
            }
            return null;
        }
    }

    // ===== De boom: wisselboom =====

    /**
     * Een knoop in de wisselboom: een wissel of een bak.
     */
    public sealed interface Knoop permits Wissel, Bak {
        /** De cel van deze knoop. */
        Punt p();
    }

    /** Een wissel: twee takken, en {@link #kies} geeft de tak bij de stand (true = rechtsaf). */
    public record Wissel(int nr, Punt p, Knoop links, Knoop rechts) implements Knoop {
        public Knoop kies(boolean rechtsaf) {
            return rechtsaf ? rechts : links;
        }
    }

    /** Een bak, met het erts dat er op ligt. */
    public record Bak(int nr, Punt p, Erts erts) implements Knoop {
    }

    // ===== Baan =====

    /**
     * Een gebouwde baan, vlak: de wissels en bakken genummerd.
     */
    public record Baan(
            Niveau niveau,
            Wissel wortel,
            List<Wissel> wissels,
            List<Bak> bakken,
            int vMin, int vMax, int uMax
    ) {
        /** Elk erts dat op deze baan te winnen valt. */
        public List<Erts> ertsen() {
            // Keeps the order of the bakken (by nr) and lists each erts once.
            return bakken.stream().map(Bak::erts).distinct().toList();
        }
    }

    /** Alle drie de scenarios, makkelijk, medium, en lastig, op volgorde van niveau. */
    public static final List<Baan> BANEN;

    static {
        List<Baan> banen = new ArrayList<>();

        // ===== Makkelijk: 2 wissels, 3 bakken, drie soorten erts
        banen.add(baan(
                Niveau.MAKKELIJK,
                new Bouwer().wissel(2, 0,
                        // LEFT OF BUILDER
                        b -> b.wissel(5, -3,
                                l -> l.bak(8, -5, Erts.KOLEN),
                                r -> r.bak(8, -1, Erts.IJZER)),
                        // RIGHT OF BUILDER
                        b -> b.bak(8, 3, Erts.VADS)
                )
        ));

        // ===== Medium: 3 wissels, 4 bakken
        banen.add(baan(
                Niveau.MEDIUM,
                new Bouwer().wissel(2, 0,
                        // LEFT OF BUILDER
                        b -> b.wissel(5, -4,
                                l -> l.bak(9, -6, Erts.KOLEN),
                                r -> r.bak(9, -2, Erts.GOUD)),
                        // RIGHT OF BUILDER
                        b -> b.wissel(5, 4,
                                l -> l.bak(9,  2, Erts.VADS),
                                r -> r.bak(9,  6, Erts.IJZER))
                        )
        ));

        // ===== Lastig: 5 wissels, 6 bakken
        banen.add(baan(
                Niveau.LASTIG,
                new Bouwer().wissel(2, 0,
                        b -> b.wissel(5, -5,
                                l -> l.wissel(8, -7,
                                        ll -> ll.bak(11, -9, Erts.KOLEN),
                                        lr -> lr.bak(11, -5, Erts.DIAMANT)),
                                r -> r.bak(11, -2, Erts.GOUD)),
                        b -> b.wissel(5, 5,
                                l -> l.bak(11,  2, Erts.KAASKNABBEL),
                                r -> r.wissel(8, 7,
                                        rl -> rl.bak(11, 5, Erts.IJZER),
                                        rr -> rr.bak(11, 9, Erts.VADS)))
                )
        ));
        BANEN = List.copyOf(banen);
    }

    /** De baan voor dit niveau. */
    public static Baan baan(Niveau niveau) {
        // BANEN holds the levels in the order they are added, so this relies on MAKKELIJK, MEDIUM
        // and LASTIG having ordinals 0, 1 and 2; a Niveau with ordinal 3 or higher throws
        // IndexOutOfBoundsException.
        return BANEN.get(niveau.ordinal());
    }

    // ===== Bouwer =====

    /**
     * Een hulpje dat een spoor opbouwt uit wissels en bakken.
     */
    private static final class Bouwer {

        /** Wordt gebruikt bij het bouwen van een spoor, een wissel met tak links en rechts. */
        Knoop wissel(int u, int v, Function<Bouwer, Knoop> links, Function<Bouwer, Knoop> rechts) {
            // nr -1 marks "not yet numbered"; baan() numbers the tree afterwards. Java evaluates
            // arguments left to right, so the left tak is built before the right.
            return new Wissel(-1, new Punt(u, v), links.apply(this), rechts.apply(this));
        }

        /** Wordt gebruikt bij het bouwen van een spoor, een bak. */
        Knoop bak(int u, int v, Erts erts) {
            return new Bak(-1, new Punt(u, v), erts);
        }
    }

    /** Nummert de wissels en bakken van een gebouwde boom en maakt er een baan van. */
    private static Baan baan(Niveau niveau, Knoop wortel) {
        // Maak lijst
        List<Punt> wisselPunten = new ArrayList<>();
        List<Punt> bakPunten = new ArrayList<>();
        // Voeg de punten van de boom toe aan de lijsten
        verzamel(wortel, wisselPunten, bakPunten);

        // Sorteer de lijsten op hun v-positie.
        wisselPunten.sort(comparingInt(Punt::v));
        // Numbers go by v, lowest first, not by tree order. For Makkelijk the wissel at (5,-3)
        // gets nr 0 and the one at (2,0) gets nr 1; the bakken at v -5, -1 and 3 get 0, 1 and 2.
        // The sort is stable, so equal v keeps the order from verzamel.
        bakPunten.sort(comparingInt(Punt::v));

        // Numbers come from indexOf on equal Punt values, so two wissels or two bakken on the same
        // cell would get the same nr.
        Knoop genummerd = nummer(wortel, wisselPunten, bakPunten);
        List<Wissel> wissels = new ArrayList<>();
        List<Bak> bakken = new ArrayList<>();
        verzamelGenummerd(genummerd, wissels, bakken);
        // After sorting, wissels.get(i).nr() == i. The standen arrays are indexed by wissel nr, so
        // their length is wissels().size().
        wissels.sort(comparingInt(Wissel::nr));
        bakken.sort(comparingInt(Bak::nr));

        // Starting at 0 keeps the stam line v=0 inside the range even when every bak lies on one
        // side. Only bakken widen the range, since they are the outermost cells of each tak.
        int vMin = 0, vMax = 0, uMax = 0;
        for (Bak b : bakken) {
            vMin = min(vMin, b.p().v());
            vMax = max(vMax, b.p().v());
            uMax = max(uMax, b.p().u());
        }

        // The cast works because every scenario starts with a wissel; a tree whose root is a bak
        // would throw ClassCastException here.
        return new Baan(niveau, (Wissel) genummerd, List.copyOf(wissels), List.copyOf(bakken),
                vMin, vMax, uMax);
    }

    /**
     * Verzamelt de punten van alle wissels en bakken in de boom.
     */
    private static void verzamel(Knoop k, List<Punt> wissels, List<Punt> bakken) {
        if (k instanceof Wissel w) {
            wissels.add(w.p());
            verzamel(w.links(), wissels, bakken);
            verzamel(w.rechts(), wissels, bakken);
        } else {
            bakken.add(k.p());
        }
    }

    private static Knoop nummer(Knoop k, List<Punt> wissels, List<Punt> bakken) {
        if (k instanceof Wissel w) {
            return new Wissel(wissels.indexOf(w.p()), w.p(),
                    nummer(w.links(), wissels, bakken),
                    nummer(w.rechts(), wissels, bakken));
        }
        Bak b = (Bak) k;
        return new Bak(bakken.indexOf(b.p()), b.p(), b.erts());
    }

    private static void verzamelGenummerd(Knoop k, List<Wissel> wissels, List<Bak> bakken) {
        if (k instanceof Wissel w) {
            wissels.add(w);
            verzamelGenummerd(w.links(), wissels, bakken);
            verzamelGenummerd(w.rechts(), wissels, bakken);
        } else {
            bakken.add((Bak) k);
        }
    }

    // ===== De rails =====

    /** Het beginpunt van de stam, op v = 0. */
    public static final Punt START = new Punt(-3, 0);

    /** Positie van de hendel. */
    public static final int HENDEL_U = -1;
    public static final int HENDEL_Y = 6;
    /** Positie van het balkon. */
    public static final int BALKON_U = -3;
    public static final int BALKON_Y = 5;

    /**
     * De rechte stam van {@link #START} tot en met de eerste wissel, cel voor cel.
     * @param baan het scenario, waaruit de data wordt gehaald
     * @return een lijst met coordinaten
     */
    public static List<Punt> stam(Baan baan) {
        List<Punt> out = new ArrayList<>();
        // Includes the wortel cell itself. For u from -3 to 2 this gives 6 cells.
        for (int u = START.u(); u <= baan.wortel().p().u(); u++) out.add(new Punt(u, 0));
        return out;
    }

    /**
     * Van een wissel naar zijn tak, cel voor cel: eerst langs v, dan langs u.
     * De cel van de wissel hoort erbij, zodat de tweede cel aangeeft
     * aan welke kant de tak ligt.
     */
    public static List<Punt> tak(Punt van, Knoop naar) {
        List<Punt> out = new ArrayList<>();
        out.add(van);
        int stap = signum(naar.p().v() - van.v());
        // Runs up to and including naar.v. Example: from (2,0) to (5,-3), stap is -1, giving
        // (2,-1), (2,-2), (2,-3). When stap is 0 the loop is skipped.
        for (int v = van.v() + stap; stap != 0 && v != naar.p().v() + stap; v += stap) {
            out.add(new Punt(van.u(), v));
        }
        // Only walks toward higher u, so naar must lie at a higher u than van. Continuing the
        // example: (3,-3), (4,-3), (5,-3). That is 1 + |dv| + du = 7 cells.
        for (int u = van.u() + 1; u <= naar.p().u(); u++) {
            out.add(new Punt(u, naar.p().v()));
        }
        return out;
    }

    /** De bak waar de kar uitkomt met deze standen van de wissels. */
    public static Bak route(Baan baan, boolean[] standen) {
        Knoop k = baan.wortel();
        while (k instanceof Wissel w) k = w.kies(stand(standen, w.nr()));
        return (Bak) k;
    }

    /** De stand waarin de wissels staan als je in deze bak wil komen. */
    public static boolean[] standenNaar(Baan baan, Bak doel) {
        boolean[] out = new boolean[baan.wissels().size()];
        // Wissels off the path to doel stay false. If no bak with the nr of doel exists, the whole
        // array stays false.
        zoek(baan.wortel(), doel, out);
        return out;
    }

    /**
     * Matches on nr, not on identity. The left tak is searched first.
     */
    private static boolean zoek(Knoop k, Bak doel, boolean[] out) {
        if (k instanceof Bak b) return b.nr() == doel.nr();
        Wissel w = (Wissel) k;
        if (zoek(w.links(), doel, out)) {
            out[w.nr()] = false;
            return true;
        }
        if (zoek(w.rechts(), doel, out)) {
            out[w.nr()] = true;
            return true;
        }
        return false;
    }

    private static boolean stand(boolean[] standen, int nr) {
        return nr >= 0 && nr < standen.length && standen[nr];
    }

    // ===== Rail blokjes uitbouwen en weergave =====

    /**
     * Alle stukken spoor die verbonden zijn, elke cel met welke kanten open zijn.
     * De cel van een bak zelf krijgt geen rail; de cel ervoor staat naar voren open.
     */
    public static Map<Punt, Set<Kant>> rails(Baan baan) {
        Map<Punt, Set<Kant>> out = new LinkedHashMap<>();
        verbind(out, stam(baan));
        // Opens the start cell to the back, so the stam does not end blind at START.
        out.computeIfAbsent(START, k -> EnumSet.noneOf(Kant.class)).add(Kant.ACHTER);
        takken(baan.wortel(), out);
        return out;
    }

    private static void takken(Knoop k, Map<Punt, Set<Kant>> out) {
        if (!(k instanceof Wissel w)) return;
        for (Knoop naar : List.of(w.links(), w.rechts())) {
            List<Punt> cellen = tak(w.p(), naar);
            if (naar instanceof Bak) {
                // Drops the bak cell, so the last kept cell is the one in front of it. tak always
                // holds at least two cells, so one is always left.
                cellen = cellen.subList(0, cellen.size() - 1);
                Punt laatste = cellen.get(cellen.size() - 1);
                verbind(out, cellen);
                out.computeIfAbsent(laatste, x -> EnumSet.noneOf(Kant.class)).add(Kant.VOOR);
            } else {
                verbind(out, cellen);
            }
            takken(naar, out);
        }
    }

    private static void verbind(Map<Punt, Set<Kant>> out, List<Punt> cellen) {
        for (int i = 0; i < cellen.size(); i++) {
            // Cells shared by several pieces, such as a wissel cell, collect the kanten of all of
            // them.
            Set<Kant> kanten = out.computeIfAbsent(cellen.get(i), x -> EnumSet.noneOf(Kant.class));
            // Consecutive cells from tak and stam are always one step apart, so Kant.van never
            // returns null here. A null would make EnumSet.add throw.
            if (i > 0) kanten.add(Kant.van(cellen.get(i), cellen.get(i - 1)));
            if (i + 1 < cellen.size()) kanten.add(Kant.van(cellen.get(i), cellen.get(i + 1)));
        }
    }

    /**
     * Welke twee kanten in-game getoond worden.
     * Bij een wissel achter en de tak die de stand aangeeft, anders de eerste
     * twee open kanten, of achter naar voor als er minder dan twee zijn.
     */
    public static Kant[] getoond(Baan baan, Punt cel, Set<Kant> kanten, boolean[] standen) {
        for (Wissel w : baan.wissels()) {
            if (w.p().equals(cel)) {
                // get(1) is the first cell after the wissel, so it gives the side the chosen tak
                // starts on.
                Punt tak = tak(cel, w.kies(stand(standen, w.nr()))).get(1);
                return new Kant[]{Kant.ACHTER, Kant.van(cel, tak)};
            }
        }
        Kant[] k = kanten.toArray(new Kant[0]);
        // For the EnumSets from rails the order is declaration order (VOOR, ACHTER, LINKS,
        // RECHTS), so a cell with three or more kanten shows the first two in that order.
        return k.length >= 2 ? new Kant[]{k[0], k[1]} : new Kant[]{Kant.ACHTER, Kant.VOOR};
    }

    // ===== De rit =====

    /**
     * De kar over het net. Rijdt cel voor cel van knoop naar knoop en kiest
     * bij elke wissel de tak volgens de stand op dat moment.
     */
    public static final class Rit {
        public final Baan baan;
        public final Erts erts;

        /** De cellen van het huidige stuk rail. */
        private List<Punt> cellen;
        /** De knoop die we naar toe rijden. */
        private Knoop doel;
        /** Waar we op ons segment zijn. */
        private double d;
        @Nullable
        private Bak aangekomen;
        /** De totaal afgelegde afstand. */
        private double totaal;

        public Rit(Baan baan, Erts erts) {
            this.baan = baan;
            this.erts = erts;
            this.cellen = stam(baan);
            this.doel = baan.wortel();
        }

        /** Beweegt de rit; geeft de bak bij aankomst, anders {@code null}. */
        @Nullable
        public Bak stap(double snelheid, boolean[] standen) {
            if (aangekomen != null) return null;
            d += snelheid;
            // Counts the whole step, including any part past the bak on arrival.
            totaal += snelheid;
            // A segment of n cells is n-1 long. The loop lets one large step pass several knopen.
            // Each wissel is read at the moment the kar reaches it.
            while (d >= cellen.size() - 1) {
                // The next segment starts at the wissel cell, so the leftover d carries on without
                // a jump.
                d -= (cellen.size() - 1);
                if (doel instanceof Bak b) {
                    aangekomen = b;
                    d = 0;
                    // Two copies of the bak cell keep index i+1 valid in positie and richting.
                    // Kant.van gives null for them, so richting falls back to VOOR.
                    cellen = List.of(b.p(), b.p());
                    return b;
                }
                Wissel w = (Wissel) doel;
                Knoop naar = w.kies(stand(standen, w.nr()));
                cellen = tak(w.p(), naar);
                doel = naar;
            }
            return null;
        }

        @Nullable
        public Bak aangekomen() {
            return aangekomen;
        }

        public double totaal() {
            return totaal;
        }

        /** De positie op papier, in u-v. */
        public double[] positie() {
            // The clamp keeps i+1 inside the list when d is at the very end. Example: with 6 cells
            // and d = 2.5, the kar is halfway between cell 2 and cell 3.
            int i = min((int) Math.floor(d), cellen.size() - 2);
            double f = d - i;
            Punt a = cellen.get(i), b = cellen.get(i + 1);
            return new double[]{a.u() + (b.u() - a.u()) * f, a.v() + (b.v() - a.v()) * f};
        }

        /**
         * De kant waar de kar nu heen beweegt.
         *
         * Zonder richting, zoals na aankomst, is dit {@link Kant#VOOR}.
         */
        public Kant richting() {
            int i = min((int) Math.floor(d), cellen.size() - 2);
            Kant k = Kant.van(cellen.get(i), cellen.get(i + 1));
            return k == null ? Kant.VOOR : k;
        }

        /** Knoop die we nu naartoe rijden. */
        public Knoop doel() {
            return doel;
        }
    }

    private KarretjesNet() {}
}
