/*
 * Network messages for the potion belt. The server pushes the whole belt content as a Riem, which
 * the client hands to whatever consumer is currently stored in riemOntvanger. The client sends a
 * RiemActie with an action code and a slot index, which actie() dispatches to Drankjesriem.
 * register() must run on the payload registrar before either message can be sent.
 */
package nl.qualero.guhs.feature.vadsrijk.items;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/**
 * Payloads van de drankjesriem: de riemstand naar de client, riem-acties naar de server.
 * Geregistreerd vanuit {@code ItemsRegistry.payloads}.
 */
public final class ItemsPayloads {
    private ItemsPayloads() {}

    /** Krijgt elke ontvangen riemstand aan de client-kant; standaard doet hij niets. */
    public static Consumer<Riem> riemOntvanger = r -> {};

    static void register(PayloadRegistrar r) {
        // The field is read at receive time, so a consumer set later by client code still gets
        // every following belt state.
        r.playToClient(Riem.TYPE, Riem.STREAM_CODEC, (Riem p, IPayloadContext c) -> riemOntvanger.accept(p));
        r.playToServer(RiemActie.TYPE, RiemActie.STREAM_CODEC, (RiemActie p, IPayloadContext c) -> {
            // Acts only for a server player; the action and index are passed on as received.
            if (c.player() instanceof ServerPlayer sp) actie(sp, p);
        });
    }

    /**
     * Actie 0 drinkt vak {@code i} (riemtoets), 1 is een klik op riemvak {@code i}, 2 bergt het
     * drankje uit inventarisvak {@code i} op in de riem.
     */
    static void actie(ServerPlayer p, RiemActie a) {
        switch (a.actie()) {
            case 0 -> Drankjesriem.drink(p, a.i());
            case 1 -> Drankjesriem.klik(p, a.i());
            case 2 -> Drankjesriem.legUitInventaris(p, a.i());
            // Unknown action codes are ignored, and no answer is sent.
            default -> { }
        }
    }

    /** Stuurt de riemstand naar een speler. */
    static void stuurRiem(ServerPlayer p, List<ItemStack> items) {
        // A player without a connection is skipped instead of being sent to.
        if (p.connection != null) PacketDistributor.sendToPlayer(p, new Riem(items));
    }

    /** De drankjes in de riem, vak voor vak. */
    public record Riem(List<ItemStack> items) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Riem> TYPE = new CustomPacketPayload.Type<>(Guhs.id("vr_items_riem"));
        /**
         * The optional item codec allows empty stacks, so empty belt slots keep their place in the
         * list.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Riem> STREAM_CODEC = StreamCodec.composite(
                ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list()), Riem::items,
                Riem::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Een riem-actie van de client: {@code actie} op vak {@code i}. */
    public record RiemActie(int actie, int i) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RiemActie> TYPE = new CustomPacketPayload.Type<>(Guhs.id("vr_items_riem_actie"));
        /**
         * Both numbers travel as variable-length ints, so action codes and slot indexes up to 127
         * take one byte each.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, RiemActie> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, RiemActie::actie,
                ByteBufCodecs.VAR_INT, RiemActie::i,
                RiemActie::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
