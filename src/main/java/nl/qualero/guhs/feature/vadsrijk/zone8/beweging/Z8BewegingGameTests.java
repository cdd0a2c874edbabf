/*
 * Game tests for zone 8 movement: track trips, puzzles, text scenes and films. Each test that
 * needs a player gets one from speler, which places a mock player on a block centre, clears its
 * stored zone data and switches Z8Banen into test mode. At the end, weg clears that player's
 * puzzle, scene and talk state and removes it from the level. Tests that count melds add a hook to
 * the shared NpcApi.MELD list and remove it again, so hooks from one test do not record events
 * from another. Z8Banen.test is set and never reset, while Z8Scenes.testFilm is switched on only
 * for the film test and off again at its end.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.beweging;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.zone8.Z8Ids;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

public class Z8BewegingGameTests {
    /**
     * Every test in this class uses this batch name.
     */
    private static final String TEST_BATCH = "z8_beweging";

    /**
     * Snaps the player to x + 0.5 and z + 0.5 so it stands in the middle of the block at relative
     * (1, 2, 1). Removing the "z8beweging" entry starts each test with no remembered trip, scene
     * or solved puzzle from an earlier test.
     */
    private static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        BlockPos at = helper.absolutePos(new BlockPos(1, 2, 1));
        p.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        Spelers.data(p).extra.remove("z8beweging");
        Z8Banen.test = true;
        return p;
    }

    /**
     * Clears the player's puzzle, scene and talk state, and takes it off any seat, before
     * discarding it from the level.
     */
    private static void weg(GameTestHelper helper, ServerPlayer p) {
        Z8Puzzels.vergeet(p);
        Z8Scenes.uitgelogd(p);
        Praat.vergeet(p);
        p.stopRiding();
        helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
    }

    @GuhTest(template = "empty", batch = TEST_BATCH)
    public static void banenEnTeksten(GameTestHelper helper) {
        // Used throughout to check that translation keys exist.
        Language t = Language.getInstance();

        // Both quest actions must be registered, or quests cannot start trips or scenes.
        helper.assertTrue(QuestMotor.ACTIES.containsKey("z8_baan")
                        && QuestMotor.ACTIES.containsKey("z8_scene"),
                "actions registered");

        // For each of the nine trips: it exists, is longer than 20, has a start text, and its
        // track's exit name resolves to a spot.
        for (String id : List.of("vliegbaan_1", "vliegbaan_2", "vliegbaan_3", "lange_baan", "zwaan_rond",
                "tuin_1", "tuin_2", "tuin_3", "tuin_4")) {
            Banen.Rit r = Banen.van(id);
            helper.assertTrue(r != null && r.lengte() > 20, "trip " + id);
            helper.assertTrue(t.has("vadsrijk.z8beweging.baan.start." + id), "text of " + id);
            helper.assertTrue(Banen.plek(r.baan().uit) != null, "end spot of " + id);

            // Het eind van de baan ligt dicht bij de plek waar je uitstapt.
            Vec3 eind = r.baan().op(r.tot()).add(0, -r.hang(), 0);
            BlockPos uit = Z8Banen.eind(r);
            helper.assertTrue(Math.hypot(eind.x - uit.getX() - 0.5, eind.z - uit.getZ() - 0.5) < 16,
                    "the track of " + id + " ends near where you get off: " + eind + " " + uit);

            // Banen.duur turns length and speed into seconds, and the result must lie between 3
            // and 200.
            float duur = Banen.duur(r.lengte(), r.snel());
            helper.assertTrue(duur > 3 && duur < 200, id + " takes " + duur + " s");

            // De kaart loopt zonder sprongen.
            Vec3 vorig = r.baan().op(r.van());
            // Samples the track once per unit from van towards tot. Each pair of neighbouring
            // samples must be less than 1.6 apart, so the track never teleports the rider.
            for (double s = r.van(); s <= r.tot(); s++) {
                Vec3 q = r.baan().op(s);
                helper.assertTrue(q.distanceTo(vorig) < 1.6, id + " jumps at " + s);
                vorig = q;
            }

            // Het uurwerk loopt soepel en komt precies uit.
            double w = 0;
            // Samples the clock every quarter second until one second past the end. Distance may
            // not go down (1e-6 slack) and may not grow by more than a quarter second at full
            // speed plus 0.05. With snel 8, a step may add at most 2.05. Because sampling runs
            // past duur, the last value must equal the length within 0.01, so afstand has to stop
            // at the end rather than overshoot.
            for (float s = 0; s <= duur + 1; s += 0.25f) {
                double d = Banen.afstand(r.lengte(), r.snel(), s);
                helper.assertTrue(d >= w - 1e-6 && d - w <= r.snel() * 0.25 + 0.05, id + " is smooth");
                w = d;
            }
            helper.assertTrue(Math.abs(w - r.lengte()) < 0.01, id + " arrives");
        }

        // De Lange Baan eindigt bij z8_lange_baan_eind.
        Banen.Rit lang = Banen.van("lange_baan");
        // The Lange Baan's last track point must be within 8 blocks of the bottom centre of its
        // named end spot.
        BlockPos eind = Banen.plek("z8_lange_baan_eind");
        helper.assertTrue(lang.baan().op(lang.tot()).distanceTo(Vec3.atBottomCenterOf(eind)) < 8,
                "the Lange Baan ends at z8_lange_baan_eind");

        // Op het rondje hangen de twaalf zwanen ver genoeg van elkaar.
        Banen.Baan z = Banen.ALLE.get("rondvaart");
        // Swan positions at time 777 lie on a loop, so distance is measured around the circle as
        // min(d, length - d). For example, on a loop of 1000, swans at 10 and 990 give d = 980,
        // which becomes 20. Each swan and the next one (swan 11 wraps to swan 0) must be more than
        // 60 apart.
        for (int i = 0; i < 12; i++) {
            double d = Math.abs(Banen.zwaan(i, 777) - Banen.zwaan((i + 1) % 12, 777));
            d = Math.min(d, z.lengte() - d);
            helper.assertTrue(d > 60, "swans " + i + " and the next: " + d);
        }

        // En na de wachttijd staat er nooit een bij het instapblok.
        for (Banen.Rit r : Banen.RITTEN) {
            // Only trips that board on the rondvaart loop are checked.
            if (r.baan() != z) continue;
            // At sample times from 0 to 399 in steps of 7, the wait must be in [0, 160). After
            // that wait, every swan must be more than 20.5 away from the boarding point around the
            // loop.
            for (long nu = 0; nu < 400; nu += 7) {
                int wacht = Banen.wachttijd(r.van(), nu);
                helper.assertTrue(wacht >= 0 && wacht < 160, "wait " + wacht);
                for (int i = 0; i < 12; i++) {
                    double d = Math.abs(Banen.zwaan(i, nu + wacht) - r.van());
                    d = Math.min(d, z.lengte() - d);
                    helper.assertTrue(d > 20.5, "room at the start: " + d);
                }
            }
        }

        // Elk toestel hangt op een plek die bestaat en leidt naar een baan die ook bestaat.
        for (Toestellen.Toestel x : Toestellen.ALLE.values()) {
            // Every device's spot must resolve. An empty trip id means the device has no trip, and
            // any other id must name a real trip.
            helper.assertTrue(Banen.plek(x.plek()) != null, "spot of " + x.id());
            helper.assertTrue(x.rit().isEmpty() || Banen.van(x.rit()) != null, "trip of " + x.id());
        }

        // Twee entiteitstypes, beide met hun naam.
        for (String s : List.of("vr_z8_baanzitje", "vr_z8_toestel")) {
            helper.assertTrue(t.has("entity.guhs." + s), "name " + s);
        }
        // The seat type must be serializable for riding to work.
        helper.assertTrue(Z8BewegingRegistry.ZITJE.get().canSerialize(), "riding needs a serializable type");

        helper.succeed();
    }

    @GuhTest(template = "empty", batch = TEST_BATCH, timeoutTicks = 200)
    public static void ritten(GameTestHelper helper) {
        // Saved position, used to reset between trips because each trip moves the player to its
        // exit.
        ServerPlayer p = speler(helper);
        Vec3 thuis = p.position();

        // De Lange Baan is nog dicht.
        helper.assertTrue(Z8Banen.start(p, "lange_baan") == null && !p.isPassenger(), "the Lange Baan is shut before its weights hang");
        helper.assertTrue(Z8Banen.start(p, "bestaat_niet") == null, "an unknown trip does nothing");

        // Solving "hert" here is what lets lange_baan start in the loop below.
        BewegingData.zetOpgelost(p, "hert");

        for (Banen.Rit r : Banen.RITTEN) {
            BlockPos uit = Z8Banen.eind(r);
            // Previous trips left the player at an exit, so it is moved home first.
            p.snapTo(thuis.x, thuis.y, thuis.z);

            // Op.
            BaanZitje z = Z8Banen.start(p, r.id());
            // start returns the seat, and the player rides it. The trip id is stored under "rit"
            // so it can be recovered after a logout or crash.
            helper.assertTrue(z != null && p.getVehicle() == z, r.id() + ": on");
            helper.assertTrue(r.id().equals(BewegingData.tekst(p, "rit")), r.id() + ": remembered");
            // En niet nog een keer.
            helper.assertTrue(Z8Banen.start(p, r.id()) == null, r.id() + ": not twice");
            // With sneak held, dismounting is allowed on swan tracks and refused on every other
            // kind.
            p.setShiftKeyDown(true);
            boolean zwaan = r.baan().soort == Banen.Soort.ZWAAN;
            helper.assertTrue(Z8Banen.magUitstappen(p, z) == zwaan, r.id() + ": sneaking off only from a swan");
            p.setShiftKeyDown(false);

            // Halverwege, op zijn spoor.
            z.zetRit(r, r.van(), helper.getLevel().getGameTime() - (long) (z.duur() * 10));
            z.tick();
            helper.assertTrue(p.getVehicle() == z && z.rijdt(), r.id() + ": halfway");
            helper.assertTrue(z.position().distanceTo(z.plek(0)) < 0.01, r.id() + ": on its track");

            // Helemaal.
            z.zetRit(r, r.van(), helper.getLevel().getGameTime() - (long) (z.duur() * 20) - 40);
            z.tick();
            geland(helper, p, r, uit, "arrived");
            // The seat must be removed after landing the player.
            helper.assertTrue(z.isRemoved(), r.id() + ": the seat is gone");

            // Uitgelogd halverwege: neergezet aan het eind.
            p.snapTo(thuis.x, thuis.y, thuis.z);
            // A logout halfway through must land the player at the exit and clear the stored trip.
            z = Z8Banen.start(p, r.id());
            z.zetRit(r, r.van(), helper.getLevel().getGameTime() - (long) (z.duur() * 10));
            z.tick();
            Z8Banen.uitgelogd(p);
            geland(helper, p, r, uit, "logged out");

            // Het zitje verdwijnt halverwege.
            p.snapTo(thuis.x, thuis.y, thuis.z);
            // Simulates the seat vanishing mid-air: it is marked uit, the player dismounts, and
            // the seat is discarded. The player is then left at the air position. Z8Banen.tik must
            // still see the stored trip and put the player down at the exit.
            z = Z8Banen.start(p, r.id());
            z.zetRit(r, r.van(), helper.getLevel().getGameTime() - (long) (z.duur() * 10));
            z.tick();
            Vec3 lucht = z.position();
            z.uit = true;
            p.stopRiding();
            z.discard();
            p.snapTo(lucht.x, lucht.y, lucht.z);
            Z8Banen.tik(p);
            geland(helper, p, r, uit, "seat gone");

            // En als de hele server uitvalt met je in de lucht.
            BewegingData.zet(p, "rit", r.id());
            p.snapTo(lucht.x, lucht.y, lucht.z);
            Z8Banen.ingelogd(p);
            geland(helper, p, r, uit, "crash");

            // Wie ergens anders staat, stopt de rit daar.
            BewegingData.zet(p, "rit", r.id());
            p.snapTo(thuis.x, thuis.y, thuis.z);
            Z8Banen.tik(p);
            helper.assertTrue(p.position().distanceTo(thuis) < 1 && BewegingData.tekst(p, "rit").isEmpty(),
                    r.id() + ": travelling away ends the trip there");
        }

        weg(helper, p);
        helper.succeed();
    }

    // Neergezet aan het eind, niet meer op het zitje, zonder valhoogte, en met de rit vergeten.
    private static void geland(GameTestHelper helper, ServerPlayer p, Banen.Rit r, BlockPos uit, String hoe) {
        helper.assertTrue(!p.isPassenger() && p.position().distanceTo(Vec3.atBottomCenterOf(uit)) < 1.5
                        && p.fallDistance == 0 && BewegingData.tekst(p, "rit").isEmpty(),
                r.id() + " " + hoe + ": put down at its end, not " + p.position());
    }

    @GuhTest(template = "empty", batch = TEST_BATCH)
    public static void puzzelsMetZijnTweeen(GameTestHelper helper) {
        // Two players show that puzzle state and melds are kept separately per player.
        ServerPlayer p = speler(helper);
        ServerPlayer q = speler(helper);

        List<String> melds = new ArrayList<>();
        // Records only "z8" melds for p or q, prefixed "p:" or "q:" so the counts below can tell
        // them apart.
        NpcApi.MeldHaak haak = (x, soort, w) -> {
            if (soort.equals("z8") && (x == p || x == q)) {
                melds.add((x == p ? "p:" : "q:") + w);
            }
        };
        // Removed in the finally block so a failed assertion does not leave the hook recording.
        NpcApi.MELD.add(haak);

        try {
            for (String id : Z8Puzzels.PUZZELS) {
                // Each puzzle's meld, "puzzel_" + id, must be listed in the contract ids.
                helper.assertTrue(Z8Ids.MELDINGEN.contains("puzzel_" + id), "meld of " + id);

                // q kiest eerst fout; daarna moet oplossen nog steeds lukken.
                Z8Puzzels.open(p, id);
                Z8Puzzels.open(q, id);
                // q makes wrong picks, which differ for "beer". The puzzle must stay open and
                // unsolved for q, and solving it afterwards must still work.
                if (id.equals("beer")) {
                    Z8Puzzels.kies(q, 2);
                    Z8Puzzels.kies(q, 2);
                    Z8Puzzels.kies(q, 7);
                } else {
                    Z8Puzzels.kies(q, 0);
                    Z8Puzzels.kies(q, 3);
                    Z8Puzzels.kies(q, 42);
                }
                helper.assertTrue(id.equals(Z8Puzzels.open(q)) && !BewegingData.opgelost(q, id),
                        id + ": a mistake does not solve or close it");
                // losOp returns true and marks the puzzle solved for the player who had it open.
                helper.assertTrue(Z8Puzzels.losOp(p) && BewegingData.opgelost(p, id), id + ": p solves it");
                helper.assertTrue(Z8Puzzels.losOp(q) && BewegingData.opgelost(q, id), id + ": q still can, after a mistake");

                // Nog eens oplossen geeft nog een meld, één per keer.
                Z8Puzzels.open(p, id);
                helper.assertTrue(Z8Puzzels.losOp(p), id + ": again");
                helper.assertTrue(melds.stream().filter(m -> m.equals("p:puzzel_" + id)).count() == 2
                                && melds.stream().filter(m -> m.equals("q:puzzel_" + id)).count() == 1,
                        id + ": one meld per time solved: " + melds);
            }

            // De ketel kan van onder tot boven, zonder dat de drie standen meer dan 3 uiteenlopen.
            boolean[][][] goed = new boolean[7][7][7];
            for (int ronde = 0; ronde < 30; ronde++) {
                for (int a = 6; a >= 0; a--) {
                    for (int b = 6; b >= 0; b--) {
                        for (int c = 6; c >= 0; c--) {
                            int hi = Math.max(a, Math.max(b, c));
                            int lo = Math.min(a, Math.min(b, c));
                            goed[a][b][c] |= lo == 6 || hi - lo <= 3 && (
                                    a < 6 && goed[a + 1][b][c]
                                            || b < 5 && goed[a][b + 2][c]
                                            || c < 4 && goed[a][b][c + 3]);
                        }
                    }
                }
            }
            helper.assertTrue(goed[0][0][0], "the kettle can go up");

            // Zonder de quest geen broodje.
            int n = melds.size();
            // Pulling the pulley without the quest must add no meld.
            Z8Puzzels.katrol(p, 1);
            helper.assertTrue(melds.size() == n, "no sandwich without the quest");
        } finally {
            NpcApi.MELD.remove(haak);
        }

        Language t = Language.getInstance();
        for (String id : Z8Puzzels.PUZZELS) {
            // Each puzzle needs all six of its texts.
            for (String d : List.of("titel", "onder", "intro", "weer", "stand", "klaar")) {
                helper.assertTrue(t.has("vadsrijk.z8beweging.puzzel." + id + "." + d), "text " + id + "." + d);
            }
        }
        // Weights 0 to 4 each have a text, but only weights 0 to 3 have a "goed" text. The zwaan
        // ribbons below follow the same pattern with 0 to 5.
        for (int i = 0; i < 5; i++) {
            helper.assertTrue(t.has("vadsrijk.z8beweging.puzzel.hert.gewicht." + i)
                    && (i == 4 || t.has("vadsrijk.z8beweging.puzzel.hert.goed." + i)), "weight " + i);
        }
        for (int i = 0; i < 6; i++) {
            helper.assertTrue(t.has("vadsrijk.z8beweging.puzzel.zwaan.lint." + i)
                    && (i == 5 || t.has("vadsrijk.z8beweging.puzzel.zwaan.goed." + i)), "ribbon " + i);
        }

        // Runs after the finally block, once the hook is gone.
        weg(helper, p);
        weg(helper, q);
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = TEST_BATCH)
    public static void scenesEindigenEenKeer(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        Language t = Language.getInstance();

        // Precies de scenes uit het contract.
        helper.assertTrue(Z8Scenes.DEFS.keySet().containsAll(Z8Ids.SCENES)
                        && Z8Ids.SCENES.containsAll(Z8Scenes.DEFS.keySet()),
                "exactly the contract's scenes");

        // Records only this player's "z8" melds.
        List<String> melds = new ArrayList<>();
        NpcApi.MeldHaak haak = (x, soort, w) -> {
            if (soort.equals("z8") && x == p) melds.add(w);
        };
        NpcApi.MELD.add(haak);

        try {
            for (Z8Scenes.Def d : Z8Scenes.DEFS.values()) {
                // A scene may have no meld. If it has one, it must be in the contract.
                helper.assertTrue(d.meld() == null || Z8Ids.MELDINGEN.contains(d.meld()), "meld " + d.meld());
                helper.assertTrue(t.has("vadsrijk.z8verhaal.scene." + d.id() + ".titel")
                        && t.has("vadsrijk.z8verhaal.scene." + d.id() + ".onder"), "title " + d.id());

                // Elke regel die klaar ligt, is ook in gebruik. En elke die in gebruik is, ligt klaar.
                for (int i = 0; i < d.regels(); i++) {
                    helper.assertTrue(t.has("vadsrijk.z8verhaal.scene." + d.id() + "." + i),
                            "line " + d.id() + "." + i);
                }
                helper.assertTrue(!t.has("vadsrijk.z8verhaal.scene." + d.id() + "." + d.regels()),
                        "no line too many: " + d.id());

                // Hervat als tekst, één keer af, en daarna vergeten.
                melds.clear();
                // Stores the scene as if it had been cut off. Without a client, hervat resumes it
                // as text, even for film scenes.
                BewegingData.zet(p, "scene", d.id());
                Z8Scenes.hervat(p);
                helper.assertTrue(d.id().equals(Z8Scenes.bezigMet(p)) && !Z8Scenes.isFilm(p), d.id() + " as text");
                // Playing and answering twice must end the scene with exactly its one meld (none
                // if meld is null) and clear the stored "scene".
                Z8Scenes.speel(p, d.id());
                Praat.antwoord(p, null, -1);
                Praat.antwoord(p, null, -1);
                helper.assertTrue(!Z8Scenes.bezig(p)
                                && melds.equals(d.meld() == null ? List.of() : List.of(d.meld())),
                        d.id() + ": one end, " + melds);
                helper.assertTrue(BewegingData.tekst(p, "scene").isEmpty(), d.id() + " forgotten");

                // Only text scenes are checked here: a logout mid-scene keeps the stored id, and
                // resuming after login lets one answer finish it with its meld.
                if (d.film() == null) {
                    // Uitgelogd halverwege: onthouden en na het inloggen afgemaakt.
                    Z8Scenes.speel(p, d.id());
                    Z8Scenes.uitgelogd(p);
                    helper.assertTrue(!Z8Scenes.bezig(p) && d.id().equals(BewegingData.tekst(p, "scene")),
                            d.id() + ": cut off, remembered");
                    melds.clear();
                    Z8Scenes.hervat(p);
                    Praat.antwoord(p, null, -1);
                    helper.assertTrue(melds.equals(d.meld() == null ? List.of() : List.of(d.meld())),
                            d.id() + " after the login: " + melds);
                }
            }

            // Achter elkaar gespeeld.
            melds.clear();
            // Ids joined with "+" play in order, and each answer moves on to the next scene.
            Z8Scenes.speel(p, "medaille+brief+knabbel");
            for (String id : List.of("medaille", "brief", "knabbel")) {
                helper.assertTrue(id.equals(Z8Scenes.bezigMet(p)),
                        "in a row: " + id + " is on, not " + Z8Scenes.bezigMet(p));
                Praat.antwoord(p, null, -1);
            }
            helper.assertTrue(!Z8Scenes.bezig(p), "all three done");
            // Spoelen loopt de scenes in een keer af, elk met zijn meld.
            Z8Scenes.speel(p, "tafel+mol_boven");
            Z8Scenes.spoel(p);
            helper.assertTrue(melds.equals(List.of("tafel", "mol_boven")) && !Z8Scenes.bezig(p),
                    "the quest robot runs them off: " + melds);

            // An unknown id leaves nothing playing.
            Z8Scenes.speel(p, "onzin");
            helper.assertTrue(!Z8Scenes.bezig(p), "an unknown scene does nothing");
        } finally {
            NpcApi.MELD.remove(haak);
        }

        // De films lopen vanzelf door, en hun ondertitels passen.
        for (String id : List.of("vr_z8_burcht_schuift", "vr_z8_finale", "vr_z8_troonzaal8")) {
            // Each film must have no pauses and a title. Every subtitle must have text, end within
            // the film, and stay at least 0.62 ticks per character; 50 characters need 31 ticks.
            Cutscene s = Cutscene.van(id);
            helper.assertTrue(s != null && s.pauzes().length == 0, id + " runs on by itself");
            helper.assertTrue(t.has(s.titelKey()), id + " title");
            for (Cutscene.Zeg z : s.zinnen()) {
                helper.assertTrue(t.has(s.tekstKey(z.key())), "subtitle " + id + "." + z.key());
                helper.assertTrue(z.t() + z.ticks() <= s.duur(), "subtitle in time " + id + "." + z.key());
                // Elke ondertitel blijft lang genoeg staan om te lezen.
                int n = t.getOrDefault(s.tekstKey(z.key())).length();
                helper.assertTrue(z.ticks() >= n * 0.62, "subtitle " + id + "." + z.key()
                        + " stays long enough: " + n + " characters in " + z.ticks());
            }
            // The key one past the last subtitle must not exist, so no subtitle text goes unused.
            helper.assertTrue(!t.has(s.tekstKey(String.valueOf(s.zinnen().size()))), id + ": every subtitle is used");
            // 46 × 50 = 2300 ticks, so each film must be shorter than 115 seconds; the message
            // divides by 20 to show seconds.
            helper.assertTrue(s.duur() < 46 * 50, id + " takes " + s.duur() / 20 + " s");
        }
        // De momenten van de finale bestaan en liggen in volgorde.
        helper.assertTrue(Z8Films.tijd("vr_z8_finale", "pop") > 0
                        && Z8Films.tijd("vr_z8_finale", "terug") > Z8Films.tijd("vr_z8_finale", "rem"),
                "the finale's moments");

        weg(helper, p);
        helper.succeed();
    }

    // Films lopen af, elk met precies één meld, en de kijker blijft staan.
    @GuhTest(template = "empty", batch = TEST_BATCH, timeoutTicks = 200)
    public static void filmsLopenAf(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        Vec3 thuis = p.position();

        List<String> melds = new ArrayList<>();
        NpcApi.MeldHaak haak = (x, soort, w) -> {
            if (soort.equals("z8") && x == p) melds.add(w);
        };
        NpcApi.MELD.add(haak);

        // Before testFilm is set, the mock player has no client, so troonzaal8 plays as text. One
        // answer ends it.
        Z8Scenes.speel(p, "troonzaal8");
        helper.assertTrue(!Z8Scenes.isFilm(p) && "troonzaal8".equals(Z8Scenes.bezigMet(p)),
                "a player without a client gets the text");
        Praat.antwoord(p, null, -1);

        // With testFilm set, the scenes play as films, starting with burcht_schuift.
        Z8Scenes.testFilm = true;
        Z8Scenes.speel(p, "burcht_schuift+finale+troonzaal8");
        helper.assertTrue(Z8Scenes.isFilm(p) && "burcht_schuift".equals(Z8Scenes.bezigMet(p)), "the first film is on");
        // Posts a player tick every 5 ticks, from tick 5 to tick 95, so film playback advances for
        // the mock player.
        for (int k = 1; k < 20; k++) {
            helper.runAfterDelay(k * 5, () -> NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p)));
        }
        // By tick 120 all three films must be done, with melds from burcht_schuift and finale
        // only, and the viewer within 4 blocks of home. The flag and the hook are reset before the
        // assertions run.
        helper.runAfterDelay(120, () -> {
            Z8Scenes.testFilm = false;
            NpcApi.MELD.remove(haak);
            helper.assertTrue(!Z8Scenes.bezig(p)
                            && melds.equals(List.of("burcht_schuift", "finale")),
                    "all films ended, each with one meld: " + melds + " still " + Z8Scenes.bezigMet(p));
            helper.assertTrue(p.position().distanceTo(thuis) < 4, "the viewer never moved");
            weg(helper, p);
            helper.succeed();
        });
    }
}
