/*
 * Holds a 7×7×7 volume as a flat array of block states, with air in every cell until set, plus a
 * sorted map from cell index to block entity NBT. The static helpers convert between one cell
 * index and its x, y, z coordinates, and every other method works through that index. vang fills
 * an instance from the world, gedraaid makes rotated copies, and opslaan and laad round-trip it
 * through NBT using a palette, so repeated states are stored once. Equality covers both the blocks
 * and the block entity data.
 */
package nl.qualero.guhs.feature.guhwinter.lootjes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Een 7×7×7-inhoud: blokken én block entity-data. De index van een blok is
 * {@code (y*7 + z)*7 + x}.
 */
public final class Inhoud {

    /**
     * N is the side length, and V = 7 × 7 × 7 = 343 is the number of cells and the length of every
     * per-cell array.
     */
    public static final int N = 7;
    public static final int V = N * N * N;

    private static final BlockState LUCHT = Blocks.AIR.defaultBlockState();

    private final BlockState[] blokken = new BlockState[V];
    /**
     * A TreeMap keeps the indices sorted, so opslaan writes the block entity entries in ascending
     * cell order.
     */
    private final Map<Integer, CompoundTag> be = new TreeMap<>();

    public Inhoud() {
        Arrays.fill(blokken, LUCHT);
    }

    /**
     * y is the outermost coordinate and x the innermost: (x=2, y=1, z=3) gives (1*7+3)*7+2 = 72,
     * and x(72)=2, z(72)=10%7=3, y(72)=72/49=1 map it back.
     */
    public static int index(int x, int y, int z) {
        return (y * N + z) * N + x;
    }

    public static int x(int i) {
        return i % N;
    }

    public static int z(int i) {
        return i / N % N;
    }

    public static int y(int i) {
        return i / (N * N);
    }

    public BlockState get(int i) {
        return blokken[i];
    }

    public BlockState get(int x, int y, int z) {
        return blokken[index(x, y, z)];
    }

    /**
     * A null state is stored as air. Block entity data is kept only for a non-air state; otherwise
     * any earlier tag at this index is removed, so clearing a cell also drops its data.
     */
    public void zet(int i, BlockState s, @Nullable CompoundTag beTag) {
        blokken[i] = s == null ? LUCHT : s;
        if (beTag != null && s != null && !s.isAir()) {
            be.put(i, beTag);
        } else {
            be.remove(i);
        }
    }

    /** De block entity-data van dit blok, of {@code null}. */
    @Nullable
    public CompoundTag be(int i) {
        return be.get(i);
    }

    /**
     * The result is a read-only view of the live map, so later calls to zet show through in it.
     */
    public Map<Integer, CompoundTag> beAlle() {
        return Collections.unmodifiableMap(be);
    }

    /** Het aantal NIET-lucht blokken. */
    public int aantal() {
        // This scans all 343 cells on every call; leeg and opslaan both go through it.
        int n = 0;
        for (BlockState s : blokken) {
            if (!s.isAir()) {
                n++;
            }
        }
        return n;
    }

    public boolean leeg() {
        return aantal() == 0;
    }

    /** De index van het eerste niet-lucht blok, of -1. */
    public int eerste() {
        // Because of the index order, the first hit is in the lowest layer, then at the lowest z,
        // then at the lowest x.
        for (int i = 0; i < V; i++) {
            if (!blokken[i].isAir()) {
                return i;
            }
        }
        return -1;
    }

    /** Draait een positie in het vlak; de y-as blijft. */
    public static int[] draai(int x, int z, Rotation r) {
        // The result always stays within 0..6. With CLOCKWISE_90, (x, z) = (0, 0) becomes (6, 0)
        // and (6, 0) becomes (6, 6).
        return switch (r) {
            case NONE -> new int[]{x, z};
            case CLOCKWISE_90 -> new int[]{N - 1 - z, x};
            case CLOCKWISE_180 -> new int[]{N - 1 - x, N - 1 - z};
            case COUNTERCLOCKWISE_90 -> new int[]{z, N - 1 - x};
        };
    }

    /** Een gedraaide kopie. */
    public Inhoud gedraaid(Rotation r) {
        // The copy starts as all air, so skipped air cells need no write. The state itself is
        // rotated so that direction properties follow. The same tag object goes under the new
        // index; it is not copied.
        Inhoud uit = new Inhoud();
        for (int i = 0; i < V; i++) {
            if (blokken[i].isAir()) {
                continue;
            }
            int[] p = draai(x(i), z(i), r);
            int j = index(p[0], y(i), p[1]);
            uit.blokken[j] = r == Rotation.NONE ? blokken[i] : blokken[i].rotate(r);
            CompoundTag t = be.get(i);
            if (t != null) {
                uit.be.put(j, t);
            }
        }
        return uit;
    }

    /**
     * Vangt wat er nu staat vanaf deze min-hoek. Blokken met een block entity
     * die geen decor is, worden overgeslagen.
     */
    public static Inhoud vang(ServerLevel level, BlockPos min) {
        // Each of the 343 positions is read relative to min. A cell is left as air when the state
        // returned by BouwRegels.schoon is air, or when its block entity type fails
        // BouwRegels.decorBe.
        Inhoud in = new Inhoud();
        // One mutable position is reused for every cell.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int i = 0; i < V; i++) {
            p.set(min.getX() + x(i), min.getY() + y(i), min.getZ() + z(i));
            BlockState s = BouwRegels.schoon(level.getBlockState(p));
            if (s.isAir()) {
                continue;
            }
            CompoundTag tag = null;
            BlockEntity b = level.getBlockEntity(p);
            if (b != null) {
                if (!BouwRegels.decorBe(b.getType())) {
                    continue;
                }
                tag = beTag(level, b);
            }
            in.zet(i, s, tag);
        }
        return in;
    }

    static CompoundTag beTag(ServerLevel level, BlockEntity b) {
        CompoundTag t = b.saveWithoutMetadata(level.registryAccess());
        // Zonder NeoForge-data.
        t.remove("NeoForgeData");
        t.remove("neoforge:attachments");
        // Het type-id er expliciet bij.
        Identifier id = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(b.getType());
        // Without a registry key, the tag keeps no id entry from this step.
        if (id != null) {
            t.putString("id", id.toString());
        }
        return t;
    }

    // ----- opslaan (met palet) -----

    public CompoundTag opslaan() {
        // Palet met indices; bij ≤256 verschillende blokken een byte-array,
        // anders een int-array.
        List<BlockState> palet = new ArrayList<>();
        // computeIfAbsent gives each distinct state the next palette number the first time it
        // appears, so palette order follows cell order. For example, all air with stone at index 5
        // gives palet [air, stone], cel[5]=1 and 0 for every other cell.
        Map<BlockState, Integer> nummer = new HashMap<>();
        int[] cel = new int[V];
        for (int i = 0; i < V; i++) {
            cel[i] = nummer.computeIfAbsent(blokken[i], s -> {
                palet.add(s);
                return palet.size() - 1;
            });
        }
        CompoundTag t = new CompoundTag();
        ListTag p = new ListTag();
        for (BlockState s : palet) {
            // A state that the codec cannot encode is written as an empty compound.
            p.add(BlockState.CODEC.encodeStart(NbtOps.INSTANCE, s).result().orElseGet(CompoundTag::new));
        }
        t.put("P", p);
        // Palette numbers 0..255 fit in a byte. Numbers above 127 wrap to negative bytes, and laad
        // undoes this with & 0xFF, so 200 is stored as -56 and read back as 200.
        if (palet.size() <= 256) {
            byte[] b = new byte[V];
            for (int i = 0; i < V; i++) {
                b[i] = (byte) cel[i];
            }
            t.put("B", new ByteArrayTag(b));
        } else {
            t.put("B", new IntArrayTag(cel));
        }
        ListTag e = new ListTag();
        // Tags are copied, so later changes to this instance do not alter the saved data.
        be.forEach((i, tag) -> {
            CompoundTag c = new CompoundTag();
            c.putInt("I", i);
            c.put("T", tag.copy());
            e.add(c);
        });
        t.put("E", e);
        // The count is stored so that aantal(CompoundTag) can read it without decoding the whole
        // volume.
        t.putInt("N", aantal()); // te lezen via aantal(CompoundTag)
        return t;
    }

    /**
     * Damaged input degrades to air rather than failing. An entry in P that does not parse becomes
     * air. Cells beyond the length of B, or with no B at all, use palette number 0. A number
     * outside the palette, including any number when P is empty, gives air.
     */
    public static Inhoud laad(CompoundTag t) {
        Inhoud in = new Inhoud();
        ListTag p = t.getListOrEmpty("P");
        BlockState[] palet = new BlockState[p.size()];
        for (int i = 0; i < p.size(); i++) {
            palet[i] = BlockState.CODEC.parse(NbtOps.INSTANCE, p.get(i)).result().orElse(LUCHT);
        }
        Tag b = t.get("B");
        for (int i = 0; i < V; i++) {
            int k = b instanceof ByteArrayTag ba && i < ba.getAsByteArray().length ? ba.getAsByteArray()[i] & 0xFF
                    : b instanceof IntArrayTag ia && i < ia.getAsIntArray().length ? ia.getAsIntArray()[i] : 0;
            in.blokken[i] = k >= 0 && k < palet.length ? palet[k] : LUCHT;
        }
        for (Tag x : t.getListOrEmpty("E")) {
            if (x instanceof CompoundTag c) {
                int i = c.getIntOr("I", -1);
                CompoundTag tag = c.getCompoundOrEmpty("T");
                // An entry is dropped when its index is missing or out of range, its cell is air,
                // or its tag is empty. This keeps the same rule as zet.
                if (i >= 0 && i < V && !in.blokken[i].isAir() && !tag.isEmpty()) {
                    in.be.put(i, tag);
                }
            }
        }
        return in;
    }

    /** Het aantal blokken uit de opgeslagen data. */
    public static int aantal(CompoundTag t) {
        // This returns 0 when the N key is absent.
        return t.getIntOr("N", 0);
    }

    /** Gelijkheid over blokken EN block entity-data. */
    public boolean zelfde(Inhoud o) {
        // Arrays.equals compares the states cell by cell, and the maps must match in both indices
        // and tags; null gives false.
        return o != null && Arrays.equals(blokken, o.blokken) && be.equals(o.be);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Inhoud i && zelfde(i);
    }

    @Override
    public int hashCode() {
        // The hash uses the same two fields as zelfde, which keeps it consistent with equals.
        return Objects.hash(Arrays.hashCode(blokken), be);
    }
}
