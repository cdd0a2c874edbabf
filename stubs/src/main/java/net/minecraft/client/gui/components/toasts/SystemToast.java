// Stand-in for Minecraft's SystemToast: only the members that the mod calls.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

/** A plain pop-up with a title and a message; one per id, updated in place. */
public class SystemToast implements Toast {
    /** The kind of a system toast and how long it stays up. */
    public static class SystemToastId {
        final long displayTime;

        public SystemToastId(long displayTime) {
            this.displayTime = displayTime;
        }

        public SystemToastId() {
            this(5000L);
        }
    }

    private final SystemToastId id;
    private Component title;
    private Component message;

    public SystemToast(SystemToastId id, Component title, Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    public SystemToastId getToken() { return id; }

    public Component getTitle() { return title; }

    public Component getMessage() { return message; }

    /** Shows a toast of this id, or updates the one already shown. */
    public static void addOrUpdate(ToastManager manager, SystemToastId id, Component title, Component message) {
        for (Toast t : manager.getToasts()) {
            if (t instanceof SystemToast s && s.id == id) {
                s.title = title;
                s.message = message;
                return;
            }
        }
        manager.addToast(new SystemToast(id, title, message));
    }

    /**
     * Always SHOW, so a toast never goes away, unlike the game's, which hides once its display
     * time, times the manager's multiplier, has passed.
     */
    @Override
    public Visibility getWantedVisibility() { return Visibility.SHOW; }

    @Override
    public void update(ToastManager toasts, long fullyVisibleForMs) { }

    @Override
    public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor g, net.minecraft.client.gui.Font font, long fullyVisibleForMs) { }
}
