package nl.qualero.guhs.feature.erfenis.vorm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Draait posities op een plattegrond en blokstaten per kwartslag. Richtingen, assen, de 16-delige
 * rotatie en de zijde-eigenschappen (north/east/south/west) draaien mee.
 */
final class Draai {

    /**
     * Index 0 of each array is never filled, because a zero turn returns the state itself.
     */
    private static final Map<BlockState, BlockState[]> CACHE = new ConcurrentHashMap<>();
    private static final String[] ZIJDEN = {"north", "east", "south", "west"};

    private Draai() {
    }

    /** Nieuwe x na {@code rot} kwarttoeren (uit de bron-x en -z, op plattegrond {@code w}×{@code d}). */
    static int x(int x, int z, int w, int d, int rot) {
        // rot & 3 maps any int into 0..3, including negatives. For example, -1 gives 3.
        return switch (rot & 3) {
            // Cells use d - 1 as their last index. On a 5×3 plan, cell (0,0) at rot 1 goes to x =
            // 2, z = 0.
            case 1 -> d - 1 - z;
            case 2 -> w - 1 - x;
            case 3 -> z;
            default -> x;
        };
    }

    /** Nieuwe z na {@code rot} kwarttoeren. */
    static int z(int x, int z, int w, int d, int rot) {
        return switch (rot & 3) {
            case 1 -> x;
            case 2 -> d - 1 - z;
            case 3 -> w - 1 - x;
            default -> z;
        };
    }

    /** Een (fractioneel) punt op plattegrond {@code w}×{@code d} na {@code rot} kwarttoeren, als {x, z}. */
    static double[] punt(double x, double z, int w, int d, int rot) {
        return switch (rot & 3) {
            // Points use d - z rather than d - 1 - z because they span 0..d. A cell centre 0.5 on
            // d = 4 maps to 3.5, the centre of cell 3, which matches x() and z().
            case 1 -> new double[]{d - z, x};
            case 2 -> new double[]{w - x, d - z};
            case 3 -> new double[]{z, w - x};
            default -> new double[]{x, z};
        };
    }

    /** {@code s} na {@code rot} kwarttoeren; resultaten worden per staat gecachet. */
    static BlockState state(BlockState s, int rot) {
        int r = rot & 3;
        if (r == 0) {
            return s;
        }
        BlockState[] c = CACHE.computeIfAbsent(s, k -> new BlockState[4]);
        BlockState t = c[r];
        if (t == null) {
            t = s;
            // r quarter turns are applied one after another and cached, so each state and rotation
            // is computed once.
            for (int i = 0; i < r; i++) {
                t = kwart(t);
            }
            c[r] = t;
        }
        return t;
    }

    private static BlockState kwart(BlockState s) {
        BlockState t = s;
        // Zijde-eigenschappen schuiven een kwart op: elke zijde krijgt de oude waarde van de zijde ervoor.
        Property<?>[] kant = new Property[4];
        boolean zijden = false;
        for (Property<?> p : s.getProperties()) {
            int z = zijde(p.getName());
            if (z >= 0) {
                kant[z] = p;
                zijden = true;
            } else if (p.getValueClass() == Direction.class) {
                t = dir(t, p);
            } else if (p.getValueClass() == Direction.Axis.class) {
                t = as(t, p);
            } else if (p.getName().equals("rotation") && p.getPossibleValues().size() == 16) {
                t = rotatie(t, p);
            }
        }
        if (zijden) {
            for (int z = 0; z < 4; z++) {
                Property<?> van = kant[z];
                // The value is read from the original state s. North's old value moves to east,
                // east's to south, and so on, without cascading.
                Property<?> naar = kant[(z + 1) & 3];
                if (van != null && naar != null) {
                    t = kopie(t, s, van, naar);
                }
            }
        }
        return t;
    }

    private static int zijde(String n) {
        for (int i = 0; i < 4; i++) {
            if (ZIJDEN[i].equals(n)) {
                return i;
            }
        }
        return -1;
    }

    /** Zet de waarde van {@code bron}[{@code van}] op {@code naar} (alleen als die waarde daar mogelijk is). */
    private static <T extends Comparable<T>> BlockState kopie(BlockState t, BlockState bron, Property<?> van, Property<?> naar) {
        // Sides with different value types are left unchanged.
        if (van.getValueClass() != naar.getValueClass()) {
            return t;
        }
        @SuppressWarnings("unchecked") Property<T> a = (Property<T>) van;
        @SuppressWarnings("unchecked") Property<T> b = (Property<T>) naar;
        T v = bron.getValue(a);
        return b.getPossibleValues().contains(v) ? t.setValue(b, v) : t;
    }

    private static <T extends Comparable<T>> BlockState dir(BlockState t, Property<?> p) {
        @SuppressWarnings("unchecked") Property<T> q = (Property<T>) p;
        Direction d = (Direction) t.getValue(q);
        // Up and down stay as they are. Horizontal directions turn clockwise.
        if (d.getAxis().isVertical()) {
            return t;
        }
        @SuppressWarnings("unchecked") T nieuw = (T) d.getClockWise();
        // If the turned direction is not allowed for this property, the old value stays.
        return q.getPossibleValues().contains(nieuw) ? t.setValue(q, nieuw) : t;
    }

    private static <T extends Comparable<T>> BlockState as(BlockState t, Property<?> p) {
        @SuppressWarnings("unchecked") Property<T> q = (Property<T>) p;
        // X en Z wisselen, Y blijft.
        Direction.Axis a = (Direction.Axis) t.getValue(q);
        Direction.Axis n = a == Direction.Axis.X ? Direction.Axis.Z
                : a == Direction.Axis.Z ? Direction.Axis.X : a;
        @SuppressWarnings("unchecked") T nieuw = (T) n;
        return q.getPossibleValues().contains(nieuw) ? t.setValue(q, nieuw) : t;
    }

    private static <T extends Comparable<T>> BlockState rotatie(BlockState t, Property<?> p) {
        @SuppressWarnings("unchecked") Property<T> q = (Property<T>) p;
        Integer v = (Integer) t.getValue(q);
        // A quarter turn is four of the 16 steps and wraps around, so 14 becomes 2.
        @SuppressWarnings("unchecked") T nieuw = (T) Integer.valueOf((v + 4) & 15);
        return t.setValue(q, nieuw);
    }
}
