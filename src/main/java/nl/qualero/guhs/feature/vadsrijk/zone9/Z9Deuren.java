package nl.qualero.guhs.feature.vadsrijk.zone9;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;

/**
 * De deuren van zone 9. Elke id begint met {@code z9_} en komt maar één keer voor.
 */
public final class Z9Deuren {

    /** Eén deur van zone 9: id, het gebied van {@code van} tot {@code tot}, wat hem opent en of dat per speler geldt. */
    public record Deur(String id, BlockPos van, BlockPos tot, String opent, boolean perSpeler) {}

    /**
     * Copy-on-write, so alle() and voeg() can run from different threads without locking reads.
     */
    private static final List<Deur> LIJST = new CopyOnWriteArrayList<>();

    private Z9Deuren() {}

    public static List<Deur> alle() {
        return new ArrayList<>(LIJST);
    }

    /**
     * Rejects an id without the z9_ prefix and an id already present; nothing is added when either
     * check throws.
     */
    public static void voeg(String id, BlockPos van, BlockPos tot, String opent, boolean perSpeler) {
        if (!id.startsWith("z9_")) {
            throw new IllegalArgumentException("Z9Deuren: " + id);
        }
        if (LIJST.stream().anyMatch(d -> d.id().equals(id))) {
            throw new IllegalStateException("Z9Deuren: " + id + " twice");
        }
        LIJST.add(new Deur(id, van, tot, opent, perSpeler));
    }
}
