package nl.qualero.guhs.feature.vadsrijk.zone8.wapen;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.storage.GuhSavedData;

/**
 * Alle wapens, één per account, in de overworld bewaard.
 */
public final class Z8WapenData extends SavedData {

	/**
	 * Stored as a plain list of arms; the map key is rebuilt from each maker on load, so the key
	 * is never saved separately.
	 */
	public static final Codec<Z8WapenData> CODEC = Wapen.CODEC.listOf()
			.xmap(Z8WapenData::new, d -> List.copyOf(d.wapens.values()));
	public static final SavedDataType<Z8WapenData> TYPE = GuhSavedData.type("vr_z8_wapens",
			Z8WapenData::new, CODEC);

	private final Map<UUID, Wapen> wapens = new LinkedHashMap<>();

	public Z8WapenData() {}

	private Z8WapenData(List<Wapen> lijst) {
		// If two entries share a maker, the later one wins but keeps the earlier one's position in
		// the insertion order.
		lijst.forEach(w -> wapens.put(w.maker(), w));
	}

	public static Z8WapenData van(MinecraftServer s) {
		return s.overworld().getDataStorage().computeIfAbsent(TYPE);
	}

	/** Het wapen van deze maker, of null. */
	@Nullable
	public Wapen get(UUID account) {
		return wapens.get(account);
	}

	/** Vervangt het wapen van de maker van dit wapen. */
	public void zet(Wapen w) {
		// Replacing an existing maker keeps its original position in alle().
		wapens.put(w.maker(), w);
		setDirty();
	}

	public boolean wis(UUID account) {
		boolean weg = wapens.remove(account) != null;
		// Marks the data dirty only when something was actually removed.
		if (weg) {
			setDirty();
		}
		return weg;
	}

	/** Alle wapens, in volgorde van binnenkomst. */
	public List<Wapen> alle() {
		return List.copyOf(wapens.values());
	}

	/** Alle wapens van ridders, lang geleden eerst – voor de Rij van Eer. */
	public List<Wapen> ridders() {
		List<Wapen> l = new ArrayList<>(wapens.values());
		// A knighting time of zero or less means not knighted. Equal times are ordered by maker so
		// the row stays stable.
		l.removeIf(w -> w.ridder() <= 0);
		l.sort(Comparator.comparingLong(Wapen::ridder).thenComparing(Wapen::maker));
		return l;
	}
}
