/*
 * Sets up plek B on the client: the duifguhtje renderer, model, animation and animator entries in
 * the shared maps of SittingGuhRenderers, and a spyglass-style scope view. The scope depends on
 * the static field kijkt. kijk() sets it, the FOV, mouse-turn and GUI listeners act only while it
 * is non-null, and the tick check or a logout clears it again.
 */
package nl.qualero.guhs.feature.park.plek.client;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.SittingGuhRenderers;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.park.plek.PlekB;
import nl.qualero.guhs.feature.vogels.client.VogelsClient;

/**
 * Client-kant van plek B: duifguhtje-renderer, NPC-modellen/animaties
 * en de verrekijker-scope.
 */
public final class PlekBClient {

    /**
     * The vanilla spyglass overlay, drawn as a centred square while the scope is active.
     */
    private static final Identifier SCOPE =
            Identifier.withDefaultNamespace("textures/misc/spyglass_scope.png");

    /** FOV-vermenigvuldiger bij "kijken". */
    public static final float ZOOM = 0.1F;

    /** null = normaal; anders de positie waarnaar gekeken wordt. */
    @Nullable private static BlockPos kijkt;

    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) ->
                e.registerEntityRenderer(PlekB.DUIFGUHTJE.get(),
                        c -> new VogelsClient.VogelRenderer<>(c, "duifguhtje", 0.22F)));

        // OMAGUH gets only a model entry here, while MOKMIKA below gets both a model and an
        // animation resource under the same id.
        SittingGuhRenderers.NPC_MODELEN.put(GuhNpcEntity.Kind.OMAGUH,
                Guhs.id("entity/guh_npc_omaguh"));

        SittingGuhRenderers.NPC_MODELEN.put(GuhNpcEntity.Kind.MOKMIKA,
                Guhs.id("entity/guh_npc_mokmika"));
        SittingGuhRenderers.NPC_ANIMATIES.put(GuhNpcEntity.Kind.MOKMIKA,
                Guhs.id("entity/guh_npc_mokmika"));

        // Oma Guh: schudt periodiek kort met haar zakje.
        SittingGuhRenderers.NPC_ANIMATORS.put(GuhNpcEntity.Kind.OMAGUH,
                (npc, tick) -> {
                    // Offsetting by id*37 keeps NPCs out of step, and t cycles through 0 to 299.
                    // Example: id 2 at tick 1000 gives (1000+74) % 300 = 174, so no shake.
                    double t = (tick + npc.getId() * 37) % 300.0;
                    // Only the first 24 ticks of each 300-tick cycle shake, as a sine of amplitude
                    // 0.35. Otherwise the value is 0, which puts the bag back at rest.
                    float wuif = t < 24 ? Mth.sin((float) t * 0.8F) * 0.35F : 0F;
                    // The returned function touches the "oma_zakje" bone only if the model has
                    // one.
                    return bs -> bs.ifPresent("oma_zakje", b -> b.setRotX(wuif));
                });

        // Scope-ervaring: zoom, trage muis, zwart beeld rond de scope, en uit zodra
        // de speler sluipt, een scherm opent, sterft of buiten bereik raakt.
        NeoForge.EVENT_BUS.addListener((ViewportEvent.ComputeFov e) -> {
            // With ZOOM 0.1, a FOV of 70 becomes 7.
            if (kijkt != null) e.setFOV(e.getFOV() * ZOOM);
        });
        NeoForge.EVENT_BUS.addListener((CalculatePlayerTurnEvent e) -> {
            // Slows turning to 30% so small mouse moves stay usable at high zoom.
            if (kijkt != null) e.setMouseSensitivity(e.getMouseSensitivity() * 0.3d);
        });
        NeoForge.EVENT_BUS.addListener((RenderGuiEvent.Post e) -> {
            if (kijkt == null) return;
            var g = e.getGuiGraphics();
            int w = g.guiWidth(), h = g.guiHeight();
            // Example: a 854x480 GUI gives maat 480, x 187 and y 0. The top and bottom fills then
            // have zero height, and the side fills cover 0 to 187 and 667 to 854.
            int maat = Math.min(w, h);
            int x = (w - maat) / 2, y = (h - maat) / 2;
            // Stretches the full 256x256 texture onto the maat-by-maat square.
            g.blit(RenderPipelines.GUI_TEXTURED, SCOPE, x, y, 0F, 0F, maat, maat, 256, 256, 256, 256);
            g.fill(0, 0, w, y, 0xFF000000);            // zwarte randen rond de scope
            g.fill(0, y + maat, w, h, 0xFF000000);
            g.fill(0, y, x, y + maat, 0xFF000000);
            g.fill(x + maat, y, w, y + maat, 0xFF000000);
        });
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            if (kijkt == null) return;
            var mc = Minecraft.getInstance();
            LocalPlayer p = mc.player;
            // The distance is measured to the block centre, so leaving about 3.5 blocks of the
            // watched spot ends the view. After stop() the early return keeps this check from
            // firing again.
            if (p == null || !p.isAlive() || p.isShiftKeyDown() || mc.screen != null
                    || p.position().distanceTo(Vec3.atCenterOf(kijkt)) > 3.5d) stop();
        });
        // Clears the field without a sound, so the scope does not carry over into the next
        // session.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> kijkt = null);
    }

    /** Start de scope-weergave voor de gegeven positie. */
    public static void kijk(BlockPos arena) {
        // Replaces any earlier position, and no start sound is played here.
        kijkt = arena;
    }

    private static void stop() {
        kijkt = null;
        LocalPlayer p = Minecraft.getInstance().player;
        // The stop sound is skipped when there is no local player.
        if (p != null) p.playSound(SoundEvents.SPYGLASS_STOP_USING, 1F, 1F);
    }

    private PlekBClient() {}
}
