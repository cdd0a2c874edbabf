/*
 * GameTests for the dream world that check which island a carried item leads to, the progress
 * pieces with the finale and Snoes, tucking a guh into the box with a knuffel, and the island
 * layout, placeholders and json reading. Every test uses the same template and batch, gets a fresh
 * player from speler, removes its players again and ends with succeed.
 */
package nl.qualero.guhs.feature.dromen;

import com.google.gson.JsonParser;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.blub.BlubSnoes;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModEntities;

/**
 * GameTests voor Dromenland.
 */
public class DroomGameTests {
    /**
     * Template shared by all four tests; BATCH groups them together.
     */
    private static final String TUIN = "landdiertjes_test_tuin";
    private static final String BATCH = "dromen";

    /**
     * Mock player in survival with an empty inventory and reset dream progress, so state left by
     * an earlier test cannot leak in; callers remove it with removePlayerImmediately when done.
     */
    static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        p.getInventory().clearContent();
        DroomVoortgang.reset(p);
        return p;
    }

    // Welk eiland een meegenomen item laat dromen; niets of gewone blokken geven het plein.
    @GuhTest(template = TUIN, batch = BATCH)
    public static void droomStartPerItem(GameTestHelper helper) {
        // An empty stack and an ordinary block both fall back to the plein.
        helper.assertTrue(DroomStart.eilandVoor(ItemStack.EMPTY).equals(DroomEilanden.PLEIN), "nothing: the plein");
        helper.assertTrue(DroomStart.eilandVoor(new ItemStack(Items.DIRT)).equals(DroomEilanden.PLEIN),
                "dirt: the plein");
        // Pairs of item id and expected island; two different items both lead to LIEDJES.
        String[][] verwacht = {
                {"guhs:knuffelbad_badeendje", DroomEilanden.BADJE},
                {"guhs:sterrenlantaarn", DroomEilanden.STERREN},
                {"guhs:roze_guh_koek", DroomEilanden.HERINNERING},
                {"guhs:lampion_mint", DroomEilanden.MOLENTJE},
                {"guhs:knuffel_normal", DroomEilanden.LIEDJES},
                {"guhs:pink_kussen", DroomEilanden.LIEDJES},
        };
        for (String[] v : verwacht) {
            var item = BuiltInRegistries.ITEM.getValue(Identifier.parse(v[0]));
            // The comparison with AIR catches an id that is not registered, since the item
            // registry hands back air for unknown ids.
            helper.assertTrue(item != Items.AIR, "item exists: " + v[0]);
            helper.assertTrue(DroomStart.eilandVoor(new ItemStack(item)).equals(v[1]), v[0] + " -> " + v[1]);
        }
        helper.succeed();
    }

    // De voortgang: stukjes, finale, Snoes, luisteraars en reset.
    @GuhTest(template = TUIN, batch = BATCH)
    public static void voortgangEnSnoes(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        // One-element array so the listener lambda can count; it only counts calls for p, since
        // other players can fire listeners too.
        final int[] gehoord = {0};
        DroomVoortgang.luister((sp, wat) -> { if (sp == p) gehoord[0]++; });

        helper.assertFalse(DroomVoortgang.alleStukjes(p) || BlubSnoes.heeft(p), "starts empty");
        for (DroomVoortgang.Stukje s : DroomVoortgang.Stukje.values())
            helper.assertTrue(DroomVoortgang.geef(p, s), "new piece " + s.id());
        // geef gives true only for a new piece, so giving STER a second time must give false.
        helper.assertFalse(DroomVoortgang.geef(p, DroomVoortgang.Stukje.STER), "a piece only once");
        helper.assertTrue(DroomVoortgang.alleStukjes(p) && !DroomVoortgang.finaleKlaar(p),
                "all five, no finale yet");

        DroomVoortgang.zetFinale(p);
        helper.assertTrue(DroomVoortgang.finaleKlaar(p) && BlubSnoes.heeft(p),
                "the finale helps Snoes: wild Blubs open up");
        // At least rather than exactly seven, so extra notifications do not fail the test.
        helper.assertTrue(gehoord[0] >= 7, "listeners heard the pieces, the finale and snoes: " + gehoord[0]);

        // Reset must clear both the piece count and Snoes.
        DroomVoortgang.reset(p);
        helper.assertFalse(DroomVoortgang.aantal(p) > 0 || BlubSnoes.heeft(p), "reset forgets everything");
        helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
        helper.succeed();
    }

    // Een guh instoppen in de doos, met een knuffel mee, en weer wekken.
    @GuhTest(template = TUIN, batch = BATCH)
    public static void instoppenInDeDoos(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        // Test-relative positions; DroomSlapen works on world coordinates, hence absolutePos
        // below.
        BlockPos doos = new BlockPos(6, 2, 6);
        helper.setBlock(doos, DromenFeature.DOOS_KNABBELS.get());
        GuhEntity guh = helper.spawn(ModEntities.GUH.get(), new BlockPos(9, 2, 9));
        guh.tame(p);

        BlockPos abs = helper.absolutePos(doos);
        p.snapTo(abs.getX() + 2.5, abs.getY(), abs.getZ() + 0.5);
        // The static flag is saved and forced on, then restored in finally so a failed assertion
        // does not leave it set for other tests.
        boolean voor = DroomSlapen.altijd;
        DroomSlapen.altijd = true;
        try {
            Item knuffel = BuiltInRegistries.ITEM.getValue(Identifier.parse("guhs:knuffel_normal"));
            // A stack of three: tucking in takes one along, so two stay in hand and DroomReis.mee
            // holds the knuffel.
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(knuffel, 3));
            helper.assertTrue(DroomSlapen.instoppen(p, abs), "tucked in");
            helper.assertTrue(DroomSlapen.isIngestopt(guh) && DroomSlapen.ingestopt(p) == guh,
                    "the player's guh is tucked in");
            helper.assertTrue(guh.position().distanceToSqr(Vec3.atBottomCenterOf(abs)) < 0.3,
                    "it lies in the box");
            helper.assertTrue(p.getMainHandItem().getCount() == 2
                    && DroomReis.mee(p).is(knuffel), "one knuffel went along");
            helper.assertTrue(DroomStart.eilandVoor(DroomReis.mee(p)).equals(DroomEilanden.LIEDJES),
                    "a knuffel dreams of the Slaapliedjesheuvels");

            // Een tweede speler bij dezelfde doos stopt niemand in.
            ServerPlayer ander = speler(helper);
            // instoppen still answers true for the second player, but no guh becomes tucked in for
            // them.
            helper.assertTrue(DroomSlapen.instoppen(ander, abs) && DroomSlapen.ingestopt(ander) == null,
                    "the box is taken (a message, nothing else)");

            // Waking the guh and then giving back what went along must restore the stack to three.
            DroomSlapen.wekGuh(p, false);
            DroomReis.geefMeeTerug(p);
            helper.assertFalse(DroomSlapen.isIngestopt(guh), "awake again");
            helper.assertTrue(p.getInventory().countItem(knuffel) == 3, "the knuffel came back");
            helper.getLevel().removePlayerImmediately(ander, Entity.RemovalReason.DISCARDED);
        } finally {
            DroomSlapen.altijd = voor;
        }
        helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
        helper.succeed();
    }

    // De indeling van de eilanden, de placeholders en het lezen van een eiland-json.
    @GuhTest(template = TUIN, batch = BATCH)
    public static void eilandenIndelingEnJson(GameTestHelper helper) {
        // Worked numbers: the plein has no angle and sits at (0, 96, 0); STERREN has angle 0, so x
        // = floor(120·sin 0) = 0 and z = floor(−120·cos 0) = −120.
        helper.assertTrue(DroomEilanden.midden(DroomEilanden.PLEIN).equals(new BlockPos(0, 96, 0)),
                "plein at the origin");
        helper.assertTrue(DroomEilanden.midden(DroomEilanden.STERREN).getZ() < -100
                && Math.abs(DroomEilanden.midden(DroomEilanden.STERREN).getX()) <= 1, "the Sterrenkussenveld lies north");
        for (String id : DroomEilanden.IDS)
            if (!id.equals(DroomEilanden.PLEIN)) {
                BlockPos m = DroomEilanden.midden(id);
                double d = Math.sqrt((double) m.getX() * m.getX() + (double) m.getZ() * m.getZ());
                // Tolerance of 2 because midden floors both coordinates; MOLENTJE at 72° gives
                // (114, −38), distance about 120.17.
                helper.assertTrue(Math.abs(d - 120) < 2, id + " lies 120 blocks out, got " + d);
                // The centre lies below VLIEG_VANAF, so dichtstbij compares distances and must
                // pick the island itself.
                helper.assertTrue(DroomEilanden.dichtstbij(Vec3.atCenterOf(m)).equals(id),
                        "closest island of its own centre: " + id);
                helper.assertTrue(DroomEilanden.placeholder(id).steiger() != null, id + " placeholder has a steiger");
            }
        // The plein placeholder gets one steiger per other island: IDS has 6 entries, so 5.
        helper.assertTrue(DroomEilanden.placeholder(DroomEilanden.PLEIN).steigers().size()
                == DroomEilanden.IDS.size() - 1, "the plein has a steiger per island");
        helper.assertTrue(DroomEilanden.placeholder(DroomEilanden.PLEIN).wekkerguh() != null,
                "the plein has a spot for the Wekkerguh");

        // The json has no template, so lees falls back to guhs:dromen/eiland_ plus the id;
        // wekkerguh and steigers are absent.
        DroomEilanden.Opzet o = DroomEilanden.lees(DroomEilanden.LIEDJES, JsonParser.parseString(
                "{\"versie\": 3, \"midden\": [20, 10, 22], \"aankomst\": {\"plek\": [1.5, 1, -4.5], \"yaw\": 90},"
                        + " \"steiger\": [0.5, 1, 30.5]}").getAsJsonObject());
        helper.assertTrue(o.versie() == 3 && o.midden().equals(new BlockPos(20, 10, 22))
                        && o.aankomst().yaw() == 90 && o.template().toString().equals("guhs:dromen/eiland_liedjes")
                        && o.steiger() != null,
                "an island json reads");

        ServerPlayer p = speler(helper);
        // magBouwen must allow building for a player who is not dreaming.
        helper.assertTrue(DroomRegels.magBouwen(p), "outside the dream you build as always");
        helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
        helper.succeed();
    }

}
