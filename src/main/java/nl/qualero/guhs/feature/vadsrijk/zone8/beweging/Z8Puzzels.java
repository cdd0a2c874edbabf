/*
 * Runs three choice-dialogue puzzles (hert, zwaan, beer), with each player's progress kept only in
 * the concurrent in-memory map OPEN, keyed by UUID. open() stores fresh state and renders it
 * through toon(), which sends a Praat scene under SLEUTEL. init() must register antwoord with
 * Praat.luister before clicks can arrive. antwoord turns a clicked option into a kies() move, and
 * kies() changes the state and then either redraws with toon() or finishes through klaar().
 * losOp() plays a fixed winning sequence through kies(), and katrol() decides from quest state
 * whether the bear puzzle opens.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.beweging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.verhaal.Praat;

/**
 * De drie puzzels van zone 8: hert, zwaan en beer. Elke puzzel is een
 * gesprek met keuzes; de voortgang staat per speler in het geheugen.
 */
public final class Z8Puzzels {

    static final String SLEUTEL = "vr_z8beweging_puzzel";
    static final String K = "vadsrijk.z8beweging.puzzel.";

    public static final List<String> PUZZELS = List.of("hert", "zwaan", "beer");

    /** Optie-id van de stopknop. */
    static final int STOP = 99;

    /**
     * Hert has five weights and zwaan has six ribbons, and both must be clicked in ascending id
     * order from 0 to n-1.
     */
    static final int GEWICHTEN = 5;
    /** Volgorde waarin de gewichtknoppen getoond worden. */
    static final int[] GEWICHT_KNOP = { 3, 0, 4, 2, 1 };
    static final int LINTEN = 6;
    /** Volgorde waarin de lintknoppen getoond worden. */
    static final int[] LINT_KNOP = { 4, 1, 5, 0, 3, 2 };
    /**
     * The rope height at which the bear puzzle counts as full; touw() draws TOP marks per rope.
     */
    static final int TOP = 6;
    /** Hoeveel de touwen onderling mogen verschillen. */
    static final int SCHEEF = 3;

    /** Quests die bepalen wat de katrol doet. */
    static final String BE1 = "z8_be1_ketting";
    static final String BE3 = "z8_be3_ketel";

    /** Voortgang van een (lopend) puzzelgesprek. */
    private static final class Open {
        final String id;
        /**
         * Hert and zwaan use only s[0], the count of correct clicks so far; beer uses all three
         * slots as rope heights.
         */
        final int[] s = new int[3];

        Open(String id) {
            this.id = id;
        }
    }

    private static final Map<UUID, Open> OPEN = new ConcurrentHashMap<>();

    private Z8Puzzels() {
    }

    static void init() {
        Praat.luister(SLEUTEL, Z8Puzzels::antwoord);
    }

    /** Welke puzzel de speler open heeft, of null. */
    @Nullable
    static String open(ServerPlayer p) {
        Open o = OPEN.get(p.getUUID());
        return o == null ? null : o.id;
    }

    static void vergeet(ServerPlayer p) {
        OPEN.remove(p.getUUID());
    }

    /** Open een puzzel; bij een opgeloste komt er een extra regel bij. */
    public static void open(ServerPlayer p, String id) {
        // Unknown ids are ignored, and any existing state is left as it was.
        if (!PUZZELS.contains(id)) {
            return;
        }
        // Any puzzle that was already open is replaced, so progress always restarts from zero.
        Open o = new Open(id);
        OPEN.put(p.getUUID(), o);
        List<Praat.Regel> r = new ArrayList<>();
        r.add(regel(o, "intro"));
        if (BewegingData.opgelost(p, id)) {
            r.add(regel(o, "weer"));
        }
        toon(p, o, r);
    }

    private static Praat.Regel regel(Open o, String deel, Object... args) {
        return new Praat.Regel(null, "vadsrijk.z8beweging.puzzel." + o.id + ".titel",
                "vadsrijk.z8beweging.puzzel." + o.id + "." + deel, args);
    }

    /** De stand op de regel, en de keuzes die nog klikbaar zijn. */
    private static void toon(ServerPlayer p, Open o, List<Praat.Regel> r) {
        List<Praat.Optie> opties = new ArrayList<>();
        switch (o.id) {
            case "hert" -> {
                r.add(regel(o, "stand", rij(o.s[0], GEWICHTEN), o.s[0], GEWICHTEN));
                for (int g : GEWICHT_KNOP) {
                    // Only ids not yet passed stay clickable. With hert at s[0]=2 and the order
                    // 3,0,4,2,1, the buttons shown are 3, 4 and 2.
                    if (g >= o.s[0]) {
                        opties.add(new Praat.Optie(g, K + "hert.gewicht." + g));
                    }
                }
            }
            case "zwaan" -> {
                r.add(regel(o, "stand", rij(o.s[0], LINTEN), o.s[0], LINTEN));
                for (int g : LINT_KNOP) {
                    if (g >= o.s[0]) {
                        opties.add(new Praat.Optie(g, K + "zwaan.lint." + g));
                    }
                }
            }
            default -> {
                // Every rope is always offered; kies() rejects a pull that would overshoot.
                r.add(regel(o, "stand", touw(o.s[0]), touw(o.s[1]), touw(o.s[2])));
                for (int i = 0; i < 3; i++) {
                    opties.add(new Praat.Optie(i, K + "beer.trek." + (i + 1)));
                }
            }
        }
        // STOP is 99, so it can never clash with a move id in the range 0–5.
        opties.add(new Praat.Optie(STOP, K + "stop"));
        Praat.scene(p, SLEUTEL, r, opties.toArray(new Praat.Optie[0]));
    }

    private static Component rij(int vol, int n) {
        return Component.literal("\u25cf".repeat(vol)
                + "\u25cb".repeat(n - vol));
    }

    private static MutableComponent touw(int h) {
        // h stays between 0 and TOP because kies() never stores a height above TOP, so the repeat
        // count is never negative.
        return Component.literal("\u25b2".repeat(h) + "\u00b7".repeat(TOP - h));
    }

    /** <em>STOP</em> sluit het gesprek; een andere niet-negatieve optie is een
     *  zet; een negatieve optie vergeet de voortgang. */
    private static void antwoord(ServerPlayer p, @Nullable Entity spreker, int optie) {
        // A negative option only drops the progress without calling Praat.sluit.
        if (optie == STOP) {
            OPEN.remove(p.getUUID());
            Praat.sluit(p);
        } else if (optie >= 0) {
            kies(p, optie);
        } else {
            OPEN.remove(p.getUUID());
        }
    }

    /** Eén zet in de open puzzel. */
    static void kies(ServerPlayer p, int k) {
        Open o = OPEN.get(p.getUUID());
        if (o == null) {
            return;
        }
        List<Praat.Regel> r = new ArrayList<>();
        if (o.id.equals("beer")) {
            // Only ropes 0–2 exist; any other id, including STOP, is ignored without a redraw.
            if (k > 2) {
                return;
            }
            // Rope k rises by k+1, so the ropes move in steps of 1, 2 and 3.
            int nieuw = o.s[k] + k + 1;
            // An overshooting pull changes nothing and only adds the "vol" line.
            if (nieuw > TOP) {
                r.add(regel(o, "vol"));
            } else {
                o.s[k] = nieuw;
                int hi = Math.max(o.s[0], Math.max(o.s[1], o.s[2]));
                int lo = Math.min(o.s[0], Math.min(o.s[1], o.s[2]));
                // If the ropes spread more than SCHEEF apart, all of them drop back to zero. For
                // example, (0,0,3) pulled on rope 2 becomes (0,0,6), and the spread of 6 resets
                // the puzzle.
                if (hi - lo > SCHEEF) {
                    Arrays.fill(o.s, 0);
                    geluid(p, SoundEvents.CHAIN_BREAK, 0.7f);
                    r.add(regel(o, "scheef"));
                } else if (lo == TOP) {
                    klaar(p, o);
                    return;
                } else {
                    geluid(p, SoundEvents.CHAIN_PLACE, 0.8f + 0.1f * nieuw);
                }
            }
        } else {
            int n = o.id.equals("hert") ? GEWICHTEN : LINTEN;
            if (k >= n) {
                return;
            }
            // Only the next id in sequence counts. Any other click resets the count to zero,
            // including an id that was already passed.
            if (k == o.s[0]) {
                o.s[0]++;
                geluid(p, SoundEvents.NOTE_BLOCK_BELL.value(), 0.8f + 0.15f * k);
                // klaar() runs before the "goed" line, so the final correct click shows the
                // closing scene instead of a redraw.
                if (o.s[0] == n) {
                    klaar(p, o);
                    return;
                }
                r.add(regel(o, "goed." + k));
            } else {
                o.s[0] = 0;
                geluid(p, SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f);
                r.add(regel(o, "fout"));
            }
        }
        toon(p, o, r);
    }

    private static void klaar(ServerPlayer p, Open o) {
        // The state is removed first, so that open() returns null and losOp() can detect the
        // solve.
        OPEN.remove(p.getUUID());
        Praat.scene(p, SLEUTEL, List.of(regel(o, "klaar")));
        BewegingData.zetOpgelost(p, o.id);
        RijkScenes.titel(p, Component.translatable(K + o.id + ".titel").withStyle(ChatFormatting.GOLD),
                Component.translatable(K + o.id + ".onder"), 70, 0xF0C060);
        geluid(p, SoundEvents.PLAYER_LEVELUP, 1.3f);
        if (p.level() instanceof ServerLevel sl) {
            sl.sendParticles(p, ParticleTypes.HAPPY_VILLAGER, true, true,
                    p.getX(), p.getY() + 1.2, p.getZ(), 24, 1.2, 0.8, 1.2, 0.0);
        }
        NpcApi.meld(p, "z8", "puzzel_" + o.id);
    }

    /** Speelt de open puzzel uit; true als hij daarna niet meer open staat. */
    static boolean losOp(ServerPlayer p) {
        Open o = OPEN.get(p.getUUID());
        if (o == null) {
            return false;
        }
        if (o.id.equals("beer")) {
            // Traced from (0,0,0), this sequence goes 0,0,3 → 0,2,3 → 1,2,3 → 2,2,3 → 3,2,3 →
            // 3,4,3 → 4,4,3 → 4,4,6 → 5,4,6 → 5,6,6 → 6,6,6. The spread never passes 3, and the
            // eleventh pull solves the puzzle.
            for (int k : new int[] { 2, 1, 0, 0, 0, 1, 0, 2, 0, 1, 0 }) {
                kies(p, k);
            }
        } else {
            int n = o.id.equals("hert") ? GEWICHTEN : LINTEN;
            for (int k = 0; k < n; k++) {
                kies(p, k);
            }
        }
        // The check is by identity. It is true when the state was removed, or replaced by a
        // different object, during the moves.
        return OPEN.get(p.getUUID()) != o;
    }

    private static void geluid(ServerPlayer p, SoundEvent s, float toon) {
        p.level().playSound(null, p.blockPosition(), s, SoundSource.BLOCKS, 0.7f, toon);
    }

    /** De katrol: zonder actieve kettingquest opent hij de beerpuzzel of geeft
     *  hij een melding; met die quest levert elk touw één keer een boterham. */
    static void katrol(ServerPlayer p, int n) {
        CompoundTag m = BewegingData.map(p, "katrol");
        // Without the chain quest, the rope flags "1" to "3" are cleared, so every rope can pay
        // out again in a later run of that quest.
        if (!Questlog.actief(p, BE1)) {
            m.remove("1");
            m.remove("2");
            m.remove("3");
            // The bear puzzle opens both while BE3 is active and after it is done, so it can be
            // replayed.
            if (Questlog.actief(p, BE3) || Questlog.klaar(p, BE3)) {
                open(p, "beer");
            } else {
                Toestellen.zeg(p, "vadsrijk.z8beweging." + (Questlog.klaar(p, BE1)
                        ? "katrol.soepel" : "katrol.hapert"), ChatFormatting.GRAY);
            }
        } else if (!m.getBooleanOr(String.valueOf(n), false)) {
            m.putBoolean(String.valueOf(n), true);
            geluid(p, SoundEvents.ITEM_PICKUP, 0.8f);
            Toestellen.zeg(p, "vadsrijk.z8beweging.katrol.boterham." + n, ChatFormatting.GOLD);
            NpcApi.meld(p, "z8", "katrol");
        } else {
            Toestellen.zeg(p, "vadsrijk.z8beweging.katrol.leeg", ChatFormatting.GRAY);
        }
    }
}
