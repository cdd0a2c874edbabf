// Stand-in for Minecraft's CustomPacketPayload: only the members that the mod calls.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

/** A mod's own packet: it names its type, and a codec of its type writes and reads it. */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** The id of a payload type. */
    public static record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
