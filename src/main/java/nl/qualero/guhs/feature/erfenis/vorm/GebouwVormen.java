package nl.qualero.guhs.feature.erfenis.vorm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stempelt en wist erfenis-gebouwvormen, deco-sjablonen, plukjes en paden. Het werk
 * loopt via een FIFO-rij die per tick een vast blokbudget afwerkt.
 */
public final class GebouwVormen {

    /**
     * Tag value; this file never reads it.
     */
    public static final String TAG = "guhs_erfenis_deco";
    /** Hoeveel blokken boven het slot worden vrijgemaakt. */
    public static final int WIS_HOOGTE = 40;
    /** Blokken per tick bij stempelen/wissen. */
    static final int PER_TICK = 12000;

    /** Plaatst na het stempelen de losse dakranden uit de overhang-lijst van de vorm. */
    public static volatile boolean OVERHANG = false;

    private static final int VLAG = 18;
    /**
     * Not synchronized: only safe when every call comes from the thread that calls tick().
     */
    private static final Deque<Klus> RIJ = new ArrayDeque<>();

    /** Gebouw → [w, d, levels, tier(L1), …, tier(Ln)] uit vormen/index.json. */
    private static volatile Map<String, int[]> index;
    /** Deco-props uit vormen/index.json "deco": id → entry. */
    private static volatile Map<String, JsonObject> decoIndex;
    /** Paden uit pad.json: per soort 16 tegels van [blok, blok erboven, afwisselend blok]. */
    private static volatile Map<String, BlockState[][]> paden;

    private GebouwVormen() {}

    // ─────────────────────────── openbaar neerlegpad ───────────────────────────

    /**
     * Stempel een gebouwvorm op de minimale hoek van het slot. Is er geen vorm, dan
     * wordt het slot alleen gewist.
     *
     * @param minHoek minimale hoek van het slot
     * @param rot 0-3 kwartslagen
     */
    public static void stempel(ServerLevel lvl, String gebouwId, int level, int palet,
                               BlockPos minHoek, int rot) {
        // The level is clamped to 1..levels inside vorm(), so an out-of-range level still gets the
        // nearest stored shape.
        VormBestand v = vorm(gebouwId, level);
        if (v == null) {
            // An unknown id gives [0,0], so the clear job then touches no blocks.
            int[] m = maat(gebouwId);
            // Odd rotations swap width and depth; with w=5, d=3 and rot=1 the cleared area is 3×5.
            wis(lvl, minHoek, (rot & 1) == 0 ? m[0] : m[1],
                    (rot & 1) == 0 ? m[1] : m[0]);
            return;
        }
        voerUit(lvl, Klus.vorm(lvl, v, palet, minHoek, rot, true));
    }

    /** Plan een actie achter het werk dat al in de rij staat; bij lege rij direct. */
    public static void daarna(ServerLevel lvl, Runnable klus) {
        voerUit(lvl, Klus.actie(lvl, klus));
    }

    /** Wis het volume boven [breedte×diepte] tot {@link #WIS_HOOGTE}; eronder komt aarde, op y=0 gras. */
    public static void wis(ServerLevel lvl, BlockPos minHoek, int breedte, int diepte) {
        voerUit(lvl, Klus.wis(lvl, minHoek, breedte, diepte));
    }

    /** Stempel een plukje-soort (vormen/plukje/{0-5}); zonder vorm wordt een 8×8-vak gewist. */
    public static void stempelPlukje(ServerLevel lvl, BlockPos minHoek, int soort) {
        // floorMod keeps negative kinds in 0-5; -1 maps to 5.
        VormBestand v = VormBestand.laad("plukje/" + Math.floorMod(soort, 6));
        if (v == null) { wis(lvl, minHoek, 8, 8); return; }
        voerUit(lvl, Klus.vorm(lvl, v, 1, minHoek, 0, true));
    }

    /** Stempel een deco-sjabloon (vormen/deco/{decoId}) op pos met rotatie rot. */
    public static void stempelDeco(ServerLevel lvl, String decoId, BlockPos pos, int rot) {
        VormBestand v = VormBestand.laad("deco/" + decoId);
        if (v == null) return;
        voerUit(lvl, Klus.vorm(lvl, v, 1, pos, rot, true).metBuren());
    }

    /** Maat [w,d] van een deco; een padsoort → [1,1]; onbekende id → [0,0]. */
    public static int[] decoMaat(String decoId) {
        // Unknown ids and path kinds have no index entry; a path tile takes one cell.
        JsonObject o = decoIndex().get(decoId);
        if (o == null) {
            return padSoorten().contains(decoId) ? new int[]{1, 1} : new int[]{0, 0};
        }
        return new int[]{o.get("w").getAsInt(), o.get("d").getAsInt()};
    }

    /** Alle deco-ids uit de index. */
    public static List<String> decoIds() {
        return List.copyOf(decoIndex().keySet());
    }

    /** Index-entry van een deco, of null. */
    public static JsonObject decoInfo(String decoId) {
        return decoIndex().get(decoId);
    }

    /**
     * Leg een padtegel: de verbindingen-bits kiezen de tegel; het blok erboven wordt
     * meegezet, of vrijgemaakt als het vervangbaar is of vloeistof bevat.
     */
    public static void pad(ServerLevel lvl, BlockPos pos, String padSoort, int verbindingen) {
        BlockState[][] p = paden().get(padSoort);
        if (p == null) return;
        // Only the low four bits choose one of the 16 tiles; higher bits are ignored.
        BlockState[] t = p[verbindingen & 15];
        // afwisselende tegel in een schaakbordpatroon
        boolean om = t[2] != null && (((pos.getX() + pos.getZ()) & 1) == 1);
        zet(lvl, pos, om ? t[2] : t[0]);
        BlockState boven = lvl.getBlockState(pos.above());
        if (t[1] != null) {
            zet(lvl, pos.above(), t[1]);
        } else if (boven.canBeReplaced() || !boven.getFluidState().isEmpty()) {
            zet(lvl, pos.above(), Blocks.AIR.defaultBlockState());
        }
    }

    /** Alle padsoorten uit pad.json. */
    public static List<String> padSoorten() {
        return List.copyOf(paden().keySet());
    }

    // ───────────────────────────── queries ─────────────────────────────

    public static int[] maat(String gebouwId) {
        int[] i = index().get(gebouwId);
        return i == null ? new int[]{0, 0} : new int[]{i[0], i[1]};
    }

    /** Vorm-tier voor een gebouw op een level (begrensd op het aantal levels). */
    public static int vormTier(String gebouwId, int level) {
        int[] i = index().get(gebouwId);
        if (i == null) return 1;
        int n = i[2];
        // The tiers start at index 3. With 3 levels, level 7 reads i[5] and level 0 reads i[3].
        return i[3 + Math.max(1, Math.min(n, level)) - 1];
    }

    /** Aantal levels van een gebouw; 0 = onbekend. */
    public static int levels(String gebouwId) {
        int[] i = index().get(gebouwId);
        return i == null ? 0 : i[2];
    }

    /** Alle gebouw-ids uit de vormen-index. */
    public static List<String> gebouwen() {
        return List.copyOf(index().keySet());
    }

    public static boolean bezig() { return !RIJ.isEmpty(); }

    // ─────────────────────────── intern ───────────────────────────

    static VormBestand vorm(String gebouwId, int level) {
        if (!index().containsKey(gebouwId)) return null;
        // Even when the index stores 0 levels, this still asks for L1.
        int l = Math.max(1, Math.min(levels(gebouwId), level));
        return VormBestand.laad(gebouwId + "/L" + l);
    }

    /** Staat er al werk in de rij, dan komt deze klus achteraan; anders begint hij direct. */
    private static void voerUit(ServerLevel lvl, Klus k) {
        // Joining the back of a non-empty queue keeps FIFO order. Otherwise one full budget runs
        // right away, outside the tick budget.
        if (!RIJ.isEmpty()) { RIJ.addLast(k); return; }
        if (!k.werk(PER_TICK)) RIJ.addLast(k);
    }

    /** Werk de rij af, FIFO, tot het tick-budget op is. */
    static void tick() {
        int budget = PER_TICK;
        while (!RIJ.isEmpty() && budget > 0) {
            Klus k = RIJ.peekFirst();
            int voor = k.gedaan;
            if (k.werk(budget)) RIJ.pollFirst();
            // elke beurt kost minstens 1 van het budget
            budget -= Math.max(1, k.gedaan - voor);
        }
    }

    /** Voer alle klussen in de rij nu volledig uit. */
    public static void klaarNu() {
        while (!RIJ.isEmpty()) if (RIJ.peekFirst().werk(Integer.MAX_VALUE)) RIJ.pollFirst();
    }

    static final BlockState ONDER_DUN = Blocks.COARSE_DIRT.defaultBlockState();

    static boolean zet(ServerLevel lvl, BlockPos p, BlockState st) {
        // Block states are shared instances, so != works as an equality test. Only real changes
        // count toward 'gedaan' and the budget.
        if (lvl.getBlockState(p) != st) {
            lvl.setBlock(p, st, VLAG);
            return true;
        }
        return false;
    }

    static boolean verbindt(BlockState s) {
        Block b = s.getBlock();
        return b instanceof CrossCollisionBlock || b instanceof WallBlock || b instanceof StairBlock;
    }

    private static Map<String, int[]> index() {
        Map<String, int[]> i = index;
        // Lazy load. If two threads race, both build the same content and the last write wins.
        if (i == null) {
            i = new LinkedHashMap<>();
            Map<String, JsonObject> deco = new LinkedHashMap<>();
            JsonObject o = VormBestand.lees("index");
            if (o != null) {
                for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("gebouwen").entrySet()) {
                    JsonObject g = e.getValue().getAsJsonObject();
                    JsonArray vorm = g.getAsJsonArray("vorm");
                    int[] r = new int[3 + vorm.size()];
                    r[0] = g.get("w").getAsInt();
                    r[1] = g.get("d").getAsInt();
                    r[2] = g.get("levels").getAsInt();
                    for (int k = 0; k < vorm.size(); k++) {
                        r[3 + k] = vorm.get(k).getAsInt();
                    }
                    i.put(e.getKey(), r);
                }
                if (o.has("deco")) {
                    for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("deco").entrySet()) {
                        deco.put(e.getKey(), e.getValue().getAsJsonObject());
                    }
                }
            }
            // decoIndex is published before index, so decoIndex() never sees null once index is
            // set.
            decoIndex = Collections.unmodifiableMap(deco);
            index = i = Collections.unmodifiableMap(i);
        }
        return i;
    }

    private static Map<String, JsonObject> decoIndex() {
        index();
        return decoIndex;
    }

    private static Map<String, BlockState[][]> paden() {
        Map<String, BlockState[][]> p = paden;
        if (p == null) {
            p = new LinkedHashMap<>();
            JsonObject o = VormBestand.lees("pad");
            if (o != null) {
                for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                    JsonArray a = e.getValue().getAsJsonArray();
                    // Tiles missing from the array stay [null, null, null].
                    BlockState[][] t = new BlockState[16][3];
                    for (int m = 0; m < 16 && m < a.size(); m++) {
                        JsonArray tegel = a.get(m).getAsJsonArray();
                        t[m][0] = VormBestand.state(tegel.get(0).getAsString());
                        t[m][1] = tegel.size() > 1 && !tegel.get(1).isJsonNull()
                                ? VormBestand.state(tegel.get(1).getAsString()) : null;
                        t[m][2] = tegel.size() > 2 && !tegel.get(2).isJsonNull()
                                ? VormBestand.state(tegel.get(2).getAsString()) : null;
                    }
                    p.put(e.getKey(), t);
                }
            }
            paden = p = Collections.unmodifiableMap(p);
        }
        return p;
    }

    /** Tapijt: op de grondlaag vervangen door grove aarde en één laag hoger gelegd. */
    static boolean dun(BlockState s) { return s.getBlock() instanceof CarpetBlock; }

    // ─────────────────────── uitvoering (FIFO-rij) ───────────────────────

    static final class Klus {
        final ServerLevel lvl;
        final BlockPos o;            // minimale hoek
        final int bx, bz;            // footprint na rotatie
        final VormBestand v;
        final BlockState[] st;
        final int rot;               // 0-3 kwartslagen
        boolean buren;               // verbindende blokken rond de rand nalopen
        int gedaan;                  // blokken geplaatst tot nu toe
        private int kolom, y;
        private final int yLaag;     // laagste laag die gestempeld wordt
        private final int yHoog;     // hoogste laag die gestempeld wordt
        private final List<BlockPos> verbind = new ArrayList<>(); // hekken/muren/trappen
        private int fase; // 0 stempelen · 1 verbinden · 2 DecoWezens · 3 klaar
        private Runnable actie; // losse actie in de rij

        private Klus(ServerLevel lvl, BlockPos o, int bx, int bz, VormBestand v,
                     BlockState[] st, int rot, boolean wisBoven) {
            this.lvl = lvl; this.o = o.immutable(); this.bx = bx; this.bz = bz;
            this.v = v; this.st = st; this.rot = rot & 3;
            // At least layer -1 is always stamped, so a ground layer exists under every shape. A
            // clear job runs from -1 up to WIS_HOOGTE.
            this.yLaag = v == null ? -1 : Math.min(-1, v.ymin);
            // With wisBoven set, the height is always cleared up to at least WIS_HOOGTE, even when
            // the shape is lower.
            this.yHoog = wisBoven ? Math.max(WIS_HOOGTE, v == null ? 0 : v.ymax)
                                  : v.ymax;
            this.y = yLaag;
        }

        static Klus vorm(ServerLevel lvl, VormBestand v, int palet, BlockPos o, int rot,
                         boolean wisBoven) {
            boolean draai = (rot & 1) == 1;
            // The footprint is the rotated shape: w=5, d=3 with rot=1 gives bx=3, bz=5.
            return new Klus(lvl, o, draai ? v.d : v.w, draai ? v.w : v.d,
                    v, v.states(palet), rot, wisBoven);
        }

        static Klus wis(ServerLevel lvl, BlockPos o, int bx, int bz) {
            return new Klus(lvl, o, bx, bz, null, null, 0, true);
        }

        /** Klus die alleen de actie uitvoert zodra hij aan de beurt is. */
        static Klus actie(ServerLevel lvl, Runnable r) {
            // bx=bz=0, so the stamping loop would have nothing to do; werk() runs only the action.
            Klus k = new Klus(lvl, BlockPos.ZERO, 0, 0, null, null, 0, true);
            k.actie = r;
            return k;
        }

        /** Loop na het stempelen ook de verbindende blokken rond de rand na. */
        Klus metBuren() { this.buren = true; return this; }

        /** @param budget maximaal aantal geplaatste blokken deze beurt. @return true = klaar */
        boolean werk(int budget) {
            int start = gedaan;
            // Counts as one block, so tick() charges this action against the budget.
            if (actie != null) { actie.run(); gedaan++; return true; }
            if (fase == 0) {
                // Runs once per job. When resuming, y is already past yLaag or kolom is past 0.
                if (kolom == 0 && y == yLaag) DecoWezens.weg(lvl, o, bx, bz, WIS_HOOGTE);
                int n = bx * bz;
                while (kolom < n) {
                    // Column-by-column order: with bx=3, column 7 is wx=1, wz=2. When bx is 0, n
                    // is also 0 and nothing is divided.
                    int wx = kolom % bx, wz = kolom / bx;
                    while (y <= yHoog) {
                        BlockState s = blok(wx, y, wz);
                        if (s != null) {
                            BlockPos p = o.offset(wx, y, wz);
                            if (zet(lvl, p, s)) gedaan++;
                            if (verbindt(s)) verbind.add(p);
                        }
                        y++;
                        // Checked after y++, so when resuming, the work continues at the next cell
                        // of the same column.
                        if (gedaan - start >= budget) return false;
                    }
                    y = yLaag;
                    kolom++;
                }
                // Phases 1 and 2 always run whole in the same call, whatever the remaining budget.
                fase = 1;
            }
            if (fase == 1) {
                // overhang-blokken alleen plaatsen waar nu lucht is
                if (OVERHANG && v != null) {
                    int[] oh = v.overhang;
                    // Groups of four: x, y, z, palette index. An incomplete trailing group is
                    // skipped.
                    for (int i = 0; i + 3 < oh.length; i += 4) {
                        BlockPos p = o.offset(Draai.x(oh[i], oh[i + 2], v.w, v.d, rot),
                                oh[i + 1], Draai.z(oh[i], oh[i + 2], v.w, v.d, rot));
                        if (lvl.getBlockState(p).isAir()) {
                            BlockState s = Draai.state(st[oh[i + 3]], rot);
                            zet(lvl, p, s);
                            if (verbindt(s)) verbind.add(p);
                        }
                    }
                }
                // verbindende blokken aan hun buren aanpassen
                for (BlockPos p : verbind) {
                    BlockState s = lvl.getBlockState(p);
                    zet(lvl, p, Block.updateFromNeighbourShapes(s, lvl, p));
                }
                // de rand rondom, lagen 0-2
                if (buren) for (int wx = -1; wx <= bx; wx++) for (int wz = -1; wz <= bz; wz++) {
                    if (wx < 0 || wx >= bx || wz < 0 || wz >= bz) for (int yy = 0; yy <= 2; yy++) {
                        BlockPos p = o.offset(wx, yy, wz);
                        BlockState s = lvl.getBlockState(p);
                        if (verbindt(s)) zet(lvl, p, Block.updateFromNeighbourShapes(s, lvl, p));
                    }
                }
                // These updates are only counted now, after phase 1, so tick() still charges them
                // against the budget.
                gedaan += verbind.size();
                fase = 2;
            }
            if (fase == 2) {
                if (v != null) DecoWezens.zet(lvl, v, o, bx, bz, rot);
                fase = 3;
            }
            // After phase 3 a new call does nothing and returns true again.
            return true;
        }

        BlockState blok(int wx, int y, int wz) {
            if (v == null) {
                return y < 0 ? Blocks.DIRT.defaultBlockState()
                        : (y == 0 ? Blocks.GRASS_BLOCK.defaultBlockState()
                                  : Blocks.AIR.defaultBlockState());
            }
            // roteer footprint→vorm
            int lx, lz;
            switch (rot) {
                // Map world cells back to shape coordinates. With w=5, d=3 and rot=1, world cell
                // (0,0) is shape cell (0,2).
                case 1 -> { lx = wz; lz = v.d - 1 - wx; }
                case 2 -> { lx = v.w - 1 - wx; lz = v.d - 1 - wz; }
                case 3 -> { lx = v.w - 1 - wz; lz = wx; }
                default -> { lx = wx; lz = wz; }
            }
            if (y < v.ymin || y > v.ymax) {
                // buiten de vorm: aarde onder, gras op y=0, lucht erboven
                return y < 0 ? Blocks.DIRT.defaultBlockState()
                        : (y == 0 ? Blocks.GRASS_BLOCK.defaultBlockState()
                                  : Blocks.AIR.defaultBlockState());
            }
            BlockState s = st[v.at(lx, y, lz)];
            // Open ground in the shape becomes grass.
            if (y == 0 && s.isAir()) s = Blocks.GRASS_BLOCK.defaultBlockState();
            // tapijt op de grondlaag schuift een laag op, met grove aarde eronder
            if (y == 0 && GebouwVormen.dun(s)) s = GebouwVormen.ONDER_DUN;
            else if (y == 1 && s.isAir() && v.ymin <= 0
                    && GebouwVormen.dun(st[v.at(lx, 0, lz)])) s = st[v.at(lx, 0, lz)];
            return Draai.state(s, rot);
        }

    }


    /**
     * null becomes an empty string, so callers can chain without a null check.
     */
    static String norm(String s) { return s == null ? "" : s.toLowerCase(Locale.ROOT); }
}
