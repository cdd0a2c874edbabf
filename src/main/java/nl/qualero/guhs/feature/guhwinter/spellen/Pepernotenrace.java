package nl.qualero.guhs.feature.guhwinter.spellen;

import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.guhwinter.spellen.race.RaceSim;

import org.slf4j.Logger;

/**
 * The Pepernotenrace's server half: one session per player, the race board in {@link SpellenData},
 * and the noten handed out for a run.
 *
 * <p>A finished run is accepted only for the session this server minted, with the clock started on
 * the server's side; its input is replayed by {@link RaceSim} and the step count must be plausible
 * for the time measured here.
 */
public final class Pepernotenrace {
    /**
     * Lines are keyed on the player's UUID, so a player has at most one session; opening again
     * replaces it.
     */
    private static final Logger LOG = LogUtils.getLogger();

    public static final String MINIGAME = "guhwinter_race";
    /** Flag key for a player's first ever run. */
    public static final String VLAG_EERSTE = "race_eerste";

    public static final int BEREIK = 8;
    /** Noten a single run can earn at most (the first-run bonus comes on top). */
    public static final int MAX_PER_RUN = 10;
    /** One-off treat for a player's very first run. */
    public static final int EERSTE_BONUS = 25;
    /** Pepernoten per noot awarded. */
    public static final int NOTEN_PER_BELONING = 10;
    /** A run shorter than this in seconds earns no noten. */
    public static final int MIN_SECONDEN = 10;

    /** One open session: where it started, its seed, and the server clock it leaves from. */
    private static final class Sessie {
        final net.minecraft.core.BlockPos pos;
        long seed;
        long startMs = -1; // < 0 until "GO"

        Sessie(net.minecraft.core.BlockPos pos, long seed) { this.pos = pos; this.seed = seed; }
    }

    private static final Map<UUID, Sessie> SESSIES = new ConcurrentHashMap<>();

    private Pepernotenrace() {}

    /** A player counts as playing once the race has started. */
    static void register() {
        // Only a started session (startMs >= 0) counts as playing, so an open but idle race screen
        // does not block other minigames.
        Minigames.registerGame(MINIGAME, p -> {
            Sessie s = SESSIES.get(p.getUUID());
            return s != null && s.startMs >= 0;
        });
    }

    // ---- session bookkeeping --------------------------------------------------------

    /** Drop a player's session. */
    static void vergeet(UUID id) { SESSIES.remove(id); }

    /** Forget every session. */
    static void vergeetAlles() { SESSIES.clear(); }

    /**
     * The player's random is mixed with the nanosecond clock.
     */
    private static long nieuwSeed(ServerPlayer p) {
        return p.getRandom().nextLong() ^ System.nanoTime();
    }

    /** Bar tapped: mint a fresh session, send it to the Pepernotenrace screen. */
    public static void open(ServerPlayer p, net.minecraft.core.BlockPos pos) {
        if (!SpelBrug.open(p.level().getServer())) {
            p.sendSystemMessage(Component.translatable("gui.guhs.guhwinter_spellen.voorbij").withStyle(ChatFormatting.GRAY));
            return;
        }
        if (Minigames.busyElsewhere(p, MINIGAME)) {
            p.sendSystemMessage(Component.translatable("gui.guhs.guhwinter_spellen.bezig").withStyle(ChatFormatting.GRAY));
            return;
        }
        // This put replaces any earlier session, so start/klaar carrying the old seed no longer
        // match and are ignored.
        Sessie s = new Sessie(pos, nieuwSeed(p));
        SESSIES.put(p.getUUID(), s);
        SpellenData data = SpellenData.get(p.level().getServer());
        // The best score is clamped to 0 before sending, so nothing below zero reaches the screen.
        PacketDistributor.sendToPlayer(p, new SpellenPayloads.RaceOpen(pos, s.seed,
                SpellenPayloads.regels(data.top("race")), Math.max(0, data.beste(p.getUUID(), "race")),
                data.vlag(p.getUUID(), VLAG_EERSTE)));
    }

    /** "GO": the clock starts here, on the server's side. Demands the nearby player. */
    static void start(ServerPlayer p, net.minecraft.core.BlockPos pos, long seed) {
        Sessie s = SESSIES.get(p.getUUID());
        // 256.0 is a squared distance: the player must be within 16 blocks of the block centre. A
        // mismatched seed or position is ignored without a reply.
        if (s == null || s.seed != seed || !s.pos.equals(pos) || p.distanceToSqr(Vec3.atCenterOf(pos)) > 256.0) return;
        s.startMs = System.currentTimeMillis();
        Minigames.startKeeping(p);
    }

    /** The run is in: replay it, hand out noten, and record it. */
    static void klaar(ServerPlayer p, net.minecraft.core.BlockPos pos, long seed, int stappen, byte[] invoer) {
        Sessie s = SESSIES.get(p.getUUID());
        // startMs < 0 rejects a run that never had "GO". Because lines 111–112 reset both seed and
        // clock, a second klaar for the same run fails here too.
        if (s == null || s.seed != seed || s.startMs < 0 || !s.pos.equals(pos)) return; // no/unknown session: nothing counts
        // Elapsed time comes from the server clock only; the client's own timing is not used.
        long ms = System.currentTimeMillis() - s.startMs;
        RaceSim.Uitkomst u = RaceSim.speelAf(seed, invoer, stappen);
        // The seed is rotated before the plausibility check, so even a rejected run uses up the
        // session. The new seed is sent back so the next run needs no reopen.
        s.seed = nieuwSeed(p); // a session is one run: the next one gets a fresh seed
        s.startMs = -1;
        Minigames.forget(p);

        SpellenData data = SpellenData.get(p.level().getServer());
        // Too many steps for the elapsed time: the score is shown, but nothing is recorded or
        // paid.
        if (!RaceSim.geloofwaardig(u.stappen(), ms)) {
            LOG.warn("Guhwinter Pepernotenrace: {} sent {} steps after {} ms; not counted", p.getGameProfile().name(), u.stappen(), ms);
            PacketDistributor.sendToPlayer(p, new SpellenPayloads.RaceUitslag(pos, false, u.score(), 0, 0, false,
                    s.seed, SpellenPayloads.regels(data.top("race")), Math.max(0, data.beste(p.getUUID(), "race"))));
            return;
        }
        Verwerkt v = verwerk(p, u);
        PacketDistributor.sendToPlayer(p, new SpellenPayloads.RaceUitslag(pos, true, u.score(), v.gekregen(),
                v.plaats(), v.record(), s.seed, SpellenPayloads.regels(data.top("race")), Math.max(0, data.beste(p.getUUID(), "race"))));
    }

    /** The GUI closed: drop the whole session. */
    static void stop(ServerPlayer p) {
        // Minigames.forget only when startKeeping was called, which happens only at "GO".
        Sessie s = SESSIES.remove(p.getUUID());
        if (s != null && s.startMs >= 0) Minigames.forget(p);
    }

    // ---- rewards --------------------------------------------------------------------

    /** The run's payout: nothing for a too-short run, otherwise pepernoten/10 noten, at least 1, up to the cap. */
    public static int beloning(RaceSim.Uitkomst u) {
        // Example: a 9-second run gets 0 noten. With 5 pepernoten it gets 1 (floor is 1), with 47
        // it gets 4, and with 250 it gets 10 (the cap).
        if (u.seconden() < MIN_SECONDEN) return 0;
        return Math.min(MAX_PER_RUN, Math.max(1, u.pepernoten() / NOTEN_PER_BELONING));
    }

    /** What a run yielded: noten handed out, board place, and whether it set a new first place. */
    public record Verwerkt(int gekregen, int plaats, boolean record) {}

    /**
     * Records an already validated run, awards the noten (plus the first-ever bonus) and reports
     * the place and whether it is a new record.
     */
    public static Verwerkt verwerk(ServerPlayer p, RaceSim.Uitkomst u) {
        SpellenData data = SpellenData.get(p.level().getServer());
        // The top score is read before zet, which may put this very run in first place.
        int oudRecord = data.top("race").isEmpty() ? -1 : data.top("race").get(0).score();
        SpellenData.Inzending in = data.zet(p, "race", u.score());

        int noten = beloning(u);
        // The first-run bonus is paid even when beloning gives 0. The flag is set before payout,
        // so a failed geef does not bring the bonus back.
        if (!data.vlag(p.getUUID(), VLAG_EERSTE)) {
            data.zetVlag(p.getUUID(), VLAG_EERSTE, true);
            noten += EERSTE_BONUS;
            p.sendSystemMessage(Component.translatable("gui.guhs.guhwinter_spellen.race.eerste", EERSTE_BONUS)
                    .withStyle(ChatFormatting.GOLD));
        }
        // When geef returns false only the message is skipped. The returned Verwerkt still reports
        // the noten.
        if (noten > 0 && SpelBrug.geef(p, noten)) {
            p.sendSystemMessage(Component.translatable("gui.guhs.guhwinter_spellen.race.noten", u.score(), noten)
                    .withStyle(ChatFormatting.YELLOW));
        }
        // A record means first place with a score above the previous top score (-1 on an empty board).
        boolean record = in.plaats() == 1 && u.score() > oudRecord;
        if (record) {
            p.level().playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.7f, 1.4f);
        }
        // A place of 0 or less gets no place message.
        if (in.plaats() > 0) {
            p.sendSystemMessage(Component.translatable("gui.guhs.guhwinter_spellen.race.plaats", in.plaats())
                    .withStyle(ChatFormatting.GOLD));
        }
        // All highscore boards are refreshed after every recorded run.
        HighscorebordBlock.verversAlles(p.level().getServer());
        return new Verwerkt(noten, in.plaats(), record);
    }
}
