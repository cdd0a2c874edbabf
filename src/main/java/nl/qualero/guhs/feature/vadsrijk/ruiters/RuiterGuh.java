/*
 * Defines a guh entity that belongs to a rider pair, identified by a key string. Code in its own
 * package sets `sleutel`, and the public getter only reads it.
 */
package nl.qualero.guhs.feature.vadsrijk.ruiters;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.entity.GuhEntity;

/** Een guh die met een ruiterpaar meegaat: als ruiter op de pluim of als verzorger ernaast ({@link Ruiters}). */
public class RuiterGuh extends GuhEntity {

    /** Sleutel van het paar waar deze guh bij hoort. */
    String sleutel;

    public RuiterGuh(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /**
     * Null until something in this package assigns the field.
     */
    public String sleutel() {
        return sleutel;
    }
}
