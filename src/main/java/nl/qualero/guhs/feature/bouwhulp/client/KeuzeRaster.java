/*
 * Shows every compound of a choice list as a tile in a grid five tiles wide and hands the clicked
 * index to a callback before returning to the previous screen. init sizes and centres the panel
 * from the number of choices and adds one label-less button per tile, plus a close button.
 * extractBackground draws the panel behind the widgets, and extractRenderState draws each tile's
 * icon and name over them. Tile positions are computed separately in init and in
 * extractRenderState, so both formulas must stay identical. A choice holding a "Dicht" entry is
 * disabled and greyed, and the translation key stored there is shown as its reason.
 */
package nl.qualero.guhs.feature.bouwhulp.client;

import java.util.function.IntConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;

import nl.qualero.guhs.feature.gids.client.GidsTekst;

/**
 * Grid picker for options with many choices. Every choice gets a tile with its
 * shape icon on top and its name below, five tiles per row. Clicking a tile
 * passes its index on and returns to the previous screen; closed choices are
 * disabled and say why in their tooltip.
 */
public class KeuzeRaster extends Screen {

    private static final int TEGEL_W = 92;
    private static final int TEGEL_H = 54;
    private static final int KOLOMMEN = 5;
    /**
     * ARGB colours; the panel's alpha of F0 leaves it slightly see-through.
     */
    private static final int PANEEL = 0xF0FFF9EC;
    private static final int RAND = 0xFFE7B04A;
    private static final int KOP = 0xFFFFE9B8;
    private static final int DONKER = 0xFF5A3A1E;
    private static final int TEKST = 0xFF6A4A2A;
    private static final int ROZE = 0xFFE07AAE;
    private static final int GRIJS = 0xFFB8A890;

    /**
     * Screen restored by onClose, whether a tile or the close button was used.
     */
    private final Screen terug;
    /**
     * Option key, used in the title's translation key and in every choice name's key.
     */
    private final String key;
    /**
     * Each entry is a compound with an "Id" and, for a closed choice, a "Dicht" translation key.
     */
    private final ListTag keuzes;
    /**
     * Index drawn as the current choice; a value outside the list highlights nothing.
     */
    private final int huidig;
    private final IntConsumer kies;
    /**
     * Panel bounds are set in init and reused by both drawing methods.
     */
    private int left;
    private int top;
    private int w;
    private int h;

    public KeuzeRaster(Screen terug, String key, ListTag keuzes, int huidig,
                       IntConsumer kies) {
        super(Component.translatable("gui.guhs.bouwhulp.raster.titel",
                Component.translatable("gui.guhs.bouwhulp.optie." + key)));
        this.terug = terug;
        this.key = key;
        this.keuzes = keuzes;
        this.huidig = huidig;
        this.kies = kies;
    }

    @Override
    protected void init() {
        // Ceiling division, so 12 choices give (12 + 4) / 5 = 3 rows and an empty list gives 0.
        int rijen = (keuzes.size() + KOLOMMEN - 1) / KOLOMMEN;
        // Always 8 + 5 * 96 + 8 = 496 wide, however few choices there are.
        w = 8 + KOLOMMEN * (TEGEL_W + 4) + 8;
        // With 3 rows: 30 + 3 * 58 + 30 = 234 high; the lower margin leaves room for the hint text
        // and close button.
        h = 30 + rijen * (TEGEL_H + 4) + 30;
        left = (width - w) / 2;
        // Only the vertical position is kept at least 4 pixels from the screen edge.
        top = Math.max(4, (height - h) / 2);
        for (int i = 0; i < keuzes.size(); i++) {
            CompoundTag k = keuzes.getCompoundOrEmpty(i);
            // Index 7 lands in column 2, row 1: left + 8 + 192 and top + 26 + 58; the 26 clears
            // the 18-high header band.
            int tx = left + 8 + (i % KOLOMMEN) * (TEGEL_W + 4);
            int ty = top + 26 + (i / KOLOMMEN) * (TEGEL_H + 4);
            // Copy of the loop index that the click lambda can capture.
            int j = i;
            // The label is empty because the icon and name are drawn over the button in
            // extractRenderState.
            Button b = Button.builder(Component.empty(), knop -> {
                kies.accept(j);
                // The callback runs before the screen switches back, so it acts while this screen
                // is still current.
                onClose();
            }).bounds(tx, ty, TEGEL_W, TEGEL_H).build();
            // The mere presence of "Dicht" closes a choice, and an inactive button ignores clicks.
            boolean dicht = k.contains("Dicht");
            b.active = !dicht;
            Component naam = naam(k);
            // Open choices show just their name; closed ones add the translated reason in red on a
            // second line.
            b.setTooltip(Tooltip.create(dicht
                    ? naam.copy().append("\n").append(Component.translatable(
                    k.getStringOr("Dicht", "")).withStyle(ChatFormatting.RED))
                    : naam));
            addRenderableWidget(b);
        }
        // Close button in the bottom-right corner, 54 by 18, 8 pixels in from the right edge.
        addRenderableWidget(Button.builder(
                Component.translatable("gui.guhs.bouwkeet.sluit"),
                knop -> onClose()).bounds(left + w - 62, top + h - 24, 54, 18).build());
    }

    private Component naam(CompoundTag k) {
        // Key is "gui.guhs.bouwhulp.keuze.<key>.<Id>", with an empty Id when the tag lacks one.
        return Component.translatable("gui.guhs.bouwhulp.keuze." + key + "."
                + k.getStringOr("Id", ""));
    }

    @Override
    public void onClose() {
        // Without a minecraft instance there is no screen to switch, and the call does nothing.
        if (minecraft != null) {
            minecraft.setScreen(terug);
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY,
                                  float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        // A 1-pixel border rectangle first, then the panel and the 18-high header band over it.
        g.fill(left - 1, top - 1, left + w + 1, top + h + 1, RAND);
        g.fill(left, top, left + w, top + h, PANEEL);
        g.fill(left, top, left + w, top + 18, KOP);
        g.text(font, title.copy().withStyle(ChatFormatting.BOLD), left + 8, top + 5,
                DONKER, false);
        // The hint is limited to w - 80 pixels so it ends before the close button at w - 62.
        GidsTekst.passend(g, Component.translatable("gui.guhs.bouwhulp.raster.uitleg"),
                left + 8, top + h - 18, w - 80, 0.75F, TEKST, false);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY,
                                   float partialTick) {
        // Widgets are drawn first so the icons and names below end up on top of the buttons.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        for (int i = 0; i < keuzes.size(); i++) {
            CompoundTag k = keuzes.getCompoundOrEmpty(i);
            int tx = left + 8 + (i % KOLOMMEN) * (TEGEL_W + 4);
            int ty = top + 26 + (i / KOLOMMEN) * (TEGEL_H + 4);
            boolean dicht = k.contains("Dicht");
            // The current tile gets a 1-pixel pink line just above and just below it.
            if (i == huidig) {
                g.fill(tx - 1, ty - 1, tx + TEGEL_W + 1, ty, ROZE);
                g.fill(tx - 1, ty + TEGEL_H, tx + TEGEL_W + 1, ty + TEGEL_H + 1, ROZE);
            }
            // A 28-pixel icon centred horizontally (46 - 14); a closed tile stays grey even when
            // it is the current one.
            VormIcoon.teken(g, k.getStringOr("Id", ""), tx + TEGEL_W / 2 - 14,
                    ty + 4, 28, dicht ? GRIJS : i == huidig ? ROZE : 0xFFB06A3A);
            // The name is fitted into the tile width minus 8 at 0.75 scale, 14 pixels above the
            // tile's bottom.
            GidsTekst.passend(g, naam(k), tx + 4, ty + TEGEL_H - 14, TEGEL_W - 8,
                    0.75F, dicht ? GRIJS : DONKER, false);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
