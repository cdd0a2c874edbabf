package nl.qualero.guhs.feature.vadsrijk.bazen;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;

/**
 * De baas-muziek, per speler.
 *
 * <p>De server stuurt per speler een {@link ClientboundSoundPacket} en een stop-pakket, zodat alleen
 * die speler de muziek hoort.
 */
public final class BazenMuziek {

    /** Schakelaar voor de baas-muziek; standaard uit. */
    public static boolean AAN = false;

    private BazenMuziek() {
    }

    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "guhs");

    /** Eén muzieknummer per baas. */
    public static final DeferredHolder<SoundEvent, SoundEvent> KONING_KLODDER = muziek("koning_klodder");
    public static final DeferredHolder<SoundEvent, SoundEvent> OPPERZWAM = muziek("opperzwam");
    public static final DeferredHolder<SoundEvent, SoundEvent> MIKA_SPION = muziek("mika_spion");

    private static DeferredHolder<SoundEvent, SoundEvent> muziek(String baas) {
        // The same id is rebuilt in stop() for the stop packet, so both places must keep the same
        // prefix.
        String id = "vr.bazen.muziek." + baas;
        return SOUNDS.register(id, () -> SoundEvent.createVariableRangeEvent(Guhs.id(id)));
    }

    /**
     * Per player, the slug of the boss whose music was last started; stop() removes the entry.
     */
    private static final Map<UUID, String> SPEELT = new HashMap<>();

    public static DeferredHolder<SoundEvent, SoundEvent> van(String baas) {
        return switch (baas) {
            case "opperzwam" -> OPPERZWAM;
            case "mika_spion" -> MIKA_SPION;
            default -> KONING_KLODDER;
        };
    }

    /** Laat de muziek van deze baas horen bij deze speler (niets als die al speelt). */
    public static void start(ServerPlayer speler, String baas) {
        // With music off nothing is recorded or sent. Starting the same boss again sends nothing,
        // so the track is not layered on itself.
        if (!AAN || baas.equals(SPEELT.get(speler.getUUID()))) {
            return;
        }
        SPEELT.put(speler.getUUID(), baas);
        // Played at the player's position, with volume and pitch at 1 and a seed from the player's
        // random source.
        speler.connection.send(new ClientboundSoundPacket(van(baas), SoundSource.RECORDS,
                speler.getX(), speler.getY(), speler.getZ(), 1.0F, 1.0F, speler.getRandom().nextLong()));
    }

    /** Stopt de muziek bij deze speler. */
    public static void stop(ServerPlayer speler) {
        // The entry is removed before the switch is checked, so the map is cleared even while
        // music is off.
        String baas = SPEELT.remove(speler.getUUID());
        if (!AAN || baas == null) {
            return;
        }
        speler.connection.send(new ClientboundStopSoundPacket(Guhs.id("vr.bazen.muziek." + baas), SoundSource.RECORDS));
    }
}
