/*
 * Game tests for the finishing features of the erfenis mode: the estate agent's tour steps,
 * Sherlock's reward flags, Oma's orders, the detective bureau's end look, Opa's cellar, the first
 * Houtzagerij's price and reuse of one tour Guhrrit. Tests that need a player build a fake one
 * with speler and fetch that player's Base from the server-wide ErfenisData. They remove that Base
 * again in a finally block, so a failed assertion still drops the test village. Other tests build
 * a standalone Base with Base.nieuw and never touch ErfenisData. Every Base gets the same start
 * time T0.
 */
package nl.qualero.guhs.feature.erfenis;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.erfenis.kaart.BestelData;
import nl.qualero.guhs.feature.erfenis.kaart.BestelGoed;
import nl.qualero.guhs.feature.erfenis.kaart.Bestelling;
import nl.qualero.guhs.feature.erfenis.kaart.Bestellingen;
import nl.qualero.guhs.feature.erfenis.sherlock.Guhrrit;
import nl.qualero.guhs.feature.erfenis.vorm.GebouwVormen;
import nl.qualero.guhs.gametest.GuhTest;

/** Afwerking: makelaar, Sherlock-beloningen, Oma's bestellingen, detectivebureau-eindlook, Opa's kelder. */
public class AfwerkingGameTests {

    /**
     * Puts every test here in one GameTest batch.
     */
    private static final String BATCH = "erfenis_afwerking";
    /**
     * Fixed "now" passed to every Base and order roll, so the results never depend on the wall
     * clock.
     */
    private static final long T0 = 1000000000L;

    /**
     * Each call uses a random UUID, so every player gets its own fresh village key in ErfenisData.
     * The player is placed at relative (1,1,1), and the +0.5 on x and z centres it on that block.
     */
    private static ServerPlayer speler(GameTestHelper helper, String naam) {
        ServerPlayer p = FakePlayerFactory.get(helper.getLevel(),
                new com.mojang.authlib.GameProfile(UUID.randomUUID(), naam));
        BlockPos o = helper.absolutePos(new BlockPos(1, 1, 1));
        p.snapTo(o.getX() + 0.5, o.getY(), o.getZ() + 0.5);
        return p;
    }

    // --- De makelaarstour ---

    @GuhTest(template = "empty", batch = BATCH)
    public static void makelaarstour(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ErfenisData data = ErfenisData.get(level.getServer());
        ServerPlayer p = speler(helper, "Tourguh");
        // Creates or fetches the Base keyed by this player's UUID; the finally below removes it
        // whatever happens.
        Base b = data.vanSpeler(p.getUUID(), "Tourguh", T0);
        try {
            helper.assertTrue(b.tutorial == 0, "the tour has not started");

            // Momenten voor de aankomst tellen niet.
            Makelaarstour.opMoment(p, "hoeve_level:2");
            // Before "aangekomen" the tour sits at step 0 and ignores every other moment, even the
            // final Hoeve 2.
            helper.assertTrue(b.tutorial == 0, "Hoeve 2 before arriving does not end a tour that never began");
            Makelaarstour.opMoment(p, "plukje_opgeruimd:1");
            helper.assertTrue(b.tutorial == 0, "nothing before arriving");

            // Only "aangekomen" moves step 0 to 1. Repeating it, or sending later moments early,
            // keeps it at 1.
            Makelaarstour.opMoment(p, "aangekomen");
            helper.assertTrue(b.tutorial == 1, "arrived: step 1 (clear a plukje)");
            Makelaarstour.opMoment(p, "aangekomen"); // twee keer geeft niet twee stappen
            Makelaarstour.opMoment(p, "gebouw_gebouwd:kippenhok"); // te vroeg: geen stap
            Makelaarstour.opMoment(p, "bewoners:1");
            helper.assertTrue(b.tutorial == 1, "later moments out of order don't skip steps");

            // A count of 5 still counts as the cleared plukje, so the step does not wait for
            // exactly one.
            Makelaarstour.opMoment(p, "plukje_opgeruimd:5");
            helper.assertTrue(b.tutorial == 2, "plukje cleared: step 2 (Kippenhok)");
            Makelaarstour.opMoment(p, "gebouw_gebouwd:bakkerij"); // niet de Kippenhok
            helper.assertTrue(b.tutorial == 2, "another building is not the Kippenhok");
            Makelaarstour.opMoment(p, "gebouw_gebouwd:kippenhok");
            helper.assertTrue(b.tutorial == 3, "Kippenhok: step 3 (first resident)");
            Makelaarstour.opMoment(p, "bewoners:1");
            helper.assertTrue(b.tutorial == 4, "resident: step 4 (first order)");
            Makelaarstour.opMoment(p, "bestelling_geleverd:1");
            helper.assertTrue(b.tutorial == 5, "order: step 5 (Hoeve 2)");
            helper.assertTrue(!b.decoOpslag.containsKey("borstbeeld_makelaar"), "no goodbye present yet");

            // Reaching Hoeve 2 at step 5 ends the tour at 6. It adds one bust and one letterbox to
            // decoOpslag.
            Makelaarstour.opMoment(p, "hoeve_level:2");
            helper.assertTrue(b.tutorial == 6, "Hoeve 2: the tour is done");
            helper.assertTrue(b.decoOpslag.getOrDefault("borstbeeld_makelaar", 0) == 1
                            && b.decoOpslag.getOrDefault("brievenbus", 0) == 1,
                    "his bust and the letterbox are in the decoschuurtje");

            // A later Hoeve level after the tour is done leaves the bust count at 1.
            Makelaarstour.opMoment(p, "hoeve_level:3"); // het weggeefcadeau komt maar een keer
            helper.assertTrue(b.decoOpslag.getOrDefault("borstbeeld_makelaar", 0) == 1,
                    "the goodbye present comes once");

            // Een later Hoeve-niveau tijdens de tour sluit hem meteen af; zolang de
            // makelaar er nog is, komen er geen ansichtkaarten.
            ServerPlayer q = speler(helper, "Snelguh");
            // A second player checks the shortcut: the tour is at step 1 when the Hoeve jumps
            // ahead.
            Base c = data.vanSpeler(q.getUUID(), "Snelguh", T0);
            try {
                Makelaarstour.opMoment(q, "aangekomen");
                // Postcards are held back while the tour runs, so this Hoeve 3 moment gives none.
                Afwerking.opMoment(q, "hoeve_level:3");
                helper.assertTrue(c.ansichtkaarten() == 0, "no postcards while he is still here");
                // A Hoeve level above 2 mid-tour jumps straight from step 1 to the final step 6.
                Makelaarstour.opMoment(q, "hoeve_level:4");
                helper.assertTrue(c.tutorial == 6, "a later Hoeve level ends the tour at once");
            } finally {
                data.verwijder(q.getUUID());
            }

            // De eerste ansichtkaart komt op Hoeve 3, met het Kaartjesbord en de kaart zelf.
            Afwerking.opMoment(p, "hoeve_level:3");
            // The Hoeve 3 card is recorded as the find "ansichtkaart_4". It also puts a board in
            // decoOpslag and a paper item in the inventory.
            helper.assertTrue(b.vondsten.contains("ansichtkaart_4") && b.ansichtkaarten() == 1,
                    "the first postcard at Hoeve 3");
            helper.assertTrue(b.decoOpslag.getOrDefault("kaartjesbord", 0) == 1,
                    "the Kaartjesbord in the decoschuurtje");
            helper.assertTrue(p.getInventory().contains((ItemStack s) -> s.is(Items.PAPER)),
                    "the card itself in your pockets");
            // Repeating the same level adds no card; each card is tied to its level.
            Afwerking.opMoment(p, "hoeve_level:3"); // geen tweede kaart voor hetzelfde niveau
            helper.assertTrue(b.ansichtkaarten() == 1, "the same card never twice");

            // Staat er al een Kaartjesbord in het dorp, dan komt er geen tweede,
            // en levert elke extra kaart Knusheid op.
            int knusZonder = b.knusheid();
            // Moves the board from storage into the village's placed deco, to test the path where
            // a board already stands.
            b.decoOpslag.remove("kaartjesbord");
            b.deco.add(new Base.Deco("kaartjesbord", 60, 60, 0));
            // One call catches up on every missed level: cards for 4, 5, 6 and 7, plus the first
            // one, make 5.
            Afwerking.opMoment(p, "hoeve_level:7"); // cumulatief: 4, 5, 6 & 7
            helper.assertTrue(b.ansichtkaarten() == 5,
                    "five cards by Hoeve 7 (" + b.ansichtkaarten() + ")");
            helper.assertTrue(!b.decoOpslag.containsKey("kaartjesbord"),
                    "no second board while one stands in the village");
            // Four extra cards at 2 Knusheid each give 8, because the board is placed.
            helper.assertTrue(b.knusheid() - knusZonder == 8,
                    "the placed board: 2 Knusheid per extra card (" + (b.knusheid() - knusZonder) + ")");
            // Hoeve 10 adds nothing: five cards is the most this path hands out.
            Afwerking.opMoment(p, "hoeve_level:10");
            helper.assertTrue(b.ansichtkaarten() == 5, "only five come by post");
        } finally {
            data.verwijder(p.getUUID());
        }
        helper.succeed();
    }

    // --- Sherlocks beloningen ---

    @GuhTest(template = "empty", batch = BATCH)
    public static void sherlockBeloningen(GameTestHelper helper) {
        // Een vol dorp, maar zonder de beloning blijft het recept geheim.
        Base b = Base.nieuw(UUID.randomUUID(), "Bakguh", 0, 0, T0);
        // Unlocks everything, sets Hoeve 10 and a large purse, so only the secret-recipe lock can
        // refuse the choice.
        b.allesOpen();
        b.hoeve().level = 10;
        b.guhlden = 1_000_000;
        Gebouw bak = b.nieuwGebouw(GebouwType.BAKKERIJ, 1, 53, 41, 0, T0);
        List<Recept> recepten = Productie.recepten(GebouwType.BAKKERIJ);
        // Finds the recipe index by id, keeping the last match; -1 stays if the Bakkerij has none.
        int thee = -1;
        for (int i = 0; i < recepten.size(); i++) {
            thee = recepten.get(i).id().equals("theetaartje") ? i : thee;
        }
        helper.assertTrue(thee >= 0, "the Bakkerij knows Opa's theetaartjes");
        helper.assertTrue(recepten.get(thee).uit() == Goed.KOEK && recepten.get(thee).uitN() == 2,
                "two koek per batch");

        // kies answers null on success or a Fout whose key names the refusal.
        Base.Fout f = b.kies(bak.id, thee);
        helper.assertTrue(f != null && "erfenis.fout.recept_geheim".equals(f.key()),
                "secret before the reward");
        // Adding the flag straight to beloningen is enough to unlock the recipe.
        b.beloningen.add("recept_theetaartje");
        helper.assertTrue(b.kies(bak.id, thee) == null && Productie.recept(bak).id().equals("theetaartje"),
                "chosen after the reward");

        // De vlaggen worden mee opgeslagen.
        Base terug = Base.load(b.save());
        // A save/load round trip must keep the reward flags.
        helper.assertTrue(terug.beloningen.contains("recept_theetaartje"), "the reward flags are saved");

        // Beloningen komen in het dorp en als boeken in de inventaris; zonder
        // iemand in het dorp wordt de Hoeve bij het volgende bezoek gestempeld.
        ServerLevel level = helper.getLevel();
        ErfenisData data = ErfenisData.get(level.getServer());
        ServerPlayer p = speler(helper, "Speurguh");
        Base eigen = data.vanSpeler(p.getUUID(), "Speurguh", T0);
        try {
            // Rewards go through the player: the flags are copied into the player's own Base, and
            // written books land in the inventory.
            Afwerking.beloning(p, "testament");
            Afwerking.beloning(p, "opas_kelder");
            helper.assertTrue(eigen.beloningen.containsAll(java.util.List.of("testament", "opas_kelder")),
                    "mirrored into the village");
            // With nobody present, the flag moetStempelen makes the next visit restamp the Hoeve.
            helper.assertTrue(eigen.moetStempelen,
                    "nobody there: the Hoeve (with its kelder) is stamped on the next visit");
            // Counts written books over every inventory slot: one each for the two rewards.
            int boeken = 0;
            for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
                boeken += p.getInventory().getItem(i).is(Items.WRITTEN_BOOK) ? 1 : 0;
            }
            helper.assertTrue(boeken == 2, "the testament and Opa's diary as books (" + boeken + ")");
            Afwerking.beloning(p, "testament"); // een tweede keer geeft geen tweede vlag
            // Counting matches in the stream catches a duplicate that contains alone would miss.
            helper.assertTrue(eigen.beloningen.stream().filter("testament"::equals).count() == 1,
                    "a flag once");
        } finally {
            data.verwijder(p.getUUID());
        }
        helper.succeed();
    }

    // --- Oma's bestellingen ---

    @GuhTest(template = "empty", batch = BATCH)
    public static void omaBestelt(GameTestHelper helper) {
        // oma counts Oma carts. gewoon counts ordinary carts only in runs where Oma is allowed, so
        // both numbers come from the same setting.
        int oma = 0;
        int gewoon = 0;
        // 40 seeds, each with and without Oma, make 80 rolls. Each roll starts from an empty
        // Speler.
        for (long seed = 1; seed <= 40; seed++) {
            for (boolean metOma : new boolean[] {false, true}) {
                BestelData.Speler s = new BestelData.Speler();
                Bestellingen.bijwerken(s, omgeving(metOma), seed, new UUID(9, seed), T0, false);
                for (Bestelling k : s.karren) {
                    helper.assertTrue(metOma || !k.oma, "no Oma without the reward");
                    if (k.oma) {
                        oma++;
                    } else if (metOma) {
                        gewoon++;
                    }
                }
                // The star order is never Oma's, whatever the setting.
                helper.assertTrue(s.ster == null || !s.ster.oma, "never the star order");
                // Round-trips the first cart through save/load to check the oma flag survives.
                Bestelling terug = s.karren.isEmpty() ? null : Bestelling.load(s.karren.get(0).save());
                helper.assertTrue(terug == null || terug.oma == s.karren.get(0).oma, "saved");
            }
        }
        // Oma komt vaak, maar er blijven meer gewone bestellingen.
        helper.assertTrue(oma > 0 && gewoon > oma,
                "Oma comes often, not always (" + oma + " of " + (oma + gewoon) + ")");
        helper.succeed();
    }

    /**
     * Fixed surroundings: three neighbours, Hoeve and market square at 4, and every good makeable.
     * Only the Oma switch differs between runs.
     */
    private static Bestellingen.Omgeving omgeving(boolean oma) {
        List<Bestellingen.Buur> buren = List.of(
                new Bestellingen.Buur(new UUID(7, 1), "Knabbeldorp", -877640, 3),
                new Bestellingen.Buur(new UUID(7, 2), "Kaasdijk", -6563598, 4),
                new Bestellingen.Buur(new UUID(7, 3), "Vadsveen", -4656485, 5));
        return new Bestellingen.Omgeving() {
            @Override
            public List<Bestellingen.Buur> buren() {
                return buren;
            }

            @Override
            public int hoeve() {
                return 4;
            }

            @Override
            public int marktplein() {
                return 4;
            }

            @Override
            public boolean kanMaken(BestelGoed g) {
                // Answering true keeps every good in the pool, so no order is dropped for lack of
                // production.
                return true;
            }

            @Override
            public boolean oma() {
                return oma;
            }
        };
    }

    // --- Het detectivebureau: de eindlook ---

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void bureauEindlook(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Base b = Base.nieuw(UUID.randomUUID(), "Bureauguh", 0, 0, T0);
        b.allesOpen();
        b.hoeve().level = 10;
        // Builds the bureau on a Base that was never stored in ErfenisData, so there is nothing to
        // remove afterwards.
        Gebouw g = b.nieuwGebouw(GebouwType.DETECTIVEBUREAU, 2, 1, 1, 0, T0);

        // The origin is shifted -1 on x and z. hoogste then adds the building's own x and z on
        // top.
        BlockPos o = helper.absolutePos(new BlockPos(0, 0, 0)).offset(-1, 0, -1);
        // Stamps the same building twice in the same spot, without and then with the flag
        // "bureau_eindlook", and compares the highest layers.
        int gewoon = hoogste(level, o, g, b);
        b.beloningen.add("bureau_eindlook");
        int eind = hoogste(level, o, g, b);
        helper.assertTrue(eind > gewoon,
                "the end look is taller (" + gewoon + " -> " + eind + ")");
        helper.succeed();
    }

    /** Stempelt het gebouw en geeft de hoogste niet-lege laag boven de grond. */
    private static int hoogste(ServerLevel level, BlockPos o, Gebouw g, Base b) {
        // Stamping queues work; klaarNu runs the queue, so the blocks exist before the scan.
        Stempel.gebouw(level, o, b, g);
        nl.qualero.guhs.feature.erfenis.vorm.GebouwVormen.klaarNu();
        // Scans x below g.b(), z below g.d() and y from 1 to 19, keeping the highest non-air y.
        // Layer 0 is skipped, and all air gives 0.
        int top = 0;
        for (int x = 0; x < g.b(); x++) {
            for (int z = 0; z < g.d(); z++) {
                for (int y = 1; y < 20; y++) {
                    if (!level.getBlockState(o.offset(g.x + x, y, g.z + z)).isAir()) {
                        top = Math.max(top, y);
                    }
                }
            }
        }
        return top;
    }

    // --- Opa's kelder: toegang op de Hoeve, dagboek op een lessenaar ---

    @GuhTest(template = "empty", batch = BATCH)
    public static void opasKelder(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Een vlak terrein: aarde eronder, een houten vloer in het gras, lucht erboven.
        BlockPos hoek = helper.absolutePos(new BlockPos(0, 7, 0));
        for (int x = 0; x < 11; x++) {
            for (int z = 0; z < 11; z++) {
                for (int y = -6; y <= 3; y++) {
                    level.setBlock(hoek.offset(x, y, z),
                            y < 0 ? Blocks.DIRT.defaultBlockState()
                                    : y == 0
                                    ? (x > 1 && x < 9 && z > 1 && z < 7
                                    ? Blocks.OAK_PLANKS.defaultBlockState()
                                    : Blocks.GRASS_BLOCK.defaultBlockState())
                                    : Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }

        // Stamps the cellar into the 11×11 area whose corner is hoek.
        OpasKelder.stempel(level, hoek, 11, 11);

        // Zoek het luik in de vloer.
        BlockPos luik = null;
        // Searches the floor layer for a trapdoor; if there are several, the last one found wins.
        for (int x = 0; x < 11; x++) {
            for (int z = 0; z < 11; z++) {
                if (level.getBlockState(hoek.offset(x, 0, z)).getBlock() instanceof TrapDoorBlock) {
                    luik = hoek.offset(x, 0, z);
                }
            }
        }
        helper.assertTrue(luik != null, "a trapdoor in the floor");
        // lz is the trapdoor's z relative to hoek. At most 6 keeps it within the plank floor's z
        // range of 2..6.
        int lz = luik.getZ() - hoek.getZ();
        helper.assertTrue(lz <= 6, "the trapdoor sits in the Hoeve's floor (not the yard) when there is room");
        // Each of the four blocks below the trapdoor must be a ladder that canSurvive, which
        // checks its support.
        for (int y = 1; y <= 4; y++) {
            BlockPos l = luik.below(y);
            helper.assertTrue(level.getBlockState(l).is(Blocks.LADDER)
                            && level.getBlockState(l).canSurvive(level, l),
                    "a ladder down at -" + y);
            helper.assertTrue(level.getBlockState(l).getValue(LadderBlock.FACING) != null, "ladder facing");
        }
        // Een kelder om in te staan, met een lantaarn en het dagboek op de lessenaar.
        helper.assertTrue(level.getBlockState(hoek.offset(3, -4, 4)).isAir()
                        && level.getBlockState(hoek.offset(3, -3, 4)).isAir()
                        && level.getBlockState(hoek.offset(5, -2, 5)).is(Blocks.LANTERN),
                "room to stand in the cellar, the lantern above the rug");
        // The pattern match binds the lectern only when the block entity really is one, then
        // checks it holds a book.
        helper.assertTrue(level.getBlockEntity(hoek.offset(5, -4, 2)) instanceof LecternBlockEntity le
                         && !le.getBook().isEmpty(),
                "Opa's diary on the lectern");

        // Twee keer stempelen laat alles hetzelfde.
        OpasKelder.stempel(level, hoek, 11, 11);
        // Restamping must not remove or replace the trapdoor.
        helper.assertTrue(level.getBlockState(luik).getBlock() instanceof TrapDoorBlock,
                "stamping twice keeps it the same");

        // Een taak achter de stempelwachtrij wordt uitgevoerd.
        boolean[] gedaan = {false};
        GebouwVormen.daarna(level, () -> gedaan[0] = true);
        GebouwVormen.klaarNu();
        helper.assertTrue(gedaan[0], "a job behind the stamp queue runs");

        helper.succeed();
    }

    // --- Houtzagerij zonder planken ---

    @GuhTest(template = "empty", batch = BATCH)
    public static void houtzagerijZonderPlanken(GameTestHelper helper) {
        // Price of the first Houtzagerij: some Guhlden, up to 300, and no planks. Level 2 asks
        // planks again.
        Prijzen.Prijs eerste = Prijzen.gebouw(GebouwType.HOUTZAGERIJ, 1);
        helper.assertTrue(!eerste.goederen().containsKey(Goed.PLANK), "a new Houtzagerij asks no planks");
        helper.assertTrue(eerste.guhlden() > 0 && eerste.guhlden() <= 300, "it still costs a few Guhlden");
        helper.assertTrue(Prijzen.gebouw(GebouwType.HOUTZAGERIJ, 2).goederen().getOrDefault(Goed.PLANK, 0) > 0,
                "upgrades still ask planks (by then it makes them)");

        // Zonder een enkele plank is de eerste Houtzagerij toch te betalen.
        ErfenisData data = ErfenisData.get(helper.getLevel().getServer());
        ServerPlayer p = speler(helper, "Plankloosguh");
        Base b = data.vanSpeler(p.getUUID(), "Plankloosguh", T0);
        try {
            // Subtracting the current plank count brings the stock to exactly zero.
            b.verander(Goed.PLANK, -b.goed(Goed.PLANK));
            helper.assertTrue(b.heeft(Goed.PLANK) == 0, "all planks spent");
            // kanBetalen returns null when the price can be paid.
            helper.assertTrue(b.kanBetalen(eerste) == null, "without planks the Houtzagerij can still be paid");
        } finally {
            data.verwijder(p.getUUID());
        }
        helper.succeed();
    }

    // --- Eén Guhrrit voor de hele tour ---

    @GuhTest(template = "empty", batch = BATCH)
    public static void eenTourGuhrrit(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer p = speler(helper, "Tourguh2");
        // Every tour step uses this per-player key, so later spawns find the existing Guhrrit.
        String sleutel = Makelaarstour.sleutel(p);

        // Three spawns at different spots and angles with one key all return the same entity. The
        // last passes true and switches it to the holiday kind.
        GuhNpcEntity a = Guhrrit.verschijn(level, helper.absolutePos(new BlockPos(1, 1, 1)), 0.0F, false, sleutel);
        GuhNpcEntity c = Guhrrit.verschijn(level, helper.absolutePos(new BlockPos(5, 1, 6)), 90.0F, false, sleutel);
        GuhNpcEntity d = Guhrrit.verschijn(level, helper.absolutePos(new BlockPos(2, 1, 3)), 0.0F, true, sleutel);
        try {
            helper.assertTrue(a != null && a == c && c == d, "the next tour steps reuse the same Guhrrit");
            helper.assertTrue(d.getKind() == GuhNpcEntity.Kind.GUHRRIT_VAKANTIE,
                    "the goodbye still puts on his holiday clothes");
            // Counts GuhNpcEntity instances within 12 blocks of the test origin; exactly one must
            // exist.
            int n = level.getEntitiesOfClass(GuhNpcEntity.class,
                    new AABB(helper.absolutePos(BlockPos.ZERO)).inflate(12)).size();
            helper.assertTrue(n == 1, "one Guhrrit in the village, not " + n);
        } finally {
            // Removes the Guhrrit even when an assertion fails.
            Guhrrit.weg(a);
        }
        helper.succeed();
    }
}
