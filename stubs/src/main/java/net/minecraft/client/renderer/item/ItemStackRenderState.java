// Stand-in for Minecraft's ItemStackRenderState: only the members that the mod calls.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;

/** How one item stack is drawn this frame: which stack, if any. The console host draws nothing. */
public class ItemStackRenderState {
    ItemStack stack = ItemStack.EMPTY;

    public void clear() {
        stack = ItemStack.EMPTY;
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    /**
     * Empty here, unlike Minecraft, which draws each layer of the resolved model.
     */
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
    }
}
