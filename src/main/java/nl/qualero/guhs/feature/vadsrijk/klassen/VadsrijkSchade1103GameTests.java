/*
 * Game tests that give a mock player a full level-35 build and spawn zone-2 targets that do not
 * move. They measure basic-attack damage through Schade.doe and assert kill times, then check how
 * stats are scaled above a base. Each build test calls KlasseBalans.standaardAlles, creates the
 * player and targets, applies the build, runs meet (which relies on schot and gemiddeld), then
 * clears the player and discards the targets in finally. The build must be applied before meet,
 * because every measurement reads stats, weapon and class from the player's SpelerData and
 * equipment.
 */
package nl.qualero.guhs.feature.vadsrijk.klassen;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.kern.Aanvalstempo;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Levels;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Sieraden;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Bonus;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Erfstuk;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.Z2BazenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.Z2WezensRegistry;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Meet de schadeketen van basisaanvallen (rating → wapenschade → klapschade → multiplicatoren)
 * met complete builds tegen zone-2-doelen, en controleert het rendement van stats boven het model.
 */
public class VadsrijkSchade1103GameTests {

  /**
   * Shared batch name for all three tests.
   */
  private static final String BATCH = "vadsrijk_schade1103";

  /**
   * Builds an item stack from alternating stat-name and number pairs in bon. For example
   * ("kritiek", 3.5, "kracht", 12) gives two bonuses. An odd trailing entry is skipped by the loop
   * bound. A wrong type in a pair fails its cast. All other Uitrusting fields are fixed: 0, 0,
   * false, false, seed 1L, no extra entries, and Erfstuk(erfXp, 0, 0).
   */
  static ItemStack stuk(String type, Zeldzaamheid z, int lv, int erfXp, Element el, Object... bon) {
    var b = new ArrayList<Bonus>();
    for (int i = 0; i + 1 < bon.length; i += 2) {
      b.add(new Bonus(Stat.van((String) bon[i]), ((Number) bon[i + 1]).doubleValue()));
    }
    return Rollen.stack(new Uitrusting(
        type, z, lv, b, el, 0, 0, false, false, 1L, List.of(), new Erfstuk(erfXp, 0, 0)));
  }

  /**
   * Makes the player a given class at level lv. It sets both generic and class XP to the totals
   * for that level. It replaces the tree for that class with the comma-separated node names, kept
   * in order and without duplicates.
   */
  static void klasse(ServerPlayer p, String klasse, int lv, String boom) {
    SpelerData d = Spelers.data(p);
    d.klasse = klasse;
    d.generiekXp = Levels.totaalVoorGeneriek(lv);
    d.xp.put(klasse, Levels.totaalVoor(lv));
    // split does no trimming, so names must not contain spaces around the commas.
    d.boom.put(klasse, new LinkedHashSet<>(List.of(boom.split(","))));
  }

  /** Pluisjager op niveau 35 met boom en volledige uitrusting. */
  static void coecomber(ServerPlayer p) {
    klasse(
        p,
        "pluisjager",
        35,
        "j_snelle_pees,j_lichtvoetig,j_doorboor,j_pijlenkoker,j_spec_scherpschutter,j_adv1,j_scherpoog,j_spanpees,j_valkenoog,j_vallende_ster,j_sluipschutter,j_jachtroes,j_jachtinstinct");
    // Only the weapon carries an element; every other piece uses GEEN.
    Element g = Element.GEEN;
    p.setItemInHand(InteractionHand.MAIN_HAND, stuk("z2baas_schaduwloze", Zeldzaamheid.LEGENDARISCH, 30, 11, Element.NATUUR, "kans_op_effect", 7.0, "levensroof", 3.9, "behendigheid", 12.0, "kritiek", 3.5, "wijsheid", 13.0));
    p.setItemSlot(EquipmentSlot.HEAD, stuk("kristalkroon", Zeldzaamheid.EPISCH, 35, 10, g, "kritiekschade", 14.2, "aanvalssnelheid", 8.5, "vads", 57.0, "loopsnelheid", 4.0));
    p.setItemSlot(EquipmentSlot.FEET, stuk("kristalschoentjes", Zeldzaamheid.EPISCH, 35, 45, g, "aanvalssnelheid", 6.7, "elementschade", 12.5, "kritiekschade", 16.6, "elementweerstand", 11.4));
    p.setItemSlot(EquipmentSlot.CHEST, stuk("buitvest", Zeldzaamheid.ZELDZAAM, 25, 295, g, "wijsheid", 10.0, "healkracht", 7.3));
    p.setItemSlot(EquipmentSlot.LEGS, stuk("schotsbroek", Zeldzaamheid.ZELDZAAM, 35, 66, g, "aanvalssnelheid", 9.4, "kracht", 14.0, "elementweerstand", 12.4));
    Sieraden.zet(p, Slot.KETTING, stuk("spiegelketting", Zeldzaamheid.GEWOON, 25, 45, g, "kritiek", 3.8));
    Sieraden.zet(p, Slot.RING, stuk("roze_ring", Zeldzaamheid.EPISCH, 20, 668, g, "behendigheid", 9.0, "elementschade", 7.9, "verdediging_negeren", 4.9));
    Sieraden.zet(p, Slot.HANDSCHOENEN, stuk("kristalhandschoenen", Zeldzaamheid.GEWOON, 28, 10, g, "kracht", 12.0));
    Sieraden.zet(p, Slot.RING2, stuk("roze_ring", Zeldzaamheid.LEGENDARISCH, 19, 599, g, "kritiek", 3.1, "verdediging", 5.96, "levensroof", 3.7, "kritiekschade", 13.3));
    Sieraden.zet(p, Slot.OORBEL, stuk("pluisoorbel", Zeldzaamheid.ZELDZAAM, 19, 389, g, "wijsheid", 8.0, "kracht", 9.0));
    Sieraden.zet(p, Slot.CAPE, stuk("buitcape", Zeldzaamheid.GEWOON, 29, 45, g, "kracht", 12.0));
    Sieraden.zet(p, Slot.ARMBAND, stuk("kristalarmband", Zeldzaamheid.ZELDZAAM, 35, 58, g, "vads", 58.0, "behendigheid", 14.9, "healkracht", 12.6));
  }

  /** Vadsmagier op niveau 35 met boom en volledige uitrusting. */
  static void luc(ServerPlayer p) {
    klasse(
        p,
        "vadsmagier",
        35,
        "m_zachte_handjes,m_warme_handen,m_bronschild,m_wijs,m_hartenbron,m_glitterblink,m_energievonk,m_tijdsprong,m_kristalgeest,m_spec_zegenzanger,m_adv1,m_zangstem,m_heldere_bron,m_drievuur,m_manastroom,m_grote_bron,m_kettingbolt,m_koorkracht");
    Element g = Element.GEEN;
    // The ROZE staff element is what the magier test's messages mean by Roze x1.5.
    p.setItemInHand(InteractionHand.MAIN_HAND, stuk("z2baas_spiegelstaf", Zeldzaamheid.LEGENDARISCH, 30, 38, Element.ROZE, "verdediging_negeren", 5.5, "elementweerstand", 12.1, "vads", 53.0, "aanvalssnelheid", 7.1));
    p.setItemSlot(EquipmentSlot.HEAD, stuk("kristalkroon", Zeldzaamheid.LEGENDARISCH, 23, 80, g, "kracht", 10.0, "kritiek", 2.7, "elementweerstand", 7.8, "behendigheid", 10.0));
    p.setItemSlot(EquipmentSlot.FEET, stuk("kristalschoentjes", Zeldzaamheid.ZELDZAAM, 35, 123, g, "wijsheid", 13.0, "vads", 56.0));
    p.setItemSlot(EquipmentSlot.CHEST, stuk("baas_wortelwambuis", Zeldzaamheid.LEGENDARISCH, 19, 1000, Element.NATUUR, "healkracht", 8.0, "kracht", 9.0, "kritiek", 3.4, "elementweerstand", 7.5, "aanvalssnelheid", 7.4));
    p.setItemSlot(EquipmentSlot.LEGS, stuk("kristalbeenstukken", Zeldzaamheid.EPISCH, 35, 74, g, "behendigheid", 14.9, "wijsheid", 14.0, "vads", 58.0, "kracht", 13.0));
    Sieraden.zet(p, Slot.KETTING, stuk("knuffelketting", Zeldzaamheid.EPISCH, 35, 123, g, "aanvalssnelheid", 6.8, "wijsheid", 14.0, "kritiekschade", 15.9, "kritiek", 4.3));
    Sieraden.zet(p, Slot.RING, stuk("kristalring", Zeldzaamheid.EPISCH, 35, 30, g, "loopsnelheid", 4.8, "kritiek", 4.4, "bazenschade", 8.4, "kritiekschade", 13.0));
    Sieraden.zet(p, Slot.HANDSCHOENEN, stuk("ijswantjes", Zeldzaamheid.ZELDZAAM, 33, 407, g, "elementschade", 11.9, "kracht", 13.0, "kritiek", 3.6));
    Sieraden.zet(p, Slot.RING2, stuk("roze_ring", Zeldzaamheid.GEWOON, 12, 786, g, "kracht", 5.0));
    Sieraden.zet(p, Slot.OORBEL, stuk("pluisoorbel", Zeldzaamheid.ZELDZAAM, 25, 436, g, "verdediging", 7.0, "wijsheid", 10.0, "aanvalssnelheid", 5.8));
    Sieraden.zet(p, Slot.CAPE, stuk("galmcape", Zeldzaamheid.ZELDZAAM, 35, 113, g, "elementschade", 10.3, "behendigheid", 14.9, "kritiek", 3.7));
    Sieraden.zet(p, Slot.ARMBAND, stuk("rozenarmbandje", Zeldzaamheid.LEGENDARISCH, 19, 568, g, "verdediging", 5.0, "vads", 34.0, "levensroof", 3.8, "cooldownreductie", 4.3, "kracht", 8.0));
  }

  /** Haalt alle uitrusting en sieraden weg, wist de boom en zet de klasse terug. */
  static void leeg(ServerPlayer p) {
    // Empties the main hand, the four armour slots and every slot in Slot.SIERADEN. Class XP and
    // generic XP are left as they were; only the tree map and the active class change.
    p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    for (EquipmentSlot es : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
      p.setItemSlot(es, ItemStack.EMPTY);
    }
    for (Slot s : Slot.SIERADEN) Sieraden.zet(p, s, ItemStack.EMPTY);
    var d = Spelers.data(p);
    d.boom.clear();
    d.klasse = "knuffelridder";
  }

  /**
   * Pairs a spawned target with its max Vads read at the requested level, before the entity is
   * re-set to level 70.
   */
  record Doel(VadsrijkMob m, double vads) {}

  /** Spawnt een doel; vads is de max-Vads op niveau lv, daarna wordt het doel op niveau 70 ingesteld. */
  static Doel mob(GameTestHelper helper, EntityType<? extends VadsrijkMob> type, int lv, Element el, int afstand) {
    // Each target sits 1 + afstand blocks along x from the test origin, so the distances 4, 5 and
    // 7 keep the targets apart.
    ServerLevel sl = helper.getLevel();
    BlockPos b = helper.absolutePos(new BlockPos(1 + afstand, 1, 1));
    VadsrijkMob m = (VadsrijkMob) type.create(sl, EntitySpawnReason.COMMAND);
    m.snapTo(b.getX() + 0.5, b.getY(), b.getZ() + 0.5, 0f, 0f);
    // The first stelIn sets level lv only so maxVads can be read. The second stelIn sets the live
    // entity to level 70, so its own maxVads is what schot heals to and hits against.
    m.stelIn(lv, el, false, Set.of());
    double vads = m.maxVads();
    m.stelIn(70, el, true, Set.of());
    m.setNoAi(true); // blijft stilstaan
    sl.addFreshEntity(m);
    return new Doel(m, vads);
  }

  /** Eén basisklap; het doel wordt eerst geheeld en, tenzij vol, daarna 40 % van zijn max-Vads geraakt. */
  static double schot(ServerPlayer p, VadsrijkMob m, boolean krit, boolean vol) {
    // Healing twice the max Vads makes sure the target starts full, whatever earlier shots did.
    // Because of that, each schot call is independent of call order. Unless vol is set, the 40 %
    // hit leaves the target at 60 % before the measured shot.
    m.heal(m.maxVads() * 2.0);
    if (!vol) m.krijgSchade(m.maxVads() * 0.4, null);
    // The damage kind comes from the weapon's base type. It goes into a basic Klap with the
    // player's klapSchade and weapon element, and the result is the dealt damage.
    var soort = Aanvalstempo.schadeSoort(Spelers.wapen(p).basisType());
    return Schade.doe(new Schade.Klap(
            p, m, Spelers.klapSchade(p), Spelers.wapenElement(p), soort, false, "basis", krit))
        .schade();
  }

  static double gemiddeld(ServerPlayer p, VadsrijkMob m) {
    // Expected damage of one hit, weighted by the crit chance, which is capped at 100 % and turned
    // into a fraction. With Kritiek 30 the result is 0.7 × normal + 0.3 × crit. Each call fires
    // two shots, and each heals the target first.
    double kans = Math.min(100.0, Spelers.stats(p).get(Stat.KRITIEK)) / 100.0;
    return (1 - kans) * schot(p, m, false, false) + kans * schot(p, m, true, false);
  }

  static String formatTwo(double d) {
    // Locale.ROOT keeps a dot as decimal separator in the logs whatever the server locale.
    return String.format(Locale.ROOT, "%.2f", d);
  }

  static void log(String s) {
    LogUtils.getLogger().info("SCHADE1103 {}", s);
  }

  /**
   * Logt de schadeketen en geeft {gemiddelde klap, s per schot, s tot het mob valt, s tot de baas
   * valt, niet-kritiek schot op het mob}.
   */
  static double[] meet(
      GameTestHelper helper, ServerPlayer p, String naam, Doel mobDoel, Doel baasDoel, int mobLv, int baasLv) {
    // Returns r as {average hit, seconds per shot, mob kill time, boss kill time, one non-crit
    // shot on the mob}. Kill times use the Vads from Doel, measured at the requested level, not
    // the live level-70 maximum. For example, 300 Vads with an average hit of 120 and 0.8 s per
    // shot gives 2.5 shots, so 2.0 s.
    var mob = mobDoel.m();
    var baas = baasDoel.m();
    double mobVads = mobDoel.vads();
    double baasVads = baasDoel.vads();
    var s = Spelers.stats(p);
    var w = Spelers.wapen(p);
    var soort = Aanvalstempo.schadeSoort(w.basisType());
    // The main stat follows the damage kind: AFSTAND uses Behendigheid, MAGIE uses Wijsheid, and
    // anything else uses Kracht. It is only logged, together with Schade.hoofdFactor.
    double hoofd =
        switch (soort) {
          case AFSTAND -> s.get(Stat.BEHENDIGHEID);
          case MAGIE -> s.get(Stat.WIJSHEID);
          default -> s.get(Stat.KRACHT);
        };
    // Seconds per shot come from Aanvalstempo with the player's Aanvalssnelheid. This figure turns
    // a shot count into seconds.
    double sec = Aanvalstempo.seconden(p, s.get(Stat.AANVALSSNELHEID));
    double gem = gemiddeld(p, mob);
    double gemBaas = gemiddeld(p, baas);
    // r[4] is a fresh non-crit shot on the mob at 60 % health, used by the one-shot assertion.
    double[] r = new double[] {gem, sec, mobVads / gem * sec, baasVads / gemBaas * sec, schot(p, mob, false, false)};
    log(naam + ": rating " + formatTwo(Rollen.wapenSchade(w)) + " wapenSchade " + formatTwo(Spelers.wapenSchade(p)) + " klapSchade "
        + formatTwo(Spelers.klapSchade(p)) + " hoofd " + formatTwo(hoofd) + " (x" + formatTwo(Schade.hoofdFactor(hoofd))
        + ") krit " + formatTwo(s.get(Stat.KRITIEK)) + "% kritiekschade " + formatTwo(s.get(Stat.KRITIEKSCHADE)) + "% (x"
        + formatTwo(Schade.kritiekFactor(s)) + ") elementschade "
        + formatTwo(s.get(Stat.ELEMENTSCHADE)) + "% aanvalssnelheid " + formatTwo(s.get(Stat.AANVALSSNELHEID))
        + "% -> " + formatTwo(sec) + " s/schot, negeren " + formatTwo(s.get(Stat.VERDEDIGING_NEGEREN))
        + " bazenschade " + formatTwo(s.get(Stat.BAZENSCHADE)));
    // The extra shots in the log each heal the target first, so they do not change the values
    // already in r.
    log(naam + ": vs " + mob.getType().toShortString() + " lv " + mobLv + " (" + mob.element() + ", "
        + formatTwo(mobVads) + " Vads): normaal " + formatTwo(schot(p, mob, false, false)) + ", krit "
        + formatTwo(schot(p, mob, true, false)) + ", openingsschot krit " + formatTwo(schot(p, mob, true, true))
        + ", gemiddeld " + formatTwo(gem) + " = " + formatTwo(mobVads / gem) + " schoten = "
        + formatTwo(r[2]) + " s");
    log(naam + ": vs " + baas.getType().toShortString() + " lv " + baasLv + " (" + formatTwo(baasVads) + " Vads): gemiddeld "
        + formatTwo(gemBaas) + " -> " + formatTwo(r[3]) + " s solo (alleen basisaanvallen)");
    return r;
  }

  /** Jager met boog: hoeveel schoten en seconden zone-2-wezens en de Galmwolf kosten. */
  @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
  public static void coecomberBoogTijdTotVerslaan(GameTestHelper helper) {
    // Called before the player and targets are created, so all measured stats use that balance
    // state.
    KlasseBalans.standaardAlles();
    ServerPlayer p = GuhMockPlayer.of(helper);
    // The water-element Sneeuwknabbelaar is the mob for the one-shot check. The neutral
    // Splinterling gives the multi-shot figures, and the Galmwolf is the boss.
    Doel mob = mob(helper, Z2WezensRegistry.SNEEUWKNABBELAAR.get(), 28, Element.WATER, 4);
    Doel splinter = mob(helper, Z2WezensRegistry.SPLINTERLING.get(), 28, Element.GEEN, 5);
    Doel baas = mob(helper, Z2BazenRegistry.GALMWOLF.get(), 23, Element.WATER, 7);
    // finally clears the build and discards every target even when an assertion throws.
    try {
      coecomber(p);
      helper.assertTrue(
          Spelers.wapen(p) != null && Spelers.klasseLevel(p) == 35 && Spelers.level(p) == 35,
          "build set up");
      // r holds the Sneeuwknabbelaar and boss figures, r2 the Splinterling and boss figures. Both
      // calls use the same build.
      double[] r = meet(helper, p, "Jagertester", mob, baas, 28, 23);
      var r2 = meet(helper, p, "Jagertester", splinter, baas, 28, 23);
      // The design figure is only logged. It is set beside the real basic DPS, which is r2's
      // average hit divided by seconds per shot.
      double ontwerp = Balans.dps("pluisjager", "pluisboog", 35);
      log("ontwerp Balans.dps(jager, pluisboog, 35) = " + formatTwo(ontwerp)
          + " (Gewoon, geen gear, met skills); echt basis-dps " + formatTwo(r2[0] / r2[1]));
      // The shot hits a level-70 entity, but it is compared with the level-28 Vads from Doel.
      helper.assertTrue(r[4] < mob.vads(),
          "a non-crit basic shot doesn't one-shot an element-weak zone-2 mob (lv 28): "
              + formatTwo(r[4]) + " vs " + formatTwo(mob.vads()));
      // Both bounds must hold. For example, 400 Vads against an average of 200 gives 2.0 shots,
      // which passes the 1.8 bound; r2[2] must also be at least 3 s.
      helper.assertTrue(splinter.vads() / r2[0] >= 1.8 && r2[2] >= 3.0,
          "a neutral zone-2 mob (lv 28) takes ~2+ basic shots and 3+ s: "
              + formatTwo(splinter.vads() / r2[0]) + " shots, " + formatTwo(r2[2]) + " s");
      // The boss time comes from the first meet call. Both calls measure the same boss with the
      // same build.
      helper.assertTrue(r[3] >= 45.0, "the Galmwolf (lv 23) lasts 45+ s solo on basic shots: " + formatTwo(r[3]) + " s");
      helper.succeed();
    } finally {
      leeg(p);
      mob.m().discard();
      splinter.m().discard();
      baas.m().discard();
    }
  }

  /** Magier met staf: hoeveel bolts en seconden een zone-2-wezen en de Galmwolf kosten. */
  @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
  public static void lucStafTijdTotVerslaan(GameTestHelper helper) {
    // Same flow as the jager test, with one neutral mob and the Galmwolf.
    KlasseBalans.standaardAlles();
    ServerPlayer p = GuhMockPlayer.of(helper);
    Doel mob = mob(helper, Z2WezensRegistry.SPLINTERLING.get(), 28, Element.GEEN, 4);
    Doel baas = mob(helper, Z2BazenRegistry.GALMWOLF.get(), 23, Element.WATER, 7);
    try {
      luc(p);
      helper.assertTrue(Spelers.wapen(p) != null && Spelers.klasseLevel(p) == 35, "build set up");
      double[] r = meet(helper, p, "Magiertester", mob, baas, 28, 23);
      // The average number of bolts to kill the level-28 Splinterling must be at least 1.3.
      helper.assertTrue(mob.vads() / r[0] >= 1.3,
          "a zone-2 mob (lv 28, versteend: Roze x1.5) is no one-bolt kill on average: "
              + formatTwo(mob.vads() / r[0]) + " bolts, " + formatTwo(r[2]) + " s");
      helper.assertTrue(r[3] >= 35.0, "the Galmwolf lasts 35+ s solo on basic bolts (Roze x1.5 on the ontvadst boss): " + formatTwo(r[3]) + " s");
      helper.succeed();
    } finally {
      leeg(p);
      mob.m().discard();
      baas.m().discard();
    }
  }

  /** Onder de basis telt een stat volledig mee, erboven maar voor een deel. */
  @GuhTest(template = "empty", batch = BATCH)
  public static void rendementAlleenBovenModel(GameTestHelper helper) {
    // Checks rendement directly. 50 is below base 126, so it is returned unchanged, and the test
    // compares it exactly. 226 gives 126 + (226 − 126) × 0.5 = 176, compared within 1e-9.
    helper.assertTrue(nl.qualero.guhs.feature.vadsrijk.kern.Balans.rendement(50.0, 126.0, 0.5) == 50.0
            && Math.abs(nl.qualero.guhs.feature.vadsrijk.kern.Balans.rendement(226.0, 126.0, 0.5) - 176.0) < 1e-9,
        "below the base: all; above: half");
    KlasseBalans.standaardAlles();
    ServerPlayer p = GuhMockPlayer.of(helper);
    try {
      // With only the spec node and no gear, the stats must equal the class base for level 35, and
      // Aanvalssnelheid must be exactly 0.
      klasse(p, "pluisjager", 35, "j_spec_scherpschutter"); // alleen de spec, geen uitrusting
      var s = Spelers.stats(p);
      // The class base stats at level 35, which the gearless stats are compared against.
      var b = Klassen.ofRidder("pluisjager").basis(35);
      helper.assertTrue(
          s.get(Stat.BEHENDIGHEID) == b.get(Stat.BEHENDIGHEID)
              && s.get(Stat.KRITIEKSCHADE) == b.get(Stat.KRITIEKSCHADE)
              && s.get(Stat.AANVALSSNELHEID) == 0.0,
          "no gear, no tree: the class stats untouched");
      // coecomber replaces the one-node tree with the full tree and adds all gear on top of the
      // same class and level.
      coecomber(p);
      s = Spelers.stats(p);
      // The gear alone gives Kritiek 3.5 + 3.8 + 3.1 = 10.4 on top of the class base. The total
      // must not exceed 40.
      helper.assertTrue(s.get(Stat.KRITIEK) <= 40.0 + 1e-9, "Kritiek capped: " + s.get(Stat.KRITIEK));
      // Expected totals are checked within 0.5, so small rounding in the stat chain does not fail
      // the test.
      helper.assertTrue(Math.abs(s.get(Stat.BEHENDIGHEID) - 147.7245) < 0.5,
          "Behendigheid above the model at 35 %: " + s.get(Stat.BEHENDIGHEID));
      helper.assertTrue(Math.abs(s.get(Stat.KRITIEKSCHADE) - 56.124) < 0.5,
          "Kritiekschade above the class base at 40 %: " + s.get(Stat.KRITIEKSCHADE));
      // Head, feet and legs give 8.5 + 6.7 + 9.4 = 24.6 Aanvalssnelheid. The asserted total of
      // about 19.08 is lower than that raw sum.
      helper.assertTrue(Math.abs(s.get(Stat.AANVALSSNELHEID) - 19.080000000000002) < 0.5,
          "Aanvalssnelheid at 40 %: " + s.get(Stat.AANVALSSNELHEID));
      helper.succeed();
    } finally {
      // This test spawns no targets, so only the player needs clearing.
      leeg(p);
    }
  }

}
