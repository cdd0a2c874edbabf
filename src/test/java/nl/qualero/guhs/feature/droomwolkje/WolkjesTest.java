/*
 * Checks that Wolkjes.Stand takes a player's building right away on vergeet: a spot offset from
 * the new wolkje's midden is first allowed to its maker, then has no owner and is refused.
 */
package nl.qualero.guhs.feature.droomwolkje;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;

/** Who may build on which wolkje. */
class WolkjesTest {

	@Test
	void aForgottenWolkjeNoLongerBelongsToItsFormerOwner() {
		Wolkjes.Stand s = new Wolkjes.Stand();
		UUID a = UUID.randomUUID();
		BlockPos op = Wolkjes.midden(s.maak(a).nummer()).offset(5, 2, -3);
		assertTrue(s.mag(a, op));
		s.vergeet(a);
		assertNull(s.eigenaarVan(op));
		assertFalse(s.mag(a, op));
	}
}
