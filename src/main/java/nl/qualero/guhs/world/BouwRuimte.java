/*
 * Keeps a process-wide list of the space that structures claim during world generation, so that
 * decoration passes can stay out of it. claim is handed a structure's generation stub and records
 * a box around the stub position. touchesBuilding and inBuilding query that list, and remember
 * empties it. Each claim carries the RandomState of its world and queries compare it by identity,
 * so a claim only answers for the generation it was made in. All access holds the lock on CLAIMS.
 */
package nl.qualero.guhs.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * De ruimte van gebouwen bij het maken van de wereld. Een gebouw ({@link Ruimte}) claimt zijn
 * plek met {@link Ruimte#keepClear} blokken eromheen; wereld-versiering (grotten, water, planten)
 * vraagt met {@link #touchesBuilding} of ze daar buiten blijft.
 */
public final class BouwRuimte {

    /** Een gebouw dat ruimte om zich heen vrijhoudt. */
    public interface Ruimte {
        /** Zoveel blokken rond het gebouw blijven vrij van versiering. */
        int keepClear();

        /** Hoe zwaar dit gebouw telt tegenover andere gebouwen; zonder opgave gelijk aan {@link #keepClear}. */
        int voorrang();
    }

    /** Een geclaimde plek: het gebouw zelf en de vrije rand eromheen. */
    private record Claim(RandomState wereld, BoundingBox gebouw, BoundingBox ruimte) {}

    /**
     * Shared by all generation calls; it grows only through claim and is emptied only by remember.
     */
    private static final List<Claim> CLAIMS = new ArrayList<>();

    private BouwRuimte() {}

    /**
     * Het gebouw claimt zijn plek: de plek van zijn start met {@link Ruimte#keepClear} eromheen.
     * Geeft de start ongewijzigd terug.
     */
    public static Optional<Structure.GenerationStub> claim(Structure.GenerationContext context, Structure structure,
            Optional<Structure.GenerationStub> stub) {
        // Structures that are not a Ruimte, and empty stubs, claim nothing and pass through
        // unchanged.
        if (stub.isPresent() && structure instanceof Ruimte r) {
            BlockPos p = stub.get().position();
            // The building box is the single start block, not the extent of the finished
            // structure; the keep-clear margin grows outward from that one block.
            BoundingBox gebouw = new BoundingBox(p.getX(), p.getY(), p.getZ(), p.getX(), p.getY(), p.getZ());
            synchronized (CLAIMS) {
                // A negative keepClear is clamped to 0. Example: a start at (100, 64, -20) with
                // keepClear 8 claims the box from (92, 56, -28) to (108, 72, -12).
                CLAIMS.add(new Claim(context.randomState(), gebouw, gebouw.inflatedBy(Math.max(0, r.keepClear()))));
            }
        }
        return stub;
    }

    /** Raakt dit blok-kader de ruimte van een gebouw? */
    public static boolean touchesBuilding(WorldGenLevel level, int x0, int y0, int z0, int x1, int y1, int z1) {
        // The corners may come in either order: taking min and max per axis makes (5,0,5)-(1,3,1)
        // the same box as (1,0,1)-(5,3,5).
        BoundingBox kader = new BoundingBox(Math.min(x0, x1), Math.min(y0, y1), Math.min(z0, z1),
                Math.max(x0, x1), Math.max(y0, y1), Math.max(z0, z1));
        // The querying level's RandomState is the identity used to match claims from the same
        // generation.
        RandomState wereld = level.getLevel().getChunkSource().randomState();
        synchronized (CLAIMS) {
            for (Claim c : CLAIMS) {
                if (c.wereld() == wereld && c.ruimte().intersects(kader)) return true;
            }
        }
        return false;
    }

    /** Staat dit blok in een gebouw zelf (niet in zijn vrije rand)? */
    public static boolean inBuilding(WorldGenLevel level, BlockPos pos) {
        RandomState wereld = level.getLevel().getChunkSource().randomState();
        synchronized (CLAIMS) {
            for (Claim c : CLAIMS) {
                // Checks only the building box, so positions in the margin count for
                // touchesBuilding but not here.
                if (c.wereld() == wereld && c.gebouw().isInside(pos)) return true;
            }
        }
        return false;
    }

    /** Een nieuwe wereld begint: de claims van een vorige gelden niet meer. */
    public static void remember(RandomState random, ChunkGeneratorStructureState state) {
        synchronized (CLAIMS) {
            // Every claim is dropped, whichever world made it; the arguments are not used.
            CLAIMS.clear();
        }
    }

    /**
     * Hoe streng het terrein onder dit gebouw vlak moet zijn: de ronde van zijn gegarandeerde
     * plaatsing. Een gebouw zonder zo'n plaatsing krijgt de strengste eis, 1.
     */
    public static int vlakFactor(Structure.GenerationContext context, Structure structure) {
        return 1;
    }
}
