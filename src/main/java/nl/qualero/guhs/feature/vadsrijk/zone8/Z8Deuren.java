/*
 * Holds a shared list of sealed doors, each a block volume between the corners van and tot with an
 * opent string and a perSpeler flag. voeg appends one door and refuses any id that is already
 * listed.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;

/**
 * Verzegelde deuren als blok-volumes.
 */
public final class Z8Deuren {

    public record Deur(String id, BlockPos van, BlockPos tot, String opent, boolean perSpeler) {}

    public static final List<Deur> ALLE = new CopyOnWriteArrayList<>();

    private Z8Deuren() {}

    public static void voeg(String id, BlockPos van, BlockPos tot, String opent, boolean perSpeler) {
        // A repeated id throws IllegalStateException instead of adding a second entry. The check
        // and the add are two separate steps, so uniqueness is only checked against entries
        // already present.
        if (ALLE.stream().anyMatch(d -> d.id().equals(id))) throw new IllegalStateException("Z8Deuren: " + id + " twice");
        ALLE.add(new Deur(id, van, tot, opent, perSpeler));
    }
}
