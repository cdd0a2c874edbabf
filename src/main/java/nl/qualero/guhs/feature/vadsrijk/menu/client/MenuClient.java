package nl.qualero.guhs.feature.vadsrijk.menu.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.client.KernClient;
import nl.qualero.guhs.feature.vadsrijk.menu.MenuIndeling;
import nl.qualero.guhs.feature.vadsrijk.menu.MenuServer;

/**
 * Client-helft van het E-menu. Registreert de toets, vult de tabbladen en vangt
 * het scherm af.
 *
 * <p>Schermen die {@link Geschaald} zijn, worden op hun eigen schaal getekend;
 * muisgebeurtenissen binnen hun echte vlak worden naar die schaal omgerekend.</p>
 */
public final class MenuClient {

    private MenuClient() {}

    /**
     * The menu key defaults to H and is listed under the shared category from KernClient.
     */
    public static final KeyMapping MENU = new KeyMapping(
            "key.guhs.vr_menu", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_H, KernClient.CATEGORIE);

    public static void init(IEventBus modBus) {
        modBus.addListener((RegisterKeyMappingsEvent e) -> e.register(MENU));
        MenuTabs.registreer();
        // Minecraft.execute hands each answer to the client thread, where MenuTabs.ontvang may
        // safely replace or update the open screen.
        MenuServer.ontvanger = a -> Minecraft.getInstance().execute(() -> MenuTabs.ontvang(a));

        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            Minecraft mc = Minecraft.getInstance();
            // This is checked once per tick. Clicks are drained even when it is false, so a press
            // made while a screen is open does not open the menu later.
            boolean binnen = mc.player != null && Vadsrijk.in(mc.player) && mc.screen == null;
            // kliks altijd opmaken, maar alleen openen als er geen scherm open is
            while (MENU.consumeClick()) if (binnen) VadsrijkMenu.open(null);
        });

        // Geschaalde schermen zelf tekenen: de gewone render afbreken en het
        // scherm opnieuw laten tekenen binnen een verkleinde matrix.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (ScreenEvent.Render.Pre e) -> {
            // A factor of exactly 1 means the screen is not Geschaald, and every handler here then
            // leaves the event alone. At LOWEST priority this handler runs after the others, and
            // an event they cancel never reaches it.
            float s = schaal(e.getScreen());
            // bezig stops a Render.Pre that fires during the redraw below from being cancelled and
            // scaled a second time.
            if (s != 1f && !bezig) {
                e.setCanceled(true);
                GuiGraphicsExtractor g = e.getGuiGraphics();
                bezig = true;
                g.pose().pushMatrix();
                try {
                    g.pose().scale(s, s);
                    // Buiten het echte vlak gaat de muis onverkleind door, behalve
                    // als er in een containerscherm een voorwerp vastgehouden wordt.
                    boolean echt = buiten(e.getScreen(), e.getMouseX(), e.getMouseY())
                            && (!(e.getScreen() instanceof AbstractContainerScreen<?> c)
                            || c.getMenu().getCarried().isEmpty());
                    // Inside the real area, the mouse is divided by the factor to match the
                    // shrunken drawing. For example, at 0.8 a mouse x of 400 becomes 500.
                    e.getScreen().extractRenderStateWithTooltipAndSubtitles(g,
                            echt ? e.getMouseX() : (int) (e.getMouseX() / s),
                            echt ? e.getMouseY() : (int) (e.getMouseY() / s),
                            e.getPartialTick());
                } finally {
                    // The matrix and bezig are restored even if drawing throws. Otherwise later
                    // frames would stay scaled and every scaled handler would stay switched off.
                    g.pose().popMatrix();
                    bezig = false;
                }
            }
        });

        // Muisgebeurtenissen binnen het vlak omrekenen naar de schaal van het scherm.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (ScreenEvent.MouseButtonPressed.Pre e) -> {
            float s = schaal(e.getScreen());
            // Only presses inside the real area are redirected. Outside it the event passes
            // through untouched.
            if (s != 1f && !bezig && !buiten(e.getScreen(), e.getMouseButtonEvent().x(), e.getMouseButtonEvent().y())) {
                e.setCanceled(true);
                bezig = true;
                try {
                    // The screen gets the click at its own scale. bezig keeps any nested mouse
                    // event from being converted twice.
                    e.getScreen().mouseClicked(klein(e.getMouseButtonEvent(), s), e.isDoubleClick());
                } finally {
                    bezig = false;
                }
            }
        });

        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (ScreenEvent.MouseButtonReleased.Pre e) -> {
            float s = schaal(e.getScreen());
            if (s != 1f && !bezig && !buiten(e.getScreen(), e.getMouseButtonEvent().x(), e.getMouseButtonEvent().y())) {
                e.setCanceled(true);
                bezig = true;
                try {
                    e.getScreen().mouseReleased(klein(e.getMouseButtonEvent(), s));
                } finally {
                    bezig = false;
                }
            }
        });

        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (ScreenEvent.MouseDragged.Pre e) -> {
            float s = schaal(e.getScreen());
            if (s != 1f && !bezig && !buiten(e.getScreen(), e.getMouseButtonEvent().x(), e.getMouseButtonEvent().y())) {
                e.setCanceled(true);
                bezig = true;
                try {
                    // The drag distance is scaled as well, so a drag matches the shrunken layout.
                    e.getScreen().mouseDragged(klein(e.getMouseButtonEvent(), s),
                            e.getDragX() / s, e.getDragY() / s);
                } finally {
                    bezig = false;
                }
            }
        });

        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (ScreenEvent.MouseScrolled.Pre e) -> {
            float s = schaal(e.getScreen());
            if (s != 1f && !bezig && !buiten(e.getScreen(), e.getMouseX(), e.getMouseY())) {
                e.setCanceled(true);
                bezig = true;
                try {
                    // Only the position is divided. The scroll deltas are wheel steps, not
                    // coordinates.
                    e.getScreen().mouseScrolled(e.getMouseX() / s, e.getMouseY() / s,
                            e.getScrollDeltaX(), e.getScrollDeltaY());
                } finally {
                    bezig = false;
                }
            }
        });
    }

    /**
     * Ligt deze muisplek buiten het vlak dat een geschaald scherm echt beslaat?
     * Zonder zo'n vlak is het antwoord nee.
     */
    private static boolean buiten(Screen s, double x, double y) {
        // echtVlak holds x, y, width and height. The right and bottom edges are exclusive: with
        // {10, 20, 100, 50}, an x of 110 is outside.
        int[] v = s instanceof Geschaald g ? g.echtVlak() : null;
        // Without an area (null), nothing counts as outside, so the whole window is handled at the
        // screen's scale.
        return v != null && (x < v[0] || y < v[1]
                || x >= v[0] + v[2] || y >= v[1] + v[3]);
    }

    /**
     * This is set only while a handler forwards an event or redraws. All of these handlers run on
     * the client thread.
     */
    private static boolean bezig;

    private static float schaal(Screen s) {
        return s instanceof Geschaald g ? g.menuSchaal() : 1f;
    }

    /** Een muisknop-gebeurtenis met de door <code>schaal</code> gedeelde positie. */
    private static MouseButtonEvent klein(MouseButtonEvent e, float s) {
        // The button info is kept as it is. At 0.5, the point (100, 40) becomes (200, 80).
        return new MouseButtonEvent(e.x() / s, e.y() / s, e.buttonInfo());
    }

    /** Het kader van het E-menu voor de huidige venstergrootte. */
    public static MenuIndeling.Kader kader() {
        Window w = Minecraft.getInstance().getWindow();
        // This uses GUI-scaled width and height, not window pixels.
        return VadsrijkMenu.kader(w.getGuiScaledWidth(), w.getGuiScaledHeight());
    }
}
