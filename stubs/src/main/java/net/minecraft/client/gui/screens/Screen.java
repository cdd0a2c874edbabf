// Stand-in for Minecraft's Screen: only the members that the mod calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A screen of the client: its widgets, input and drawing. Nothing is drawn here. */
public class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<Object> children = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
    }

    public Component getTitle() { return title; }

    /** Opens at a size: the widgets are made anew. */
    public void init(int width, int height) {
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() { }

    protected void rebuildWidgets() {
        clearWidgets();
        init();
    }

    /**
     * Kept only as a child here, while the game's screen also adds it to its drawn and narrated
     * lists.
     */
    public <T> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }

    /**
     * Nothing is kept here, while the game's screen adds the widget to its drawn list.
     */
    public <T> T addRenderableOnly(T widget) {
        return widget;
    }

    public <T> T addWidget(T widget) {
        children.add(widget);
        return widget;
    }

    protected void removeWidget(Object widget) { children.remove(widget); }

    protected void clearWidgets() { children.clear(); }

    /** The widgets that take input. */
    public List<? extends net.minecraft.client.gui.components.events.GuiEventListener> children() {
        return children.stream().filter(net.minecraft.client.gui.components.events.GuiEventListener.class::isInstance)
                .map(net.minecraft.client.gui.components.events.GuiEventListener.class::cast).toList();
    }

    private net.minecraft.client.gui.components.events.GuiEventListener focused;

    public net.minecraft.client.gui.components.events.GuiEventListener getFocused() { return focused; }

    public void setFocused(net.minecraft.client.gui.components.events.GuiEventListener listener) {
        if (focused != null) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    /** The widget that has the focus when the screen opens. */
    protected void setInitialFocus(net.minecraft.client.gui.components.events.GuiEventListener listener) {
        setFocused(listener);
    }

    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) { }

    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) { }

    public void tick() { }

    public boolean isPauseScreen() { return true; }

    public boolean shouldCloseOnEsc() { return true; }

    public void onClose() { minecraft.setScreen(null); }

    public void removed() { }

    /**
     * Always false, unlike the game's screen, which passes the click to the child under the mouse
     * and focuses it.
     */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) { return false; }

    public boolean mouseReleased(MouseButtonEvent event) { return false; }

    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) { return false; }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }

    /**
     * Only Escape is handled, while the game's screen also moves focus with Tab and passes keys to
     * the focused child.
     */
    public boolean keyPressed(KeyEvent event) {
        if (event.isEscape() && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return false;
    }

    public boolean keyReleased(KeyEvent event) { return false; }

    /** Draws the screen, then its tooltips and subtitles; nothing is drawn here. */
    public final void extractRenderStateWithTooltipAndSubtitles(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        extractBackground(g, mouseX, mouseY, partialTick);
        extractRenderState(g, mouseX, mouseY, partialTick);
    }

    /** The music this screen asks for; none by default. */
    public net.minecraft.sounds.Music getBackgroundMusic() { return null; }

    /** The lines of an item's tooltip; the console shows the name alone. */
    public static List<Component> getTooltipFromItem(Minecraft minecraft, net.minecraft.world.item.ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        lines.add(stack.getHoverName());
        return lines;
    }
}
