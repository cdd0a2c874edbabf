/*
 * Defines three custom packets for the Zone 9 clothes and registers how they are handled.
 * Uiterlijk carries one player's appearance tag to clients and Kast carries a player's own
 * wardrobe tag to that player; server code sends both through stuur. On the client they go to the
 * replaceable uiterlijk and kast consumers. Kies travels from client to server and ends in
 * Z9Kleren.kies, which checks the choice before storing it.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.spullen;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/**
 * Netwerkpakketten voor de Zone 9-kleren.
 */
public final class Z9KlerenPayloads {

    /**
     * Afhandeling aan de clientkant; de client vult deze in.
     */
    public static Consumer<Uiterlijk> uiterlijk = u -> {};
    /**
     * The registered handlers read these fields each time a packet arrives, so a consumer assigned
     * later applies to the next packet; until then packets are dropped by the empty default.
     */
    public static Consumer<Kast> kast = k -> {};

    private Z9KlerenPayloads() {
    }

    static void register(PayloadRegistrar r) {
        r.playToClient(Uiterlijk.TYPE, Uiterlijk.STREAM_CODEC, (p, c) -> uiterlijk.accept(p));
        r.playToClient(Kast.TYPE, Kast.STREAM_CODEC, (p, c) -> kast.accept(p));
        r.playToServer(Kies.TYPE, Kies.STREAM_CODEC, (p, c) -> {
            if (c.player() instanceof ServerPlayer sp) {
                // Handing the work to the server executor runs kies on the main server thread,
                // where it changes saved player data and sends appearance packets to every player.
                sp.level().getServer().execute(() -> Z9Kleren.kies(sp, p.plek(), p.id()));
            }
        });
    }

    /**
     * Stuurt een pakket naar een verbonden speler; fouten bij het versturen worden genegeerd.
     */
    static void stuur(ServerPlayer p, net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) {
        // A player with no network connection is skipped, so nothing is passed to sendToPlayer for
        // them.
        if (p.connection == null) return;
        try {
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p, payload);
        } catch (RuntimeException ignored) {}
    }

    /**
     * Het uiterlijk van een speler, voor alle clients.
     */
    public record Uiterlijk(UUID speler, CompoundTag data) implements CustomPacketPayload {
        public static final Type<Uiterlijk> TYPE = new Type<>(Guhs.id("vr_z9_kleren"));
        /**
         * Writes the UUID and then the tag, and reads them back in that same order into the
         * constructor.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Uiterlijk> STREAM_CODEC =
                StreamCodec.composite(UUIDUtil.STREAM_CODEC, Uiterlijk::speler,
                        ByteBufCodecs.COMPOUND_TAG, Uiterlijk::data, Uiterlijk::new);

        @Override
        public net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<? extends net.minecraft.network.protocol.common.custom.CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * De kastinhoud van de speler.
     */
    public record Kast(CompoundTag data) implements CustomPacketPayload {
        public static final Type<Kast> TYPE = new Type<>(Guhs.id("vr_z9_klerenkast"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Kast> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.COMPOUND_TAG, Kast::data, Kast::new);

        @Override
        public net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<? extends net.minecraft.network.protocol.common.custom.CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Keuze van een stuk voor een plek, van client naar server.
     */
    public record Kies(String plek, String id) implements CustomPacketPayload {
        public static final Type<Kies> TYPE = new Type<>(Guhs.id("vr_z9_kleren_kies"));
        /**
         * Each string may be at most 32 characters; an empty id is allowed and makes kies clear
         * the choice for that spot.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Kies> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.stringUtf8(32), Kies::plek,
                        ByteBufCodecs.stringUtf8(32), Kies::id, Kies::new);

        @Override
        public net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<? extends net.minecraft.network.protocol.common.custom.CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
