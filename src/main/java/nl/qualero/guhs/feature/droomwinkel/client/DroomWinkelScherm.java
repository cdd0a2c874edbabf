package nl.qualero.guhs.feature.droomwinkel.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.droomwinkel.DroomWinkel;
import nl.qualero.guhs.feature.droomwinkel.DroomWinkelPayloads;
import nl.qualero.guhs.storage.Nbt;
import nl.qualero.guhs.taal.Tekst;

/**
 * Het winkel-boek van de droomwinkel: het saldo in droomzand, een tab per groep, en per aanbod het
 * icoon, de naam, de uitleg en een koopknop. De stand komt van de server; een koop gaat terug als
 * {@link DroomWinkelPayloads.Koop}.
 */
public class DroomWinkelScherm extends Screen {

    static final int W = 300, H = 214;
    /** Zoveel aanbod past er op één bladzijde. */
    static final int PER_PAGINA = 6;
    static final int RIJ = 26;

    private static final int RAND = 0xFFB9A4F0, PANEEL = 0xF0F8F5FF, KOP = 0xFFE6DEFF,
            DONKER = 0xFF3E2A7A, LICHT = 0xFF8A78B8;

    private CompoundTag data;
    private int groep;
    private int pagina;
    private int left, top;

    public DroomWinkelScherm(CompoundTag data) {
        super(Component.translatable("gui.guhs.droomwinkel.titel"));
        this.data = data;
    }

    /** Een nieuwe stand van de server: het scherm bouwt zich opnieuw op, op dezelfde tab. */
    public void update(CompoundTag nieuw) {
        data = nieuw;
        rebuildWidgets();
    }

    /** Het aanbod in de gekozen groep. */
    private List<CompoundTag> aanbod() {
        String g = DroomWinkel.GROEPEN.get(groep);
        List<CompoundTag> uit = new ArrayList<>();
        for (Tag t : data.getListOrEmpty("Aanbod")) {
            if (t instanceof CompoundTag c && g.equals(c.getStringOr("Groep", ""))) uit.add(c);
        }
        return uit;
    }

    private int paginas() {
        return Math.max(1, (aanbod().size() + PER_PAGINA - 1) / PER_PAGINA);
    }

    @Override
    protected void init() {
        left = (width - W) / 2;
        top = (height - H) / 2;
        pagina = Math.min(pagina, paginas() - 1);

        int tb = (W - 16) / DroomWinkel.GROEPEN.size();
        for (int i = 0; i < DroomWinkel.GROEPEN.size(); i++) {
            final int g = i;
            Button tab = Button.builder(Component.translatable("gui.guhs.droomwinkel.groep." + DroomWinkel.GROEPEN.get(i)),
                    b -> {
                        groep = g;
                        pagina = 0;
                        rebuildWidgets();
                    }).bounds(left + 8 + i * tb, top + 20, tb - 2, 16).build();
            tab.active = i != groep;
            addRenderableWidget(tab);
        }

        // De koopknop is alleen actief als de server zegt dat het kan.
        List<CompoundTag> lijst = aanbod();
        for (int i = 0; i < PER_PAGINA; i++) {
            int n = pagina * PER_PAGINA + i;
            if (n >= lijst.size()) break;
            CompoundTag a = lijst.get(n);
            String id = a.getStringOr("Id", "");
            Button koop = Button.builder(Component.translatable("gui.guhs.droomwinkel.koop", a.getIntOr("Prijs", 0)),
                    b -> ClientPacketDistributor.sendToServer(new DroomWinkelPayloads.Koop(id)))
                    .bounds(left + W - 70, top + 42 + i * RIJ, 60, 18).build();
            koop.active = a.getIntOr("Kan", DroomWinkel.Uitkomst.MISLUKT.ordinal()) == DroomWinkel.Uitkomst.OK.ordinal();
            addRenderableWidget(koop);
        }

        Button terug = Button.builder(Component.literal("<"), b -> {
            pagina--;
            rebuildWidgets();
        }).bounds(left + 8, top + H - 22, 20, 18).build();
        terug.active = pagina > 0;
        addRenderableWidget(terug);
        Button verder = Button.builder(Component.literal(">"), b -> {
            pagina++;
            rebuildWidgets();
        }).bounds(left + 60, top + H - 22, 20, 18).build();
        verder.active = pagina < paginas() - 1;
        addRenderableWidget(verder);
        addRenderableWidget(Button.builder(Component.translatable("gui.guhs.droomwinkel.sluit"), b -> onClose())
                .bounds(left + W - 58, top + H - 22, 50, 18).build());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        g.fill(left - 1, top - 1, left + W + 1, top + H + 1, RAND);
        g.fill(left, top, left + W, top + H, PANEEL);
        g.fill(left, top, left + W, top + 18, KOP);
        g.text(font, title.copy().withStyle(ChatFormatting.BOLD), left + 8, top + 5, DONKER, false);
        Component saldo = Component.translatable("gui.guhs.droomwinkel.saldo", data.getIntOr("Saldo", 0));
        g.text(font, saldo, left + W - 8 - font.width(saldo), top + 5, DONKER, false);

        List<CompoundTag> lijst = aanbod();
        var reg = Minecraft.getInstance().level == null ? null : Minecraft.getInstance().level.registryAccess();
        for (int i = 0; i < PER_PAGINA; i++) {
            int n = pagina * PER_PAGINA + i;
            if (n >= lijst.size()) break;
            CompoundTag a = lijst.get(n);
            int y = top + 42 + i * RIJ;
            ItemStack icoon = reg == null ? ItemStack.EMPTY : Nbt.parseStack(reg, a.getCompoundOrEmpty("Icoon"));
            if (!icoon.isEmpty()) g.item(icoon, left + 10, y + 1);
            g.text(font, Tekst.get(a, "Naam"), left + 30, y, DONKER, false);
            // Onder de naam: hoe vaak gekocht als er een maximum is, anders de uitleg.
            int max = a.getIntOr("Max", 0);
            Component onder = max > 0
                    ? Component.translatable("gui.guhs.droomwinkel.gekocht_van", a.getIntOr("Gekocht", 0), max)
                    : Tekst.get(a, "Uitleg");
            g.text(font, onder, left + 30, y + 10, LICHT, false);
        }

        if (data.contains("Melding")) {
            g.text(font, Tekst.get(data, "Melding"), left + 90, top + H - 17, DONKER, false);
        }
        g.text(font, Component.literal((pagina + 1) + "/" + paginas()), left + 34, top + H - 17, LICHT, false);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
