/*
 * At mod setup, each Kroeg Mika kind gets an animation-duration lookup and the shared role, then
 * the residents and the developer cast commands are registered. The payload and creative hooks add
 * nothing.
 */
package nl.qualero.guhs.feature.einde2.spcast;

import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.verhaal.NpcRollen;

/**
 * Registreert de Kroeg Mikas (animatieduur en rol, zie {@link KroegMikas}),
 * hun bewoners en de cast-commando's.
 */
public final class E2SpCastFeature {

    private E2SpCastFeature() {
    }

    public static void register(IEventBus modBus) {
        for (KroegMikas r : KroegMikas.values()) {
            // The method reference lets GuhNpcEntity ask the row for each animation's duration.
            GuhNpcEntity.ANIMATIE_DUUR.put(r.kind, r::duur);
            NpcRollen.zet(r.kind, KroegMikas.ROL);
        }
        KroegBewoners.register();
        // Commands are added later, when the game bus fires RegisterCommandsEvent.
        NeoForge.EVENT_BUS.addListener(E2SpCastCommando::register);
    }

    public static void payloads(PayloadRegistrar registrar) {
    }

    public static void creative(Consumer<ItemStack> output) {
    }
}
