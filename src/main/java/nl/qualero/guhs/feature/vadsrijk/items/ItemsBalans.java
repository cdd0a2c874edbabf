package nl.qualero.guhs.feature.vadsrijk.items;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;

/**
 * De balanswaarden van de items. De standaarden staan hier; een andere bron
 * kan via {@link #zet(ToDoubleFunction)} gekoppeld worden.
 */
public final class ItemsBalans {

	/**
	 * Insertion order is kept, so SLEUTELS lists the keys in the order they are added below.
	 */
	private static final Map<String, Double> STANDAARD = new LinkedHashMap<>();

	public static final List<String> SLEUTELS;

	static {
		// Het budget per slot. Ringen/oor/armband delen hetzelfde.
		STANDAARD.put("budget_sieraad", 0.7);
		STANDAARD.put("budget_handschoenen", 0.6);
		STANDAARD.put("budget_cape", 0.6);
		STANDAARD.put("pity_per_mislukking", 0.05);
		STANDAARD.put("pity_tot_ster", 7D);
		STANDAARD.put("talisman_prijs", 150D);
		STANDAARD.put("polijst_prijs", 25D);         // + 6 per ilvl
		STANDAARD.put("vertrouwd_per_level", 0.02D); // factor-bijdrage per stap 1-5
		STANDAARD.put("vertrouwd_xp_schaal", 1D);    // xp-schaal
		STANDAARD.put("doorgroei_levels", 10D);      // +10 (max ilvl 100)
		STANDAARD.put("doorgroei_roll", 0.95D);
		STANDAARD.put("doorgroei_prijs", 400D);      // per level erbij
		STANDAARD.put("overvads_mislukking", 0.15D);
		STANDAARD.put("overvads_prijs", 300D);       // + 20 per ilvl
		STANDAARD.put("negeren_max", 50D);
		STANDAARD.put("effect_max", 40D);
		STANDAARD.put("leven_per_tik", 4D);
		// Taken after every put, so it holds all default keys as an unmodifiable list.
		SLEUTELS = List.copyOf(STANDAARD.keySet());
	}

	/**
	 * Volatile, so a source swapped in through zet is seen by threads calling get.
	 */
	private static volatile ToDoubleFunction<String> bron = ItemsBalans::standaard;

	private ItemsBalans() {
	}

	/** De ingebouwde standaard; onbekende sleutels geven 1. */
	public static double standaard(String sleutel) {
		Double d = STANDAARD.get(sleutel);
		// Unknown keys give 1, which leaves a multiplier unchanged.
		return d == null ? 1D : d;
	}

	/** Koppel de bron van de waarden. */
	public static void zet(ToDoubleFunction<String> b) {
		// The new source answers every key. It only falls back to the defaults if it calls
		// standaard itself.
		bron = b;
	}

	public static double get(String sleutel) {
		return bron.applyAsDouble(sleutel);
	}

	/** De budget-fractie voor een slot (overige slots: 1). */
	public static double budget(Slot s) {
		return switch (s) {
			case RING, RING2, KETTING, OORBEL, ARMBAND -> get("budget_sieraad");
			case HANDSCHOENEN -> get("budget_handschoenen");
			case CAPE -> get("budget_cape");
			default -> 1D;
		};
	}
}
