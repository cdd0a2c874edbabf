/*
 * Shows a dungeon panel whose layout the server sends as a tag (`meta`) plus a list of text
 * components that the tag refers to by index. `installeer` routes each received `Scherm` payload
 * to `ontvang` on the client thread, which closes, updates or opens a screen depending on its
 * `soort`. Every frame, `extractRenderState` wraps the lines to the panel width, lays out the
 * panel and records the clickable areas in `vlakken`. `mouseClicked` looks up the click in those
 * areas. Button presses and closing send an `Actie` with the dungeon id taken from `meta`.
 */
package nl.qualero.guhs.feature.vadsrijk.dungeon.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonNet;

/**
 * Het dungeon-scherm (deur, klaar), opgebouwd door de server
 * ({@link DungeonNet}, zie dat bestand voor de opbouw); knop-drukken gaan
 * terug naar de server. Breedte-splitsing gebeurt per frame, zodat de lijnen
 * meemeten met de UI-schaal.
 */
public final class DungeonScherm extends Screen {

    /**
     * ARGB colours; the top byte is alpha, so the panel (F0) is slightly see-through.
     */
    private static final int ROZE = 0xFFFF5FAF;
    private static final int ROZE_DONKER = 0xFFC0287C;
    private static final int PANEEL = 0xF0FFF4FA;

    /**
     * Replaced in place by `zet`, so an open screen picks up new content on its next frame without
     * being reopened.
     */
    private DungeonNet.Scherm data;

    DungeonScherm(DungeonNet.Scherm data) {
        super(Component.translatable("vadsrijk.dungeon.titel"));
        this.data = data;
    }

    /**
     * Missing `soort` counts as "deur"; this value decides screen matching in `ontvang` and which
     * close action is sent.
     */
    String soort() {
        return data.meta().getStringOr("soort", "deur");
    }

    void zet(DungeonNet.Scherm d) {
        this.data = d;
    }

    /**
     * Zet de ontvanger die dit scherm opent, bijwerkt of sluit
     * (zie {@link #ontvang}), op de client-thread.
     */
    public static void installeer() {
        // The payload handler calls `ontvanger` directly, so `execute` hands the work to the
        // client thread before any screen is touched.
        DungeonNet.ontvanger =
                sch -> Minecraft.getInstance().execute(() -> ontvang(sch));
    }

    /** Eigen soort open? Sluiten of bijwerken. Anders openen als de open-vlag
     * staat, of bij een klaarbericht als er geen scherm open staat. */
    static void ontvang(DungeonNet.Scherm s) {
        Minecraft mc = Minecraft.getInstance();
        CompoundTag m = s.meta();
        String soort = m.getStringOr("soort", "deur");
        // Only an open screen of the same `soort` is updated or closed; a "klaar" payload while a
        // "deur" screen is open falls through to the open check below.
        if (mc.screen instanceof DungeonScherm g && g.soort().equals(soort)) {
            if (m.getBooleanOr("sluit", false)) {
                // Marks the close as coming from the server, so `onClose` sends no close action
                // back for it.
                g.stil = true;
                mc.setScreen(null);
            } else g.zet(s);
            return;
        }
        // A close payload with no matching screen is dropped and never opens anything.
        if (m.getBooleanOr("sluit", false)) return;
        // A "klaar" screen without the open flag only appears when no other screen is showing.
        if (m.getBooleanOr("open", false)
                || (soort.equals("klaar") && mc.screen == null)) {
            mc.setScreen(new DungeonScherm(s));
        }
    }

    private boolean stil;

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Escape or the × button tells the server: "dicht_klaar" for klaar screens, "dicht"
        // otherwise.
        if (!stil) doe(soort().equals("klaar") ? "dicht_klaar" : "dicht");
        super.onClose();
    }

    // --- Opmaak: alles in dienst van de server, alle tekst onderweg ---------

    /** Wat klikbaar staat op dit frame (ingericht in render, gebruikt in klik). */
    private record Vlak(int x, int y, int w, int h, Runnable doe) {
    }

    /**
     * Rebuilt every frame, so clicks only hit what was drawn on the last frame.
     */
    private final List<Vlak> vlakken = new ArrayList<>();

    /**
     * Index -1 or out of range gives an empty component; index 0 is the title and 1 the subtitle.
     */
    private Component tekst(int i) {
        List<Component> t = data.teksten();
        return i >= 0 && i < t.size() ? t.get(i) : Component.empty();
    }

    void doe(String wat) {
        ClientPacketDistributor.sendToServer(
                new DungeonNet.Actie(wat, data.meta().getStringOr("dungeon", "")));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        super.extractRenderState(g, mx, my, pt);
        vlakken.clear();
        CompoundTag m = data.meta();
        ListTag lijnen = m.getListOrEmpty("lijnen");
        ListTag knoppen = m.getListOrEmpty("knoppen");
        boolean klaar = soort().equals("klaar");
        // Width 400 on a deur screen gives pw 300 and tw 286; width 200 gives pw 192.
        int pw = Math.min(klaar ? 240 : 300, width - 8);
        int tw = pw - 14;
        // Splitsen op de berekende breedte — de UI-schaal doet zo meteen mee.
        List<List<FormattedCharSequence>> gesplitst = new ArrayList<>();
        int hoog = 0;
        for (int i = 0; i < lijnen.size(); i++) {
            CompoundTag l = lijnen.getCompoundOrEmpty(i);
            List<FormattedCharSequence> s = font.split(tekst(l.getIntOr("t", -1)), tw);
            gesplitst.add(s);
            // Each wrapped row is 10 px; a heading adds 5 for the divider spacing drawn below (3 +
            // 2).
            hoog += s.size() * 10 + (l.getBooleanOr("h", false) ? 5 : 0);
        }
        // Two buttons per row, rounded up: 3 buttons make 2 rows.
        int rijen = (knoppen.size() + 1) / 2;
        Component onder = tekst(1);
        List<FormattedCharSequence> onderRegels =
                klaar ? font.split(onder, tw) : List.of();
        // For a deur screen with four one-row lines (one of them a heading), no timer and two
        // buttons: 20 + 45 + 6 + 18 + 4 = 93.
        int ph = 20 + (klaar ? onderRegels.size() * 10 + 4 : 0)
                + hoog + (m.contains("tijd") ? 10 : 0) + 6 + rijen * 18 + 4;
        // A clamped height can leave too little room, so line rows are cut off further down.
        ph = Math.min(ph, height - 8);
        int x = (width - pw) / 2;
        int y = Math.max(4, (height - ph) / 2);
        // Rand, paneel en titelbalk; buiten "klaar" de ondertitel rechts in de
        // balk, en de sluitknop helemaal rechts.
        g.fill(x - 1, y - 1, x + pw + 1, y + ph + 1, ROZE_DONKER);
        g.fill(x, y, x + pw, y + ph, PANEEL);
        g.fill(x, y, x + pw, y + 15, ROZE);
        g.text(font, tekst(0), x + 6, y + 4, 0xFFFFFFFF, true);
        // The subtitle is right-aligned, leaving 18 px for the close button.
        if (!klaar) {
            Component z = onder;
            g.text(font, z, x + pw - 18 - font.width(z), y + 4, 0xFFFFE8F4, false);
        }
        knop(g, mx, my, x + pw - 13, y + 2, 11, 11, Component.literal("×"), true, this::onClose);
        int cy = y + 19;
        for (FormattedCharSequence s : onderRegels) {
            g.text(font, s, x + 7, cy, 0xFF9A8094, false);
            cy += 10;
        }
        if (klaar) cy += 4;
        // De regels, daarna de knoppen onderaan (de tijdbalk erboven).
        int bodem = y + ph - rijen * 18 - 4;
        for (int i = 0; i < lijnen.size(); i++) {
            CompoundTag l = lijnen.getCompoundOrEmpty(i);
            boolean kop = l.getBooleanOr("h", false);
            if (kop) {
                cy += 3;
                g.fill(x + 6, cy - 1, x + pw - 6, cy, 0x40C0287C);
                cy += 2;
            }
            int kleur = l.getIntOr("k", 0xFF5A3A56);
            for (FormattedCharSequence s : gesplitst.get(i)) {
                // Rows that would reach into the timer bar or the buttons are not drawn.
                if (cy + 9 > bodem - (m.contains("tijd") ? 10 : 0)) break;
                g.text(font, s, x + 7, cy, kleur, l.getBooleanOr("v", false));
                cy += 10;
            }
        }
        if (m.contains("tijd")) {
            // `duur` is at least 1, so the division below cannot be by zero.
            int tijd = m.getIntOr("tijd", 0), duur = Math.max(1, m.getIntOr("duur", 1));
            int by = bodem - 9;
            g.fill(x + 7, by, x + pw - 7, by + 5, 0xFFE8C8DC);
            // tijd 300 of duur 600 with pw 300 fills 143 px; it turns red below a quarter.
            g.fill(x + 7, by, x + 7 + (pw - 14) * tijd / duur, by + 5,
                    tijd < duur / 4 ? 0xFFE04848 : ROZE);
            // Divides by 20 rounding up: 21 gives 2.
            Component t = Component.translatable("vadsrijk.dungeon.klaar.tijd", (tijd + 19) / 20);
            g.text(font, t, x + pw - 7 - font.width(t), by - 10, 0xFF9A8094, false);
        }
        int bw = (pw - 18) / 2;
        Component tip = null;
        for (int i = 0; i < knoppen.size(); i++) {
            CompoundTag k = knoppen.getCompoundOrEmpty(i);
            // With pw 300, bw is 141 and the second column starts at x + 153.
            int bx = x + 6 + (i % 2) * (bw + 6);
            int by = bodem + 2 + (i / 2) * 18;
            // An odd last button spans the full width.
            int w = knoppen.size() % 2 == 1 && i == knoppen.size() - 1 ? pw - 12 : bw;
            String id = k.getStringOr("id", "");
            knop(g, mx, my, bx, by, w, 15, tekst(k.getIntOr("t", -1)), k.getBooleanOr("aan", false),
                    () -> doe(id));
            int ti = k.getIntOr("tip", -1);
            // The tooltip follows hover alone, so inactive buttons still show their tip.
            if (ti >= 0 && mx >= bx && mx < bx + w && my >= by && my < by + 15) tip = tekst(ti);
        }
        if (tip != null) g.setTooltipForNextFrame(font, font.split(tip, 200), mx, my);
    }

    /** Een knop; inactief wordt hij dof getekend en is hij niet klikbaar. */
    private void knop(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h,
                      Component c, boolean actief, Runnable doe) {
        boolean over = actief && mx >= x && mx < x + w && my >= y && my < y + h;
        g.fill(x, y, x + w, y + h, actief ? (over ? 0xFFC0287C : 0xFFE0489A) : 0xFFC8A8BC);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, actief ? (over ? 0xFFFF8CC8 : 0xFFFF6FB5) : 0xFFE4D0DC);
        g.fill(x + 1, y + 1, x + w - 1, y + 2, actief ? 0x60FFFFFF : 0x30FFFFFF);
        // The label is cut to fit within w - 4 and keeps its original style.
        String s = font.plainSubstrByWidth(c.getString(), w - 4);
        Component t = s.length() < c.getString().length()
                ? Component.literal(s).withStyle(c.getStyle()) : c;
        g.centeredText(font, t, x + w / 2, y + (h - 8) / 2, actief ? 0xFFFFFFFF : 0xFF9A8094);
        // Only active buttons are registered, so dull ones ignore clicks.
        if (actief) vlakken.add(new Vlak(x, y, w, h, doe));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean dubbel) {
        if (e.button() == 0) {
            // Only the left button counts; the newest area wins where areas overlap.
            for (int i = vlakken.size() - 1; i >= 0; i--) {
                Vlak v = vlakken.get(i);
                if (e.x() >= v.x() && e.x() < v.x() + v.w()
                        && e.y() >= v.y() && e.y() < v.y() + v.h()) {
                    v.doe().run();
                    return true;
                }
            }
        }
        return super.mouseClicked(e, dubbel);
    }
}
