package nl.qualero.guhs.feature.vadsrijk.klassen;

import net.minecraft.core.BlockPos;

import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;

/**
 * Vaste plekken van de klassengebouwen.
 */
public final class KlassenPlekken {
	/** Het altaar van de Ordetempel. */
	public static final BlockPos ORDETEMPEL = WereldPlekken.plek("ordetempel_altaar");

	/** Het Tempeltje. */
	public static final BlockPos KLASSE_TEMPELTJE = WereldPlekken.plek("tempeltje");

	/**
	 * No instances; both positions are read once from WereldPlekken when the class loads.
	 */
	private KlassenPlekken() {
	}
}
