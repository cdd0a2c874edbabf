/*
 * Builds maps of planned block changes for levelling ground and digging tunnels, reading the level
 * but never writing to it; each public method returns an insertion-ordered map from position to
 * new state for a caller to apply. egaliseer visits each column in a disc around the clicked
 * block, works out a target height from the chosen Stand, fills up to that height and clears above
 * it within a fixed vertical window. tunnel sweeps a cross-section along a direction, turning
 * inside cells to air and lining the border. binnen decides cross-section membership for both
 * carving and border detection.
 */
package nl.qualero.guhs.feature.bouwhulp.gereedschap;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.feature.bouwhulp.kern.Spoken;
import nl.qualero.guhs.feature.bouwhulp.vormen.Vormen;

/**
 * De aarde zelf: egaliseren met instelbare ruwheid, en ondergrondse <em>tunnels</em> in elke vorm.
 */
public final class Terrein {

    /**
     * Vertical window of egaliseer: every column is edited from h0 - 12 to h0 + 24, so a hill or
     * pit whose target lies outside this window is cut off at its edge.
     */
    private static final int BOVEN = 24;
    private static final int ONDER = 12;

    public enum Stand { VLAK, HELLING, KUIL, HEUVEL }

    public static Map<BlockPos, BlockState> egaliseer(ServerLevel level, BlockPos geklikt,
                                                      Stand stand, int straal, int hoogte, boolean omlaag,
                                                      boolean water, int ruwheid, Direction kijk) {
        Map<BlockPos, BlockState> uit = new LinkedHashMap<>();
        BlockState bovenlaag = bovenlaag(level.getBlockState(geklikt));
        BlockState grond = grond(bovenlaag);
        int h0 = geklikt.getY();
        // Adding 0.5 makes the disc rounder: with straal 3, offset (3,1) at distance 3.16 is kept
        // and (3,2) at 3.61 is dropped.
        double r = straal + 0.5;
        for (int dx = -straal; dx <= straal; dx++) {
            for (int dz = -straal; dz <= straal; dz++) {
                double a = Math.sqrt(dx * dx + dz * dz);
                if (a > r) continue;
                // t runs from 0 at the centre to just under 1 at the rim, and KUIL and HEUVEL use
                // 1 - t² for a bowl-shaped profile.
                double t = a / r;
                int x = geklikt.getX() + dx, z = geklikt.getZ() + dz;
                double doel = switch (stand) {
                    case VLAK -> h0;
                    case HELLING -> {
                        // loopt op (of af) in de kijkrichting
                        double langs = (dx * kijk.getStepX() + dz * kijk.getStepZ()) / (double) straal;
                        yield h0 + langs * hoogte * (omlaag ? -1 : 1);
                    }
                    // With hoogte 4 and t = 0.5 the bottom lies at h0 - 3.
                    case KUIL -> h0 - hoogte * (1.0 - t * t);
                    // The noise is centred by subtracting 0.5, scaled by ruwheid times 0.6, and
                    // faded by 1 - t so it vanishes at the rim.
                    case HEUVEL -> h0 + hoogte * (1.0 - t * t)
                            + (Vormen.ruis(x, 0, z, 3.0) - 0.5) * ruwheid * 0.6 * (1.0 - t);
                };
                int top = (int) Math.round(doel);
                for (int y = h0 - ONDER; y <= h0 + BOVEN; y++) {
                    BlockPos p = new BlockPos(x, y, z);
                    BlockState nu = level.getBlockState(p);
                    // Positions that Spoken.magBouwen rejects are skipped for filling, cutting and
                    // water alike.
                    if (!Spoken.magBouwen(level, p, nu)) continue;
                    if (y <= top) { // vullen
                        // Filling only replaces air, replaceable or fluid blocks; existing solid
                        // ground stays. On sloped stands, natural ground at the top row is still
                        // resurfaced so slopes get the surface block.
                        if (nu.isAir() || nu.canBeReplaced() || !nu.getFluidState().isEmpty())
                            uit.put(p, y == top ? bovenlaag : grond);
                        else if (y == top && stand != Stand.VLAK
                                && grondBlok(nu) && nu != bovenlaag)
                            uit.put(p, bovenlaag);
                    } else if (stand == Stand.KUIL && water && y <= h0 - 1) {
                        // In a pit with water, cells above the new floor up to one below the
                        // clicked height become water.
                        uit.put(p, Blocks.WATER.defaultBlockState());
                    } else if (!nu.isAir()) {
                        // Everything else above the target that is not air is removed, so a flat
                        // area is also cleared of anything standing on it within the window.
                        uit.put(p, Blocks.AIR.defaultBlockState()); // wegsnijden
                    }
                }
                // Het oppervlak op doelhoogte krijgt de bovenlaag, behalve onder water in een kuil.
                BlockPos onder = new BlockPos(x, top, z);
                // This pass mainly catches VLAK, where the fill loop leaves existing solid ground
                // at the top row unchanged.
                BlockState o = level.getBlockState(onder);
                if (!uit.containsKey(onder) && grondBlok(o) && o != bovenlaag
                        && (stand != Stand.KUIL || !water || top >= h0))
                    uit.put(onder, bovenlaag);
            }
        }
        return uit;
    }

    /**
     * A clicked solid, non-fluid block sets the surface, so clicking sand levels with sand;
     * clicking air, a plant or water falls back to a grass block.
     */
    private static BlockState bovenlaag(BlockState geklikt) {
        if (!geklikt.isAir() && !geklikt.canBeReplaced() && geklikt.getFluidState().isEmpty())
            return geklikt.getBlock().defaultBlockState();
        return Blocks.GRASS_BLOCK.defaultBlockState();
    }

    /**
     * Surfaces that only form a skin get dirt underneath; any other surface block is used all the
     * way down.
     */
    private static BlockState grond(BlockState boven) {
        Block b = boven.getBlock();
        if (b == Blocks.GRASS_BLOCK || b == Blocks.PODZOL || b == Blocks.MYCELIUM
                || b == Blocks.SNOW_BLOCK || b == Blocks.MOSS_BLOCK) return Blocks.DIRT.defaultBlockState();
        return boven;
    }

    /** Natuurlijke grond (aarde, zand, grind, steen), geen bouwsel. */
    private static boolean grondBlok(BlockState s) {
        return s.is(BlockTags.DIRT) || s.is(BlockTags.SAND)
                || s.is(Blocks.GRAVEL) || s.is(BlockTags.BASE_STONE_OVERWORLD);
    }

    public enum Doorsnede { ROND, VIERKANT, GEWELFD }

    /** Graaft een tunnel in de gegeven richting, met bekleding en eventueel lampjes. */
    public static Map<BlockPos, BlockState> tunnel(ServerLevel level, BlockPos start, Direction richting,
                                                    Doorsnede vorm, int breedte, int hoogte, int lengte,
                                                    Block bekleding, boolean lampjes) {
        Map<BlockPos, BlockState> uit = new LinkedHashMap<>();
        // Horizontaal staat de breedte haaks op de richting en de hoogte omhoog; bij een verticale
        // tunnel valt de breedte naar het oosten en de hoogte naar het zuiden.
        Direction u = richting.getAxis().isVertical() ? Direction.EAST : richting.getClockWise();
        Direction v = richting.getAxis().isVertical() ? Direction.SOUTH : Direction.UP;
        int hb = vorm == Doorsnede.ROND ? breedte : hoogte; // hoogte van de doorsnede; rond is even hoog als breed
        // cu is the middle of the width in cell units, for example 2.0 for width 5 and 1.5 for
        // width 4.
        double cu = (breedte - 1) / 2.0;
        for (int l = 0; l < lengte; l++) {
            BlockPos rij = start.relative(richting, l);
            // Both loops run one cell past each side so that border cells around the cross-section
            // are visited.
            for (int a = -1; a <= breedte; a++) {
                for (int b = -1; b <= hb; b++) {
                    boolean binnen = binnen(vorm, a, b, breedte, hb, cu);
                    // A border cell is outside but directly next to an inside cell; it is lined
                    // only when it is not air, so no lining is built in open caves.
                    boolean rand = !binnen && (binnen(vorm, a + 1, b, breedte, hb, cu)
                            || binnen(vorm, a - 1, b, breedte, hb, cu)
                            || binnen(vorm, a, b + 1, breedte, hb, cu)
                            || binnen(vorm, a, b - 1, breedte, hb, cu));
                    if (!binnen && !rand) continue;
                    // For width 4 the cells a = 0..3 land at offsets -1, 0, 1, 2, so the start
                    // block sits in the second column.
                    int du = (int) Math.round(a - cu);
                    // b counts from the start block along v, so the start row is the bottom row
                    // for a horizontal tunnel and b = -1 is the floor lining.
                    BlockPos p = rij.relative(u, du).relative(v, b);
                    BlockState nu = level.getBlockState(p);
                    if (!Spoken.magBouwen(level, p, nu)) continue;
                    if (binnen) uit.put(p, Blocks.AIR.defaultBlockState());
                    else if (!nu.isAir()) uit.put(p, Vormen.staat(bekleding));
                }
            }
            // Lanterns go in slices 3, 9, 15 and so on, and only in horizontal tunnels.
            if (lampjes && l % 6 == 3 && !richting.getAxis().isVertical()) {
                // lantaarn hangt in het hoogste binnenblok in het midden, met bekleding erboven
                int top = -1;
                // top ends as the highest inside row of the middle column, or -1 if that column
                // has no inside cell.
                for (int b = 0; b < hb; b++)
                    if (binnen(vorm, (int) Math.round(cu), b, breedte, hb, cu)) top = b;
                // Requiring top > 0 keeps a one-high tunnel from getting a lantern on its floor.
                if (top > 0) {
                    BlockPos lamp = rij.relative(v, top);
                    uit.put(lamp, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
                    // putIfAbsent keeps a lining entry already set above; if that spot was air and
                    // unrecorded, it gets lining so the hanging lantern has support.
                    uit.putIfAbsent(lamp.relative(v), Vormen.staat(bekleding));
                }
            }
        }
        return uit;
    }

    /**
     * Cells outside the width by height box are never inside. The 0.3 margin trims corner cells
     * off the circles. For GEWELFD with width 5 and height 5, rows 0 to 2 are full, row 3 keeps
     * all five cells and row 4 keeps three.
     */
    private static boolean binnen(Doorsnede vorm, int a, int b, int breedte, int hoogte, double cu) {
        if (a < 0 || a >= breedte || b < 0 || b >= hoogte) return false;
        double du = a - cu;
        return switch (vorm) {
            case VIERKANT -> true;
            case ROND -> {
                double r = breedte / 2.0, dv = b - (hoogte - 1) / 2.0;
                yield du * du + dv * dv <= r * r - 0.3;
            }
            case GEWELFD -> {
                double r = breedte / 2.0, boog = hoogte - r;
                yield b < boog || du * du + (b - boog) * (b - boog) <= r * r - 0.3;
            }
        };
    }

    private Terrein() {
    }
}
