/*
 * Connects the Zone 2 client effects to the NeoForge game event bus: the sky layer after the sky
 * stage, the ambience on every post client tick, and the fog tint when the fog colour is computed.
 * Each handler checks for a Vadsrijk level itself, and the sky and fog paths also check the zone
 * weight.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.wereld.client;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.world.GuhTime;

public final class Z2WereldClient {

    private Z2WereldClient() {}

    /**
     * Each call registers a new set of three listeners, so it should run only once.
     */
    public static void init(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent.AfterSky e) -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level != null && Vadsrijk.in(mc.level)) Z2Lucht.teken(e);
        });
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> Z2Sfeer.tick());
        // De mistkleur schuift mee naar de Zone 2-tint van dag of nacht.
        NeoForge.EVENT_BUS.addListener(Z2WereldClient::mistKleur);
    }

    private static void mistKleur(ViewportEvent.ComputeFogColor e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || !Vadsrijk.in(mc.level)) return;
        float s = Z2Lucht.sterkte(mc.player.getX(), mc.player.getZ());
        if (s <= 0.01f) return;
        float nacht = Z2Lucht.nachtFactor(GuhTime.timeOfDay(mc.level));
        // The blend weight is 0.65 * s, so even at full zone weight a part of the incoming fog
        // colour remains. With s = 1 at noon, red becomes 0.35 * red + 0.65 * 0.84.
        float m = 0.65f * s;
        e.setRed(Mth.lerp(m, e.getRed(), Mth.lerp(nacht, 0.84f, 0.12f)));
        e.setGreen(Mth.lerp(m, e.getGreen(), Mth.lerp(nacht, 0.91f, 0.14f)));
        e.setBlue(Mth.lerp(m, e.getBlue(), Mth.lerp(nacht, 0.99f, 0.26f)));
    }
}
