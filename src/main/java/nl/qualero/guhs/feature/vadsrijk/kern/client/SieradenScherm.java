/*
 * Draws a column of jewellery slots beside the player inventory screen and turns clicks on it into
 * requests to the server. init wires four listeners: a payload receiver that replaces the client
 * copy of the slot contents, a foreground render hook that paints the column and its tooltips, a
 * mouse hook that sends remove or shift-move requests, and a logout hook that resets the copy.
 * Drawing and hit-testing share columnX, rowY and vak, so a click lands on the slot that is drawn
 * under the cursor. Drawing and clicks only act while an InventoryScreen is open and Vadsrijk.in
 * accepts the player.
 */
package nl.qualero.guhs.feature.vadsrijk.kern.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.vadsrijk.kern.KernPayloads;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;

/**
 * De sieradenrij in de inventaris: een kolom vakken rechts naast het inventarisvenster. Klikken op een
 * gevuld vak legt het sieraad af.
 */
final class SieradenScherm {
    /**
     * Client copy of the slot contents, indexed like Slot.SIERADEN, with EMPTY for a free slot; it
     * is replaced as a whole by the receiver and reset on logout.
     */
    private static List<ItemStack> items = leeg();

    /**
     * Side of one slot square in pixels, used both for drawing and for hit-testing.
     */
    private static final int MAAT = 18;

    private SieradenScherm() {
    }

    static void init() {
        KernPayloads.sieradenOntvanger = s -> {
            items = new ArrayList<>(s.items());
            // Pads a short server list with EMPTY so items.get(i) stays in range for every
            // Slot.SIERADEN index; a longer list is kept as it is.
            while (items.size() < Slot.SIERADEN.length) {
                items.add(ItemStack.EMPTY);
            }
        };
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Render.Foreground e) -> teken(e));
        NeoForge.EVENT_BUS.addListener((ScreenEvent.MouseButtonPressed.Pre e) -> {
            // Other screens, or a player outside Vadsrijk, leave the click to the normal handling.
            if (!(e.getScreen() instanceof InventoryScreen s) || !binnen()) {
                return;
            }
            net.minecraft.world.inventory.Slot onder = s.getHoveredSlot();
            // A shift-click qualifies only on a hovered slot of the player's own Inventory with a
            // container index below 36 holding an item whose Rollen base type has a jewellery
            // slot; cancelling stops the usual shift-click move.
            if (e.getMouseButtonEvent().hasShiftDown() && onder != null
                    && onder.container instanceof Inventory && onder.getContainerSlot() < 36
                    && isSieraad(onder.getItem())) {
                // shift-klik op een sieraad in de eigen inventaris stuurt het naar de sieradenrij
                ClientPacketDistributor.sendToServer(new KernPayloads.SieraadShift(onder.getContainerSlot()));
                e.setCanceled(true);
                return;
            }
            // Any click inside the column is cancelled so the inventory screen never handles it,
            // but only a filled slot sends a remove request.
            int i = vak(s, e.getMouseX(), e.getMouseY());
            if (i >= 0) {
                if (!items.get(i).isEmpty()) {
                    ClientPacketDistributor.sendToServer(new KernPayloads.SieraadAf(i));
                }
                e.setCanceled(true); // ook bij een leeg vak
            }
        });
        // Clears the copy on logout so the next session starts with empty slots.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> items = leeg());
    }

    private static List<ItemStack> leeg() {
        return new ArrayList<>(Collections.nCopies(Slot.SIERADEN.length, ItemStack.EMPTY));
    }

    /**
     * De x waar de rij staat.
     */
    public static int kolomX(InventoryScreen s) {
        return columnX(s);
    }

    private static boolean isSieraad(ItemStack s) {
        // Rollen.van can yield no Uitrusting, and an Uitrusting can lack a base type, so both are
        // checked before reading the slot.
        Uitrusting u = Rollen.van(s);
        return u != null && u.basisType() != null && u.basisType().slot().sieraad();
    }

    private static boolean binnen() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && Vadsrijk.in(mc.player);
    }

    private static int columnX(InventoryScreen s) {
        return s.getLeftPos() + 176 + 3; // net rechts van het inventarisvenster
    }

    private static int rowY(InventoryScreen s, int i) {
        return s.getTopPos() + 8 + i * 20; // vakken onder elkaar, 20 pixels per rij
    }

    /**
     * Slots are half-open squares: with leftPos 100, x is 279 and slot 0 spans 279 to 296, so a
     * mouse x of 297 misses; with topPos 50, slot 2 starts at y 98, and the 2-pixel gap between
     * rows returns -1.
     */
    private static int vak(InventoryScreen s, double mx, double my) {
        int x = columnX(s);
        for (int i = 0; i < Slot.SIERADEN.length; i++) {
            int y = rowY(s, i);
            if (mx >= x && mx < x + MAAT && my >= y && my < y + MAAT) {
                return i;
            }
        }
        return -1;
    }

    private static void teken(ScreenEvent.Render.Foreground e) {
        if (!(e.getScreen() instanceof InventoryScreen s) || !binnen()) {
            return;
        }
        GuiGraphicsExtractor g = e.getGuiGraphics();
        int x = columnX(s);
        // Nothing is drawn when the column would run past the right edge of the screen.
        if (x + MAAT > s.width) {
            return; // past niet meer in het scherm: geen rij
        }
        int hover = vak(s, e.getMouseX(), e.getMouseY());
        for (int i = 0; i < Slot.SIERADEN.length; i++) {
            int y = rowY(s, i);
            // A border square first, then the inner fill, lighter for the hovered slot.
            g.fill(x - 1, y - 1, x + MAAT + 1, y + MAAT + 1, 0xFF6A3A5A);
            g.fill(x, y, x + MAAT, y + MAAT, i == hover ? 0xFF5A3A4E : 0xFF3A2433);
            // Guards against a list shorter than Slot.SIERADEN.
            ItemStack it = i < items.size() ? items.get(i) : ItemStack.EMPTY;
            if (!it.isEmpty()) {
                g.item(it, x + 1, y + 1);
            } else {
                // An empty slot shows its short label from the slot key plus ".kort", centred; (18
                // - 8) / 2 puts 8-pixel text 5 pixels down.
                String l = Component.translatable(Slot.SIERADEN[i].key() + ".kort").getString();
                g.centeredText(Minecraft.getInstance().font, l, x + MAAT / 2, y + (MAAT - 8) / 2, 0xFF9A7A8E);
            }
        }
        if (hover >= 0) {
            ItemStack it = items.get(hover);
            if (!it.isEmpty()) {
                // de gewone itemtooltip, plus de regel om het sieraad af te leggen
                Minecraft mc = Minecraft.getInstance();
                List<Component> regels = new ArrayList<>(Screen.getTooltipFromItem(mc, it));
                regels.add(Component.translatable("vadsrijk.kern.sieraad.klik_af")
                        .withStyle(ChatFormatting.DARK_AQUA));
                g.setTooltipForNextFrame(mc.font, regels, it.getTooltipImage(), it, e.getMouseX(), e.getMouseY());
            } else {
                // Hovering an empty slot shows a line naming that slot.
                g.setTooltipForNextFrame(Minecraft.getInstance().font, Component.translatable(
                        "vadsrijk.kern.sieraad.leeg", Component.translatable(Slot.SIERADEN[hover].key())), e.getMouseX(), e.getMouseY());
            }
        }
    }
}
