package nl.qualero.guhs.feature.guhwinter.spellen.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.IEventBus;

import nl.qualero.guhs.feature.guhwinter.spellen.SpellenPayloads;

/**
 * Client-kant van de spellen: koppelt de payload-haken aan de schermen voor race, oliebollen en
 * winkel.
 */
public final class SpellenClient {

    /** Zet de openers en uitslag-haken. */
    public static void init(IEventBus modBus) {
        SpellenPayloads.raceOpener = p -> opClient(() -> Minecraft.getInstance().setScreen(new RaceScherm(p)));
        // Alleen een open race-scherm van dezelfde kast krijgt de uitslag.
        SpellenPayloads.raceUitslag = p -> opClient(() -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof RaceScherm s && s.pos().equals(p.pos())) {
                s.uitslag(p);
            }
        });
        SpellenPayloads.olieOpener = p -> opClient(() -> Minecraft.getInstance().setScreen(new OliebollenScherm(p)));
        SpellenPayloads.winkelOpener = p -> opClient(() -> Minecraft.getInstance().setScreen(new WinkelScherm(p)));
        SpellenPayloads.winkelStand = p -> opClient(() -> {
            Screen current = Minecraft.getInstance().screen;
            // Any open winkel screen takes the stand; unlike the race result, no position is
            // matched.
            if (current instanceof WinkelScherm s) {
                s.stand(p);
            }
        });
    }

    /**
     * Payload hooks may run off the client thread. Screen work runs directly when already on that
     * thread, otherwise it is queued with execute.
     */
    private static void opClient(Runnable r) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.isSameThread()) {
            r.run();
        } else {
            mc.execute(r);
        }
    }

    private SpellenClient() {
    }
}
