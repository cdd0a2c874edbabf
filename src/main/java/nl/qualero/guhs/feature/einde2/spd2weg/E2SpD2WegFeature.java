package nl.qualero.guhs.feature.einde2.spd2weg;

import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.kleding.KledingBronnen;

/**
 * sp_d2_weg: registratie van de fase en de snor als kledingbron.
 */
public final class E2SpD2WegFeature {
    private E2SpD2WegFeature() {}

    /**
     * The moustache is tied to the source id "einde2_sp_d2_weg". The game test checks this exact
     * id.
     */
    public static void register(IEventBus modBus) {
        E2SpD2Weg.register();

        // de snor hoort bij deze feature
        KledingBronnen.bron(GuhClothes.EINDE2_SP_D2_WEG_SNOR, "einde2_sp_d2_weg");
    }

    public static void payloads(PayloadRegistrar registrar) {
        // geen eigen payloads
    }

    public static void creative(Consumer<ItemStack> output) {
        // geen creative-items
    }
}
