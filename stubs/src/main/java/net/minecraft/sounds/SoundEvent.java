// Stand-in for Minecraft's SoundEvent: only the members that the mod calls.
package net.minecraft.sounds;

/**
 * Two events with one location are unequal here, unlike Minecraft's record.
 */
public class SoundEvent {
    private final net.minecraft.resources.Identifier location;

    private SoundEvent(net.minecraft.resources.Identifier location) {
        this.location = location;
    }

    public static SoundEvent createVariableRangeEvent(net.minecraft.resources.Identifier location) {
        return new SoundEvent(location);
    }

    public net.minecraft.resources.Identifier location() {
        return location;
    }

    @Override
    public String toString() {
        return "SoundEvent{" + location + "}";
    }
}
