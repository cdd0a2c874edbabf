package nl.qualero.guhs.feature.vadsrijk.ritme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * De bedden van het dorp. Wij scannen per chunk en onthouden de hoofd-helft van elk bed. Claims
 * staan alleen in het geheugen, niet in een SavedData.
 */
public final class Bedden {

    /**
     * Een gevonden bed. Alleen het hoofd wordt opgeslagen; het voet-deel ligt een blok achter het
     * hoofd en is uit de richting te herleiden.
     */
    public record Bed(BlockPos hoofd, Direction richting) {

        /** Waar een slaper moet liggen: midden op het bed, bovenop de matras van 9/16 hoog. */
        public double x() { return hoofd.getX() + 0.5 - richting.getStepX() * 0.5; }
        /**
         * Divide by 16.0, not 16: integer division gives 0. A head at y 64 gives a sleeper y of
         * 64.5625, the top of the mattress.
         */
        public double y() { return hoofd.getY() + 9 / 16.0; }
        /**
         * The half-block shift moves the sleeper back towards the foot. For a head at x 10 facing
         * east (step 1), x is 10 + 0.5 - 0.5 = 10.0, the edge the head shares with the foot.
         */
        public double z() { return hoofd.getZ() + 0.5 - richting.getStepZ() * 0.5; }

        /** De kijkrichting van een slaper in dit bed: tegen de richting van het bed in. */
        public float yaw() { return richting.getOpposite().toYRot(); }
    }

    /**
     * Per chunk de hoofd-helften van alle bedden erin. Alleen geladen chunks worden gescand.
     */
    private static final Map<Long, List<Bed>> PER_CHUNK = new HashMap<>();

    /** Wie welk bed claimde. Nooit twee guhs op één matras. */
    private static final Map<BlockPos, String> BEZET = new HashMap<>();

    private Bedden() {}

    /** Vergeet alle gescande bedden en alle claims. */
    static void wis() {
        PER_CHUNK.clear();
        BEZET.clear();
    }

    // -- de scan ----------------------------------------------------------------------------------

    /**
     * Alle hoofd-helften in één chunk. Alleen secties waarvan het palette een bed kan bevatten
     * worden doorzocht.
     */
    private static List<Bed> chunk(ServerLevel sl, int cx, int cz) {
        // A stored list is returned as-is and is only dropped by wis(). A bed placed or broken
        // after the scan is not seen until then.
        long sleutel = ChunkPos.pack(cx, cz);
        List<Bed> ingecached = PER_CHUNK.get(sleutel);
        if (ingecached != null) return ingecached;
        // An unloaded chunk gives an empty list that is not stored, so the chunk is scanned once
        // it is loaded.
        if (!sl.hasChunk(cx, cz)) return List.of();
        LevelChunk chunk = sl.getChunk(cx, cz);
        List<Bed> gevonden = new ArrayList<>();
        LevelChunkSection[] secties = chunk.getSections();
        for (int i = 0; i < secties.length; i++) {
            LevelChunkSection sectie = secties[i];
            if (sectie == null || sectie.hasOnlyAir()) continue;
            // This palette check only rules sections out. A section that passes is still searched
            // block by block.
            if (!sectie.maybeHas(st -> st.getBlock() instanceof BedBlock)) continue;
            // Section index to section Y, then times 16. The section at Y -4 starts at block y
            // -64.
            int minY = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(i));
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState state = sectie.getBlockState(x, y, z);
                        // Only the head half is kept, so each bed is listed once.
                        if (!(state.getBlock() instanceof BedBlock) || state.getValue(BedBlock.PART) != BedPart.HEAD) continue;
                        BlockPos pos = new BlockPos(chunk.getPos().getMinBlockX() + x, minY + y, chunk.getPos().getMinBlockZ() + z);
                        // Een hoofd met een vast blok erboven telt niet als bed: daar past geen slaper.
                        if (!sl.getBlockState(pos.above()).getCollisionShape(sl, pos.above()).isEmpty()) continue;
                        gevonden.add(new Bed(pos, state.getValue(BedBlock.FACING)));
                    }
                }
            }
        }
        // The stored list is the one handed to callers, so callers must only read it.
        PER_CHUNK.put(sleutel, gevonden);
        return gevonden;
    }

    /**
     * Alle bedden rond een punt: horizontaal binnen {@code straal} blokken en hooguit {@code dy}
     * blokken hoger of lager. Dichtstbijzijnd eerst.
     */
    public static List<Bed> rond(ServerLevel sl, BlockPos vanuit, int straal, int dy) {
        List<Bed> uit = new ArrayList<>();
        // An arithmetic shift rounds down for negatives too, so x -1 falls in chunk -1, not 0.
        int minCx = (vanuit.getX() - straal) >> 4, maxCx = (vanuit.getX() + straal) >> 4;
        int minCz = (vanuit.getZ() - straal) >> 4, maxCz = (vanuit.getZ() + straal) >> 4;
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                for (Bed b : chunk(sl, cx, cz)) {
                    BlockPos h = b.hoofd();
                    if (Math.abs(h.getY() - vanuit.getY()) > dy) continue;
                    // The distance is measured at the head's own height, so only horizontal
                    // distance counts here; height is limited by dy above. With straal 5, a head
                    // at dx 3 and dz 4 gives 25 and is kept.
                    if (h.distToCenterSqr(vanuit.getX() + .5, h.getY() + .5, vanuit.getZ() + .5) > (double) straal * straal) continue;
                    uit.add(b);
                }
            }
        }
        // The order uses the full 3D distance, so a bed at a different height sorts later even
        // though it passed the horizontal test.
        uit.sort((a, b) -> Double.compare(a.hoofd().distSqr(vanuit), b.hoofd().distSqr(vanuit)));
        return uit;
    }

    // -- de claims --------------------------------------------------------------------------------

    /**
     * Het bed van {@code wie}: het eerder geclaimde bed als het er nog staat, anders het dichtstbijzijnde
     * vrije bed binnen {@code straal} blokken. Geeft null als er geen is.
     */
    @Nullable
    public static Bed claim(ServerLevel sl, BlockPos vanuit, int straal, String wie) {
        // Het eigen bed wint van alles.
        for (Map.Entry<BlockPos, String> e : BEZET.entrySet()) {
            // An entry whose bed is no longer in the chunk list is skipped but left in BEZET; only
            // vrij removes it.
            if (!e.getValue().equals(wie)) continue;
            for (Bed b : rond(sl, e.getKey(), 1, 1)) {
                if (b.hoofd().equals(e.getKey())) return b;
            }
        }
        // Height reach is fixed at 12 blocks up or down, whatever straal is.
        for (Bed b : rond(sl, vanuit, straal, 12)) {
            if (BEZET.containsKey(b.hoofd())) continue;
            BEZET.put(b.hoofd(), wie);
            return b;
        }
        return null;
    }

    /** Laat alle bedden van {@code wie} los. */
    public static void vrij(String wie) {
        // Removing through the values view removes the whole map entries.
        BEZET.values().removeIf(w -> w.equals(wie));
    }

    /** Is dit bed door iemand geclaimd? */
    public static boolean bezet(BlockPos hoofd) {
        return BEZET.containsKey(hoofd);
    }

    /** Hoeveel bedden er bekend zijn. */
    public static int bekend() {
        int n = 0;
        for (List<Bed> l : PER_CHUNK.values()) n += l.size();
        return n;
    }
}
