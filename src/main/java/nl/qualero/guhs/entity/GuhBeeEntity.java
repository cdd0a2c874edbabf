/*
 * Declares a bee entity class that adds nothing to the vanilla Bee and only passes its constructor
 * arguments through.
 */
package nl.qualero.guhs.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.bee.Bee;
import net.minecraft.world.level.Level;

/** Het guhbijtje: een bij die in de knabbelkorf woont. */
public class GuhBeeEntity extends Bee {

    public GuhBeeEntity(EntityType<? extends Bee> type, Level level) {
        super(type, level);
    }
}
