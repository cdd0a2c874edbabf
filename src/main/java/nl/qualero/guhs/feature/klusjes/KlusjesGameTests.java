/*
 * Test helpers that build a klus scene in a GameTest structure: a mock survival player, a small
 * huisje that player owns at a fixed heart, an empty chest, and tamed guh residents. alleen swaps
 * the resident's usual huisje goal for a per-tick loop that finds, runs and times out tasks for
 * one klus, so a test watches that klus alone. weg removes the huisje and the player afterwards.
 * Positions are relative to the structure and are made absolute through the helper.
 */
package nl.qualero.guhs.feature.klusjes;

import java.util.LinkedHashSet;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.huisje.Huisje;
import nl.qualero.guhs.feature.huisje.HuisjeGoal;
import nl.qualero.guhs.feature.huisje.Huisjes;
import nl.qualero.guhs.feature.huisje.Klus;
import nl.qualero.guhs.feature.huisje.KlusTaak;
import nl.qualero.guhs.feature.huisje.Klusjes;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.registry.ModEntities;

/** Hulpjes voor de klusjes-tests in de klusjestuin: een speler, zijn huisje, de kist en de bewoners. */
public class KlusjesGameTests {

    /** Het hart van het huisje in de tuin. */
    private static final BlockPos HART = new BlockPos(11, 2, 11);
    /** Waar de kist van het huisje staat. */
    private static final BlockPos KIST = new BlockPos(18, 2, 18);

    /** Een overlevende nepspeler met lege zakken, midden op dit blok. */
    public static ServerPlayer speler(GameTestHelper helper, BlockPos at) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        // Emptied so item counts in a test start from zero.
        p.getInventory().clearContent();
        BlockPos abs = helper.absolutePos(at);
        // The 0.5 offsets centre the player on the block horizontally; y is the block's floor.
        p.snapTo(abs.getX() + 0.5, abs.getY(), abs.getZ() + 0.5);
        return p;
    }

    /** Het huisje van deze speler midden in de tuin: een klein huisje, nog zonder bewoners. */
    public static Huisje huisje(GameTestHelper helper, ServerPlayer eigenaar) {
        ServerLevel level = helper.getLevel();
        // A small huisje: range 16 and four places, as a freshly placed one has.
        Huisje h = new Huisje(level.dimension(), helper.absolutePos(HART), eigenaar.getUUID(), 16, 4, new LinkedHashSet<>());
        // Registered with the server so that move-in and klus lookups can find it; weg undoes
        // this.
        Huisjes.zet(level.getServer(), h);
        return h;
    }

    /** De kist van het huisje, leeg neergezet. */
    public static ChestBlockEntity kist(GameTestHelper helper) {
        helper.setBlock(KIST, Blocks.CHEST);
        // The cast holds because a chest block was just placed at that spot.
        return (ChestBlockEntity) helper.getLevel().getBlockEntity(helper.absolutePos(KIST));
    }

    /** Een getemde guh die in het huisje woont en alleen dit klusje doet. */
    public static GuhEntity bewoner(GameTestHelper helper, Huisje h, ServerPlayer eigenaar, BlockPos at, String klus) {
        GuhEntity guh = helper.spawn(ModEntities.GUH.get(), at);
        // Tamed by the owner first, then handed to alleen, which moves it in and fails the test if
        // that is refused.
        guh.tame(eigenaar);
        alleen(helper, h, guh, klus);
        return guh;
    }

    /**
     * De bewoner trekt in het huisje en doet van nu af aan alleen dit klusje: elke tik zoekt hij
     * er een taak voor, of werkt hij de lopende taak af; na een taak wacht hij zoals het klusje
     * zegt.
     */
    public static void alleen(GameTestHelper helper, Huisje h, Mob bewoner, String klus) {
        Klus k = Klusjes.van(klus);
        // A missing klus or a refused move-in fails the test at once.
        helper.assertTrue(k != null, "the klus " + klus + " is registered");
        helper.assertTrue(Huisjes.trekIn(h, bewoner), "the bewoner moves into the huisje");
        // The test runs the klus itself, so the huisje goal, which takes up any klus, is taken off.
        bewoner.goalSelector.removeAllGoals(g -> g instanceof HuisjeGoal);
        ServerLevel level = helper.getLevel();
        // One-element arrays, because the tick lambda can only capture effectively final locals.
        KlusTaak[] taak = {null};
        // [0] counts the ticks of the running task, [1] the ticks left to wait before the next one.
        int[] tikken = {0, 0};
        helper.onEachTick(() -> {
            // A removed resident stops the loop without ending the test.
            if (bewoner.isRemoved()) return;
            if (taak[0] == null) {
                if (tikken[1] > 0) {
                    tikken[1]--;
                    return;
                }
                // zoek may return null; the next tick then searches again, with no wait.
                taak[0] = k.zoek(level, h, bewoner);
                tikken[0] = 0;
                return;
            }
            boolean klaar = taak[0].tick();
            // A task still running after maxTicks of its own ticks is stopped by force and counted
            // as finished.
            if (!klaar && ++tikken[0] >= taak[0].maxTicks()) {
                taak[0].stop();
                klaar = true;
            }
            if (klaar) {
                taak[0] = null;
                // The wait applies after every finished task, whether it succeeded or not.
                tikken[1] = k.wacht();
            }
        });
    }

    /** Waar de guh is, voor in een foutmelding. */
    public static String staat(GameTestHelper helper, Entity guh) {
        // The position is relative to the structure, so the message matches the test's
        // coordinates.
        return " (the guh is at " + guh.blockPosition().subtract(helper.absolutePos(BlockPos.ZERO))
                + (guh.isRemoved() ? ", removed" : "") + ")";
    }

    /** Hoeveel van deze spullen er in de kist liggen, over alle vakjes. */
    public static int telKist(Container kist, Predicate<ItemStack> wat) {
        int n = 0;
        for (int i = 0; i < kist.getContainerSize(); i++) {
            // Counts items, not stacks: two stacks of 32 give 64.
            if (wat.test(kist.getItem(i))) n += kist.getItem(i).getCount();
        }
        return n;
    }

    /** Ruimt het huisje en de nepspeler op. */
    public static void weg(GameTestHelper helper, Huisje h, ServerPlayer p) {
        // Clears this huisje's entry in HuisjeGoal.TEST_DAGDEEL so it can't carry over to a later
        // test at the same position.
        HuisjeGoal.TEST_DAGDEEL.remove(h.pos());
        Huisjes.weg(helper.getLevel().getServer(), h);
        helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
    }
}
