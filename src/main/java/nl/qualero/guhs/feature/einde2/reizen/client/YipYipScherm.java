/*
 * A popup asks a player riding Appa whether to depart for the destination in the "Doel" tag,
 * showing its name, an optional extra note and how many players ride along. Every way out ends in
 * at most one YipYip answer to the server: the buttons, the auto-close in tick and removed all
 * check and set the shared gestuurd flag. tick follows whether the player sits on Appa, and init
 * recomputes the left and top that drawing uses.
 */
package nl.qualero.guhs.feature.einde2.reizen.client;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.einde2.appa.AppaGuhEntity;
import nl.qualero.guhs.feature.einde2.reizen.E2ReizenPayloads;

/**
 * Het scherm dat een speler op Appa krijgt voor vertrek: het doel, het aantal spelers aan boord
 * en twee knoppen. Yip yip stuurt "ja"; de andere knop, of dichtgaan zonder te kiezen, stuurt "nee".
 */
public class YipYipScherm extends Screen {
    private static final int W = 260;
    private static final int H = 104;
    private static final int PANEL = 0xF0202A3A;
    private static final int BORDER = 0xFFF2C46B;
    private static final int TEXT = 0xFFFFF2DC;

    /**
     * Read once in the constructor; an absent "Doel" gives an empty tag, not null.
     */
    private final CompoundTag doel;
    private boolean gestuurd;

    private int left;
    private int top;
    /**
     * zatOp stays true once the player has been seen on Appa; wacht counts ticks since opening.
     */
    private boolean zatOp;
    private int wacht;

    public YipYipScherm(CompoundTag data) {
        super(Component.translatable("gui.guhs.einde2_reizen.yip.titel"));
        this.doel = data.getCompoundOrEmpty("Doel");
    }

    @Override
    protected void init() {
        clearWidgets();
        // Centres the panel, e.g. a 427-wide screen gives left (427 - 260) / 2 = 83.
        left = (width - W) / 2;
        top = (height - H) / 2;
        addRenderableWidget(Button.builder(Component.translatable("gui.guhs.einde2_reizen.yip.knop")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), b -> stuur(true))
                .bounds(left + 10, top + H - 28, 130, 20).build());
        // Right-aligned: it starts at left + 150 and ends 10 pixels inside the right edge, on the
        // same row as the yes button (top + 76).
        addRenderableWidget(Button.builder(Component.translatable("gui.guhs.einde2_reizen.yip.niet"), b -> stuur(false))
                .bounds(left + W - 10 - 100, top + H - 28, 100, 20).build());
    }

    private void stuur(boolean gaan) {
        if (!gestuurd) {
            gestuurd = true;
            ClientPacketDistributor.sendToServer(new E2ReizenPayloads.YipYip(gaan));
        }
        // Closes even when an answer was already sent; removed then sees gestuurd set and sends
        // nothing more.
        onClose();
    }

    @Override
    public void tick() {
        super.tick();
        // Zit de speler op Appa?
        Player p = Minecraft.getInstance().player;
        boolean op = p != null && p.getVehicle() instanceof AppaGuhEntity;
        zatOp |= op;
        // Afgestapt, of na 60 ticks nog steeds niet op Appa: dan sluit het scherm als "nee".
        wacht++;
        // A player who never mounts closes as "no" on tick 61; one who mounted and then dismounts
        // closes on the next tick.
        if (!op && (zatOp || wacht > 60)) {
            stuur(false);
        }
    }

    @Override
    public void removed() {
        // Closing without a choice, e.g. with Escape, still sends "no".
        if (!gestuurd) {
            gestuurd = true;
            ClientPacketDistributor.sendToServer(new E2ReizenPayloads.YipYip(false));
        }
        super.removed();
    }

    private int aanBoord() {
        Player p = Minecraft.getInstance().player;
        // Counts only players among Appa's passengers; 0 when the local player is not riding.
        if (p != null && p.getVehicle() instanceof AppaGuhEntity appa) {
            int n = 0;
            for (Entity e : appa.getPassengers()) {
                if (e instanceof Player) {
                    n++;
                }
            }
            return n;
        }
        return 0;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        g.fill(left - 1, top - 1, left + W + 1, top + H + 1, BORDER);
        g.fill(left, top, left + W, top + H, PANEL);
        g.text(font, title.copy().withStyle(ChatFormatting.BOLD), left + 10, top + 8, 0xFFFFD27A, false);
        MutableComponent naar = Component.translatable("gui.guhs.einde2_reizen.yip.naar",
                E2ReizenClient.naam(doel).withStyle(ChatFormatting.AQUA));
        Component extra = E2ReizenClient.extra(doel);
        if (extra != null) {
            naar.append(Component.literal(" ")).append(extra.copy().withStyle(ChatFormatting.GRAY));
        }
        int y = top + 22;
        for (FormattedCharSequence r : font.split(naar, W - 20)) {
            // Caps the destination text at two lines (y = 22 and 32 below top); a third line at 42
            // is dropped.
            if (y > top + 34) {
                break;
            }
            g.text(font, r, left + 10, y, TEXT, false);
            y += 10;
        }
        // Het aantal spelers aan boord, hoogstens twee regels.
        Component boord = Component.translatable("gui.guhs.einde2_reizen.yip.aan_boord", aanBoord());
        List<FormattedCharSequence> regels = font.split(boord, W - 20);
        for (int i = 0; i < regels.size() && i < 2; i++) {
            // Rows at top + 46 and top + 56 stay above the buttons.
            g.text(font, regels.get(i), left + 10, top + 46 + i * 10, 0xFFB8C4D8, false);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running in singleplayer, so tick keeps tracking whether the player is
        // mounted.
        return false;
    }
}
