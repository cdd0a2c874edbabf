package nl.qualero.guhs.feature.vadsrijk.vondst;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

/** Netwerkberichten voor vondsten: vondstdata naar de client en een klik op een vondst naar de server. */
public final class VondstPayloads {

    /** Ontvanger van {@link Sync} aan de clientkant; standaard doet die niets. */
    public static Consumer<Sync> syncOntvanger = snapshot -> {};

    private VondstPayloads() {
    }

    public static void register(PayloadRegistrar r) {
        // Received data goes to whatever syncOntvanger holds at that moment; with the default, it
        // is dropped.
        r.playToClient(Sync.TYPE, Sync.STREAM_CODEC, (m, c) -> syncOntvanger.accept(m));
        r.playToServer(Pak.TYPE, Pak.STREAM_CODEC, (m, ctx) -> {
            Player player = ctx.player();
            // Doel and id arrive from the client unchecked; pak itself rejects unknown spots.
            // Players outside Vadsrijk are ignored, and the result is not sent back.
            if (player instanceof ServerPlayer p && Vadsrijk.in(p)) Vondsten.pak(p, m.doel(), m.id());
        });
    }

    /** Stuurt vondstdata naar de speler, als die een verbinding heeft. */
    static void stuur(ServerPlayer p, CompoundTag data) {
        // A player without a connection gets nothing, and no error is raised.
        if (p.connection != null) PacketDistributor.sendToPlayer(p, new Sync(data));
    }

    /** De vondstdata voor de client, in één compound. */
    public record Sync(CompoundTag data) implements CustomPacketPayload {
        /**
         * This id must match on client and server for the payload to be recognised.
         */
        public static final Type<Sync> TYPE = new Type<>(Guhs.id("vr_vondst_sync"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Sync> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.COMPOUND_TAG, Sync::data, Sync::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Een klik op een plek van een doel; de server pakt die alleen voor spelers in Vadsrijk. */
    public record Pak(String doel, String id) implements CustomPacketPayload {
        public static final Type<Pak> TYPE = new Type<>(Guhs.id("vr_vondst_pak"));
        /**
         * The field order doel, then id, is the wire format; both sides must agree on it.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Pak> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.STRING_UTF8, Pak::doel,
                        ByteBufCodecs.STRING_UTF8, Pak::id, Pak::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
