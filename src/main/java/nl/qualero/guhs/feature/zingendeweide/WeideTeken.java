/*
 * Draws terrain structures block by block: leaning columns of striped clay, arches, large and
 * small trees, crystal clusters, pools, a mound with a hollow, low rocks and winding ravines.
 * Every routine writes through a Zet callback and takes its randomness from the RandomSource it is
 * given, so the class keeps no state of its own. The larger routines reuse the shared helpers
 * hangend, oortjes, kruinBlob and tak, plus the small block-state factories. Because zet always
 * overwrites, the order of steps inside a routine decides which block wins where shapes overlap;
 * zacht is used where a step must not overwrite what is already there.
 */
package nl.qualero.guhs.feature.zingendeweide;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HangingMossBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Tekenroutines voor de zingende weide. Alles werkt op een {@link Zet}, die bepaalt
 * waar de blokken terechtkomen.
 */
public final class WeideTeken {
    private WeideTeken() {}

    /**
     * Write target for all drawing: callers decide where the coordinates land and what get
     * reports, and every routine here reads and writes only through it.
     */
    public interface Zet {
        /** Zet altijd een blok. */
        void zet(int x, int y, int z, BlockState state);

        /** Het blok dat er nu staat. */
        BlockState get(int x, int y, int z);

        /** Zet alleen op lucht, vervangbare blokken of vloeistof. */
        default void zacht(int x, int y, int z, BlockState state) {
            // The conditional write reads the current block first, so anything solid and not
            // replaceable is left alone; leaf blobs, flowers and crystal caps rely on this to keep
            // trunks, branches and terrain intact.
            BlockState s = get(x, y, z);
            if (s.isAir() || s.canBeReplaced() || !s.getFluidState().isEmpty()) {
                zet(x, y, z, state);
            }
        }
    }

    static BlockState defaultState(Block b) { return b.defaultBlockState(); }
    static BlockState s(Block b) { return defaultState(b); }

    static BlockState gras() { return defaultState(ZingendeWeideFeature.ZALMKLEI_GRAS.get()); }
    static BlockState groen() { return defaultState(ZingendeWeideFeature.ZEEGROEN_GRAS.get()); }
    static BlockState klei() { return defaultState(ZingendeWeideFeature.ZALMKLEI.get()); }

    /** Gestreepte zalmklei: per twee lagen wisselt het blok, in een cyclus van vijf. */
    static BlockState streep(int y) {
        // Every two layers share a value, and the pattern repeats every ten layers; for example
        // y=7 gives floorDiv 3 and stripe B, and y=-1 gives floorDiv -1, floorMod 4 and stripe A,
        // so the bands stay continuous below zero.
        int n = Math.floorMod(Math.floorDiv(y, 2), 5);
        return switch (n) {
            case 1, 4 -> defaultState(ZingendeWeideFeature.ZALMKLEI_STREEP_A.get());
            case 3 -> defaultState(ZingendeWeideFeature.ZALMKLEI_STREEP_B.get());
            default -> klei();
        };
    }

    static BlockState sap() { return defaultState(ZingendeWeideFeature.BUBBELSAP_BLOK.get()); }

    /**
     * Chooses the pink variant with probability roze, for example 0.3 gives about three pink
     * leaves in ten.
     */
    static BlockState blad(RandomSource r, double roze) {
        Block b = r.nextDouble() < roze
                ? ZingendeWeideFeature.BLADEREN_ROZE.get()
                : ZingendeWeideFeature.BLADEREN.get();
        // PERSISTENT is set so the placed leaves do not decay, even though they are not connected
        // to a vanilla log.
        return b.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
    }

    /** Willekeurig kristalblok: cyaan, lila of roze. */
    static BlockState kristal(RandomSource r) {
        // Each of the three colours comes up with equal chance.
        return switch (r.nextInt(3)) {
            case 0 -> defaultState(ZingendeWeideFeature.KRISTAL_CYAAN.get());
            case 1 -> defaultState(ZingendeWeideFeature.KRISTAL_LILA.get());
            default -> defaultState(ZingendeWeideFeature.KRISTAL_ROZE.get());
        };
    }

    /** Willekeurig kristalletje, gericht naar {@code op}. */
    static BlockState kristalletjes(RandomSource r, Direction op) {
        // Same colour draw as kristal, but the small variant also gets a FACING value; every
        // caller here passes UP so it stands on the block below.
        Block b = switch (r.nextInt(3)) {
            case 0 -> ZingendeWeideFeature.KRISTALLETJES_CYAAN.get();
            case 1 -> ZingendeWeideFeature.KRISTALLETJES_LILA.get();
            default -> ZingendeWeideFeature.KRISTALLETJES_ROZE.get();
        };
        return b.defaultBlockState()
                .setValue(BlockStateProperties.FACING, op);
    }

    /**
     * Outer and inner material of the ears drawn by oortjes.
     */
    static BlockState oorBuiten() { return defaultState(Blocks.PINK_TERRACOTTA); }
    static BlockState oorBinnen() { return defaultState(Blocks.PINK_WOOL); }

    // ------------------------------------------------------------------- zuilen

    /**
     * Zuil van gestreepte klei die naar boven smaller wordt en met (dx, dz) overhelt,
     * optioneel met een zeegroen kapje, oortjes en een sapbron in de wand.
     */
    public static void pilaar(Zet z, RandomSource r, int x0, int y0, int z0, int h, double rad, double dx, double dz,
                              int kap, boolean oortjes, boolean bron) {
        // The top radius is 65 percent of the base but at least 1.2; for example rad 4 gives 2.6,
        // and rad 1.5 gives 1.2.
        double topRad = Math.max(1.2, rad * 0.65); // naar boven smaller
        int top = y0 + h;
        // begint vier lagen onder de voet, zodat de zuil in de grond staat
        for (int y = y0 - 4; y <= top; y++) {
            // t stays 0 for the four buried layers and reaches 1 at the top, so the lean and the
            // narrowing only start at y0.
            double t = Mth.clamp((y - y0) / (double) h, 0.0, 1.0);       // 0 onder, 1 boven
            // The two layers at and just above the foot get 0.8 extra radius, and the sine term
            // shifts the radius by at most 0.25, with a phase that depends on x0 so neighbouring
            // columns ripple differently.
            double r0 = Mth.lerp(t, rad, topRad) + (y < y0 + 2 ? 0.8 : 0.0) // bredere voet
                    + Math.sin(y * 0.7 + x0) * 0.25;                      // lichte rimpel
            double cx = x0 + 0.5 + dx * t;                               // overhellen
            double cz = z0 + 0.5 + dz * t;
            // The loop is centred on floor(cx), and ddx and ddz measure from each block centre to
            // the leaning axis, so the disc follows the fractional lean instead of jumping by
            // whole blocks.
            int ri = (int) Math.ceil(r0);
            for (int a = -ri; a <= ri; a++) {
                for (int b = -ri; b <= ri; b++) {
                    double ddx = Math.floor(cx) + a + 0.5 - cx, ddz = Math.floor(cz) + b + 0.5 - cz;
                    if (ddx * ddx + ddz * ddz <= r0 * r0) {
                        // The top layer turns green only when there is no cap; with a cap the top
                        // stays striped and the cap covers it.
                        z.zet((int) Math.floor(cx) + a, y, (int) Math.floor(cz) + b,
                                y == top && kap == 0 ? groen() : streep(y));
                    }
                }
            }
        }
        // Top centre of the column, with the full lean applied (t=1).
        double tx = x0 + 0.5 + dx, tz = z0 + 0.5 + dz;
        if (kap > 0) { // zeegroen kapje
            // Cap radius is the top radius plus kap; for example topRad 2.6 and kap 2 give 4.6, so
            // blocks closer than 3.1 get two layers and the rim gets one.
            double kr = topRad + kap;
            int ki = (int) Math.ceil(kr);
            for (int a = -ki; a <= ki; a++) {
                for (int b = -ki; b <= ki; b++) {
                    double d = Math.sqrt(a * a + b * b);
                    if (d > kr) continue;
                    int x = (int) Math.floor(tx) + a, zz = (int) Math.floor(tz) + b;
                    // binnenin twee lagen dik, aan de rand één
                    int dik = d < kr - 1.5 ? 2 : 1;
                    // Only the upper layer is green; the second layer below it stays striped.
                    for (int k = 0; k < dik; k++)
                        z.zet(x, top - k, zz, k == 0 ? groen() : streep(top - k));
                    // Fringe is tried only outside topRad + 0.5, i.e. past the column edge, with a
                    // one-in-five chance and a length of 1 to 4 blocks; it starts from the lowest
                    // cap layer, and hangend begins one block under that.
                    if (d > topRad + 0.5 && r.nextInt(5) == 0)
                        hangend(z, x, top - dik + 1, zz, 1 + r.nextInt(4));       // franje
                    // A plant is tried on one cap block in six, only at least one block inside the
                    // rim.
                    if (oneIn(r, 6) && d < kr - 1.0) {
                        WeideFeatures.plantje(z, x, top + 1, zz, r);
                    }
                }
            }
        }
        // Ear spacing is round(topRad + kap/2), at least 2; for example topRad 2.6 and kap 2 give
        // 4. The ears are aligned along x or z at random.
        if (oortjes) oortjes(z, (int) Math.floor(tx), top + 1, (int) Math.floor(tz),
                Math.max(2, (int) Math.round(topRad + kap * 0.5)), r.nextBoolean());
        if (bron) {
            Direction d = Direction.Plane.HORIZONTAL.getRandomDirection(r);
            // The source height is 3 or more below the top, dropping up to h/3 - 1 further; the
            // max keeps the nextInt bound positive for columns shorter than 3.
            int by = top - 3 - r.nextInt(Math.max(1, h / 3));
            double t = (by - y0) / (double) h;
            // The radius at the source height is recomputed without the ripple or the foot
            // widening, so that the source lands just outside the smooth wall.
            double rr = Mth.lerp(t, rad, topRad);
            // Steps rr + 0.5 from the leaning axis in direction d; for example rr 3 puts the
            // source 3.5 blocks out, on the wall surface.
            int bx = (int) Math.floor(x0 + 0.5 + dx * t + d.getStepX() * (rr + 0.5));
            int bz = (int) Math.floor(z0 + 0.5 + dz * t + d.getStepZ() * (rr + 0.5));
            z.zet(bx, by, bz, sap());
            z.zet(bx, by - 1, bz, streep(by - 1));                        // klei eronder
            z.zet(bx + d.getClockWise().getStepX(), by, bz + d.getClockWise().getStepZ(), streep(by)); // en opzij
            z.zet(bx - d.getClockWise().getStepX(), by, bz - d.getClockWise().getStepZ(), streep(by));
        }
    }

    /**
     * True with chance 1/n; n must be positive.
     */
    private static boolean oneIn(RandomSource r, int n) {
        return r.nextInt(n) == 0;
    }

    /**
     * Twee roze oortjes aan weerszijden van (x, zz), {@code wijd} blokken uit het
     * midden, elk twee blokken dik.
     */
    public static void oortjes(Zet z, int x, int y, int zz, int wijd, boolean langsX) {
        // kant takes -1 and then +1, giving one ear on each side, wijd blocks from the centre
        // along x or z.
        for (int kant = -1; kant <= 1; kant += 2) {
            int ox = langsX ? x + kant * wijd : x, oz = langsX ? zz : zz + kant * wijd;
            // Each ear fills a 5-by-5 grid whose centre sits two blocks above y; cells with
            // squared distance above 5.2 are skipped, which cuts off the four corners (distance 8)
            // and leaves a rounded shape.
            for (int a = -2; a <= 2; a++) for (int b = 0; b <= 4; b++) {
                double dx = a, dy = b - 2;
                double d = dx * dx + dy * dy;
                if (d > 5.2) continue;
                // Only the centre and its four neighbours (squared distance at most 1) get the
                // inner material.
                BlockState st = d <= 1.2 && b >= 1 ? oorBinnen() : oorBuiten();
                int px = langsX ? ox + a : ox, pz = langsX ? oz : oz + a;
                z.zet(px, y + b, pz, st);
                // The second write shifts one block across the ear plane, giving the ear a
                // thickness of two.
                z.zet(langsX ? px : px + 1, y + b, langsX ? pz + 1 : pz, st);
            }
        }
    }

    /**
     * Hangend mos vanaf y naar beneden; stopt bij het eerste blok dat geen lucht is
     * en maakt het laatste stuk dan een punt.
     */
    public static void hangend(Zet z, int x, int y, int zz, int lengte) {
        // The mos block is placed hanging: the column grows downward from y-1 and only its lowest
        // block carries TIP.
        BlockState sliert = ZingendeWeideFeature.SLIERT.get().defaultBlockState();
        for (int i = 1; i <= lengte; i++) {
            // On reaching a non-air block, the block written just before is rewritten as a tip;
            // for example length 3 with a block at y-3 gives y-1 plain and y-2 tip. A blocked
            // first step (i=1) places nothing.
            if (!z.get(x, y - i, zz).isAir()) {
                if (i > 1) z.zet(x, y - i + 1, zz, sliert.setValue(HangingMossBlock.TIP, true));
                return;
            }
            z.zet(x, y - i, zz, sliert.setValue(HangingMossBlock.TIP, i == lengte));
        }
    }

    /**
     * Boog van gestreepte klei met een ellipsvormig gat, soms hangend mos onder de
     * binnenrand, en oortjes bovenop.
     */
    public static void boog(Zet z, RandomSource r, int x, int y0, int zz, int breed, int hoog, boolean langsX) {
        // For example breed 8 gives half 4, so the solid outline reaches six blocks to each side
        // and the opening three.
        double half = breed / 2.0;
        int dik = 3; // drie blokken diep
        for (int a = (int) -Math.ceil(half) - 2; a <= Math.ceil(half) + 2; a++) {
            for (int y = y0 - 3; y <= y0 + hoog + 3; y++) {
                // buitenellips min het binnengat
                double ox = a / (half + 2.0), oy = (y - y0) / (hoog + 2.0);
                // The outer ellipse has semi-axes half+2 and hoog+2 around (x, y0); the hole has
                // half-1 and hoog-1.5 and only counts from y0 up, so everything below y0 stays
                // solid as a buried foot down to y0-3.
                double ix = a / (half - 1.0), iy = (y - y0) / (hoog - 1.5);
                boolean buiten = ox * ox + oy * oy <= 1.0 && y >= y0 - 3;
                boolean gat = ix * ix + iy * iy < 1.0 && y >= y0;
                if (!buiten || gat) continue;
                // dik/2 is 1, so b runs -1..1 and the arch is three blocks thick across its plane.
                for (int b = -dik / 2; b <= dik / 2; b++) {
                    int px = langsX ? x + a : x + b, pz = langsX ? zz + b : zz + a;
                    // Only the highest block of each outer column, as computed by top, turns
                    // green.
                    z.zet(px, y, pz, y == top(y0, hoog, a, half) ? groen() : streep(y));
                }
            }
        }
        // mos onder de binnenrand
        for (int a = (int) -Math.floor(half) + 1; a <= Math.floor(half) - 1.0; a++) {
            // iy is the hole's height above y0 at offset a; ceil puts under at the arch block over
            // the hole, and hangend then grows downward into the opening. Each column has a
            // one-in-three chance.
            double iy = Math.sqrt(Math.max(0, 1 - (a / (half - 1.0)) * (a / (half - 1.0)))) * (hoog - 1.5);
            int under = y0 + (int) Math.ceil(iy);
            if (r.nextInt(3) == 0) {
                int px = langsX ? x + a : x, pz = langsX ? zz : zz + a;
                hangend(z, px, under, pz, 1 + r.nextInt(3));
            }
        }
        // oortjes bovenop de boog
        oortjes(z, x, y0 + hoog + 2, zz, Math.max(3, (int) (half * 0.55)), langsX);
    }

    /**
     * Highest y inside the outer ellipse at offset a; for example half 4, hoog 10 and a=3 give ox
     * 0.5, sqrt(0.75)*12 ≈ 10.39, so y0+10.
     */
    private static int top(int y0, int hoog, int a, double half) {
        double ox = a / (half + 2.0);
        return y0 + (int) Math.floor(Math.sqrt(Math.max(0, 1 - ox * ox)) * (hoog + 2));
    }

    // ------------------------------------------------------------------- groen

    /**
     * Grote boom: dikke stam met wortels, optioneel een gezicht, en een kruin van
     * bladerwolken met takken erin en hangend mos eronder.
     */
    public static void reuzenboom(Zet z, RandomSource r, int x, int y0, int zz, int hoog, boolean gezicht) {
        // hoge bomen krijgen een stam van 3x3, de rest 2x2
        int dik = hoog >= 24 ? 3 : 2;
        // The trunk grows from the corner (x, zz) in the positive x and z directions, from two
        // layers below y0 up to y0+hoog-1.
        BlockState stam = ZingendeWeideFeature.STAM.get().defaultBlockState();
        for (int y = y0 - 2; y < y0 + hoog; y++)
            for (int a = 0; a < dik; a++)
                for (int b = 0; b < dik; b++)
                    z.zet(x + a, y, zz + b, stam);   // begint twee lagen onder de grond

        // wortels: aan elke kant een paar kolommen die naar buiten toe lager worden
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // Each side gets 1 to 3 root columns, moving outward from the trunk face; on the axis
            // without a step the column picks a random position along the trunk.
            int len = 1 + r.nextInt(3);
            for (int i = 1; i <= len; i++) {
            int ox = x + (d.getStepX() > 0 ? dik - 1 + i : d.getStepX() < 0 ? -i : r.nextInt(dik));
            int oz = zz + (d.getStepZ() > 0 ? dik - 1 + i : d.getStepZ() < 0 ? -i : r.nextInt(dik));
                // Column i reaches up to y0+len-i; for example len 3 gives tops at y0+2, y0+1 and
                // y0, so the roots slope down away from the trunk.
                for (int y = y0 - 2; y < y0 + (len - i + 1) - 1 + 1; y++)
                    z.zet(ox, y, oz, ZingendeWeideFeature.HOUT.get().defaultBlockState());
            }
        }

        // gezicht in de stam, naar een willekeurige kant
        if (gezicht) {
            // The face sits 3 to 5 blocks above y0 on a random side.
            Direction d = Direction.Plane.HORIZONTAL.getRandomDirection(r);
            int gy = y0 + 3 + r.nextInt(3);
            // Picks the trunk block on side d: the far edge for a positive step, the near edge for
            // a negative step, and the middle on the other axis.
            int gx = x + (d.getStepX() > 0 ? dik - 1 : d.getStepX() < 0 ? 0 : dik / 2);
            int gz = zz + (d.getStepZ() > 0 ? dik - 1 : d.getStepZ() < 0 ? 0 : dik / 2);
            z.zet(gx, gy, gz, ZingendeWeideFeature.GEZICHT.get().defaultBlockState()
                    .setValue(HorizontalDirectionalBlock.FACING, d));
        }

        // kruin: een bladerwolk op de top en er omheen nog een paar
        double mx = x + dik / 2.0, mz = zz + dik / 2.0;
        // The crown centre mx, mz is the middle of the trunk, not the corner.
        int kruin = y0 + hoog;
        int blobs = 6 + r.nextInt(4);
        // Crown radius grows with height; for example hoog 30 gives 4.5 + 5.4 = 9.9, with 6 to 9
        // side blobs.
        double straal = 4.5 + hoog * 0.18;
        kruinBlob(z, r, mx, kruin, mz, straal, 0.3);
        for (int i = 0; i < blobs; i++) {
            // Side blobs lie 55 to 100 percent of the radius out, at a random angle.
            double hoek = r.nextDouble() * Math.PI * 2, ver = straal * (0.55 + r.nextDouble() * 0.45);
            double bx = mx + Math.cos(hoek) * ver, bz = mz + Math.sin(hoek) * ver;
            double by = kruin - 1.5 + r.nextDouble() * 3.0;               // rond de kruinhoogte
            // Each branch, from three below the crown to the blob centre, is drawn with zet before
            // its blob; the blob then writes only with zacht, so leaves do not replace the branch
            // unless its block counts as replaceable.
            tak(z, mx, kruin - 3, mz, bx, by, bz);                       // takken in de wolk
            kruinBlob(z, r, bx, by, bz, straal * (0.45 + r.nextDouble() * 0.2), 0.3);
        }
        // hier en daar mos onder de onderkant van de bladeren
        int si = (int) Math.ceil(straal * 1.4);
        // The square is 1.4 times the radius wide, and about one column in six tries to hang mos.
        for (int a = -si; a <= si; a++) {
            for (int b = -si; b <= si; b++) {
                if (r.nextInt(6) == 0) {
                    int px = (int) Math.floor(mx) + a, pz = (int) Math.floor(mz) + b;
                    // Scans downward for the first leaf with air directly below and hangs 2 to 7
                    // blocks there.
                    for (int y = kruin + 4; y >= kruin - (int) straal - 2; y--) {
                        if (z.get(px, y, pz).getBlock() instanceof LeavesBlock && z.get(px, y - 1, pz).isAir()) {
                            hangend(z, px, y, pz, 2 + r.nextInt(6));
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws a flattened, ragged leaf blob with zacht, so it fills only air, replaceable blocks and
     * fluid.
     */
    static void kruinBlob(Zet z, RandomSource r, double cx, double cy, double cz, double rad, double roze) {
        int ri = (int) Math.ceil(rad);
        // Vertical distance counts 1.6 times, so the blob is flatter; for example rad 5 gives ri
        // 5, and b runs from -3 to 4 (Java division rounds -5/2 to -2).
        for (int a = -ri; a <= ri; a++) for (int b = -ri / 2 - 1; b <= ri / 2 + 2; b++) for (int c = -ri; c <= ri; c++) {
            // Up to 0.8 of random extra distance per block roughens the edge.
            double d = Math.sqrt(a * a + (b * 1.6) * (b * 1.6) + c * c) + r.nextDouble() * 0.8;
            if (d <= rad) z.zacht((int) Math.floor(cx) + a, (int) Math.floor(cy) + b,
                    (int) Math.floor(cz) + c, blad(r, roze));
        }
    }

    /**
     * Draws a straight line of wood between two points.
     */
    static void tak(Zet z, double x0, double y0, double z0, double x1, double y1, double z1) {
        // One step per block along the longest axis; for example from (0,0,0) to (3.2,1,0.5) n is
        // 4 and five points are placed.
        int n = (int) Math.ceil(Math.max(Math.abs(x1 - x0), Math.max(Math.abs(y1 - y0), Math.abs(z1 - z0))));
        BlockState hout = ZingendeWeideFeature.HOUT.get().defaultBlockState();
        for (int i = 0; i <= n; i++) {
            // With n 0 both ends fall in one block, and the guard avoids dividing 0 by 0.
            double t = n == 0 ? 0 : i / (double) n;
            z.zet((int) Math.floor(Mth.lerp(t, x0, x1)), (int) Math.floor(Mth.lerp(t, y0, y1)),
                    (int) Math.floor(Mth.lerp(t, z0, z1)), hout);
        }
    }

    /**
     * Small tree: a single column of stem blocks from y0 up, with a leaf blob centred on the block
     * above the stem.
     */
    public static void boompje(Zet z, RandomSource r, int x, int y0, int zz) {
        // Height 4 to 7, crown radius 2.6 to 3.8.
        int hoog = 4 + r.nextInt(4);
        BlockState stam = ZingendeWeideFeature.STAM.get().defaultBlockState();
        for (int i = 0; i < hoog; i++) z.zet(x, y0 + i, zz, stam);
        double rad = 2.6 + r.nextDouble() * 1.2;
        kruinBlob(z, r, x + 0.5, y0 + hoog, zz + 0.5, rad, 0.25);
        for (int i = 0; i < 4; i++) {                      // wat mos onder de bladeren
            // Four tries within two blocks of the stem, each scanning down from two above the
            // crown for a leaf with air beneath.
            int px = x + r.nextInt(5) - 2, pz = zz + r.nextInt(5) - 2;
            for (int y = y0 + hoog + 2; y >= y0 + 2; y--) {
                if (z.get(px, y, pz).getBlock() instanceof LeavesBlock && z.get(px, y - 1, pz).isAir()) {
                    hangend(z, px, y, pz, 1 + r.nextInt(3));
                    break;
                }
            }
        }
    }

    // ---------------------------------------------------------------- kristal

    /** Groepje kristallen waarvan de bovenkant opzij kan schuiven, met losse
     *  kristalletjes eromheen. */
    public static void kristallen(Zet z, RandomSource r, int x, int y0, int zz) {
        // Places 2 to 5 crystals within two blocks of the centre; the first is 1 to 5 tall, the
        // others 1 to 3.
        int n = 2 + r.nextInt(4);
        for (int i = 0; i < n; i++) {
            int px = x + r.nextInt(5) - 2, pz = zz + r.nextInt(5) - 2;
            int h = 1 + r.nextInt(i == 0 ? 5 : 3);                       // de eerste mag hoger worden
            // lx and lz are each -1, 0 or 1, so the upper part can shift to any of the eight
            // neighbours or stay in place.
            int lx = r.nextInt(3) - 1, lz = r.nextInt(3) - 1;            // bovenste helft schuift opzij
            BlockState st = kristal(r);
            for (int y = 0; y < h; y++) {
                // Layers from h/2+1 up are shifted; for example h 5 shifts layers 3 and 4, and h 2
                // shifts nothing, which matches the cap offset using h >= 3.
                z.zet(px + (y >= h / 2 + 1 ? lx : 0), y0 + y, pz + (y >= h / 2 + 1 ? lz : 0), st);
            }
            // kristalletje bovenop
            z.zacht(px + (h >= 3 ? lx : 0), y0 + h, pz + (h >= 3 ? lz : 0), kristalletjes(r, Direction.UP));
        }
        // losse kristalletjes rondom, alleen op vaste grond
        for (int i = 0; i < 6; i++) {
            int px = x + r.nextInt(7) - 3, pz = zz + r.nextInt(7) - 3;
            // Six tries in a 7-by-7 square; a small crystal is set only where y0 is air and the
            // block below is not air and holds no fluid.
            if (z.get(px, y0, pz).isAir() && !z.get(px, y0 - 1, pz).isAir()
                    && z.get(px, y0 - 1, pz).getFluidState().isEmpty()) {
                z.zet(px, y0, pz, kristalletjes(r, Direction.UP));
            }
        }
    }

    // ------------------------------------------------------------------ water

    /**
     * Poel met bubbelsap en een oever van klei en gras; grote poelen krijgen soms
     * een eilandje met een bloemetje.
     */
    public static void poel(Zet z, RandomSource r, int x, int y0, int zz, double rx, double rz, int diep) {
        // The bounding box is one block larger than the radii so that the shore ring up to 1.55
        // fits.
        int ix = (int) Math.ceil(rx) + 1, iz = (int) Math.ceil(rz) + 1;
        BlockState rand = defaultState(ZingendeWeideFeature.GEPOLIJSTE_ZEEGROEN_STEEN.get());
        for (int a = -ix; a <= ix; a++) for (int b = -iz; b <= iz; b++) {
            // d is the squared normalised distance: up to 1 is water, from above 1 to 1.55 is
            // shore.
            double d = (a / rx) * (a / rx) + (b / rz) * (b / rz);
            int px = x + a, pz = zz + b;
            if (d <= 1.0) {
                // in het midden dieper, met drie lagen lucht erboven
                int bodem = y0 - 1 - (int) Math.round(diep * (1 - d * 0.6));
                // Fills with the liquid block below y0 and clears y0 to y0+3 to air, so whatever
                // stood above the pool is removed.
                for (int y = y0 + 3; y > bodem; y--)
                    z.zet(px, y, pz, y < y0 ? sap() : Blocks.AIR.defaultBlockState());
                // The bottom mixes polished stone where a+b is a multiple of 3 with clay
                // elsewhere.
                z.zet(px, bodem, pz, (a + b) % 3 == 0 ? rand : klei());
            } else if (d <= 1.55) {                                    // oever
                // Under the shore only air, fluid and replaceable blocks become clay, so nearby
                // liquid does not flow in from the sides.
                for (int y = y0 - diep - 1; y < y0; y++) {
                    BlockState s = z.get(px, y, pz);
                    if (s.isAir() || !s.getFluidState().isEmpty() || s.canBeReplaced())
                        z.zet(px, y, pz, klei());              // gaten onder de oever opvullen
                }
                // The shore surface is polished stone with two-thirds chance in the inner part (d
                // up to 1.3) and grass elsewhere.
                z.zet(px, y0 - 1, pz, d <= 1.3 && r.nextInt(3) > 0 ? rand : gras());
                for (int y = y0; y < y0 + 3; y++)              // vervangbare planten boven de oever weg
                    if (!z.get(px, y, pz).isAir() && z.get(px, y, pz).canBeReplaced())
                        z.zet(px, y, pz, Blocks.AIR.defaultBlockState());
                // About one shore block in fourteen gets a small crystal.
                if (r.nextInt(14) == 0) z.zet(px, y0, pz, kristalletjes(r, Direction.UP));
            }
        }
        // The island comes after the pool so it overwrites the liquid; it needs rx of at least 4.5
        // and a coin flip.
        if (rx >= 4.5 && r.nextBoolean()) {                            // eilandje in grote poelen
            int px = x + r.nextInt(3) - 1, pz = zz + r.nextInt(3) - 1;
            // A clay column from y0-diep-1 reaches below the deepest possible bottom, so the
            // island is always joined to the floor.
            for (int y = y0 - diep - 1; y < y0; y++) z.zet(px, y, pz, klei());
            z.zet(px, y0 - 1, pz, groen());
            z.zet(px, y0, pz, defaultState(ZingendeWeideFeature.ZINGBLOEMETJE_ROZE.get()));
        }
    }

    /** Heuveltje met een holte van 3x3, een ingang naar {@code deur}, en buiten een
     *  hek met lantaarn en een bloemetje. */
    public static void holletje(Zet z, RandomSource r, int x, int y0, int zz, Direction deur) {
        // The mound height falls with distance; for example at the centre round(3.3*0.9) = 3, so
        // layers y0-1 to y0+1 with green on top, and at d 3 only one green layer at y0-1.
        int rad = 3;
        for (int a = -rad; a <= rad; a++) {
            for (int b = -rad; b <= rad; b++) {
                double d = Math.sqrt(a * a + b * b);
                if (d > rad + 0.3) continue;
                int h = (int) Math.round((rad + 0.3 - d) * 0.9);
                for (int y = y0 - 1; y <= y0 + h - 1; y++)
                    z.zet(x + a, y, zz + b, y == y0 + h - 1 ? groen() : klei());
            }
        }
        // Carving after the mound clears a one-block-high 3-by-3 room at y0.
        for (int a = -1; a <= 1; a++)
            for (int b = -1; b <= 1; b++)
                z.zet(x + a, y0, zz + b, Blocks.AIR.defaultBlockState());
        // Clears steps 2 and 3 along deur, joining the room to the outside.
        for (int i = 2; i <= rad; i++)                                 // ingang
            z.zet(x + deur.getStepX() * i, y0, zz + deur.getStepZ() * i, Blocks.AIR.defaultBlockState());
        // Pink wool is placed in the floor under the centre of the room.
        z.zet(x, y0 - 1, zz, defaultState(Blocks.PINK_WOOL));
        // The fence stands one block past the mound edge, two blocks to the clockwise side of the
        // entrance.
        int lx = x + deur.getStepX() * (rad + 1) + deur.getClockWise().getStepX() * 2;
        int lz = zz + deur.getStepZ() * (rad + 1) + deur.getClockWise().getStepZ() * 2;
        z.zet(lx, y0, lz, defaultState(ZingendeWeideFeature.HEK.get()));
        // HANGING false makes the lantern stand on top of the fence.
        z.zet(lx, y0 + 1, lz, defaultState(Blocks.LANTERN).setValue(LanternBlock.HANGING, false));
        // The flower goes one block to the other side of the entrance and only with zacht, so it
        // never replaces solid ground.
        z.zacht(x + deur.getStepX() * (rad + 1) - deur.getClockWise().getStepX(), y0,
                zz + deur.getStepZ() * (rad + 1) - deur.getClockWise().getStepZ(),
                defaultState(ZingendeWeideFeature.ZINGBLOEMETJE_GEEL.get()));
    }

    /** Lage ronde rots van zeegroen steen met een bovenlaag in ringen. */
    public static void schildrots(Zet z, RandomSource r, int x, int y0, int zz) {
        // Radius 2 to 4; height round((rad+0.4-d)*0.75), so for example rad 4 at the centre gives
        // 3 layers, y0-1 to y0+1.
        int rad = 2 + r.nextInt(3);
        for (int a = -rad; a <= rad; a++) {
            for (int b = -rad; b <= rad; b++) {
                double d = Math.sqrt(a * a + b * b);
                if (d > rad + 0.4) continue;
                // Where h rounds to 0 the loop still writes one layer at y0-1, and that layer is
                // the top, so the edge lies flush with the ground.
                int h = (int) Math.round((rad + 0.4 - d) * 0.75);
                // The top layer is terracotta inside 35 percent of the radius, polished stone up
                // to 75 percent, and sand beyond.
                BlockState top = d < rad * 0.35 ? defaultState(Blocks.PINK_TERRACOTTA)
                        : d < rad * 0.75 ? defaultState(ZingendeWeideFeature.GEPOLIJSTE_ZEEGROEN_STEEN.get())
                        : defaultState(ZingendeWeideFeature.SCHILDJESZAND.get());
                for (int y = y0 - 1; y < y0 + h; y++)
                    z.zet(x + a, y, zz + b,
                            y == y0 + h - 1 ? top : defaultState(ZingendeWeideFeature.ZEEGROEN_STEEN.get()));
            }
        }
    }

    // --------------------------------------------------------------- kloven

    /**
     * Kronkelende kloof langs {@code dir}, in het midden het diepst en breedst, met
     * sap op de bodem, kristalletjes langs de kant en gestreepte wanden.
     */
    public static void kloof(Zet z, RandomSource r, int x, int y0, int zz, Direction dir, int lengte) {
        // dwars is the horizontal direction perpendicular to dir; the ravine is cut in slices
        // along dir.
        Direction dwars = dir.getClockWise();
        // A random phase of 0 to 6 shifts the meander so that ravines differ.
        double golf = r.nextDouble() * 6.0;
        for (int i = -lengte / 2; i <= lengte / 2; i++) {
            // t is 0 in the middle and 1 at the ends.
            double t = Math.abs(i) / (lengte / 2.0);
            // The middle depth is drawn fresh for each slice (7 to 11) and falls with t squared to
            // 1; for example t 0.5 and a draw of 9 give 9 + 0.25*(1-9) = 7.
            int diep = (int) Math.round(Mth.lerp(t * t, 7 + r.nextInt(5), 1.0));
            // The half-width is 3 in the middle and 2 at the ends.
            int breed = 1 + (int) Math.round(Mth.lerp(t, 2.2, 0.6));
            // The centre line moves sideways by up to three blocks, since Math.round(2.5) is 3.
            int mid = (int) Math.round(Math.sin(i * 0.22 + golf) * 2.5);   // kronkel
            // Each slice covers the open part plus one wall column on each side.
            for (int w = -breed - 1; w <= breed + 1; w++) {
                int px = x + dir.getStepX() * i + dwars.getStepX() * (w + mid);
                int pz = zz + dir.getStepZ() * i + dwars.getStepZ() * (w + mid);
                int bodem = y0 - 1 - diep;
                // Open cells are cleared from above the bottom up to y0+6, so anything standing
                // over the ravine is removed too.
                if (Math.abs(w) <= breed) {
                    for (int y = bodem + 1; y <= y0 + 6; y++)
                        z.zet(px, y, pz, Blocks.AIR.defaultBlockState());
                    // Only the centre line gets the liquid block, and only when the slice is
                    // deeper than 2; the clay one layer down seals the bottom.
                    z.zet(px, bodem, pz, w == 0 && diep > 2 ? sap() : klei());
                    z.zet(px, bodem - 1, pz, klei());
                    if (w != 0 && r.nextInt(7) == 0)
                        z.zet(px, bodem + 1, pz, kristalletjes(r, Direction.UP));
                } else {
                    // wanden: alles wat er staat wordt gestreept
                    for (int y = bodem; y < y0; y++) {
                        // Walls restripe only blocks that are not air, so caves or earlier cuts
                        // beside the ravine stay open.
                        BlockState s = z.get(px, y, pz);
                        if (!s.isAir()) z.zet(px, y, pz, streep(y));
                    }
                }
            }
        }
    }

    /** Of dit blok weidegrond is. */
    public static boolean grond(BlockState s) {
        // True for the four custom ground blocks: the two grasses, the sand and plain clay.
        return s.is(ZingendeWeideFeature.ZALMKLEI_GRAS.get())
                || s.is(ZingendeWeideFeature.ZEEGROEN_GRAS.get())
                || s.is(ZingendeWeideFeature.SCHILDJESZAND.get())
                || s.is(ZingendeWeideFeature.ZALMKLEI.get());
    }

    /**
     * Packs the coordinates into a BlockPos.
     */
    static BlockPos pos(int x, int y, int z) {
        return new BlockPos(x, y, z);
    }
}
