/*
 * Game tests for the hooks that SafariKoppelingen.register installs. They read the static fields
 * on Fotograaf, Rollen and SafariWinkel, so they depend on register having filled them. One test
 * checks the birthday predicate against today's species and a made-up name. One checks the
 * zone-painting lookup for a mapped and an unmapped zone. One gives a board to a fake player and
 * asks the shop for the lion board.
 */
package nl.qualero.guhs.feature.safari;

import net.minecraft.gametest.framework.GameTestHelper;

import nl.qualero.guhs.feature.safari.camera.Fotograaf;
import nl.qualero.guhs.feature.safari.lobby.Rollen;
import nl.qualero.guhs.feature.safari.lobby.SafariWinkel;
import nl.qualero.guhs.feature.safari.momenten.Momenten;
import nl.qualero.guhs.feature.safari.verblijf.VerblijfWinkel;
import nl.qualero.guhs.feature.safari.verblijf.VerblijfsbordItem;
import nl.qualero.guhs.gametest.GuhTest;

public class SafariKoppelingenGameTests {

    private static final String BATCH = "safari";

    /** De camera herkent de jarige soort van vandaag, en alleen die. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void jarigeSoortVoorDeCamera(GameTestHelper helper) {
        String jarig = Momenten.jarigeSoort();
        helper.assertTrue(jarig != null && !jarig.isEmpty(), "there is a birthday species today");
        helper.assertTrue(Fotograaf.JARIG.test(jarig), "the camera knows the birthday species " + jarig);
        helper.assertTrue(!Fotograaf.JARIG.test("geen_dier"), "other species are not jarig");
        helper.succeed();
    }

    /** De savanne geeft een echt schilderij, de entree geeft er geen. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void zoneSchilderij(GameTestHelper helper) {
        // savanne maps to safari_savanne in ZONE_SCHILDERIJ. entree has no entry, so its lookup
        // must come back empty.
        var s = Rollen.zoneSchilderij.apply(helper.getLevel().getServer(), "savanne");
        helper.assertTrue(s.is(net.minecraft.world.item.Items.PAINTING) && s.has(net.minecraft.core.component.DataComponents.PAINTING_VARIANT),
                "the savanne expert gives the savanne painting");
        helper.assertTrue(Rollen.zoneSchilderij.apply(helper.getLevel().getServer(), "entree").isEmpty(),
                "no painting for the entree");
        helper.succeed();
    }

    /** Geven levert het bord van de Gouden dikdik; de winkel verkoopt het leeuwenbord. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void bordbonGeeftGoudenDikdik(GameTestHelper helper) {
        // A fake player with a random UUID keeps each run's Safari data apart. Its inventory is
        // cleared first so a leftover board cannot satisfy the search.
        var p = net.neoforged.neoforge.common.util.FakePlayerFactory.get(
                helper.getLevel(), new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "safari_koppel_test"));
        p.getInventory().clearContent();

        VerblijfWinkel.geef(p, "gouden_dikdik");
        boolean gevonden = false;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++)
            if ("gouden_dikdik".equals(VerblijfsbordItem.soort(p.getInventory().getItem(i)))) gevonden = true;
        helper.assertTrue(gevonden, "the Gouden dikdik's board is in the inventory");

        // De winkel verkoopt borden van dieren die in het park leven.
        helper.assertTrue("leeuw".equals(VerblijfsbordItem.soort(SafariWinkel.borden.apply("leeuw"))),
                "the giftshop sells S5's lion board");

        // Cleanup: empty the inventory and wipe this player's SafariSpeler data so nothing
        // outlasts the test.
        p.getInventory().clearContent();
        nl.qualero.guhs.feature.safari.kern.SafariSpeler.wis(helper.getLevel().getServer(), p.getUUID());
        helper.succeed();
    }
}
