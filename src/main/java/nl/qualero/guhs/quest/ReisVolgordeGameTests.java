/*
 * Game tests that drive ReisVolgorde directly on a fresh Reisguh.Data, without a world or players.
 * Each test places named points with punten, acts as one or more random player UUIDs, and checks
 * the menu as a string of single-letter names built by menu from ReisVolgorde.rijen. Together they
 * cover discovery order, stars, moving rows, sort modes, points that vanish and come back, and
 * saving and loading through Reisguh.Data.
 */
package nl.qualero.guhs.quest;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

import nl.qualero.guhs.gametest.GuhTest;

/**
 * Tests voor de volgorde van de Reisguhs in het menu: ontdekken, sterren, schuiven, sorteren en
 * opslaan.
 */
public class ReisVolgordeGameTests {

    /** Zet punten met deze namen in de wereld, 100 blokken uit elkaar. */
    private static List<UUID> punten(Reisguh.Data data, String... namen) {
        // Ids come back in the same order as the names, so p.get(i) is the point named namen[i].
        List<UUID> ids = new ArrayList<>();
        for (int i = 0; i < namen.length; i++) {
            UUID id = UUID.randomUUID();
            // Point i lies at x = 100 * (i + 1), so A is at 100 and B at 200; the names are one
            // letter so the menu string can be read row by row.
            data.points.put(id, new Reisguh.Point(id, Component.literal(namen[i]),
                    new BlockPos(100 * (i + 1), 70, 0), 0.0f));
            ids.add(id);
        }
        return ids;
    }

    /** De namen van de rijen achter elkaar. */
    private static String namen(List<Reisguh.Point> rijen) {
        StringBuilder s = new StringBuilder();
        // Concatenating the names turns a menu of points A, C and B into "CAB" when read in that
        // order.
        rijen.forEach(p -> s.append(p.name().getString()));
        return s.toString();
    }

    private static void gelijk(GameTestHelper helper, Object actual, Object expected, String what) {
        // Calls equals on expected, so expected must not be null; the message shows both values
        // when they differ.
        helper.assertTrue(expected.equals(actual), what + ": " + actual + " (expected " + expected + ")");
    }

    /** Het menu van deze speler als één string. */
    private static String menu(Reisguh.Data data, UUID speler, UUID hier) {
        // rijen always puts stars first and then the own order, whatever sort mode the player has
        // set, so these strings never reflect AFSTAND or NAAM.
        return namen(ReisVolgorde.rijen(data, speler, hier));
    }

    private static final String EMPTY = "empty";

    /** Nieuwe bestemmingen horen achteraan, per speler en zonder de Reisguh waar je staat. */
    @GuhTest(template = EMPTY, batch = "reisvolgorde")
    public static void reisvolgordeNieuweAchteraanEnPerSpeler(GameTestHelper helper) {
        Reisguh.Data data = new Reisguh.Data();
        List<UUID> p = punten(data, "A", "B", "C", "D", "E");
        UUID jan = UUID.randomUUID(), piet = UUID.randomUUID();
        UUID hier = p.get(4);

        // Jan discovers C, A and E in that order; each is new, so ontdek returns true.
        for (int i : new int[] {2, 0, 4}) helper.assertTrue(ReisVolgorde.ontdek(data, jan, p.get(i)), "discovering " + i);
        helper.assertFalse(ReisVolgorde.ontdek(data, jan, p.get(0)), "twice is not new");
        // The own list is C, A, E; rijen leaves out E because it is hier, which gives "CA".
        gelijk(helper, menu(data, jan, hier), "CA", "the order you discovered them in, without the Reisguh you stand at");

        ReisVolgorde.ontdek(data, jan, p.get(1));
        gelijk(helper, menu(data, jan, hier), "CAB", "a new one goes at the end");

        // iedere speler heeft zijn eigen
        ReisVolgorde.ontdek(data, piet, p.get(3));
        // Piet's list is D, A and is separate from Jan's C, A, E, B.
        ReisVolgorde.ontdek(data, piet, p.get(0));
        gelijk(helper, menu(data, piet, hier), "DA", "every player has an own order");
        // With A as hier, Jan's list C, A, E, B drops A and shows E, because E is no longer the
        // point he stands at.
        gelijk(helper, menu(data, jan, p.get(0)), "CEB", "standing at A");

        helper.succeed();
    }

    /** Favorieten staan bovenaan; alleen bekende, bestaande Reisguhs krijgen een ster. */
    @GuhTest(template = EMPTY, batch = "reisvolgorde")
    public static void reisvolgordeFavorietenBovenaan(GameTestHelper helper) {
        Reisguh.Data data = new Reisguh.Data();
        List<UUID> p = punten(data, "A", "B", "C", "D", "Z");
        UUID jan = UUID.randomUUID(), hier = p.get(4);
        p.forEach(id -> ReisVolgorde.ontdek(data, jan, id));

        helper.assertTrue(ReisVolgorde.wisselFavoriet(data, jan, p.get(2)), "star C");
        helper.assertTrue(ReisVolgorde.wisselFavoriet(data, jan, p.get(3)), "star D");
        // The own list is A, B, C, D. The stable sort moves the starred C and D to the front and
        // keeps their own order, which gives "CDAB".
        gelijk(helper, menu(data, jan, hier), "CDAB", "favourites on top, in the own order");

        // A random player knows no points, so data.of fails the check before any star set is
        // created.
        helper.assertFalse(ReisVolgorde.wisselFavoriet(data, UUID.randomUUID(), p.get(0)),
                "nobody stars a Reisguh they don't know");
        helper.assertFalse(ReisVolgorde.wisselFavoriet(data, jan, UUID.randomUUID()), "or one that doesn't exist");

        ReisVolgorde.wisselFavoriet(data, jan, p.get(2));
        // Toggling removes C's star; the sort then leaves C at its own place after A and B.
        gelijk(helper, menu(data, jan, hier), "DABC", "unstarred: back to its own place");
        helper.assertFalse(ReisVolgorde.favoriet(data, jan, p.get(2)), "C is no favourite any more");

        helper.succeed();
    }

    /**
     * Schuiven in de eigen volgorde, ook over een pagina heen, nooit over de grens van de sterren en
     * niet bij een andere sorteermodus.
     */
    @GuhTest(template = EMPTY, batch = "reisvolgorde")
    public static void reisvolgordeSchuivenOokOverEenPagina(GameTestHelper helper) {
        Reisguh.Data data = new Reisguh.Data();
        List<UUID> p = punten(data, "A", "B", "C", "D", "E", "F", "G", "H", "I", "Z");
        UUID jan = UUID.randomUUID(), hier = p.get(9);
        p.forEach(id -> ReisVolgorde.ontdek(data, jan, id));

        // H is at index 7 and G at 6; they swap in the own list, which gives ABCDEFHGI.
        helper.assertTrue(ReisVolgorde.schuif(data, jan, hier, p.get(7), -1), "H up");
        gelijk(helper, menu(data, jan, hier), "ABCDEFHGI", "H moved onto page 1");
        helper.assertTrue(ReisVolgorde.schuif(data, jan, hier, p.get(7), 1), "H down again");
        helper.assertTrue(ReisVolgorde.schuif(data, jan, hier, p.get(0), 1), "A down");
        gelijk(helper, menu(data, jan, hier), "BACDEFGHI", "A one down");

        // After A moved down, B is at index 0, so j = -1 is out of range.
        helper.assertFalse(ReisVolgorde.schuif(data, jan, hier, p.get(1), -1), "the top row can't go up");
        helper.assertFalse(ReisVolgorde.schuif(data, jan, hier, p.get(8), 1), "the last row can't go down");
        helper.assertFalse(ReisVolgorde.schuif(data, jan, hier, p.get(9), -1),
                "the Reisguh you stand at isn't in the menu");
        helper.assertFalse(ReisVolgorde.schuif(data, jan, hier, p.get(2), 2), "one step at a time");
        // A random player has an empty own list, so rijen is empty and the point is not found.
        helper.assertFalse(ReisVolgorde.schuif(data, UUID.randomUUID(), hier, p.get(2), 1), "only your own list");

        ReisVolgorde.wisselFavoriet(data, jan, p.get(4));
        gelijk(helper, menu(data, jan, hier), "EBACDFGHI", "E starred");
        // After E's star the rows are E, B, A, C, D, and so on; E is starred and B is not, so the
        // swap is refused.
        helper.assertFalse(ReisVolgorde.schuif(data, jan, hier, p.get(4), 1), "the favourite stays on top");
        helper.assertFalse(ReisVolgorde.schuif(data, jan, hier, p.get(1), -1), "and B can't go above it");

        // D is at row 4 and C is at row 3. The swap is done on their indexes in the own list B, A,
        // C, D, E, which gives B, A, D, C, and the menu reads EBADCFGHI.
        helper.assertTrue(ReisVolgorde.schuif(data, jan, hier, p.get(3), -1), "D up: over the spot where E was in the own order");
        gelijk(helper, menu(data, jan, hier), "EBADCFGHI", "D swapped with C");

        ReisVolgorde.zetSortering(data, jan, ReisVolgorde.NAAM);
        // schuif refuses every move unless the sort mode is EIGEN.
        helper.assertFalse(ReisVolgorde.schuif(data, jan, hier, p.get(3), -1), "no moving when sorted by name");

        helper.succeed();
    }

    /** De sorteermodi per speler, en sorteren met de sterren vooraan in elke modus. */
    @GuhTest(template = EMPTY, batch = "reisvolgorde")
    public static void reisvolgordeSorteerModus(GameTestHelper helper) {
        Reisguh.Data data = new Reisguh.Data();
        UUID jan = UUID.randomUUID(), piet = UUID.randomUUID();

        helper.assertTrue(ReisVolgorde.sortering(data, jan) == ReisVolgorde.EIGEN, "own order by default");
        helper.assertTrue(ReisVolgorde.zetSortering(data, jan, ReisVolgorde.AFSTAND), "distance");
        // Both calls run because the first returns false; MODI and -1 are both outside 0..MODI-1.
        helper.assertFalse(ReisVolgorde.zetSortering(data, jan, ReisVolgorde.MODI)
                        || ReisVolgorde.zetSortering(data, jan, -1), "no unknown modes");
        helper.assertTrue(ReisVolgorde.sortering(data, jan) == ReisVolgorde.AFSTAND
                && ReisVolgorde.sortering(data, piet) == ReisVolgorde.EIGEN, "per player");

        record R(String naam, int afstand, boolean fav) { }
        List<R> rows = new ArrayList<>(List.of(
                new R("bram", 500, false), new R("Anna", 900, false),
                new R("Cees", 100, true), new R("dirk", 50, false)));

        ReisVolgorde.sorteer(rows, ReisVolgorde.AFSTAND, R::fav, R::afstand, R::naam);
        // Cees is starred and goes first despite distance 100; the rest sort by distance 50, 500,
        // 900.
        gelijk(helper, rows.stream().map(R::naam).toList(), List.of("Cees", "dirk", "bram", "Anna"),
                "by distance");

        ReisVolgorde.sorteer(rows, ReisVolgorde.NAAM, R::fav, R::afstand, R::naam);
        // Cees stays first as the star; CASE_INSENSITIVE_ORDER puts Anna before bram and dirk even
        // though 'A' and 'b' differ in case.
        gelijk(helper, rows.stream().map(R::naam).toList(), List.of("Cees", "Anna", "bram", "dirk"),
                "by name, no case");

        // In Cees, Anna, bram, dirk: Anna (1) and bram (2) are both unstarred, so that move is
        // allowed. Anna cannot go up over the starred Cees, and dirk (3) going down would land at
        // index 4, past the end.
        helper.assertTrue(ReisVolgorde.kanSchuiven(rows, 1, 1, R::fav)
                && !ReisVolgorde.kanSchuiven(rows, 1, -1, R::fav)
                && !ReisVolgorde.kanSchuiven(rows, 3, 1, R::fav), "the arrows");

        helper.succeed();
    }

    /** Een bestemming die niet in de wereld ligt hoort niet in de lijst en komt terug waar hij was. */
    @GuhTest(template = EMPTY, batch = "reisvolgorde")
    public static void reisvolgordeVerdwenenEnTerug(GameTestHelper helper) {
        Reisguh.Data data = new Reisguh.Data();
        List<UUID> p = punten(data, "A", "B", "C", "Z");
        UUID jan = UUID.randomUUID();
        UUID hier = p.get(3);
        p.forEach(id -> ReisVolgorde.ontdek(data, jan, id));
        ReisVolgorde.wisselFavoriet(data, jan, p.get(1));

        Reisguh.Point b = data.points.remove(p.get(1));
        // B is still in Jan's known set and own list, but rijen skips it because data.points no
        // longer has it.
        gelijk(helper, menu(data, jan, hier), "AC", "a Reisguh that is gone is not in the menu");
        helper.assertFalse(ReisVolgorde.wisselFavoriet(data, jan, p.get(1)), "and can't be starred");

        // The rows are A and C. The swap uses their indexes 0 and 2 in the own list A, B, C, so B
        // stays in the middle: C, B, A.
        helper.assertTrue(ReisVolgorde.schuif(data, jan, hier, p.get(2), -1), "moving over the gap");
        gelijk(helper, menu(data, jan, hier), "CA", "C up");

        data.points.put(b.id(), b);
        // B kept its star, because wisselFavoriet refused to touch it while it was gone. It
        // returns at the top, ahead of C and A.
        gelijk(helper, menu(data, jan, hier), "BCA", "back: still a favourite, on top");

        helper.succeed();
    }

    /**
     * De volgorde, de sterren en de modus overleven een herstart; spelers uit oude saves beginnen in
     * de volgorde waarin de Reisguhs in de wereld kwamen.
     */
    @GuhTest(template = EMPTY, batch = "reisvolgorde")
    public static void reisvolgordeOpgeslagenEnOudeWerelden(GameTestHelper helper) {
        Reisguh.Data data = new Reisguh.Data();
        List<UUID> p = punten(data, "A", "B", "C", "D", "Z");
        UUID jan = UUID.randomUUID(), oud = UUID.randomUUID();
        UUID hier = p.get(4);
        p.forEach(id -> ReisVolgorde.ontdek(data, jan, id));
        // D moves up past C, so Jan's own list becomes A, B, D, C, Z.
        ReisVolgorde.schuif(data, jan, hier, p.get(3), -1);
        ReisVolgorde.wisselFavoriet(data, jan, p.get(2));
        ReisVolgorde.zetSortering(data, jan, ReisVolgorde.NAAM);

        // een speler die de punten kent maar nog geen eigen volgorde heeft
        data.of(oud).add(p.get(3));
        // Oud knows D and then A but has no own list, as in a save made before lists were kept.
        data.of(oud).add(p.get(0));

        CompoundTag tag = data.save(new CompoundTag(), null);
        helper.assertTrue(tag.getCompoundOrEmpty("Order").contains(jan.toString()), "the order is saved");

        Reisguh.Data terug = Reisguh.Data.load(tag, null);
        // The own list A, B, D, C, with C starred and Z as hier, gives CABD. The NAAM mode does
        // not change rijen.
        gelijk(helper, menu(terug, jan, hier), "CABD", "order and favourites survive a restart");
        helper.assertTrue(ReisVolgorde.sortering(terug, jan) == ReisVolgorde.NAAM, "and the sort mode");

        // eigen fills Oud's list in the iteration order of data.points, not in the order D, A that
        // he learned them, so A comes first.
        gelijk(helper, menu(terug, oud, hier), "AD",
                "an old player starts in the order the Reisguhs came into the world");

        // een save zonder volgorde, sterren en modus
        tag.remove("Order");
        tag.remove("Fav");
        tag.remove("Sort");
        Reisguh.Data heelOud = Reisguh.Data.load(tag, null);
        // With no Order key, Jan's list is rebuilt from the order of the points, and with no Fav
        // key nothing is starred, which gives ABCD.
        gelijk(helper, menu(heelOud, jan, hier), "ABCD", "a save from 1.4.1");
        helper.assertTrue(ReisVolgorde.sortering(heelOud, jan) == ReisVolgorde.EIGEN, "own order");

        helper.succeed();
    }

    private ReisVolgordeGameTests() {
    }
}
