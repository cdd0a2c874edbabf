/*
 * Checks that a lock in Einde2Haken.PORTAAL_SLOTEN stops a teleport into the Guheinde: while a
 * lock that gives a reason for this player is present, teleport returns null, the player stays in
 * his level and gets only that reason as a message. Once the lock is removed, the same teleport
 * returns the player and lands him in the Guheinde.
 */
package nl.qualero.guhs.feature.einde2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.function.BiFunction;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInServer;

import nl.qualero.guhs.feature.guheinde.GuheindeFeature;

/** The Guheinde's portal check: a travel into the Guheinde passes the portal locks of Einde2Haken. */
class GuheindePortaalTest {
	private static StandInServer server;

	@BeforeAll
	static void start() {
		System.setProperty("fml.gameDir", "target/run");
		server = StandInServer.start();
	}

	private static ServerPlayer naarGuheinde() {
		ServerPlayer p = server.player();
		ServerLevel guheinde = server.server().getLevel(GuheindeFeature.GUHEINDE);
		// Always aims at 0, 80, 0 with no velocity, zero rotation and no post-teleport action, and
		// returns what teleport returns, null when refused.
		return p.teleport(new TeleportTransition(guheinde, new Vec3(0, 80, 0), Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
	}

	@Test
	void aLockKeepsThePlayerOutWithItsReasonAndWithoutOneHeGoes() {
		ServerPlayer p = server.player();
		ServerLevel thuis = p.level();
		// Gives a reason only for this player and null for anything else, so other entities pass
		// the lock.
		BiFunction<ServerLevel, Entity, Component> slot = (l, e) -> e == p ? Component.literal("de poort is dicht") : null;
		Einde2Haken.PORTAAL_SLOTEN.add(slot);
		try {
			int voor = p.getReceivedMessages().size();
			assertNull(naarGuheinde());
			assertSame(thuis, p.level());
			assertEquals(List.of("de poort is dicht"),
					p.getReceivedMessages().subList(voor, p.getReceivedMessages().size()).stream().map(Component::getString).toList());
		} finally {
			// Removed in finally, so the lock cannot stay in the shared list for later tests.
			Einde2Haken.PORTAAL_SLOTEN.remove(slot);
		}
		assertSame(p, naarGuheinde());
		assertEquals(GuheindeFeature.GUHEINDE, p.level().dimension());
		// Sends the player home to 0, 80, 0 in the level he started in.
		p.teleportTo(thuis, 0, 80, 0, java.util.Set.of(), 0, 0, false);
	}
}
