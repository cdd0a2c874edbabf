/*
 * Entry for the professions, with the same register, payloads, creative and role hooks as the
 * other features, all of which do nothing yet. role accepts the NPC kind but returns null for
 * every kind, so callers must handle a missing role.
 */
package nl.qualero.guhs.feature.beroepen;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.NpcRole;

/**
 * Ingangspunt van de beroepen (brandweer, politie, apotheker, bouwvakker). Deze code bevat nog
 * geen onderdelen ervan: er is niets eigens te registreren.
 */
public final class BeroepenFeature {

    private BeroepenFeature() {}

    /** Nothing of its own to put on the bus yet. */
    public static void register(IEventBus modBus) {
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    /** No items of its own for the creative tab. */
    public static void creative(Consumer<ItemStack> output) {
    }

    /** No NPC code for any of the professions: none of the four kinds has a role of its own. */
    @Nullable
    public static NpcRole role(GuhNpcEntity.Kind kind) {
        return null;
    }
}
