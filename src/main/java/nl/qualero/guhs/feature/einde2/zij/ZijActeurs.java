package nl.qualero.guhs.feature.einde2.zij;

import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Tijdelijke acteurs: entiteiten met deze tag komen na het laden van schijf niet terug.
 */
public final class ZijActeurs {

    public static final String TAG = "guhs_einde2_zij_tijdelijk";

    private ZijActeurs() {
    }

    /** Dit wezen heeft voor die ene keer een rol — daarna is het gewoon weer lucht. */
    public static void tijdelijk(Entity e) {
        e.addTag(TAG);
    }

    static void onJoin(EntityJoinLevelEvent event) {
        // Only entities loaded from disk are refused. A freshly spawned actor still joins
        // normally.
        if (event.loadedFromDisk() && event.getEntity().entityTags().contains(TAG)) {
            event.setCanceled(true);
        }
    }
}
