package nl.qualero.guhs.feature.vadsrijk.toetsen.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.toetsen.ToetsenIndeling;

/**
 * Hangt het toetsen-overzicht aan het pauze-menu: een compact {@link ToetsenPaneel} op het
 * pauze-scherm zelf (schaalt mee), of een knop naar {@link ToetsenScherm} als het paneel niet past.
 * Registreert ook het client-commando {@code /toetsen}.
 */
public final class ToetsenClient {
    private ToetsenClient() {}

    private static final int MARGE = 6;
    private static final ToetsenPaneel PANEEL = new ToetsenPaneel();

    /** Onze knop op het pauze-scherm; {@code null} als die er nu niet is. */
    private static Button knop;

    public static void init(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener(ToetsenClient::opbouw);

        // Teken het compacte overzicht in de vrije ruimte rechts op het pauze-scherm.
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Render.Post e) -> {
            // Only one of panel and button is ever shown: once opbouw has placed the button, the
            // panel is not drawn.
            if (!actief(e.getScreen()) || knop != null) return;
            Screen s = e.getScreen();
            int[] vak = vrijeRuimte(s);
            List<VadsrijkToetsen.Toets> toetsen = VadsrijkToetsen.alle();
            ToetsenIndeling.Uitkomst u = toetsen.isEmpty() ? null
                    : PANEEL.plan(toetsen, vak[2], vak[3], minSchaal());
            if (u == null) {
                PANEEL.vergeet(); // geen ruimte of geen toetsen: niets tekenen
                return;
            }
            // Right-aligned in the free space and centred vertically; Math.max keeps the top at
            // the top of the space when the panel is taller than it.
            int x = vak[0] + vak[2] - u.schermBreedte();
            int y = vak[1] + Math.max(0, (vak[3] - u.schermHoogte()) / 2);
            PANEEL.teken(e.getGuiGraphics(), toetsen, u, x, y, e.getMouseX(), e.getMouseY());
        });

        // Klik op een regel in het paneel opent het vanilla toetsenscherm.
        NeoForge.EVENT_BUS.addListener((ScreenEvent.MouseButtonPressed.Pre e) -> {
            // Same guards as the render listener, so clicks are only taken while the panel is
            // actually drawn; left button only.
            if (!actief(e.getScreen()) || knop != null || e.getButton() != 0) return;
            if (PANEEL.onder(e.getMouseX(), e.getMouseY()) != null) {
                Minecraft mc = Minecraft.getInstance();
                mc.setScreen(new KeyBindsScreen(e.getScreen(), mc.options));
                // Cancelled so the pause-screen widgets underneath do not also receive the click.
                e.setCanceled(true);
            } else if (PANEEL.binnen(e.getMouseX(), e.getMouseY())) {
                e.setCanceled(true); // klik elders binnen het paneel wordt opgevangen
            }
        });

        NeoForge.EVENT_BUS.addListener((RegisterClientCommandsEvent e) ->
                e.getDispatcher().register(Commands.literal("toetsen")
                        .executes(c -> {
                            Minecraft mc = Minecraft.getInstance();
                            // Deferred with schedule so the screen is opened after the command has
                            // been handled, not from inside it.
                            mc.schedule(() -> mc.setScreen(new ToetsenScherm(null)));
                            return 1;
                        })));
    }

    /** Alleen op het echte pauze-menu, met een speler die in Vadsrijk is. */
    private static boolean actief(Screen s) {
        Minecraft mc = Minecraft.getInstance();
        return s instanceof PauseScreen p && p.showsPauseMenu()
                && mc.player != null && Vadsrijk.in(mc.player);
    }

    /** Kleinste schaal voor het paneel voordat we de knop nemen. */
    private static float minSchaal() {
        int gs = Minecraft.getInstance().getWindow().getGuiScale();
        // At GUI scale 1 the panel may not shrink at all; at higher scales it may shrink to half
        // before the button takes over.
        return gs <= 1 ? 1.0f : 0.5f; // op GUI-schaal 1 niet verkleinen
    }

    private static void opbouw(ScreenEvent.Init.Post e) {
        // Init.Post also fires on every resize, so the button and the panel's click areas are
        // reset first. A stale button would keep the panel hidden.
        knop = null;
        PANEEL.vergeet();
        if (!actief(e.getScreen())) return;
        Screen s = e.getScreen();

        int[] vak = vrijeRuimte(s);
        List<VadsrijkToetsen.Toets> toetsen = VadsrijkToetsen.alle();
        // Geen toetsen, of past het (desnoods verkleinde) overzicht? Dan is de knop niet nodig.
        if (toetsen.isEmpty() || PANEEL.plan(toetsen, vak[2], vak[3], minSchaal()) != null) return;

        // Past zelfs verkleind niet: knop, rechts middenin de vrije ruimte
        // (of rechtsboven op het scherm als de vrije ruimte te smal is).
        int kb = 70;
        // If the free space is narrower than the 70-wide button, it goes to the top right of the
        // screen with a 4 px margin.
        int kx = vak[2] >= kb ? vak[0] + vak[2] - kb : s.width - kb - 4;
        int ky = vak[2] >= kb ? vak[1] + vak[3] / 2 - 10 : 4;
        knop = Button.builder(Component.translatable("vadsrijk.toetsen.knop"),
                        b -> Minecraft.getInstance().setScreen(new ToetsenScherm(s)))
                .bounds(kx, ky, kb, 20).build();
        e.addListener(knop);
    }

    /** De vrije ruimte {@code [x, y, breedte, hoogte]} rechts van de knoppen van dit scherm. */
    private static int[] vrijeRuimte(Screen s) {
        // Starts just right of the screen centre and moves to the right edge of any visible widget
        // that straddles the centre. Our own button is ignored so it never narrows the space it
        // was placed in. Example: width 400, height 240, no wider widgets: [310, 6, 84, 228].
        int grens = s.width / 2 + 102;
        for (GuiEventListener l : s.children()) {
            if (l instanceof AbstractWidget w && w != knop && w.visible
                    && w.getX() < s.width / 2 + 110 && w.getX() + w.getWidth() > s.width / 2) {
                grens = Math.max(grens, w.getX() + w.getWidth()); // rechter knoppenkolom
            }
        }
        int x = grens + MARGE + 2;
        int w = (s.width - MARGE) - x;
        return new int[] {x, MARGE, Math.max(0, w), Math.max(0, s.height - 2 * MARGE)};
    }
}
