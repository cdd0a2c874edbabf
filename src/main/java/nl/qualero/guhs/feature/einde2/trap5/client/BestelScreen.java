/*
 * Shows the items from a server-sent BestelLijst as a paged grid and lets the player order one of
 * them. Clicking a slot stores its index in keuze and its count in aantal. The step buttons change
 * aantal within 1 to 9999, and the order button sends a Bestel payload. init rebuilds every widget
 * from the fields keuze, aantal and pagina, so rebuildWidgets and update keep the selection.
 * Rendering draws each item over its empty button and shows a tooltip with the bank stock, read
 * from inBank by the same index.
 */
package nl.qualero.guhs.feature.einde2.trap5.client;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.einde2.trap5.T5Payloads;

/** De bestelpagina: een raster van de bestelbare items. Klik een item aan, kies het aantal met
 *  ±-knoppen en bestel. Pauzeert het spel niet. */
public class BestelScreen extends Screen {

    /**
     * VAK is the slot pitch in pixels: an 18-pixel button plus a 2-pixel gap. With 10 columns and
     * 6 rows, a page holds 60 items.
     */
    private static final int W = 236, H = 240, KOL = 10, VAK = 20, RASTER_Y = 30, RIJEN = 6;

    private T5Payloads.BestelLijst lijst;
    private int left, top;
    /**
     * Holds an index into items(), or -1 for no choice. It is checked against the list size again
     * because update can shrink the list.
     */
    private int keuze = -1;
    private int aantal = 1;
    private int pagina;

    public BestelScreen(T5Payloads.BestelLijst lijst) {
        super(Component.translatable("gui.guhs.einde2_trap5_machines.bestel.titel"));
        this.lijst = lijst;
    }

    public BlockPos bron() { return lijst.bron(); }

    /**
     * keuze, aantal and pagina are kept here. init clamps pagina and hides the amount controls if
     * keuze no longer fits the new list.
     */
    public void update(T5Payloads.BestelLijst nieuw) {
        this.lijst = nieuw;
        this.rebuildWidgets();
    }

    private List<ItemStack> items() { return lijst.items(); }

    private int perPagina() { return KOL * RIJEN; }

    @Override
    protected void init() {
        this.left = (this.width - W) / 2;
        this.top = (this.height - H) / 2;
        int n = items().size();
        // This is ceiling division with at least one page. For example, 61 items gives (61 + 59) /
        // 60 = 2 pages, and an empty list gives 1.
        int pages = Math.max(1, (n + perPagina() - 1) / perPagina());
        // Keeps pagina on an existing page after the list shrinks.
        pagina = Math.max(0, Math.min(pagina, pages - 1));

        // Item-knoppen: vangen de muisklik (selectie).
        for (int i = 0; i < perPagina() && pagina * perPagina() + i < n; i++) {
            int index = pagina * perPagina() + i;
            // For example, slot i = 13 is column 3, row 1, so x = left + 78 and y = top + 50.
            int x = left + 18 + (i % KOL) * VAK;
            int y = top + RASTER_Y + (i / KOL) * VAK;
            // The label is empty because extractRenderState draws the item on top of the button.
            this.addRenderableWidget(Button.builder(Component.empty(), btn -> {
                keuze = index;
                // The amount starts at the stack's own count, but never below 1. The rebuild adds
                // the amount and order buttons.
                aantal = Math.max(1, items().get(index).getCount());
                this.rebuildWidgets();
            }).bounds(x, y, VAK - 2, VAK - 2).build());
        }

        // This row sits just below the full grid at top + 156, even when the page is only partly
        // filled.
        int by = top + RASTER_Y + RIJEN * VAK + 6;
        if (pages > 1) {
            this.addRenderableWidget(Button.builder(Component.literal("<"), b -> {
                // Adding pages - 1 before the modulo wraps page 0 back to the last page without
                // going negative.
                pagina = (pagina + pages - 1) % pages; this.rebuildWidgets();
            }).bounds(left + 12, by, 20, 20).build());
            this.addRenderableWidget(Button.builder(Component.literal(">"), b -> {
                pagina = (pagina + 1) % pages; this.rebuildWidgets();
            }).bounds(left + 36, by, 20, 20).build());
        }

        // Aantal-knoppen + bestellen, zodra er iets gekozen is.
        if (keuze >= 0 && keuze < n) {
            int ay = by + 26;
            // The three negative steps sit on the left. From s = 3 on, 40 extra pixels leave a gap
            // where extractRenderState writes the current amount.
            int[] stappen = {-64, -8, -1, 1, 8, 64};
            for (int s = 0; s < stappen.length; s++) {
                final int stap = stappen[s];
                this.addRenderableWidget(Button.builder(Component.literal((stap > 0 ? "+" : "") + stap), b -> {
                    // For example, 5 - 64 clamps to 1 and 9990 + 64 clamps to 9999. No rebuild is
                    // needed because the amount is drawn every frame.
                    aantal = Math.max(1, Math.min(9999, aantal + stap));
                }).bounds(left + 12 + s * 30 + (s >= 3 ? 40 : 0), ay, 28, 18).build());
            }

            this.addRenderableWidget(Button.builder(
                    Component.translatable("gui.guhs.einde2_trap5_machines.bestel.knop").withStyle(ChatFormatting.GREEN),
                    b -> {
                        // Bestelling naar de server: één exemplaar als sjabloon plus het gekozen aantal.
                        ClientPacketDistributor.sendToServer(new T5Payloads.Bestel(
                                lijst.bron(), lijst.terminal(), items().get(keuze).copyWithCount(1), aantal));
                        this.onClose();
                    })
                    .bounds(left + W - 92, by, 80, 20).build());
        }

        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> this.onClose())
                .bounds(left + W - 92, top + H - 26, 80, 20).build());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        // Draws a 1-pixel border by filling one pixel beyond the panel, then fills the panel
        // itself over it.
        g.fill(left - 1, top - 1, left + W + 1, top + H + 1, 0xFFE0A85A);
        g.fill(left, top, left + W, top + H, 0xF0302018);

        g.centeredText(font, title.copy().withStyle(ChatFormatting.BOLD), width / 2, top + 8, 0xFFFFE6C0);
        g.text(font, Component.translatable("gui.guhs.einde2_trap5_machines.bestel.uitleg", lijst.balies()),
                left + 12, top + 19, 0xFFD8C0A0);

        // With no items there are no slot buttons, so this wrapped text fills the grid area
        // instead.
        if (items().isEmpty()) {
            int y = top + RASTER_Y + 4;
            for (FormattedCharSequence regel : font.split(Component.translatable("gui.guhs.einde2_trap5_machines.bestel.leeg"), W - 24)) {
                g.text(font, regel, left + 12, y, 0xFFC8B090);
                y += 11;
            }
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // Items tekenen, hover voor naam + aantal + voorraad.
        int n = items().size();
        for (int i = 0; i < perPagina() && pagina * perPagina() + i < n; i++) {
            int index = pagina * perPagina() + i;
            int x = left + 18 + (i % KOL) * VAK;
            int y = top + RASTER_Y + (i / KOL) * VAK;
            ItemStack s = items().get(index);
            if (index == keuze) g.fill(x - 1, y - 1, x + VAK - 1, y + VAK - 1, 0x80FFD060);
            g.item(s, x + 1, y + 1);

            // The hover test uses the same VAK - 2 square as the slot button.
            if (mouseX >= x && mouseX < x + VAK - 2 && mouseY >= y && mouseY < y + VAK - 2) {
                // inBank may be shorter than items. A missing entry gives -1, which selects the
                // "unknown" text and is passed on as 0.
                int inBank = index < lijst.inBank().size() ? lijst.inBank().get(index) : -1;
                g.setTooltipForNextFrame(font, Component.translatable(inBank < 0
                                ? "gui.guhs.einde2_trap5_machines.bestel.item_onbekend"
                                : "gui.guhs.einde2_trap5_machines.bestel.item",
                        s.getHoverName(), s.getCount(), Math.max(0, inBank)), mouseX, mouseY);
            }
        }

        if (keuze >= 0 && keuze < n) {
            int by = top + RASTER_Y + RIJEN * VAK + 6;
            g.text(font, Component.translatable("gui.guhs.einde2_trap5_machines.bestel.gekozen", aantal, items().get(keuze).getHoverName()),
                    left + 12 + 50, by + 6, 0xFFFFF0D0);
            // The amount is drawn in the gap between the -1 and +1 buttons, 5 pixels below their
            // top edge.
            g.text(font, Component.literal(String.valueOf(aantal)), left + 12 + 3 * 30 + 6, by + 31, 0xFFFFE080);
        }
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
