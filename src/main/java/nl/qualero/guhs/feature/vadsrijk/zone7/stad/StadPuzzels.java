/*
 * Runs five small puzzles for zone 7 inside the Praat dialogue. Each player has at most one puzzle
 * state, kept in a concurrent map by UUID. open() builds that state and draws a page with toon().
 * Praat returns each button press to antwoord, the handler init registers, and antwoord passes it
 * to kies. kies calls the handler for the puzzle's wijk, which changes the steps array, plays
 * feedback through goed or fout and reports whether the puzzle is solved. An unsolved puzzle is
 * redrawn; a solved one goes to opgelost, which drops the state and records the result.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.stad;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.verhaal.Praat;

/**
 * De vijf wijkpuzzels van zone 7. Volledig binnen het Praat-UI: je speelt met
 * spelbeurt-knoppen, de wereld reageert (klanken, deeltjes) op iedere zet.
 *
 * Per speler staat hoogstens één puzzel open; een nieuwe openen vervangt de oude.
 */
public final class StadPuzzels {

    /**
     * Key under which antwoord is registered and every scene is opened, so presses on these pages
     * reach antwoord.
     */
    static final String SLEUTEL = "vr_z7stad_puzzel";
    /**
     * Prefix of every translation key; per-puzzle keys are built as K + wijk + "." + part.
     */
    static final String K = "vadsrijk.z7stad.puzzel.";
    /**
     * Option id added to every page; it lies outside all puzzle option ranges (0–4, 10–13 and 20).
     */
    static final int STOP = 99;

    /** De open puzzel van één speler + zijn voortgang. */
    private static final class Open {
        final String wijk;
        /**
         * Shared scratch state whose slots mean something different per wijk: ambacht [0] form
         * found, [1] valves done; haven [0]/[1] sluices, [2]/[3] doors, [4] level 0–2, [5] ronkie
         * gone; uitvinder [0] phase, [1] last chosen spool; station [0] letter, [1..3] switches;
         * platteland [0] masts done, [1] switches done.
         */
        final int[] steps = new int[8];
        /**
         * Optional block whose centre is used as the origin for particles; when it is null, waar
         * uses a point above the player.
         */
        @Nullable final BlockPos kast;

        Open(String wijk, @Nullable BlockPos kast) {
            this.wijk = wijk;
            this.kast = kast;
        }
    }

    /**
     * At most one entry per player; put replaces any older puzzle, and every finish, stop or
     * vergeet removes the entry.
     */
    private static final Map<UUID, Open> OPEN = new ConcurrentHashMap<>();

    private StadPuzzels() {
    }

    static void init() {
        // Must run before any answers arrive, or presses on these pages never reach antwoord.
        Praat.luister(SLEUTEL, StadPuzzels::antwoord);
    }

    // ─── Puzzelinhoud ───

    /** Kleppen van het ambacht in de juiste volgorde; AMB_KNOPPEN is de volgorde van de knoppen. */
    static final String[] AMB_KLEPPEN = {"vuur", "smelt", "giet", "koel"};
    /**
     * Order in which the valve buttons are listed, not the order to press them; each button keeps
     * id 10 + index, so the right sequence stays vuur, smelt, giet, koel (ids 10–13).
     */
    static final int[] AMB_KNOPPEN = {2, 0, 3, 1};
    static final int AMB_VORMEN = 4;
    static final int AMB_GOEDE_VORM = 1;

    /** Uitvinder; per fase drie spoelen: [kleur, getal, 1 = vonkwezen]. */
    static final int ROZE = 0;
    static final int BLAUW = 1;
    static final int GROEN = 2;
    static final int GEEL = 3;
    /**
     * Indexed as SPOELEN[phase][choice] = {colour, number, vonkwezen flag}; five phases of three
     * spools each.
     */
    static final int[][][] SPOELEN = {
            {
                    {
                            BLAUW,
                            3,
                            0
                    },
                    {
                            GROEN,
                            5,
                            0
                    },
                    {
                            GEEL,
                            1,
                            0
                    }
            },
            {
                    {
                            ROZE,
                            2,
                            0
                    },
                    {
                            BLAUW,
                            6,
                            1
                    },
                    {
                            GEEL,
                            3,
                            0
                    }
            },
            {
                    {
                            GROEN,
                            4,
                            0
                    },
                    {
                            GEEL,
                            4,
                            0
                    },
                    {
                            ROZE,
                            1,
                            0
                    }
            },
            {
                    {
                            GROEN,
                            4,
                            0
                    },
                    {
                            BLAUW,
                            2,
                            0
                    },
                    {
                            GEEL,
                            7,
                            1
                    }
            },
            {
                    {
                            BLAUW,
                            5,
                            0
                    },
                    {
                            GROEN,
                            2,
                            1
                    },
                    {
                            ROZE,
                            4,
                            0
                    }
            }
    };
    /**
     * The spool the player stands on before phase 0, matched against the first choice.
     */
    static final int[] START_SPOEL = {ROZE, 3, 0};

    /** Het station: het gekozen adres MOET bij de brief passen. */
    static final String[] ADRESSEN = {"stadhuis", "bakkerij", "academie", "wijstoren"};
    /**
     * Target address index for each of the three letters; index 3 is never a target and gets its
     * own "grauw" message.
     */
    static final int[] BRIEVEN = {0, 1, 2};

    /** De windvlieger: masten, dan draden in vaste volgorde. */
    static final String[] DRADEN = {"windvlieger", "molen", "schuur"};
    static final int[] MAST_DRAAD = {0, 1, 2};
    static final int[] AAN_VOLGORDE = {0, 1, 2};

    // ─── Open & teken ───

    /**
     * Open de puzzel van een wijk. Als je hem al hebt opgelost, mag je 'm nog eens.
     */
    public static void open(ServerPlayer p, String wijk, @Nullable BlockPos kast) {
        // An unknown wijk does nothing, and any puzzle the player already has stays open.
        if (Z7Wijken.index(wijk) < 0) {
            return;
        }
        Open o = new Open(wijk, kast);
        begin(o);
        OPEN.put(p.getUUID(), o);
        List<Praat.Regel> r = new ArrayList<>();
        r.add(regel(o, "intro"));
        // A puzzle solved earlier can still be played; only an extra line is shown.
        if (StadData.puzzelOpgelost(p, wijk)) {
            r.add(regel(o, "weer"));
        }
        toon(p, o, r);
    }

    private static void begin(Open o) {
        Arrays.fill(o.steps, 0);
        // The lock starts with both sluices open and the level at 1, with both doors closed and
        // ronkie present.
        if (o.wijk.equals("haven")) {
            // beide sluizen open, beide deuren dicht, peil in het midden
            o.steps[0] = 1; // bovenste stand open
            o.steps[1] = 1; // onderste ook
            o.steps[4] = 1; // peil
        }
    }

    private static Praat.Regel regel(Open o, String deel, Object... args) {
        // Lines have no speaker; the title key comes from the wijk, the body key from the part,
        // and args fill the body text.
        return new Praat.Regel(null, K + o.wijk + ".titel", K + o.wijk + "." + deel, args);
    }

    /** Teken de puzzelpagina met zijn spelbeurt-opties. */
    private static void toon(ServerPlayer p, Open o, List<Praat.Regel> r) {
        List<Praat.Optie> opties = new ArrayList<>();
        switch (o.wijk) {
            case "ambacht" -> {
                // Form phase shows forms 0–3 as options; after the form is found, the valve
                // states, the valve buttons 10–13 and hint button 20 are shown.
                if (o.steps[0] == 0) {
                    r.add(regel(o, "vorm.vraag"));
                    for (int i = 0; i < AMB_VORMEN; i++) {
                        opties.add(new Praat.Optie(i, K + "ambacht.vorm." + i));
                    }
                } else {
                    r.add(regel(o, "klep.stand", kleppen(o.steps[1])));
                    for (int i : AMB_KNOPPEN) {
                        opties.add(new Praat.Optie(10 + i, K + "ambacht.klep." + AMB_KLEPPEN[i]));
                    }
                    opties.add(new Praat.Optie(20, K + "ambacht.klep.fluit"));
                }
            }
            case "haven" -> {
                r.add(regel(o, "stand", stand(o.steps[0] == 1), stand(o.steps[1] == 1),
                        deur(o.steps[2] == 1), deur(o.steps[3] == 1),
                        Component.translatable(K + "haven.peil." + o.steps[4]),
                        Component.translatable(K + "haven.ronkie." + o.steps[5])));
                // Each label names the action the button performs, so an open gate offers "dicht".
                opties.add(new Praat.Optie(0, K + "haven.optie.boven_" + (o.steps[0] == 1 ? "dicht" : "open")));
                opties.add(new Praat.Optie(1, K + "haven.optie.onder_" + (o.steps[1] == 1 ? "dicht" : "open")));
                opties.add(new Praat.Optie(2, K + "haven.optie.bovendeur_" + (o.steps[2] == 1 ? "dicht" : "open")));
                opties.add(new Praat.Optie(3, K + "haven.optie.onderdeur_" + (o.steps[3] == 1 ? "dicht" : "open")));
                // The forward button disappears once ronkie has passed.
                if (o.steps[5] == 0) {
                    opties.add(new Praat.Optie(4, K + "haven.optie.vooruit"));
                }
            }
            case "uitvinder" -> {
                // The current spool is START_SPOEL in phase 0; otherwise it is the spool chosen in
                // the previous phase, SPOELEN[phase - 1][steps[1]].
                int[] nu = o.steps[0] == 0 ? START_SPOEL : SPOELEN[o.steps[0] - 1][o.steps[1]];
                r.add(regel(o, "stand", spoel(nu), (o.steps[0] + 1), SPOELEN.length));
                for (int i = 0; i < 3; i++) {
                    opties.add(new Praat.Optie(i, K + "uitvinder.spoel." + o.steps[0] + "." + i));
                }
            }
            case "station" -> {
                // steps[0] stays below BRIEVEN.length while the puzzle is open, because reaching 3
                // solves it and removes the state.
                r.add(regel(o, "stand",
                        Component.translatable(K + "station.brief." + BRIEVEN[o.steps[0]]),
                        (o.steps[0] + 1), BRIEVEN.length,
                        kant(o.steps[1]), kant(o.steps[2]), kant(o.steps[3])));
                for (int i = 0; i < 3; i++) {
                    opties.add(new Praat.Optie(i, K + "station.optie.w" + (i + 1)));
                }
                opties.add(new Praat.Optie(3, K + "station.optie.verstuur"));
            }
            case "platteland" -> {
                // Until three masts are done, the page shows the mast question with options 0–2;
                // after that it shows switches 10–12 with the count done so far.
                if (o.steps[0] < 3) {
                    r.add(regel(o, "mast.vraag", Component.translatable(K + "platteland.mast." + o.steps[0])));
                    for (int i = 0; i < DRADEN.length; i++) {
                        opties.add(new Praat.Optie(i, K + "platteland.draad." + DRADEN[i]));
                    }
                } else {
                    r.add(regel(o, "aan.vraag", o.steps[1], DRADEN.length));
                    for (int i = 0; i < DRADEN.length; i++) {
                        opties.add(new Praat.Optie(10 + i, K + "platteland.schakel." + DRADEN[i]));
                    }
                }
            }
            default -> {
            }
        }
        // Every page, whatever its wijk, gets a stop button.
        opties.add(new Praat.Optie(STOP, K + "stop"));
        Praat.scene(p, SLEUTEL, r, opties.toArray(new Praat.Optie[0]));
    }

    /**
     * Lights the first 'open' valves. Example: open = 2 shows vuur and smelt in purple with filled
     * dots, and giet and koel in grey with hollow dots.
     */
    private static Component kleppen(int open) {
        MutableComponent c = Component.empty();
        for (int i = 0; i < AMB_KLEPPEN.length; i++) {
            c.append(Component.translatable(K + "ambacht.klep." + AMB_KLEPPEN[i])
                    .withStyle(i < open ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.DARK_GRAY));
            c.append(Component.literal(i < open ? " ●  " : " ○  "));
        }
        return c;
    }

    private static Component stand(boolean open) {
        return Component.translatable(K + "haven." + (open ? "open" : "dicht"));
    }

    private static Component deur(boolean open) {
        return Component.translatable(K + "haven." + (open ? "deur_open" : "deur_dicht"));
    }

    /**
     * 0 reads as left; any other value reads as right.
     */
    private static Component kant(int k) {
        return Component.translatable(K + "station." + (k == 0 ? "links" : "rechts"));
    }

    private static Component spoel(int[] s) {
        // Text key chosen by colour, with the spool's number as its argument.
        return Component.translatable(K + "uitvinder.kleur." + s[0], s[1]);
    }

    // ─── Antwoorden ───

    private static void antwoord(ServerPlayer p, @Nullable Entity spreker, int optie) {
        // Presses for a player without an open puzzle are ignored.
        if (!OPEN.containsKey(p.getUUID())) {
            return;
        }
        // A negative option or STOP drops the state; only STOP also calls Praat.sluit.
        if (optie < 0 || optie == STOP) {
            OPEN.remove(p.getUUID());
            if (optie == STOP) {
                Praat.sluit(p);
            }
            return;
        }
        kies(p, optie);
    }

    /** Eén spelbeurt voor de open puzzel. true als er een puzzel openstond. */
    static boolean kies(ServerPlayer p, int k) {
        // Returns true whenever a puzzle was open, even if the press was ignored by the handler.
        Open o = OPEN.get(p.getUUID());
        if (o == null) {
            return false;
        }
        List<Praat.Regel> r = new ArrayList<>();
        // Each handler changes steps, appends feedback lines to r, and returns true only when the
        // puzzle is solved.
        boolean klaar = switch (o.wijk) {
            case "ambacht" -> ambacht(p, o, k, r);
            case "haven" -> haven(p, o, k, r);
            case "uitvinder" -> uitvinder(p, o, k, r);
            case "station" -> station(p, o, k, r);
            case "platteland" -> platteland(p, o, k, r);
            default -> false;
        };
        // When solved, the lines in r are dropped, because opgelost shows its own closing scene.
        if (klaar) {
            opgelost(p, o);
        } else {
            toon(p, o, r);
        }
        return true;
    }

    /** Eerst de goede vorm, dan de vier kleppen op volgorde. */
    private static boolean ambacht(ServerPlayer p, Open o, int k, List<Praat.Regel> r) {
        // Wrong forms get their own message per form; ids outside 0–3 are ignored, but the page is
        // still redrawn.
        if (o.steps[0] == 0) {
            if (k == AMB_GOEDE_VORM) {
                o.steps[0] = 1;
                goed(p, o, 1);
                r.add(regel(o, "vorm.goed"));
            } else if (k >= 0 && k < AMB_VORMEN) {
                fout(p, o);
                r.add(regel(o, "vorm.fout." + k));
            }
            return false;
        }
        // The hint does not change progress.
        if (k == 20) {
            // de fluittoon als hint
            StadScenes.geluid(p, SoundEvents.NOTE_BLOCK_FLUTE, 1.0F, 1.4F);
            r.add(regel(o, "klep.fluittoon"));
            return false;
        }
        // The pressed valve must equal the number already opened. Example: after vuur and smelt
        // steps[1] = 2, so id 12 (giet) makes it 3 with chime pitch 1.1. Any other valve resets
        // progress to 0, and the fourth correct valve solves the puzzle.
        int klep = k - 10;
        if (klep == o.steps[1]) {
            o.steps[1]++;
            goed(p, o, o.steps[1]);
            if (o.steps[1] >= AMB_KLEPPEN.length) {
                return true;
            }
            r.add(regel(o, "klep.goed." + klep));
        } else if (klep >= 0 && klep < AMB_KLEPPEN.length) {
            o.steps[1] = 0;
            fout(p, o);
            r.add(regel(o, "klep.fout"));
        }
        return false;
    }

    /**
     * De sluis. Peil: alleen boven open=2, alleen onder open=0, beide open=1,
     * beide dicht houdt het peil. Opgelost als ronkie weg is, beide deuren dicht
     * zijn en het peil 2 is.
     */
    private static boolean haven(ServerPlayer p, Open o, int k, List<Praat.Regel> r) {
        int[] steps = o.steps;
        switch (k) {
            case 0, 1 -> {
                // Toggles the sluice, then derives the level from both sluices: upper only gives
                // 2, lower only gives 0, both open gives 1, and both closed keeps the old level.
                steps[k] = 1 - steps[k];
                StadScenes.geluid(p, SoundEvents.CHAIN_PLACE, 0.8F, 0.7F);
                int oud = steps[4];
                steps[4] = steps[0] == 1 && steps[1] == 0 ? 2
                        : steps[0] == 0 && steps[1] == 1 ? 0
                        : steps[0] == 1 ? 1 : steps[4];
                r.add(regel(o, steps[4] > oud ? "peil.stijgt"
                        : steps[4] < oud ? "peil.zakt" : "peil.blijft"));
            }
            case 2, 3 -> {
                // Closing a door is always allowed. Only one door may be open at a time. The upper
                // door needs level 2 and the lower door needs level 0; && binds tighter than ||.
                int ander = k == 2 ? 3 : 2;
                if (steps[k] == 1) {
                    steps[k] = 0;
                    StadScenes.geluid(p, SoundEvents.IRON_DOOR_CLOSE, 1.0F, 0.6F);
                    r.add(regel(o, "deur.dicht"));
                } else if (steps[ander] == 1) {
                    fout(p, o);
                    r.add(regel(o, "deur.twee"));
                } else if (k == 2 && steps[4] != 2 || k == 3 && steps[4] != 0) {
                    fout(p, o);
                    r.add(regel(o, "deur.druk"));
                } else {
                    steps[k] = 1;
                    goed(p, o, 2);
                    r.add(regel(o, "deur.open"));
                }
            }
            case 4 -> {
                // Ronkie passes only through an open lower door. With only the upper door open it
                // goes the wrong way, and any other state, including after it has already gone,
                // just toots.
                if (steps[5] == 0 && steps[3] == 1) {
                    steps[5] = 1;
                    goed(p, o, 3);
                    StadScenes.geluid(p, SoundEvents.GOAT_HORN_SOUND_VARIANTS.get(2), 1.0F, 1.2F);
                    r.add(regel(o, "ronkie.weg"));
                } else if (steps[5] == 0 && steps[2] == 1) {
                    fout(p, o);
                    r.add(regel(o, "ronkie.verkeerd"));
                } else {
                    fout(p, o);
                    r.add(regel(o, "ronkie.toet"));
                }
            }
            default -> {
            }
        }
        // Checked after every move. Example with the solution 0,3,4,3,1,0: the level drops to 0,
        // the lower door opens, ronkie leaves, the door shuts, both sluices close ("bijna"), and
        // reopening the upper sluice raises the level to 2.
        if (steps[5] == 1 && steps[2] == 0 && steps[3] == 0 && steps[4] == 2) {
            return true;
        }
        if (steps[5] == 1 && steps[2] == 0 && steps[3] == 0 && steps[4] != 2) {
            r.add(regel(o, "bijna"));
        }
        return false;
    }

    /** De spoelen-sprong: de volgende spoel moet in kleur of getal overeenkomen. */
    private static boolean uitvinder(ServerPlayer p, Open o, int k, List<Praat.Regel> r) {
        // Only options 0–2 count; others are ignored without a reset.
        if (k < 0 || k > 2) {
            return false;
        }
        int[] nu = o.steps[0] == 0 ? START_SPOEL : SPOELEN[o.steps[0] - 1][o.steps[1]];
        // The phase is below SPOELEN.length here, because reaching 5 solves the puzzle.
        int[] doel = SPOELEN[o.steps[0]][k];
        // A vonkwezen spool, or a spool matching neither colour nor number, restarts from phase 0;
        // steps[1] is left as it is but is not read in phase 0.
        if (doel[2] == 1) {
            fout(p, o);
            o.steps[0] = 0;
            r.add(regel(o, "vonkwezen"));
            return false;
        }
        // Example: start ROZE 3, choice 0 is BLAUW 3 and matches on number; next BLAUW 3 → choice
        // 2 GEEL 3, and so on through the solution 0,2,1,0,2.
        if (doel[0] != nu[0] && doel[1] != nu[1]) {
            fout(p, o);
            o.steps[0] = 0;
            r.add(regel(o, "dooft"));
            return false;
        }
        o.steps[0]++;
        o.steps[1] = k;
        goed(p, o, o.steps[0]);
        if (o.steps[0] >= SPOELEN.length) {
            return true;
        }
        r.add(regel(o, "sprong"));
        return false;
    }

    /** Drie wissels kiezen het adres; verstuur moet het adres van de brief geven. */
    private static boolean station(ServerPlayer p, Open o, int k, List<Praat.Regel> r) {
        if (k >= 0 && k < 3) {
            // Switch presses only flip steps[1..3] and click; the page is redrawn with the new
            // sides.
            o.steps[1 + k] = 1 - o.steps[1 + k];
            StadScenes.geluid(p, SoundEvents.LEVER_CLICK, 1.0F, 1.0F);
            return false;
        }
        if (k != 3) {
            return false;
        }
        int adres = adres(o.steps[1], o.steps[2], o.steps[3]);
        StadScenes.geluid(p, SoundEvents.BREEZE_WIND_CHARGE_BURST, 0.6F, 1.6F);
        // A correct send moves on to the next letter; a wrong send plays fout but keeps progress.
        if (adres == BRIEVEN[o.steps[0]]) {
            o.steps[0]++;
            goed(p, o, o.steps[0]);
            if (o.steps[0] >= BRIEVEN.length) {
                return true;
            }
            r.add(regel(o, "goed", Component.translatable(K + "station.adres." + ADRESSEN[adres])));
        } else {
            fout(p, o);
            r.add(regel(o, adres == 3 ? "grauw" : "fout",
                    Component.translatable(K + "station.adres." + ADRESSEN[adres])));
        }
        return false;
    }

    /**
     * w1 picks the branch: when w1 is 0, w2 chooses between 0 and 1 and w3 is ignored; when w1 is
     * 1, w3 chooses between 2 and 3. Example: (1,1,0) gives 2.
     */
    static int adres(int w1, int w2, int w3) {
        return w1 == 0 ? (w2 == 0 ? 0 : 1) : (w3 == 0 ? 2 : 3);
    }

    /** De masten, dan de volgorde. */
    private static boolean platteland(ServerPlayer p, Open o, int k, List<Praat.Regel> r) {
        if (o.steps[0] < 3) {
            // The masts must be wired in MAST_DRAAD order; a wrong wire plays fout but does not
            // undo masts already done.
            if (k == MAST_DRAAD[o.steps[0]]) {
                o.steps[0]++;
                goed(p, o, o.steps[0]);
                r.add(regel(o, o.steps[0] < 3 ? "mast.goed" : "mast.klaar"));
            } else if (k >= 0 && k < DRADEN.length) {
                fout(p, o);
                r.add(regel(o, "mast.fout." + k));
            }
            return false;
        }
        // Switch phase accepts only ids 10–12; a wrong switch resets the count to 0, and the third
        // correct switch solves the puzzle.
        int d = k - 10;
        if (d < 0 || d >= DRADEN.length) {
            return false;
        }
        if (d == AAN_VOLGORDE[o.steps[1]]) {
            o.steps[1]++;
            // Chime pitch continues after the masts, so switch 1 uses step 4.
            goed(p, o, 3 + o.steps[1]);
            if (o.steps[1] >= DRADEN.length) {
                return true;
            }
            r.add(regel(o, "aan.goed"));
        } else {
            o.steps[1] = 0;
            fout(p, o);
            r.add(regel(o, "aan.fout"));
        }
        return false;
    }

    private static Vec3 waar(ServerPlayer p, Open o) {
        // Particle origin is the kast centre, or 1.5 blocks above the player's position.
        return o.kast != null ? Vec3.atCenterOf(o.kast) : p.position().add(0, 1.5, 0);
    }

    private static void goed(ServerPlayer p, Open o, int stap) {
        // Pitch rises with progress: stap 4 gives 0.8 + 0.4 = 1.2.
        StadScenes.geluid(p, SoundEvents.AMETHYST_BLOCK_CHIME, 1.0F, 0.8F + 0.1F * stap);
        if (p.level() instanceof ServerLevel sl) {
            Vec3 v = waar(p, o);
            sl.sendParticles(p,
                    new DustParticleOptions(16736200, 1.2F), true, true,
                    v.x, v.y + 0.6, v.z, 12, 0.4, 0.4, 0.4, 0);
        }
    }

    private static void fout(ServerPlayer p, Open o) {
        StadScenes.geluid(p, SoundEvents.NOTE_BLOCK_BASS.value(), 0.8F, 0.6F);
        if (p.level() instanceof ServerLevel sl) {
            Vec3 v = waar(p, o);
            sl.sendParticles(p, ParticleTypes.SMOKE, true, true,
                    v.x, v.y + 0.6, v.z, 10, 0.3, 0.3, 0.3, 0.02);
        }
    }

    private static void opgelost(ServerPlayer p, Open o) {
        // The state is removed first, so losOp and later presses see the puzzle as closed.
        OPEN.remove(p.getUUID());
        Praat.scene(p, SLEUTEL, List.of(regel(o, "klaar")));
        StadScenes.geluid(p, SoundEvents.PLAYER_LEVELUP, 0.8F, 1.4F);
        if (p.level() instanceof ServerLevel sl) {
            Vec3 v = waar(p, o);
            sl.sendParticles(p, ParticleTypes.FIREWORK, true, true,
                    v.x, v.y + 1.0, v.z, 40, 0.6, 1.0, 0.6, 0.12);
            sl.sendParticles(p,
                    new DustParticleOptions(16736200, 2.0F), true, true,
                    v.x, v.y + 2.0, v.z, 30, 1.0, 1.5, 1.0, 0);
        }
        RijkScenes.titel(p,
                Component.translatable(K + o.wijk + ".titel").withStyle(ChatFormatting.LIGHT_PURPLE),
                Component.translatable(K + "opgelost"), 60, 16736200);
        // This record is what later makes open add the "weer" line.
        StadData.zetPuzzel(p, o.wijk);
        NpcApi.meld(p, "z7", "puzzel_" + o.wijk);
    }

    // ─── Oplossing ───

    /** De oplossing als puzzel-keuzes, gelijk aan wat je met de knoppen zou doen. */
    static int[] oplossing(String wijk) {
        // Option ids that solve each puzzle from the state begin() sets up, in the same id scheme
        // toon uses.
        return switch (wijk) {
            case "ambacht" -> new int[] { AMB_GOEDE_VORM, 10, 11, 12, 13 };
            case "haven" -> new int[] { 0, 3, 4, 3, 1, 0 };
            case "uitvinder" -> new int[] { 0, 2, 1, 0, 2 };
            case "station" -> new int[] { 3, 1, 3, 0, 3 };
            case "platteland" -> new int[] { 0, 1, 2, 10, 11, 12 };
            default -> new int[0];
        };
    }

    /**
     * Replays oplossing through kies and stops as soon as the state is gone. It returns true when
     * the puzzle ended solved; from a partly played state the replay can leave the puzzle open,
     * and the method then returns false.
     */
    static boolean losOp(ServerPlayer p) {
        Open o = OPEN.get(p.getUUID());
        if (o == null) {
            return false;
        }
        for (int k : oplossing(o.wijk)) {
            if (!OPEN.containsKey(p.getUUID())) {
                break;
            }
            kies(p, k);
        }
        return !OPEN.containsKey(p.getUUID());
    }

    /** Welke puzzel openstaat. */
    @Nullable
    static String open(ServerPlayer p) {
        // Returns the wijk of the open puzzle, or null when there is none.
        Open o = OPEN.get(p.getUUID());
        return o == null ? null : o.wijk;
    }

    /**
     * Drops the state without closing the dialogue.
     */
    static void vergeet(ServerPlayer p) {
        OPEN.remove(p.getUUID());
    }
}
