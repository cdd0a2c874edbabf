package nl.qualero.guhs.feature.vadsrijk.luchtschip;

import io.netty.buffer.ByteBuf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import nl.qualero.guhs.Guhs;

/**
 * De **per-lijn schuif** op de dienst-tijd (zie {@link Dienstregeling}).
 *
 * De dienst-tijd van een lijn is de klok plus een schuif per lijn.
 */
public final class Tijd {

    /** lijn-id → schuif op de klok. Niets erin = de klok, ongeschoven. */
    private static final Map<String, Long> SCHUIF = new ConcurrentHashMap<>();

    private Tijd() {
    }

    /** De schuif op deze lijn; 0 zonder lijn of zonder schuif. */
    public static long verschuiving(@Nullable Lijnen.Lijn lijn) {
        // A null line and an id without an entry both give 0, so the service time is the bare
        // clock.
        return lijn == null ? 0 : SCHUIF.getOrDefault(lijn.id(), 0L);
    }

    /** De dienst-tijd van deze lijn: klok plus schuif. */
    public static double nu(ServerLevel sl, Lijnen.Lijn lijn) {
        return basis(sl, lijn) + verschuiving(lijn);
    }

    /** De klok onder de schuif: de server-tick-klok voor een testlijn, anders GameTime. */
    public static long basis(ServerLevel sl, Lijnen.Lijn lijn) {
        return lijn.test() ? sl.getServer().getTickCount() : sl.getGameTime();
    }

    /**
     * Verschuif de lijn zodat er nog {@code over} tot vertrek resten.
     */
    static void vertrekOver(ServerLevel sl, Lijnen.Lijn lijn, int over) {
        // The service time is truncated to whole ticks before the lookup.
        int nu = Dienstregeling.totVertrek(lijn, (long) nu(sl, lijn));
        // This adds to any earlier shift instead of replacing it. Example: with 100 ticks left and
        // over 20, the shift grows by 80 and 20 remain. An over larger than what remains gives a
        // negative step.
        SCHUIF.merge(lijn.id(), (long) (nu - over), Long::sum);
        // Every change sends the full table to all players.
        stuurAlle(sl);
    }

    static void wis(ServerLevel sl) {
        SCHUIF.clear();
        stuurAlle(sl);
    }

    /** Stuur de schuif-tabel naar alle spelers. */
    static void stuurAlle(ServerLevel sl) {
        for (var p : sl.getServer().getPlayerList().getPlayers()) stuur(p);
    }

    static void stuur(ServerPlayer p) {
        var tag = new CompoundTag();
        // Keys are line ids and values are their shifts.
        SCHUIF.forEach(tag::putLong);
        PacketDistributor.sendToPlayer(p, new Schuif(tag));
    }

    /** Client-kant: vervang de lokale schuif-tabel door wat de server stuurt. */
    public static void ontvang(CompoundTag tag) {
        // Clearing first drops lines the server no longer shifts, such as after wis. A value that
        // cannot be read as a long becomes 0.
        SCHUIF.clear();
        for (String k : tag.keySet()) SCHUIF.put(k, tag.getLongOr(k, 0));
    }

    /**
     * De schuif van álle lijnen in één pakket. Server → client.
     */
    public record Schuif(CompoundTag tag) implements CustomPacketPayload {
        public static final Type<Schuif> TYPE = new Type<>(Guhs.id("vr_luchtschip_schuif"));
        public static final StreamCodec<ByteBuf, Schuif> STREAM_CODEC =
                ByteBufCodecs.COMPOUND_TAG.map(Schuif::new, Schuif::tag);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * De schimmen-stand in één pakket. Server → client.
     */
    public record Schimmen(int stand) implements CustomPacketPayload {
        public static final Type<Schimmen> TYPE = new Type<>(Guhs.id("vr_luchtschip_schimmen"));
        public static final StreamCodec<ByteBuf, Schimmen> STREAM_CODEC =
                ByteBufCodecs.VAR_INT.map(Schimmen::new, Schimmen::stand);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client-kant: de ontvanger van de schimmen-stand. */
    public static IntConsumer schimmenOntvanger = s -> {
    };

    /** Client-kant: de ontvanger van de schuif-tabel. */
    public static Consumer<CompoundTag> schuifOntvanger = Tijd::ontvang;
}
