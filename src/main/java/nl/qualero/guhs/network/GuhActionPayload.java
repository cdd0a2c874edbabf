/*
 * A client-to-server packet that names a guh by entity id and carries an action code. The handler
 * checks that the sender is a server player, then on the server thread looks up the guh in the
 * sender's level and lets the BOOS hook veto the request. It then dispatches LAUNCH only for the
 * guh's controlling rider and TAP only for its owner within eight blocks.
 */
package nl.qualero.guhs.network;

import java.util.function.BiPredicate;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhEntity;

/**
 * Client -> server: de speler doet iets met een guh. {@link #LAUNCH}: de berijder springt;
 * {@link #TAP}: de eigenaar tikt zijn guh aan.
 */
public record GuhActionPayload(int guh, int actie) implements CustomPacketPayload {

    /**
     * Action codes travel as VarInts; any other value decodes but matches no branch, so handle
     * ignores it.
     */
    public static final int LAUNCH = 0;
    public static final int TAP = 1;

    public static final Type<GuhActionPayload> TYPE = new Type<>(Guhs.id("guh_action"));
    public static final StreamCodec<FriendlyByteBuf, GuhActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, GuhActionPayload::guh,
            ByteBufCodecs.VAR_INT, GuhActionPayload::actie, GuhActionPayload::new);

    /** Weigert de guh deze speler? Een feature kan hier een controle ophangen; standaard nooit. */
    public static BiPredicate<GuhEntity, Player> BOOS = (guh, p) -> false;

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(GuhActionPayload p, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer sp)) return;
        // The lookup and the guh calls run through enqueueWork on the server thread rather than
        // the network thread.
        context.enqueueWork(() -> {
            if (!(sp.level().getEntity(p.guh()) instanceof GuhEntity guh) || BOOS.test(guh, sp)) return;
            if (p.actie() == LAUNCH && guh.getControllingPassenger() == sp) {
                guh.onLaunchPressed(sp);
            } else if (p.actie() == TAP && guh.isOwnedBy(sp) && sp.distanceToSqr(guh) < 64.0) {
                guh.onOwnerTap(sp);
            }
        });
    }

    /** Meldt het pakketje aan. */
    public static void register(PayloadRegistrar registrar) {
        registrar.playToServer(TYPE, STREAM_CODEC, GuhActionPayload::handle);
    }
}
