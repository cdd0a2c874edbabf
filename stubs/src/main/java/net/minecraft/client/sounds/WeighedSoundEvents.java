// Stand-in for Minecraft's WeighedSoundEvents: only the members that the mod calls.
package net.minecraft.client.sounds;

import net.minecraft.resources.Identifier;

/** The sounds that one sound id may play; here only the id. */
public class WeighedSoundEvents {
    private final Identifier location;

    public WeighedSoundEvents(Identifier location) {
        this.location = location;
    }

    public Identifier getLocation() { return location; }
}
