/*
 * Draws a Pai Sho position supplied by the server and sends left clicks back as moves. toon
 * refreshes an open screen for the same game and table or opens a new one, and everything drawn
 * follows from stand's board string, status and seat. The background pass paints the board,
 * glowing winning lotus cells, the stones and a hover mark, then a side panel with both players, a
 * status line and the rules. Cell -2 asks for a new game and cell -1 reports that the screen
 * closed.
 */
package nl.qualero.guhs.feature.einde2.h3aarde.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.einde2.h3aarde.H3Payloads;
import nl.qualero.guhs.feature.einde2.h3aarde.PaiSho;

/**
 * Het Pai Sho-spel op het scherm van de speler. Het bord komt van de server;
 * deze klasse tekent het alleen (textuur {@code pai_sho}) en stuurt een klik
 * als zet terug.
 */
public class PaiShoScherm extends Screen {

    private static final Identifier TEX =
        Guhs.id("textures/gui/einde2_h3_aarde/pai_sho.png");
    private static final int TEX_W = 256;
    private static final int TEX_H = 256;

    /**
     * The board is drawn as one square; tiles start RAND pixels in from its edge, so 18 + 5·28 +
     * 18 = 176.
     */
    private static final int BORD = 176;       // 5×28 plus rand
    private static final int TEGEL = 28;
    private static final int RAND = 18;        // rand rond de tegels
    /**
     * Stone and glow sprites sit in one column at u = BORD, one VAK-high slot each: stone a at v
     * 0, stone b at v 28 and the lotus glow at v 56.
     */
    private static final int VAK = 28;         // een tegel in de textuur

    private static final int TEXT = 0xFFFFF0DC;
    private static final int GOUD = 0xFFF2C14E;

    private H3Payloads.Stand stand;
    private int left;
    private int top;
    /** Winnende lotusvelden (0–24) van een klaar spel, anders leeg — gloeien. */
    private int[] lotus = new int[0];

    private PaiShoScherm(H3Payloads.Stand stand) {
        super(Component.translatable("gui.guhs.einde2_h3_aarde.pai_sho.titel"));
        this.stand = stand;
        this.lotus = PaiSho.winnendeLotus(stand.bord());
    }

    /** Opent het scherm, of ververst het als we al op dit spel staan. */
    public static void toon(H3Payloads.Stand s) {
        Minecraft mc = Minecraft.getInstance();
        // The open screen is reused only when both spel and tafel match; any other case replaces
        // it with a fresh screen.
        if (mc.screen instanceof PaiShoScherm open
            && open.stand.spel().equals(s.spel()) && open.stand.tafel().equals(s.tafel())) {
            open.stand = s;
            open.lotus = PaiSho.winnendeLotus(s.bord());
            // Rerunning init lets the new-game button appear or vanish as the status changes.
            open.rebuildWidgets();
            return;
        }
        mc.setScreen(new PaiShoScherm(s));
    }

    private void stuur(int cel) {
        ClientPacketDistributor.sendToServer(new H3Payloads.Zet(stand.spel(), stand.tafel(), cel));
    }

    @Override
    protected void init() {
        // Centres the board plus a 140-pixel side panel; on a 480-wide screen left is (480 − 176 −
        // 140) / 2 = 82.
        left = (width - BORD - 140) / 2;
        top = (height - BORD) / 2;

        // The new-game button exists only for a finished game at the "tafel" spel, and it sends
        // cell -2.
        if (stand.status() == 2 && "tafel".equals(stand.spel())) {
            addRenderableWidget(Button.builder(Component.translatable(
                    "gui.guhs.einde2_h3_aarde.pai_sho.nieuw"), b -> stuur(-2))
                .bounds(left + BORD + 12, top + BORD - 48, 124, 20).build());
        }
        addRenderableWidget(Button.builder(Component.translatable(
                "gui.guhs.einde2_h3_aarde.pai_sho.sluit"), b -> onClose())
            .bounds(left + BORD + 12, top + BORD - 22, 124, 20).build());
    }

    private static Component naam(String n) {
        // A leading # marks a translation key, so "#x.y" becomes translatable x.y; any other name
        // is shown literally.
        return n.startsWith("#") ? Component.translatable(n.substring(1)) : Component.literal(n);
    }

    private boolean mijnBeurt() {
        char beurt = PaiSho.beurt(stand.bord());
        // A turn exists only while status is 0. Seat 1 plays the 'a' stones and seat 2 the 'b'
        // stones, so seat 0, the spectator, never gets one.
        return stand.status() == 0
            && ((beurt == 'a' && stand.jij() == 1) || (beurt == 'b' && stand.jij() == 2));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        g.fill(left - 6, top - 6, left + BORD + 146, top + BORD + 6, 0xF0281A12);
        g.blit(RenderPipelines.GUI_TEXTURED, TEX, left, top, 0, 0, BORD, BORD, BORD, BORD, TEX_W, TEX_H);

        String bord = stand.bord();
        // This is -1 when the mouse is off the board, so no cell matches the hover check.
        int hover = cel(mouseX, mouseY);

        for (int i = 0; i < bord.length(); i++) {
            // Cell i is drawn at column i % 5 and row i / 5; for example, cell 7 lands at column
            // 2, row 1.
            int x = left + RAND + (i % 5) * TEGEL;
            int y = top + RAND + (i / 5) * TEGEL;
            char c = bord.charAt(i);
            // Een winnende lotus gloeit op zijn eigen veld — onder de steen,
            // zodat een steen braaf bovenop staat.
            for (int w : lotus) {
                if (w == i) {
                    // The glow is drawn before the stone, so a stone on the same cell covers it.
                    g.blit(RenderPipelines.GUI_TEXTURED, TEX, x, y, BORD, 2 * VAK, VAK, VAK, VAK, VAK, TEX_W, TEX_H);
                }
            }
            if (c == 'a' || c == 'b') {
                g.blit(RenderPipelines.GUI_TEXTURED, TEX, x, y,
                    BORD, c == 'a' ? 0 : VAK, VAK, VAK, VAK, VAK, TEX_W, TEX_H);
            } else if (i == hover && mijnBeurt()) {
                g.fill(x + 4, y + 4, x + TEGEL - 4, y + TEGEL - 4, 0x60FFFFFF);
            }
        }

        int tx = left + BORD + 12;
        int ty = top + 4;
        g.text(font, title.copy().withStyle(ChatFormatting.BOLD), tx, ty, GOUD, false);

        g.blit(RenderPipelines.GUI_TEXTURED, TEX, tx, ty + 16, BORD, 0, VAK / 2, VAK / 2, VAK, VAK, TEX_W, TEX_H);
        g.text(font, naam(stand.naamA()), tx + 18, ty + 19, TEXT, false);
        g.blit(RenderPipelines.GUI_TEXTURED, TEX, tx, ty + 34, BORD, VAK, VAK / 2, VAK / 2, VAK, VAK, TEX_W, TEX_H);
        g.text(font, naam(stand.naamB()), tx + 18, ty + 37, TEXT, false);

        Component regel;
        // Chooses the status line: the result key, or the draw key when the result is empty, for
        // status 2; a wait note for status 1; otherwise own turn, spectator, or the name of the
        // player being waited on.
        if (stand.status() == 2) {
            regel = Component.translatable(stand.uitslag().isEmpty()
                ? "gui.guhs.einde2_h3_aarde.pai_sho.gelijk" : stand.uitslag()).withStyle(ChatFormatting.GOLD);
        } else if (stand.status() == 1) {
            regel = Component.translatable("gui.guhs.einde2_h3_aarde.pai_sho.wacht_kort");
        } else if (mijnBeurt()) {
            regel = Component.translatable("gui.guhs.einde2_h3_aarde.pai_sho.jij").withStyle(ChatFormatting.GREEN);
        } else if (stand.jij() == 0) {
            regel = Component.translatable("gui.guhs.einde2_h3_aarde.pai_sho.kijk");
        } else {
            regel = Component.translatable("gui.guhs.einde2_h3_aarde.pai_sho.denkt",
                naam(PaiSho.beurt(bord) == 'a' ? stand.naamA() : stand.naamB()));
        }
        int y = ty + 60;
        for (FormattedCharSequence r : font.split(regel, 124)) {
            g.text(font, r, tx, y, TEXT, false);
            y += 10;
        }
        y += 6;
        for (FormattedCharSequence r : font.split(Component.translatable(
                "gui.guhs.einde2_h3_aarde.pai_sho.regels").withStyle(ChatFormatting.GRAY), 124)) {
            // Rules text stops before top + BORD − 56, so it never runs into the buttons placed
            // from top + BORD − 48.
            if (y > top + BORD - 56) break;
            g.text(font, r, tx, y, 0xFFB8A890, false);
            y += 9;
        }
    }

    /** Het veld onder {@code (mx, my)} volgens {@link PaiSho#cel}, of -1 buiten
     *  het bord. */
    private int cel(double mx, double my) {
        // Math.floor keeps points just left of or above the tiles negative; a plain int cast would
        // turn −0.2 into 0 and report the first column.
        int x = (int) Math.floor((mx - left - RAND) / (double) TEGEL);
        int y = (int) Math.floor((my - top - RAND) / (double) TEGEL);
        return x < 0 || y < 0 || x >= 5 || y >= 5 ? -1 : PaiSho.cel(x, y);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int c = cel(event.x(), event.y());
        // A left click counts only on an empty '.' cell during one's own turn; every other click
        // falls through to the buttons.
        if (event.button() == 0 && c >= 0 && mijnBeurt() && stand.bord().charAt(c) == '.') {
            stuur(c);
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public void removed() {
        // Cell -1 goes out for this screen's game, also when toon replaces the screen with one for
        // another game.
        stuur(-1);   // meldt de server dat het scherm dicht is
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
