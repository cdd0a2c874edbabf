/*
 * An entry point with the same hooks as the other feature modules: bus, payloads, creative tab and
 * NPC roles. All of them are empty. register, payloads and creative do nothing, and both role
 * lookups return null.
 */
package nl.qualero.guhs.feature.elftocht;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.feature.NpcRole;

/**
 * Ingangspunt van de Elftocht. De code bevat alleen het schaatsen op ijs ({@link ElftochtSchaatsen})
 * en het warme drankje, die andere features gebruiken; er is niets eigens te registreren.
 */
public final class ElftochtFeature {

    private ElftochtFeature() {}

    /** Nothing of its own to put on the bus yet. */
    public static void register(IEventBus modBus) {
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    /** No items of its own for the creative tab. */
    public static void creative(Consumer<ItemStack> output) {
    }

    /** No NPC code for the skating master: no role of its own. */
    @Nullable
    public static NpcRole schaatsmeester() {
        // Always null; callers must check for null before they use the role.
        return null;
    }

    /** No NPC code for the stamp guh: no role of its own. */
    @Nullable
    public static NpcRole stempelguh() {
        // Always null as well, so the same null check applies.
        return null;
    }
}
