/*
 * Shows the key overview as a full screen with its own panel and a back button. On every frame it
 * fetches the current Vadsrijk keys, lets the panel plan a layout that fits the window (shrinking
 * down to half scale) and draws it centred above the button. A left click on a key row opens the
 * vanilla key binds screen with this screen as parent, and closing returns to the screen passed
 * in.
 */
package nl.qualero.guhs.feature.vadsrijk.toetsen.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;

import nl.qualero.guhs.feature.vadsrijk.toetsen.ToetsenIndeling;

/**
 * Volledig scherm met het toetsen-overzicht. Een toets wijzigen gaat via het vanilla
 * toetsenscherm.
 */
public final class ToetsenScherm extends Screen {
    private final Screen terug;
    private final ToetsenPaneel paneel = new ToetsenPaneel();

    public ToetsenScherm(Screen terug) {
        super(ToetsenPaneel.titel());
        this.terug = terug;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(CommonComponents.GUI_BACK, b -> onClose())
                .bounds(width / 2 - 50, height - 26, 100, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        super.extractRenderState(g, mx, my, pt);
        List<VadsrijkToetsen.Toets> toetsen = VadsrijkToetsen.alle();
        // The 16 pixel side margin and 40 pixel bottom reserve keep the panel clear of the back
        // button placed at height - 26.
        int maxB = width - 16, maxH = height - 40;
        ToetsenIndeling.Uitkomst u = paneel.plan(toetsen, maxB, maxH, 0.5f);
        // When nothing fits, forgetting clears the click areas from the last drawn frame, so
        // mouseClicked cannot hit a key that is no longer shown.
        if (u == null) { paneel.vergeet(); return; }
        paneel.teken(g, toetsen, u, (width - u.schermBreedte()) / 2,
                Math.max(6, (height - 32 - u.schermHoogte()) / 2), mx, my);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean dubbel) {
        // Klik op een toets opent het vanilla toetsenscherm.
        if (e.button() == 0 && paneel.onder(e.x(), e.y()) != null) {
            minecraft.setScreen(new KeyBindsScreen(this, minecraft.options));
            return true;
        }
        return super.mouseClicked(e, dubbel);
    }

    @Override
    public void onClose() {
        // The /toetsen command passes null here, so closing then goes straight back to the game.
        minecraft.setScreen(terug);
    }
}
