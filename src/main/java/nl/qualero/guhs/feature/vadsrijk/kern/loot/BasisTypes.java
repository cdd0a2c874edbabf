/*
 * Registers base types by id in registration order, reducing defence on armour-slot types before
 * they are stored. Callers should use the instance returned by registreer, because for armour it
 * is a different record from the one passed in. A later type with the same id replaces the earlier
 * one.
 */
package nl.qualero.guhs.feature.vadsrijk.kern.loot;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;

/** Register van alle basis-stukken. */
public final class BasisTypes {

    private static final Map<String, BasisType> ALLE = new LinkedHashMap<>();

    private BasisTypes() {}

    /** Deel van de verdediging dat harnasdelen bij registratie houden. */
    public static final double HARNAS_VERDEDIGING = 0.75;

    public static synchronized BasisType registreer(BasisType t) {
        if (t.slot().harnas()) t = metMinderVerdediging(t);
        ALLE.put(t.id(), t);
        return t;
    }

    /**
     * Rebuilds the record with every field unchanged except basis and perLevel. Those two are
     * taken from kopie() and scaled, so defence growth per level shrinks by the same factor as
     * base defence.
     */
    static BasisType metMinderVerdediging(BasisType t) {
        var b = t.basis().kopie();
        var g = t.perLevel().kopie();
        schaal(b);
        schaal(g);
        return new BasisType(t.id(), t.itemId(), t.slot(), t.soort(), t.klasse(),
            t.element(), t.schade(), t.schadePerLevel(), b, g, t.flavours());
    }

    private static void schaal(Stats s) {
        // afgerond op honderdsten
        double v = s.get(Stat.VERDEDIGING);
        // Adds the difference so the stat ends at three quarters, rounded to hundredths. For v =
        // 10 this adds 7.5 - 10 = -2.5, leaving 7.5. A defence of 0 is skipped and left as it is.
        if (v != 0) s.plus(Stat.VERDEDIGING, Math.round(v * HARNAS_VERDEDIGING * 100) / 100.0 - v);
    }

    @Nullable
    public static BasisType van(String id) { return ALLE.get(id); }

    public static Collection<BasisType> alle() { return Collections.unmodifiableCollection(ALLE.values()); }
}
