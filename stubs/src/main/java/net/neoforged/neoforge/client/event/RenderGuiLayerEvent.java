// Stand-in for NeoForge's RenderGuiLayerEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** One layer of the HUD is drawn. */
public abstract class RenderGuiLayerEvent extends net.neoforged.bus.api.Event {
    private final GuiGraphicsExtractor guiGraphics;
    private final Identifier name;

    protected RenderGuiLayerEvent(GuiGraphicsExtractor guiGraphics, Identifier name) {
        this.guiGraphics = guiGraphics;
        this.name = name;
    }

    public GuiGraphicsExtractor getGuiGraphics() { return guiGraphics; }

    public Identifier getName() { return name; }

    /** Before the layer; cancelling skips it. */
    public static class Pre extends RenderGuiLayerEvent implements net.neoforged.bus.api.ICancellableEvent {
        public Pre(GuiGraphicsExtractor guiGraphics, Identifier name) { super(guiGraphics, name); }
    }

    /** After the layer. */
    public static class Post extends RenderGuiLayerEvent {
        public Post(GuiGraphicsExtractor guiGraphics, Identifier name) { super(guiGraphics, name); }
    }
}
