/*
 * Gives Onderwater the same static hooks as the other feature classes, so it can be called like
 * any of them; none of the hooks adds anything. The bus, payload and creative hooks do nothing
 * with their arguments, and role() answers null.
 */
package nl.qualero.guhs.feature.onderwater;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.feature.NpcRole;

/**
 * Ingangspunt van Onderwater. Deze code bevat nog geen onderdelen van Onderwater: er is niets
 * eigens te registreren, en {@link nl.qualero.guhs.feature.Features} roept dit aan zoals elke feature.
 */
public final class OnderwaterFeature {

    /**
     * Only static hooks live here, so the class is never instantiated.
     */
    private OnderwaterFeature() {}

    /** Nothing of its own to put on the bus yet. */
    public static void register(IEventBus modBus) {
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
        // A caller that takes this @Nullable result must treat null as the NPC having no role code
        // of its own.
        return null;
    }
}
