package nl.qualero.guhs.feature.safari.gedrag;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * De kijkplekken van het park: waar de bezoekers staan en wat zij zien. Alles staat in
 * {@code kijkplekken.json}.
 *
 * <p>Per kijkplek staat de positie van de kijkers ({@code oog}), welke kant zij kijken en de
 * favorieten: blokken waar dieren graag komen. Daarnaast staan <i>losse puntenlijsten</i> onder
 * {@code punten}, op naam op te vragen.
 *
 * <h3>Het formaat</h3>
 * <pre>{@code
 * {
 *   "punten": { "partij": [[-105, 89, -90], ...] },
 *   "kijkplekken": [
 *     { "naam": "Savanne", "zone": "savanne",
 *       "oog":            [-105, 89, -104],
 *       "kijk_naar":      [-105, 87, -72],
 *       "stoel":          [-103, 80, -109],
 *       "favorieten": [
 *         { "naam": "acacia",
 *           "pos": [-106, 86, -99],
 *           "soorten": ["aap", "papegaai", "tijger"],
 *           "straal": 3 }
 *       ] }
 *   ]
 * }
 * }</pre>
 * Favorieten zonder {@code soorten}-lijst gelden voor alle dieren.
 *
 * <h3>De kijkkegel</h3>
 * Waargenomen wordt binnen een horizontale kegel met halve openingshoek {@link #KEGEL_HALF} en
 * reikwijdte {@link #KEGEL_VER} rond de kijkrichting van de kijker.
 */
public final class Kijkplekken {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String PAD = "/data/guhs/safari/kijkplekken.json";

    /** Hoe ver een kijker ziet, in blokken. */
    public static final double KEGEL_VER = 28.0;
    /** Halve openingshoek van de kijkkegel. */
    public static final double KEGEL_HALF = Math.toRadians(50);

    /**
     * Een kijkplek: {@code oog} is waar de kijkers staan, {@code richting} de genormaliseerde
     * horizontale kijkrichting, {@code stoel} een optionele zitplek.
     */
    public record Kijkplek(String naam, String zone, Vec3 oog, Vec3 richting,
            @Nullable BlockPos stoel, List<Favoriet> favorieten) {

        /**
         * Ziet de kijker dit punt? Alleen de horizontale afstand telt.
         */
        public boolean ziet(double x, double y, double z) {
            // Only the horizontal offset counts, so a point straight above or below the eye is at
            // distance 0.
            Vec3 d = new Vec3(x - oog.x, 0, z - oog.z);
            double afst = d.length();
            // Nothing beyond 28 blocks is seen. A point within 0.5 blocks counts as seen whatever
            // the direction, which also keeps the division below away from a near-zero length.
            if (afst > KEGEL_VER || afst < 0.5) {
                return afst < 0.5;
            }
            // Cosinus van de hoek tussen kijkrichting en doelrichting, beide horizontaal.
            double dot = (d.x * richting.x + d.z * richting.z) / afst;
            // This is the cosine of the angle only when richting has length 1, as richting()
            // always returns. cos(50°) is about 0.643, so a target 60° off the view line (0.5) is
            // not seen.
            return dot >= Math.cos(KEGEL_HALF);
        }
    }

    /**
     * Een favoriete plek en de soorten waarvoor die geldt. Een lege {@code soorten}-lijst
     * betekent: elk dier, ongeacht de soort.
     */
    public record Favoriet(String naam, BlockPos pos, Set<String> soorten, int straal) {

        /** Geldt deze favoriet voor deze soort? */
        public boolean voor(String soort) {
            // An empty set matches every species, including ones named nowhere in the file.
            return soorten.isEmpty() || soorten.contains(soort);
        }
    }

    /**
     * Volatile so that the unlocked first read in get() sees a fully built instance.
     */
    private static volatile Kijkplekken data;

    public final List<Kijkplek> kijkplekken;
    /** Losse puntenlijsten, op naam. */
    public final Map<String, List<BlockPos>> punten;

    Kijkplekken(List<Kijkplek> kijkplekken, Map<String, List<BlockPos>> punten) {
        // The copies make the outer list and map unmodifiable. copyOf rejects null elements, keys
        // and values.
        this.kijkplekken = List.copyOf(kijkplekken);
        this.punten = Map.copyOf(punten);
    }

    public static Kijkplekken get() {
        // The field is read once into a local, so a concurrent vergeet() cannot make this return
        // null.
        Kijkplekken d = data;
        if (d == null) {
            synchronized (Kijkplekken.class) {
                if (data == null) {
                    // The result is cached even when loading failed, so the file is not read again
                    // until vergeet().
                    data = laad();
                }
                d = data;
            }
        }
        return d;
    }

    /** Vergeet; de volgende aanroep leest het bestand opnieuw. */
    public static synchronized void vergeet() {
        data = null;
    }

    /** Zet een reeds opgeloste lijst. */
    public static synchronized void zet(List<Kijkplek> kijkplekken,
            Map<String, List<BlockPos>> punten) {
        // After this, get() returns these values and does not read the file until vergeet() is
        // called.
        data = new Kijkplekken(kijkplekken, punten);
    }

    public List<BlockPos> punten(String naam) {
        // An unknown name gives an empty list, never null.
        return punten.getOrDefault(naam, List.of());
    }

    /** Is dit punt in zicht van een van de kijkplekken? */
    public boolean inZicht(double x, double y, double z) {
        for (Kijkplek k : kijkplekken) {
            if (k.ziet(x, y, z)) {
                return true;
            }
        }
        return false;
    }

    // --- laden ---

    private static Kijkplekken laad() {
        List<Kijkplek> lijst = new ArrayList<>();
        Map<String, List<BlockPos>> punten = new HashMap<>();
        try (InputStream in = Kijkplekken.class.getResourceAsStream(PAD)) {
            if (in == null) {
                // A missing resource gives empty data without any error or summary being logged.
                return new Kijkplekken(lijst, punten);
            }
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonElement root = JsonParser.parseReader(r);
                // The root may be the bare array of viewpoints or an object with "kijkplekken".
                // Anything else yields no viewpoints.
                JsonArray kp = root.isJsonArray() ? root.getAsJsonArray()
                        : root.isJsonObject() && root.getAsJsonObject().has("kijkplekken")
                                ? root.getAsJsonObject().getAsJsonArray("kijkplekken")
                                : new JsonArray();
                // Top-level point lists are read before any viewpoint, so per-viewpoint lists with
                // the same name are appended after them.
                if (root.isJsonObject() && root.getAsJsonObject().has("punten")) {
                    leesPunten(root.getAsJsonObject().get("punten"), punten);
                }
                for (JsonElement e : kp) {
                    if (!e.isJsonObject()) {
                        continue;
                    }
                    // Entries without a usable oog are dropped.
                    Kijkplek k = kijkplek(e.getAsJsonObject(), punten);
                    if (k != null) {
                        lijst.add(k);
                    }
                }
            }
        } catch (Exception e) {
            // A failure partway keeps every viewpoint added before it. That partial result is then
            // cached.
            LOGGER.error("Safari: could not read {}", PAD, e);
        }
        LOGGER.info("Safari: {} viewpoints, {} favourite spots, point lists {}",
                lijst.size(), lijst.stream().mapToInt(k -> k.favorieten().size()).sum(), punten.keySet());
        return new Kijkplekken(lijst, punten);
    }

    @Nullable
    private static Kijkplek kijkplek(JsonObject o, Map<String, List<BlockPos>> punten) {
        Vec3 oog = vec(o.get("oog"));
        if (oog == null) {
            return null;
        }

        List<Favoriet> fav = new ArrayList<>();
        if (o.has("favorieten") && o.get("favorieten").isJsonArray()) {
            for (JsonElement f : o.getAsJsonArray("favorieten")) {
                if (!f.isJsonObject()) {
                    continue;
                }
                JsonObject fo = f.getAsJsonObject();
                // A favourite without a valid pos is skipped rather than failing the viewpoint.
                BlockPos p = pos(fo.get("pos"));
                if (p == null) {
                    continue;
                }
                Set<String> s = new HashSet<>();
                if (fo.has("soorten") && fo.get("soorten").isJsonArray()) {
                    fo.getAsJsonArray("soorten").forEach(x -> s.add(x.getAsString()));
                }
                // straal defaults to 3 when absent.
                fav.add(new Favoriet(str(fo, "naam", ""), p, Set.copyOf(s),
                        fo.has("straal") ? fo.get("straal").getAsInt() : 3));
            }
        }
        // Puntenlijsten mogen ook per kijkplek staan.
        if (o.has("punten")) {
            // Lists go into the shared map, so equal names across viewpoints are concatenated in
            // file order.
            leesPunten(o.get("punten"), punten);
        }

        // Richting: expliciet, via "kijk_naar", of naar het zwaartepunt van de favorieten.
        Vec3 r = richting(o, oog, fav);
        return new Kijkplek(str(o, "naam", ""), str(o, "zone", ""),
                oog, r, pos(o.get("stoel")), fav);
    }

    /**
     * Welke kant kijkt de kijker? Op volgorde van voorrang:
     * - {@code richting}: een gradengetal (Minecraft-yaw: 0 = zuid, +90 = west), een windrichting
     * of een richtingsvector,
     * - {@code kijk_naar}: een punt,
     * - weggelaten: richting naar het zwaartepunt van de favorieten.
     * Hoogte telt niet mee; de kegel is horizontaal.
     */
    private static Vec3 richting(JsonObject o, Vec3 oog, List<Favoriet> fav) {
        JsonElement e = o.get("richting");
        if (e != null && e.isJsonPrimitive()) {
            if (e.getAsJsonPrimitive().isNumber()) {
                // Graden, Minecraft-yaw-conventie.
                double graden = Math.toRadians(e.getAsDouble());
                // Yaw 0 gives (0,0,1), south. Yaw 90 gives (-1,0,0), west.
                return new Vec3(-Math.sin(graden), 0, Math.cos(graden));
            }
            // A string that is no known direction falls through to kijk_naar and then the
            // favourites.
            switch (e.getAsString().toLowerCase(Locale.ROOT)) {
                case "noord", "north" -> { return new Vec3(0, 0, -1); }
                case "zuid", "south" -> { return new Vec3(0, 0, 1); }
                case "oost", "east" -> { return new Vec3(1, 0, 0); }
                case "west" -> { return new Vec3(-1, 0, 0); }
                default -> {
                    // Onbekende windrichting: val terug op de andere manieren.
                }
            }
        }
        if (e != null && e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            double dx = a.get(0).getAsDouble();
            // Accepts [dx, dz] or [dx, dy, dz]. In the three-element form the middle value is
            // ignored.
            double dz = a.get(a.size() == 3 ? 2 : 1).getAsDouble();
            Vec3 v = new Vec3(dx, 0, dz);
            // A near-zero vector gives no direction, so the next method is tried.
            if (v.lengthSqr() > 1.0E-6) {
                return v.normalize();
            }
        }
        Vec3 naar = vec(o.get("kijk_naar"));
        // An explicit kijk_naar wins over the favourites' centre.
        if (naar == null && !fav.isEmpty()) {
            double x = 0, z = 0;
            for (Favoriet f : fav) {
                // Block centres are used. Favourites at x 0 and x 3 average to (0.5 + 3.5) / 2 =
                // 2.0.
                x += f.pos().getX() + 0.5;
                z += f.pos().getZ() + 0.5;
            }
            naar = new Vec3(x / fav.size(), oog.y, z / fav.size());
        }
        if (naar != null) {
            Vec3 v = new Vec3(naar.x - oog.x, 0, naar.z - oog.z);
            if (v.lengthSqr() > 1.0E-6) {
                return v.normalize();
            }
        }
        // Geen richting te bepalen: naar het zuiden.
        return new Vec3(0, 0, 1);
    }

    /**
     * Leest een object naam → punten. Een waarde is één punt {@code [x,y,z]}, een array van
     * punten, of een genest object dat op dezelfde manier wordt gelezen.
     */
    private static void leesPunten(JsonElement e, Map<String, List<BlockPos>> uit) {
        if (e == null || !e.isJsonObject()) {
            return;
        }
        for (Map.Entry<String, JsonElement> p : e.getAsJsonObject().entrySet()) {
            List<BlockPos> l = new ArrayList<>();
            JsonElement v = p.getValue();
            if (v.isJsonArray()) {
                JsonArray a = v.getAsJsonArray();
                // A three-element array whose first element is a number is one point. Three nested
                // arrays are three points.
                if (a.size() == 3 && a.get(0).isJsonPrimitive()) {
                    BlockPos b = pos(a);
                    if (b != null) {
                        l.add(b);
                    }
                } else {
                    for (JsonElement x : a) {
                        BlockPos b = pos(x);
                        if (b != null) {
                            l.add(b);
                        }
                    }
                }
            } else if (v.isJsonObject()) {
                // Nested keys land flat in the same map. The enclosing key itself gets no entry.
                leesPunten(v, uit);
                continue;
            }
            // A value that is neither array nor object still registers its name, with an empty
            // list.
            uit.computeIfAbsent(p.getKey(), k -> new ArrayList<>()).addAll(l);
        }
    }

    private static String str(JsonObject o, String k, String d) {
        // An absent key or JSON null gives the default.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : d;
    }

    @Nullable
    private static Vec3 vec(@Nullable JsonElement e) {
        // Fewer than three elements gives null. Elements after the third are ignored.
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() < 3) {
            return null;
        }
        JsonArray a = e.getAsJsonArray();
        return new Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
    }

    @Nullable
    private static BlockPos pos(@Nullable JsonElement e) {
        Vec3 v = vec(e);
        // containing() floors each coordinate, so -105.5 becomes -106.
        return v == null ? null : BlockPos.containing(v);
    }
}
