// Stand-in for Minecraft's ItemModelResolver: only the members that the mod calls.
package net.minecraft.client.renderer.item;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Fills an item render state for a stack; the models themselves are not loaded by the console host. */
public class ItemModelResolver {
    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context,
            @Nullable Level level, @Nullable LivingEntity entity, int seed) {
        state.clear();
        // Only the stack is kept here, while Minecraft also resolves the item's model into the
        // state's layers.
        if (!stack.isEmpty()) state.stack = stack;
    }

    public void updateForLiving(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, LivingEntity entity) {
        updateForTopItem(state, stack, context, entity.level(), entity, entity.getId());
    }
}
