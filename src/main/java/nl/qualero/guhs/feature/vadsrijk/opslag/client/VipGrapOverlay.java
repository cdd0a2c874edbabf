/*
 * Draws a timed full-screen fake VIP offer over the GUI, then a dialog where a Guh names the
 * price, and turns mouse clicks and keys into a result. The caller invokes teken every frame.
 * teken first advances the timeline through tik, which plays the jingle and the cash-register
 * sound and switches to the dialog at GRAP_MS, and then draws the current phase. While drawing, it
 * records the rectangles of the clickable areas in fields, and klik tests clicks against them, so
 * a click only hits what the latest frame laid out. Either ending sets fase to KLAAR, but only
 * kopen runs the koop callback.
 */
package nl.qualero.guhs.feature.vadsrijk.opslag.client;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.lwjgl.glfw.GLFW;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.guhpixel.GuhpixelFeature;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.registry.ModEntities;

/**
 * De satirische &ldquo;VIP-opslag&rdquo;-grap die over de GUI getekend wordt:
 * zoemende rand, regenboog-confetti en een jingle. Twee fasen:
 * <ol>
 *   <li><b>Aanbod</b> &mdash; knipperende titel, doorgestreepte oude prijs, drie
 *       nepvoordelen, een aftelklok en een koop-knop die niets doet. Na het aftellen
 *       (of met Escape) volgt de dialoog.</li>
 *   <li><b>Dialoog</b> &mdash; een Guh in een tekstvak noemt de prijs; "kopen" voert de
 *       koop-actie uit, "nee dank" sluit af.</li>
 * </ol>
 */
public final class VipGrapOverlay {

    /**
     * Milliseconds after construction at which tik moves the offer on to the dialog; Escape can
     * move it earlier.
     */
    static final long GRAP_MS = 10_000;

    /** Stappen van de openingsjingle: {ms, toonhoogte}. */
    private static final float[][] JINGLE = {
            {0, 1.0F}, {130, 1.26F}, {260, 1.5F}, {390, 2.0F}, {560, 1.5F}, {690, 2.0F}
    };

    /**
     * Runs only from kopen, which happens once because kopen first sets fase to KLAAR and no path
     * leaves KLAAR.
     */
    private final Runnable koop;
    /**
     * Used only to fill the dialog's price text through Spelers.munten.
     */
    private final long prijs;

    /**
     * Phases only move forward, from GRAP to DIALOOG to KLAAR, and once KLAAR is reached teken
     * draws nothing.
     */
    public enum Fase {
        GRAP,
        DIALOOG,
        KLAAR
    }

    /**
     * The timeline starts when the overlay is constructed, not at the first frame drawn.
     */
    private final long start = Util.getMillis();

    private Fase fase = Fase.GRAP;
    /**
     * Time of the last refusal click; the initial -10_000 makes the time since far larger than 450
     * ms, so there is no shake until a click.
     */
    private long schud = -10_000;
    /**
     * Set by naarDialoog; the typewriter text and the Guh's hop are timed from it.
     */
    private long dialoogStart;
    /**
     * Index of the next JINGLE step still to play.
     */
    private int jingle;
    /**
     * Guards kassa so the cash sound plays only once.
     */
    private boolean kaching;

    /**
     * Cached preview entity, rebuilt by snoes() when the client level changes.
     */
    @Nullable
    private LivingEntity snoes;

    // Hotspots (scherm-pixels), vastgelegd bij het tekenen voor de muisklik.
    private int koopX, koopY, koopB, koopH;
    /**
     * Rectangle of the refusal link, whose width follows the translated text width.
     */
    private int neeX, neeY, neeB, neeH;
    /**
     * Both dialog buttons share width, height and Y; only their X differs.
     */
    private int dKoopX, dKoopY, dNeeX, dNeeY, dKnopB, dKnopH;

    VipGrapOverlay(long prijs, Runnable koop) {
        this.prijs = prijs;
        this.koop = koop;
    }

    public Fase fase() {
        return fase;
    }

    public boolean actief() {
        return fase != Fase.KLAAR;
    }

    // ---------- geluid & tijd ----------

    private static void geluid(SoundEvent s, float toon, float volume) {
        // forUI sounds are not placed in the world, so they play at the same level wherever the
        // player stands.
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(s, toon, volume));
    }

    /**
     * The while loop catches up on every step whose offset has passed, so a slow frame plays
     * several notes at once; for example, a first call at t=300 plays the steps at 0, 130 and 260
     * together.
     */
    private void tik(long t) {
        while (jingle < JINGLE.length && t >= JINGLE[jingle][0]) {
            geluid(SoundEvents.NOTE_BLOCK_BELL.value(), JINGLE[jingle][1], 0.7F);
            geluid(SoundEvents.NOTE_BLOCK_CHIME.value(), JINGLE[jingle][1], 0.4F);
            jingle++;
        }
        if (!kaching && t >= 900) {
            kaching = true;
            kassa();
        }
        // The phase check lets the time-out switch only once, and it does nothing if Escape
        // already opened the dialog.
        if (fase == Fase.GRAP && t >= GRAP_MS) {
            naarDialoog();
        }
    }

    private static void kassa() {
        geluid(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.6F, 0.8F);
        geluid(SoundEvents.NOTE_BLOCK_BELL.value(), 2.0F, 0.6F);
        // If the custom coin sound fails with a RuntimeException, the two sounds already started
        // still play.
        try {
            geluid(GuhpixelFeature.MUNTJE.get(), 1.0F, 0.9F);
        } catch (RuntimeException ignored) {
        }
    }

    private void naarDialoog() {
        fase = Fase.DIALOOG;
        // Resets the dialog clock so the typewriter text starts empty.
        dialoogStart = Util.getMillis();
        geluid(SoundEvents.BUBBLE_POP, 1.3F, 0.6F);
    }

    // =============================================================================
    // Tekenen
    // =============================================================================

    void teken(GuiGraphicsExtractor g, Font font, int w, int h, int mx, int my) {
        // Elapsed milliseconds since construction, shared by every animation in the offer phase.
        long t = Util.getMillis() - start;
        tik(t);
        g.nextStratum(); // boven de rest
        if (fase == Fase.GRAP) {
            tekenGrap(g, font, w, h, mx, my, t);
        } else if (fase == Fase.DIALOOG) {
            tekenDialoog(g, font, w, h, mx, my);
        }
    }

    private void tekenGrap(GuiGraphicsExtractor g, Font font, int w, int h, int mx, int my, long t) {
        float sec = t / 1000F;
        // Schudden bij weigeren.
        long sinds = Util.getMillis() - schud;
        // Shake offset swings with a sine of up to 9 px and fades linearly to zero over 450 ms; at
        // 225 ms the amplitude is 4.5 px.
        float dx = sinds < 450 ? (float) Math.sin(sinds * 0.09) * 9F * (1F - sinds / 450F) : 0F;
        // This matrix wraps the whole offer and is popped at the end; the hotspot fields are
        // stored in unshifted coordinates.
        g.pose().pushMatrix();
        g.pose().translate(dx, 0);

        // The background extends 20 px past each edge so a sideways shake never shows the screen
        // underneath.
        g.fill(-20, -20, w + 20, h + 20, 0xF2200A2E);
        // Knipperende strepen.
        int streep = (int) (t / 90) % 2;
        for (int y = -20 + streep * 10; y < h + 20; y += 20) {
            g.fill(-20, y, w + 20, y + 10, 0x182A0F40);
        }
        // Goudrand met donkere binnenlijn.
        int r = 6;
        g.fill(0, 0, w, r, GOUD);
        g.fill(0, h - r, w, h, GOUD);
        g.fill(0, 0, r, h, GOUD);
        g.fill(w - r, 0, w, h, GOUD);
        g.fill(r, r, w - r, r + 1, GOUD_DONKER);
        g.fill(r, h - r - 1, w - r, h - r, GOUD_DONKER);
        // Lampjes langs de rand, om en om knipperend.
        int lamp = (int) (t / 160) % 2;
        for (int x = 8; x < w - 8; x += 14) {
            // Top and bottom lamps test for even parity and side lamps for odd, so the two sets
            // blink out of step.
            boolean aan = ((x / 14 + lamp) % 2 == 0);
            g.fill(x, 1, x + 4, 5, aan ? GOUD_LICHT : GOUD_DONKER);
            g.fill(x, h - 5, x + 4, h - 1, aan ? GOUD_LICHT : GOUD_DONKER);
        }
        for (int y = 8; y < h - 8; y += 14) {
            boolean aan = ((y / 14 + lamp) % 2 == 1);
            g.fill(1, y, 5, y + 4, aan ? GOUD_LICHT : GOUD_DONKER);
            g.fill(w - 5, y, w - 1, y + 4, aan ? GOUD_LICHT : GOUD_DONKER);
        }
        // Regenboog-confetti die dwarrelt.
        for (int i = 0; i < 70; i++) {
            // Each particle falls at 40 to 89 px per second (i*37%50 gives 0..49), starts at an
            // offset of i*53, and wraps over h+20 shifted up 10 px so it re-enters above the top.
            float val = (sec * (40 + (i * 37 % 50)) + i * 53) % (h + 20) - 10;
            int kleur = REGENBOOG[i % REGENBOOG.length];
            // A fixed column per particle plus an 8 px sine sway; Math.max(1, w) keeps the modulo
            // away from zero.
            int x = (int) ((i * 97 + 13) % Math.max(1, w) + Math.sin(sec * 1.7F + i) * 8);
            int y = (int) val;
            // Switches each flake between a 4x2 and a 2x4 shape six times per second.
            boolean breed = (i + (int) (sec * 6)) % 2 == 0;
            g.fill(x, y, x + (breed ? 4 : 2), y + (breed ? 2 : 4), kleur);
            // Witte fonkelingen.
            if (i % 3 == 0) {
                int fx = (i * 151 + 7) % Math.max(1, w);
                int fy = (i * 89 + 31) % Math.max(1, h);
                float fonk = (float) Math.sin(sec * 6 + i * 1.3F);
                // A sparkle shows only while its sine is above 0.2 and grows to the larger cross
                // above 0.8.
                if (fonk > 0.2F) {
                    int s = fonk > 0.8F ? 3 : 2;
                    g.fill(fx - s, fy, fx + s + 1, fy + 1, 0xFFFFFFFF);
                    g.fill(fx, fy - s, fx + 1, fy + s + 1, 0xFFFFFFFF);
                }
            }
        }

        int cx = w / 2;
        // Schaalfactor voor lage schermen.
        float ruimte = Math.min(1F, h / 300F);

        // Knipperende badges links- en rechtsboven.
        Component badge = Component.translatable("vadsrijk.opslag.vip.badge").withStyle(ChatFormatting.BOLD);
        tekenBadge(g, font, badge, 14, 14, t, 0xFFE0301E);
        // Right-aligns the second badge with a 14 px margin (badge width plus 12 px padding), and
        // t+300 offsets its flashing.
        tekenBadge(g, font, badge, w - 14 - font.width(badge) - 12, 14, t + 300, 0xFFE0301E);

        // Giga titel die pulseert en van kleur wisselt.
        float puls = 1F + 0.06F * (float) Math.sin(sec * 9F);
        // Fits the title into w-40, capped at 4.2, multiplies by the 6% pulse, then by ruimte
        // floored at 0.6; at w=400 with a 100 px title the base is 3.6.
        float titelSchaal = Math.min(4.2F, (float) (w - 40) / Math.max(1, font.width(Component.translatable("vadsrijk.opslag.vip.titel"))))
                * puls * Math.max(0.6F, ruimte);
        int titelKleur = REGENBOOG[(int) (t / 120L) % REGENBOOG.length];
        int ty = (int) (h * 0.13F);
        midden(g, font, Component.translatable("vadsrijk.opslag.vip.titel").withStyle(ChatFormatting.BOLD),
                cx, ty, titelSchaal, titelKleur);

        // Doorgestreepte oude prijs.
        Component oud = Component.translatable("vadsrijk.opslag.vip.oud").withStyle(ChatFormatting.STRIKETHROUGH, ChatFormatting.GRAY);
        Component van = Component.translatable("vadsrijk.opslag.vip.van", oud).withStyle(ChatFormatting.BOLD);
        float vanSchaal = Math.min(2.2F, (float) (w - 30) / Math.max(1, font.width(van))) * Math.max(0.7F, ruimte);
        // Places the next line below the title's scaled 9 px line height, plus an 8 px gap.
        int vy = ty + (int) (9 * titelSchaal) + 8;
        midden(g, font, van, cx, vy, vanSchaal, (t / 250L % 2L == 0) ? 0xFFFFFF55 : 0xFFFFFFFF);

        // Drie nepvoordelen.
        int ly = vy + (int) (9 * vanSchaal) + 8;
        for (int i = 1; i <= 3; i++) {
            Component c = Component.translatable("vadsrijk.opslag.vip.voordeel" + i);
            g.text(font, c, cx - font.width(c) / 2, ly, 0xFF9CFFB0, true);
            ly += 11;
        }

        // Aftelklok.
        int rest = (int) Math.max(0, 9 - sec);
        Component klok = Component.translatable("vadsrijk.opslag.vip.klok", String.format("00:0%d", rest))
                .withStyle(ChatFormatting.BOLD);
        midden(g, font, klok, cx, ly + 4, 1.6F, (t / 200L % 2L == 0) ? ROOD : 0xFFFFFFFF);

        // Koop-knop die pulseert.
        koopB = Math.min(220, w - 120);
        koopH = 34;
        koopX = cx - koopB / 2;
        // Clamped to h-70 so the refusal link and the lines below it stay on screen.
        koopY = Math.min(h - 70, ly + 26);

        float knopPuls = 1F + 0.05F * (float) Math.sin(sec * 11F);
        // The hover test uses the unscaled rectangle, while the button itself is drawn scaled by
        // knopPuls.
        boolean boven = in(mx, my, koopX, koopY, koopB, koopH);
        // Rand, knop en glanslijn.
        g.pose().pushMatrix();
        g.pose().translate(cx, koopY + koopH / 2F);
        g.pose().scale(knopPuls, knopPuls);
        int bx = -koopB / 2;
        int by = -koopH / 2;
        g.fill(bx - 3, by - 3, bx + koopB + 3, by + koopH + 3, GOUD);
        g.fill(bx - 1, by - 1, bx + koopB + 1, by + koopH + 1, GOUD_DONKER);
        g.fill(bx, by, bx + koopB, by + koopH, boven ? 0xFF3BE05A : 0xFF20B23E);
        g.fill(bx, by, bx + koopB, by + 4, 0x60FFFFFF);
        g.pose().popMatrix();
        midden(g, font, Component.translatable("vadsrijk.opslag.vip.koop").withStyle(ChatFormatting.BOLD),
                cx, koopY + koopH / 2 - (int) (9.900001F * knopPuls), 2.2F * knopPuls, 0xFFFFFFFF);

        // Rode pijl die op de koop-knop wijst en heen en weer beweegt.
        int bob = (int) (Math.abs(Math.sin(sec * 7)) * 12);
        int punt = koopX - 10 - bob;
        int ay = koopY + koopH / 2;
        // Keeps the shaft at least 14 px from the left edge, inside the gold border.
        int staart = Math.max(14, punt - 70);
        g.fill(staart, ay - 5, punt - 14, ay + 6, ROOD);
        // Builds the arrowhead from 16 one-pixel columns that narrow by 2 px each, from 31 px tall
        // down to the tip at punt.
        for (int i = 0; i < 16; i++) {
            g.fill(punt - 16 + i, ay - 15 + i, punt - 15 + i, ay + 16 - i, ROOD);
        }
        g.fill(staart, ay - 5, staart + 3, ay + 6, 0xFFB01010);

        // Scheef stickertje op de hoek van de knop.
        g.pose().pushMatrix();
        g.pose().translate(koopX + koopB - 6, koopY - 4);
        // Tilts the sticker about -14 degrees, wobbling by 4 degrees either way.
        g.pose().rotate((float) Math.toRadians(-14 + Math.sin(sec * 5) * 4));
        Component sticker = Component.translatable("vadsrijk.opslag.vip.sticker").withStyle(ChatFormatting.BOLD);
        int sw = font.width(sticker) + 10;
        g.fill(-sw / 2 - 1, -9, sw / 2 + 1, 9, 0xFFFFFFFF);
        g.fill(-sw / 2, -8, sw / 2, 8, 0xFFFF2A6A);
        g.text(font, sticker, -font.width(sticker) / 2, -4, 0xFFFFFFFF, false);
        g.pose().popMatrix();

        // Weigerlink onder de knop.
        Component nee = Component.translatable("vadsrijk.opslag.vip.nee").withStyle(ChatFormatting.UNDERLINE);
        neeB = font.width(nee);
        neeH = 10;
        neeX = cx - neeB / 2;
        neeY = koopY + koopH + 10;
        g.text(font, nee, neeX, neeY, in(mx, my, neeX, neeY, neeB, neeH) ? 0xFFDDDDDD : 0xFF9A8AA8, false);

        // The fake buyer count rises by about 27 per second and wraps from 9998 back to 9000.
        Component kopers = Component.translatable("vadsrijk.opslag.vip.kopers", String.valueOf(9000 + t / 37 % 999));
        g.text(font, kopers, cx - font.width(kopers) / 2, neeY + 14, 0xFFFFA0A0, true);
        Component alleen = Component.translatable("vadsrijk.opslag.vip.alleen").withStyle(ChatFormatting.ITALIC);
        g.text(font, alleen, cx - font.width(alleen) / 2, neeY + 26, GOUD_LICHT, true);

        // Parodie-melding onderaan.
        Component parodie = Component.translatable("vadsrijk.opslag.vip.parodie");
        g.text(font, parodie, cx - font.width(parodie) / 2, h - 18, 0xFFCFC0DA, false);
        g.pose().popMatrix();
    }

    private static void tekenBadge(GuiGraphicsExtractor g, Font font, Component badge, int x, int y, long t, int kleur) {
        // Alternates every 180 ms between the given colour and orange.
        boolean flits = (t / 180L % 2L == 0);
        int bw = font.width(badge) + 12;
        g.fill(x - 1, y - 1, x + bw + 1, y + 15, GOUD);
        g.fill(x, y, x + bw, y + 14, flits ? kleur : 0xFFFF7A1E);
        g.text(font, badge, x + 6, y + 3, 0xFFFFFFFF, true);
    }

    /**
     * Scales about (cx, y), so y is the text's top edge and it stays centred on cx at any scale.
     */
    private static void midden(GuiGraphicsExtractor g, Font font, Component c, int cx, int y, float schaal, int kleur) {
        g.pose().pushMatrix();
        g.pose().translate(cx, y);
        g.pose().scale(schaal, schaal);
        g.text(font, c, -font.width(c) / 2, 0, kleur, true);
        g.pose().popMatrix();
    }

    // ---------- dialoog ----------

    private void tekenDialoog(GuiGraphicsExtractor g, Font font, int w, int h, int mx, int my) {
        g.fill(-20, -20, w + 20, h + 20, 0x90000000);

        // The panel is at most 330 px wide, keeps a 10 px margin on narrow screens and sits 14 px
        // above the bottom.
        int sw = Math.min(330, w - 20);
        int sh = 112;
        int sx = (w - sw) / 2;
        int sy = h - sh - 14;
        g.fill(sx - 1, sy - 1, sx + sw + 1, sy + sh + 1, ROZE);
        g.fill(sx, sy, sx + sw, sy + sh, PANEEL);

        Component naam = Component.translatable("vadsrijk.opslag.vip.naam").withStyle(ChatFormatting.BOLD);
        int nw = font.width(naam) + 10;
        g.fill(sx + 8, sy + 4, sx + 8 + nw, sy + 17, ROZE);
        g.text(font, naam, sx + 13, sy + 7, 0xFF2A1420, false);
        g.text(font, Component.translatable("vadsrijk.opslag.vip.plek"), sx + 8 + nw + 5, sy + 7, 0xC0FFB6D8, false);

        int pic = 56;
        int px = sx + 8;
        int py = sy + 22;
        g.fill(px - 1, py - 1, px + pic + 1, py + pic + 1, 0xA0FFB6D8);
        g.fill(px, py, px + pic, py + pic, 0x30FFB6D8);
        LivingEntity guh = snoes();
        if (guh != null) {
            float tijd = (Util.getMillis() - dialoogStart) / 1000F;
            // An upward bounce of 0 to 2 px.
            int hop = -(int) Math.round(Math.abs(Math.sin(tijd * 4.5F)) * 2.0);
            // Divides out the entity's scale to get its unscaled height; the 0.01 floor prevents
            // division by zero.
            float hoog = guh.getBbHeight() / Math.max(0.01F, guh.getScale());
            int maat = Math.max(8, Math.round(pic / 1.65F));
            // Angles toward the cursor, softened by the 40 px divisor and clamped, so the Guh
            // follows the mouse only a little.
            float xHoek = Mth.clamp((float) Math.atan((px + pic / 2F - mx) / 40F), -0.55F, 0.55F);
            float yHoek = Mth.clamp((float) Math.atan((py + pic / 2F - my) / 40F), -0.35F, 0.35F);
            // The scissor clips the bouncing entity to the picture frame.
            g.enableScissor(px, py, px + pic, py + pic);
            InventoryScreen.renderEntityInInventoryFollowsAngle(g, px, py + hop, px + pic, py + pic + hop,
                    maat, 0.62F - hoog / 2F, xHoek, yHoek, guh);
            g.disableScissor();
        }

        // Tekstballon naast Guh.
        int bx = px + pic + 8;
        int by = py;
        int bw = sx + sw - 8 - bx;
        // With sh=112 the bubble is 60 px tall, leaving room for the name bar above and the
        // buttons below.
        int bh = sh - 22 - 30;
        g.fill(bx, by, bx + bw, by + bh, BALLON);
        g.fill(bx - 4, by + 12, bx, by + 18, BALLON);

        // Typemachine-effect.
        String tekst = Component.translatable("vadsrijk.opslag.vip.tekst", Spelers.munten(prijs)).getString();
        // Reveals one character every 22 ms, capped at the full length; 440 ms in, 20 characters
        // show.
        int zicht = (int) Math.min(tekst.length(), (Util.getMillis() - dialoogStart) / 22);
        int y = by + 5;
        // Wraps the visible part to the bubble width minus 10 px padding; the text is a plain
        // string, so styling is not kept.
        for (FormattedCharSequence regel : font.split(Component.literal(tekst.substring(0, zicht)), bw - 10)) {
            g.text(font, regel, bx + 5, y, TEKST, false);
            y += 10;
        }

        // De twee knoppen.
        dKnopB = (sw - 16 - pic - 8 - 6) / 2;
        dKnopH = 20;
        dKoopX = bx;
        dNeeX = bx + dKnopB + 6;
        // Both buttons sit 8 px above the panel's bottom edge.
        dKoopY = dNeeY = sy + sh - 8 - dKnopH;
        knop(g, font, Component.literal("1  ").append(Component.translatable("vadsrijk.opslag.vip.kopen")),
                dKoopX, dKoopY, dKnopB, dKnopH, in(mx, my, dKoopX, dKoopY, dKnopB, dKnopH), 0xFF6BD68A);
        knop(g, font, Component.literal("2  ").append(Component.translatable("vadsrijk.opslag.vip.nee_dank")),
                dNeeX, dNeeY, dKnopB, dKnopH, in(mx, my, dNeeX, dNeeY, dKnopB, dKnopH), 0xFFC8A8B8);
    }

    private static void knop(GuiGraphicsExtractor g, Font font, Component c, int x, int y, int b, int h, boolean boven, int streep) {
        // Hover turns the border white and lightens the fill; streep colours the left accent bar.
        g.fill(x - 1, y - 1, x + b + 1, y + h + 1, boven ? 0xFFFFFFFF : 0xFF7A4A66);
        g.fill(x, y, x + b, y + h, boven ? 0xFF5A2E48 : 0xFF3E2034);
        g.fill(x + 1, y + 1, x + 3, y + h - 1, streep);
        g.text(font, c, x + 8, y + (h - 8) / 2, 0xFFFFFFFF, false);
    }

    @Nullable
    private LivingEntity snoes() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return null;
        }
        // Creates a new entity when none is cached or the cached one belongs to a different level
        // object.
        if (this.snoes == null || this.snoes.level() != mc.level) {
            try {
                // Kept only if creation returns a GuhEntity; any other result leaves the field as
                // it was.
                if (((EntityType<?>) ModEntities.GUH.get()).create(mc.level, EntitySpawnReason.LOAD) instanceof GuhEntity e) {
                    e.wear(GuhClothes.RED_BOWTIE);
                    e.wear(GuhClothes.STRAW_HAT);
                    // Sets body, head and yaw all to 180 so the parts face the same way.
                    e.setYRot(180F);
                    e.yBodyRot = 180F;
                    e.yHeadRot = 180F;
                    this.snoes = e;
                }
            } catch (RuntimeException ignored) {
                // On failure null is returned, tekenDialoog skips the picture, and creation is
                // tried again next frame.
                this.snoes = null;
            }
        }
        return this.snoes;
    }

    private static boolean in(double mx, double my, int x, int y, int b, int h) {
        // Half-open test: the right and bottom edges fall outside the rectangle.
        return mx >= x && mx < x + b && my >= y && my < y + h;
    }

    // ---------- interactie ----------

    void klik(double mx, double my) {
        if (fase == Fase.GRAP) {
            // De echte knop doet niets; alles levert een weigering op.
            if (in(mx, my, koopX - 6, koopY - 6, koopB + 12, koopH + 12) || in(mx, my, neeX, neeY, neeB, neeH)) {
                // Restarts the 450 ms shake in tekenGrap.
                schud = Util.getMillis();
                geluid(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6F, 0.9F);
                geluid(SoundEvents.VILLAGER_NO, 1.4F, 0.5F);
                Minecraft mc = Minecraft.getInstance();
                if (mc.player != null) {
                    mc.player.sendOverlayMessage(
                            Component.translatable("vadsrijk.opslag.vip.niks").withStyle(ChatFormatting.LIGHT_PURPLE));
                }
            }
        } else if (fase == Fase.DIALOOG) {
            // Clicks that hit neither dialog button are ignored.
            if (in(mx, my, dKoopX, dKoopY, dKnopB, dKnopH)) {
                kopen();
            } else if (in(mx, my, dNeeX, dNeeY, dKnopB, dKnopH)) {
                nee();
            }
        }
    }

    /** Sneltoetsen: in de grap slaat Escape door naar de dialoog; in de dialoog kopen met 1/Enter, weigeren met 2/Escape. */
    void toets(int key) {
        // All other keys are ignored, as are all keys once fase is KLAAR.
        if (fase == Fase.GRAP) {
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                naarDialoog();
            }
        } else if (fase == Fase.DIALOOG) {
            if (key == GLFW.GLFW_KEY_1 || key == GLFW.GLFW_KEY_ENTER) {
                kopen();
            } else if (key == GLFW.GLFW_KEY_2 || key == GLFW.GLFW_KEY_ESCAPE) {
                nee();
            }
        }
    }

    private void kopen() {
        // fase is set before the callback, so actief is already false when koop runs.
        fase = Fase.KLAAR;
        koop.run();
    }

    private void nee() {
        fase = Fase.KLAAR;
        geluid(SoundEvents.BOOK_PAGE_TURN, 1.2F, 0.8F);
    }

    // ---------- kleuren ----------

    private static final int GOUD = 0xFFFFC83A;
    private static final int GOUD_LICHT = 0xFFFFF0A0;
    private static final int GOUD_DONKER = 0xFFB07A10;
    private static final int ROOD = 0xFFFF2A2A;
    private static final int PANEEL = 0xF0301A26;
    private static final int ROZE = 0xFFFFB6D8;
    private static final int BALLON = 0xFFFFF4F8;
    private static final int TEKST = 0xFF3A1C30;
    /**
     * Six colours, indexed by particle number for the confetti and by time for the title.
     */
    private static final int[] REGENBOOG = {0xFFFF3B3B, GOUD, 0xFFFFFF55, 0xFF55FF7F, 0xFF55D8FF, 0xFFFF7FE0};
}
