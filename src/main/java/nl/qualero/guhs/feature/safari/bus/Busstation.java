package nl.qualero.guhs.feature.safari.bus;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.wereld.Bezetting;
import nl.qualero.guhs.feature.wereld.Kopieen;
import nl.qualero.guhs.world.FlatJigsawStructure;

/**
 * Het busstation: een structuur met de bus, de chauffeur, een bel, een verkoper,
 * dieren en bezoekers. Alle posities zijn lokale structuurcoördinaten.
 */
public final class Busstation {

    public static final String STRUCTUUR = "safari_busstation";
    public static final ResourceKey<Structure> KEY = ResourceKey.create(Registries.STRUCTURE, Guhs.id(STRUCTUUR));

    public static final int G = 6;

    /** Hoekpunten van de bus. */
    public static final BlockPos BUS_MIN = new BlockPos(50, 7, 26);
    public static final BlockPos BUS_MAX = new BlockPos(55, 15, 41);

    /** Plek van de chauffeur; dient als anker van het station. */
    public static final BlockPos CHAUFFEUR = new BlockPos(57, 7, 38);

    /** De bel; telt ook als deel van de bus. */
    public static final BlockPos BEL = new BlockPos(56, 7, 44);

    /** Plek van de verkoper. */
    public static final BlockPos VERKOPER = new BlockPos(41, 7, 54);

    /** Een dier bij het station: soort, variant en x/z in lokale coördinaten. */
    public record Dier(String soort, String variant, int x, int z) {}

    public static final List<Dier> DIEREN = List.of(
            // stokstaartjes
            new Dier("stokstaartje", "vrouw", 5, 31),
            new Dier("stokstaartje", "man", 9, 35),
            new Dier("stokstaartje", "vrouw", 4, 35),
            new Dier("stokstaartje", "baby", 6, 34),
            new Dier("stokstaartje", "vrouw", 10, 31),
            // flamingo's
            new Dier("flamingo", "vrouw", 5, 44),
            new Dier("flamingo", "man", 8, 46),
            new Dier("flamingo", "vrouw", 9, 49),
            new Dier("flamingo", "baby", 6, 48),
            // pinguins
            new Dier("pinguin", "vrouw", 6, 58),
            new Dier("pinguin", "man", 4, 60),
            new Dier("pinguin", "baby", 5, 61),
            new Dier("pinguin", "baby", 7, 60));

    public static final int DIER_STRAAL = 3;

    /** Startplekken van de bezoekers. */
    public static final List<BlockPos> BEZOEKERS = List.of(
            new BlockPos(30, 7, 30),
            new BlockPos(33, 7, 29),
            new BlockPos(31, 7, 44),
            new BlockPos(32, 7, 52),
            new BlockPos(16, 7, 41),
            new BlockPos(19, 7, 32),
            new BlockPos(40, 7, 46),
            new BlockPos(25, 7, 30));

    private Busstation() {}

    /** Een geplaatst busstation: de start, het anker en de draaiing. */
    public record Oord(StructureStart start, BlockPos anker, Rotation draai) {
        /** Hoort deze wereldpositie bij de bus (of de bel)? */
        public boolean isBus(BlockPos wereld) {
            // A null local position counts as "not bus".
            BlockPos l = Kopieen.lokaal(start, null, wereld);
            if (l == null) {
                return false;
            }
            // && binds tighter than ||, so this is the bell, or else a point inside the full box.
            return l.equals(BEL) || l.getX() >= BUS_MIN.getX() && l.getX() <= BUS_MAX.getX()
                    && l.getY() >= BUS_MIN.getY() && l.getY() <= BUS_MAX.getY()
                    && l.getZ() >= BUS_MIN.getZ() && l.getZ() <= BUS_MAX.getZ();
        }

        /** Wereldpositie van een lokale coördinaat. */
        public Vec3 wereld(double x, double y, double z) {
            return Cutscene.wereld(anker, draai, new Vec3(x, y, z));
        }
    }

    /** Het station bij {@code bij}, of null als er geen is. */
    @Nullable
    public static Oord oord(ServerLevel level, BlockPos bij) {
        StructureStart start = Bezetting.start(level, STRUCTUUR, bij);
        // A start without pieces counts as no station.
        if (start == null || start.getPieces().isEmpty()) {
            return null;
        }
        BlockPos anker = Kopieen.wereld(start, null, CHAUFFEUR);
        // Rotation comes from the placed start, so return scenes turn along with the structure.
        return anker == null ? null : new Oord(start, anker, Kopieen.draai(start, null));
    }

    /** Plaatst een busstation bij {@code bij}. Geeft succes terug. */
    public static boolean plaats(ServerLevel level, BlockPos bij) {
        var structuren = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        Holder.Reference<Structure> holder = structuren.get(KEY).orElse(null);
        if (holder == null) {
            return false;
        }
        Structure structure = holder.value();
        var generator = level.getChunkSource().getGenerator();
        ChunkPos chunk = ChunkPos.containing(bij);
        // Generated with the chunk that contains bij as its origin. The predicate accepts every
        // biome, so the biome cannot block placement.
        StructureStart gemaakt = structure.generate(holder, level.dimension(), level.registryAccess(),
                generator, generator.getBiomeSource(), level.getChunkSource().randomState(),
                level.getStructureManager(), level.getSeed(), chunk, 0, level, b -> true);
        // Lukt het gewone genereren niet, dan de binnenste jigsaw direct genereren
        // en de stukken in een start van deze structuur zetten.
        if (!gemaakt.isValid() && structure instanceof FlatJigsawStructure flat) {
            // The inner jigsaw's pieces are wrapped in a start of this structure, so lookups by
            // KEY and the chunk listener still find it.
            StructureStart binnen = flat.jigsaw().generate(Holder.direct(flat.jigsaw()),
                    level.dimension(), level.registryAccess(),
                    generator, generator.getBiomeSource(), level.getChunkSource().randomState(),
                    level.getStructureManager(), level.getSeed(), chunk, 0, level, b -> true);
            if (binnen.isValid()) {
                gemaakt = new StructureStart(structure, chunk, 0, new PiecesContainer(binnen.getPieces()));
            }
        }

        StructureStart start = gemaakt;
        if (!start.isValid()) {
            return false;
        }
        BoundingBox box = start.getBoundingBox();
        // Ook een zelf geplaatst station onthouden.
        BekendeStations.onthoud(level, box.getCenter());
        // Range of chunks covered by the bounding box. The start itself is stored only in the
        // origin chunk.
        ChunkPos min = new ChunkPos(SectionPos.blockToSectionCoord(box.minX()), SectionPos.blockToSectionCoord(box.minZ()));
        ChunkPos max = new ChunkPos(SectionPos.blockToSectionCoord(box.maxX()), SectionPos.blockToSectionCoord(box.maxZ()));
        level.getChunk(chunk.x(), chunk.z()).setStartForStructure(structure, start);
        ChunkPos.rangeClosed(min, max).forEach(c -> {
            ChunkAccess ca = level.getChunk(c.x(), c.z());
            // Every covered chunk gets a reference to the origin chunk, so structure lookups from
            // any part of the station reach the start.
            ca.addReferenceForStructure(structure, chunk.pack());
            // Each chunk gets only its own part: the box is clipped to that chunk's column over
            // the full height of the level.
            start.placeInChunk(level, level.structureManager(), generator, level.getRandom(),
                    new BoundingBox(c.getMinBlockX(), level.getMinY(), c.getMinBlockZ(),
                            c.getMaxBlockX(), level.getMaxY() + 1, c.getMaxBlockZ()),
                    c);
        });
        return true;
    }

    /** Het dichtstbijzijnde bekende busstation in deze dimensie. */
    @Nullable
    public static BlockPos dichtstbij(ServerLevel level, BlockPos bij) {
        // Only stations recorded in BekendeStations are considered, not structures that have never
        // been loaded or placed.
        return BekendeStations.dichtstbij(level, bij);
    }
}
