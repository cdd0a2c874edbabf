package nl.qualero.guhs.feature.vadsrijk.kern.client;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

/**
 * Eigen muziek per baas, los van de gewone muziek: het nummer van de baas speelt als herhalend
 * geluid, en de gewone muziek wordt daarvoor stilgelegd.
 */
final class BaasMuziek {
    /** Het geluid van de baas-muziek, of null als er geen speelt. */
    @Nullable
    private static SimpleSoundInstance speelt;

    /** Wat nu speelt (id, of "" = stil); zo begint het niet elke keer opnieuw. */
    private static String huidig = "";

    private BaasMuziek() {
    }

    /** Zet de muziek op deze id; een lege of onbekende id betekent stil. */
    static void zet(String id) {
        // Repeated calls with the same id leave the running track alone instead of restarting it.
        if (id.equals(huidig)) return;
        Minecraft mc = Minecraft.getInstance();
        // The previous boss track always stops first, even when the new id turns out to be silent.
        if (speelt != null) {
            mc.getSoundManager().stop(speelt);
            speelt = null;
        }
        // The id is remembered before the sound check, so an unknown id counts as current and
        // later calls with it do nothing.
        huidig = id;
        Identifier loc = id.isEmpty() ? null : Identifier.tryParse(id);
        if (loc == null || mc.getSoundManager().getSoundEvent(loc) == null) return; // stil
        // De gewone muziek weg, dan speelt de baas alleen.
        mc.getMusicManager().stopPlaying();
        // NONE-demping, want muziek hoort overal even hard te klinken.
        speelt = new SimpleSoundInstance(loc, SoundSource.MUSIC, 1f, 1f,
                SoundInstance.createUnseededRandom(), true, 0,
                SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true);
        mc.getSoundManager().play(speelt);
    }
}
