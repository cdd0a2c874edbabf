/*
 * Game tests for the zone 8 bosses and dungeon: they check registered data and translation keys,
 * then script whole fights against real boss entities. Most fight tests lay a stone floor with
 * vloer, place a mock player with speler, and spawn a boss with zet. zet limits the boss's
 * targeting to that one player through testFilter. Each fight then advances through runAfterDelay
 * steps that share the local boss and player, so each step depends on the state the earlier steps
 * left. Every test has a batch name of its own, and each timeout exceeds its last delayed step.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.bazen;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

import nl.qualero.guhs.feature.vadsrijk.bazenboek.Bazenboek;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.ZonePools;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone8.Z8Ids;
import nl.qualero.guhs.feature.vadsrijk.zone8.kerker.Z8KerkerRegistry;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * De gametests voor de bazen van zone 8 en de kerker: gegevens, de roestige reus,
 * de draak met heimwee, het logeerschaap, buit en XP, de wipe en de duur.
 */
public class Z8BazenGameTests {

  /**
   * Base batch name; every test except gegevens appends a suffix to it, so no two tests share a
   * batch.
   */
  private static final String ZONE_BATCH = "z8_bazen";

  /** Een mockspeler op de gegeven plek, met volle vads. */
  static ServerPlayer speler(GameTestHelper helper, Vec3 waar, boolean creatief) {
    ServerPlayer p = GuhMockPlayer.of(helper);
    // The caller chooses the mode; the fight tests pass true, while the loot and sheep tests use
    // survival players.
    p.setGameMode(creatief ? GameType.CREATIVE : GameType.SURVIVAL);
    p.snapTo(waar.x, waar.y, waar.z);
    // Fills the vads pool to its maximum, so every test starts the player at full strength.
    Spelers.data(p).vads = Spelers.maxVads(p);
    return p;
  }

  /** Een vlakke testvloer van stenen briks, met lucht erboven. */
  static void vloer(GameTestHelper helper, int r) {
      ServerLevel sl = helper.getLevel();
      // The floor is centred on relative (1,1,1); with radius r it covers a square 2r+1 blocks
      // wide, so r = 12 gives 25 by 25.
      BlockPos m = helper.absolutePos(new BlockPos(1, 1, 1));
      for (int x = -r; x <= r; x++)
          for (int z = -r; z <= r; z++) {
              // Flag 2 sends the change to clients without neighbour updates.
              sl.setBlock(m.offset(x, 0, z), Blocks.STONE_BRICKS.defaultBlockState(), 2);
              // Clears the five layers above each floor block, touching only blocks that are not
              // already air.
              for (int y = 1; y < 6; y++)
                  if (!sl.getBlockState(m.offset(x, y, z)).isAir())
                      sl.setBlock(m.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
          }
  }

  /** Het midden van de testvloer — net boven de stenen. */
  static Vec3 midden(GameTestHelper helper) {
    // (1,2,1) is one block above the floor centre, and atBottomCenterOf adds 0.5 to x and z, so
    // whatever is placed here stands in the middle of the centre brick.
    return Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1, 2, 1)));
  }

  /** Zet een baas op niveau lv neer, thuis op c, die in de test alleen speler p ziet. */
  public static <T extends Z8Baas> T zet(ServerLevel sl, EntityType<T> type, Vec3 c,
      int lv, ServerPlayer p) {
      // The boss is created but only enters the world at the end of this method, after it is fully
      // configured.
      T b = type.create(sl, EntitySpawnReason.COMMAND);
      b.snapTo(c.x, c.y, c.z, 0.0F, 0.0F);
      b.stelIn(lv, null, false, Set.of());
      // Records c as the boss's home position, the same point it is snapped to.
      b.zetThuis(c);
      // Compares by identity, so only this exact player object passes the filter.
      b.testFilter = q -> q == p;
      sl.addFreshEntity(b);
      return b;
  }

  // ---- Gegevens: arena's, boek, meldingen, buit en teksten --------------------

  @GuhTest(template = "empty", batch = ZONE_BATCH, timeoutTicks = 60)
  public static void gegevens(GameTestHelper helper) {
      // Each check below collects failures as text instead of asserting at once.
      Language t = Language.getInstance();
      List<String> fout = new ArrayList<>();
      // Each of the five arenas must exist and have a translated title, and the door point,
      // centred on its block in x and z, must lie outside the arena.
      for (String a : List.of("z8bazen:reus", "z8bazen:draak", "z8kerker:deurwachters",
          "z8kerker:kruimels", "z8kerker:harnas")) {
          Arena ar = Arenas.van(a);
          if (ar == null || !t.has(ar.titelKey())
                  || ar.binnen(ar.deur().getX() + 0.5, ar.deur().getY(), ar.deur().getZ() + 0.5))
              fout.add("arena " + a + " (known, named, the wake-up spot outside it)");
      }
      // Each registered arena is compared with the five zone 8 arenas, skipping self-pairs; an
      // overlap between two of the five is reported twice, once from each side.
      for (String a : Arenas.ids())
          for (String b : List.of("z8bazen:reus", "z8bazen:draak", "z8kerker:deurwachters",
                  "z8kerker:kruimels", "z8kerker:harnas"))
              if (!a.equals(b) && Arenas.van(a).overlapt(Arenas.van(b)))
                  fout.add(a + " overlaps " + b);
      // Each boss needs a row in the boss book, found by its id.
      for (String id : List.of("z8_reus", "z8_draak", "z8kerker_deurwachters",
          "z8kerker_kruimels", "z8kerker_harnas"))
          if (Bazenboek.alle().stream().noneMatch(b -> b.id.equals(id)))
              fout.add("boss book row " + id);
      // The three zone 8 message names must be registered.
      for (String m : List.of("reus", "draak", "kerker_klaar"))
          if (!Z8Ids.MELDINGEN.contains(m)) fout.add("meld " + m);
      // Each named loot entry needs a base type, a named pool, a loot name, an effect text and an
      // item name; for example, type X needs the keys vadsrijk.loot.X and vadsrijk.bazen.effect.X.
      for (Z8BazenLoot.Benoemd b : Z8BazenLoot.BENOEMD)
          if (BasisTypes.van(b.type()) == null || !ZonePools.benoemd(b.type())
                  || !t.has("vadsrijk.loot." + b.type())
                  || !t.has("vadsrijk.bazen.effect." + b.type())
                  || !t.has("item.guhs." + b.item().getId().getPath()))
              fout.add("named " + b.type());
      // Four keys per boss; for reus these include vadsrijk.z8bazen.baas.reus.onder and
      // vadsrijk.z8bazen.tip.baas_reus.titel.
      for (String b : List.of("reus", "draak"))
          for (String k : List.of("baas." + b, "baas." + b + ".onder", "tip.baas_" + b, "tip.baas_" + b + ".titel"))
              if (!t.has("vadsrijk.z8bazen." + k)) fout.add("text z8bazen." + k);
      // Seven sheep names, numbered 1 to 7, the same range the logeerschaap test expects from the
      // nightly roster.
      for (int i = 1; i <= 7; i++)
          if (!t.has("vadsrijk.z8bazen.nacht.naam." + i)) fout.add("sheep name " + i);
    // One assertion at the end, so a single run lists every missing piece.
    helper.assertTrue(fout.isEmpty(), fout.toString());
    helper.succeed();
  }

  // ---- De roestige reus -------------------------------------------------------

  @GuhTest(template = "empty", batch = ZONE_BATCH + "_reus", timeoutTicks = 500)
  public static void roestigeReus(GameTestHelper helper) {
      ServerLevel sl = helper.getLevel();
      vloer(helper, 12);
      Vec3 c = midden(helper);
      ServerPlayer p = speler(helper, c.add(0, 0, 4), true);
      // Level 78, with the player 4 blocks along z from the boss.
      RoestigeReus r = zet(sl, Z8BazenRegistry.REUS.get(), c, 78, p);

      // Nog een standbeeld: slaan doet niets, rechtsklikken zet je op zijn teen.
      helper.runAfterDelay(10, () -> {
          helper.assertTrue(!r.wakker() && r.houding() == 0 && !r.magIntro(p),
              "a statue: nobody is pulled into a fight");
          // The vads value is recorded first, so the check can compare it exactly after the
          // 5000-damage hit.
          double voor = r.vads();
          r.krijgSchade(5000.0D, p);
          helper.assertTrue(r.vads() == voor, "hitting the statue does nothing");
          // The right-click puts the player on a Z8Zit seat, not on the boss itself.
          r.mobInteract(p, InteractionHand.MAIN_HAND);
          helper.assertTrue(p.getVehicle() instanceof Z8Zit, "a right-click = sitting on his toe");
      });

      // Twee seconden op zijn teen en hij wordt wakker.
      helper.runAfterDelay(60, () -> {
          // 50 ticks after the right-click, the player must have been lifted off and the boss
          // standing (houding 1).
          helper.assertTrue(r.wakker() && r.houding() == 1 && !p.isPassenger(),
              "two seconds on the toe wake him: " + r.wakker());
          List<Z3Doel> kan = r.doelen(Z8BazenRegistry.OLIEKAN.get()),
              punt = r.doelen(Z8BazenRegistry.SMEERPUNT.get());
          helper.assertTrue(kan.size() == 4 && punt.size() == 2,
              "four oil cans, two knees: " + kan.size() + "/" + punt.size());

          // Fase 1: de knieën. Zonder smeren gaat de fase niet verder.
          r.krijgSchade(r.maxVads(), p);
          helper.assertTrue(r.fase() == 1 && r.vads() > r.maxVads() * 0.66D,
              "the phase waits for the knees");
          // Greasing without a can changes nothing; only after a can is taken (the cans drop from
          // 4 to 3) does the same knee count.
          r.doelGebruikt(punt.get(0), p);
          helper.assertTrue(r.gesmeerd == 0, "no oil, no grease");
          r.doelGebruikt(kan.get(0), p);
          helper.assertTrue(r.heeftOlie(p) && r.doelen(Z8BazenRegistry.OLIEKAN.get()).size() == 3,
              "took a can");
          r.doelGebruikt(punt.get(0), p);
          helper.assertTrue(r.gesmeerd == 1 && !r.heeftOlie(p), "one knee greased");
          // De andere knie wordt losgeslagen.
          punt.get(1).krijgSchade(1.0E9D, p);
          helper.assertTrue(r.gesmeerd == 2 && r.gesmeerdFase(), "the other one hit loose");

          // With the knees done, a further 5% of max vads is enough to move into phase 2.
          r.krijgSchade(r.maxVads() * 0.05D, p);
          helper.assertTrue(r.fase() == 2 && !r.gesmeerdFase(), "phase 2: the shoulders");

          // Staand zijn de schouders niet te bereiken.
          r.zetPunten(sl);
          helper.assertTrue(r.doelen(Z8BazenRegistry.SMEERPUNT.get()).isEmpty(),
              "the shoulders are out of reach while he stands");
          // Bowing, which the step at tick 125 checks, brings the shoulders into reach.
          r.buig(sl, p);

          // Turn, stomp and sweep each run once here; no assertion follows, so they only have to
          // run without error during the bow.
          r.beurt(sl, p);
          r.stamp(sl, true);
          r.veeg(sl, p);
      });

      // Gebogen: de schouders smeren, dan fase 3.
      helper.runAfterDelay(125, () -> {
          helper.assertTrue(r.houding() == 2
              && r.doelen(Z8BazenRegistry.SMEERPUNT.get()).size() == 2,
              "bowed: both shoulders in reach: " + r.houding());
          // Each shoulder point must be less than 3.2 blocks above the boss's feet to count as
          // clickable.
          for (Z3Doel d : r.doelen(Z8BazenRegistry.SMEERPUNT.get()))
              helper.assertTrue(d.getY() - r.getY() < 3.2D,
                  "low enough to click: " + (d.getY() - r.getY()));
          // Points 2 and 3 are greased directly, without going through cans.
          r.smeer(sl, 2);
          r.smeer(sl, 3);
          // The damage equals the current vads minus 32% of max, so for a max of 100000 and 60000
          // left it deals 28000 and leaves 32000.
          r.krijgSchade(r.vads() - r.maxVads() * 0.32D, p);
          helper.assertTrue(r.fase() == 3, "phase 3: " + r.fase());
      });

      // By tick 290 he must be standing again; val then knocks him down for the neck step at tick
      // 355.
      helper.runAfterDelay(290, () -> {
          helper.assertTrue(r.houding() == 1, "stands again: " + r.houding());
          r.val(sl, p);
      });

      helper.runAfterDelay(355, () -> {
          helper.assertTrue(r.houding() == 3
              && r.doelen(Z8BazenRegistry.SMEERPUNT.get()).size() == 2,
              "he lies: the neck in reach: " + r.houding() + " "
              + r.doelen(Z8BazenRegistry.SMEERPUNT.get()).size());
          // Pas met een gesmeerde nek is hij op te vrolijken.
          r.krijgSchade(r.maxVads(), p);
          helper.assertTrue(!r.geplofd(), "not before the neck is greased");
          // Greases every point punten() returns, which includes the neck.
          for (int i : r.punten()) r.smeer(sl, i);
          r.krijgSchade(r.maxVads(), p);
          // After the second full hit he is geplofd, sits (houding 4) and has emptied his target
          // list.
          helper.assertTrue(r.geplofd() && r.houding() == 4 && r.doelen.isEmpty(),
              "cheered up: he sits, everything tidied");
      });

      helper.runAfterDelay(440, () -> {
          // The cheered-up boss stays in the world, pickable and within 8 blocks of his home.
          helper.assertTrue(!r.isRemoved() && r.isPickable()
              && r.position().distanceTo(c) < 8.0D, "he stays sitting");
          // The player is moved 4 blocks from the boss and dismounted, so the next right-click
          // starts a fresh seat.
          p.snapTo(r.getX(), r.getY(), r.getZ() + 4.0D);
          p.stopRiding();
          r.mobInteract(p, InteractionHand.MAIN_HAND);
          helper.assertTrue(p.getVehicle() instanceof Z8Zit, "you may sit on his knee");
          p.stopRiding();
          // The boss is discarded before succeeding, so it does not remain in the level.
          r.discard();
          helper.succeed();
      });
  }

  @GuhTest(template = "empty", batch = ZONE_BATCH + "_reus_vast", timeoutTicks = 300)
  public static void reusNooitVast(GameTestHelper helper) {
      ServerLevel sl = helper.getLevel();
      vloer(helper, 12);
      Vec3 c = midden(helper);
      ServerPlayer p = speler(helper, c.add(0, 0, 5), true);
      RoestigeReus r = zet(sl, Z8BazenRegistry.REUS.get(), c, 78, p);
      // Wakes him directly instead of using the toe seat.
      r.maakWakker(p);
      // Greasing every point clears the knee phase, so the next hit can pass into phase 2.
      for (int i : r.punten()) r.smeer(sl, i);
      r.krijgSchade(r.maxVads() * 0.26D, p); // fase 2
      helper.assertTrue(r.fase() == 2, "phase 2");
      // testKansen(3) is set before the bow; the check at tick 280 relies on the last of those
      // chances passing without any greasing.
      r.testKansen(3);
      r.buig(sl, p);
      // Na de laatste gemiste kans komen de schouders vanzelf los.
      helper.runAfterDelay(280, () -> {
          // After the final missed chance, the shoulder phase must be complete without a single
          // point having been greased.
          helper.assertTrue(r.gesmeerdFase(),
              "the last missed chance: the shoulders come loose by themselves");
          r.discard();
          helper.succeed();
      });
  }

  // ---- De draak met heimwee ---------------------------------------------------

  @GuhTest(template = "empty", batch = ZONE_BATCH + "_draak", timeoutTicks = 400)
  public static void draakMetHeimwee(GameTestHelper helper) {
      ServerLevel sl = helper.getLevel();
      vloer(helper, 16);
      Vec3 c = midden(helper);
      ServerPlayer p = speler(helper, c.add(0, 0, 5), true);
      // Clears the stored cheered-up flag, so NachtSchaap.ziet starts false for this player.
      Spelers.data(p).extra("z8bazen").remove("draak_blij"); // dit is mijn eerste keer

      // Level 77, on a larger floor of radius 16.
      DraakHeimwee d = zet(sl, Z8BazenRegistry.DRAAK.get(), c, 77, p);
      helper.runAfterDelay(10, () -> {
          // A 26% hit moves the dragon into phase 2, where he counts a single sheep.
          d.krijgSchade(d.maxVads() * 0.26D, p);
          helper.assertTrue(d.fase() == 2 && d.telt()
              && d.doelen(Z8BazenRegistry.SCHAAP.get()).size() == 1, "he counts one sheep");
          // Zolang hij telt, doet schade niets.
          double voor = d.vads();
          // Damage during counting leaves vads exactly unchanged.
          d.krijgSchade(5000.0D, p);
          helper.assertTrue(d.vads() == voor, "untouchable while he counts");
          Z3Doel s = d.doelen(Z8BazenRegistry.SCHAAP.get()).get(0);
          // Using the sheep makes it follow the player, and the player is then moved to the gate
          // so the sheep walks home by itself.
          d.doelGebruikt(s, p);
          p.snapTo(d.hek(sl).x, d.hek(sl).y, d.hek(sl).z);
      });

      // 160 ticks later, the one sheep must be home and the counting over.
      helper.runAfterDelay(170, () -> {
          helper.assertTrue(d.terug == 1 && !d.telt(),
              "the sheep walked along and is home: " + d.terug + " " + d.telt());
          d.krijgSchade(d.maxVads() * 0.26D, p);
          helper.assertTrue(d.fase() == 3
              && d.doelen(Z8BazenRegistry.SCHAAP.get()).size() == 2, "then two");
          // Beide schapen meenemen en thuisbrengen.
          List<Z3Doel> l = d.doelen(Z8BazenRegistry.SCHAAP.get());
          d.doelGebruikt(l.get(0), p);
          d.doelGebruikt(l.get(1), p);
          // Both sheep are sent home directly with schaapThuis, without walking.
          for (Z3Doel s : l) d.schaapThuis(sl, s);
      });

      // Only 10 ticks after the previous step: the total is 1 plus 2 returned sheep.
      helper.runAfterDelay(180, () -> {
          helper.assertTrue(!d.telt() && d.terug == 3, "all back: " + d.terug);
          // Sigh, tail and hug run once each without any assertion, after the counting has
          // stopped.
          d.zucht(sl, p);
          d.staart(sl);
          d.knuffel(sl, p);
          // Another 26% hit opens phase 4 with two more sheep.
          d.krijgSchade(d.maxVads() * 0.26D, p);
          helper.assertTrue(d.fase() == 4
              && d.doelen(Z8BazenRegistry.SCHAAP.get()).size() == 2, "the last two");
          for (Z3Doel s : d.doelen(Z8BazenRegistry.SCHAAP.get())) d.schaapThuis(sl, s);
      });

      // Five in all: one from phase 2, two from phase 3 and two from phase 4.
      helper.runAfterDelay(190, () -> {
          helper.assertTrue(d.terug == 5, "five sheep in all");
          d.lied(sl);
          // Singing alone does not mark the player; only the full hit that finishes the dragon
          // does.
          helper.assertTrue(!NachtSchaap.ziet(p), "not yet");
          d.krijgSchade(d.maxVads(), p);
          helper.assertTrue(d.geplofd() && NachtSchaap.ziet(p),
              "cheered up: from now on a sheep sleeps over for this player");
          d.discard();
          helper.succeed();
      });
  }

  @GuhTest(template = "empty", batch = ZONE_BATCH + "_schaap", timeoutTicks = 60)
  public static void logeerschaap(GameTestHelper helper) {
      ServerLevel sl = helper.getLevel();
      Vec3 c = midden(helper);
      ServerPlayer p = speler(helper, c, false);
      ServerPlayer q = speler(helper, c, false);
      // Only q loses the flag, while p is marked through onthoud, so the two players differ only
      // in that flag.
      Spelers.data(q).extra("z8bazen").remove("draak_blij");
      NachtSchaap.onthoud(p);
      BlockPos k = BlockPos.containing(c);
      // A call with true spawns the sheep near k.
      NachtSchaap.beheer(sl, k, true);
      NachtSchaap.beheer(sl, k, true); // aantoonbaar precies één
      // Searches a box around k, inflated by 4 blocks, for sheep.
      List<NachtSchaap> l = sl.getEntitiesOfClass(NachtSchaap.class, new AABB(k).inflate(4.0));
      helper.assertTrue(l.size() == 1, "one sheep: " + l.size());
      // Visibility is per player: the sheep is broadcast to p and hidden from q.
      helper.assertTrue(l.get(0).broadcastToPlayer(p) && !l.get(0).broadcastToPlayer(q),
          "only for who cheered him up");
      // A copy of the extra tag is taken, so reading draak_blij does not touch the player's data.
      CompoundTag opgeslagen = Spelers.data(p).extra("z8bazen").copy();
      helper.assertTrue(opgeslagen.getBooleanOr("draak_blij", false)
              && !l.get(0).shouldBeSaved(),
          "kept in the player's data; the sheep itself is not saved");
      // Overdag ruimt beheer het schaap op.
      NachtSchaap.beheer(sl, k, false);
      helper.assertTrue(l.get(0).isRemoved(), "by day it is gone");
      // Het rooster voor vannacht ligt tussen 1 en 7.
      int v = NachtSchaap.vannacht(sl);
      helper.assertTrue(v >= 1 && v <= 7, "the roster: " + v);
      helper.succeed();
  }

  // ---- Buit en XP -------------------------------------------------------------

  @GuhTest(template = "empty", batch = ZONE_BATCH + "_buit", timeoutTicks = 60)
  public static void buitEnXp(GameTestHelper helper) {
      ServerLevel sl = helper.getLevel();
      Vec3 c = midden(helper);
      ServerPlayer p = speler(helper, c, false);

      for (String b : List.of("reus", "draak", "harnas")) {
          // Each of the three chests is rolled at level 78 with flag true, the case the assertion
          // message calls the first kill.
          LootTabel.Resultaat r = Z8BazenLoot.kist(b, p, 78, true, sl.getRandom());
          boolean legendarisch = false, trofee = false;
          for (ItemStack s : r.items()) {
              Uitrusting u = Rollen.van(s);
              // An item counts as the named Legendary only when its type starts with z8baas_ or
              // z8kerker_ and it is bound.
              legendarisch |= u != null && (u.type().startsWith("z8baas_")
                  || u.type().startsWith("z8kerker_")) && u.gebonden();
              trofee |= s.is(Z8BazenLoot.trofee(b).getItem());
              // Every gear piece in a chest must be bound; stacks that are not gear (u == null)
              // pass.
              helper.assertTrue(u == null || u.gebonden(), b + ": gear from a chest is bound");
          }
          helper.assertTrue(legendarisch && trofee && r.munten() > 0,
              b + ": the first kill's named Legendary + trophy + coins");
          // De reus geeft het Oliekannetje.
          helper.assertTrue(!b.equals("reus") || r.items().stream()
              .anyMatch(s -> s.is(Z8BazenRegistry.OLIEKANNETJE_ITEM.get())), "the Oliekannetje");
      }
      // The dungeon bosses are rolled at level 79 with the flag false, and must still yield at
      // least one item.
      for (String b : List.of("deurwachters", "kruimels"))
          helper.assertTrue(!Z8BazenLoot.kist(b, p, 79, false, sl.getRandom()).items().isEmpty(),
              b + ": a piece");

      // De eerste kill geeft meer XP dan latere; daarna volgt een pauze voor dezelfde baas.
      RoestigeReus r = zet(sl, Z8BazenRegistry.REUS.get(), c.add(0, 0, 3), 78, p);
      // Removing the boss's kill key from baas_xp resets the first-kill state for this player.
      Spelers.data(p).extra("baas_xp").remove(r.killSleutelVoorBuit());
      helper.assertTrue(r.xp() > 0 && r.baasXp(true) > r.baasXp(false),
          "first kill more than later ones");
      // The payout passes if it gives XP or if the player already has at least level 1.
      helper.assertTrue(r.geefBaasXp(p, true) > 0 || Spelers.level(p) >= 1, "pays");
      // A second call for the same boss straight after pays nothing.
      helper.assertTrue(r.geefBaasXp(p, false) == 0,
          "the xp pause of the same boss");
      helper.assertTrue(!r.shouldBeSaved() && r.baasZone() == 8, "never saved, zone 8");
      r.discard();
      helper.succeed();
  }

  // ---- Wipe: een lege arena ruimt de baas en alles wat hij bracht op ----------

  @GuhTest(template = "empty", batch = ZONE_BATCH + "_wipe", timeoutTicks = 760)
  public static void wipe(GameTestHelper helper) {
      ServerLevel sl = helper.getLevel();
      vloer(helper, 8);
      Vec3 c = midden(helper);
      ServerPlayer p = speler(helper, c.add(0, 0, 4), true);
      RoestigeReus r = zet(sl, Z8BazenRegistry.REUS.get(), c, 78, p);
      r.maakWakker(p);
      // A 1000-damage hit brings vads below max, which puts him in a fight.
      r.krijgSchade(1000.0D, p);
      helper.assertTrue(r.vads() < r.maxVads(), "in a fight");
      // Each player within 64 blocks, the mock player included, is moved 400 blocks along x,
      // leaving the arena empty.
      for (ServerPlayer q : sl.players())
          if (q.position().distanceTo(c) < 64.0D) q.snapTo(c.x + 400, c.y, c.z);
      // The cans are captured now, so their removal can still be checked once the boss is gone.
      List<Z3Doel> kan = r.doelen(Z8BazenRegistry.OLIEKAN.get());
      helper.assertTrue(kan.size() == 4, "cans");
      // 720 ticks is 36 seconds, more than the 30 seconds the arena must stay empty.
      helper.runAfterDelay(720, () -> {
          helper.assertTrue(r.isRemoved()
              && kan.stream().allMatch(d -> d.isRemoved()),
              "empty for 30 s: gone, with everything it brought");
          helper.succeed();
      });
  }

  // ---- Hoe lang een gevecht duurt ---------------------------------------------

  /** Logt per baas de vads en de pure slaantijd bij een typische (3600 dps) en een
   *  bescheiden (1450 dps) uitrusting. Een zwakke solospeler moet klaar zijn vóór de
   *  enrage, en een gevecht mag niet in seconden voorbij zijn. */
  @GuhTest(template = "empty", batch = ZONE_BATCH + "_duur", timeoutTicks = 60)
  public static void duur(GameTestHelper helper) {
    ServerLevel sl = helper.getLevel();
    StringBuilder s = new StringBuilder("Z8-BAZEN lengths (T = typical kit ~3600 dps at lv 78, M = modest ~1450 dps; pure hitting time):\n");
    // Walks the boss registries of both zone 8 and the dungeon.
    for (Set<Map.Entry<String, DeferredHolder<EntityType<?>, ? extends EntityType<? extends Z8Baas>>>> e : List.of(
        Z8BazenRegistry.BAZEN.entrySet(), Z8KerkerRegistry.BAZEN.entrySet())) {
        for (var x : e) {
            // These levels match the ones the other tests use: reus 78, draak 77, harnas 80, and
            // 79 for the rest.
            int lv = switch (x.getKey()) {
                case "reus" -> 78;
                case "draak" -> 77;
                case "harnas" -> 80;
                default -> 79;
            };
            // The boss is only created and set up, never added to the world, and it is discarded
            // after use.
            Z8Baas b = x.getValue().get().create(sl, EntitySpawnReason.COMMAND);
            b.stelIn(lv, null, false, Set.of());
            double v = b.maxVads();
            // enrageTijd is in ticks; dividing by 20 gives whole seconds, so 6100 ticks logs as
            // 305 s.
            s.append(String.format(Locale.ROOT, "  %s lv %d: %.0f Vads, T %.0f s, M %.0f s, enrage %d s%n",
                x.getKey(), lv, v, v / 3600.0, v / 1450.0, b.enrageTijd() / 20));
            // At the modest rate, 290000 vads takes 200 s, which must be less than the enrage time
            // in seconds.
            helper.assertTrue(v / 1450.0 < b.enrageTijd() / 20.0, x.getKey()
                + ": a weak solo player is done before the enrage (" + (v / 1450.0) + " s)");
            // At 3600 dps a fight must last over 40 s, which means max vads must exceed 144000.
            helper.assertTrue(v / 3600.0 > 40.0, x.getKey() + ": not over in seconds");
            b.discard();
        }
    }
    // The whole table is logged as one message after all bosses are checked.
    LogUtils.getLogger().info(s.toString());
    helper.succeed();
  }
}
