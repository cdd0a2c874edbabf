/*
 * GameTests that build the Grauwe Droom's cloud arena high above an empty plot, spawn the boss and
 * drive its mechanics by direct calls. They cover the cloud build and its inversion, the lullaby
 * note sequence (solved and timed out), the tendrils that soften damage, the humming meter that
 * holds the boss at 30 %, the chests and the wake-up. Boss tests go through opzet, which forces
 * chunks, builds and spawns. They then set testFilter so only the mock player takes part, and
 * start their checks after a 10-tick delay. The chest test swaps the static BaasKist.CEREMONIE for
 * a capturing stub and puts the real one back in a finally block.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.droom;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.BaasKist;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.baas.Z5BazenLoot;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * GameTests of the Grauwe Droom and its cloud arena.
 */
public class Z5DroomGameTests {

  /**
   * Base batch name; the boss tests append a suffix, so each of them runs in its own batch.
   */
  private static final String BATCH = "vadsrijk_z5droom";

  /**
   * Forces every chunk that overlaps the square of half-width r plus an 8-block margin around c;
   * e.g. c.x = 100, r = 21 gives (71 >> 4) = 4 to (129 >> 4) = 8, chunks 4..8 on x. The shift
   * floors, so negative coordinates also land in the right chunk; nothing here unforces them
   * again.
   */
  private static void forceer(ServerLevel sl, BlockPos c, int r) {
    for (int cx = (c.getX() - r - 8) >> 4; cx <= (c.getX() + r + 8) >> 4; cx++)
      for (int cz = (c.getZ() - r - 8) >> 4; cz <= (c.getZ() + r + 8) >> 4; cz++)
        sl.setChunkForced(cx, cz, true);
  }

  /** A mock player at the given spot, with full vads. */
  private static ServerPlayer speler(GameTestHelper helper, Vec3 waar, boolean creatief) {
    ServerPlayer p = GuhMockPlayer.of(helper);
    p.setGameMode(creatief ? GameType.CREATIVE : GameType.SURVIVAL);
    p.snapTo(waar.x, waar.y, waar.z);
    // Starting from full vads lets later checks measure a loss against maxVads, such as the 30 %
    // hit in slaapliedjeTeLaat.
    Spelers.data(p).vads = Spelers.maxVads(p);
    return p;
  }

  /** Bouwt de droom en haalt het wezen tevoorschijn. */
  private static GrauweDroom opzet(GameTestHelper helper, BlockPos c) {
    ServerLevel sl = helper.getLevel();
    // Chunks must be forced before bouw and spawn so the blocks and the entity land in loaded
    // chunks.
    forceer(sl, c, 21);
    Z5Droom.bouw(sl, c, true);
    GrauweDroom b = Z5Droom.spawn(sl, c);
    // spawn can return null, and the test fails here rather than with a null dereference later.
    helper.assertTrue(b != null, "the Grauwe Droom spawns");
    return b;
  }

  /** Een plek 40 blokken boven de lege plot. */
  private static BlockPos plek(GameTestHelper helper, int dx) {
    // Plot cell (4, 2, 4) lifted 40 blocks so the cloud floor is built into open air; dx shifts
    // along x and is 0 at every call here.
    return helper.absolutePos(new BlockPos(4, 2, 4)).offset(dx, 40, 0);
  }

  @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 100)
  public static void haakEnWolk(GameTestHelper helper) {
    ServerLevel sl = helper.getLevel();
    ServerPlayer p = speler(helper, Vec3.atCenterOf(helper.absolutePos(new BlockPos(1, 2, 1))), true);
    // Buiten Het Vadsrijk start de droom niet.
    Z5DroomRegistry.aanmelden();
    // aanmelden is called first so HAAK is registered with the finale; start must return false for
    // a player standing on the plot.
    helper.assertTrue(!Z5DroomRegistry.HAAK.start(p),
        "outside Het Vadsrijk the dream does not start (the story's fallback scene plays)");

    BlockPos c = plek(helper, 0);
    forceer(sl, c, 21);
    // een vreemd blok in de vloer wordt niet overschreven
    sl.setBlock(c.offset(3, -1, 0), Blocks.STONE.defaultBlockState(), 2);
    // bouw returns the number of blocks it placed; the stone set just before is the foreign block
    // it must skip.
    int n = Z5Droom.bouw(sl, c, true);
    helper.assertTrue(n > 900, "a cloud floor of ~" + n + " blocks");
    helper.assertTrue(sl.getBlockState(c.offset(3, -1, 0)).is(Blocks.STONE),
        "only into air: the stone stays");
    helper.assertTrue(sl.getBlockState(c.below()).is(Blocks.WHITE_WOOL)
        || sl.getBlockState(c.below()).is(Blocks.LIGHT_GRAY_WOOL), "cloud under the middle");

    // keerOm(…, true) recolours the cloud to grey or black wool and returns how many blocks it
    // changed.
    int om = Z5Droom.keerOm(sl, c, true);
    helper.assertTrue(om > 800 && (sl.getBlockState(c.below()).is(Blocks.GRAY_WOOL)
        || sl.getBlockState(c.below()).is(Blocks.BLACK_WOOL)), "the dream turns night-grey");
    // …en de omkeer raakt nooit een vreemd blok
    helper.assertTrue(sl.getBlockState(c.offset(3, -1, 0)).is(Blocks.STONE),
        "inverting never touches foreign blocks");
    // Turning back must change exactly as many blocks as the first inversion, so the two
    // directions are symmetric.
    int terug = Z5Droom.keerOm(sl, c, false);
    helper.assertTrue(terug == om && (sl.getBlockState(c.below()).is(Blocks.WHITE_WOOL)
        || sl.getBlockState(c.below()).is(Blocks.LIGHT_GRAY_WOOL)), "and back to white ("
        + terug + "/" + om + ")");
    helper.succeed();
  }

  @GuhTest(template = "empty", batch = BATCH + "_wiegelied", timeoutTicks = 300)
  public static void slaapliedjeTroost(GameTestHelper helper) {
    ServerLevel sl = helper.getLevel();
    BlockPos c = plek(helper, 0);
    GrauweDroom b = opzet(helper, c);
    ServerPlayer p = speler(helper, Vec3.atBottomCenterOf(c).add(0, 0, 6), true);
    // Only p passes the predicate, so the boss considers no other player in the test world.
    b.testFilter = q -> q == p;
    helper.runAfterDelay(10, () -> {
      helper.assertTrue(b.noot(0) != null && b.noot(3) != null, "four note stones");
      b.wiegelied(sl);
      int[] reeks = b.reeks();
      helper.assertTrue(reeks != null && reeks.length == 4, "a sequence of 4 notes");
      // wachten tot de reeks is voorgespeeld
      helper.runAfterDelay(reeks.length * 16 + 12, () -> {
        // The delay allows 16 ticks per note plus 12 ticks of margin; with 4 notes that is 76
        // ticks before the sequence is waiting.
        helper.assertTrue(b.wachtOpNoten(), "after the show: waiting for the players");
        // een goede noot, dan een foute: de reeks begint opnieuw, zonder straf
        int fout = reeks[1] == 0 ? 1 : 0;
        b.doelGebruikt(b.noot(reeks[0]), p);
        b.doelGebruikt(b.noot(fout), p);
        helper.assertTrue(b.wachtOpNoten() && b.wiegeliedGoed == 0,
            "a wrong note starts over, no harm");
        // Replaying the whole sequence from the start must now count as one success.
        for (int i : reeks) b.doelGebruikt(b.noot(i), p);
        helper.assertTrue(b.wiegeliedGoed == 1 && b.getroost()
            && Statussen.heeft(b, Status.VERDOOFD),
            "right order: getroost + stunned");
        // Getroost: de volgende klap telt anderhalf keer
        double v = b.vads();
        // 1000 damage should remove 1500 vads, i.e. ×1.5 while getroost; the check allows 1.0 of
        // rounding.
        b.krijgSchade(1000, p);
        helper.assertTrue(Math.abs(v - b.vads() - 1500) < 1.0,
            "+50 % damage while getroost (" + (v - b.vads()) + ")");
        b.discard();
        helper.succeed();
      });
    });
  }

  @GuhTest(template = "empty", batch = BATCH + "_nachtmerrie", timeoutTicks = 500)
  public static void slaapliedjeTeLaat(GameTestHelper helper) {
    ServerLevel sl = helper.getLevel();
    BlockPos c = plek(helper, 0);
    GrauweDroom b = opzet(helper, c);
    // Survival mode here, unlike the creative players elsewhere, so the nightmare's damage really
    // reaches the player.
    ServerPlayer p = speler(helper, Vec3.atBottomCenterOf(c).add(0, 0, 6), false);
    b.testFilter = q -> q == p;
    helper.runAfterDelay(10, () -> {
      // de droom verdoven en wat schade geven, zodat het helen te zien is
      Statussen.geef(b, Status.VERDOOFD, 600, 1, null);
      // Taking 20 % first leaves room for the boss to heal, so a rise above bv can be observed.
      b.krijgSchade(b.maxVads() * 0.2, p);
      double bv = b.vads();
      b.wiegelied(sl);
      int[] reeks = b.reeks();
      // Waits for the show (16 per note + 10) plus the answer window of 20 × (6 + 2n) ticks, plus
      // 5; for n = 4 that is 64 + 10 + 280 + 5 = 359 ticks, inside the 500-tick timeout.
      helper.runAfterDelay(reeks.length * 16 + 10 + 20 * (6 + 2 * reeks.length) + 5, () -> {
        helper.assertTrue(b.wiegeliedMis == 1 && !b.wachtOpNoten(),
            "the window closed: a nightmare");
        // A 30 % hit from full vads leaves 70 %, below the 75 % threshold.
        helper.assertTrue(Spelers.vads(p) < Spelers.maxVads(p) * 0.75,
            "30 % on the player");
        helper.assertTrue(b.vads() > bv, "the dream healed a little");
        b.discard();
        helper.succeed();
      });
    });
  }

  @GuhTest(template = "empty", batch = BATCH + "_ranken", timeoutTicks = 200)
  public static void grauweRanken(GameTestHelper helper) {
    ServerLevel sl = helper.getLevel();
    BlockPos c = plek(helper, 0);
    GrauweDroom b = opzet(helper, c);
    ServerPlayer p = speler(helper, Vec3.atBottomCenterOf(c).add(0, 0, 6), true);
    b.testFilter = q -> q == p;
    helper.runAfterDelay(10, () -> {
      // The boss is stunned first, as in the lullaby test, before three tendrils are summoned.
      Statussen.geef(b, Status.VERDOOFD, 400, 1, null);
      b.ranken(sl, 3);
      helper.assertTrue(b.rankenLevend() == 3, "three tendrils");
      double v = b.vads();
      b.krijgSchade(1000, p);
      // With three tendrils alive, 1000 damage removes only 550 vads (55 %).
      helper.assertTrue(Math.abs(v - b.vads() - 550) < 1.0,
          "three tendrils: 55 % damage (" + (v - b.vads()) + ")");
      // een rank opzoeken en doodmaken
      List<Z3Doel> l = sl.getEntitiesOfClass(Z3Doel.class, b.getBoundingBox().inflate(30),
          d -> d.getType() == Z5DroomRegistry.GRAUWE_RANK.get());
      // Z3Doel serves both note stones and tendrils, so the list is filtered on the GRAUWE_RANK
      // type.
      Z3Doel r = l.get(0);
      // One more than max vads makes sure the tendril dies in a single hit.
      r.krijgSchade(r.maxVads() + 1, p);
      // Waits 2 ticks so the boss registers the cut before the counters are checked.
      helper.runAfterDelay(2, () -> {
        helper.assertTrue(b.rankenGeknipt == 1 && b.rankenLevend() == 2, "one cut, two left");
        b.discard();
        helper.succeed();
      });
    });
  }

  @GuhTest(template = "empty", batch = BATCH + "_neurie", timeoutTicks = 700)
  public static void samenNeurienEnRoze(GameTestHelper helper) {
    BlockPos c = plek(helper, 0);
    GrauweDroom b = opzet(helper, c);
    ServerPlayer p = speler(helper, Vec3.atBottomCenterOf(c).add(0, 0, 1), true);
    b.testFilter = q -> q == p;
    helper.runAfterDelay(10, () -> {
      // fase tot 3
      b.krijgSchade(b.maxVads() * 0.7, p);
      // Losing 70 % of max vads brings the boss to phase 3.
      helper.assertTrue(b.fase() == 3, "fase 3 (" + b.fase() + ")");
      // meer dan genoeg schade: de droom blijft op 30 % staan
      b.krijgSchade(b.maxVads(), p);
      // The 0.29 bound gives a little slack below the 30 % hold.
      helper.assertTrue(!b.geplofd() && b.vads() >= b.maxVads() * 0.29,
          "held at 30 % until the humming");

      // wachten tot de neuriemeter vol is
      helper.runAfterDelay(340, () -> {
        // Puts the player back at 1 block from the centre, inside the humming circle.
        p.snapTo(Vec3.atBottomCenterOf(c).add(0, 0, 1)); // terug in de cirkel
        helper.assertTrue(b.neurieKlaar() && b.kleur() == 1,
            "the meter filled while standing in the circle ("
            + b.neurie() + ")");
        // één tik, ongeacht de HP
        b.krijgSchade(b.maxVads() * 2, p);
        // Once the meter is full, one hit cheers the boss up whatever its vads; kleur moves from 1
        // to 2 (pink).
        helper.assertTrue(b.geplofd() && b.kleur() == 2, "cheered up: pink");
        helper.assertTrue(Z5Droom.alOpgevrolijkt(p), "the helper counts (replay flag)");
        helper.succeed();
      });
    });
  }

  // ---------------------------------------------------------------- the dream's chest

  @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 100)
  public static void droomKist(GameTestHelper helper) {
    ServerPlayer p = speler(helper, Vec3.atCenterOf(helper.absolutePos(new BlockPos(1, 2, 1))), true);
    // A fixed seed makes the roll repeatable, so the first chest's contents are stable.
    LootTabel.Resultaat k = DroomLoot.kist(p, 60, RandomSource.create(5L));
    // een benoemd, gebonden Legendarisch stuk uit de droom
    boolean benoemd = k.items().stream().anyMatch(s -> {
      Uitrusting u = Rollen.van(s);
      // A named piece is recognised by its "z5droom_" type prefix, Legendary rarity and the bound
      // flag.
      return u != null && u.type().startsWith("z5droom_") && u.zeldzaamheid() == Zeldzaamheid.LEGENDARISCH
          && u.gebonden();
    });
    boolean trofee = k.items().stream().anyMatch(s -> s.is((Item) DroomLoot.TROFEE.get()));
    helper.assertTrue(benoemd && trofee, "first chest: a named Legendary + the trophy");
    helper.succeed();
  }

  /**
   * The dream's chest lands on the cloud and wakes the player once opened; the
   * player's other chests are brought after them, other players' never.
   */
  @GuhTest(template = "empty", batch = BATCH + "_kist", timeoutTicks = 200)
  public static void kistNaSpionEnDroom(GameTestHelper helper) {
    ServerLevel sl = helper.getLevel();
    // The cloud sits 30 blocks higher than in the other tests, leaving room for the arena 12
    // blocks below it.
    BlockPos c = plek(helper, 0).above(30);
    // de arena ligt 12 blokken onder de wolk
    BlockPos arena = c.offset(0, -12, 0);
    GrauweDroom b = opzet(helper, c);
    ServerPlayer p = speler(helper, Vec3.atBottomCenterOf(c).add(0, 0, 6), true);
    // The second player is left out by testFilter; they only own a chest that must stay untouched.
    ServerPlayer ander = speler(helper, Vec3.atBottomCenterOf(c).add(0, 0, 8), true);
    b.testFilter = q -> q == p;
    helper.runAfterDelay(10, () -> {
      // de ceremonie vangt de vallende kisten op; ze landen pas later
      List<Runnable> lucht = new ArrayList<>();
      // Keeps the real ceremony so the finally block can restore this static, shared field.
      BaasKist.Ceremonie echt = BaasKist.CEREMONIE;
      // The stub stores each chest's landing step instead of running it, so chests stay "in the
      // air" until the test runs them; open does nothing.
      BaasKist.CEREMONIE = new BaasKist.Ceremonie() {
        @Override public void val(ServerLevel l, ServerPlayer wie, BlockPos plek,
            List<ItemStack> buit, Runnable neerzetten) {
          lucht.add(neerzetten);
        }
        @Override public void open(ServerLevel l, ServerPlayer wie, BlockPos pos,
            List<ItemStack> buit) { }
      };
      try {
        // de kist van de spion (zilverstaart) in de arena
        List<ItemStack> spion = new ArrayList<>(
            Z5BazenLoot.kist("zilverstaart",
                p, 60, RandomSource.create(3)).items());
        // Three diamonds mark the spy chest's loot, so the test can see later whether that chest
        // reached the player.
        spion.add(new ItemStack(Items.DIAMOND, 3));
        BaasKist.plaats(sl, p, arena.offset(3, 0, 0),
            new LootTabel.Resultaat(spion, 0L));

        // naar fase 3, neuriën klaar, en opvrolijken
        b.krijgSchade(b.maxVads() * 0.7, p);
        // neurieKlaar(sl) fills the humming meter at once, replacing the 340-tick wait used in
        // samenNeurienEnRoze.
        b.neurieKlaar(sl);
        b.krijgSchade(b.maxVads() * 2, p);
      } finally {
        // Restored even when an assertion throws, so later tests never see the stub.
        BaasKist.CEREMONIE = echt;
      }
      helper.assertTrue(b.geplofd() && Z5Droom.alOpgevrolijkt(p), "the dream is cheered up");
      // beide kisten zijn nog onderweg
      helper.assertTrue(lucht.size() == 2, "two chests on their way down: the spy's and "
          + "the dream's (" + lucht.size() + ")");
      // The box reaches ±23 blocks sideways but only 4 below the cloud, so the arena 12 blocks
      // down falls outside it.
      BlockPos min = c.offset(-23, -4, -23);
      BlockPos max = c.offset(23, 10, 23);
      helper.assertTrue(BaasKist.vanSpeler(sl, p.getUUID(), min, max).isEmpty(),
          "no chest on the cloud yet");
      // zonder geopende kist wordt de speler nog niet wakker
      helper.assertTrue(!Z5Droom.kistOpen(sl, p) && !Z5Droom.kistOpen(sl, p),
          "a chest that has not landed yet is not an opened chest: no wake-up");

      // na 20 ticks de kisten laten landen
      helper.runAfterDelay(20, () -> {
        // Twenty ticks later the chests are still uncollected landing steps, so there is still no
        // wake-up.
        helper.assertTrue(!Z5Droom.kistOpen(sl, p), "still waiting for the chest");
        // Runs the captured landing steps; the spy chest and the dream chest are now placed.
        lucht.forEach(Runnable::run);
        // een kist van een ANDERE speler staat daar ook
        BaasKist.plaats(sl, ander, arena.offset(-3, 0, 0),
            new LootTabel.Resultaat(
                List.of(new ItemStack(Items.GOLD_INGOT)), 0L));
        // de droomkist staat nu op de wolk
        List<BlockPos> opWolk = BaasKist.vanSpeler(sl, p.getUUID(), min, max);
        // Only the dream chest is inside the cloud box; the spy chest lies in the arena below it.
        helper.assertTrue(opWolk.size() == 1, "the dream chest stands on the cloud ("
            + opWolk.size() + ")");
        BlockPos k = opWolk.get(0);
        helper.assertTrue(!Z5Droom.kistOpen(sl, p), "it stands: not opened yet");
        // lever refuses to hand p's chest to another player.
        helper.assertTrue(!BaasKist.lever(sl, k, ander),
            "somebody else's chest is never handed over");

        // de eigen kist openen
        sl.getBlockState(k).useWithoutItem(sl, p, new BlockHitResult(
            Vec3.atCenterOf(k), Direction.UP, k, false));
        // Using the chest with no item opens it for its owner; the block becomes air and the loot
        // moves into the inventory.
        helper.assertTrue(sl.getBlockState(k).isAir() && !p.getInventory().isEmpty(),
            "the owner opens it: the loot is theirs");
        // geopend: nu wordt de speler wakker
        helper.assertTrue(Z5Droom.kistOpen(sl, p), "landed and opened: now the player wakes up");
        // Zero diamonds together with the chest block still at arena +3 show that the spy chest
        // was not opened along with the dream chest.
        helper.assertTrue(p.getInventory().countItem(Items.DIAMOND) == 0
            && sl.getBlockState(arena.offset(3, 0, 0)).is((Block) KernRegistry.BAASKIST.get()),
            "the spy's chest still stands in the Wolkwaldroom");

        // nog een eigen kist op de wolk; nabrengen haalt beide eigen kisten op
        BaasKist.plaats(sl, p, c.offset(2, 0, 0),
            new LootTabel.Resultaat(
                List.of(new ItemStack(Items.EMERALD, 2)), 0L));
        // nabrengen collects p's unopened chests from the cloud and the arena: the spy chest and
        // the emerald chest make 2.
        int n = Z5Droom.nabrengen(sl, p, c, arena);
        helper.assertTrue(n == 2, "two chests brought after the player (" + n + ")");
        helper.assertTrue(p.getInventory().countItem(Items.DIAMOND) == 3
            && p.getInventory().countItem(Items.EMERALD) == 2, "their loot is in the bags");
        helper.assertTrue(sl.getBlockState(arena.offset(3, 0, 0)).isAir()
            && sl.getBlockState(c.offset(2, 0, 0)).isAir(), "and the chests are gone");
        // de kist van de ANDERE speler blijft staan
        helper.assertTrue(sl.getBlockState(arena.offset(-3, 0, 0)).is((Block) KernRegistry.BAASKIST.get())
            && ander.getInventory().countItem(Items.GOLD_INGOT) == 0
            && p.getInventory().countItem(Items.GOLD_INGOT) == 0,
            "the other player's chest stays where it is");
        // een tweede keer brengt niets
        helper.assertTrue(Z5Droom.nabrengen(sl, p, c, arena) == 0, "nothing twice");

        // Clears the other player's chest, which nabrengen rightly left standing.
        sl.setBlock(arena.offset(-3, 0, 0), Blocks.AIR.defaultBlockState(), 3);
        b.discard();
        helper.succeed();
      });
    });
  }
}
