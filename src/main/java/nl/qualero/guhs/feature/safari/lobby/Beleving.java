/*
 * Loads the lobby's village-life positions from two classpath JSON resources into one cached
 * instance. get builds it on first use through laad, with double-checked locking on a volatile
 * field, and vergeet drops it so the next get reads the files again. laad fills the playground,
 * campfire, parade and fallback chairs from beleving.json, then takes chairs from
 * kijkplekken.json, and uses the fallback chairs only when that gave none. pos and yaw turn JSON
 * arrays and facing values into block positions and angles.
 */
package nl.qualero.guhs.feature.safari.lobby;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Alle plekken voor het dorpleven, uit de JSON-bestanden.
 *
 * - ``beleving.json``: speeltuin (met speelgoed), kampvuur (centrum +
 *   verteller + yaw), de punten van de dorpsparade, en kijkstoelen.
 *   Stoel-facings zijn een getal (yaw), een Direction-naam of een vector.
 * - ``kijkplekken.json``: lijst met ``stoel``-posities; alleen de entries
 *   mét stoel tellen hier. Zonder stoelen daar gelden de kijkstoelen uit
 *   ``beleving.json``.
 *
 * Lazy gecachet.
 */
public final class Beleving {

    private static final org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();

    public record Speelgoed(String soort, BlockPos pos, Direction facing) {
    }

    public record Stoel(BlockPos pos, float yaw, String zone) {
    }

    public final List<Speelgoed> speelgoed = new ArrayList<>();
    /** Midden van de speeltuin. */
    public @Nullable BlockPos speeltuin;
    /**
     * Default radius, kept when beleving.json has no speeltuin section or fails before it is set.
     */
    public int speeltuinStraal = 7;
    public @Nullable BlockPos kampvuur;
    /** Waar de verteller bij het kampvuur zit. */
    public @Nullable BlockPos verteller;
    public float vertellerYaw;
    /** Punten van de dorpsparade. */
    public final List<BlockPos> paradeDorp = new ArrayList<>();
    /** Kijkstoelen. */
    public final List<Stoel> stoelen = new ArrayList<>();

    /**
     * Volatile, so a thread that reads a non-null value outside the lock sees a fully built
     * instance.
     */
    private static volatile Beleving data;

    public static Beleving get() {
        Beleving d = data;
        if (d == null) {
            synchronized (Beleving.class) {
                // Checked again under the lock, so two threads racing past the first check load
                // only once.
                if (data == null) data = laad();
                d = data;
            }
        }
        return d;
    }

    /**
     * Synchronized on the same class lock as get, so a reset cannot interleave with a load.
     */
    static synchronized void vergeet() {
        data = null;
    }

    private static BlockPos pos(JsonElement e) {
        JsonArray a = e.getAsJsonArray();
        // Each coordinate is floored, so [-0.5, 64.9, 3.2] becomes (-1, 64, 3); a plain int cast
        // would turn -0.5 into 0.
        return new BlockPos((int) Math.floor(a.get(0).getAsDouble()),
                (int) Math.floor(a.get(1).getAsDouble()),
                (int) Math.floor(a.get(2).getAsDouble()));
    }

    /** Facing → yaw in graden. Getal = al yaw. Tekst = Direction-naam
     * (alleen horizontaal). Array = richting als [x, z] of [x, y, z]. */
    static float yaw(@Nullable JsonElement e, float anders) {
        if (e == null || e.isJsonNull()) return anders;
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
            return e.getAsFloat();
        }
        if (e.isJsonPrimitive()) {
            var d = Direction.byName(e.getAsString().toLowerCase(Locale.ROOT));
            // Vertical or unknown names fall back to anders.
            return d == null || !d.getAxis().isHorizontal() ? anders : d.toYRot();
        }
        if (e.isJsonArray() && e.getAsJsonArray().size() >= 2) {
            JsonArray a = e.getAsJsonArray();
            double dx = a.get(0).getAsDouble();
            // The z component is the third entry of a three-element array and the second
            // otherwise, so [x, z] and [x, y, z] both work.
            double dz = a.get(a.size() == 3 ? 2 : 1).getAsDouble();
            // Gives Minecraft yaw, where 0 faces +z: [0, 1] gives 0, and [1, 0] gives atan2(-1, 0)
            // = -90 degrees, facing +x. A zero vector has no direction and returns anders.
            return dx == 0 && dz == 0 ? anders : (float) Math.toDegrees(Math.atan2(-dx, dz));
        }
        return anders;
    }

    private static @Nullable JsonElement json(String pad) {
        try (var in = Beleving.class.getResourceAsStream(pad)) {
            // A missing resource returns null quietly; a read or parse failure is logged and also
            // returns null.
            return in == null ? null
                    : JsonParser.parseReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
        } catch (Exception e) {
            LOGGER.error("Safari beleving: could not read {}", pad, e);
            return null;
        }
    }

    private static Beleving laad() {
        Beleving b = new Beleving();
        JsonElement el = json("/data/guhs/safari/beleving.json");
        List<Stoel> terugval = new ArrayList<>();
        // One try covers the whole file, so an error keeps whatever sections were already filled
        // in and skips the rest.
        try {
            if (el != null && el.isJsonObject()) {
                JsonObject o = el.getAsJsonObject();
                if (o.has("speeltuin")) {
                    JsonObject s = o.getAsJsonObject("speeltuin");
                    b.speeltuin = pos(s.get("centrum"));
                    JsonArray mn = s.getAsJsonArray("min"), mx = s.getAsJsonArray("max");
                    // The radius is half the larger of the first two extents, plus one: min [10,
                    // 20] and max [24, 30] give max(14, 10) / 2 + 1 = 8 with integer division.
                    b.speeltuinStraal = Math.max(
                            mx.get(0).getAsInt() - mn.get(0).getAsInt(),
                            mx.get(1).getAsInt() - mn.get(1).getAsInt()) / 2 + 1;
                    for (JsonElement t : s.getAsJsonArray("speelgoed")) {
                        JsonObject to = t.getAsJsonObject();
                        // An unknown facing name gives NORTH.
                        var f = Direction.byName(to.get("facing").getAsString());
                        b.speelgoed.add(new Speelgoed(to.get("soort").getAsString(),
                                pos(to.get("pos")), f == null ? Direction.NORTH : f));
                    }
                }
                if (o.has("kampvuur")) {
                    JsonObject k = o.getAsJsonObject("kampvuur");
                    b.kampvuur = pos(k.get("centrum"));
                    b.verteller = pos(k.get("verteller"));
                    b.vertellerYaw = k.get("yaw").getAsFloat();
                }
                if (o.has("parade_dorp")) {
                    for (JsonElement p : o.getAsJsonArray("parade_dorp")) b.paradeDorp.add(pos(p));
                }
                if (o.has("kijkstoelen")) {
                    for (JsonElement p : o.getAsJsonArray("kijkstoelen")) {
                        JsonObject so = p.getAsJsonObject();
                        // Chairs from beleving.json go to a fallback list, not straight into
                        // stoelen; a missing zone becomes an empty string.
                        terugval.add(new Stoel(pos(so.get("pos")),
                                yaw(so.get("facing"), 0f), so.has("zone") ? so.get("zone").getAsString() : ""));
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Safari beleving: beleving.json is broken", e);
        }
        // Stoelen uit kijkplekken.json (lijst, of object met "kijkplekken");
        // alleen entries met een stoel tellen.
        JsonElement kp = json("/data/guhs/safari/kijkplekken.json");
        try {
            // Accepts either a bare array or an object with a kijkplekken array; anything else
            // counts as no list.
            JsonArray lijst = kp == null ? null : kp.isJsonArray() ? kp.getAsJsonArray()
                    : kp.isJsonObject() && kp.getAsJsonObject().has("kijkplekken")
                    ? kp.getAsJsonObject().getAsJsonArray("kijkplekken") : null;
            if (lijst != null) {
                for (JsonElement p : lijst) {
                    JsonObject v = p.getAsJsonObject();
                    // Entries without a chair, or with a null one, are skipped; the chair's facing
                    // comes from the richting key.
                    if (v.has("stoel") && !v.get("stoel").isJsonNull()) {
                        b.stoelen.add(new Stoel(pos(v.get("stoel")),
                                yaw(v.get("richting"), 0f), v.has("zone") ? v.get("zone").getAsString() : ""));
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Safari beleving: kijkplekken.json is broken", e);
        }
        // The fallback applies only when kijkplekken.json gave no chairs at all, including when it
        // was missing or broke before the first one.
        if (b.stoelen.isEmpty()) b.stoelen.addAll(terugval);
        return b;
    }

    private Beleving() {
    }
}
