/*
 * Records bus station positions in one saved list on the overworld's data storage, with each entry
 * tagged by its dimension. Chunk-load events and Busstation.plaats both feed onthoud, which skips
 * a station within 32 blocks of a known one in the same dimension. dichtstbij then scans the list
 * for the nearest entry in the caller's dimension, and save and load turn the list into a Stations
 * tag list and back.
 */
package nl.qualero.guhs.feature.safari.bus;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

import nl.qualero.guhs.storage.GuhSavedData;

/**
 * Bij het laden van een chunk herkennen we het busstation aan zijn structuurstart.
 * We onthouden elk gevonden station per dimensie in het wereldgeheugen, zodat het
 * dichtstbijzijnde station later terug te vinden is.
 */
public final class BekendeStations extends SavedData {

    public static final SavedDataType<BekendeStations> TYPE = GuhSavedData.tagType(
            "safari_busstations",
            BekendeStations::new,
            BekendeStations::load,
            BekendeStations::save);

    record Station(String dim, BlockPos pos) {}

    private final List<Station> stations = new ArrayList<>();

    /**
     * Always reads the overworld's storage, whatever level the caller has, and computeIfAbsent
     * creates an empty instance when nothing is saved yet.
     */
    public static BekendeStations get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** Hekt aan op het laden van chunks om stations te vinden. */
    static void registreer() {
        NeoForge.EVENT_BUS.addListener((ChunkEvent.Load e) -> {
            // Client levels and chunks that are not a LevelChunk are ignored.
            if (!(e.getLevel() instanceof ServerLevel level) || !(e.getChunk() instanceof LevelChunk chunk)) {
                return;
            }
            Structure structuur = level.registryAccess()
                    .lookupOrThrow(Registries.STRUCTURE).getValue(Busstation.KEY);
            if (structuur == null) {
                return;
            }
            // A chunk holds a structure start only where that structure began, so a station is
            // reported when that one chunk loads, and the distance check in onthoud absorbs repeat
            // loads.
            StructureStart start = chunk.getStartForStructure(structuur);
            if (start == null || !start.isValid()) {
                return;
            }
            onthoud(level, start.getBoundingBox().getCenter());
        });
    }

    public static void onthoud(ServerLevel level, BlockPos pos) {
        BekendeStations b = get(level.getServer());
        String dim = level.dimension().identifier().toString();
        for (Station s : b.stations) {
            // Hetzelfde station (binnen 32 blokken) niet dubbel onthouden.
            if (s.dim().equals(dim) && s.pos().distSqr(pos) < 32.0 * 32.0) {
                return;
            }
        }
        // immutable() keeps a mutable BlockPos passed in from changing the stored entry later.
        b.stations.add(new Station(dim, pos.immutable()));
        b.setDirty();
    }

    @Nullable
    public static BlockPos dichtstbij(ServerLevel level, BlockPos bij) {
        String dim = level.dimension().identifier().toString();
        BlockPos beste = null;
        for (Station s : BekendeStations.get(level.getServer()).stations) {
            // Strict less-than keeps the earliest entry on equal distances, and with no entry in
            // this dimension the result stays null.
            if (s.dim().equals(dim)
                    && (beste == null || s.pos().distSqr(bij) < beste.distSqr(bij))) {
                beste = s.pos();
            }
        }
        return beste;
    }

    private CompoundTag save() {
        CompoundTag t = new CompoundTag();
        ListTag l = new ListTag();
        for (Station s : stations) {
            CompoundTag c = new CompoundTag();
            c.putString("Dim", s.dim());
            c.putLong("Pos", s.pos().asLong());
            l.add(c);
        }
        t.put("Stations", l);
        return t;
    }

    private static BekendeStations load(CompoundTag t) {
        BekendeStations b = new BekendeStations();
        // A missing list loads as empty, so a fresh world starts with no stations.
        ListTag l = t.getListOrEmpty("Stations");
        for (int i = 0; i < l.size(); i++) {
            CompoundTag c = l.getCompoundOrEmpty(i);
            b.stations.add(new Station(c.getStringOr("Dim", ""), BlockPos.of(c.getLongOr("Pos", 0L))));
        }
        return b;
    }
}
