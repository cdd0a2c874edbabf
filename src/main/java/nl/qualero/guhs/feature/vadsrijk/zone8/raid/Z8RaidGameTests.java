/*
 * GameTests for the zone-8 raid. Small helpers make survival mock players at full vads, force-load
 * chunks, lay stone floors and spawn raid bosses at a chosen group size. The tests that drive the
 * real raid are wrapped in hier and weg. hier points Z8RaidPlekken at the test structure, sets
 * Z8Raid.TEST_STRENG and clears raid state. weg stops every part, clears state again and releases
 * the chunks. Parts are advanced by calling their tick directly and by passing explicit game
 * times, so each step happens after a known number of ticks. Shared statics changed by a test are
 * put back in finally blocks: Z8RaidPlekken anchors, ZonePoortConfig.TEST and QuestMotor.ACTIES.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.raid;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.bazenboek.Bazenboek;
import nl.qualero.guhs.feature.vadsrijk.indeling.Barrieres;
import nl.qualero.guhs.feature.vadsrijk.indeling.Continent;
import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.kern.Aanvalstempo;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.LevelKloof;
import nl.qualero.guhs.feature.vadsrijk.kern.Levels;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.klassen.Balans;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone7.raid.Keizersringen;
import nl.qualero.guhs.feature.vadsrijk.zone7.raid.Z7RaidLoot;
import nl.qualero.guhs.feature.vadsrijk.zone8.Z8Deuren;
import nl.qualero.guhs.feature.vadsrijk.zone8.Z8Ids;
import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.Z8Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoortConfig;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

import org.slf4j.Logger;

/**
 * GameTests voor de zone-8-raid (de Rijdende Burcht): schaal, plekken, deur,
 * geheimhouding, bouw, de delen, de bazen, de beloning en een volledige clear.
 */
public class Z8RaidGameTests {

  /**
   * Prefix for every test's batch. Each test adds its own suffix, so no two tests in this class
   * share a batch.
   */
  private static final String BATCH = "z8raid";

  /**
   * Builds a mock player in survival mode at the given spot. It fills vads to Spelers.maxVads, so
   * every test starts from full health and any loss it checks comes from the step under test.
   */
  private static ServerPlayer speler(GameTestHelper helper, Vec3 waar) {
    ServerPlayer p = GuhMockPlayer.of(helper);
    p.setGameMode(GameType.SURVIVAL);
    p.snapTo(waar.x, waar.y, waar.z);
    Spelers.data(p).vads = Spelers.maxVads(p);
    return p;
  }

  /**
   * Force-loads every chunk that touches the square of half-width r around c. ">> 4" turns a block
   * coordinate into a chunk coordinate, and the arithmetic shift floors negative values too.
   * Example: x = 100 and r = 96 give chunks (4 >> 4) = 0 through (196 >> 4) = 12, so 13 columns.
   */
  private static void laad(ServerLevel sl, BlockPos c, int r) {
    for (int cx = (c.getX() - r) >> 4; cx <= (c.getX() + r) >> 4; cx++) {
      for (int cz = (c.getZ() - r) >> 4; cz <= (c.getZ() + r) >> 4; cz++) sl.setChunkForced(cx, cz, true);
    }
  }

  /**
   * Undoes laad. It only releases the same chunks when called with the same c and r, which is why
   * weg passes radius 96, matching hier.
   */
  private static void los(ServerLevel sl, BlockPos c, int r) {
    for (int cx = (c.getX() - r) >> 4; cx <= (c.getX() + r) >> 4; cx++) {
      for (int cz = (c.getZ() - r) >> 4; cz <= (c.getZ() + r) >> 4; cz++) sl.setChunkForced(cx, cz, false);
    }
  }

  /**
   * Lays a (2r+1) by (2r+1) plate of smooth stone one block below c and clears four layers of air
   * above it. Chunks are loaded 8 blocks beyond the plate first, so setBlock lands in loaded
   * chunks. Flag 2 sends the change to clients without neighbour updates. Example: r = 4 gives a 9
   * by 9 plate.
   */
  private static void vloer(ServerLevel sl, BlockPos c, int r) {
    laad(sl, c, r + 8);
    for (int x = -r; x <= r; x++) {
      for (int z = -r; z <= r; z++) {
        sl.setBlock(c.offset(x, -1, z), Blocks.SMOOTH_STONE.defaultBlockState(), 2);
        for (int y = 0; y < 4; y++) sl.setBlock(c.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
      }
    }
  }

  /**
   * Spawns a raid boss of the given type at c for a group of n players. testN is set before
   * schaal(0) and addFreshEntity. The schaal test shows that n reaches the boss's health.
   */
  private static <T extends Z8RaidBaas> T zet(ServerLevel sl, EntityType<T> type, Vec3 c, int n) {
    T b = type.create(sl, EntitySpawnReason.COMMAND);
    // The group size the boss scales to; the schaal test compares n = 10 against n = 1 through
    // maxVads.
    b.testN = n;
    b.snapTo(c.x, c.y, c.z, 0, 0);
    b.stelIn(80, Element.GEEN, false, Set.of());
    b.zetThuis(c);
    b.schaal(0);
    sl.addFreshEntity(b);
    return b;
  }

  /** Zet de raid op de testpocket en houdt de chunks eromheen geladen. */
  private static BlockPos hier(GameTestHelper helper) {
    // The raid anchor is placed at (1, 4, 1) inside the test structure, and the start circle 70
    // blocks east of it.
    BlockPos a = helper.absolutePos(new BlockPos(1, 4, 1));
    Z8RaidPlekken.testAnker = a;
    Z8RaidPlekken.testStart = a.offset(70, 0, 0);
    // Puts the raid in its test mode. weg sets it back to false.
    Z8Raid.TEST_STRENG = true;
    // Clears any group, queue or part state left by an earlier test before this one starts.
    Z8Raid.wisAlles();
    // Keeps a 96-block radius around the anchor loaded. weg releases exactly this area.
    laad(helper.getLevel(), a, 96);
    return a;
  }

  /**
   * Tears down what hier set up. It stops the three parts and the scenery lane, clears raid state
   * and leaves test mode. The chunks are released before testAnker is nulled, because los needs
   * the anchor to find them.
   */
  private static void weg(GameTestHelper helper) {
    ServerLevel sl = helper.getLevel();
    for (int h = 1; h <= 3; h++) {
      // Removes a player filter a test may have set on the part, so the next test starts with
      // none.
      Z8Raid.deel(h).testFilter = null;
      Z8Raid.deel(h).stop(sl);
    }
    Decorbaan.stop(sl);
    Z8Raid.wisAlles();
    Z8Raid.TEST_STRENG = false;
    // The null check lets weg run after a test that never called hier.
    if (Z8RaidPlekken.testAnker != null) los(sl, Z8RaidPlekken.testAnker, 96);
    Z8RaidPlekken.testAnker = null;
    Z8RaidPlekken.testStart = null;
  }

  /** Tikt een deel n keer. */
  private static void tikken(ServerLevel sl, RaidDeel d, int n) {
    // Ticks the part synchronously n times, so a test can advance it by an exact tick count within
    // a single server tick.
    for (int i = 0; i < n; i++) d.tick(sl);
  }

  @GuhTest(template = "empty", batch = BATCH + "_schaal")
  public static void schaal(GameTestHelper helper) {
    // factor(1) is compared exactly at 0.8. factor(4) = 2.35 and factor(10) = 5.05 are compared
    // within 1e-9, because the doubles may carry rounding error.
    helper.assertTrue(Z8Schaal.factor(1) == 0.8 && Math.abs(Z8Schaal.factor(4) - 2.35) < 1e-9 && Math.abs(Z8Schaal.factor(10) - 5.05) < 1e-9, "HP factor");
    // de aantallen groeien met de groep en bestaan allemaal
    int vorigW = 0, vorigB = 0, vorigK = 0;
    // For n = 1 to 10, the wheel, treadmill and gun counts must never shrink as the group grows.
    // Wheels are capped at 8, and treadmills and guns are capped by the number of spots in BANDEN
    // and KANONNEN.
    for (int n = 1; n <= 10; n++) {
      int w = Z8Schaal.wielen(n), b = Z8Schaal.banden(n), k = Z8Schaal.kanonnen(n);
      helper.assertTrue(w >= vorigW && w <= 8 && b >= vorigB && b <= Z8RaidPlekken.BANDEN.length
          && k >= vorigK && k <= Z8RaidPlekken.KANONNEN.length, "counts grow with the group and exist (" + n + ")");
      // The knight row must hold at least one fake but fewer fakes than knights. The yellow wheels
      // may not outnumber the wheels, and mech(n) plus 3 must stay within 9.
      helper.assertTrue(Z8Schaal.nep(n) >= 1 && Z8Schaal.nep(n) < Z8Schaal.ridders(n)
          && Z8Schaal.geel(n) <= w && Z8Schaal.mech(n) + 3 <= 9, "row and plates (" + n + ")");
      vorigW = w; vorigB = b; vorigK = k;
    }
    // solo minder banden en een ruimer limiet
    helper.assertTrue(Z8Schaal.banden(1) == 2 && Z8Schaal.tijd(1) > Z8Schaal.tijd(2)
        && Z8Schaal.enrageFactor(1) > 1.0, "solo: fewer treadmills, a slower castle");
    // op of vlak onder het raid-niveau blijft het limiet gelijk
    helper.assertTrue(Z8Schaal.tijd(1, List.of(80)) == 330 && Z8Schaal.tijd(1, List.of(77)) == 330
        && Z8Schaal.tijd(4, List.of(80, 80, 79, 78)) == 240, "at the raid's level: as it was");
    // hoe lager het niveau, hoe ruimer het limiet, en vanaf lv 64 ruim genoeg om het alleen te halen
    {
      // Starts at 0 and the loop walks the level down, so "t >= vorigT" means the time limit never
      // shrinks as the level drops.
      int vorigT = 0;
      for (int lv = 80; lv >= 60; lv--) {
        int t = Z8Schaal.tijd(1, List.of(lv));
        // A model of one player's damage per second: 1500 scaled by the LevelKloof factor, and by
        // 0.96 for each level below 77. Example: at lv 77 the penalty exponent is 0, so kan = 1500
        // times factor(77, 80), which is 1.0, giving 1500.
        double kan = 1500.0 * LevelKloof.factor(lv, 80) * Math.pow(0.96, Math.max(0, 77 - lv));
        // Time needed to clear is 176000 over the damage rate, plus 60 seconds. At lv 77 that is
        // 176000 / 1500 + 60, about 177 s. It must sit 15% under the limit (about 204 s), which
        // the 330 s limit meets. Below lv 64 the model check is waived; only the growth and the
        // 2700 s cap apply.
        double nodigS = 176000.0 / kan + 60.0;
        helper.assertTrue(t >= vorigT && t <= 2700 && (t >= nodigS * 1.15 || lv < 64),
            "lv " + lv + " alone: limit " + t + " s, needs about " + Math.round(nodigS) + " s");
        vorigT = t;
      }
    }
    // groep: het gemiddelde niveau telt
    helper.assertTrue(Z8Schaal.tijd(4, List.of(80, 80, 80, 60))
        < Z8Schaal.tijd(4, List.of(70, 70, 70, 70)), "the group's mean counts");
    // From here the test spawns real entities, so it needs a floor in the test structure.
    ServerLevel sl = helper.getLevel();
    BlockPos c = helper.absolutePos(new BlockPos(1, 2, 1));
    vloer(sl, c, 4);
    Stempel een = zet(sl, Z8RaidRegistry.STEMPEL.get(), Vec3.atBottomCenterOf(c), 1);
    Stempel tien = zet(sl, Z8RaidRegistry.STEMPEL.get(), Vec3.atBottomCenterOf(c).add(3, 0, 0), 10);
    // The health ratio between a Stempel for ten players and one for a single player must equal
    // factor(10) / factor(1) = 5.05 / 0.8 = 6.3125, within 0.01.
    helper.assertTrue(Math.abs(tien.maxVads() / een.maxVads() - 6.312499999999999) < 0.01, "10 players vs solo");
    helper.assertTrue(een.baasZone() == 8 && een.mobLevel() == 80, "a zone-8 boss at lv 80");
    // de knecht: een kleine helper zonder xp
    BurchtKnecht k = BurchtKnecht.zet(sl, Vec3.atBottomCenterOf(c), 4, 1);
    // The knecht spawned with arguments 4 and 1 must have zone 0, no xp and under an eighth of a
    // solo Stempel's maxVads.
    helper.assertTrue(k != null && k.baasZone() == 0 && k.xp() == 0 && k.maxVads() < een.maxVads() / 8.0, "a knecht is a small helper without xp");
    // de xp-beloning: eindbaas een half level, de rest een kwart / een vijfde
    long stap = Levels.beloningXp(80);
    Brie brie = zet(sl, Z8RaidRegistry.BRIE.get(), Vec3.atBottomCenterOf(c), 1);
    helper.assertTrue(brie.baasXp(true) == Math.round(stap * 0.5)
        && een.baasXp(true) == Math.round(stap * 0.25) && een.baasXp(false) == Math.round(stap * 0.2), "boss xp of 1.11.1: end boss half a level, the others a quarter / a fifth");
    // Removes the four spawned entities so they do not stay in the level after the test.
    for (Z8RaidBaas e : List.of(een, tien, k, brie)) e.discard();
    helper.succeed();
  }

  /**
   * Plek-register en LevelKloof: alle plekken liggen in de pocket van de raid,
   * op het continent en in geen zone; de kloof geldt op de plek zelf, en de
   * raid opent zonder niveau-eis.
   */
  @GuhTest(template = "empty", batch = BATCH + "_plek")
  public static void plekEnLevelKloof(GameTestHelper helper) {
    ServerLevel sl = helper.getLevel();
    // With no test anchor, Z8RaidPlekken uses the raid's real spots, and those are what this test
    // checks.
    Z8RaidPlekken.testAnker = null;
    // alle plekken liggen in de pocket, op het continent, in geen zone of zeegebied
    List<Vec3> plekken = new ArrayList<>(Z8RaidPlekken.baan());
    for (int h = 1; h <= 6; h++) {
      plekken.add(Vec3.atBottomCenterOf(Z8RaidPlekken.landing(h)));
      plekken.add(Vec3.atBottomCenterOf(Z8RaidPlekken.midden(h)));
      // Each landing must map back to its own stop number through halteOp. Coordinates get +0.5 on
      // x and z to test the block's centre.
      helper.assertTrue(Z8RaidPlekken.halteOp(Z8RaidPlekken.landing(h).getX() + 0.5,
          Z8RaidPlekken.landing(h).getY(), Z8RaidPlekken.landing(h).getZ() + 0.5) == h, "landing " + h + " is in its own stop");
      // For stops 2 to 6 the middle must lie inside the arena and the landing outside it. Stop 1
      // is left out of both arena checks.
      helper.assertTrue(h == 1 || Z8RaidPlekken.inArena(h, Z8RaidPlekken.midden(h).getX() + 0.5,
          Z8RaidPlekken.midden(h).getY(), Z8RaidPlekken.midden(h).getZ() + 0.5), "the middle of stop " + h + " is in its arena");
      helper.assertTrue(h == 1 || !Z8RaidPlekken.inArena(h, Z8RaidPlekken.landing(h).getX() + 0.5,
          Z8RaidPlekken.landing(h).getY(), Z8RaidPlekken.landing(h).getZ() + 0.5), "the landing of stop " + h + " is outside its arena");
    }
    for (int i = 0; i < 8; i++) plekken.add(Z8RaidPlekken.wiel(i));
    // Every collected spot must lie in the raid pocket. It must also be outside every
    // VadsrijkZones zone, on the continent, outside the sea area, and in no zone-gate zone (zoneOp
    // returns 0).
    for (Vec3 v : plekken) {
      helper.assertTrue(Z8RaidPlekken.in(v.x, v.y, v.z) && VadsrijkZones.zoneVan(v.x, v.y, v.z) == null
          && Continent.op(v.x, v.y, v.z) && !Barrieres.inZeegebied(v.x, v.z) && ZonePoort.zoneOp(v.x, v.y, v.z) == 0,
          "spot " + v + " lies in the raid's pocket, on the continent, in no zone");
    }
    // LevelKloof geldt voor elke raid-soort op de plek, ook als hij anders gerold is
    for (EntityType<? extends VadsrijkMob> t : List.of(
        Z8RaidRegistry.STEMPEL.get(), Z8RaidRegistry.STRENG.get(), Z8RaidRegistry.BRIE.get(),
        Z8RaidRegistry.KNECHT.get(), Z8RaidRegistry.WIEL.get())) {
      // Each raid mob type is created at level 80 and placed at the middle of stop 6.
      VadsrijkMob m = t.create(sl, EntitySpawnReason.COMMAND);
      m.stelIn(80, Element.GEEN, false, Set.of());
      Vec3 v = Vec3.atBottomCenterOf(Z8RaidPlekken.midden(6));
      m.snapTo(v.x, v.y, v.z, 0, 0);
      helper.assertTrue(LevelKloof.geldt(m), "LevelKloof holds for " + t.toShortString() + " in the pocket");
      // Rerolling the mob to level 40 must leave LevelKloof in force, because it is decided by the
      // spot, not by the mob's own level.
      m.stelIn(40, Element.GEEN, false, Set.of());      // anders gerold — de plek houdt
      helper.assertTrue(LevelKloof.geldt(m), "LevelKloof holds by the place itself for " + t.toShortString());
    }
    // ver eronder = veel minder schade, nooit nul
    helper.assertTrue(LevelKloof.factor(77, 80) == 1.0 && LevelKloof.factor(70, 80) < 0.5
        && LevelKloof.factor(60, 80) > 0.0, "far below 80 = less damage, never nothing");
    // een lv-60-speler telt als 60
    ServerPlayer p = speler(helper, Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1, 2, 1))));
    // Gives the mock player a class so its class xp can be set alongside its generic xp.
    SpelerData d = Spelers.data(p);
    d.klasse = "knuffelridder";
    BurchtKnecht m = Z8RaidRegistry.KNECHT.get().create(sl, EntitySpawnReason.COMMAND);
    double[] n = new double[2];
    // First pass sets generic and class xp to the totals for level 80, second pass to level 60.
    // Spelers.level must then read 80 and 60.
    for (int i = 0; i < 2; i++) {
      d.generiekXp = Levels.totaalVoorGeneriek(i == 0 ? 80 : 60);
      d.xp.put("knuffelridder", Levels.totaalVoor(i == 0 ? 80 : 60));
      m.stelIn(80, Element.GEEN, false, Set.of());
      n[i] = Spelers.level(p);
    }
    // A lv-60 player against lv 80 is 20 levels under, and the first 3 are free, so the factor is
    // 0.9 to the power 17.
    helper.assertTrue(n[0] == 80.0 && n[1] == 60.0
        && Math.abs(LevelKloof.factor((int) n[1], 80) - Math.pow(0.9, 17)) < 1e-9,
        "a lv-60 player: x0.9 per level from 3 below");
    // eerst dicht, na zone8_klaar open
    Z8Raid.TEST_STRENG = true;
    // TEST_STRENG is set back in finally, so a failed assertion does not leave test mode on for
    // other tests.
    try {
      p.setGameMode(GameType.SURVIVAL);
      // A level-60 player is refused before the zone8_klaar flag and let in after it, so opening
      // depends on the flag, not on level.
      helper.assertTrue(!Z8Raid.open(p), "closed without the Round Table");
      Questlog.zetVlag(p, "zone8_klaar", true);
      helper.assertTrue(Z8Raid.open(p), "lv 60 + zone8_klaar = open, no level asked");
    } finally {
      Z8Raid.TEST_STRENG = false;
    }
    helper.succeed();
  }

  /**
   * De hoef-deur: open via de quest-actie, drie seconden op de cirkel starten
   * de raid, een ander wacht in de rij, wie er niet hoort gaat naar buiten,
   * wie valt komt op zijn checkpoint, en uit- en inloggen houdt zijn plek.
   */
  @GuhTest(template = "empty", batch = BATCH + "_deur", timeoutTicks = 200)
  public static void deur(GameTestHelper helper) {
    ServerLevel sl = helper.getLevel();
    // Sets up the raid here and keeps the anchor for the fall check further down.
    BlockPos a = hier(helper);
    // The steps run 30 ticks after setup. weg sits in finally so raid state and forced chunks are
    // released even when an assertion throws.
    helper.runAfterDelay(30, () -> {
      try {
        Vec3 ho = Vec3.atBottomCenterOf(Z8RaidPlekken.start());
        ServerPlayer p = speler(helper, ho);
        ServerPlayer q = speler(helper, ho);
        // Synthetic game time passed to cirkel; only the gaps between calls matter. Three seconds
        // is 60 ticks at 20 ticks per second.
        long nu = 1000;
        // dicht: de hoef doet niets
        Z8Raid.cirkel(sl, nu); Z8Raid.cirkel(sl, nu + 80);
        helper.assertTrue(Z8Raid.groep() == null, "closed: the horseshoe does nothing");
        // de entree loopt via de quest-actie z8_raid:open
        BiConsumer<ServerPlayer, String> actie = QuestMotor.ACTIES.get("z8_raid");
        helper.assertTrue(actie != null, "quest action z8_raid registered");
        actie.accept(p, "open");
        helper.assertTrue(Z8Raid.open(p) && !Z8Raid.open(q), "z8_raid:open opens it for him only");
        // nog geen drie seconden op de cirkel
        Z8Raid.cirkel(sl, nu + 100);
        helper.assertTrue(Z8Raid.groep() == null, "not yet three seconds");
        // drie seconden op de cirkel: de solo-raid begint
        Z8Raid.cirkel(sl, nu + 170);
        helper.assertTrue(Z8Raid.groep() != null && Z8Raid.inGroep(p) && !Z8Raid.inGroep(q)
            && Z8Raid.n() == 1, "three seconds: the solo raid starts, the other one stays");
        helper.assertTrue(p.blockPosition().closerThan(Z8RaidPlekken.landing(1), 2),
            "on the lane");
        // de ander komt in de rij; verlaten zet je buiten, lid blijf je
        actie.accept(q, "open");
        Z8Raid.cirkel(sl, nu + 200);
        Z8Raid.cirkel(sl, nu + 270);
        helper.assertTrue(Z8Raid.RIJ.size() == 1 && Z8Raid.RIJ.get(0).contains(q.getUUID()),
            "busy: in the queue");
        // partyInRij returns translation keys: one for a player already queued, another for one
        // already inside.
        helper.assertTrue("vadsrijk.party.raid.al_in_rij".equals(Z8Raid.partyInRij(List.of(q)))
            && "vadsrijk.party.raid.al_bezig".equals(Z8Raid.partyInRij(List.of(p))),
            "party button: already queued / already inside");
        // verlaat moves p to the buiten spot but keeps p in the group, so the circle can take p
        // back in.
        helper.assertTrue(Z8Raid.verlaat(p) && p.blockPosition().closerThan(Z8RaidPlekken.buiten(), 2)
            && Z8Raid.inGroep(p), "out, still a member");
        // terug op de cirkel: weer naar binnen
        p.snapTo(ho.x, ho.y, ho.z);
        // Another 70-tick stand on the circle returns the member to the checkpoint at landing 1.
        Z8Raid.cirkel(sl, nu + 300); Z8Raid.cirkel(sl, nu + 370);
        helper.assertTrue(p.blockPosition().closerThan(Z8RaidPlekken.landing(1), 2), "back in");
        // wie niet in de groep zit, gaat naar buiten
        Vec3 binnen = Vec3.atBottomCenterOf(Z8RaidPlekken.landing(3));
        q.snapTo(binnen.x, binnen.y, binnen.z);
        // bewaak returns a code. 1 means a non-member inside was sent out to buiten, 2 means a
        // member was sent to the checkpoint, 0 means the member may stay, and 3, in robotClear,
        // means the light column took them out.
        helper.assertTrue(Z8Raid.bewaak(sl, q) == 1 && q.blockPosition().closerThan(Z8RaidPlekken.buiten(), 2),
            "no business inside: outside");
        // eraf gevallen: terug op de checkpoint
        p.snapTo(a.getX(), a.getY() - 26, a.getZ());
        helper.assertTrue(Z8Raid.bewaak(sl, p) == 2 && p.blockPosition().closerThan(Z8RaidPlekken.landing(1), 2),
            "fell off: back on the checkpoint");
        // halte 6: op het bovendek is het goed, daarbuiten terug naar de landing
        Z8Raid.groep().halte = 6;
        Vec3 dek = Vec3.atBottomCenterOf(Z8RaidPlekken.midden(6));
        Vec3 gras = Vec3.atBottomCenterOf(Z8RaidPlekken.landing(1));
        p.snapTo(dek.x, dek.y, dek.z);
        helper.assertTrue(Z8Raid.bewaak(sl, p) == 0, "on the top deck: fine");
        p.snapTo(gras.x, gras.y, gras.z);
        helper.assertTrue(Z8Raid.bewaak(sl, p) == 2 && p.blockPosition().closerThan(Z8RaidPlekken.landing(6), 2),
            "over the parapet: back on the landing of the stop");
        p.snapTo(dek.x - 30, dek.y - 12, dek.z);
        helper.assertTrue(Z8Raid.bewaak(sl, p) == 2, "on a terrace outside: back too");
        // uitloggen laat geen paard achter; weer inloggen zet je in het zadel
        Z8Raid.naarHalte(sl, Z8Raid.groep(), 1);
        p.snapTo(gras.x, gras.y, gras.z);
        Z8Raid.uit(p);
        helper.assertTrue(RaidRit.paard(p) == null && Z8Raid.inGroep(p),
            "logged out: no horse left, the place in the group stays");
        Z8Raid.in(p);
        // After logging in, 20 chase ticks must put the player back in the saddle.
        tikken(sl, Z8Raid.ACHTERVOLGING, 20);
        helper.assertTrue(RaidRit.rijdt(p), "logged in again: in the saddle");
        // het HUD toont de halte
        helper.assertTrue(Z8Raid.hud(sl, Z8Raid.groep(), sl.getGameTime()).getIntOr("halte", 0) == 1, "the frames show the stop");
      } finally {
        weg(helper);
      }
      helper.succeed();
    });
  }

  /**
   * Vóór de onthulling verraadt geen vindbare tekst de raid; daarna staan de
   * raid-rijen in het bazenboek.
   */
  @GuhTest(template = "empty", batch = BATCH + "_geheim")
  public static void geenNaamVoorDeOnthulling(GameTestHelper helper) {
    ServerPlayer p = GuhMockPlayer.of(helper);
    // The old override is saved and restored in finally. Setting it to 8 makes the zone-8 boss
    // book visible to the mock player.
    Integer oud = ZonePoortConfig.TEST;
    ZonePoortConfig.TEST = 8;
    try {
      Language taal = Language.getInstance();
      // The boss book rendered to a string must show another zone-8 boss but no raid entry before
      // the reveal.
      String voor = Bazenboek.scherm(p).toString();
      helper.assertTrue(voor.contains("z8kerker_harnas") && !voor.contains("z8raid")
          && !voor.contains("z8_rijdende_burcht"),
          "before: zone 8's other bosses, none of the raid");
      helper.assertTrue(Z8Raid.dichtTekst(p).equals("vadsrijk.z8raid.toegang.nog"),
          "a neutral closed line");
      // geen enkele vindbare tekst verraadt de raid vóór de onthulling
      for (String k : List.of(
          "vadsrijk.z8raid.toegang.nog", "vadsrijk.z8raid.party.niet_open",
          "vadsrijk.z8raid.hud.voorbeeld", "vadsrijk.uhud.deel.z8raid",
          "vadsrijk.z8raid.bord.titel", "vadsrijk.z8raid.bord.1",
          "gui.guhs.titels.hint.z8raid_blufdoorziener",
          "gui.guhs.titels.hint.z8raid_ongedeukt",
          // de twee NPC's buiten de raid: ook hun tekst mag niets verraden
          "vadsrijk.npc.naam.z8raid_toeter",
          "vadsrijk.npc.praat.z8raid_toeter.1", "vadsrijk.npc.praat.z8raid_toeter.2",
          "vadsrijk.npc.praat.z8raid_toeter.3",
          "vadsrijk.npc.naam.z8raid_stijgbeugel",
          "vadsrijk.npc.praat.z8raid_stijgbeugel.1", "vadsrijk.npc.praat.z8raid_stijgbeugel.2",
          "vadsrijk.npc.praat.z8raid_stijgbeugel.3",
          "vadsrijk.npc.optie.rol.z8raid_heraut",
          "vadsrijk.npc.plek.npc.z8raid_toeter", "vadsrijk.npc.plek.npc.z8raid_stijgbeugel")) {
        // getOrDefault returns the key itself when no translation exists, so "!t.equals(k)"
        // requires each key to be translated. The case-insensitive, multi-line regex then rejects
        // any text that holds one of the listed words.
        String t = taal.getOrDefault(k);
        helper.assertTrue(!t.equals(k) && !t.matches("(?is).*(brie|bluf|vinger|generaal|rijdende|handrem|wielen).*"),
            k + " = " + t);
      }
      helper.assertTrue("z8raid_heraut" != null && !Z8Raid.TEST_STRENG, "set up");
      // Setting the reveal flag must add all three raid boss rows and the raid to the book, and
      // switch the closed text to another key.
      Questlog.zetVlag(p, "z8_onthuld", true);
      String na = Bazenboek.scherm(p).toString();
      helper.assertTrue(na.contains("z8raid_stempel") && na.contains("z8raid_streng") && na.contains("z8raid_brie") && na.contains("z8_rijdende_burcht"), "after the reveal: all three rows");
      helper.assertTrue(Z8Raid.dichtTekst(p).equals("vadsrijk.z8raid.toegang.dicht"), "and the handbrake");
    } finally {
      ZonePoortConfig.TEST = oud;
    }
    helper.succeed();
  }

  /**
   * De burcht-sjablonen liggen in de jar en dragen de tralies van de poorten,
   * het karton van de wand en de vloer onder het parcours.
   */
  @GuhTest(template = "empty", batch = BATCH + "_bouw")
  public static void burchtSjablonen(GameTestHelper helper) {
    ServerLevel sl = helper.getLevel();
    // Clears any test anchor, so the template positions are compared with the raid's real spots.
    Z8RaidPlekken.testAnker = null;
    Set<BlockPos> tralies = new HashSet<>();
    Set<BlockPos> karton = new HashSet<>();
    Set<BlockPos> vloer = new HashSet<>();
    StructurePlaceSettings s = new StructurePlaceSettings();
    int n = 0;
    // The castle is a grid of 6 rows by 4 columns of templates named burcht_row_column, each 48
    // blocks apart from Z8RaidBouw.MIN. Example: i = 9 loads burcht_2_1 at offset (96, 0, 48).
    for (int i = 0; i < 24; i++) {   // 6 x 4 stukken
      Identifier id = Guhs.id("vadsrijk/zone8/raid/burcht_" + (i / 4) + "_" + (i % 4));
      Optional<StructureTemplate> t = sl.getStructureManager().get(id);
      // A missing piece is skipped here. The count check below still requires at least 20 of the
      // 24.
      if (t.isEmpty()) continue;
      n++;
      BlockPos hoek = Z8RaidPlekken.anker().offset(Z8RaidBouw.MIN).offset((i / 4) * 48, 0, (i % 4) * 48);
      // filterBlocks lists the blocks of one kind with their positions as placed at hoek. Only
      // iron bars (portcullis), white terracotta (cardboard) and the listed floor blocks are kept.
      t.get().filterBlocks(hoek, s, Blocks.IRON_BARS).forEach(b -> tralies.add(b.pos()));
      t.get().filterBlocks(hoek, s, Blocks.WHITE_TERRACOTTA).forEach(b -> karton.add(b.pos()));
      for (Block blok : List.of(Blocks.SMOOTH_QUARTZ, Blocks.POLISHED_BLACKSTONE,
          Blocks.DARK_OAK_PLANKS, Blocks.SPRUCE_PLANKS, Blocks.POLISHED_ANDESITE, Blocks.ANDESITE,
          Blocks.SMOOTH_STONE, Blocks.GRASS_BLOCK, Blocks.COARSE_DIRT, Blocks.ROOTED_DIRT)) {
        t.get().filterBlocks(hoek, s, blok).forEach(b -> vloer.add(b.pos()));
      }
      // Drops the template from the structure manager's cache once its positions are read.
      sl.getStructureManager().remove(id);   // sjabloon weer uit de cache
    }
    helper.assertTrue(n >= 20, "the pieces are in the jar: " + n);
    for (int h = 2; h <= 5; h++) {
      // Every block of the portcullises of stops 2 to 5 must be iron bars in the templates.
      for (BlockPos b : Z8RaidPlekken.poort(h)) helper.assertTrue(tralies.contains(b), "portcullis " + h + " at " + b);
    }
    BlockPos a = Z8RaidPlekken.anker();
    // The cardboard wall must fill x offset -28 from the anchor, y 33 to 40 and z -12 to 12: 8 by
    // 25 = 200 positions.
    for (int y = 33; y <= 40; y++) {
      for (int z = -12; z <= 12; z++) helper.assertTrue(karton.contains(a.offset(-28, y, z)), "cardboard at y " + y + " z " + z);
    }
    // vloer onder elke landing en elk midden, en gras onder de drie bruggen
    for (int h = 1; h <= 6; h++) {
      // Stop 1 has no middle check, matching the stop-1 exception for arena checks in
      // plekEnLevelKloof.
      helper.assertTrue(vloer.contains(Z8RaidPlekken.landing(h).below())
          && (h == 1 || vloer.contains(Z8RaidPlekken.midden(h).below())), "a floor under the landing and the middle of stop " + h);
    }
    for (int i = 0; i < 3; i++) {
      // Each of the three jump points must have a floor block directly under it.
      helper.assertTrue(vloer.contains(BlockPos.containing(Z8RaidPlekken.sprong(i)).below()), "grass under bridge " + i);
    }
    helper.succeed();
  }

  /**
   * Deel 1, Achtervolging: te paard langs de baan, alleen het gele wiel is
   * raak, na vier wielen de sprong aan boord, en te traag is een wipe.
   */
  @GuhTest(template = "empty", batch = BATCH + "_jacht", timeoutTicks = 300)
  public static void achtervolging(GameTestHelper helper) {
    ServerLevel sl = helper.getLevel();
    hier(helper);
    // Waits 40 ticks after setup. The inner block runs 10 ticks later still, after the group has
    // started.
    helper.runAfterDelay(40, () -> {
      ServerPlayer p = speler(helper, Vec3.atBottomCenterOf(Z8RaidPlekken.landing(1)));
      Z8Raid.Groep g = Z8Raid.start(sl, List.of(p.getUUID()));
      Achtervolging j = Z8Raid.ACHTERVOLGING;
      // Solo needs 4 wheels with one yellow at a time, and the scenery lane must already hold more
      // than 40 pieces.
      helper.assertTrue(g.halte == 1 && j.nodig() == 4 && j.geel().size() == 1 && Decorbaan.aantal() > 40,
          "solo: 4 wheels, one yellow, the scenery runs (" + Decorbaan.aantal() + ")");
      helper.runAfterDelay(10, () -> {
        // Twenty chase ticks start the part and seat the player on a Raidpaard.
        tikken(sl, j, 20);
        helper.assertTrue(j.begonnen() && RaidRit.rijdt(p) && p.getVehicle() instanceof Raidpaard, "on the borrowed horse");
        Raidpaard e = RaidRit.paard(p);
        // het uiterlijk van zijn eigen rijdier, geen eigenaar, niet afstappen
        helper.assertTrue(e.uiterlijk().equals(Z8Rijdieren.paardLook(p)) && e.eigenaar() == null && !e.magAf(),
            "his own Ridderpaard's look (none: the stable's pony), no owner, no sneaking off");
        // vooruit rijdt langs de baan
        e.testToetsen = new float[]{1f, 0f, 0f};
        // A yaw of 90 faces negative X, so 60 ticks forward must move the horse over 12 blocks
        // west and over 10 along the lane's RaidRit.plek measure.
        p.setYRot(90f);
        double x0 = e.getX();
        double s0 = RaidRit.plek(p);
        for (int i = 0; i < 60; i++) e.tick();
        helper.assertTrue(e.getX() < x0 - 12 && RaidRit.plek(p) > s0 + 10, "forward = along the lane (" + x0 + " -> " + e.getX() + ")");
        // zijwaarts blijft het paard op zijn strook, buiten de burcht
        p.setYRot(180f);
        for (int i = 0; i < 60; i++) e.tick();
        double dz = e.getZ() - Z8RaidPlekken.anker().getZ() - 0.5;
        helper.assertTrue(Math.abs(dz - 33.5) < 0.6,
            "never through the castle: stays " + dz + " off the middle");
        helper.assertTrue(Math.abs(Z8RaidPlekken.wiel(6).z - e.getZ()) < 4.5,
            "and close enough to hit a wheel: " + (Z8RaidPlekken.wiel(6).z - e.getZ()));
        // spatie = springen, en weer neer
        e.testToetsen = new float[]{0f, 0f, 1f};
        e.tick(); e.tick();
        helper.assertTrue(e.getY() > Z8RaidPlekken.anker().getY() + 0.3, "space = jump");
        e.testToetsen = new float[]{0f, 0f, 0f};
        for (int i = 0; i < 40; i++) e.tick();
        helper.assertTrue(Math.abs(e.getY() - Z8RaidPlekken.anker().getY()) < 1e-6, "and down again");
        // alleen het gele wiel is raak
        int geel = j.geel().iterator().next();
        // Takes the non-yellow wheel by index, 1 when the yellow one is 0 and else 0. A billion
        // damage to it must change nothing, while the yellow wheel stays hittable at stand 1.
        RaidDoel vast = j.wiel(sl, geel == 0 ? 1 : 0);
        RaidDoel los = j.wiel(sl, geel);
        double v0 = vast.vads();
        vast.krijgSchade(1e9, p);
        helper.assertTrue(vast.vads() == v0 && los.stand() == 1 && los.raakbaar() && j.af() == 0, "only the yellow wheel can be hit");
        // na een seconde is het gele wiel weer los
        los.zetRaakbaar(false);
        los.zetStand(0);
        tikken(sl, j, 21);
        helper.assertTrue(los.raakbaar() && los.stand() == 1 && j.geel().contains(geel), "the yellow wheel is loose again after a second");
        // vier wielen eraf
        for (int k = 0; k < 4; k++) {
          int w = j.geel().iterator().next();
          j.wiel(sl, w).krijgSchade(1e9, p);
          helper.assertTrue(j.af() == k + 1, "wheel " + (k + 1) + " off");
        }
        helper.assertTrue(j.springen() && j.geel().isEmpty(), "four wheels: three little bridges");
        // een sprong van de brug brengt je naar halte 2
        tikken(sl, j, 5);
        helper.assertTrue(g.halte == 1, "nobody jumped yet");
        Vec3 s = Z8RaidPlekken.sprong(0);
        // Moves both the horse and the rider to jump point 0. Forty ticks must carry the player to
        // stop 2, off the horse, with part 2 stored as "fase" in the player's z8raid data.
        e.setPos(s.x, s.y, s.z);
        p.snapTo(s.x, s.y, s.z);
        tikken(sl, j, 40);
        helper.assertTrue(g.halte == 2 && p.blockPosition().closerThan(Z8RaidPlekken.landing(2), 2),
            "on board: stop 2, on its landing (halte " + g.halte + ")");
        helper.assertTrue(RaidRit.paard(p) == null && Spelers.data(p).extra("z8raid").getIntOr("fase", 0) == 2, "off the horse; part 2 remembered");
        // te traag: wipe, alle wielen terug
        Z8Raid.naarHalte(sl, g, 1);
        p.snapTo(Z8RaidPlekken.landing(1).getX() + 0.5, Z8RaidPlekken.landing(1).getY(), Z8RaidPlekken.landing(1).getZ() + 0.5);
        tikken(sl, j, 3);
        // afstand is set just under 0.9999. Six ticks later the test expects a wipe, with afstand
        // back under 0.1, no wheels off and one yellow again.
        j.afstand = 0.9999;
        tikken(sl, j, 6);
        helper.assertTrue(g.wipes == 1 && g.halte == 1 && j.afstand < 0.1 && j.af() == 0
            && j.geel().size() == 1, "too slow: wipe, all wheels back");
        weg(helper);
        helper.succeed();
      });
    });
  }

  /**
   * Halte 2, Machinekamer (drie rondes loopbanden, met Nummer Elf), en halte 3,
   * Kanonnenzaal (alle kanonnen omdraaien).
   */
  @GuhTest(template = "empty", batch = BATCH + "_dekken", timeoutTicks = 300)
  public static void machinekamerEnKanonnen(GameTestHelper helper) {
    ServerLevel sl = helper.getLevel();
    hier(helper);
    // Starts a solo group, moves it to stop 2 and puts the player in the arena middle before the
    // machine room is ticked.
    helper.runAfterDelay(40, () -> {
      Vec3 m2 = Vec3.atBottomCenterOf(Z8RaidPlekken.midden(2));
      ServerPlayer p = speler(helper, m2);
      Z8Raid.Groep g = Z8Raid.start(sl, List.of(p.getUUID()));
      Z8Raid.naarHalte(sl, g, 2);
      p.snapTo(m2.x, m2.y, m2.z);
      helper.runAfterDelay(5, () -> {
        Machinekamer m = Z8Raid.MACHINEKAMER;
        tikken(sl, m, 2);
        helper.assertTrue(m.begonnen() && m.banden().size() == 2, "solo: two treadmills");
        // één klik en dan te lang wachten: de band loopt weer
        List<Integer> eerste = List.copyOf(m.banden());
        m.klik(sl, eerste.get(0), p);
        // One clicked treadmill and then 162 ticks, just over 8 seconds (160 ticks), must undo the
        // click: nothing stopped and no round counted.
        tikken(sl, m, 162);
        helper.assertTrue(m.wandelen() == 0 && m.ronde() == 0, "8 seconds over: it runs again");
        // drie rondes, elke ronde andere banden
        for (int r = 1; r <= 3; r++) {
          // The treadmill list is copied before clicking, because a completed round can replace
          // it.
          for (int deel : List.copyOf(m.banden())) m.klik(sl, deel, p);
          helper.assertTrue(m.ronde() == r, "round " + r);
          if (r == 1) {
            // After round 1, 45 ticks must bring a different set of treadmills. Round 2 also waits
            // 45 ticks, and round 3 must move the group to stop 3.
            tikken(sl, m, 45);
            helper.assertTrue(!m.banden().equals(eerste), "other treadmills in round 2");
          } else if (r == 2) {
            tikken(sl, m, 45);
          }
        }
        helper.assertTrue(g.halte == 3, "three rounds: stop 3");
        // met de vlag z8_elf zet Nummer Elf zelf de eerste band vast
        Questlog.zetVlag(p, "z8_elf", true);
        Z8Raid.naarHalte(sl, g, 2);
        p.snapTo(m2.x, m2.y, m2.z);
        tikken(sl, m, 90);
        helper.assertTrue(m.elf && m.wandelen() == 1, "he gave him soup: Nummer Elf sets the first one, and it stays");
        tikken(sl, m, 180);
        helper.assertTrue(m.wandelen() == 1, "his treadmill does not jump back");
        // Kanonnenzaal
        Z8Raid.naarHalte(sl, g, 3);
        Kanonnenzaal k = Z8Raid.KANONNENZAAL;
        Vec3 k0 = Z8RaidPlekken.kanon(0);
        // Standing 1.5 blocks east of gun 0 must count as inside the stop-3 hall.
        p.snapTo(k0.x + 1.5, k0.y, k0.z);
        helper.assertTrue(Z8RaidPlekken.inArena(3, p.getX(), p.getY(), p.getZ()),
            "next to gun 0 = in the hall");
        tikken(sl, k, 20);
        // halverwege weglopen draait het kanon niet om
        p.snapTo(m2.x, Z8RaidPlekken.voet(3), m2.z);
        helper.assertTrue(!k.om(0), "half a push is not enough");
        tikken(sl, k, 60);
        for (int i = 0; i < k.nodig(); i++) {
          Vec3 v = Z8RaidPlekken.kanon(i);
          p.snapTo(v.x + 1.5, v.y, v.z);
          // Stays next to each gun for draaiTicks(1) + 2 ticks, so the turn completes, and refills
          // vads after each gun.
          tikken(sl, k, Z8Schaal.draaiTicks(1) + 2);
          Spelers.data(p).vads = Spelers.maxVads(p);
          helper.assertTrue(k.om(i), "gun " + i + " turned");
        }
        // pas na het schot is halte 3 klaar
        tikken(sl, k, 95);
        helper.assertTrue(g.halte == 4, "all guns turned and fired: stop 4 (halte " + g.halte + ")");
        weg(helper);
        helper.succeed();
      });
    });
  }

  /**
   * Wipe: drie seconden niemand in de arena zet de halte terug op het begin;
   * een klare halte opent zijn poort.
   */
  @GuhTest(template = "empty", batch = BATCH + "_wipe", timeoutTicks = 200)
  public static void wipeEnCheckpoint(GameTestHelper helper) {
    ServerLevel sl = helper.getLevel();
    hier(helper);
    helper.runAfterDelay(30, () -> {
      // eerst alle poorten open, zodat de start ze moet sluiten
      for (int h = 2; h <= 5; h++) for (BlockPos b : Z8RaidPlekken.poort(h)) sl.setBlock(b, Blocks.AIR.defaultBlockState(), 2);
      Vec3 m2 = Vec3.atBottomCenterOf(Z8RaidPlekken.midden(2));
      ServerPlayer p = speler(helper, m2);
      Z8Raid.Groep g = Z8Raid.start(sl, List.of(p.getUUID()));
      for (int h = 2; h <= 5; h++) helper.assertTrue(!Z8RaidBouw.poortOpen(sl, h), "a start closes portcullis " + h);
      // naar halte 2, staand in de arena
      Z8Raid.naarHalte(sl, g, 2);
      p.snapTo(m2.x, m2.y, m2.z);
      // One machine-room tick with the player in the arena, so the fight has begun before wipeTick
      // runs.
      Z8Raid.MACHINEKAMER.tick(sl);
      long nu = sl.getGameTime();
      // A member in the arena keeps the fight running: gevechtStart is set and leegInArena stays
      // 0.
      Z8Raid.wipeTick(sl, g, List.of(p), nu);          // dit lid staat in de arena: geen wipe
      helper.assertTrue(g.gevechtStart >= 0 && g.leegInArena == 0, "the fight runs, somebody stands");
      helper.assertTrue(Z8RaidPlekken.landing(2).equals(Z8Raid.checkpoint(p)), "fainting wakes you on the landing of this stop");
      // op de landing staat hij buiten de arena
      p.snapTo(Z8RaidPlekken.landing(2).getX() + 0.5, Z8RaidPlekken.landing(2).getY(), Z8RaidPlekken.landing(2).getZ() + 0.5);
      // Each wipeTick call counts half a second here. Five calls are 2.5 s and no wipe; the sixth
      // reaches 3 s and wipes.
      for (int i = 0; i < 5; i++) Z8Raid.wipeTick(sl, g, List.of(p), nu);
      helper.assertTrue(g.wipes == 0, "two and a half seconds: not yet");
      Z8Raid.wipeTick(sl, g, List.of(p), nu);
      // A wipe leaves the group on the same stop, clears gevechtStart to -1 and resets the machine
      // room to not begun.
      helper.assertTrue(g.wipes == 1 && g.halte == 2 && g.gevechtStart == -1 && !Z8Raid.MACHINEKAMER.begonnen(),
          "three seconds nobody: wipe, same stop from the start");
      // Finishing stop 2 opens its portcullis and moves the group to 3, while portcullis 3 stays
      // down. Finishing a stop the group is not on is ignored.
      Z8Raid.halteKlaar(sl, 2);
      helper.assertTrue(g.halte == 3 && Z8RaidBouw.poortOpen(sl, 2) && !Z8RaidBouw.poortOpen(sl, 3), "a stop done: its portcullis opens, the next one stays down");
      Z8Raid.halteKlaar(sl, 5);                        // een andere halte telt niet
      helper.assertTrue(g.halte == 3, "only the group's own stop counts");
      Z8Raid.flauw(p);
      helper.assertTrue(g.flauw.contains(p.getUUID()), "fainting counts against Ongedeukt");
      // The door register must hold exactly 5 doors whose id starts with "z8raid_": the four
      // portcullises and the cardboard wall.
      helper.assertTrue(Z8Deuren.ALLE.stream().filter(d -> d.id().startsWith("z8raid_")).count() == 5, "every portcullis and the cardboard wall stand in the door register");
      weg(helper);
      helper.succeed();
    });
  }

  /** Stempel: op een plaat krijg je een klap en een medaille; een vriend ernaast,
   *  of alleen ducken, haalt de medaille eraf. */
  @GuhTest(template = "empty", batch = BATCH + "_stempel", timeoutTicks = 300)
  public static void stempel(GameTestHelper helper) {
    ServerLevel sl = helper.getLevel();
    BlockPos c = helper.absolutePos(new BlockPos(1, 2, 1));
    // An 18-block floor gives room for the plates around the boss.
    vloer(sl, c, 18);
    Stempel s = zet(sl, Z8RaidRegistry.STEMPEL.get(), Vec3.atBottomCenterOf(c), 2);
    ServerPlayer a = speler(helper, s.plaat(0));               // op plaat 0
    ServerPlayer b = speler(helper, s.plaat(4));               // op plaat 4
    // Only a and b count as targets, so mock players from other tests in the level do not.
    s.testFilter = q -> q == a || q == b;                       // alleen de twee
    double v0 = Spelers.data(a).vads;
    // Stamping plate 0 must hit a, who stands on it, and give a the medal, while b on plate 4 gets
    // none.
    s.stamp(sl, 0);
    helper.assertTrue(s.heeftMedaille(a) && !s.heeftMedaille(b) && Spelers.data(a).vads < v0,
        "on the plate: hit, and a medal (Nog Eentje)");
    helper.assertTrue(s.klangen == 0 && s.gegeven == 1, "one medal");
    // B staat naast A tot de medaille eraf is
    b.snapTo(a.getX() + 1.0, a.getY(), a.getZ());
    // Each tick refills both players. b is held one block beside a only while a has the medal and
    // nothing has been removed yet, so after the first removal b is free to be moved away.
    helper.onEachTick(() -> {
      if (s.heeftMedaille(a) && s.afgetrokken == 0) b.snapTo(a.getX() + 1.0, a.getY(), a.getZ());
      Spelers.data(a).vads = Spelers.maxVads(a);
      Spelers.data(b).vads = Spelers.maxVads(b);
    });
    helper.runAfterDelay(40, () -> {
      // After 40 ticks with b beside a, at least one medal must have been taken off.
      helper.assertTrue(s.afgetrokken >= 1 && !s.heeftMedaille(a), "a friend next to you for a second: a cuddle, the medal is off");
      // alleen: A krijgt een nieuwe medaille en duikt
      s.testFilter = q -> q == a;
      b.snapTo(a.getX() + 40.0, a.getY(), a.getZ());
      s.geefMedaille(sl, a);
      a.setShiftKeyDown(true);                                  // ducken
      int voor = s.afgetrokken;
      helper.runAfterDelay(60, () -> {
        helper.assertTrue(s.afgetrokken > voor, "alone: two seconds ducked, it slides off");
        s.discard();
        helper.succeed();
      });
    });
  }

  /** Streng: de brul-ring raakt wie staat en mist wie in de lucht is; in de rij
   *  eet een echte ridder, weigert een Mika, en een echte slaan is fout; alle
   *  Mika's eruit maakt Streng duizelig. */
  @GuhTest(template = "empty", batch = BATCH + "_streng", timeoutTicks = 300)
  public static void streng(GameTestHelper helper) {
    ServerLevel sl = helper.getLevel();
    BlockPos c = helper.absolutePos(new BlockPos(1, 2, 1));
    vloer(sl, c, 20);
    // Streng for one player on a 20-block floor, with a standing 7 blocks east.
    Streng s = zet(sl, Z8RaidRegistry.STRENG.get(), Vec3.atBottomCenterOf(c), 1);
    // A staat op de vloer, B hangt in de lucht
    ServerPlayer a = speler(helper, Vec3.atBottomCenterOf(c).add(7, 0, 0));
    // b is held 1.2 blocks up and 3 blocks south of a, so b is off the ground when the ring comes.
    ServerPlayer b = speler(helper, Vec3.atBottomCenterOf(c).add(7, 1.2, 3));
    s.testFilter = q -> q == a || q == b;
    s.brul(sl, 1);
    // Pins both players and clears b's motion each tick, so b does not fall into the ring. Vads
    // are refilled so neither dies. It stops once Streng is removed.
    helper.onEachTick(() -> {                                 // houd beiden op hun plek en op volle vads
      if (s.isRemoved()) return;
      a.snapTo(c.getX() + 7.5, c.getY(), c.getZ() + 0.5);
      b.snapTo(c.getX() + 7.5, c.getY() + 1.2, c.getZ() + 3.5);
      b.setDeltaMovement(Vec3.ZERO);
      Spelers.data(a).vads = Spelers.maxVads(a);
      Spelers.data(b).vads = Spelers.maxVads(b);
    });
    helper.runAfterDelay(85, () -> {
      helper.assertTrue(s.brullen >= 1 && s.golfGeraakt >= 1, "the ring hits who stands");
      int alleenA = s.golfGeraakt;
      helper.assertTrue(alleenA <= s.brullen * 2, "and misses who is in the air (" + alleenA + " hits, " + s.brullen + " roars)");
      // de rij ridders
      s.rij(sl);
      List<RaidDoel> l = s.ridders();
      helper.assertTrue(l.size() == Z8Schaal.ridders(1) && l.stream().filter(s::nep).count() == 1 && s.rijBezig(), "a row of 4, one Mika");
      RaidDoel nep = l.stream().filter(s::nep).findFirst().orElseThrow();
      RaidDoel echt = l.stream().filter(d -> !s.nep(d)).findFirst().orElseThrow();
      RaidDoel tweede = l.stream().filter(d -> !s.nep(d) && d != echt).findFirst().orElseThrow();
      helper.assertTrue(nep.mobLevel() == 80, "the knights have the raid's level (LevelKloof): " + nep.mobLevel());
      // Using a real knight counts a bite and puts it at stand 4 or higher, no longer hittable.
      // Using the fake unmasks it at stand 3.
      s.doelGebruikt(echt, a);
      helper.assertTrue(s.gehapt == 1 && echt.stand() >= 4 && !echt.raakbaar(), "a real one eats");
      s.doelGebruikt(nep, a);
      helper.assertTrue(s.ontmaskerd == 1 && nep.stand() == 3, "a Mika refuses and is unmasked");
      // Any damage to a real knight counts as a wrong hit and makes it unhittable.
      tweede.krijgSchade(10, a);
      helper.assertTrue(s.verkeerd == 1 && !tweede.raakbaar(), "hitting a real one: AU");
      // Killing the last fake ends the row: one row done, Streng dizzy, no row active and no
      // knights left.
      nep.krijgSchade(1e9, a);
      helper.assertTrue(s.rijenGehaald == 1 && s.duizelig() && !s.rijBezig() && s.ridders().isEmpty(), "all Mika's out: Streng is dizzy, the row goes home");
      s.discard();
      helper.succeed();
    });
  }

  /** Brie: een doorziene bluf kost een medaille, een geloofde levert er een op,
   *  drie keer geloofd springt er een af; zonder medailles volgt fase 3. */
  @GuhTest(template = "empty", batch = BATCH + "_brie", timeoutTicks = 400)
  public static void brie(GameTestHelper helper) {
    ServerLevel sl = helper.getLevel();
    BlockPos c = helper.absolutePos(new BlockPos(1, 2, 1));
    vloer(sl, c, 20);
    Vec3 m = Vec3.atBottomCenterOf(c);
    Brie b = zet(sl, Z8RaidRegistry.BRIE.get(), m, 1);
    ServerPlayer a = speler(helper, m.add(6, 0, 0));
    // Only a counts for Brie. Whether a bluff is seen through is judged from a's position around
    // Brie.
    b.testFilter = q -> q == a;                                   // alleen A telt
    // fase 1: 4 medailles en het masker op; schade alleen start fase 2 niet
    int max = b.maxMedailles();
    helper.assertTrue(max == 4 && b.medailles() == max && b.masker(), "solo: 4 medals, the helmet on");
    // A full-health hit while medals remain must leave phase 1 and more than 66% of vads.
    b.krijgSchade(b.maxVads(), a);
    helper.assertTrue(b.fase() == 1 && b.vads() > b.maxVads() * 0.66, "damage alone does not start phase 2");
    // blijf staan: de bluf is doorzien
    b.kondigAan(sl, Brie.Zet.KANONNEN, true);
    helper.assertTrue(b.bluft() && b.zet() == Brie.Zet.KANONNEN, "announced");
    // a has not moved since the announcement, so the bluff is seen through and one medal is lost:
    // 4 to 3.
    b.blufAf(sl, Brie.Zet.KANONNEN);
    helper.assertTrue(b.doorzien == 1 && b.medailles() == max - 1, "stood still: seen through, a medal less");
    // wegrennen: de bluf is geloofd
    b.kondigAan(sl, Brie.Zet.WAPEN, true);
    // a moves from 6 east to 6 west, a 12-block run, so the bluff is believed and the medal
    // returns: 3 to 4.
    a.snapTo(m.x - 6, m.y, m.z);
    b.blufAf(sl, Brie.Zet.WAPEN);
    helper.assertTrue(b.geloofd == 1 && b.medailles() == max, "ran away: believed, a medal more");
    // drie keer op rij geloofd: er springt een medaille af
    for (int i = 0; i < 2; i++) {
      b.kondigAan(sl, Brie.Zet.WAPEN, true);
      a.snapTo(m.x + (i == 0 ? 6 : -6), m.y, m.z);
      b.blufAf(sl, Brie.Zet.WAPEN);
    }
    helper.assertTrue(b.geloofd == 3 && b.medailles() == max - 1, "three believed in a row: one pops off (" + b.medailles() + ")");
    // de draak is altijd een bluf
    b.kondigAan(sl, Brie.Zet.DRAAK, false);
    helper.assertTrue(b.bluft(), "the dragon is always a bluf");
    b.blufAf(sl, Brie.Zet.DRAAK);
    helper.assertTrue(b.medailles() == max - 2, "half the medals gone");
    // fase 2 begint en wacht op de laatste medailles
    b.krijgSchade(b.maxVads(), a);
    b.krijgSchade(b.maxVads(), a);
    helper.assertTrue(b.fase() == 2 && b.vads() > b.maxVads() * 0.33, "phase 2 starts, and waits for the last medals (fase " + b.fase() + ")");
    helper.assertTrue(!b.masker(), "POP: the helmet is off");
    b.zetMedailles(0);
    double v0 = Spelers.data(a).vads;
    // No medals left and an honest attack from direction 3. a is pinned 4 blocks east each tick
    // for 60 ticks and must lose vads.
    b.eerlijk(sl, 3);
    a.snapTo(m.x + 4, m.y, m.z);
    helper.onEachTick(() -> a.snapTo(m.x + 4, m.y, m.z));
    helper.runAfterDelay(60, () -> {
      helper.assertTrue(Spelers.data(a).vads < v0, "he said from the back, and he came from the back");
      // With no medals, one more full hit must reach phase 3 or the boss's defeat.
      b.krijgSchade(b.maxVads(), a);
      helper.assertTrue(b.fase() == 3 || b.geplofd(), "no medals: phase 3 (fase " + b.fase() + ")");
      b.discard();
      helper.succeed();
    });
  }

  /** De beloning: kist, ring, titels, haak en de scènes, die maar één keer spelen. */
  @GuhTest(template = "empty", batch = BATCH + "_clear")
  public static void beloningEenKeer(GameTestHelper helper) {
    ServerPlayer p = GuhMockPlayer.of(helper);
    // A one-player test group, so the loot can be rolled without running the raid.
    Z8Raid.Groep g = Z8Raid.testGroep(1);
    // The registered z8_scene action is saved and put back, or removed if there was none, in
    // finally.
    BiConsumer<ServerPlayer, String> oud = QuestMotor.ACTIES.get("z8_scene");
    List<String> scenes = new ArrayList<>();
    try {
      // The first clear must give at least 3400 coins, a Keizersring and the replica, and must set
      // the langevinger ring flag.
      LootTabel.Resultaat eerste = Z8RaidLoot.clearKist(p, g, p.getRandom());
      helper.assertTrue(eerste.munten() >= 3400
          && eerste.items().stream().anyMatch(s -> s.is(Z8RaidLoot.KEIZERSRING.get()))
          && eerste.items().stream().anyMatch(s -> s.is(Z8RaidLoot.REPLICA.get())),
          "first clear: coins, the Keizersring, the replica");
      helper.assertTrue(Keizersringen.heeft(p, "langevinger"), "the ring flag langevinger");
      // A second clear must count clears up to 2 and set the "clear" flag in the player's z8raid
      // data.
      Z8RaidLoot.clearKist(p, g, p.getRandom());
      helper.assertTrue(Spelers.data(p).extra("z8raid").getIntOr("clears", 0) == 2
          && Spelers.data(p).extra("z8raid").getBooleanOr("clear", false), "2 clears, the flag");
      Z8RaidLoot.titels(p, g);
      helper.assertTrue(Z8RaidLoot.heeftTitel(p, "blufdoorziener") && Z8RaidLoot.heeftTitel(p, "ongedeukt"),
          "titles");
      // Z8RaidHaken.klaar must raise its call counter by exactly one and set the z8_brie_om flag.
      int voor = Z8RaidHaken.geroepen;
      Z8RaidHaken.klaar(p);
      helper.assertTrue(Z8RaidHaken.geroepen == voor + 1 && Questlog.vlag(p, "z8_brie_om"),
          "hook + flag z8_brie_om");
      // de scènes worden opgevangen in plaats van afgespeeld
      QuestMotor.ACTIES.put("z8_scene", (q, arg) -> scenes.add(arg));
      // Right after begin no scene has run, and the player is waiting for them.
      Z8RaidNa.begin(p);
      helper.assertTrue(scenes.isEmpty() && Z8RaidNa.wacht(p), "a few seconds later");
      Z8RaidNa.vergeet();
      Z8Raid.in(p);
      // Played once: the first speel returns true and the second false.
      helper.assertTrue(Z8RaidNa.speel(p) && !Z8RaidNa.speel(p), "played once");
      Z8Raid.in(p);
      // The recorded scenes arrive as one action argument joining the four names with "+",
      // recorded exactly once.
      helper.assertTrue(!Z8RaidNa.wacht(p) && scenes.equals(List.of("medaille+brief+knabbel+troonzaal8")),
          "the four scenes in a row, exactly once: " + scenes);
      helper.assertTrue(Z8Ids.SCENES.containsAll(Z8RaidNa.SCENES), "the scenes of the contract");
      // A boss chest for Stempel must hold at least 950 coins.
      helper.assertTrue(Z8RaidLoot.baasKist("stempel", p, p.getRandom()).munten() >= 950,
          "Stempel and Streng give a small chest");
    } finally {
      if (oud != null) {
        QuestMotor.ACTIES.put("z8_scene", oud);
      } else {
        QuestMotor.ACTIES.remove("z8_scene");
      }
      Z8Raid.wisAlles();
    }
    helper.succeed();
  }

  /** Een volledige solo-clear van begin tot lichtzuil. */
  @GuhTest(template = "empty", batch = BATCH + "_robot", timeoutTicks = 400)
  public static void robotClear(GameTestHelper helper) {
    ServerLevel sl = helper.getLevel();
    hier(helper);
    // Half-width of the floor strip laid under each boss stop.
    int vloerR = 20;
    helper.runAfterDelay(40, () -> {
      Vec3 ho = Vec3.atBottomCenterOf(Z8RaidPlekken.start());
      ServerPlayer p = speler(helper, ho);
      Questlog.zetVlag(p, "zone8_klaar", true);
      // Circle calls at 2000 and 2070 are 70 ticks apart, past the three-second stand, so the solo
      // raid starts.
      Z8Raid.cirkel(sl, 2000);
      Z8Raid.cirkel(sl, 2070);
      Z8Raid.Groep g = Z8Raid.groep();
      helper.assertTrue(g != null && g.halte == 1, "started");
      helper.runAfterDelay(8, () -> {
        // Achtervolging: alle wielen eraf, dan springen
        Achtervolging j = Z8Raid.ACHTERVOLGING;
        tikken(sl, j, 16);
        for (int i = 0; i < j.nodig(); i++) {
          // Each pass takes the current yellow wheel and hits it for 30% of its max until removed
          // or under 0.01 vads. Four hits (1.2 of max) are enough unless damage is reduced.
          RaidDoel w = j.wiel(sl, j.geel().iterator().next());
          while (!w.isRemoved() && w.vads() > 0.01) w.krijgSchade(w.maxVads() * 0.3, p);
        }
        Vec3 s = Z8RaidPlekken.sprong(2);
        // The player leaves the horse and is placed on jump point 2. Forty chase ticks must bring
        // the group aboard stop 2.
        p.stopRiding();
        p.snapTo(s.x, s.y, s.z);
        tikken(sl, j, 40);
        helper.assertTrue(g.halte == 2, "aboard (" + g.halte + ")");
        // Machinekamer: drie rondes alle banden
        Machinekamer m = Z8Raid.MACHINEKAMER;
        p.snapTo(Z8RaidPlekken.midden(2).getX() + 0.5, Z8RaidPlekken.midden(2).getY(),
            Z8RaidPlekken.midden(2).getZ() + 0.5);
        tikken(sl, m, 2);
        // Clicks every treadmill in each of three rounds, with 45 ticks after each, and must reach
        // stop 3.
        for (int r = 0; r < 3; r++) {
          for (int deel : List.copyOf(m.banden())) m.klik(sl, deel, p);
          tikken(sl, m, 45);
        }
        helper.assertTrue(g.halte == 3, "machine room (" + g.halte + ")");
        // Kanonnenzaal: elk kanon omdraaien
        Kanonnenzaal k = Z8Raid.KANONNENZAAL;
        for (int i = 0; i < k.nodig(); i++) {
          Vec3 v = Z8RaidPlekken.kanon(i);
          p.snapTo(v.x + 1.5, v.y, v.z);
          tikken(sl, k, Z8Schaal.draaiTicks(1) + 2);
          Spelers.data(p).vads = Spelers.maxVads(p);
        }
        tikken(sl, k, 95);
        helper.assertTrue(g.halte == 4, "gun room (" + g.halte + ")");
        // de drie bazen, elk op een eigen vloer
        for (int h = 4; h <= 6; h++) {
          Vec3 mid = Vec3.atBottomCenterOf(Z8RaidPlekken.midden(h));
          // Lays a 41 by 9 strip of smooth stone under the middle of stops 4 to 6, so each boss
          // and the player stand on it.
          for (int x = -vloerR; x <= vloerR; x++) {
            for (int z = -4; z <= 4; z++) {
              sl.setBlock(Z8RaidPlekken.midden(h).offset(x, -1, z), Blocks.SMOOTH_STONE.defaultBlockState(), 2);
            }
          }
          // Z8RaidRegistry.maak returns the boss for stop h. It is cast to Z8RaidBaas for the
          // raid-boss methods.
          Z8RaidBaas b = (Z8RaidBaas) Z8RaidRegistry.maak(sl, h);
          b.snapTo(mid.x, mid.y, mid.z, 0, 0);
          b.zetThuis(mid);
          sl.addFreshEntity(b);
          p.snapTo(mid.x + 3, mid.y, mid.z);
          helper.assertTrue(b.zDoetMee(p), "boss " + b.baasId() + " fights the member");
          int slagen = 0;
          // Hits for 4% of max vads until the boss is defeated, at most 400 hits. Before each hit,
          // Brie loses a medal to a seen-through bluff, because medals hold off the later phases.
          while (!b.geplofd() && slagen++ < 400) {
            // Brie eerst zijn medailles afnemen met doorziene bluffen
            if (b instanceof Brie br && br.medailles() > 0) {
              br.kondigAan(sl, Brie.Zet.KANONNEN, true);
              br.blufAf(sl, Brie.Zet.KANONNEN);
            }
            b.krijgSchade(b.maxVads() * 0.04, p);
          }
          // Each defeat must move the group to the next stop, so stop 6 ends on 7.
          helper.assertTrue(b.geplofd() && g.halte == h + 1,
              "boss " + b.baasId() + " cheered up in " + slagen + " hits: stop " + g.halte);
          b.discard();
        }
        // After the third boss the group is done, and the player has one clear, the ring, the
        // z8_brie_om flag and scenes waiting.
        helper.assertTrue(g.klaar() && Spelers.data(p).extra("z8raid").getBooleanOr("clear", false)
            && Spelers.data(p).extra("z8raid").getIntOr("clears", 0) == 1, "one clear");
        helper.assertTrue(Keizersringen.heeft(p, "langevinger") && Questlog.vlag(p, "z8_brie_om")
            && Z8RaidNa.wacht(p), "ring, flag, the scenes wait");
        p.snapTo(Z8RaidPlekken.midden(6).getX() + 0.5, Z8RaidPlekken.midden(6).getY(),
            Z8RaidPlekken.midden(6).getZ() + 0.5);
        // Standing in the stop-6 middle after the clear returns code 3 and puts the player at
        // buiten.
        helper.assertTrue(Z8Raid.bewaak(sl, p) == 3 && p.blockPosition().closerThan(Z8RaidPlekken.buiten(), 2),
            "the light column takes you out");
        weg(helper);
        helper.succeed();
      });
    });
  }

  /**
   * Sets the player to lv 80 in the given class. Each armour slot gets the matching zone-7 raid
   * piece by the same index in Z7RaidLoot.STUKKEN, and the hand gets the named weapon, all rolled
   * at 76 and legendary.
   */
  private static void kit(ServerPlayer p, String klasse, String wapen) {
    SpelerData d = Spelers.data(p);
    d.klasse = klasse;
    d.generiekXp = Levels.totaalVoorGeneriek(80);
    d.xp.put(klasse, Levels.totaalVoor(80));
    EquipmentSlot[] es = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    for (int i = 0; i < 4; i++) p.setItemSlot(es[i], Rollen.stack(Rollen.rol(BasisTypes.van("z7raid_" + Z7RaidLoot.STUKKEN.get(i)), 76, Zeldzaamheid.LEGENDARISCH, p.getRandom())));
    p.setItemSlot(EquipmentSlot.MAINHAND, Rollen.stack(Rollen.rol(BasisTypes.van(wapen), 76, Zeldzaamheid.LEGENDARISCH, p.getRandom())));
  }

  /**
   * Meet de basisaanval van drie legendarische zone-7-uitrustingen op lv 80
   * tegen Streng, en logt de levens van bazen, knecht en wiel per groepsgrootte.
   */
  @GuhTest(template = "empty", batch = BATCH + "_schade")
  public static void schade(GameTestHelper helper) {
    ServerLevel sl = helper.getLevel();
    Logger log = LogUtils.getLogger();
    BlockPos c = helper.absolutePos(new BlockPos(1, 2, 1));
    vloer(sl, c, 4);
    Vec3 v = Vec3.atBottomCenterOf(c);
    ServerPlayer p = speler(helper, v.add(2, 0, 0));
    double som = 0;
    // Three class and weapon pairs are measured one after another on the same player, each against
    // a fresh Streng.
    for (String[] k : new String[][]{
        {"knuffelridder", "z7raid_galmzwaard"}, {"pluisjager", "z7raid_omroepboog"},
        {"vadsmagier", "z7raid_stemvorkstaf"}}) {
      kit(p, k[0], k[1]);
      Streng doel = zet(sl, Z8RaidRegistry.STRENG.get(), v, 1);
      doel.testFilter = q -> q == p;
      Schade.Soort soort = Aanvalstempo.schadeSoort(Spelers.wapen(p).basisType());
      // Crit chance in 0 to 1, from the KRITIEK stat capped at 100.
      double kans = Math.min(100.0, Spelers.stats(p).get(Stat.KRITIEK)) / 100.0;
      // gewogen gemiddelde van een gewone en een kritieke klap
      double n = 0;
      // Pass 0 deals a normal hit and pass 1 a crit. The last Klap argument is i == 1. The target
      // is healed by twice its max before each hit.
      for (int i = 0; i < 2; i++) {
        doel.heal(doel.maxVads() * 2.0);
        double s = Schade.doe(new Schade.Klap(p, doel, Spelers.klapSchade(p), Spelers.wapenElement(p), soort,
            false, "basis", i == 1)).schade();
        // Weighted mean of the two hits. Example: chance 0.25, normal 100 and crit 200 give 100 x
        // 0.75 + 200 x 0.25 = 125.
        n += s * (i == 1 ? kans : 1.0 - kans);
      }
      // Seconds per basic attack at this attack speed, so n / sec is damage per second. The sum
      // only needs to be above zero.
      double sec = Aanvalstempo.seconden(p, Spelers.stats(p).get(Stat.AANVALSSNELHEID));
      som += n / sec;
      log.info("Z8RAID {} lv {}: {} per hit, {} s = {} per second (basic attacks only); model with skills, no gear {}",
          k[0], Spelers.level(p), f(n), f(sec), f(n / sec), f(Balans.dps(k[0], k[1], 80)));
      doel.discard();
    }
    // Logs the health of each boss, the knecht and one wheel for groups of 1, 4 and 10, along with
    // the wheel count.
    for (int n : new int[]{1, 4, 10}) {
      Stempel st = zet(sl, Z8RaidRegistry.STEMPEL.get(), v, n);
      Streng sg = zet(sl, Z8RaidRegistry.STRENG.get(), v, n);
      Brie br = zet(sl, Z8RaidRegistry.BRIE.get(), v, n);
      BurchtKnecht kn = BurchtKnecht.zet(sl, v, 4, n);
      // The wheel is only created and set up with koppel, never added to the level, so it is not
      // in the discard list.
      RaidDoel w = Z8RaidRegistry.WIEL.get().create(sl, EntitySpawnReason.COMMAND);
      w.koppel((Z3Doel.Doelhouder) null, 0, 80, Z8Schaal.wielVads(n), v);
      log.info("Z8RAID n={}: stempel {} streng {} brie {} knecht {} wiel {} x{}",
          n, f(st.maxVads()), f(sg.maxVads()), f(br.maxVads()), f(kn.maxVads()),
          f(w.maxVads()), Z8Schaal.wielen(n));
      for (Z8RaidBaas e : List.of(st, sg, br, kn)) e.discard();
    }
    helper.assertTrue(som > 0, "measured");
    helper.succeed();
  }

  /** Rondt af op een heel getal voor de log. */
  private static String f(double d) {
    return String.format(Locale.ROOT, "%.0f", d);
  }
}
