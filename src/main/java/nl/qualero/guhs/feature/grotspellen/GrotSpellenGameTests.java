/*
 * Game tests for three cave minigames: treasure digging on a field, catching glimworms, and a
 * lights-out puzzle on a 7x7 grid. The first tests call the pure rule classes (SchatVeld,
 * LichtjesRaster, Glimwormvangen) directly and check sizes, hints, points and coin payouts with
 * fixed numbers. The full-game tests load a hall template, find its host NPC, start a game for a
 * mock player and skip the countdown with testAftelOver. They then check each phase in
 * runAfterDelay stages at rising tick counts, and call leave at the end. The remaining tests cover
 * shops, break protection, hall entrances, buildings and the power supply, partly through
 * MijnspellenGameTests and KrachtProef.
 */
package nl.qualero.guhs.feature.grotspellen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.Features;
import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.kleding.KledingBronnen;
import nl.qualero.guhs.feature.mijnspellen.MijnspellenGameTests;
import nl.qualero.guhs.feature.onderwol.bouw.KrachtProef;
import nl.qualero.guhs.feature.spelen.Niveau;
import nl.qualero.guhs.feature.spelen.SpelGroepen;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.item.GuhClothingItem;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.quest.Highscores;
import nl.qualero.guhs.quest.Scorebord;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModItems;

/**
 * De tests van de grotspellen: het schatveld, het lichtjesraster, de glimwormen,
 * winkels en munten, bescherming en opruimen, en de potjes in de hallen.
 */
public class GrotSpellenGameTests {
    /**
     * Template name for tests that need no prebuilt structure and build or spawn what they need
     * themselves.
     */
    private static final String EMPTY = "empty";

    /**
     * Item tag that every cave coin must carry for the grijpmachine check in grotWinkelsEnMunten
     * to pass.
     */
    private static final TagKey<Item> GRIJPTICKETS = ItemTags.create(Guhs.id("knus/grijptickets"));

    /**
     * Item tag that marks tools as borrowed; each game tool must carry it and also pass
     * GrotSpellenFeature.geleend.
     */
    private static final TagKey<Item> LOANED = ItemTags.create(Guhs.id("loaned"));

    /**
     * Builds a mock player with an empty inventory, so item counts in later assertions start at
     * zero. The survival mode matters for the break-protection test, which only switches to
     * creative afterwards.
     */
    private static ServerPlayer player(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        p.getInventory().clearContent();
        return p;
    }

    /**
     * Tears down a player in three steps: first GrotSpel.verlaat, then Minigames.forget, and only
     * then removal from the level. Every test that creates a player ends with this call.
     */
    private static void leave(GameTestHelper helper, ServerPlayer p) {
        GrotSpel.verlaat(p);
        Minigames.forget(p);
        helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
    }

    /**
     * Counts the item over the whole inventory, so a tool in any slot is counted.
     */
    private static int count(Player p, Item item) {
        return p.getInventory().countItem(item);
    }

    /**
     * Finds the hall's host by kind inside the test bounds. It asserts that there is exactly one,
     * so a template with no host or two hosts fails here with the count in the message instead of
     * failing later.
     */
    private static GuhNpcEntity host(GameTestHelper helper, GuhNpcEntity.Kind kind) {
        List<GuhNpcEntity> npcs = helper.getLevel().getEntitiesOfClass(GuhNpcEntity.class, helper.getBounds(),
                n -> n.getKind() == kind);
        helper.assertTrue(npcs.size() == 1, "the host is in the hall: " + kind + " " + npcs.size());
        return npcs.get(0);
    }

    /** Het schatveld: grootte per niveau, inhoud, hints, graven, punten en munten. */
    @GuhTest(template = EMPTY)
    public static void grotSchatVeld(GameTestHelper helper) {
        // groter per niveau, minder hints naarmate het lastiger wordt
        helper.assertTrue(SchatVeld.actief(Niveau.MAKKELIJK) == 7 && SchatVeld.actief(Niveau.MEDIUM) == 11
                && SchatVeld.actief(Niveau.LASTIG) == 15, "a bigger field per level");
        // Only the order between the easy and hard levels is checked here, not the actual tick or
        // radius values.
        helper.assertTrue(SchatVeld.hintTicks(Niveau.MAKKELIJK) < SchatVeld.hintTicks(Niveau.LASTIG)
                && SchatVeld.warmStraal(Niveau.MAKKELIJK) > SchatVeld.warmStraal(Niveau.LASTIG),
                "fewer hints on the harder levels");

        // een veld met in elk geval schatten, de goudkaas en de piepkazen — onder het spelgedeelte
        for (Niveau n : Niveau.values()) {
            // Twenty seeds per level, each scanning the full 15x15 area. On the smaller levels (7
            // or 11 wide) this also covers the inactive edge, where nothing may be buried.
            for (int seed = 0; seed < 20; seed++) {
                SchatVeld v = new SchatVeld(n, RandomSource.create(seed));
                int schat = 0, goud = 0, piep = 0;
                for (int x = 0; x < 15; x++) {
                    for (int z = 0; z < 15; z++) {
                        SchatVeld.Inhoud i = v.inhoud(x, z);
                        // Any cell that is not LEEG must lie in the active part of the field.
                        helper.assertTrue(i == SchatVeld.Inhoud.LEEG || v.actief(x, z),
                                "only under the played part");
                        if (i == SchatVeld.Inhoud.SCHAT) schat++;
                        else if (i == SchatVeld.Inhoud.GOUD) goud++;
                        else if (i == SchatVeld.Inhoud.PIEP) piep++;
                    }
                }
                // Every generated field needs exactly one gold cheese, the level's piepkaas count,
                // and a treasure count equal to schatten(n) and between 6 and 10.
                helper.assertTrue(schat == SchatVeld.schatten(n) && schat >= 6 && schat <= 10 && goud == 1
                        && piep == SchatVeld.piepkazen(n), n + ": " + schat + " treasures, " + goud
                        + " gold, " + piep + " piep");
            }
        }

        // een vast veld: hints, graven en punten
        SchatVeld v = new SchatVeld(Niveau.MEDIUM,
                new int[][] {{7, 7}, {10, 3}}, new int[] {4, 11}, new int[][] {{5, 5}});
        // A fixed MEDIUM field: treasures at (7,7) and (10,3), gold at (4,11), a piepkaas at
        // (5,5). (1,1) lies outside the middle 11 of 15, so digging there returns null and changes
        // nothing.
        helper.assertTrue(!v.actief(1, 1) && v.graaf(1, 1) == null, "outside the medium part: not dug");
        // Hints take double coordinates. 7.5,7.5 is the centre of the treasure cell, and 8.6,8.4
        // lies in cell (8,8), its diagonal neighbour, which still counts as HEET.
        helper.assertTrue(v.hint(7.5, 7.5) == SchatVeld.Hint.HEET
                        && v.hint(8.6, 8.4) == SchatVeld.Hint.HEET, "right on it / next to it: HEET");
        // 9.5 is two cells along x from the treasure at 7, so it falls in the warm band and not
        // the hot one.
        helper.assertTrue(v.hint(9.5, 7.5) == SchatVeld.Hint.WARM, "two away: warm");
        // 12.5,12.5 is five cells from (7,7) in both directions and nine from (10,3) along z, so
        // it is cold.
        helper.assertTrue(v.hint(12.5, 12.5) == SchatVeld.Hint.KOUD, "far: koud");

        // An empty cell returns LEEG on the first dig and null on the second, so each cell can
        // only be dug once.
        helper.assertTrue(v.graaf(6, 6) == SchatVeld.Inhoud.LEEG && v.graaf(6, 6) == null, "a cell is dug once");
        // A piepkaas is counted by piepen() and does not count as a treasure.
        helper.assertTrue(v.graaf(5, 5) == SchatVeld.Inhoud.PIEP && v.piepen() == 1, "a piepkaas");
        // After one of the two treasures, gevonden is 1, over (the treasures still hidden) is 1,
        // and alles stays false.
        helper.assertTrue(v.graaf(7, 7) == SchatVeld.Inhoud.SCHAT && v.gevonden() == 1 && v.over() == 1
                && !v.alles(), "one of two");
        // A treasure that has been dug up no longer feeds the hint, so the same spot no longer
        // gives HEET.
        helper.assertTrue(v.hint(7.5, 7.5) != SchatVeld.Hint.HEET, "a dug treasure doesn't smell");
        // The argument is time left in ticks. With only one treasure found there is no time bonus,
        // so the score is 1 x 10 = 10.
        helper.assertTrue(v.punten(600) == 10, "10 per treasure, no time bonus before everything is found: "
                + v.punten(600));
        // The gold cheese adds 25: 10 + 25 = 35, still without a time bonus because one treasure
        // is left.
        helper.assertTrue(v.graaf(4, 11) == SchatVeld.Inhoud.GOUD && v.goud()
                && v.punten(600) == 35, "+25 for the golden cheese");
        // With everything found the time bonus applies: 2 x 10 + 25 = 45, plus 600 ticks = 30 s at
        // 20 ticks a second, at 1 point per 2 s = 15, which gives 60.
        helper.assertTrue(v.graaf(10, 3) == SchatVeld.Inhoud.SCHAT && v.alles()
                && v.punten(600) == 60, "all found: +1 per 2 s left");

        // de munten per niveau
        helper.assertTrue(SchatVeld.munten(Niveau.MEDIUM, 85, false) >= 30
                && SchatVeld.munten(Niveau.MEDIUM, 105, false) <= 40, "medium: "
                + SchatVeld.munten(Niveau.MEDIUM, 85, false) + "-" + SchatVeld.munten(Niveau.MEDIUM, 105, false));
        // The coin checks bracket a typical good score per level: MEDIUM between 30 and 40, LASTIG
        // between 50 and 60.
        helper.assertTrue(SchatVeld.munten(Niveau.LASTIG, 95, false) >= 50
                && SchatVeld.munten(Niveau.LASTIG, 105, false) <= 60, "lastig: "
                + SchatVeld.munten(Niveau.LASTIG, 95, false) + "-" + SchatVeld.munten(Niveau.LASTIG, 105, false));
        // A very high score hits a cap of 25, 45 or 70 coins depending on the level.
        helper.assertTrue(SchatVeld.munten(Niveau.MAKKELIJK, 1000, false) == 25
                && SchatVeld.munten(Niveau.MEDIUM, 1000, false) == 45
                && SchatVeld.munten(Niveau.LASTIG, 1000, false) == 70, "capped per level");
        // The last argument marks a new record, which adds exactly 5 coins on top of the same
        // score.
        helper.assertTrue(SchatVeld.munten(Niveau.MEDIUM, 85, true)
                == SchatVeld.munten(Niveau.MEDIUM, 85, false) + 5, "+5 for a record");
        helper.succeed();
    }

    /**
     * Het lichtjesraster: een druk zet de lamp en zijn buren om, en een puzzel is
     * oplosbaar in precies zoveel drukken als waarmee hij gemaakt is.
     */
    @GuhTest(template = EMPTY)
    public static void grotLichtjesRaster(GameTestHelper helper) {
        // een kruisje, en dubbel prikken heft zich op
        LichtjesRaster r = new LichtjesRaster();
        // A new grid has all 49 lamps on, counts as solved, and needs no presses.
        helper.assertTrue(r.allesAan() && r.aantalAan() == 49 && r.minimaal() == 0, "all on: solved");
        // A press toggles the lamp and its four orthogonal neighbours: 49 - 5 = 44. The diagonal
        // (2,2) stays on.
        r.druk(3, 3);
        helper.assertTrue(!r.aan(3, 3) && !r.aan(2, 3) && !r.aan(4, 3) && !r.aan(3, 2) && !r.aan(3, 4)
                && r.aan(2, 2) && r.aantalAan() == 44, "a press: the lamp and its four neighbours");
        // A corner has only two neighbours, so three lamps go off: 44 - 3 = 41. Column 7 is
        // outside the 0..6 range, so druk returns false and toggles nothing.
        r.druk(0, 0);
        helper.assertTrue(r.aantalAan() == 41 && !r.druk(7, 0), "a corner has two neighbours; outside nothing");
        // Each toggle undoes itself, so pressing (0,0) and (3,3) again in any order brings back
        // the full grid.
        r.druk(0, 0);
        r.druk(3, 3);
        helper.assertTrue(r.allesAan(), "twice is undone");

        // een geprikte puzzel is niet opgelost, heeft een oplossing, en die is precies zo
        // lang als het aantal prikken waarmee hij gemaakt is
        for (Niveau n : Niveau.values()) {
            // 40 seeds per level. Mixing in the level's ordinal gives each level its own set of
            // puzzles.
            for (int seed = 0; seed < 40; seed++) {
                LichtjesRaster p = LichtjesRaster.puzzel(
                        RandomSource.create(seed * 31L + n.ordinal()), LichtjesRaster.drukken(n));
                // The solution is a list of cell indices, where index i stands for cell (i / 7, i
                // % 7).
                int[] o = p.oplossing();
                helper.assertTrue(!p.allesAan() && o != null, "a real, solvable puzzle");
                // The shortest solution must be exactly as long as the number of scramble presses;
                // a longer or shorter one fails the test.
                helper.assertTrue(o.length == LichtjesRaster.drukken(n), n
                        + ": the fewest presses = the scramble (7x7 has one solution): " + o.length);
                // The solution is pressed on a copy, so the puzzle p itself stays unchanged.
                LichtjesRaster k = p.kopie();
                for (int i : o) k.druk(i / 7, i % 7);
                helper.assertTrue(k.allesAan(), "pressing the solution solves it");
            }
        }
        // Only the order is checked: LASTIG gets fewer play ticks than MAKKELIJK.
        helper.assertTrue(LichtjesRaster.speelTicks(Niveau.LASTIG) < LichtjesRaster.speelTicks(Niveau.MAKKELIJK),
                "less time on lastig");

        // punten: minder prikken en meer tijd over is meer
        helper.assertTrue(LichtjesRaster.punten(true, 600, 7, 7) == 180
                && LichtjesRaster.punten(true, 600, 9, 7) == 160
                && LichtjesRaster.punten(false, 600, 3, 7) == 0, "fewer presses and more time = more points");

        // de munten: een goed potje zit in het doel, met +5 voor een record
        int medium = LichtjesRaster.munten(Niveau.MEDIUM, true, 600, 2000, 8, 7, 49, false);
        // A good LASTIG game: one press over the minimum of 10 with 800 of 1600 ticks left.
        int lastig = LichtjesRaster.munten(Niveau.LASTIG, true, 800, 1600, 11, 10, 49, false);
        helper.assertTrue(medium >= 30 && medium <= 40, "a good medium game: " + medium);
        helper.assertTrue(lastig >= 50 && lastig <= 60, "a good lastig game: " + lastig);
        // An unsolved game with 40 lamps on and no time left still pays exactly 4 coins.
        helper.assertTrue(LichtjesRaster.munten(Niveau.MEDIUM, false, 0, 2000, 30, 7, 40, false) == 4,
                "not solved: a few for the lamps on");
        // The same medium game marked as a record pays exactly 5 coins more.
        helper.assertTrue(LichtjesRaster.munten(Niveau.MEDIUM, true, 600, 2000, 8, 7, 49, true)
                == medium + 5, "+5 for a record");
        helper.succeed();
    }

    /** De glimwormen: het lichtje wordt feller met elke vier gevangen, en de beloning past bij het niveau. */
    @GuhTest(template = EMPTY)
    public static void grotGlimwormGetallen(GameTestHelper helper) {
        // Only the order between easy and hard is checked: on LASTIG there are more worms, they
        // move faster, and more of them are fast.
        helper.assertTrue(Glimwormvangen.aantal(Niveau.MAKKELIJK) < Glimwormvangen.aantal(Niveau.LASTIG)
                && Glimwormvangen.snelheid(Niveau.MAKKELIJK) < Glimwormvangen.snelheid(Niveau.LASTIG)
                && Glimwormvangen.snelle(Niveau.MAKKELIJK) < Glimwormvangen.snelle(Niveau.LASTIG),
                "more and quicker on lastig");
        // LASTIG starts with less light than MAKKELIJK.
        helper.assertTrue(Glimwormvangen.startLicht(Niveau.MAKKELIJK) > Glimwormvangen.startLicht(Niveau.LASTIG),
                "less light on lastig");
        // On MEDIUM the light level starts at 1 with no catches, goes up one step every 4 catches
        // (4 caught gives 2), and is capped at 4.
        helper.assertTrue(Glimwormvangen.lichtStand(Niveau.MEDIUM, 0) == 1
                && Glimwormvangen.lichtStand(Niveau.MEDIUM, 4) == 2
                && Glimwormvangen.lichtStand(Niveau.MEDIUM, 100) == 4, "brighter with every 4 caught, at most 4");

        // 20 catches on MEDIUM and 24 on LASTIG count as good games, and their coins must land in
        // the 30-40 and 50-60 ranges.
        int medium = Glimwormvangen.munten(Niveau.MEDIUM, 20, false);
        int lastig = Glimwormvangen.munten(Niveau.LASTIG, 24, false);
        helper.assertTrue(medium >= 30 && medium <= 40 && lastig >= 50 && lastig <= 60,
                "good games: " + medium + " / " + lastig);
        // 500 catches hit the LASTIG cap; together with the record bonus of 5 that gives exactly
        // 75.
        helper.assertTrue(Glimwormvangen.munten(Niveau.LASTIG, 500, true) == 75, "capped, +5 for a record");
        helper.succeed();
    }

    /**
     * De winkels: elke soort verkoopt kleding, blokken en deco voor zijn eigen munt;
     * de kleding heeft een bron en een slot; het gereedschap is geleend; en de ids kloppen.
     */
    @GuhTest(template = EMPTY)
    public static void grotWinkelsEnMunten(GameTestHelper helper) {
        // One shopkeeper per game kind is spawned at the same spot, set to that kind's NPC role,
        // and checked in turn.
        for (GrotSpel.Soort soort : GrotSpel.Soort.values()) {
            GuhNpcEntity npc = helper.spawn(ModEntities.GUH_NPC.get(), new BlockPos(2, 2, 2));
            npc.setKind(soort.npc());
            helper.assertTrue(Features.role(soort.npc()) != null, "a role for " + soort);
            MerchantOffers offers = npc.getOffers();
            // Every offer must be paid with the kind's own coin as the first cost, and the shop
            // must not be empty.
            helper.assertTrue(!offers.isEmpty() && offers.stream()
                    .allMatch(o -> o.getCostA().is(soort.munt())), soort + ": all for its own coin");

            // Offers are sorted in this order: clothing by item class, then any result of exactly
            // 4 items counts as building blocks, and everything else counts as deco. A
            // non-clothing offer of 4 items must therefore cost exactly 1 coin.
            int kleding = 0, blokken = 0, deco = 0;
            for (MerchantOffer o : offers) {
                ItemStack uit = o.getResult();
                int prijs = o.getCostA().getCount();
                if (uit.getItem() instanceof GuhClothingItem) {
                    kleding++;
                    helper.assertTrue(prijs >= 40 && prijs <= 80, "clothes 40-80: " + prijs);
                } else if (uit.getCount() == 4) {
                    blokken++;
                    helper.assertTrue(prijs == 1, "building blocks: 1 coin for 4");
                } else {
                    deco++;
                    helper.assertTrue(prijs >= 20 && prijs <= 64, "deco 20-64: " + prijs + " " + uit);
                }
            }
            // Each shop needs at least one clothing offer, two block offers and two deco offers.
            helper.assertTrue(kleding >= 1 && blokken >= 2 && deco >= 2,
                    soort + ": clothes, blocks and deco");

            // The kind's coin must carry the grijptickets tag.
            helper.assertTrue(new ItemStack(soort.munt()).is(GRIJPTICKETS),
                    soort.munt() + " works in the grijpmachine");
            // The kind's id must map to a minigame group whose games list equals the kind's
            // boards, and each board needs a Highscores row.
            helper.assertTrue(SpelGroepen.van(soort.id) != null
                    && SpelGroepen.van(soort.id).spellen().equals(soort.borden()), "in the Minigames tab");
            for (String bord : soort.borden()) {
                helper.assertTrue(Highscores.game(bord) != null, "a Highscores row " + bord);
            }
            // Removed before the next kind is spawned at the same position.
            npc.discard();
        }

        // de kleding van de grotspellen heeft een bron en een prijs
        for (GuhClothes c : GrotSpellenFeature.KLEDING) {
            // Every clothing item from the cave games needs both a source and a price in
            // KledingBronnen.
            helper.assertTrue(KledingBronnen.bron(c) != null && KledingBronnen.prijs(c) != null,
                    "a source for " + c);
        }
        // de slots van de kleding
        helper.assertTrue(GuhClothes.SCHAT_PIRATENHOEDJE.slot == GuhClothes.Slot.HEAD
                && GuhClothes.SCHAT_OOGKLEPJE.slot == GuhClothes.Slot.EYES
                && GuhClothes.GLIM_ANTENNETJES.slot == GuhClothes.Slot.OREN
                && GuhClothes.GLIM_VLINDERNETJE.slot == GuhClothes.Slot.BACK
                && GuhClothes.LICHTJES_PADDENSTOELHOEDJE.slot == GuhClothes.Slot.HEAD, "the slots");

        // het gereedschap is alleen geleend
        for (Item tool : List.of(GrotSpellenFeature.SCHATSCHEPJE.get(),
                GrotSpellenFeature.GLIMNETJE.get(), GrotSpellenFeature.GLIMPOTJE_RUG.get())) {
            // Each tool must be recognised as borrowed both by the tag and by
            // GrotSpellenFeature.geleend.
            helper.assertTrue(new ItemStack(tool).is(LOANED) && GrotSpellenFeature.geleend(new ItemStack(tool)),
                    tool + " is borrowed only");
        }

        // de ids kloppen
        helper.assertTrue(BuiltInRegistries.ITEM.getKey(GrotSpellenFeature.SCHATMUNTJE.get()).getPath()
                .equals("schatmuntje"), "ids");
        helper.succeed();
    }

    /**
     * Bescherming en terughalen: in een zaal kun je niet breken (in creative wel), de
     * geleende spullen worden teruggenomen, en een losse vangglimworm zonder spel
     * verdwijnt vanzelf.
     */
    @GuhTest(template = EMPTY, timeoutTicks = 100)
    public static void grotBeschermingEnOpruimen(GameTestHelper helper) {
        // The player starts in survival, which is the mode the protection is expected to block.
        ServerPlayer p = player(helper);
        BlockPos abs = helper.absolutePos(new BlockPos(1, 1, 1));
        // A 5x5x5 box centred on the test block, registered as a hall through the static
        // TEST_AREAS list.
        BoundingBox box = new BoundingBox(abs.getX() - 2, abs.getY() - 2, abs.getZ() - 2,
                abs.getX() + 2, abs.getY() + 2, abs.getZ() + 2);
        // The finally block removes the box again even if an assertion throws; otherwise the
        // static list would keep it after this test.
        GrotSpellenEvents.TEST_AREAS.add(box);
        try {
            helper.setBlock(new BlockPos(1, 1, 1), GrotSpellenFeature.NACHTVILT.get());
            BlockState s = helper.getLevel().getBlockState(abs);
            // The event is posted on the NeoForge bus, and in survival a hall handler must cancel
            // it.
            helper.assertTrue(NeoForge.EVENT_BUS.post(new BreakBlockEvent(helper.getLevel(), abs, s, p)).isCanceled(),
                    "no breaking in a hall");
            // The same break event in creative must go through uncancelled.
            p.setGameMode(GameType.CREATIVE);
            helper.assertTrue(!NeoForge.EVENT_BUS.post(new BreakBlockEvent(helper.getLevel(), abs, s, p))
                    .isCanceled(), "creative may");
            // 20 blocks along x is far outside the ±2 box, so inZaal must be false there.
            helper.assertTrue(!GrotSpellenEvents.inZaal(helper.getLevel(), abs.offset(20, 0, 0)),
                    "outside it isn't a hall");
        } finally {
            GrotSpellenEvents.TEST_AREAS.remove(box);
        }

        // terugnemen werkt ook buiten het spel om
        p.getInventory().add(new ItemStack(GrotSpellenFeature.SCHATSCHEPJE.get()));
        p.getInventory().add(new ItemStack(GrotSpellenFeature.GLIMNETJE.get()));
        // neemTerug removes the borrowed tools even though this player never started a game.
        GrotSpel.neemTerug(p);
        helper.assertTrue(count(p, GrotSpellenFeature.SCHATSCHEPJE.get()) == 0
                && count(p, GrotSpellenFeature.GLIMNETJE.get()) == 0, "tools taken back");

        // een losse vangglimworm is binnen twee seconden weg
        VangGlimwormEntity wees = GrotSpellenFeature.VANGGLIMWORM.get()
                .create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        Vec3 plek = helper.absoluteVec(new Vec3(2.5, 2.5, 2.5));
        wees.snapTo(plek.x, plek.y, plek.z, 0, 0);
        helper.getLevel().addFreshEntity(wees);
        // After 40 ticks (2 s at 20 ticks a second) the worm must be gone. Teardown and succeed
        // happen inside this stage because the test must not end earlier.
        helper.runAfterDelay(40, () -> {
            helper.assertTrue(wees.isRemoved(), "a glimworm without a game is gone");
            leave(helper, p);
            helper.succeed();
        });
    }

    /** Schatgraven: een heel potje, van de start tot het dichtgemaakte veld. */
    @GuhTest(template = "grotspel_schatgraven", timeoutTicks = 400)
    public static void grotSchatgravenPotje(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        GuhNpcEntity npc = host(helper, GuhNpcEntity.Kind.SCHATGRAAFGUH);
        ServerPlayer p = player(helper);
        // The player stands one block from the host, so the final check that the player was
        // returned near the host starts from this spot.
        p.snapTo(npc.getX() + 1, npc.getY(), npc.getZ());
        // The host NPC points to its game instance; it is cast because this hall runs treasure
        // digging.
        Schatgraven spel = (Schatgraven) GrotSpel.van(npc);

        // het potje begint: het schepje, het veld en Snuffie
        helper.assertTrue(spel.start(npc, p, Niveau.MEDIUM), "the game starts");
        helper.assertTrue(GrotSpel.speelt(p, GrotSpel.Soort.SCHATGRAVEN)
                && "schatgraven".equals(Minigames.playing(p)), "playing");
        helper.assertTrue(count(p, GrotSpellenFeature.SCHATSCHEPJE.get()) == 1, "the soft shovel");
        helper.assertTrue(spel.hoek() != null && spel.snuffie() != null
                && level.getEntity(spel.snuffie()) instanceof GuhNpcEntity, "the field and Snuffie");

        // een tweede speler kan niet tegelijk beginnen
        ServerPlayer ander = player(helper);
        ander.snapTo(npc.getX(), npc.getY(), npc.getZ() + 1);
        // A second start while a game is running must be refused; the second player is cleared
        // away right after.
        helper.assertTrue(!spel.start(npc, ander, Niveau.MAKKELIJK), "one player at a time");
        leave(helper, ander);

        // Called before the delayed stages so that by tick 5 the game is already in SPELEN.
        spel.testAftelOver();
        // A one-element array so the lambdas can share a value. It first holds the time left and
        // then the score reached after the last treasure.
        final int[] tijd = new int[1];
        // Stage at tick 5: swap in a fixed field with treasures at (7,7) and (8,9), gold at (6,6)
        // and a piepkaas at (9,4).
        helper.runAfterDelay(5, () -> {
            helper.assertTrue(spel.fase() == GrotSpel.Fase.SPELEN, "playing: " + spel.fase());
            // een vast veld
            spel.testVeld(level, new SchatVeld(Niveau.MEDIUM,
                    new int[][] {{7, 7}, {8, 9}}, new int[] {6, 6}, new int[][] {{9, 4}}));
            BlockPos hoek = spel.hoek();
            // medium speelt het midden, de rand rust
            helper.assertTrue(level.getBlockState(hoek).getValue(GrotSpellenBlocks.STAAT) == GrotSpellenBlocks.Staat.RUST
                    && level.getBlockState(hoek.offset(7, 0, 7)).getValue(GrotSpellenBlocks.STAAT)
                    == GrotSpellenBlocks.Staat.DICHT, "medium plays the middle 11: the edge rests");
            // de speler staat op een schat
            p.snapTo(hoek.getX() + 7.5, hoek.getY() + 1, hoek.getZ() + 7.5);
            // Snuffie snuffelt
            spel.testSnuif();
        });
        // Stage at tick 7, after the forced sniff has set its hint.
        helper.runAfterDelay(7, () -> {
            helper.assertTrue(spel.laatsteHint() == SchatVeld.Hint.HEET,
                    "Snuffie: HEET on a treasure: " + spel.laatsteHint());
            BlockPos hoek = spel.hoek();
            // op de rustende rand kun je niet graven
            helper.assertTrue(spel.graafHier(p, hoek.offset(0, 0, 0)) == null, "the resting edge isn't dug");
            // leeg geeft een lege kuil
            helper.assertTrue(spel.graafHier(p, hoek.offset(5, 0, 5)) == SchatVeld.Inhoud.LEEG
                    && level.getBlockState(hoek.offset(5, 0, 5)).getValue(GrotSpellenBlocks.STAAT)
                    == GrotSpellenBlocks.Staat.LEEG, "an empty pit");
            // een piepkaas kost tijd
            tijd[0] = spel.over();
            // A piepkaas takes exactly 200 ticks (10 s) off the time left.
            helper.assertTrue(spel.graafHier(p, hoek.offset(9, 0, 4)) == SchatVeld.Inhoud.PIEP
                    && spel.over() == tijd[0] - 200, "a piepkaas: 10 seconds off");
            // de gouden kaas
            helper.assertTrue(spel.graafHier(p, hoek.offset(6, 0, 6)) == SchatVeld.Inhoud.GOUD
                    && level.getBlockState(hoek.offset(6, 0, 6)).getValue(GrotSpellenBlocks.STAAT)
                    == GrotSpellenBlocks.Staat.GOUD, "the golden cheese");
            // Digging the second treasure finds everything, which should move the game to its
            // result phase.
            helper.assertTrue(spel.graafHier(p, hoek.offset(7, 0, 7)) == SchatVeld.Inhoud.SCHAT
                    && spel.graafHier(p, hoek.offset(8, 0, 9)) == SchatVeld.Inhoud.SCHAT, "both treasures");
            // The score right after the last find is kept as the upper limit for the saved best
            // score.
            tijd[0] = spel.punten();
        });
        // Stage at tick 10: the result phase, with rewards and the scoreboard entry.
        helper.runAfterDelay(10, () -> {
            helper.assertTrue(spel.fase() == GrotSpel.Fase.UITSLAG, "everything found: the result: " + spel.fase());
            int punten = GrotSpel.best(p, GrotSpel.Soort.SCHATGRAVEN, Niveau.MEDIUM);
            // 2 x 10 + 25 voor de goudkaas, en nog de tijdbonus van wat er over is
            helper.assertTrue(punten >= 45 && punten <= tijd[0], "2 x 10 + 25 + the time bonus: " + punten);
            int munten = count(p, GrotSpellenFeature.SCHATMUNTJE.get());
            // The coins paid must equal SchatVeld.munten for the saved score without the record
            // bonus.
            helper.assertTrue(munten == SchatVeld.munten(Niveau.MEDIUM, punten, false),
                    "schatmuntjes for the points: " + munten);
            // het eerste potje geeft een cadeautje: kaasknabbels en een gouden kaasje
            helper.assertTrue(count(p, ModItems.KAAS_KNABBELS.get()) == 16
                    && count(p, GrotSpellenFeature.GOUDEN_KAASJE_ITEM.get()) == 1, "a first-game present");
            // het schepje gaat terug,
            helper.assertTrue(count(p, GrotSpellenFeature.SCHATSCHEPJE.get()) == 0, "the shovel went back");
            // The board key is the game id plus the level name.
            helper.assertTrue(Scorebord.top(level.getServer(), "schatgraven_medium").stream()
                    .anyMatch(e -> e.player().equals(p.getUUID())), "on the board");
        });
        // Stage at tick 75: the game has stopped, and cleanup must be done.
        helper.runAfterDelay(75, () -> {
            helper.assertTrue(!spel.isRunning() && !GrotSpel.speelt(p), "the game is over");
            // het veld ligt er weer strak bij, ook waar er gegraven is,
            BlockPos hoek = spel.hoek();
            // All 225 cells, including the dug pits and the resting edge, must be DICHT again.
            for (int x = 0; x < 15; x++) for (int z = 0; z < 15; z++) {
                helper.assertTrue(level.getBlockState(hoek.offset(x, 0, z))
                        .getValue(GrotSpellenBlocks.STAAT) == GrotSpellenBlocks.Staat.DICHT,
                        "the field is filled in again at " + x + "," + z);
            }
            // en Snuffie is weg
            helper.assertTrue(spel.snuffie() == null && level.getEntitiesOfClass(GuhNpcEntity.class,
                    helper.getBounds(), n -> n.getKind() == GuhNpcEntity.Kind.SNUFFELHULPJE).isEmpty(),
                    "Snuffie went home");
            // netjes weer naast de Kapitein
            helper.assertTrue(p.distanceTo(npc) < 5.0F, "back next to the Kapitein");
            leave(helper, p);
            helper.succeed();
        });
    }

    /** Glimwormvangen: een heel potje, van de start tot alles opgeruimd is. */
    @GuhTest(template = "grotspel_glimwormen", timeoutTicks = 400)
    public static void grotGlimwormPotje(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        GuhNpcEntity npc = host(helper, GuhNpcEntity.Kind.GLIMWORMGUH);
        ServerPlayer p = player(helper);
        p.snapTo(npc.getX() + 1, npc.getY(), npc.getZ());
        Glimwormvangen spel = (Glimwormvangen) GrotSpel.van(npc);

        // het potje begint: het net, een potje op de rug, en de glimwormen
        helper.assertTrue(spel.start(npc, p, Niveau.MEDIUM), "the game starts");
        // The start hands out both the net and the jar worn on the back.
        helper.assertTrue(count(p, GrotSpellenFeature.GLIMNETJE.get()) == 1
                && count(p, GrotSpellenFeature.GLIMPOTJE_RUG.get()) == 1, "net and jar");
        // The game tracks its worms by id; the list size must equal aantal(MEDIUM).
        helper.assertTrue(spel.wormen().size() == Glimwormvangen.aantal(Niveau.MEDIUM),
                "the glimworms: " + spel.wormen().size());
        // The hall light starts at startLicht(MEDIUM), and every light pot must show LICHT level
        // 1.
        helper.assertTrue(spel.licht() == Glimwormvangen.startLicht(Niveau.MEDIUM) && spel.potten().stream()
                .allMatch(pos -> level.getBlockState(pos).getValue(GrotSpellenBlocks.LICHT) == 1),
                "a dark hall to start");
        spel.testAftelOver();

        helper.runAfterDelay(5, () -> {
            helper.assertTrue(spel.fase() == GrotSpel.Fase.SPELEN, "playing");
            // de eerste vier vang je één voor één,
            for (int i = 0; i < 4; i++) {
                VangGlimwormEntity w = (VangGlimwormEntity) level.getEntity(spel.wormen().get(0));
                spel.testVang(level, p, w);
            }
            // Four catches give 4 points (one each) and leave aantal - 4 worms in the list.
            helper.assertTrue(spel.gevangen() == 4 && spel.punten() == 4
                    && spel.wormen().size() == Glimwormvangen.aantal(Niveau.MEDIUM) - 4, "four caught");
            // de hal is feller, en in het potje brandt het net zo mee
            helper.assertTrue(spel.licht() == 2 && spel.potten().stream()
                    .allMatch(pos -> level.getBlockState(pos).getValue(GrotSpellenBlocks.LICHT) == 2),
                    "the hall is brighter");
            // Scans the inventory for the jar item. If there were several, the last one found
            // would be kept.
            ItemStack potje = ItemStack.EMPTY;
            for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
                if (p.getInventory().getItem(i).is(GrotSpellenFeature.GLIMPOTJE_RUG.get())) {
                    potje = p.getInventory().getItem(i);
                }
            }
            // The jar's stand must match the hall light.
            helper.assertTrue(GrotSpelItems.stand(potje) == 2, "and so is the jar: " + GrotSpelItems.stand(potje));
            // en het net vangt een glimworm vlak voor de speler
            VangGlimwormEntity w = (VangGlimwormEntity) level.getEntity(spel.wormen().get(0));
            // Puts a worm one block ahead of the eyes along the look direction and 0.2 lower,
            // within reach of the net swing.
            Vec3 voor = p.getEyePosition().add(p.getLookAngle().scale(1.0));
            w.snapTo(voor.x, voor.y - 0.2, voor.z, 0, 0);
            // zwaai returns how many worms the swing caught; at least one, which brings the total
            // to at least five.
            helper.assertTrue(Glimwormvangen.zwaai(p) >= 1 && spel.gevangen() >= 5, "the net catches it");
        });
        helper.runAfterDelay(50, () -> {
            // gevangen glimwormen komen terug
            helper.assertTrue(spel.wormen().size() == Glimwormvangen.aantal(Niveau.MEDIUM),
                    "caught ones come back: " + spel.wormen().size());
            // Sets the time left to 1, so by tick 60 the game must have reached its result phase.
            spel.testTijd(1);
        });
        helper.runAfterDelay(60, () -> {
            helper.assertTrue(spel.fase() == GrotSpel.Fase.UITSLAG, "time is up: " + spel.fase());
            int punten = spel.punten();
            // The coins paid must equal Glimwormvangen.munten for the final score without the
            // record bonus.
            helper.assertTrue(count(p, GrotSpellenFeature.GLIMMERTJE.get())
                    == Glimwormvangen.munten(Niveau.MEDIUM, punten, false), "glimmertjes for " + punten);
            // het net en het potje gaan terug
            helper.assertTrue(count(p, GrotSpellenFeature.GLIMNETJE.get()) == 0
                    && count(p, GrotSpellenFeature.GLIMPOTJE_RUG.get()) == 0, "net and jar back");
        });
        // Stage at tick 125: the game has stopped, the worm list is empty, no worm entity is left
        // in the bounds, and the pots are back at level 1.
        helper.runAfterDelay(125, () -> {
            helper.assertTrue(!spel.isRunning() && spel.wormen().isEmpty(), "the game is over");
            // elke glimworm is opgeruimd
            helper.assertTrue(level.getEntitiesOfClass(VangGlimwormEntity.class, helper.getBounds()).isEmpty(),
                    "every glimworm gone");
            // en de potten hebben weer hun rustige gloei
            helper.assertTrue(spel.potten().stream().allMatch(
                    pos -> level.getBlockState(pos).getValue(GrotSpellenBlocks.LICHT) == 1), "the quiet glow again");
            leave(helper, p);
            helper.succeed();
        });
    }

    /**
     * De lichtjespuzzel: de vloer toont de puzzel, de oplossing lost hem op in het
     * minste aantal drukken, en na afloop gaat elke lamp weer aan.
     */
    @GuhTest(template = "grotspel_lichtjes", timeoutTicks = 400)
    public static void grotLichtjesPotje(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        GuhNpcEntity npc = host(helper, GuhNpcEntity.Kind.LAMPJESGUH);
        ServerPlayer p = player(helper);
        p.snapTo(npc.getX() + 1, npc.getY(), npc.getZ());
        Lichtjespuzzel spel = (Lichtjespuzzel) GrotSpel.van(npc);

        // het potje begint: een rooster op de vloer, en precies genoeg drukken om 'm op te lossen
        helper.assertTrue(spel.start(npc, p, Niveau.LASTIG), "the game starts");
        LichtjesRaster r = spel.raster();
        // The minimum number of presses equals the scramble length for LASTIG.
        helper.assertTrue(r != null && spel.minimaal() == LichtjesRaster.drukken(Niveau.LASTIG),
                "a lastig puzzle: " + spel.minimaal());
        // elke lamp is 2x2 vloerblokken
        BlockPos hoek = spel.hoek();
        for (int x = 0; x < 7; x++) for (int z = 0; z < 7; z++) {
            for (int d = 0; d < 4; d++) {
                // Each lamp covers 2x2 floor blocks: d % 2 gives the x offset and d / 2 the z
                // offset, so d from 0 to 3 covers (0,0), (1,0), (0,1) and (1,1).
                BlockPos pos = hoek.offset(x * 2 + d % 2, 0, z * 2 + d / 2);
                helper.assertTrue(level.getBlockState(pos).getValue(GrotSpellenBlocks.AAN) == r.aan(x, z),
                        "the floor shows the puzzle");
            }
        }
        // een vloerblok hoort bij een lamp, buiten het rooster bij geen
        int[] cel = spel.celVan(hoek.offset(2 * 2 + 1, 0, 6 * 2));
        helper.assertTrue(cel != null && cel[0] == 2 && cel[1] == 6 && spel.celVan(hoek.offset(-1, 0, 0)) == null,
                "blocks to lamps");
        spel.testAftelOver();

        helper.runAfterDelay(5, () -> {
            helper.assertTrue(spel.fase() == GrotSpel.Fase.SPELEN, "playing");
            // de oplossing, knop voor knop —
            for (int i : spel.raster().oplossing()) {
                helper.assertTrue(spel.druk(level, p, i / 7, i % 7), "a press");
            }
            // The step count must equal the minimum, because the solution has that length and no
            // other press was made.
            helper.assertTrue(spel.raster().allesAan() && spel.stappen() == spel.minimaal(),
                    "solved in the fewest presses");
        });
        // Stage at tick 8: solving should have moved the game to its result phase.
        helper.runAfterDelay(8, () -> {
            helper.assertTrue(spel.fase() == GrotSpel.Fase.UITSLAG, "solved: the result");
            int punten = GrotSpel.best(p, GrotSpel.Soort.LICHTJESPUZZEL, Niveau.LASTIG);
            // 100 + de seconden die er nog over waren, + 50 voor de oplossing
            helper.assertTrue(punten > 210, "100 + the seconds left + 50: " + punten);
            int munten = count(p, GrotSpellenFeature.LAMPJESMUNT.get());
            // een perfecte en snelle oplossing zit ruim in het doel voor lastig
            helper.assertTrue(munten >= 59 && munten <= 70, "lastig, quick and perfect: " + munten);
            // het eerste potje geeft een paddenstoellampje
            helper.assertTrue(count(p, GrotSpellenFeature.PADDENSTOELLAMPJE_ITEM.get()) == 1,
                    "the first-game present");
        });
        helper.runAfterDelay(73, () -> {
            helper.assertTrue(!spel.isRunning(), "the game is over");
            // na afloop gaat elke lamp weer aan
            for (int x = 0; x < 14; x++) for (int z = 0; z < 14; z++) {
                helper.assertTrue(level.getBlockState(hoek.offset(x, 0, z))
                        .getValue(GrotSpellenBlocks.AAN), "every lamp on again");
            }
            leave(helper, p);
            helper.succeed();
        });
    }

    /** Een record levert vijf lampjesmunten meer op, het presentje maar eenmaal. */
    @GuhTest(template = "grotspel_lichtjes", timeoutTicks = 400)
    public static void grotRecordBonus(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        GuhNpcEntity npc = host(helper, GuhNpcEntity.Kind.LAMPJESGUH);
        ServerPlayer p = player(helper);
        p.snapTo(npc.getX() + 1, npc.getY(), npc.getZ());
        Lichtjespuzzel spel = (Lichtjespuzzel) GrotSpel.van(npc);

        // een laag oud record, en het presentje is al gegeven
        GuhQuests.saved(p).putInt(GrotSpel.bestKey(GrotSpel.Soort.LICHTJESPUZZEL, Niveau.MAKKELIJK), 1);
        // Marks the first-game present as already given, so this run must not give it again.
        GuhQuests.saved(p).putBoolean("guhs_lichtjespuzzel_eerste", true);

        helper.assertTrue(spel.start(npc, p, Niveau.MAKKELIJK), "the game starts");
        spel.testAftelOver();
        helper.runAfterDelay(5, () -> {
            // Solves the puzzle with its own stored solution.
            for (int i : spel.raster().oplossing()) spel.druk(level, p, i / 7, i % 7);
        });
        helper.runAfterDelay(8, () -> {
            int punten = GrotSpel.best(p, GrotSpel.Soort.LICHTJESPUZZEL, Niveau.MAKKELIJK);
            int munten = count(p, GrotSpellenFeature.LAMPJESMUNT.get());
            // een record betaalt 5 lampjesmunten meer
            int zonder = LichtjesRaster.munten(Niveau.MAKKELIJK, true, (punten - 150) * 20,
                    LichtjesRaster.speelTicks(Niveau.MAKKELIJK), 4, 4, 49, false);
            // The coins must be about 5 more than the reconstructed amount without the record
            // bonus.
            helper.assertTrue(punten > 1 && munten >= zonder + 5 - 1 && munten <= zonder + 5 + 1,
                    "a record: +5 (" + munten + " vs " + zonder + ")");
            // Asserts that no kaasknabbels were handed out this second time.
            helper.assertTrue(count(p, ModItems.KAAS_KNABBELS.get()) == 0,
                    "no present the second time");
        });
        helper.runAfterDelay(73, () -> {
            leave(helper, p);
            helper.succeed();
        });
    }

    /** De ingangen van de schatgraafhal. */
    @GuhTest(template = "grotspel_schatgraven", timeoutTicks = 100)
    public static void grotSchatgravenIngangen(GameTestHelper helper) {
        // The entrance checks come from MijnspellenGameTests, with this template and the host kind
        // expected in it.
        MijnspellenGameTests.spelhalIngangen(helper, "grotspel_schatgraven",
                GuhNpcEntity.Kind.SCHATGRAAFGUH);
        helper.succeed();
    }

    /** De ingangen van de glimwormhal. */
    @GuhTest(template = "grotspel_glimwormen", timeoutTicks = 100)
    public static void grotGlimwormenIngangen(GameTestHelper helper) {
        MijnspellenGameTests.spelhalIngangen(helper, "grotspel_glimwormen",
                GuhNpcEntity.Kind.GLIMWORMGUH);
        // en de hekjes zijn verbonden
        MijnspellenGameTests.hekjesVerbonden(helper, "grotspel_glimwormen");
        helper.succeed();
    }

    /** De ingangen van de lichtjeshal. */
    @GuhTest(template = "grotspel_lichtjes", timeoutTicks = 100)
    public static void grotLichtjesIngangen(GameTestHelper helper) {
        MijnspellenGameTests.spelhalIngangen(helper, "grotspel_lichtjes",
                GuhNpcEntity.Kind.LAMPJESGUH);
        helper.succeed();
    }

    /** De hekjes van de schatgraafhut zijn verbonden. */
    @GuhTest(template = "grotspel_schatgraven_hut")
    public static void grotHutHekjes(GameTestHelper helper) {
        // Only the fence-connection check, on the hut template.
        MijnspellenGameTests.hekjesVerbonden(helper, "grotspel_schatgraven_hut");
        helper.succeed();
    }

    /** Elk grotgebouw staat, met zijn Guh. */
    @GuhTest(template = EMPTY, batch = "grotspellen_gebouw", timeoutTicks = 200)
    public static void grotGebouwen(GameTestHelper helper) {
        for (GrotSpel.Soort soort : GrotSpel.Soort.values()) {
            // Maps each game kind to its host: SCHATGRAVEN and GLIMWORMVANGEN get their own host,
            // and any other kind gets LAMPJESGUH.
            GuhNpcEntity.Kind kind = soort == GrotSpel.Soort.SCHATGRAVEN
                    ? GuhNpcEntity.Kind.SCHATGRAAFGUH
                    : soort == GrotSpel.Soort.GLIMWORMVANGEN
                            ? GuhNpcEntity.Kind.GLIMWORMGUH : GuhNpcEntity.Kind.LAMPJESGUH;
            // The kind's structure name is passed twice, and the building is expected to contain
            // that host.
            MijnspellenGameTests.gebouw(helper, soort.structuur, soort.structuur, kind);
        }
        helper.succeed();
    }

    // --- Kracht in elke hal, ook gedraaid ---

    @GuhTest(template = "grotspel_schatgraven", batch = "grotspellen_kracht", timeoutTicks = 300)
    public static void grotSchatgravenKracht(GameTestHelper helper) {
        // The treasure hall must have 1 wheel powering 10 lamps.
        halKracht(helper, 1, 10);
    }

    /**
     * The same check with the template rotated one step, so positions found relative to the wheel
     * must still work after rotation.
     */
    @GuhTest(template = "grotspel_schatgraven", batch = "grotspellen_kracht", timeoutTicks = 300, rotationSteps = 1)
    public static void grotSchatgravenKrachtGedraaid(GameTestHelper helper) {
        halKracht(helper, 1, 10);
    }

    @GuhTest(template = "grotspel_glimwormen", batch = "grotspellen_kracht", timeoutTicks = 300)
    public static void grotGlimwormenKracht(GameTestHelper helper) {
        // The glimworm hall must have 1 wheel and 2 lamps, both unrotated and rotated two steps.
        halKracht(helper, 1, 2);
    }

    @GuhTest(template = "grotspel_glimwormen", batch = "grotspellen_kracht", timeoutTicks = 300, rotationSteps = 2)
    public static void grotGlimwormenKrachtGedraaid(GameTestHelper helper) {
        halKracht(helper, 1, 2);
    }

    @GuhTest(template = "grotspel_lichtjes", batch = "grotspellen_kracht", timeoutTicks = 300)
    public static void grotLichtjesKracht(GameTestHelper helper) {
        // The lights hall must have 1 wheel and 14 lamps, both unrotated and rotated three steps.
        halKracht(helper, 1, 14);
    }

    @GuhTest(template = "grotspel_lichtjes", batch = "grotspellen_kracht", timeoutTicks = 300, rotationSteps = 3)
    public static void grotLichtjesKrachtGedraaid(GameTestHelper helper) {
        halKracht(helper, 1, 14);
    }

    /**
     * Checks that the hall has the expected number of wheels, one switch per wheel, and one lever
     * per wheel. Then it runs the wheels and checks the lamps through KrachtProef.
     */
    public static void halKracht(GameTestHelper helper, int wielen, int lampen) {
        ServerLevel level = helper.getLevel();
        KrachtProef.Gevonden g = KrachtProef.zoek(helper);
        helper.assertTrue(g.wielen().size() == wielen, wielen + " Guhrad(en), found " + g.wielen().size());
        // elk wiel heeft een schakelaar en een hendel
        helper.assertTrue(KrachtProef.schakelaars(helper).size() == wielen, "a Vadsschakelaar per wheel");
        // Starts from the levers KrachtProef finds for the wheels and adds any lever beside the
        // block under a wheel.
        List<BlockPos> hendels = new ArrayList<>(KrachtProef.hendels(helper, g.wielen()));
        for (BlockPos w : g.wielen()) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                // Looks at the four horizontal neighbours of the block directly under each wheel.
                if (level.getBlockState(w.below().relative(d)).is(Blocks.LEVER)) {
                    hendels.add(w.below().relative(d).immutable());
                }
            }
        }
        // The combined lever list must hold exactly one entry per wheel; the message lists the
        // positions found.
        helper.assertTrue(hendels.size() == wielen, "a lever by each wheel: " + hendels);
        // de wielen draaien en de lampen branden
        KrachtProef.draait(helper, wielen, lampen, 0,
                gv -> KrachtProef.lampenBranden(helper, gv, lampen));
    }
}
