/*
 * Game tests for the chess puzzles in batch z9_schaak. The first replays all sixty puzzles through
 * Schaakregels and demands that each stored key, black answer and mating move is the only
 * solution. The second checks the rule engine on the opening position and small positions built by
 * leg. The third plays real sessions on the board in the world with two mock players, clicking
 * squares and stepping the session, and sets shared static state (Schaak.testHoek,
 * Z9Dag.allesOpen, a hook in NpcApi.MELD) that its finally block resets.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.spelen.schaak;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Dag;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Ding;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Vraag;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Het bord en zijn zestig puzzels: de puzzels zelf, de regels, en het spelen op het bord.
 */
public class Z9SchaakGameTests {

    private static final String BATCH = "z9_schaak";

    /** Zestig puzzels, elk één goede zet, elk uniek. */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 400)
    public static void elkePuzzelHeeftEenOplossing(GameTestHelper h) {
        // Holds each puzzle's piece list; an identical second list makes add return false.
        Set<List<String>> gezien = new HashSet<>();
        h.assertTrue(Puzzel.aantal() == 60, "sixty: " + Puzzel.aantal());
        for (Puzzel p : Puzzel.alle()) {
            String wie = "puzzle " + p.nr();
            h.assertTrue(gezien.add(p.stukken()), wie + " is there twice");

            char[] b = p.bord();
            h.assertTrue(!Schaakregels.schaak(b, false) && !Schaakregels.schaak(b, true),
                wie + ": nobody in check");
            Schaakregels.Zet z = Schaakregels.Zet.van(p.zet());
            // The key must land on an empty square, so it captures nothing.
            h.assertTrue(b[z.naar()] == 0, wie + ": the key takes a piece");

            // De kern: precies de bewaarde zet is de hele oplossing.
            List<Schaakregels.Zet> een = Schaakregels.matzetten(b);
            if (p.n() == 1) {
                // List equality means exactly one mating move exists and it is the stored one.
                h.assertTrue(een.equals(List.of(z)), wie + ": mates " + een + ", stored " + z);
                continue;
            }
            // Any other n is checked as mate in two: no mate in one may exist, and matInTwee must
            // return the key alone.
            h.assertTrue(een.isEmpty(), wie + ": mate in one " + een);
            h.assertTrue(Schaakregels.matInTwee(b).equals(List.of(z)),
                wie + ": keys " + Schaakregels.matInTwee(b) + ", stored " + z);

            // Het antwoord is legaal en slaat niets, en de mat slaat ook niets
            char[] c = Schaakregels.doe(b, z);
            Schaakregels.Zet a = Schaakregels.Zet.van(p.antwoord());
            // Black's stored answer must be legal after the key and land on an empty square.
            h.assertTrue(Schaakregels.zetten(c, false).contains(a) && c[a.naar()] == 0, wie + ": the answer");
            char[] d = Schaakregels.doe(c, a);
            Schaakregels.Zet m = Schaakregels.Zet.van(p.mat());
            // After that answer, the stored mate must be white's only mating move, again onto an
            // empty square.
            h.assertTrue(Schaakregels.matzetten(d).equals(List.of(m)) && d[m.naar()] == 0,
                wie + ": mates " + Schaakregels.matzetten(d));
        }

        // In puzzel 1 is de sleutel een witte pion die de overkant haalt
        Puzzel een = Puzzel.van(1);
        Schaakregels.Zet z = Schaakregels.Zet.van(een.zet());
        // A square index of 56 or more is the eighth rank, where doe turns a white pawn into a
        // queen.
        h.assertTrue(een.bord()[z.van()] == 'P' && z.naar()>= 56, "puzzle 1 is Pietje's step to the other side");

        h.succeed();
    }

    /** De regels zelf. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void regels(GameTestHelper h) {
        // De openingsstelling: twintig zetten voor elk
        char[] b = new char[64];
        // White's back rank fills squares 0–7 with pawns on 8–15; black mirrors it on 48–63.
        String rij = "RNBQKBNR";
        for (int i = 0; i< 8; i++) {
            b[i] = rij.charAt(i);
            b[8 + i] = 'P';
            b[48 + i] = 'p';
            b[56 + i] = Character.toLowerCase(rij.charAt(i));
        }
        // Each side has sixteen pawn moves (one or two steps for eight pawns) plus four knight
        // moves.
        h.assertTrue(Schaakregels.zetten(b, true).size() == 20
            && Schaakregels.zetten(b, false).size() == 20, "twenty moves");

        // Alleen schaak is geen mat, mat is alleen schaak zonder uitweg
        h.assertTrue(Schaakregels.mat(leg("kh8", "Ra8", "Rb7", "Kg1"), false), "two rooks");
        // In the line above Ra8 checks along the eighth rank while Rb7 covers the seventh; without
        // Rb7 the h8 king escapes to g7 or h7.
        h.assertTrue(!Schaakregels.mat(leg("kh8", "Ra8", "Kg1"), false), "one rook is not enough");
        // En een stuk dat het eigen koningsveld openzet mag niet
        h.assertTrue(Schaakregels.zetten(leg("Ke1", "Ne2", "re8", "kh8"), true).stream()
            .noneMatch(z -> z.van() == Schaakregels.vak("e2")), "a pinned knight");
        // Een pion die aankomt wordt een dame
        h.assertTrue(Schaakregels.doe(leg("Pb7", "Ke1", "kh8"), Schaakregels.Zet.van("b7b8"))[Schaakregels.vak("b8")] == 'Q',
            "a pawn that arrives");
        h.assertTrue(Schaakregels.naam(Schaakregels.vak("g5")).equals("g5"), "names");

        h.succeed();
    }

    /**
     * Each argument is a piece letter followed by a square name, so "Ra8" puts 'R' on square 56; a
     * later entry on the same square overwrites an earlier one.
     */
    private static char[] leg(String... s) {
        char[] b = new char[64];
        for (String x : s) b[Schaakregels.vak(x.substring(1))] = x.charAt(0);
        return b;
    }

    /**
     * Het hele bord van vraag tot antwoord: klikken, fout, nog een keer, goed, zwart, mat, de
     * melding, meedoen, het menu, en weer opruimen.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void opHetBord(GameTestHelper h) {
        // Anchors the board inside the test structure; the finally block clears it again.
        BlockPos hoek = h.absolutePos(new BlockPos(1, 1, 3));
        Schaak.testHoek = hoek;
        Z9Dag.allesOpen = true;
        ServerPlayer p = GuhMockPlayer.of(h);
        ServerPlayer q = GuhMockPlayer.of(h);

        List<String> gehoord = new ArrayList<>();
        // Records only melds for p, as "s:w", so they can be matched against strings such as
        // "z9spel:schaak:opgelost".
        NpcApi.MeldHaak oor = (x, s, w) -> {
            if (x == p) gehoord.add(s + ":" + w);
        };
        NpcApi.MELD.add(oor);
        try {
            // De coordinaten zitten op het veld
            for (int v = 0; v< 64; v++) {
                // Each square's world centre must map back to that same square.
                h.assertTrue(Schaak.vakVan(Schaak.midden(v)) == v, "square " + v);
            }
            // Files grow in x and ranks toward lower z, so a1 sits west of h1 and south of a8.
            h.assertTrue(Schaak.midden(0).x<Schaak.midden(7).x && Schaak.midden(0).z>Schaak.midden(56).z,
                "a1 is the south-west corner");
            // Four blocks west of a1 or twenty above it lies off the board, giving -1.
            h.assertTrue(Schaak.vakVan(Schaak.midden(0).add(-4, 0, 0)) == -1
                && Schaak.vakVan(Schaak.midden(0).add(0, 20, 0)) == -1, "beside the board");

            // Vijf puzzels bij wijze van monster
            for (int nr : new int[]{1, 2, 31, 45, 60}) {
                Puzzel z = Puzzel.van(nr);
                // Cleared per puzzle so the meld counts below cover this puzzle only.
                gehoord.clear();
                h.assertTrue(Schaak.begin(p, nr) && Schaak.puzzel(p) == nr, "puzzle " + nr);
                Schaak.Sessie s = Schaak.sessie(p);

                // Alleen de stukken van de puzzel, en allemaal voor die ene speler
                List<Z9Ding> st = List.copyOf(s.stukken);
                h.assertTrue(st.size() == z.stukken().size(), nr + ": only the pieces of the puzzle: " + st.size());
                // The piece entities are sent to p but not to the other player q.
                h.assertTrue(st.stream().allMatch(d -> d.broadcastToPlayer(p) && !d.broadcastToPlayer(q)),
                    nr + ": for this player only");
                h.assertTrue(!Schaak.klikVak(q, Schaak.midden(0)), "somebody else's click is nothing");

                // The wrong move below is the first legal white move that differs from this key;
                // orElseThrow fails the test if none exists.
                Schaakregels.Zet goed = Schaakregels.Zet.van(z.zet());
                // Een legale zet die niet de goede is, wordt fout bevonden
                Schaakregels.Zet fout = Schaakregels.zetten(s.bord, true).stream()
                    .filter(m -> !m.equals(goed)).findFirst().orElseThrow();
                // Up to six wrong tries: the source is clicked only when not already chosen, then
                // the target. The loop ends early once a white piece stands on the target, which
                // held none before; otherwise each try must raise fouten by one and leave the
                // source occupied.
                for (int i = 1; i<= 6; i++) {
                    if (s.kies != fout.van()) Schaak.klikVak(p, Schaak.midden(fout.van()));
                    Schaak.klikVak(p, Schaak.midden(fout.naar()));
                    if (s.bord[fout.naar()] != 0 && Schaakregels.wit(s.bord[fout.naar()])) break;
                    h.assertTrue(s.fouten == i && s.bord[fout.van()] != 0, nr + ": wrong " + i + " / " + s.fouten);
                }
                h.assertTrue(!s.vlakken.isEmpty(), nr + ": marks on the board");

                // De goede zet pakt het
                Schaak.klikVak(p, Schaak.midden(goed.van()));
                // If the first click did not leave the key's square chosen, it is clicked again;
                // it must be chosen before the target is clicked.
                if (s.kies != goed.van()) Schaak.klikVak(p, Schaak.midden(goed.van()));
                h.assertTrue(s.kies == goed.van(), nr + ": chosen");
                Schaak.klikVak(p, Schaak.midden(goed.naar()));
                // At most 80 steps, until phase 3 for a mate in one, or phase 2, black having
                // answered, for a mate in two.
                for (int i = 0; i< 80 && s.fase< (z.n() == 1 ? 3 : 2); i++) s.stap();
                if (z.n() == 2) {
                    Schaakregels.Zet m = Schaakregels.Zet.van(z.mat());
                    h.assertTrue(s.fase == 2, nr + ": black answered");
                    // White plays the stored mate and the session gets up to 40 more steps to
                    // reach phase 3.
                    Schaak.klikVak(p, Schaak.midden(m.van()));
                    Schaak.klikVak(p, Schaak.midden(m.naar()));
                    for (int i = 0; i< 40 && s.fase< 3; i++) s.stap();
                }
                h.assertTrue(s.fase == 3 && Schaakregels.mat(s.bord, false), nr + ": mate");
                // The solve is recorded and each of the two melds arrives exactly once for this
                // puzzle.
                h.assertTrue(Schaak.opgelost(p, nr)
                        && gehoord.stream().filter("z9spel:schaak:opgelost"::equals).count() == 1
                        && gehoord.stream().filter("z9spel:schaak:gespeeld"::equals).count() == 1,
                    nr + ": melds " + gehoord);

                Schaak.stop(p);
                // Stopping ends the session and removes every piece entity.
                h.assertTrue(!Schaak.bezig(p) && st.stream().allMatch(Entity::isRemoved), nr + ": all asleep again");
            }

            // After solving 1, 2, 31, 45 and 60 the test expects 3 as the next puzzle.
            h.assertTrue(Schaak.aantalOpgelost(p) == 5 && Schaak.volgende(p) == 3, "five solved, next is 3");

            // Wie meedoet ziet de stukken ook, speelt door als de ander stopt, en is klaar door weg te lopen
            Schaak.begin(p, 5);
            Schaak.Sessie s = Schaak.sessie(p);
            // q joins p's session on puzzle 5; after p stops, q keeps the puzzle and its pieces.
            Schaak.doeMee(q, s);
            h.assertTrue(s.stukken.stream().allMatch(d -> d.broadcastToPlayer(q)), "the party member sees them");
            Schaak.stop(p);
            h.assertTrue(Schaak.puzzel(q) == 5 && !s.stukken.isEmpty(), "the other goes on");
            // Moves q 61 blocks east of Schaak.midden(); one stap then returns true and q's
            // session is over.
            q.snapTo(Schaak.midden().add(61, 0, 0));
            h.assertTrue(s.stap() && !Schaak.bezig(q), "walked away: over");

            // Opens the menu as a question for p, then forgets it so no state is left behind.
            Schaak.menu(p);
            h.assertTrue(Z9Vraag.open(p), "the menu");
            Z9Vraag.vergeet(p);
        } finally {
            // Runs even after a failed assertion: the hook is removed, any session left with q is
            // cleared, both players stop, the static switches are reset and the mock players are
            // discarded.
            NpcApi.MELD.remove(oor);
            Schaak.Sessie rest = Schaak.sessie(q);
            if (rest != null) rest.ruim();
            Schaak.stop(p);
            Schaak.stop(q);
            Schaak.testHoek = null;
            Z9Dag.allesOpen = false;
            p.discard();
            q.discard();
        }
        h.succeed();
    }
}
