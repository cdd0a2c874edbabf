/*
 * Shows the album as an open book, one row per page: the drawing on the left leaf and the maker,
 * page counter, explanation and take button on the right. rijen and pagina come from the server
 * through the constructor or ververs, and every change to them calls rebuildWidgets, which reruns
 * init so the buttons match the current row. Taking sends an AlbumPak and sets wacht, which keeps
 * the take button disabled until the next ververs. While TekeningCache does not yet have a
 * drawing, the left leaf shows LEEG with dots.
 */
package nl.qualero.guhs.feature.guhwinter.tekenen.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.guhwinter.tekenen.TekenPayloads;

/**
 * Het kerstalbum: blader door tekeningen van spelers en pak er een. De kaft is van leer, de bladen zijn van papier.
 */
public class AlbumScherm extends Screen {
    // de kleuren van het album
    private static final int KAFT = 0xFFB23A48;
    private static final int KAFT_DONKER = 0xFF7E2433;
    private static final int GOUD = 0xFFE8B84A;
    private static final int BLAD = 0xFFFFF8E8;
    private static final int BLAD_SCHADUW = 0xFFEADCC2;
    private static final int INKT = 0xFF5A3A4E;
    private static final int GRIJS = 0xFF9A8290;
    private static final int GROEN = 0xFF2E7D4F;

    /**
     * Copied from the payload; pagina indexes into this list.
     */
    private List<TekenPayloads.AlbumRij> rijen;
    private int pagina;
    /**
     * True from sending a take request until the next ververs; init reads it so a rebuild, for
     * example on resize, does not re-enable the button.
     */
    private boolean wacht;

    /**
     * Layout filled in by init: bw and bh are the book size, bx and by its top-left corner, and
     * plaat the side of the drawing square.
     */
    private int bw, bh, bx, by, plaat;

    public AlbumScherm(List<TekenPayloads.AlbumRij> rijen, int pagina) {
        super(Component.translatable("item.guhs.guhwinter_kerstalbum"));
        this.rijen = new ArrayList<>(rijen);
        this.pagina = pagina;
    }

    /** Nieuwe rijen van de server; de pagina wordt binnen bereik gehouden. */
    void ververs(List<TekenPayloads.AlbumRij> nieuw, int nieuwePagina) {
        rijen = new ArrayList<>(nieuw);
        // The upper bound is never below 0, so an empty list gives page 0; e.g. 3 rows and page 5
        // gives 2.
        pagina = Mth.clamp(nieuwePagina, 0, Math.max(0, rijen.size() - 1));
        wacht = false;
        rebuildWidgets();
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the album is open.
        return false;
    }

    @Override
    protected void init() {
        // Example for a 480x270 screen: min(200, 194) = 194, clamped to 192, so bw = 440, bh =
        // 242, bx = 20, by = 14.
        int shot = Mth.clamp(Math.min(height - 70, (width - 60) / 2 - 16), 96, 192);
        this.plaat = shot;
        // Each leaf is plaat + 28 wide, which leaves a 14-pixel margin on both sides of the
        // drawing.
        this.bw = 2 * (shot + 28);
        this.bh = shot + 50;
        this.bx = (width - bw) / 2;
        this.by = (height - bh) / 2;
        int rechts = bx + bw / 2;

        Button terug = Button.builder(Component.literal("<"), b -> blader(-1))
                .bounds(bx + 10, by + bh - 26, 20, 18).build();
        terug.active = pagina > 0;
        addRenderableWidget(terug);
        Button verder = Button.builder(Component.literal(">"), b -> blader(1))
                .bounds(bx + bw - 30, by + bh - 26, 20, 18).build();
        // With no rows, 0 < -1 is false, so this stays disabled.
        verder.active = pagina < rijen.size() - 1;
        addRenderableWidget(verder);

        // Guards rijen.get, which would fail on an empty list.
        if (!rijen.isEmpty()) {
            TekenPayloads.AlbumRij r = rijen.get(pagina);
            Button pak = Button.builder(Component.translatable(
                            r.gepakt() ? "guhwinter.tekenen.album.al_gepakt" : "guhwinter.tekenen.album.pakken"),
                    b -> {
                        // Disabling at once means a second click cannot send another request
                        // before the server answers.
                        wacht = true;
                        b.active = false;
                        // r is captured when the button is built, and init reruns on every page
                        // change, so r is always the row shown.
                        ClientPacketDistributor.sendToServer(new TekenPayloads.AlbumPak(r.id(), pagina));
                    })
                    .bounds(rechts + 14, by + bh - 52, bw / 2 - 28, 20).build();
            pak.active = !r.gepakt() && !wacht;
            addRenderableWidget(pak);
        }
    }

    private void blader(int d) {
        // At either end the clamp returns the same page, and the early return skips the sound and
        // the rebuild.
        int n = Mth.clamp(pagina + d, 0, Math.max(0, rijen.size() - 1));
        if (n == pagina) return;
        pagina = n;
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F));
        rebuildWidgets();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The arrow keys are consumed here, so they never reach the base handling.
        if (event.isLeft()) { blader(-1); return true; }
        if (event.isRight()) { blader(1); return true; }
        return super.keyPressed(event);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int midden = bx + bw / 2;
        // kaft van leer met een gouden lijstje
        g.fill(bx - 6, by - 6, bx + bw + 6, by + bh + 6, KAFT_DONKER);
        g.fill(bx - 5, by - 5, bx + bw + 5, by + bh + 5, KAFT);
        g.outline(bx - 3, by - 3, bw + 6, bh + 6, GOUD);
        // bladen met een ruggengraatje in het midden
        g.fill(bx, by, bx + bw, by + bh, BLAD);
        g.fill(midden - 3, by, midden + 3, by + bh, BLAD_SCHADUW);
        g.fill(midden, by, midden + 1, by + bh, 0xFFD8C6A8);
        // hulst-bosjes in de bovenhoeken
        hulst(g, bx + 8, by + 8);
        hulst(g, bx + bw - 16, by + 8);
        // midden + bw / 4 is the centre of the right leaf.
        g.centeredText(font, title.copy().withStyle(ChatFormatting.BOLD),
                midden + bw / 4, by + 10, KAFT_DONKER);

        // Without rows, only the message and the widgets are drawn; the return comes before
        // rijen.get.
        if (rijen.isEmpty()) {
            g.textWithWordWrap(font, Component.translatable("guhwinter.tekenen.album.leeg"),
                    bx + 16, by + 34, bw / 2 - 30, GRIJS, false);
            super.extractRenderState(g, mouseX, mouseY, partialTick);
            return;
        }

        TekenPayloads.AlbumRij r = rijen.get(pagina);
        // de tekening op het linkerblad, vrij groot
        int lx = bx + (bw / 2 - plaat) / 2;
        int ly = by + 22;
        TekeningCache.Entry e = TekeningCache.get(r.id());
        g.fill(lx + 3, ly + 3, lx + plaat + 3, ly + plaat + 3, 0x33000000); // schaduwtje eronder
        // The whole 72x72 texture, frame included, is scaled into the plaat square.
        g.blit(RenderPipelines.GUI_TEXTURED, e == null ? TekeningCache.LEEG : e.tex,
                lx, ly, 0, 0, plaat, plaat, 72, 72, 72, 72);
        if (e == null) {
            g.centeredText(font, Component.literal("..."), lx + plaat / 2, ly + plaat / 2 - 4, GRIJS);
        }

        // de tekst op het rechterblad
        int rx = midden + 14;
        int rw = bw / 2 - 28;
        g.textWithWordWrap(font, Component.translatable("guhwinter.tekenen.album.van", r.maker()),
                rx, by + 34, rw, INKT, false);
        // The stored page is 0-based, so one is added for display.
        g.text(font, Component.translatable("guhwinter.tekenen.album.pagina", pagina + 1, rijen.size()),
                rx, by + 58, GRIJS, false);
        g.textWithWordWrap(font, Component.translatable(
                        r.gepakt() ? "guhwinter.tekenen.album.uitleg_gepakt" : "guhwinter.tekenen.album.uitleg"),
                rx, by + 74, rw, r.gepakt() ? GROEN : GRIJS, false);
        // Widgets are drawn last, on top of the leaves.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    /**
     * Draws an 8x6 holly sprig with its top-left corner at (x, y).
     */
    private static void hulst(GuiGraphicsExtractor g, int x, int y) {
        g.fill(x, y + 2, x + 4, y + 4, GROEN);
        g.fill(x + 4, y, x + 8, y + 2, GROEN);
        g.fill(x + 3, y + 3, x + 5, y + 5, 0xFFD8233A); // een bessetje ertussen
        g.fill(x + 5, y + 4, x + 7, y + 6, 0xFFD8233A);
    }
}
