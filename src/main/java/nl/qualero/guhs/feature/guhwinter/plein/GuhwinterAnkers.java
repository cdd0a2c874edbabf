package nl.qualero.guhs.feature.guhwinter.plein;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * De ankerpunten van het winterplein (data/guhs/guhwinter/ankers.json).
 */
public final class GuhwinterAnkers {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String PAD = "/data/guhs/guhwinter/ankers.json";

    /** Een ankerpunt: blok-coördinaten met subpositie en lichaamsrichting. */
    public record Anker(String naam, double x, double y, double z, float yaw) {

        /** Het blok waarin het anker ligt. */
        public BlockPos pos() {
            // containing floors each coordinate, so x = -0.5 lands in block -1, not 0.
            return BlockPos.containing(x, y, z);
        }

        /** Het exacte anker-punt. */
        public Vec3 vec() {
            return new Vec3(x, y, z);
        }

        /** De bodemhoogte op dit anker; laadt zo nodig de chunk. */
        public BlockPos opGrond(ServerLevel level) {
            BlockPos p = pos();
            // Loads the chunk first so the heightmap read below reflects the actual terrain.
            level.getChunk(p);
            // The heightmap gives the y just above the topmost motion-blocking, non-leaf block, so
            // the result is the first free position on the ground.
            return new BlockPos(p.getX(), level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, p.getX(), p.getZ()), p.getZ());
        }
    }

    /**
     * alle() reads this once into a local. volatile makes the fully built map visible to other
     * threads without locking.
     */
    private static volatile Map<String, Anker> ankers;
    /** Reeds gemelde ontbrekende sleutels: elke ontbrekende sleutel wordt maar eens gemeld. */
    private static final Set<String> GEMELD = ConcurrentHashMap.newKeySet();

    private GuhwinterAnkers() {
    }

    /** Het anker onder deze sleutel, of null wanneer het JSON het niet bevat (wordt gemeld). */
    @Nullable
    public static Anker get(String naam) {
        Anker a = alle().get(naam);
        // A name is added only on a miss, so each missing name logs a single warning for as long
        // as the class is loaded.
        if (a == null && GEMELD.add(naam)) {
            LOGGER.warn("Guhwinter: no anchor named '{}'", naam);
        }
        return a;
    }

    /** Het anker onder deze sleutel, of null wanneer het JSON het niet bevat (zonder melding). */
    @Nullable
    public static Anker zoek(String naam) {
        return alle().get(naam);
    }

    /** Het anker onder deze sleutel; ontbreekt het, dan volgt een IllegalArgumentException. */
    public static Anker vereist(String naam) {
        Anker a = alle().get(naam);
        if (a == null) {
            throw new IllegalArgumentException("Guhwinter: no anchor named '" + naam + "'");
        }
        return a;
    }

    /** De aaneengesloten reeks prefix0, prefix1, ... tot de eerste ontbrekende index. */
    public static List<Anker> reeks(String prefix) {
        List<Anker> uit = new ArrayList<>();
        // Stops at the first gap. With prefix0, prefix1 and prefix3 present, only two anchors come
        // back, and none if prefix0 is missing.
        for (int i = 0; ; i++) {
            Anker a = alle().get(prefix + i);
            if (a == null) {
                return uit;
            }
            uit.add(a);
        }
    }

    public static Map<String, Anker> alle() {
        Map<String, Anker> m = ankers;
        if (m == null) {
            synchronized (GuhwinterAnkers.class) {
                // Loaded at most once. An unreadable file leaves an empty or partial map that is
                // never retried.
                if (ankers == null) {
                    ankers = laad();
                }
                m = ankers;
            }
        }
        return m;
    }

    private static Map<String, Anker> laad() {
        Map<String, Anker> m = new LinkedHashMap<>();
        try (InputStream in = GuhwinterAnkers.class.getResourceAsStream(PAD)) {
            if (in == null) {
                LOGGER.error("Guhwinter: {} is missing", PAD);
                // A missing file yields an empty map, so get and zoek return null and vereist
                // throws.
                return Collections.unmodifiableMap(m);
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("ankers").entrySet()) {
                JsonObject o = e.getValue().getAsJsonObject();
                m.put(e.getKey(), new Anker(e.getKey(),
                        o.get("x").getAsDouble(), o.get("y").getAsDouble(), o.get("z").getAsDouble(),
                        o.has("yaw") ? o.get("yaw").getAsFloat() : 0f));
            }
        } catch (Exception e) {
            // Entries parsed before the failing one stay in the map.
            LOGGER.error("Guhwinter: could not read {}", PAD, e);
        }
        return Collections.unmodifiableMap(m);
    }
}
