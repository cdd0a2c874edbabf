package nl.qualero.guhs.feature.erfenis.kaart;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTestHelper;

import nl.qualero.guhs.gametest.GuhTest;

/**
 * Gametests voor de kaart met dorpjes en de dorpsbestellingen.
 * <p>
 * Ze toetsen welke dorpjes er bij welke speler horen, dat ze het level van hun
 * speler volgen, dat de POC-kaart migreert zonder een spelersthuis te wissen,
 * dat de bestellingen en beloningen binnen de regels blijven en dat de
 * karretjes rijden. Ze draaien op de Data-laag, zonder echte wereld.
 */
public class KaartGameTests {

    private static final String BATCH = "erfenis_kaart";

    private static final UUID P1 = new UUID(1L, 1L);
    private static final UUID P2 = new UUID(2L, 2L);
    private static final UUID P3 = new UUID(3L, 3L);

    /** Een vaste middag: 3 november 2026, 12:00 lokale tijd. */
    private static final long MIDDAG = LocalDate.of(2026, 11, 3).atTime(12, 0)
            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();

    /** Een dag in milliseconden. */
    private static final long DAG = 86_400_000L;

    private static KaartData data(long seed) {
        KaartData d = new KaartData();
        d.seed = seed;
        return d;
    }

    /** Bezette cellen: alle NPC-cellen plus de cel van elke speler. */
    private static Set<Long> cellen(KaartData d, List<KaartLeven.Speler> spelers) {
        // The NPC cells are copied, so adding the player cells leaves the map's own set unchanged.
        Set<Long> s = new HashSet<>(d.npcCellen());
        for (KaartLeven.Speler p : spelers) s.add(KaartData.sleutel(p.cx(), p.cz()));
        return s;
    }

    /** Elk NPC-dorpje houdt minstens 3 cellen afstand tot elk ander dorp, speler of NPC. */
    private static void ruimte(GameTestHelper helper, KaartData d, List<KaartLeven.Speler> spelers) {
        List<int[]> alle = new java.util.ArrayList<>();
        for (KaartLeven.Speler p : spelers) alle.add(new int[]{p.cx(), p.cz(), 0});
        for (NpcDorp n : d.npcs()) alle.add(new int[]{n.cx, n.cz, 1});
        for (int i = 0; i < alle.size(); i++) {
            // With j < i each unordered pair is checked once. Pairs of two players are skipped
            // further down.
            for (int j = 0; j < i; j++) {
                int[] a = alle.get(i);
                int[] b = alle.get(j);
                if (a[2] == 1 || b[2] == 1) {
                    helper.assertTrue(KaartLeven.afstand(a[0], a[1], b[0], b[1]) >= 3,
                            "NPC village too close: " + a[0] + "," + a[1] + " / " + b[0] + "," + b[1]);
                }
            }
        }
    }

    /** De dorpsbouwer maakt elk plan binnen de regels, en groei en levelwissels houden de regels. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void npcPlannenBinnenDeRegels(GameTestHelper helper) {
        for (int seed = 0; seed < 40; seed++) {
            for (int h = 1; h <= 10; h++) {
                // Because h < 31, seed × 31 + h is distinct for every (seed, h) pair here.
                java.util.Random r = new java.util.Random(seed * 31L + h);
                List<KaartGebouw> plan = new java.util.ArrayList<>(NpcBouwer.maak(h, r));
                helper.assertTrue(NpcBouwer.fouten(plan).isEmpty(),
                        "plan seed " + seed + " H" + h + ": " + NpcBouwer.fouten(plan));
                helper.assertTrue(NpcBouwer.hoeveLevel(plan) == h, "the Hoeve has the asked level");
                helper.assertTrue(NpcBouwer.aantal(plan, KaartGebouwType.MARKTPLEIN) == 1, "every village has its Marktplein");
                for (int i = 0; i < 30; i++) NpcBouwer.groei(plan, r);
                helper.assertTrue(NpcBouwer.fouten(plan).isEmpty(),
                        "after growth (seed " + seed + ", H" + h + "): " + NpcBouwer.fouten(plan));
                NpcBouwer.zetHoeve(plan, h + 1, r);
                // Raising the Hoeve from 10 is expected to stay at 10.
                helper.assertTrue(NpcBouwer.fouten(plan).isEmpty() && NpcBouwer.hoeveLevel(plan) == Math.min(10, h + 1),
                        "level up keeps the rules");
                NpcBouwer.zetHoeve(plan, 1, r);
                helper.assertTrue(NpcBouwer.fouten(plan).isEmpty() && NpcBouwer.hoeveLevel(plan) == 1,
                        "back to H1 (reset) keeps the rules");
            }
        }
        helper.succeed();
    }

    /** De eerste speler krijgt drie dorpjes (lager, gelijk, hoger), elke volgende één; ze volgen het level van hun speler. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void dorpjesVolgensDeRegel(GameTestHelper helper) {
        for (long seed = 1L; seed <= 25; seed += 1L) {
            KaartData d = data(seed * 7919L);
            List<KaartLeven.Speler> spelers = new java.util.ArrayList<>(List.of(new KaartLeven.Speler(P1, "Joost", 0, 0, 4)));

            KaartLeven.zorgBuren(d, spelers, cellen(d, spelers), 0L);
            helper.assertTrue(P1.equals(d.eerste), "the first player is remembered");
            helper.assertTrue(d.npcs().size() == 3 && d.volgers(P1).size() == 3, "three villages for the first player");

            Set<Integer> afw = new HashSet<>();
            for (NpcDorp n : d.volgers(P1)) {
                afw.add(n.afwijking);
                // At player level 4 the offsets −1..1 give 3..5, so the plain sum holds here.
                helper.assertTrue(n.hoeveLevel() == 4 + n.afwijking, "level = player's level + offset (" + n.hoeveLevel() + ")");
                int a = KaartLeven.afstand(n.cx, n.cz, 0, 0);
                helper.assertTrue(a >= 3 && a <= 5, "fairly close to the player (" + a + ")");
                helper.assertTrue(NpcBouwer.fouten(n.plan).isEmpty(), "a valid plan");
            }
            helper.assertTrue(afw.equals(Set.of(-1, 0, 1)), "one lower, one equal, one higher");
            ruimte(helper, d, spelers);

            // Een tweede zorgronde wijzigt niets.
            helper.assertTrue(KaartLeven.zorgBuren(d, spelers, cellen(d, spelers), 1L).veranderd().isEmpty(), "stable");

            // De tweede en de derde speler krijgen elk precies één dorp.
            int[] c2 = KaartLeven.spelerPlek(cellen(d, spelers));
            spelers.add(new KaartLeven.Speler(P2, "Mika", c2[0], c2[1], 1));
            KaartLeven.zorgBuren(d, spelers, cellen(d, spelers), 2L);
            // The third cell is picked only after the second player and its village are in the
            // set, so the two players cannot get the same cell.
            int[] c3 = KaartLeven.spelerPlek(cellen(d, spelers));
            spelers.add(new KaartLeven.Speler(P3, "Pim", c3[0], c3[1], 9));
            KaartLeven.zorgBuren(d, spelers, cellen(d, spelers), 2L);

            helper.assertTrue(d.npcs().size() == 5 && d.volgers(P2).size() == 1 && d.volgers(P3).size() == 1,
                    "1 per next player");
            NpcDorp p3 = d.volgers(P3).get(0);
            // At level 9 the target comes from doel rather than 9 + offset.
            helper.assertTrue(p3.hoeveLevel() == KaartLeven.doel(9, p3.afwijking) && Math.abs(p3.afwijking) <= 1,
                    "~1 lower, equal or ~1 higher");
            ruimte(helper, d, spelers);

            // De eerste speler gaat 6 niveaus omhoog; zijn dorpjes volgen één stap per ronde.
            spelers.set(0, new KaartLeven.Speler(P1, "Joost", 0, 0, 10));
            // The player jumps from 4 to 10, but one round moves each village only from 4 + offset
            // to 5 + offset.
            KaartLeven.volg(d, spelers, 3L);
            for (NpcDorp n : d.volgers(P1)) helper.assertTrue(n.hoeveLevel() == 5 + n.afwijking, "one step per tick");
            // Na genoeg rondes zijn ze bijgetrokken.
            for (int i = 0; i < 10; i++) KaartLeven.volg(d, spelers, 4L + i);
            for (NpcDorp n : d.volgers(P1)) {
                helper.assertTrue(n.hoeveLevel() == Math.min(10, 10 + n.afwijking), "caught up (" + n.hoeveLevel() + ")");
                helper.assertTrue(NpcBouwer.fouten(n.plan).isEmpty(), "still a valid plan");
            }
        }
        helper.succeed();
    }

    /** Migratie van de POC-kaart: alleen de drie dorpjes van de eerste speler blijven, een oud dorpje op een goede plek wordt geadopteerd. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void pocKaartMigreert(GameTestHelper helper) {
        KaartData d = data(4242L);
        // Version 0 makes the next round migrate; afterwards version 2 is expected.
        d.versie = 0; // een POC-kaart uit een vorige world-save
        java.util.Random r = new java.util.Random(5L);
        // 40 willekeurige POC-dorpjes.
        Set<Long> gebruikt = new HashSet<>();
        // (0,0) is the player's home cell, reserved so no old village is placed on it.
        gebruikt.add(KaartData.sleutel(0, 0));
        while (d.npcs().size() < 40) {
            // Both coordinates fall in −8..8, 289 cells minus the reserved one, so 40 distinct
            // spots always fit and the loop ends.
            int cx = r.nextInt(17) - 8;
            int cz = r.nextInt(17) - 8;
            if (gebruikt.add(KaartData.sleutel(cx, cz))) {
                NpcDorp n = new NpcDorp(new UUID(r.nextLong(), r.nextLong()), "Oud" + d.npcs().size(), "Opa", -877640, cx, cz);
                d.voegToe(n);
            }
        }
        // Eén zorgronde met één speler.
        List<KaartLeven.Speler> spelers = List.of(new KaartLeven.Speler(P1, "Joost", 0, 0, 2));
        // This is a copy, so the occupied set handed to the round holds every old village cell
        // plus the player's without touching the set used for placement.
        Set<Long> bezet = new HashSet<>(gebruikt);
        KaartLeven.Uitkomst u = KaartLeven.zorgBuren(d, spelers, bezet, 0L);

        helper.assertTrue(d.versie == 2, "migrated");
        helper.assertTrue(d.npcs().size() == 3, "only the three villages of the first player stay (" + d.npcs().size() + ")");
        // 40 old villages minus the three kept, at least one of them adopted, leaves at least 37
        // dropped.
        helper.assertTrue(u.weg().size() + u.veranderd().size() >= 40 && u.weg().size() >= 37, "the rest is dropped");
        int geadopteerd = 0;
        for (NpcDorp n : d.npcs()) {
            helper.assertTrue(P1.equals(n.volgt), "they follow the player");
            geadopteerd += n.naam.startsWith("Oud") ? 1 : 0;
        }
        helper.assertTrue(geadopteerd >= 1, "a POC village at a good spot was kept");
        // Het thuis van een speler wordt nooit geschrapt.
        for (NpcDorp w : u.weg()) helper.assertFalse(w.id.equals(P1), "a player's base is never dropped");
        ruimte(helper, d, spelers);
        helper.succeed();
    }

    /** Beloning = som(waarde × aantal) × factor, afgerond op 5; een betere relatie betaalt meer. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void bestellingenEnBeloningen(GameTestHelper helper) {
        Map<Integer, double[]> gemiddeld = new HashMap<>();
        for (int tier = 1; tier <= 5; tier++) {
            for (int rel = -1; rel <= 2; rel++) {
                boolean ster = rel == 2;
                double som = 0;
                for (int seed = 0; seed < 200; seed++) {
                    Bestelling b = new Bestelling();
                    // A star order passes relation 0 and sets the star flag. The seed mixes tier
                    // and relation so each combination draws its own orders.
                    b.maak(new java.util.Random(seed * 131L + tier * 7 + rel), new UUID(9L, 9L), tier, ster ? 0 : rel, ster, g -> true);
                    helper.assertFalse(b.regels.isEmpty(), "an order asks something");
                    Set<String> soorten = new HashSet<>();
                    double waarde = 0;
                    for (Bestelling.Regel r : b.regels) {
                        BestelGoed g = BestelGoed.van(r.goed());
                        helper.assertTrue(g != null, "a known village good: " + r.goed());
                        helper.assertTrue(soorten.add(r.goed()), "no kind twice");
                        // Op het niveau van de speler; een hoger dorp mag één tier verder vragen.
                        helper.assertTrue(g.tier <= tier || (rel == 1 && g.tier == tier + 1),
                                "goods of the player's tier (" + r.goed() + " T" + tier + ")");
                        // Counts up to 20 may be any number. Above 20 only multiples of 5 are
                        // allowed, so 25 passes and 23 fails.
                        helper.assertTrue(r.n() >= 1 && (r.n() <= 20 || r.n() % 5 == 0), "friendly numbers: " + r.n());
                        waarde += g.waarde * r.n();
                    }
                    // Elke beloning is waarde × factor, afgerond op 5 en minstens 5.
                    helper.assertTrue(b.beloning == Math.max(5, (int) Math.round(waarde * b.factor() / 5.0) * 5),
                            "reward = value x factor");
                    helper.assertTrue(b.beloning % 5 == 0, "round rewards");
                    // Integer division: MAX_N 7 gives 7 × 3 / 2 = 10, plus 4 for each line of the
                    // order.
                    helper.assertTrue(b.aantalGoederen() <= (Bestelling.MAX_N[tier] * 3 / 2) + 4 * b.regels.size(), "not too many goods");
                    helper.assertTrue(b.decoKans() == (ster ? 100 : rel < 0 ? 3 : rel == 0 ? 8 : 15), "deco chance per relation");
                    som += b.beloning;
                }
                // The key is tier × 10 + rel. With rel in −1..2 the keys never collide; tier 3
                // uses 29, 30, 31 and 32, and key tier × 10 is the equal-relation average.
                gemiddeld.put(tier * 10 + rel, new double[]{som / 200.0});
            }
            double gelijk = gemiddeld.get(tier * 10)[0];
            // Gelijke bestellingen betalen gemiddeld binnen de grenzen van de tier.
            helper.assertTrue(gelijk >= Bestelling.MIN_F[tier] * 0.6 && gelijk <= Bestelling.MAX_F[tier] * 1.2,
                    "T" + tier + " equal orders pay about balans 4 (" + gelijk + ")");
            // De volgorde volgt de factor.
            helper.assertTrue(gemiddeld.get(tier * 10 - 1)[0] < gelijk && gelijk < gemiddeld.get(tier * 10 + 1)[0]
                            && gemiddeld.get(tier * 10 + 1)[0] < gemiddeld.get(tier * 10 + 2)[0],
                    "lower < equal < higher < star (T" + tier + ")");
        }
        // Kaasknabbels en glasscherven zijn geen bestelgoed.
        helper.assertTrue(BestelGoed.van("kaasknabbel") == null && BestelGoed.van("glasscherf") == null,
                "never kaasknabbels or glasscherven");
        // Karretjes naar het Marktplein-level; de gegarandeerde deco is er al vanaf H1; daarna de kans.
        helper.assertTrue(Bestellingen.karren(0) == 2 && Bestellingen.karren(2) == 3 && Bestellingen.karren(10) == 7, "carts by Marktplein level");
        helper.assertTrue(Bestellingen.sterDeco(1, new java.util.Random(1L)).equals("mika_schrik"), "a guaranteed piece even at H1");
        Bestelling laag = new Bestelling();
        laag.relatie = 1;
        int gevallen = 0;
        for (int i = 0; i < 2000; i++) gevallen += Bestellingen.rolDeco(laag, 2, new java.util.Random(i)) != null ? 1 : 0;
        helper.assertTrue(gevallen == 0, "no order deco below H4");
        // The counter is not reset here. That is fine only because the loop above asserted it
        // stayed 0. At 15% of 2000 rolls about 300 are expected, hence the 200–420 window.
        for (int i = 0; i < 2000; i++) gevallen += Bestellingen.rolDeco(laag, 7, new java.util.Random(i)) != null ? 1 : 0;
        helper.assertTrue(gevallen > 200 && gevallen < 420, "about 15% from a higher village (" + gevallen + ")");
        helper.succeed();
    }

    /** Bestellingen vragen alleen goederen die de speler kan maken. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void bestellingenAlleenMaakbaar(GameTestHelper helper) {
        // Een L3-speler die precies deze goederen kan maken.
        Set<String> kan = Set.of("ei", "veer", "wol", "graan", "wortel", "bloem", "stam", "plank", "angora", "mest");
        // Hoeve level 3 must map to tier 2 for the goods set below to fit.
        int tier = Bestellingen.tier(3);
        helper.assertTrue(tier == 2, "Hoeve L3 is tier 2");
        boolean angora = false;
        for (int rel = -1; rel <= 2; rel++) {
            boolean ster = rel == 2;
            for (int seed = 0; seed < 300; seed++) {
                Bestelling b = new Bestelling();
                b.maak(new java.util.Random(seed * 17L + rel), new UUID(9L, 9L), tier, ster ? 0 : rel, ster, g -> false,
                        g -> kan.contains(g.id));
                helper.assertFalse(b.regels.isEmpty(), "an order asks something");
                for (Bestelling.Regel r : b.regels) {
                    helper.assertTrue(kan.contains(r.goed()), "only goods the player can make: " + r.goed() + " (rel " + rel + ")");
                    angora |= r.goed().equals("angora");
                }
            }
        }
        helper.assertTrue(angora, "its own T2 good (angora) is asked for");

        // Niets maakbaar: toch een bestelling.
        for (int seed = 0; seed < 50; seed++) {
            Bestelling b = new Bestelling();
            b.maak(new java.util.Random(seed), new UUID(9L, 9L), tier, 0, false, g -> false, g -> false);
            helper.assertFalse(b.regels.isEmpty(), "nothing makeable: still an order (the old way)");
        }

        // Alleen T1 maakbaar: dan vraagt elke bestelling alleen T1.
        for (int seed = 0; seed < 100; seed++) {
            Bestelling b = new Bestelling();
            // Even seeds test star orders and odd seeds regular ones.
            b.maak(new java.util.Random(seed), new UUID(9L, 9L), tier, 0, seed % 2 == 0, g -> false, g -> g.tier == 1);
            for (Bestelling.Regel r : b.regels) {
                helper.assertTrue(BestelGoed.van(r.goed()).tier == 1, "only T1 when no T2 good is makeable: " + r.goed());
            }
        }
        helper.succeed();
    }

    // --- karretjes ---

    private static Bestellingen.Omgeving omgeving(int hoeve, int markt) {
        List<Bestellingen.Buur> buren = List.of(
                new Bestellingen.Buur(new UUID(7L, 1L), "Knabbeldorp", -877640, hoeve - 1),
                new Bestellingen.Buur(new UUID(7L, 2L), "Kaasdijk", -6563598, hoeve),
                new Bestellingen.Buur(new UUID(7L, 3L), "Vadsveen", -4656485, hoeve + 1));
        return new Bestellingen.Omgeving() {
            @Override public List<Bestellingen.Buur> buren() { return buren; }
            @Override public int hoeve() { return hoeve; }
            @Override public int marktplein() { return markt; }
            // Nothing is makeable here; as checked earlier, orders are still made in that case.
            @Override public boolean kanMaken(BestelGoed g) { return false; }
        };
    }

    /** Karretjes rijden vanzelf; een open bestelling wacht op de speler; weigeren stuurt ze terug; de ster komt één keer per dag. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void karretjesRijden(GameTestHelper helper) {
        BestelData.Speler s = new BestelData.Speler();
        Bestellingen.Omgeving o = omgeving(3, 0);
        // Noon leaves twelve hours of headroom. Offsets of minutes or a few hours (+3 h is 15:00)
        // stay on the same local day, which the star-per-day checks rely on. The zone is the
        // system default, so the day boundary follows the machine running the test.
        long nu = MIDDAG;

        // Phases as these checks use them: 0 on its way, 1 open at the player, 2 driving home, 3
        // resting before the next order.
        Bestellingen.bijwerken(s, o, 1L, P1, nu, false);
        helper.assertTrue(s.karren.size() == 2, "no Marktplein yet: 2 carts");
        for (Bestelling b : s.karren) helper.assertTrue(b.fase == 1 && !b.regels.isEmpty(), "the very first orders are there at once");
        helper.assertTrue(s.ster != null && s.ster.fase == 1 && !s.ster.deco.isEmpty(), "today's star order, with its gift");
        Bestelling eerste = s.karren.get(0);
        String voor = eerste.save().toString();
        // Een open bestelling wacht eindeloos: tijd telt niet tegen de speler.
        Bestellingen.bijwerken(s, o, 1L, P1, nu + 30 * DAG, false);
        // The saved text is compared, so not a single field may change while an order is open,
        // however much time passes.
        helper.assertTrue(eerste.fase == 1 && eerste.save().toString().equals(voor), "an open order never expires");

        nu += 30 * DAG;
        helper.assertTrue(Bestellingen.weiger(s, 0, o, nu, false) && eerste.fase == 2 && eerste.geweigerd, "refused: drives home");
        // Five minutes after refusing, the cart is home and resting. A new order follows by 15
        // minutes and arrives by 20.
        Bestellingen.bijwerken(s, o, 1L, P1, nu + 5 * 60_000L, false);
        helper.assertTrue(eerste.fase == 3, "home again, resting (Marktplein wait)");
        // Na de wachttijd is er weer een andere bestelling onderweg.
        Bestellingen.bijwerken(s, o, 1L, P1, nu + 15 * 60_000L, false);
        helper.assertTrue(eerste.fase == 0 && !eerste.geweigerd, "a new order on its way");
        Bestellingen.bijwerken(s, o, 1L, P1, nu + 20 * 60_000L, false);
        helper.assertTrue(eerste.fase == 1, "arrived");

        // Is de ster-bestelling geleverd, dan komt er pas de volgende dag een nieuwe.
        long dag2 = nu;
        Bestellingen.bijwerken(s, o, 1L, P1, dag2, false);
        // This forces the star into phase 2 with a one-minute trip, so the update two minutes
        // later finds it delivered.
        s.ster.fase = 2;
        s.ster.start = dag2;
        s.ster.eind = dag2 + 60_000L;
        Bestellingen.bijwerken(s, o, 1L, P1, dag2 + 2 * 60_000L, false);
        helper.assertTrue(s.ster == null, "delivered star: none for the rest of today");
        Bestellingen.bijwerken(s, o, 1L, P1, dag2 + 3 * 3_600_000L, false);
        helper.assertTrue(s.ster == null, "still none today");
        Bestellingen.bijwerken(s, o, 1L, P1, dag2 + DAG, false);
        helper.assertTrue(s.ster != null && s.ster.ster, "a new star order the next day");

        // Een hoger Marktplein: er is plek voor méér bestellingen.
        Bestellingen.Omgeving groot = omgeving(3, 10);
        long t = dag2 + DAG;
        // Forty hourly updates give every slot time to finish a cycle and be filled by the larger
        // Marktplein.
        for (int i = 0; i < 40; i++) Bestellingen.bijwerken(s, groot, 1L, P1, t + i * 60 * 60_000L, false);
        helper.assertTrue(s.karren.size() == 7, "Marktplein L10: 7 carts");
        Map<UUID, Integer> per = new HashMap<>();
        for (Bestelling b : s.karren) {
            // Resting carts are skipped, so only active orders count toward the per-village
            // totals.
            if (b.fase == 3) continue;
            per.merge(b.dorp, 1, Integer::sum);
            // The neighbours sit at hoeve −1, hoeve and hoeve +1, so the expected relation follows
            // from which village sent the order.
            int verwacht = b.dorp.equals(new UUID(7L, 1L)) ? -1 : b.dorp.equals(new UUID(7L, 2L)) ? 0 : 1;
            helper.assertTrue(b.relatie == verwacht, "relation from the village's level");
        }
        // Seven carts over three neighbours, with each neighbour holding one to three active
        // orders.
        for (int n : per.values()) helper.assertTrue(n >= 1 && n <= 3, "1-3 orders per neighbour (" + per + ")");
        helper.succeed();
    }

    // --- het handje helpen ---

    /** Twintig Guhlden maal eigen tier en een stempel, eens per dag per dorp en hoogstens vijf dorpen per dag; een burenstuk bij 10 stempels, daarna elke 25. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void handjeHelpen(GameTestHelper helper) {
        BestelData.Speler h = new BestelData.Speler();
        long nu = MIDDAG;

        // Zeven dorpen geholpen door een speler met hoeve 5 (tier 3): alleen de eerste vijf belonen.
        for (int i = 0; i < 7; i++) {
            UUID dorp = new UUID(50L, i);
            helper.assertTrue(Handje.mag(h, dorp, nu), "may help a new village");
            Handje.Beloning b = Handje.boek(h, dorp, 5, nu);
            helper.assertTrue(i < 5 ? b.guhlden() == 60 && b.stempel() : b.guhlden() == 0 && !b.stempel(),
                    "20 x own tier and a stamp for the first 5 villages (" + i + ")");
            // An hour later is the same day, so the village stays locked.
            helper.assertFalse(Handje.mag(h, dorp, nu + 60 * 60_000L), "once per day per village");
        }
        // Seven villages were helped, but only five stamps are earned.
        helper.assertTrue(h.stempels == 5, "5 stamps a day");

        // De dag later mag het weer, en beloont het ook weer.
        helper.assertTrue(Handje.mag(h, new UUID(50L, 0L), nu + DAG), "again the next day");
        helper.assertTrue(Handje.boek(h, new UUID(50L, 0L), 1, nu + DAG).guhlden() == 20, "rewards again the next day (T1: 20)");

        // De burenstukken: bij de tiende stempel, dan om de vijfentwintig.
        helper.assertTrue("burenhulp_bloempot".equals(Handje.burenstuk(10))
                && Handje.burenstuk(9) == null && Handje.burenstuk(11) == null
                && "burenhulp_bankje".equals(Handje.burenstuk(35))
                && "burenhulp_vlaggetjes".equals(Handje.burenstuk(60))
                && "burenhulp_vlaggetjes".equals(Handje.burenstuk(85))
                && Handje.burenstuk(36) == null, "10 stamps, then every 25");

        // Helpen laat een open bestelling 1,2× betalen, maar slechts één bestelling.
        BestelData.Speler s = new BestelData.Speler();
        Bestellingen.bijwerken(s, omgeving(4, 2), 3L, P2, nu, false);
        Bestelling b = s.karren.get(0);
        int voor = b.uitbetaling();
        helper.assertTrue(Bestellingen.geefHulp(s, "Joost"), "an open order gets the bonus");
        Bestelling geholpen = null;
        // This keeps the last cart that carries help. The star, checked next, takes precedence if
        // it was the one helped.
        for (Bestelling k : s.karren) geholpen = k.hulp.isEmpty() ? geholpen : k;
        if (s.ster != null && !s.ster.hulp.isEmpty()) geholpen = s.ster;
        // The helped payout is the base times 1.2, rounded. A base of 45 pays 54.
        helper.assertTrue(geholpen != null && geholpen.uitbetaling() == Math.round(geholpen.beloning * 1.2), "+20% Guhlden");
        helper.assertTrue(voor == b.beloning || b == geholpen, "only one order got it");
        helper.succeed();
    }

    // --- opslag ---

    /** De kaart en de bestellingen zijn na opslaan en laden gelijk. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void opslaanEnLaden(GameTestHelper helper) {
        KaartData a = data(42L);
        List<KaartLeven.Speler> spelers = List.of(
                new KaartLeven.Speler(P1, "Joost", 0, 0, 5),
                new KaartLeven.Speler(P2, "Mika", 1, 0, 2));
        KaartLeven.zorgBuren(a, spelers, cellen(a, spelers), 0L);
        for (int i = 0; i < 10; i++) KaartLeven.groei(a, 5_000L * i);
        // The flag is set before saving so that it too must survive the round trip.
        a.snel = true;
        KaartData b = KaartData.load(a.save());
        // The saved forms are compared, since both sides come from save().
        helper.assertTrue(a.save().equals(b.save()), "map: load(save) gives the same data");
        helper.assertTrue(b.eerste.equals(P1) && b.versie == 2 && b.volgers(P2).size() == 1, "followers kept");

        BestelData d = new BestelData();
        BestelData.Speler s = d.van(P1);
        Bestellingen.bijwerken(s, omgeving(5, 4), 9L, P1, MIDDAG, false);
        s.stempels = 12;
        s.geholpen.add(P2);
        s.berichten.add("Mika|bouw:15");
        BestelData e = BestelData.load(d.save());
        helper.assertTrue(d.save().equals(e.save()), "orders: load(save) gives the same data");
        // The asserted Marktplein level 4 holds four carts.
        helper.assertTrue(e.van(P1).karren.size() == 4 && e.van(P1).ster != null, "carts and the star kept");
        helper.succeed();
    }
}
