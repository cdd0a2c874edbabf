/*
 * Defines the boat screen's two custom packets and registers their handlers. The server sends one
 * player a Scherm that carries a CompoundTag, and the client answers with a Doe that carries an
 * action and an id, which the server passes to Boot.doe. Incoming Scherm packets go to the
 * replaceable schermOntvanger hook, which starts as a no-op. Until something assigns that field,
 * received screens are simply dropped.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.boot;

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

/**
 * Boot-pakketten. Server→klant stuurt de schermdata; klant→server voert een actie uit.
 */
public final class BootPayloads {

    private BootPayloads() {}

    /** Ontvangt op de klant de schermdata van de server. */
    public static Consumer<Scherm> schermOntvanger = s -> {};

    /**
     * Both handlers take only the payload from the packet. The Scherm handler ignores the context
     * entirely, and the Doe handler uses it only to find out who sent the packet.
     */
    static void register(PayloadRegistrar r) {
        r.playToClient(Scherm.TYPE, Scherm.STREAM_CODEC,
                (p, c) -> schermOntvanger.accept(p));
        r.playToServer(Doe.TYPE, Doe.STREAM_CODEC, (p, c) -> {
            Player speler = c.player();
            // Only a ServerPlayer sender is acted on. Any other sender causes the packet to be
            // ignored, with no reply.
            if (speler instanceof ServerPlayer sp) Boot.doe(sp, p.actie(), p.id());
        });
    }

    static void stuur(ServerPlayer p, Scherm s) {
        // The packet goes to that one player only, not to everyone nearby.
        PacketDistributor.sendToPlayer(p, s);
    }

    /** Server → klant: de data voor het boot-scherm. */
    public record Scherm(CompoundTag data) implements CustomPacketPayload {
        public static final Type<Scherm> TYPE = new Type(Guhs.id("vr_z4boot_scherm"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Scherm> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.COMPOUND_TAG, Scherm::data, Scherm::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Klant → server: een actie met een id. */
    public record Doe(String actie, String id) implements CustomPacketPayload {
        public static final Type<Doe> TYPE = new Type(Guhs.id("vr_z4boot_doe"));
        /**
         * The fields are written and read in this order, actie first and then id. The client and
         * the server must therefore share this exact codec, or the strings swap or fail to decode.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Doe> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.STRING_UTF8, Doe::actie,
                        ByteBufCodecs.STRING_UTF8, Doe::id,
                        Doe::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
