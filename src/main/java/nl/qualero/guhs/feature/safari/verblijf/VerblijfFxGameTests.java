/*
 * Game tests for the enclosure board, all in one batch on a 16-block floor template. Each test
 * places a "leeuw" board at a fixed spot through bord(), then drives the board's animals, score,
 * sleeping-spot pointing or building proposal and checks the outcome. The building tests set the
 * static Bouwopdracht.testZoekStraal to 8 and always put it back to -1 in a finally block, since
 * that field is shared with every other test in the run.
 */
package nl.qualero.guhs.feature.safari.verblijf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import nl.qualero.guhs.feature.bouwhulp.helpers.Bouwopdracht;
import nl.qualero.guhs.feature.bouwhulp.kern.Spook;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

public class VerblijfFxGameTests {
    private static final String BATCH = "safari_verblijf_fx";
    private static final String VLOER = "px_test_16";
    /**
     * Relative to the test structure: the middle of the 16-wide floor, one block above the floor
     * layer.
     */
    private static final BlockPos BORD = new BlockPos(8, 1, 8);

    /**
     * Places the board and fetches its block entity at the absolute position; plaats gets a null
     * player, and the radius is set to 8, which the pointing test relies on for inside and
     * outside.
     */
    private static VerblijfsbordBlockEntity bord(GameTestHelper h, String soort) {
        h.setBlock(BORD, VerblijfFeature.BORD.get().defaultBlockState());
        VerblijfsbordBlockEntity be = (VerblijfsbordBlockEntity)
                h.getLevel().getBlockEntity(h.absolutePos(BORD));
        h.assertTrue(be != null, "the board has its block entity");
        be.plaats(h.getLevel(), null, soort);
        be.zetStraal(h.getLevel(), 8);
        return be;
    }

    /**
     * Counts only live animals whose board is this test's absolute board position, so animals
     * belonging to boards of other tests in the batch are never included, even within the 40-block
     * box.
     */
    private static List<ThuisDier> familie(GameTestHelper h) {
        BlockPos m = h.absolutePos(BORD);
        return h.getLevel().getEntitiesOfClass(ThuisDier.class,
                new AABB(m).inflate(40),
                d -> !d.isRemoved() && d.bord().equals(m));
    }

    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 120)
    public static void verblijfVerstoppenEindigtEnTerugroepenToontZe(GameTestHelper h) {
        VerblijfsbordBlockEntity be = bord(h, "leeuw");
        // The check after five ticks expects the placed board to have produced a family of exactly
        // four.
        h.runAfterDelay(5, () -> {
            List<ThuisDier> f = familie(h);
            h.assertTrue(f.size() == 4, "a family of 4");
            ThuisDier kort = f.get(0);
            // Only the first animal gets a short 10-tick hiding before the whole family is hidden
            // by the board.
            kort.verstop(h.getLevel(), 10);
            h.assertTrue(kort.isInvisible() && kort.weg(), "hidden");
            be.verstoppen(h.getLevel());
            h.assertTrue(f.stream().allMatch(Entity::isInvisible), "all hidden");

            // Een korte verstopping eindigt vanzelf.
            h.runAfterDelay(20, () -> {
                h.assertTrue(!kort.isInvisible() && !kort.weg(),
                        "a short hiding ends by itself (it was never counted down)");

                // Calling everyone back must leave no animal invisible or away.
                be.terugroepen(h.getLevel());
                h.assertTrue(f.stream().noneMatch(d -> d.isInvisible() || d.weg()),
                        "Terugroepen: everybody visible and home again");
                h.succeed();
            });
        });
    }

    /**
     * Voeren verandert de score niet, verzorgen geeft 10 punten (tot hoogstens 100).
     */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 40)
    public static void verblijfEtenTeltNietMeePetWel(GameTestHelper h) {
        VerblijfsbordBlockEntity be = bord(h, "leeuw");
        // The score is recomputed first so voor is a fresh baseline to compare against.
        be.herreken(h.getLevel());
        int voor = be.score();

        h.assertTrue(!be.uitslag().contains("Gevoerd"), "no 'fed today' line any more");
        be.gevoerd();
        be.herreken(h.getLevel());
        h.assertTrue(be.score() == voor, "feeding changes nothing: " + voor + " -> " + be.score());

        be.verzorgd();
        be.herreken(h.getLevel());
        // Petting adds 10 but is capped at 100: a baseline of 40 must become 50, one of 95 must
        // become 100.
        h.assertTrue(be.score() == Math.min(100, voor + 10),
                "petting gives 10: " + voor + " -> " + be.score());
        h.succeed();
    }

    /**
     * Een aangeklikt blok binnen het verblijf wordt de slaapplek; daarbuiten gebeurt niets.
     */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 40)
    public static void verblijfSlaapplekAanwijzen(GameTestHelper h) {
        VerblijfsbordBlockEntity be = bord(h, "leeuw");
        // A mock player; beginning to point registers it as waiting for a click.
        ServerPlayer p = GuhMockPlayer.of(h);

        SlaapplekAanwijzen.begin(p, be);
        h.assertTrue(SlaapplekAanwijzen.wacht(p), "pointing");

        // Buiten het verblijf: geen slaapplek, en het aanwijzen loopt nog.
        BlockPos ver = h.absolutePos(BORD.offset(10, -1, 0));
        klik(p, ver);
        h.assertTrue(be.slaapplek() == null && SlaapplekAanwijzen.wacht(p),
                "outside: not set, still pointing");

        // Binnen het verblijf: de bovenkant van het aangeklikte blok wordt de slaapplek.
        BlockPos grond = h.absolutePos(BORD.offset(3, -1, 2));
        klik(p, grond);
        h.assertTrue(grond.above().equals(be.slaapplek()),
                "the block's top is the sleeping spot: " + be.slaapplek());
        h.assertTrue(!SlaapplekAanwijzen.wacht(p), "done pointing");
        h.succeed();
    }

    /**
     * Builds a right-click event aimed at the top face of the block and hands it straight to the
     * click handler, bypassing the event bus and its priorities.
     */
    private static void klik(ServerPlayer p, BlockPos pos) {
        PlayerInteractEvent.RightClickBlock e = new PlayerInteractEvent.RightClickBlock(p,
                InteractionHand.MAIN_HAND, pos,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        SlaapplekAanwijzen.klik(e);
    }

    /**
     * Een verblijf passend maken geeft eerst een voorstel; er wordt pas gebouwd na goedkeuring.
     */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 60)
    public static void verblijfPassendIsEerstEenVoorstel(GameTestHelper h) {
        VerblijfsbordBlockEntity be = bord(h, "leeuw");
        ServerPlayer p = GuhMockPlayer.of(h);
        // Creative mode is set for the player before asking for a proposal.
        p.setGameMode(GameType.CREATIVE);

        Bouwopdracht.testZoekStraal = 8;
        try {
            // On failure the message includes laatsteNee, the reason Bouwopdracht gives for
            // refusing.
            h.assertTrue(Bouwopdracht.verblijf(p, h.getLevel(), be),
                    "a proposal: " + Bouwopdracht.laatsteNee);
            h.assertTrue(Bouwopdracht.voorstel(h.getLevel(), be), "it waits for the OK");

            Spook s = Bouwopdracht.spook(h.getLevel(), be);
            h.assertTrue(s != null && s.status() == Spook.Status.SPOOK,
                    "only a ghost, nothing builds");

            // Annuleren haalt het voorstel weg.
            Bouwopdracht.verblijfAnnuleren(p, h.getLevel(), be);
            h.assertTrue(Bouwopdracht.spook(h.getLevel(), be) == null
                            && !Bouwopdracht.bezig(h.getLevel(), be),
                    "cancelled: gone");

            h.assertTrue(Bouwopdracht.verblijf(p, h.getLevel(), be), "a new proposal");
            // Approval must turn the ghost into a building one and end the proposal state.
            Bouwopdracht.verblijfGoedgekeurd(p, h.getLevel(), be);
            Spook t = Bouwopdracht.spook(h.getLevel(), be);
            h.assertTrue(t != null && t.status() == Spook.Status.BOUWT, "approved: the family builds");
            h.assertTrue(!Bouwopdracht.voorstel(h.getLevel(), be), "no longer a proposal");
            // Building is stopped so nothing carries on after the test ends.
            Bouwopdracht.stop(h.getLevel(), be);
        } finally {
            Bouwopdracht.testZoekStraal = -1;
        }
        h.succeed();
    }

    /**
     * Het voorstel toont wat er ontbreekt, in het menu en als boekje.
     */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 60)
    public static void verblijfVoorstelToontTekort(GameTestHelper h) {
        VerblijfsbordBlockEntity be = bord(h, "leeuw");
        ServerPlayer p = GuhMockPlayer.of(h);
        // Survival with an emptied inventory: the test expects the proposal to report a shortage.
        p.setGameMode(GameType.SURVIVAL);
        p.getInventory().clearContent();

        Bouwopdracht.testZoekStraal = 8;
        try {
            h.assertTrue(Bouwopdracht.verblijf(p, h.getLevel(), be),
                    "a proposal: " + Bouwopdracht.laatsteNee);
            net.minecraft.nbt.CompoundTag staat = Bouwopdracht.staat(p, h.getLevel(), be);
            // Each shortage entry is a compound with a count N and an item Id; only the first
            // entry is checked, for N above zero and a non-empty Id.
            ListTag tekort = staat.getListOrEmpty("Tekort");
            h.assertTrue(!tekort.isEmpty() && tekort.getCompoundOrEmpty(0).getIntOr("N", 0) > 0
                            && !tekort.getCompoundOrEmpty(0).getStringOr("Id", "").isEmpty(),
                    "the shortage is in the menu: " + tekort);

            // The shortage list must also reach the player as a written book in the inventory.
            Bouwopdracht.verblijfLijstje(p, h.getLevel(), be);
            h.assertTrue(p.getInventory().contains(s -> s.is(Items.WRITTEN_BOOK)),
                    "and as a booklet");
            Bouwopdracht.verblijfAnnuleren(p, h.getLevel(), be);
            // Once cancelled, the state carries no "Tekort" key at all.
            h.assertTrue(!Bouwopdracht.staat(p, h.getLevel(), be).contains("Tekort"),
                    "no proposal, no list");
        } finally {
            // Reset even if an assertion throws, so later tests search with the normal radius.
            Bouwopdracht.testZoekStraal = -1;
        }
        h.succeed();
    }
}
