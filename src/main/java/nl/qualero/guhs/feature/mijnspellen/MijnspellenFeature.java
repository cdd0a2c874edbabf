package nl.qualero.guhs.feature.mijnspellen;

import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.Protected;
import nl.qualero.guhs.feature.mijnspellen.karretjes.KarretjesFeature;
import nl.qualero.guhs.feature.mijnspellen.kegelgrot.KegelgrotFeature;

/** MijnSpellen: registreert de karretjes en de kegelgrot, en de events van {@link Mijnspel}. */
public final class MijnspellenFeature {
    public static void register(IEventBus modBus) {
        KarretjesFeature.register(modBus);
        KegelgrotFeature.register(modBus);
        // Registering the class hooks up the static event methods of Mijnspel.
        NeoForge.EVENT_BUS.register(Mijnspel.class);
        // Plekken in een mijnspelgebouw gelden als beschermd.
        Protected.add(Mijnspel::inGebouw);
    }

    /**
     * Karretjes items are added before kegelgrot items, and the creative tab keeps that order.
     */
    public static void creative(Consumer<ItemStack> output) {
        KarretjesFeature.creative(output);
        KegelgrotFeature.creative(output);
    }

    private MijnspellenFeature() {
    }
}
