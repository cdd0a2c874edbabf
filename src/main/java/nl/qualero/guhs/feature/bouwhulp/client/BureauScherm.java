/*
 * Shows the design-desk screen: BlauwdrukLijst draws the blueprint list and adds its buttons, with
 * this screen as the OptieLijst.Houder that supplies buttons, widgets, the font and rebuilds.
 * Button actions reach the server through doe, which packs action and value into one int of a
 * GereedschapPayloads.Doe with the fixed target "bureau". New state arrives through update, which
 * always rebuilds the widgets.
 */
package nl.qualero.guhs.feature.bouwhulp.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.bouwhulp.gereedschap.GereedschapPayloads;
import nl.qualero.guhs.feature.gids.client.GidsTekst;

/**
 * Het scherm van het ontwerpbureau: de lijst met blauwdrukken en hun knoppen.
 */
public class BureauScherm extends Screen implements OptieLijst.Houder {

    static final int W = 340, H = 196;

    private CompoundTag data;
    private int left, top;

    BureauScherm(CompoundTag data) {
        super(Component.translatable("block.guhs.ontwerpbureau"));
        this.data = data;
    }

    void update(CompoundTag nieuw) {
        data = nieuw;
        // Rebuilds even while an edit box has focus.
        rebuildWidgets();
    }

    /** Actie en waarde gaan samen in één getal naar de server: actie boven, waarde in de laagste acht bits. */
    private void doe(int actie, int waarde, String tekst) {
        ClientPacketDistributor.sendToServer(new GereedschapPayloads.Doe(
                "bureau", "", "", (actie << 8) | (waarde & 0xFF), tekst));
    }

    @Override
    protected void init() {
        left = (width - W) / 2;
        top = (height - H) / 2;
        // The same rectangle goes to teken in extractBackground; it ends 28 pixels above the
        // bottom, leaving room for the hint and the close button.
        BlauwdrukLijst.knoppen(this, data, left + 10, top + 24, W - 20, H - 52, true, this::doe);
        addRenderableWidget(Button.builder(Component.translatable("gui.guhs.bouwkeet.sluit"), b -> onClose())
                .bounds(left + W - 58, top + H - 22, 50, 18).build());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        g.fill(left - 1, top - 1, left + W + 1, top + H + 1, 0xFFE7B04A);
        g.fill(left, top, left + W, top + H, 0xF0FFF9EC);
        g.fill(left, top, left + W, top + 18, 0xFFFFE9B8);
        g.text(font, title.copy().withStyle(ChatFormatting.BOLD), left + 8, top + 5, 0xFF5A3A1E, false);
        BlauwdrukLijst.teken(g, data, left + 10, top + 24, W - 20, H - 52, 0xFF5A3A1E, 0xFF6A4A2A, 0xFFA0845E);
        GidsTekst.passend(g, Component.translatable("gui.guhs.blauwdruk.bureau.uitleg"),
                left + 10, top + H - 16, W - 80, 0.65F, 0xFFA0845E, false);
    }

    @Override
    public Button knop(Component tekst, int x, int y, int b, Runnable actie, boolean actief) {
        // The fixed 18-pixel height matches the close button; the button is registered and
        // returned so the list can add a tooltip.
        Button k = Button.builder(tekst, b2 -> actie.run()).bounds(x, y, b, 18).build();
        k.active = actief;
        return addRenderableWidget(k);
    }

    @Override
    public <T extends AbstractWidget> T voegToe(T widget) {
        return addRenderableWidget(widget);
    }

    @Override
    public Font font() {
        return font;
    }

    @Override
    public void opnieuw() {
        // Lets the list ask for a rebuild from the current data.
        rebuildWidgets();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
