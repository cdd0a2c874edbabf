/*
 * GameTests that drive the Vadsrijk economy through its public static calls: star upgrades and
 * rerolls, market listings, two-player trades and mount experience. Each test builds its own mock
 * players, sets their inventory slots and coin balance directly, calls the feature code, and
 * checks the inventory and coins afterwards with helper.assertTrue before calling helper.succeed.
 * The gear helper makes reproducible equipment from a seed, and telAlles counts items over the
 * whole inventory, so the coin and stone costs can be checked as before-minus-after differences.
 */
package nl.qualero.guhs.feature.vadsrijk.economie;

import java.util.List;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Bonus;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/** GameTests voor de economie van het Vadsrijk: sterren, markt, handel en rijdieren. */
public class VadsrijkEconomieGameTests {

    /**
     * Shared by every test here, so they run in one GameTest batch.
     */
    private static final String BATCH = "vadsrijk_economie";

    /**
     * A fixed seed gives the same rolled piece on every run, so the later equality checks against
     * the returned stack are repeatable.
     */
    private static ItemStack gear(String type, int level, Zeldzaamheid z, long seed) {
        return Rollen.stack(Rollen.rol(BasisTypes.van(type), level, z, RandomSource.create(seed)));
    }

    private static int telAlles(ServerPlayer p, Item item) {
        return EcoUtil.tel(p.getInventory(), item);
    }

    // ---- Verbeteren: geen onomkeerbaar verlies ----

    /**
     * De eerlijkheidsregel van het verbeteren: duizenden pogingen, nooit verder
     * dan één stap, en verpluisd raakt alleen het stuk, nooit de sterren of de
     * bonussen.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void sterrenNooitPermanentVerlies(GameTestHelper helper) {
        // Fixed seed, so the 20,000 pure rolls below are identical on every run and a failure can
        // be reproduced.
        RandomSource r = RandomSource.create(1L);

        // De pure regel, op willekeurige rollen.
        for (int s = 0; s < 10; s++) {
            // The piece is rolled once per star count and reused, so every outcome for that count
            // is compared against the same type and bonuses.
            Uitrusting u = Rollen.rol(BasisTypes.van("kussenzwaard"), 10, Zeldzaamheid.EPISCH, r)
                    .metSterren(s);
            // 2000 rolls for each of the star counts 0 to 9, which is enough to reach the small
            // verpluis chances (6 to 12 percent of failures) many times.
            for (int i = 0; i < 2000; i++) {
                // Calls the pure rule with verpluisd false and three fresh rolls, so every
                // non-KAN_NIET outcome can occur for star counts inside the array range.
                SterRegels.Uitkomst k = SterRegels.uitkomst(s, false, r.nextDouble(), r.nextDouble(), r.nextDouble());
                // pasToe only changes sterren or the verpluisd flag, so type and bonuses must come
                // back equal.
                Uitrusting na = SterRegels.pasToe(u, k);
                // Het stuk blijft het stuk.
                helper.assertTrue(na != null && na.type().equals(u.type()) && na.bonussen().equals(u.bonussen()),
                        "the piece stays the same piece");
                // Nooit meer dan één stap, en het blijft in bereik.
                helper.assertTrue(Math.abs(na.sterren() - s) <= 1 && na.sterren() >= 0 && na.sterren() <= 10,
                        "at most one star moves");
                // Verpluisd pas vanaf +6, ster kwijt pas vanaf +3.
                helper.assertTrue(k != SterRegels.Uitkomst.VERPLUISD || s >= SterRegels.PLUIS_VANAF,
                        "verpluisd only from +6");
                // Together with the previous check this pins the order in uitkomst: a failure at
                // +3 to +5 can lose a star but never verpluis.
                helper.assertTrue(k != SterRegels.Uitkomst.STER_KWIJT || s >= SterRegels.KWIJT_VANAF,
                        "star loss only from +3");
                // Wat verpluisd is wordt volledig hersteld door repareren.
                if (na.verpluisd()) {
                    // repareer only clears the verpluisd flag, so stars and bonuses must match the
                    // piece before repair.
                    Uitrusting heel = SterRegels.repareer(na);
                    helper.assertTrue(!heel.verpluisd() && heel.sterren() == na.sterren()
                                    && heel.bonussen().equals(u.bonussen()),
                            "repair restores all");
                    // En zolang het verpluisd is gaf het de speler geen stat.
                    helper.assertTrue(Rollen.stats(na).alles().isEmpty(), "verpluisd gives nothing");
                }
            }
        }
        // Voorbij +10 en op een verpluisd stuk kan niets.
        helper.assertTrue(SterRegels.uitkomst(10, false, 0, 0, 0) == SterRegels.Uitkomst.KAN_NIET,
                "no 11th star");
        // With all rolls at 0 a +7 piece would otherwise succeed, since 0 < KANS[7]; KAN_NIET here
        // can only come from the verpluisd flag.
        helper.assertTrue(SterRegels.uitkomst(7, true, 0, 0, 0) == SterRegels.Uitkomst.KAN_NIET,
                "no stars on a verpluisd piece");

        // Elke ster geeft een helm meer verdediging.
        Uitrusting basis = Rollen.rol(BasisTypes.van("pluishelm"), 5, Zeldzaamheid.GEWOON, r);
        // Starts below any real value so the first comparison cannot fail; s == 0 is also exempted
        // because bonus returns an empty Stats without stars.
        double vorig = -1;
        for (int s = 0; s <= 10; s++) {
            // On bonus's non-weapon branch verdediging is hoofd * 0.8 rounded to one decimal; at
            // level 5 perSter is 1.625, so +1 gives round(12.8)/10 = 1.3 and +6 adds an extra
            // point per star.
            double v = SterRegels.bonus(basis.metSterren(s)).get(Stat.VERDEDIGING);
            helper.assertTrue(v > vorig || s == 0, "each star adds verdediging");
            vorig = v;
        }

        // Nu door de Smid heen: elke poging kost het juiste en het stuk blijft.
        ServerPlayer p = GuhMockPlayer.of(helper);
        // A balance this large means a failed payment can never be the reason an attempt is
        // refused; the dearest step for a level-8 piece, +9, costs (20 + 48) * 10 * 2 = 1360.
        Spelers.data(p).munten = 1_000_000_000L;
        // Slot 0 holds the piece for the whole loop; Smid.ster and Smid.repareer are both
        // addressed by that slot index.
        p.getInventory().setItem(0, gear("kussenzwaard", 8, Zeldzaamheid.ZELDZAAM, 7L));
        for (int i = 1; i <= 8; i++) {
            p.getInventory().setItem(i, new ItemStack(EcoSpul.VERBETERSTEENTJE.get(), 99));
        }
        // Pluisdraad pays for repairs; reparatieDraad needs 1 + sterren / 3, so at most 4 per
        // repair below +10.
        p.getInventory().setItem(9, new ItemStack(EcoSpul.PLUISDRAAD.get(), 99));
        // Extra pluisdraad voor de reparaties.
        p.getInventory().setItem(10, new ItemStack(EcoSpul.PLUISDRAAD.get(), 99));
        // verpluisd counts repairs and max counts resets from +10.
        int verpluisd = 0;
        int max = 0;
        // A separate seeded source for the Smid, so the attempt sequence is fixed independently of
        // the pure-rule loop.
        RandomSource rs = RandomSource.create(42L);
        for (int i = 0; i < 300; i++) {
            // Re-read from the stack each iteration because Smid writes its result back into the
            // stack rather than into a local value.
            Uitrusting voor = Rollen.van(p.getInventory().getItem(0));
            helper.assertTrue(voor != null, "the piece is still in slot 0");
            // A verpluisd piece cannot be starred (kan is false), so it is repaired first and the
            // loop moves on without an attempt this iteration.
            if (voor.verpluisd()) {
                verpluisd++;
                Smid.repareer(p, 0);
                Uitrusting na = Rollen.van(p.getInventory().getItem(0));
                helper.assertTrue(na != null && !na.verpluisd() && na.sterren() == voor.sterren(),
                        "repaired with its stars");
                continue;
            }
            // At +10 uitkomst returns KAN_NIET, so the piece is written back at +6 to keep testing
            // the steps where star loss and verpluisen can happen.
            if (voor.sterren() >= 10) {
                // Aan de top: terug naar +6 en verder proberen.
                p.getInventory().getItem(0)
                        .set(KernRegistry.UITRUSTING.get(),
                                voor.metSterren(6));
                max++;
                continue;
            }
            // Steentjes dun? Bijvullen.
            int stenen = telAlles(p, EcoSpul.VERBETERSTEENTJE.get());
            // The threshold 5 is above the 3 stones the dearest step needs, so an attempt never
            // runs short; after refilling, the count is taken again as the new baseline.
            if (stenen < 5) {
                for (int s = 1; s <= 8; s++) {
                    p.getInventory().setItem(s, new ItemStack(EcoSpul.VERBETERSTEENTJE.get(), 99));
                }
                stenen = telAlles(p, EcoSpul.VERBETERSTEENTJE.get());
            }
            // Recorded just before the attempt so the difference afterwards is exactly what this
            // one attempt cost.
            long munten = Spelers.data(p).munten;
            Smid.ster(p, 0, rs);
            Uitrusting na = Rollen.van(p.getInventory().getItem(0));
            helper.assertTrue(na != null, "a star attempt never removes the piece");
            // De poging kost de steentjes en munten van de stap ervoor.
            helper.assertTrue(stenen - telAlles(p, EcoSpul.VERBETERSTEENTJE.get())
                            == SterRegels.steentjes(voor.sterren()),
                    "the right steentjes were used");
            // Price depends on the stars before the attempt, whatever the outcome; for a level-8
            // piece at +5 that is 68 * 6 * 2 = 816.
            helper.assertTrue(munten - Spelers.data(p).munten == SterRegels.prijs(voor.level(), voor.sterren()),
                    "the right price was paid");
        }
        // Alleen tellen; de uitkomsten zelf liggen niet vast.
        helper.assertTrue(verpluisd + max >= 0, "(stats)");

        // Herrollen met één behouden bonus.
        Uitrusting ep = Rollen.rol(BasisTypes.van("klodderhesje"), 12, Zeldzaamheid.LEGENDARISCH, RandomSource.create(3L));
        // Each index is kept in turn, as i % size cycles through the bonus list.
        for (int i = 0; i < 200; i++) {
            int houd = i % ep.bonussen().size();
            // The original piece ep is never changed, so every round rerolls the same starting
            // bonuses.
            List<Bonus> nieuw = Smid.herrolBonussen(ep, houd, rs);
            helper.assertTrue(nieuw.size() == ep.bonussen().size(), "same number of bonuses");
            helper.assertTrue(nieuw.get(houd).equals(ep.bonussen().get(houd)), "the kept bonus stays in its place");
            // Counting distinct stats against the list size proves no stat appears twice after a
            // reroll.
            helper.assertTrue(nieuw.stream().map(b -> b.stat()).distinct().count() == nieuw.size(),
                    "no stat twice");
        }
        helper.succeed();
    }

    // ---- Markt: kopen en verkopen atomisch ----

    @GuhTest(template = "empty", batch = BATCH)
    public static void marktKoopVerkoopAtomisch(GameTestHelper helper) {
        // A fresh MarktData keeps this test's listings and proceeds apart from any other market
        // state.
        MarktData m = new MarktData();
        ServerPlayer verkoper = GuhMockPlayer.of(helper);
        ServerPlayer koper = GuhMockPlayer.of(helper);
        ItemStack zwaard = gear("klodderkling", 6, Zeldzaamheid.EPISCH, 11L);
        verkoper.getInventory().setItem(3, zwaard.copy());
        // Enough for the listing fee but checked exactly below, so any extra charge would show up.
        Spelers.data(verkoper).munten = 1000;

        // Gebonden uitrusting gaat niet de markt op.
        ItemStack gebonden = gear("pluishelm", 3, Zeldzaamheid.ZELDZAAM, 12L);
        gebonden.set(KernRegistry.UITRUSTING.get(), Rollen.van(gebonden).metGebonden(true));
        verkoper.getInventory().setItem(4, gebonden);
        // These tests treat an empty result as success and a non-empty one as a refusal message;
        // here the refused item must also stay in its slot.
        helper.assertTrue(!Markt.zetTeKoop(verkoper, m, 4, 500).isEmpty()
                && !verkoper.getInventory().getItem(4).isEmpty(), "gebonden stays");
        helper.assertTrue(m.alle().isEmpty(), "nothing listed");

        // Op de markt.
        helper.assertTrue(Markt.zetTeKoop(verkoper, m, 3, 2000).isEmpty(), "listed");
        helper.assertTrue(verkoper.getInventory().getItem(3).isEmpty(), "out of the bag");
        // Listing costs only the fee up front; the asking price is not taken from the seller.
        helper.assertTrue(Spelers.data(verkoper).munten == 1000 - Markt.fee(2000), "fee paid");
        // The only listing so far, so index 0 is the sword.
        long id = m.alle().get(0).id();

        // Te arm: niks verandert.
        Spelers.data(koper).munten = 1999;
        // 1999 is one coin short of the 2000 asking price.
        helper.assertTrue(!Markt.koop(koper, m, id).isEmpty(), "too poor");
        helper.assertTrue(m.aanbod(id) != null && Spelers.data(koper).munten == 1999
                && m.opbrengst(verkoper.getUUID()) == 0, "nothing moved (poor)");

        // Volle tas: niks verandert — geen geld voor niks.
        Spelers.data(koper).munten = 5000;
        // Slots 0 to 35 are the main inventory and hotbar, so every space is filled and the
        // purchase has nowhere to go.
        for (int i = 0; i < 36; i++) koper.getInventory().setItem(i, new ItemStack(Items.DIRT));
        // The refusal must come before any coins move, which the next line checks.
        helper.assertTrue(!Markt.koop(koper, m, id).isEmpty(), "bag full");
        helper.assertTrue(m.aanbod(id) != null && Spelers.data(koper).munten == 5000, "nothing moved (full)");

        // Eigen aanbod kopen: nee.
        koper.getInventory().setItem(20, ItemStack.EMPTY);
        // The seller is refused even with coins, so the own-listing rule is checked independently
        // of money.
        helper.assertTrue(!Markt.koop(verkoper, m, id).isEmpty(), "not your own");

        // Koop: item + munten in dezelfde aanroep, en precies één item.
        helper.assertTrue(Markt.koop(koper, m, id).isEmpty(), "bought");
        helper.assertTrue(ItemStack.matches(koper.getInventory().getItem(20), zwaard),
                "the buyer has exactly that item");
        // 5000 - 2000 = 3000 for the buyer; the full price waits as proceeds for the seller rather
        // than going straight to their balance.
        helper.assertTrue(Spelers.data(koper).munten == 3000
                && m.opbrengst(verkoper.getUUID()) == 2000 && m.aanbod(id) == null, "munten moved");
        // Dezelfde koop nog eens: het aanbod is weg, dus geen tweede item.
        koper.getInventory().setItem(21, ItemStack.EMPTY);
        helper.assertTrue(!Markt.koop(koper, m, id).isEmpty()
                && Spelers.data(koper).munten == 3000
                && koper.getInventory().getItem(21).isEmpty(), "no second item");

        // Opbrengst maar één keer ophalen.
        long voor = Spelers.data(verkoper).munten;
        // haalOp returns the amount paid out, so collecting once gives 2000 and a second call must
        // give 0.
        helper.assertTrue(Markt.haalOp(verkoper, m) == 2000
                && Spelers.data(verkoper).munten == voor + 2000, "proceeds collected");
        helper.assertTrue(Markt.haalOp(verkoper, m) == 0
                && Spelers.data(verkoper).munten == voor + 2000, "only once");

        // Intrekken kan alleen de verkoper.
        verkoper.getInventory().setItem(5, new ItemStack(EcoSpul.VADSDRANKJE.get(), 3));
        helper.assertTrue(Markt.zetTeKoop(verkoper, m, 5, 100).isEmpty(), "potions listed");
        // The sword listing is gone after the sale, so index 0 is now the potion listing.
        long id2 = m.alle().get(0).id();
        helper.assertTrue(!Markt.trekIn(koper, m, id2).isEmpty(), "someone else can't withdraw");
        helper.assertTrue(Markt.trekIn(verkoper, m, id2).isEmpty() && m.alle().isEmpty()
                && telAlles(verkoper, EcoSpul.VADSDRANKJE.get()) == 3, "withdrawn");
        helper.succeed();
    }

    // ---- Handel: voorstellen, bevestigen, dubbel-bevestiging ----

    @GuhTest(template = "empty", batch = BATCH)
    public static void handelBevestigTweezijdig(GameTestHelper helper) {
        // A static flag shared by all trades; the finally block restores it even when an assertion
        // throws, so later tests see the normal setting.
        Handel.alleenInRijk = false;
        try {
            ServerPlayer a = GuhMockPlayer.of(helper);
            ServerPlayer b = GuhMockPlayer.of(helper);
            ItemStack zwaard = gear("kussenzwaard", 4, Zeldzaamheid.ZELDZAAM, 21L);
            ItemStack boog = gear("pluisboog", 4, Zeldzaamheid.EPISCH, 22L);
            a.getInventory().setItem(0, zwaard.copy());
            b.getInventory().setItem(0, boog.copy());
            Spelers.data(a).munten = 500;
            Spelers.data(b).munten = 0;

            // Verzoek, bieden.
            Handel.Sessie s = Handel.start(a, b);
            // Both players put their slot-0 item on offer.
            helper.assertTrue(Handel.leg(a, 0).isEmpty() && Handel.leg(b, 0).isEmpty(), "offered");
            Handel.munten(a, 300);
            // Eerst moeten beide klaar zijn.
            helper.assertTrue(!Handel.bevestig(a).isEmpty(), "first both ready");
            Handel.klaar(a); Handel.klaar(b);
            // Only a has confirmed, so nothing may move yet.
            Handel.bevestig(a);
            // Eén bevestiging verplaatst nog niets.
            helper.assertTrue(ItemStack.matches(a.getInventory().getItem(0), zwaard), "one confirm moves nothing");

            // Een wijziging in het bod zet klaar en bevestigd terug.
            Handel.munten(a, 200);
            // Changing the coin offer from 300 to 200 clears both ready flags and a's
            // confirmation, so a trade cannot complete on terms one side did not see.
            helper.assertTrue(!s.a.klaar && !s.b.klaar && !s.a.bevestigd,
                    "a change resets both");
            Handel.klaar(a); Handel.klaar(b);

            // a legt het aangeboden stuk in een ander vak; de hercheck bij de
            // tweede bevestiging moet dat vangen.
            ItemStack weg = a.getInventory().getItem(0).copy();
            // The same stack moves from slot 0 to slot 7, so the offer still points at slot 0,
            // which is now empty.
            a.getInventory().setItem(0, ItemStack.EMPTY);
            a.getInventory().setItem(7, weg);

            Handel.bevestig(a);
            // The second confirmation re-checks the offered slots, finds slot 0 empty and refuses
            // the whole trade.
            helper.assertTrue(!Handel.bevestig(b).isEmpty(), "re-validation caught the change");
            helper.assertTrue(ItemStack.matches(b.getInventory().getItem(0), boog)
                    && Spelers.data(a).munten == 500 && Spelers.data(b).munten == 0,
                    "nothing moved after the failed check");
            // Het zwaard is bij a gebleven, niet ook bij b.
            helper.assertTrue(ItemStack.matches(a.getInventory().getItem(7), zwaard),
                    "a still has the sword (no dupe)");

            // Terugleggen, dan doorgaan.
            a.getInventory().setItem(0, a.getInventory().getItem(7).copy());
            a.getInventory().setItem(7, ItemStack.EMPTY);
            // A failed check leaves the session open rather than cancelling it.
            helper.assertTrue(Handel.sessie(a) == s, "session still open");
            Handel.klaar(a); Handel.klaar(b);
            Handel.bevestig(a);
            // With the sword back in slot 0 both confirmations go through and the swap is
            // performed.
            helper.assertTrue(Handel.bevestig(b).isEmpty(), "swapped");
            // Verwisseld, niet gekopieerd: precies één van elk in beide tassen samen.
            int zwaarden = 0;
            int bogen = 0;
            // Scans slots 0 to 35 of both players, so a copied item would show up as a count of 2.
            for (ServerPlayer x : List.of(a, b)) {
                for (int i = 0; i < 36; i++) {
                    ItemStack it = x.getInventory().getItem(i);
                    zwaarden += ItemStack.matches(it, zwaard) ? 1 : 0;
                    bogen += ItemStack.matches(it, boog) ? 1 : 0;
                }
            }
            helper.assertTrue(zwaarden == 1 && bogen == 1, "exactly one of each after the swap");
            helper.assertTrue(EcoUtil.tel(b.getInventory(), zwaard.getItem()) == 1
                    && EcoUtil.tel(a.getInventory(), boog.getItem()) == 1, "each got the other's");
            // a offered 200 after the change: 500 - 200 = 300 for a and 0 + 200 = 200 for b.
            helper.assertTrue(Spelers.data(a).munten == 300 && Spelers.data(b).munten == 200, "munten moved");
            // A completed trade ends the session for both players.
            helper.assertTrue(Handel.sessie(a) == null && Handel.sessie(b) == null, "session closed");

            // Gebonden uitrusting wordt niet verhandeld.
            ItemStack gb = gear("pluishelm", 2, Zeldzaamheid.GEWOON, 23L);
            gb.set(KernRegistry.UITRUSTING.get(), Rollen.van(gb).metGebonden(true));
            a.getInventory().setItem(30, gb);
            Handel.start(a, b);
            // The refused slot must not appear in a's offer list.
            helper.assertTrue(!Handel.leg(a, 30).isEmpty() && Handel.sessie(a).a.slots.isEmpty(),
                    "gebonden refused");
            // Closes the open session so it does not outlive the test.
            Handel.annuleer(a, "x");
        } finally {
            Handel.alleenInRijk = true;
        }
        helper.succeed();
    }

    // ---- Rijdieren: xp en max-level ----

    @GuhTest(template = "empty", batch = BATCH)
    public static void rijdierXp(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        helper.assertTrue(Rijdieren.actief(p) == null, "no mount yet");
        // The second call must return false, so the first mount is given only once.
        helper.assertTrue(Rijdieren.geefEerste(p) && !Rijdieren.geefEerste(p), "the first mount once");
        RijdierSoort s = RijdierSoort.WOLKENSCHAAPJE;
        // Het eerste dier is het wolkenschaapje.
        helper.assertTrue(Rijdieren.actief(p) == s, "wolkenschaapje (G-MOUNTS: the key calls it, no rijfluitje needed)");
        helper.assertTrue(Rijdieren.level(p, s) == 1, "level 1");
        // One below the level-1 threshold keeps level 1; the next single point reaches it exactly,
        // and the check after that expects xp back at 0.
        Rijdieren.geefXp(p, s, RijdierSoort.xpNodig(1) - 1L);
        helper.assertTrue(Rijdieren.level(p, s) == 1, "not yet");
        Rijdieren.geefXp(p, s, 1L);
        helper.assertTrue(Rijdieren.level(p, s) == 2 && Rijdieren.xp(p, s) == 0L, "level 2");
        // Far more than needed, yet the level stops at 10.
        Rijdieren.geefXp(p, s, 1_000_000L);
        helper.assertTrue(Rijdieren.level(p, s) == 10, "capped at max");
        helper.assertTrue(Cosmetica.heeftTitel(p, "vr_rijdiermeester"), "title at max level");
        // Hoger = sneller + meer sprong.
        helper.assertTrue(s.snelheid(10) > s.snelheid(1)
                && s.sprong(10) > s.sprong(1), "levels make it faster and bouncier");
        // Een dier dat je niet hebt krijgt geen xp.
        helper.assertTrue(Rijdieren.geefXp(p, RijdierSoort.SLAKKIE, 100L) == 0, "no xp for a mount you don't have");

        // Een tweede dier ernaast.
        Rijdieren.geef(p, RijdierSoort.SLAKKIE);
        // The second mount must be given first; kies then makes it the active one.
        Rijdieren.kies(p, RijdierSoort.SLAKKIE);
        helper.assertTrue(Rijdieren.actief(p) == RijdierSoort.SLAKKIE, "pick in the stal");
        helper.succeed();
    }
}
