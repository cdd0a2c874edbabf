/*
 * Carries the jeweller screen traffic in two custom payloads. The server pushes a Scherm with a
 * CompoundTag of screen data and a list of items, and the client answers with a Doe that names an
 * action and carries its CompoundTag arguments. register must be given the mod's payload registrar
 * before either type is sent. On the client, each incoming Scherm is passed to the Consumer
 * currently stored in ontvanger, and screen code can replace that field.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.systemen;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/** Schermspraak voor de juwelier. */
public final class JuwelierPayloads {

    /** Client-ontvanger voor het scherm; standaard doet hij niets. */
    public static Consumer<Scherm> ontvanger = p -> {};

    private JuwelierPayloads() {}

    /**
     * The server handler acts only when the context's player is a ServerPlayer. The action "dicht"
     * goes to Juwelier.dicht, and any other string goes to Juwelier.doe together with its args.
     */
    static void register(PayloadRegistrar r) {
        r.playToClient(Scherm.TYPE, Scherm.STREAM_CODEC,
                (p, c) -> ontvanger.accept(p));
        r.playToServer(Doe.TYPE, Doe.STREAM_CODEC, (p, c) -> {
            Player player = c.player();
            if (player instanceof ServerPlayer sp) {
                if (p.actie().equals("dicht")) {
                    Juwelier.dicht(sp);
                } else {
                    Juwelier.doe(sp, p.actie(), p.args());
                }
            }
        });
    }

    /** Stuurt de schermdata en items naar de speler. */
    static void stuur(ServerPlayer p, CompoundTag d, List<ItemStack> items) {
        PacketDistributor.sendToPlayer(p, new Scherm(d, items));
    }

    /** Server → client: de schermdata en de items. */
    public record Scherm(CompoundTag data, List<ItemStack> items) implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<Scherm> TYPE =
                new CustomPacketPayload.Type<>(Guhs.id("vr_z2_systemen_juwelier"));

        /**
         * The tag is written first and the item list second. ItemStack.OPTIONAL_STREAM_CODEC
         * allows empty stacks as list entries.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Scherm> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.COMPOUND_TAG, Scherm::data,
                        ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list()), Scherm::items,
                        Scherm::new);

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client → server: een keuze op een pagina. */
    public record Doe(String actie, CompoundTag args) implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<Doe> TYPE =
                new CustomPacketPayload.Type<>(Guhs.id("vr_z2_systemen_juwelier_doe"));

        /**
         * The action is encoded as a UTF-8 string ahead of the args tag, and decoding feeds both
         * back into the record constructor in the same order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Doe> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.STRING_UTF8, Doe::actie,
                        ByteBufCodecs.COMPOUND_TAG, Doe::args,
                        Doe::new);

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
