package nl.qualero.guhs.world;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Vangt fouten in tick-hooks af, zodat één kapotte hook de server niet laat crashen; de hook
 * slaat dan enkel die tik over.
 *
 * De fouten worden per naam geteld. De eerste fout wordt volledig gelogd; daarna komt er niets
 * meer in de log totdat de log-pauze voorbij is en er opnieuw een fout binnenkomt. Dan wordt de
 * telling van de afgelopen periode samengevat in ÉÉN regel en begint de telling opnieuw. Zo blijft
 * het logboek bruikbaar voor diagnose, zonder dat een steeds herhaalde fout de schijf opvult.
 */
public final class TikWacht {

    /** De standaard-logger. */
    private static final Logger LOG = LogUtils.getLogger();

    /** naam -> {begin van de huidige logperiode (0 = nog nooit fout), aantal fouten sinds de
     *  laatste logregel}. */
    private static final Map<String, long[]> FOUTEN = new ConcurrentHashMap<>();

    /** Minimale wachttijd tussen twee logregels van dezelfde hook, op de wandklok. */
    static final long LOG_PAUZE_MS = 60_000L;

    private TikWacht() {}

    /** Wijzigbare kopie van een {@link Iterable}, zonder {@code null}-elementen. Wie over de kopie
     *  loopt, heeft geen last van wijzigingen aan de bron tijdens het doorlopen. Een
     *  {@code null}-bron geeft een lege lijst. */
    public static List<Entity> alle(Iterable<? extends Entity> bron) {
        List<Entity> l = new ArrayList<>();
        if (bron == null) {
            return l;
        }
        for (Entity e : bron) {
            if (e != null) {
                l.add(e);
            }
        }
        return l;
    }

    /** Luistert naar {@code ServerTickEvent.Post} onder {@code naam}, met {@link #veilig} rond de
     *  handler. */
    public static void post(String naam, Consumer<ServerTickEvent.Post> h) {
        // The event type comes from the lambda's declared parameter type. Every call adds another
        // listener, so registering the same name twice runs both handlers, and their failures are
        // counted together under that name.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> veilig(naam, () -> h.accept(e)));
    }

    /** Luistert naar {@code ServerTickEvent.Pre} onder {@code naam}, met {@link #veilig} rond de
     *  handler. */
    public static void pre(String naam, Consumer<ServerTickEvent.Pre> h) {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Pre e) -> veilig(naam, () -> h.accept(e)));
    }

    /** Voert {@code r} uit, vangt elke {@link RuntimeException}/{@link LinkageError}/{@link AssertionError}.
     *  @return {@code false} als er iets mis ging (en dat gemeld werd), anders {@code true}. */
    public static boolean veilig(String naam, Runnable r) {
        // Errors other than LinkageError and AssertionError, such as OutOfMemoryError, are not
        // caught here and still propagate out of the tick.
        try {
            r.run();
            return true;
        } catch (RuntimeException | LinkageError | AssertionError t) {
            meld(naam, t);
            return false;
        }
    }

    /** Meldt de fout. De eerste fout geeft altijd een volledige regel; daarna wordt geteld, en bij
     *  de eerste fout na {@link #LOG_PAUZE_MS} volgt één samenvattende regel met het aantal fouten
     *  en de duur van die periode. Daarna begint de periode opnieuw vanaf 0. */
    static void meld(String naam, Throwable t) {
        long nu = System.currentTimeMillis();
        // computeIfAbsent gives every thread the same array for a name. Locking that array
        // serializes updates for that one name without blocking other hooks.
        long[] f = FOUTEN.computeIfAbsent(naam, k -> new long[]{0L, 0L}); // [0]=begin periode, [1]=aantal
        synchronized (f) {
            // Counting happens before the branch, so the count in a summary includes the current
            // failure. On the very first failure it is reset to 0 straight away, because that
            // failure gets its own full line.
            f[1] += 1;
            if (f[0] == 0L) {
                // De eerste fout: melden, en de periode gaat in, met dit moment als start.
                f[0] = nu;
                f[1] = 0L;
                LOG.error("[Guhs] tick hook '{}' threw (the server keeps running; this hook skips the tick)", naam, t);
            } else if (nu - f[0] >= LOG_PAUZE_MS) {
                // Pauze voorbij: samenvatting van de afgelopen periode met de laatst geziene fout,
                // daarna telling leeggooien en opnieuw wachten.
                LOG.error("[Guhs] tick hook '{}' threw {} more time(s) in the last {} s, latest: {}",
                        naam, f[1], (nu - f[0]) / 1000L, t.toString());
                // Example: a first failure at 0 s, 30 more before 60 s, then one at 61 s gives a
                // single line saying 31 more times in the last 61 s.
                f[0] = nu;
                f[1] = 0L;
            }
            // anders: binnen de pauze geen nieuwe regel, de teller telt door.
        }
    }

    /** Aantal fouten van deze hook sinds de laatste logregel, of {@code -1} als hij nog nooit
     *  faalde. */
    public static long fouten(String naam) {
        long[] f = FOUTEN.get(naam);
        // 0 means the hook has failed before, but not since the last log line.
        return f == null ? -1L : f[1];
    }
}
