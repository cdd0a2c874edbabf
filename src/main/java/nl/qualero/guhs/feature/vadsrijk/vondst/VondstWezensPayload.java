package nl.qualero.guhs.feature.vadsrijk.vondst;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/**
 * Server → cliënt: de volledige set gemerkte wezens (entity-id → kleur), hooguit 256 stuks.
 */
public record VondstWezensPayload(Map<Integer, Integer> merken) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<VondstWezensPayload> TYPE =
            new CustomPacketPayload.Type<>(Guhs.id("vr_vondst_wezens"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VondstWezensPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.map(n -> new TreeMap<>(), ByteBufCodecs.VAR_INT, ByteBufCodecs.INT, 256),
            VondstWezensPayload::merken,
            VondstWezensPayload::new);

    /** Wordt aan de cliënt-kant gezet; standaard doet hij niets. */
    public static Consumer<VondstWezensPayload> ontvanger = s -> {};

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void register(PayloadRegistrar r) {
        // Reads ontvanger on each packet, so a consumer set after registration still receives it.
        r.playToClient(TYPE, STREAM_CODEC, (payload, context) -> ontvanger.accept(payload));
    }

    /** Stuurt de volledige set merkers naar de speler.
     *  @param p de speler
     *  @param merken per wezen-id de kleur van zijn merker */
    static void stuur(ServerPlayer p, Map<Integer, Integer> merken) {
        // zonder verbinding sturen we niets
        if (p.connection != null) PacketDistributor.sendToPlayer(p, new VondstWezensPayload(merken));
    }
}
