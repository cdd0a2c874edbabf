// Stand-in for Minecraft's EnvironmentAttribute: only the members that the mod calls.
package net.minecraft.world.attribute;

/** A value of the surroundings (such as the sky's light) that timelines may change, with its value when none does. */
public class EnvironmentAttribute<T> {
    private final T defaultValue;

    public EnvironmentAttribute(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    public T defaultValue() {
        return defaultValue;
    }
}
