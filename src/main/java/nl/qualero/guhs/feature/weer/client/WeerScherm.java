/*
 * Client screen that lays out one button per weather in a three-column grid and sends the player's
 * pick to the server. A weather counts as available when it is marked always available or its id
 * is in the unlocked list from the open payload. Unavailable weathers get a grey "? " label and a
 * hint tooltip naming their source, and their buttons are disabled. Clicking an enabled button
 * sends a Kies payload, stores the pick locally and rebuilds the widgets so the star follows it.
 * The background draws the panel, a status line and a coloured strip under each button, using the
 * same grid maths as init.
 */
package nl.qualero.guhs.feature.weer.client;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.weer.WeerPayloads;
import nl.qualero.guhs.feature.weer.Weertje;

/**
 * Screen for picking the weather; locked weathers are shown but cannot be picked.
 */
public class WeerScherm extends Screen {

    private static final int W = 284;
    private static final int KOLOMMEN = 3;
    private static final int KNOP_B = 86;
    private static final int KNOP_H = 20;
    private static final int GAP = 4;

    private static final int KLEUR_RAND = 0xFFB98CFF;
    private static final int KLEUR_PANEEL = 0xFFF8F4FF;
    private static final int KLEUR_TITEL = 0xFF5A3C8A;
    private static final int KLEUR_SUB = 0xFF8A7AB0;

    private final WeerPayloads.Open open;
    /**
     * Copied into a HashSet so heeft can test ids with a quick contains lookup.
     */
    private final Set<String> ontgrendeld;
    /**
     * Starts from the index the server sent. It is updated on click without waiting for the server
     * to confirm.
     */
    private Weertje gekozen;
    /**
     * left, top and hoogte are computed in init and read again when the background is drawn.
     */
    private int left;
    private int top;
    private int hoogte;

    public WeerScherm(WeerPayloads.Open open) {
        super(Component.translatable("block.guhs.weer_vadser"));
        this.open = open;
        this.ontgrendeld = new HashSet<>(open.ontgrendeld());
        this.gekozen = Weertje.byIndex(open.weertje());
    }

    private boolean heeft(Weertje w) {
        return w.altijd || ontgrendeld.contains(w.id());
    }

    @Override
    protected void init() {
        Weertje[] alle = Weertje.values();
        // Ceiling division gives the number of rows, e.g. 7 weathers give (7 + 2) / 3 = 3 rows.
        int rijen = (alle.length + KOLOMMEN - 1) / KOLOMMEN;

        // 46 px of header for the title at +8, the subtitle at +24 and the buttons from +42, then
        // 24 px per row, then 26 px for the close button. Three rows give 46 + 72 + 26 = 144.
        hoogte = 46 + rijen * (KNOP_H + GAP) + 26;
        left = (width - W) / 2;
        top = (height - hoogte) / 2;

        // The grid is 3 * 86 + 2 * 4 = 266 px wide, so centring it in 284 px puts x0 at left + 9.
        int x0 = left + (W - (KOLOMMEN * KNOP_B + (KOLOMMEN - 1) * GAP)) / 2;
        for (int i = 0; i < alle.length; i++) {
            Weertje w = alle[i];
            // Button i goes in column i % 3 and row i / 3. For example, i = 4 lands at x0 + 90,
            // top + 42 + 24.
            int x = x0 + (i % KOLOMMEN) * (KNOP_B + GAP);
            int y = top + 42 + (i / KOLOMMEN) * (KNOP_H + GAP);

            boolean mag = heeft(w);
            Component label = mag
                    ? Component.literal(w == gekozen ? "★ " : "").append(Component.translatable(w.key()))
                    : Component.literal("? ").append(Component.translatable(w.key())).withStyle(ChatFormatting.GRAY);

            Button b = Button.builder(label, k -> kies(w))
                    .bounds(x, y, KNOP_B, KNOP_H)
                    .tooltip(Tooltip.create(mag
                            ? Component.translatable(w.key() + ".uitleg")
                            : Component.translatable("gui.guhs.weer.slot_hint",
                                    Component.translatable(w.key() + ".bron"))))
                    .build();
            // A disabled button never calls kies, so a locked weather cannot be sent from this
            // screen.
            b.active = mag;
            addRenderableWidget(b);
        }

        addRenderableWidget(Button.builder(Component.translatable("gui.guhs.piep.menu.doei"),
                        k -> onClose())
                .bounds(left + W / 2 - 40, top + hoogte - 24, 80, 18)
                .build());
    }

    private void kies(Weertje w) {
        // Sends the block position from the open payload and the weather's ordinal, not its id.
        ClientPacketDistributor.sendToServer(new WeerPayloads.Kies(open.pos(), w.ordinal()));
        gekozen = w;
        // rebuildWidgets runs init again, so every label and tooltip is recreated from the new
        // choice.
        rebuildWidgets(); // the little star moves
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        // The border colour fills 2 px past each edge, and the panel is then painted over its
        // middle.
        g.fill(left - 2, top - 2, left + W + 2, top + hoogte + 2, KLEUR_RAND);
        g.fill(left, top, left + W, top + hoogte, KLEUR_PANEEL);

        Component titel = Component.literal("☁ ")
                .append(Component.translatable("block.guhs.weer_vadser"))
                .append(" ☁");
        g.text(font, titel.getString(), left + (W - font.width(titel)) / 2, top + 8, KLEUR_TITEL, false);

        Component sub;
        // The status line is "off" for NORMAAL. Otherwise, with kracht it is "on" with the weather
        // name and radius, and without it it shows the cost.
        if (gekozen == Weertje.NORMAAL) {
            sub = Component.translatable("gui.guhs.weer.scherm.uit");
        } else if (open.kracht()) {
            sub = Component.translatable("gui.guhs.weer.scherm.aan",
                    Component.translatable(gekozen.key()), open.straal());
        } else {
            sub = Component.translatable("gui.guhs.weer.scherm.slaapt", open.kosten());
        }
        // Trimmed to W - 16 so the text stays inside the 8 px margins on both sides.
        g.text(font, font.plainSubstrByWidth(sub.getString(), W - 16), left + 8, top + 24, KLEUR_SUB, false);

        // A bit of colour: each unlocked weather wears its sign.
        Weertje[] alle = Weertje.values();
        // This must match the grid in init, or the strips drift away from their buttons.
        int x0 = left + (W - (KOLOMMEN * KNOP_B + (KOLOMMEN - 1) * GAP)) / 2;
        for (int i = 0; i < alle.length; i++) {
            int x = x0 + (i % KOLOMMEN) * (KNOP_B + GAP);
            int y = top + 42 + (i / KOLOMMEN) * (KNOP_H + GAP);
            // A 2 px strip just below each button, inset 2 px at both ends. Locked weathers get a
            // light grey strip instead of their own colour.
            g.fill(x + 2, y + KNOP_H, x + KNOP_B - 2, y + KNOP_H + 2,
                    heeft(alle[i]) ? alle[i].kleur : 0xFFCCCCCC);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }
}
