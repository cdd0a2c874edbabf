/*
 * Game tests that call the safari quest entry points directly on a fake player, with no clicks or
 * entities as input, and check the stored quest stages, coin balances, clothing unlocks, titles
 * and given items. Each test creates a fresh player with speler, drives one quest through its
 * steps in a fixed order, and asserts after each step. It then calls opruimen before succeed, so
 * per-player safari data, unlocks and spawned guhs do not carry over to other tests in the same
 * batch.
 */
package nl.qualero.guhs.feature.safari.quests;

import com.mojang.authlib.GameProfile;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.kleding.KledingUnlocks;
import nl.qualero.guhs.feature.safari.kern.SafariMunten;
import nl.qualero.guhs.feature.safari.kern.SafariSpeler;
import nl.qualero.guhs.feature.titels.Titels;
import nl.qualero.guhs.gametest.GuhTest;

/** Safari quests: the quest data, the disguised guh, Dikkie's diet and the
 *  treadmill, the eight secrets and the beaver dams. */
public class SafariQuestsGameTests {

    /**
     * Batch name shared by every test here, so they run as one group.
     */
    private static final String BATCH = "safari";

    private static ServerPlayer speler(GameTestHelper helper) {
        // A random UUID on each call gives every test a player with no stored quest progress, even
        // though all of them share the same profile name.
        ServerPlayer p = FakePlayerFactory.get(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "safari_s4_test"));
        BlockPos b = helper.absolutePos(new BlockPos(1, 2, 1));
        // Adding 0.5 centres the player on the block, so blockPosition() returns that block and
        // the search boxes in the tests and in opruimen are centred on it.
        p.snapTo(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
        return p;
    }

    private static void opruimen(GameTestHelper helper, ServerPlayer p) {
        SafariSpeler.wis(helper.getLevel().getServer(), p.getUUID());
        KledingUnlocks.wis(p);
        // Discards every GuhEntity within 8 blocks of the player's block, which includes the
        // companion guh that the disguised-guh reward spawns within 4 blocks.
        for (Entity e : helper.getLevel().getEntities(
                (Entity) null,
                new AABB(p.blockPosition()).inflate(8),
                en -> en instanceof GuhEntity)) e.discard();
    }

    // ---- quest-data --------------------------------------------------------

    @GuhTest(template = "empty", batch = BATCH)
    public static void questDataGeladen(GameTestHelper helper) {
        QuestData d = QuestData.get();
        Set<String> zones = new HashSet<>();
        // Collecting zones into a set catches duplicates: if two secrets shared a zone, the set
        // would hold fewer than 8 entries while the list still holds 8.
        for (QuestData.Geheimpje g : d.geheimpjes) zones.add(g.zone());
        helper.assertTrue(d.geheimpjes.size() == 8 && zones.size() == 8,
                "eight geheimpjes in eight zones, got " + d.geheimpjes.size());
        helper.assertTrue(!zones.contains("entree"),
                "no geheimpje in the entreedorp");
        helper.assertTrue(d.stal != null && d.loopband != null && d.poort != null,
                "Dikkie's stal is in quests.json");
        helper.succeed();
    }

    // ---- Vermomde guh ------------------------------------------------------

    @GuhTest(template = "empty", batch = BATCH)
    public static void vermomdeGuhInVolgorde(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        MinecraftServer server = helper.getLevel().getServer();

        // The second argument picks the animal, and the test expects the order 0, 1, 2: index 1
        // does nothing before the quest has started, and index 2 at stage "1" is ignored until
        // index 1 has been found.
        VermomdeGuh.vind(p, 1, null);   // the panda: nothing
        helper.assertTrue(SafariSpeler.quest(server, p.getUUID(), "vermomde_guh").isEmpty(),
                "the panda first does nothing");

        VermomdeGuh.vind(p, 0, null);   // the zebra: stage 1
        helper.assertTrue(SafariSpeler.quest(server, p.getUUID(), "vermomde_guh").equals("1"),
                "the zebra: stage 1");
        VermomdeGuh.vind(p, 2, null);   // the penguin too early: ignored
        helper.assertTrue(SafariSpeler.quest(server, p.getUUID(), "vermomde_guh").equals("1"),
                "the penguin too early: still 1");

        VermomdeGuh.vind(p, 1, null);   // the panda again
        VermomdeGuh.vind(p, 2, null);   // the penguin: klaar
        helper.assertTrue(SafariSpeler.quest(server, p.getUUID(), "vermomde_guh").equals("klaar"),
                "all three: klaar");
        helper.assertTrue(KledingUnlocks.heeft(p, GuhClothes.ZEBRAPAKJE),
                "the zebrapakje is unlocked");
        // This check passes for any balance of at least 150, not only exactly 150.
        helper.assertTrue(SafariMunten.saldo(p) >= 150, "150 safarimunten");
        // Expects exactly one tame guh wearing the zebrapakje in its body slot near the player.
        List<Entity> guhs = helper.getLevel().getEntities(
                (Entity) null,
                new AABB(p.blockPosition()).inflate(4),
                e -> e instanceof GuhEntity g && g.isTame()
                        && g.getClothes(GuhClothes.Slot.BODY) == GuhClothes.ZEBRAPAKJE);
        helper.assertTrue(guhs.size() == 1, "Streepje came along, in his zebrapakje");

        // The balance is saved here so the repeated find can be compared with it exactly.
        int saldo = SafariMunten.saldo(p);
        VermomdeGuh.vind(p, 2, null);   // a second penguin: no second reward
        helper.assertTrue(SafariMunten.saldo(p) == saldo, "no second reward");

        opruimen(helper, p);
        helper.succeed();
    }

    // ---- Vahe olifant: the diet and five laps ------------------------------

    @GuhTest(template = "empty", batch = BATCH)
    public static void vaheOlifantDieetEnLoopband(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        MinecraftServer server = helper.getLevel().getServer();

        // With pauze false, ren skips the 30-tick check, so the five laps further down can all run
        // in the same tick.
        VaheOlifant.ren(p, false);      // the treadmill does nothing before the diet
        helper.assertTrue(VaheOlifant.rondes(server, p.getUUID()) == 0,
                "the treadmill does nothing before the diet");

        // At the empty stage, any hand item only starts the diet and nothing is eaten.
        VaheOlifant.praat(p, ItemStack.EMPTY);
        helper.assertTrue(SafariSpeler.quest(server, p.getUUID(), "vahe_olifant").equals("dieet"),
                "started: dieet");

        // A stack of 3 makes the eating visible (3 becomes 2). This relies on the fake player not
        // having instabuild, because praat does not shrink the stack for such players.
        ItemStack meloen = new ItemStack(Items.MELON_SLICE, 3);
        VaheOlifant.praat(p, meloen);
        helper.assertTrue(meloen.getCount() == 2, "one melon slice eaten");
        VaheOlifant.praat(p, meloen);   // the same one again: no effect
        helper.assertTrue(meloen.getCount() == 2, "not twice the same");

        // The carrot is the last missing diet item, so the same praat call that eats it also moves
        // the stage to "loopband".
        VaheOlifant.praat(p, new ItemStack(Items.APPLE));
        VaheOlifant.praat(p, new ItemStack(Items.CARROT));
        helper.assertTrue(SafariSpeler.quest(server, p.getUUID(), "vahe_olifant").equals("loopband"),
                "the diet done: loopband");

        // The fifth lap brings the count to RONDES, and ren then calls klaar.
        for (int i = 0; i < 5; i++) VaheOlifant.ren(p, false);
        helper.assertTrue(SafariSpeler.quest(server, p.getUUID(), "vahe_olifant").equals("klaar"),
                "five laps: klaar");
        helper.assertTrue(p.getInventory().hasAnyMatching(s -> s.is((Item) SafariQuests.OLIFANTENLOOPBAND_ITEM.get()))
                && p.getInventory().hasAnyMatching(s -> s.is((Item) SafariQuests.FOTOLIJSTJE_ITEM.get())),
                "the treadmill and the photo frame");
        // An exact 150 holds because the player is fresh and was paid only by this quest.
        helper.assertTrue(SafariMunten.saldo(p) == 150, "150 safarimunten");

        opruimen(helper, p);
        helper.succeed();
    }

    // ---- Speurneus: the eight secrets --------------------------------------

    @GuhTest(template = "empty", batch = BATCH)
    public static void geheimpjesEnSpeurneus(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        List<QuestData.Geheimpje> alle = QuestData.get().geheimpjes;
        Titels.Titel speurneus = Titels.van("speurneus");
        helper.assertTrue(speurneus != null && !Titels.heeft(p, speurneus), "not a Speurneus yet");

        for (QuestData.Geheimpje g : alle) Geheimpjes.vind(p, g);
        helper.assertTrue(Geheimpjes.gevonden(p) == alle.size() && Geheimpjes.allemaal(p),
                "all found");
        // Each secret pays 25, so with 8 secrets the balance is 8 × 25 = 200.
        helper.assertTrue(SafariMunten.saldo(p) == alle.size() * 25, "25 each");

        Geheimpjes.vind(p, alle.get(0));   // again: nothing
        helper.assertTrue(SafariMunten.saldo(p) == alle.size() * 25, "a second time pays nothing");
        helper.assertTrue(p.getInventory().hasAnyMatching(s -> s.is((Item) SafariQuests.GEHEIMPJES_TROFEE_ITEM.get())),
                "the trophy");
        helper.assertTrue(Titels.heeft(p, speurneus), "Speurneus");

        opruimen(helper, p);
        helper.succeed();
    }

    // ---- Beverbaas ---------------------------------------------------------

    @GuhTest(template = "empty", batch = BATCH)
    public static void beverbaas(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        Titels.Titel baas = Titels.van("beverbaas");
        // Four dams must not grant the title; the fifth call below must grant it.
        for (int i = 0; i < 4; i++) SafariQuests.beverdamGebouwd(p);
        helper.assertTrue(baas != null && !Titels.heeft(p, baas), "four dams: not yet");
        SafariQuests.beverdamGebouwd(p);
        helper.assertTrue(Titels.heeft(p, baas), "five dams: Beverbaas");
        opruimen(helper, p);
        helper.succeed();
    }
}
