// Stand-in for NeoForge's PartEntity: only the members that the mod calls.
package net.neoforged.neoforge.entity;

import net.minecraft.world.entity.Entity;

/** A part of a larger entity (a deck of a ship): its own box, the parent's life. */
public abstract class PartEntity<T extends Entity> extends Entity {
    private final T parent;

    public PartEntity(T parent) {
        super(parent.getType(), parent.level());
        this.parent = parent;
    }

    public T getParent() {
        return parent;
    }
}
