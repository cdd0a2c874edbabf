package nl.qualero.guhs.feature.erfenis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

import nl.qualero.guhs.feature.erfenis.vorm.GebouwVormen;

/**
 * De spelersbasis: gebouwen, voorraad, bouwklussen, plukjes, kavels en het dorpje.
 *
 * <p><b>Tijd.</b> De base rekent in milliseconden. {@link #bijwerken(long)} rekent in brokjes af tot
 * "nu": tot elke bouwklus die afloopt en elke intrek van een bewoner.
 */
public final class Base {
    public static final int START_GUHLDEN = 300;
    public static final Map<Goed, Integer> START_GOED = Map.of(Goed.PLANK, 50, Goed.EI, 10);

    /** Een lopende bouwklus: een gebouw dat naar level {@code naar} gaat, of een plukje dat wordt
     *  opgeruimd. {@code ref} is het gebouw-id of de plukje-index. */
    public record Bouw(int soort, int ref, int naar, long start, long eind) {
        public static final int GEBOUW = 0;
        public static final int PLUKJE = 1;

        /** Voortgang tussen 0 en 1 op tijdstip {@code nu}. */
        public float voortgang(long nu) {
            // eind ≤ start (a build with a duration of 0) counts as finished, which also avoids
            // dividing by zero.
            return eind <= start ? 1.0F : Math.max(0.0F, Math.min(1.0F, (float) (nu - start) / (eind - start)));
        }
    }

    /** Een melding of foutmelding: een vertaalsleutel met zijn argumenten. */
    public record Fout(String key, String... args) {}

    /** Een geplaatst decoblok op tegel ({@code x,z}). */
    public record Deco(String id, int x, int z, int rot) {}

    /** Eén gebouw in een ontwerp voor {@link #vervangPlan}. */
    public record Plan(GebouwType type, int level, int x, int z, int rot) {}

    public final UUID id;
    @Nullable public UUID eigenaar; // null voor een NPC-dorp
    public String naam;
    /** true voor een NPC-dorp: dat produceert niets (zie {@link #bijwerken}). */
    public boolean npc;
    public int cx, cz;

    public final List<Gebouw> gebouwen = new ArrayList<>();
    public int volgendeId = 1;

    public final List<Bouw> bouwen = new ArrayList<>();

    // Voorraad. Goederen zijn decimaal intern, in hele eenheden geteld.
    public int guhlden;
    public final Map<Goed, Double> goederen = new EnumMap<>(Goed.class);
    public final Map<String, Integer> bouwblokSoorten = new LinkedHashMap<>(); // item-id → aantal

    /** Het dorpje: aantal bewoners. */
    public int bewoners;
    /** Wanneer de volgende intrek plaatsvindt (0 = geen intrek gepland). */
    public long volgendeIntrek;
    public int bestellingen;

    // Opgeruimde plukjes, per plukje-index.
    public final boolean[] opgeruimd = new boolean[72];

    /** Gekochte kavels als bitmasker: bit {@code i} hoort bij kavel {@code i}. Kopen kan pas als alle
     *  plukjes opgeruimd zijn. */
    public int kavels;

    // Vondsten uit opgeruimde plukjes.
    public final List<String> vondsten = new ArrayList<>();

    // Decoratie: deco-id → voorraad; wat geplaatst is, ligt als een {@link Deco} op de kaart.
    public final Map<String, Integer> decoOpslag = new LinkedHashMap<>();
    public final List<Deco> deco = new ArrayList<>();

    /** Het dorpspad, één byte per tegel van het 104×104-plot: 0 = geen pad. {@link #padSoorten} lijst
     *  welke soorten er zijn. */
    public byte[] paden = new byte[10816];
    public final List<String> padSoorten = new ArrayList<>();
    public final Map<String, Integer> padVoorraad = new LinkedHashMap<>();

    public int knusDeco;
    public int knusRecord;
    public transient int decobonnen;

    /** Hoofdwereld-items in het loket, per item-id; daaruit worden hoofdwereld-prijzen betaald. */
    public final Map<String, Integer> loket = new LinkedHashMap<>();

    /** Leverkisttegoed per goed, gecapt op {@code capPerUur × 8}; {@link #naarHuis} neemt ervan af. */
    public final Map<Goed, Double> leverTegoed = new EnumMap<>(Goed.class);
    public long leverBijgewerkt; // tijdstip (ms) waarop leverTegoed voor het laatst is bijgerekend

    public final List<Loge> loges = new ArrayList<>();
    /** Vadskracht; {@link #vkInDorp()} telt alleen tot de cap van de Vadsmast. */
    public int vk;

    /** Het eerste kippenhok is gratis zolang deze vlag staat. */
    public boolean kippenhokGratis = true;

    public transient boolean zaakKlaar;
    public boolean aangekomen;
    public int tutorial;
    public int knusGemeld;

    public final List<String> beloningen = new ArrayList<>();

    public long bijgewerkt;
    public boolean moetStempelen = true;

    // Niet opgeslagen: momenten, afgeronde klussen en meldingen voor de eerstvolgende beurt.
    public final transient List<String> momenten = new ArrayList<>();
    public final transient List<Bouw> klaar = new ArrayList<>();
    public final transient List<Fout> meldingen = new ArrayList<>();

    public Base(UUID id, @Nullable UUID eigenaar, String naam, boolean npc, int cx, int cz) {
        this.id = id;
        this.eigenaar = eigenaar;
        this.naam = naam;
        this.npc = npc;
        this.cx = cx;
        this.cz = cz;
    }

    /** Een nieuwe spelersbase met zijn start-uitrusting. */
    public static Base nieuw(UUID eigenaar, String naam, int cx, int cz, long nu) {
        // The owner's UUID doubles as the base id.
        Base b = new Base(eigenaar, eigenaar, naam, false, cx, cz);
        b.vulStart(nu);
        return b;
    }

    /** Geef een base zijn start-uitrusting: de hoeve, de startvoorraad, en geen bewoners. */
    public void vulStart(long nu) {
        gebouwen.clear(); volgendeId = 1;
        bouwen.clear();
        guhlden = START_GUHLDEN;
        goederen.clear();
        START_GOED.forEach((g, n) -> goederen.put(g, (double) n));
        bouwblokSoorten.clear();
        bewoners = 0; volgendeIntrek = 0; bestellingen = 0;
        java.util.Arrays.fill(opgeruimd, false);
        kavels = 0;
        vondsten.clear();
        decoOpslag.clear(); deco.clear();
        paden = new byte[10816]; padSoorten.clear(); padVoorraad.clear();
        knusDeco = 0; knusRecord = 0; loket.clear();
        // Een volle leverkist: cap × 8u aan tegoed.
        leverTegoed.clear();
        // Only goods with a positive capPerUur get credit, and each starts full at 8 hours' worth.
        for (Goed g : Goed.values()) if (g.capPerUur > 0) leverTegoed.put(g, g.capPerUur * 8.0);
        leverBijgewerkt = nu;
        kippenhokGratis = true;
        bijgewerkt = nu;
        // The hoeve is placed after bijgewerkt is set, at level 1, with no bouwklus.
        nieuwGebouw(GebouwType.HOEVE, 1, HOEVE_X, HOEVE_Z, 0, nu);
        moetStempelen = true;
    }

    /** Plek van de hoeve (11×11 tegels). */
    public static final int HOEVE_X = 41, HOEVE_Z = 41;

    /** Een NPC-dorp volgens een ontwerp; de guhlden worden gecapt op wat de hoeve toelaat. */
    public static Base npc(UUID id, String naam, int cx, int cz, List<Plan> plan, int guhlden, long nu) {
        Base b = new Base(id, null, naam, true, cx, cz);
        // allesOpen must run before vervangPlan, because vrij only accepts open tiles.
        b.allesOpen(); // een NPC-dorp toont het hele plot
        b.vervangPlan(plan, nu);
        b.guhlden = Math.max(0, Math.min(guhlden, Productie.guhldenCap(b.hoeveLevel())));
        return b;
    }

    /** Vervangt de gebouwen door {@code nieuwPlan}, op volgorde; wat niet past valt weg. Zonder hoeve
     *  in het plan komt er een op de vaste plek. */
    public void vervangPlan(List<Plan> nieuwPlan, long nu) {
        // Plan order matters. Earlier entries win overlaps, a second hoeve is skipped, and levels
        // are clamped to 1..topLevel.
        gebouwen.clear();
        volgendeId = 1;
        // Old bouwklussen point at building ids that are about to be reissued, so they are
        // dropped.
        bouwen.clear(); // een oud bouwklusje van wat er voorheen stond telt niet meer
        for (Plan p : nieuwPlan) {
            if (p.type() == GebouwType.HOEVE && hoeve() != null) continue; // slechts een hoeve
            int rot = p.rot() & 3;
            if (!vrij(p.x(), p.z(), p.type().b(rot), p.type().d(rot), -1)) continue;
            nieuwGebouw(p.type(), Math.max(1, Math.min(p.type().topLevel(), p.level())), p.x(), p.z(), rot, nu);
        }
        if (hoeve() == null && vrij(HOEVE_X, HOEVE_Z, 11, 11, -1))
            nieuwGebouw(GebouwType.HOEVE, 1, HOEVE_X, HOEVE_Z, 0, nu);
        // A replaced plan starts with a full village.
        bewoners = maxBewoners();
        moetStempelen = true;
    }
    /** Elk plukje en elke kavel open. */
    void allesOpen() {
        java.util.Arrays.fill(opgeruimd, true);
        // Bits 0..15 match the kavel range that kanKavel accepts.
        kavels = 0xFFFF;
    }

    /** Bouw een willekeurig NPC-dorp rond een hoeve van {@code hoeveLevel}. Deterministisch uit
     *  {@code seed}. */
    public static Base npc(UUID id, String naam, int cx, int cz, int hoeveLevel, long seed, long nu) {
        Base b = new Base(id, null, naam, true, cx, cz);
        b.allesOpen();
        Random rng = new Random(seed);
        int h = Math.max(1, Math.min(10, hoeveLevel));
        b.nieuwGebouw(GebouwType.HOEVE, h, HOEVE_X, HOEVE_Z, 0, nu);
        for (GebouwType t : GebouwType.values()) {
            if (t == GebouwType.HOEVE) continue; // één hoeve: zetten we hierboven
            int n = t.maxAantal(h);
            // Each type gets at most 300 placement attempts, so a crowded plot may end up with
            // fewer than maxAantal buildings.
            for (int i = 0, poging = 0; i < n && poging < 300; poging++) {
                int rot = rng.nextInt(4);
                // x runs from 2 to 101 − b, so the footprint ends by tile 101, inside the 104-wide
                // plot.
                int x = 2 + rng.nextInt(100 - t.b(rot));
                int z = 2 + rng.nextInt(100 - t.d(rot));
                if (b.vrij(x, z, t.b(rot), t.d(rot), -1)) {
                    // The level is 1..maxLevel(h), and never below 1 when maxLevel is 0.
                    b.nieuwGebouw(t, 1 + rng.nextInt(Math.max(1, t.maxLevel(h))), x, z, rot, nu);
                    i++;
                }
            }
        }
        b.bewoners = b.maxBewoners();
        // The nextInt bound includes the cap, so the result ranges from 0 to the cap inclusive.
        b.guhlden = rng.nextInt(Productie.guhldenCap(h) + 1);
        return b;
    }

    Gebouw nieuwGebouw(GebouwType type, int level, int x, int z, int rot, long nu) {
        Gebouw g = new Gebouw(volgendeId++, type, level, x, z, rot);
        g.palet = GebouwVormen.vormTier(type.id, Math.max(1, level));
        gebouwen.add(g);
        return g;
    }

    @Nullable public Gebouw gebouw(int id) {
        for (Gebouw g : gebouwen) if (g.id == id) return g;
        return null;
    }

    @Nullable public Gebouw op(int tx, int tz) {
        for (Gebouw g : gebouwen) if (g.bevat(tx, tz)) return g;
        return null;
    }

    @Nullable public Gebouw hoeve() {
        for (Gebouw g : gebouwen) if (g.type == GebouwType.HOEVE) return g;
        return null;
    }

    public int hoeveLevel() { Gebouw g = hoeve(); return g == null ? 1 : Math.max(1, g.level); }

    /** Hoogste palet dat de hoeve toelaat: één per twee hoeve-levels. */
    public int maxPalet() { return (hoeveLevel() + 1) / 2; }

    // ===== Opslag =====

    public int aantal(GebouwType type) {
        int n = 0;
        for (Gebouw g : gebouwen) if (g.type == type) n++;
        return n;
    }

    /** Hoogste level van een gebouwtype; 0 als je er geen hebt. */
    public int besteLevel(GebouwType type) {
        int l = 0;
        for (Gebouw g : gebouwen) if (g.type == type) l = Math.max(l, g.level);
        return l;
    }

    public int opslag() {
        int cap = 450;
        for (Gebouw g : gebouwen) if (g.type == GebouwType.OPSLAGSCHUUR) cap += Productie.opslagschuur(g.level);
        return cap;
    }

    public int opslagGebruikt() {
        double s = 0;
        for (double v : goederen.values()) s += v;
        // Rounding up with a 1e-6 slack means 12.0000001 (double drift) uses 12 slots, while 12.3
        // uses 13.
        return (int) Math.ceil(s - 1e-6);
    }

    public int opslagVrij() { return Math.max(0, opslag() - opslagGebruikt()); }

    /** Het aandeel dat één soort (in hele eenheden) van de opslag mag innemen — {@link Goed#opslagDeel}. */
    public int opslagCap(Goed g) { return Math.max(1, (int) Math.round(opslag() * g.opslagDeel())); }

    /** Plek die nog resteert voor {@code g}: binnen het aandeel van die soort én de vrije opslag. */
    public int ruimte(Goed g) {
        // Example: with an opslag of 450 and an opslagDeel of 0.2, the cap is 90. Holding 85.5
        // rounds up to 86, which leaves 4, and the result is further limited by the free storage.
        return Math.max(0, Math.min(opslagVrij(), opslagCap(g) - (int) Math.ceil(goed(g) - 1e-6)));
    }

    // ===== Guhlden =====

    public int guhldenCap() { return Productie.guhldenCap(hoeveLevel()); }

    // ===== Goederen =====

    public double goed(Goed g) { return goederen.getOrDefault(g, 0.0); }

    /**
     * The 1e-6 slack counts a drifted 4.9999999 as 5 whole units.
     */
    public int heeft(Goed g) { return (int) Math.floor(goed(g) + 1e-6); }

    /** Delta, gekapt op 0. */
    void verander(Goed g, double delta) {
        // Stock never goes below 0. Entries under 1e-9 are removed, so the map holds no near-zero
        // leftovers.
        double n = Math.max(0, goed(g) + delta);
        if (n < 1e-9) goederen.remove(g); else goederen.put(g, n);
    }

    /** Maximaal zoveel guhlden erin als de kast toelaat; geeft terug hoeveel erin ging. */
    public int geefGuhlden(int n) {
        // Returns 0 when already at or above the cap. It never removes guhlden.
        int erin = Math.max(0, Math.min(n, guhldenCap() - guhlden));
        guhlden += erin;
        return erin;
    }

    /** Stop {@code n} eenheden van {@code g} de opslag in, voor zoveel er past. Geeft terug hoeveel
     *  erin ging. Bouwblokken komen erbij als de standaardsoort. */
    public int geefGoed(Goed g, int n) {
        int erin = Math.max(0, Math.min(n, ruimte(g)));
        if (erin > 0) {
            verander(g, erin);
            // Generic bouwblokken are recorded as the default soort, so bouwblokSoorten matches
            // the stock.
            if (g == Goed.BOUWBLOK) bouwblokSoorten.merge("guhs:pastelbaksteen_roze", erin, Integer::sum);
        }
        return erin;
    }

    public boolean neemGoed(Goed g, int n) {
        if (heeft(g) < n) return false;
        verander(g, -n);
        if (g == Goed.BOUWBLOK) neemSoorten(n);
        return true;
    }

    /** Trekt {@code n} bouwblokken uit de soorten: steeds van de grootste stapel, en hooguit de helft
     *  van wat nog moet per beurt. Is er te weinig, dan vult de standaardsoort aan. */
    private Map<String, Integer> neemSoorten(int n) {
        // Each pass takes from the currently largest stack, at most half of what is still needed,
        // rounded up. The Math.max(1, …) guarantees at least one per pass, so the loop always
        // ends. Ties go to the stack earliest in insertion order. Example with A=10 and B=4,
        // taking 8: A gives 4, then 2, then 1, and B gives the last 1, leaving A=3 and B=3.
        Map<String, Integer> uit = new LinkedHashMap<>();
        while (n > 0 && !bouwblokSoorten.isEmpty()) {
            String grootste = java.util.Collections.max(bouwblokSoorten.entrySet(),
                    Map.Entry.comparingByValue()).getKey();
            int heeft = bouwblokSoorten.get(grootste);
            int neem = Math.min(n, Math.max(1, Math.min(heeft, (n + 1) / 2)));
            uit.merge(grootste, neem, Integer::sum);
            n -= neem;
            if (heeft - neem <= 0) bouwblokSoorten.remove(grootste);
            else bouwblokSoorten.put(grootste, heeft - neem);
        }
        // Any shortfall left after the stacks run dry is added only to the returned map, as the
        // default soort.
        if (n > 0) uit.merge("guhs:pastelbaksteen_roze", n, Integer::sum);
        return uit;
    }

    // ===== Dorpje =====

    public int maxBewoners() {
        int n = 0;
        for (Gebouw g : gebouwen) {
            if (g.type == GebouwType.GUHHUTJE) n += Productie.hutjeBewoners(g.level);
            else if (g.type == GebouwType.SPEELTUIN) n += Productie.speeltuinBewoners(g.level);
        }
        return n;
    }

    /** Totaal aantal werkplekken in het dorpje. */
    public int werkplekken() {
        int n = 0;
        for (Gebouw g : gebouwen) n += Productie.plekken(g.type, g.level);
        return n;
    }

    /** Vadskracht in het dorp, gecapt door de Vadsmast met het hoogste level. */
    public int vkInDorp() {
        int cap = Productie.vadsmastCap(besteLevel(GebouwType.VADSMAST));
        return Math.max(0, Math.min(vk, cap));
    }

    /** De dorpsbonus: het bonus-% van het dorpscafé plus dat van de muziektent. */
    public int dorpsBonus() {
        return Productie.bonusProcent(besteLevel(GebouwType.DORPSCAFE))
                + Productie.bonusProcent(besteLevel(GebouwType.MUZIEKTENT));
    }

    /** Aantal loges bij dit gebouw. */
    public int logesBij(int gebouwId) {
        int n = 0;
        for (Loge l : loges) if (l.gebouw == gebouwId) n++;
        return n;
    }

    public int pensionPlekken() {
        return Productie.pensionPlekken(besteLevel(GebouwType.GUHPENSION));
    }

    public int bouwers() { return Productie.bouwers(besteLevel(GebouwType.TIMMERSCHUUR)); }
    public int vrijeBouwers() { return Math.max(0, bouwers() - bouwen.size()); }

    /** Staat dit gebouw op dit moment in de steigers? */
    public boolean inAanbouw(Gebouw g) { return bouwVan(Bouw.GEBOUW, g.id) != null; }
    @Nullable public Bouw bouwVan(int soort, int ref) {
        for (Bouw b : bouwen) if (b.soort() == soort && b.ref() == ref) return b;
        return null;
    }

    public int dierenverblijven() {
        int n = 0;
        // Level 0 buildings, still under their first build, are excluded.
        for (Gebouw g : gebouwen) if (g.type.familie == GebouwType.Familie.DIEREN && g.level > 0) n++;
        return n;
    }

    public int opgeruimdTotaal() {
        int n = 0;
        for (boolean b : opgeruimd) if (b) n++;
        return n;
    }

    public int opgeruimdRing(int ring) {
        int n = 0;
        for (int i = 0; i < opgeruimd.length; i++) if (opgeruimd[i] && Plot.ring(i) == ring) n++;
        return n;
    }

    public int kavelsGekocht() { return Integer.bitCount(kavels); }

    public boolean kavelGekocht(int k) { return ((kavels >> k) & 1) != 0; }

    /** Mag je op deze tegel bouwen? Het midden altijd; een plukje als het opgeruimd is, een kavel als
     *  die gekocht is. */
    public boolean open(int tx, int tz) {
        if (!Plot.opPlot(tx, tz)) return false;
        // The middle is always open. Otherwise a plukje must be cleared, or a kavel bought.
        if (Plot.inMidden(tx, tz)) return true;
        int p = Plot.plukjeOp(tx, tz);
        if (p >= 0) return opgeruimd[p];
        int k = Plot.kavelOp(tx, tz);
        return k >= 0 && kavelGekocht(k);
    }

    /** Hoe knus het dorp is: de gebouwen, de paadjes, de deco en het kaartjesbord. Wordt steeds
     *  uitgerekend, nooit opgeslagen. */
    public int knusheid() {
        int k = 0;
        for (Gebouw g : gebouwen) k += g.type.knus(g.level);
        int paadjes = 0;
        for (byte p : paden) if (p != 0) paadjes++;
        // Integer division: 25 path tiles add 2.
        return k + paadjes / 10 + knusDeco + kaartjesbordExtra();
    }

    /** Aantal ansichtkaarten onder de vondsten, gecapt op 8. */
    public int ansichtkaarten() {
        int n = 0;
        // Any vondst whose id starts with "ansichtkaart" counts.
        for (String v : vondsten) if (v.startsWith("ansichtkaart")) n++;
        return Math.min(8, n);
    }

    /** Legt het kaartjesbord in de deco-opslag, tenzij het al in de opslag of op de kaart ligt. */
    public void kaartjesbordErbij() {
        if (decoOpslag.containsKey("kaartjesbord")
                || deco.stream().anyMatch(d -> d.id().equals("kaartjesbord"))) return;
        decoOpslag.put("kaartjesbord", 1);
    }

    /** Staat het kaartjesbord, dan 2 knusheid per ansichtkaart na de eerste. */
    private int kaartjesbordExtra() {
        boolean staat = false;
        for (Deco d : deco) staat |= d.id().equals("kaartjesbord");
        // Three cards on the board give 2 × (3 − 1) = 4.
        return staat ? 2 * Math.max(0, ansichtkaarten() - 1) : 0;
    }

    // ===== Decoratie =====

    /** Maat ({@code breed × diep}) van een decoblok {@code id} bij rotatie {@code rot}. */
    public static int[] decoMaat(String id, int rot) {
        int[] m = GebouwVormen.decoMaat(id);
        return (rot & 1) == 0 ? new int[] {m[0], m[1]} : new int[] {m[1], m[0]};
    }

    /** Het decoblok dat op tegel ({@code tx,tz}) ligt, óf {@code null}. */
    @Nullable public Deco decoOp(int tx, int tz) {
        for (Deco d : deco) {
            int[] m = decoMaat(d.id(), d.rot());
            if (tx >= d.x() && tx < d.x() + m[0] && tz >= d.z() && tz < d.z() + m[1]) return d;
        }
        return null;
    }

    /** Mag je dit decoblok vanuit je voorraad op (x,z) zetten? Alle tegels open grond, zonder gebouw
     *  of ander deco eronder. */
    @Nullable public Fout kanDeco(String id, int x, int z, int rot) {
        if (decoOpslag.getOrDefault(id, 0) <= 0) return new Fout("erfenis.fout.deco_op");
        return decoPlekFout(id, x, z, rot, null);
    }

    /** Het plekstuk van {@link #kanDeco}, ook voor een decoblok dat al ligt. {@code negeer} telt
     *  niet mee als overlap. */
    @Nullable public Fout decoPlekFout(String id, int x, int z, int rot, @Nullable Deco negeer) {
        int[] m = decoMaat(id, rot);
        // A maat of 0 or less means the id has no known shape.
        if (m[0] <= 0) return new Fout("erfenis.fout.weg"); // onbekende deco-id
        Fout f = plekFout(x, z, m[0], m[1], -1);
        if (f != null) return f;
        for (int dx = 0; dx < m[0]; dx++) for (int dz = 0; dz < m[1]; dz++) {
            Deco d = decoOp(x + dx, z + dz);
            if (d != null && d != negeer) return new Fout("erfenis.fout.overlap");
        }
        return null;
    }

    /** Verplaatst een geplaatst decoblok naar ({@code x,z}) met rotatie {@code rot}; het pad wijkt. */
    @Nullable public Fout verplaatsDeco(Deco d, int x, int z, int rot) {
        if (!deco.contains(d)) return new Fout("erfenis.fout.weg");
        // Passing d as negeer lets the block overlap its own old spot.
        Fout f = decoPlekFout(d.id(), x, z, rot, d);
        if (f != null) return f;
        deco.set(deco.indexOf(d), new Deco(d.id(), x, z, rot & 3));
        int[] m = decoMaat(d.id(), rot);
        Paden.wijk(this, x, z, m[0], m[1]);
        return null;
    }

    /** Plaatst een decoblok uit de voorraad op ({@code x}, {@code z}) bij rotatie {@code rot}; geeft
     *  {@code null} als het lukt. */
    @Nullable public Fout plaatsDeco(String id, int x, int z, int rot) {
        Fout f = kanDeco(id, x, z, rot);
        if (f != null) return f;
        decoOpslag.merge(id, -1, Integer::sum);
        // An entry that drops to 0 is removed, so decoOpslag holds only positive counts.
        decoOpslag.remove(id, 0);
        deco.add(new Deco(id, x, z, rot & 3));
        // Het pad wijkt voor wat erop komt.
        int[] m = decoMaat(id, rot);
        Paden.wijk(this, x, z, m[0], m[1]);
        Knusheid.zet(this, ErfenisDeco.knusheid(deco));
        return null;
    }

    /** Haalt een decoblok van de kaart terug in de voorraad. */
    public void bergDecoOp(Deco d) {
        if (deco.remove(d)) {
            decoOpslag.merge(d.id(), 1, Integer::sum);
            Knusheid.zet(this, ErfenisDeco.knusheid(deco));
        }
    }

    /** Pad en deco wijken voor een voetprint {@code w×h} op ({@code x,z}); het deco gaat terug in de
     *  voorraad. */
    void decoWijkt(int x, int z, int w, int h) {
        Paden.wijk(this, x, z, w, h);
        // Iterates over a copy because bergDecoOp removes from deco.
        for (Deco d : List.copyOf(deco)) {
            int[] m = decoMaat(d.id(), d.rot());
            // Standard rectangle overlap: any shared tile sends the deco back to storage.
            if (d.x() < x + w && d.x() + m[0] > x && d.z() < z + h && d.z() + m[1] > z) bergDecoOp(d);
        }
    }

    /** Foutmelding voor een voetprint van {@code w×h} op ({@code x,z}): binnen het plot, op open grond,
     *  en vrij van gebouwen behalve {@code negeer}. */
    @Nullable private Fout plekFout(int x, int z, int w, int h, int negeer) {
        if (!binnen(x, z, w, h)) return new Fout("erfenis.fout.buiten");
        for (int dx = 0; dx < w; dx++) for (int dz = 0; dz < h; dz++) {
            if (!open(x + dx, z + dz)) return new Fout("erfenis.fout.overwoekerd");
        }
        return vrij(x, z, w, h, negeer) ? null : new Fout("erfenis.fout.overlap");
    }

    public boolean vrij(int x, int z, int w, int h, int negeer) {
        if (!binnen(x, z, w, h)) return false;
        for (int dx = 0; dx < w; dx++) for (int dz = 0; dz < h; dz++) {
            if (!open(x + dx, z + dz)) return false;
        }
        for (Gebouw g : gebouwen) if (g.id != negeer && g.overlapt(x, z, w, h)) return false;
        return true;
    }

    public boolean binnen(int x, int z, int w, int h) {
        return x >= 0 && z >= 0 && x + w <= 104 && z + h <= 104;
    }

    // ===== Kopen, bouwen, verbeteren =====

    /** Wat een nieuw gebouw van {@code type} nu kost: eerste kippenhok gratis. */
    public Prijzen.Prijs prijsNieuw(GebouwType type) {
        // The free price keeps the build time of level 1. It applies only while the flag is set
        // and no kippenhok exists.
        if (type == GebouwType.KIPPENHOK && kippenhokGratis && aantal(type) == 0)
            return new Prijzen.Prijs(0, Map.of(), Map.of(), Prijzen.gebouw(type, 1).tijdMs());
        return Prijzen.gebouw(type, 1);
    }

    @Nullable public Fout kanBetalen(Prijzen.Prijs p) {
        if (guhlden < p.guhlden()) return new Fout("erfenis.fout.guhlden", Integer.toString(p.guhlden()));
        for (Map.Entry<Goed, Integer> e : p.goederen().entrySet()) {
            if (heeft(e.getKey()) < e.getValue())
                return new Fout("erfenis.fout.goed",
                        Integer.toString(e.getValue() - heeft(e.getKey())), e.getKey().naamKey());
        }
        // Hoofdwereld-items: alleen bekende items tellen, te betalen uit het loket.
        for (Map.Entry<String, Integer> e : p.hoofdwereld().entrySet()) {
            // Items that Goed.item does not know neither block nor cost anything.
            if (Goed.item(e.getKey()) == null) continue;
            if (aantal(GebouwType.LOKET) == 0) return new Fout("erfenis.fout.loket_nodig");
            if (loket.getOrDefault(e.getKey(), 0) < e.getValue())
                return new Fout("erfenis.fout.loket");
        }
        return null;
    }

    /**
     * Assumes kanBetalen passed. Unknown hoofdwereld items are skipped here just as they are
     * there.
     */
    void betaal(Prijzen.Prijs p) {
        guhlden -= p.guhlden();
        p.goederen().forEach((g, n) -> neemGoed(g, n));
        // Hoofdwereld-items uit het loket afschrijven.
        p.hoofdwereld().forEach((id, n) -> {
            if (Goed.item(id) == null) return;
            int over = loket.getOrDefault(id, 0) - n;
            if (over > 0) loket.put(id, over); else loket.remove(id);
        });
    }

    /** Stand van een hoeve-doel van deze soort; een onbekende soort telt als 0. */
    public int doelStand(String soort) {
        return switch (soort) {
            case "bewoners" -> bewoners;
            case "bestellingen" -> bestellingen;
            case "plukjes" -> opgeruimdTotaal();
            case "ring1" -> opgeruimdRing(1);
            case "ring12" -> opgeruimdRing(1) + opgeruimdRing(2);
            case "dierenverblijven" -> dierenverblijven();
            case "knusheid" -> knusheid();
            case "vadskracht" -> vkInDorp();
            case "kavels" -> kavelsGekocht();
            // A loket still at level 0 (under construction) does not count.
            case "loket" -> aantal(GebouwType.LOKET) > 0 && besteLevel(GebouwType.LOKET) > 0 ? 1 : 0;
            default -> 0;
        };
    }

    /** De doelen voor hoeve-level {@code naar} die nog niet gehaald zijn. */
    public List<Prijzen.Doel> openDoelen(int naar) {
        List<Prijzen.Doel> l = new ArrayList<>();
        for (Prijzen.Doel d : Prijzen.doelen(naar)) if (doelStand(d.soort()) < d.n()) l.add(d);
        return l;
    }

    /** Mag er nog een gebouw van {@code type} bij? Een hoeve koop je niet. */
    @Nullable public Fout kanKopen(GebouwType type) {
        int h = hoeveLevel();
        if (type == GebouwType.HOEVE) return new Fout("erfenis.fout.limiet", type.naamKey());
        int heeft = aantal(type);
        if (heeft >= type.maxAantal(h)) {
            int s = type.ontgrendeltAantal(heeft);
            return s > 0 ? new Fout("erfenis.fout.slot", Integer.toString(s))
                    : new Fout("erfenis.fout.limiet", type.naamKey());
        }
        if (vrijeBouwers() <= 0) return new Fout("erfenis.fout.bouwer");
        return kanBetalen(prijsNieuw(type));
    }

    @Nullable public Fout kanPlaatsen(GebouwType type, int x, int z, int rot) {
        Fout f = kanKopen(type);
        return f != null ? f : plekFout(x, z, type.b(rot), type.d(rot), -1);
    }

    /** Verplaats een gebouw (zonder bouwtijd) — alleen naar een vrije plek. */
    @Nullable public Fout kanVerplaatsen(int id, int x, int z) {
        Gebouw g = gebouw(id);
        return g == null ? new Fout("erfenis.fout.weg") : plekFout(x, z, g.b(), g.d(), id);
    }

    /** Draai een gebouw 90° (zonder bouwtijd); de gedraaide voetprint moet vrij zijn. */
    @Nullable public Fout kanDraaien(int id) {
        Gebouw g = gebouw(id);
        if (g == null) return new Fout("erfenis.fout.weg");
        int r = (g.rot + 1) & 3;
        return plekFout(g.x, g.z, g.type.b(r), g.type.d(r), id);
    }

    /** De prijs voor het volgende level van dit gebouw. */
    public Prijzen.Prijs prijsVolgende(Gebouw g) {
        return Prijzen.gebouw(g.type, g.level + 1);
    }

    /** Mag dit gebouw naar het volgende level? De hoeve vraagt de doelen van dat level; andere
     *  gebouwen mogen niet hoger dan de hoeve toelaat. */
    @Nullable public Fout kanVerbeteren(int id) {
        Gebouw g = gebouw(id);
        if (g == null) return new Fout("erfenis.fout.weg");
        if (g.level >= g.type.topLevel()) return new Fout("erfenis.fout.max");
        if (inAanbouw(g)) return new Fout("erfenis.fout.bezig");
        int naar = g.level + 1;
        if (g.type == GebouwType.HOEVE) {
            List<Prijzen.Doel> open = openDoelen(naar);
            if (!open.isEmpty()) {
                Prijzen.Doel d = open.get(0);
                // Only the first open doel is reported, with its current and required count.
                return new Fout("erfenis.fout.doel", "erfenis.doel." + d.soort(),
                        Integer.toString(doelStand(d.soort())), Integer.toString(d.n()));
            }
        } else if (naar > g.type.maxLevel(hoeveLevel())) {
            // The argument is the hoeve level at which this level unlocks.
            return new Fout("erfenis.fout.hoeve_level", Integer.toString(g.type.ontgrendeltLevel(naar)));
        }
        if (vrijeBouwers() <= 0) return new Fout("erfenis.fout.bouwer");
        return kanBetalen(prijsVolgende(g));
    }

    /** {@code n} = plukje-index 0-71. */
    @Nullable public Fout kanOpruimen(int n) {
        if (n < 0 || n >= 72) return new Fout("erfenis.fout.weg");
        if (opgeruimd[n]) return new Fout("erfenis.fout.al_opgeruimd");
        if (bouwVan(Bouw.PLUKJE, n) != null) return new Fout("erfenis.fout.bezig");
        int ring = Plot.ring(n);
        if (hoeveLevel() < Prijzen.ringOpent(ring)) return new Fout("erfenis.fout.slot", Integer.toString(Prijzen.ringOpent(ring)));
        if (vrijeBouwers() <= 0) return new Fout("erfenis.fout.bouwer");
        return kanBetalen(Prijzen.plukje(ring));
    }

    /** {@code k} = 0-15, pas nadat alle plukjes opgeruimd zijn. */
    @Nullable public Fout kanKavel(int k) {
        if (k < 0 || k >= 16) return new Fout("erfenis.fout.weg");
        if (kavelGekocht(k)) return new Fout("erfenis.fout.al_gekocht");
        // Kavels can only be bought once all 72 plukjes are cleared.
        if (opgeruimdTotaal() < 72) return new Fout("erfenis.fout.eerst_opruimen");
        int max = Prijzen.maxKavels(hoeveLevel());
        if (kavelsGekocht() >= max) {
            // Zoek het hoeve-level dat een kavel meer toelaat.
            int h = hoeveLevel();
            while (h < 10 && Prijzen.maxKavels(h) <= kavelsGekocht()) h++;
            return Prijzen.maxKavels(h) > kavelsGekocht()
                    ? new Fout("erfenis.fout.slot", Integer.toString(h))
                    : new Fout("erfenis.fout.max");
        }
        return kanBetalen(Prijzen.kavel(kavelsGekocht() + 1));
    }

    /** Valt er bij dit gebouw iets op te halen, en past het ergens? */
    @Nullable public Fout kanOphalen(int id) {
        Gebouw g = gebouw(id);
        if (g == null || !g.type.maakt()) return new Fout("erfenis.fout.weg");
        if (g.klaar() < 1) return new Fout("erfenis.fout.niks");
        // One good with at least one whole unit that fits storage, or that may go home, is enough.
        for (Goed goed : g.buffer.keySet()) if (g.inBuffer(goed) >= 1 && (ruimte(goed) > 0 || goed.naarHuis())) return null;
        return new Fout("erfenis.fout.vol"); // het klaar-staande past nergens meer in
    }

    /** Mag dit gebouw naar palet {@code palet} (1 t/m {@link #maxPalet()})? {@code id = -1} voor alle
     *  gebouwen. */
    @Nullable public Fout kanVerven(int id, int palet) {
        // palet × 2 − 1 is the hoeve level that unlocks this palet. For example, palet 3 needs
        // hoeve level 5.
        if (palet < 1 || palet > maxPalet()) return new Fout("erfenis.fout.palet", Integer.toString(palet * 2 - 1));
        if (id >= 0 && gebouw(id) == null) return new Fout("erfenis.fout.weg");
        return null;
    }

    // ===== Acties =====

    /** Koopt en plaatst een nieuw gebouw; {@code duurMs < 0} neemt de bouwtijd uit de prijs. */
    @Nullable public Fout plaats(GebouwType type, int x, int z, int rot, long nu, long duurMs) {
        Fout f = kanPlaatsen(type, x, z, rot);
        if (f != null) return f;
        Prijzen.Prijs p = prijsNieuw(type);
        betaal(p);
        // The flag is cleared after prijsNieuw has already produced the free price.
        if (type == GebouwType.KIPPENHOK) kippenhokGratis = false;
        // A new building starts at level 0. The bouwklus below takes it to level 1, and rondAf
        // does the rest.
        Gebouw g = nieuwGebouw(type, 0, x, z, rot & 3, nu);
        // The footprint is read from the new building, so rotation is already applied.
        decoWijkt(x, z, g.b(), g.d());
        // A new werkplaats starts with the default soort selected, so its selection is never
        // empty.
        if (type == GebouwType.BOUWBLOKKENWERKPLAATS) g.selectie.add("guhs:pastelbaksteen_roze");
        // A duurMs of 0 makes the build finish on the next bijwerken.
        bouwen.add(new Bouw(Bouw.GEBOUW, g.id, 1, nu, nu + (duurMs < 0 ? p.tijdMs() : duurMs)));
        return null;
    }

    @Nullable public Fout verplaats(int id, int x, int z) {
        Fout f = kanVerplaatsen(id, x, z);
        if (f != null) return f;
        Gebouw g = gebouw(id);
        g.x = x;
        g.z = z;
        decoWijkt(x, z, g.b(), g.d());
        return null;
    }

    @Nullable public Fout draai(int id) {
        Fout f = kanDraaien(id);
        if (f != null) return f;
        Gebouw g = gebouw(id);
        g.rot = (g.rot + 1) & 3;
        decoWijkt(g.x, g.z, g.b(), g.d());
        return null;
    }

    /** Start de bouwklus naar het volgende level; {@code duurMs < 0} neemt de bouwtijd uit de prijs. */
    @Nullable public Fout verbeter(int id, long nu, long duurMs) {
        Fout f = kanVerbeteren(id);
        if (f != null) return f;
        Gebouw g = gebouw(id);
        Prijzen.Prijs p = prijsVolgende(g);
        betaal(p);
        bouwen.add(new Bouw(Bouw.GEBOUW, id, g.level + 1, nu, nu + (duurMs < 0 ? p.tijdMs() : duurMs)));
        return null;
    }

    /** Start het opruimen van plukje {@code n}; {@code duurMs < 0} neemt de tijd uit de prijs. */
    @Nullable public Fout opruimen(int n, long nu, long duurMs) {
        Fout f = kanOpruimen(n);
        if (f != null) return f;
        Prijzen.Prijs p = Prijzen.plukje(Plot.ring(n));
        betaal(p);
        bouwen.add(new Bouw(Bouw.PLUKJE, n, 1, nu, nu + (duurMs < 0 ? p.tijdMs() : duurMs)));
        return null;
    }

    @Nullable public Fout kavelKopen(int k) {
        Fout f = kanKavel(k);
        if (f != null) return f;
        betaal(Prijzen.kavel(kavelsGekocht() + 1));
        // The price used is the one for the (count + 1)-th kavel, taken before this bit is set.
        kavels |= 1 << k;
        return null;
    }

    /** Haalt wat klaar staat bij een gebouw de opslag in. Geeft een {@link Fout} of de opgehaalde
     *  goederen (goed → aantal). */
    public Object ophalen(int id, Random rng) {
        Fout f = kanOphalen(id);
        if (f != null) return f;
        Gebouw g = gebouw(id);
        Map<Goed, Integer> uit = new LinkedHashMap<>();
        List<Goed> volgorde = new ArrayList<>(g.buffer.keySet());
        Recept r = Productie.recept(g);
        // The recipe's product goes first, so it claims free storage before any by-products.
        if (r != null && volgorde.remove(r.uit())) volgorde.add(0, r.uit()); // het product van het recept eerst
        for (Goed goed : volgorde) {
            // The 1e-9 slack counts a drifted 2.9999999999 as 3. Fractions stay in the buffer.
            int heel = (int) Math.floor(g.inBuffer(goed) + 1e-9);
            int neem = Math.min(heel, ruimte(goed));
            if (neem <= 0) continue;
            g.buffer.put(goed, g.inBuffer(goed) - neem);
            verander(goed, neem);
            uit.merge(goed, neem, Integer::sum);
            if (goed == Goed.BOUWBLOK) {
                List<String> keus = Bouwkeet.geldig(g, this);
                for (int i = 0; i < neem; i++) bouwblokSoorten.merge(keus.get(rng.nextInt(keus.size())), 1, Integer::sum);
            }
        }
        // Only emptied entries are removed. Fractional remainders stay for the next pickup.
        g.buffer.values().removeIf(v -> v < 1e-9);
        return uit.isEmpty() ? new Fout("erfenis.fout.vol") : uit;
    }

    /** Verft een gebouw, of met {@code id = -1} alle gebouwen. */
    @Nullable public Fout verf(int id, int palet) {
        Fout f = kanVerven(id, palet);
        if (f != null) return f;
        for (Gebouw g : gebouwen) {
            if (id >= 0 && g.id != id) continue;
            g.palet = palet;
            g.paletGekozen = true;
        }
        return null;
    }

    /** Kiest recept {@code keuze} van dit gebouw. */
    @Nullable public Fout kies(int id, int keuze) {
        Gebouw g = gebouw(id);
        if (g == null || keuze < 0 || keuze >= Productie.recepten(g.type).size()) return new Fout("erfenis.fout.weg");
        Recept r = Productie.recepten(g.type).get(keuze);
        if (!Productie.magRecept(this, r)) return new Fout("erfenis.fout.recept_geheim");
        if (r.minLevel() > Math.max(1, g.level)) return new Fout("erfenis.fout.recept_level", Integer.toString(r.minLevel()));
        g.keuze = keuze;
        return null;
    }

    /** Zet de kaarskleur van een kaarsenmakerij (0-16). */
    @Nullable public Fout kleur(int id, int kleur) {
        Gebouw g = gebouw(id);
        if (g == null || g.type != GebouwType.KAARSENMAKERIJ) return new Fout("erfenis.fout.weg");
        // Out-of-range colours are clamped to 0..16, not refused.
        g.kleur = Math.max(0, Math.min(16, kleur));
        return null;
    }

    /** Zet de bouwblokken die een werkplaats maakt; alleen beschikbare, zonder dubbelen. */
    @Nullable public Fout selectie(int id, List<String> blokken) {
        Gebouw g = gebouw(id);
        if (g == null || g.type != GebouwType.BOUWBLOKKENWERKPLAATS) return new Fout("erfenis.fout.weg");
        List<String> mag = Bouwkeet.beschikbaar(g, this);
        List<String> nieuw = new ArrayList<>();
        // The given order is kept. Unavailable and duplicate blocks are dropped.
        for (String s : blokken) if (mag.contains(s) && !nieuw.contains(s)) nieuw.add(s);
        // An empty result is refused, so a werkplaats keeps a non-empty selection.
        if (nieuw.isEmpty()) return new Fout("erfenis.fout.selectie_leeg");
        g.selectie.clear();
        g.selectie.addAll(nieuw);
        return null;
    }

    // ===== Naar huis =====

    /** Werkt het leverkisttegoed bij voor de tijd die voorbij is (gecapt per goed). */
    public void werkTegoedBij(long nu) {
        // Example: with a capPerUur of 10 the credit is capped at 80. Thirty minutes adds 5.
        double uren = Math.max(0, nu - leverBijgewerkt) / 3_600_000.0;
        for (Goed g : Goed.values()) if (g.capPerUur > 0) {
            leverTegoed.put(g, Math.min(g.capPerUur * 8.0, leverTegoed.getOrDefault(g, 0.0) + g.capPerUur * uren));
        }
        leverBijgewerkt = nu;
    }

    /** Hoeveel van {@code g} nu naar huis mag: de voorraad, gecapt door het leverkisttegoed. */
    public int magNaarHuis(Goed g, long nu) {
        if (!g.naarHuis()) return 0;
        int n = heeft(g);
        if (g.capPerUur > 0) {
            double uren = Math.max(0, nu - leverBijgewerkt) / 3_600_000.0;
            // This is the same calculation as werkTegoedBij, but nothing is written back.
            double tegoed = Math.min(g.capPerUur * 8.0, leverTegoed.getOrDefault(g, 0.0) + g.capPerUur * uren);
            n = Math.min(n, (int) Math.floor(tegoed + 1e-6));
        }
        return n;
    }

    /** Kan {@code n} van {@code g} nu naar huis? */
    @Nullable public Fout kanNaarHuis(Goed g, int n, long nu) {
        if (!g.naarHuis()) return new Fout("erfenis.fout.niet_naar_huis", g.naamKey());
        if (n <= 0) return new Fout("erfenis.fout.niks");
        if (heeft(g) < n) return new Fout("erfenis.fout.goed", Integer.toString(n - heeft(g)), g.naamKey());
        if (magNaarHuis(g, nu) < n)
            return new Fout("erfenis.fout.leverkist_cap", Integer.toString(magNaarHuis(g, nu)),
                    Integer.toString(g.capPerUur));
        return null;
    }

    /** Haalt {@code n} van {@code g} uit de voorraad zonder er iets voor terug te geven. */
    @Nullable public Fout weggeven(Goed g, int n) {
        if (n <= 0) return new Fout("erfenis.fout.weggeven_niks");
        if (heeft(g) < n) return new Fout("erfenis.fout.goed", Integer.toString(n - heeft(g)), g.naamKey());
        verander(g, -n);
        if (g == Goed.BOUWBLOK) neemSoorten(n);
        return null;
    }

    /** Stuurt {@code n} van {@code g} naar huis. Geeft een {@link Fout} of de thuis-items
     *  (item-id → aantal). */
    public Object naarHuis(Goed g, int n, long nu) {
        Fout f = kanNaarHuis(g, n, nu);
        if (f != null) return f;
        // The credit is brought up to date before n is subtracted, so elapsed time counts first.
        werkTegoedBij(nu);
        if (g.capPerUur > 0) leverTegoed.put(g, leverTegoed.getOrDefault(g, 0.0) - n);
        verander(g, -n);
        Map<String, Integer> uit = new LinkedHashMap<>();
        if (g == Goed.BOUWBLOK) uit.putAll(neemSoorten(n));
        else if (g == Goed.KAARS) { // de kleur van de kaarsenmakerij
            int kleur = 0;
            for (Gebouw k : gebouwen) if (k.type == GebouwType.KAARSENMAKERIJ) { kleur = k.kleur; break; }
            uit.put(Bouwkeet.kaars(kleur), n);
            return uit;
        } else uit.put(g.thuisItem, n);
        return uit;
    }

    // ===== Bijwerken =====

    /** Rekent af tot {@code nu}, in stukken tot elke bouwklus die afloopt en elke intrek. */
    public void bijwerken(long nu) {
        // An NPC-dorp returns before rondAf and intrek. Its bouwklussen are never finished here,
        // and no one moves in.
        if (npc) { bijgewerkt = nu; return; } // een NPC-dorp produceert niets
        // A bijgewerkt of 0 (never updated) or one later than nu starts the count at nu, so no
        // production is credited for that stretch.
        long t = bijgewerkt > 0 && bijgewerkt <= nu ? bijgewerkt : nu;
        rondAf(t);
        intrek(t);
        // Time advances in slices. Each slice ends at the earliest build finishing after t, or at
        // the next move-in, whichever comes first. Productie.produceer therefore always sees a
        // fixed set of buildings, levels and residents within one slice. After 10,000 slices the
        // loop stops, and any time still left up to nu is not produced. The rondAf and intrek
        // calls below and the final bijgewerkt = nu still run in that case.
        for (int veilig = 0; t < nu && veilig++ < 10_000; ) {
            long volgende = nu;
            for (Bouw b : bouwen) if (b.eind() > t && b.eind() < volgende) volgende = b.eind();
            if (volgendeIntrek > t && volgendeIntrek < volgende) volgende = volgendeIntrek;
            Productie.produceer(this, t, volgende);
            t = volgende;
            rondAf(t);
            intrek(t);
        }
        rondAf(nu);
        intrek(nu);
        bijgewerkt = nu;
    }

    /** Rondt de bouwklussen af die op {@code t} klaar zijn, in volgorde van hun eind. */
    private void rondAf(long t) {
        java.util.List<Bouw> af = new ArrayList<>();
        for (Bouw b : bouwen) if (b.eind() <= t) af.add(b);
        if (af.isEmpty()) return;
        // Sorting by eind makes the momenten and meldingen appear in the order the builds
        // finished.
        af.sort(java.util.Comparator.comparingLong(Bouw::eind));
        // The capacity is read before the loop so that a new move-in is only planned when finished
        // builds actually raise maxBewoners.
        int oudeMax = maxBewoners();
        for (Bouw b : af) {
            bouwen.remove(b);
            klaar.add(b);
            if (b.soort() == Bouw.PLUKJE) {
                opgeruimd(b.ref());
                continue;
            }
            Gebouw g = gebouw(b.ref());
            // A bouwklus whose building is gone still lands in klaar but changes nothing.
            if (g == null) continue;
            // Math.max means a stale or duplicate bouwklus can never lower a level.
            g.level = Math.max(g.level, b.naar());
            if (!g.paletGekozen) g.palet = GebouwVormen.vormTier(g.type.id, g.level);
            // plaats creates buildings at level 0, so reaching level 1 marks the first build.
            if (g.level == 1) momenten.add("gebouw_gebouwd:" + g.type.id);
            momenten.add("gebouw_level:" + g.type.id + ":" + g.level);
            if (g.type == GebouwType.HOEVE) momenten.add("hoeve_level:" + g.level);
            meldingen.add(new Fout("erfenis.ok.klaar", g.type.naamKey(), Integer.toString(g.level)));
        }
        if (maxBewoners() > oudeMax) regelIntrek(t);
    }

    // ===== Dorp =====

    /** Plant de volgende intrek vanaf {@code t} als er plek is; 0 als het dorpje vol is. */
    private void regelIntrek(long t) {
        // A move-in that is already planned is kept, not restarted.
        if (bewoners >= maxBewoners()) volgendeIntrek = 0;
        else if (volgendeIntrek <= 0) volgendeIntrek = t + Productie.intrekMs(besteLevel(GebouwType.SPEELTUIN) > 0);
    }

    /** Laat bewoners intrekken tot {@code t}. */
    private void intrek(long t) {
        // Each move-in is scheduled from the previous planned moment, not from t, so a long gap
        // catches up in one call. With an intrekMs of 60,000, volgendeIntrek at 1,000 and t at
        // 200,000, residents move in at 1,000, 61,000, 121,000 and 181,000, as long as there is
        // room.
        while (volgendeIntrek > 0 && volgendeIntrek <= t && bewoners < maxBewoners()) {
            bewoners++;
            momenten.add("bewoners:" + bewoners);
            meldingen.add(new Fout("erfenis.ok.bewoner", Integer.toString(bewoners)));
            // Vanaf het geplande moment, niet vanaf nu.
            long volgende = volgendeIntrek + Productie.intrekMs(besteLevel(GebouwType.SPEELTUIN) > 0);
            volgendeIntrek = bewoners < maxBewoners() ? volgende : 0;
        }
        // After the loop, volgendeIntrek is cleared if the village is full, or a new one is
        // planned from t if none is pending.
        regelIntrek(t);
    }

    // ===== Plukjes =====

    /** De soort van een plukje (0-5), altijd dezelfde voor deze base. */
    public int plukjeSoort(int n) {
        // The plukje index is hashed together with the low bits of the base id. The top 31 bits
        // (>>> 33) are reduced modulo 6, so a plukje keeps the same soort for the lifetime of this
        // base.
        long h = id.getLeastSignificantBits() * 6364136223846793005L + n * 1442695040888963407L;
        return java.lang.Math.floorMod(h >>> 33, 6);
    }

    /** De vaste vondst op plukje {@code n}, of {@code null}. */
    @javax.annotation.Nullable public static String vasteVondst(int n) {
        // These are static, so the same plukjes hold these finds in every base.
        if (n == Plot.plukjeIndex(4, 2)) return "ansichtkaart_1";
        if (n == Plot.plukjeIndex(1, 4)) return "oud_kistje";
        if (n == Plot.plukjeIndex(7, 4)) return "ansichtkaart_2";
        if (n == Plot.plukjeIndex(4, 8)) return "trekguh";
        if (n == Plot.plukjeIndex(0, 0)) return "ansichtkaart_3";
        return null;
    }

    /** Deco-vondsten per ring (1, 2, 3). */
    private static final String[][] DECO_VONDST = {{"weerhaan"}, {"strooguh", "melkkar"},
            {"knabbeltrommel"}};

    private static final String[] ZELDZAAM = {"zaadje_gouden_graan", "zaadje_regenboogwortel",
            "dier_gouden_kippetje", "dier_regenboogschaapje", "dier_vlekjeskoe"};

    /** Ruimt plukje {@code n} op: grondstoffen voor de opslag, soms een guhldenzakje, vaste en
     *  toevallige vondsten en deco. Deterministisch per base en plukje. */
    private void opgeruimd(int n) {
        // The guard stops a second finish of the same plukje from paying out twice.
        if (opgeruimd[n]) return;
        opgeruimd[n] = true;
        int ring = Plot.ring(n);
        // The seed combines the base id with the plukje index, so the loot is the same every time
        // for this base and plukje. Multiplication binds tighter than ^, so (n + 1) is multiplied
        // first. Every r.nextInt below draws from one sequence, so reordering, adding or removing
        // a draw changes all later outcomes for every existing base.
        Random r = new Random(id.getMostSignificantBits() ^ (n + 1) * -7046029254386353131L);
        Goed[] soort = ring == 1 ? new Goed[] {Goed.STAM, Goed.STEEN}
                : ring == 2 ? new Goed[] {Goed.STAM, Goed.STEEN, Goed.KLEI}
                : new Goed[] {Goed.STAM, Goed.STEEN, Goed.ZAND};
        int basis = ring == 1 ? 10 : ring == 2 ? 20 : 40;
        Goed g = soort[r.nextInt(soort.length)];
        // Ring 2 gives 20 + nextInt(21), which is 20 to 40 units of one of three goods. geefGoed
        // may take fewer when storage is full, and the melding reports what actually went in.
        int erin = geefGoed(g, basis + r.nextInt(basis + 1));
        meldingen.add(new Fout("erfenis.ok.opgeruimd", Integer.toString(erin), g.naamKey()));
        if (r.nextInt(100) < 30) {
            int lo = ring == 1 ? 50 : ring == 2 ? 200 : 600;
            int hi = ring == 1 ? 150 : ring == 2 ? 500 : 1500;
            // Ring 3 draws 600 to 1500. geefGuhlden caps this at the guhlden cap, and the melding
            // shows the capped amount.
            int zak = lo + r.nextInt(hi - lo + 1);
            int echt = geefGuhlden(zak);
            meldingen.add(new Fout("erfenis.ok.zakje", Integer.toString(echt)));
            vondst("guhldenzakje");
        }
        boolean bijzonder = false;
        String vast = vasteVondst(n);
        if (vast != null) {
            vondst(vast);
            if (vast.equals("trekguh")) decoOpslag.merge("trekguh", 1, Integer::sum);
            else if (vast.startsWith("ansichtkaart")) kaartjesbordErbij();
            bijzonder = true;
        }
        if (r.nextInt(100) < (ring == 1 ? 10 : ring == 2 ? 15 : 20)) {
            String[] keus = DECO_VONDST[ring - 1];
            String d = keus[r.nextInt(keus.length)];
            decoOpslag.merge(ErfenisDeco.vorm(d), 1, Integer::sum);
            vondst("deco_" + d);
            bijzonder = true;
        }
        if (ring >= 2 && r.nextInt(100) < 5) {
            vondst(ZELDZAAM[r.nextInt(ZELDZAAM.length)]);
            bijzonder = true;
        }
        // Het roestige sleuteltje bij de eerste bijzondere vondst, of anders na drie plukjes.
        if (!vondsten.contains("roestig_sleuteltje") && (bijzonder || opgeruimdTotaal() >= 3))
            vondst("roestig_sleuteltje");
        momenten.add("plukje_opgeruimd:" + opgeruimdTotaal());
    }

    /** Bewaart en meldt een vondst; een guhldenzakje wordt alleen als moment genoteerd. */
    private void vondst(String id) {
        // A guhldenzakje is never stored in vondsten, so it does not count toward ansichtkaarten
        // or later checks.
        if (!id.equals("guhldenzakje")) {
            vondsten.add(id);
            meldingen.add(new Fout("erfenis.ok.vondst", "erfenis.vondst." + id));
        }
        momenten.add("vondst:" + id);
    }

    // ===== Tijd-verschuiving =====

    /** Schuift alle klokken {@code ms} terug; wat daardoor klaar is, rondt de volgende
     *  {@link #bijwerken} af. */
    public void verschuif(long ms) {
        // Shifting clocks back makes more time appear elapsed. The next bijwerken then catches up
        // on production, builds and move-ins.
        bijgewerkt -= ms;
        leverBijgewerkt -= ms;
        // volgendeIntrek 0 means none is planned, so it stays 0.
        if (volgendeIntrek > 0) volgendeIntrek -= ms;
        bouwen.replaceAll(b -> new Bouw(b.soort(), b.ref(), b.naar(), b.start() - ms, b.eind() - ms));
    }

    // ===== NBT =====

    public CompoundTag save() { return save(false); }

    /** Met {@code voorClient} gaat de "Data" uit de opslag van de loges niet mee. */
    public CompoundTag save(boolean voorClient) {
        CompoundTag t = new CompoundTag();
        t.store("Id", UUIDUtil.CODEC, id);
        if (eigenaar != null) t.store("Eigenaar", UUIDUtil.CODEC, eigenaar);
        t.putString("Naam", naam);
        t.putBoolean("Npc", npc);
        t.putInt("Cx", cx);
        t.putInt("Cz", cz);
        t.putInt("VolgendeId", volgendeId);
        t.putInt("Guhlden", guhlden);
        t.putBoolean("MoetStempelen", moetStempelen);
        // This is always written as true; see load.
        t.putBoolean("Vorm198", true);
        t.putInt("Bewoners", bewoners);
        t.putLong("VolgendeIntrek", volgendeIntrek);
        t.putInt("Bestellingen", bestellingen);
        t.putInt("Kavels", kavels);
        t.putInt("KnusDeco", knusDeco);
        t.putInt("KnusRecord", knusRecord);
        t.putInt("Vk", vk);
        t.putBoolean("KippenhokGratis", kippenhokGratis);
        t.putBoolean("Aangekomen", aangekomen);
        t.putInt("Tutorial", tutorial);
        t.putInt("KnusGemeld", knusGemeld);
        t.putLong("Bijgewerkt", bijgewerkt);
        t.putLong("LeverBijgewerkt", leverBijgewerkt);

        byte[] op = new byte[opgeruimd.length];
        for (int i = 0; i < op.length; i++) op[i] = (byte) (opgeruimd[i] ? 1 : 0);
        t.putByteArray("Opgeruimd", op);

        ListTag lijst = new ListTag();
        for (Gebouw g : gebouwen) lijst.add(g.save());
        t.put("Gebouwen", lijst);

        ListTag bl = new ListTag();
        for (Bouw b : bouwen) {
            CompoundTag c = new CompoundTag();
            c.putInt("Soort", b.soort());
            c.putInt("Ref", b.ref());
            c.putInt("Naar", b.naar());
            c.putLong("Start", b.start());
            c.putLong("Eind", b.eind());
            bl.add(c);
        }
        t.put("Bouwen", bl);

        CompoundTag gt = new CompoundTag();
        goederen.forEach((g, v) -> gt.putDouble(g.id, v));
        t.put("Goederen", gt);

        t.put("BouwblokSoorten", telling(bouwblokSoorten));
        t.put("DecoOpslag", telling(decoOpslag));
        t.put("PadVoorraad", telling(padVoorraad));
        t.put("Loket", telling(loket));
        CompoundTag lt = new CompoundTag();
        leverTegoed.forEach((g, v) -> lt.putDouble(g.id, v));
        t.put("LeverTegoed", lt);
        t.put("Vondsten", tekstLijst(vondsten));
        t.put("Beloningen", tekstLijst(beloningen));

        t.put("PadSoorten", tekstLijst(padSoorten));
        // Zonder pad slaan we geen lege padenlaag op.
        boolean paadjes = false; for (byte p : paden) paadjes |= p != 0;
        if (paadjes) t.putByteArray("Paden", paden);

        ListTag dl = new ListTag();
        for (Deco d : deco) {
            CompoundTag c = new CompoundTag();
            c.putString("Id", d.id());
            c.putInt("X", d.x());
            c.putInt("Z", d.z());
            c.putInt("Rot", d.rot());
            dl.add(c);
        }
        t.put("Deco", dl);

        ListTag ll = new ListTag();
        for (Loge l : loges) {
            CompoundTag c = new CompoundTag();
            c.store("Id", UUIDUtil.CODEC, l.id);
            c.putInt("Gebouw", l.gebouw);
            // The loge storage is copied, so removing "Data" for the client leaves the stored
            // opslag untouched.
            CompoundTag o = l.opslag.copy();
            if (voorClient) o.remove("Data");
            c.put("Opslag", o);
            ll.add(c);
        }
        t.put("Loges", ll);
        return t;
    }

    private static CompoundTag telling(Map<String, Integer> m) {
        CompoundTag c = new CompoundTag(); m.forEach(c::putInt); return c;
    }
    private static ListTag tekstLijst(List<String> l) {
        ListTag t = new ListTag(); for (String s : l) t.add(StringTag.valueOf(s)); return t;
    }
    private static void leesTelling(CompoundTag c, Map<String, Integer> m) {
        // Counts of 0 or below are dropped on load.
        for (String k : c.keySet()) { int n = c.getIntOr(k, 0); if (n > 0) m.put(k, n); }
    }

    @Nullable
    public static Base load(CompoundTag t) {
        UUID id = t.read("Id", UUIDUtil.CODEC).orElse(null);
        if (id == null) return null;
        Base b = new Base(id, t.read("Eigenaar", UUIDUtil.CODEC).orElse(null),
                t.getStringOr("Naam", "?"), t.getBooleanOr("Npc", false), t.getIntOr("Cx", 0), t.getIntOr("Cz", 0));
        b.zaakKlaar = t.getBooleanOr("ZaakKlaar", false);
        b.volgendeId = t.getIntOr("VolgendeId", 1);
        b.guhlden = t.getIntOr("Guhlden", 0);
        // A tag without Vorm198 always gets moetStempelen set, whatever MoetStempelen says. save
        // always writes Vorm198 = true.
        b.moetStempelen = t.getBooleanOr("MoetStempelen", true) || !t.getBooleanOr("Vorm198", false);
        b.bewoners = t.getIntOr("Bewoners", 0);
        b.volgendeIntrek = t.getLongOr("VolgendeIntrek", 0);
        b.bestellingen = t.getIntOr("Bestellingen", 0);
        b.kavels = t.getIntOr("Kavels", 0);
        b.knusDeco = t.getIntOr("KnusDeco", 0);
        b.knusRecord = t.getIntOr("KnusRecord", 0);
        b.decobonnen = t.getIntOr("Decobonnen", 0);
        b.vk = t.getIntOr("Vk", 0);
        b.kippenhokGratis = t.getBooleanOr("KippenhokGratis", true);
        b.aangekomen = t.getBooleanOr("Aangekomen", false);
        b.tutorial = t.getIntOr("Tutorial", 0);
        b.knusGemeld = t.getIntOr("KnusGemeld", 0);
        b.bijgewerkt = t.getLongOr("Bijgewerkt", 0);
        b.leverBijgewerkt = t.getLongOr("LeverBijgewerkt", 0);

        byte[] op = t.getByteArray("Opgeruimd").orElse(new byte[0]);
        for (int i = 0; i < Math.min(op.length, b.opgeruimd.length); i++) b.opgeruimd[i] = op[i] != 0;

        for (Tag e : t.getListOrEmpty("Gebouwen")) {
            if (e instanceof CompoundTag c) {
                Gebouw g = Gebouw.load(c);
                // volgendeId is raised past the highest loaded id, so a new building never reuses
                // an id even if the stored VolgendeId is lower.
                if (g != null) { b.gebouwen.add(g); b.volgendeId = Math.max(b.volgendeId, g.id + 1); }
            }
        }
        for (Tag e : t.getListOrEmpty("Bouwen")) {
            if (e instanceof CompoundTag c) {
                // A missing Ref loads as -1, which matches no building id and no plukje index.
                b.bouwen.add(new Bouw(c.getIntOr("Soort", 0), c.getIntOr("Ref", -1), c.getIntOr("Naar", 1),
                        c.getLongOr("Start", 0), c.getLongOr("Eind", 0)));
            }
        }

        CompoundTag gt = t.getCompoundOrEmpty("Goederen");
        for (String k : gt.keySet()) {
            Goed g = Goed.van(k);
            if (g != null) b.goederen.put(g, gt.getDoubleOr(k, 0));
        }
        leesTelling(t.getCompoundOrEmpty("BouwblokSoorten"), b.bouwblokSoorten);
        leesTelling(t.getCompoundOrEmpty("DecoOpslag"), b.decoOpslag);
        leesTelling(t.getCompoundOrEmpty("PadVoorraad"), b.padVoorraad);
        leesTelling(t.getCompoundOrEmpty("Loket"), b.loket);
        CompoundTag lt = t.getCompoundOrEmpty("LeverTegoed");
        for (String k : lt.keySet()) {
            Goed g = Goed.van(k);
            if (g != null) b.leverTegoed.put(g, lt.getDoubleOr(k, 0));
        }
        for (Tag e : t.getListOrEmpty("Vondsten")) e.asString().ifPresent(b.vondsten::add);
        for (Tag e : t.getListOrEmpty("Beloningen")) e.asString().ifPresent(b.beloningen::add);

        for (Tag e : t.getListOrEmpty("PadSoorten")) e.asString().ifPresent(b.padSoorten::add);
        byte[] p = t.getByteArray("Paden").orElse(null);
        // A missing Paden tag, or one of the wrong length, keeps the fresh all-zero layer. save
        // leaves the tag out when no tile has a path.
        if (p != null && p.length == b.paden.length) b.paden = p;

        for (Tag e : t.getListOrEmpty("Deco")) {
            if (e instanceof CompoundTag c)
                b.deco.add(new Deco(c.getStringOr("Id", ""), c.getIntOr("X", 0),
                        c.getIntOr("Z", 0), c.getIntOr("Rot", 0)));
        }
        for (Tag e : t.getListOrEmpty("Loges")) {
            if (e instanceof CompoundTag c) {
                UUID lid = c.read("Id", UUIDUtil.CODEC).orElse(null);
                if (lid != null) b.loges.add(new Loge(lid, c.getCompoundOrEmpty("Opslag"), c.getIntOr("Gebouw", -1)));
            }
        }
        return b;
    }

    public List<Gebouw> gebouwenLijst() { return Collections.unmodifiableList(gebouwen); }

    /** Een loge met zijn eigen opslag, bij gebouw {@code gebouw}. */
    public static final class Loge {
        public final UUID id;
        public final CompoundTag opslag;
        public int gebouw;

        public Loge(UUID id, CompoundTag opslag, int gebouw) {
            this.id = id; this.opslag = opslag; this.gebouw = gebouw;
        }
    }
}
