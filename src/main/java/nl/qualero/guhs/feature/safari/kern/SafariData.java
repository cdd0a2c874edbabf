package nl.qualero.guhs.feature.safari.kern;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.storage.GuhSavedData;

/**
 * De safari-voortgang van alle spelers, een {@link SavedData} op de overworld.
 */
public final class SafariData extends SavedData {

	public static final SavedDataType<SafariData> TYPE = GuhSavedData.tagType(
			"safari_spelers", SafariData::new, SafariData::load, SafariData::save);

	// Per speler één CompoundTag met al zijn safari-gegevens.
	private final Map<UUID, CompoundTag> spelers = new HashMap<>();

	public static SafariData get(MinecraftServer server) {
		// The data lives on the overworld's storage, so every dimension shares this one instance.
		// It is loaded, or created empty, on first use.
		return server.overworld().getDataStorage().computeIfAbsent(TYPE);
	}

	// Geeft de tag van de speler en maakt hem aan als hij nog niet bestaat.
	static CompoundTag speler(MinecraftServer server, UUID speler) {
		SafariData data = get(server);
		CompoundTag tag = data.spelers.get(speler);
		if (tag == null) {
			tag = new CompoundTag();
			data.spelers.put(speler, tag);
			// A new entry is marked dirty straight away so that it is saved even if the caller
			// only reads from it.
			data.setDirty();
		}
		return tag;
	}

	// Geeft een ondermap binnen het geboefte van de speler, en maakt hem waar nodig.
	static CompoundTag sub(CompoundTag tag, String key) {
		// A key that is absent or does not hold a compound gets a fresh empty compound. Callers
		// then write into the tag stored under that key.
		if (tag.getCompound(key).isEmpty())
			tag.put(key, new CompoundTag());
		return tag.getCompoundOrEmpty(key);
	}

	// Markeert de save als gewijzigd.
	static void vuil(MinecraftServer server) {
		get(server).setDirty();
	}

	static void wis(MinecraftServer server, UUID speler) {
		get(server).spelers.remove(speler);
		// This is marked dirty even when the player had no entry.
		vuil(server);
	}

	private CompoundTag save() {
		CompoundTag out = new CompoundTag();
		CompoundTag s = new CompoundTag();
		// Player IDs are stored as UUID strings. load parses them back.
		spelers.forEach((id, tag) -> s.put(id.toString(), tag));
		out.put("Spelers", s);
		return out;
	}

	private static SafariData load(CompoundTag tag) {
		SafariData data = new SafariData();
		CompoundTag s = tag.getCompoundOrEmpty("Spelers");
		for (String key : s.keySet())
			try {
				// A key that is not a UUID is skipped. A value that is not a compound becomes an
				// empty tag.
				data.spelers.put(UUID.fromString(key), s.getCompoundOrEmpty(key));
			} catch (IllegalArgumentException ignored) {
				// geen geldige UUID: deze sleutel wordt overgeslagen
			}
		return data;
	}
}
