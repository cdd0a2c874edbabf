/*
 * Runs GameTests for the peace-balloon quest line. The first test drives two mock survival players
 * through its logic, and the second checks the five build-site layers. In the first test only p is
 * opened, so q is a control that each step also checks for no change. Per-player state lives in
 * Vredesballon.LIJN and in GuhQuests saved data, and the finally block wipes both so later runs
 * start clean. The layer test walks layers 1 to 5 in order and carries the previous map forward to
 * compare against.
 */
package nl.qualero.guhs.feature.einde2.ballon;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.feature.einde2.vetbootje.Heteluchtballon;
import nl.qualero.guhs.feature.titels.Titels;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Trap 5: de vredesballon. De GameTests spelen het verhaal af aan de logica
 * en controleren de lagen van de bouwplaats.
 */
public class E2BallonGameTests {

    /**
     * Both tests share this batch, and EMPTY names the bare template they run on.
     */
    private static final String BATCH = "einde2_trap5_ballon";
    private static final String EMPTY = "empty";

    /**
     * Builds a mock player and puts it in survival mode, so both players in a test start alike.
     */
    private static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        return p;
    }

    /**
     * Looks up an item by its string id in the item registry.
     */
    private static Item item(String id) {
        return BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
    }

    /**
     * Short alias for GuhQuests.count that keeps the asserts readable.
     */
    private static int tel(ServerPlayer p, Item item) {
        return GuhQuests.count(p, item);
    }

    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2BallonLijn(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        ServerPlayer q = speler(helper);
        try {
            // Clears both lines first, since state left from an earlier run would break the
            // "closed" check.
            Vredesballon.LIJN.wis(p);
            Vredesballon.LIJN.wis(q);
            helper.assertTrue(!Vredesballon.magBeginnen(p)
                            && !Vredesballon.magBeginnen(q),
                    "closed for new players");
            // Opens the line for p alone, so q stays closed and serves as the control throughout.
            BallonCommando.ervoor(p);
            helper.assertTrue(Vredesballon.magBeginnen(p)
                            && !Vredesballon.magBeginnen(q),
                    "open for p only");
            // verder(p, 0) advances from step 0 and must return true, leaving p at stage 1 with no
            // layer built while q stays at step 0.
            helper.assertTrue(Vredesballon.LIJN.verder(p, 0)
                            && Vredesballon.fase(p) == 1
                            && Vredesballon.laag(p) == 0
                            && Vredesballon.LIJN.stap(q) == 0,
                    "begun: stage 1, nothing on the site yet");

            Item rood = item("guhs:campingmarkt_tentdoek_rood");
            Item trap = item("guhs:campingmarkt_tentdoek_rood_trap");
            Item draad = item("guhs:guh_wire");
            // p gets 64 + 36 = 100 red cloth, 10 red stairs and 64 wire, and the stairs are
            // expected to stay in the inventory.
            p.getInventory().add(new ItemStack(rood, 64));
            p.getInventory().add(new ItemStack(rood, 36));
            p.getInventory().add(new ItemStack(trap, 10));
            p.getInventory().add(new ItemStack(draad, 64));
            // Wat bij q ligt mag hij niet kwijtraken: q is nog niet begonnen.
            q.getInventory().add(new ItemStack(rood, 64));

            // Een eerste portie.
            Vredesballon.Uitkomst uit = Vredesballon.lever(p);
            // leveringen(1) lists stage 1's deliveries; the counts below treat index 0 as the
            // cloth and index 1 as the seam.
            Vredesballon.Levering doek = Vredesballon.leveringen(1).get(0);
            Vredesballon.Levering naad = Vredesballon.leveringen(1).get(1);
            // 100 red cloth plus 64 wire gives 164 taken, all red is gone, the 10 stairs remain,
            // and the stage is not yet done, so the step is 1.
            helper.assertTrue(uit.genomen() == 164 && !uit.faseKlaar()
                            && Vredesballon.geleverd(p, 1, doek) == 100
                            && Vredesballon.geleverd(p, 1, naad) == 64
                            && tel(p, trap) == 10 && tel(p, rood) == 0
                            && Vredesballon.LIJN.stap(p) == 1,
                    "a first portion: " + uit);
            // Delivering for a player who has not begun must take nothing, so q keeps all 64 red.
            helper.assertTrue(Vredesballon.lever(q).genomen() == 0
                            && tel(q, rood) == 64
                            && Vredesballon.geleverd(q, 1, doek) == 0,
                    "q has not begun: nothing is taken from q");

            // De rest op: 40 blauwe.
            p.getInventory().add(new ItemStack(
                    item("guhs:campingmarkt_tentdoek_blauw"), 40));
            // Of the 40 blue cloth, 28 are taken and 12 remain, which finishes stage 1 and moves p
            // to step 2 and layer 1.
            uit = Vredesballon.lever(p);
            helper.assertTrue(uit.genomen() == 28 && uit.faseKlaar()
                            && Vredesballon.LIJN.stap(p) == 2
                            && Vredesballon.laag(p) == 1
                            && tel(p,
                                    item("guhs:campingmarkt_tentdoek_blauw"))
                            == 12,
                    "the cloth is complete: stage 2, the first overlay: "
                            + uit);

            // nodig(p, 2) yields stage 2's two deliveries, and stage 0 yields none.
            helper.assertTrue(Vredesballon.nodig(p, 2).size() == 2
                            && Vredesballon.nodig(p, 0).isEmpty(),
                    "the Guhdex shows what stage 2 needs");
            // Met de machines vraagt fase 3 vier leveringen, zonder twee.
            boolean machines = BuiltInRegistries.ITEM.containsKey(
                    Identifier.parse("guhs:vuurkorf"));
            // With the vuurkorf item registered, stage 3 has 4 deliveries, otherwise 2; in both
            // cases the stage lists must sum to 12.
            helper.assertTrue(Vredesballon.leveringen(3).size()
                            == (machines ? 4 : 2)
                            && Vredesballon.FASEN.stream()
                                    .mapToInt(List::size).sum() == 12,
                    "the stages and the burner's machines");

            // Jumps straight to step 6, which gives layer 5, yet the line is not done; the launch
            // is refused on this test level, so p's UUID is not in OPGESTEGEN.
            Vredesballon.LIJN.zet(p, 6);
            helper.assertTrue(Vredesballon.laag(p) == 5
                            && !Vredesballon.LIJN.klaar(p)
                            && !Vredesballon.lanceer(p)
                            && !Vredesballon.OPGESTEGEN.contains(p.getUUID()),
                    "ready, but no launch outside the Guheinde");

            // Twee keer landen levert maar een beeldje op.
            Vredesballon.geland(p);
            // Landing twice checks that the reward is given once, leaving exactly one statuette.
            Vredesballon.geland(p);

            Titels.Titel titel = Titels.van("vredesbrenger");
            // Landing finishes p's line and grants the balloon and the vredesbrenger title; titel
            // is null-checked before the heeft calls use it.
            helper.assertTrue(Vredesballon.LIJN.klaar(p)
                            && tel(p, E2BallonFeature.VREDESBALLON_ITEM.get())
                            == 1
                            && Heteluchtballon.heeft(p)
                            && titel != null && Titels.heeft(p, titel)
                            && !Titels.heeft(q, titel),
                    "landed: one statuette, the balloon, the title (only p)");

            // Een zakje per dag.
            Item knabbel = item("guhs:kaas_knabbels");
            // Counts before claiming because p may already hold knabbels; the bag adds 12, a
            // second claim the same day is refused, and q cannot claim at all.
            int voor = tel(p, knabbel);
            helper.assertTrue(Vredesballon.zakjeKlaar(p)
                            && Vredesballon.zakje(p)
                            && tel(p, knabbel) == voor + 12
                            && !Vredesballon.zakjeKlaar(p)
                            && !Vredesballon.zakje(p)
                            && !Vredesballon.zakjeKlaar(q),
                    "one bag a day");

            // Around t, the offsets (3,3,-1) and (-3,0,-1) are on the board, while t itself, an x
            // offset of 4 and a y offset of 4 are not.
            BlockPos t = new BlockPos(100, 50, 100);
            helper.assertTrue(BallonBord.isBord(t, t.offset(3, 3, -1))
                            && BallonBord.isBord(t, t.offset(-3, 0, -1))
                            && !BallonBord.isBord(t, t)
                            && !BallonBord.isBord(t, t.offset(4, 1, -1))
                            && !BallonBord.isBord(t, t.offset(0, 4, -1)),
                    "the board's frame");
            // Elke speler leest zijn eigen bord.
            helper.assertTrue(!BallonBord.tekst(p).getString()
                            .equals(BallonBord.tekst(q).getString()),
                    "each player reads their own board");

            // The scene must last 870 ticks with 10 pauses, contain no sung line and belong to the
            // vredesballon line.
            Cutscene s = BallonScene.VREDESBALLON;
            helper.assertTrue(s.duur() == 870
                            && s.pauzes().length == 10
                            && s.zinnen().stream().noneMatch(z -> z.lied())
                            && s.lijn().equals("vredesballon"),
                    "the scene: " + s.duur()
                            + " ticks, " + s.pauzes().length + " pauses");
        } finally {
            // This runs even when an assert throws, so a failed run leaves no quest state, saved
            // keys or players behind.
            Vredesballon.LIJN.wis(p);
            Vredesballon.LIJN.wis(q);
            // Dev-vrij en het zakje van p weer opruimen.
            GuhQuests.saved(p).remove("guhs_einde2_trap5_ballon_dev_vrij");
            GuhQuests.saved(p).remove("guhs_einde2_trap5_ballon_dag");
            // The players are removed only after their quest data has been cleared.
            helper.getLevel().removePlayerImmediately(
                    p, Entity.RemovalReason.DISCARDED);
            helper.getLevel().removePlayerImmediately(
                    q, Entity.RemovalReason.DISCARDED);
        }
        // Reached only when every assert passed, because a thrown assert skips it after the
        // cleanup.
        helper.succeed();
    }

    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2BallonLagen(GameTestHelper helper) {
        // Called first so that no block data from an earlier run feeds into the comparisons.
        BallonLagen.vergeetBlokken();
        // Layer 0 counts as empty, so layer 1 only has to be non-empty.
        Map<BlockPos, BlockState> vorige = Map.of();
        // Een laag bevat de vorige en meer.
        for (int n = 1; n <= 5; n++) {
            Map<BlockPos, BlockState> laag =
                    BallonLagen.blokken(helper.getLevel(), n);
            Map<BlockPos, BlockState> eerder = vorige;
            // Each layer must strictly grow and keep every position of the one before it.
            helper.assertTrue(laag.size() > eerder.size()
                            && laag.keySet().containsAll(eerder.keySet()),
                    "stage " + n + " holds stage " + (n - 1)
                            + " and more: " + laag.size() + " blocks");
            // Positions are relative to the site, with x and z in 0..24 and y in 0..41.
            helper.assertTrue(laag.keySet().stream().allMatch(b ->
                            b.getX() >= 0 && b.getX() < 25
                                    && b.getY() >= 0
                                    && b.getY() < 42
                                    && b.getZ() >= 0
                                    && b.getZ() < 25),
                    "stage " + n + " inside its 25 x 42 x 25");
            vorige = laag;
        }
        // In de lucht hang je, staan masten en grond nog op de plek.
        long blijft = vorige.keySet().stream()
                .filter(BallonLagen::blijftStaan).count();
        // After the loop vorige holds layer 5, and more than 100 of its positions, but fewer than
        // half, must stay on the ground.
        helper.assertTrue(blijft > 100 && blijft < vorige.size() / 2,
                "in the air only the yard's gear stays: " + blijft
                        + " of " + vorige.size());
        // Sample points: masts, ground and frame stay, while (12,2,12), (12,26,3) and (16,4,11)
        // belong to the part that rises.
        helper.assertTrue(BallonLagen.blijftStaan(new BlockPos(1, 20, 1))
                        && BallonLagen.blijftStaan(new BlockPos(5, 0, 20))
                        && BallonLagen.blijftStaan(new BlockPos(5, 2, 5))
                        && BallonLagen.blijftStaan(new BlockPos(12, 39, 1))
                        && !BallonLagen.blijftStaan(new BlockPos(12, 2, 12))
                        && !BallonLagen.blijftStaan(new BlockPos(12, 26, 3))
                        && !BallonLagen.blijftStaan(new BlockPos(16, 4, 11)),
                "masts, ground and frame stay; basket and cloth go up");
        helper.succeed();
    }
}
