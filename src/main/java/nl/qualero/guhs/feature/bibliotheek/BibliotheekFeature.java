/*
 * Connects the library feature to the mod. Registration adds the library's area check to the
 * shared protection checks. The payload, creative-tab and NPC-role hooks contribute nothing.
 */
package nl.qualero.guhs.feature.bibliotheek;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.feature.Protected;

/**
 * Ingangspunt van de bibliotheek: zet de bescherming van haar gebieden aan ({@link BibliotheekProtection}), met de {@link Guhboek}en.
 */
public final class BibliotheekFeature {

    private BibliotheekFeature() {}

    public static void register(IEventBus modBus) {
        // A method reference is passed, so every later query calls protectedAt and reads the
        // current contents of TEST_AREAS, including boxes that tests add afterwards.
        Protected.add(BibliotheekProtection::protectedAt);
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    /** No items of its own for the creative tab. */
    public static void creative(Consumer<ItemStack> output) {
    }

    /** No NPC code for this feature: its NPC has no role of its own. */
    @Nullable
    public static NpcRole role() {
        // Callers must accept null, which means this feature supplies no NPC role.
        return null;
    }
}
