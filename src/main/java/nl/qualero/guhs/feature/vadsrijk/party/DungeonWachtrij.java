package nl.qualero.guhs.feature.vadsrijk.party;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.party.nep.NepRol;

/**
 * Brug naar het dungeon-rij-systeem.
 */
public interface DungeonWachtrij {

	/** Dungeon-id's. */
	List<String> dungeons();

	/** Speler-zichtbare naam voor een dungeon-id. */
	Component naam(String dungeon);

	/**
	 * Zet de party in de dungeon-rij. Retourneert null bij succes, anders een
	 * foutcomponent.
	 */
	@Nullable Component partyInRij(ServerPlayer leider, List<ServerPlayer> leden, String dungeon);

	/** Id van de dungeon-rij waarin de speler staat, of null. */
	@Nullable String rijVan(UUID id);

	/** Per dungeon-rij de UUID's die erin staan. */
	Map<String, List<UUID>> rijen();

	/** Maximale groepsgrootte. */
	int groepMax();

	/** True zodra de dungeon bezet is. */
	boolean bezet(String dungeon);

	/** True als deze UUID bij een nep-speler hoort. */
	boolean isNep(UUID id);

	/** Zet nep-leden in de dungeon-rij; true als er minstens één is toegevoegd. */
	boolean voegNepToe(String dungeon, List<NepLid> nep);

	/** Id van de dungeon waarin de speler zit, of null. */
	@Nullable String dungeonVan(UUID id);

	/**
	 * Gegevens om een nep-lid in de rij te zetten. De implementatie mapt dit
	 * naar {@link nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonRij.Metgezel}.
	 */
	record NepLid(UUID id, String naam, NepRol rol) {}
}
