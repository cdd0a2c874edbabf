/*
 * Draws a notification toast with an item icon, a title and one line of text, and asks the toast
 * manager to hide it once it has been fully visible long enough. The manager drives it: update
 * sets the wanted visibility and extractRenderState paints the panel at the toast's own width and
 * height.
 */
package nl.qualero.guhs.feature.knus.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Toast met icoon, titel en een regel tekst. */
public class KnusToast implements Toast {
    private static final long SHOW_MS = 5000L;
    private final Component title;
    private final Component text;
    private final ItemStack icon;
    /**
     * Starts as HIDE and only becomes SHOW after the first update call.
     */
    private Visibility wanted = Visibility.HIDE;

    public KnusToast(Component title, Component text, ItemStack icon) {
        this.title = title;
        this.text = text;
        this.icon = icon;
    }

    @Override
    public Visibility getWantedVisibility() {
        return wanted;
    }

    @Override
    public void update(ToastManager toasts, long fullyVisibleForMs) {
        // Display time scales with the manager's multiplier: at 1 the toast hides after 5000 ms,
        // at 2 after 10000 ms.
        wanted = fullyVisibleForMs >= SHOW_MS * toasts.getNotificationDisplayTimeMultiplier()
                ? Visibility.HIDE
                : Visibility.SHOW;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, Font font, long fullyVisibleForMs) {
        // Donker paneel met roze rand: icoontje links, titel en regel eronder.
        int w = width();
        int h = height();
        g.fill(0, 0, w, h, 0xF0301A26);
        g.fill(0, 0, w, 1, 0xFFF7B6CB);
        g.fill(0, h - 1, w, h, 0xFFF7B6CB);
        g.fill(0, 0, 1, h, 0xFFF7B6CB);
        g.fill(w - 1, 0, w, h, 0xFFF7B6CB);
        g.item(icon, 8, 8);
        g.text(font, title, 30, 7, 0xFFFFB6D8, false);
        // The text starts at x 30 and is cut to w - 34 pixels, so it stays inside the right
        // border; the title is drawn uncut.
        g.text(font, font.plainSubstrByWidth(text.getString(), w - 34), 30, 18, 0xFFFFE6EE, false);
    }
}
