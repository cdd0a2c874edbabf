/*
 * Turns a shape setting into a map from local block positions to block states. `maak` first checks
 * whether the shape is allowed at the build level and passes the settings through `begrensd`.
 * `blokken` then picks the wall and edge blocks and mixes and builds the chosen shape. Most shapes
 * only supply an inside test to `vul`, which samples the b×h×d box and sorts each filled cell into
 * interior, side edge or top/bottom edge through `rand` and `buiten`. Bridge, spiral stair, helix,
 * guh, castle wall and text build their maps directly, and `Daken.trapvormen` is called on every
 * finished map.
 */
package nl.qualero.guhs.feature.bouwhulp.vormen;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import nl.qualero.guhs.feature.bouwhulp.keet.BouwNiveau;
import nl.qualero.guhs.feature.bouwhulp.kern.Ontwerp;

/** Generatoren voor 3D-vormen van blokken. */
public final class Vormen {

    public enum Vorm {
        BOL, KOEPEL, CILINDER, BOOG, TUNNEL, BRUG, PIRAMIDE, KEGEL, RING,
        /**
         * These four pass true, so they are allowed only when the build level permits nature
         * shapes.
         */
        ROTS(true), HEUVEL(true), BOOMKRUIN(true), EILAND(true),
        WENTELTRAP, HELIX, HART, GUH, TEKST, EI, HALVE_CILINDER, KASTEELMUUR;

        /** Alleen toegestaan als het bouwniveau natuurvormen toestaat. */
        public final boolean natuur;

        Vorm() {
            this(false);
        }

        Vorm(boolean natuur) {
            this.natuur = natuur;
        }

        /**
         * floorMod wraps any integer onto the 21 constants, so van(-1) gives KASTEELMUUR and
         * van(21) gives BOL instead of throwing.
         */
        public static Vorm van(int i) {
            return values()[Math.floorMod(i, values().length)];
        }

        /**
         * Locale.ROOT keeps the lowercase id independent of the default locale, e.g.
         * HALVE_CILINDER becomes "halve_cilinder".
         */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        public boolean mag(BouwNiveau n) {
            // TEKST depends only on bloktekst. Any other shape without the natuur flag is always
            // allowed; nature shapes also need natuurvormen.
            return this == TEKST ? n.bloktekst() : !natuur || n.natuurvormen();
        }
    }

    private Vormen() {
    }

    /** Bouwt het ontwerp van een instelling; leeg als de vorm op dit bouwniveau niet mag. */
    public static Ontwerp maak(VormInstelling instelling, BouwNiveau niveau) {
        // A shape that is not allowed yields an empty design rather than an error.
        if (!instelling.vorm().mag(niveau)) {
            return Ontwerp.van(Map.of());
        }
        return Ontwerp.van(blokken(instelling.begrensd(niveau.maxVorm)));
    }

    /**
     * Inside test for one cell, in cell coordinates from 0 to b-1, h-1 and d-1.
     */
    private interface Binnen {
        boolean in(int x, int y, int z);
    }

    public static Map<BlockPos, BlockState> blokken(VormInstelling v) {
        int b = v.b();
        int h = v.h();
        int d = v.d();
        int t = v.dikte();

        // The shape's default block is passed to eerste; the resulting single block also seeds the
        // default edge block and the default wall mix.
        var wand = v.wand().eerste(standaardWand(v.vorm()));
        var rand = v.rand().eerste(standaardRand(v.vorm(), wand));
        // A mix the user gave is used as is; an empty one falls back to the shape's default mix,
        // and an empty edge mix to a mix of just the edge block.
        Mix mw = v.wand().isLeeg() ? standaardMix(v.vorm(), wand) : v.wand();
        Mix mr = v.rand().isLeeg() ? Mix.van(rand) : v.rand();

        // Half extents as doubles; for an odd width the centre falls in the middle of a cell.
        double hx = b / 2.0;
        double hz = d / 2.0;
        Map<BlockPos, BlockState> uit = switch (v.vorm()) {
            // nx maps cell centres into [-1,1], e.g. b=5 gives -0.8 for x=0 and 0 for x=2, so this
            // is an ellipsoid filling the box.
            case BOL -> vul(b, h, d, (x, y, z) -> sq(nx(x, b)) + sq(nx(y, h)) + sq(nx(z, d)) <= 1,
                    v.hol(), t, mw, mr, false, false);
            // y is measured from the floor instead of the centre, so only the upper half of the
            // ellipsoid remains, with its widest ring on layer 0.
            case KOEPEL -> vul(b, h, d, (x, y, z) -> sq(nx(x, b)) + sq((y + 0.5) / h) + sq(nx(z, d)) <= 1,
                    v.hol(), t, mw, mr, false, false);
            case CILINDER -> vul(b, h, d, (x, y, z) -> sq(nx(x, b)) + sq(nx(z, d)) <= 1,
                    v.hol(), t, mw, mr, false, false);
            case BOOG -> {
                // Filled where a cell lies outside an inner ellipse based on the floor, which
                // leaves an opening. With b=7, h=5, t=1 the radii are 2.5 and 4, so (3,0) stays
                // empty and (0,0) is filled at 1.44.
                double rx = Math.max(0.5, hx - t);
                double ry = Math.max(0.5, h - t);
                yield vul(b, h, d, (x, y, z) -> sq((x + 0.5 - hx) / rx) + sq((y + 0.5) / ry) > 1,
                        false, t, mw, mr, false, false);
            }
            case TUNNEL -> {
                // recht onderstuk met een halfronde bovenkant, open aan alle zijkanten
                double rug = Math.min(hx, h);
                yield vul(b, h, d, (x, y, z) -> {
                    double boven = h - rug;
                    return y + 0.5 < boven || sq((x + 0.5 - hx) / hx) + sq((y + 0.5 - boven) / rug) <= 1;
                }, true, t, mw, mr, true, true);
            }
            case BRUG -> brug(b, h, d, mw, mr);
            case PIRAMIDE -> vul(b, h, d, (x, y, z) -> {
                // Half width shrinks linearly to zero at the top; the 0.01 lets cells lying
                // exactly on the slope count as inside.
                double f = 1.0 - (double) y / h;
                return Math.abs(x + 0.5 - hx) <= hx * f + 0.01 && Math.abs(z + 0.5 - hz) <= hz * f + 0.01;
            }, v.hol(), t, mw, mr, false, false);
            case KEGEL -> vul(b, h, d, (x, y, z) -> {
                double r = 1.0 - (double) y / h;
                return sq(nx(x, b)) + sq(nx(z, d)) <= r * r;
            }, v.hol(), t, mw, mr, false, false);
            case RING -> {
                // Inner radius as a fraction of the outer one, e.g. b=d=10, t=2 gives 0.6,
                // compared squared (0.36) with r. Clamped at 0 when the wall is half the width or
                // more.
                double binnen = Math.max(0, 1 - 2.0 * t / Math.min(b, d));
                yield vul(b, h, d, (x, y, z) -> {
                    double r = sq(nx(x, b)) + sq(nx(z, d));
                    return r <= 1 && r >= binnen * binnen;
                }, false, t, mw, mr, false, false);
            }
            case ROTS -> vul(b, h, d, (x, y, z) -> {
                double dy = nx(y, h);
                // Scaling dy by 0.7 below the centre widens the lower half. Because ruis lies in
                // [0,1], the limit varies between 0.65 and 1.35 for a lumpy surface.
                return sq(nx(x, b)) + sq(dy < 0 ? dy * 0.7 : dy) + sq(nx(z, d))
                        <= 1.0 + (ruis(x, y, z, 3.5) - 0.5) * 0.7;
            }, v.hol(), t, mw, mr, false, false);
            case HEUVEL -> vul(b, h, d, (x, y, z) -> {
                double r = sq(nx(x, b)) + sq(nx(z, d));
                // Height field: the noise is sampled at y=0, so each column gets a single top
                // height of h·(1-r) times a factor from 0.8 to 1.2.
                double top = h * Math.max(0, 1 - r) * (0.8 + 0.4 * ruis(x, 0, z, 4.0));
                return r <= 1 && y + 0.5 <= top;
            }, false, t, mw, mr, false, false);
            // Limit varies between 0.55 and 1.35, giving a ragged crown.
            case BOOMKRUIN -> vul(b, h, d,
                    (x, y, z) -> sq(nx(x, b)) + sq(nx(y, h)) + sq(nx(z, d)) <= 0.95 + (ruis(x, y, z, 2.5) - 0.5) * 0.8,
                    false, t, mw, mr, false, false);
            case EILAND -> vul(b, h, d, (x, y, z) -> {
                // Top slab of 1 to 3 layers (h/4 clamped), e.g. h=12 gives 3. For h=1 the slab is
                // the whole shape, so the division below is never reached with h-plaat equal to 0.
                int plaat = Math.max(1, Math.min(3, h / 4));
                double r = sq(nx(x, b)) + sq(nx(z, d));
                double wiebel = (ruis(x, y, z, 3.0) - 0.5) * 0.35;
                if (y >= h - plaat) {
                    return r <= 1 + wiebel;
                }
                // Below the slab the allowed radius squared grows as ((y+1)/(h-plaat))^1.6, so the
                // underside narrows to a point; wiebel adds up to ±0.175.
                double f = Math.pow((y + 1.0) / (h - plaat), 0.8);
                return r <= f * f + wiebel;
            }, false, t, mw, mr, false, false);
            case WENTELTRAP -> wenteltrap(b, h, d, v.hol(), mw, mr);
            case HELIX -> helix(b, h, d, mw, mr);
            case HART -> vul(b, h, d, (x, y, z) -> {
                // Implicit heart-surface inequality. Block y is the formula's vertical axis and
                // block z its depth, scaled and shifted 0.1 so the heart fills the box.
                double X = nx(x, b) * 1.25;
                double Z = ((y + 0.5) / h * 2 - 1) * 1.25 + 0.1;
                double Y = nx(z, d) * 0.9;
                double a = X * X + 2.25 * Y * Y + Z * Z - 1;
                return a * a * a - X * X * Z * Z * Z - 0.1125 * Y * Y * Z * Z * Z <= 0;
            }, v.hol(), t, mw, mr, false, false);
            // With no edge mix given, the eyes become black concrete.
            case GUH -> guh(b, h, d, v.hol(), t, mw, mr, v.rand().isLeeg());
            case TEKST -> {
                String tekst = v.tekst().replace("<3", "♥");
                // Each character is taken to need 6 columns per scale step of h/7. For b=23, h=7
                // that allows 4 characters; for h=14 it allows 2. Longer text is cut off.
                int past = Math.max(1, (b + 1) / (6 * Math.max(1, h / 7)));
                yield BlokTekst.maak(tekst.substring(0, Math.min(tekst.length(), past)), h, d, mw);
            }
            case EI -> vul(b, h, d, (x, y, z) -> {
                // a runs from -1 at the bottom to 1 at the top; the 1-0.18a factor widens the
                // lower half, e.g. radius 0.944 at a=-0.5 and 0.788 at a=0.5.
                double a = (y + 0.5) / h * 2 - 1;
                double r = Math.sqrt(Math.max(0, 1 - a * a)) * (1 - 0.18 * a);
                return sq(nx(x, b)) + sq(nx(z, d)) <= r * r;
            }, v.hol(), t, mw, mr, false, false);
            // Axis along X with a half disc in y and z; openX keeps the two flat ends from
            // counting as edge.
            case HALVE_CILINDER -> vul(b, h, d,
                    (x, y, z) -> sq((y + 0.5) / h) + sq(nx(z, d)) <= 1, v.hol(), t, mw, mr, true, false);
            case KASTEELMUUR -> kasteelmuur(b, h, d, mw, mr);
        };
        Daken.trapvormen(uit);
        return uit;
    }

    /**
     * Vult alle vakken waarvoor {@code binnen} waar is. Randvakken aan boven- of onderkant krijgen
     * de randmix, randvakken aan de zijkanten de wandmix; binnenvakken worden lucht bij holle
     * vormen en anders wand.
     *
     * @param openX buiten het vak op ±X telt niet als rand
     * @param openZ idem op ±Z
     */
    private static Map<BlockPos, BlockState> vul(int b, int h, int d, Binnen binnen, boolean hol,
                                                 int dikte, Mix wand, Mix rand, boolean openX, boolean openZ) {
        // Precomputed once so that rand can look up neighbours without running the lambda again.
        // Index (x*h+y)*d+z, e.g. (1,0,1) in a 2×2×2 box is 5.
        boolean[] in = new boolean[b * h * d];
        for (int x = 0; x < b; x++) {
            for (int y = 0; y < h; y++) {
                for (int z = 0; z < d; z++) {
                    in[(x * h + y) * d + z] = binnen.in(x, y, z);
                }
            }
        }
        Map<BlockPos, BlockState> uit = new LinkedHashMap<>();
        for (int x = 0; x < b; x++) {
            for (int y = 0; y < h; y++) {
                for (int z = 0; z < d; z++) {
                    if (!in[(x * h + y) * d + z]) {
                        continue;
                    }
                    BlockPos p = new BlockPos(x, y, z);
                    // Hollow shapes treat cells up to dikte deep as edge, forming the shell. Solid
                    // shapes use depth 1, so only the outer skin is edge and the rest is filled
                    // with wall.
                    int rand1 = rand(in, b, h, d, x, y, z, hol ? dikte : 1, openX, openZ);
                    if (rand1 == 0) {
                        uit.put(p, hol ? Blocks.AIR.defaultBlockState() : staat(wand.kies(p, Blocks.STONE)));
                    } else {
                        // Value 2 (top or bottom) takes the edge mix and value 1 (side) the wall
                        // mix.
                        uit.put(p, staat((rand1 == 2 ? rand : wand).kies(p, Blocks.STONE)));
                    }
                }
            }
        }
        return uit;
    }

    /** 0 = binnenin, 1 = zijrand, 2 = boven- of onderrand — tot dikte vakken diep. */
    private static int rand(boolean[] in, int b, int h, int d, int x, int y, int z,
                            int dikte, boolean openX, boolean openZ) {
        // Distances are tried from 1 upwards, and at each distance vertical before horizontal. A
        // cell one step from a side and two from the top therefore gets 1, not 2.
        for (int k = 1; k <= dikte; k++) {
            if (buiten(in, b, h, d, x, y + k, z, false, false) || buiten(in, b, h, d, x, y - k, z, false, false)) {
                return 2;
            }
            if (buiten(in, b, h, d, x + k, y, z, openX, openZ) || buiten(in, b, h, d, x - k, y, z, openX, openZ)
                    || buiten(in, b, h, d, x, y, z + k, openX, openZ)
                    || buiten(in, b, h, d, x, y, z - k, openX, openZ)) {
                return 1;
            }
        }
        return 0;
    }

    private static boolean buiten(boolean[] in, int b, int h, int d, int x, int y, int z,
                                  boolean openX, boolean openZ) {
        // Only one coordinate differs from an in-range cell, so the order of these checks never
        // mixes axes. An open side reports inside.
        if (x < 0 || x >= b) {
            return !openX;
        }
        if (z < 0 || z >= d) {
            return !openZ;
        }
        // Above and below the box always counts as outside, whatever the open flags.
        if (y < 0 || y >= h) {
            return true;
        }
        return !in[(x * h + y) * d + z];
    }

    /** Een boogbrug met een dek en relingen langs de randen. */
    private static Map<BlockPos, BlockState> brug(int b, int h, int d, Mix wand, Mix rand) {
        Map<BlockPos, BlockState> uit = new LinkedHashMap<>();
        // The deck sits two layers below the top, leaving one layer for the railing; for h below 2
        // it drops to layer 0.
        int dek = Math.max(0, h - 2);
        double hx = b / 2.0;
        // The arch ellipse is 1.5 cells narrower than half the width, so piers remain at both
        // ends.
        double rx = Math.max(0.5, hx - 1.5);
        double ry = Math.max(0.5, dek - 0.5);
        for (int x = 0; x < b; x++) {
            for (int z = 0; z < d; z++) {
                for (int y = 0; y < dek; y++) {
                    if (sq((x + 0.5 - hx) / rx) + sq((y + 0.5) / ry) > 1) {
                        BlockPos p = new BlockPos(x, y, z);
                        uit.put(p, staat(wand.kies(p, Blocks.STONE_BRICKS)));
                    }
                }
                BlockPos p = new BlockPos(x, dek, z);
                uit.put(p, staat(rand.kies(p, Blocks.OAK_PLANKS)));
                // Railings only on the two outer z rows, and only when the bridge is at least 3
                // deep.
                if ((z == 0 || z == d - 1) && h >= 2 && d >= 3) { // relingmuurtje op de rand
                    BlockPos q = new BlockPos(x, dek + 1, z);
                    var f = Familie.van(wand.eerste(Blocks.STONE_BRICKS));
                    // A wall block from the wall block's family is used when Familie supplies one,
                    // otherwise a block from the wall mix.
                    uit.put(q, f.muur() != null ? f.muur().defaultBlockState()
                            : staat(wand.kies(q, Blocks.STONE_BRICKS)));
                }
            }
        }
        return uit;
    }

    /** Een wenteltrap die om een eigen kolom draait, met twee treden per verdieping. */
    private static Map<BlockPos, BlockState> wenteltrap(int b, int h, int d, boolean hol,
                                                        Mix wand, Mix rand) {
        Map<BlockPos, BlockState> uit = new LinkedHashMap<>();
        double cx = (b - 1) / 2.0;
        double cz = (d - 1) / 2.0;
        // At least 1.5; one cell less when hollow, leaving room for the outer wall ring.
        double r = Math.max(1.5, Math.min(b, d) / 2.0 - (hol ? 1 : 0));
        var trap = Familie.van(wand.eerste(Blocks.OAK_PLANKS)).trap();
        for (int y = 0; y < h; y++) {
            BlockPos as = new BlockPos((int) Math.round(cx), y, (int) Math.round(cz));
            uit.put(as, staat(rand.kies(as, Blocks.OAK_LOG)));
            for (int sector = 0; sector < 2; sector++) {
                // Two treads per layer at half steps, so the stair turns once every 12 layers.
                double a = (y + sector * 0.5) * Math.PI * 2 / 12;
                // A quarter turn ahead of the tread angle, so stairs face along the direction of
                // travel.
                Direction op = richting(a + Math.PI / 2);
                // Half steps along the radius make sure every cell on the ray is hit; rounding
                // hits some twice and the later put just overwrites.
                for (double s = 1.0; s <= r; s += 0.5) {
                    BlockPos p = new BlockPos((int) Math.round(cx + Math.cos(a) * s), y,
                            (int) Math.round(cz + Math.sin(a) * s));
                    // Treads skip the axis column and anything that rounds outside the box.
                    if (!p.equals(as) && p.getX() >= 0 && p.getZ() >= 0 && p.getX() < b && p.getZ() < d) {
                        // When the wall block has no stair variant, the tread is a plain block
                        // from the wall mix.
                        uit.put(p, trap != null
                                ? trap.defaultBlockState().setValue(StairBlock.FACING, op)
                                : staat(wand.kies(p, Blocks.OAK_PLANKS)));
                    }
                }
            }
            if (hol) { // muurring langs de buitenrand
                for (int x = 0; x < b; x++) {
                    for (int z = 0; z < d; z++) {
                        double rr = sq(nx(x, b)) + sq(nx(z, d));
                        // Keeps a band roughly 1.6 cells wide inside the outer ellipse, e.g.
                        // min(b,d)=10 keeps rr above 0.4624.
                        if (rr <= 1 && rr > sq(1 - 1.6 / Math.min(b, d) * 2)) {
                            BlockPos p = new BlockPos(x, y, z);
                            uit.put(p, staat(wand.kies(p, Blocks.STONE_BRICKS)));
                        }
                    }
                }
            }
        }
        return uit;
    }

    /** Twee draden die in tegenfase rond het midden lopen, met dwarsstrepen ertussen. */
    private static Map<BlockPos, BlockState> helix(int b, int h, int d, Mix wand, Mix rand) {
        Map<BlockPos, BlockState> uit = new LinkedHashMap<>();
        double cx = (b - 1) / 2.0;
        double cz = (d - 1) / 2.0;
        double rx = Math.max(0.5, (b - 1) / 2.0);
        double rz = Math.max(0.5, (d - 1) / 2.0);
        for (int y = 0; y < h; y++) {
            // One full turn every 16 layers.
            double a = y * Math.PI * 2 / 16;
            for (int kant = 0; kant < 2; kant++) {
                // The second strand runs half a turn behind the first.
                double k = a + kant * Math.PI;
                BlockPos p = new BlockPos((int) Math.round(cx + Math.cos(k) * rx), y,
                        (int) Math.round(cz + Math.sin(k) * rz));
                uit.put(p, staat(wand.kies(p, Blocks.PINK_CONCRETE)));
            }
            // Rungs on layers 1, 4, 7 and onwards.
            if (y % 3 == 1) { // elke derde laag een dwarsstreep door de as
                for (double s = -0.8; s <= 0.8; s += 0.2) {
                    BlockPos p = new BlockPos((int) Math.round(cx + Math.cos(a) * rx * s), y,
                            (int) Math.round(cz + Math.sin(a) * rz * s));
                    // putIfAbsent keeps the strand blocks where a rung overlaps them.
                    uit.putIfAbsent(p, staat(rand.kies(p, Blocks.WHITE_CONCRETE)));
                }
            }
        }
        return uit;
    }

    /** Een guh-kop met twee oren en ogen op de voorkant. */
    private static Map<BlockPos, BlockState> guh(int b, int h, int d, boolean hol, int t,
                                                 Mix wand, Mix rand, boolean zwarteOgen) {
        double hx = b / 2.0;
        double hz = d / 2.0;
        // Head ellipsoid centred at 0.4h with vertical radius 0.4h, so it spans about 0 to 0.8h;
        // the ears sit higher at 0.82h.
        double ry = h * 0.4;
        double cy = h * 0.4;
        double ex = Math.max(0.6, b * 0.13);
        double ey = Math.max(0.8, h * 0.17);
        double ez = Math.max(0.6, d * 0.18);
        Map<BlockPos, BlockState> uit = vul(b, h, d, (x, y, z) -> {
            double kop = sq((x + 0.5 - hx) / hx) + sq((y + 0.5 - cy) / ry) + sq((z + 0.5 - hz) / hz);
            double oor1 = sq((x + 0.5 - b * 0.27) / ex) + sq((y + 0.5 - h * 0.82) / ey)
                    + sq((z + 0.5 - hz) / ez);
            double oor2 = sq((x + 0.5 - b * 0.73) / ex) + sq((y + 0.5 - h * 0.82) / ey)
                    + sq((z + 0.5 - hz) / ez);
            return kop <= 1 || oor1 <= 1 || oor2 <= 1;
        }, hol, t, wand, wand, false, false);
        // ogen op de voorkant; zonder opgegeven rand: zwart beton
        int oy = (int) Math.round(cy + ry * 0.25);
        for (int kant = 0; kant < 2; kant++) {
            // Eyes at about 0.32b and 0.68b-1, e.g. b=20 gives columns 6 and 13.
            int ox = (int) Math.round(kant == 0 ? b * 0.32 : b * 0.68 - 1);
            // Air cells of a hollow head are skipped, so the eye replaces the first solid block
            // from the front.
            for (int z = d - 1; z >= 0; z--) { // vanaf de voorkant naar binnen tot het eerste blok
                BlockPos p = new BlockPos(ox, oy, z);
                if (uit.containsKey(p) && !uit.get(p).isAir()) {
                    uit.put(p, zwarteOgen ? Blocks.BLACK_CONCRETE.defaultBlockState()
                            : staat(rand.kies(p, Blocks.BLACK_CONCRETE)));
                    break;
                }
            }
        }
        return uit;
    }

    /** Een muur met kantelen om de twee blokken op de buitenranden bovenaan. */
    private static Map<BlockPos, BlockState> kasteelmuur(int b, int h, int d, Mix wand, Mix rand) {
        Map<BlockPos, BlockState> uit = new LinkedHashMap<>();
        // The top layer is kept free for merlons; h=1 leaves only the one-layer body.
        int body = Math.max(1, h - 1);
        for (int x = 0; x < b; x++) {
            for (int z = 0; z < d; z++) {
                for (int y = 0; y < body; y++) {
                    BlockPos p = new BlockPos(x, y, z);
                    // The top body layer between the outer rows takes the edge mix as a walkway,
                    // provided d is at least 3.
                    uit.put(p, staat((y == body - 1 && d >= 3 && z > 0 && z < d - 1 ? rand : wand)
                            .kies(p, Blocks.STONE_BRICKS)));
                }
                // (x/2)%2 fills columns 0,1 and 4,5 and leaves 2,3 and 6,7 open. Only the outer
                // rows get merlons, or the full depth when d is below 3.
                if (h >= 2 && (x / 2) % 2 == 0 && (z == 0 || z == d - 1 || d < 3)) {
                    BlockPos p = new BlockPos(x, body, z);
                    uit.put(p, staat(wand.kies(p, Blocks.STONE_BRICKS)));
                }
            }
        }
        return uit;
    }

    public static BlockState staat(Block b) {
        BlockState s = b.defaultBlockState();
        // Leaves are set persistent so the placed leaves do not decay.
        return s.hasProperty(LeavesBlock.PERSISTENT) ? s.setValue(LeavesBlock.PERSISTENT, true) : s;
    }

    private static Block standaardWand(Vorm v) {
        return switch (v) {
            case BOOG, TUNNEL, BRUG, KASTEELMUUR -> Blocks.STONE_BRICKS;
            case ROTS -> Blocks.STONE;
            case HEUVEL -> Blocks.DIRT;
            case BOOMKRUIN -> Blocks.OAK_LEAVES;
            case EILAND -> Blocks.STONE;
            case WENTELTRAP -> Blocks.OAK_PLANKS;
            case HELIX, HART -> Blocks.PINK_CONCRETE;
            case GUH -> Blocks.PINK_WOOL;
            default -> standaard();
        };
    }

    private static Block standaard() {
        // Looked up by id; when Familie finds no such block, plain bricks are used.
        Block b = Familie.blok("guhs:pastelbaksteen_roze");
        return b != null ? b : Blocks.BRICKS;
    }

    private static Block standaardRand(Vorm v, Block wand) {
        return switch (v) {
            case BRUG -> Blocks.SPRUCE_PLANKS;
            case HEUVEL, EILAND -> Blocks.GRASS_BLOCK;
            case WENTELTRAP -> Blocks.STRIPPED_OAK_LOG;
            default -> wand;
        };
    }

    private static Mix standaardMix(Vorm v, Block wand) {
        return switch (v) {
            case ROTS -> Mix.van(Blocks.STONE, Blocks.ANDESITE, Blocks.COBBLESTONE, Blocks.MOSSY_COBBLESTONE);
            case BOOMKRUIN -> Mix.van(Blocks.OAK_LEAVES, Blocks.AZALEA_LEAVES);
            case EILAND -> Mix.van(Blocks.STONE, Blocks.DIRT, Blocks.ANDESITE);
            default -> Mix.van(wand);
        };
    }

    private static Direction richting(double a) {
        double c = Math.cos(a);
        double s = Math.sin(a);
        // Picks the dominant axis of the angle: +X is EAST and +Z is SOUTH. Equal magnitudes fall
        // to the z branch.
        return Math.abs(c) > Math.abs(s) ? (c > 0 ? Direction.EAST : Direction.WEST)
                : (s > 0 ? Direction.SOUTH : Direction.NORTH);
    }

    /** Genormaliseerde as-coördinaat in [-1,1] rond het midden van het vak. */
    static double nx(int x, int n) {
        return (x + 0.5 - n / 2.0) / (n / 2.0);
    }

    static double sq(double a) {
        return a * a;
    }

    /** Waardeachtige ruis in 3D, gladgestreken tussen gehashte roosterpunten. */
    public static double ruis(double x, double y, double z, double schaal) {
        double fx = x / schaal;
        double fy = y / schaal;
        double fz = z / schaal;
        // floor instead of a cast so negative coordinates still use the lower grid point.
        int x0 = (int) Math.floor(fx);
        int y0 = (int) Math.floor(fy);
        int z0 = (int) Math.floor(fz);
        // Smoothstep weights give a soft transition between grid points.
        double tx = glad(fx - x0);
        double ty = glad(fy - y0);
        double tz = glad(fz - z0);
        double v = 0;
        // The eight corner weights sum to 1 and each corner value lies in [0,1], so the result
        // also lies in [0,1]. floorMod keeps negative hashes in 0..999.
        for (int i = 0; i < 8; i++) {
            int dx = i & 1;
            int dy = (i >> 1) & 1;
            int dz = (i >> 2) & 1;
            double w = (dx == 1 ? tx : 1 - tx) * (dy == 1 ? ty : 1 - ty) * (dz == 1 ? tz : 1 - tz);
            v += w * (Math.floorMod(Mix.hash(x0 + dx, y0 + dy, z0 + dz), 1000) / 999.0);
        }
        return v;
    }

    private static double glad(double t) {
        // 3t²-2t³ keeps 0 and 1 fixed with zero slope at both ends, which avoids creases at cell
        // boundaries.
        return t * t * (3 - 2 * t);
    }
}
