/*
 * GameTests for the 18-hole golf round, in one batch. The tests on the empty template call the
 * scoring, reward, rotation, floor and obstacle logic directly. The tests on golf_testbaan place
 * one course block, shoot a real ball and sample its position on later ticks through
 * runAfterDelay. The tests on guh_golfbaan18 find the Golfguh, start a round for a mock player
 * with GolfGame.action and a button index, skip the countdown, hole out with the test hooks, and
 * then check unlocks, rewards, records and the trophy. Those round tests finish with leave.
 */
package nl.qualero.guhs.feature.golf;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.MudBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredItem;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.kaasmoeras.KaasmoerasFeature;
import nl.qualero.guhs.feature.spelen.Niveau;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.quest.Scorebord;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModItems;

/**
 * The 18-hole round and the things it was built from: pars and rewards, the
 * course blocks, the shop, and full rounds with a mock player on {@code
 * guh_golfbaan18}. Balls are shot for real over {@code golf_testbaan}.
 */
public class Golf18GameTests {

  /**
   * Template with open lanes, used by the tests that shoot real balls across it.
   */
  private static final String LANES = "golf_testbaan";
  /**
   * Template of the full course, which holds the Golfguh and every tee, cup and obstacle that the
   * round tests use.
   */
  private static final String COURSE18 = "guh_golfbaan18";
  /**
   * Every test here shares this batch name, so all of them run in the same batch.
   */
  private static final String BATCH = "guhs_golf18";

  // ---------- helpers ----------

  private static GolfBallEntity ball(GameTestHelper helper, double x, double z) {
    // Spawns a ball three blocks up at the given test-local x and z, converted to world
    // coordinates; both trailing arguments are passed as null.
    return GolfBallEntity.create(
        helper.getLevel(), helper.absoluteVec(new Vec3(x, 3, z)), null, null);
  }

  /**
   * Returns the ball's x relative to the structure origin, so the assertions can compare it with
   * the local block positions they placed.
   */
  private static double rx(GameTestHelper helper, GolfBallEntity b) {
    return b.getX() - helper.absolutePos(BlockPos.ZERO).getX();
  }

  /**
   * Looks for a Golfguh-kind NPC inside the test bounds and fails unless there is exactly one, so
   * that rounds always start at a single clubhouse.
   */
  private static GuhNpcEntity golfguh(GameTestHelper helper) {
    List<GuhNpcEntity> npcs =
        helper
            .getLevel()
            .getEntitiesOfClass(
                GuhNpcEntity.class,
                helper.getBounds(),
                n -> n.getKind() == GuhNpcEntity.Kind.GOLFGUH);
    // With zero matches the assertion fails here, before get(0) can throw.
    helper.assertTrue(npcs.size() == 1, "the Golfguh is in her clubhouse: " + npcs.size());
    return npcs.get(0);
  }

  private static int count(ServerPlayer player, Item item) {
    return player.getInventory().countItem(item);
  }

  /**
   * Ends the player's game first and then removes the mock player, so the player's round is closed
   * before the entity leaves the level.
   */
  private static void leave(GameTestHelper helper, ServerPlayer player) {
    GolfGame.leave(player);
    helper.getLevel().removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
  }

  // ---------- batch guhs_golf18 (empty: pure logic) ----------

  @GuhTest(template = "empty", batch = BATCH)
  public static void golf18ParsAndRewards(GameTestHelper helper) {
    // One sum per level, indexed by ordinal, built from the par of holes 10 to 18 (indexes 9 to
    // 17).
    int[] achter = new int[3];
    for (Niveau n : Niveau.values()) {
      for (int h = 9; h < 18; h++) achter[n.ordinal()] += GolfBanen.par(n, h);
    }
    // The expected sums are listed in Niveau ordinal order.
    helper.assertTrue(
        achter[0] == 25 && achter[1] == 38 && achter[2] == 47,
        "back 9 par " + Arrays.toString(achter));
    helper.assertTrue(
        GolfGame.totalPar18(Niveau.MAKKELIJK) == 43
            && GolfGame.totalPar18(Niveau.MEDIUM) == 65
            && GolfGame.totalPar18(Niveau.LASTIG) == 83,
        "18 holes par 43 / 65 / 83");
    // The first argument goes from 1 to 8 against a fixed 4, and the reward should shrink step by
    // step to 0, per the message.
    helper.assertTrue(
        GolfBanen.balletjesAchter(1, 4, true) == 8
            && GolfBanen.balletjesAchter(2, 4, true) == 6
            && GolfBanen.balletjesAchter(3, 4, true) == 5
            && GolfBanen.balletjesAchter(4, 4, true) == 4
            && GolfBanen.balletjesAchter(5, 4, true) == 2
            && GolfBanen.balletjesAchter(7, 4, true) == 1
            && GolfBanen.balletjesAchter(8, 4, false) == 0,
        "back 9: 8 / 6 / 5 / 4 / 2 / 1");
    // Traced through the message: at 0 the result is the base 5 plus 8 for par, which gives 13; a
    // record adds 4 and gives 17; at 3 only the base 5 is left.
    helper.assertTrue(
        GolfBanen.bonus18(0, false) == 13
            && GolfBanen.bonus18(0, true) == 17
            && GolfBanen.bonus18(3, false) == 5,
        "18-hole bonus: 5, +8 at par, +4 for a record");
    helper.assertTrue(GolfGame.HOLE_NAMES.length == 18, "a name for every hole");
    // Button indexes map to rounds: 0 is the front nine, 3 the back nine and 4 all eighteen; the
    // round tests below pass these same numbers to GolfGame.action.
    helper.assertTrue(
        GolfGame.Ronde.of(0) == GolfGame.Ronde.VOOR
            && GolfGame.Ronde.of(3) == GolfGame.Ronde.ACHTER
            && GolfGame.Ronde.of(4) == GolfGame.Ronde.ALLE,
        "the screen's buttons");
    // An arbitrary cup position used to check how the tee of hole 10 is placed relative to the cup
    // of hole 1.
    BlockPos cup = new BlockPos(100, 64, 100);
    BlockPos west = GolfBanen.inWereld18(GolfBanen.TEE10_18, cup, Direction.WEST);
    BlockPos north = GolfBanen.inWereld18(GolfBanen.TEE10_18, cup, Direction.NORTH);
    // dx and dz are the tee's offset from the first cup in the stored layout.
    int dx = GolfBanen.TEE10_18[0] - GolfBanen.CUP1_18[0];
    int dz = GolfBanen.TEE10_18[2] - GolfBanen.CUP1_18[2];
    // Facing west the stored offset is applied unchanged.
    helper.assertTrue(
        west.equals(cup.offset(dx, GolfBanen.TEE10_18[1] - GolfBanen.CUP1_18[1], dz)),
        "unturned: " + west);
    // Facing north the horizontal offset is turned: a stored offset of (3, dy, 1) comes out as
    // (-1, dy, 3).
    helper.assertTrue(
        north.equals(cup.offset(-dz, GolfBanen.TEE10_18[1] - GolfBanen.CUP1_18[1], dx)),
        "turned: " + north);
    helper.succeed();
  }

  @GuhTest(template = "empty", batch = BATCH)
  public static void golf18FloorsAndBankCorner(GameTestHelper helper) {
    // The felt and the mud floor are compared against the same friction threshold of 0.955, one
    // above it and one below it.
    BlockState ijs = Golf18.IJSVILT.get().defaultBlockState();
    BlockState modder = KaasmoerasFeature.KAASMODDER.get().defaultBlockState();
    helper.assertTrue(
        GolfBallEntity.friction(ijs) > 0.955
            && GolfBallEntity.friction(modder) < 0.955,
        "ice slides, mud sticks");
    // Felt, mud, sliding rail and looping all count as course, so the ball keeps rolling on them.
    for (BlockState state :
        List.of(
            ijs,
            modder,
            Golf18.SCHUIFRAIL.get().defaultBlockState(),
            Golf18.LOOPING.get().defaultBlockState())) {
      helper.assertTrue(GolfBallEntity.isCourse(state), "the ball rolls on " + state);
    }
    // The sliding guh block is an obstacle, so it must not count as course.
    helper.assertTrue(
        !GolfBallEntity.isCourse(Golf18.SCHUIFGUH.get().defaultBlockState()),
        "not on a sliding block");
    // The slant normal of a north-facing corner must point toward negative x and positive z and
    // have unit length, within 1e-6.
    Vec3 n = Golf18Blocks.Bankhoek.normal(Direction.NORTH);
    helper.assertTrue(
        n.x < 0 && n.z > 0 && Math.abs(n.length() - 1) < 1.0e-6,
        "the slant of a north bank corner: " + n);
    // With the hub at y 3, both the flag-true set (24 positions) and the flag-false set (16
    // positions) are sampled, and every position in the flag-true set must sit at y 2.
    helper.assertTrue(
        GolfGame.arms(BlockPos.ZERO.above(3), true).size() == 24
            && GolfGame.arms(BlockPos.ZERO.above(3), false).size() == 16
            && GolfGame.arms(BlockPos.ZERO.above(3), true).stream()
                .allMatch(p -> p.getY() == 2),
        "the turning arms, one block under the hub");
    helper.succeed();
  }

  // ---------- batch guhs_golf18 — golf_testbaan ----------

  @GuhTest(template = LANES, timeoutTicks = 100, batch = BATCH)
  public static void golf18BankCornerSendsTheBallOffAtAnAngle(GameTestHelper helper) {
    // An east-facing bank corner in the ball's lane at x 12, z 2; the ball starts at x 4.5 and
    // rolls toward it along +x.
    helper.setBlock(
        new BlockPos(12, 3, 2),
        Golf18.BANKHOEK
            .get()
            .defaultBlockState()
            .setValue(Golf18Blocks.Bankhoek.FACING, Direction.EAST));
    GolfBallEntity b = ball(helper, 4.5, 2.5);
    // One-element array so the tick lambdas can update it; 99 is a start value larger than any
    // local z the ball can reach.
    double[] minZ = {99};
    // Samples the local z on every tick from 3 to 59, and keeps the lowest value.
    for (int t = 3; t < 60; t++) {
      helper.runAfterDelay(
          t,
          () ->
              minZ[0] =
                  Math.min(
                      minZ[0], b.getZ() - helper.absolutePos(BlockPos.ZERO).getZ()));
    }
    // The hit comes on tick 2, before the first sample on tick 3.
    helper.runAfterDelay(2, () -> b.hit(new Vec3(0.6, 0, 0)));
    helper.runAfterDelay(
        62,
        () -> {
          // A lowest z under 1.9 means the ball left its lane at z 2.5 heading north, which is
          // negative z, after touching the slant.
          helper.assertTrue(minZ[0] < 1.9, "it went north off the slant: " + minZ[0]);
          // Staying under x 13 shows it glanced off the corner at x 12 and did not pass through
          // it.
          helper.assertTrue(
              rx(helper, b) < 13,
              "and didn't roll through the corner: " + rx(helper, b));
          b.discard();
          helper.succeed();
        });
  }

  @GuhTest(template = LANES, timeoutTicks = 160, batch = BATCH)
  public static void golf18LoopingFastRoundSlowBack(GameTestHelper helper) {
    BlockState loop =
        Golf18.LOOPING
            .get()
            .defaultBlockState()
            .setValue(Golf18Blocks.Looping.FACING, Direction.EAST);
    // The looping sits at x 8 and faces east, the direction the balls are hit in.
    helper.setBlock(new BlockPos(8, 2, 2), loop);
    GolfBallEntity fast = ball(helper, 3.5, 2.5);
    // ORed on every tick from 3 to 49, so a single tick in the loop is enough to set it.
    boolean[] looped = {false};
    for (int t = 3; t < 50; t++) {
      helper.runAfterDelay(t, () -> looped[0] |= fast.isLooping());
    }
    // A full-strength push along +x from x 3.5.
    helper.runAfterDelay(2, () -> fast.hit(new Vec3(1, 0, 0)));
    helper.runAfterDelay(
        80,
        () -> {
          helper.assertTrue(looped[0], "round the looping");
          // Past x 9 means it came out of the far side of the looping block instead of stopping in
          // it.
          helper.assertTrue(rx(helper, fast) > 9, "and on its way: " + rx(helper, fast));
          fast.discard();
          // A ball that is too slow doesn't make it round and rolls back.
          GolfBallEntity slow = ball(helper, 6.5, 2.5);
          // A push of 0.2 from x 6.5, just before the looping at x 8.
          helper.runAfterDelay(2, () -> slow.hit(new Vec3(0.2, 0, 0)));
          helper.runAfterDelay(
              70,
              () -> {
                // Under x 8.5 and not looping means it fell back without going round.
                helper.assertTrue(
                    !slow.isLooping() && rx(helper, slow) < 8.5,
                    "too slow: back it comes " + rx(helper, slow));
                slow.discard();
                helper.succeed();
              });
        });
  }

  // ---------- batch guhs_golf18 — shop and guh_golfbaan18 ----------

  @GuhTest(template = "empty", batch = BATCH)
  public static void golf18ShopSellsBlocksAndDeco(GameTestHelper helper) {
    // A plain NPC; its kind is switched to Golfguh before the offers are read, so the golf shop is
    // what gets tested.
    GuhNpcEntity npc =
        helper.spawn(ModEntities.GUH_NPC.get(), new BlockPos(2, 2, 2));
    npc.setKind(GuhNpcEntity.Kind.GOLFGUH);
    MerchantOffers offers = npc.getOffers();
    // Every trade costs golfballetjes.
    helper.assertTrue(
        offers.stream()
            .allMatch(o -> o.getCostA().is(GolfFeature.GOLFBALLETJE.get())),
        "all for golfballetjes");
    // Each block item in the list must have a trade of 4 items for 1 golfballetje.
    for (DeferredItem<BlockItem> item : Golf18.RUITJES_ITEMS) {
      helper.assertTrue(
          offers.stream()
              .anyMatch(
                  o ->
                      o.getResult().is(item.get())
                          && o.getResult().getCount() == 4
                          && o.getCostA().getCount() == 1),
          "4 " + item.getId() + " for 1");
    }
    helper.assertTrue(
        offers.stream()
            .anyMatch(
                o ->
                    o.getResult().is(GolfFeature.VILT_ITEM.get())
                        && o.getResult().getCount() == 4),
        "golf felt too");
    helper.assertTrue(
        offers.stream()
            .anyMatch(
                o ->
                    o.getResult().is(Golf18.GOLFKARRETJE_ITEM.get())
                        && o.getCostA().getCount() == 64),
        "the cart: 64");
    // These decorations and the golf shoes must each cost more than one golfballetje.
    for (Item deco :
        List.of(
            Golf18.GOLFREK_ITEM.get(),
            Golf18.GOLF_VLAGGETJE_ITEM.get(),
            Golf18.GOLFBAL_TEE_ITEM.get(),
            ModItems.clothingItem(GuhClothes.GOLFSCHOENTJES))) {
      helper.assertTrue(
          offers.stream()
              .anyMatch(o -> o.getResult().is(deco) && o.getCostA().getCount() > 1),
          "sells " + deco);
    }
    // The trophy comes out of the round, never out of the goods.
    helper.assertTrue(
        offers.stream()
            .noneMatch(o -> o.getResult().is(Golf18.GOLFTROFEE_ITEM.get())),
        "the trophy is not for sale");
    helper.succeed();
  }

  @GuhTest(template = COURSE18, timeoutTicks = 200, batch = BATCH)
  public static void golf18FrontNineAtParOpensTheBackNine(GameTestHelper helper) {
    GuhNpcEntity npc = golfguh(helper);
    ServerPlayer player = GuhMockPlayer.of(helper);
    // Places the player two blocks along +z from the Golfguh, within reach to start a round.
    player.snapTo(npc.getX(), npc.getY(), npc.getZ() + 2);
    GolfGame game = GolfGame.of(npc);
    // A new golfer can't start the back 9 yet.
    GolfGame.action(npc, player, 3);
    helper.assertTrue(!game.isRunning(), "the back 9 are locked for a new golfer");
    helper.assertTrue(game.heeftAchter(), "but the course has them");
    // All three levels have their own tee for each of the 18 holes, and every hole has a cup: 54
    // tee checks in all.
    for (Niveau n : Niveau.values()) {
      for (int h = 0; h < 18; h++) {
        helper.assertTrue(
            game.tee(n, h) != null && game.cup(h) != null,
            "hole " + (h + 1) + " has a " + n.id() + " tee and a cup");
      }
    }
    // Obstacle lists in a fixed order: sliding positions A, sliding positions B, turning hubs,
    // snapping teeth.
    List<List<BlockPos>> obstakels = game.testObstakels();
    helper.assertTrue(
        !obstakels.get(0).isEmpty()
            && !obstakels.get(1).isEmpty()
            && obstakels.get(2).size() == 1
            && obstakels.get(3).size() == 7,
        "sliding blocks A/B, one turning hub, seven snapping teeth: "
            + obstakels.stream().map(List::size).toList());
    // Each move puts the guh block in the other of its two positions.
    BlockPos a = obstakels.get(0).get(0);
    // Only the first position of each sliding list is compared.
    BlockPos bpos = obstakels.get(1).get(0);
    // The starting layout is not assumed; the state after the first move is recorded, and the
    // second move must flip it.
    game.moveObstacles(helper.getLevel());
    boolean aNow = helper.getLevel().getBlockState(a).is(Golf18.SCHUIFGUH.get());
    helper.assertTrue(
        helper.getLevel().getBlockState(bpos).is(Golf18.SCHUIFGUH.get()) != aNow,
        "a guh block in one position only");
    game.moveObstacles(helper.getLevel());
    helper.assertTrue(
        helper.getLevel().getBlockState(a).is(Golf18.SCHUIFGUH.get()) != aNow
            && helper.getLevel().getBlockState(bpos).is(Golf18.SCHUIFGUH.get()) == aNow,
        "the guh blocks slid over");
    // The front 9: play them, finish at par, and the back 9 are open now.
    GolfGame.action(npc, player, 0);
    helper.assertTrue(game.isRunning() && game.ronde() == GolfGame.Ronde.VOOR, "the front 9");
    // Skips the start countdown, then waits 5 ticks before holing out.
    game.testSkipCountdown();
    helper.runAfterDelay(
        5,
        () -> {
          for (int hole = 0; hole < 9; hole++) {
            // Holing out each of the nine holes in exactly its par gives a front nine at par,
            // which is the unlock condition.
            game.testHoleOut(npc, player, GolfGame.PAR[hole]);
          }
          helper.assertTrue(!game.isRunning(), "9 holes: done");
          helper.assertTrue(GolfGame.achterOpen(player), "at par: the back 9 are open now");
          // Straight to the back 9, and placed on that tee.
          GolfGame.action(npc, player, 3);
          helper.assertTrue(
              game.isRunning() && game.ronde() == GolfGame.Ronde.ACHTER && game.hole() == 9,
              "a round of the back 9, from hole 10");
          // The player is moved to within 3 blocks of the centre of the hole 10 tee.
          helper.assertTrue(
              player.position().distanceTo(Vec3.atCenterOf(game.tee(9))) < 3,
              "you're on the tee of hole 10");
          GolfBallEntity b = game.ball(helper.getLevel());
          // The ball is placed on the block above the tee.
          helper.assertTrue(
              b != null && b.blockPosition().equals(game.tee(9).above()), "and so is your ball");
          leave(helper, player);
          helper.succeed();
        });
  }

  @GuhTest(template = COURSE18, timeoutTicks = 200, batch = BATCH)
  public static void golf18AllEighteenAtParGivesTheTrophy(GameTestHelper helper) {
    GuhNpcEntity npc = golfguh(helper);
    ServerPlayer player = GuhMockPlayer.of(helper);
    player.snapTo(npc.getX(), npc.getY(), npc.getZ() + 2);
    // The back 9 are already unlocked for this golfer.
    GuhQuests.saved(player).putBoolean("guhs_golf_achter_open", true);
    GolfGame game = GolfGame.of(npc);
    // Button 4 starts all eighteen holes.
    GolfGame.action(npc, player, 4);
    // 65 matches totalPar18(MEDIUM) from the logic test; the record check below also reads the
    // MEDIUM level.
    helper.assertTrue(
        game.isRunning() && game.ronde() == GolfGame.Ronde.ALLE && game.totalPar() == 65,
        "all 18, par 65: " + game.totalPar());
    game.testSkipCountdown();
    helper.runAfterDelay(
        5,
        () -> {
          for (int hole = 0; hole < 18; hole++) {
            // Holes out at the par the running game reports for each hole, so the round finishes
            // exactly at 65.
            game.testHoleOut(npc, player, game.par(hole));
          }
          helper.assertTrue(!game.isRunning(), "18 holes: done");
          helper.assertTrue(
              count(player, GolfFeature.GOLFBALLETJE.get()) == 82,
              "golfballetjes: " + count(player, GolfFeature.GOLFBALLETJE.get()));
          helper.assertTrue(
              GolfGame.best(player, "guhs_golf_best18", Niveau.MEDIUM) == 65, "an 18-hole record of 65");
          // An 18-hole round must not write the 9-hole record, which is expected to stay at -1.
          helper.assertTrue(GolfGame.best(player) == -1, "not a 9-hole record");
          helper.assertTrue(
              count(player, Golf18.GOLFTROFEE_ITEM.get()) == 1, "the golf trophy");
          ItemStack trofee = ItemStack.EMPTY;
          // Scans every slot for the trophy; the count check above already showed there is exactly
          // one.
          for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).is(Golf18.GOLFTROFEE_ITEM.get())) {
              trofee = player.getInventory().getItem(i);
            }
          }
          // The trophy must carry a custom name and two lore lines, which per the message hold the
          // name and the record.
          helper.assertTrue(
              trofee.get(DataComponents.CUSTOM_NAME) != null
                  && trofee.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines().size() == 2,
              "with your name and the record on it");
          // The round's score must appear on the golf_18 scoreboard under this player's UUID.
          helper.assertTrue(
              Scorebord.top(helper.getLevel().getServer(), "golf_18").stream()
                  .anyMatch(e -> e.player().equals(player.getUUID()) && e.score() == 65),
              "on the 18-hole top 3");
          // A second round at par gives no second trophy.
          GolfGame.action(npc, player, 4);
          game.testSkipCountdown();
          helper.runAfterDelay(
              5,
              () -> {
                for (int h = 0; h < 18; h++) {
                  game.testHoleOut(npc, player, game.par(h));
                }
                helper.assertTrue(
                    count(player, Golf18.GOLFTROFEE_ITEM.get()) == 1, "the trophy only once");
                // Leaving ends the game and removes the mock player before the test passes.
                leave(helper, player);
                helper.succeed();
              });
        });
  }

}
