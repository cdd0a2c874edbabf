/*
 * Game tests for the safari quests. One test checks that talking to the ranger and to Dikkie
 * queues the expected dialogue pages. The other feeds hand-built quest NBT to `QuestTracker` and
 * checks the translation keys and arguments of the lines it makes. The dialogue test builds a fake
 * player with `speler` and ends with `opruimen`, so saved quest state does not carry over between
 * runs.
 */
package nl.qualero.guhs.feature.safari.quests;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.safari.kern.SafariSpeler;
import nl.qualero.guhs.gametest.GuhTest;

public class SafariQuestsDialoogGameTests {

    /**
     * Both tests share this batch.
     */
    private static final String BATCH = "safari";

    private static ServerPlayer speler(GameTestHelper helper) {
        // A fresh random UUID on each call keeps this player's saved quest data apart from any
        // other run. Only the name is fixed.
        ServerPlayer p = net.neoforged.neoforge.common.util.FakePlayerFactory.get(helper.getLevel(),
                new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "safari_r4_test"));
        BlockPos b = helper.absolutePos(new BlockPos(1, 2, 1));
        // Puts the player in the centre of the block at relative position (1, 2, 1).
        p.snapTo(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
        return p;
    }

    /**
     * Clears the queued dialogue, the quest data and the clothing unlocks for this player, then
     * discards every `GuhEntity` within 8 blocks of the player's block.
     */
    private static void opruimen(GameTestHelper helper, ServerPlayer p) {
        nl.qualero.guhs.feature.safari.quests.SafariDialoog.vergeet(p);
        nl.qualero.guhs.feature.safari.kern.SafariSpeler.wis(helper.getLevel().getServer(), p.getUUID());
        nl.qualero.guhs.feature.kleding.KledingUnlocks.wis(p);
        for (net.minecraft.world.entity.Entity e : helper.getLevel().getEntities((net.minecraft.world.entity.Entity) null,
                new net.minecraft.world.phys.AABB(p.blockPosition()).inflate(8),
                ent -> ent instanceof nl.qualero.guhs.entity.GuhEntity)) {
            e.discard();
        }
    }

    // De vertaalsleutel van een component, leeg als het geen vertaling is.
    private static String sleutel(net.minecraft.network.chat.Component c) {
        return c.getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents t
                ? t.getKey() : "";
    }

    /**
     * Returns an empty array for components that are not translatable, so length checks never hit
     * `null`.
     */
    private static Object[] args(net.minecraft.network.chat.Component c) {
        return c.getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents t
                ? t.getArgs() : new Object[0];
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void questsPratenInDialoog(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        var server = helper.getLevel().getServer();

        // The first ranger talk returns `true` and sets the quest to `gevraagd`. The second
        // returns `false`.
        helper.assertTrue(SafariQuests.hoofdranger(p, null), "the ranger talks about the quest the first time");
        helper.assertTrue(SafariSpeler.quest(server, p.getUUID(), "vermomde_guh").equals("gevraagd"), "asked");
        helper.assertTrue(!SafariQuests.hoofdranger(p, null), "the second time his own menu comes");

        // Finding disguise 0 queues exactly three pages in order. `vergeet` clears them so
        // Dikkie's check starts empty.
        VermomdeGuh.vind(p, 0, null);
        java.util.List<String> pag = SafariDialoog.wachtend(p);
        helper.assertTrue(pag.equals(java.util.List.of("gui.guhs.safari.vermomd.ranger",
                "gui.guhs.safari.vermomd.ranger_2", "gui.guhs.safari.vermomd.1")),
                "three pages waiting, got " + pag);
        SafariDialoog.vergeet(p);

        // Dikkie is given `ItemStack.EMPTY`, which should start the quest dialogue.
        nl.qualero.guhs.feature.safari.quests.VaheOlifant.praat(p, net.minecraft.world.item.ItemStack.EMPTY);
        helper.assertTrue(SafariDialoog.wachtend(p).contains("gui.guhs.safari.olifant.start"),
                "Dikkie talks in the dialog too");

        opruimen(helper, p);
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void questTrackerTekst(GameTestHelper helper) {
        net.minecraft.nbt.CompoundTag stand = new net.minecraft.nbt.CompoundTag();
        // An empty stand tag has no `Quests` compound, so there are no tracker lines.
        helper.assertTrue(QuestTracker.regels(stand).isEmpty(),
                "nothing busy: no tracker");

        var q = new net.minecraft.nbt.CompoundTag();
        q.putString("vermomde_guh", "1");
        stand.put("Quests", q);
        var r = QuestTracker.regels(stand);
        helper.assertTrue(r.size() == 1 && sleutel(r.get(0)).equals("gui.guhs.safari.tracker.vermomd"),
                "the disguised guh line");
        // De teller van de vermomde guh: 1 van de 3, waar je kijken moet (reuzenpanda's).
        Object[] waarden = args(r.get(0));
        helper.assertTrue(waarden.length == 3 && waarden[0].equals(1) && waarden[1].equals(3)
                        && waarden[2] instanceof net.minecraft.network.chat.Component w
                        && sleutel(w).equals("gui.guhs.safari.tracker.waar.reuzenpanda"),
                "1/3, look with the pandas");
        // Setting `vermomde_guh` to `klaar` drops its line, so only the diet line for
        // `vahe_olifant` is left.
        q.putString("vahe_olifant", "dieet");
        q.putString("vahe_olifant_dieet", "appel");
        q.putString("vermomde_guh", "klaar");
        r = QuestTracker.regels(stand);
        helper.assertTrue(r.size() == 1 && sleutel(r.get(0)).equals("gui.guhs.safari.tracker.dieet"),
                "only Dikkie's diet is busy");
        String nog = r.get(0).getString();
        // `getString` renders the component, and the eaten apple's key must not appear in the
        // text.
        helper.assertTrue(!nog.contains("gui.guhs.safari.olifant.appel"), "the apple is eaten: " + nog);
        // Loopband: de loopregel krijgt het aantal rondjes mee.
        q.putString("vahe_olifant", "loopband");
        q.putString("vahe_olifant_ren", "2");
        r = QuestTracker.regels(stand);
        helper.assertTrue(sleutel(r.get(0)).equals("gui.guhs.safari.tracker.loopband") && args(r.get(0))[0].equals(2), "2 laps");

        // The overview has three entries, and only the first, the disguised guh, is done.
        var o = QuestTracker.overzicht(stand);
        helper.assertTrue(o.size() == 3 && o.get(0).klaar() && !o.get(1).klaar() && !o.get(2).klaar(),
                "the overview: vermomd done");
        helper.succeed();
    }

}
