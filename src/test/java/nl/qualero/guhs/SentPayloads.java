/*
 * Captures the payloads sent while some work runs by swapping PacketDistributor.delivery for a
 * collector, then putting the old one back.
 */
package nl.qualero.guhs;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

/** The payloads that the server sends to players while some work runs, for the tests that check what a client would get. */
public final class SentPayloads {
	private SentPayloads() {
	}

	public static List<CustomPacketPayload> during(Runnable work) {
		List<CustomPacketPayload> sent = new ArrayList<>();
		var before = PacketDistributor.delivery;
		// Only the payload m is kept; the first argument is dropped, so the list doesn't tell who
		// each payload went to.
		PacketDistributor.delivery = (p, m) -> sent.add(m);
		try {
			work.run();
		} finally {
			PacketDistributor.delivery = before;
		}
		return sent;
	}
}
