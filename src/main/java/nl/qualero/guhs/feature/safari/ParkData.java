package nl.qualero.guhs.feature.safari;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

import org.slf4j.Logger;

/**
 * Het hele park, lezen uit <code>/data/guhs/safari/</code>:
 * <ul>
 * <li><b>park.json</b> — ingang, versie, of het park nog het test-plateau is;</li>
 * <li><b>zones.json</b> — wereldverdeling: een tekenraster van
 * <code>cel</code>-blokken, tekens = zones ('.' = geen zone);</li>
 * <li><b>soorten.json</b> — alles wat een soort is (zone, maten, gedrag, animaties, kleur,
 * dexgroep…);</li>
 * <li><b>plekken.json</b> — optioneel: vaste plekken (straal, aantallen, zone…); ontbreekt hij,
 * dan krijgt elke test-soort een standaardplek.</li>
 * </ul>
 *
 * Mist een bestand of veld, dan neemt het systeem standaardwaarden. Eén keer geladen, altijd
 * gecached ({@link #vergeet()} om opnieuw te lezen).
 */
public final class ParkData {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String MAP = "/data/guhs/safari/";

    /** Standaard zonevolgorde, gebruikt als zones.json ontbreekt. */
    public static final List<String> ZONE_NAMEN = List.of("entree", "savanne", "delta", "regenwoud",
            "bamboe", "ijskust", "oertijd", "europa", "australie");
    /** Speciale zonenamen naast de dierzones. */
    public static final String DECOR = "decor";
    public static final String KRIEBELHUIS = "kriebelhuis";
    /** De secties van het kriebelhuis. */
    public static final List<String> KRIEBEL_SECTIES = List.of("terrarium", "kriebelzaal", "nachtzaal", "aquarium");

    private static volatile ParkData data;

    public final int versie;
    public final BlockPos ingang;
    /** Kijkrichting (yaw) bij de ingang. */
    public final float ingangYaw;
    /** {@code true} zolang geen park.json het park overneemt: dan ligt de ingang op een plateau. */
    public final boolean testPlateau;

    private final int cel;
    private final int breedte;
    private final byte[] raster;
    /** Per cel de zone van de dichtstbijzijnde cel met een zone, afgeleid uit {@link #raster}. */
    private final byte[] dichtst;

    public final List<String> zones;
    public final List<Plek> plekken;
    public final Map<String, Soort> soorten;

    /** Eén soort zoals soorten.json hem beschrijft. */
    public record Soort(String naam, String zone, float breedte, float hoogte,
            float babySchaal, boolean man, Set<String> gedrag, List<String> animaties,
            double snelheid, boolean glow, Map<String, Float> idleMix, List<String> acties,
            float schaal, String sectie, String dexgroep, List<String> kleuren) {

        public boolean heeft(String g) { return gedrag.contains(g); }

        /** Zeedier: gedrag {@code zee}, of zeekoe, narwal of octopus. */
        public boolean zee() {
            return heeft("zee") || naam.equals("zeekoe") || naam.equals("narwal") || naam.equals("octopus");
        }

        /** Waterdier dat géén zeedier is. */
        public boolean water() { return heeft("water") && !zee(); }

        /** Heeft het gedrag {@code wadend}. */
        public boolean wadend() { return heeft("wadend"); }

        /** Boomdier met een {@code hang}-animatie. */
        public boolean hangt() { return heeft("boom") && animaties.contains("hang"); }

        /** Heeft het gedrag {@code decor}. */
        public boolean decor() { return heeft("decor"); }

        /** De dex-sleutel: de {@code dexgroep} als die is ingevuld, anders de eigen naam. */
        public String dexSoort() { return dexgroep.isEmpty() ? naam : dexgroep; }

        /** Alle animaties behalve idle en walk. */
        public List<String> extra() {
            return animaties.stream().filter(a -> !a.equals("idle") && !a.equals("walk")).toList();
        }
    }

    /** Een vaste plek: één verblijf van een soort. */
    public record Plek(int id, String soort, String zone, BlockPos centrum, int straal,
            int volwassenen, int jongen, boolean water, boolean boom, String entity) {}

    private ParkData(int versie, BlockPos ingang, float ingangYaw, boolean testPlateau,
                     int cel, int breedte, byte[] raster,
                     List<String> zones, List<Plek> plekken, Map<String, Soort> soorten) {
        this.versie = versie;
        this.ingang = ingang;
        this.ingangYaw = ingangYaw;
        this.testPlateau = testPlateau;
        this.cel = cel;
        this.breedte = breedte;
        this.raster = raster;
        this.zones = zones;
        this.plekken = plekken;
        this.soorten = soorten;
        // dichtst is derived once here from the final raster, so it must be built after raster and
        // breedte are known.
        this.dichtst = dichtste(raster, breedte);
    }

    /**
     * The field is read once into a local so that a vergeet() running between the null check and
     * the return cannot make this method return null. If laad() throws, data stays null and the
     * next call tries to load again.
     */
    public static ParkData get() {
        ParkData d = data;
        if (d == null) {
            synchronized (ParkData.class) {
                if (data == null) data = laad();
                d = data;
            }
        }
        return d;
    }

    /** Vergeet de geladen data; de volgende {@link #get()} leest de datamap opnieuw. */
    public static synchronized void vergeet() { data = null; }

    /** De zone op wereld-positie (x,z), of {@code -1} buiten het park of buiten het raster. */
    public int zone(int x, int z) {
        if (!Safari.binnen(x, z)) return -1;
        // Only the upper bound of the grid is checked here. The lower bound rests on the
        // Safari.binnen test above.
        int cx = x / cel, cz = z / cel;
        if (cx >= breedte || cz >= breedte) return -1;
        return raster[cz * breedte + cx];
    }

    /** De zone van de dichtstbijzijnde cel met een zone; posities buiten het raster worden
     *  naar de rand ervan geklemd. */
    public int biomeZone(int x, int z) {
        // floorDiv rounds negative positions down, and the clamp then pulls them onto the edge
        // row. For example, x = -5 with cel 16 gives floorDiv -1, which is clamped to cell 0.
        int cx = Math.max(0, Math.min(breedte - 1, Math.floorDiv(x, cel)));
        int cz = Math.max(0, Math.min(breedte - 1, Math.floorDiv(z, cel)));
        return dichtst[cz * breedte + cx];
    }

    /** De index van een zone-naam in {@link #zones}, of {@code -1}. */
    public int zoneIndex(String naam) { return zones.indexOf(naam); }

    /** De naam van zone-index {@code i}; een ongeldige index komt uit als {@code "decor"}. */
    public String zoneNaam(int i) { return i >= 0 && i < zones.size() ? zones.get(i) : DECOR; }

    public @Nullable Soort soort(String naam) { return soorten.get(naam); }

    /** De dex-sleutel van een soort; een onbekende soort geeft de naam zelf. */
    public String dexSoort(String soort) {
        Soort s = soorten.get(soort);
        return s == null ? soort : s.dexSoort();
    }

    /** De hoofdstukken van de dex-index: de zones plus {@code kriebelhuis}. */
    public List<String> dexHoofdstukken() {
        List<String> uit = new java.util.ArrayList<>(zones);
        // This adds kriebelhuis only once, even when zones.json already lists it.
        if (!uit.contains(KRIEBELHUIS)) uit.add(KRIEBELHUIS);
        return uit;
    }

    // ---- laden ----

    private static @Nullable JsonElement lees(String bestand) {
        try (InputStream in = ParkData.class.getResourceAsStream(MAP + bestand)) {
            if (in == null) return null; // ontbreekt: standaard nemen
            try (var r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(r);
            }
        } catch (Exception e) {
            LOGGER.error("Safari: could not read {}{}", MAP, bestand, e);
            return null;
        }
    }

    private static ParkData laad() {
        // ---- park.json ----
        JsonElement park = lees("park.json");
        int versie = 1;
        BlockPos ingang = null;
        float yaw = 0f;
        boolean plateau = true;
        // Any park.json object ends the test plateau, even one that has no ingang. In that case
        // the default entrance is still used.
        if (park != null && park.isJsonObject()) {
            JsonObject o = park.getAsJsonObject();
            // De versie is minstens 1.
            versie = Math.max(1, o.has("versie") ? o.get("versie").getAsInt() : 1);
            ingang = pos(o.get("ingang"));
            yaw = o.has("ingang_yaw") ? o.get("ingang_yaw").getAsFloat() : 0f;
            plateau = false;
        }
        if (ingang == null) ingang = new BlockPos(208, 64, 572); // standaardingang

        // ---- zones.json ----
        JsonElement zj = lees("zones.json");
        List<String> zones = new java.util.ArrayList<>(ZONE_NAMEN);
        int cel = 16, breedte = 48; // standaard: 768 / 16
        byte[] raster;
        if (zj != null && zj.isJsonObject()) {
            JsonObject o = zj.getAsJsonObject();
            cel = o.has("cel") ? o.get("cel").getAsInt() : 16;
            // cel must be non-zero, because the default width divides by it. For example, cel 32
            // gives 768 / 32 = 24 cells per side.
            breedte = o.has("breedte") ? o.get("breedte").getAsInt() : 768 / cel;
            // When zones.json exists, its zones and raster fields are required. The zone list
            // replaces the default list completely, and raster digits index into this new list.
            zones = new java.util.ArrayList<>();
            for (JsonElement e : o.getAsJsonArray("zones")) zones.add(e.getAsString());
            String r = o.get("raster").getAsString();
            // The raster is always breedte × breedte cells. A shorter string is padded with '.',
            // and extra characters are ignored.
            raster = new byte[breedte * breedte];
            for (int i = 0; i < raster.length; i++) {
                char c = i < r.length() ? r.charAt(i) : '.';
                // Character.digit with radix 36 maps '0'–'9' to 0–9 and 'a'–'z' (either case) to
                // 10–35, so a raster can name up to 36 zones. Any other character gives -1, the
                // same as '.'.
                raster[i] = (byte) (c == '.' ? -1 : Character.digit(c, 36));
                // Digits that point past the zone list become -1.
                if (raster[i] >= zones.size()) raster[i] = -1; // vreemd teken = geen zone, geen crash
            }
        } else {
            raster = fallbackRaster(cel, breedte, zones);
        }

        // ---- soorten.json ----
        Map<String, Soort> soorten = new LinkedHashMap<>();
        JsonElement sj = lees("soorten.json");
        if (sj != null && sj.isJsonObject()) {
            for (var e : sj.getAsJsonObject().entrySet()) {
                // Every value must be a JSON object. The LinkedHashMap keeps the species in file
                // order.
                soorten.put(e.getKey(), soort(e.getKey(), e.getValue().getAsJsonObject()));
            }
        } else {
            for (String[] s : FALLBACK_SOORTEN) {
                // These are the same defaults that soort() uses for missing fields.
                soorten.put(s[0], new Soort(s[0], s[1], .9f, 1.2f, .55f, false, Set.of(),
                        List.of("idle", "walk", "blij", "eet"), .2, false, Map.of(), List.of("rust"), 1f, "", "", List.<String>of()));
            }
        }

        // ---- plekken.json ----
        List<Plek> plekken = new java.util.ArrayList<>();
        JsonElement pj = lees("plekken.json");
        if (pj != null && pj.isJsonArray()) {
            // Skipped entries do not use up an id, so ids always run 0..n-1 in file order.
            int id = 0;
            for (JsonElement e : pj.getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                BlockPos c = pos(o.get("centrum"));
                // An entry without a valid centrum is skipped instead of failing the load.
                if (c == null) continue;
                plekken.add(new Plek(id++, o.get("soort").getAsString(),
                        str(o, "zone", ""), c,
                        o.has("straal") ? o.get("straal").getAsInt() : 12,
                        o.has("volwassenen") ? o.get("volwassenen").getAsInt() : 2,
                        o.has("jongen") ? o.get("jongen").getAsInt() : 1,
                        o.has("water") && o.get("water").getAsBoolean(),
                        o.has("boom") && o.get("boom").getAsBoolean(),
                        str(o, "entity", "")));
            }
        } else {
            String[] test = {"leeuw", "olifant", "giraffe", "zebra", "pinguin", "rode_panda"};
            for (int i = 0; i < test.length; i++) {
                double hoek = i * Math.PI * 2 / test.length;
                // Six test homes lie on a circle with radius 22 around a point 30 blocks towards
                // negative z from the entrance. For example, i = 1 (60°) gives an offset of (11,
                // 0, -11) after truncation towards zero.
                BlockPos c = ingang.offset((int) (Math.cos(hoek) * 22), 0, (int) (Math.sin(hoek) * 22) - 30);
                Soort s = soorten.get(test[i]);
                // An unknown test species falls back to zone savanne.
                plekken.add(new Plek(i, test[i], s == null ? "savanne" : s.zone(), c, 8, 2, 1, false, false, ""));
            }
        }

        ParkData d = new ParkData(versie, ingang, yaw, plateau, cel, breedte, raster,
                zones, plekken, soorten);
        LOGGER.info("Safari: park versie {} ({}), {} zones, {} species, {} homes",
                versie, plateau ? "test plateau" : "templates", zones.size(), soorten.size(), plekken.size());
        return d;
    }

    private static String str(JsonObject o, String k, String d) {
        // A JSON null counts as absent and gives the default value.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : d;
    }

    private static Soort soort(String naam, JsonObject o) {
        Set<String> gedrag = new java.util.HashSet<>();
        if (o.has("gedrag")) for (JsonElement g : o.getAsJsonArray("gedrag")) gedrag.add(g.getAsString());
        List<String> anim = new java.util.ArrayList<>();
        if (o.has("animaties")) for (JsonElement a : o.getAsJsonArray("animaties")) anim.add(a.getAsString());
        // Every species has at least idle and walk, so extra() and the idle mix always have a
        // base.
        if (anim.isEmpty()) anim.addAll(List.of("idle", "walk")); // minstens idle en walk

        Map<String, Float> mix = new LinkedHashMap<>();
        if (o.has("idle_mix") && o.get("idle_mix").isJsonObject()) {
            for (var e : o.getAsJsonObject("idle_mix").entrySet()) {
                // Mix weights are kept only for animations this species actually has.
                if (anim.contains(e.getKey())) mix.put(e.getKey(), e.getValue().getAsFloat());
            }
        }
        List<String> kleuren = new java.util.ArrayList<>();
        if (o.has("kleuren")) for (JsonElement k : o.getAsJsonArray("kleuren")) kleuren.add(k.getAsString());
        List<String> acties = new java.util.ArrayList<>();
        if (o.has("acties")) for (JsonElement a : o.getAsJsonArray("acties")) acties.add(a.getAsString());
        return new Soort(naam,
                str(o, "zone", "savanne"),
                o.has("breedte") ? o.get("breedte").getAsFloat() : .9f,
                o.has("hoogte") ? o.get("hoogte").getAsFloat() : 1.2f,
                o.has("baby_schaal") ? o.get("baby_schaal").getAsFloat() : .55f,
                o.has("man") && o.get("man").getAsBoolean(),
                Set.copyOf(gedrag), List.copyOf(anim),
                o.has("snelheid") ? o.get("snelheid").getAsDouble() : .2,
                o.has("glow") && o.get("glow").getAsBoolean(),
                Map.copyOf(mix), List.copyOf(acties),
                o.has("schaal") ? o.get("schaal").getAsFloat() : 1f,
                str(o, "sectie", ""), str(o, "dexgroep", ""), List.copyOf(kleuren));
    }

    private static @Nullable BlockPos pos(@Nullable JsonElement e) {
        if (e == null || !e.isJsonArray()) return null;
        JsonArray a = e.getAsJsonArray();
        // The element must be an array with at least three numbers in x, y, z order. Any further
        // elements are ignored.
        return new BlockPos(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt());
    }

    // ---- standaardwaarden als de data ontbreekt ----

    /** Een grof geschetst park: elke cel krijgt de zone van het dichtstbijzijnde zaadpunt —
     *  alleen zolang zones.json nog niet bestaat. */
    private static byte[] fallbackRaster(int cel, int breedte, List<String> zones) {
        // (zone, kaart-x, kaart-z)
        Object[][] seeds = {
                {"entree", 80, 452},
                {"savanne", 210, 440}, {"savanne", 330, 455}, {"savanne", 455, 425},
                {"delta", 445, 300},
                {"regenwoud", 330, 300}, {"regenwoud", 445, 175},
                {"bamboe", 445, 55},
                {"oertijd", 310, 70},
                {"ijskust", 175, 45}, {"ijskust", 55, 75},
                {"europa", 85, 215}, {"europa", 190, 205},
                {"australie", 70, 335}, {"australie", 190, 330},
        };
        byte[] r = new byte[breedte * breedte];
        for (int cz = 0; cz < breedte; cz++) {
            for (int cx = 0; cx < breedte; cx++) {
                // This is the cell centre in land coordinates, which are shifted by 128 blocks.
                // With cel 16, cell 0 gives 8 - 128 = -120, which is outside the land, and cell 8
                // gives 8. Only centres within 0..511 get a zone.
                int x = cx * cel + cel / 2 - 128, z = cz * cel + cel / 2 - 128;
                if (x < 0 || z < 0 || x >= 512 || z >= 512) {
                    r[cz * breedte + cx] = -1; // buiten het land
                    continue;
                }
                double best = Double.MAX_VALUE;
                int zone = -1;
                for (Object[] s : seeds) {
                    double dx = x - (int) s[1], dz = z - (int) s[2];
                    // De afstand tot de entree telt zwaarder, zodat die zone kleiner blijft.
                    double d = (dx * dx + dz * dz) * (s[0].equals("entree") ? 1.6 : 1.0);
                    // With strict <, the first listed seed wins a tie. A seed name missing from
                    // zones gives -1.
                    if (d < best) { best = d; zone = zones.indexOf((String) s[0]); }
                }
                r[cz * breedte + cx] = (byte) zone;
            }
        }
        return r;
    }

    /** Per cel de zone van de dichtstbijzijnde cel met een zone (meerbron-BFS). */
    private static byte[] dichtste(byte[] raster, int breedte) {
        // This is a copy, so raster keeps its -1 cells for zone(). Only dichtst is filled in.
        byte[] uit = java.util.Arrays.copyOf(raster, raster.length);
        java.util.ArrayDeque<Integer> rij = new java.util.ArrayDeque<>();
        // Every zoned cell seeds the queue at once. Each empty cell then takes the zone of
        // whichever zoned cell reaches it first in 4-neighbour steps. If the raster has no zoned
        // cell, every cell stays -1.
        for (int i = 0; i < uit.length; i++) if (uit[i] >= 0) rij.add(i);
        while (!rij.isEmpty()) {
            int i = rij.poll(), x = i % breedte, z = i / breedte;
            for (int[] b : new int[][]{{x + 1, z}, {x - 1, z}, {x, z + 1}, {x, z - 1}}) {
                if (b[0] < 0 || b[1] < 0 || b[0] >= breedte || b[1] >= breedte) continue;
                int j = b[1] * breedte + b[0];
                // Only cells still at -1 are written, so each cell is assigned and queued at most
                // once.
                if (uit[j] < 0) { uit[j] = uit[i]; rij.add(j); }
            }
        }
        return uit;
    }

    /** Standaardsoorten als soorten.json ontbreekt. Formaat: naam, zone. */
    static final String[][] FALLBACK_SOORTEN = {
        {"leeuw","savanne"},{"luipaard","savanne"},{"olifant","savanne"},{"neushoorn","savanne"},{"kafferbuffel","savanne"},{"dikdik","savanne"},{"giraffe","savanne"},{"zebra","savanne"},{"stokstaartje","savanne"},{"jachtluipaard","savanne"},{"struisvogel","savanne"},{"gouden_dikdik","savanne"},
        {"zeekoe","delta"},{"nijlpaard","delta"},{"flamingo","delta"},{"capibara","delta"},{"krokodil","delta"},
        {"rode_panda","bamboe"},{"reuzenpanda","bamboe"},{"gibbon","bamboe"},
        {"luiaard","regenwoud"},{"okapi","regenwoud"},{"orang_oetan","regenwoud"},{"toekan","regenwoud"},{"gekko","regenwoud"},{"glimworm","regenwoud"},
        {"pinguin","ijskust"},{"ijsbeer","ijskust"},{"zeehond","ijskust"},{"narwal","ijskust"},{"octopus","ijskust"},
        {"sabeltandtijger","oertijd"},{"mammoet","oertijd"},{"wolharige_neushoorn","oertijd"},
        {"bever","europa"},{"vuursalamander","europa"},{"egel","europa"},{"otter","europa"},{"das","europa"},{"edelhert","europa"},{"ooievaar","europa"},{"specht","europa"},
        {"koala","australie"},{"kangoeroe","australie"},{"wombat","australie"},{"quokka","australie"},{"prieelvogel","australie"},
        {"geitje","entree"},{"alpaca","entree"},{"cavia","entree"},{"ezeltje","entree"},
    };
}
