// Stand-in for Minecraft's ToastManager: only the members that the mod calls.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

/** The pop-ups in the corner; here it keeps the ones added. */
public class ToastManager {
    private final List<Toast> toasts = new ArrayList<>();

    /**
     * Toasts stay in this list until clear, while the game's manager drops them once hidden.
     */
    public void addToast(Toast toast) { toasts.add(toast); }

    public List<Toast> getToasts() { return toasts; }

    public void clear() { toasts.clear(); }

    /** How much longer than normal notifications stay up (the accessibility setting): 1 here. */
    public double getNotificationDisplayTimeMultiplier() { return 1.0; }
}
