package nl.qualero.guhs.feature.vadsrijk.kern.klasse;

import java.util.List;

import javax.annotation.Nullable;

import nl.qualero.guhs.feature.vadsrijk.kern.Stats;

/**
 * Een knoop in de boom van een klasse.
 *
 * @param id        knoop-id, ook de basis van de vertaalsleutel
 * @param klasse    klasse waartoe deze knoop hoort
 * @param kosten    wat de keuze kost
 * @param vereist   id's van knopen die deze knoop vereist
 * @param rij       rij in de boom
 * @param kolom     kolom in de boom
 * @param bonus     de stats die de knoop geeft
 * @param variant   optionele variant-id, of {@code null}
 */
public record BoomKnoop(
    String id,
    String klasse,
    int kosten,
    List<String> vereist,
    int rij,
    int kolom,
    Stats bonus,
    @Nullable String variant
) {
    /**
     * Translation key built from the id alone, so two nodes with the same id share a name even
     * across different classes.
     */
    public String naamKey() { return "vadsrijk.klassen.knoop." + this.id; }
}
