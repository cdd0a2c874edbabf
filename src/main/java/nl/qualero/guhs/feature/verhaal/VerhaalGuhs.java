/*
 * Decides whether a guh is a story copy by asking GuhHooks.heeft for the VERHAAL_NPC flag on the
 * guh's shared flag field. isKopieOveral only delegates to isKopie, so both always give the same
 * answer.
 */
package nl.qualero.guhs.feature.verhaal;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.knus.GuhHooks;

/**
 * De guhs van het verhaal. Een verhaal-kopie is een guh die in het verhaal meespeelt (een personage
 * als NPC) en niet als eigen dier telt: hij draagt het merkje {@link VerhaalVlaggen#VERHAAL_NPC} op
 * het gedeelde vlaggenveld.
 */
public final class VerhaalGuhs {

    private VerhaalGuhs() {
    }

    /** Is deze guh een verhaal-kopie? */
    public static boolean isKopie(GuhEntity guh) {
        return GuhHooks.heeft(guh, VerhaalVlaggen.VERHAAL_NPC);
    }

    /**
     * Is deze guh een verhaal-kopie, in welke wereld hij ook is? Het merkje reist met de guh mee,
     * dus dit is dezelfde vraag als {@link #isKopie}.
     */
    public static boolean isKopieOveral(GuhEntity guh) {
        return isKopie(guh);
    }
}
