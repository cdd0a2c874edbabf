package nl.qualero.guhs.feature.bouwhulp.vormen;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Immutable list of at most MAX distinct blocks; order sets each block's share.
 */
public final class Mix {

    public static final int MAX = 4;

    /* Delen per blokkenaantal, van 1 tot 4 blokken; de hash van de positie bepaalt wie het wint. */
    private static final int[][] DELEN = {
            {100},
            {70, 30},
            {70, 20, 10},
            {55, 25, 12, 8}};

    public static final Mix LEEG = new Mix(List.of());

    private final List<Block> blokken;

    private Mix(List<Block> blokken) {
        this.blokken = List.copyOf(blokken);
    }

    public static Mix van(Block... b) {
        List<Block> l = new ArrayList<>();
        for (Block x : b) {
            // Nulls, AIR, duplicates and anything past MAX are dropped silently, and the order is
            // kept.
            if (x == null || x == Blocks.AIR || l.size() >= MAX || l.contains(x)) {
                continue;
            }
            l.add(x);
        }
        return new Mix(l);
    }

    public List<Block> blokken() {
        return blokken;
    }

    public boolean isLeeg() {
        return blokken.isEmpty();
    }

    public int aantal() {
        return blokken.size();
    }

    public Block eerste(Block anders) {
        return blokken.isEmpty() ? anders : blokken.get(0);
    }

    /**
     * Welk blok op deze plek: een vaste keuze uit de plekruis — dezelfde positie
     * geeft altijd hetzelfde blok.
     *
     * <p>Het eerste blok krijgt het grootste deel: 70/30 bij twee, 70/20/10 bij
     * drie en 55/25/12/8 bij vier blokken, in de volgorde van de rij.
     */
    public Block kies(BlockPos p, Block anders) {
        if (blokken.size() <= 1) {
            return eerste(anders);
        }

        int[] delen = DELEN[blokken.size() - 1];
        // floorMod keeps r in 0..99 even for a negative hash. Example with three blocks and r=75:
        // 75-70=5, then 5-20<0, giving the second block.
        int r = Math.floorMod(hash(p.getX(), p.getY(), p.getZ()), 100);
        for (int i = 0; i < delen.length; i++) {
            r -= delen[i];
            if (r < 0) {
                return blokken.get(i);
            }
        }
        // Reached only if a DELEN row adds up to less than 100.
        return blokken.get(0);
    }

    /**
     * Het blok bij een vloeiend verloop door de mix: t loopt van 0 naar 1 over
     * alle blokken; de ruis van de positie vervaagt waar twee blokken elkaar raken.
     * De uitkomst hangt alleen af van t en de positie.
     */
    public Block verloop(double t, BlockPos p, Block anders) {
        if (blokken.size() <= 1) {
            return eerste(anders);
        }
        // The noise is in -0.3..0.29. With three blocks and t=0.25, d is 0.5±0.3, so the position
        // decides between the first and second block.
        double d = t * (blokken.size() - 1)
                + (Math.floorMod(hash(p.getX(), p.getY(), p.getZ()), 100) / 100.0 - 0.5) * 0.6;
        // Clamping keeps the index valid for t outside 0..1.
        int i = (int) Math.round(Math.max(0, Math.min(blokken.size() - 1, d)));
        return blokken.get(i);
    }

    /** Een kopie met dit blok erbij; zit het erin, komt het vooraan te staan. */
    public Mix met(Block b) {
        List<Block> l = new ArrayList<>(blokken);
        // Removing a Block uses remove(Object), not an index. A new block goes to the end, and the
        // last one is dropped first when full.
        if (l.remove(b)) {
            l.add(0, b);
        } else {
            if (l.size() >= MAX) {
                l.remove(l.size() - 1);
            }
            l.add(b);
        }
        return new Mix(l);
    }

    public static int hash(int x, int y, int z) {
        // Overflow wraps on purpose; the result depends only on x, y and z.
        int h = x * 73856093 ^ y * 19349663 ^ z * 83492791;
        h ^= h >>> 13;
        h *= 1540483477;
        return h ^ h >>> 15;
    }

    public ListTag opslaan() {
        ListTag l = new ListTag();
        blokken.forEach(b -> l.add(StringTag.valueOf(BuiltInRegistries.BLOCK.getKey(b).toString())));
        return l;
    }

    public static Mix laad(ListTag l) {
        List<Block> b = new ArrayList<>();
        for (int i = 0; i < l.size(); i++) {
            // Unparsable or unknown ids are skipped, with the same limits as van.
            Block x = blok(l.getStringOr(i, ""));
            if (x != null && !b.contains(x) && b.size() < MAX) {
                b.add(x);
            }
        }
        return new Mix(b);
    }

    /** Blok op id; AIR en onbekende ids komen als null terug. */
    @Nullable
    public static Block blok(String id) {
        Identifier i = Identifier.tryParse(id);
        if (i == null) {
            return null;
        }
        return BuiltInRegistries.BLOCK.getOptional(i)
                .filter(b -> b != Blocks.AIR)
                .orElse(null);
    }

    /**
     * Het blok dat een stack plaatst; niet-blokken, AIR en blokken met een
     * blokentiteit (kist, oven, bed, …) geven null.
     */
    @Nullable
    public static Block uitItem(ItemStack stack) {
        if (stack.getItem() instanceof BlockItem bi) {
            Block b = bi.getBlock();
            BlockState s = b.defaultBlockState();
            // Blocks with a block entity are refused because their contents would not be placed.
            if (b == Blocks.AIR || s.hasBlockEntity()) {
                return null;
            }
            return b;
        }
        return null;
    }
}
