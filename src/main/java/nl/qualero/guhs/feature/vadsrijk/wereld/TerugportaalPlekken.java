/*
 * Loads the return portals once, in the static initialiser, from the classpath resource
 * terugportalen.txt. It exposes them as an unmodifiable list plus a map from POI id to target
 * position, which plek looks up. If the resource is missing, both stay empty; a read or number
 * error logs a warning and keeps the portals parsed before it. portaalCellen derives the 36 block
 * positions that one portal's wall occupies.
 */
package nl.qualero.guhs.feature.vadsrijk.wereld;

import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * De terugportalen, ingelezen uit terugportalen.txt.
 */
public final class TerugportaalPlekken {

    private TerugportaalPlekken() {}

    /** Een terugportaal zoals het in terugportalen.txt staat. */
    public record Portaal(String stad, BlockPos frame, Direction.Axis as,
            String poiId, BlockPos poi) {}

    /** Alle ingelezen terugportalen. */
    public static final List<Portaal> PORTALEN;

    /** POI-id naar de plek waarheen het terugportaal je brengt. */
    public static final Map<String, BlockPos> ALLE;

    static {
        List<Portaal> l = new ArrayList<>();
        try (InputStream in = TerugportaalPlekken.class
                .getResourceAsStream("/data/guhs/vadsrijk/terugportalen.txt")) {
            if (in != null) {
                BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String regel;
                while ((regel = r.readLine()) != null) {
                    // Fields are split on runs of spaces: keyword, city, frame x y z, axis, POI
                    // id, POI x y z. Lines with fewer than 10 fields or another first word are
                    // skipped, and extra fields are ignored. Any axis value other than "z" counts
                    // as X.
                    String[] d = regel.trim().split(" +");
                    if (d.length < 10 || !d[0].equals("terugportaal")) continue;
                    l.add(new Portaal(d[1],
                            new BlockPos(Integer.parseInt(d[2]), Integer.parseInt(d[3]), Integer.parseInt(d[4])),
                            d[5].equals("z") ? Direction.Axis.Z : Direction.Axis.X, d[6],
                            new BlockPos(Integer.parseInt(d[7]), Integer.parseInt(d[8]), Integer.parseInt(d[9]))));
                }
            }
        } catch (Exception e) {
            // A bad number ends the whole loop; entries already added to l remain and are still
            // published below.
            LogUtils.getLogger().warn("[Vadsrijk] terugportalen.txt niet leesbaar: {}", e.toString());
        }
        PORTALEN = List.copyOf(l);
        Map<String, BlockPos> m = new LinkedHashMap<>();
        // The LinkedHashMap keeps file order. If a POI id repeats, the later entry wins in the
        // map, while both stay in PORTALEN.
        PORTALEN.forEach(p -> m.put(p.poiId(), p.poi()));
        ALLE = Collections.unmodifiableMap(m);
    }

    /** De plek van een terugportaal op de kaart. */
    @Nullable
    public static BlockPos plek(String id) {
        return ALLE.get(id);
    }

    /** Welke posities een terugportaal inneemt: een wand van 6 bij 6 langs de as van het frame. */
    public static List<BlockPos> portaalCellen(Portaal p) {
        List<BlockPos> uit = new ArrayList<>();
        // 6 breed, 6 hoog, vanaf het frame.
        for (int u = -3; u <= 2; u++) for (int v = 0; v <= 5; v++)
            uit.add(p.as() == Direction.Axis.X ? p.frame().offset(u, v, 0) : p.frame().offset(0, v, u));
        return uit;
    }
}
