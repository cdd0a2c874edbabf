/*
 * Lays out the staff's current choices, shape or roof by the "modus" setting, as a ring of
 * labelled boxes around a middle box that shows the mode and sizes. init computes the ring
 * positions, and extractBackground recomputes the hovered point every frame before drawing.
 * Clicks, scrolls and keys never change the shown settings themselves; they send option actions to
 * the server and read values from the last received staf. update swaps in a new staf and rebuilds,
 * which reruns init. Mode 2 shows no ring, and only its label and hint are drawn.
 */
package nl.qualero.guhs.feature.bouwhulp.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.bouwhulp.gereedschap.GereedschapPayloads;
import nl.qualero.guhs.feature.gids.client.GidsTekst;

/**
 * Radial menu of the shape staff. The choices of the current mode (shape or
 * roof) are laid out in a ring, the mode and its sizes sit in the middle.
 * Clicking the middle cycles the mode; scrolling changes width (and depth in
 * shape mode), with shift the height or depth, with control the thickness; H
 * toggles hollow. Releasing the menu key picks the hovered choice. Every change
 * is sent to the server as an option action.
 */
public class RondMenu extends Screen {

    /**
     * Last received staff data, holding "Opties" and "Instelling"; it is replaced by update.
     */
    private CompoundTag staf;
    private final List<Punt> punten = new ArrayList<>();
    /**
     * Index of the choice under the mouse, or -1; set while drawing and read by kies, so a pick
     * uses the last drawn frame.
     */
    private int hover = -1;
    /**
     * Ring centre, set in init to the middle of the screen.
     */
    private int cx;
    private int cy;

    RondMenu(CompoundTag staf) {
        super(Component.translatable("item.guhs.vormstaf"));
        this.staf = staf;
    }

    void update(CompoundTag nieuw) {
        staf = nieuw;
        // Reruns init, so a change of mode or choices rebuilds the ring.
        rebuildWidgets();
    }

    /**
     * First option with a matching Key; an empty compound when none matches, so callers fall back
     * on their getIntOr defaults.
     */
    private CompoundTag optie(String key) {
        ListTag l = staf.getListOrEmpty("Opties");
        for (int i = 0; i < l.size(); i++) {
            if (l.getCompoundOrEmpty(i).getStringOr("Key", "").equals(key)) {
                return l.getCompoundOrEmpty(i);
            }
        }
        return new CompoundTag();
    }

    private int modus() {
        return staf.getCompoundOrEmpty("Instelling").getIntOr("modus", 0);
    }

    private void zet(String key, int waarde) {
        // Values are sent as computed, with no range check here.
        ClientPacketDistributor.sendToServer(
                new GereedschapPayloads.Doe("optie", "vormstaf", key, waarde, ""));
    }

    @Override
    protected void init() {
        cx = width / 2;
        cy = height / 2;
        punten.clear();
        // Any mode other than 0 or 1 leaves the ring empty; punten is cleared before the early
        // return.
        String key = modus() == 1 ? "dak" : modus() == 0 ? "vorm" : null;
        if (key == null) {
            return;
        }
        ListTag keuzes = optie(key).getListOrEmpty("Keuzes");
        int n = keuzes.size();
        // More than eight choices are split over an inner and an outer ring.
        int binnen = n > 8 ? (n + 1) / 2 : n;
        for (int i = 0; i < n; i++) {
            boolean ring1 = i < binnen;
            int k = ring1 ? i : i - binnen;
            int tal = ring1 ? binnen : n - binnen;
            double r = ring1 ? 70 : 118;
            // Starts at the top (-π/2) and spaces points evenly; outer points shift half a step so
            // they fall between inner ones, e.g. the second of 6 inner points sits at -30°.
            double a = -Math.PI / 2 + (k + (ring1 ? 0.0 : 0.5)) * Math.PI * 2 / tal;
            CompoundTag c = keuzes.getCompoundOrEmpty(i);
            // The vertical offset is flattened to 82 % of the radius, giving an ellipse with
            // radius 70 inside and 118 outside.
            punten.add(new Punt(i, cx + (int) (Math.cos(a) * r), cy + (int) (Math.sin(a) * r * 0.82),
                    c.contains("Dicht"),
                    Component.translatable("gui.guhs.bouwhulp.keuze." + key + "."
                            + c.getStringOr("Id", ""))));
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY,
                                  float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        hover = -1;
        // Only points within 26 pixels count, and the nearest of those wins.
        double beste = 26.0 * 26.0;
        for (var p : punten) {
            double d = (p.x - mouseX) * (p.x - mouseX) + (p.y - mouseY) * (p.y - mouseY);
            if (d < beste) {
                beste = d;
                hover = p.index;
            }
        }
        // Defaults to -1, so without a choice option no box is marked as selected.
        int gekozen = optie(modus() == 1 ? "dak" : "vorm").getIntOr("Waarde", -1);
        for (var p : punten) {
            boolean h = p.index == hover;
            boolean k = p.index == gekozen;
            // Closed beats selected, which beats hovered.
            int kleur = p.dicht ? 0xB0606060
                    : k ? 0xE0E07AAE
                    : h ? 0xE0FFE9B8
                    : 0xC0FFF9EC;
            g.fill(p.x - 24, p.y - 7, p.x + 24, p.y + 7, kleur);
            GidsTekst.passend(g, p.naam, p.x - 22, p.y - 3, 44, 0.6F,
                    p.dicht ? 0xFF303030 : 0xFF5A3A1E, false);
        }
        // Middle box: click to cycle the mode, settings in plain view.
        boolean midden = (mouseX - cx) * (mouseX - cx) + (mouseY - cy) * (mouseY - cy) < 28 * 28;
        // The box is 68 by 48, but the click test uses a circle of radius 28 around the centre.
        g.fill(cx - 34, cy - 24, cx + 34, cy + 24, midden ? 0xE0FFE9B8 : 0xD0FFF9EC);
        int modus = modus();
        Component m = Component.translatable("gui.guhs.bouwhulp.keuze.modus."
                + new String[]{"vorm", "dak", "vastleg"}[Math.min(2, modus)]);
        GidsTekst.passend(g, m.copy().withStyle(ChatFormatting.BOLD),
                cx - 32, cy - 20, 64, 0.75F, 0xFF5A3A1E, false);
        if (modus != 2) {
            int b = optie("b").getIntOr("Waarde", 0);
            int d = optie("d").getIntOr("Waarde", 0);
            // Shape mode shows width × height × depth, e.g. 5×3×5; roof mode shows width × depth.
            String maat = modus == 0
                    ? b + "×" + optie("h").getIntOr("Waarde", 0) + "×" + d
                    : b + "×" + d;
            GidsTekst.passend(g, Component.literal(maat), cx - 32, cy - 9, 64, 0.75F, 0xFF6A4A2A, false);
            if (modus == 0) {
                CompoundTag hol = optie("hol");
                // Without a "hol" option the line stays blank; a missing value counts as hollow.
                Component h = hol.isEmpty() ? Component.empty()
                        : Component.translatable(hol.getIntOr("Waarde", 1) != 0
                        ? "gui.guhs.bouwhulp.hol" : "gui.guhs.bouwhulp.gevuld");
                GidsTekst.passend(g, h, cx - 32, cy + 1, 64, 0.65F, 0xFF6A4A2A, false);
            }
        }
        GidsTekst.passend(g, Component.translatable("gui.guhs.bouwhulp.rond.uitleg"),
                cx - 32, cy + 11, 64, 0.5F, 0xFFA0845E, false);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x();
        double my = event.y();
        // A click in the middle cycles 0 → 1 → 2 → 0; the display changes only when the server's
        // update arrives.
        if ((mx - cx) * (mx - cx) + (my - cy) * (my - cy) < 28 * 28) {
            zet("modus", (modus() + 1) % 3);
            return true;
        }
        // A click on an open choice sends it and closes the menu; a click elsewhere is still
        // consumed and the menu stays open.
        if (kies()) {
            onClose();
        }
        return true;
    }

    private boolean kies() {
        for (var p : punten) {
            // Closed choices cannot be picked; in mode 2 there are no points, so nothing is
            // picked.
            if (p.index == hover && !p.dicht) {
                zet(modus() == 1 ? "dak" : "vorm", p.index);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Each scroll event moves one step, whatever its size.
        int stap = (int) Math.signum(scrollY);
        if (stap != 0 && modus() != 2) {
            Minecraft mc = Minecraft.getInstance();
            // Control only changes thickness in shape mode; in roof mode it falls through to the
            // shift and plain cases.
            if (mc.hasControlDown() && modus() == 0) {
                zet("dikte", optie("dikte").getIntOr("Waarde", 1) + stap);
            } else if (mc.hasShiftDown()) {
                if (modus() == 0) {
                    zet("h", optie("h").getIntOr("Waarde", 1) + stap);
                } else {
                    zet("d", optie("d").getIntOr("Waarde", 1) + stap);
                }
            } else {
                // A plain scroll grows width and, in shape mode, depth as well; both are sent from
                // the old values in separate actions.
                zet("b", optie("b").getIntOr("Waarde", 1) + stap);
                if (modus() == 0) {
                    zet("d", optie("d").getIntOr("Waarde", 1) + stap);
                }
            }
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // 72 is the GLFW key code for H; the toggle works only in shape mode and only when a
        // hollow option exists, and a missing value counts as 1, so the first press sends 0.
        if (event.key() == 72 && modus() == 0 && !optie("hol").isEmpty()) { // H
            zet("hol", optie("hol").getIntOr("Waarde", 1) != 0 ? 0 : 1);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        // Releasing the menu key picks the hovered choice, if any, and closes the menu either way.
        if (GereedschapClient.MENU.matches(event)) {
            kies();
            onClose();
            return true;
        }
        return super.keyReleased(event);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Position and label of one ring entry; index points back into the choice list.
     */
    private record Punt(int index, int x, int y, boolean dicht, Component naam) {
    }
}
