/*
 * Client screen for two games, four-in-a-row and a card-guessing game, drawn from an NBT compound
 * sent by the server. The "Fase" value decides which buttons init builds and what
 * extractBackground draws: a choice menu, a waiting view, or the game area with a side panel.
 * Buttons and clicks never change the game state locally; they send an action code and one int
 * argument through doe, and the next update replaces data and rebuilds the widgets. Only the
 * selected question and the guess-mode flag are kept on the client side.
 */
package nl.qualero.guhs.feature.guhpixel.gezel.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.guhpixel.gezel.BordSpel;
import nl.qualero.guhs.feature.guhpixel.gezel.GezelPayloads;
import nl.qualero.guhs.feature.guhpixel.gezel.WieIsHet;

public class GezelScherm extends Screen {

    /**
     * Panel size; init centres the panel from these values, so left and top move when the window
     * is resized.
     */
    private static final int W = 340;
    private static final int H = 236;

    private static final int RAND = 0xFFF7B6CB;
    private static final int PANEEL = 0xF0301A26;
    private static final int TEKST = 0xFFFFE6EE;
    private static final int DOF = 0xFFB090A0;
    private static final int GOUD = 0xFFFFD86B;

    /**
     * Size of one board cell; each disc is drawn 4 pixels smaller, inset 2 on each side.
     */
    private static final int CEL = 22;
    /**
     * Card size; the grid steps 42 by 46, which leaves a 2 pixel gap between cards.
     */
    private static final int KAART_W = 40;
    private static final int KAART_H = 44;

    /**
     * Last state received from the server; only the constructor and update assign it, and nothing
     * here edits its contents.
     */
    private CompoundTag data;
    /**
     * Top-left corner of the panel, recomputed in init and used by every drawing routine and hit
     * test.
     */
    private int left;
    private int top;
    /** Welke WieIsHet-vraag er nu geselecteerd is. */
    private int vraag;
    /** WieIsHet: staat de raadmodus aan (open kaart aanklikken om te raden)? */
    private boolean raden;

    public GezelScherm(CompoundTag data) {
        super(Component.translatable("gui.guhs.gezel.titel." + data.getStringOr("Spel", "opeenrij")));
        this.data = data;
    }

    public String spel() {
        return data.getStringOr("Spel", "opeenrij");
    }

    /** Vervangt de gespiegelde staat en bouwt de knoppen opnieuw op; bij een nieuwe fase gaat de raadmodus uit. */
    public void update(CompoundTag nieuw) {
        // The phase is compared before data is replaced, because afterwards both sides would hold
        // the new phase.
        boolean ander = !nieuw.getStringOr("Fase", "").equals(data.getStringOr("Fase", ""));
        data = nieuw;
        if (ander) {
            raden = false;
        }
        // rebuildWidgets clears the buttons and runs init again, so button labels and active
        // states follow the new phase and "Mijn" value.
        rebuildWidgets();
    }

    private void doe(int actie, int arg) {
        // Without a connection the action is dropped silently; nothing is queued for later.
        if (minecraft == null || minecraft.getConnection() == null) {
            return;
        }
        // Each action carries the game name, a numeric action code and a single int argument.
        ClientPacketDistributor.sendToServer(new GezelPayloads.Doe(spel(), actie, arg));
    }

    private String fase() {
        return data.getStringOr("Fase", "kies");
    }

    @Override
    protected void init() {
        // Centre the panel; rx and rw describe the right-hand column, which starts 226 pixels in
        // and is 340 - 226 - 8 = 106 pixels wide.
        left = (width - W) / 2;
        top = (height - H) / 2;
        int rx = left + 226;
        int rw = W - 226 - 8;

        switch (fase()) {
            case "kies" -> {
                // Three buttons stacked 24 pixels apart, each sending action 0 with its own index
                // 0, 1 or 2 as the argument.
                for (int n = 0; n < 3; n++) {
                    final int niveau = n;
                    addRenderableWidget(Button.builder(
                                    Component.translatable("gui.guhs.gezel.knop.bot." + n),
                                    b -> doe(0, niveau))
                            .bounds(left + W / 2 - 80, top + 86 + n * 24, 160, 20)
                            .build());
                }
                // Sends action 1 with argument 0.
                addRenderableWidget(Button.builder(
                                Component.translatable("gui.guhs.gezel.knop.zoek"),
                                b -> doe(1, 0))
                        .bounds(left + W / 2 - 80, top + 166, 160, 20)
                        .build());
                addRenderableWidget(Button.builder(
                                Component.translatable("gui.guhs.gezel.knop.sluit"),
                                b -> onClose())
                        .bounds(left + W / 2 - 40, top + H - 26, 80, 20)
                        .build());
            }
            // While waiting, a single button is offered, which sends action 2.
            case "wacht" -> addRenderableWidget(Button.builder(
                            Component.translatable("gui.guhs.gezel.knop.annuleer"),
                            b -> doe(2, 0))
                    .bounds(left + W / 2 - 60, top + 140, 120, 20)
                    .build());
            // Every other phase shows the game area: "einde" offers action 6 in place of the
            // question controls, and every such phase gets the stop button at the bottom.
            default -> {
                boolean einde = "einde".equals(fase());
                if (einde) {
                    addRenderableWidget(Button.builder(
                                    Component.translatable("gui.guhs.gezel.knop.opnieuw"),
                                    b -> doe(6, 0))
                            .bounds(rx, top + H - 50, rw, 20)
                            .build());
                } else if ("wieishet".equals(spel())) {
                    // Vraag-selector: < vraag >
                    addRenderableWidget(Button.builder(Component.literal("<"), b -> {
                                // Adding size - 1 before the modulo steps back without going
                                // negative: with a list of 10 questions, 0 becomes 9.
                                vraag = (vraag + WieIsHet.VRAGEN.size() - 1) % WieIsHet.VRAGEN.size();
                            })
                            .bounds(rx, top + 78, 16, 20)
                            .build());
                    addRenderableWidget(Button.builder(Component.literal(">"), b -> {
                                vraag = (vraag + 1) % WieIsHet.VRAGEN.size();
                            })
                            .bounds(rx + rw - 16, top + 78, 16, 20)
                            .build());
                    // Sends action 4 with the currently selected question index.
                    Button stel = addRenderableWidget(Button.builder(
                                    Component.translatable("gui.guhs.gezel.knop.vraag"),
                                    b -> doe(4, vraag))
                            .bounds(rx, top + 102, rw, 20)
                            .build());
                    Button raad = addRenderableWidget(Button.builder(
                                    Component.translatable(raden ? "gui.guhs.gezel.knop.niet_raden" : "gui.guhs.gezel.knop.raden"),
                                    b -> {
                                        // Guess mode is local only; rebuilding swaps the button
                                        // label and updates the ask button's active state.
                                        raden = !raden;
                                        rebuildWidgets();
                                    })
                            .bounds(rx, top + 126, rw, 20)
                            .build());
                    boolean mijn = data.getBooleanOr("Mijn", false);
                    // Asking needs the player's turn with guess mode off; the guess toggle needs
                    // only the turn.
                    stel.active = mijn && !raden;
                    raad.active = mijn;
                }
                // Sends action 7 first and then closes the screen.
                addRenderableWidget(Button.builder(Component.translatable("gui.guhs.gezel.knop.stop"), b -> {
                            doe(7, 0);
                            onClose();
                        })
                        .bounds(rx, top + H - 26, rw, 20)
                        .build());
            }
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The panel is a one-pixel RAND border filled with PANEEL, with the bold title centred
        // near its top.
        super.extractBackground(g, mouseX, mouseY, partialTick);
        g.fill(left - 1, top - 1, left + W + 1, top + H + 1, RAND);
        g.fill(left, top, left + W, top + H, PANEEL);
        g.centeredText(font, title.copy().withStyle(ChatFormatting.BOLD), width / 2, top + 7, TEKST);

        switch (fase()) {
            case "kies" -> {
                g.centeredText(font, Component.translatable("gui.guhs.gezel.uitleg." + spel()),
                        width / 2, top + 30, DOF);
                g.centeredText(font, Component.translatable("gui.guhs.gezel.uitleg2." + spel()),
                        width / 2, top + 42, DOF);
                g.centeredText(font,
                        Component.translatable("gui.guhs.gezel.gewonnen", data.getIntOr("Gewonnen", 0)),
                        width / 2, top + 62, GOUD);
            }
            case "wacht" -> {
                g.centeredText(font, Component.translatable("gui.guhs.gezel.wacht"),
                        width / 2, top + 90, TEKST);
                g.centeredText(font, Component.translatable("gui.guhs.gezel.wacht2"),
                        width / 2, top + 104, DOF);
            }
            // Any phase other than the two above draws the game area plus the side panel.
            default -> {
                if ("opeenrij".equals(spel())) {
                    tekenRij(g, mouseX, mouseY);
                } else {
                    tekenWie(g, mouseX, mouseY);
                }
                tekenZij(g);
            }
        }
    }

    // ------------------------------------------------------------------
    //  Vier-op-een-rij
    // ------------------------------------------------------------------

    private int bordX() {
        // Board origin inside the panel; tekenRij and mouseClicked both use it, so the drawn cells
        // and the click areas line up.
        return left + 12 + 28;
    }

    private int bordY() {
        return top + 26 + 29;
    }

    private void tekenRij(GuiGraphicsExtractor g, int mx, int my) {
        // A missing array falls back to an empty 42-cell board, drawn as all holes.
        byte[] bord = data.getByteArray("Bord").orElse(new byte[7 * 6]);
        int bx = bordX();
        int by = bordY();

        // Kader om het bord.
        g.fill(bx - 6, by - 6, bx + 7 * CEL + 6, by + 6 * CEL + 6, 0xFFB98A5E);
        g.fill(bx - 3, by - 3, bx + 7 * CEL + 3, by + 6 * CEL + 3, 0xFF8BC4E8);
        // Poten onder het bord.
        g.fill(bx - 10, by + 6 * CEL + 6, bx - 4, by + 6 * CEL + 16, 0xFFB98A5E);
        g.fill(bx + 7 * CEL + 4, by + 6 * CEL + 6, bx + 7 * CEL + 10, by + 6 * CEL + 16, 0xFFB98A5E);

        boolean mijn = data.getBooleanOr("Mijn", false);
        // The hover zone reaches 20 pixels above the board so a column can be picked from the
        // preview row, and only on the player's turn. Example: the mouse at bx + 50 gives column
        // 50 / 22 = 2.
        int hover = mijn && mx >= bx && mx < bx + 7 * CEL && my >= by - 20 && my < by + 6 * CEL
                ? (mx - bx) / CEL
                : -1;

        for (int k = 0; k < 7; k++) {
            if (k == hover) {
                g.fill(bx + k * CEL, by, bx + (k + 1) * CEL, by + 6 * CEL, 0x40FFFFFF);
            }
            for (int r = 0; r < 6; r++) {
                int x = bx + k * CEL;
                // Row 0 is drawn at the bottom, so the array fills upward; the cell index is the
                // column plus the row times 7.
                int y = by + (5 - r) * CEL;
                byte v = bord[k + r * 7];
                schijf(g, x + 2, y + 2, CEL - 4, v);
            }
        }
        if (hover >= 0) {
            // Preview disc above the hovered column, in the player's own colour from "Ik", which
            // defaults to 1.
            schijf(g, bx + hover * CEL + 2, by - CEL, CEL - 4, data.getByteOr("Ik", (byte) 1));
        }
    }

    /** Tekent één vakje van het bord: een leeg gat (0) of een gezel-gezichtje van speler 1 of 2. */
    static void schijf(GuiGraphicsExtractor g, int x, int y, int s, byte wie) {
        // Value 0 draws an empty hole; 1 draws the round face and any other value the square face,
        // both with ears, eyes and mouth.
        if (wie == 0) {
            rond(g, x, y, s, 0xFF2E4A66);
            return;
        }
        if (wie == 1) {
            // ronde roze gezel
            g.fill(x + 2, y, x + 6, y + 4, 0xFFE58AB0);
            g.fill(x + s - 6, y, x + s - 2, y + 4, 0xFFE58AB0);
            rond(g, x, y + 1, s, 0xFFF4A6C8);
        } else {
            // hoekige blauwe gezel
            g.fill(x + 4, y - 2, x + 6, y + 4, 0xFF6E9FDB);
            g.fill(x + s - 6, y - 2, x + s - 4, y + 4, 0xFF6E9FDB);
            g.fill(x + 1, y + 2, x + s - 1, y + s - 1, 0xFF8CB8F0);
        }
        // The eye row sits just above the middle of the disc; the mouth colour depends on which
        // player it is.
        int oy = y + s / 2 - 1;
        g.fill(x + s / 2 - 4, oy, x + s / 2 - 2, oy + 2, 0xFF201018);
        g.fill(x + s / 2 + 2, oy, x + s / 2 + 4, oy + 2, 0xFF201018);
        g.fill(x + s / 2 - 1, oy + 4, x + s / 2 + 1, oy + 5, wie == 1 ? 0xFFB0406A : 0xFF6A3040);
    }

    private static void rond(GuiGraphicsExtractor g, int x, int y, int s, int kleur) {
        // Fills the circle one pixel row at a time, using a half-width from the circle equation
        // sampled at the row's centre. For s = 18, r = 9 and the top row has yy = -8.5, giving
        // sqrt(8.75), which rounds to 3, so a 6 pixel wide strip.
        int r = s / 2;
        for (int dy = 0; dy < s; dy++) {
            double yy = dy - r + 0.5;
            // max(0, ...) covers rows where yy squared exceeds r squared, such as the last row
            // when s is odd.
            int half = (int) Math.round(Math.sqrt(Math.max(0, r * r - yy * yy)));
            g.fill(x + r - half, y + dy, x + r + half, y + dy + 1, kleur);
        }
    }

    // ------------------------------------------------------------------
    //  Wie is het?
    // ------------------------------------------------------------------

    private List<CompoundTag> kaarten() {
        List<CompoundTag> l = new ArrayList<>();
        // Entries that are not compounds are skipped, so indices in this list can differ from
        // positions in the raw tag list.
        for (Tag t : data.getListOrEmpty("Kaarten")) {
            if (t instanceof CompoundTag c) {
                l.add(c);
            }
        }
        return l;
    }

    private int kaartX(int i) {
        // Five cards per row: card 7 sits in column 2 of row 1, at left + 92 and top + 68.
        return left + 8 + (i % 5) * 42;
    }

    private int kaartY(int i) {
        return top + 22 + (i / 5) * 46;
    }

    private void tekenWie(GuiGraphicsExtractor g, int mx, int my) {
        List<CompoundTag> kaarten = kaarten();
        // Bit i of "Open" marks card i as face up.
        long open = data.getLongOr("Open", 0L);

        for (int i = 0; i < kaarten.size(); i++) {
            int x = kaartX(i);
            int y = kaartY(i);
            boolean op = (open & (1L << i)) != 0;
            boolean hover = mx >= x && mx < x + KAART_W && my >= y && my < y + KAART_H;
            // The gold glow marks a face-up card under the mouse only in guess mode, which matches
            // the cards mouseClicked accepts.
            kaart(g, x, y, kaarten.get(i), op, raden && op && hover);
        }

        // Mijn geheime gezel, rechts bovenaan.
        int geheim = data.getIntOr("Geheim", -1);
        // The range check skips the secret card when its index is the -1 default or lies beyond
        // the list.
        if (geheim >= 0 && geheim < kaarten.size()) {
            int rx = left + 226;
            g.text(font, Component.translatable("gui.guhs.gezel.jouw_guh"), rx, top + 22, DOF, false);
            kaart(g, rx + 66, top + 20, kaarten.get(geheim), true, false);
        }
        // Het geheim van de tegenstander, als dat bekend is; anders de gekozen vraag.
        int anderGeheim = data.getIntOr("AnderGeheim", -1);
        if (anderGeheim >= 0 && anderGeheim < kaarten.size()) {
            g.text(font, Component.translatable("gui.guhs.gezel.zijn_guh",
                            kaarten.get(anderGeheim).getStringOr("N", "")),
                    left + 226, top + 70, GOUD, false);
        } else if (!"einde".equals(fase())) {
            // The stored selection is clamped in case the question list is shorter than it.
            WieIsHet.Vraag v = WieIsHet.VRAGEN.get(Math.min(vraag, WieIsHet.VRAGEN.size() - 1));
            Component tekst = BordSpel.vraagTekst(v);
            int rx = left + 226 + 18;
            int rw = 70;
            // The question is wrapped to 70 pixels and at most two lines are shown, centred in the
            // gap between the < and > buttons.
            List<FormattedCharSequence> regels = font.split(tekst, rw);
            for (int i = 0; i < Math.min(2, regels.size()); i++) {
                g.text(font, regels.get(i),
                        rx + (rw - font.width(regels.get(i))) / 2, top + 79 + i * 9, TEKST, false);
            }
        }
    }

    private void kaart(GuiGraphicsExtractor g, int x, int y, CompoundTag k, boolean op, boolean gloed) {
        int frame = gloed ? GOUD : 0xFFF7E9DC;
        g.fill(x, y, x + KAART_W, y + KAART_H, frame);
        // A face-down card shows only a question mark; none of its traits are drawn.
        if (!op) {
            g.fill(x + 1, y + 1, x + KAART_W - 1, y + KAART_H - 1, 0xFF5A3A48);
            g.centeredText(font, Component.literal("?"), x + KAART_W / 2, y + KAART_H / 2 - 4, 0xFF8A6A78);
            return;
        }
        g.fill(x + 1, y + 1, x + KAART_W - 1, y + KAART_H - 1, 0xFFFFF6EE);

        // The colour index is clamped into the KLEUR_RGB table, and the alpha byte is set so the
        // colour is fully opaque.
        int kleur = 0xFF000000 | WieIsHet.KLEUR_RGB[Math.max(0, Math.min(WieIsHet.KLEUR_RGB.length - 1, k.getIntOr("K", 0)))];
        int cx = x + KAART_W / 2;
        int gy = y + 12;
        // Pixel-gezel, klein.
        g.fill(cx - 10, gy, cx - 5, gy + 5, kleur);
        g.fill(cx + 5, gy, cx + 10, gy + 5, kleur);
        g.fill(cx - 9, gy + 3, cx + 9, gy + 18, kleur);
        g.fill(cx - 5, gy + 8, cx - 3, gy + 10, 0xFF201018);
        g.fill(cx + 3, gy + 8, cx + 5, gy + 10, 0xFF201018);
        g.fill(cx - 8, gy + 11, cx - 6, gy + 12, 0xFFF08AA8);
        g.fill(cx + 6, gy + 11, cx + 8, gy + 12, 0xFFF08AA8);
        g.fill(cx - 1, gy + 12, cx + 1, gy + 13, 0xFF6A3040);
        // "B", "S" and "H" add optional overlays on top of the body; an "H" value outside 1 to 4
        // draws nothing.
        if (k.getBooleanOr("B", false)) {
            g.fill(cx - 7, gy + 7, cx - 1, gy + 8, 0xFF303030);
            g.fill(cx + 1, gy + 7, cx + 7, gy + 8, 0xFF303030);
            g.fill(cx - 7, gy + 10, cx - 1, gy + 11, 0xFF303030);
            g.fill(cx + 1, gy + 10, cx + 7, gy + 11, 0xFF303030);
            g.fill(cx - 1, gy + 8, cx + 1, gy + 9, 0xFF303030);
        }
        if (k.getBooleanOr("S", false)) {
            g.fill(cx - 5, gy + 17, cx - 1, gy + 21, 0xFFE0405A);
            g.fill(cx + 1, gy + 17, cx + 5, gy + 21, 0xFFE0405A);
            g.fill(cx - 1, gy + 18, cx + 1, gy + 20, 0xFFB02040);
        }
        switch (k.getIntOr("H", 0)) {
            case 1 -> {
                g.fill(cx - 8, gy - 2, cx + 8, gy + 3, 0xFF7FA8E8);
                g.fill(cx - 2, gy - 6, cx + 8, gy - 2, 0xFF7FA8E8);
                g.fill(cx + 8, gy - 6, cx + 11, gy - 3, 0xFFFFFFFF);
            }
            case 2 -> {
                g.fill(cx - 6, gy - 1, cx + 6, gy + 3, 0xFFF2C230);
                g.fill(cx - 6, gy - 4, cx - 4, gy - 1, 0xFFF2C230);
                g.fill(cx - 1, gy - 5, cx + 1, gy - 1, 0xFFF2C230);
                g.fill(cx + 4, gy - 4, cx + 6, gy - 1, 0xFFF2C230);
            }
            case 3 -> {
                g.fill(cx - 6, gy - 8, cx + 6, gy + 3, 0xFFFFFFFF);
                g.fill(cx - 7, gy - 10, cx + 7, gy - 5, 0xFFF0F0F0);
            }
            case 4 -> {
                g.fill(cx - 12, gy + 1, cx + 12, gy + 3, 0xFFE2C27A);
                g.fill(cx - 6, gy - 4, cx + 6, gy + 1, 0xFFE2C27A);
                g.fill(cx - 6, gy - 1, cx + 6, gy, 0xFFD04060);
            }
        }
        // Naam + aard, klein eronder.
        Component naam = Component.literal(k.getStringOr("N", ""));
        // Name and trait are drawn at 60 percent size around the card centre; the matrix push and
        // pop keep the scale from carrying into later drawing.
        g.pose().pushMatrix();
        g.pose().translate(cx, y + KAART_H - 12);
        g.pose().scale(0.6f, 0.6f);
        g.centeredText(font, naam, 0, 0, 0xFF402030);
        g.centeredText(font,
                Component.translatable("gui.guhs.gezel.aard." + WieIsHet.AARDEN[Math.max(0, Math.min(3, k.getIntOr("A", 0)))]),
                0, 9, 0xFF8A6A78);
        g.pose().popMatrix();
    }

    // ------------------------------------------------------------------
    //  Zijpaneel: tegenstander, status, log
    // ------------------------------------------------------------------

    private void tekenZij(GuiGraphicsExtractor g) {
        // Uses the same column geometry as init. The status block sits below the card area for the
        // card game and near the top for the board game.
        int rx = left + 226;
        int rw = W - 226 - 8;
        String tegen = data.getStringOr("Tegen", "");
        int y = "wieishet".equals(spel()) ? top + 152 : top + 22;

        g.text(font, Component.translatable("gui.guhs.gezel.tegen", tegen), rx, y, DOF, false);

        int uitslag = data.getIntOr("Uitslag", -1);
        Component status;
        if ("einde".equals(fase())) {
            // Result codes 0, 1 and 2 map to win, loss and draw keys; anything else, including the
            // -1 default, shows the stopped text.
            String s = switch (uitslag) {
                case 0 -> "gui.guhs.gezel.uitslag.gewonnen";
                case 1 -> "gui.guhs.gezel.uitslag.verloren";
                case 2 -> "gui.guhs.gezel.uitslag.gelijk";
                default -> "gui.guhs.gezel.uitslag.gestopt";
            };
            status = Component.translatable(s);
        } else {
            status = Component.translatable(data.getBooleanOr("Mijn", false)
                    ? (raden ? "gui.guhs.gezel.raad_nu" : "gui.guhs.gezel.jouw_beurt")
                    : "gui.guhs.gezel.wacht_beurt", tegen);
        }
        // Gold is used only for result 0, even outside the end phase if that value happens to be
        // set.
        g.text(font, status, rx, y + 11, uitslag == 0 ? GOUD : TEKST, false);
        // This counter is shown only when the server sends an "AnderOpen" value.
        if ("wieishet".equals(spel()) && data.contains("AnderOpen")) {
            g.text(font, Component.translatable("gui.guhs.gezel.ander_open", data.getIntOr("AnderOpen", 0)),
                    rx, y + 22, DOF, false);
        }

        // Log, verkleind; alleen de laatste regels die passen.
        ListTag log = data.getListOrEmpty("Log");
        List<FormattedCharSequence> regels = new ArrayList<>();
        Minecraft mc = Minecraft.getInstance();
        for (Tag t : log) {
            // Each log entry is a serialized chat component decoded with the level's registry
            // context; without a level, or when parsing fails, it becomes an empty line.
            Component c = mc.level == null
                    ? Component.empty()
                    : ComponentSerialization.CODEC
                            .parse(mc.level.registryAccess().createSerializationContext(NbtOps.INSTANCE), t)
                            .result()
                            .orElse(Component.empty());
            // Lines wrap at rw / 0.75, about 141 units, because they are drawn at 75 percent scale
            // and must fit into 106 screen pixels.
            regels.addAll(font.split(c, (int) (rw / 0.75f)));
        }
        int maxRegels = "wieishet".equals(spel()) ? 5 : 14;
        int eerste = Math.max(0, regels.size() - maxRegels);
        int ly = "wieishet".equals(spel()) ? y + 34 : y + 36;
        g.pose().pushMatrix();
        g.pose().translate(rx, ly);
        g.pose().scale(0.75f, 0.75f);
        for (int i = eerste; i < regels.size(); i++) {
            // A step of 10 units per line becomes 7.5 pixels on screen after scaling.
            g.text(font, regels.get(i), 0, (i - eerste) * 10, 0xFFE8D0DC, false);
        }
        g.pose().popMatrix();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Buttons get the click first; board and card areas are checked only when no widget has
        // handled it.
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        // Board and card clicks count only in phase "spel" and only on the player's own turn.
        if ("spel".equals(fase()) && data.getBooleanOr("Mijn", false)) {
            double mx = event.x();
            double my = event.y();
            if ("opeenrij".equals(spel())) {
                int bx = bordX();
                int by = bordY();
                // This is the same hit area as the hover highlight, so the column sent with action
                // 3 is the one shown in the preview.
                if (mx >= bx && mx < bx + 7 * CEL && my >= by - 20 && my < by + 6 * CEL) {
                    doe(3, (int) ((mx - bx) / CEL));
                    return true;
                }
            } else if (raden) {
                long open = data.getLongOr("Open", 0L);
                List<CompoundTag> kaarten = kaarten();
                for (int i = 0; i < kaarten.size(); i++) {
                    int x = kaartX(i);
                    int y = kaartY(i);
                    // Only face-up cards can be guessed; a hit sends action 5 with the card index
                    // and switches guess mode off locally.
                    if ((open & (1L << i)) != 0 && mx >= x && mx < x + KAART_W && my >= y && my < y + KAART_H) {
                        doe(5, i);
                        raden = false;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Keeps a single-player game running while the screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
