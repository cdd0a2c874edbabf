/*
 * Keeps a per-part HUD layout: each part has a default box, and an optional offset and scale
 * chosen by the player, saved as JSON in the config directory. As the RijkHud placer, it moves
 * parts in one of two ways. Either it returns shifted coordinates, or it pushes a pose transform
 * that maps the part's default box onto its moved and scaled box. Pose pushes are tracked through
 * counters and flags across begin/eind, extraBegin/extraEind and the GUI layer Pre/Post events, so
 * that each push is popped exactly once. STAND holds only non-default settings, so the saved file
 * lists only moved parts.
 */
package nl.qualero.guhs.feature.vadsrijk.hud.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.vadsrijk.kern.client.RijkHud;

public final class HudIndeling implements RijkHud.Plaatser {

    /**
     * Returns a part's default box as {x, y, width, height} for a screen size; huidig and the
     * transforms read the indices that way.
     */
    public interface Box {
        int[] box(int sw, int sh);
    }

    /**
     * Parts with a GUI layer are transformed by the layer events in init, not by extraBegin.
     */
    public record Deel(String id, String naamKey, Box box, @Nullable Identifier laag) {
        public Component naam() {
            return I18n.exists(naamKey) ? Component.translatable(naamKey) : Component.literal(id);
        }
    }

    public record Stand(int dx, int dy, float schaal) {

        static final Stand STANDAARD = new Stand(0, 0, 1f);

        /**
         * The scale is compared with a tolerance of 0.001, so a scale that round-trips through
         * float arithmetic or JSON still counts as default.
         */
        boolean standaard() {
            return dx == 0 && dy == 0 && Math.abs(schaal - 1f) < 0.001f;
        }
    }

    public static final float MIN_SCHAAL = 0.5f, MAX_SCHAAL = 2f;

    /**
     * Insertion order is kept, so delen() lists parts in registration order; registering an
     * existing id again replaces it.
     */
    private static final Map<String, Deel> DELEN = new LinkedHashMap<>();

    /**
     * Maps a GUI layer name to its part, for the RenderGuiLayerEvent listeners.
     */
    private static final Map<Identifier, Deel> LAGEN = new LinkedHashMap<>();

    /**
     * Only non-default settings are stored here, because zet removes an entry that equals the
     * default.
     */
    private static final Map<String, Stand> STAND = new LinkedHashMap<>();

    static final HudIndeling INSTANTIE = new HudIndeling();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Counts begin calls not yet matched by eind; while it is positive, plek returns coordinates
     * unchanged because the pushed pose already moves them.
     */
    private int kernOpen;
    private @Nullable GuiGraphicsExtractor extraG;
    private int extraW, extraH;
    /**
     * extraGeduwd means one pose push made during the extra pass is still open and must be popped
     * before another is pushed or the pass ends.
     */
    private boolean inExtra, extraGeduwd;

    private boolean inLaag, laagGeduwd;

    /**
     * The part whose transform is currently pushed in the extra pass, so that repeated plek calls
     * for the same part do not push again.
     */
    private @Nullable String extraId;

    private HudIndeling() {
    }

    public static synchronized void registreer(String id, String naamKey, Box box) {
        DELEN.put(id, new Deel(id, naamKey, box, null));
    }

    public static synchronized void registreerLaag(Identifier laag, String id, String naamKey, Box box) {
        Deel d = new Deel(id, naamKey, box, laag);
        DELEN.put(id, d);
        LAGEN.put(laag, d);
    }

    public static synchronized List<Deel> delen() {
        return new ArrayList<>(DELEN.values());
    }

    public static @Nullable Deel deel(String id) {
        return DELEN.get(id);
    }

    /**
     * Builds the fallback box for a part from RijkHud.standaardPlek, padding it per known id.
     * Other ids get at least 16 wide and 8 high, so a zero-sized part can still be grabbed in the
     * editor.
     */
    static int[] plekBox(String id, int sw, int sh) {
        int[] d = RijkHud.standaardPlek(id, sw, sh);
        return switch (id) {

            case "drankjesriem" -> new int[]{d[0] - 1, d[1] - 10, 2 * d[3] + d[2] + 2, d[2] + 11};

            case "baasgiet", "gietbalk" -> new int[]{d[0] - 2, d[1] - 12, d[2] + 4, d[3] + 14};

            case "doelframe" -> new int[]{d[0] - 1, d[1] - 1, d[2] + 2, d[3] + 6};
            // For buffs the width is taken as d[2] - d[0], matching plek, which shifts r[2]
            // together with r[0] for this id.
            case "buffs" -> new int[]{d[0], d[1] - 12, Math.max(16, d[2] - d[0]), d[3] + 12};
            default -> new int[]{d[0], d[1], Math.max(16, d[2]), Math.max(8, d[3])};
        };
    }

    public static Stand stand(String id) {
        return STAND.getOrDefault(id, Stand.STANDAARD);
    }

    /**
     * The scale is clamped to 0.5..2, so zet(id, 0, 0, 3f) stores scale 2. Setting dx 0, dy 0,
     * scale 1 removes the entry instead of storing it.
     */
    public static void zet(String id, int dx, int dy, float schaal) {
        Stand s = new Stand(dx, dy, Mth.clamp(schaal, MIN_SCHAAL, MAX_SCHAAL));
        if (s.standaard()) STAND.remove(id);
        else STAND.put(id, s);
    }

    public static void reset(String id) {
        STAND.remove(id);
    }

    public static void resetAlles() {
        STAND.clear();
    }

    public static int[] standaardBox(String id, int sw, int sh) {
        Deel d = DELEN.get(id);
        return d == null ? plekBox(id, sw, sh) : d.box().box(sw, sh);
    }

    /**
     * Returns the part's on-screen box {x, y, w, h} after offset and scale, clamped so the scaled
     * box stays inside the screen. Example: box {10, 20, 100, 40}, dx 5, scale 2, screen 320 wide
     * gives w 200 and x = clamp(15, 0, 120) = 15. A box wider than the screen clamps x to 0.
     */
    public static float[] huidig(String id, int sw, int sh) {
        int[] b = standaardBox(id, sw, sh);
        Stand s = stand(id);
        if (s.standaard()) return new float[]{b[0], b[1], b[2], b[3]};
        float bw = b[2] * s.schaal(), bh = b[3] * s.schaal();
        float x = Mth.clamp(b[0] + s.dx(), 0, Math.max(0f, sw - bw));
        float y = Mth.clamp(b[1] + s.dy(), 0, Math.max(0f, sh - bh));
        return new float[]{x, y, bw, bh};
    }

    /**
     * Always pushes a matrix, even for a default part, so every caller must pop once. The three
     * steps move the default box origin b[0],b[1] to the clamped position n[0],n[1] and scale
     * around it.
     */
    private static void duw(GuiGraphicsExtractor g, String id, int sw, int sh) {
        g.pose().pushMatrix();
        Stand s = stand(id);
        if (s.standaard()) return;
        int[] b = standaardBox(id, sw, sh);
        float[] n = huidig(id, sw, sh);
        g.pose().translate(n[0], n[1]);
        g.pose().scale(s.schaal(), s.schaal());
        g.pose().translate(-b[0], -b[1]);
    }

    @Override
    public int[] plek(String id, int[] standaard, int sw, int sh) {
        // Unknown ids are registered on first use with a name key built from the id and plekBox as
        // their box, so they show up in the editor.
        if (!DELEN.containsKey(id)) {
            registreer(id, "vadsrijk.uhud.deel." + id, (w, h) -> plekBox(id, w, h));
        }

        // In the extra pass it pushes a transform per part, switching when the id changes. It
        // returns the coordinates unchanged, because the pose does the moving.
        if (inExtra && extraG != null) {
            Deel dl = DELEN.get(id);
            if (inLaag && dl != null && dl.laag() != null) {
                // Inside its layer the layer event already transformed this part.
                if (extraGeduwd) extraG.pose().popMatrix();
                extraGeduwd = false;
                extraId = null;
                return standaard;
            }
            // When a different part asks for a place, the previous part's push is popped first, so
            // at most one push is open in the extra pass.
            if (!extraGeduwd || !id.equals(extraId)) {
                if (extraGeduwd) extraG.pose().popMatrix();
                duw(extraG, id, sw, sh);
                extraGeduwd = true;
                extraId = id;
            }
            return standaard;
        }

        // Outside any pushed transform only the position can be applied, not the scale. The
        // rounded offset between the default box and the clamped box is added. Example: b[0] 10
        // and n[0] 14.6 give ddx 5.
        if (!inLaag && kernOpen <= 0) {
            Stand s = stand(id);
            if (s.standaard()) return standaard;
            int[] b = standaardBox(id, sw, sh);
            float[] n = huidig(id, sw, sh);
            int ddx = Math.round(n[0] - b[0]), ddy = Math.round(n[1] - b[1]);
            int[] r = standaard.clone();
            r[0] += ddx;
            r[1] += ddy;
            if ("buffs".equals(id)) r[2] += ddx;
            return r;
        }
        return standaard;
    }

    /**
     * Pushes this part's transform around core drawing; eind must follow to pop it.
     */
    @Override
    public void begin(GuiGraphicsExtractor g, String id, int sw, int sh) {
        duw(g, id, sw, sh);
        kernOpen++;
    }

    @Override
    public void eind(GuiGraphicsExtractor g) {
        // Pops only when a begin is still open, so an extra eind cannot pop a matrix this class
        // did not push.
        if (kernOpen > 0) {
            kernOpen--;
            g.pose().popMatrix();
        }
    }

    /**
     * Starts an extra drawing pass and resets the push tracking. Parts without a layer are pushed
     * right away; layer parts are left to the layer event.
     */
    @Override
    public void extraBegin(GuiGraphicsExtractor g, String id, int sw, int sh) {
        inExtra = true;
        extraG = g;
        extraW = sw;
        extraH = sh;
        extraGeduwd = false;
        extraId = null;

        Deel d = DELEN.get(id);
        if (d != null && d.laag() == null) {
            duw(g, id, sw, sh);
            extraGeduwd = true;
            extraId = id;
        }
    }

    @Override
    public void extraEind(GuiGraphicsExtractor g) {
        // Closes the push left open by extraBegin or plek, if any, and clears all pass state.
        if (extraGeduwd) g.pose().popMatrix();
        inExtra = false;
        extraGeduwd = false;
        extraG = null;
        extraId = null;
    }

    /**
     * Maps an {x, y, size} triple from default layout coordinates into the moved box: position as
     * in naarScherm, the third value multiplied by the scale and rounded.
     */
    @Override
    public int[] vak(String id, int[] xyz, int sw, int sh) {
        Stand s = stand(id);
        if (s.standaard()) return xyz;
        int[] b = standaardBox(id, sw, sh);
        float[] n = huidig(id, sw, sh);
        return new int[]{Math.round(n[0] + (xyz[0] - b[0]) * s.schaal()),
                Math.round(n[1] + (xyz[1] - b[1]) * s.schaal()),
                Math.round(xyz[2] * s.schaal())};
    }

    /**
     * Maps a point from default layout coordinates to screen coordinates with the same mapping
     * that duw applies to the pose. Used for hit-testing parts that are drawn transformed.
     */
    public static float[] naarScherm(String id, float x, float y, int sw, int sh) {
        Stand s = stand(id);
        if (s.standaard()) return new float[]{x, y};
        int[] b = standaardBox(id, sw, sh);
        float[] n = huidig(id, sw, sh);
        return new float[]{n[0] + (x - b[0]) * s.schaal(), n[1] + (y - b[1]) * s.schaal()};
    }

    static void init() {
        RijkHud.PLAATSER = INSTANTIE;
        laad();
        // The Pre listener runs at lowest priority, after other listeners, and pushes the part's
        // transform for registered layers.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (RenderGuiLayerEvent.Pre e) -> {
            Deel d = LAGEN.get(e.getName());
            if (d == null) return;
            GuiGraphicsExtractor g = e.getGuiGraphics();
            duw(g, d.id(), g.guiWidth(), g.guiHeight());
            INSTANTIE.inLaag = true;
            INSTANTIE.laagGeduwd = true;
        });
        // The Post listener runs at highest priority, so the pop happens before other Post
        // listeners draw. It is guarded by laagGeduwd, so a Post without a matching Pre push pops
        // nothing.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (RenderGuiLayerEvent.Post e) -> {
            if (!INSTANTIE.laagGeduwd || !LAGEN.containsKey(e.getName())) return;
            e.getGuiGraphics().pose().popMatrix();
            INSTANTIE.inLaag = false;
            INSTANTIE.laagGeduwd = false;
        });
    }

    static Path bestand() {
        return FMLPaths.CONFIGDIR.get().resolve("guhs-vadsrijk-hud.json");
    }

    static void laad() {
        Path p = bestand();
        STAND.clear();
        // STAND is cleared before this check, so a missing file means every part uses its
        // defaults.
        if (!Files.exists(p)) return;
        try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
            JsonObject o = GSON.fromJson(r, JsonObject.class);
            JsonObject d = o == null ? null : o.getAsJsonObject("delen");
            if (d == null) return;
            for (String id : d.keySet()) {
                JsonObject s = d.getAsJsonObject(id);
                // dx and dy are required and schaal defaults to 1. Going through zet clamps the
                // scale and drops default entries.
                zet(id, s.get("dx").getAsInt(), s.get("dy").getAsInt(),
                        s.has("schaal") ? s.get("schaal").getAsFloat() : 1f);
            }
        } catch (Exception e) {
            LogUtils.getLogger().warn("[guhs] HUD layout {} unreadable, using the defaults: {}", p, e.toString());
            // Any read or format error, including a missing dx in one entry, discards entries
            // already loaded, so a layout is never half-applied.
            STAND.clear();
        }
    }

    static void bewaar() {
        JsonObject o = new JsonObject();
        o.addProperty("versie", 1);
        JsonObject d = new JsonObject();
        for (Map.Entry<String, Stand> e : STAND.entrySet()) {
            JsonObject s = new JsonObject();
            s.addProperty("dx", e.getValue().dx());
            s.addProperty("dy", e.getValue().dy());
            // The scale is rounded to two decimals, e.g. 1.234 becomes 123.4, rounds to 123 and is
            // written as 1.23.
            s.addProperty("schaal", Math.round(e.getValue().schaal() * 100f) / 100f);
            d.add(e.getKey(), s);
        }
        o.add("delen", d);
        try {
            // The config directory is created first. Write failures are only logged, so the
            // in-memory layout stays in use.
            Files.createDirectories(bestand().getParent());
            try (Writer w = Files.newBufferedWriter(bestand(), StandardCharsets.UTF_8)) {
                GSON.toJson(o, w);
            }
        } catch (Exception e) {
            LogUtils.getLogger().warn("[guhs] could not save the HUD layout: {}", e.toString());
        }
    }
}
