package nl.qualero.guhs.feature.vadsrijk.kern;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.kern.wereld.Ondergrond;

import org.slf4j.Logger;

/** Flauwvallen: bij nul Vads word je duizelig wakker op een veilige plek. */
public final class Flauwvallen {
    private Flauwvallen() {}

    /** Zo lang ben je duizelig na het flauwvallen. */
    public static final int DUIZELIG_TICKS = 600; // 30 s
    /** De eerste ticks van de duizeligheid waarin je beschermd bent. */
    public static final int BESCHERMD_TICKS = 60;
    /** Kiezers voor een eigen wakker-plek; de eerste die niet null geeft wint. */
    public static final List<Function<ServerPlayer, BlockPos>> CHECKPOINT_KIEZER = new CopyOnWriteArrayList<>();

    /** Of de speler nog in de beschermde tijd direct na het flauwvallen zit. */
    public static boolean beschermd(ServerPlayer p) {
        // duizeligTot is the faint tick + 600, so protection lasts until faint tick + 60. Example:
        // faint at 1000, duizeligTot is 1600, protected while time < 1060.
        return p.level().getGameTime() < Spelers.data(p).duizeligTot
                - DUIZELIG_TICKS + BESCHERMD_TICKS;
    }

    public static void flauw(ServerPlayer p) {
        // Outside a server level nothing happens: no teleport and no refill.
        if (!(p.level() instanceof ServerLevel sl)) return;
        // Logged before the teleport, so the recorded position is where the player fainted.
        log(p, sl);
        Haken.FLAUW.forEach(h -> h.accept(p));
        SpelerData d = Spelers.data(p);
        sl.sendParticles(ParticleTypes.POOF, p.getX(), p.getY() + 1, p.getZ(),
                20, 0.4, 0.6, 0.4, 0.02);
        sl.playSound(null, p.blockPosition(), SoundEvents.PLAYER_HURT, SoundSource.PLAYERS,
                1f, 0.6f);
        // All statuses are cleared before DUIZELIG is given below, so the new one is not wiped.
        Statussen.wisAlles(p);
        // The wake spot is chosen before teleporting, so the nearest campfire is measured from the
        // faint location.
        BlockPos waar = waarWakker(p);
        p.teleport(new TeleportTransition(sl, Vec3.atBottomCenterOf(waar), Vec3.ZERO,
                p.getYRot(), 0f, Relative.ROTATION, TeleportTransition.DO_NOTHING));
        // Fall distance is cleared after the teleport so an earlier fall does no damage at the
        // wake spot.
        p.resetFallDistance();
        // wakker met volle Vads en energie, maar een tijd duizelig
        d.vads = Spelers.maxVads(p);
        d.energie = Spelers.maxEnergie(p);
        // beschermd() counts back from this value, so it must be set on every faint.
        d.duizeligTot = sl.getGameTime() + DUIZELIG_TICKS;
        Statussen.geef(p, Status.DUIZELIG, DUIZELIG_TICKS, 0.25, null);
        RijkScenes.titel(p, Component.translatable("vadsrijk.kern.flauw.titel")
                        .withStyle(ChatFormatting.LIGHT_PURPLE),
                Component.translatable("vadsrijk.kern.flauw.onder"), 60, 0xFF7AC8);
        // Synced last, after Vads, energy and dizziness are all set.
        Spelers.sync(p);
    }

    // Per speler de tik van de laatste flauw-melding, om dubbele meldingen over te slaan.
    private static final Logger LOG = LogUtils.getLogger();
    private static final Map<UUID, Long> GELOGD =
            new ConcurrentHashMap<>();

    static void log(ServerPlayer p, ServerLevel sl) {
        // binnen 100 ticks na de vorige melding niet opnieuw loggen
        long t = sl.getGameTime();
        // The time is stored even when the message is skipped. Faints that keep following each
        // other within 100 ticks therefore all stay silent after the first.
        Long vorig = GELOGD.put(p.getUUID(), t);
        // If game time is lower than the stored tick, it logs anyway instead of staying silent.
        if (vorig != null && t - vorig < 100 && t >= vorig) return;
        Schade.LaatsteKlap k = Schade.LAATSTE.get(p.getUUID());
        String klap = k == null ? "unknown (no hit recorded)" : String.format(Locale.ROOT,
                "%s skill=%s amount=%.1f vadsBefore=%.1f (%d ticks ago)",
                k.bron(), k.skill(), k.schade(), k.vadsVoor(), t - k.tik());
        LOG.info("[Vadsrijk] {} fainted at {} {} {} (max Vads {}): last hit {}",
                p.getGameProfile().name(), sl.dimension().identifier(),
                String.format(Locale.ROOT, "%.1f,%.1f,%.1f",
                        p.getX(), p.getY(), p.getZ()),
                Spelers.data(p).klasse, String.format(Locale.ROOT, "%.0f", Spelers.maxVads(p)), klap);
    }

    /**
     * Waar je wakker wordt: eerst een plek van een {@link #CHECKPOINT_KIEZER},
     * dan het dichtstbijzijnde kampvuur, dan je checkpoint, anders
     * {@link #standaard}.
     */
    public static BlockPos waarWakker(ServerPlayer p) {
        // (1) een geregistreerde kiezer
        for (Function<ServerPlayer, BlockPos> f : CHECKPOINT_KIEZER) {
            // The first kiezer that gives a non-null spot wins; later ones are not asked.
            BlockPos b = f.apply(p);
            if (b != null) return b;
        }
        // (2) het dichtstbijzijnde kampvuur
        BlockPos vuur = Kampvuren.dichtstbij(p, p.position());
        if (vuur != null) return vuur;
        // (3) het checkpoint van de speler
        BlockPos c = Spelers.data(p).checkpoint;
        if (c != null) return c;
        return standaard(p);
    }

    /** De standaardplek: het kamp in de proeftuin, anders de aankomst. */
    public static BlockPos standaard(@Nullable ServerPlayer p) {
        // Without a player the area check is skipped and the arrival spot is used.
        if (p != null) {
            Gebieden.Gebied g = Gebieden.op(p.getX(), p.getY(), p.getZ());
            if (g != null && g.id().equals("proeftuin")) return Ondergrond.KAMP;
        }
        return Gebieden.AANKOMST;
    }

}
