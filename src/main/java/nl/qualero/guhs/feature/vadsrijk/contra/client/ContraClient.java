/*
 * Registers the block-entity and entity renderers and the glow pipeline on the mod bus, and hooks
 * a tick handler on the game bus. On each client tick it copies the shared list of contraption
 * block entities, drops those that are removed, in another level, 80 or more blocks from the
 * player's eye, or whose kind has no model, and refills one shared state per block before letting
 * its model play sounds and particles.
 */
package nl.qualero.guhs.feature.vadsrijk.contra.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.vadsrijk.contra.ContraBlokEntity;
import nl.qualero.guhs.feature.vadsrijk.contra.Contrapties;
import nl.qualero.guhs.feature.vadsrijk.contra.schip.Schepen;
import nl.qualero.guhs.feature.vadsrijk.zone7.stad.Z7Stad;

/** Registreert de renderers en de gloed-pipeline, en tikt de client-animaties. */
public final class ContraClient {

    private static final double TIK_AFSTAND = 48;

    private ContraClient() {}

    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            e.registerBlockEntityRenderer(Contrapties.BE.get(), ContraRenderer::new);
            e.registerEntityRenderer(Schepen.SCHIP.get(), VadsschipRenderer::new);
            e.registerEntityRenderer(Z7Stad.CABINE.get(), TramCabineRenderer::new);
        });
        // de pipeline voor het gloeiende licht
        modBus.addListener((RegisterRenderPipelinesEvent e) -> e.registerPipeline(Tekenaar.GLOED_PIJP));

        // Runs after every client tick, so the animations advance with the game tick.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tik());
    }

    /** Gedeelde staat, voor elk blok opnieuw gevuld. */
    private static final Model.Staat STAAT = new Model.Staat();

    /**
     * Tik de geanimeerde blokken binnen 80 blokken van het oog: geluid en deeltjes,
     * puur client-side.
     */
    private static void tik() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.isPaused() || ContraBlokEntity.CLIENT.isEmpty()) return;

        List<ContraBlokEntity> l;
        // Copying under the list's own lock keeps the lock short and lets the loop run over a list
        // that can't change beneath it.
        synchronized (ContraBlokEntity.CLIENT) { l = new ArrayList<>(ContraBlokEntity.CLIENT); }
        Vec3 oog = mc.player.getEyePosition();

        for (ContraBlokEntity be : l) {
            if (be.isRemoved() || be.getLevel() != mc.level) continue;
            if (!Vec3.atCenterOf(be.getBlockPos()).closerThan(oog, 80.0)) continue;
            var m = ContraRenderer.MODELLEN.get(be.soort());
            if (m == null) continue;
            try {
                // The one shared STAAT is overwritten for each block, so a model sees only the
                // values of the block it is ticking.
                ContraRenderer.vul(STAAT, be, 0, oog);
                // Blocks marked still after filling get no sounds or particles.
                if (STAAT.stil) continue;
                m.tik(STAAT, mc.level);
            } catch (RuntimeException e) {
                // één kapot blok mag de rest niet tegenhouden
            }
        }
    }
}
