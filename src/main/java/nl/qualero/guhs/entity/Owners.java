/*
 * Reads the owner UUID of any ownable entity through its owner reference, and returns null for
 * entities that cannot be owned.
 */
package nl.qualero.guhs.entity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.OwnableEntity;

/** De eigenaar van een tam wezen, los van hoe dat wezen hem bewaart. */
public final class Owners {

    private Owners() {}

    /** De UUID van de eigenaar, of null als het wezen wild is. */
    @Nullable
    public static UUID uuid(Entity e) {
        if (e instanceof OwnableEntity o) {
            EntityReference<?> ref = o.getOwnerReference();
            // An ownable entity without an owner has no reference, so it also gives null.
            return ref == null ? null : ref.getUUID();
        }
        return null;
    }
}
