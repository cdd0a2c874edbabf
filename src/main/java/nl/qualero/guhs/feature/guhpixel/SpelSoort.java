package nl.qualero.guhs.feature.guhpixel;

import java.util.function.Function;

/** Een spel: zijn arena, hoeveel spelers er mee mogen, zijn plek in de wachtruimte, en hoe een sessie begint. */
public record SpelSoort(String id, ArenaSoort arena, int minSpelers, int maxSpelers, LobbyPlek plek,
        Function<SessieStart, Sessie> maak) {
}
