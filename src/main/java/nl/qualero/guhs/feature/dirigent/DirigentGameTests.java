package nl.qualero.guhs.feature.dirigent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.GameType;

import nl.qualero.guhs.feature.blub.BlubFeature;
import nl.qualero.guhs.feature.blub.BlubGuhEntity;
import nl.qualero.guhs.feature.blub.BlubSnoes;
import nl.qualero.guhs.feature.blub.BlubTrekking;
import nl.qualero.guhs.feature.droomblokken.DroomblokkenFeature;
import nl.qualero.guhs.feature.zingendeweide.KoorkomPodium;
import nl.qualero.guhs.feature.zingendeweide.ZingendeWeideFeature;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Dirigent-testen. Elke test zet een podium met vijf Blubs neer, start een [Concert] en
 * beoordeelt tikken op de maat, of voedt [Concert.raak] rechtstreeks.
 */
public class DirigentGameTests {
    private static final String BATCH = "dirigent";
    private static final String TUIN = "landdiertjes_test_tuin";

    /** Een verse survival-speler zonder spullen en zonder opgeslagen dirigent-gegevens, naast het podium. */
    static ServerPlayer speler(GameTestHelper helper) {
        // The saved record, day and gold keys are removed so earlier runs cannot trigger the
        // once-per-day rule or raise the record.
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        p.getInventory().clearContent();
        BlubSnoes.zet(p, true);
        GuhQuests.saved(p).remove("guhs_dirigent_record");
        GuhQuests.saved(p).remove("guhs_dirigent_dag");
        GuhQuests.saved(p).remove("guhs_dirigent_goud");
        // Stand at relative (3,1,3), centred with +0.5, directly beside the podium at (3,1,4).
        BlockPos at = helper.absolutePos(new BlockPos(3, 1, 3));
        p.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        return p;
    }

    /** Zet een podium neer en start een lied met vijf zingende Blubs. */
    static Concert concert(GameTestHelper helper, ServerPlayer p) {
        BlockPos podium = helper.absolutePos(new BlockPos(3, 1, 4));
        helper.getLevel().setBlockAndUpdate(podium, ZingendeWeideFeature.KOORKOM_PODIUM.get().defaultBlockState());
        List<BlubGuhEntity> blubs = new ArrayList<>();
        // Five Blubs in a row at x 1 to 5, z 7; concert() asserts all five are picked up as
        // singers.
        for (int i = 0; i < 5; i++) {
            BlubGuhEntity b = helper.spawn(BlubFeature.BLUBGUH.get(), new BlockPos(1 + i, 1, 7));
            b.zetWaarden(new BlubTrekking.Waarden(30, BlubTrekking.Soort.BLAUW, 0, 1.0f));
            blubs.add(b);
        }
        Concert c = Concert.begin(p, podium);
        helper.assertTrue(c != null, "the concert starts");
        helper.assertTrue(Concert.bezig(helper.getLevel(), podium), "the podium is busy (its dusk song waits)");
        helper.assertTrue(c.blubs.size() == 5, "five singers");
        // Skips the wait for the song so beat ticks can be set directly.
        c.speelNu(); // meteen spelen, zonder op het lied te wachten
        return c;
    }

    static int tel(Inventory inv, Item item) {
        int n = 0;
        // Counts are summed over every slot because a reward may spread across stacks.
        for (int i = 0; i < inv.getContainerSize(); i++) if (inv.getItem(i).is(item)) n += inv.getItem(i).getCount();
        return n;
    }

    /** Precies op maat, iets ernaast en de verkeerde Blub: 2, 1 en 0 punten. */
    @GuhTest(template = TUIN, batch = BATCH)
    public static void dirigentBeoordeeltDeTellen(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        Concert c = concert(helper, p);

        // Tel 0 — precies op de tel: twee punten.
        c.zetTick(c.beatTick(0));
        // Aim 0.3 above the singer's feet so the tap hits that Blub.
        p.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                c.zanger(0).position().add(0, 0.3, 0));
        c.tik(p);
        helper.assertTrue(c.punten() == 2, "perfect: 2 points (got " + c.punten() + ")");
        c.tik(p); // opnieuw raken op dezelfde tel telt niet
        helper.assertTrue(c.punten() == 2, "a beat counts once");

        // Tel 1 — te laat: een punt.
        c.zetTick(c.beatTick(1) + 4);
        p.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                c.zanger(1).position().add(0, 0.3, 0));
        c.tik(p);
        helper.assertTrue(c.punten() == 3, "a little off: 1 point (got " + c.punten() + ")");

        // Tel 2 — een andere Blub: niks.
        c.zetTick(c.beatTick(2));
        p.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                c.zanger(0).position().add(0, 0.3, 0));
        helper.assertTrue(c.zanger(2) != c.zanger(0), "beat 2 belongs to another Blub");
        c.tik(p);
        helper.assertTrue(c.punten() == 3, "the wrong Blub: nothing");

        // Clear the static concerts so this one does not leak into other tests in the batch.
        Concert.wisAlles();
        helper.succeed();
    }

    /** Alles perfect: drie sterren, droomzand en het record; een tweede keer op dezelfde dag
     *  geeft alleen het droomzand van de sterren, geen grote prijs. */
    @GuhTest(template = TUIN, batch = BATCH)
    public static void dirigentDrieSterrenEnEenKeerPerDag(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        Concert c = concert(helper, p);
        // Bypasses timing: each beat is marked judged and scored 2 directly, reaching Concert.MAX.
        for (int i = 0; i < Concert.MAAT; i++) {
            c.beoordeeld[i] = true;
            c.raak(i, 2); // perfect op elke tel
        }
        helper.assertTrue(Concert.sterren(c.punten()) == 3, "all perfect: three stars");
        c.eindeNu(p); // het lied meteen afronden
        Item zand = DroomblokkenFeature.DROOMZAND.get();
        int na1 = tel(p.getInventory(), zand);
        helper.assertTrue(na1 >= 9, "droomzand for the stars (got " + na1 + ")");
        helper.assertTrue(GuhQuests.saved(p).getIntOr("guhs_dirigent_record", 0) == Concert.MAX,
                "the record is kept");

        // Nóg een perfect lied, dezelfde dag: alleen het droomzand van de sterren, geen grote prijs.
        Concert.wisAlles();
        // Empty the inventory so the next count shows only the second reward. The day key is kept,
        // so the once-per-day rule applies.
        p.getInventory().clearContent();
        GuhQuests.saved(p).remove("guhs_dirigent_goud");
        Concert c2 = concert(helper, p);
        for (int i = 0; i < Concert.MAAT; i++) {
            c2.beoordeeld[i] = true;
            c2.raak(i, 2);
        }
        c2.eindeNu(p);
        // Exactly 9: only the star droomzand, with no daily extra.
        helper.assertTrue(tel(p.getInventory(), zand) == 9,
                "the same day: only the stars' droomzand (got " + tel(p.getInventory(), zand) + ")");
        helper.assertTrue(tel(p.getInventory(), DroomblokkenFeature.MAANBLOEMETJE.get().asItem()) == 0,
                "and no big prize");
        Concert.wisAlles();
        helper.succeed();
    }
}
