package nl.qualero.guhs.feature.einde2.audio;

import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.network.ModNetworking;

import org.slf4j.Logger;

/**
 * Server-kant van de einde2-audio: één moment per speler, naar de client
 * gestuurd als payload, en stingers als geluidspakket of in de wereld.
 */
public final class E2Audio {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** BPM van de ritme-deuntjes. */
    public static final Map<String, Integer> BPM = Map.of(
            "deuntje.dansfeest", 100,
            "deuntje.waaierdans", 90,
            "deuntje.ritmeduel", 80);

    /** Standaard fade: 2 s. */
    public static final int FADE = 40;

    /** Maximale lengte van een moment: 6 minuten. */
    public static final int MOMENT_MAX_TICKS = 20 * 60 * 6;

    /** Bereik van een stinger, in blokken. */
    public static final double STINGER_BEREIK = 32D;

    /**
     * At most one moment per player: the name last sent to that client.
     */
    private static final Map<UUID, String> MOMENT = new ConcurrentHashMap<>();
    /**
     * Names already warned about. It grows by one per distinct unknown name.
     */
    private static final Set<String> GEMELD = ConcurrentHashMap.newKeySet();

    private E2Audio() {}

    /** Het geluid als Supplier; valt terug op een nootblok-klank bij een onbekende naam. */
    public static Supplier<SoundEvent> geluid(String naam) {
        Holder<SoundEvent> h = holder(naam);
        return h == null ? () -> SoundEvents.NOTE_BLOCK_CHIME.value() : h::value;
    }

    /** Een onbekende naam wordt één keer gemeld. */
    @Nullable
    public static Holder<SoundEvent> holder(String naam) {
        Holder<SoundEvent> h = E2AudioFeature.SOUNDS_PER_NAAM.get(naam);
        // add is true only the first time, so each unknown name is logged once per run.
        if (h == null && GEMELD.add(naam))
            LOGGER.warn("Guhs einde2 audio: no sound named {} (CONTRACT_E2_B 6.1)", naam);
        return h;
    }

    /** Speelt een moment, en vervangt wat er nog speelt. */
    public static void moment(ServerPlayer p, String id) {
        // Takes both "lu_ten" and "moment.lu_ten".
        String naam = id.startsWith("moment.") ? id : "moment." + id;
        // An unknown name sends nothing, so the current moment keeps playing.
        if (holder(naam) == null) return; // al gemeld, niets afspelen
        MOMENT.put(p.getUUID(), naam);
        ModNetworking.sendTo(p, new E2AudioPayloads.Moment(naam, FADE));
    }

    /** Speelt een lang stuk zonder controle op de naam, en vervangt het huidige moment. */
    static void speelLang(ServerPlayer p, String naam) {
        // The caller must pass a known name. AudioCommando checks against alle() first.
        MOMENT.put(p.getUUID(), naam);
        ModNetworking.sendTo(p, new E2AudioPayloads.Moment(naam, FADE));
    }

    public static void stopMoment(ServerPlayer p, int fadeTicks) {
        MOMENT.remove(p.getUUID());
        // An empty name tells the client to stop. A negative fade is sent as 0.
        ModNetworking.sendTo(p, new E2AudioPayloads.Moment("", Math.max(0, fadeTicks)));
    }

    @Nullable
    public static String moment(ServerPlayer p) {
        return MOMENT.get(p.getUUID());
    }

    /** De stinger alleen voor deze speler, als pakket op zijn positie. */
    public static void stinger(ServerPlayer p, String naam) {
        Holder<SoundEvent> h = holder(naam);
        if (h == null) return; // al gemeld, niets afspelen
        // Sent on this player's connection only, so nobody else hears it.
        p.connection.send(new ClientboundSoundPacket(h, AudioNamen.categorie(naam),
                p.getX(), p.getY(), p.getZ(), 1F, 1F, p.getRandom().nextLong()));
    }

    /** De stinger op een plek in de wereld, hoorbaar voor wie in de buurt is. */
    public static void stinger(ServerLevel level, Vec3 plek, String naam) {
        Holder<SoundEvent> h = holder(naam);
        if (h == null) return;
        // No excluded player, so everyone in range hears it. For these variable-range events,
        // volume 2 gives 16 × 2 = 32 blocks, the same as STINGER_BEREIK.
        level.playSound(null, plek.x, plek.y, plek.z, h, AudioNamen.categorie(naam), 2F, 1F);
    }

    /**
     * Only forgets server state; nothing is sent, because the player is gone.
     */
    static void vergeet(UUID speler) {
        MOMENT.remove(speler);
    }
}
