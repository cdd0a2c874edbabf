package nl.qualero.guhs.feature.vadsrijk.klassen;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Geplande taken die na een aantal server-tikken worden uitgevoerd. */
public final class Later {

    /**
     * A one-element int[] gives the immutable record a counter that can still be decremented.
     */
    private record Taak(int[] over, Runnable wat) {}

    private static final List<Taak> TAKEN = new ArrayList<>();
    /** Nieuw geplande taken; ze schuiven pas bij de volgende tik in TAKEN,
     * zodat plannen tijdens het doorlopen de iteratie niet breekt. */
    private static final List<Taak> NIEUW = new ArrayList<>();

    private Later() {}

    /** Over [ticks] ticks uitvoeren — 0 betekent de eerstvolgende tik. */
    public static void na(int ticks, Runnable wat) {
        // Negative delays are clamped to 0, which means the next tick.
        NIEUW.add(new Taak(new int[]{Math.max(0, ticks)}, wat));
    }

    static void tick() {
        TAKEN.addAll(NIEUW);
        NIEUW.clear();
        Iterator<Taak> it = TAKEN.iterator();
        while (it.hasNext()) {
            Taak t = it.next();
            // Post-decrement: the check sees the old value. na(0) runs on the first tick after
            // scheduling, and na(2) runs on the third, after the counter has gone 2, 1, 0.
            if (t.over()[0]-- <= 0) {
                // The task is removed before it runs, so a task that throws never repeats. A task
                // that calls na() goes into NIEUW, not TAKEN, which keeps this iterator valid.
                it.remove();
                try { t.wat().run(); }
                catch (RuntimeException ex) { // een geplande pief mag de tik niet slopen
                    LogUtils.getLogger()
                            .warn("Vadsrijk klassen: a planned effect failed", ex); }
            }
        }
    }

    static void wis() { TAKEN.clear(); NIEUW.clear(); }
}
