/*
 * Three game tests run in the "droomplein" batch on the shared test garden template. The first
 * checks the plein setup and its structure template against the island limits. The second checks
 * that the Wekkerguh maker gives the right npc kind. The third drives the mailbox and visit logic
 * and the fountain on a mock survival player, then removes that player.
 */
package nl.qualero.guhs.feature.droomplein;

import net.minecraft.core.Vec3i;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.dromen.DroomEilanden;
import nl.qualero.guhs.feature.dromen.Wekkerguh;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Game tests voor het droomplein: het plein-template en plein.json, de Wekkerguh-maker, en de
 * brievenbusjes en de fontein.
 */
public class DroompleinGameTests {
    private static final String TUIN = "landdiertjes_test_tuin";
    private static final String BATCH = "droomplein";

    /**
     * Each call makes a new mock player, and postEnFontein removes it again at the end.
     */
    static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        return p;
    }

    /** plein.json wordt gelezen, en het template laadt, past in de eilandruimte en is compleet. */
    @GuhTest(template = TUIN, batch = BATCH)
    public static void pleinTemplateEnJson(GameTestHelper helper) {
        DroomEilanden.Opzet o = DroomEilanden.opzet("plein");
        // The template id is checked first because the structure lookup below uses it.
        helper.assertTrue(o.versie() >= 1 && o.template() != null, "plein.json is read (version " + o.versie() + ")");

        // orElse(null) turns a missing template into a failed assertion on the next line. Because
        // the failed assertion throws, t is non-null by the time getSize is read.
        StructureTemplate t = helper.getLevel().getStructureManager().get(o.template()).orElse(null);
        helper.assertTrue(t != null, "the template loads: " + o.template());
        Vec3i maat = t.getSize();
        Vec3i max = DroomEilanden.MAX_MAAT;
        helper.assertTrue(maat.getX() <= max.getX() && maat.getY() <= max.getY() && maat.getZ() <= max.getZ(),
            "fits the island box: " + maat);
        // A template more than 40 blocks wide on both X and Z counts as a filled plein.
        helper.assertTrue(maat.getX() > 40 && maat.getZ() > 40, "a real plein, not empty: " + maat);

        // Every island except the plein itself needs a steiger entry in the plein setup.
        for (String e : DroomEilanden.IDS) {
            if (!e.equals("plein")) helper.assertTrue(o.steigers().containsKey(e), "a steiger to " + e);
        }
        helper.assertTrue(o.wekkerguh() != null && o.aankomst() != null, "the Wekkerguh's spot and the arrival");
        // Each axis of midden must lie below the matching template size.
        helper.assertTrue(o.midden().getX() < maat.getX() && o.midden().getY() < maat.getY() && o.midden().getZ() < maat.getZ(),
            "the centre lies in the template");

        helper.succeed();
    }

    /** Wekkerguh.MAKER maakt de npc van soort WEKKERGUH. */
    @GuhTest(template = TUIN, batch = BATCH)
    public static void wekkerguhInEigenPakje(GameTestHelper helper) {
        // If the maker returns null, the instanceof check fails the assertion before discard is
        // reached.
        Entity e = Wekkerguh.MAKER.apply(helper.getLevel());
        helper.assertTrue(e instanceof GuhNpcEntity n && n.getKind() == GuhNpcEntity.Kind.WEKKERGUH,
            "the Wekkerguh is the WEKKERGUH npc");
        e.discard();
        helper.succeed();
    }

    /** De post werkt alleen in een droom, naar een bezocht eiland; de fontein vertelt een droom. */
    @GuhTest(template = TUIN, batch = BATCH)
    public static void postEnFontein(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        // Clearing the flag first means the test does not depend on "badje" data saved by an
        // earlier run.
        DroomBezocht.zet(p, "badje", false);

        // post checks the dream state before anything else, so a player in the test level gets
        // false here.
        helper.assertFalse(DroomBrievenbusBlock.post(p, "badje"), "no post outside a dream");
        helper.assertTrue(DroomBezocht.bezocht(p, "plein"), "the plein is always known");
        helper.assertFalse(DroomBezocht.bezocht(p, "badje"), "the badje not yet");

        DroomBezocht.zet(p, "badje", true);
        helper.assertTrue(DroomBezocht.bezocht(p, "badje"), "visited: a known address");
        // This only checks for non-empty text. The fallback "nergens" line would also be
        // non-empty.
        helper.assertTrue(DroomBezocht.lijst(p).getString().length() > 0, "the plein's bus lists it");
        DroomBezocht.zet(p, "badje", false);

        // Because p is the thrower, droom picks another online player, or p itself when p is
        // alone. baas is therefore never null, and the "droomt" branch is used.
        Component droom = DroomFontein.droom(
            helper.getLevel().getServer(), p, helper.getLevel().getRandom());
        helper.assertTrue(droom != null && !droom.getString().isBlank(), "the fountain tells a dream");

        // BUSSEN must match DroomEilanden.IDS one for one, the plein included.
        helper.assertTrue(DroompleinFeature.BRIEVENBUSSEN.size() == DroomEilanden.IDS.size(),
            "a brievenbusje per island and the plein");
        helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
        helper.succeed();
    }

}
