package nl.qualero.guhs.feature.vadsrijk.kern.klasse;

import java.util.List;
import java.util.Set;

import nl.qualero.guhs.feature.vadsrijk.kern.Stats;

/**
 * Een speelbare klasse met eigen stats, vaardigheden, wapensoorten en energie.
 * Klassen worden in {@link Klassen} geregistreerd.
 */
public interface Klasse {
    /**
     * The id is the key in Klassen's register and the end of naamKey, so it must be unique across
     * classes.
     */
    String id();

    /**
     * For example, id "knuffelridder" gives "vadsrijk.klassen.klasse.knuffelridder".
     */
    default String naamKey() { return "vadsrijk.klassen.klasse." + this.id(); }

    /** Basis-stats op een level. */
    Stats basis(int level);

    /** De actieve vaardigheden van deze klasse. */
    List<Vaardigheid> vaardigheden();

    /** De boom van deze klasse; standaard leeg. */
    default List<BoomKnoop> boom() { return List.of(); }

    /** De wapensoorten die bij deze klasse horen. */
    Set<String> wapenSoorten();

    /** Maximale energie op een level: 100 plus 2 per level boven 1. */
    default double maxEnergie(int level) { return 100 + 2 * (level - 1); }

    /** Energie-herstel; standaard een vaste waarde, los van het level. */
    default double energieRegen(int level) { return 6.0; }

    /** Titel op een level; standaard de naam van de klasse. */
    default String titelKey(int level) { return this.naamKey(); }
}
