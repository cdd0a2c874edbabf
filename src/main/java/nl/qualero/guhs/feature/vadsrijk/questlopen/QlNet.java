package nl.qualero.guhs.feature.vadsrijk.questlopen;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/** Netwerk-berichten van de questloper: acties naar de server, stand naar de client. */
public final class QlNet {

    /** Verwerkt een ontvangen stand aan de client-kant. */
    public static Consumer<Stand> ontvanger = s -> {};

    private QlNet() {}

    public static void payloads(PayloadRegistrar r) {
        // Only server players are handled, and the action runs through enqueueWork instead of on
        // the network thread.
        r.playToServer(Actie.TYPE, Actie.STREAM_CODEC, (m, c) -> {
            Player player = c.player();
            if (player instanceof ServerPlayer sp) {
                c.enqueueWork(() -> QuestLoper.actie(sp, m.wat(), m.arg()));
            }
        });
        // Received states go to ontvanger, which is a no-op until the client replaces it.
        r.playToClient(Stand.TYPE, Stand.STREAM_CODEC, (m, c) -> ontvanger.accept(m));
    }

    /** Stuurt de stand naar de speler, behalve naar nep-spelers of zonder verbinding. */
    static void stuur(ServerPlayer p, Stand s) {
        // Fake players and players without a connection get nothing.
        if (p instanceof FakePlayer || p.connection == null) return;
        PacketDistributor.sendToPlayer(p, s);
    }

    /** Een actie van de client: wat er moet gebeuren, met één getal als argument. */
    public record Actie(String wat, int arg) implements CustomPacketPayload {
        public static final Type<Actie> TYPE = new Type<>(Guhs.id("vr_questlopen_actie"));
        /**
         * The wire order is the string first, then the var-int argument.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Actie> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, Actie::wat, ByteBufCodecs.VAR_INT, Actie::arg, Actie::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** De stand voor de client: meta-gegevens en de te tonen teksten. */
    public record Stand(CompoundTag meta, List<Component> teksten) implements CustomPacketPayload {
        public static final Type<Stand> TYPE = new Type<>(Guhs.id("vr_questlopen_stand"));
        /**
         * The meta tag is written first, then the list of texts.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Stand> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.COMPOUND_TAG, Stand::meta,
            ComponentSerialization.TRUSTED_STREAM_CODEC.apply(ByteBufCodecs.list()), Stand::teksten, Stand::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
