package nl.qualero.guhs.feature.einde2.spd1recept;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.spaudio.SpAudio;
import nl.qualero.guhs.feature.verhaal.VerhaalSync;

/**
 * Octo's trommelspel: tik in het ritme mee met het deuntje. Eerst {@value #TEL} tellen af,
 * dan komen {@value #NOTEN} noten. Raak er minstens {@value #NODIG}; anders volgt na een
 * korte pauze een nieuwe ronde. Komende noten zie je als krimpende ringen boven de trommel.
 */
final class Trommel {
    /** Patroon in beats. */
    static final int[] PATROON = {4, 6, 8, 10, 12, 14, 15, 16, 18, 20, 22, 23, 24, 26, 28, 30};
    /**
     * Sixteen notes, of which NODIG must be hit to win.
     */
    static final int NOTEN = PATROON.length;
    /** Zoveel raak om te winnen. */
    static final int NODIG = 10;
    /** Aantal tellen vooraf. */
    static final int TEL = 4;
    /** ±ticks rond een noot die als raak gelden. */
    static final int RAAM = 5;
    /** Een klik meer dan {@link #RAAM} en hooguit zoveel ticks te vroeg laat de noot vallen. */
    static final int TE_VROEG = 11;
    /** De komende noot is vanaf zoveel ticks vooraf als kring zichtbaar. */
    static final int AANLOOP = 22;
    /** Zoveel ticks na de laatste noot is de ronde af. */
    static final int UITLOOP = 16;
    /** Pauze na een mislukte ronde (≈3 s). */
    static final int OPNIEUW = 60;
    /**
     * Falls back to 112 when SpAudio.BPM has no entry for this tune.
     */
    static final int BPM = SpAudio.BPM.getOrDefault("deuntje.trommel", 112);

    /**
     * Ticks per beat at 20 ticks per second, so 1200 ticks per minute divided by BPM. At 112 BPM a
     * beat is about 10.71 ticks.
     */
    static double beat() {
        return 1200.0 / BPM;
    }

    /** Tijd in ticks (t.o.v. de start) van noot {@code i}. */
    static int noot(int i) {
        // Rounded to whole ticks. At 112 BPM note 0 (beat 4) falls on tick 43 and the last note
        // (beat 30) on tick 321. Beats 0 to 3 are left free for the count-in.
        return (int) Math.round(PATROON[i] * beat());
    }

    /** Eén ronde van het spel. */
    static final class Ronde {
        final boolean[] raak = new boolean[NOTEN];
        /**
         * A note is closed once it is hit, lost by an early click, or past its window. Closed
         * notes are never scored again.
         */
        final boolean[] weg = new boolean[NOTEN];
        int hits;

        /** Tik op tijd {@code t}: geeft de geraakte noot, -2 bij te vroeg, anders -1. */
        int klik(int t) {
            // Notes are checked in order. A click in the late half of one note's window therefore
            // counts for that note, even if it also falls in the early zone of the next note.
            for (int i = 0; i < NOTEN; i++) {
                if (weg[i]) {
                    continue;
                }
                int d = t - noot(i);
                if (Math.abs(d) <= RAAM) {
                    weg[i] = true;
                    raak[i] = true;
                    hits++;
                    return i;
                }
                // Between 6 and 11 ticks early the note is lost without a hit. A click further
                // ahead is a plain miss and leaves the note open.
                if (d < -RAAM && d >= -TE_VROEG) {
                    weg[i] = true; // te vroeg: de noot valt af
                    return -2;
                }
            }
            return -1;
        }

        /** Zet noten waarvan de klikperiode voorbij is op "weg"; {@code true} als de ronde af is. */
        boolean voorbij(int t) {
            for (int i = 0; i < NOTEN; i++) {
                // A note not hit by RAAM ticks after its time is closed as missed.
                if (!weg[i] && t > noot(i) + RAAM) {
                    weg[i] = true;
                }
            }
            // At 112 BPM the round ends after tick 321 + 16 = 337.
            return t > noot(NOTEN - 1) + UITLOOP;
        }

        /**
         * Counts all closed notes: hit, lost early or passed.
         */
        int geweest() {
            int n = 0;
            for (boolean b : weg) {
                n += b ? 1 : 0;
            }
            return n;
        }

        boolean gewonnen() {
            return hits >= NODIG;
        }
    }

    /**
     * Per-player state. It holds one Ronde at a time, which is replaced on every retry.
     */
    private static final class Spel {
        Ronde ronde = new Ronde();
        /**
         * Server tick at which t = 0 for the current round.
         */
        long nul;
        /**
         * Rounds started, raised by one on each retry.
         */
        int rondes = 1;
        /** >= 0: pauze na een mislukte ronde tot die tick, daarna opnieuw. */
        long pauzeTot = -1L;
        /** Tick van de laatste klik: maar één klik per tick telt. */
        long laatsteKlik = Long.MIN_VALUE / 2;
    }

    /**
     * An entry exists exactly while a player's game runs. That is what bezig checks.
     */
    private static final Map<UUID, Spel> SPELLEN = new ConcurrentHashMap<>();

    // Ring voor een noot die nog komt, en een voor een noot die bijna raak te slaan is.
    private static final DustParticleOptions RING = new DustParticleOptions(0xBFEFFF, 0.8f);
    private static final DustParticleOptions RING_DICHT = new DustParticleOptions(0xFFF07A, 1.0f);

    private Trommel() {
    }

    static boolean bezig(ServerPlayer p) {
        return SPELLEN.containsKey(p.getUUID());
    }

    static void stop(ServerPlayer p) {
        SPELLEN.remove(p.getUUID());
    }

    /**
     * Same as stop, but takes only the UUID.
     */
    static void vergeet(UUID u) {
        SPELLEN.remove(u);
    }

    /**
     * Null when no game runs. During the pause after a failed round this still returns that failed
     * round.
     */
    @Nullable
    static Ronde ronde(ServerPlayer p) {
        Spel s = SPELLEN.get(p.getUUID());
        return s == null ? null : s.ronde;
    }

    static void start(ServerPlayer p) {
        // Starting again while playing does not reset the running game.
        if (bezig(p)) {
            return;
        }
        Spel s = new Spel();
        SPELLEN.put(p.getUUID(), s);
        E2SpD1Recept.titel(p, Component.translatable("gui.guhs.einde2_sp_d1_recept.trommel.titel")
                .withStyle(ChatFormatting.GOLD), Component.translatable("gui.guhs.einde2_sp_d1_recept.trommel.onder",
                        NODIG, NOTEN).withStyle(ChatFormatting.YELLOW), 50);
        p.sendSystemMessage(Component.translatable("quest.guhs.einde2_sp_d1_recept.trommel.regel", NODIG, NOTEN)
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        begin(p, s);
        VerhaalSync.sync(p);
    }

    private static void begin(ServerPlayer p, Spel s) {
        Ronde nieuw = new Ronde();
        s.ronde = nieuw;
        // Twenty ticks of lead-in. t starts at -20, and tik shows nothing until t reaches 0.
        s.nul = p.level().getServer().getTickCount() + 20;
        // Ends any pause, so clicks and ticks count again.
        s.pauzeTot = -1L;
        D1rActeurs.speel(p, "octo", "trommel_tel");
    }

    /** Een klik op de trommel: tel mee met het deuntje. */
    static boolean klik(ServerPlayer p) {
        // Returns true whenever a game runs, even when the click is ignored. Returns false only
        // when no game runs.
        Spel s = SPELLEN.get(p.getUUID());
        if (s == null) {
            return false;
        }
        long nu = p.level().getServer().getTickCount();
        if (nu == s.laatsteKlik || s.pauzeTot >= 0L) {
            return true; // al geklikt in deze tick, of de pauze loopt nog
        }
        s.laatsteKlik = nu;
        // Negative during the lead-in, which matches no note.
        int t = (int) (nu - s.nul);
        BlockPos trommel = E2SpD1Recept.blok(p.level(), "podium_trommel");
        // The click is scored even when the drum block is not found. Only the effects need the
        // block.
        int i = s.ronde.klik(t);
        if (trommel != null) {
            Vec3 boven = Vec3.atCenterOf(trommel).add(0, 0.9, 0);
            if (i >= 0) {
                Schijn.geluid(p, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), trommel, 1.0f, 1.0f);
                Schijn.geluid(p, SoundEvents.NOTE_BLOCK_SNARE.value(), trommel, 0.6f, 1.2f);
                Schijn.deeltjes(p, ParticleTypes.NOTE, boven.add(0, 0.4, 0), 3, 0.3, 1.0);
                Schijn.deeltjes(p, ParticleTypes.BUBBLE_POP, boven, 12, 0.3, 0.05);
                D1rActeurs.speel(p, "publiek", "juich");
                // hits is at least 1 here, so the band cheers on every third hit: 3, 6, 9 and so
                // on.
                if (s.ronde.hits % 3 == 0) {
                    D1rActeurs.speel(p, "band", "juich");
                }
            } else {
                // mis of te vroeg: een dof plofje, de ronde loopt gewoon door
                Schijn.geluid(p, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), trommel, 0.5f, 0.7f);
            }
        }
        return true;
    }

    /**
     * Runs every tick for the player. It handles the pause, the beat, the note rings and the end
     * of the round.
     */
    static void tik(ServerPlayer p) {
        Spel s = SPELLEN.get(p.getUUID());
        if (s == null) {
            return;
        }
        long nu = p.level().getServer().getTickCount();
        // During the pause only the restart is checked, and the failed round is left as it is.
        if (s.pauzeTot >= 0L) {
            if (nu >= s.pauzeTot) {
                s.rondes++;
                begin(p, s);
            }
            return;
        }
        int t = (int) (nu - s.nul);
        BlockPos trommel = E2SpD1Recept.blok(p.level(), "podium_trommel");
        // Without the drum block none of this runs, so the round neither advances nor ends.
        if (t >= 0 && trommel != null) {
            // Elke beat een tik op de trommel, en de eerste tellen een aftel-teller op je beeld.
            if (t == 0) {
                SpAudio.stinger(p, "deuntje.trommel");
            }
            double b = beat();
            // A tick is a beat tick when the nearest beat, rounded back to ticks, gives t again.
            // This picks exactly one tick per beat. At 10.71 ticks per beat, t = 11 is beat 1 and
            // t = 10 is not.
            int tel = (int) Math.round(t / b);
            if ((int) Math.round(tel * b) == t) {
                Schijn.geluid(p, SoundEvents.NOTE_BLOCK_HAT.value(), trommel, 0.35f, 1.0f);
                // Beats 0 to 3 show 1 to 4 on screen. The last beat adds the "nu" subtitle and a
                // higher pling.
                if (tel < TEL) {
                    E2SpD1Recept.titel(p, Component.literal(String.valueOf(tel + 1))
                            .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD),
                            tel == TEL - 1 ? Component.translatable("gui.guhs.einde2_sp_d1_recept.trommel.nu")
                                    .withStyle(ChatFormatting.YELLOW) : null, 8);
                    Schijn.geluid(p, SoundEvents.NOTE_BLOCK_PLING.value(), trommel,
                            0.5f, tel == TEL - 1 ? 1.6f : 1.2f);
                }
            }
            // De komende noten krimpen als kringen naar de trommel toe.
            Vec3 boven = Vec3.atCenterOf(trommel).add(0, 0.9, 0);
            for (int i = 0; i < NOTEN; i++) {
                int d = noot(i) - t;
                // Only open notes at most AANLOOP ticks ahead get a ring.
                if (s.ronde.weg[i] || d < 0 || d > AANLOOP) {
                    continue;
                }
                // Rings are drawn on even distances only. Since d = 0 is even, the smallest ring
                // lands on the note itself. The radius shrinks from 1.4 at d = 22 to 0.15 at d =
                // 0, drawn as 12 points 30 degrees apart.
                if (d % 2 == 0) {
                    double r = 0.15 + 1.25 * d / AANLOOP;
                    for (int k = 0; k < 12; k++) {
                        double a = k * Math.PI / 6.0;
                        Schijn.deeltjes(p, d <= RAAM ? RING_DICHT : RING,
                                boven.add(r * Math.cos(a), 0.35 * d / AANLOOP, r * Math.sin(a)), 1, 0, 0);
                    }
                    Schijn.deeltjes(p, ParticleTypes.END_ROD, boven.add(0, 0.6 * d / AANLOOP, 0), 1, 0, 0);
                }
                // A hit just before the note closes it, so this burst only shows for notes still
                // open at their exact tick.
                if (d == 0) {
                    // Precies op de noot: de ring spat uit elkaar.
                    Schijn.deeltjes(p, ParticleTypes.BUBBLE_POP, boven, 8, 0.25, 0.04);
                    Schijn.geluid(p, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, trommel, 0.7f, 1.3f);
                }
            }
            // Closes passed notes even when there are no clicks, so the counter below includes
            // them.
            boolean over = s.ronde.voorbij(t);
            if (t % 5 == 0) {
                p.sendOverlayMessage(Component.translatable("gui.guhs.einde2_sp_d1_recept.trommel.stand",
                        s.ronde.hits, NODIG, s.ronde.geweest(), NOTEN)
                        .withStyle(s.ronde.hits >= NODIG ? ChatFormatting.GREEN : ChatFormatting.GOLD));
            }
            if (!over) {
                return;
            }
            if (s.ronde.gewonnen()) {
                // The game is removed before the win handler runs, so bezig is already false
                // inside it.
                SPELLEN.remove(p.getUUID());
                E2SpD1Recept.trommelGewonnen(p, s.ronde.hits);
                return;
            }
            // Ronde mislukt: eerst een pauze, dan opnieuw.
            s.pauzeTot = nu + OPNIEUW;
            SpAudio.stinger(p, "stinger.mislukt");
            Schijn.geluid(p, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), trommel, 0.6f, 0.8f);
            D1rActeurs.speel(p, "octo", "zucht");
            E2SpD1Recept.titel(p, Component.translatable("gui.guhs.einde2_sp_d1_recept.trommel.bijna")
                    .withStyle(ChatFormatting.GOLD), Component.translatable("gui.guhs.einde2_sp_d1_recept.trommel.bijna_onder",
                            s.ronde.hits, NODIG).withStyle(ChatFormatting.YELLOW), 50);
        }
    }
}
