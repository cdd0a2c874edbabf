/*
 * Collects block states keyed by packed block position in a hash map, so setting one position
 * twice keeps only the last state. Shape builders fill boxes, cylinders, rings, spheres, lines and
 * onion domes by calling zet for each cell, so where shapes overlap the later call wins. Every
 * builder returns this, so calls can be chained. elk hands each stored position and state to a
 * consumer in the map's own iteration order.
 */
package nl.qualero.guhs.feature.vadsrijk.contra;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Losse verzameling blokstaten per positie, met hulpjes voor eenvoudige vormen. */
public final class Voxels {
    private final Long2ObjectOpenHashMap<BlockState> kaart = new Long2ObjectOpenHashMap<>();

    public Voxels zet(int x, int y, int z, BlockState s) {
        kaart.put(BlockPos.asLong(x, y, z), s);
        return this;
    }

    /**
     * Returns null when no state is stored at that position.
     */
    public BlockState get(int x, int y, int z) {
        return kaart.get(BlockPos.asLong(x, y, z));
    }

    public boolean leeg() {
        return kaart.isEmpty();
    }

    public int grootte() {
        return kaart.size();
    }

    public void wis(int x, int y, int z) {
        kaart.remove(BlockPos.asLong(x, y, z));
    }

    public void elk(BiConsumer<BlockPos, BlockState> f) {
        for (Long2ObjectMap.Entry<BlockState> e : kaart.long2ObjectEntrySet()) {
            f.accept(BlockPos.of(e.getLongKey()), e.getValue());
        }
    }

    /**
     * Bounds are inclusive and may come in either order; (2,0,0) to (0,0,0) fills x = 0, 1 and 2.
     */
    public Voxels blok(int x0, int y0, int z0, int x1, int y1, int z1, BlockState s) {
        for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++) {
            for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++) {
                for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) {
                    zet(x, y, z, s);
                }
            }
        }
        return this;
    }

    public Voxels cilinderY(double cx, double cz, int y0, int y1, double r, double binnen, BlockState s) {
        // The scan square reaches one block past the rounded-up radius, and each cell is tested at
        // its center (x+0.5, z+0.5). With binnen <= 0 the disc is solid, otherwise cells within
        // binnen are skipped to leave a tube. Example with cx=0, cz=0, r=1: cell (0,0) has d=0.5
        // and is filled, while cell (1,0) has d=2.5 and is not.
        int r0 = (int) Math.ceil(r) + 1;
        for (int x = (int) Math.floor(cx - r0); x <= cx + r0; x++) {
            for (int z = (int) Math.floor(cz - r0); z <= cz + r0; z++) {
                double dx = x + 0.5 - cx, dz = z + 0.5 - cz, d = dx * dx + dz * dz;
                if (d <= r * r && (binnen <= 0 || d > binnen * binnen)) {
                    for (int y = y0; y <= y1; y++) zet(x, y, z, s);
                }
            }
        }
        return this;
    }

    public Voxels ringX(int x0, int x1, double cy, double cz, double binnen, double buiten, BlockState s) {
        int r0 = (int) Math.ceil(buiten) + 1;
        for (int y = (int) Math.floor(cy - r0); y <= cy + r0; y++) {
            for (int z = (int) Math.floor(cz - r0); z <= cz + r0; z++) {
                double dy = y + 0.5 - cy, dz = z + 0.5 - cz, d = dy * dy + dz * dz;
                // A cell is kept when its center lies within buiten of the axis and strictly
                // outside binnen, and it is then filled along the whole x range.
                if (d <= buiten * buiten && d > binnen * binnen) {
                    for (int x = x0; x <= x1; x++) zet(x, y, z, s);
                }
            }
        }
        return this;
    }

    public Voxels ringZ(int z0, int z1, double cx, double cy, double binnen, double buiten, BlockState s) {
        int r0 = (int) Math.ceil(buiten) + 1;
        for (int x = (int) Math.floor(cx - r0); x <= cx + r0; x++) {
            for (int y = (int) Math.floor(cy - r0); y <= cy + r0; y++) {
                double dx = x + 0.5 - cx, dy = y + 0.5 - cy, d = dx * dx + dy * dy;
                if (d <= buiten * buiten && d > binnen * binnen) {
                    for (int z = z0; z <= z1; z++) zet(x, y, z, s);
                }
            }
        }
        return this;
    }

    public Voxels ringY(int y0, int y1, double cx, double cz, double binnen, double buiten, BlockState s) {
        // Passes buiten as the radius and binnen as the hole, so the hollow-cylinder logic of
        // cilinderY does the work.
        return cilinderY(cx, cz, y0, y1, buiten, binnen, s);
    }

    public Voxels bol(double cx, double cy, double cz, double r, double binnen, BlockState s) {
        int r0 = (int) Math.ceil(r) + 1;
        for (int x = (int) Math.floor(cx - r0); x <= cx + r0; x++) {
            for (int y = (int) Math.floor(cy - r0); y <= cy + r0; y++) {
                for (int z = (int) Math.floor(cz - r0); z <= cz + r0; z++) {
                    double dx = x + 0.5 - cx, dy = y + 0.5 - cy, dz = z + 0.5 - cz, d = dx * dx + dy * dy + dz * dz;
                    if (d <= r * r && (binnen <= 0 || d > binnen * binnen)) zet(x, y, z, s);
                }
            }
        }
        return this;
    }

    public Voxels lijn(double x0, double y0, double z0, double x1, double y1, double z1, double dik, BlockState s) {
        double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        // The step count is twice the longest axis span plus one, which puts samples at most half
        // a block apart. For example, (0,0,0) to (3,1,0) gives n = 6 + 1 = 7 and so 8 samples.
        // With dik <= 0 each sample marks the block it falls in. Otherwise a sphere of radius
        // dik+0.5 is stamped at each sample.
        int n = (int) Math.ceil(Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz))) * 2) + 1;
        for (int i = 0; i <= n; i++) {
            double t = (double) i / n, x = x0 + dx * t, y = y0 + dy * t, z = z0 + dz * t;
            if (dik <= 0) zet((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z), s);
            else bol(x, y, z, dik + 0.5, 0, s);
        }
        return this;
    }

    /** Uivormige koepel: een stapel schijven van hoogstens straal r. */
    public Voxels ui(double cx, double cz, int y0, double r, int hoog, BlockState s) {
        for (int j = 0; j < hoog; j++) {
            // t is the height fraction at the middle of layer j. With hoog=10 and j=0, t=0.05, so
            // rr ≈ 0.81r. The radius reaches r at t=0.35, and at the top layer (t=0.95) it is
            // about 0.12r.
            double t = (j + .5) / hoog;
            // onderin zwelt de straal op tot r, daarna loopt hij af naar de top
            double rr = r * (t < .35 ? .75 + .25 * Math.sin(t / .35 * Math.PI / 2) : Math.max(0, Math.cos((t - .35) / .65 * Math.PI / 2)));
            // The radius is kept at 0.5 or more, so the tip layers do not shrink toward zero.
            cilinderY(cx, cz, y0 + j, y0 + j, Math.max(0.5, rr), 0, s);
        }
        return this;
    }
}
