package nl.qualero.guhs.feature.guhwinter.plein;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** Het bodemwerk rond het winterplein: kolommen naar een vlak egaliseren en losgemaakt boomgoed opruimen. */
final class GuhwinterGrond {

    static final int VLAG = 18;
    private static final String[] BOOM = {"leaves", "bladeren", "_blad", "naalden",
            "_log", "_stam", "paddenstoel", "_gezicht"};
    private static final int DIEPTE = 24;

    /** Een rechthoek (x1..x2, z1..z2) met vloerhoogte en een overgangsband eromheen. */
    record Vlak(int x1, int z1, int x2, int z2, int vloer, int band) {

        /** De afstand tot het vlak (0 erin, stijgend erbuiten). */
        double afstand(int x, int z) {
            // Euclidean distance to the nearest edge. With 0..10 on both axes, the point (13, 14)
            // is hypot(3, 4) = 5 away.
            return Math.hypot(Math.max(0, Math.max(x1 - x, x - x2)), Math.max(0, Math.max(z1 - z, z - z2)));
        }

        boolean binnen(int x, int z) {
            return x >= x1 && x <= x2 && z >= z1 && z <= z2;
        }
    }

    /**
     * Of een blok geen vaste bodem is: lucht, vloeistof, boomgoed of een blok
     *   zonder volle collisievorm.
     */
    private static boolean zacht(ServerLevel level, BlockPos p, BlockState s) {
        return s.isAir() || !s.getFluidState().isEmpty() || boom(s) || !s.isCollisionShapeFullBlock(level, p);
    }

    private GuhwinterGrond() {
    }

    /** Of een blok bij een boom hoort: logs, bladeren of een id met een van de BOOM-delen. */
    static boolean boom(BlockState s) {
        if (s.is(BlockTags.LOGS) || s.is(BlockTags.LEAVES)) {
            return true;
        }
        if (s.isAir() || !s.getFluidState().isEmpty()) {
            return false;
        }
        // Ook bosgoed buiten de tags, herkend aan delen van de blok-id.
        String id = BuiltInRegistries.BLOCK.getKey(s.getBlock()).getPath();
        for (String deel : BOOM) {
            if (id.contains(deel)) {
                return true;
            }
        }
        return false;
    }

    private static double smooth(double u) {
        u = Math.max(0.0, Math.min(1.0, u));
        // Smoothstep on a value clamped to 0..1: 0 gives 0, 0.5 gives 0.5, 1 gives 1. The flat
        // ends let the band meet floor and terrain without a kink.
        return u * u * (3.0 - 2.0 * u);
    }

    /**
     * Egaliseert één kolom: binnen het vlak tot de vloer, in de band geleidelijk
     *   naar het oorspronkelijke terrein. Opvulling gebeurt met roze wol.
     *
     * @param alleenBinnen alleen kolommen binnen het vlak bewerken
     * @param bomen verzamelt de posities van weggehaalde boomblokken, voor {@link #bomen}
     * @return het aantal veranderde blokken
     */
    static int kolom(ServerLevel level, Vlak v, int x, int z, boolean alleenBinnen, Set<Long> bomen) {
        double t = v.afstand(x, z);
        // Columns at or beyond the band are left alone. With band 0 that covers every column, even
        // those inside the plane.
        if (t >= v.band() || (alleenBinnen && t > 0)) {
            return 0;
        }
        int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(x, top, z);
        int h = top;
        // Walks down past soft blocks to the first solid ground. It stops at the world's minimum y
        // without testing that block.
        while (h > level.getMinY()) {
            m.setY(h);
            if (!zacht(level, m, level.getBlockState(m))) {
                break;
            }
            h--;
        }
        // De doelhoogte: de vloer binnen het vlak, in de band geleidelijk naar de oorspronkelijke hoogte h.
        int doel = t == 0 ? v.vloer() : (int) Math.round(v.vloer() + (h - v.vloer()) * smooth(t / v.band()));
        // Inside the plane the column is always reworked, even when already at floor height, so
        // blocks above the ground get cleared.
        if (t > 0 && doel == h) {
            return 0;
        }
        int n = 0;
        // Het oorspronkelijke bodemblok wordt hergebruikt, behalve aarde, gras, zachte
        //   blokken of blokken met een block entity; dan wordt het roze wol.
        m.setY(h);
        BlockState blad = level.getBlockState(m);
        // Only the block state is carried over, so a block with a block entity is swapped for wool
        // rather than copied without its data.
        if (blad.is(Blocks.DIRT) || blad.is(Blocks.GRASS_BLOCK) || zacht(level, m, blad) || level.getBlockEntity(m) != null) {
            blad = Blocks.PINK_WOOL.defaultBlockState();
        }
        // Alles boven de doelhoogte vrijmaken; boomblokken worden onthouden.
        for (int y = top; y > doel; y--) {
            m.setY(y);
            BlockState s = level.getBlockState(m);
            if (!s.isAir()) {
                if (boom(s)) {
                    bomen.add(m.asLong());
                }
                // Flag 18 is UPDATE_CLIENTS (2) plus UPDATE_KNOWN_SHAPE (16): clients are updated,
                // but neighbours do not recompute their shapes.
                level.setBlock(m, Blocks.AIR.defaultBlockState(), 18);
                n++;
            }
        }
        if (doel != h) {
            // Het bodemblok op de nieuwe hoogte.
            m.setY(doel);
            level.setBlock(m, blad, 18);
            n++;
        }
        // Onder de doelhoogte tot aan h opvullen met wol, hooguit DIEPTE onder de vloer.
        BlockState wol = Blocks.PINK_WOOL.defaultBlockState();
        // Fills only when the column is raised. With floor 64 and DIEPTE 24, nothing below y 40 is
        // filled, so a deep hollow keeps its lower part.
        for (int y = doel - 1; y > h && y >= v.vloer() - DIEPTE; y--) {
            m.setY(y);
            level.setBlock(m, wol, 18);
            n++;
        }
        return n;
    }

    /**
     * Ruimt vanaf de startposities aangrenzend boomgoed op (ook diagonaal), tot
     * hooguit max blokken; posities waarvoor vrij geldt blijven staan.
     *
     * @return het aantal verwijderde blokken
     */
    static int bomen(ServerLevel level, Set<Long> start, int max, Predicate<BlockPos> vrij) {
        ArrayDeque<BlockPos> rij = new ArrayDeque<>();
        // Start positions are marked seen up front. kolom already removed them, so only their
        // neighbours are examined.
        Set<Long> gezien = new HashSet<>(start);
        for (long l : start) {
            rij.add(BlockPos.of(l));
        }
        int n = 0;
        // The limit is checked once per dequeued block, and one block can remove all 26
        // neighbours, so up to max + 25 blocks can go.
        while (!rij.isEmpty() && n < max) {
            BlockPos p = rij.poll();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos q = p.offset(dx, dy, dz);
                        // Alleen nog niet bezochte, geladen boomblokken.
                        if (!gezien.add(q.asLong()) || !level.isLoaded(q) || !boom(level.getBlockState(q))) {
                            continue;
                        }
                        // An exempt block is neither removed nor queued, so the spread does not
                        // pass through it.
                        if (vrij.test(q)) {
                            continue; // vrijgestelde posities blijven staan
                        }
                        level.setBlock(q, Blocks.AIR.defaultBlockState(), 18);
                        n++;
                        rij.add(q);
                    }
                }
            }
        }
        return n;
    }
}
