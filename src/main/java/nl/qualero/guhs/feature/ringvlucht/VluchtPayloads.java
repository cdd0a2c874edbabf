/*
 * Defines the two ring-flight network payloads and registers them. Open goes from server to client
 * with an entity ID and a compound tag, and its handler hands both to the client chooser. Kies
 * goes back with an entity ID and a stop id. Its handler either takes the platform path or passes
 * the choice to the flight through the matching VluchtRookguhEntity.
 */
package nl.qualero.guhs.feature.ringvlucht;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.ringvlucht.client.RingVluchtClient;

/** De twee vluchtpakketten: open de kiezer (server→client) en kies een halte (client→server). */
public final class VluchtPayloads {

    /**
     * Registers Open as client-bound and Kies as server-bound, each with its own type id and
     * codec. Both must be registered before either can be sent.
     */
    static void register(PayloadRegistrar r) {
        r.playToClient(Open.TYPE, Open.STREAM_CODEC, (p, ctx) -> Open.handle(p, ctx));
        r.playToServer(Kies.TYPE, Kies.STREAM_CODEC, (p, ctx) -> Kies.handle(p, ctx));
    }

    private VluchtPayloads() {}

    /** Open de kiezer voor een rookguh met de meegestuurde gegevens. */
    public record Open(int rookguh, CompoundTag data) implements CustomPacketPayload {
        public static final Type<Open> TYPE = new Type<>(Guhs.id("ringvlucht_open"));
        /**
         * The composite codec writes the ID as a VAR_INT and then the tag, and reads them back in
         * that order into the constructor. Reordering the fields breaks the wire format.
         */
        public static final StreamCodec<FriendlyByteBuf, Open> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_INT, Open::rookguh,
                        ByteBufCodecs.COMPOUND_TAG, Open::data,
                        Open::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(Open p, IPayloadContext ctx) {
            RingVluchtClient.open(p.rookguh(), p.data());
        }
    }

    /** De speler kiest een halte; de rookguh is het entity-ID van de aangeklikte rookguh. */
    public record Kies(int rookguh, String halte) implements CustomPacketPayload {
        public static final Type<Kies> TYPE = new Type<>(Guhs.id("ringvlucht_kies"));
        public static final StreamCodec<FriendlyByteBuf, Kies> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_INT, Kies::rookguh,
                        ByteBufCodecs.STRING_UTF8, Kies::halte,
                        Kies::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(Kies p, IPayloadContext ctx) {
            // Negatief entity-ID = keuze vanaf het platform; anders via de rookguh met dat ID.
            if (p.rookguh() < 0 && ctx.player() instanceof ServerPlayer sp) {
                RookPlatform.kiesVanafPlatform(sp, p.halte());
                return;
            }
            // If no entity has that ID in the player's level, or it is not a VluchtRookguhEntity,
            // the choice is silently dropped.
            if (ctx.player() instanceof ServerPlayer sp
                    && sp.level().getEntity(p.rookguh()) instanceof VluchtRookguhEntity r) {
                Vlucht.kies(sp, r, p.halte());
            }
        }
    }
}
