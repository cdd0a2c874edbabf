// Stand-in for Minecraft's Toast: only the members that the mod calls.
package net.minecraft.client.gui.components.toasts;

/** A pop-up in the corner: it says whether it wants to show, and draws itself. */
public interface Toast {
    enum Visibility { SHOW, HIDE }

    Visibility getWantedVisibility();

    void update(ToastManager toasts, long fullyVisibleForMs);

    void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor g, net.minecraft.client.gui.Font font, long fullyVisibleForMs);

    default int width() { return 160; }

    default int height() { return 32; }
}
