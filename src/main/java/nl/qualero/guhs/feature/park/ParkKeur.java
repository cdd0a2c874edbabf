package nl.qualero.guhs.feature.park;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

import nl.qualero.guhs.feature.knus.PleinSlot;
import nl.qualero.guhs.feature.wereld.Kopieen;

/**
 * Keurt een gegenereerd park: is het netwerk compleet, zijn de parkwachter, de kooi-verzorger, de
 * plaquettes, het hek van de hertenkooi en elk stuk te voet bereikbaar vanaf het plein, en staat
 * niets zwevend?
 */
public final class ParkKeur {

    /**
     * @param compleet  het netwerk is compleet volgens {@link ParkStructure#compleet}.
     * @param stukken   aantal stukken in de opstelling.
     * @param nietBereikt labels van wat vanaf het plein niet bereikt wordt of ontbreekt; leeg = alles in orde.
     * @param zwevend   aantal kolommen onder vaste stukken waar lucht onder zit.
     * @param stappen   aantal bereikte staan-plekken in het dwaal-netwerk.
     */
    public record Uitslag(boolean compleet, int stukken, List<String> nietBereikt, int zwevend, int stappen) {
        /**
         * Only these three fields decide the verdict; stappen is for information only.
         */
        public boolean goed() {
            return compleet && nietBereikt.isEmpty() && zwevend == 0;
        }

        @Override
        public String toString() {
            return (goed() ? "GOED" : "NIET GOED") + ": " + stukken + " stukken, "
                    + (compleet ? "compleet" : "NIET COMPLEET") + ", niet bereikt: " + (nietBereikt.isEmpty() ? "-" : String.join(", ", nietBereikt))
                    + ", zwevend: " + zwevend + ", bekeken plekken: " + stappen;
        }
    }

    private ParkKeur() {}

    public static Uitslag keur(ServerLevel level, StructureStart start) {
        // The start must belong to a ParkStructure; any other structure throws a
        // ClassCastException here.
        ParkStructure park = (ParkStructure) start.getStructure();
        boolean compleet = park.compleet(new PiecesContainer(start.getPieces()));
        // The walk may go up to 3 blocks past the structure's bounds on every side, so paths just
        // outside the pieces still count.
        BoundingBox doos = start.getBoundingBox().inflatedBy(3);

        // Dwaal vanaf een blok naast het voetpunt op het plein; lukt dat niet, dan vanaf het voetpunt zelf.
        BlockPos van = Kopieen.wereld(start, ParkPlekken.PLEIN, ParkPlekken.REISGUH);
        // With no voetpunt the set stays empty, so every later check reports its target as not
        // reached.
        Set<BlockPos> bereikt = van == null ? Set.of() : loop(level, van.offset(1, 0, 0), doos);
        if (van != null && bereikt.isEmpty()) bereikt = loop(level, van, doos);

        // Plekken van de parkwachter en de kooi-verzorger.
        Map<String, BlockPos> doelen = new LinkedHashMap<>();
        doelen.put("parkwachter", Kopieen.wereld(start, ParkPlekken.PARKWACHTER, ParkPlekken.WACHTER));
        doelen.put("kooi-verzorger", Kopieen.wereld(start, ParkPlekken.HERTENKOOI, ParkPlekken.VERZORGER));

        List<String> niet = new ArrayList<>();
        for (var d : doelen.entrySet()) {
            // A missing position counts as not reached. Reached means a visited spot within 3
            // blocks horizontally and 2 vertically.
            if (d.getValue() == null || !dichtbij(bereikt, d.getValue(), 3.0)) niet.add(d.getKey());
        }

        // Plaquettes in de beeldentuin en het hek van de hertenkooi: tellen en kijken of ze bereikbaar zijn.
        int plaquettes = 0;
        int hek = 0;
        for (StructurePiece piece : start.getPieces()) {
            Identifier id = PleinSlot.template(piece);
            if (id == null) continue;
            BoundingBox b = piece.getBoundingBox();
            if (id.getPath().equals(ParkPlekken.BEELDENTUIN)) {
                // Every block of the piece's box is scanned, so the cost grows with the piece's
                // volume.
                for (BlockPos p : BlockPos.betweenClosed(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ())) {
                    if (level.getBlockState(p).is((Block) ParkFeature.PLAQUETTE.get())) {
                        plaquettes++;
                        // Each plaquette needs a visited spot within 2.5 blocks.
                        if (!dichtbij(bereikt, p, 2.5)) niet.add("plaquette bij " + p.toShortString());
                    }
                }
            } else if (id.getPath().equals(ParkPlekken.HERTENKOOI)) {
                boolean ergens = false;
                for (BlockPos p : BlockPos.betweenClosed(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ())) {
                    BlockState s = level.getBlockState(p);
                    if (s.is(Blocks.CHERRY_FENCE)) {
                        hek++;
                        // Radius 1.8 admits straight and diagonal neighbours (distance 1.41) but
                        // not a spot two blocks straight out (2.0).
                        ergens |= dichtbij(bereikt, p, 1.8);
                    }
                }
                // One reachable fence block per hertenkooi piece is enough.
                if (!ergens) niet.add("hek van de hertenkooi");
            }
        }
        // Exactly three are required across all beeldentuin pieces; otherwise the actual count is
        // reported.
        if (plaquettes != 3) niet.add("plaquettes: " + plaquettes);
        // With no hertenkooi piece at all, only this label appears, not the fence label above.
        if (hek == 0) niet.add("geen hek");

        int zwevend = 0;
        for (StructurePiece piece : start.getPieces()) {
            BoundingBox b = piece.getBoundingBox();

            // Bereikbaar als het dwaal-netwerk ergens binnen de x/z van het stuk komt.
            boolean in = false;
            // Height is ignored here; the scan is linear in the number of visited spots for every
            // piece.
            for (BlockPos p : bereikt)
                if (p.getX() >= b.minX() && p.getX() <= b.maxX() && p.getZ() >= b.minZ() && p.getZ() <= b.maxZ()) {
                    in = true;
                    break;
                }
            Identifier id = PleinSlot.template(piece);
            // Pieces without a template id are labelled "?".
            if (!in) niet.add("stuk " + (id == null ? "?" : id.getPath()) + " " + b.getCenter().toShortString());

            // Zwevend? Alleen vaste (RIGID) stukken tellen.
            if (piece instanceof PoolElementStructurePiece pool && pool.getElement().getProjection() == StructureTemplatePool.Projection.RIGID)
                zwevend += zwevend(level, b);
        }

        return new Uitslag(compleet, start.getPieces().size(), niet, zwevend, bereikt.size());
    }

    /** Aantal kolommen op de onderste laag van het stuk waar een blok staat zonder botsvorm eronder. */
    private static int zwevend(ServerLevel level, BoundingBox b) {
        int n = 0;
        for (int x = b.minX(); x <= b.maxX(); x++)
            for (int z = b.minZ(); z <= b.maxZ(); z++) {
                BlockPos p = new BlockPos(x, b.minY(), z);
                // Anything without a collision shape below counts as a gap, water included.
                if (!level.getBlockState(p).isAir() && level.getBlockState(p.below()).getCollisionShape(level, p.below()).isEmpty()) n++;
            }
        return n;
    }

    private static boolean dichtbij(Set<BlockPos> bereikt, BlockPos doel, double r) {
        for (BlockPos p : bereikt) {
            double dx = p.getX() - doel.getX(), dz = p.getZ() - doel.getZ(), dy = p.getY() - doel.getY();
            // Example with r=3: dx=2, dz=2 gives 8 ≤ 9, which is near; dx=3, dz=1 gives 10, which
            // is not.
            if (dx * dx + dz * dz <= r * r && Math.abs(dy) <= 2) return true;
        }
        return false;
    }

    // ---- dwaal-loop: een voetganger (lijf + hoofd, klimt treden) ----

    /** Geen botsvorm: hier kun je doorheen. */
    private static boolean vrij(ServerLevel level, BlockPos p) {
        return level.getBlockState(p).getCollisionShape(level, p).isEmpty();
    }

    /** Kun je op p staan: vloer (vast) eronder, en lijf + hoofd vrij. Water telt als vloer—je zwemt eroverheen. */
    private static boolean staan(ServerLevel level, BlockPos p) {
        BlockPos onder = p.below();
        BlockState s = level.getBlockState(onder);
        // A maximum Y of 1 rules out fences and walls, whose taller shape can't be stood on. A
        // fluid counts as floor even without a shape.
        boolean vloer = (!s.getCollisionShape(level, onder).isEmpty() && s.getCollisionShape(level, onder).max(Direction.Axis.Y) <= 1)
                || !level.getFluidState(onder).isEmpty();
        return vloer && vrij(level, p) && vrij(level, p.above());
    }

    /** Dwaal breedte-eerst binnen doos, vanaf de eerste staan-plek bij van (tot 3 blokken op of neer):
     *  horizontaal een blok verder, een trede omhoog, of tot 3 blokken omlaag vallen. */
    static Set<BlockPos> loop(ServerLevel level, BlockPos van, BoundingBox doos) {
        Set<BlockPos> gezien = new HashSet<>();
        BlockPos begin = null;
        // Heights are tried as 0, +1, -1, +2, -2, +3, -3, and the first one you can stand on wins.
        // Height 0 is checked twice.
        for (int dy = 0; dy <= 3 && begin == null; dy++)
            for (int s : new int[]{dy, -dy}) if (staan(level, van.above(s))) { begin = van.above(s); break; }
        if (begin == null) return gezien;
        ArrayDeque<BlockPos> rij = new ArrayDeque<>();
        rij.add(begin);
        gezien.add(begin);
        // The walk stops after 200,000 visited spots, so a very large open area gives a truncated
        // set.
        while (!rij.isEmpty() && gezien.size() < 200_000) {
            BlockPos p = rij.poll();
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos n = p.relative(d);
                // Only the neighbour at the current height is checked against the box. The chosen
                // spot may lie one block above or up to three below it.
                if (!doos.isInside(n)) continue;
                for (int dy : new int[]{0, 1, -1, -2, -3}) { // op gelijke hoogte; trede omhoog; vallen
                    BlockPos q = n.above(dy);
                    // Once a height in this column has been seen, lower heights are not tried.
                    if (gezien.contains(q)) {
                        break;
                    }
                    if (dy == 1 && !vrij(level, p.above(2))) continue; // geen hoofdruimte voor de trede omhoog
                    if (dy < 0) { // elk blok van de val moet open zijn (lijf + hoofd)
                        boolean open = true;
                        // Example for dy=-2: the blocks from n-1 up to n+1 must all be free.
                        for (int k = 0; k > dy; k--) open &= vrij(level, n.above(k)) && vrij(level, n.above(k + 1));
                        // A blocked drop also blocks every deeper one, since those include the
                        // same blocks.
                        if (!open) break;
                    }
                    if (staan(level, q)) {
                        gezien.add(q);
                        rij.add(q);
                        break;
                    }
                }
            }
        }
        return gezien;
    }
}
