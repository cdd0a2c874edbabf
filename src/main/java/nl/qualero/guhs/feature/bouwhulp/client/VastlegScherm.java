/*
 * Shows a centred panel on the client where the player adjusts a box selection side by side, names
 * it and saves or cancels. It draws the selection's width, height and depth against a size limit,
 * six side labels with −/+ buttons, a name field and a counter. Each button sends a Doe packet
 * tagged "vastleg" to the server, and the screen itself only reads the CompoundTag it holds.
 * update swaps in fresh data and rebuilds all widgets, keeping the typed name across the rebuild.
 */
package nl.qualero.guhs.feature.bouwhulp.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.bouwhulp.gereedschap.GereedschapPayloads;
import nl.qualero.guhs.feature.gids.client.GidsTekst;

/**
 * Het Vastleg-scherm: per kant −/+, de geselecteerde maat, het eigen aantal, een naam en opslaan.
 * Knoppen sturen een Doe-pakket naar de server.
 */
public class VastlegScherm extends Screen {

    static final int W = 260;
    static final int H = 200;
    private static final String[] KANTEN = {"west", "oost", "onder", "boven", "noord", "zuid"};

    private CompoundTag data;
    private int left;
    private int top;
    private EditBox naam;
    private String getypt = "";

    VastlegScherm(CompoundTag data) {
        super(Component.translatable("gui.guhs.bouwhulp.vastleg.titel"));
        this.data = data;
    }

    CompoundTag data() {
        return data;
    }

    /**
     * Called with new data from outside; the text is saved into getypt before rebuildWidgets,
     * because rebuilding runs init, which makes a new EditBox seeded from getypt, so without this
     * the typed name would be lost.
     */
    void update(CompoundTag nieuw) {
        this.data = nieuw;
        if (naam != null) getypt = naam.getValue();
        rebuildWidgets();
    }

    /**
     * Packs the action into bits 8 and up and the value into the low 8 bits, masked to 0..255;
     * e.g. "+" on side 3 gives actie 1, waarde 7, so 1 << 8 | 7 = 263.
     */
    private void doe(int actie, int waarde, String tekst) {
        ClientPacketDistributor.sendToServer(new GereedschapPayloads.Doe("vastleg", "", "",
                actie << 8 | (waarde & 0xFF), tekst));
    }

    @Override
    protected void init() {
        left = (this.width - W) / 2;
        top = (this.height - H) / 2;

        // per kant twee knoppen (−/+); de kantlabels worden in de achtergrond getekend.
        for (int k = 0; k < 6; k++) {
            final int kant = k;
            // k / 2 picks one of three rows and k % 2 one of two columns; e.g. k = 3 lands at top
            // + 68, left + 134, and the label loop in extractBackground must use the same grid.
            int y = top + 46 + (k / 2) * 22;
            int x = left + 10 + (k % 2) * 124;
            // Side buttons send action 1 with value kant * 2 for − and kant * 2 + 1 for +, so
            // value / 2 is the side and the lowest bit is the direction.
            addRenderableWidget(Button.builder(Component.literal("−"), b -> doe(1, kant * 2, ""))
                    .bounds(x + 72, y, 18, 18).build());
            addRenderableWidget(Button.builder(Component.literal("+"), b -> doe(1, kant * 2 + 1, ""))
                    .bounds(x + 94, y, 18, 18).build());
        }

        naam = new EditBox(font, left + 10, top + 128, W - 20, 18,
                Component.translatable("gui.guhs.bouwhulp.vastleg.naam"));
        naam.setMaxLength(32);
        naam.setHint(Component.translatable("gui.guhs.bouwhulp.vastleg.naam"));
        // Restores the text kept by update, or an empty field on first open.
        naam.setValue(getypt);
        addRenderableWidget(naam);

        addRenderableWidget(Button.builder(Component.translatable("gui.guhs.bouwhulp.vastleg.opslaan").withStyle(ChatFormatting.BOLD),
                b -> doe(2, 0, naam.getValue())).bounds(left + 10, top + H - 26, 110, 18).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.guhs.bouwhulp.vastleg.annuleer"),
                b -> { doe(3, 0, ""); onClose(); }).bounds(left + W - 100, top + H - 26, 90, 18).build());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
        super.extractBackground(g, mx, my, pt);
        g.fill(left - 1, top - 1, left + W + 1, top + H + 1, 0xFFE7B04A);
        g.fill(left, top, left + W, top + H, 0xF0FFF9EC);
        g.fill(left, top, left + W, top + 18, 0xFFFFE9B8);
        g.text(font, title.copy().withStyle(ChatFormatting.BOLD), left + 8, top + 5, 0xFF5A3A1E, false);

        // afmeting B×H×D van de selectie
        BlockPos a = BlockPos.of(data.getLongOr("Min", 0L));
        BlockPos b = BlockPos.of(data.getLongOr("Max", 0L));
        // Sizes are inclusive, hence + 1: Min x 0 and Max x 4 give 5.
        int x = b.getX() - a.getX() + 1;
        int y = b.getY() - a.getY() + 1;
        int z = b.getZ() - a.getZ() + 1;
        int max = data.getIntOr("MaxMaat", 16);
        // Green when the largest side is at most MaxMaat (16 if absent), otherwise red.
        boolean past = Math.max(x, Math.max(y, z)) <= max;
        GidsTekst.passend(g,
                Component.translatable("gui.guhs.bouwhulp.vastleg.maat", x, y, z, max),
                left + 10, top + 24, W - 20, 0.8F, past ? 0xFF4E8A3A : 0xFFB0484A, false);
        GidsTekst.passend(g, Component.translatable("gui.guhs.bouwhulp.vastleg.uitleg"),
                left + 10, top + 35, W - 20, 0.65F, 0xFFA0845E, false);

        for (int k = 0; k < 6; k++) {
            int ry = top + 46 + (k / 2) * 22;
            int rx = left + 10 + (k % 2) * 124;
            // ry + 5 roughly centres the label text on the 18-pixel button row.
            GidsTekst.passend(g, Component.translatable("gui.guhs.bouwhulp.vastleg.kant." + KANTEN[k]),
                    rx, ry + 5, 70, 0.75F, 0xFF6A4A2A, false);
        }
        // Eigen defaults to 0 and MaxEigen to 30 when the tag lacks them.
        GidsTekst.passend(g, Component.translatable("gui.guhs.bouwhulp.vastleg.eigen",
                data.getIntOr("Eigen", 0), data.getIntOr("MaxEigen", 30)), left + 10, top + 152, W - 20, 0.65F, 0xFFA0845E, false);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player world running while the panel is open.
        return false;
    }
}
