/*
 * Finds the placed copies of one of the mod's structures near a position, and converts positions
 * between a piece's template coordinates and world coordinates. A caller resolves a Structure with
 * structuur and passes it to bij to get the matching starts. It then gives one start plus a piece
 * name (a template path, or null for the first piece) to wereld, lokaal, draai or stukBij. All
 * converters share the same piece lookup and corner rule, so wereld and lokaal undo each other.
 * Hand-registered test starts live in a weak per-level map that is always accessed under its own
 * lock.
 */
package nl.qualero.guhs.feature.wereld;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import nl.qualero.guhs.Guhs;

/**
 * De kopieën van een eigen structuur in een wereld, en het rekenen binnen één kopie: van een plek
 * in een stuk (een template, bv. {@code knabbelpark/plein}) naar de wereld en terug. Een stuk
 * {@code null} is het eerste stuk van de kopie. Testen kunnen een kopie met de hand aanmelden.
 */
public final class Kopieen {
    /** Met de hand aangemelde kopieën (testen), per wereld. */
    private static final Map<Level, List<StructureStart>> TEST = new WeakHashMap<>();

    /**
     * Static helpers only; never instantiated.
     */
    private Kopieen() {
    }

    /** De structuur {@code guhs:<id>}, of null als die niet bestaat. */
    @Nullable
    public static Structure structuur(Level level, String id) {
        // lookupOrThrow fails if the structure registry itself is missing, while getValue gives
        // null for an unknown id.
        return level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getValue(Guhs.id(id));
    }

    /** De kopieën van {@code structuur} waarvan de doos, {@code bereik} ruimer, {@code pos} bevat. */
    public static List<StructureStart> bij(Level level, @Nullable Structure structuur, BlockPos pos, int bereik) {
        // Returning an empty list for a null structure lets callers pass the result of structuur
        // straight in.
        List<StructureStart> uit = new ArrayList<>();
        if (structuur == null) return uit;
        // A set, because the same start can show up from the test map and from several
        // neighbouring chunks; insertion order keeps the test starts first.
        Set<StructureStart> kandidaten = new LinkedHashSet<>();
        // Same lock as test and testWissen, which change this map.
        synchronized (TEST) {
            for (StructureStart s : TEST.getOrDefault(level, List.of())) {
                if (s.getStructure() == structuur) kandidaten.add(s);
            }
        }
        // Only a server level has a structure manager; on a client level only hand-registered
        // starts are found.
        if (level instanceof ServerLevel sl) {
            // Een kopie reikt hooguit een paar chunks ver; zoek in de chunks binnen het bereik.
            int r = (bereik >> 4) + 1;
            ChunkPos c = new ChunkPos(pos);
            // The chunk radius is bereik in chunks plus one, e.g. bereik 20 gives 20>>4 = 1, so r
            // = 2 and a 5 by 5 chunk square; bereik 0 still searches 3 by 3.
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // The filter compares by identity, matching the getStructure check used for
                    // the test starts.
                    kandidaten.addAll(sl.structureManager().startsForStructure(
                            new ChunkPos(c.x() + dx, c.z() + dz), s -> s == structuur));
                }
            }
        }
        for (StructureStart s : kandidaten) {
            // isValid drops starts without pieces; the box grows by bereik on every side, e.g. x
            // 0..10 with bereik 3 accepts x from -3 to 13.
            if (s.isValid() && s.getBoundingBox().inflatedBy(bereik).isInside(pos)) uit.add(s);
        }
        return uit;
    }

    /** Meldt een kopie met de hand aan (voor testen). */
    public static void test(Level level, StructureStart start) {
        synchronized (TEST) {
            // The list is created on first registration; registering the same start twice is
            // harmless because bij collects into a set.
            TEST.computeIfAbsent(level, l -> new ArrayList<>()).add(start);
        }
    }

    /** Vergeet de met de hand aangemelde kopieën. */
    public static void testWissen(Level level) {
        synchronized (TEST) {
            // Drops every hand-registered start of this level at once.
            TEST.remove(level);
        }
    }

    /** Het stuk {@code stuk} van de kopie (het eerste bij null), of null. */
    @Nullable
    private static StructurePiece stuk(StructureStart start, @Nullable String stuk) {
        List<StructurePiece> stukken = start.getPieces();
        // A start without pieces has no first piece, so every converter then returns its null or
        // NONE fallback.
        if (stukken.isEmpty()) return null;
        if (stuk == null) return stukken.get(0);
        for (StructurePiece p : stukken) {
            // Pieces that are not single pool elements have no name and so never match a given
            // name.
            if (stuk.equals(naam(p))) return p;
        }
        return null;
    }

    /** De naam van een stuk: het pad van zijn template, bv. {@code knabbelpark/plein}. */
    @Nullable
    private static String naam(StructurePiece p) {
        // Only a single pool element has a template path; every other piece kind yields null.
        return p instanceof PoolElementStructurePiece pe && pe.getElement() instanceof SinglePoolElement s
                ? s.getTemplateLocation().getPath() : null;
    }

    /**
     * Anchor of a piece: a pool piece uses its stored position, any other piece the minimum corner
     * of its bounding box. wereld and lokaal rotate around zero and then shift by this point.
     */
    private static BlockPos hoek(StructurePiece p) {
        if (p instanceof PoolElementStructurePiece pe) return pe.getPosition();
        BoundingBox b = p.getBoundingBox();
        return new BlockPos(b.minX(), b.minY(), b.minZ());
    }

    /** De wereldplek van {@code lokaal} in het stuk, of null als de kopie dat stuk niet heeft. */
    @Nullable
    public static BlockPos wereld(StructureStart start, @Nullable String stuk, BlockPos lokaal) {
        StructurePiece p = stuk(start, stuk);
        if (p == null) return null;
        // Rotate the local offset around the origin, then shift by the anchor. For example,
        // CLOCKWISE_90 maps (2,0,5) to (-5,0,2), and with anchor (100,64,200) the result is
        // (95,64,202).
        return StructureTemplate.transform(lokaal, Mirror.NONE, p.getRotation(), BlockPos.ZERO).offset(hoek(p));
    }

    /** De plek in het stuk van wereldplek {@code wereld}, of null als de kopie dat stuk niet heeft. */
    @Nullable
    public static BlockPos lokaal(StructureStart start, @Nullable String stuk, BlockPos wereld) {
        StructurePiece p = stuk(start, stuk);
        if (p == null) return null;
        // Remove the anchor first, because rotation is applied around the origin.
        BlockPos d = wereld.subtract(hoek(p));
        // Terugdraaien is draaien met de omgekeerde draai.
        Rotation terug = switch (p.getRotation()) {
            case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
            case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
            default -> p.getRotation();
        };
        return StructureTemplate.transform(d, Mirror.NONE, terug, BlockPos.ZERO);
    }

    /** Hoe het stuk gedraaid ligt ({@link Rotation#NONE} als de kopie het niet heeft). */
    public static Rotation draai(StructureStart start, @Nullable String stuk) {
        StructurePiece p = stuk(start, stuk);
        // A missing piece also reports NONE, so this result cannot tell an unrotated piece from an
        // absent one.
        return p == null ? Rotation.NONE : p.getRotation();
    }

    /** Het stuk van de kopie waarin {@code pos} ligt, of null. */
    @Nullable
    public static String stukBij(StructureStart start, BlockPos pos) {
        // The first piece whose box contains pos decides. If that piece has no template name, the
        // result is null even when a later named piece also contains pos.
        for (StructurePiece p : start.getPieces()) {
            if (p.getBoundingBox().isInside(pos)) return naam(p);
        }
        return null;
    }
}
