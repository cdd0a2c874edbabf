/*
 * Carries a tick count over the network as a var-int, and through zet turns it into a countdown
 * held in two public static fields that every caller shares.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.wezens;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import nl.qualero.guhs.Guhs;

public record VlekPayload(int ticks) implements CustomPacketPayload {
    public static final Type<VlekPayload> TYPE = new Type<>(Guhs.id("vr_z9_vlek"));
    public static final StreamCodec<ByteBuf, VlekPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, VlekPayload::ticks, VlekPayload::new);

    /** Start de vlek: duur begrensd op 1..120 ticks. */
    static void zet(VlekPayload p) {
        // Clamps the received count into 1..120, so 0 or a negative value becomes 1 and 500
        // becomes 120.
        vol = Math.max(1, Math.min(120, p.ticks()));
        // Sets over back to the full clamped length, so each new zet restarts from vol, not from
        // what was left.
        over = vol;
    }

    public static int over;
    public static int vol;

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
