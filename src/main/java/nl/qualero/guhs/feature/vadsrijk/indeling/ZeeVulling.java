/*
 * Fills sea chunks column by column from pure coordinate functions, so any chunk can be generated
 * alone, in any order, and always gives the same result. vul accepts a chunk only if it lies
 * wholly inside the sea rectangle. For each column it asks vloer for the floor height, materiaal
 * for the floor block, rots for a rock top, and wolkDikte and wolkSoort for a cloud. hash01 and
 * the smooth value noise ruis2 drive all of these.
 */
package nl.qualero.guhs.feature.vadsrijk.indeling;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.Guhs;

/**
 * Vult de zee-chunks: steen en bodem, rotsen, water tot zeeniveau en
 * wolken op het water. Alles hangt alleen van de coördinaten af.
 */
public final class ZeeVulling {

    /**
     * Inclusive block bounds of the sea rectangle, checked by inZee.
     */
    public static final int MIN_X = -20 * 64;
    public static final int MAX_X = 7167;
    public static final int MIN_Z = -67 * 64;
    public static final int MAX_Z = 27 * 64;

    /**
     * ZEE is the highest water block. DIEP is the middle of the floor height range.
     */
    public static final int ZEE = 62;
    public static final int DIEP = 49;

    /**
     * Centre of the cloud-free circle in wolkDikte.
     */
    private static final int STAM_X = 1404;
    private static final int STAM_Z = -576;

    private ZeeVulling() {}

    public static boolean inZee(int x, int z) {
        return x >= MIN_X && x <= MAX_X && z >= MIN_Z && z <= MAX_Z;
    }

    // —— hoogtevelden ——————————————————————————

    static double hash01(long ix, long iz, int seed) {
        // Mixes the cell coordinates with the seed. Different seeds give independent fields over
        // the same grid. The long literals keep seed * 83492791 in long arithmetic.
        long v = (ix * 73856093L) ^ (iz * 19349663L) ^ (seed * 83492791L);
        v ^= v >> 13;
        v *= 1274126177L;
        v ^= v >> 16;
        // Keeps the low 16 bits, so the result lies in [0, 1) and never reaches 1.
        return (v & 0xFFFF) / 65536.0;
    }

    static double ruis2(double x, double z, double cel, int seed) {
        // Cell corners use floor, so negative coordinates fall into the correct cell.
        double gx = Math.floor(x / cel), gz = Math.floor(z / cel);
        double fx = x / cel - gx, fz = z / cel - gz;
        long ix = (long) gx, iz = (long) gz;
        // Smoothstep weights blend the four corner hashes with no visible seams at cell edges. The
        // result stays in [0, 1).
        double sx = fx * fx * (3 - 2 * fx), sz = fz * fz * (3 - 2 * fz);
        return hash01(ix, iz, seed) * (1 - sx) * (1 - sz)
                + hash01(ix + 1, iz, seed) * sx * (1 - sz)
                + hash01(ix, iz + 1, seed) * (1 - sx) * sz
                + hash01(ix + 1, iz + 1, seed) * sx * sz;
    }

    /** Zeebodemhoogte rond DIEP. */
    public static int vloer(int x, int z) {
        double n = ruis2(x, z, 56.0, 11);
        // The rounded offset runs from -2 to 2. For example, n = 0.5 gives offset 0 and a floor at
        // DIEP.
        return DIEP + (int) Math.floor((n - 0.5) * 5.0 + 0.5); // 47..51
    }

    /** Bodemsoort: 0 lichtblauwe terracotta, 1 zand, 2 grind. */
    public static int materiaal(int x, int z) {
        double m = ruis2(x, z, 23.0, 12);
        // For example, m = 0.2 gives 2 (gravel) and m = 0.8 gives 1 (sand). Everything in between
        // gives terracotta.
        return m < 0.30 ? 2 : (m > 0.74 ? 1 : 0);
    }

    // —— rotsen ————————————————————————

    private static final int[][] LAND = {
            VadsrijkZones.LAND_KAMP, VadsrijkZones.LAND_Z1, VadsrijkZones.LAND_Z2,
            VadsrijkZones.LAND_Z3, VadsrijkZones.LAND_Z4};
    /** Tegelwater-vakken waar geen rotsen mogen komen. */
    private static final int[][] TEGELVAKKEN = {
            {-704, -704, 767, 1215},
            {-128, -768, 1023, -705},
            {384, -1472, 1023, -769},
            {1024, -1024, 1727, -129},
            {1728, -768, 3199, -257}};
    /**
     * Side length of the rock grid. Each cell holds at most one rock.
     */
    private static final int ROTS_CEL = 72;

    /**
     * Euclidean distance from the point to a box laid out as {minX, minZ, maxX, maxZ}. A point
     * inside or on the box gives 0.
     */
    private static double doosAfstand(double x, double z, int[] b) {
        double dx = Math.max(Math.max(b[0] - x, x - b[2]), 0.0);
        double dz = Math.max(Math.max(b[1] - z, z - b[3]), 0.0);
        return Math.hypot(dx, dz);
    }

    /** {x, z, straal, top} of null. */
    static double[] rotsInCel(long cx, long cz) {
        // About 45% of cells get a rock candidate.
        if (hash01(cx, cz, 41) >= 0.45) return null;
        // The centre keeps a 12-block margin from the cell edges. The widest rock reach is 8 /
        // 0.75, about 10.7 blocks, so a rock never crosses its cell edge.
        double x = cx * ROTS_CEL + 12 + hash01(cx, cz, 42) * (ROTS_CEL - 24);
        double z = cz * ROTS_CEL + 12 + hash01(cx, cz, 43) * (ROTS_CEL - 24);
        double r = 3.0 + hash01(cx, cz, 44) * 5.0;
        int top = 63 + (int) (hash01(cx, cz, 45) * 8.0); // boven den water
        double land = Double.MAX_VALUE, tegel = Double.MAX_VALUE;
        for (int[] b : LAND) land = Math.min(land, doosAfstand(x, z, b));
        // Rocks only appear in a ring 30 to 260 blocks from the nearest land box.
        if (land < 30.0 || land > 260.0) return null; // te dicht bij of te ver van land
        for (int[] b : TEGELVAKKEN) tegel = Math.min(tegel, doosAfstand(x, z, b));
        if (tegel < r + 6.0) return null; // niet in of vlak bij de tegelvakken
        return new double[]{x, z, r, top};
    }

    /** Top van de rots op dit punt, of -1. */
    public static int rots(int x, int z) {
        // Looks only at the point's own cell. This is enough because of the margin kept in
        // rotsInCel.
        double[] r = rotsInCel(Math.floorDiv(x, ROTS_CEL), Math.floorDiv(z, ROTS_CEL));
        if (r == null) return -1;
        // w runs from 0.75 to 1.25 and wobbles the rock outline.
        double w = 1.0 + 0.5 * (ruis2(x, z, 5.0, 46) - 0.5);
        double d = Math.hypot(x - r[0], z - r[1]) * w / r[2];
        if (d >= 1.0) return -1;
        int g = vloer(x, z);
        // The profile rises from the floor to the top. d = 0 gives the full top, and d near 1
        // sinks to the floor. The result is rounded to the nearest block.
        int h = (int) Math.floor(g + (r[3] - g) * Math.pow(Math.max(0.0, 1.0 - d * d), 0.6) + 0.5);
        // If rounding leaves no height above the floor, the point counts as having no rock.
        return h > g ? h : -1;
    }

    /** Blok van de mod, of terug als het ontbreekt. */
    private static Block guhs(String id, Block terug) {
        Block b = BuiltInRegistries.BLOCK.getValue(Guhs.id(id));
        // Falls back to the given block when the lookup yields null or air.
        return b == null || b == Blocks.AIR ? terug : b;
    }

    // —— kolommen vullen ———————————————————————————————————————————————

    public static boolean vul(WorldGenLevel level, ChunkPos cp) {
        int x0 = cp.getMinBlockX(), z0 = cp.getMinBlockZ();
        int x1 = x0 + 16, z1 = z0 + 16;
        // The area is an axis-aligned rectangle, so having both corners inside means the whole
        // chunk is inside. Otherwise nothing is written and false is returned.
        if (!inZee(x0, z0) || !inZee(x1 - 1, z1 - 1)) return false;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        BlockState water = Blocks.WATER.defaultBlockState();
        BlockState steen = Blocks.STONE.defaultBlockState();
        // bodem, gekozen via materiaal()
        BlockState[] bodem = new BlockState[]{
                Blocks.LIGHT_BLUE_TERRACOTTA.defaultBlockState(),
                Blocks.SAND.defaultBlockState(),
                Blocks.GRAVEL.defaultBlockState()};
        // wolken, gekozen via wolkSoort()
        BlockState[] wolk = new BlockState[]{
                Blocks.WHITE_WOOL.defaultBlockState(),
                Blocks.WHITE_WOOL.defaultBlockState(),
                guhs("pluiswolblok", Blocks.WHITE_WOOL).defaultBlockState(),
                Blocks.WHITE_CONCRETE_POWDER.defaultBlockState()};
        // gesteentebanden van de rotsen
        BlockState[] rots = new BlockState[]{
                steen,
                Blocks.ANDESITE.defaultBlockState(),
                Blocks.TUFF.defaultBlockState(),
                Blocks.CALCITE.defaultBlockState()};
        for (int x = x0; x < x1; x++) {
            for (int z = z0; z < z1; z++) {
                int f = vloer(x, z);
                // vier lagen steen onder de bodem
                for (int y = f - 4; y < f; y++) {
                    // UPDATE_CLIENTS is used without the neighbour-update flag, so writes during
                    // generation trigger no block updates.
                    level.setBlock(m.set(x, y, z), steen, Block.UPDATE_CLIENTS);
                }
                // The rock bands below start at f, so in rock columns this floor block is
                // overwritten.
                level.setBlock(m.set(x, f, z), bodem[materiaal(x, z)], Block.UPDATE_CLIENTS);

                int r = rots(x, z);
                if (r > f) {
                    // golvende banden van ongeveer drie hoog
                    for (int y = f; y <= r; y++) {
                        // A sine wobble of up to ±3 tilts the bands. A per-column offset of 0 or 1
                        // shifts them further. The & 3 wraps the index into 0..3.
                        int band = ((y + (int) (3 * Math.sin(y * 0.2 + x * 0.05))) / 3
                                + (int) (hash01(x, z, 47) * 1.5)) & 3;
                        level.setBlock(m.set(x, y, z), rots[band], Block.UPDATE_CLIENTS);
                    }
                    // Rock tops run from 63 to 70, above ZEE. This loop only runs on the lower
                    // flanks.
                    for (int y = r + 1; y <= ZEE; y++) {
                        level.setBlock(m.set(x, y, z), water, Block.UPDATE_CLIENTS);
                    }
                    continue;
                }

                // water tot zeeniveau
                for (int y = f + 1; y <= ZEE; y++) {
                    level.setBlock(m.set(x, y, z), water, Block.UPDATE_CLIENTS);
                }
                int t = wolkDikte(x, z);
                if (t >= 1) {
                    // de wolk begint op zeeniveau en is t + 1 blokken hoog
                    BlockState w = wolk[wolkSoort(x, z)];
                    // Starts at ZEE, so the cloud replaces the surface water block. For example, t
                    // = 3 fills y 62 to 65.
                    for (int y = ZEE; y <= ZEE + t; y++) {
                        level.setBlock(m.set(x, y, z), w, Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Of de hoek van de chunk in zone Z5 ligt maar niet in zone Z4.
     */
    public static boolean zeeOnderTegel(ChunkPos cp) {
        int x0 = cp.getMinBlockX(), z0 = cp.getMinBlockZ();
        return VadsrijkZones.Zone.Z5.inVak(x0, z0) && !VadsrijkZones.Zone.Z4.inVak(x0, z0);
    }

    // —— wolken ——————————————————

    /** Golvende x-positie van de kloof op hoogte z. */
    static double kloofX(double z) {
        // Centre line of the gorge, swinging between about x = 1037 and 1095.
        return 1066.0 + 20.0 * Math.sin(z / 70.0) + 9.0 * Math.sin(z / 23.0 + 1.3);
    }

    /** Dikte van de wolk op dit punt; 0 is geen wolk. */
    public static int wolkDikte(int x, int z) {
        // rond de stam geen wolken
        if (Math.hypot(x - STAM_X, z - STAM_Z)
                < 384 - 122) return 0;
        // Two octaves are weighted 0.65 and 0.35, so n stays in [0, 1).
        double n = ruis2(x, z, 46.0, 5) * 0.65 + ruis2(x, z, 17.0, 6) * 0.35;
        double dk = Math.abs(x - kloofX(z));
        double band = 40.0 + 16.0 * (2.0 * ruis2(x, z, 23.0, 7) - 1.0);
        // Within 15 blocks of the gorge the threshold is 9. n cannot reach it, so the gorge stays
        // clear. The band around it, 24 to 56 blocks wide, gets the lower threshold and thicker
        // clouds.
        double drempel = dk < 15 ? 9.0 : (dk < band ? 0.30 : 0.52);
        // naar het oosten dunner
        double oost = Math.max(0, Math.min(1, (x - 1620) / 90.0));
        drempel += 0.22 * oost;
        // buiten het vak 1024..1727 x -1024..-129 afnemend
        double bx = Math.max(Math.max(1024 - x, x - 1728), 0);
        double bz = Math.max(Math.max(-1024 - z, z - -128), 0);
        // Reaches 1 at 70 blocks outside the box.
        double uit = Math.max(0, Math.min(1, Math.hypot(bx, bz) / 70.0));
        drempel += 0.55 * uit;
        // Worked example in the band, with n = 0.6, drempel 0.30 and no east or outside factors:
        // 0.3 × 26 = 7.8. Then 7.8 × 1.6 + 2 = 14.48, which gives t = 14.
        double dik = Math.max(0, Math.min(9, (n - drempel) * 26.0))
                * (1.0 - 0.60 * oost);
        if (dk < band) dik = dik * 1.6 + (dik > 0 ? 2 : 0);
        dik *= (1.0 - 0.70 * uit);
        return (int) dik;
    }

    /** Index 0..3 in de wolkenblokken. */
    static int wolkSoort(int x, int z) {
        // ruis2 is below 1, so the product is 0 to 3 before the modulo. Index 0 and 1 both hold
        // white wool, so wool is picked about twice as often as each other block.
        return (int) (ruis2(x, z, 7.0, 9) * 4) % 4;
    }
}
