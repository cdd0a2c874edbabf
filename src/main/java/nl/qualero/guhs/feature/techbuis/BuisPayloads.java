/*
 * Defines the Rit payload, which carries an item stack, a start and end position and a duration in
 * ticks from server to client, and registers it as play-to-client. Each arriving packet goes to
 * whatever ontvanger holds at that moment. Client code can therefore replace the default no-op
 * receiver at any time after registration.
 */
package nl.qualero.guhs.feature.techbuis;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/** Buis-ritten van de server naar de client: een item dat van het ene buisstuk naar het andere reist. */
public final class BuisPayloads {

    /** Client-ontvanger voor de ritten; standaard doet hij niets. */
    public static Consumer<Rit> ontvanger = r -> {};

    private BuisPayloads() {}

    /**
     * Package-private, and reached through TechbuisFeature.payloads.
     */
    static void register(PayloadRegistrar r) {
        // The receiver is read when each packet arrives, so the client can set it later.
        r.playToClient(Rit.TYPE, Rit.STREAM_CODEC, (p, c) -> ontvanger.accept(p));
    }

    /** Server → client: een item reist in {@code duur} ticks van {@code van} naar {@code naar}. */
    public record Rit(ItemStack item, BlockPos van, BlockPos naar, int duur) implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<Rit> TYPE =
                new CustomPacketPayload.Type<>(Guhs.id("techbuis_rit"));

        /**
         * Fields are written in record order: an optional stack (empty stacks allowed), two
         * positions and a variable-length int.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Rit> STREAM_CODEC =
                StreamCodec.composite(
                        ItemStack.OPTIONAL_STREAM_CODEC, Rit::item,
                        BlockPos.STREAM_CODEC, Rit::van,
                        BlockPos.STREAM_CODEC, Rit::naar,
                        ByteBufCodecs.VAR_INT, Rit::duur,
                        Rit::new);

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
