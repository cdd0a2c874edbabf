package nl.qualero.guhs.feature.erfenis.kaart;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Een bestelling: een lijst regels (goed + aantal) met een beloning die
 * volgt uit de marktwaarde van de goederen maal een factor die van de
 * relatie afhangt.
 */
public final class Bestelling {

    public static final int HEEN = 0, OPEN = 1, TERUG = 2, WACHT = 3;

    // Beloningsfactor per relatie-niveau (2,5 / 3,0 / 3,5 / 4,0).
    public static final double LAGER = 2.5, GELIJK = 3.0, HOGER = 3.5, STER = 4.0;

    // Minimale en maximale totaalwaarde per tier (index 1..5).
    static final int[] MIN_F = {0, 40, 120, 300, 600, 1000};
    static final int[] MAX_F = {0, 80, 250, 500, 1000, 1800};
    // Minimaal en maximaal aantal stuks per tier (index 1..5).
    static final int[] MIN_N = {0, 5, 10, 15, 20, 25};
    static final int[] MAX_N = {0, 15, 30, 40, 50, 60};
    // Kans (in %) op een deco, per relatie-niveau (laag, gelijk, hoog).
    static final int[] DECO_KANS = {3, 8, 15};

    public record Regel(String goed, int n) {}

    public int fase = WACHT;
    public long start, eind;
    public boolean ster;
    public UUID dorp = new UUID(0L, 0L);
    public int relatie;
    public final List<Regel> regels = new ArrayList<>();
    public int beloning;
    public String deco = "";
    public int reden;
    public String hulp = "";
    public boolean geweigerd;
    public boolean oma;

    public double factor() {
        return ster ? STER : relatie < 0 ? LAGER : relatie > 0 ? HOGER : GELIJK;
    }

    /** Wat je ervoor krijgt: met hulp komt er 20% bij de beloning. */
    public int uitbetaling() {
        // For example, a reward of 45 pays out round(54.0) = 54.
        return hulp.isEmpty() ? beloning : (int) Math.round(beloning * 1.2);
    }

    /** Totaal aantal stuks in de bestelling. */
    public int aantalGoederen() {
        int n = 0;
        for (Regel r : regels) n += r.n();
        return n;
    }

    /**
     * The relation is clamped to -1..1 so it maps onto DECO_KANS index 0..2.
     */
    public int decoKans() { return ster ? 100 : DECO_KANS[Math.max(-1, Math.min(1, relatie)) + 1]; }

    /** Maak een nieuwe bestelling zonder maakbaar-filter. tier 1..5. */
    public void maak(Random rng, UUID dorp, int tier, int relatie, boolean ster, Predicate<BestelGoed> kanMaken) {
        maak(rng, dorp, tier, relatie, ster, kanMaken, g -> true);
    }

    /**
     * Maak een nieuwe bestelling. tier 1..5.
     *
     * - <b>maakbaar</b>: filtert de pot waaruit gekozen wordt. Blijft er
     *   niets over, dan wordt de volle tier gebruikt.
     * - <b>kanMaken</b>: bepaalt welke goederen uit de volgende tier mogen
     *   meekomen bij een goede relatie.
     */
    public void maak(Random rng, UUID dorp, int tier, int relatie, boolean ster,
                     Predicate<BestelGoed> kanMaken, Predicate<BestelGoed> maakbaar) {
        // The clamp keeps the tier arrays indexed within 1..5.
        tier = Math.max(1, Math.min(5, tier));
        this.dorp = dorp;
        this.relatie = Math.max(-1, Math.min(1, relatie));
        this.ster = ster;
        regels.clear(); hulp = ""; geweigerd = false; deco = "";

        // Totaalwaarde van de bestelling.
        double rijk = MIN_F[tier] + rng.nextDouble() * (MAX_F[tier] - MIN_F[tier]);
        // With the neutral factor 3.0, the reward ends up around rijk.
        double waarde = rijk / 3;

        // Aantal soorten en maximum aantal stuks; ster vergroot, een lage
        // relatie verkleint de bestelling.
        int soorten = tier == 1 ? 1 + rng.nextInt(2) : tier <= 3 ? 2 + rng.nextInt(2) : 3 + rng.nextInt(2);
        int maxN = MAX_N[tier];
        // Integer arithmetic is used here, so maxN 15 becomes 22 with ster and 11 with a low
        // relation.
        if (ster) { waarde *= 1.6; soorten = tier == 1 ? 2 : tier <= 3 ? 3 : 4; maxN = maxN * 3 / 2; }
        else if (this.relatie < 0) { waarde *= 0.7; soorten = Math.max(1, soorten - 1); maxN = maxN * 3 / 4; }

        // Pot: eerst gefilterd op maakbaar (anders de volle tier), daarna
        // vallen te goedkope goederen af.
        List<BestelGoed> kan = alleen(BestelGoed.totTier(tier), maakbaar);
        // When the filter leaves nothing, both the pot and the own-tier choice fall back to the
        // unfiltered tier.
        boolean gefilterd = !kan.isEmpty();
        // The minimum unit value keeps the count of pieces down. For example, at tier 1 with
        // waarde 20 and maxN 15, goods below 20 / 22.5 ≈ 0.89 drop out.
        List<BestelGoed> pot = duur(gefilterd ? kan : BestelGoed.totTier(tier), waarde / (maxN * 1.5), soorten);

        List<BestelGoed> gekozen = new ArrayList<>();

        // Vanaf tier 2 komt er altijd één goed uit de eigen tier in.
        List<BestelGoed> eigenTier = gefilterd ? alleen(BestelGoed.vanTier(tier), maakbaar) : BestelGoed.vanTier(tier);
        if (tier > 1 && !eigenTier.isEmpty()) {
            List<BestelGoed> eigen = duur(eigenTier, waarde / (maxN * 1.5), 1);
            gekozen.add(eigen.get(rng.nextInt(eigen.size())));
        }
        // Vul aan uit de pot.
        while (gekozen.size() < soorten && gekozen.size() < pot.size()) {
            BestelGoed g = pot.get(rng.nextInt(pot.size()));
            if (!gekozen.contains(g)) gekozen.add(g);
        }
        // Goede relatie: soms wordt het laatste goed vervangen door een goed
        // uit de volgende tier dat je kan maken.
        if (this.relatie > 0 && !ster && tier < 5 && rng.nextBoolean()) {
            List<BestelGoed> volgende = new ArrayList<>();
            for (BestelGoed g : BestelGoed.vanTier(tier + 1)) if (kanMaken.test(g) && !gekozen.contains(g)) volgende.add(g);
            // The replacement always takes the last slot, so a good from the own tier added first
            // stays in.
            if (!volgende.isEmpty()) gekozen.set(gekozen.size() - 1, volgende.get(rng.nextInt(volgende.size())));
        }

        // Verdeel de waarde over de soorten (mét een randje), reken om naar aantallen.
        double[] w = new double[gekozen.size()];
        double som = 0;
        // Weights lie in [1, 2), so no kind gets more than twice the share of another.
        for (int i = 0; i < w.length; i++) { w[i] = 1 + rng.nextDouble(); som += w[i]; }
        int[] n = new int[w.length];
        int totaal = 0;
        for (int i = 0; i < w.length; i++) {
            // Each kind's share of the value is divided by its unit value to get a count, and
            // every line gets at least one piece. With two kinds weighted 1.2 and 1.8, the first
            // gets 40% of waarde.
            n[i] = Math.max(1, (int) Math.round(waarde * w[i] / som / gekozen.get(i).waarde));
            totaal += n[i];
        }
        if (totaal > maxN) {
            double s = (double) maxN / totaal;
            // Scaling rounds down, but the floor of 1 per line can still leave the total slightly
            // above maxN.
            for (int i = 0; i < n.length; i++) n[i] = Math.max(1, (int) Math.floor(n[i] * s));
        }
        double echteWaarde = 0;
        for (int i = 0; i < n.length; i++) {
            // Rounding happens after scaling, and the reward is computed from these final counts,
            // so it matches what is actually asked.
            n[i] = mooi(n[i]);
            regels.add(new Regel(gekozen.get(i).id, n[i]));
            echteWaarde += n[i] * gekozen.get(i).waarde;
        }

        // Beloning = echte marktwaarde × factor, afgerond op 5.
        beloning = Math.max(5, (int) Math.round(echteWaarde * factor() / 5) * 5);
        // The reason index is 0..7 for a ster order and 0..19 otherwise.
        reden = rng.nextInt(ster ? STER_REDENEN : REDENEN);
    }

    /** Alleen de goederen die de test doorstaan. */
    private static List<BestelGoed> alleen(List<BestelGoed> l, Predicate<BestelGoed> test) {
        List<BestelGoed> r = new ArrayList<>();
        for (BestelGoed g : l) if (test.test(g)) r.add(g);
        return r;
    }

    /** Goederen met waarde ≥ min; zijn dat er minder dan nodig, dan de hele lijst. */
    private static List<BestelGoed> duur(List<BestelGoed> l, double min, int nodig) {
        List<BestelGoed> r = new ArrayList<>();
        for (BestelGoed g : l) if (g.waarde >= min) r.add(g);
        // The fallback to the full list means the pot is only smaller than nodig when l itself is.
        return r.size() >= nodig ? r : l;
    }

    // Aantal mogelijke redenen voor een gewone en voor een ster-bestelling.
    public static final int REDENEN = 20;
    public static final int STER_REDENEN = 8;
    /** Aantallen boven 20 worden afgerond op een veelvoud van 5. */
    static int mooi(int n) { return n > 20 ? (n / 5) * 5 : n; }

    // --- NBT ---------------------------------------------------------------
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putInt("Fase", fase); t.putLong("Start", start); t.putLong("Eind", eind);
        t.putBoolean("Ster", ster); t.store("Dorp", UUIDUtil.CODEC, dorp); t.putInt("Relatie", relatie);
        ListTag l = new ListTag();
        for (Regel r : regels) { CompoundTag c = new CompoundTag(); c.putString("G", r.goed()); c.putInt("N", r.n()); l.add(c); }
        t.put("Regels", l); t.putInt("Beloning", beloning); t.putString("Deco", deco);
        t.putInt("Reden", reden); t.putString("Hulp", hulp); t.putBoolean("Geweigerd", geweigerd); t.putBoolean("Oma", oma);
        return t;
    }

    public static Bestelling load(CompoundTag t) {
        Bestelling b = new Bestelling();
        // Missing keys fall back to defaults, so a tag without Fase loads as WACHT.
        b.fase = t.getIntOr("Fase", WACHT); b.start = t.getLongOr("Start", 0); b.eind = t.getLongOr("Eind", 0);
        b.ster = t.getBooleanOr("Ster", false);
        b.dorp = t.read("Dorp", UUIDUtil.CODEC).orElse(new UUID(0L, 0L)); b.relatie = t.getIntOr("Relatie", 0);
        for (Tag e : t.getListOrEmpty("Regels")) if (e instanceof CompoundTag c)
            b.regels.add(new Regel(c.getStringOr("G", "ei"), c.getIntOr("N", 1)));
        b.beloning = t.getIntOr("Beloning", 0); b.deco = t.getStringOr("Deco", "");
        b.reden = t.getIntOr("Reden", 0); b.hulp = t.getStringOr("Hulp", "");
        b.geweigerd = t.getBooleanOr("Geweigerd", false); b.oma = t.getBooleanOr("Oma", false);
        return b;
    }
}
