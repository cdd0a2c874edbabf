/*
 * Shows a read-only board of cards taken from the "Kaartjes" list in the tag the screen was opened
 * with, laid out three per row with two rows visible. The scroll wheel moves the first visible
 * row, and the background pass draws the cork, the visible cards and a page label from that same
 * row index. When the tag's "Mag" flag is set, a button hands the same tag to VoornemenScherm,
 * which passes it back when it returns here.
 */
package nl.qualero.guhs.feature.guhwinter.verhaal.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Het Prikbord: kaartjes in drie kolommen, schuin opgehangen.
 * Bladeren gaat met het scrollwiel.
 */
public class PrikbordScherm extends Screen {

    private static final int W = 330, H = 232;
    private static final int KOLOMMEN = 3;
    private static final int KW = 98, KH = 62;
    private static final int GAT = 8;
    private static final int KURK = 0xFFB8875A;
    private static final int KURK_DONKER = 0xFF8E6440;
    private static final int RAND = 0xFF6B4528;
    private static final int PAPIER = 0xFFFFF8E8;
    private static final int PAPIER_ROZE = 0xFFFFE4EE;
    private static final int INKT = 0xFF3A1E2E;
    private static final int PUNAISE = 0xFFE0384C;

    private final CompoundTag data;
    private final List<Kaartje> kaartjes = new ArrayList<>();
    /**
     * left and top are set in init from the window size; rij is the first visible row, kept
     * between 0 and rijen() minus zichtbaar().
     */
    private int left, top, rij;

    private record Kaartje(String naam, String tekst) {}

    public PrikbordScherm(final CompoundTag data) {
        super(Component.translatable("guhwinter.verhaal.prikbord.titel"));
        this.data = data;
        // Entries that are not compound tags are skipped; a missing name shows as "?" and missing
        // text gives an empty card.
        for (Tag t : data.getListOrEmpty("Kaartjes")) {
            if (t instanceof CompoundTag c) {
                kaartjes.add(new Kaartje(c.getStringOr("Naam", "?"), c.getStringOr("Tekst", "")));
            }
        }
    }

    /**
     * Ceiling division, so a partly filled last row still counts: 7 cards give (7 + 2) / 3 = 3
     * rows.
     */
    private int rijen() { return (kaartjes.size() + KOLOMMEN - 1) / KOLOMMEN; }
    private int zichtbaar() { return 2; }

    @Override
    protected void init() {
        left = (width - W) / 2;
        top = Math.max(4, (height - H) / 2);
        if (data.getBooleanOr("Mag", false)) {
            // A non-empty "Eigen" string means the player already has a card, so the button offers
            // editing instead of writing.
            final boolean heeft = !data.getStringOr("Eigen", "").isEmpty();
            addRenderableWidget(Button.builder(
                    Component.translatable(heeft
                            ? "guhwinter.verhaal.prikbord.aanpassen"
                            : "guhwinter.verhaal.prikbord.schrijf"),
                    b -> minecraft.setScreen(new VoornemenScherm(data)))
                    .bounds(left + 10, top + H - 28, 150, 20).build());
        }
        addRenderableWidget(Button.builder(
                Component.translatable("guhwinter.verhaal.prikbord.sluit"),
                b -> onClose())
                .bounds(left + W - 90, top + H - 28, 80, 20).build());
    }

    @Override
    public boolean mouseScrolled(final double mx, final double my,
                                 final double sx, final double sy) {
        // Each wheel notch moves one row, up for positive scroll; with 7 cards rij stays between 0
        // and 3 - 2 = 1, and with six or fewer it stays at 0.
        rij = Mth.clamp(rij - (int) Math.signum(sy), 0, Math.max(0, rijen() - zichtbaar()));
        return true;
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void extractBackground(final GuiGraphicsExtractor g, final int mx, final int my,
                               final float partial) {
        super.extractBackground(g, mx, my, partial);
        // Kurk + rand
        g.fill(left - 3, top - 3, left + W + 3, top + H + 3, RAND);
        g.fill(left, top, left + W, top + H, KURK);
        // Seventy specks placed by stepping 53 and 37 modulo the inner width and height, so they
        // land in the same spots every frame.
        for (int i = 0; i < 70; i++) {
            final int x = left + 4 + (i * 53) % (W - 8);
            final int y = top + 4 + (i * 37) % (H - 8);
            g.fill(x, y, x + 2, y + 1, KURK_DONKER);
        }
        g.text(font, title.copy().withStyle(ChatFormatting.BOLD), left + 10, top + 8, 0xFFFFF8E8, true);

        // With no cards a wrapped placeholder is shown, and the card loop below draws nothing.
        if (kaartjes.isEmpty()) {
            final var leeg = font.split(
                    Component.translatable("guhwinter.verhaal.prikbord.leeg"), W - 40);
            for (int i = 0; i < leeg.size(); i++) {
                g.text(font, leeg.get(i), left + 20, top + 60 + i * 11, 0xFFFFF8E8, true);
            }
        }

        final int x0 = left + GAT + 2;
        final int y0 = top + 26;
        for (int rr = 0; rr < zichtbaar(); rr++) {
            for (int k = 0; k < KOLOMMEN; k++) {
                final int i = (rij + rr) * KOLOMMEN + k;
                // The last row may be partly filled, so stop at the first index past the list.
                if (i >= kaartjes.size()) break;
                kaartje(g, kaartjes.get(i), i, x0 + k * (KW + GAT), y0 + rr * (KH + 12));
            }
        }
        // Only shown when scrolling is possible; with rij 1 and 3 rows it reads "2-3 / 3".
        if (rijen() > zichtbaar()) {
            final String pagina = (rij + 1) + "-" + Math.min(rijen(), rij + zichtbaar()) + " / " + rijen();
            g.text(font, pagina, left + W - 12 - font.width(pagina), top + 8, 0xFFFFF8E8, true);
        }
    }

    private void kaartje(final GuiGraphicsExtractor g, final Kaartje k, final int i,
                         final int x, final int y) {
        // Schuinte en papierkleur wisselen per kaartje.
        final int scheef = (i % 3) - 1;
        g.fill(x + 2, y + 2 + scheef, x + KW + 2, y + KH + 2 + scheef, 0x50000000);
        g.fill(x, y + scheef, x + KW, y + KH + scheef,
                i % 2 == 0 ? PAPIER : PAPIER_ROZE);
        // Punaise
        g.fill(x + KW / 2 - 2, y - 2 + scheef, x + KW / 2 + 2, y + 2 + scheef, PUNAISE);

        g.text(font, Component.literal(k.naam()).withStyle(ChatFormatting.BOLD),
                x + 5, y + 5 + scheef, PUNAISE, false);
        final var regels = font.split(Component.literal(k.tekst()), KW - 10);
        // Text wraps to the card width minus margins and is cut after four lines to fit the card
        // height.
        for (int r = 0; r < Math.min(4, regels.size()); r++) {
            g.text(font, regels.get(r), x + 5, y + 17 + r * 10 + scheef, INKT, false);
        }
    }
}
