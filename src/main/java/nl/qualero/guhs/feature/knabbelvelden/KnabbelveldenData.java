package nl.qualero.guhs.feature.knabbelvelden;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.feature.guhpixel.GuhOpslag;
import nl.qualero.guhs.storage.GuhSavedData;

/**
 * Wie ging waar heen: per eigenaar de guhs in het pensioen, en welke plot
 * elke eigenaar heeft.
 */
public final class KnabbelveldenData extends SavedData {

	public static final SavedDataType<KnabbelveldenData> TYPE = GuhSavedData.tagType(
		"knabbelvelden", KnabbelveldenData::new, KnabbelveldenData::load, KnabbelveldenData::save);

	/** Een opgeslagen guh of maatje, sinds welke dag, en het volgnummer. */
	public record Rust(CompoundTag opslag, long sindsDag, int nr) {

		public UUID id() {
			return GuhOpslag.id(opslag);
		}

		public boolean isMaatje() {
			return opslag.contains("Item");
		}

		public String soort() {
			return isMaatje() ? opslag.getStringOr("Kind", "") : "guh";
		}
	}

	/** Per eigenaar de opgeslagen guhs, op id. */
	private final Map<UUID, Map<UUID, Rust>> guhs = new HashMap<>();

	/** Welke plot elke eigenaar heeft. */
	private final Map<UUID, Integer> plots = new HashMap<>();
	/**
	 * Plots are handed out in rising order and are never reused, even when an owner has nothing
	 * left in the pension.
	 */
	private int volgendePlot;

	public static KnabbelveldenData get(MinecraftServer server) {
		// Always stored in the overworld's data storage, whichever level asks for it.
		return server.overworld().getDataStorage().computeIfAbsent(TYPE);
	}

	/** Alle guhs van een eigenaar, op volgnummer. */
	public List<Rust> van(UUID eigenaar) {
		// Returns a copy, so a caller may change it without touching the stored map.
		List<Rust> uit = new ArrayList<>(guhs.getOrDefault(eigenaar, Map.of()).values());
		uit.sort(Comparator.comparingInt(Rust::nr));
		return uit;
	}

	@Nullable
	public Rust vind(UUID eigenaar, UUID id) {
		return guhs.getOrDefault(eigenaar, Map.of()).get(id);
	}

	/** Zit deze guh ergens al in het pensioen? */
	public boolean bevat(UUID id) {
		for (Map<UUID, Rust> m : guhs.values()) {
			if (m.containsKey(id)) {
				return true;
			}
		}
		return false;
	}

	/** Iedereen van wie er nog iets in het pensioen zit. */
	public List<UUID> eigenaars() {
		List<UUID> uit = new ArrayList<>();
		// haalWeg can leave an owner with an empty map, so those are skipped here.
		guhs.forEach((e, m) -> {
			if (!m.isEmpty()) {
				uit.add(e);
			}
		});
		return uit;
	}

	void zet(UUID eigenaar, Rust rust) {
		// A guh with the same id replaces the old entry. LinkedHashMap keeps insertion order for
		// saving.
		guhs.computeIfAbsent(eigenaar, k -> new LinkedHashMap<>()).put(rust.id(), rust);
		setDirty();
	}

	@Nullable
	Rust haalWeg(UUID eigenaar, UUID id) {
		Map<UUID, Rust> m = guhs.get(eigenaar);
		Rust r = m == null ? null : m.remove(id);
		if (r != null) {
			setDirty();
		}
		return r;
	}

	/** De plot van een eigenaar; wie er nog geen heeft, krijgt de volgende. */
	public int plot(UUID eigenaar) {
		Integer p = plots.get(eigenaar);
		if (p == null) {
			p = volgendePlot++;
			plots.put(eigenaar, p);
			setDirty();
		}
		return p;
	}

	/** De eigenaar van een plot, of null als niemand die heeft. */
	@Nullable
	public UUID vanPlot(int plot) {
		for (Map.Entry<UUID, Integer> e : plots.entrySet()) {
			// Unboxes to int, so the comparison is numeric. It scans every owner and returns the
			// first match.
			if (e.getValue() == plot) {
				return e.getKey();
			}
		}
		return null;
	}

	private CompoundTag save() {
		CompoundTag out = new CompoundTag();
		CompoundTag e = new CompoundTag();
		guhs.forEach((eigenaar, m) -> {
			ListTag lijst = new ListTag();
			for (Rust r : m.values()) {
				CompoundTag t = new CompoundTag();
				t.put("Opslag", r.opslag());
				t.putLong("Sinds", r.sindsDag());
				t.putInt("Nr", r.nr());
				lijst.add(t);
			}
			// The owner UUID string is the key, with one list of entries per owner.
			e.put(eigenaar.toString(), lijst);
		});
		out.put("Guhs", e);

		CompoundTag p = new CompoundTag();
		plots.forEach((eigenaar, n) -> p.putInt(eigenaar.toString(), n));
		out.put("Plots", p);
		out.putInt("Volgende", volgendePlot);
		return out;
	}

	private static KnabbelveldenData load(CompoundTag tag) {
		KnabbelveldenData d = new KnabbelveldenData();
		CompoundTag e = tag.getCompoundOrEmpty("Guhs");
		for (String key : e.keySet()) {
			try {
				UUID eigenaar = UUID.fromString(key);
				Map<UUID, Rust> m = new LinkedHashMap<>();
				for (Tag raw : e.getListOrEmpty(key)) {
					CompoundTag t = (CompoundTag) raw;
					Rust r = new Rust(t.getCompoundOrEmpty("Opslag"), t.getLongOr("Sinds", 0L), t.getIntOr("Nr", 0));
					// Entries without a readable id are dropped on load.
					if (r.id() != null) {
						m.put(r.id(), r);
					}
				}
				d.guhs.put(eigenaar, m);
			} catch (IllegalArgumentException fout) {
				// Ongeldige UUID: overslaan.
			}
		}
		CompoundTag p = tag.getCompoundOrEmpty("Plots");
		for (String key : p.keySet()) {
			try {
				d.plots.put(UUID.fromString(key), p.getIntOr(key, 0));
			} catch (IllegalArgumentException fout) {
				// Ongeldige UUID: overslaan.
			}
		}
		// Without a saved counter, counting resumes at the number of known plots. That assumes
		// plots 0 to n-1 were in use.
		d.volgendePlot = tag.getIntOr("Volgende", d.plots.size());
		return d;
	}
}
