/*
 * Keeps one static list of predicates; draagt returns true as soon as any registered predicate
 * accepts the entity, tested in registration order, and CopyOnWriteArrayList lets registration
 * happen while a check iterates.
 */
package nl.qualero.guhs.feature.einde2.biomes;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;

// bepaalt wie door de wolken gedragen wordt; registreren gaat via looptErop
public final class Wolken {
    private static final List<Predicate<Entity>> DRAGERS = new CopyOnWriteArrayList<>();

    public static void looptErop(Predicate<Entity> wie) {
        DRAGERS.add(wie);
    }

    public static boolean draagt(Entity e) {
        for (Predicate<Entity> wie : DRAGERS)
            if (wie.test(e))
                return true;
        return false;
    }

    private Wolken() {}
}
