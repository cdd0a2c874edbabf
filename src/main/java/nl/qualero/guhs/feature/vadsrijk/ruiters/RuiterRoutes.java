/*
 * Loads the rider routes once from a classpath text file and caches them for the rest of the run.
 * Lines are read in order: each "route" header closes the route before it, and lines of three
 * numbers add points. The last route is closed after the file ends. Lookups by id scan the cached
 * list.
 */
package nl.qualero.guhs.feature.vadsrijk.ruiters;

import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/** Leest de routes uit {@code data/guhs/vadsrijk_ruiters/routes.txt}.
 *
 *  <pre>
 *  # comment
 *  route &lt;id&gt; &lt;zone&gt; &lt;heenweer|rondje|stal&gt; &lt;ruiters&gt; &lt;snelheid&gt;
 *  x y z          (één punt per regel)
 *  </pre>
 *
 *  Een route die niet slaagt, wordt overgeslagen met een warn en de rest
 *  telt nog. */
public final class RuiterRoutes {

    private static final Logger LOG = LogUtils.getLogger();
    public static final String BESTAND = "/data/guhs/vadsrijk_ruiters/routes.txt";

    @Nullable
    private static List<RuiterRoute> alle;

    private RuiterRoutes() {
    }

    /**
     * Synchronized so that concurrent first calls read the file only once. After that the same
     * list is returned, with no reload.
     */
    public static synchronized List<RuiterRoute> alle() {
        if (alle == null) {
            alle = lees();
        }
        return alle;
    }

    @Nullable
    public static RuiterRoute van(String id) {
        // This is a linear search; if ids repeat, the first matching route wins.
        for (RuiterRoute r : alle()) {
            if (r.id.equals(id)) {
                return r;
            }
        }
        return null;
    }

    private static List<RuiterRoute> lees() {
        List<RuiterRoute> uit = new ArrayList<>();
        try (InputStream in = RuiterRoutes.class.getResourceAsStream(BESTAND)) {
            // A missing file yields an empty list, so callers simply see no routes.
            if (in == null) {
                LOG.warn("[vadsrijk ruiters] {} is missing: no riding guhs", BESTAND);
                return List.of();
            }
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String[] kop = null;
            List<Vec3> punten = new ArrayList<>();
            String regel;
            while ((regel = r.readLine()) != null) {
                regel = regel.strip();
                if (regel.isEmpty() || regel.startsWith("#")) {
                    continue;
                }
                // Lines that are neither headers nor three tokens long are silently ignored.
                String[] d = regel.split("\\s+");
                if (d[0].equals("route")) {
                    voegToe(uit, kop, punten);
                    kop = d;
                    punten = new ArrayList<>();
                } else if (d.length == 3) {
                    // A malformed number here throws out of the whole loop. The catch below then
                    // keeps only the routes already closed, losing this route and every later one.
                    punten.add(new Vec3(Double.parseDouble(d[0]), Double.parseDouble(d[1]), Double.parseDouble(d[2])));
                }
            }
            // This closes the final route, which has no following header to trigger it.
            voegToe(uit, kop, punten);
        } catch (Exception e) {
            LOG.error("[vadsrijk ruiters] could not read {}", BESTAND, e);
        }
        return List.copyOf(uit);
    }

    private static void voegToe(List<RuiterRoute> uit, @Nullable String[] kop, List<Vec3> punten) {
        // Points read before the first header have nothing to attach to and are dropped.
        if (kop == null) {
            return;
        }
        try {
            // Too few header fields, a non-number or an unknown mode each throw a
            // RuntimeException, as does the RuiterRoute constructor for too few points. In each
            // case only this route is skipped.
            uit.add(new RuiterRoute(kop[1], Integer.parseInt(kop[2]),
                    RuiterRoute.Modus.valueOf(kop[3].toUpperCase(Locale.ROOT)),
                    Integer.parseInt(kop[4]), Double.parseDouble(kop[5]), punten));
        } catch (RuntimeException e) {
            LOG.warn("[vadsrijk ruiters] route skipped: {} ({})", String.join(" ", kop), e.getMessage());
        }
    }
}
