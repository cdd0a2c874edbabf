package nl.qualero.guhs.feature.vadsrijk.piep.leven.client;

import com.mojang.math.Axis;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.client.GuhRenderFrame;
import nl.qualero.guhs.client.GuhRenderer;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.vadsrijk.piep.leven.PpKijker;
import nl.qualero.guhs.feature.vadsrijk.piep.leven.PpRegistry;

public final class PpLevenClient {
    private PpLevenClient() {}

    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            // Muis en blub: de eigen GeckoLib-npc's. De kijker rendert als gewone Guh.
            e.registerEntityRenderer(PpRegistry.MUIS.get(), c -> new PpNpcRenderer(c, false));
            e.registerEntityRenderer(PpRegistry.BLUB.get(), c -> new PpNpcRenderer(c, true));
            e.registerEntityRenderer(PpRegistry.KIJKER.get(), GuhRenderer::new);
        });
        // De Kijker draagt een verrekijker: omlaag als hij hem niet gebruikt, aan het oog zolang hij hem gebruikt.
        GuhRenderer.hook((g, pt, f) -> {
            // Runs for every Guh. Only a Kijker that is visible and holds a spyglass in its main
            // hand gets one.
            if (g instanceof PpKijker && g.getMainHandItem().is(Items.SPYGLASS) && !g.isInvisible()) {
                verrekijker(g, g.isUsingItem(), pt, f);
            }
        });
    }

    /** Verrekijker voor Guh-stijl figuren (de kijker) — onderdeel van de standaard-render. */
    private static void verrekijker(GuhEntity g, boolean omhoog, float pt, GuhRenderFrame frame) {
        float s = g.getScale();
        // rotLerp takes the short way round, so 179 to -179 passes through 180 instead of sweeping
        // back through 0.
        float yaw = Mth.rotLerp(pt, g.yHeadRotO, g.yHeadRot);
        float pitch = Mth.lerp(pt, g.xRotO, g.getXRot());
        // Partial-tick time keeps the bob below smooth between ticks.
        float t = g.tickCount + pt;
        ItemStackRenderState item = GuhRenderer.itemState(g.getMainHandItem(), ItemDisplayContext.NONE, g);
        frame.extra((pose, q, light) -> {
            // Order matters: turn to the head's yaw first, then scale, so the offsets below are in
            // the figure's own scaled units.
            pose.mulPose(Axis.YP.rotationDegrees(180 - yaw));
            pose.scale(s, s, s);
            if (omhoog) {                       // in gebruik: voor het oog omhoog
                // The bob is ±0.008 with a period of about 63 ticks (2π / 0.10).
                pose.translate(0.2, 0.56 + Math.sin(t * 0.10) * 0.008, -1.08);
                pose.mulPose(Axis.XP.rotationDegrees(90 - pitch));  // volgt de kijkrichting
                pose.scale(1.15f, 1.15f, 1.15f);
            } else {                            // niet in gebruik: hangt schuin omlaag
                pose.translate(0.30, 0.30, -0.86);
                pose.mulPose(Axis.XP.rotationDegrees(18));
                pose.mulPose(Axis.ZP.rotationDegrees(-12));
            }
            item.submit(pose, q, light, OverlayTexture.NO_OVERLAY, 0);
        });
    }
}
