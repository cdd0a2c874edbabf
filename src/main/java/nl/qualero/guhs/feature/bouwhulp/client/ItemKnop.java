/*
 * 18-by-18 button that draws an item stack instead of text and runs the given action when pressed.
 * An empty stack gives a disabled button without a label or icon.
 */
package nl.qualero.guhs.feature.bouwhulp.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Een knop die een item toont in plaats van tekst. */
final class ItemKnop extends AbstractButton
{
    private final ItemStack stack;
    private final Runnable actie;

    ItemKnop(int x, int y, ItemStack stack, Runnable actie)
    {
        super(x, y, 18, 18, stack.isEmpty() ? Component.empty() : stack.getHoverName());
        this.stack = stack;
        this.actie = actie;
        // An empty slot has nothing to click, so it stays inactive.
        this.active = !stack.isEmpty();
    }

    @Override
    public void onPress(InputWithModifiers input)
    {
        actie.run();
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick)
    {
        // The border turns pink only when hovered and active, and the item is drawn one pixel
        // inside it.
        g.fill(getX(), getY(), getX() + 18, getY() + 18, isHovered() && active ? 0xFFE07AAE : 0xFF8B7355);
        g.fill(getX() + 1, getY() + 1, getX() + 17, getY() + 17, 0xFFF3E7D3);

        if (!stack.isEmpty())
        {
            g.item(stack, getX() + 1, getY() + 1);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output)
    {
        // Narration reads the message, which is the item's hover name.
        defaultButtonNarrationText(output);
    }
}
