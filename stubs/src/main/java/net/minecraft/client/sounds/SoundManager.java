// Stand-in for Minecraft's SoundManager: only the members that the mod calls.
package net.minecraft.client.sounds;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Plays sounds; here it only keeps which ones are playing. */
public class SoundManager {
    private final Set<SoundInstance> active = ConcurrentHashMap.newKeySet();

    /**
     * Nothing plays here, and the sound stays active until stopped; in Minecraft it also stops
     * being active once it finishes.
     */
    public void play(SoundInstance sound) { active.add(sound); }
    public void stop(SoundInstance sound) { active.remove(sound); }
    public void stop() { active.clear(); }
    public boolean isActive(SoundInstance sound) { return active.contains(sound); }

    /** The sounds of this id, or null when no sound of that id is known (registered). */
    public WeighedSoundEvents getSoundEvent(net.minecraft.resources.Identifier id) {
        return net.minecraft.core.registries.BuiltInRegistries.SOUND_EVENT.containsKey(id) ? new WeighedSoundEvents(id) : null;
    }
}
