package nl.qualero.guhs.feature.erfenis.kaart;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import nl.qualero.guhs.feature.erfenis.Base;
import nl.qualero.guhs.feature.erfenis.ErfenisData;
import nl.qualero.guhs.feature.erfenis.ErfenisDeco;
import nl.qualero.guhs.feature.erfenis.ErfenisEconomie;
import nl.qualero.guhs.feature.erfenis.koppeling.Dorpsbeloningen;
import nl.qualero.guhs.feature.erfenis.sherlock.Sherlock;
import nl.qualero.guhs.network.ModNetworking;

/**
 * Bestellingen van buurdorpjes: karren reizen heen, staan open voor levering,
 * reizen terug en wachten op een nieuwe bestelling. De regelkern werkt via
 * {@link Omgeving}; de wereldtoegang staat eronder.
 *
 * <p>Fasen van een kar: 0 heenreis, 1 open, 2 terugreis, 3 wachten.
 */
public final class Bestellingen {

    /** Hooguit zoveel buurdorpen bestellen. */
    public static final int BUREN = 3;
    /** Hoeveel lopende karren hooguit bij één buur horen. */
    public static final int MAX_PER_BUUR = 3;

    /** Hoeveel karren er op het plein staan, per Marktplein-level. */
    static final int[] KARREN = {2, 3, 3, 3, 4, 4, 5, 5, 6, 6, 7};

    /** Wachttijd in minuten tussen twee bestellingen, per Marktplein-level. */
    static final int[] WACHT_MIN = {10, 10, 10, 10, 10, 12, 15, 17, 20, 22, 25};

    /** Reistijd in minuten (min, max), per hoeve-tier. */
    static final int[][] REIS_MIN = {{2, 2}, {2, 2}, {3, 4}, {4, 6}, {5, 7}, {6, 8}};

    /** In snelle modus duurt elke wachttijd en reis tien seconden. */
    static final long SNEL_MS = 10_000L;

    // Sierspullen: id, vanaf welk hoeve-level, en of het alleen kan bij een
    // positieve relatie met het bestellende dorp.
    record Deco(String id, int vanaf, boolean alleenHoger) {}

    /**
     * sterDeco falls back to the first entry here.
     */
    static final List<Deco> DECO = List.of(
            new Deco("mika_schrik", 4, false),
            new Deco("knabbelbessenstruik", 5, false),
            new Deco("de_eerste_knabbel", 5, true),
            new Deco("kaassausfonteintje", 7, false)
    );

    /** Extra sierspul voor de sterbestelling vanaf hoeve 9, dubbel gewogen. */
    static final String STER_DECO = "mammoetje_van_heg";

    public record Buur(UUID id, String naam, int kleur, int hoeve) {}

    /** Wat de regelkern van de wereld nodig heeft. */
    public interface Omgeving {
        /** Hooguit {@link #BUREN} buurdorpen, gesorteerd op afstand. */
        List<Buur> buren();

        int hoeve();

        /** Het Marktplein-level. */
        int marktplein();

        boolean kanMaken(BestelGoed goed);

        /**
         * Of de speler dit goed zelf kan maken, los van
         * {@link #kanMaken(BestelGoed)}. Standaard {@code true}.
         */
        default boolean maakbaar(BestelGoed goed) {
            return true;
        }

        /** Of de speler oma-bestellingen heeft vrijgespeeld. Standaard nee. */
        default boolean oma() {
            return false;
        }
    }

    private Bestellingen() {}

    /** Hoeveel karren er op het plein staan, gegeven het Marktplein-level. */
    public static int karren(int marktplein) {
        // Levels below 0 use the first entry, levels above 10 the last (7 carts).
        return KARREN[Math.max(0, Math.min(KARREN.length - 1, marktplein))];
    }

    /** Het tier (1 t/m 5) bij een hoeve-level. */
    public static int tier(int hoeve) {
        // Clamps to 1..10 before halving: hoeve 1 and 2 give tier 1, 3 gives 2, 10 and above give
        // 5.
        return (Math.max(1, Math.min(10, hoeve)) + 1) / 2;
    }

    static long wachtMs(int marktplein, boolean snel) {
        // The cast to long keeps the minute-to-ms product in long; level 6 gives 15 × 60,000 =
        // 900,000 ms.
        return snel ? SNEL_MS : (long) WACHT_MIN[Math.max(0, Math.min(WACHT_MIN.length - 1, marktplein))] * 60_000L;
    }

    static long reisMs(int tier, Random rng, boolean snel) {
        // The tier is clamped to 1..5 before indexing.
        int[] r = REIS_MIN[Math.max(1, Math.min(5, tier))];
        // Example for tier 3, {4, 6}: 240 s plus nextInt(121), so 240 to 360 s. Equal bounds give
        // nextInt(1), always 0.
        return snel ? SNEL_MS
                : (r[0] * 60 + rng.nextInt((r[1] - r[0]) * 60 + 1)) * 1000L;
    }

    /** Het dagnummer (epoch-dag in de lokale tijdzone) van een tijdstip in ms. */
    public static long dag(long nu) {
        // Uses the server's default time zone, so the day changes at local midnight.
        return LocalDate.ofInstant(Instant.ofEpochMilli(nu), ZoneId.systemDefault()).toEpochDay();
    }

    /**
     * Werkt de lijst bij: vult de karren aan, laat ze lopen, bestelt door, en
     * draait de dagelijkse sterbestelling.
     *
     * @return of er iets veranderd is
     */
    public static boolean bijwerken(BestelData.Speler s, Omgeving o, long seed, UUID speler, long nu, boolean snel) {
        boolean veranderd = false;
        List<Buur> buren = o.buren();
        int doel = karren(o.marktplein());
        // De allereerste keer staan nieuwe bestellingen meteen open, zonder heenreis.
        boolean eersteKeer = s.teller == 0;

        // Vul aan tot het doel — en krimpt het doel, dan vallen alleen wachtende karren weg.
        while (s.karren.size() < doel) {
            Bestelling b = new Bestelling();
            b.fase = 3;
            b.start = nu;
            b.eind = nu; // meteen, niet na een hele wachttijd
            s.karren.add(b);
            veranderd = true;
        }
        // Walks from the end so removals do not shift unvisited indices; only waiting carts are
        // removed, so the list can stay above doel while others are busy.
        for (int i = s.karren.size() - 1; i >= 0 && s.karren.size() > doel; i--) {
            if (s.karren.get(i).fase == 3) {
                s.karren.remove(i);
                veranderd = true;
            }
        }

        for (Bestelling b : s.karren) {
            // eersteKeer was fixed before this loop, so every cart filled on the very first call
            // opens at once, even though stap raises teller.
            veranderd |= stap(s, b, o, buren, seed, speler, nu, snel, eersteKeer);
        }

        // Sterbestelling: hooguit één per dag.
        long vandaag = dag(nu);
        if (s.ster != null) {
            veranderd |= stap(s, s.ster, o, buren, seed, speler, nu, snel, eersteKeer);
            if (s.ster.fase == 3 && !s.ster.geweigerd && s.ster.eind == Long.MIN_VALUE) {
                // Na levering teruggekeerd: de sterbestelling is af.
                s.ster = null;
                // Setting sterDag here and at creation limits star orders to one per day, counted
                // in local days from dag().
                s.sterDag = vandaag;
            }
        }
        // No neighbours means no star order; it is tried again on a later call.
        if (s.ster == null && s.sterDag != vandaag && !buren.isEmpty()) {
            Bestelling b = new Bestelling();
            b.ster = true;
            b.fase = 3;
            b.start = nu;
            b.eind = nu;
            s.ster = b;
            s.sterDag = vandaag;
            veranderd = true;
            // Its result is not needed because veranderd is already true.
            stap(s, b, o, buren, seed, speler, nu, snel, eersteKeer);
        }
        return veranderd;
    }

    private static boolean stap(BestelData.Speler s, Bestelling b, Omgeving o, List<Buur> buren,
                                long seed, UUID speler, long nu, boolean snel, boolean meteen) {
        boolean veranderd = false;
        // Meerdere overgangen per aanroep, met een grens van twintig.
        for (int veilig = 0; veilig < 20 && b.fase != 1 && nu >= b.eind; veilig++) {
            veranderd = true;
            switch (b.fase) {
                case 0 -> b.fase = 1;
                case 2 -> {
                    // Only a delivered star order ends here; lever clears geweigerd before the
                    // return trip.
                    if (b.ster && !b.geweigerd) {
                        // Een geleverde sterbestelling is terug en daarmee af;
                        // {@code Long.MIN_VALUE} markeert dat voor bijwerken.
                        b.fase = 3;
                        // Long.MIN_VALUE is the marker that bijwerken checks to drop the star
                        // order; a refused star order instead waits and gets a new order like any
                        // cart.
                        b.eind = Long.MIN_VALUE;
                        return true;
                    }
                    // Terug: wachten op de volgende bestelling.
                    b.fase = 3;
                    // The next wait starts from the old end time, not from now, so a long absence
                    // can pass several phases in one call.
                    b.start = b.eind;
                    b.eind = b.start + wachtMs(o.marktplein(), snel);
                }
                case 3 -> {
                    // Wachttijd voorbij: een nieuwe bestelling bij een buur.
                    Buur buur = kiesBuur(s, b, buren, new Random(seed ^ speler.getLeastSignificantBits()
                            ^ s.teller * 0x9E3779B97F4A7C15L));
                    // With no free neighbour the cart stays waiting and retries in one minute.
                    if (buur == null) {
                        // Geen buur vrij: over een minuut opnieuw proberen.
                        b.start = nu;
                        b.eind = nu + 60_000L;
                        return veranderd;
                    }
                    Random rng = new Random(seed * 31 + speler.getMostSignificantBits()
                            ^ s.teller++ * 0x2545F4914F6CDD1DL);
                    int tier = tier(o.hoeve());
                    // The last argument is the relation sign: -1, 0 or 1 for a neighbour with a
                    // lower, equal or higher hoeve level.
                    b.maak(rng, buur.id(), tier, Integer.signum(buur.hoeve() - o.hoeve()), b.ster, o::kanMaken, o::maakbaar);
                    if (b.ster) {
                        b.deco = sterDeco(o.hoeve(), rng);
                    }
                    // Soms een oma-bestelling met anderhalf keer de beloning; nooit bij de sterbestelling.
                    b.oma = !b.ster && o.oma() && rng.nextInt(3) == 0;
                    if (b.oma) {
                        // Rounded to the nearest whole, e.g. 45 becomes 68.
                        b.beloning = (int) Math.round(b.beloning * 1.5);
                    }
                    // Travel starts when the wait ended rather than now, so time spent away is
                    // caught up, but never from more than a day (86,400,000 ms) back.
                    long basis = Math.max(b.eind, nu - 86_400_000L);
                    if (meteen) {
                        // De allereerste keer: meteen open.
                        b.fase = 1;
                        b.start = nu;
                        b.eind = nu;
                    } else {
                        b.fase = 0;
                        b.start = basis;
                        b.eind = basis + reisMs(tier, rng, snel);
                    }
                }
                default -> {
                    return veranderd;
                }
            }
        }
        return veranderd;
    }

    /**
     * Een buur met de minste lopende karren (andere dan {@code zelf}), zolang
     * dat er minder dan {@link #MAX_PER_BUUR} zijn; bij gelijkspel willekeurig.
     */
    @Nullable
    static Buur kiesBuur(BestelData.Speler s, Bestelling zelf, List<Buur> buren, Random rng) {
        List<Buur> beste = new ArrayList<>();
        int minst = Integer.MAX_VALUE;
        for (Buur b : buren) {
            // Wachtende karren tellen niet mee.
            int n = (int) s.karren.stream().filter(k -> k != zelf && k.fase != 3 && k.dorp.equals(b.id())).count();
            if (n >= MAX_PER_BUUR) {
                continue;
            }
            if (n < minst) {
                minst = n;
                beste.clear();
            }
            if (n == minst) {
                beste.add(b);
            }
        }
        // Null when buren is empty or every neighbour already has MAX_PER_BUUR carts.
        return beste.isEmpty() ? null : beste.get(rng.nextInt(beste.size()));
    }

    /**
     * Sierspul voor de sterbestelling: uniform uit wat op deze hoeve kan;
     * vanaf hoeve 9 telt {@link #STER_DECO} dubbel mee. Is er niets, dan het
     * eerste sierspul.
     */
    static String sterDeco(int hoeve, Random rng) {
        List<String> l = new ArrayList<>();
        for (Deco d : DECO) {
            if (hoeve >= d.vanaf()) {
                l.add(d.id());
            }
        }
        // At hoeve 9 the list holds four decos plus two copies, so the extra one comes up 2 in 6.
        if (hoeve >= 9) {
            l.add(STER_DECO);
            l.add(STER_DECO);
        }
        // Below hoeve 4 nothing qualifies and the first DECO entry is used, so its order matters.
        return l.isEmpty() ? DECO.get(0).id() : l.get(rng.nextInt(l.size()));
    }

    /**
     * Het sierspul dat bij een levering vrijkomt: bij de sterbestelling het
     * vaste, anders met kans {@link Bestelling#decoKans} uniform uit wat kan.
     */
    @Nullable
    static String rolDeco(Bestelling b, int hoeve, Random rng) {
        if (b.ster) {
            // The star order gives only its fixed deco, or none when it is empty.
            return b.deco.isEmpty() ? null : b.deco;
        }
        // decoKans is a percentage: nextInt(100) is 0..99, so 30 gives a 30% chance, 100 or more
        // always, 0 never.
        if (rng.nextInt(100) >= b.decoKans()) {
            return null;
        }
        List<String> l = new ArrayList<>();
        for (Deco d : DECO) {
            if (hoeve >= d.vanaf() && (!d.alleenHoger() || b.relatie > 0)) {
                l.add(d.id());
            }
        }
        return l.isEmpty() ? null : l.get(rng.nextInt(l.size()));
    }

    // ===== Acties =====

    /** De kar in een slot; slot -1 is de sterbestelling. */
    @Nullable
    public static Bestelling kar(BestelData.Speler s, int slot) {
        // Slot -1 may still give null when there is no star order; other out-of-range slots give
        // null.
        return slot == -1 ? s.ster
                : slot >= 0 && slot < s.karren.size() ? s.karren.get(slot) : null;
    }

    /** Weigert een open bestelling: de kar reist terug zonder levering. */
    public static boolean weiger(BestelData.Speler s, int slot, Omgeving o, long nu, boolean snel) {
        Bestelling b = kar(s, slot);
        if (b == null || b.fase != 1) {
            return false;
        }
        b.geweigerd = true;
        b.fase = 2;
        b.start = nu;
        b.eind = nu + reisMs(tier(o.hoeve()), new Random(nu), snel);
        return true;
    }

    /**
     * Zet een helper op de eerste kar die open of onderweg is en nog geen hulp
     * heeft; open karren eerst, daarna op eindtijd.
     *
     * @return of er een kar hulp kreeg
     */
    public static boolean geefHulp(BestelData.Speler s, String helper) {
        List<Bestelling> l = new ArrayList<>(s.karren);
        if (s.ster != null) {
            l.add(s.ster);
        }
        // Open carts first, then by end time, so the cart that finishes soonest gets help first.
        l.sort(java.util.Comparator.comparingInt((Bestelling b) -> b.fase == 1 ? 0 : 1)
                        .thenComparingLong(b -> b.eind));
        for (Bestelling b : l) {
            // Waiting and returning carts are skipped; each cart takes at most one helper.
            if ((b.fase == 1 || b.fase == 0) && b.hulp.isEmpty()) {
                b.hulp = helper;
                return true;
            }
        }
        return false;
    }

    // ===== Verbinding met de wereld =====

    static Omgeving omgeving(MinecraftServer server, UUID speler) {
        KaartBron bron = KaartFeature.BRON;
        return new Omgeving() {
            // buren and maakbaar are fetched once per Omgeving; hoeve and marktplein are read on
            // every call.
            private List<Buur> buren;
            private Set<String> maakbaar;

            @Override
            public List<Buur> buren() {
                if (buren == null) {
                    buren = Bestellingen.buren(server, speler);
                }
                return buren;
            }

            @Override
            public int hoeve() {
                return bron.hoeveLevel(server, speler);
            }

            @Override
            public int marktplein() {
                return bron.marktpleinLevel(server, speler);
            }

            @Override
            public boolean kanMaken(BestelGoed goed) {
                // True as soon as the player holds at least one of the goods.
                return ErfenisEconomie.heeft(server, speler, goed.id) > 0;
            }

            @Override
            public boolean maakbaar(BestelGoed goed) {
                if (maakbaar == null) {
                    maakbaar = ErfenisEconomie.maakbaar(server, speler);
                }
                return maakbaar.contains(goed.id);
            }

            @Override
            public boolean oma() {
                return Sherlock.beloningen(server, speler).contains("oma_bestelling");
            }
        };
    }

    /** De hooguit drie NPC-dorpen die het dichtst bij het eigen dorp liggen. */
    public static List<Buur> buren(MinecraftServer server, UUID speler) {
        KaartDorp eigen = null;
        for (KaartDorp d : KaartFeature.BRON.spelerDorpen(server, System.currentTimeMillis())) {
            // If several dorpen match, the last one is used.
            if (d.id().equals(speler)) {
                eigen = d;
            }
        }
        if (eigen == null) {
            return List.of();
        }
        int cx = eigen.cx(), cz = eigen.cz();
        List<NpcDorp> l = new ArrayList<>(KaartData.get(server).npcs());
        // Squared distance in double so large coordinate differences do not overflow int; ties are
        // broken by id, so the order is stable.
        l.sort(Comparator.comparingDouble((NpcDorp d) -> (double) (d.cx - cx) * (d.cx - cx)
                + (double) (d.cz - cz) * (d.cz - cz)).thenComparing(d -> d.id));
        List<Buur> buren = new ArrayList<>();
        for (int i = 0; i < Math.min(BUREN, l.size()); i++) {
            NpcDorp d = l.get(i);
            buren.add(new Buur(d.id, d.naam, d.kleur, d.hoeveLevel()));
        }
        return buren;
    }

    public static BestelData.Speler bij(MinecraftServer server, UUID speler) {
        BestelData data = BestelData.get(server);
        BestelData.Speler s = data.van(speler);
        if (data.snel) {
            // In snelle modus worden lopende klokken ingekort tot hooguit tien seconden vanaf nu.
            long max = System.currentTimeMillis() + SNEL_MS;
            for (Bestelling b : s.ster == null ? s.karren : Stream.concat(s.karren.stream(), Stream.of(s.ster)).toList()) {
                // Open carts are skipped; their end time does not drive a phase change.
                if (b.fase != 1 && b.eind > max) {
                    b.eind = max;
                }
            }
        }
        if (bijwerken(s, omgeving(server, speler), KaartData.get(server).seed, speler, System.currentTimeMillis(), data.snel)) {
            data.setDirty();
        }
        return s;
    }

    /** Werkt de karren bij van online spelers met een hoeve en een dorp. */
    static void tick(MinecraftServer server) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Only online players with at least hoeve level 1 and their own dorp are updated.
            if (KaartFeature.BRON.hoeveLevel(server, p.getUUID()) >= 1 && heeftBase(server, p.getUUID())) {
                bij(server, p.getUUID());
            }
        }
    }

    private static boolean heeftBase(MinecraftServer server, UUID speler) {
        for (KaartDorp d : KaartFeature.BRON.spelerDorpen(server, System.currentTimeMillis())) {
            if (d.id().equals(speler)) {
                return true;
            }
        }
        return false;
    }

    public static void open(ServerPlayer p) {
        stuur(p, true);
    }

    public static void stuur(ServerPlayer p, boolean open) {
        MinecraftServer server = p.level().getServer();
        KaartFeature.BRON.eigenDorp(p);
        BestelData.Speler s = bij(server, p.getUUID());
        ModNetworking.sendTo(p, new KaartPayloads.BestelLijst(lijst(server, p.getUUID(), s), open));
    }

    /** Het aantal geleverde bestellingen van een speler, 0 als die nog geen gegevens heeft. */
    public static int geleverd(MinecraftServer server, UUID speler) {
        BestelData.Speler s = BestelData.get(server).bestaand(speler);
        return s == null ? 0 : s.geleverd;
    }

    /** De gegevens voor het bestelscherm. */
    static CompoundTag lijst(MinecraftServer server, UUID speler, BestelData.Speler s) {
        CompoundTag t = new CompoundTag();
        t.putLong("Nu", System.currentTimeMillis());
        int markt = KaartFeature.BRON.marktpleinLevel(server, speler);
        t.putInt("Marktplein", markt);
        Base kern = ErfenisData.get(server).van(speler);
        // Shows the larger of this store's count and the count kept by ErfenisData.
        t.putInt("Geleverd", Math.max(s.geleverd, kern == null ? 0 : kern.bestellingen));
        t.putInt("Stempels", s.stempels);

        ListTag l = new ListTag();
        // Een wachtende sterbestelling wordt niet getoond.
        if (s.ster != null && s.ster.fase != 3) {
            l.add(kaart(server, speler, s.ster, -1));
        }
        for (int i = 0; i < s.karren.size(); i++) {
            // The slot is the index in s.karren, matching kar().
            l.add(kaart(server, speler, s.karren.get(i), i));
        }
        t.put("Karren", l);
        return t;
    }

    private static CompoundTag kaart(MinecraftServer server, UUID speler, Bestelling b, int slot) {
        CompoundTag c = b.save();
        c.putInt("Slot", slot);
        NpcDorp d = KaartData.get(server).npc(b.dorp);
        String naam = d == null ? "?" : d.naam;
        c.putString("DorpNaam", b.oma ? "Oma Breiguh (" + naam + ")" : naam);
        // Fallback colour when the dorp is unknown.
        c.putInt("Kleur", d == null ? -877640 : d.kleur);
        c.putInt("Uitbetaling", b.uitbetaling());
        c.putInt("DecoKans", b.decoKans());
        // Per goed de voorraad van de speler.
        CompoundTag heeft = new CompoundTag();
        for (Bestelling.Regel r : b.regels) {
            heeft.putInt(r.goed(), ErfenisEconomie.heeft(server, speler, r.goed()));
        }
        c.put("Heeft", heeft);
        return c;
    }

    /** Extra gegevens voor de kaart: lopende karren, buren, geholpen spelers en resterende hulp. */
    static CompoundTag kaartExtra(MinecraftServer server, UUID speler) {
        CompoundTag t = new CompoundTag();
        BestelData data = BestelData.get(server);
        BestelData.Speler s = bij(server, speler);

        ListTag k = new ListTag();
        List<Bestelling> alle = new ArrayList<>(s.karren);
        if (s.ster != null) {
            alle.add(s.ster);
        }
        for (Bestelling b : alle) {
            // Waiting carts have no destination to draw.
            if (b.fase == 3) {
                continue; // wachtend
            }
            CompoundTag c = new CompoundTag();
            c.store("Dorp", UUIDUtil.CODEC, b.dorp);
            c.putInt("Fase", b.fase);
            c.putLong("Start", b.start);
            c.putLong("Eind", b.eind);
            c.putBoolean("Ster", b.ster);
            k.add(c);
        }
        t.put("Karren", k);

        ListTag buren = new ListTag();
        for (Buur b : buren(server, speler)) {
            CompoundTag c = new CompoundTag();
            c.store("Id", UUIDUtil.CODEC, b.id());
            buren.add(c);
        }
        t.put("Buren", buren);
        Handje.vandaag(s, System.currentTimeMillis());
        ListTag g = new ListTag();
        for (UUID u : s.geholpen) {
            CompoundTag c = new CompoundTag();
            c.store("Id", UUIDUtil.CODEC, u);
            g.add(c);
        }
        t.put("Geholpen", g);
        // Five rewarded helps at most; never shown below 0.
        t.putInt("HulpOver", Math.max(0, 5 - s.hulpBeloond));
        // Marked dirty every time, because bij and Handje.vandaag can both change the data.
        data.setDirty();
        return t;
    }

    // ===== Interacties =====

    /**
     * Levert een open bestelling: neemt de goederen, betaalt uit, geeft
     * eventueel een sierspul en stuurt de kar terug.
     */
    static void lever(ServerPlayer p, int slot) {
        MinecraftServer server = p.level().getServer();
        UUID id = p.getUUID();
        BestelData data = BestelData.get(server);
        BestelData.Speler s = bij(server, id);
        Bestelling b = kar(s, slot);
        if (b == null || b.fase != 1) {
            p.sendSystemMessage(Component.translatable("erfenis.kaart.bestel.niet_open"));
            stuur(p, false);
            return;
        }
        // Every line is checked before anything is taken, so a shortage leaves the stock
        // untouched.
        for (Bestelling.Regel r : b.regels) {
            int heeft = ErfenisEconomie.heeft(server, id, r.goed());
            if (heeft < r.n()) {
                p.sendSystemMessage(Component.translatable("erfenis.kaart.bestel.tekort",
                        r.n() - heeft, Component.translatable(
                                BestelGoed.van(r.goed()) == null ? r.goed() : BestelGoed.van(r.goed()).naamKey())));
                stuur(p, false);
                return;
            }
        }
        for (Bestelling.Regel r : b.regels) {
            ErfenisEconomie.neem(server, id, r.goed(), r.n());
        }
        int geld = b.uitbetaling();
        ErfenisEconomie.geef(server, id, "guhlden", geld);
        int hoeve = KaartFeature.BRON.hoeveLevel(server, id);
        String deco = rolDeco(b, hoeve, new Random(System.nanoTime()));
        if (deco != null) {
            ErfenisDeco.geef(server, id, deco);
        }
        s.geleverd++;
        NpcDorp d = KaartData.get(server).npc(b.dorp);
        String naam = d == null ? "?" : d.naam;
        // Terugreis na levering.
        b.fase = 2;
        // Cleared so that stap ends a star order on its return trip.
        b.geweigerd = false;
        b.start = System.currentTimeMillis();
        // The return trip uses the delivery moment as both start and seed.
        b.eind = b.start + reisMs(tier(hoeve), new Random(b.start), data.snel);
        data.setDirty();
        p.sendSystemMessage(Component.translatable(
                b.ster ? "erfenis.kaart.bestel.geleverd_ster" : "erfenis.kaart.bestel.geleverd", naam, geld));
        if (deco != null) {
            p.sendSystemMessage(Component.translatable("erfenis.kaart.bestel.cadeau",
                    naam, Component.translatable("erfenis.kaart.deco." + deco)));
        }
        if (b.oma) {
            // Oma-bestelling: één op de vier keer een decobon, anders extra guhlden.
            b.oma = false;
            if (new Random(b.start).nextInt(4) == 0) {
                Dorpsbeloningen.geefDecobon(server, id, 1);
                p.sendSystemMessage(Component.translatable("erfenis.afwerking.oma.decobon")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            } else {
                // Example: geld 120 gives 25 + 24 = 49; the message shows the value geef returns.
                int extra = ErfenisEconomie.geef(server, id, "guhlden", 25 + geld / 5);
                p.sendSystemMessage(Component.translatable("erfenis.afwerking.oma.extra", extra)
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        }
        p.level().playSound(null, p.blockPosition(), SoundEvents.VILLAGER_CELEBRATE,
                SoundSource.PLAYERS, 0.8F, 1.3F);
        ErfenisEconomie.bestellingGeleverd(server, id);
        stuur(p, false);
    }

    /** Weigert een bestelling en stuurt de lijst opnieuw. */
    static void weiger(ServerPlayer p, int slot) {
        MinecraftServer server = p.level().getServer();
        BestelData data = BestelData.get(server);
        BestelData.Speler s = bij(server, p.getUUID());
        // The list is sent again even when the cart was not open.
        if (weiger(s, slot, omgeving(server, p.getUUID()), System.currentTimeMillis(), data.snel)) {
            data.setDirty();
            p.sendSystemMessage(Component.translatable("erfenis.kaart.bestel.geweigerd"));
        }
        stuur(p, false);
    }
}
