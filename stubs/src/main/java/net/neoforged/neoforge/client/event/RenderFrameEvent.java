// Stand-in for NeoForge's RenderFrameEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

/** Fired around each drawn frame. */
public abstract class RenderFrameEvent extends net.neoforged.bus.api.Event {
    private final float partialTick;

    protected RenderFrameEvent(float partialTick) {
        this.partialTick = partialTick;
    }

    public float getPartialTick() { return partialTick; }

    /** Before the frame is drawn. */
    public static class Pre extends RenderFrameEvent {
        public Pre(float partialTick) { super(partialTick); }
    }

    /** After the frame is drawn. */
    public static class Post extends RenderFrameEvent {
        public Post(float partialTick) { super(partialTick); }
    }
}
