/*
 * Settings screen for one tool, opened when a packet has Open set and refreshed by later packets
 * for the same tool. It acts as its own OptieLijst.Houder: init lays out the option widgets
 * through knop and voegToe, and each change goes to the server as an "optie" Doe payload. The
 * server's reply arrives through update, which rebuilds the widgets, while the background draws
 * the panel, title, level, explanation and option labels.
 */
package nl.qualero.guhs.feature.bouwhulp.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.bouwhulp.gereedschap.GereedschapPayloads;
import nl.qualero.guhs.feature.gids.client.GidsTekst;

/**
 * Instelscherm voor een gereedschap: toont de opties die de server stuurt en stuurt wijzigingen terug.
 */
public class InstelScherm extends Screen implements OptieLijst.Houder
{
    /** Hoe breed het scherm is. */
    static final int W = 340;

    /**
     * Replaced on every update; init and drawing always read the newest tag.
     */
    private CompoundTag data;
    /**
     * Fixed at construction and compared by GereedschapClient to route updates; defaults to
     * "vormstaf".
     */
    private final String gereedschap;
    private int left;
    private int top;
    private int hoog;

    InstelScherm(CompoundTag data)
    {
        super(Component.translatable("item.guhs." + data.getStringOr("Gereedschap", "vormstaf")));
        this.data = data;
        this.gereedschap = data.getStringOr("Gereedschap", "vormstaf");
    }

    String gereedschap()
    {
        return gereedschap;
    }

    /** Heeft een tekstvak de focus, dan bouwen we niks opnieuw op. */
    void update(CompoundTag nieuw)
    {
        // The data is stored even when the rebuild is skipped, so a later rebuild uses the newest
        // values without wiping text being typed.
        this.data = nieuw;

        for (GuiEventListener w : children())
        {
            if (w instanceof EditBox e && e.isFocused())
            {
                return;
            }
        }

        rebuildWidgets();
    }

    @Override
    protected void init()
    {
        // The height is 46 plus 20 per option row plus 48, so three rows give 154; the option area
        // starts 34 below the top and is the height minus 64 tall, here 90.
        hoog = 46 + OptieLijst.rijen(data, W - 20) * 20 + 22 + 26;
        left = (width - W) / 2;
        top = (height - hoog) / 2;
        OptieLijst.knoppen(this, data, left + 10, top + 8 + 26, W - 20, hoog - 8 - 26 - 30, true,
                (key, waarde, tekst) -> ClientPacketDistributor.sendToServer(
                        new GereedschapPayloads.Doe("optie", gereedschap, key, waarde, tekst)));
        addRenderableWidget(Button.builder(Component.translatable("gui.guhs.bouwkeet.sluit"), b -> onClose())
                .bounds(left + W - 58, top + hoog - 24, 50, 18).build());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick)
    {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        g.fill(left - 1, top - 1, left + W + 1, top + hoog + 1, 0xFFE7B04A);
        g.fill(left, top, left + W, top + hoog, 0xF0FFF9EC);
        g.fill(left, top, left + W, top + 18, 0xFFFFE9B8);
        g.text(font, title.copy().withStyle(ChatFormatting.BOLD), left + 8, top + 5, 0xFF5A3A1E, false);
        int n = data.getIntOr("Niveau", 0);
        GidsTekst.passend(g, Component.translatable("gui.guhs.bouwkeet.niveau." + n),
                left + W - 8, top + 5, 160, 0.75F, 0xFFA0845E, true);
        GidsTekst.passend(g, Component.translatable("gui.guhs.bouwhulp.uitleg." + gereedschap),
                left + 10, top + 22, W - 20, 0.7F, 0xFFA0845E, false);
        OptieLijst.teken(g, data, left + 10, top + 8 + 26, W - 20, hoog - 8 - 26 - 30, 0xFF6A4A2A, 0xFFA0845E);
    }

    // Houder-methoden voor OptieLijst.

    @Override
    public Button knop(Component tekst, int x, int y, int w, Runnable actie, boolean actief)
    {
        Button b = Button.builder(tekst, klik -> actie.run()).bounds(x, y, w, 18).build();
        b.active = actief;
        return addRenderableWidget(b);
    }

    @Override
    public <T extends AbstractWidget> T voegToe(T widget)
    {
        return addRenderableWidget(widget);
    }

    @Override
    public Font font()
    {
        return font;
    }

    @Override
    public void opnieuw()
    {
        rebuildWidgets();
    }

    @Override
    public void onClose()
    {
        // OptieLijst.kiezer is static, so it is cleared here before closing rather than left
        // behind by this screen.
        OptieLijst.kiezer = null;
        super.onClose();
    }

    @Override
    public boolean isPauseScreen()
    {
        // The game keeps running while this screen is open.
        return false;
    }
}
