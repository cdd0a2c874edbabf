package nl.qualero.guhs.feature.vadsrijk.items;

import java.util.List;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;

import nl.qualero.guhs.feature.vadsrijk.economie.Drinken;
import nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul;
import nl.qualero.guhs.feature.vadsrijk.economie.SterRegels;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Inventaris;
import nl.qualero.guhs.feature.vadsrijk.kern.Sieraden;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Bonus;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Bonussen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.storage.Nbt;

public class VadsrijkItemsGameTests {

  private static final String BATCH = "vadsrijk_items";

  /** Rolt een stuk van de gegeven basis en maakt er een stack van. */
  private static ItemStack stuk(String basis, Zeldzaamheid z, int niveau, long seed) {
    // A fixed seed makes every roll, and so every test result, repeatable.
    return Rollen.stack(Rollen.rol(BasisTypes.van(basis), niveau, z, RandomSource.create(seed)));
  }

  /** Haalt alle sieraden van de speler af. @param p de speler */
  private static void allesAf(ServerPlayer p) {
    // Every jewelry slot is emptied, so no worn piece carries over into the checks.
    for (Slot s : Slot.SIERADEN) Sieraden.zet(p, s, ItemStack.EMPTY);
  }

  // ── 1 · slots ─────────────────────────────────────────────────────────────────

  @GuhTest(template = "empty", batch = BATCH)
  public static void slotsDragenEnBewaren(GameTestHelper helper) {
    ServerPlayer p = GuhMockPlayer.of(helper);
    Inventory inv = p.getInventory();
    try {
      allesAf(p);
      double vdVoor = Spelers.stats(p).get(Stat.VERDEDIGING);
      ItemStack h = stuk("pluiswantjes", Zeldzaamheid.GEWOON, 1, 1L);
      ItemStack c = stuk("knuffelcapeje", Zeldzaamheid.GEWOON, 1, 2L);
      ItemStack a = stuk("pluisarmband", Zeldzaamheid.GEWOON, 1, 3L);
      ItemStack r1 = stuk("roze_ring", Zeldzaamheid.GEWOON, 1, 4L);
      // This is the same base as r1. RING is already taken by then, so it must land in RING2.
      ItemStack r2 = stuk("roze_ring", Zeldzaamheid.ZELDZAAM, 1, 5L);

      List<ItemStack> l = List.of(h, c, a, r1, r2);
      for (int i = 0; i < l.size(); i++) {
        // A copy goes into the bag, so h, c, a, r1 and r2 stay untouched for the comparisons
        // below.
        inv.setItem(i, l.get(i).copy());
        helper.assertTrue(Sieraden.wisselMetInventaris(p, i), "shift-click wears piece " + i);
        helper.assertTrue(inv.getItem(i).isEmpty(), "piece " + i + " left the bag");
      }
      helper.assertTrue(
          ItemStack.isSameItemSameComponents(Sieraden.get(p, Slot.HANDSCHOENEN), h),
          "gloves in the gloves slot");
      helper.assertTrue(
          ItemStack.isSameItemSameComponents(Sieraden.get(p, Slot.CAPE), c), "cape in the cape slot");
      helper.assertTrue(
          ItemStack.isSameItemSameComponents(Sieraden.get(p, Slot.ARMBAND), a),
          "armband in the armband slot");
      helper.assertTrue(ItemStack.isSameItemSameComponents(Sieraden.get(p, Slot.RING), r1),
          "first ring in RING");
      helper.assertTrue(
          ItemStack.isSameItemSameComponents(Sieraden.get(p, Slot.RING2), r2),
          "second ring in RING2");

      // Beide ringen tellen mee voor de stats.
      Stats s = Spelers.stats(p);
      helper.assertTrue(
          s.get(Stat.VERDEDIGING) > vdVoor, "the gloves add Verdediging");
      double krit = s.get(Stat.KRITIEK);
      // This is the Kritiek of both rings together. The check uses >= because the player's total
      // may include Kritiek from other sources.
      double eenRing =
          Rollen.stats(Rollen.van(r1)).get(Stat.KRITIEK)
              + Rollen.stats(Rollen.van(r2)).get(Stat.KRITIEK);
      helper.assertTrue(
          eenRing > 0 && krit >= eenRing - 1e-6,
          "both rings count (" + krit + " >= " + eenRing + ")");

      // Overleeft de save.
      CompoundTag tag = Nbt.write(p.registryAccess(), Spelers.data(p)::serialize);
      // This reads the data just written back into the same SpelerData object.
      Spelers.data(p).deserialize(Nbt.input(p.registryAccess(), tag));
      helper.assertTrue(
          ItemStack.isSameItemSameComponents(Sieraden.get(p, Slot.CAPE), c),
          "the cape survives a save");
      // This uses exact equality: the stats after a round trip must be bit-identical, not merely
      // close.
      helper.assertTrue(
          Spelers.stats(p).get(Stat.KRITIEK) == krit, "the stats survive a save");

      // Wisselen tussen rijk en thuis raakt de sieraden niet aan.
      SpelerData d = Spelers.data(p);
      Inventaris.naarRijk(p);
      Inventaris.naarThuis(p);
      Inventaris.naarRijk(p);
      helper.assertTrue(
          ItemStack.isSameItemSameComponents(Sieraden.get(p, Slot.HANDSCHOENEN), h),
          "gloves survive the swap");
      helper.assertTrue(
          ItemStack.isSameItemSameComponents(Sieraden.get(p, Slot.RING2), r2),
          "2nd ring survives the swap");
      // This ends on the home side before clearing, so the rijk inventory and the bag are both
      // emptied.
      Inventaris.naarThuis(p);
      d.rijkInventaris.clear();
      inv.clearContent();

      // Een derde ring komt in RING, de eerste gaat terug in de tas.
      ItemStack r3 = stuk("roze_ring", Zeldzaamheid.EPISCH, 1, 6L);
      // The displaced first ring is expected back in this same bag slot 3.
      inv.setItem(3, r3.copy());
      helper.assertTrue(Sieraden.wisselMetInventaris(p, 3), "a third ring swaps");
      helper.assertTrue(
          ItemStack.isSameItemSameComponents(Sieraden.get(p, Slot.RING), r3), "the third ring is in RING");
      helper.assertTrue(
          ItemStack.isSameItemSameComponents(inv.getItem(3), r1), "the first ring went back to the bag");

      // Welke slots bij elkaar passen; daarna gaat de cape af en terug in de tas.
      helper.assertTrue(
          Slot.RING2.past(Slot.RING) && !Slot.CAPE.past(Slot.HANDSCHOENEN), "slot fits");
      // The bag is emptied so the cape has room and is the only match in the search below.
      inv.clearContent();
      helper.assertTrue(Sieraden.afZonderCheck(p, Slot.CAPE), "the cape comes off");
      helper.assertTrue(Sieraden.get(p, Slot.CAPE).isEmpty(), "cape slot empty");
      boolean terug = false;
      // This searches the 36 main inventory slots: the hotbar plus the main bag.
      for (int i = 0; i < 36; i++)
        terug |= ItemStack.isSameItemSameComponents(inv.getItem(i), c);
      helper.assertTrue(terug, "the cape is back in the bag");
    } finally {
      // Cleanup runs even when an assertion throws.
      allesAf(p);
      inv.clearContent();
      Spelers.data(p).rijkInventaris.clear();
    }
    helper.succeed();
  }

  // ── 2 · budget ────────────────────────────────────────────────────────────────

  @GuhTest(template = "empty", batch = BATCH)
  public static void slotBudget(GameTestHelper helper) {
    Uitrusting oorbel = Rollen.rol(
        BasisTypes.van("pluisoorbel"), 10, Zeldzaamheid.EPISCH, RandomSource.create(9L));

    // De stats die dit stuk ZOU geven zonder budget: basis op zijn niveau, keer zeldzaam.
    BasisType t = oorbel.basisType();
    // This is the budget-free total: base stats at this level, times the rarity factor, plus every
    // bonus. The loop below expects the budget to scale all of it, bonuses included.
    Stats ruw = t.statsOp(oorbel.level()).maal(oorbel.zeldzaamheid().factor);
    for (Bonus b : oorbel.bonussen()) ruw.plus(b.stat(), b.waarde());

    double budget = ItemsBalans.budget(Slot.OORBEL);
    helper.assertTrue(
        budget < 1 && Rollen.budget(oorbel) == budget, "earrings have a budget below 1: " + budget);

    Stats echt = Rollen.stats(oorbel);
    for (Stat s : Stat.values()) {
      // Every stat, including zeros, must equal raw times budget. For example, raw 10 with a
      // budget of 0.8 must come out as 8, within 1e-6.
      helper.assertTrue(
          Math.abs(echt.get(s) - ruw.get(s) * budget) < 1e-6,
          s + ": " + echt.get(s) + " = " + ruw.get(s) + " x " + budget);
    }

    // Wapen & borst houden hun budget van 1.
    helper.assertTrue(
        ItemsBalans.budget(Slot.WAPEN) == 1 && ItemsBalans.budget(Slot.BORST) == 1,
        "weapon/armour full budget");
    helper.assertTrue(
        ItemsBalans.budget(Slot.HANDSCHOENEN) < 1 && ItemsBalans.budget(Slot.CAPE) < 1,
        "gloves/cape budget");
    helper.succeed();
  }

  // ── 3 · nieuwe stats ──────────────────────────────────────────────────────────

  @GuhTest(template = "empty", batch = BATCH)
  public static void nieuweStats(GameTestHelper helper) {
    // Bazenschade wel op ringen, niet op helmen.
    helper.assertTrue(
        Bonussen.mag(Stat.BAZENSCHADE, Slot.RING) && !Bonussen.mag(Stat.BAZENSCHADE, Slot.HOOFD),
        "boss damage on rings, not helmets");

    // Een pool zonder slot kent de nieuwe stats niet.
    helper.assertTrue(
        !Bonussen.mag(Stat.VERDEDIGING_NEGEREN, null), "the old pool (no slot) has no new stats");
    helper.assertTrue(Bonussen.mag(Stat.KRITIEK, Slot.HOOFD), "old stats roll everywhere");

    // Een BORST kan nooit een nieuwe stat krijgen.
    RandomSource r = RandomSource.create(42L);
    for (int i = 0; i < 300; i++) {
      for (Bonus b : Bonussen.rol(5, 20, Zeldzaamheid.LEGENDARISCH, r, Slot.BORST)) {
        // This relies on enum order: every stat declared from VERDEDIGING_NEGEREN onward counts as
        // new. A stat added later that should also roll on chest pieces has to be declared before
        // it, or this check fails.
        helper.assertTrue(
            b.stat().ordinal() < Stat.VERDEDIGING_NEGEREN.ordinal(),
            "no new stat on a chest piece: " + b.stat());
      }
    }

    // Op een WAPEN kunnen ze er wel uitrollen.
    boolean gezien = false;
    for (int i = 0; i < 300 && !gezien; i++) {
      for (Bonus b : Bonussen.rol(5, 20, Zeldzaamheid.LEGENDARISCH, r, Slot.WAPEN)) {
        gezien |=
            b.stat() == Stat.LEVEN_PER_TREFFER || b.stat() == Stat.VERDEDIGING_NEGEREN;
      }
    }
    helper.assertTrue(gezien, "weapons do roll the new stats");

    // Een zwakke elementfactor wordt deels opgeheven, een sterke blijft staan.
    helper.assertTrue(
        Math.abs(NieuweStats.elementNa(0.7, 0.5) - 0.85) < 1e-9, "x0.7 -> x0.85");
    helper.assertTrue(NieuweStats.elementNa(1.5, 0.5) == 1.5, "a strong match unchanged");

    // Verdediging negeren is begrensd door negeren_max.
    helper.assertTrue(
        NieuweStats.negeren(
                Stats.van(Stat.VERDEDIGING_NEGEREN, 90))
            == ItemsBalans.get("negeren_max") / 100.0,
        "negeren capped");

    // Status per element; roze en geen element geven niets.
    helper.assertTrue(
        NieuweStats.effectVan(Element.VUUR, false) == Status.BRANDEND
            && NieuweStats.effectVan(Element.WATER, true) == Status.PLAKKERIG
            && NieuweStats.effectVan(Element.ROZE, true) == null
            && NieuweStats.effectVan(Element.GEEN, false) == null,
        "status per element");
    helper.succeed();
  }

  // ── 4 · pity + talisman ───────────────────────────────────────────────────────

  @GuhTest(template = "empty", batch = BATCH)
  public static void pityEnTalisman(GameTestHelper helper) {
    ServerPlayer p = GuhMockPlayer.of(helper);
    Uitrusting u = Rollen.rol(
            BasisTypes.van("kussenzwaard"), 5, Zeldzaamheid.ZELDZAAM, RandomSource.create(1L))
        .metSterren(4);

    // Zonder pity is de kans gewoon die van de tabel.
    helper.assertTrue(Vangnet.kans(u) == SterRegels.KANS[4], "no pity yet");

    // Een mislukking en een sterverlies geven samen pity 2.
    Uitrusting na = Vangnet.naPoging(u, u, SterRegels.Uitkomst.MISLUKT);
    na = Vangnet.naPoging(na, na, SterRegels.Uitkomst.STER_KWIJT);
    helper.assertTrue(na.erf().pity() == 2, "two failures = pity 2: " + na.erf().pity());

    // +5 % per mislukking: na twee zit je op +10 % boven de tabel.
    Uitrusting op4 = na.metSterren(4);
    // Each pity point adds 0.05, so pity 2 gives the table chance plus 0.10.
    helper.assertTrue(
        Math.abs(Vangnet.kans(op4) - (SterRegels.KANS[4] + 0.10)) < 1e-9,
        "+10 % after two failures");

    // Een roll die zonder pity mislukt, slaagt mét.
    double d = SterRegels.KANS[4] + 0.05;
    helper.assertTrue(
        SterRegels.uitkomst(4, false, d, 0.99, 0.99) == SterRegels.Uitkomst.MISLUKT,
        "fails without pity");
    helper.assertTrue(
        Vangnet.uitkomst(op4, d, 0.99, 0.99) == SterRegels.Uitkomst.GELUKT,
        "succeeds with pity");

    // Een geslaagde poging reset de teller.
    helper.assertTrue(
        Vangnet.naPoging(op4.metSterren(5), op4, SterRegels.Uitkomst.GELUKT).erf().pity() == 0,
        "success resets");

    // Vanaf ster 7 helpt en groeit pity niet.
    Uitrusting op7 = u.metSterren(7).metErf(u.erf().metPity(5));
    helper.assertTrue(Vangnet.kans(op7) == SterRegels.KANS[7], "no pity help from star 7");
    helper.assertTrue(
        Vangnet.naPoging(op7, op7, SterRegels.Uitkomst.MISLUKT).erf().pity() == 5,
        "no pity growth from star 7");
    // En nooit boven 100 %.
    helper.assertTrue(
        Vangnet.kans(u.metSterren(2).metErf(u.erf().metPity(30))) == 1.0, "never above 100 %");

    // Zoek een seed die een ster kost; eerst zonder, dan mét de talisman.
    Uitrusting op5 = u.metSterren(5);
    long seed = -1;
    // This searches seeds until the first three doubles give STER_KWIJT at star 5. Each later call
    // rebuilds the source from that seed, so all three talisman cases see the same star-losing
    // roll.
    for (long s = 0; s < 20_000 && seed < 0; s++) {
      RandomSource r = RandomSource.create(s);
      if (Vangnet.uitkomst(op5, r.nextDouble(), r.nextDouble(), r.nextDouble())
          == SterRegels.Uitkomst.STER_KWIJT) seed = s;
    }
    helper.assertTrue(seed >= 0, "a star-loss seed exists");

    p.getInventory().clearContent();
    helper.assertTrue(
        Vangnet.rol(p, op5, RandomSource.create(seed)) == SterRegels.Uitkomst.STER_KWIJT,
        "without talisman: star lost");

    // Knuffeltalisman in slot 1 — MAAR de schakelaar uit, dus hij wordt niet gebruikt.
    p.getInventory().setItem(0, new ItemStack(ItemsRegistry.KNUFFELTALISMAN.get(), 2));
    helper.assertTrue(
        Vangnet.rol(p, op5, RandomSource.create(seed)) == SterRegels.Uitkomst.STER_KWIJT,
        "switch off: talisman not used");
    helper.assertTrue(p.getInventory().getItem(0).getCount() == 2, "switch off: still 2");

    // Met de schakelaar aan verbruikt ie 1 om de straf op te heffen.
    Vangnet.zetTalisman(p, true);
    try {
      // The talisman turns the star loss into a plain failure and consumes exactly one.
      helper.assertTrue(
          Vangnet.rol(p, op5, RandomSource.create(seed)) == SterRegels.Uitkomst.MISLUKT,
          "with talisman: no star lost");
      helper.assertTrue(p.getInventory().getItem(0).getCount() == 1, "one talisman used");
    } finally {
      // The switch is reset even when an assertion throws, so it does not stay on for this player.
      Vangnet.zetTalisman(p, false);
      p.getInventory().clearContent();
    }
    helper.succeed();
  }

  // ── 5 · erfstukken ────────────────────────────────────────────────────────────

  @GuhTest(template = "empty", batch = BATCH)
  public static void erfstukGroei(GameTestHelper helper) {
    ServerPlayer p = GuhMockPlayer.of(helper);
    Uitrusting u = Rollen.rol(
        BasisTypes.van("kussenzwaard"), 10, Zeldzaamheid.LEGENDARISCH, RandomSource.create(7L));

    // Vertrouwd groeit met item-xp.
    helper.assertTrue(Erfstukken.vertrouwd(u) == 0 && Erfstukken.factor(u) == 1, "fresh: Vertrouwd 0");
    // DREMPELS[2] is the threshold for Vertrouwd 3, since index 0 is level 1.
    Uitrusting v3 = Erfstukken.metXp(u, Erfstukken.DREMPELS[2]);
    helper.assertTrue(Erfstukken.vertrouwd(v3) == 3, "Vertrouwd 3 at its threshold");

    // Vertrouwd geeft +2 % per niveau op de basisstats; bonussen en sterbonus tellen niet mee.
    double k0 = Rollen.stats(u).get(Stat.KRACHT) - bonus(u, Stat.KRACHT);
    double k3 = Rollen.stats(v3).get(Stat.KRACHT) - bonus(v3, Stat.KRACHT);
    helper.assertTrue(
        Math.abs(k3 - k0 * 1.06) < 1e-6, "Vertrouwd 3 = +6 % base Kracht (" + k0 + " -> " + k3 + ")");
    helper.assertTrue(
        Math.abs(Rollen.wapenSchade(v3) - Rollen.wapenSchade(u) * 1.06) < 1e-6,
        "and +6 % weapon damage");
    // Any excess xp is capped at Vertrouwd 5.
    helper.assertTrue(Erfstukken.vertrouwd(Erfstukken.metXp(u, 999999)) == 5, "max Vertrouwd 5");

    // Een gedragen ring krijgt 15 item-xp van een baas.
    try {
      allesAf(p);
      Sieraden.zet(p, Slot.RING2, stuk("roze_ring", Zeldzaamheid.GEWOON, 1, 3L));
      // xpVoor(false, true) is the boss case, which must give 15.
      Erfstukken.geefXp(p, Erfstukken.xpVoor(false, true));
      helper.assertTrue(
          Rollen.van(Sieraden.get(p, Slot.RING2)).erf().xp() == 15,
          "a boss gives a worn ring 15 item xp");
    } finally {
      allesAf(p);
    }

    // Doorgroeien: pas bij Vertrouwd MAX en alleen Legendarisch/Guhddelijk.
    helper.assertTrue(!Erfstukken.kanDoorgroeien(u).isEmpty(), "not without Vertrouwd 5");
    Uitrusting klaar = Erfstukken.metXp(u, 999999);
    helper.assertTrue(Erfstukken.kanDoorgroeien(klaar).isEmpty(), "Legendarisch + Vertrouwd 5 can grow");
    Uitrusting g1 = Erfstukken.doorgroei(klaar);
    // Growing sets level 10 -> 20, binds the piece, counts one growth and resets xp to 0.
    helper.assertTrue(
        g1.level() == 20 && g1.gebonden() && g1.erf().groei() == 1 && g1.erf().xp() == 0,
        "grown: lv 20, bound, Vertrouwd anew");
    // De bonussen liggen binnen de bereiken van het nieuwe level.
    for (Bonus b : g1.bonussen()) {
      // bereik returns [min, max] for the stat at that level.
      double[] br = Bonussen.bereik(b.stat(), 20);
      helper.assertTrue(
          b.waarde() >= br[0] - 1e-9 && b.waarde() <= br[1] + 1e-9,
          b.stat() + " in the lv-20 range: " + b.waarde());
    }
    // Ook zonder de Vertrouwd-factor is de schade gegroeid.
    helper.assertTrue(
        Rollen.wapenSchade(g1) > Rollen.wapenSchade(klaar) / Erfstukken.factor(klaar),
        "more damage after growing");

    // Legendarisch groeit twee keer, Guhddelijk blijft doorgroeien.
    Uitrusting g2 = Erfstukken.doorgroei(Erfstukken.metXp(g1, 999999));
    helper.assertTrue(
        !Erfstukken.kanDoorgroeien(Erfstukken.metXp(g2, 999999)).isEmpty(), "Legendarisch grows only twice");
    Uitrusting guhd = Erfstukken.metXp(
        Rollen.rol(BasisTypes.van("kussenzwaard"), 10, Zeldzaamheid.GUHDDELIJK, RandomSource.create(8L)),
        999999);
    // Each pass grows by 10 levels and refills the xp: 10 -> 20 -> 30 -> 40.
    for (int i = 0; i < 3; i++) {
      helper.assertTrue(
          Erfstukken.kanDoorgroeien(guhd).isEmpty(), "Guhddelijk keeps growing (" + i + ")");
      guhd = Erfstukken.metXp(Erfstukken.doorgroei(guhd), 999999);
    }
    helper.assertTrue(guhd.level() == 40, "3x +10 from lv 10 = 40: " + guhd.level());
    helper.assertTrue(
        !Erfstukken.kanDoorgroeien(Rollen.rol(
                BasisTypes.van("kussenzwaard"), 10, Zeldzaamheid.EPISCH, RandomSource.create(9L)))
            .isEmpty(),
        "Episch never grows");

    // Overvadsen: een bonus van een oud stuk gaat naar een nieuw, herschaald naar het nieuwe
    // level; de sweet miss valt lager uit.
    Uitrusting oud = Rollen.rol(BasisTypes.van("roze_ring"), 5, Zeldzaamheid.GEWOON, RandomSource.create(10L))
        .metBonussen(List.of(
            new Bonus(Stat.KRITIEKSCHADE, Bonussen.bereik(Stat.KRITIEKSCHADE, 5)[1])));
    Uitrusting nieuw = Rollen.rol(BasisTypes.van("roze_ring"), 30, Zeldzaamheid.ZELDZAAM, RandomSource.create(11L))
        .metBonussen(List.of(new Bonus(Stat.VADS, 20)));
    // With -1 as the last argument, the bonus is added next to VADS, giving 2 bonuses.
    helper.assertTrue(Erfstukken.kanOvervadsen(nieuw, oud, 0, -1).isEmpty(), "may add (room for 3)");

    Uitrusting over = Erfstukken.overvads(nieuw, oud, 0, -1, false);
    // The top of the lv-5 range must map to the top of the lv-30 range, within 0.051.
    helper.assertTrue(
        over.bonussen().size() == 2
            && Math.abs(
                    over.bonussen().get(1).waarde()
                        - Bonussen.bereik(Stat.KRITIEKSCHADE, 30)[1])
                < 0.051,
        "a top roll stays a top roll at lv 30: " + over.bonussen());
    Uitrusting lief = Erfstukken.overvads(nieuw, oud, 0, -1, true);
    helper.assertTrue(
        lief.bonussen().get(1).waarde() < over.bonussen().get(1).waarde(),
        "the sweet miss is lower");

    // Een tweede Kritiekschade mag er niet bij.
    helper.assertTrue(
        !Erfstukken.kanOvervadsen(over, oud, 0, 0).isEmpty(), "no second Kritiekschade");

    // Polijsten: dezelfde stat, dezelfde plek, een nieuwe rol binnen bereik.
    Uitrusting pol = over;
    RandomSource r = RandomSource.create(12L);
    // Fifty polishes of index 0 must each keep VADS in place, stay inside the lv-30 range and
    // leave the count at 2.
    for (int i = 0; i < 50; i++) {
      pol = Erfstukken.polijst(pol, 0, r);
      double[] br = Bonussen.bereik(Stat.VADS, 30);
      helper.assertTrue(
          pol.bonussen().get(0).waarde() >= br[0] && pol.bonussen().get(0).waarde() <= br[1],
          "polished in range");
      helper.assertTrue(
          pol.bonussen().get(0).stat() == Stat.VADS && pol.bonussen().size() == 2,
          "same stat, same count");
    }
    helper.succeed();
  }

  /**
   * Som van de bonussen en de sterbonus voor een stat, om de basisstats van een stuk terug te
   * rekenen uit {@code Rollen.stats(...)}.
   */
  private static double bonus(Uitrusting u, Stat s) {
    double n = 0;
    for (Bonus b : u.bonussen()) if (b.stat() == s) n += b.waarde();
    return n + SterRegels.bonus(u).get(s);
  }

  // ── 6 · drankjesriem ──────────────────────────────────────────────────────────

  @GuhTest(template = "empty", batch = BATCH)
  public static void drankjesriem(GameTestHelper helper) {
    ServerPlayer p = GuhMockPlayer.of(helper);
    p.setGameMode(GameType.SURVIVAL);
    try {
      for (int i = 0; i < 3; i++) Drankjesriem.zet(p, i, ItemStack.EMPTY);

      // Een gewone item past er NIET in — de riem is voor drank.
      helper.assertTrue(
          Drankjesriem.leg(p, new ItemStack(Items.COBBLESTONE, 3)).getCount() == 3,
          "cobblestone doesn't fit");
      helper.assertTrue(
          Drankjesriem.leg(p, new ItemStack(EcoSpul.VADSDRANKJE.get(), 5)).isEmpty(),
          "potions fit");
      // Zelfde drankjes stapelen in hetzelfde vakje.
      helper.assertTrue(
          Drankjesriem.leg(p, new ItemStack(EcoSpul.VADSDRANKJE.get(), 3)).isEmpty(),
          "same potions stack");
      // 5 + 3 = 8 in index 0, and index 1 stays free.
      helper.assertTrue(
          Drankjesriem.get(p, 0).getCount() == 8 && Drankjesriem.get(p, 1).isEmpty(),
          "8 in slot 1");
      // Een andere soort gaat naar het volgende vrije vakje.
      Drankjesriem.leg(p, new ItemStack(EcoSpul.ENERGIEDRANKJE.get(), 2));
      helper.assertTrue(
          Drankjesriem.get(p, 1).is(EcoSpul.ENERGIEDRANKJE.get()), "another kind goes to slot 2");

      // De riem overleeft een save.
      CompoundTag tag = Nbt.write(p.registryAccess(), Spelers.data(p)::serialize);
      Spelers.data(p).deserialize(Nbt.input(p.registryAccess(), tag));
      helper.assertTrue(Drankjesriem.get(p, 0).getCount() == 8, "the belt survives a save");

      // Drinken haalt er 1 uit het vakje; de gedeelde drank-cooldown (Drinken.GROEP) blokkeert
      // de volgende, en een leeg vakje doet niets.
      helper.assertTrue(Drankjesriem.drinkZonderCheck(p, 0), "drink from slot 1");
      helper.assertTrue(Drankjesriem.get(p, 0).getCount() == 7, "one used: " + Drankjesriem.get(p, 0).getCount());
      // Both drinks share the Drinken.GROEP cooldown, so the second is refused.
      helper.assertFalse(Drankjesriem.drinkZonderCheck(p, 0), "the shared potion cooldown blocks the next");
      // Index 2 is still empty at this point, because only 0 and 1 hold potions.
      helper.assertFalse(Drankjesriem.drinkZonderCheck(p, 2), "an empty slot does nothing");

      // Shift-klikken uit de inventaris legt het drankje in de riem.
      p.getInventory().clearContent();
      p.getInventory().setItem(4, new ItemStack(EcoSpul.VAHOEGDRANKJE.get(), 2));
      helper.assertTrue(Drankjesriem.legUitInventaris(p, 4) && p.getInventory().getItem(4).isEmpty(),
          "shift-click into the belt");
      // Indices 0 and 1 are taken, so the new kind goes to index 2.
      helper.assertTrue(
          Drankjesriem.get(p, 2).is(EcoSpul.VAHOEGDRANKJE.get()), "into the free slot 3");
    } finally {
      for (int i = 0; i < 3; i++) Drankjesriem.zet(p, i, ItemStack.EMPTY);
      // The shared potion cooldown is cleared so it does not block later drinking.
      p.getCooldowns().removeCooldown(Drinken.GROEP);
      p.getInventory().clearContent();
    }
    helper.succeed();
  }

  // ── 7 · een wapen heeft geen nutteloze stats ──────────────────────────────────

  @GuhTest(template = "empty", batch = BATCH)
  public static void wapenGeenNuttelozeStats(GameTestHelper helper) {
    RandomSource r = RandomSource.create(42L);
    // Per wapen de twee stats die er nooit op mogen rollen.
    String[][] gevallen = {
        {"pluisboog", "KRACHT", "WIJSHEID"},
        {"vlammenstaf", "KRACHT", "BEHENDIGHEID"},
        {"kussenzwaard", "BEHENDIGHEID", "WIJSHEID"},
    };
    for (String[] g : gevallen) {
      BasisType t = BasisTypes.van(g[0]);
      helper.assertTrue(t != null, "base type " + g[0]);
      for (int i = 0; i < 300; i++) {
        for (Bonus b : Bonussen.rol(5, 30, Zeldzaamheid.GUHDDELIJK, r, t)) {
          helper.assertTrue(
              !b.stat().name().equals(g[1]) && !b.stat().name().equals(g[2]),
              g[0] + " rolled " + b.stat());
        }
      }
    }
    helper.succeed();
  }
}
