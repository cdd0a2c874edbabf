package nl.qualero.guhs.feature.erfenis;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.erfenis.koppeling.Leverkisten;

/**
 * Doorgeefluik naar de leverkisten in feature/erfenis/koppeling.
 */
public final class LeverkistPost {

    private LeverkistPost() {}

    /** Verstuurt de spullen naar deze eigenaar. */
    public static void verstuur(MinecraftServer s, UUID eigenaar,
            List<ItemStack> spul) {
        // Forwards as is. Handling of empty lists or unknown owners is left entirely to
        // Leverkisten.
        Leverkisten.verstuur(s, eigenaar, spul);
    }

    /** Wat er voor deze eigenaar klaarstaat. */
    public static int wacht(MinecraftServer s, UUID eigenaar) {
        return Leverkisten.wacht(s, eigenaar);
    }
}
