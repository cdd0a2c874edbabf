package nl.qualero.guhs.feature.einde2.castvolk;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.verhaal.NpcRollen;

/**
 * Einde 2: het verhalige volk. De kinds van [CastVolk] leven in het bestaande [GuhNpcEntity]
 * en krijgen hier hun rol. [E2CastVolkCommando] zet ze onder één punt, zodat je ze kunt zien.
 */
public final class E2CastVolkFeature {

    /** Koppelt de rol aan elk kind van het volk en meldt het commando aan. */
    public static void register(IEventBus modBus) {
        // Every kind gets the same default role. A role set for a spot still takes precedence over
        // it (see the kinds test).
        for (GuhNpcEntity.Kind kind : CastVolk.kinds()) {
            NpcRollen.zet(kind, CastVolkRol.ROL);
        }
        NeoForge.EVENT_BUS.addListener(E2CastVolkCommando::register);
    }

    /** Geen eigen payloads. */
    public static void payloads(PayloadRegistrar registrar) {}

    /** Geen eigen items in de creative-tab. */
    public static void creative(Consumer<ItemStack> output) {
    }

    /** Welke set hoort bij dit blok, uit een vaste formule in de positie. */
    public static int mixSet(BlockPos at, int sets) {
        // floorMod keeps the set in 0..sets-1 even for negative coordinates, e.g. x=-1, z=0,
        // sets=4 gives -31 mod 4 = 1. sets must not be 0, or this throws ArithmeticException.
        return Math.floorMod(at.getX() * 31 + at.getZ() * 17, sets);
    }

    private E2CastVolkFeature() {}
}
