/*
 * Server entry for BeUTY, with the same register, payloads, creative and role hooks as the other
 * features. Only payloads does real work, by handing the registrar to BeautyPayloads.
 */
package nl.qualero.guhs.feature.beauty;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.feature.NpcRole;

/**
 * Ingangspunt van BeUTY. De code bevat alleen het bericht waarmee de server een BeUTY-scherm opent
 * ({@link BeautyPayloads}); verder is er niets eigens te registreren.
 */
public final class BeautyFeature {

    private BeautyFeature() {}

    /** Nothing of its own to put on the bus yet. */
    public static void register(IEventBus modBus) {
    }

    public static void payloads(PayloadRegistrar registrar) {
        // Without this call the Open message is not registered, so the server cannot send it.
        BeautyPayloads.register(registrar);
    }

    /** No items of its own for the creative tab. */
    public static void creative(Consumer<ItemStack> output) {
    }

    /** No NPC code for this feature: its NPC has no role of its own. */
    @Nullable
    public static NpcRole role() {
        // Null means the NPC has no role, so callers must handle a missing role.
        return null;
    }
}
