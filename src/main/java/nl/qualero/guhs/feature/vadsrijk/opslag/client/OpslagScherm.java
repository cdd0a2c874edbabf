/*
 * Shows a storage container as a chest-style screen, with numbered tab flaps above the box, three
 * side buttons to the right and, while buying a tab, a VIP overlay that takes over all input.
 * Every action goes to the server as an inventory button id through knop: tab indices select a
 * tab, and id 20 buys the next one. The screen reads its state only from the menu and its synced
 * info tag ("prijs", "koop_prijs", "vip", "regels", "binnenkort"). When menu.soort is 0 the screen
 * sits inside a shared menu frame, which overrides its size and position and adds frame clicks and
 * keys.
 */
package nl.qualero.guhs.feature.vadsrijk.opslag.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Util;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.menu.MenuIndeling;
import nl.qualero.guhs.feature.vadsrijk.menu.client.Geschaald;
import nl.qualero.guhs.feature.vadsrijk.menu.client.MenuClient;
import nl.qualero.guhs.feature.vadsrijk.menu.client.VadsrijkMenu;
import nl.qualero.guhs.feature.vadsrijk.opslag.OpslagMenu;

/**
 * Opslagscherm met tab-flappen bovenaan, zijknoppen rechts en een VIP-overlay
 * bij het kopen van een nieuwe tab.
 */
public class OpslagScherm extends AbstractContainerScreen<OpslagMenu> implements Geschaald {
    /** standaard kisttekstuur van Minecraft (generic_54). */
    private static final Identifier ACHTERGROND =
            Identifier.withDefaultNamespace("textures/gui/container/generic_54.png");
    /** Hoogte van de tab-flappen boven het scherm. */
    private static final int FLAP_H = 15;
    /**
     * flapStap is the horizontal distance from one tab flap to the next, and flapB is the flap
     * width; the 2 px difference leaves a gap between flaps.
     */
    private final int flapB, flapStap;

    /** tab-kleuren */
    private static final int TAB_AAN = 0xFFC6C6C6;   // geselecteerde tab
    private static final int TAB_UIT = 0xFF8B8B8B;   // open tab
    private static final int TAB_DICHT = 0xFF5A4A55; // dichte tab
    private static final int RAND = 0xFF373737;
    private static final int ROZE = 0xFFFF7FC0;

    /**
     * Millisecond timestamp until which a second click on the buyable tab confirms the purchase; 0
     * or a past time means no confirmation is pending.
     */
    private long bevestigTot;
    private @Nullable VipGrapOverlay vip;

    /**
     * Frame layout from MenuClient, set only in menu mode by menuPlaats and read by scaling, hit
     * testing and drawing.
     */
    private MenuIndeling.Kader kader;

    public OpslagScherm(OpslagMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, 176, menu.beeldH());
        // In menu mode the inventory label is pushed far off screen so it is not drawn; otherwise
        // it sits 94 px above the bottom, like a vanilla chest.
        this.inventoryLabelY = menu.soort == 0 ? -10_000 : imageHeight - 94;
        // Flaps share the width minus 6 px and are capped at 28 px per step. With 176 wide and 9
        // tabs the step is 170/9 = 18 and the flap is 16; with 4 tabs, 42 is capped to 28.
        // Math.max(1, ...) avoids dividing by zero when maxTabs is 0.
        this.flapStap = Math.min(28, (imageWidth - 6) / Math.max(1, menu.maxTabs));
        this.flapB = flapStap - 2;
    }

    @Override
    protected void init() {
        super.init();
        menuPlaats();
        // init also runs again on resize, so the one-shot "vip_nu" flag is removed and the null
        // check keeps an open overlay from being rebuilt.
        if (vip == null && menu.info.getBooleanOr("vip_nu", false)) { menu.info.remove("vip_nu"); startVip(); }
        // Zijknoppen rechts van het scherm: sorteren, materialen, tas.
        int x = leftPos + imageWidth + 3, y = topPos + 4;
        // The side buttons send ids 40, 41 and 42 through knop, and the server handles them.
        addRenderableWidget(Button.builder(Component.translatable("vadsrijk.opslag.knop.sorteer"), b -> knop(40))
                .bounds(x, y, 66, 16)
                .tooltip(Tooltip.create(Component.translatable("vadsrijk.opslag.knop.sorteer.uitleg"))).build());
        addRenderableWidget(Button.builder(Component.translatable("vadsrijk.opslag.knop.materialen"), b -> knop(41))
                .bounds(x, y + 19, 66, 16)
                .tooltip(Tooltip.create(Component.translatable("vadsrijk.opslag.knop.materialen.uitleg"))).build());
        addRenderableWidget(Button.builder(Component.translatable("vadsrijk.opslag.knop.tas"), b -> knop(42))
                .bounds(x, y + 38, 66, 16)
                .tooltip(Tooltip.create(Component.translatable("vadsrijk.opslag.knop.tas.uitleg"))).build());
    }

    private boolean inMenu() { return menu.soort == 0; }

    @Override public float menuSchaal() { return inMenu() && kader != null ? kader.schaal() : 1f; }

    /** Plaatst het scherm binnen het menukader. */
    private void menuPlaats() {
        if (!inMenu()) return;
        kader = MenuClient.kader();
        // The screen takes the frame's logical size instead of the window size, and the container
        // is then placed at the spot MenuIndeling computes inside that frame.
        this.width = kader.lw();
        this.height = kader.lh();
        int[] plek = MenuIndeling.containerPlek(kader, imageWidth, imageHeight);
        this.leftPos = plek[0];
        this.topPos = plek[1];
    }

    @Override public int[] echtVlak() {
        return inMenu() && kader != null ? MenuIndeling.echtVlak(kader) : null;
    }

    private boolean inKader(double mx, double my) {
        // The hit area reaches 20 px above the frame top so that clicks on the title bar count as
        // inside.
        return kader != null && mx >= kader.left() && mx < kader.left() + kader.w()
                && my >= kader.top() - 20 && my < kader.top() + kader.h(); // inclusief de titelbalk erboven
    }

    private boolean vipActief() { return vip != null && vip.actief(); }

    private void startVip() {
        // Setting "vip" locally means the next click on the buyable tab skips the overlay and goes
        // to the confirm step in mouseClicked.
        menu.info.putBoolean("vip", true);
        knop(43);
        // The overlay shows the current tab price, or "koop_prijs" when no price is synced; its
        // callback sends id 20, the same purchase id as a confirmed second click.
        long p = prijs() > 0 ? prijs() : menu.info.getLongOr("koop_prijs", 0L);
        vip = new VipGrapOverlay(p, () -> knop(20));
    }

    /** Tab die nog niet open en niet te koop is, vanaf de 'binnenkort'-grens. */
    private boolean binnenkort(int i) {
        // If "binnenkort" is missing it defaults to maxTabs, so no tab index below maxTabs is ever
        // marked as coming soon.
        return i >= menu.openTabs() && i >= menu.info.getIntOr("binnenkort", menu.maxTabs) && !koopbaar(i);
    }

    /** Tekent een klein hangslot. */
    private static void slotje(GuiGraphicsExtractor g, int cx, int y, int kleur) {
        g.fill(cx - 2, y, cx + 3, y + 1, kleur);            // de beugel
        g.fill(cx - 3, y + 1, cx - 2, y + 4, kleur);
        g.fill(cx + 3, y + 1, cx + 4, y + 4, kleur);
        g.fill(cx - 4, y + 4, cx + 5, y + 10, kleur);       // het lijfje
        g.fill(cx, y + 6, cx + 1, y + 8, 0xFF3A3A3A);       // het sleutelgat
    }

    private void knop(int id) {
        Minecraft mc = Minecraft.getInstance();
        // Without a game mode, which is the case when not in a world, the click is silently
        // dropped.
        if (mc.gameMode != null) mc.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        super.extractBackground(g, mx, my, partialTick);
        // menukader om het scherm
        if (inMenu() && kader != null)
            VadsrijkMenu.tekenKader(g, font, kader.left(), kader.top(), kader.w(), kader.h(),
                    Component.translatable("vadsrijk.menu.tab.knapzak"), "knapzak", mx, my);

        int x = leftPos, y = topPos, rijen = menu.rijen;
        // -- Tab-vlaggetjes -----------------------------------------------------------------
        for (int i = 0; i < menu.maxTabs; i++) {
            int fx = flapX(i), fy = topPos - FLAP_H + 2;
            boolean actief = i == menu.huidigeTab(), open = i < menu.openTabs();
            // Colour priority is active, open, coming soon (a darker purple-grey) and then closed.
            int kleur = actief ? TAB_AAN : open ? TAB_UIT : binnenkort(i) ? 0xFF4A4448 : TAB_DICHT;
            // Each flap gets a 1 px border rectangle before its fill. The active flap is 2 px
            // longer, but since flaps are drawn before the box, the box covers their lower part.
            g.fill(fx - 1, fy - 1, fx + flapB + 1, fy + FLAP_H + (actief ? 2 : 0), RAND);
            g.fill(fx, fy, fx + flapB, fy + FLAP_H + (actief ? 2 : 0), kleur);
            if (actief) g.fill(fx, fy, fx + flapB, fy + 2, ROZE); // streep bovenop de actieve tab
        }

        // -- Het doosje ---------------------------------------------------------------------
        g.blit(RenderPipelines.GUI_TEXTURED, ACHTERGROND, x, y, 0, 0, imageWidth, rijen * 18 + 17, 256, 256);
        // Offset into the texture's player-inventory section, so it lines up with menu.invY(). For
        // example, 3 rows and invY 85 give 18+54+13-85 = 0, and the full 96 px section from v =
        // 126 is drawn; a larger offset skips that many texture rows and shortens the strip.
        int knip = 18 + rijen * 18 + 13 - menu.invY();   // verschuiving in de tekstuur voor het inventaris-stuk
        // The lower strip is drawn directly under the top strip (rijen*18 + 17 high), so the box
        // stretches to any row count with one texture.
        g.blit(RenderPipelines.GUI_TEXTURED, ACHTERGROND, x, y + rijen * 18 + 17, 0, 126 + knip, imageWidth, 96 - knip, 256, 256);

        // -- Tab-labels ---------------------------------------------------------------------
        for (int i = 0; i < menu.maxTabs; i++) {
            int fx = flapX(i), fy = topPos - FLAP_H + 2;
            boolean open = i < menu.openTabs();
            if (binnenkort(i)) {
                slotje(g, fx + flapB / 2, fy + 2, 0xFF9A9498);
                if (isHovering(fx - leftPos, fy - topPos, flapB, FLAP_H, mx, my))
                    g.fill(fx, fy, fx + flapB, fy + FLAP_H, 0x20FFFFFF);
            } else {
                // Open tabs show their 1-based number, the buyable tab shows "+" in gold, and
                // other closed tabs show "?".
                String s = open ? String.valueOf(i + 1) : koopbaar(i) ? "+" : "?";
                int kleur = open ? (i == menu.huidigeTab() ? 0xFF404040 : 0xFF2A2A2A)
                                 : koopbaar(i) ? 0xFFFFD86B : 0xFFB8A8B0;
                g.text(font, s, fx + flapB / 2 - font.width(s) / 2, fy + 4, kleur, false);
                if (isHovering(fx - leftPos, fy - topPos, flapB, FLAP_H, mx, my))
                    g.fill(fx, fy, fx + flapB, fy + FLAP_H, 0x40FFFFFF);
            }
        }
    }

    @Override
    protected void renderSlotContents(GuiGraphicsExtractor g, ItemStack stack, Slot slot, @Nullable String itemCount) {
        // Only counts above 99 with no custom count string get this path. The icon is drawn with
        // an empty count, then the number is drawn at 0.66 scale, right-aligned to slot.x + 17.
        // Coordinates are divided by 0.66 because they are given inside the scaled matrix.
        if (itemCount == null && stack.getCount() > 99) {
            super.renderSlotContents(g, stack, slot, ""); // plaatje, zonder het kleine default-getal
            String n = String.valueOf(stack.getCount());
            g.pose().pushMatrix(); // grote aantallen kleiner tekenen zodat ze in het vak passen
            g.pose().scale(0.66f, 0.66f);
            g.text(font, n, (int) ((slot.x + 17 - font.width(n) * 0.66f) / 0.66f),
                    (int) ((slot.y + 11) / 0.66f), 0xFFFFFFFF, true);
            g.pose().popMatrix();
            return;
        }
        super.renderSlotContents(g, stack, slot, itemCount);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mx, int my) {
        super.extractLabels(g, mx, my); // titel en inventaris-label
        // The tab indicator shows the current tab (1-based) out of the open tabs, right-aligned on
        // the title line.
        String tab = Component.translatable("vadsrijk.opslag.tab", menu.huidigeTab() + 1, menu.openTabs()).getString();
        g.text(font, tab, imageWidth - 8 - font.width(tab), titleLabelY, 0xFF404040, false);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        if (vipActief()) {
            // While the overlay is active the screen below is drawn with the mouse far off screen,
            // so no slot or button shows a hover, and then the overlay is drawn over the full
            // screen size.
            super.extractRenderState(g, -10000, -10000, partialTick); // muis buiten beeld: geen hover onder de overlay
            vip.teken(g, font, width, height, mx, my);
            return;
        }
        super.extractRenderState(g, mx, my, partialTick);
        int i = flapOnder(mx, my);
        // The tab tooltip is suppressed while an item is on the cursor.
        if (i >= 0 && menu.getCarried().isEmpty()) g.setTooltipForNextFrame(font, tabUitleg(i), Optional.empty(), mx, my);
    }

    /**
     * Builds the tooltip for tab i in three cases: open (a "go to" line), coming soon (two fixed
     * lines), or closed, which lists the synced requirements and then either the price line or a
     * bank hint.
     */
    private List<Component> tabUitleg(int i) {
        List<Component> l = new ArrayList<>();
        if (i < menu.openTabs()) {
            l.add(Component.translatable("vadsrijk.opslag.tab.naar", i + 1, i + 1));
            return l;
        }
        if (binnenkort(i)) {
            l.add(Component.translatable("vadsrijk.opslag.tab.binnenkort")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            l.add(Component.translatable("vadsrijk.opslag.tab.binnenkort.uitleg").withStyle(ChatFormatting.GRAY));
            return l;
        }
        l.add(Component.translatable("vadsrijk.opslag.tab.dicht").withStyle(ChatFormatting.GOLD));
        // Regels uit de sync-info: een '1' vooraan betekent voldaan; een sleutel die
        // eindigt op '.kopen' krijgt de koopprijs mee.
        if (menu.soort == 0 && menu.info.getList("regels").isPresent())
            for (Tag t : menu.info.getList("regels").get()) {
                // Each rule string carries a one-character flag followed by a translation key; a
                // '1' flag marks the rule as met and turns it into a green check line.
                String s = t.asString().orElse("0");
                boolean klaar = s.startsWith("1");
                String key = s.substring(1);
                Component regel = key.endsWith(".kopen")
                        ? Component.translatable(key,
                                Spelers.munten(menu.info.getLongOr("koop_prijs", prijs())))
                        : Component.translatable(key);
                l.add(Component.literal(klaar ? "✔ " : "• ").append(regel)
                        .withStyle(klaar ? ChatFormatting.GREEN : ChatFormatting.GRAY));
            }
        if (koopbaar(i)) {
            // Inside the 4-second window set by a first click, the line switches to the purple
            // confirmation text.
            boolean bevestig = Util.getMillis() < bevestigTot;
            l.add(Component.translatable(bevestig ? "vadsrijk.opslag.tab.bevestig" : "vadsrijk.opslag.tab.kopen", Spelers.munten(prijs()))
                    .withStyle(bevestig ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.YELLOW));
        } else if (menu.soort == 1) {
            l.add(Component.translatable("vadsrijk.opslag.bank.eerst_vorige").withStyle(ChatFormatting.GRAY));
        }
        return l;
    }

    /** Prijs van de volgende tab volgens de server. */
    private long prijs() { return menu.info.getLongOr("prijs", 0L); }

    /** Alleen de eerstvolgende dichte tab, als er een prijs voor is. */
    private boolean koopbaar(int i) { return i == menu.openTabs() && prijs() > 0; }

    private int flapX(int i) { return leftPos + 4 + i * flapStap; }

    /**
     * Returns the flap index under the point, or -1. With leftPos 100 and a step of 18, tab 0
     * covers x 104 to 119 and tab 1 starts at 122, so the 2 px gaps and the area outside the flap
     * row give -1.
     */
    private int flapOnder(double mx, double my) {
        int fy = topPos - FLAP_H + 2;
        if (my < fy || my >= fy + FLAP_H) return -1;
        for (int i = 0; i < menu.maxTabs; i++) {
            int fx = flapX(i);
            if (mx >= fx && mx < fx + flapB) return i;
        }
        return -1;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Right and middle clicks are also swallowed while the overlay is up; only button 0
        // reaches it.
        if (vipActief()) { // de overlay vangt alle klikken
            if (event.button() == 0) vip.klik(event.x(), event.y());
            return true;
        }
        // klik op het menukader
        if (inMenu() && kader != null && event.button() == 0
                && VadsrijkMenu.klik(font, event.x(), event.y(), kader.left(), kader.top(), kader.w(),
                        font.width(Component.translatable("vadsrijk.menu.tab.knapzak")
                                .withStyle(net.minecraft.ChatFormatting.BOLD)), "knapzak"))
            return true;
        int i = flapOnder(event.x(), event.y());
        if (i >= 0 && event.button() == 0) {
            if (i < menu.openTabs()) {
                if (i != menu.huidigeTab()) {
                    // Clicking the tab that is already shown sends nothing and plays no sound.
                    knop(i);
                    Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.2f));
                }
            } else if (koopbaar(i)) {
                // Eerst de VIP-overlay; daarna bevestigt een tweede klik binnen 4 seconden de koop.
                if (!menu.info.getBooleanOr("vip", true)) {
                    startVip();
                    return true;
                }
                // A second click inside the window buys via id 20 and clears the timer, so a third
                // click starts a new 4000 ms window instead of buying again.
                if (Util.getMillis() < bevestigTot) { bevestigTot = 0; knop(20); }
                else bevestigTot = Util.getMillis() + 4000;
            }
            // Any left click on a flap is consumed, even on a closed tab that cannot be bought, so
            // it never reaches the slots or the outside check.
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * The overlay also swallows releases, drags and scrolls, which keeps slot dragging from acting
     * behind it.
     */
    @Override public boolean mouseReleased(MouseButtonEvent event) { return vipActief() || super.mouseReleased(event); }
    @Override public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) { return vipActief() || super.mouseDragged(event, dragX, dragY); }
    @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return vipActief() || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY); }

    /** Klik naast het scherm telt als buiten, behalve op de tabs, in het kader of op de zijknoppen. */
    @Override
    protected boolean hasClickedOutside(double mx, double my, int xo, int yo) {
        if (flapOnder(mx, my) >= 0) return false; // de tab-vlaggen
        if (inMenu() && inKader(mx, my)) return false; // het menukader
        // de zijknoppen rechts van het scherm
        if (mx >= leftPos + imageWidth && mx < leftPos + imageWidth + 72 && my >= topPos && my < topPos + 60) return false;
        return super.hasClickedOutside(mx, my, xo, yo);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (vipActief()) { // de overlay krijgt alle toetsen
            // Every key goes to the overlay, including Escape and the inventory key, so the screen
            // cannot close while it is active.
            vip.toets(event.key());
            return true;
        }
        if (inMenu() && VadsrijkMenu.toetsInMenu(this, event, "knapzak")) return true;
        // The storage key closes the screen only in menu mode.
        if (OpslagClient.KNAPZAK.matches(event) && menu.soort == 0) { onClose(); return true; }
        int nr = event.key() - 49; // 49 = toets '1'
        // Ctrl plus a digit switches tabs: key '3' gives nr = 51 - 49 = 2, the third tab, and only
        // open tabs are accepted.
        if (event.hasControlDown() && nr >= 0 && nr < menu.openTabs()) { knop(nr); return true; }
        return super.keyPressed(event);
    }
}
