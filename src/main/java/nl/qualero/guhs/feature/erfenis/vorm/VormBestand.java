/*
 * Loads shape files from the classpath and turns them into block data. Each JSON file becomes one
 * object: the run-length list is expanded into a flat palette-index volume, and the optional
 * creature and overhang lists are read alongside it. Files are cached by path, and a missing file
 * is cached as well. For each palette number from 1 to 5, states() resolves the palette strings
 * once, looking up "@" variants in paletten.json. Block strings are then parsed into BlockStates
 * through state(), parse() and zet(), each distinct string only once. Strings that cannot be
 * mapped become air, or keep the default value of a property, and the first reason is recorded in
 * ONBEKEND.
 */
package nl.qualero.guhs.feature.erfenis.vorm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.slf4j.LoggerFactory;

/**
 * Eén erfenis-vorm-bestand (data/guhs/erfenis/vormen/{…}.json, RLE-gecodeerd). Palet-
 * strings die met "@" beginnen worden via {@link #varianten} per palet opgezocht.
 * Een ontbrekend blok valt terug op lucht en wordt vastgelegd in {@link #ONBEKEND}.
 */
final class VormBestand {
    /**
     * lees() appends the path and ".json", so "plukje/3" is read from
     * /data/guhs/erfenis/vormen/plukje/3.json at the classpath root.
     */
    static final String MAP = "/data/guhs/erfenis/vormen/";

    /**
     * Missing or unreadable files are stored as Optional.empty(), so later laad calls for that
     * path return null without reading the resource again.
     */
    private static final Map<String, Optional<VormBestand>> CACHE = new ConcurrentHashMap<>();
    /**
     * Filled on the first varianten() call and reused after that.
     */
    private static volatile Map<String, String[]> varianten;

    /** Blok-strings die niet (volledig) gemapt werden, met de reden. */
    static final Map<String, String> ONBEKEND = new ConcurrentHashMap<>();
    /**
     * Caches every parsed string, including those that fell back to air.
     */
    private static final Map<String, BlockState> STATES = new ConcurrentHashMap<>();

    /** Wezen uit de vorm: t = entity-type, x/y/z relatief. */
    record Wezen(String t, String kind, String skin, double x, double y, double z,
                 float yaw, float schaal, boolean zit) {}

    /**
     * ymin and ymax are inclusive bounds for the layers.
     */
    final int w, d, ymin, ymax;
    /** Palet zoals opgeslagen; "@naam" = varianten-sleutel, rest = concreet blok-id. */
    final String[] pal;
    /** Cel ((y-ymin)*d + z)*w + x → paletindex. RLE-uitgevouwen, lengte w*d*hoogte. */
    final short[] vol;
    /** Wezens die bij de vorm horen. */
    final List<Wezen> wezens;
    /** Overhang-blokken, 4 per stuk: x, y, z, paletindex. */
    final int[] overhang;
    /**
     * Slot 0 is never used, because states() clamps the palette number to 1-5.
     */
    private final BlockState[][] perPalet = new BlockState[6][];

    private VormBestand(JsonObject o) {
        w = o.get("w").getAsInt();
        d = o.get("d").getAsInt();
        ymin = o.get("ymin").getAsInt();
        ymax = o.get("ymax").getAsInt();
        JsonArray p = o.getAsJsonArray("pal");
        pal = new String[p.size()];
        for (int i = 0; i < pal.length; i++) pal[i] = p.get(i).getAsString();
        // Example: w=3, d=2, ymin=-1 and ymax=2 give 3*2*4 = 24 cells.
        vol = new short[w * d * (ymax - ymin + 1)];
        JsonArray rle = o.getAsJsonArray("rle");
        int k = 0;
        // RLE-paren (waarde, aantal) uitvouwen; wat buiten het volume valt wordt genegeerd
        for (int i = 0; i + 1 < rle.size(); i += 2) {
            // An odd trailing element is skipped by the loop condition, and cells no pair reaches
            // stay at palette index 0.
            short v = (short) rle.get(i).getAsInt();
            int n = rle.get(i + 1).getAsInt();
            for (int j = 0; j < n && k < vol.length; j++) vol[k++] = v;
        }
        // optioneel veld
        List<Wezen> lijst = new ArrayList<>();
        // kind and skin become null when absent or JSON null, schaal defaults to 1, and zit is
        // true only when "sit" is present and true.
        if (o.has("wezens")) for (JsonElement e : o.getAsJsonArray("wezens")) {
            JsonObject m = e.getAsJsonObject();
            lijst.add(new Wezen(m.get("t").getAsString(), str(m, "kind"), str(m, "skin"),
                    m.get("x").getAsDouble(), m.get("y").getAsDouble(), m.get("z").getAsDouble(),
                    m.get("yaw").getAsFloat(), m.has("schaal") ? m.get("schaal").getAsFloat() : 1f,
                    m.has("sit") && m.get("sit").getAsBoolean()));
        }
        wezens = List.copyOf(lijst);
        // optioneel veld
        JsonArray oh = o.getAsJsonArray("overhang");
        // Gson's getAsJsonArray returns null for an absent member, which gives an empty array
        // here.
        overhang = new int[oh == null ? 0 : oh.size()];
        for (int i = 0; i < overhang.length; i++) overhang[i] = oh.get(i).getAsInt();
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    int hoogte() {
        return ymax - ymin + 1;
    }

    /**
     * There is no bounds check, so callers must keep x in 0..w-1, z in 0..d-1 and y in ymin..ymax.
     * Example: w=3, d=2, ymin=-1 and at(2,0,1) gives ((0+1)*2+1)*3+2 = 11.
     */
    int at(int x, int y, int z) {
        return vol[((y - ymin) * d + z) * w + x];
    }

    /** Paletstates voor palet 1-5 (begrensd), per palet eenmalig opgebouwd. */
    BlockState[] states(int palet) {
        // Palette 0 becomes 1 and palette 9 becomes 5, so v[p-1] indexes the five variant strings.
        int p = Math.max(1, Math.min(5, palet));
        BlockState[] s = perPalet[p];
        if (s == null) {
            s = new BlockState[pal.length];
            for (int i = 0; i < pal.length; i++) {
                String t = pal[i];
                if (t.startsWith("@")) {
                    String[] v = varianten().get(t.substring(1));
                    // An unknown variant name becomes air, and the "@" string is recorded as the
                    // key in ONBEKEND.
                    t = v == null ? "minecraft:air" : v[p - 1];
                    if (v == null) {
                        ONBEKEND.putIfAbsent(pal[i], "variant ontbreekt");
                    }
                }
                s[i] = state(t);
            }
            perPalet[p] = s;
        }
        return s;
    }

    // ─────────────────────────── laden ───────────────────────────

    static VormBestand laad(String pad) {
        return CACHE.computeIfAbsent(pad, k -> Optional.ofNullable(lees(k)).map(VormBestand::new)).orElse(null);
    }

    static JsonObject lees(String pad) {
        try {
            // The leading slash in MAP makes the lookup start at the classpath root.
            try (InputStream in = VormBestand.class.getResourceAsStream(MAP + pad + ".json")) {
                if (in == null) {
                    return null;
                }
                return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (Exception e) {
            LoggerFactory.getLogger("guhs").error("Erfenis-vorm {} niet te lezen", pad, e);
            return null;
        }
    }

    /** Paletvarianten uit vormen/paletten.json: naam → 5 blok-strings, één per palet. */
    static Map<String, String[]> varianten() {
        Map<String, String[]> v = varianten;
        if (v == null) {
            v = new HashMap<>();
            JsonObject o = lees("paletten");
            if (o != null) {
                for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("varianten").entrySet()) {
                    JsonArray a = e.getValue().getAsJsonArray();
                    String[] s = new String[5];
                    // Each variant entry is read as exactly five strings, one per palette.
                    for (int i = 0; i < 5; i++) {
                        s[i] = a.get(i).getAsString();
                    }
                    v.put(e.getKey(), s);
                }
            }
            varianten = v;
        }
        return v;
    }

    static BlockState state(String tekst) {
        return STATES.computeIfAbsent(tekst, VormBestand::parse);
    }

    /** Leest "id[naam=waarde,…]"; id zonder namespace valt onder "guhs". Bladeren worden persistent. */
    private static BlockState parse(String tekst) {
        // Example: "oak_stairs[facing=north]" gives h=10 and id "oak_stairs", and with no colon
        // present it is looked up as "guhs:oak_stairs".
        int h = tekst.indexOf('[');
        String id = h < 0 ? tekst : tekst.substring(0, h);
        Identifier rl = Identifier.tryParse(id.contains(":") ? id : "guhs:" + id);
        Optional<Block> blok = rl == null ? Optional.empty() : BuiltInRegistries.BLOCK.getOptional(rl);
        if (blok.isEmpty()) {
            ONBEKEND.putIfAbsent(tekst, "blok bestaat niet");
            return Blocks.AIR.defaultBlockState();
        }
        BlockState s = blok.get().defaultBlockState();
        if (h >= 0) {
            // Removes the opening bracket and the last character, then applies each name=value
            // pair in order; a pair without '=' is skipped.
            for (String kv : tekst.substring(h + 1, tekst.length() - 1).split(",")) {
                int is = kv.indexOf('=');
                if (is >= 0) {
                    s = zet(s, kv.substring(0, is), kv.substring(is + 1), tekst);
                }
            }
        }
        // Leaves are made persistent so placed foliage does not decay.
        if (s.hasProperty(LeavesBlock.PERSISTENT)) {
            s = s.setValue(LeavesBlock.PERSISTENT, true);
        }
        return s;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> BlockState zet(BlockState s, String naam, String waarde, String tekst) {
        // The property is looked up by name on the block's state definition; the cast binds it to
        // T so setValue accepts it.
        Property<T> p = (Property<T>) s.getBlock().getStateDefinition().getProperty(naam);
        // For an unknown property or value the state is returned unchanged, and putIfAbsent keeps
        // only the first reason per full string.
        if (p == null) {
            ONBEKEND.putIfAbsent(tekst, "eigenschap " + naam + " bestaat niet");
            return s;
        }
        Optional<T> v = p.getValue(waarde);
        if (v.isEmpty()) {
            ONBEKEND.putIfAbsent(tekst, "waarde " + naam + "=" + waarde + " bestaat niet");
            return s;
        }
        return s.setValue(p, v.get());
    }

}
