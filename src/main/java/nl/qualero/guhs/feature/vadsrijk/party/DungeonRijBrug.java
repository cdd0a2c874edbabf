package nl.qualero.guhs.feature.vadsrijk.party;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.dungeon.Dungeon;
import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonRij;
import nl.qualero.guhs.feature.vadsrijk.dungeon.Dungeons;
import nl.qualero.guhs.feature.vadsrijk.party.nep.NepSpelers;
import nl.qualero.guhs.feature.vadsrijk.party.nep.NepVulling;

/**
 * Koppel {@link DungeonRij} aan de {@link DungeonWachtrij}-interface. Leest en
 * roept alleen {@code DungeonRij}'s publieke API aan.
 */
public final class DungeonRijBrug implements DungeonWachtrij {

	private DungeonRijBrug() {}

	/** Registreert de brug en hangt de start- en stand-haken in. */
	public static void koppel() {
		Wachtrijen.DUNGEON = new DungeonRijBrug();
		// Bij dungeon-start: vul de NPC's aan met de meegekomen metgezellen.
		DungeonRij.BIJ_START.add((in, spelers, mee) ->
				NepVulling.binnen(in.dungeon, spelers,
						mee.stream().map(DungeonRij.Metgezel::id).toList()));
		// Speler zet nep-vulling aan of uit: spiegel dat naar de rij.
		NepSpelers.STAND_HAAK.add((p, aan) -> DungeonRij.zetGeenNpcVulling(p, !aan));
	}

	/** Zet de brug opnieuw als dungeon-wachtrij. */
	public static void herstel() {
		// Only swaps the instance; calling koppel again would add the start and toggle hooks a
		// second time.
		Wachtrijen.DUNGEON = new DungeonRijBrug();
	}

	@Override
	public List<String> dungeons() {
		return Dungeons.alle().stream().map(Dungeon::id).toList();
	}

	@Override
	public Component naam(String dungeon) {
		return DungeonRij.dungeonNaam(dungeon);
	}

	@Override
	@Nullable
	public Component partyInRij(ServerPlayer leider, List<ServerPlayer> leden, String dungeon) {
		// Alleen de leider wordt aangemeld; lukt dat niet, dan een lege component als fout.
		return DungeonRij.zetGroepInRij(leider, dungeon) ? null : Component.empty();
	}

	@Override
	@Nullable
	public String rijVan(UUID id) {
		return DungeonRij.rijVan(id);
	}

	@Override
	public Map<String, List<UUID>> rijen() {
		Map<String, List<UUID>> m = new LinkedHashMap<>();
		// Copies each queue list so callers cannot change DungeonRij.RIJ; LinkedHashMap keeps
		// RIJ's iteration order.
		DungeonRij.RIJ.forEach((d, r) -> m.put(d, new ArrayList<>(r)));
		return m;
	}

	@Override
	public int groepMax() {
		return 4;
	}

	@Override
	public boolean bezet(String dungeon) {
		// A dungeon counts as occupied while it is either in BEZET or still in CHECKS.
		return DungeonRij.BEZET.containsKey(dungeon) || DungeonRij.CHECKS.containsKey(dungeon);
	}

	@Override
	public boolean isNep(UUID id) {
		// Companions and NEP entries both count as fake players.
		return DungeonRij.METGEZELLEN.containsKey(id) || DungeonRij.NEP.containsKey(id);
	}

	@Override
	public boolean voegNepToe(String dungeon, List<NepLid> nep) {
		boolean ok = false;
		for (NepLid l : nep) {
			// Uses |= instead of ||, so every companion is still offered after the first one
			// succeeds; an empty list returns false.
			ok |= DungeonRij.voegMetgezelToe(dungeon, new DungeonRij.Metgezel(
					l.id(), l.naam(), l.rol().id()));
		}
		return ok;
	}

	@Override
	@Nullable
	public String dungeonVan(UUID id) {
		return DungeonRij.dungeonVan(id);
	}
}
