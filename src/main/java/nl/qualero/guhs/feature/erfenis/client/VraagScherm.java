/*
 * Shows a centred confirmation panel with a title, wrapped explanation text and two buttons.
 * Choosing ja sends the simple action 7 to the server and closes the screen; choosing nee only
 * closes it. The panel and the buttons take their position from the same centring formula, so they
 * stay aligned.
 */
package nl.qualero.guhs.feature.erfenis.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import nl.qualero.guhs.feature.erfenis.ErfenisPayloads;

/**
 * Vraagt om bevestiging; pas bij ja gaat de actie naar de server.
 */
final class VraagScherm extends Screen {

    private static final int W = 220;
    private static final int H = 96;

    VraagScherm() {
        super(Component.translatable("erfenis.ui.vraag"));
    }

    @Override
    protected void init() {
        // Each button is (220 - 32) / 2 = 94 wide; ja starts at x + 12 and nee at x + 114, leaving
        // an 8-pixel gap.
        int x = (width - W) / 2;
        int y = (height - H) / 2;
        addRenderableWidget(Button.builder(Component.translatable("erfenis.ui.ja"), b -> {
            // The action is sent before the screen closes, so it goes out only on this click.
            ErfenisClient.stuur(ErfenisPayloads.Actie.simpel(7));
            onClose();
        }).bounds(x + 12, y + H - 28, (W - 32) / 2, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("erfenis.ui.nee"), b -> onClose())
                .bounds(x + W - 12 - (W - 32) / 2, y + H - 28, (W - 32) / 2, 20).build());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        super.extractBackground(g, mouseX, mouseY, delta);
        int x = (width - W) / 2;
        int y = (height - H) / 2;
        Teken.paneel(g, x, y, x + W, y + H);
        g.centeredText(font, title.copy().withStyle(ChatFormatting.BOLD),
                width / 2, y + 9, Teken.DONKER);
        g.textWithWordWrap(font, Component.translatable("erfenis.ui.vraag_uitleg"),
                x + 12, y + 24, W - 24, Teken.TEKST, false);
    }

    @Override
    public boolean isPauseScreen() {
        // Returns false, so the game keeps running while the question is open.
        return false;
    }
}
