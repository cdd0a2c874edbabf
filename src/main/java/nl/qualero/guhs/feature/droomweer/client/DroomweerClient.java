package nl.qualero.guhs.feature.droomweer.client;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.Music;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.SelectMusicEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.dromen.DromenFeature;
import nl.qualero.guhs.feature.droomsfeer.DroomGeluid;
import nl.qualero.guhs.feature.droomsfeer.client.DroomLucht;
import nl.qualero.guhs.feature.weer.client.WeerClient;

/**
 * De droomweer in de gewone wereld, aan de client-kant:
 *
 * <ul>
 *   <li>na de gewone lucht tekent {@link DroomLucht} de droomlucht;</li>
 *   <li>bij genoeg sterkte speelt de droommuziek van het plein.</li>
 * </ul>
 *
 * Niet in de droomdimensie zelf. De lucht volgt de sterkte met een zachte {@code smoothstep}.
 */
public final class DroomweerClient {

    /** Vanaf deze sterkte van de droomweer speelt de droommuziek. */
    private static final float MUZIEK_VANAF = 0.5f;

    private DroomweerClient() {}

    /**
     * Both handlers go on NeoForge.EVENT_BUS, where the render and music events are fired.
     */
    public static void init(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener(DroomweerClient::naDeLucht);
        NeoForge.EVENT_BUS.addListener(DroomweerClient::muziek);
    }

    /** Tekent de droomlucht na de gewone lucht, behalve in de droomdimensie zelf. */
    private static void naDeLucht(RenderLevelStageEvent.AfterSky event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.level.dimension() == DromenFeature.DIM) return;
        float s = WeerClient.droomSterkte();
        // Near zero strength, nothing is drawn at all.
        if (s <= 0.001f) return;
        // For s between 0 and 1 this eases in and out. For example, s = 0.25 gives 0.0625 * 2.5 =
        // 0.156, and s = 0.5 gives 0.5.
        float a = s * s * (3 - 2 * s); // smoothstep

        // Adding the partial tick moves the sky smoothly between game ticks.
        float tijd = mc.level.getGameTime()
                + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        DroomLucht.teken(tijd, event.getModelViewMatrix(), a);
    }

    /** Kiest de droommuziek zodra de droomweer sterk genoeg is, buiten de droomdimensie. */
    private static void muziek(SelectMusicEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Returning leaves whatever music the event already chose.
        if (mc.level == null || mc.level.dimension() == DromenFeature.DIM) return;
        if (WeerClient.droomSterkte() < MUZIEK_VANAF) return;
        // Waits between 20 and 400 ticks, and true replaces music that is already playing.
        event.setMusic(new Music(DroomGeluid.MUZIEK_PLEIN.holder(), 20, 400, true));
    }
}
