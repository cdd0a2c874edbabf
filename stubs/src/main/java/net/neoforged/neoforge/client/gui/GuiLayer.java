// Stand-in for NeoForge's GuiLayer: only the members that the mod calls.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** One layer of the HUD, drawn each frame. */
@FunctionalInterface
public interface GuiLayer {
    void render(GuiGraphicsExtractor g, DeltaTracker deltaTracker);
}
