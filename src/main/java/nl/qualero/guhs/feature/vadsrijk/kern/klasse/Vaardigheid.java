package nl.qualero.guhs.feature.vadsrijk.kern.klasse;

import net.minecraft.resources.Identifier;

/** Een actieve vaardigheid van een klasse. */
public interface Vaardigheid {
    /**
     * Used as the end of naamKey, so it must be unique for the translation to be distinct.
     */
    String id();

    /** Het slot van de vaardigheid; slot 3 is de ultimate. */
    int slot();

    /** Energie-kosten per gebruik. */
    double energie();

    /** Cooldown in ticks na gebruik. */
    int cooldownTicks();

    /** Is dit een ultimate (slot 3)? */
    default boolean ult() { return this.slot() == 3; }

    /** Voert de vaardigheid uit; geeft terug of dat gelukt is. */
    boolean gebruik(SkillContext ctx);

    /**
     * For example, id "x" gives "vadsrijk.klassen.skill.x".
     */
    default String naamKey() { return "vadsrijk.klassen.skill." + this.id(); }

    /** Icoon van de vaardigheid, of {@code null} als er geen is. */
    default Identifier icoon() { return null; }
}
