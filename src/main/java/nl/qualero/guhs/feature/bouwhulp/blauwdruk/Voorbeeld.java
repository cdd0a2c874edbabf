package nl.qualero.guhs.feature.bouwhulp.blauwdruk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

import nl.qualero.guhs.feature.bouwhulp.kern.Ontwerp;

/**
 * De voorbeeld-afbeelding van een {@link Ontwerp}: de constructie onder een vaste isometrische blik
 * (X naar rechtsonder, Z naar linksonder, Y omhoog), op een pixel-raster van N×N ARGB-waarden.
 * Elk blok wordt een 4×4-pixeldoosje in zijn kaartkleur. Een leeg ontwerp levert een doorzichtig beeld.
 */
public final class Voorbeeld {
    /** Zijde van het voorbeeldbeeld, in pixels. */
    public static final int N = 48;

    private Voorbeeld() {}

    /**
     * Renders in painter order: blocks with a lower X+Y+Z are drawn first and later ones overwrite
     * them. The result is always N*N long; pixels not covered stay 0.
     */
    public static int[] maak(Ontwerp o) {
        // ARGB; lege pixels blijven 0 (doorzichtig).
        int[] uit = new int[N * N];
        Vec3i g = o.grootte();
        // An empty design returns before its size is used for the canvas.
        if (o.isLeeg()) return uit;
        // Example for size 3×2×4 (X×Y×Z): bw = (3+4)*2+4 = 18 and bh = 7+4+4 = 15.
        int bw = (g.getX() + g.getZ()) * 2 + 4;
        int bh = (g.getX() + g.getZ()) + 2 * g.getY() + 4;
        int[] groot = new int[bw * bh];
        // Verste blokken eerst, zodat nabije blokken eroverheen getekend worden.
        List<Map.Entry<BlockPos, BlockState>> blokken = new ArrayList<>();
        for (Map.Entry<BlockPos, BlockState> e : o.blokken().entrySet()) {
            // Blocks whose colour is 0 are dropped here, so they never occlude anything behind
            // them.
            if (e.getValue().isAir() || kleur(e.getValue()) == 0) continue;
            blokken.add(e);
        }
        // List.sort is stable, so blocks with equal depth keep the map's iteration order.
        blokken.sort((a, b) -> Integer.compare(a.getKey().getX() + a.getKey().getZ() + a.getKey().getY(),
                b.getKey().getX() + b.getKey().getZ() + b.getKey().getY()));
        int ox = g.getZ() * 2;
        int oy = 2 * g.getY();
        for (Map.Entry<BlockPos, BlockState> e : blokken) {
            BlockPos p = e.getKey();
            int c = kleur(e.getValue());
            int sx = (p.getX() - p.getZ()) * 2 + ox;
            int sy = (p.getX() + p.getZ()) - 2 * p.getY() + oy;
            int top = tint(c, 1.15), links = tint(c, 0.85), rechts = tint(c, 0.65);
            // Eén blok = 4×4 pixels: bovenkant (bovenste 2 rijen, lichtst), linkerflank en
            // rechterflank (donkerst).
            for (int dy = 0; dy < 4; dy++)
                for (int dx = 0; dx < 4; dx++) {
                    int px = sx + dx, py = sy + dy;
                    // Pixels that fall outside the canvas are clipped.
                    if (px < 0 || py < 0 || px >= bw || py >= bh) continue;
                    groot[py * bw + px] = dy < 2 ? top : (dx < 2 ? links : rechts);
                }
        }
        // Passend en gecentreerd schalen naar N×N (naaste-buur).
        double f = Math.min(N / (double) bw, N / (double) bh);
        // Example with bw=18 and bh=15: f = min(2.67, 3.2) = 2.67, w = 48, h = 40 and y0 = 4.
        int w = Math.max(1, (int) Math.round(bw * f)), h = Math.max(1, (int) Math.round(bh * f));
        int x0 = (N - w) / 2, y0 = (N - h) / 2;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // After rounding up, x/f can land on bw, so it is clamped.
                int sx = Math.min(bw - 1, (int) (x / f)), sy = Math.min(bh - 1, (int) (y / f));
                uit[(y0 + y) * N + x0 + x] = groot[sy * bw + sx];
            }
        return uit;
    }

    /** De kaartkleur van een blok (ARGB; 0 = overslaan). */
    private static int kleur(BlockState s) {
        MapColor m;
        try {
            m = s.getMapColor(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        } catch (RuntimeException e) {
            // If the colour cannot be read without a real world, the block is drawn grey.
            return 0xFF888888;
        }
        if (m == null || m == MapColor.NONE)
            return s.getFluidState().isEmpty() ? 0 : 0xFF4060E0;
        // m.col has no alpha, so it is forced opaque.
        return 0xFF000000 | m.col;
    }

    /** Een kleur ± helderheid (f<1 donkerder, f>1 lichter), per kanaal begrensd. */
    private static int tint(int c, double f) {
        // Example: channel 240 × 1.15 = 276, capped to 255. Alpha is always FF, whatever c holds.
        int r = (int) (((c >> 16) & 0xFF) * f), gr = (int) (((c >> 8) & 0xFF) * f), b = (int) ((c & 0xFF) * f);
        return 0xFF000000 | (Math.min(255, r) << 16) | (Math.min(255, gr) << 8) | Math.min(255, b);
    }
}
