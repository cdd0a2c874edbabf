package nl.qualero.guhs.feature.maagwand.client;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

/** "op slot"-raster: de voorwerpen die nog op slot liggen, negen per rij. De client-kant is [Klant]. */
record MaagwandTooltip(List<ItemStack> items) implements TooltipComponent {

    private static final int KOLOMMEN = 9;
    private static final int VAK = 17; // vakgrootte in px

    private static int rijen(int n) {
        // Rounded-up division: 10 items give 2 rows, and 0 items give 0.
        return (n + KOLOMMEN - 1) / KOLOMMEN;
    }

    /** Client-kant: tekent het raster, rij voor rij. */
    record Klant(MaagwandTooltip tip) implements ClientTooltipComponent {
        @Override
        public int getHeight(Font font) {
            // Adds 2 px below the last row.
            return rijen(tip.items.size()) * VAK + 2;
        }

        @Override
        public int getWidth(Font font) {
            // Width is capped at nine columns, so 4 items give 68 px.
            return Math.min(tip.items.size(), KOLOMMEN) * VAK;
        }

        @Override
        public void extractImage(Font font, int x, int y, int w, int h, GuiGraphicsExtractor g) {
            for (int i = 0; i < tip.items.size(); i++) {
                // Items are placed row by row, left to right.
                g.item(tip.items.get(i), x + (i % KOLOMMEN) * VAK, y + (i / KOLOMMEN) * VAK);
            }
        }
    }
}
