/*
 * Base screen for the BeUTY views. It draws a bold title and then one centred line for each entry
 * of the server's data tag, skipping the Mode key. Subclasses only choose the translated title.
 * The NPC id is stored and exposed through npcId but is not used when drawing.
 */
package nl.qualero.guhs.feature.beauty.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/** Een scherm van BeUTY: toont de kop en de regels uit de data-tag van de server.
 * Er is geen bericht terug naar de server, dus er valt niets te kiezen. */
public abstract class BeautyDataScreen extends Screen {

    private final int npcId;
    private final CompoundTag data;

    protected BeautyDataScreen(Component title, int npcId, CompoundTag data) {
        super(title);
        this.npcId = npcId;
        this.data = data;
    }

    public int npcId() {
        return npcId;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // The title sits at y 20 and the lines start at 40, each 12 lower; three keys land at 40,
        // 52 and 64.
        g.centeredText(this.font, this.title.copy().withStyle(ChatFormatting.BOLD), this.width / 2, 20, 0xFFFFC2E8);
        int y = 40;
        // Elke sleutel behalve "Mode" als één regel "sleutel: waarde".
        for (String key : data.keySet()) {
            if (key.equals("Mode")) {
                continue;
            }
            // asString gives text only for string tags; any other tag falls back to its
            // String.valueOf form.
            g.centeredText(this.font, Component.literal(key + ": " + data.get(key).asString().orElse(String.valueOf(data.get(key)))), this.width / 2, y, 0xFFFFFFFF);
            y += 12;
        }
        super.extractRenderState(g, mx, my, pt);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running in single player while this screen is open.
        return false;
    }
}
