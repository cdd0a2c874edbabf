package nl.qualero.guhs.feature.vadsrijk.kleding;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.storage.GuhSavedData;

/**
 * Een kledingkast per speler, als NBT in de wereldopslag bewaard.
 */
public final class KledingData extends SavedData {

	public static final SavedDataType<KledingData> TYPE = GuhSavedData.tagType("vr_kleding",
			KledingData::new, KledingData::load, KledingData::save);

	/**
	 * Waar de kasten vandaan komen: standaard uit deze opslag,
	 * zonder server uit een geheugenkast.
	 */
	public static volatile Bron BRON = new Bron() {
		@Override public CompoundTag kast(ServerPlayer p) {
			MinecraftServer s = p.level().getServer();
			// Without a server, kasten live only in TEST and are never saved.
			return s == null
					? TEST.computeIfAbsent(p.getUUID(), k -> new CompoundTag())
					: van(s).kasten.computeIfAbsent(p.getUUID(), k -> new CompoundTag());
		}

		@Override public void bewaard(ServerPlayer p) {
			MinecraftServer s = p.level().getServer();
			if (s != null) KledingData.van(s).setDirty();
		}
	};

	/** Kasten voor spelers zonder server. */
	private static final Map<UUID, CompoundTag> TEST = new ConcurrentHashMap<>();

	private final Map<UUID, CompoundTag> kasten = new ConcurrentHashMap<>();

	public static KledingData van(MinecraftServer s) {
		// One KledingData per server, stored with the overworld.
		return s.overworld().getDataStorage().computeIfAbsent(TYPE);
	}

	/** De kledingkast van deze speler. */
	public static CompoundTag kast(ServerPlayer p) {
		return BRON.kast(p);
	}

	/** Meld dat de kast bijgewerkt is, zodat hij bewaard wordt. */
	public static void bewaard(ServerPlayer p) {
		BRON.bewaard(p);
	}

	/**
	 * Een eigen deel van de kast onder deze naam, aangemaakt als
	 * het er nog niet is.
	 */
	public static CompoundTag deel(ServerPlayer p, String naam) {
		CompoundTag k = kast(p);
		// A value under naam that is not a compound is replaced by an empty one. Creating the part
		// does not call bewaard.
		if (k.get(naam) instanceof CompoundTag t) return t;
		CompoundTag n = new CompoundTag();
		k.put(naam, n);
		return n;
	}

	/** Alles uit de kast gooien. */
	public static void wis(ServerPlayer p) {
		CompoundTag k = kast(p);
		// Keys are copied first, because removing entries while iterating keySet directly is not
		// allowed.
		for (String s : List.copyOf(k.keySet())) k.remove(s);
		bewaard(p);
	}

	private static KledingData load(CompoundTag tag) {
		KledingData d = new KledingData();
		// Keys that are not UUIDs and values that are not compounds are skipped. The kept tags are
		// copied so they do not share the loaded tag.
		for (String k : tag.keySet()) {
			try {
				UUID u = UUID.fromString(k);
				tag.getCompound(k).ifPresent(t -> d.kasten.put(u, t.copy()));
			} catch (IllegalArgumentException ignored) {
				// geen UUID: overslaan
			}
		}
		return d;
	}

	private CompoundTag save() {
		CompoundTag t = new CompoundTag();
		// Copies each kast so the saved tag does not share the live ones.
		kasten.forEach((u, k) -> t.put(u.toString(), k.copy()));
		return t;
	}

	/** Bewaarplaats van de kasten. */
	public interface Bron {
		CompoundTag kast(ServerPlayer p);

		void bewaard(ServerPlayer p);
	}
}
