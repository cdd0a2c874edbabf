/*
 * Wires the stomach-layer feature into the game. register hooks the eating handlers and the
 * command registration onto the NeoForge game bus, payloads hands the network registrar to
 * MaagwandPayloads, and blokEten lets other code ask whether a player may eat a stack.
 */
package nl.qualero.guhs.feature.maagwand;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Toegangspunt van de Vadskracht-Maagwand.
 */
public final class MaagwandFeature {

    private MaagwandFeature() {}

    /** Eet-hooks + laagcommando's. */
    public static void register(IEventBus modBus) {
        // addListener takes each handler's event type from its method parameter.
        NeoForge.EVENT_BUS.addListener(MaagwandEten::opStart);
        NeoForge.EVENT_BUS.addListener(MaagwandEten::opTick);
        NeoForge.EVENT_BUS.addListener(MaagwandEten::opKlaar);
        NeoForge.EVENT_BUS.addListener(MaagwandEten::opEffect);
        NeoForge.EVENT_BUS.addListener(MaagwandEten::opSpelerTick);
        NeoForge.EVENT_BUS.addListener(MaagwandEten::opLogin);
        NeoForge.EVENT_BUS.addListener(MaagwandCommando::register);
    }

    /** Netwerkpayloads van de maagwand. */
    public static void payloads(PayloadRegistrar registrar) {
        MaagwandPayloads.register(registrar);
    }

    /**
     * Mag deze speler dít nu opeten? Zo niet: BOERP en {@code false}.
     */
    public static boolean blokEten(ServerPlayer p, ItemStack stack) {
        // Returns true when eating is allowed; otherwise the player burps, the item gets a
        // cooldown and false comes back.
        return MaagwandEten.blokMag(p, stack);
    }
}
