package nl.qualero.guhs.feature.vadsrijk.karakter;

import net.minecraft.ChatFormatting;

/**
 * De drie modi van een karakter, elk met een vast slot.
 */
public enum Modus {

	/**
	 * Slots must stay 0, 1 and 2 and distinct, because the three-slot loops in Karakters rely on
	 * them.
	 */
	NORMAAL("normaal", 0, "", ChatFormatting.WHITE, 1.0, 1.0),
	KNUFFEL("knuffel", 1, "\u2601", ChatFormatting.LIGHT_PURPLE, 0.5, 0.9),
	EENVADS("eenvads", 2, "\u2764", ChatFormatting.GOLD, 1.0, 1.1);

	public final String id;
	/** Het vaste slot van deze modus. */
	public final int slot;
	/** Teksticoontje van de modus. */
	public final String badge;
	public final ChatFormatting kleur;
	public final double schadeFactor;
	public final double xpFactor;

	/** Teksticoontje voor een karakter in rust. */
	public static final String PENSIOEN_BADGE = "✦";

	Modus(String id, int slot, String badge, ChatFormatting kleur, double schadeFactor, double xpFactor) {
		this.id = id;
		this.slot = slot;
		this.badge = badge;
		this.kleur = kleur;
		this.schadeFactor = schadeFactor;
		this.xpFactor = xpFactor;
	}

	public String naamKey() {
		return "vadsrijk.karakter.modus." + id;
	}

	public String uitlegKey() {
		return "vadsrijk.karakter.modus." + id + ".uitleg";
	}

	public String kortKey() {
		return "vadsrijk.karakter.modus." + id + ".kort";
	}

	/**
	 * An unknown slot silently gives NORMAAL.
	 */
	public static Modus vanSlot(int slot) {
		for (Modus m : values()) {
			if (m.slot == slot) {
				return m;
			}
		}
		return NORMAAL;
	}

	/**
	 * An unknown id silently gives NORMAAL.
	 */
	public static Modus van(String id) {
		for (Modus m : values()) {
			if (m.id.equals(id)) {
				return m;
			}
		}
		return NORMAAL;
	}

	/**
	 * Vertaalt een modusnaam of een geldig slotnummer naar een slot.
	 * -1 als het geen van beide is.
	 */
	public static int slotVan(String s) {
		// Names match without regard to case and win over numbers. " 2 " gives 2, and "3" gives
		// -1.
		for (Modus m : values()) {
			if (m.id.equalsIgnoreCase(s)) {
				return m.slot;
			}
		}
		try {
			int i = Integer.parseInt(s.trim());
			return i >= 0 && i < 3 ? i : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
