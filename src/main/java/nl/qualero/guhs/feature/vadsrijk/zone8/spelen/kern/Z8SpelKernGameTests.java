/*
 * Gametests for the zone 8 game core. They build a fake game with one balloon prop and a lent bow
 * around a mock survival player, then drive it step by step through stapVoorTest. The tests check
 * cleanup, loan items, ribbons, shared play, cup data, text keys and the rhythm game. Every test
 * gets fresh players from speler(), which empties the inventory and the ribbon tag, and a game
 * kind from nep(), which is anchored where the player stands with its safe spot two blocks east.
 * Global state that a test swaps (the NpcApi.MELD hook, Z8SpelKern.snel, Z3Data.KLOK) is restored
 * in a finally block.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import nl.qualero.guhs.feature.vadsrijk.karakter.Karakter;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.scheiding.ThuisWaren;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Z3Data;
import nl.qualero.guhs.feature.vadsrijk.zone8.Z8Ids;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.Z8SpelenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.beker.Kraam;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.beker.Vierkamp;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.pension.GastenBoek;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/** Gametests voor de spelkern van zone 8. */
public class Z8SpelKernGameTests {

    /**
     * Shared by every test here so they all run in one gametest batch.
     */
    private static final String BATCH_NAME = "z8_spelen";

    /** Een nepspel: één ballon en een leenboog. */
    static final class NepPotje extends Potje {

        /**
         * Passes kind, level and seed straight to Potje; the fake adds no state of its own.
         */
        NepPotje(SpelSoort s, ServerLevel l, long seed) { super(s, l, seed); }

        /**
         * Places exactly one prop, one block above the centre, which is why the tests expect
         * dingen() == 1 while a game runs and 0 after cleanup.
         */
        @Override protected void klaarzetten() {
            maak(SpelProp.nieuw(level, soort.midden().get().add(0, 1, 0), 0f,
                    "vr_z8_spel_ballon", "textures/vadsrijk/z8spelen/ballon.png", "", 1.0f));
        }

        /**
         * Moves the player to the centre and returns whatever lending the bow reports, so a failed
         * loan is reported as a failed placement.
         */
        @Override protected boolean plaats(Deelnemer d, ServerPlayer p) {
            naar(d, p, soort.midden().get(), 0f, 0f);
            return leen(d, p, Z8SpelenRegistry.BOOG.get());
        }

        /**
         * Does nothing per tick, so the fake game ends only when it is stopped or its duration
         * runs out.
         */
        @Override protected void tik(int n) { }

        /**
         * Duration of 100; the 120- and 200-step loops below run longer than this.
         */
        @Override protected int duur() { return 100; }
    }

    /** Een overlevingsspeler met een lege inventaris en zonder lintjesgegevens. */
    private static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        p.getInventory().clearContent();
        // The keys are copied first, so removing entries does not modify the key set being
        // iterated.
        for (String k : List.copyOf(Lintjes.tag(p).keySet())) Lintjes.tag(p).remove(k);
        return p;
    }

    private static SpelSoort nep(ServerPlayer p) {
        // The position is read once, so centre and safe spot stay fixed even when the teleport and
        // weglopen cases move the player afterwards.
        Vec3 m = p.position();
        // The safe spot is the centre plus (2, 0, 0); opruimen checks that the player ends within
        // one block of it.
        return new SpelSoort("boog", NepPotje::new, 4, () -> m, 20, () -> m.add(2, 0, 0),
                new int[] {10, 20, 30}, false, 20, 100, 1);
    }

    /** Maakt het nepspel aan en begint het. */
    private static Potje potje(ServerPlayer p) {
        // A solo game for just this player; begin() is called right away, so callers get a started
        // game.
        Potje w = Z8SpelKern.nieuw(nep(p), p.level(), List.of(p), false);
        w.begin();
        return w;
    }

    /**
     * Thin wrapper around assertTrue so the checks below stay on one line.
     */
    private static void eis(GameTestHelper helper, boolean b, String wat) { helper.assertTrue(b, wat); }

    /** Hoeveel {@link LeenItem}s een speler bij zich heeft. */
    private static int leen(ServerPlayer p) {
        int n = 0;
        // Counts slots holding a LeenItem, not items, so a stack of two still counts as one.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) if (p.getInventory().getItem(i).getItem() instanceof LeenItem) n++;
        return n;
    }

    @GuhTest(template = "empty", batch = BATCH_NAME)
    public static void opruimen(GameTestHelper helper) {
        // Failures are collected and asserted once at the end, so one run reports every reason
        // that broke.
        List<String> fout = new ArrayList<>();
        // Pairs a reason name with the action that should end the game for that player.
        record Reden(String naam, Consumer<ServerPlayer> doe) { }
        List<Reden> redenen = List.of(
                new Reden("uitloggen", p -> NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p))),
                new Reden("flauw", p -> Haken.FLAUW.forEach(h -> { try { h.accept(p); } catch (RuntimeException e) { } })),
                new Reden("dimensie", p -> Z8SpelKern.stop(p, Stopreden.DIMENSIE)),
                new Reden("personage", p -> Karakter.VOOR_WISSEL.forEach(h -> { try { h.accept(p); } catch (RuntimeException e) { } })),
                new Reden("teleport", p -> { p.snapTo(p.getX() + 15, p.getY(), p.getZ()); Z8SpelKern.potje(p).stapVoorTest(); }),
                new Reden("weglopen", p -> {
                    // The game is fetched before the loop because Z8SpelKern.potje(p) is expected
                    // to be null once the player has left.
                    Potje w = Z8SpelKern.potje(p);
                    // Walks one block per step, for at most 30 steps, until the player is no
                    // longer busy.
                    for (int i = 0; i < 30 && Z8SpelKern.bezig(p); i++) { p.snapTo(p.getX() + 1, p.getY(), p.getZ()); w.stapVoorTest(); }
                }),
                new Reden("zelf", p -> Z8SpelKern.stop(p, Stopreden.ZELF)),
                new Reden("server", p -> Z8SpelKern.potje(p).stopAlles(Stopreden.SERVER)),
                new Reden("klaar", p -> {
                    Potje w = Z8SpelKern.potje(p);
                    // Steps up to 200 times so the fake game can run out its duration of 100.
                    for (int i = 0; i < 200 && Z8SpelKern.bezig(p); i++) w.stapVoorTest();
                }));
        // Each reason gets its own fresh player and game, so one case cannot leave state for the
        // next.
        for (Reden r : redenen) {
            ServerPlayer p = speler(helper);
            Vec3 m = p.position();
            Potje w = potje(p);
            // meteen() followed by one step must leave the player busy in "boog" with one loan
            // item, one prop and voorAanval false.
            w.meteen();
            w.stapVoorTest();
            if (!Z8SpelKern.bezig(p) || !"boog".equals(Z8SpelKern.spel(p)) || leen(p) != 1 || w.dingen() != 1
                    || Spelers.voorAanval(p))
                fout.add(r.naam + ": not started right (bezig " + Z8SpelKern.bezig(p) + ", leen " + leen(p) + ", dingen " + w.dingen() + ")");
            // Ends the game the way this reason does.
            r.doe.accept(p);
            if (Z8SpelKern.bezig(p) || Z8SpelKern.potje(p) != null) fout.add(r.naam + ": still busy");
            if (leen(p) != 0) fout.add(r.naam + ": loan item left");
            // One more step after the stop, so cleanup done on the next step is included before
            // props and the lopend() list are checked.
            w.stapVoorTest();
            if (w.dingen() != 0 || Z8SpelKern.lopend().contains(w)) fout.add(r.naam + ": things left");
            // voorAanval must be true again once the game is over.
            if (!Spelers.voorAanval(p)) fout.add(r.naam + ": attacks still off");
            // Only these four reasons are held to the safe spot; the others are not checked for
            // position.
            if (List.of("zelf", "klaar", "uitloggen", "server").contains(r.naam)
                    && p.position().distanceToSqr(m.add(2, 0, 0)) > 1)
                fout.add(r.naam + ": not on the safe spot " + p.position() + " / " + m);
            // Discarded so the next reason's mock player does not share the world with this one.
            p.discard();
        }
        eis(helper, fout.isEmpty(), String.join("; ", fout));
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH_NAME)
    public static void leenitems(GameTestHelper helper) {
        ServerPlayer p = speler(helper);

        // een volle tas wordt geweigerd
        for (int i = 0; i < 36; i++) p.getInventory().setItem(i, new ItemStack(Items.STICK));
        // With all 36 slots full, magNiet returns the "vol" text key instead of null.
        eis(helper, "vadsrijk.z8spelen.vol".equals(Z8SpelKern.magNiet(p, nep(p))), "full bag refused");
        // Freeing slot 20 leaves exactly one empty slot.
        p.getInventory().setItem(20, ItemStack.EMPTY);

        // de hand mag vol zijn, dan ruimen we 'm op
        p.getInventory().setSelectedSlot(3);
        p.getInventory().setItem(3, new ItemStack(Items.DIAMOND));
        // null from magNiet means the game may start; one free slot is enough even though the
        // selected slot 3 holds a diamond.
        eis(helper, Z8SpelKern.magNiet(p, nep(p)) == null, "one slot is enough");

        Potje w = potje(p);
        // The bow goes into the selected slot 3 and the diamond is moved to the free slot 20.
        eis(helper, p.getInventory().getItem(3).is(Z8SpelenRegistry.BOOG.get())
                && p.getInventory().getItem(20).is(Items.DIAMOND), "bow in the hand, diamond moved");

        // het leenitem valt niet te laten vallen
        eis(helper, !Z8SpelenRegistry.BOOG.get().onDroppedByPlayer(new ItemStack(Z8SpelenRegistry.BOOG.get()), p), "can't be dropped");

        // tegelijk aan twee dingen willen meedoen gaat niet
        eis(helper, !Z8SpelKern.begin(p, "taart"), "one game at a time");

        Z8SpelKern.stop(p, Stopreden.ZELF);
        // Stopping by ZELF puts the diamond back in slot 3 and leaves slot 20 empty again.
        eis(helper, p.getInventory().getItem(3).is(Items.DIAMOND) && p.getInventory().getItem(20).isEmpty(),
                "everything back in its place");

        // een los leenitem buiten een potje verdwijnt
        ItemStack los = new ItemStack(Z8SpelenRegistry.BOOG.get());
        p.getInventory().setItem(20, los);
        // A bow outside any game must remove itself on its inventory tick; the last argument is
        // passed as null.
        Z8SpelenRegistry.BOOG.get().inventoryTick(los, p.level(), p, null);
        eis(helper, p.getInventory().getItem(20).isEmpty(), "a loose one vanishes");

        // en het potje laat niets achter
        w.stapVoorTest();
        eis(helper, w.dingen() == 0, "nothing left");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH_NAME)
    public static void lintjes(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        // Expected ribbon values for four argument pairs; waarde(3, 10) == 11 and waarde(3, 11) ==
        // 6 are what the 116 total below is built from.
        eis(helper, Lintjes.waarde(0, 1) == 2 && Lintjes.waarde(3, 10) == 11 && Lintjes.waarde(3, 11) == 6
                && Lintjes.waarde(0, 99) == 1, "values");

        int[] gemeld = {0};
        // Counts only meld calls for this player with kind "z8spel" and value "boog:gespeeld".
        NpcApi.MeldHaak h = (x, soort, waarde) -> gemeld[0] += x == p && soort.equals("z8spel")
                && waarde.equals("boog:gespeeld") ? 1 : 0;
        // Added to the global MELD list; the finally block removes it so later tests are not
        // counted.
        NpcApi.MELD.add(h);
        try {
            // stil staan en niks doen levert helemaal niks op
            Potje w = potje(p);
            w.meteen();
            // Standing still through 120 steps must yield no ribbons and no meld.
            for (int i = 0; i < 120 && Z8SpelKern.bezig(p); i++) w.stapVoorTest();
            eis(helper, Lintjes.aantal(p) == 0 && gemeld[0] == 0, "standing still: nothing (" + Lintjes.aantal(p) + ")");

            // spelen zonder punten levert wel een melding, maar geen lintjes
            w = potje(p);
            w.meteen();
            // Feeds a forward-only movement input, which is enough to count as having played.
            Spelinvoer.test(p, new Input(true, false, false, false, false, false, false));
            for (int i = 0; i < 120 && Z8SpelKern.bezig(p); i++) w.stapVoorTest();
            // gemeld reaching 1 shows exactly one meld for the played game, still without ribbons.
            eis(helper, Lintjes.aantal(p) == 0 && gemeld[0] == 1, "played without points: meld, no ribbons");

            // elf keer de hoogste score
            for (int k = 0; k < 11; k++) {
                w = potje(p);
                w.meteen();
                // A win with 30, the highest entry of the {10, 20, 30} table given in nep().
                w.winVoorTest(30);
            }
            // 116 matches ten times 11 plus one time 6, and the star level must reach 3.
            eis(helper, Lintjes.aantal(p) == 116 && Lintjes.ster(p, "boog") == 3,
                    "ten full, one half: " + Lintjes.aantal(p));

            // een onmogelijke score levert niets op
            int was = Lintjes.aantal(p);
            w = potje(p);
            w.meteen();
            // A score of 101 must leave the ribbon total unchanged.
            w.winVoorTest(101);
            eis(helper, Lintjes.aantal(p) == was, "an impossible score gives nothing");

            // in het verhaal komt de ster pas bij de derde poging
            ServerPlayer q = speler(helper);
            for (int k = 0; k < 3; k++) {
                w = potje(q);
                // verhaal is set before meteen(), so the game runs in story mode from the start.
                w.verhaal = true;
                w.meteen();
                // Score 5 is below the lowest table entry of 10, yet on the third try the star
                // must still become 1.
                w.winVoorTest(5);
                eis(helper, Lintjes.ster(q, "boog") == (k == 2 ? 1 : 0),
                        "try " + (k + 1) + ": " + Lintjes.ster(q, "boog"));
            }
        } finally {
            NpcApi.MELD.remove(h);
        }
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH_NAME, timeoutTicks = 200)
    public static void samen(GameTestHelper helper) {
        ServerPlayer a = speler(helper);
        ServerPlayer b = speler(helper);
        // One shared game for two players.
        Potje w = Z8SpelKern.nieuw(nep(a), a.level(), List.of(a, b), false);
        w.begin();
        w.meteen();

        // a logt uit: de ander speelt gewoon door
        Z8SpelKern.stop(a, Stopreden.UITGELOGD);
        eis(helper, !Z8SpelKern.bezig(a) && Z8SpelKern.bezig(b) && w.actief().size() == 1 && w.dingen() == 1,
                "the other plays on");
        Z8SpelKern.stop(b, Stopreden.ZELF);
        w.stapVoorTest();
        // After the last player stops and one step has passed, props are gone and stapVoorTest
        // returns false, meaning the game has ended.
        eis(helper, w.dingen() == 0 && !w.stapVoorTest(), "all gone: match over");

        // de questactie bestaat
        eis(helper, QuestMotor.ACTIES.containsKey("z8_spel"), "the quest action");

        // tijdens de vierkamp mag er geen ander spel beginnen
        boolean was = Z8SpelKern.snel;
        Z8SpelKern.snel = true;
        try {
            eis(helper, Vierkamp.begin(a) && Vierkamp.bezig(a), "Vierkamp starts");
            // While the Vierkamp runs, magNiet returns the "bezig" key for any other game.
            eis(helper, "vadsrijk.z8spelen.bezig".equals(Z8SpelKern.magNiet(a, nep(a))), "no other game meanwhile");
            Vierkamp.stop(a);
            // One Vierkamp tick after stop() is needed before both Vierkamp and the game core
            // report the player idle.
            Vierkamp.tick();
            eis(helper, !Vierkamp.bezig(a) && !Z8SpelKern.bezig(a), "stopped");
        } finally {
            Z8SpelKern.snel = was;
        }
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH_NAME)
    public static void beker(GameTestHelper helper) {
        // KLOK is global; it is saved here and put back in finally so other tests see the real
        // clock.
        var klok = Z3Data.KLOK;
        try {
            // A fixed noon that the test treats as Monday, in Europe/Amsterdam time.
            java.time.ZonedDateTime ma = java.time.ZonedDateTime.of(2026, 12, 7, 12, 0, 0, 0, java.time.ZoneId.of("Europe/Amsterdam"));
            Z3Data.KLOK = () -> ma;
            // A standalone data object, so the cup totals start empty.
            Z8SpelData d = Z8SpelData.los();

            // de verdeling blijft netjes
            Random r = new Random(8);
            int som = 0;
            for (int i = 0; i < 10_000; i++) {
                int n = 1 + r.nextInt(4);
                som += n;
                d.beker(n);
                int[] s = d.stand();
                int max = Math.max(s[0], Math.max(s[1], s[2]));
                int min = Math.min(s[0], Math.min(s[1], s[2]));
                // After each batch of one to four points, the three standings may differ by at
                // most 1.
                eis(helper, max - min <= 1, "apart: " + max + " - " + min);
            }
            int[] s = d.stand();
            // The three standings must add up to every point handed out.
            eis(helper, s[0] + s[1] + s[2] == som, "every point counted");

            // scores en sterren, heen en terug
            UUID id = UUID.randomUUID();
            d.zet(id, "Guh", "taart", 22, false);
            // 18 is worse than the 22 already recorded, so the best for this id stays 22.
            d.zet(id, "Guh", "taart", 18, false); // slechter: telt niet
            d.zet(UUID.randomUUID(), "Vads", "taart", 30, false);
            d.ster(id, "taart", 2);
            d.ster(id, GastenBoek.GASTEN.get(0).id(), 1);
            // Round trip through bewaar() and laad(); standings, both boards, best score and stars
            // must survive.
            Z8SpelData e = Z8SpelData.laad(d.bewaar());
            eis(helper, Arrays.equals(e.stand(), s) && e.top("taart", true).size() == 2
                    && e.top("taart", false).get(0).score() == 30 && e.beste(id, "taart") == 22
                    && e.ster(id, "taart") == 2, "saved and loaded");

            // de week loopt door tot maandagochtend
            Z3Data.KLOK = () -> ma.plusDays(6).withHour(23); // zondagnachtje
            e.kijkWeek();
            // Sunday 23:00 still belongs to the current week, so the standings stay.
            eis(helper, Arrays.equals(e.stand(), s), "Sunday night is still this week");
            Z3Data.KLOK = () -> ma.plusDays(7).withHour(5); // maandag 05:00
            e.kijkWeek();
            // Monday 05:00 still belongs to the current week as well.
            eis(helper, Arrays.equals(e.stand(), s), "Monday 05:00 too");

            // maandag 07:00: nulstand, excuustekst en een nieuwe week (de eeuwige lijst blijft staan)
            Z3Data.KLOK = () -> ma.plusDays(7).withHour(7);
            // No kijkWeek call here: at Monday 07:00 the week board must be empty, the standings
            // zero and the excuse one of ORDES, while the eternal board keeps both taart entries.
            eis(helper, e.top("taart", true).isEmpty() && Arrays.equals(e.stand(), new int[] {0, 0, 0})
                    && Z8SpelData.ORDES.contains(e.excuus()) && e.top("taart", false).size() == 2, "a new week: nought, an excuse, the eternal board stays");

            // bij de zeepkist is lager beter
            e.zet(id, "Guh", "zeepkist", 1300, true);
            // For zeepkist, zet returns true for 1200 (lower than 1300) and false for 1250,
            // leaving 1200 as the best.
            eis(helper, e.zet(id, "Guh", "zeepkist", 1200, true) && !e.zet(id, "Guh", "zeepkist", 1250, true)
                    && e.beste(id, "zeepkist") == 1200, "lower is better");
        } finally {
            // The real clock is restored even if an assertion threw.
            Z3Data.KLOK = klok;
        }
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH_NAME)
    public static void tabellen(GameTestHelper helper) {
        Language taal = Language.getInstance();
        List<String> fout = new ArrayList<>();

        // elk spel heeft een soort, een midden en een veilige plek in de buurt
        for (String s : List.of("taart", "boog", "valk", "pension")) {
            SpelSoort x = Z8SpelKern.soort(s);
            // Each listed game needs a kind, a centre and a safe spot no farther than its radius
            // plus 40.
            if (x == null || x.midden().get() == null || x.veilig().get() == null
                    || x.midden().get().distanceTo(x.veilig().get()) > x.straal() + 40) fout.add(s + ": kind or spot");
        }

        // alle tekstsleutels
        List<String> k = new ArrayList<>(List.of("vol", "bezig", "los", "wacht", "wachtop", "doetmee", "uitnodiging",
                "geloofniet", "nietsgedaan", "uilke.hulp", "record", "uitslag", "bord", "bord.leeg",
                "weekbord", "weekbord.das", "weekbord.titel", "onthuld.bord.das", "uilke.das", "onthuld.uilke.das",
                "uilke.eeuwig", "uilke.excuus", "onthuld.brie.begin", "kraam.open", "kraam.meer", "kraam.dicht",
                "kraam.tekort", "kraam.post", "boek.cat", "boek.cat_later"));
        Z8Ids.SPELEN.forEach(s -> k.add("spel." + s));
        for (Stopreden r : List.of(Stopreden.WEGGELOPEN, Stopreden.FLAUW, Stopreden.TELEPORT,
                Stopreden.DIMENSIE, Stopreden.SCENE, Stopreden.PERSONAGE, Stopreden.ZELF, Stopreden.FOUT))
            k.add(r.sleutel().substring("vadsrijk.z8spelen.".length()));
        for (int i = 0; i < 4; i++) { k.add("uilke.wakker." + i); k.add("uilke.stand." + i); }
        for (String s : List.of("steek", "taart", "boog", "valk", "zeepkist")) {
            k.add("optie." + s); k.add("optie.meedoen." + s);
            for (int i = 0; i < 2; i++) k.add("onthuld.brie.tip." + s + "." + i);
        }
        Z8SpelData.ORDES.forEach(o -> { k.add("orde." + o); k.add("couplet." + o); });
        // Only quest extras whose text key starts with the zone 8 prefix are added to the check.
        QuestMotor.EXTRA.values().forEach(l -> l.forEach(o -> {
            if (o.tekstKey().startsWith("vadsrijk.z8spelen.")) k.add(o.tekstKey().substring("vadsrijk.z8spelen.".length()));
        }));
        for (String s : k) if (!taal.has("vadsrijk.z8spelen." + s)) fout.add("no text: " + s);

        // de kraam: elke waar een tekst, met de prijs in de tekst
        for (Kraam.Waar w : Kraam.waren())
            if (!taal.has(w.tekstKey()) || !taal.getOrDefault(w.tekstKey()).contains("(" + w.prijs() + " lintjes)"))
                fout.add("stall text/price: " + w.id());

        // elke deco mag mee naar huis en heeft een naam
        for (var d : Z8SpelenRegistry.DECO)
            if (!ThuisWaren.mag(new ItemStack(d.get().asItem())) || !taal.has("block.guhs." + d.getId().getPath()))
                fout.add("deco for home: " + d.getId());
        for (String s : List.of("vr_z8_leenboog", "vr_z8_taart", "vr_z8_bruidstaart", "vr_z8_valkhandschoen", "vr_z8_marshmallowstok"))
            if (!taal.has("item.guhs." + s)) fout.add("item text " + s);

        // zonder lintjes geen koop, met precies genoeg wel
        ServerPlayer p = speler(helper);
        Kraam.Waar deco = Kraam.waren().stream().filter(x -> x.id().equals("deco_taart")).findFirst().orElseThrow();
        eis(helper, !Kraam.koop(p, deco), "no ribbons, no cake");
        Lintjes.geef(p, deco.prijs());
        // Giving exactly the price lets the purchase succeed and leaves the ribbon count at 0.
        eis(helper, Kraam.koop(p, deco) && Lintjes.aantal(p) == 0, "bought");

        eis(helper, fout.isEmpty(), String.join("; ", fout));
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH_NAME)
    public static void ritme(GameTestHelper helper) {
        // aftellen en een perfecte tik op de tel
        RitmeSpel r = new RitmeSpel(new int[] {0, 1, 0}, 10, 2, 4, 1);
        int tel = 0;
        // Over 20 steps, aftelTel must be above zero on exactly one step.
        for (int i = 0; i < 20; i++) { r.stap(); tel += r.aftelTel() > 0 ? 1 : 0; }
        eis(helper, tel == 1 && r.beat() == 0 && r.raak(0) == RitmeSpel.Oordeel.PERFECT, "count-in, perfect on the beat");
        // A second hit on the same beat is judged NIETS.
        eis(helper, r.raak(0) == RitmeSpel.Oordeel.NIETS, "once per beat");

        // een tikje te vroeg is nog goed
        for (int i = 0; i < 8; i++) r.stap();
        // Eight steps later, a hit on beat 1 is judged GOED and the streak becomes 2.
        eis(helper, r.raak(1) == RitmeSpel.Oordeel.GOED && r.reeks() == 2, "a bit early is good");

        // de laatste tel gemist: het spel is voorbij
        RitmeSpel.Oordeel o = RitmeSpel.Oordeel.NIETS;
        // Steps until a beat is reported GEMIST, with at most 20 steps.
        for (int i = 0; i < 20 && o != RitmeSpel.Oordeel.GEMIST; i++) o = r.stap();
        // The miss resets the streak to 0, keeps best streak 2 and two hits, ends the game, and
        // leaves 3 points.
        eis(helper, o == RitmeSpel.Oordeel.GEMIST && r.punten() == 3 && r.reeks() == 0
                && r.besteReeks() == 2 && r.voorbij() && r.geraakt() == 2, "missed the last one");
        helper.succeed();
    }
}
