/*
 * Creates a mock server player in the level of a running game test through the helper, in a single
 * call.
 */
package nl.qualero.guhs.gametest;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;

/** Een nepspeler voor de speltesten: staat in de wereld van de test en is te besturen. */
public final class GuhMockPlayer {
	/**
	 * Static only; never instantiated.
	 */
	private GuhMockPlayer() {
	}

	/** Een nieuwe speler in de wereld van de test, bij de oorsprong van de test. */
	public static ServerPlayer of(GameTestHelper helper) {
		return helper.makeMockServerPlayerInLevel();
	}
}
