// Stand-in for Minecraft's EntityAttachment: only the members that the mod calls.
package net.minecraft.world.entity;

/** A named point on an entity where something attaches (its name tag, a rider). */
public enum EntityAttachment {
    /**
     * Minecraft also has WARDEN_CHEST, which falls back to the box's centre; this stub lacks it.
     */
    PASSENGER, VEHICLE, NAME_TAG;

    /** Where the point sits when the entity names none: the top of its box, in the middle. */
    net.minecraft.world.phys.Vec3 fallback(float width, float height) {
        return this == VEHICLE ? net.minecraft.world.phys.Vec3.ZERO : new net.minecraft.world.phys.Vec3(0.0, height, 0.0);
    }
}
