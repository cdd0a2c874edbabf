package nl.qualero.guhs.feature.hamsterbuis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.feature.dromen.DromenFeature;
import nl.qualero.guhs.feature.droomwolkje.Wolkjes;
import nl.qualero.guhs.storage.GuhSavedData;

/**
 * Het hamsterbuis-net als werelddata: elke station en elk knooppunt staat hierin, in de
 * overworld. Eén plek dus, voor elke dimensie dezelfde lijst.
 */
public final class HamsterNet extends SavedData {

	/**
	 * Saved under the name "hamsterbuis_net". Loading goes through laad, and saving writes into a
	 * fresh tag through bewaar.
	 */
	public static final SavedDataType<HamsterNet> TYPE = GuhSavedData.tagType(
			"hamsterbuis_net", HamsterNet::new, HamsterNet::laad, n -> n.bewaar(new CompoundTag()));

	/** Langste naam die een station mag dragen. */
	public static final int MAX_NAAM = 24;

	public static HamsterNet van(MinecraftServer server) {
		// This always uses the overworld's data storage, so every dimension reads and writes the
		// same net. On first use it is created empty.
		return server.overworld().getDataStorage().computeIfAbsent(TYPE);
	}

	// --- Stations ----------------------------------------------------------------------

	/** Een station staat onder een eigen id — niet onder een plek. Zo verplaatsen mag. */
	public static final class Station {

		public final UUID id;
		public final UUID eigenaar;
		public GlobalPos plek;
		public String naam;
		/** Open voor iedereen, niet alleen voor de eigenaar en diens vrienden. */
		public boolean openbaar;

		Station(UUID id, UUID eigenaar, GlobalPos plek, String naam, boolean openbaar) {
			this.id = id;
			this.eigenaar = eigenaar;
			this.plek = plek;
			this.naam = naam;
			this.openbaar = openbaar;
		}
	}

	/**
	 * Insertion order is kept, so bereikbaar and the saved station list follow the order in which
	 * stations were made.
	 */
	private final Map<UUID, Station> stations = new LinkedHashMap<>();
	/**
	 * Keyed by owner, so each owner has at most one knooppunt.
	 */
	private final Map<UUID, GlobalPos> knooppunten = new HashMap<>();
	/** VK per eigenaar, ten hoogste {@link HamsterbuisFeature#BUFFER}. */
	private final Map<UUID, Long> lading = new HashMap<>();

	public @Nullable Station station(UUID id) {
		return this.stations.get(id);
	}

	/** Maakt het station, of verzet het: een verplaatst station houdt id en naam. */
	public Station zet(UUID id, UUID eigenaar, GlobalPos plek, String naam) {
		// For an id that already exists, only plek changes. The eigenaar and naam passed in are
		// then ignored.
		Station s = this.stations.get(id);
		if (s == null) {
			s = new Station(id, eigenaar, plek, naam, false);
			this.stations.put(id, s);
		} else {
			s.plek = plek;
		}
		setDirty();
		return s;
	}

	public void wis(UUID id) {
		if (this.stations.remove(id) != null) {
			setDirty();
		}
	}

	public void hernoem(UUID id, String naam) {
		Station s = this.stations.get(id);
		if (s != null) {
			// Longer names are cut to the first MAX_NAAM characters; a 30-character name keeps its
			// first 24.
			s.naam = naam.length() > MAX_NAAM ? naam.substring(0, MAX_NAAM) : naam;
			setDirty();
		}
	}

	public void zetOpenbaar(UUID id, boolean open) {
		Station s = this.stations.get(id);
		if (s != null) {
			s.openbaar = open;
			setDirty();
		}
	}

	public int aantal(UUID eigenaar) {
		int n = 0;
		for (Station s : this.stations.values()) {
			// This counts stations in every dimension, since the net holds them all in one map.
			if (s.eigenaar.equals(eigenaar)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Mag {@code speler} van dit station reizen? Eigenaar altijd; anderen als het station
	 * openbaar is, of als ze <em>vriend</em> zijn van de eigenaar.
	 *
	 * <p>Vrienden komen uit het wolkje van de eigenaar in de droomdimensie; ontbreekt die
	 * dimensie, dan tellen vrienden niet mee.
	 */
	public static boolean mag(MinecraftServer server, Station s, UUID speler) {
		if (s.eigenaar.equals(speler) || s.openbaar) {
			return true;
		}
		// Friends live in the owner's wolkje in the dream dimension. Without that level only the
		// owner and open stations count.
		ServerLevel droom = server.getLevel(DromenFeature.DIM);
		if (droom == null) {
			return false;
		}
		Wolkjes.Wolkje w = Wolkjes.stand(droom).van(s.eigenaar);
		return w != null && w.vrienden().contains(speler);
	}

	/** Alle stations waar {@code speler} van mag reizen. */
	public List<Station> bereikbaar(MinecraftServer server, UUID speler) {
		List<Station> uit = new ArrayList<>();
		for (Station s : this.stations.values()) {
			if (mag(server, s, speler)) {
				uit.add(s);
			}
		}
		return uit;
	}

	// --- Knooppunten en VadsKracht ------------------------------------------------------

	public @Nullable GlobalPos knooppunt(UUID eigenaar) {
		return this.knooppunten.get(eigenaar);
	}

	public void zetKnooppunt(UUID eigenaar, @Nullable GlobalPos plek) {
		if (plek == null) {
			this.knooppunten.remove(eigenaar);
		} else {
			this.knooppunten.put(eigenaar, plek);
		}
		setDirty();
	}

	public long lading(UUID eigenaar) {
		return this.lading.getOrDefault(eigenaar, 0L);
	}

	/** Vult de buffer tot de rand; geeft terug wat er nog bijpaste. */
	public long laad(UUID eigenaar, long vk) {
		long nu = lading(eigenaar);
		// Only what fits is stored. With 3950 held and 100 offered, 50 goes in. A negative vk
		// stores nothing and returns 0.
		long erin = Math.max(0, Math.min(vk, HamsterbuisFeature.BUFFER - nu));
		if (erin > 0) {
			this.lading.put(eigenaar, nu + erin);
			setDirty();
		}
		return erin;
	}

	/** Draait het net? Zonder aangewezen knooppunt of met te weinig VK: een stil netwerk. */
	public boolean draait(UUID eigenaar) {
		// Both are needed: a charge without a knooppunt does not run, and a knooppunt with less
		// than REIS does not either.
		return this.knooppunten.containsKey(eigenaar) && lading(eigenaar) >= HamsterbuisFeature.REIS;
	}

	/** Trekt de prijs van één reis af; geeft {@code false} als het niet kan. */
	public boolean betaal(UUID eigenaar) {
		if (!draait(eigenaar)) {
			return false;
		}
		// draait has just checked that at least REIS is held, so the charge never goes below zero.
		this.lading.put(eigenaar, lading(eigenaar) - HamsterbuisFeature.REIS);
		setDirty();
		return true;
	}

	public void zetLading(UUID eigenaar, long vk) {
		// The value is clamped into 0..BUFFER, so 5000 becomes 4000 and -1 becomes 0.
		this.lading.put(eigenaar, Math.max(0, Math.min(HamsterbuisFeature.BUFFER, vk)));
		setDirty();
	}

	// --- Bewaren -----------------------------------------------------------------------

	private static HamsterNet laad(CompoundTag tag) {
		HamsterNet n = new HamsterNet();
		ListTag lijst = tag.getListOrEmpty("Stations");
		for (int i = 0; i < lijst.size(); i++) {
			CompoundTag c = lijst.getCompoundOrEmpty(i);
			UUID id = uuid(c.getStringOr("Id", ""));
			UUID eigenaar = uuid(c.getStringOr("Eigenaar", ""));
			GlobalPos plek = plek(c);
			// An entry with an unreadable id, owner or place is dropped without notice.
			if (id != null && eigenaar != null && plek != null) {
				n.stations.put(id, new Station(id, eigenaar, plek,
						c.getStringOr("Naam", ""), c.getBooleanOr("Openbaar", false)));
			}
		}
		ListTag kp = tag.getListOrEmpty("Knooppunten");
		for (int i = 0; i < kp.size(); i++) {
			CompoundTag c = kp.getCompoundOrEmpty(i);
			UUID eigenaar = uuid(c.getStringOr("Eigenaar", ""));
			if (eigenaar != null) {
				GlobalPos plek = plek(c);
				if (plek != null) {
					n.knooppunten.put(eigenaar, plek);
				}
				// The charge is read even when the place is missing, so an owner keeps VK without
				// a knooppunt. Negative values become 0.
				n.lading.put(eigenaar, Math.max(0, c.getLongOr("Lading", 0L)));
			}
		}
		return n;
	}

	private CompoundTag bewaar(CompoundTag tag) {
		ListTag lijst = new ListTag();
		for (Station s : this.stations.values()) {
			CompoundTag c = new CompoundTag();
			c.putString("Id", s.id.toString());
			c.putString("Eigenaar", s.eigenaar.toString());
			zetPlek(c, s.plek);
			c.putString("Naam", s.naam);
			c.putBoolean("Openbaar", s.openbaar);
			lijst.add(c);
		}
		tag.put("Stations", lijst);

		ListTag kp = new ListTag();
		// Elke eigenaar met een knooppunt of een lading krijgt één regel.
		Set<UUID> eigenaars = new HashSet<>(this.knooppunten.keySet());
		eigenaars.addAll(this.lading.keySet());
		for (UUID e : eigenaars) {
			CompoundTag c = new CompoundTag();
			c.putString("Eigenaar", e.toString());
			GlobalPos plek = this.knooppunten.get(e);
			if (plek != null) {
				zetPlek(c, plek);
			}
			c.putLong("Lading", lading(e));
			kp.add(c);
		}
		tag.put("Knooppunten", kp);
		return tag;
	}

	private static void zetPlek(CompoundTag c, GlobalPos plek) {
		c.putString("Dim", plek.dimension().identifier().toString());
		// The block position is packed into one long, and plek reads it back with BlockPos.of.
		c.putLong("Pos", plek.pos().asLong());
	}

	private static @Nullable GlobalPos plek(CompoundTag c) {
		Identifier dim = Identifier.tryParse(c.getStringOr("Dim", ""));
		// A missing Dim or Pos gives null. Pos is checked with contains, so a stored 0 still
		// counts as a position.
		if (dim == null || !c.contains("Pos")) {
			return null;
		}
		return GlobalPos.of(ResourceKey.create(Registries.DIMENSION, dim),
				BlockPos.of(c.getLongOr("Pos", 0L)));
	}

	private static @Nullable UUID uuid(String s) {
		try {
			// Both an empty string and a malformed one give null instead of an exception.
			return s.isEmpty() ? null : UUID.fromString(s);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
