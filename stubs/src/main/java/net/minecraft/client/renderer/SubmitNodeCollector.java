// Stand-in for Minecraft's SubmitNodeCollector: only the members that the mod calls.
package net.minecraft.client.renderer;

/** Collects what is to be drawn, in order slots; the console host draws nothing. */
public class SubmitNodeCollector {
    /** The collector for a later order slot (higher draws over lower). */
    public SubmitNodeCollector order(int order) {
        return this;
    }
}
