/*
 * Shows the pepernoten shop, with one row per Waar value giving icon, name, first line of
 * explanation, price and a buy button, plus a close button. Buy buttons only send WinkelKoop with
 * the ware's ordinal; the server replies through stand(), which updates the balance, flashes the
 * affected row for 20 ticks and re-enables the buttons. Buttons, rows and prices are all indexed
 * by the Waar ordinal, so the layout in init() and the drawing in extractBackground() rely on the
 * same order.
 */
package nl.qualero.guhs.feature.guhwinter.spellen.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.guhwinter.spellen.GuhwinterWinkel;
import nl.qualero.guhs.feature.guhwinter.spellen.SpelBrug;
import nl.qualero.guhs.feature.guhwinter.spellen.SpellenPayloads;

/**
 * De winkel waar pepernoten worden uitgegeven: per waar een rij met prijs en een koopknop.
 */
public class WinkelScherm extends Screen {

    private static final int WIDTH = 300;
    private static final int RIJ = 26;
    private static final int RAND = 0xFFE0384C;
    private static final int PANEEL = 0xF0FFF4E6;
    private static final int TEKST = 0xFF3A1E2E;
    private static final int DOF = 0xFF8A6A5A;

    private int pepernoten;
    /**
     * Copied from the open payload; prijs() falls back to the ware's own price for ordinals this
     * list does not cover.
     */
    private final List<Integer> prijzen;

    private final List<Button> knoppen = new ArrayList<>();
    private int left;
    private int topY;
    private int hoog;
    /**
     * Ordinal of the row to flash, or -1 for none; it only shows while flitsTicks is above zero.
     */
    private int flits = -1;
    private int flitsTicks;
    private boolean flitsGoed;

    public WinkelScherm(SpellenPayloads.WinkelOpen p) {
        super(Component.translatable("gui.guhs.guhwinter_spellen.winkel.titel"));
        this.pepernoten = p.pepernoten();
        this.prijzen = new ArrayList<>(p.prijzen());
    }

    /**
     * Called with the server's answer to a purchase attempt. knoppenBij() follows so the buttons
     * match the new balance.
     */
    public void stand(SpellenPayloads.WinkelStand s) {
        this.pepernoten = s.pepernoten();
        this.flits = s.waar();
        this.flitsGoed = s.gelukt();
        this.flitsTicks = 20;
        knoppenBij();
    }

    private int prijs(GuhwinterWinkel.Waar w) {
        return w.ordinal() < prijzen.size() ? prijzen.get(w.ordinal()) : w.prijs;
    }

    @Override
    protected void init() {
        int n = GuhwinterWinkel.Waar.values().length;
        // Panel height: 40 for the header, 26 per row and 30 for the close button. Example: with 4
        // wares, 40 + 104 + 30 = 174.
        hoog = 40 + n * RIJ + 30;
        left = (this.width - WIDTH) / 2;
        // Keeps the panel at least 4 pixels from the top on small screens.
        topY = Math.max(4, (this.height - hoog) / 2);
        // init() runs again on resize, so the old buttons are dropped and knoppen again matches
        // the ordinals one to one.
        knoppen.clear();
        for (GuhwinterWinkel.Waar w : GuhwinterWinkel.Waar.values()) {
            int y = topY + 34 + w.ordinal() * RIJ;
            Button b = addRenderableWidget(Button.builder(
                            Component.translatable("gui.guhs.guhwinter_spellen.winkel.koop"),
                            knop -> ClientPacketDistributor.sendToServer(
                                    new SpellenPayloads.WinkelKoop(w.ordinal())))
                    .bounds(left + WIDTH - 54, y + 3, 46, 18)
                    .build());
            knoppen.add(b);
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.guhs.guhwinter_spellen.winkel.doei"), knop -> onClose())
                .bounds(left + WIDTH / 2 - 40, topY + hoog - 26, 80, 20)
                .build());
        // Runs after the buttons exist, so a reopened or resized screen starts with the
        // unaffordable buttons disabled.
        knoppenBij();
    }

    private void knoppenBij() {
        for (GuhwinterWinkel.Waar w : GuhwinterWinkel.Waar.values()) {
            if (w.ordinal() < knoppen.size()) {
                // A button is active only when the balance covers the price, the same rule that
                // colours the price red in the drawing code.
                knoppen.get(w.ordinal()).active = pepernoten >= prijs(w);
            }
        }
    }

    @Override
    public void tick() {
        if (flitsTicks > 0) {
            flitsTicks--;
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        g.fill(left - 2, topY - 2, left + WIDTH + 2, topY + hoog + 2, RAND);
        g.fill(left, topY, left + WIDTH, topY + hoog, PANEEL);
        // Een gestreepte rand bovenaan.
        for (int x = left; x < left + WIDTH; x += 16) {
            // Draws 8-pixel blocks every 16 pixels, with the last block clipped at the panel's
            // right edge.
            g.fill(x, topY, Math.min(x + 8, left + WIDTH), topY + 6, RAND);
        }
        g.text(font, title.copy().withStyle(ChatFormatting.BOLD),
                left + 10, topY + 12, RAND, false);
        // Het aantal pepernoten rechtsboven.
        String naam = Minecraft.getInstance().player != null
                ? Minecraft.getInstance().player.getGameProfile().name() : "Guh";
        ItemStack noot = SpelBrug.pepernoot() != null
                ? new ItemStack(SpelBrug.pepernoot())
                : ItemStack.EMPTY;
        String jij = Integer.toString(pepernoten);
        int jx = left + WIDTH - 10 - font.width(jij);
        g.text(font, jij, jx, topY + 12, TEKST, false);
        if (!noot.isEmpty()) {
            g.item(noot, jx - 18, topY + 8);
        }
        for (GuhwinterWinkel.Waar w : GuhwinterWinkel.Waar.values()) {
            int y = topY + 34 + w.ordinal() * RIJ;
            // Na een aankooppoging flitst de rij: groen als het lukte, anders rood.
            if (flits == w.ordinal() && flitsTicks > 0) {
                // Translucent green for a successful purchase, red otherwise; other rows alternate
                // with a faint stripe on even ordinals.
                g.fill(left + 4, y, left + WIDTH - 4, y + RIJ - 2, flitsGoed ? 0x6060D070 : 0x60E0384C);
            } else if (w.ordinal() % 2 == 0) {
                g.fill(left + 4, y, left + WIDTH - 4, y + RIJ - 2, 0x20E0384C);
            }
            // The displayed item is built from the player's name, or from "Guh" when no player is
            // present.
            g.item(w.maak(naam), left + 8, y + 4);
            g.text(font, Component.translatable("gui.guhs.guhwinter_spellen.winkel." + w.id)
                            .withStyle(ChatFormatting.BOLD),
                    left + 30, y + 3, TEKST, false);
            // Alleen de eerste regel van de uitleg.
            List<FormattedCharSequence> uitleg = font.split(
                    Component.translatable("gui.guhs.guhwinter_spellen.winkel." + w.id + ".uitleg"), 160);
            if (!uitleg.isEmpty()) {
                g.text(font, uitleg.get(0), left + 30, y + 13, DOF, false);
            }
            // De prijs met een kleine pepernoot ervoor; rood als je te weinig hebt.
            String prijs = Integer.toString(prijs(w));
            int px = left + WIDTH - 62 - font.width(prijs);
            g.text(font, prijs, px, y + 8,
                    pepernoten >= prijs(w) ? TEKST : 0xFFB04040, false);
            if (!noot.isEmpty()) {
                g.pose().pushMatrix();
                g.pose().translate(px - 12, y + 6);
                // Scales the 16-pixel item icon down to 10 pixels to sit in front of the price.
                g.pose().scale(0.625F, 0.625F);
                g.item(noot, 0, 0);
                g.pose().popMatrix();
            }
            // Tooltip met de naam van de waar boven het icoontje.
            if (mouseX >= left + 8 && mouseX < left + 24 && mouseY >= y + 4 && mouseY < y + 20) {
                g.setTooltipForNextFrame(font, w.maak(naam).getHoverName(), mouseX, mouseY);
            }
        }
        // Zonder pepernoot-item een melding onderaan.
        if (noot.isEmpty()) {
            g.text(font, Component.translatable("gui.guhs.guhwinter_spellen.geen_pepernoot")
                            .withStyle(ChatFormatting.ITALIC),
                    left + 10, topY + hoog - 40, DOF, false);
        }
    }
}
