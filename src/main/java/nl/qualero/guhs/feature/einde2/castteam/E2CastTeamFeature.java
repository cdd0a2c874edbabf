package nl.qualero.guhs.feature.einde2.castteam;

import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.verhaal.NpcRollen;

/**
 * Het castteam: geeft elk kind van het castteam zijn standaardrol en meldt het
 * toon-commando aan. Geen payloads en geen creative-items.
 */
public final class E2CastTeamFeature {

    public static void register(IEventBus modBus) {
        for (GuhNpcEntity.Kind kind : CastTeam.kinds()) {
            // Each castteam kind gets this as its default role; a spot role stored on the entity
            // still takes precedence.
            NpcRollen.zet(kind, CastTeamRol.ROL);
        }
        // Alleen bij het ontwikkelen: paraderen met toongestelde figuren.
        NeoForge.EVENT_BUS.addListener(E2CastTeamCommando::register);
    }

    public static void payloads(PayloadRegistrar registrar) {
    }

    public static void creative(Consumer<ItemStack> output) {
    }

    private E2CastTeamFeature() {
    }
}
