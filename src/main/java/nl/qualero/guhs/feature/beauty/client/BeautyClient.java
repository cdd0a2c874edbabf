package nl.qualero.guhs.feature.beauty.client;

import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;

import nl.qualero.guhs.feature.beauty.BeautyPayloads;

/**
 * Opent op de client het BeUTY-scherm dat de server vraagt: de lobby
 * ([ShowguhScreen]) of het aankleden ([DressScreen]).
 */
public final class BeautyClient {

    public static void init(IEventBus modBus) {}

    /**
     * Both screens get the NPC id and the whole data tag from the payload.
     */
    public static void open(BeautyPayloads.Open payload) {
        Minecraft mc = Minecraft.getInstance();
        // A missing "Mode" reads as an empty string and, like any unknown mode, opens nothing.
        switch (payload.data().getStringOr("Mode", "")) {
            case "lobby" -> mc.setScreen(new ShowguhScreen(payload.npcId(), payload.data()));
            case "dress" -> mc.setScreen(new DressScreen(payload.npcId(), payload.data()));
            case "close" -> {
                // Alleen een open aankleedscherm wordt gesloten.
                if (mc.screen instanceof DressScreen) mc.setScreen(null);
            }
            default -> {}
        }
    }

    private BeautyClient() {}
}
