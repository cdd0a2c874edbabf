/*
 * Mob affixes, each giving a lowercase key such as vadsrijk.kern.affix.snel.
 */
package nl.qualero.guhs.feature.vadsrijk.kern.mob;

import java.util.Locale;

public enum Affix {
    GLOEIEND, SNEL, SPLITSEND, SCHILDEND;

    public String key() {
        return "vadsrijk.kern.affix." + name().toLowerCase(Locale.ROOT);
    }
}
