package nl.qualero.guhs.feature.vadsrijk.hud.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.vadsrijk.hud.Emote;
import nl.qualero.guhs.feature.vadsrijk.hud.UHudPayloads;

/**
 * Het emote-rad: kies een gebaar uit een cirkel.
 *
 * Twee manieren: hold-to-select (toets vasthouden, loslaten kiest) of
 * klik-om-te-kiezen. De keuze gaat als verzoek naar de server.
 */
public final class EmoteWiel extends Screen {
    /** Alle emotes, in de volgorde van het rad. */
    private static final Emote[] RAD = Emote.values();

    /** Ticks sinds het rad open is. */
    private int open;
    /** Rad blijft open tot je klikt: loslaten kiest dan niet meer. */
    private boolean vast;
    /** Eén keer loslaten per rad, hoe vaak de toets ook nog valt. */
    private boolean los;

    /**
     * -1 means no spoke. It is refreshed on every frame from the mouse position.
     */
    private int gekozen = -1;

    EmoteWiel() {
        super(Component.translatable("vadsrijk.uhud.emote.wiel"));
    }

    /** Spel bevriest niet: het voelt als een overlay. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private int straal() {
        // The radius follows the screen height, clamped to 40..72. At height 200 it is 66, and at
        // height 120 it is 40.
        return Math.max(40, Math.min(72, height / 2 - 34));
    }

    @Override
    public void tick() {
        // Release is polled as well as handled in keyReleased. open > 1 skips the first tick, and
        // only a bound keyboard key can be polled, so other bindings never select on release here.
        open++;
        // Laten we de gebaar-toets los, dan wordt er geselecteerd (hold-to-select).
        // Na een klik blijft het rad staan tot je kiest: hold is er dan niet.
        if (!vast && !los && open > 1 && minecraft != null && !UHudClient.EMOTES.isUnbound()
                && UHudClient.EMOTES.getKey().getType() == InputConstants.Type.KEYSYM
                && !InputConstants.isKeyDown(minecraft.getWindow(), UHudClient.EMOTES.getKey().getValue())) {
            loslaten();
        }
    }

    /**
     * los guards this so it runs at most once per wheel, whether it is reached through tick() or
     * keyReleased.
     */
    private void loslaten() {
        if (los) {
            return;
        }
        los = true;
        if (gekozen >= 0) {
            kies(gekozen);
            return;
        }
        // Snel losgelaten zonder keuze: het rad blijft open voor een klik.
        if (open < 6) {
            vast = true;
        } else {
            onClose();
        }
    }

    /** Stuurt het emote-verzoek naar de server en sluit het rad. */
    private void kies(int i) {
        // Only the id is sent, as a request; the playing state arrives later from the server
        // through EmotePose.ontvang.
        ClientPacketDistributor.sendToServer(new UHudPayloads.EmoteVraag(RAD[i].id));
        onClose();
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        // Het loslaat-event van de gebaar-toets zelf, naast de polling in tick().
        if (UHudClient.EMOTES.matches(event)) {
            loslaten();
            return true;
        }
        return super.keyReleased(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Right click closes without choosing.
        if (event.button() == 1) {
            onClose();
            return true;
        }
        int i = onder(event.x(), event.y());
        if (i >= 0) {
            kies(i);
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /** Naar welke spaak de muis nu wijst; -1 in het midden waar je pas later kiest. */
    private int onder(double mx, double my) {
        double dx = mx - width / 2.0;
        double dy = my - height / 2.0;
        // A 16-pixel dead zone in the centre chooses nothing.
        if (dx * dx + dy * dy < 16 * 16) {
            return -1;
        }
        // Screen y grows downward, so atan2(dx, -dy) gives 0 straight up, increasing clockwise.
        double hoek = Math.toDegrees(Math.atan2(dx, -dy)); // 0 = boven, met de klok mee.
        double stap = 360.0 / RAD.length;
        // Rounding picks the nearest spoke, and floorMod wraps negative angles. With 9 emotes the
        // step is 40°: -170° gives -4.25, which rounds to -4 and wraps to 5.
        return Math.floorMod((int) Math.round(hoek / stap), RAD.length);
    }

    // Geen doffe game-behind: de wereld blijft scherp, alleen de focus vertrekt.
    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0x30000000);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // The selection follows the last drawn frame; kies and loslaten act on this value.
        gekozen = onder(mouseX, mouseY);

        int cx = width / 2;
        int cy = height / 2;
        int r = straal();

        // Het midden: zegt wat er onder de muis schuilt, anders de uitleg.
        g.fill(cx - 30, cy - 9, cx + 30, cy + 9, 0xC0201418);
        Component mid = gekozen >= 0
                ? Component.translatable(RAD[gekozen].naamKey())
                : Component.translatable("vadsrijk.uhud.emote.kies");
        g.centeredText(font, mid, cx, cy - 4, gekozen >= 0 ? 0xFFFFE27A : 0xFFBFAFB8);

        for (int i = 0; i < RAD.length; i++) {
            // Boven is 0, dus sin→x en cos→y: één cirkel, geen twee losse hoekformules uit de pas.
            double h = Math.toRadians(i * 360.0 / RAD.length);
            // The same angle convention as onder(), so spoke i is drawn exactly where onder()
            // returns i.
            int x = cx + (int) Math.round(Math.sin(h) * r);
            int y = cy - (int) Math.round(Math.cos(h) * r);

            boolean aan = i == gekozen;
            int z = aan ? 15 : 13;
            g.fill(x - z - 1, y - z - 1, x + z + 1, y + z + 1, aan ? 0xFFFFD24A : 0xFF6A3A5A);
            g.fill(x - z, y - z, x + z, y + z, aan ? 0xF0402A38 : 0xE0281A24);

            g.pose().pushMatrix();
            g.pose().translate(x, y - 5);
            float s = aan ? 1.8F : 1.5F;
            g.pose().scale(s, s);
            g.centeredText(font, Component.literal(RAD[i].teken), 0, -4, 0xFFFFC2E8);
            g.pose().popMatrix();
            String n = Component.translatable(RAD[i].naamKey()).getString();
            g.pose().pushMatrix();
            g.pose().translate(x, y + 5);
            g.pose().scale(0.6F, 0.6F);
            g.centeredText(font, Component.literal(n), 0, 0, aan ? 0xFFFFFFFF : 0xFFD8C8D0);
            g.pose().popMatrix();
        }

        // De wijsstreep: eenmaal het midden voorbij, anders staat er een naald in de muur.
        double dx = mouseX - cx;
        double dy = mouseY - cy;
        double l = Math.sqrt(dx * dx + dy * dy);
        if (l > 16) {
            // Dots every 3 pixels from 12 out, stopping 16 short of the radius so the line doesn't
            // run into the spoke boxes.
            for (int k = 12; k < Math.min(l, r - 16); k += 3) {
                int px = cx + (int) (dx / l * k);
                int py = cy + (int) (dy / l * k);
                g.fill(px, py, px + 1, py + 1, 0xA0FFD24A);
            }
        }

        if (vast) {
            g.centeredText(font, Component.translatable("vadsrijk.uhud.emote.klik"), cx,
                    Mth.clamp(cy + r + 20, 0, height - 10), 0xFFBFAFB8);
        }
    }
}
