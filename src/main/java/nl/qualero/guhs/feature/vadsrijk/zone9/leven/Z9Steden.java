package nl.qualero.guhs.feature.vadsrijk.zone9.leven;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import nl.qualero.guhs.feature.vadsrijk.ritme.Steden;
import nl.qualero.guhs.feature.vadsrijk.zone9.wereld.Z9WereldPlekken;

/** De speeltafels voor de enige stad van zone 9: De Boekenlegger. */
public final class Z9Steden {

	public static final String BOEKENLEGGER = "z9_boekenlegger";

	private Z9Steden() {}

	// --- Speeltafels ---------------------------------------

	/** Het stadsleven: welke gebieden bij welke stad horen. */
	public static final Map<String, Set<String>> STADSLEVEN = Map.of(
			BOEKENLEGGER, Set.of(BOEKENLEGGER));

	/** Welke gebieden bij welke stad muziek hebben. */
	public static final Map<String, Set<String>> MUZIEK = STADSLEVEN;

	// --- Uritme en de krant --------------------------------

	/** De ritme-stad van De Boekenlegger, met het bord bij de postdeur. */
	public static List<Steden.Stad> ritme() {
		// Throws if GEBIEDEN holds no area with this id, so the town area must exist before this
		// is called.
		Z9WereldPlekken.Gebied g = Z9WereldPlekken.GEBIEDEN.stream()
				.filter(k -> k.id().equals(BOEKENLEGGER)).findFirst().orElseThrow();
		// The bounds come from the area's core rectangle. The board is looked up at the post door
		// each time the supplier is read.
		return List.of(new Steden.Stad(
				BOEKENLEGGER, 9, g.kern().minX(), g.kern().minZ(), g.kern().maxX(), g.kern().maxZ(), 58, 400,
				Steden.Vorm.OVAAL,
				() -> Z9WereldPlekken.plek("z9_post_deur"), null, List.of(BOEKENLEGGER)));
	}

	/** In welke stad een gebied muziek speelt; null als het bij geen stad hoort. */
	@Nullable
	public static String muziekStad(String gebied) {
		// Returns the first city whose set holds the area. MUZIEK is the same map as STADSLEVEN,
		// so the two tables cannot differ.
		for (var e : MUZIEK.entrySet()) if (e.getValue().contains(gebied)) return e.getKey();
		return null;
	}
}
