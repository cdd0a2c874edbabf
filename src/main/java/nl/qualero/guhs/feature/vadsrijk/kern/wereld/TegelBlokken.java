/*
 * Answers block-state and block-NBT lookups at world positions from whole tiles. Each tile is
 * fetched once through KaartFeature.tegel and unpacked from its saved NBT into a flat state array
 * plus a sparse NBT map. The per-tile cache also stores a missing tile as an empty Optional, so an
 * absent tile is looked up only once per instance. staat and nbt reject heights outside 0..H, then
 * split the position into tile and local coordinates with floorDiv and floorMod.
 */
package nl.qualero.guhs.feature.vadsrijk.kern.wereld;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Blok-lezer over hele tegels (64×320×64): leest per tegel de StructureTemplate en cachet de
 * palet-staten van alle posities in één platte array, plus de blok-nbt per positie. Tegels komen
 * uit de pack-zip of uit de wereld, via [KaartFeature.tegel].
 */
public final class TegelBlokken {

    public static final int T = KaartFeature.TEGEL;
    public static final int H = KaartFeature.HOOGTE;

    private final ServerLevel sl;
    private final HolderGetter<Block> blokken;
    /**
     * Keyed like KaartFeature: tx in the high 32 bits, tz in the low 32. The mask keeps a negative
     * tz from filling the high bits, e.g. tx=1, tz=-1 gives 0x00000001FFFFFFFF.
     */
    private final Map<Long, Optional<Tegel>> tegels = new HashMap<>();

    private record Tegel(BlockState[] staten, java.util.Map<Integer, CompoundTag> nbt) {}

    public TegelBlokken(ServerLevel sl) {
        this.sl = sl;
        this.blokken = sl.holderLookup(Registries.BLOCK);
    }

    /**
     * x varies fastest, then z, then y: (1, 2, 3) gives (2*64+3)*64+1 = 8385. This is only valid
     * for in-range local coordinates.
     */
    private static int index(int x, int y, int z) {
        return (y * T + z) * T + x;
    }

    private java.util.Optional<Tegel> tegel(int tx, int tz) {
        return tegels.computeIfAbsent(((long) tx << 32) | (tz & 0xFFFFFFFFL), k -> {
            var t = KaartFeature.tegel(sl, tx, tz);
            if (t.isEmpty()) {
                return java.util.Optional.empty();
            }
            // Slots that the template's blocks list leaves out stay null; staat reads them as air.
            BlockState[] stapel = new BlockState[T * H * T];
            java.util.Map<Integer, CompoundTag> nbt = new HashMap<>();
            // The state field of each block entry indexes the palette list rebuilt below, in
            // palette order.
            CompoundTag tag = t.get().save(new CompoundTag());
            ListTag palet = tag.getListOrEmpty("palette");
            List<BlockState> staten = new ArrayList<>();
            for (int i = 0; i < palet.size(); i++) {
                staten.add(NbtUtils.readBlockState(blokken, palet.getCompoundOrEmpty(i)));
            }
            ListTag lijst = tag.getListOrEmpty("blocks");
            for (int i = 0; i < lijst.size(); i++) {
                CompoundTag e = lijst.getCompoundOrEmpty(i);
                ListTag pos = e.getListOrEmpty("pos");
                int x = pos.getIntOr(0, 0);
                int y = pos.getIntOr(1, 0);
                int z = pos.getIntOr(2, 0);
                int s = e.getIntOr("state", 0);
                // Entries outside the tile or with a palette index out of range are skipped
                // instead of overwriting another slot.
                if (x >= 0 && x < T && y >= 0 && y < H && z >= 0 && z < T
                        && s >= 0 && s < staten.size()) {
                    stapel[index(x, y, z)] = staten.get(s);
                    Tag nbtTag = e.get("nbt");
                    // Only entries with a compound nbt are kept, under the same flat index as
                    // their state.
                    if (nbtTag instanceof CompoundTag n) {
                        nbt.put(index(x, y, z), n);
                    }
                }
            }
            return java.util.Optional.of(new Tegel(stapel, nbt));
        });
    }

    /** Is er een tegel op deze plek? */
    public boolean heeftTegel(BlockPos p) {
        return tegel(Math.floorDiv(p.getX(), T), Math.floorDiv(p.getZ(), T)).isPresent();
    }

    /** Blok op een wereld-plek in tegel-bereik. Buiten de hoogte, zonder tegel, structure-void en
     *  niet ingevuld = lucht. */
    public BlockState staat(BlockPos p) {
        // The height check must come first, because y outside 0..H would give an index outside the
        // array.
        if (p.getY() < 0 || p.getY() >= H) {
            return Blocks.AIR.defaultBlockState();
        }
        var t = tegel(Math.floorDiv(p.getX(), T), Math.floorDiv(p.getZ(), T));
        if (t.isEmpty()) {
            return Blocks.AIR.defaultBlockState();
        }
        // floorMod keeps negative coordinates in 0..63: x = -1 lies in tile -1 at local x 63.
        BlockState s = t.get().staten()[index(Math.floorMod(p.getX(), T), p.getY(),
                Math.floorMod(p.getZ(), T))];
        return s == null || s.is(Blocks.STRUCTURE_VOID) ? Blocks.AIR.defaultBlockState() : s;
    }

    /** Blok-nbt uit de tegel op een wereld-plek, of null. */
    public @Nullable CompoundTag nbt(BlockPos p) {
        if (p.getY() < 0 || p.getY() >= H) {
            return null;
        }
        var t = tegel(Math.floorDiv(p.getX(), T), Math.floorDiv(p.getZ(), T));
        // A missing tile and a position without NBT both give null.
        return t.isEmpty() ? null : t.get().nbt().get(index(Math.floorMod(p.getX(), T),
                p.getY(), Math.floorMod(p.getZ(), T)));
    }
}
