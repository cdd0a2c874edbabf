package nl.qualero.guhs.feature.blub.client;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import nl.qualero.guhs.feature.blub.BlubGuhEntity;
import nl.qualero.guhs.feature.blub.BlubMenu;
import nl.qualero.guhs.feature.blub.BlubTruc;

/**
 * De blubtrucs: per truc een naam en een doe-knop, in twee kolommen. Een klik stuurt
 * de truc naar de server; na sommige trucs (zie {@link #SLUIT}) sluit het scherm.
 * <p>
 * De uitleg staat in de tooltip van de knop en verschijnt ook als de muis op de naam
 * staat.
 */
public class BlubTrucScreen extends Screen {

    /**
     * Twee kolommen naast elkaar.
     */
    private static final int COLS = 2;
    /**
     * This is a ceiling division, so an odd count still fits. For example, 7 tricks give 4 rows.
     */
    private static final int ROWS = (BlubTruc.values().length + COLS - 1) / COLS;
    private static final int COL_W = 160;
    private static final int GAP = 8;
    /**
     * With two columns this is 8 + 320 + 8 + 8 = 344.
     */
    private static final int W = 8 + COLS * COL_W + (COLS - 1) * GAP + 8;
    private static final int ROW_H = 19;
    private static final int BUTTON_H = 18;
    private static final int LIST_Y = 30;
    /**
     * After the rows come 4 pixels of space, the 20-high back button and 8 pixels of margin.
     */
    private static final int H = LIST_Y + ROW_H * ROWS + 4 + 20 + 8;
    /**
     * Waar de tekst en de knop in een rij staan: de naam links, de doe-knop rechts.
     */
    private static final int NAME_X = 4;
    /**
     * Maximale breedte van de naam, zodat hij niet onder de doe-knop doorloopt.
     */
    private static final int NAME_W = 100;
    private static final int DOE_X = 108;
    private static final int DOE_W = 52;

    /**
     * Trucs waarna het scherm sluit.
     */
    private static final List<BlubTruc> SLUIT = List.of(BlubTruc.HUPSEN, BlubTruc.VERSTOPPERTJE);

    private final BlubGuhEntity blub;
    private final Screen parent;
    /**
     * Meegegeven zodat de uitleg van Hupsen het huidige record kan tonen.
     */
    private final int record;
    private int left;
    private int top;

    public BlubTrucScreen(BlubGuhEntity blub, Screen parent, int record) {
        super(Component.translatable("gui.guhs.blubguh.menu.trucjes"));
        this.blub = blub;
        this.parent = parent;
        this.record = record;
    }

    /**
     * Eerste kolom = de eerste helft van de trucjes, tweede kolom de rest.
     */
    private int colX(int i) {
        // Indexes fill the first column top to bottom before the second. With 7 tricks, indexes 4
        // to 6 land in column two.
        return left + 8 + (i / ROWS) * (COL_W + GAP);
    }

    private int rowY(int i) {
        return top + LIST_Y + (i % ROWS) * ROW_H;
    }

    @Override
    protected void init() {
        left = (width - W) / 2;
        // Top stays at least 4 pixels from the edge when the window is shorter than H.
        top = Math.max(4, (height - H) / 2);

        BlubTruc[] trucs = BlubTruc.values();
        for (int i = 0; i < trucs.length; i++) {
            BlubTruc truc = trucs[i];
            addRenderableWidget(Button.builder(Component.translatable("gui.guhs.blubguh.truc.doe"),
                            b -> {
                                // The trick is sent as its ordinal, so the order of BlubTruc must
                                // match what the server expects.
                                BlubMenuScreen.stuur(blub, BlubMenu.Actie.TRUC, truc.ordinal(), "");
                                if (SLUIT.contains(truc)) {
                                    onClose();
                                }
                            })
                    .bounds(colX(i) + DOE_X, rowY(i), DOE_W, BUTTON_H)
                    .tooltip(Tooltip.create(uitleg(truc)))
                    .build());
        }

        // Terug naar het hoofdmenu.
        addRenderableWidget(Button.builder(Component.translatable("gui.back"),
                        b -> minecraft.setScreen(parent))
                .bounds(left + W - 8 - 90, top + LIST_Y + ROWS * ROW_H + 4, 90, 20)
                .build());
    }

    /**
     * De uitleg van een truc; bij Hupsen staat het record erin.
     */
    private Component uitleg(BlubTruc truc) {
        return truc == BlubTruc.HUPSEN
                ? Component.translatable("gui.guhs.blubguh.truc.hupsen.tooltip", record)
                : truc.uitleg();
    }

    @Override
    public void tick() {
        if (BlubMenuScreen.weg(minecraft, blub)) {
            onClose();
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        g.fill(left - 2, top - 2, left + W + 2, top + H + 2, BlubMenuScreen.KLEUR_RAND);
        g.fill(left, top, left + W, top + H, BlubMenuScreen.KLEUR_PANEEL);
        g.centeredText(font,
                Component.translatable("gui.guhs.blubguh.trucjes.titel", blub.getDisplayName()),
                left + W / 2, top + 9, BlubMenuScreen.KLEUR_TITEL);

        BlubTruc[] trucs = BlubTruc.values();
        for (int i = 0; i < trucs.length; i++) {
            BlubTruc truc = trucs[i];
            int x = colX(i);
            int y = rowY(i);
            g.fill(x, y, x + COL_W, y + BUTTON_H, BlubMenuScreen.KLEUR_VAKJE);
            g.text(font, font.plainSubstrByWidth(truc.naam().getString(), NAME_W),
                    x + NAME_X, y + 5, BlubMenuScreen.KLEUR_TITEL, false);

            // Ook boven de naam (links van de doe-knop) verschijnt de uitleg.
            if (mouseX >= x && mouseX < x + DOE_X
                    && mouseY >= y && mouseY < y + BUTTON_H) {
                g.setTooltipForNextFrame(
                        font.split(uitleg(truc).copy().withStyle(ChatFormatting.WHITE), 200),
                        mouseX, mouseY);
            }
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
