/*
 * Registers client parts on the mod bus: renderers for four entity types, a GUI layer above the
 * hotbar, and NPC model ids in a shared map. The kar uses the minecart renderer, and the kegel,
 * bal and schuif all share KegelRenderer. On each frame the GUI layer checks whether the local
 * player is charging a WolbalItem. If so, it turns the charge ticks into force through
 * WolbalItem.kracht and draws a bar with a percentage label.
 */
package nl.qualero.guhs.feature.mijnspellen.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.MinecartRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.SittingGuhRenderers;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.mijnspellen.karretjes.KarretjesFeature;
import nl.qualero.guhs.feature.mijnspellen.kegelgrot.KegelgrotFeature;
import nl.qualero.guhs.feature.mijnspellen.kegelgrot.WolbalItem;

/**
 * Renderers voor de karretjes en de kegelgrot-entities, GuhNPC-modellen voor wisselguh en
 * kegelguh, en de krachtbalk terwijl je een wolbal oplaadt.
 */
public final class MijnspellenClient {
    private MijnspellenClient() {
    }

    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) -> {
            event.registerEntityRenderer(KarretjesFeature.KAR.get(),
                    context -> new MinecartRenderer(context, ModelLayers.MINECART));
            event.registerEntityRenderer(KegelgrotFeature.KEGEL.get(), KegelRenderer::new);
            event.registerEntityRenderer(KegelgrotFeature.BAL.get(), KegelRenderer::new);
            event.registerEntityRenderer(KegelgrotFeature.SCHUIF.get(), KegelRenderer::new);
        });
        modBus.addListener(MijnspellenClient::registerGui);
        // These entries are keyed by kind, so another put for the same kind would replace the
        // model id.
        SittingGuhRenderers.NPC_MODELEN.put(GuhNpcEntity.Kind.WISSELGUH, Guhs.id("entity/guh_npc_wisselguh"));
        SittingGuhRenderers.NPC_MODELEN.put(GuhNpcEntity.Kind.KEGELGUH, Guhs.id("entity/guh_npc_kegelguh"));
    }

    private static void registerGui(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.HOTBAR, Guhs.id("kegelgrot_kracht"), MijnspellenClient::renderKracht);
    }

    /** Hoelang je de wolbal al aan het opladen bent; -1 als je geen wolbal gebruikt. */
    private static int holdTicks(Player player) {
        // The sentinel is -1 because 0 is a valid tick count, which is why the caller tests below
        // zero.
        return player.isUsingItem() && player.getUseItem().getItem() instanceof WolbalItem
                ? player.getTicksUsingItem() : -1;
    }

    /** Teken de oplaadmeter terwijl je de bal oplaadt, met het krachtpercentage erboven. */
    private static void renderKracht(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn without a player or while the GUI is hidden.
        if (mc.player == null || mc.options.hideGui) return;
        int ticks = holdTicks(mc.player);
        if (ticks < 0) return;
        float kracht = WolbalItem.kracht(ticks);
        int breedte = 120;
        int hoogte = 8;
        int x = (graphics.guiWidth() - breedte) / 2;
        int y = graphics.guiHeight() - 92; // boven de hotbar
        // The second fill covers all but the outer 2-pixel ring of the first, which leaves a
        // border and a dark 1-pixel frame around the bar.
        graphics.fill(x - 2, y - 2, x + breedte + 2, y + hoogte + 2, 0xFFF7B6CB);
        graphics.fill(x - 1, y - 1, x + breedte + 1, y + hoogte + 1, 0xFF2A1A30);
        // Force is turned into filled columns: a kracht of 0.5 fills 60 of the 120 columns.
        int gevuld = Math.round(breedte * kracht);
        for (int i = 0; i < gevuld; i++) {
            // Verloop van lichtroze naar magenta over de breedte van de balk.
            float t = (float) i / breedte;
            // The colour depends on the column's place across the full width, not on how far the
            // bar is filled; at i = 60, t is 0.5, which gives red 240, green 120 and blue 210.
            int rood = (int) (255 - t * 30);
            int groen = (int) (190 - t * 140);
            int blauw = (int) (220 - t * 20);
            // An opaque alpha byte is added to the packed RGB value.
            graphics.fill(x + i, y, x + i + 1, y + hoogte, 0xFF000000 | rood << 16 | groen << 8 | blauw);
        }
        // Holding shift only switches the translation key, and both keys get the rounded
        // percentage as their argument.
        boolean recht = mc.player.isShiftKeyDown();
        Component label = Component.translatable(recht ? "gui.guhs.kegelen.kracht_recht" : "gui.guhs.kegelen.kracht",
                Math.round(kracht * 100));
        // The label sits 11 pixels above the bar and changes colour once kracht reaches 1.
        graphics.centeredText(mc.font, label, graphics.guiWidth() / 2, y - 11,
                kracht >= 1 ? 0xFFFFD27A : 0xFFFFE6EE);
    }
}
