/*
 * Wires the drawing feature into the client: registers both entity renderers and the tooltip
 * factory on the mod bus, and on logout empties TekeningCache and calls TekenScherm.vergeetWiel.
 * open, antwoord and album turn server payloads into screen actions. open always replaces the
 * current screen, antwoord is dropped unless a TekenScherm is showing, and album updates an
 * AlbumScherm that is already open so it is not recreated. Voorbeeld draws the drawing preview in
 * item tooltips from the same cache.
 */
package nl.qualero.guhs.feature.guhwinter.tekenen.client;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.guhwinter.tekenen.Doel;
import nl.qualero.guhs.feature.guhwinter.tekenen.TekenPayloads;
import nl.qualero.guhs.feature.guhwinter.tekenen.TekenPixels;
import nl.qualero.guhs.feature.guhwinter.tekenen.TekenenFeature;
import nl.qualero.guhs.feature.guhwinter.tekenen.TekeningItem;

/** Client-kant van tekenen: renderers, de preview-tooltip, de schermen openen, en de cache legen
 * bij uitloggen. */
public final class TekenenClient {

    private TekenenClient() {}

    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            e.registerEntityRenderer(TekenenFeature.TEKENING_ENTITY.get(), TekeningRenderer::new);
            e.registerEntityRenderer(TekenenFeature.BOOMKAARTJE.get(), BoomKaartjeRenderer::new);
        });
        modBus.addListener((RegisterClientTooltipComponentFactoriesEvent e) ->
                e.register(TekeningItem.Voorbeeld.class, Voorbeeld::new));

        // Logout is a game event, so it goes on the NeoForge bus and not the mod bus; cached ids
        // belong to the server that was left.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            TekeningCache.wis();
            TekenScherm.vergeetWiel();
        });
    }

    public static void open(TekenPayloads.Open p) {
        // An empty array means there are no existing pixels, and the screen then gets null.
        int[] px = p.pixels().length == 0 ? null : TekenPixels.pakUit(p.pixels());
        Minecraft.getInstance().setScreen(new TekenScherm(p.token(), Doel.van(p.doel()), px));
    }

    public static void antwoord(TekenPayloads.Antwoord p) {
        // If the player has already closed the drawing screen, the answer is ignored; the token is
        // passed on so the screen can check it.
        if (Minecraft.getInstance().screen instanceof TekenScherm s) {
            s.antwoord(p.token(), p.ok(), p.sleutel());
        }
    }

    public static void album(TekenPayloads.AlbumOpen p) {
        if (Minecraft.getInstance().screen instanceof AlbumScherm s) {
            // ververs clamps the page and clears the waiting state.
            s.ververs(p.rijen(), p.pagina());
        } else {
            Minecraft.getInstance().setScreen(new AlbumScherm(p.rijen(), p.pagina()));
        }
    }

    /** De preview in de tooltip van een tekening. */
    static final class Voorbeeld implements ClientTooltipComponent {
        /**
         * Preview side in pixels; the height adds 2 pixels above and below, matching the y + 2
         * offset.
         */
        private static final int S = 48;
        private final UUID id;

        Voorbeeld(TekeningItem.Voorbeeld data) {
            this.id = data.id();
        }

        @Override
        public int getHeight(Font font) {
            return S + 4;
        }

        @Override
        public int getWidth(Font font) {
            return S;
        }

        @Override
        public void extractImage(Font font, int x, int y, int w, int h, GuiGraphicsExtractor g) {
            TekeningCache.Entry e = TekeningCache.get(id);
            // TekeningCache.get has already asked the server for the drawing, so a later frame can
            // show it.
            if (e == null) {
                g.blit(RenderPipelines.GUI_TEXTURED, TekeningCache.LEEG, x, y + 2,
                        0, 0, S, S, TekeningCache.B, TekeningCache.B, TekeningCache.B, TekeningCache.B);
                g.centeredText(font, Component.literal("..."), x + S / 2, y + S / 2 - 2, 0xFF9A7A8A);
                return;
            }
            // The full B x B texture, frame included, is scaled down to S x S.
            g.blit(RenderPipelines.GUI_TEXTURED, e.tex, x, y + 2,
                    0, 0, S, S, TekeningCache.B, TekeningCache.B, TekeningCache.B, TekeningCache.B);
        }
    }

}
