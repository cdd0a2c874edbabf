package nl.qualero.guhs.feature.ringvlucht;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Waar landt een vlucht? Vanaf de ingangen wordt over het begaanbare oppervlak
 * naar buiten gezocht naar een veilige plek, liefst buiten de doos.
 */
public final class Landing {

    /** Extra bereik rond de ingang bovenop de afstand. */
    public static final int RAND = 10;
    /** Hoeveel een bereikte cel hoger of lager dan de ingang mag liggen. */
    public static final int HOOGTE = 20;

    /** Plafond op het aantal te onderzoeken cellen. */
    public static final int MAX_CELLEN = 40_000;

    /** Een ingang: de plek en de richting naar buiten. */
    public record Ingang(BlockPos plek, int dx, int dz) {}

    /**
     * De beste veilige landingsplek rond de ingangen, of {@code null}.
     *
     * <p>De eerste ingang met een plek buiten de doos wint; anders de beste plek
     * in de doos; anders een plek vlak bij een ingang.</p>
     */
    @Nullable
    public static BlockPos zoek(ServerLevel level, List<Ingang> ingangen, int afstand,
            @Nullable BoundingBox doos, java.util.function.Predicate<BlockPos> mag) {
        // An outside spot returns at once, so among outside spots the entrance order decides, not
        // the score. beste only keeps the best in-box spot across all entrances.
        BlockPos beste = null; // de beste plek in de doos
        double besteD = Double.MAX_VALUE;
        for (Ingang ingang : ingangen) {
            // Chunks are loaded first because staan treats unloaded positions as not standable.
            laad(level, ingang.plek(), afstand + RAND);
            // A zero or negative afstand skips the surface search entirely.
            if (afstand <= 0) {
                // geen afstand: vlak bij de ingang zelf
                BlockPos hier = dichtbij(level, ingang.plek(), mag);
                if (hier != null) {
                    return hier;
                }
                continue;
            }
            Keuze k = loop(level, ingang, afstand, doos, mag);
            if (k.buiten != null) {
                return k.buiten; // een plek buiten de doos gaat voor
            }
            // The strict comparison means an equal score keeps the earlier entrance.
            if (k.voor != null && k.voorD < besteD) {
                beste = k.voor;
                besteD = k.voorD;
            }
        }
        if (beste != null) {
            return beste;
        }
        // Laatste strohalm: vlak bij de ingang zelf.
        for (Ingang ingang : ingangen) {
            BlockPos hier = dichtbij(level, ingang.plek(), mag);
            if (hier != null) {
                return hier;
            }
        }
        return null;
    }

    /** De beste kandidaten uit één loop: eentje in de doos en eentje erbuiten. */
    private static final class Keuze {
        @Nullable BlockPos buiten;            // beste buiten de doos
        @Nullable BlockPos voor;              // beste in de doos
        double buitenD = Double.MAX_VALUE;
        double voorD = Double.MAX_VALUE;
    }

    /**
     * Een BFS over het begaanbare oppervlak vanaf de ingang, binnen een vierkant
     * van {@code afstand + RAND} rond de ingang. Houdt de beste landing in de doos
     * en de beste erbuiten bij.
     */
    private static Keuze loop(ServerLevel level, Ingang ingang, int afstand,
            @Nullable BoundingBox doos, java.util.function.Predicate<BlockPos> mag) {
        Keuze k = new Keuze();
        // The start only needs to be standable. It ignores mag and landbaar, so the walk may begin
        // where it would never land.
        BlockPos start = dichtbij(level, ingang.plek(), p -> true);
        if (start == null) {
            return k;
        }
        BlockPos e = ingang.plek();
        // Example: entrance x=100, dx=1, dz=0, afstand=30 gives target x=130 on the entrance's z.
        // A direction of (1,1) puts the target diagonally.
        double tx = e.getX() + (double) ingang.dx() * afstand; // het doelpunt, afstand blokken naar buiten
        double tz = e.getZ() + (double) ingang.dz() * afstand;
        int bereik = afstand + RAND;
        Set<Long> gezien = new HashSet<>();
        ArrayDeque<BlockPos> rij = new ArrayDeque<>();
        rij.add(start);
        gezien.add(start.asLong());
        int[][] richtingen = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        // The cap counts cells seen, not cells polled, so cells may still be queued when the walk
        // stops.
        while (!rij.isEmpty() && gezien.size() < MAX_CELLEN) {
            BlockPos c = rij.poll();
            // Alleen cellen minstens twee stappen naar buiten komen in aanmerking.
            int vx = c.getX() - e.getX();
            int vz = c.getZ() - e.getZ();
            // This is the projection on the outward direction. With dx=1, dz=0, a cell at entrance
            // x+2 qualifies and x+1 does not.
            int vooruit = vx * ingang.dx() + vz * ingang.dz();
            if (vooruit >= 2 && landbaar(level, c) && mag.test(c)) {
                // Lower scores are better. Example: 4 blocks from the target, 2 higher than the
                // entrance, cramped: 4 + 1 + 3 = 8.
                double d = Math.sqrt((c.getX() - tx) * (c.getX() - tx)
                        + (c.getZ() - tz) * (c.getZ() - tz))
                        + 0.5 * Math.abs(c.getY() - e.getY())
                        // krappe plekken kosten extra
                        + (ruim(level, c) ? 0 : 3);
                // With no box, every candidate counts as outside.
                if (doos != null && doos.isInside(c)) {
                    if (d < k.voorD) { k.voor = c; k.voorD = d; }
                } else if (d < k.buitenD) {
                    k.buiten = c; k.buitenD = d;
                }
            }
            for (int[] r : richtingen) {
                int nx = c.getX() + r[0];
                int nz = c.getZ() + r[1];
                // The bound is a square, not a circle: afstand 30 allows up to 40 blocks on each
                // axis.
                if (Math.abs(nx - e.getX()) > bereik || Math.abs(nz - e.getZ()) > bereik) {
                    continue; // buiten de zoekcel
                }
                BlockPos n = stap(level, c, nx, nz);
                // The height limit is measured from the entrance, not from the previous cell.
                // gezien.add is false for known cells, so each cell is queued at most once.
                if (n != null && Math.abs(n.getY() - e.getY()) <= HOOGTE
                        && gezien.add(n.asLong())) {
                    rij.add(n);
                }
            }
        }
        return k;
    }

    /**
     * De aansluitende voetstap van {@code c} naar kolom {@code (nx,nz)}, of
     * {@code null} als daar geen is: gelijk, een blok op, of maximaal drie omlaag.
     */
    @Nullable
    private static BlockPos stap(ServerLevel level, BlockPos c, int nx, int nz) {
        BlockPos gelijk = new BlockPos(nx, c.getY(), nz);
        if (staan(level, gelijk)) {
            return gelijk;
        }
        BlockPos op = gelijk.above();
        // een blok op mag alleen als er boven mij ook ruimte is
        if (!level.getBlockState(c.above(2)).blocksMotion() && staan(level, op)) {
            return op;
        }
        // Omlaag: hooguit drie blokken, en niet door een vloeistof.
        if (!level.getBlockState(gelijk).blocksMotion() && !level.getBlockState(gelijk.above()).blocksMotion()) {
            for (int dy = 1; dy <= 3; dy++) {
                BlockPos neer = gelijk.below(dy);
                // A fluid anywhere along the drop, starting at feet height in the new column, ends
                // the step.
                if (!level.getFluidState(neer.above()).isEmpty()) {
                    return null; // een plas: geen stap
                }
                if (staan(level, neer)) {
                    return neer;
                }
                // A solid block that is not a standing spot stops the drop.
                if (level.getBlockState(neer).blocksMotion()) {
                    return null; // massief: geen stap
                }
            }
        }
        return null;
    }

    /**
     * De dichtstbijzijnde landingsplek binnen twee blokken rond {@code rond}, of
     * {@code null}.
     */
    @Nullable
    static BlockPos dichtbij(ServerLevel level, BlockPos rond, java.util.function.Predicate<BlockPos> mag) {
        BlockPos beste = null;
        double besteD = Double.MAX_VALUE;
        for (int dy = -2; dy <= 2; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    BlockPos c = rond.offset(dx, dy, dz);
                    // Example: offset (1,1,0) scores 1 + 0 + 2 = 3, while (2,0,0) scores 4.
                    double d = dx * dx + dz * dz + 2.0 * dy * dy; // hoogteverschil telt dubbel
                    // The comparison is strict, so on equal scores the first one found in loop
                    // order wins: lowest dy, then dx, then dz.
                    if (d < besteD && staan(level, c) && landbaar(level, c) && mag.test(c)) {
                        beste = c;
                        besteD = d;
                    }
                }
            }
        }
        return beste;
    }

    /** Laadt de chunks binnen {@code straal} rond een plek. */
    static void laad(ServerLevel level, BlockPos rond, int straal) {
        // >> 4 floors toward negative infinity, so x=-1 lies in chunk -1, not chunk 0.
        for (int cx = (rond.getX() - straal) >> 4; cx <= (rond.getX() + straal) >> 4; cx++) {
            for (int cz = (rond.getZ() - straal) >> 4; cz <= (rond.getZ() + straal) >> 4; cz++) {
                // A radius of 40 spans at most 6 chunks per axis, so up to 36 chunks per entrance.
                level.getChunk(cx, cz); // laadt de chunk als die nog niet geladen is
            }
        }
    }

    /** Is {@code voet} een staanplek: vaste grond onder, lucht en geen vloeistof bij voeten en hoofd? */
    public static boolean staan(ServerLevel level, BlockPos voet) {
        // Both the block under the feet and the head block must lie within the world's height
        // bounds.
        if (voet.getY() <= level.getMinY() || voet.getY() + 1 > level.getMaxY()) {
            return false;
        }
        // Zonder geladen chunk is een plek geen staanplek.
        if (!level.isLoaded(voet)) {
            return false;
        }
        BlockState onder = level.getBlockState(voet.below());
        // Geen vaste grond als het blok eronder een vloeistof bevat.
        return onder.blocksMotion()
                && onder.getFluidState().isEmpty()
                && !level.getBlockState(voet).blocksMotion()
                && level.getFluidState(voet).isEmpty()
                && !level.getBlockState(voet.above()).blocksMotion()
                && level.getFluidState(voet.above()).isEmpty();
    }

    /**
     * Is dit een veilige plek om te landen? Geen vuur, bessenstruik, web,
     * witherroos, poedersneeuw of cactus op de plek, geen vuur bij het hoofd, en
     * geen kampvuur, magma, cactus, bladeren of poedersneeuw eronder.
     */
    public static boolean landbaar(ServerLevel level, BlockPos voet) {
        BlockState hier = level.getBlockState(voet);
        BlockState hoofd = level.getBlockState(voet.above());
        BlockState onder = level.getBlockState(voet.below());
        return !hier.is(BlockTags.FIRE)
                && !hoofd.is(BlockTags.FIRE)
                && !hier.is(Blocks.SWEET_BERRY_BUSH)
                && !hier.is(Blocks.COBWEB)
                && !hier.is(Blocks.WITHER_ROSE)
                && !hier.is(Blocks.POWDER_SNOW)
                && !hier.is(Blocks.CACTUS)
                && !onder.is(BlockTags.CAMPFIRES)
                && !onder.is(Blocks.MAGMA_BLOCK)
                && !onder.is(Blocks.CACTUS)
                && !onder.is(BlockTags.LEAVES)
                && !onder.is(Blocks.POWDER_SNOW);
    }

    /**
     * Ruim: minstens drie van de vier buren zijn een staanplek, op dezelfde
     * hoogte of een blok hoger of lager.
     */
    private static boolean ruim(ServerLevel level, BlockPos c) {
        int n = 0;
        for (BlockPos b : new BlockPos[]{c.east(), c.west(), c.north(), c.south()}) {
            // A neighbour counts if its column has a standing spot at the same height, one lower
            // or one higher.
            if (staan(level, b) || staan(level, b.below()) || staan(level, b.above())) {
                n++;
            }
        }
        return n >= 3;
    }

    private Landing() {}
}
