/*
 * Registers the bow and falcon games with the shared game core, links them to NPCs, and combines
 * their stars into one value.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.schieten;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Lintjes;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelSoort;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelKern;

/** Boog en valk: registreren en de sterren ervan tellen. */
public final class Schieten {

	private Schieten() {}

	public static void init() {
		Z8SpelKern.registreer(new SpelSoort("boog", BoogPotje::new, 5, () -> SpelPlekken.baan(2),
				34, () -> SpelPlekken.baan(2).add(0, 0, 4),
				new int[]{70, 100, 125}, false, 300, 150, 1));
		Z8SpelKern.registreer(new SpelSoort("valk", ValkPotje::new, 5, SpelPlekken::valkplatform,
				12, () -> SpelPlekken.baan(2).add(0, 0, 4),
				new int[]{18, 28, 38}, false, 1200, 160, 1));

		// z8_mispoes offers both games; z8_handschoen offers only valk.
		Z8SpelKern.bijNpc("z8_mispoes", "boog");
		Z8SpelKern.bijNpc("z8_handschoen", "valk");
		Z8SpelKern.bijNpc("z8_mispoes", "valk");
	}

	/** Gemiddelde van de boog- en valksterren van deze speler, naar boven afgerond. */
	public static int sterren(ServerPlayer p) {
		// Adding 1 before the integer division rounds up: 3 and 2 stars give (5 + 1) / 2 = 3,
		// while 2 and 2 give 2.
		return (Lintjes.ster(p, "boog")
				+ Lintjes.ster(p, "valk")
				+ 1) / 2;
	}
}
