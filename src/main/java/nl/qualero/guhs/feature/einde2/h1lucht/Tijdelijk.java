package nl.qualero.guhs.feature.einde2.h1lucht;

import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Markering voor kortlevende acteurs: met deze tag komen ze na het laden van schijf niet
 * terug in de wereld.
 */
public final class Tijdelijk {

    /**
     * This tag goes in the entity's saved tags, so it is still present when the entity is loaded
     * from disk.
     */
    public static final String TAG = "guhs_einde2_h1_lucht_tijdelijk";

    private Tijdelijk() {
    }

    /** Markeer een net gespawnde tijdelijke. */
    public static void merk(Entity e) {
        e.addTag(TAG);
    }

    public static boolean is(Entity e) {
        return e.entityTags().contains(TAG);
    }

    /** Van schijf geladen tijdelijke acteurs komen de wereld niet in; vers gespawnde wel. */
    static void opJoin(EntityJoinLevelEvent event) {
        // Only reloads are cancelled; a freshly spawned actor with the tag still joins.
        if (event.loadedFromDisk() && is(event.getEntity())) event.setCanceled(true);
    }

    /** Verwijder de acteur, als die er nog is. */
    static void weg(Entity e) {
        // Accepts null and already-removed entities, so repeated cleanup is harmless.
        if (e != null && !e.isRemoved()) e.discard();
    }
}
