package nl.qualero.guhs.feature.vadsrijk.stadsleven;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Index van plekken per chunk-kolom en hoogteband: grond, gras, daken, water, lampen
 * en zitplekken. Vakken worden beperkt per tick gescand en in een LRU-cache bewaard.
 */
public final class Plekken {

    /** Hoogte van een band in blokken. */
    static final int BAND = 8;
    private static final int MAX_VAKKEN = 900;

    public enum Soort {
        GROND,   // vloer met twee lege blokken erboven
        GRAS,    // grasachtige vloer
        DAK,     // dakachtige vloer minstens drie blokken boven de laagste vloer
        WATER,   // water met een leeg blok erboven
        LAMP,    // plek boven een lamp of lantaarn
        ZIT      // zitblok (bankje, stoel)
    }

    public record Plek(BlockPos pos, float yaw) {
        public Vec3 midden() {
            return new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        }
    }

    /**
     * Access order (third argument true) makes this an LRU cache. Every get in vak refreshes an
     * entry, and once more than MAX_VAKKEN are held the least recently used one is dropped.
     */
    private static final Map<Long, Vak> CACHE = new LinkedHashMap<>(256, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Vak> e) {
            return size() > MAX_VAKKEN;
        }
    };
    /**
     * Keyed by identity. Block states are shared instances, so the name tests for each state run
     * only once.
     */
    private static final Map<BlockState, Integer> AARD = new IdentityHashMap<>();

    // blok-aard, bits
    private static final int GRAS_B = 1, DAK_B = 2, LAMP_B = 4, ZIT_B = 8,
            BLAD_B = 16, GEEN_VLOER_B = 32;

    /** Hoeveel kolomscans er nog mogen; spreidt het scannen over de tijd. */
    static int budget = 2;
    /** Totaal aantal gescande vakken. */
    static int gescand;

    private Plekken() {}

    static void wis() {
        CACHE.clear();
        // budget is not reset here.
        AARD.clear();
        gescand = 0;
    }

    static int aantalVakken() {
        return CACHE.size();
    }

    private static final class Vak {
        /**
         * Indexed by Soort.ordinal(), with one list per kind.
         */
        final List<Plek>[] lijst = new List[Soort.values().length];

        Vak() {
            for (int i = 0; i < lijst.length; i++) lijst[i] = new ArrayList<>();
        }
    }

    private static long sleutel(int cx, int cz, int band) {
        // Packs cx and cz into 22 bits each and band into the top 20. Negative values keep their
        // low two's-complement bits, so cx = -1 becomes 0x3FFFFF. Keys stay distinct only while
        // chunk coordinates fit in a signed 22-bit range.
        return (cx & 0x3FFFFFL) | ((cz & 0x3FFFFFL) << 22) | ((band & 0xFFFFFL) << 44);
    }

    private static int aard(BlockState s) {
        Integer bekend = AARD.get(s);
        if (bekend != null) return bekend;
        String n = BuiltInRegistries.BLOCK.getKey(s.getBlock()).getPath();
        int k = 0;
        if (n.contains("grass_block") || n.contains("gras") || n.contains("moss_block")
                || n.contains("podzol")) k |= GRAS_B;
        if (n.contains("dakpan") || n.contains("stairs") || n.contains("slab") || n.contains("roof")
                || n.contains("shingle") || n.contains("planks") || n.contains("terracotta")
                || n.contains("wool") || n.contains("dak")) k |= DAK_B;
        if (n.contains("lantern") || n.contains("lantaarn") || n.contains("lampion")
                || n.endsWith("_lamp") || n.contains("lamp_")) k |= LAMP_B;
        if (n.startsWith("guh_bankje") || n.equals("guh_bank") || n.equals("bank_guh")
                || n.equals("guh_stoel") || n.equals("guh_hoofdbank") || n.equals("buizenbank")) k |= ZIT_B;
        if (n.contains("leaves") || n.contains("blad")) k |= BLAD_B;
        // Hekken, muurtjes, deuren, kettingen en dergelijke tellen niet als vloer.
        if (n.contains("fence") || n.contains("wall") || n.contains("pane") || n.contains("bars")
                || n.contains("door") || n.contains("chain") || n.contains("ladder") || n.contains("rail")
                || n.contains("sign") || n.contains("torch") || n.contains("candle") || n.contains("slinger")
                || n.contains("vlaggetjes") || n.contains("vadstouw") || n.contains("bed"))
            k |= GEEN_VLOER_B;
        AARD.put(s, k);
        return k;
    }

    /**
     * Scant elke kolom van een chunk binnen de band (van 12 onder tot 20 boven het
     * begin) en verzamelt de plekken per soort.
     */
    private static Vak scan(ServerLevel sl, LevelChunk c, int band) {
        Vak v = new Vak();
        // For band 8 this is y 52 to 84, which is 33 blocks. Neighbouring bands therefore overlap,
        // and one spot can be stored in several vakken.
        int y0 = band * BAND - 12, y1 = band * BAND + 20;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int bx = c.getPos().getMinBlockX(), bz = c.getPos().getMinBlockZ();
        // De kolom wordt van boven naar beneden gescand; vloeren met twee lege blokken
        // erboven worden eerst verzameld, zodat daarna de laagste vloer bekend is.
        List<Integer> vlakken = new ArrayList<>();
        List<Integer> daken = new ArrayList<>();
        for (int dx = 0; dx < 16; dx++)
            for (int dz = 0; dz < 16; dz++) {
                int x = bx + dx, z = bz + dz;
                vlakken.clear();
                daken.clear();
                // boven1 and boven2 say whether the one and two blocks above y are empty and dry.
                // Both start false, so y1 and y1 - 1 never count as floor.
                boolean boven1 = false, boven2 = false;
                for (int y = y1; y >= y0; y--) {
                    m.set(x, y, z);
                    BlockState s = c.getBlockState(m);
                    boolean leeg = s.getCollisionShape(sl, m).isEmpty();
                    boolean nat = !s.getFluidState().isEmpty();
                    int kenmerk = aard(s);
                    if (nat && s.getFluidState().is(FluidTags.WATER) && boven1 && y + 1 <= y1)
                        v.lijst[Soort.WATER.ordinal()].add(new Plek(new BlockPos(x, y, z), 0));
                    if ((kenmerk & ZIT_B) != 0 && boven1) {
                        float yaw = 0;
                        if (s.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                            Direction dir = s.getValue(BlockStateProperties.HORIZONTAL_FACING);
                            yaw = dir.toYRot();
                        }
                        v.lijst[Soort.ZIT.ordinal()].add(new Plek(new BlockPos(x, y, z), yaw));
                    }
                    if ((kenmerk & LAMP_B) != 0 && boven1 && boven2) // lamp met twee lege blokken erboven
                        v.lijst[Soort.LAMP.ordinal()].add(new Plek(new BlockPos(x, y + 1, z), 0));
                    // A floor is solid, holds no fluid, has two free blocks above, and is not a
                    // lamp, seat, leaves or non-floor block. Plekken are stored one block higher,
                    // where a Guh stands.
                    if (!leeg && !nat && boven1 && boven2
                            && (kenmerk & (LAMP_B | ZIT_B | BLAD_B | GEEN_VLOER_B)) == 0) {
                        vlakken.add(y);
                        if ((kenmerk & GRAS_B) != 0)
                            v.lijst[Soort.GRAS.ordinal()].add(new Plek(new BlockPos(x, y + 1, z), 0));
                        if ((kenmerk & DAK_B) != 0)
                            daken.add(y);
                    }
                    boven2 = boven1;
                    boven1 = leeg && !nat; // leeg en droog: hier is ruimte
                }
                if (!vlakken.isEmpty()) {
                    int laagste = Integer.MAX_VALUE;
                    for (int y : vlakken) laagste = Math.min(laagste, y);
                    for (int y : vlakken) {
                        // Dakachtige vloeren minstens drie blokken boven de laagste vloer tellen als dak.
                        boolean dak = y >= laagste + 3 && daken.contains(y);
                        // With the lowest floor at 64, dak-like blocks at 67 or higher become DAK,
                        // and at 66 they stay GROND.
                        v.lijst[(dak ? Soort.DAK : Soort.GROND).ordinal()]
                             .add(new Plek(new BlockPos(x, y + 1, z), 0));
                    }
                }
            }
        return v;
    }

    /** Haalt een vak uit de cache; scant alleen geladen chunks en alleen zolang er budget is. */
    @Nullable
    private static Vak vak(ServerLevel sl, int cx, int cz, int band, boolean magScannen) {
        long k = sleutel(cx, cz, band);
        Vak v = CACHE.get(k);
        // Budget is only spent on real scans of loaded chunks; cache hits cost nothing.
        if (v == null && magScannen && budget > 0) {
            LevelChunk c = sl.getChunkSource().getChunkNow(cx, cz);
            if (c == null) return null; // nog niet geladen: geen scan en geen budget verbruikt
            budget--;
            gescand++;
            v = scan(sl, c, band);
            // Empty results are cached too, so a chunk without spots is not scanned again until it
            // is evicted.
            CACHE.put(k, v);
            return v;
        }
        return v;
    }

    /** De band (laag van acht blokken) van een hoogte. */
    public static int band(double y) {
        // The shift by 3 equals division by BAND = 8 and must change with it. y = -1 gives band
        // -1.
        return Mth.floor(y) >> 3; // rondt ook negatieve hoogtes naar beneden af
    }

    static void verken(ServerLevel sl, Vec3 p, int straalChunks) {
        // Walks square rings outward from the chunk of p. Ring 0 is that chunk and ring r has 8r
        // chunks, so nearby chunks are scanned first. The walk stops as soon as the budget is
        // gone.
        int band = band(p.y);
        int pcx = Mth.floor(p.x) >> 4;
        int pcz = Mth.floor(p.z) >> 4;
        // ring voor ring naar buiten, zolang er budget is
        for (int r = 0; r <= straalChunks && budget > 0; r++)
            for (int dx = -r; dx <= r && budget > 0; dx++)
                for (int dz = -r; dz <= r && budget > 0; dz++)
                    if (Math.max(Math.abs(dx), Math.abs(dz)) == r)
                        vak(sl, pcx + dx, pcz + dz, band, true);
    }

    // ---- queries ---------------------------------------------------------

    /** Vanaf zoveel Guhs binnen {@link #DRUK_STRAAL} is een plek te druk. */
    static final int DRUK_MAX = 4;

    /** Een plek is smal als hooguit drie van de acht punten op drie blokken afstand
     * begaanbare grond op ongeveer dezelfde hoogte hebben. */
    static boolean smal(ServerLevel sl, BlockPos p) {
        int open = 0;
        // Points 3 blocks out on the axes and diagonals. open counts those with a floor within
        // 1.05 of p's height.
        for (int[] o : new int[][]{{3, 0}, {-3, 0}, {0, 3}, {0, -3}, {3, 3}, {3, -3}, {-3, 3}, {-3, -3}}) {
            double g = grondY(sl, p.getX() + o[0] + 0.5, p.getY(), p.getZ() + o[1] + 0.5);
            if (!Double.isNaN(g) && Math.abs(g - p.getY()) <= 1.05) open++;
        }
        return open <= 3;
    }

    /** Een plek mag niet als het er al te druk is. Een smalle plek mag alleen met kans
     * {@link #SMAL_KANS} en als er binnen {@link #SMAL_VRIJ} niemand is. */
    static boolean magDruk(ServerLevel sl, Plek pl, RandomSource r) {
        Vec3 m = pl.midden();
        // Four or more Guhs within 6 blocks rule the spot out before the more costly narrowness
        // test.
        if (StadsLeven.druk(m, DRUK_STRAAL) >= DRUK_MAX) return false;
        BlockPos vloer = pl.pos();
        return !smal(sl, vloer)
                || (r.nextDouble() < SMAL_KANS && StadsLeven.vrij(m, SMAL_VRIJ));
    }

    /**
     * Plekken van een soort in een ring rond `p`, willekeurig gemengd. Alleen al
     * gescande vakken tellen mee; is er niets bekend, dan is de lijst leeg.
     */
    public static List<Plek> rond(ServerLevel sl, Vec3 p, double rMin, double rMax, Soort s, RandomSource r) {
        List<Plek> uit = new ArrayList<>();
        int band = band(p.y);
        // Chunk span of the square of half-width rMax around p. The distance check below cuts it
        // down to the ring.
        int c0x = Mth.floor(p.x - rMax) >> 4, c1x = Mth.floor(p.x + rMax) >> 4;
        int c0z = Mth.floor(p.z - rMax) >> 4, c1z = Mth.floor(p.z + rMax) >> 4;
        for (int cx = c0x; cx <= c1x; cx++)
            for (int cz = c0z; cz <= c1z; cz++) {
                // Queries never scan, so chunks not yet in the cache add nothing.
                Vak v = vak(sl, cx, cz, band, false);
                if (v == null) continue;
                for (Plek pl : v.lijst[s.ordinal()]) {
                    double dx = pl.pos.getX() + 0.5 - p.x, dz = pl.pos.getZ() + 0.5 - p.z;
                    double d = dx * dx + dz * dz;
                    if (d < rMin * rMin || d > rMax * rMax) continue;
                    // Spots less than 4 blocks off p's height always count. The others count only
                    // when geenLeven is false for them.
                    if (Math.abs(pl.pos.getY() - p.y) < 4 || !StadsLeven.geenLeven(Vec3.atBottomCenterOf(pl.pos)))
                        uit.add(pl);
                }
            }
        // Shuffled with a java.util.Random seeded from r, so the order follows the given
        // RandomSource.
        Collections.shuffle(uit, new Random(r.nextLong()));
        // Bij grond, gras en zit vallen te drukke plekken af, tot hooguit MAX_KANDIDATEN.
        if (s == Soort.GROND || s == Soort.GRAS || s == Soort.ZIT) {
            List<Plek> ruim = new ArrayList<>();
            for (Plek pl : uit) {
                if (!magDruk(sl, pl, r)) continue;
                ruim.add(pl);
                if (ruim.size() >= MAX_KANDIDATEN) break;
            }
            return ruim;
        }
        return uit;
    }

    static final int MAX_KANDIDATEN = 64;

    /** Vrije straal en kans voor smalle plekken, en de straal waarin drukte geteld wordt. */
    static final double SMAL_VRIJ = 10, SMAL_KANS = 0.35, DRUK_STRAAL = 6;

    /** Vloerhoogte onder `x,z`, zoekend van `yHint` + 1 tot `yHint` - 2. NaN bij vloeistof,
     * een te hoge stap, geen ruimte erboven of geen vloer. */
    public static double grondY(ServerLevel sl, double x, double yHint, double z) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Covers four blocks, top down, and the first block with a collision shape decides.
        for (int y = Mth.floor(yHint) + 1; y >= Mth.floor(yHint) - 2; y--) {
            m.set(Mth.floor(x), y, Mth.floor(z));
            BlockState s = sl.getBlockState(m);
            if (!s.getFluidState().isEmpty()) return Double.NaN; // water/lava: dit is geen looppad
            VoxelShape vorm = s.getCollisionShape(sl, m);
            if (!vorm.isEmpty()) {
                // Top of the shape: a bottom slab at y = 64 gives 64.5. With yHint 64, anything
                // above 65.05 is rejected.
                double t = y + vorm.max(Direction.Axis.Y);
                if (t > yHint + 1.05) return Double.NaN; // muur/stijging die je niet neemt
                // Steekt de vorm boven het blok uit (zoals een hek) en is het blok erboven
                // ook vast, dan is dit geen vloer.
                BlockPos boven = m.above();
                BlockState b = sl.getBlockState(boven);
                if (!b.getCollisionShape(sl, boven).isEmpty() && t > boven.getY() + 0.01)
                    return Double.NaN;
                return t;
            }
        }
        return Double.NaN;
    }

    /**
     * Grove test of er in een rechte lijn van start naar eind te lopen is, in stapjes
     * van 0,4 blok met hooguit `maxStap` hoogteverschil per stap.
     */
    public static boolean loopbaar(ServerLevel sl, Vec3 start, Vec3 eind, double maxStap) {
        double d = Math.sqrt((eind.x - start.x) * (eind.x - start.x) + (eind.z - start.z) * (eind.z - start.z));
        // Takes at least one sample. A distance of 2 blocks gives 5 steps of 0.4.
        int n = Math.max(1, (int) Math.ceil(d / 0.4));
        double y = start.y;
        for (int i = 1; i <= n; i++) {
            double f = (double) i / n;
            double x = Mth.lerp(f, start.x, eind.x), z = Mth.lerp(f, start.z, eind.z);
            double g = grondY(sl, x, y, z);
            if (Double.isNaN(g) || Math.abs(g - y) > maxStap) return false;
            // net boven de vloer moet het vrij zijn
            BlockPos hoofd = BlockPos.containing(x, g + 0.6, z);
            if (!sl.getBlockState(hoofd).getCollisionShape(sl, hoofd).isEmpty()) return false;
            y = g;
        }
        // The walk must end within maxStap + 0.1 of eind's height.
        return Math.abs(y - eind.y) <= maxStap + 0.1;
    }

    /** Water met lucht erboven. */
    public static boolean water(ServerLevel sl, BlockPos p) {
        // Stricter than the scan: the block above must be air, not merely without collision.
        return sl.getFluidState(p).is(FluidTags.WATER) && sl.getBlockState(p.above()).isAir();
    }
}
