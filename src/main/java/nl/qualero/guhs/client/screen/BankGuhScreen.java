/*
 * Shows the bank's stored item kinds as a scrolling nine-by-six grid, drawn over the chest texture
 * above the player's inventory slots. The list is read from menu.inhoud().entries() every frame.
 * scroll is the only local state and is clamped to maxScroll both while drawing and while
 * scrolling. Clicks in the grid change nothing locally: they send an Actie payload with INSERT or
 * TAKE to the server, and the grid shows the result once the menu's contents change.
 */
package nl.qualero.guhs.client.screen;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.menu.BankGuhMenu;
import nl.qualero.guhs.network.BankGuhPayloads;
import nl.qualero.guhs.storage.BankContents;

/** Het scherm van de bankguh: de buik van de bank boven, de inventaris van de speler eronder. */
public class BankGuhScreen extends AbstractContainerScreen<BankGuhMenu> {

    /** De grote kist van Minecraft (generic_54): zes rijen boven, de inventaris eronder. */
    private static final Identifier ACHTERGROND =
            Identifier.withDefaultNamespace("textures/gui/container/generic_54.png");
    /**
     * Nine columns by six visible rows of 18-pixel cells; the grid's top-left cell sits at (8, 18)
     * inside the panel.
     */
    private static final int KOLOMMEN = 9, RIJEN = 6, RASTER_X = 8, RASTER_Y = 18;

    /** De bovenste rij van de buik die te zien is. */
    private int scroll;

    public BankGuhScreen(BankGuhMenu menu, Inventory inventory, Component title) {
        // The menu puts the inventory rows at y 140 and the hotbar at y 198.
        super(menu, inventory, title, 176, 222);
        // Places the inventory label 12 pixels above the inventory rows at y 140.
        this.inventoryLabelY = 128;
    }

    /** Een aantal kort voor in een vakje: 999, 1.2k, 12k, 3.4M, 5.6B. */
    public static String shortCount(long n) {
        // Below 1000 the number is printed whole; negative counts also take this path.
        if (n < 1000) return Long.toString(n);
        String[] units = {"k", "M", "B", "T"};
        // Example: 1234 becomes v 1.234 with unit k and shows as 1.2k; 999999 becomes 999.999 and
        // shows as 999k, not 1.0M.
        double v = n;
        int u = -1;
        // The cap at T stops the division there, so the largest long prints as 9223372T.
        while (v >= 1000 && u < units.length - 1) {
            v /= 1000;
            u++;
        }
        // One decimal below 10 (1.2k); whole numbers above (12k), always rounded down.
        return v < 10
                ? String.format(Locale.ROOT, "%.1f", Math.floor(v * 10) / 10) + units[u]
                : (long) Math.floor(v) + units[u];
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        super.extractBackground(g, mx, my, partialTick);
        // De zes rijen van de kist, en de inventaris eronder.
        g.blit(RenderPipelines.GUI_TEXTURED, ACHTERGROND, leftPos, topPos, 0, 0, imageWidth, RIJEN * 18 + 17, 256, 256);
        // The lower 96 pixels start at texture row 126 and are drawn directly below the 125-pixel
        // top part, so the drawn panel is 221 of its 222 pixels tall.
        g.blit(RenderPipelines.GUI_TEXTURED, ACHTERGROND, leftPos, topPos + RIJEN * 18 + 17, 0, 126, imageWidth, 96, 256, 256);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mx, int my) {
        super.extractLabels(g, mx, my);
        // De soorten uit de buik, elk met zijn aantal kort rechtsonder in het vakje.
        List<BankContents.Entry> soorten = menu.inhoud().entries();
        // Is de buik leger geworden, dan schuift het raster terug.
        scroll = Math.min(scroll, maxScroll());
        // First entry shown: with scroll 2 the grid starts at entry 18, and the loop stops after
        // 54 cells or at the end of the list.
        int start = scroll * KOLOMMEN;
        for (int i = 0; i < KOLOMMEN * RIJEN && start + i < soorten.size(); i++) {
            BankContents.Entry e = soorten.get(start + i);
            // Cell position from the grid index: i 10 is column 1, row 1, which gives sx 26 and sy
            // 36 relative to the panel.
            int sx = RASTER_X + i % KOLOMMEN * 18;
            int sy = RASTER_Y + i / KOLOMMEN * 18;
            // The hover box starts one pixel up and left and is 18 wide, so it covers the cell's
            // border, the same area index uses for clicks.
            vakje(g, font, e, sx, sy, isHovering(sx - 1, sy - 1, 18, 18, mx, my));
        }
    }

    /** Een vakje van een raster met soorten: het item, rechtsonder zijn aantal kort, en licht als de muis erop staat. */
    public static void vakje(GuiGraphicsExtractor g, Font font, BankContents.Entry e, int sx, int sy, boolean onderMuis) {
        g.item(e.item(), sx, sy);
        String n = shortCount(e.count());
        g.pose().pushMatrix();
        // Shrinks the count text to two thirds so a short count such as 1.2k fits in the corner of
        // a 16-pixel item.
        g.pose().scale(.66F, .66F);
        // Inside the 0.66 scale, positions are divided by 0.66 so the count ends right-aligned at sx + 17.
        g.text(font, n, (int) ((sx + 17 - font.width(n) * .66F) / .66F), (int) ((sy + 11) / .66F), 0xFFFFFFFF, true);
        g.pose().popMatrix();
        if (onderMuis) {
            // A half-transparent white fill over the 16 by 16 item marks the hovered cell.
            g.fill(sx, sy, sx + 16, sy + 16, 0x80FFFFFF);
        }
    }

    private int maxScroll() {
        // Rows needed, rounded up, minus the visible rows: 60 entries need 7 rows, so the grid can
        // scroll 1 row; 54 or fewer give 0.
        return Math.max(0, (menu.inhoud().entries().size() + KOLOMMEN - 1) / KOLOMMEN - RIJEN);
    }

    /** Index in de buik onder de muis; -1 buiten het raster, -2 op een leeg vakje. */
    private int index(double mx, double my) {
        // Mouse position relative to the grid's top-left cell, in screen pixels.
        double gx = mx - leftPos - RASTER_X;
        double gy = my - topPos - RASTER_Y;
        if (gx < 0 || gy < 0 || gx >= KOLOMMEN * 18 || gy >= RIJEN * 18) return -1;
        // Scroll plus cell row, times nine, plus column: with scroll 1, gx 20 and gy 40 give (1 +
        // 2) * 9 + 1 = 28.
        int i = (scroll + (int) gy / 18) * KOLOMMEN + (int) gx / 18;
        return i < menu.inhoud().entries().size() ? i : -2;
    }

    /** In het raster: met iets in de hand gaat dat erin, anders komt de soort eruit (Shift: naar de inventaris). */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int i = index(event.x(), event.y());
        // Only the left and right buttons are handled here; an empty cell (-2) still accepts an
        // insert.
        if (i != -1 && (event.button() == 0 || event.button() == 1)) {
            if (!menu.getCarried().isEmpty()) {
                ClientPacketDistributor.sendToServer(new BankGuhPayloads.Actie(menu.containerId, BankGuhMenu.Action.INSERT,
                        ItemStack.EMPTY, event.button(), false));
            } else if (i >= 0) {
                // Sends the entry's item stack rather than the grid index, together with the
                // button and whether Shift is held.
                ClientPacketDistributor.sendToServer(new BankGuhPayloads.Actie(menu.containerId, BankGuhMenu.Action.TAKE,
                        menu.inhoud().entries().get(i).item(), event.button(), event.hasShiftDown()));
            }
            // A click in the grid is always consumed, even on an empty cell with an empty hand
            // where nothing is sent, so the parent never sees it.
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Scrolls only when there are rows to scroll and the pointer is over the grid, empty cells
        // included.
        if (maxScroll() > 0 && index(mx, my) != -1) {
            // One row per wheel event whatever the amount: scrolling up (positive sy) lowers
            // scroll, clamped to 0 through maxScroll.
            scroll = Mth.clamp(scroll - (int) Math.signum(sy), 0, maxScroll());
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }
}
