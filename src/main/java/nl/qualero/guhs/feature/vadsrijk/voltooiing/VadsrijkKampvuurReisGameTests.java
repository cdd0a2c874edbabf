/*
 * Game tests for campfire travel. Each test builds four lit campfires on stone pads and wraps them
 * in three in-memory zone pages, each made complete by an AtomicBoolean. It then prepares a
 * survival player who has every campfire marked as lit. speler sets static test switches on
 * KampvuurReizen, ZonePoortConfig and ZonePoort, and herstel puts them back in a finally block, so
 * the two must stay paired or later tests inherit the test zones. Each test opens the travel
 * screen with openVoorTest and checks what kies returns: null for a trip, otherwise a refusal
 * code.
 */
package nl.qualero.guhs.feature.vadsrijk.voltooiing;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;

import nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtBoek;
import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonRij;
import nl.qualero.guhs.feature.vadsrijk.kern.Gevecht;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoortConfig;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Gametests voor het reizen tussen kampvuren: alleen naar vuren van zones op 100 %, die open en
 * aangestoken zijn, en alleen als niets de reis blokkeert.
 */
public class VadsrijkKampvuurReisGameTests {
    private static final String BATCH = "vadsrijk_kampvuurreis";

    /**
     * Built fresh by every test: the constructor places blocks and builds the three pages, so it
     * needs the test's own helper and level.
     */
    private static final class Wereld {
        /** Vier kampvuren: twee in zone 1, één in zone 2 en één in zone 3. */
        final BlockPos vuurZone1A, vuurZone1B, vuurZone2, vuurZone3;
        /** Of het overige deel van de zone voltooid is. */
        final AtomicBoolean volZone1 = new AtomicBoolean();

        /**
         * Zone 2 starts incomplete everywhere; only geblokkeerd sets it, because that test needs a
         * reachable destination in a second zone.
         */
        final AtomicBoolean volZone2 = new AtomicBoolean();
        final AtomicBoolean volZone3 = new AtomicBoolean();
        /** De testboeken van de drie zones. */
        final Voltooiing.ZoneBoek boekZone1, boekZone2, boekZone3;

        Wereld(GameTestHelper helper) {
            ServerLevel sl = helper.getLevel();
            // The four campfires form a 10-block square: A at the corner, B 10 east, zone 2 10
            // south, zone 3 diagonal from A.
            vuurZone1A = helper.absolutePos(new BlockPos(2, 2, 2));
            vuurZone1B = vuurZone1A.east(10);
            vuurZone2 = vuurZone1A.south(10);
            vuurZone3 = vuurZone1A.east(10).south(10);

            for (BlockPos v : new BlockPos[]{vuurZone1A, vuurZone1B, vuurZone2, vuurZone3}) {
                // A 7 by 7 pad around each fire has stone one below and air at foot and head
                // height, which gives a landing spot beside the fire floor and headroom, as
                // lijstEnReis checks.
                for (int dx = -3; dx <= 3; dx++) {
                    for (int dz = -3; dz <= 3; dz++) {
                        sl.setBlockAndUpdate(v.offset(dx, -1, dz), Blocks.STONE.defaultBlockState());
                        sl.setBlockAndUpdate(v.offset(dx, 0, dz), Blocks.AIR.defaultBlockState());
                        sl.setBlockAndUpdate(v.offset(dx, 1, dz), Blocks.AIR.defaultBlockState());
                    }
                }
                // The campfire goes in after the clearing loop, which would otherwise have
                // overwritten it with air.
                sl.setBlockAndUpdate(v, Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, true));
            }

            // Only zone 1 passes true, which ends up as the extra flag on its kampvuur category;
            // zones 2 and 3 pass false.
            boekZone1 = pagina(1, List.of(vuurZone1A, vuurZone1B), volZone1, true);
            boekZone2 = pagina(2, List.of(vuurZone2), volZone2, false);
            boekZone3 = pagina(3, List.of(vuurZone3), volZone3, false);
        }

        String id(BlockPos b) {
            // Matches the Ding ids built in pagina ("vuur_" plus Voltooiing.sleutel), so a test
            // names a destination by its campfire position.
            return "vuur_" + Voltooiing.sleutel(b);
        }
    }

    /** Een testzone met een kampvuur-categorie voor `vuren` en een rest-ding dat `vol` volgt. */
    private static Voltooiing.ZoneBoek pagina(int n, List<BlockPos> vuren, AtomicBoolean vol, boolean vurenLater) {
        // Test page ids use a kampreistest_ prefix instead of NiemandslandBoek's
        // zone<nr>_niemandsland ids, and the reward is 0.
        String id = "kampreistest_zone" + n;
        return new Voltooiing.ZoneBoek(id, "vadsrijk.voltooiing.zone.zone" + n, "vr_kenner_van_zwamzoet", 0,
                () -> {
                    // Rebuilt on every call of the supplier. Each campfire reads
                    // Voltooiing.vuurAan for the player, and its second text key gets #1 or #2
                    // from its place in the list.
                    List<Voltooiing.Ding> vl = vuren.stream()
                            .map(b -> new Voltooiing.Ding("vuur_" + Voltooiing.sleutel(b),
                                    "vadsrijk.voltooiing.kampvuur.naam", "vadsrijk.kern.gebied.sporenwoud#"
                                    + (vuren.indexOf(b) + 1), "", "", false,
                                    p -> Voltooiing.vuurAan(p, b) ? Voltooiing.Staat.KLAAR : Voltooiing.Staat.NIETS,
                                    b))
                            .toList();
                    // The rest item has no position (null) and is KLAAR only while the zone's
                    // AtomicBoolean is set, so flipping volZoneN is how a test completes a zone
                    // whose fires are already lit.
                    Voltooiing.Ding rest = new Voltooiing.Ding("rest", "vadsrijk.voltooiing.cat.geheim", "", "",
                            "", false, p -> vol.get() ? Voltooiing.Staat.KLAAR : Voltooiing.Staat.NIETS, null);
                    return List.of(
                            new Voltooiing.Categorie("kampvuur", "vadsrijk.voltooiing.cat.kampvuur",
                                    "minecraft:campfire", vl, vurenLater),
                            new Voltooiing.Categorie("rest", "vadsrijk.voltooiing.cat.geheim",
                                    "minecraft:chest", List.of(rest)));
                });
    }

    private static ServerPlayer speler(GameTestHelper helper, Wereld w) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        SpelerData d = Spelers.data(p);
        // Wipes completion data and the checkpoint left by an earlier test, so results depend only
        // on what this test sets.
        d.extra.remove("voltooiing");
        d.checkpoint = null;
        Gevecht.zet(p, false);
        // Clears remembered travel state; lijstEnReis shows this also ends the wait after a trip.
        KampvuurReizen.vergeet(p.getUUID());
        // Testmodus aan met alleen de drie testzones; herstel zet dit weer uit.
        KampvuurReizen.TEST = true;
        KampvuurReizen.TEST_ZONES = List.of(w.boekZone1, w.boekZone2, w.boekZone3);
        // With TEST at 6 and the player's highest zone at 6, all three test zones count as open;
        // lijstEnReis lowers TEST to 2 to close zone 3.
        ZonePoortConfig.TEST = 6;
        ZonePoortConfig.TEST_BOEK = 0;
        ZonePoort.TEST_STRENG = true;
        ZonePoort.zetHoogste(p, 6);
        // Alle vuren gelden als aangestoken.
        for (BlockPos b : new BlockPos[]{w.vuurZone1A, w.vuurZone1B, w.vuurZone2, w.vuurZone3})
            Voltooiing.map(p, "vuren").putBoolean(Voltooiing.sleutel(b), true);
        // Every test starts standing beside campfire A of zone 1.
        staBij(p, w.vuurZone1A);
        return p;
    }

    private static void staBij(ServerPlayer p, BlockPos vuur) {
        // Stands the player two blocks south of the fire at its height, inside the cleared pad;
        // the block distance squared to the fire is then 4.
        p.snapTo(vuur.getX() + 0.5, vuur.getY(), vuur.getZ() + 2.5);
    }

    private static void herstel(ServerPlayer p) {
        // Undoes everything speler set. It runs in finally, so it runs even when an assertion
        // throws.
        KampvuurReizen.TEST = false;
        KampvuurReizen.TEST_ZONES = null;
        KampvuurReizen.vergeet(p.getUUID());
        ZonePoortConfig.TEST = null;
        ZonePoortConfig.TEST_BOEK = null;
        ZonePoort.TEST_STRENG = false;
        Gevecht.zet(p, false);
        Spelers.data(p).extra.remove("voltooiing");
        Spelers.data(p).checkpoint = null;
    }

    private static List<String> ids(ServerPlayer p) {
        // Destination ids in list order; the assertions compare with List.equals, so the order
        // (zone order, A before B) is part of what is tested.
        return KampvuurReizen.lijst(p).stream().map(KampvuurReizen.Vuur::id).toList();
    }

    /** Zonder zone op 100 % zijn er geen bestemmingen en wordt een keuze geweigerd. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void nietVolGeenReis(GameTestHelper helper) {
        Wereld w = new Wereld(helper);
        ServerPlayer p = speler(helper, w);
        try {
            helper.assertTrue(KampvuurReizen.lijst(p).isEmpty(),
                    "no zone at 100 %: no destinations, got " + ids(p));
            helper.assertTrue(!KampvuurReizen.vrij(p, w.boekZone1) && !KampvuurReizen.vrij(p, w.boekZone2),
                    "travel not unlocked");
            // Opens the screen as if campfire A were used, to show that kies is refused even with
            // a screen open.
            KampvuurReizen.openVoorTest(p, w.vuurZone1A);
            String r = KampvuurReizen.kies(p, w.id(w.vuurZone1B));
            helper.assertTrue("niet_vrij".equals(r),
                    "choosing anyway is refused (niet_vrij), got " + r);
            // Runs the completion check over the test pages; below 100 % no unlock may be
            // announced.
            Voltooiing.controleer(p, KampvuurReizen.TEST_ZONES);
            helper.assertTrue(!KampvuurReizen.gemeld(p, w.boekZone1.id()), "no unlock message below 100 %");
            // zoneNr gives 2 for the real zone 2 book and 0 for the crafts book, which has no
            // zone.
            helper.assertTrue(KampvuurReizen.zoneNr(ZoneBoeken.ZONE2) == 2
                    && KampvuurReizen.zoneNr(AmbachtBoek.BOEK) == 0,
                    "zone numbers: zone2 = 2, the crafts book = none");
        } finally {
            herstel(p);
        }
        helper.succeed();
    }

    /** De lijst toont alleen aangestoken vuren van open zones op 100 %; de reis zelf en de weigeringen erna. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void lijstEnReis(GameTestHelper helper) {
        Wereld w = new Wereld(helper);
        ServerPlayer p = speler(helper, w);
        try {
            // Zones 1 and 3 complete, zone 2 stays incomplete, so the list must skip zone 2's
            // campfire.
            w.volZone1.set(true);
            w.volZone3.set(true);
            // Zone 3 dicht: alleen de vuren van zone 1.
            ZonePoortConfig.TEST = 2;
            // Dropped after every change to ZonePoortConfig.TEST, so the list is worked out from
            // the new gate setting.
            ZonePoort.vergeetCache(p.getUUID());
            helper.assertTrue(ids(p).equals(List.of(w.id(w.vuurZone1A), w.id(w.vuurZone1B))),
                    "zone 1 only (zone 2 < 100 %, zone 3 closed): " + ids(p));
            ZonePoortConfig.TEST = 6;
            ZonePoort.vergeetCache(p.getUUID());
            helper.assertTrue(ids(p).equals(List.of(w.id(w.vuurZone1A), w.id(w.vuurZone1B), w.id(w.vuurZone3))),
                    "zone 3 open again: its campfire is back: " + ids(p));
            // Removing B's key from this player's vuren map makes B unlit for them alone.
            Voltooiing.map(p, "vuren").remove(Voltooiing.sleutel(w.vuurZone1B));
            helper.assertTrue(ids(p).equals(List.of(w.id(w.vuurZone1A), w.id(w.vuurZone3))),
                    "an unlit campfire is no destination: " + ids(p));

            // Zone 2 is incomplete, so it must not be announced even though its campfire is lit.
            Voltooiing.controleer(p, KampvuurReizen.TEST_ZONES);
            helper.assertTrue(KampvuurReizen.gemeld(p, w.boekZone1.id()) && KampvuurReizen.gemeld(p, w.boekZone3.id())
                            && !KampvuurReizen.gemeld(p, w.boekZone2.id()),
                    "unlock announced for zones 1 and 3, not 2");

            // Travels from fire A to zone 3; null means the trip went through.
            KampvuurReizen.openVoorTest(p, w.vuurZone1A);
            String r = KampvuurReizen.kies(p, w.id(w.vuurZone3));
            helper.assertTrue(r == null, "the trip goes, got " + r);
            BlockPos staat = p.blockPosition();
            ServerLevel sl = helper.getLevel();
            // Naast het vuur, niet erin.
            helper.assertTrue(staat.distSqr(w.vuurZone3) <= 8 && !staat.equals(w.vuurZone3),
                    "lands next to the target campfire, not in it: " + staat + " campfire " + w.vuurZone3);
            helper.assertTrue(!(sl.getBlockState(staat).getBlock() instanceof CampfireBlock)
                            && sl.getBlockState(staat.below()).is(Blocks.STONE)
                            && sl.getBlockState(staat).isAir()
                            && sl.getBlockState(staat.above()).isAir(),
                    "on the floor, room for feet and head");
            // The landing position itself becomes the checkpoint.
            helper.assertTrue(staat.equals(Spelers.data(p).checkpoint),
                    "the target campfire is the checkpoint now");

            // Meteen nog een reis: wachten.
            KampvuurReizen.openVoorTest(p, w.vuurZone3);
            // Right after a trip, a new choice is refused with "wacht".
            r = KampvuurReizen.kies(p, w.id(w.vuurZone1A));
            helper.assertTrue("wacht".equals(r), "a second trip right away waits (3 s), got " + r);

            // Forgetting ends the wait, so the next calls show the other refusal codes.
            KampvuurReizen.vergeet(p.getUUID());
            KampvuurReizen.openVoorTest(p, w.vuurZone3);
            r = KampvuurReizen.kies(p, w.id(w.vuurZone3));
            helper.assertTrue("hier".equals(r), "the campfire you stand at: already here, got " + r);
            // Zone 2 is below 100 %, so its fire is not a destination at all, giving "onbekend"
            // rather than a blocked trip.
            r = KampvuurReizen.kies(p, w.id(w.vuurZone2));
            helper.assertTrue("onbekend".equals(r),
                    "a campfire of a zone below 100 % is no destination, got " + r);
            // A trip back to A works and lands within the same distance limit.
            r = KampvuurReizen.kies(p, w.id(w.vuurZone1A));
            helper.assertTrue(r == null && p.blockPosition().distSqr(w.vuurZone1A) <= 8,
                    "back to a1, got " + r + " at " + p.blockPosition());
            // Na de reis is het scherm dicht.
            r = KampvuurReizen.kies(p, w.id(w.vuurZone3));
            // A finished trip closes the screen, so a later choice without openVoorTest gives
            // "dicht".
            helper.assertTrue("dicht".equals(r), "no open screen: ignored, got " + r);
        } finally {
            herstel(p);
        }
        helper.succeed();
    }

    /** Gevecht, kerker, afstand tot het vuur en een ingemuurd doel blokkeren de reis. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void geblokkeerd(GameTestHelper helper) throws Exception {
        Wereld w = new Wereld(helper);
        ServerPlayer p = speler(helper, w);
        // A random key keeps the inserted instance apart from any other BEZET entry; finally
        // removes it as well.
        String sleutel = "kampreistest_" + UUID.randomUUID();
        try {
            w.volZone1.set(true);
            w.volZone2.set(true);
            KampvuurReizen.openVoorTest(p, w.vuurZone1A);
            // Combat is checked while the player is still next to the fire, so only the combat
            // rule can refuse.
            Gevecht.zet(p, true);
            String r = KampvuurReizen.kies(p, w.id(w.vuurZone2));
            helper.assertTrue("gevecht".equals(r), "in combat: refused, got " + r);
            Gevecht.zet(p, false);
            // Een kerker-instantie via de niet-publieke constructor, met de speler als lid.
            Constructor<DungeonRij.Instantie> maak = DungeonRij.Instantie.class.getDeclaredConstructor(String.class);
            maak.setAccessible(true);
            DungeonRij.Instantie inst = maak.newInstance(sleutel);
            inst.leden.add(p.getUUID());
            DungeonRij.BEZET.put(sleutel, inst);
            r = KampvuurReizen.kies(p, w.id(w.vuurZone2));
            helper.assertTrue("kerker".equals(r), "in a dungeon: refused, got " + r);
            DungeonRij.BEZET.remove(sleutel);
            // Twenty blocks east of fire A is far enough to give "ver"; staBij's two blocks is
            // not.
            p.snapTo(w.vuurZone1A.getX() + 20.5, w.vuurZone1A.getY(), w.vuurZone1A.getZ() + 0.5);
            r = KampvuurReizen.kies(p, w.id(w.vuurZone2));
            helper.assertTrue("ver".equals(r), "walked away from the campfire: refused, got " + r);
            staBij(p, w.vuurZone1A);
            ServerLevel sl = helper.getLevel();
            // Muur het doelvuur helemaal in.
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    for (int dy = -1; dy <= 2; dy++) {
                        if (dx != 0 || dz != 0 || dy != 0) {
                            sl.setBlockAndUpdate(w.vuurZone2.offset(dx, dy, dz), Blocks.STONE.defaultBlockState());
                        }
                    }
                }
            }
            r = KampvuurReizen.kies(p, w.id(w.vuurZone2));
            helper.assertTrue("geen_plek".equals(r), "no safe spot next to the target: refused, got " + r);
            // A refused trip leaves the player where staBij put them, 4 blocks squared from fire
            // A, within the limit of 9.
            helper.assertTrue(p.blockPosition().distSqr(w.vuurZone1A) <= 9.0, "and the player stays where he was");
            helper.assertTrue(KampvuurReizen.veiligePlek(sl, w.vuurZone2) == null,
                    "walled in: no spot (never the campfire itself or above it)");
            // For the open pad, veiligePlek must return a spot that is neither the fire nor the
            // block above it.
            BlockPos plek = KampvuurReizen.veiligePlek(sl, w.vuurZone1A);
            helper.assertTrue(plek != null && !plek.equals(w.vuurZone1A) && !plek.equals(w.vuurZone1A.above()),
                    "an open campfire has a spot beside it: " + plek);
        } finally {
            DungeonRij.BEZET.remove(sleutel);
            herstel(p);
        }
        helper.succeed();
    }
}
