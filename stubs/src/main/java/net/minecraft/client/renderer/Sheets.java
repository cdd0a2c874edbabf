// Stand-in for Minecraft's Sheets: only the members that the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/** The render types of the game's texture atlases. */
public class Sheets {
    private static final Identifier BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
    private static final RenderType CUTOUT_BLOCK_SHEET = new RenderType("cutoutBlockSheet", BLOCKS);
    private static final RenderType TRANSLUCENT_BLOCK_ITEM_SHEET = new RenderType("translucentBlockItemSheet", BLOCKS);

    public static RenderType cutoutBlockSheet() {
        return CUTOUT_BLOCK_SHEET;
    }

    public static RenderType translucentBlockItemSheet() {
        return TRANSLUCENT_BLOCK_ITEM_SHEET;
    }
}
