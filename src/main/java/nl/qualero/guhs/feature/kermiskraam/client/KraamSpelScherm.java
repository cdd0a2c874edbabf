/*
 * Runs one stall round entirely on the client: fishing, throwing at cans or shooting, chosen by
 * the Kraam passed in. tick moves the parts and timers, and left clicks score and count turns.
 * einde freezes the game and sends the score with the round seed in a Klaar packet. The result
 * stays up for SLUIT_NA ticks before the screen closes itself. removed sends -1 only when nothing
 * was sent yet, so no screen sends a second Klaar.
 */
package nl.qualero.guhs.feature.kermiskraam.client;

import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.kermiskraam.Kraam;
import nl.qualero.guhs.feature.kermiskraam.KraamPayloads;
import nl.qualero.guhs.registry.ModItems;

/**
 * Het scherm voor de drie kermisspellen: vissen, blikken gooien en schieten.
 * Aan het einde gaat de score naar de server, die de prijs bepaalt.
 */
public class KraamSpelScherm extends Screen {

    private static final int W = 240;
    private static final int H = 176;
    private static final int RAND = 0xFFE85C84;
    private static final int PANEEL = 0xF02C1C30;
    private static final int VELD = 0xFF4A3248;
    private static final int TEKST = 0xFFFFF0FA;
    private static final int DOF = 0xFFC8A8C0;

    private static final int GOUD = 0xFFFFD65A;

    /** Aantal guhtjes in de ring bij het vissen. */
    private static final int GUHTJES = 8;
    /** Worpen bij het vissen en de blikken. */
    private static final int WORPEN = 3;
    /** Aantal knabbels bij het schieten. */
    private static final int KNABBELS = 10;
    /** Tikken dat een knabbel blijft staan, min het aantal beurten. */
    private static final int KNABBEL_TIJD = 26;
    /** Tikken rust tussen twee knabbels. */
    private static final int PAUZE = 5;
    /** Tikken dat de uitslag blijft staan voordat het scherm sluit. */
    private static final int SLUIT_NA = 50;

    /** Stralen van de ring bij het vissen. */
    private static final double RING_X = 80.0;
    private static final double RING_Y = 40.0;
    /** Hoe dicht een guhtje bij de haak moet zijn, in radialen. */
    private static final double VANG = 0.16;
    /** Hoek van de haak: bovenaan de ring. */
    private static final double HAAK = -Math.PI / 2;

    private final Kraam kraam;
    private final long seed;
    /**
     * Values are drawn in a fixed order, eight in the constructor and then one x and y pair per
     * knabbel, so the same seed always gives the same layout.
     */
    private final Random rng; // uit de seed: welke guhtjes al weg zijn en waar de knabbels komen

    private int left;
    private int top;

    /**
     * Counts calls to tick since the screen opened, and all the timing fields below are measured
     * in this count.
     */
    private int ticks;
    private int score;
    /** De hoeveelste knabbel of worp. */
    private int beurt;
    /** Tick waarop het spel eindigde, -1 zolang het loopt. */
    private int klaar = -1;
    /**
     * Set before the first Klaar goes out, so that removed does not send another one.
     */
    private boolean verstuurd;

    // Vissen
    private final boolean[] weg = new boolean[GUHTJES];
    private double hoek;
    private double snelheid = 0.055;

    // Blikken
    /** Stand van de wijzer, tussen -1 en 1. */
    private double marker;
    private double fase;
    private double armSnelheid = 0.13;
    /** Hoeveel blikken de laatste worp omgooide, -1 voor de eerste worp. */
    private int laatsteTreffer = -1;

    // Schieten
    private int doelX;
    private int doelY;
    /** Tick waarop de knabbel verdwijnt. 0 als er geen staat. */
    private int doelTot;
    /** Tick waarop de volgende knabbel erin mag. */
    private int pauzeTot;

    public KraamSpelScherm(Kraam kraam, long seed) {
        super(Component.translatable("gui.guhs.kermiskraam." + kraam.id + ".titel"));
        this.kraam = kraam;
        this.seed = seed;

        // Zelfde seed, zelfde rijtje.
        rng = new Random(seed);
        for (var i = 0; i < GUHTJES; i++) {
            weg[i] = rng.nextInt(4) == 0; // ongeveer een kwart is al weg
        }

        // Eerste knabbel pas na een seconde
        pauzeTot = 20;
    }

    @Override
    protected void init() {
        // Runs again on every resize, so the panel stays centred; all drawing and click positions
        // are taken relative to left and top.
        left = (width - W) / 2;
        top = (height - H) / 2;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Kortste hoek tussen twee hoeken, in radialen. Altijd positief. */
    private static double gat(double a, double b) {
        // Works in degrees so Mth.wrapDegrees can fold the difference into one turn: a = 0.1 and b
        // = 2π - 0.1 differ by about -348.5°, which wraps to 11.5° and returns 0.2.
        return Math.abs(Mth.wrapDegrees(Math.toDegrees(a - b))) * Math.PI / 180;
    }

    @Override
    public void tick() {
        ticks++;

        // Once klaar is set the game logic stops, and the screen waits 50 ticks, 2.5 seconds,
        // before closing, which in turn runs removed.
        if (klaar >= 0) {
            // Uitslag even laten staan, dan sluiten
            if (ticks - klaar >= SLUIT_NA && minecraft != null) {
                minecraft.setScreen(null);
            }
            return;
        }

        switch (kraam) {
            case Kraam.VISSEN -> hoek += snelheid;
            case Kraam.BLIKKEN -> {
                fase += armSnelheid;
                marker = Math.sin(fase);
            }
            case Kraam.SCHIETEN -> tickSchieten();
            default -> {}
        }
    }

    private void tickSchieten() {
        // doelTot is 0 only while no knabbel is up; the first one appears at tick 20 at the
        // earliest, so a live deadline is always above 0.
        if (doelTot > 0 && ticks >= doelTot) {
            // Niet geraakt: door naar de volgende
            volgendeKnabbel();
        } else if (doelTot == 0 && ticks >= pauzeTot) {
            // The top-left corner of a knabbel lands with x from 16 to 203 and y from 40 to 127
            // inside the panel, which leaves room for the 16-pixel item.
            doelX = 16 + rng.nextInt(W - 52);
            doelY = 40 + rng.nextInt(H - 88);
            // With beurt counting from 0, the first knabbel stays 26 ticks and the tenth stays 17.
            doelTot = ticks + KNABBEL_TIJD - beurt; // elke beurt een tik korter
        }
    }

    private void volgendeKnabbel() {
        doelTot = 0;
        // A hit and a miss both count as a turn, and the next knabbel may appear after PAUZE
        // ticks.
        pauzeTot = ticks + PAUZE;
        if (++beurt >= KNABBELS) {
            einde();
        }
    }

    private void einde() {
        klaar = ticks;
        verstuurd = true;
        ClientPacketDistributor.sendToServer(new KraamPayloads.Klaar(seed, score));
    }

    private void geluid(float toon) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, toon));
    }

    // Invoer

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The base screen sees the click first; after the end, and for any button other than the
        // left one, the click is not consumed.
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        if (klaar >= 0 || event.button() != 0) {
            return false;
        }
        switch (kraam) {
            case VISSEN -> klikVissen();
            case BLIKKEN -> klikBlikken();
            case SCHIETEN -> klikSchieten(event.x() - left, event.y() - top);
            default -> {}
        }
        return true;
    }

    private void klikVissen() {
        var raak = false;
        // At most one guhtje is caught per throw, the first by index that lies within VANG of the
        // hook. Neighbours sit 45° apart, well over twice 0.16 rad, so two can never both qualify.
        for (var i = 0; i < GUHTJES && !raak; i++) {
            if (weg[i]) {
                continue;
            }
            var positie = hoek + i * Math.PI * 2 / GUHTJES;
            if (gat(positie, HAAK) < VANG) {
                weg[i] = true;
                raak = true;
            }
        }
        score += raak ? 1 : 0;
        geluid(raak ? 1.6f : 0.7f);
        snelheid += 0.015; // na elke worp draait de ring sneller
        // Three throws end the game whether they hit or not, so fishing scores from 0 to 3.
        if (++beurt >= WORPEN) {
            einde();
        }
    }

    private void klikBlikken() {
        // Hoe dichter de wijzer bij het midden, hoe meer blikken om
        var af = Math.abs(marker);
        // These thresholds match the zones drawn in tekenBlikken: a marker of -0.2 gives af 0.2,
        // which is below 0.25, so two cans fall.
        var blikken = af < 0.08 ? 3 : af < 0.25 ? 2 : af < 0.5 ? 1 : 0;
        laatsteTreffer = blikken;
        score = Math.min(kraam.hoogste, score + blikken);
        geluid(0.7f + blikken * 0.3f);
        armSnelheid += 0.03;
        // The game also ends before the third throw once every can is down, that is, once the
        // score reaches hoogste.
        if (++beurt >= WORPEN || score >= kraam.hoogste) {
            einde();
        }
    }

    private void klikSchieten(double x, double y) {
        // Raak binnen 12 pixels van het midden van de knabbel
        if (doelTot > 0 && Math.hypot(x - doelX - 8, y - doelY - 8) <= 12) {
            // The knabbel item is 16 pixels square at doelX, doelY, so its centre lies 8 further
            // on each axis; a click 9 right of and 8 below that centre is 12.04 away and misses.
            score++;
            geluid(1.5f);
            volgendeKnabbel();
        }
    }

    @Override
    public void removed() {
        // Gesloten voor het einde: de server krijgt -1
        if (!verstuurd) {
            // This covers every close before einde ran, and for a -1 score the server hands out
            // nothing for the round.
            verstuurd = true;
            ClientPacketDistributor.sendToServer(new KraamPayloads.Klaar(seed, -1));
        }
        super.removed();
    }

    // Tekenen

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);

        g.fill(left - 1, top - 1, left + W + 1, top + H + 1, RAND);
        g.fill(left, top, left + W, top + H, PANEEL);

        // Streepjes bovenaan
        for (var x = 0; x < W; x += 16) {
            g.fill(left + x, top, left + Math.min(W, x + 8), top + 6, 0xFFFFF4E0);
            g.fill(left + x + 8, top, left + Math.min(W, x + 16), top + 6, 0xFFE85C84);
        }

        // Titel
        g.centeredText(font, title.copy().withStyle(ChatFormatting.BOLD), width / 2, top + 10, TEKST);

        // Speelveld
        g.fill(left + 8, top + 24, left + W - 8, top + H - 22, VELD);

        // Uitleg onderaan
        g.centeredText(font, Component.translatable("gui.guhs.kermiskraam." + kraam.id + ".uitleg"), width / 2, top + H - 16, DOF);

        // Na het einde staat alles stil
        var t = klaar >= 0 ? 0 : partialTick;
        // After the end the partial tick is 0, so moving parts are drawn where the last tick left
        // them instead of running on.
        switch (kraam) {
            case Kraam.VISSEN -> tekenVissen(g, t);
            case Kraam.BLIKKEN -> tekenBlikken(g, t);
            case Kraam.SCHIETEN -> tekenSchieten(g);
            default -> {}
        }

        // Score linksboven
        var scoreTekst = Component.translatable("gui.guhs.kermiskraam.score", this.score, kraam.hoogste);
        g.text(font, scoreTekst, left + 12, top + 28, GOUD, false);

        // Uitslag
        if (klaar >= 0) {
            g.fill(left + 40, top + 70, left + W - 40, top + 104, 0xE0000000);
            // These are the same thresholds as prijs on the server, so perfect, goed and jammer
            // match two bons, one bon and a knabbel.
            var uit = score >= kraam.hoogste ? "perfect" : score * 2 >= kraam.hoogste ? "goed" : "jammer";
            g.centeredText(font, Component.translatable("gui.guhs.kermiskraam.einde." + uit), width / 2, top + 83, GOUD);
        }
    }

    /** Tekent een guhtje: lijf, twee oren en twee ogen. */
    private void guhtje(GuiGraphicsExtractor g, int x, int y, int kleur) {
        g.fill(x - 5, y - 4, x + 5, y + 4, kleur);
        g.fill(x - 5, y - 7, x - 2, y - 4, kleur);
        g.fill(x + 2, y - 7, x + 5, y - 4, kleur);
        g.fill(x - 3, y - 2, x - 1, y, 0xFF201018);
        g.fill(x + 1, y - 2, x + 3, y, 0xFF201018);
    }

    private void tekenVissen(GuiGraphicsExtractor g, float t) {
        var cx = left + W / 2;
        var cy = top + 92;

        // Water
        g.fill(cx - 96, cy - 50, cx + 96, cy + 50, 0xFF3C78C8);

        for (var i = 0; i < GUHTJES; i++) {
            if (weg[i]) {
                continue;
            }
            // Adding snelheid times the partial tick turns the ring smoothly between ticks, with
            // the same spacing klikVissen uses when it tests for a catch.
            var positie = hoek + snelheid * t + i * Math.PI * 2 / GUHTJES;
            guhtje(g, cx + (int) (Math.cos(positie) * RING_X), cy + (int) (Math.sin(positie) * RING_Y), 0xFFFFB0CC);
        }

        // De lijn en de haak
        var eendX = cx;
        // The hook sits at the top of the ellipse, RING_Y above its centre, which is the HAAK
        // angle that klikVissen tests against.
        var eendBasis = cy - (int) RING_Y;
        g.fill(eendX, top + 24, eendX + 1, eendBasis - 2, 0xFFE0E0E0);
        g.fill(eendX - 2, eendBasis - 2, eendX + 3, eendBasis, GOUD);

        g.text(font, Component.translatable("gui.guhs.kermiskraam.worpen", WORPEN - beurt), left + W - 70, top + 28, TEKST, false);
    }

    private void tekenBlikken(GuiGraphicsExtractor g, float t) {
        var cx = left + W / 2;

        // Stapel van de blikken die nog staan
        var staan = kraam.hoogste - score;
        var i = 0;
        // Six cans are stacked three, two and one, and i counts from the bottom row, so the top
        // cans vanish first; with four standing, the bottom row and one middle can are drawn.
        for (var rij = 3; rij >= 1; rij--) {
            for (var k = 0; k < rij; k++, i++) {
                if (i >= staan) {
                    continue;
                }
                var x = cx - rij * 10 + k * 20;
                var y = top + 118 - (3 - rij) * 22 - 26;
                g.fill(x + 2, y, x + 18, y + 20, 0xFFC0C8D0);
                g.fill(x + 2, y + 6, x + 18, y + 14, 0xFFE85C84);
            }
        }

        // Balk met zones, smaller naar het midden toe
        var balk = 90;
        var y = top + 132;
        // The zone half-widths are 1, 0.5, 0.25 and 0.08 of balk, the same fractions klikBlikken
        // applies to the marker.
        g.fill(cx - balk, y, cx + balk, y + 10, 0xFF803040);
        g.fill(cx - (int) (balk * 0.5), y, cx + (int) (balk * 0.5), y + 10, 0xFFC08030);
        g.fill(cx - (int) (balk * 0.25), y, cx + (int) (balk * 0.25), y + 10, 0xFFD8C040);
        g.fill(cx - (int) (balk * 0.08), y, cx + (int) (balk * 0.08), y + 10, 0xFF60D080);

        // De wijzer
        var m = klaar >= 0 ? marker : Math.sin(fase + armSnelheid * t);
        // Between ticks the pointer is recomputed from the interpolated phase; after the end the
        // stored marker is used, which is where the last throw was judged.
        g.fill(cx + (int) (m * balk) - 1, y - 2, cx + (int) (m * balk) + 1, y + 12, 0xFFFFFFFF);

        g.text(font, Component.translatable("gui.guhs.kermiskraam.worpen", WORPEN - beurt), left + W - 70, top + 28, TEKST, false);
        if (laatsteTreffer >= 0) {
            g.text(font, Component.translatable("gui.guhs.kermiskraam.blikken_om", laatsteTreffer), left + 12, top + 40, DOF, false);
        }
    }

    private void tekenSchieten(GuiGraphicsExtractor g) {
        if (doelTot > 0) {
            g.fill(left + doelX - 3, top + doelY - 3, left + doelX + 19, top + doelY + 19, 0xFFE85C84);
            g.fill(left + doelX - 1, top + doelY - 1, left + doelX + 17, top + doelY + 17, 0xFFFFF4E0);
            g.item(new ItemStack(ModItems.KAAS_KNABBELS.get()), left + doelX, top + doelY);
        }
        g.text(font, Component.translatable("gui.guhs.kermiskraam.knabbels_over", KNABBELS - beurt), left + W - 90, top + 28, TEKST, false);
    }
}
