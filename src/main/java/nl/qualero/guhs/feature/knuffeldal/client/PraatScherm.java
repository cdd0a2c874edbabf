/*
 * Shows an NPC conversation sent by the server one page at a time and reports the chosen answer
 * back. toon is the entry point: empty data closes an open screen. Otherwise toon refills the open
 * screen if it is the same class and past accepts the data, or it opens a new screen. init builds
 * either a next-page button or the option buttons, and extractBackground draws the panel with the
 * name and wrapped text. The beantwoord flag lets at most one Keuze per conversation reach the
 * server: the chosen id through send, or -1 through onClose.
 */
package nl.qualero.guhs.feature.knuffeldal.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.verhaal.VerhaalPayloads;
import nl.qualero.guhs.taal.Tekst;

/**
 * Het praatscherm: een gesprek van een NPC (zie {@code Praat}), bladzijde voor bladzijde, met
 * de antwoordkeuzes op de laatste bladzijde. Een keuze gaat naar de server; dichtdoen zonder keuze
 * stuurt -1. Een andere {@link #stijl} kan voor sommige gesprekken een eigen scherm geven.
 */
public class PraatScherm extends Screen {

    /** Een eigen scherm voor dit gesprek, of null voor het gewone. */
    @Nullable
    public static BiFunction<Integer, CompoundTag, PraatScherm> stijl;

    /**
     * The panel and button width in pixels. init and extractBackground both centre on this width.
     */
    static final int BREED = 280;
    /**
     * The panel fill colour, in the ARGB form that g.fill expects.
     */
    static final int PANEEL = 0xE0201A24;

    protected final int npcId;
    /**
     * Not final, because toon swaps in new data when it reuses this screen.
     */
    protected CompoundTag data;
    /**
     * The index of the page being shown, starting at 0. toon resets it, and only the next-page
     * button raises it.
     */
    protected int pagina;
    /**
     * Set once a reply has been sent or the server has closed the screen, so onClose does not send
     * -1 as well.
     */
    private boolean beantwoord;

    public PraatScherm(int npcId, CompoundTag data) {
        super(Component.empty());
        this.npcId = npcId;
        this.data = data;
    }

    /** Toont een gesprek van de server; lege data doet het scherm dicht. */
    public static void toon(VerhaalPayloads.Gesprek g) {
        Minecraft mc = Minecraft.getInstance();
        CompoundTag d = g.data();
        // Empty data is the server's close signal. Setting beantwoord first stops onClose from
        // answering -1 to a conversation the server itself ended.
        if (d.isEmpty()) {
            if (mc.screen instanceof PraatScherm s) {
                s.beantwoord = true;
                s.onClose();
            }
            return;
        }
        // The speaker of the first page becomes npcId. If there are no pages or no Spreker, the
        // result is -1.
        int id = d.getListOrEmpty("Paginas").getCompoundOrEmpty(0).getIntOr("Spreker", -1);
        // The style hook may return its own subclass for this speaker and data, or null to use the
        // default screen.
        PraatScherm eigen = stijl == null ? null : stijl.apply(id, d);
        Class<?> soort = eigen == null ? PraatScherm.class : eigen.getClass();
        // Reuse requires the exact same class. For example, if a custom screen is open and the new
        // conversation wants the default one, the open screen is replaced, not refilled. On reuse,
        // npcId keeps its earlier value because it is final.
        if (mc.screen instanceof PraatScherm s && s.getClass() == soort && s.past(d)) {
            s.data = d;
            s.pagina = 0;
            s.beantwoord = false;
            // Reruns init so the buttons match page 0 of the new data.
            s.rebuildWidgets();
            return;
        }
        mc.setScreen(eigen != null ? eigen : new PraatScherm(id, d));
    }

    /** Mag dit scherm ook dit nieuwe gesprek tonen? */
    public boolean past(CompoundTag newData) {
        // The default accepts any conversation. A subclass can return false so that toon opens a
        // fresh screen instead.
        return true;
    }

    /** De bladzijden van het gesprek; zonder bladzijden is het gesprek zelf er één. */
    protected int paginas() {
        // For example, three pages give 3. Data without a Paginas list gives 1, and nu then reads
        // the data itself as that page.
        return Math.max(1, data.getListOrEmpty("Paginas").size());
    }

    protected boolean laatstePagina() {
        // Uses >= rather than ==, so a page index past the end still counts as the last page.
        return pagina >= paginas() - 1;
    }

    /** De bladzijde die nu te zien is. */
    protected CompoundTag nu() {
        ListTag l = data.getListOrEmpty("Paginas");
        // Clamps pagina to the last page, so an index beyond the list shows the last page rather
        // than an empty tag.
        return l.isEmpty() ? data : l.getCompoundOrEmpty(Math.min(pagina, l.size() - 1));
    }

    /** De tekst van een bladzijde, met zijn argumenten. */
    protected Component tekst(CompoundTag pg) {
        List<Object> args = new ArrayList<>();
        for (Tag t : pg.getListOrEmpty("Args")) {
            // Only compound entries become arguments, each read through Tekst.get under key A.
            // Other tag types are skipped, which moves the later arguments forward one position.
            if (t instanceof CompoundTag c) args.add(Tekst.get(c, "A"));
        }
        // A missing Tekst entry gives an empty translation key.
        return Component.translatable(pg.getStringOr("Tekst", ""), args.toArray());
    }

    /** Wie er op deze bladzijde spreekt, als die er is. */
    @Nullable
    protected LivingEntity portret() {
        Minecraft mc = Minecraft.getInstance();
        int id = nu().getIntOr("Spreker", -1);
        // Returns null when no level is loaded, when the id is negative, when the entity is
        // unknown, or when it is not a living entity.
        Entity e = mc.level == null || id < 0 ? null : mc.level.getEntity(id);
        return e instanceof LivingEntity l ? l : null;
    }

    /** Stuurt de keuze naar de server en doet het scherm dicht. */
    protected void send(int keuze) {
        // The flag is set before closing so that onClose does not send -1 after the real choice
        // has gone out.
        beantwoord = true;
        ClientPacketDistributor.sendToServer(new VerhaalPayloads.Keuze(keuze));
        onClose();
    }

    @Override
    protected void init() {
        int x = (width - BREED) / 2;
        // The buttons start 60 pixels above the bottom, just below the panel, which ends 64 pixels
        // above the bottom.
        int y = height - 60;
        // Until the last page only the arrow exists, so an option cannot be chosen early.
        if (!laatstePagina()) {
            addRenderableWidget(Button.builder(Component.literal(">"), b -> {
                // Rebuilding the widgets is what swaps the arrow for the option buttons when the
                // last page is reached.
                pagina++;
                rebuildWidgets();
            }).bounds(x + BREED - 30, y, 24, 20).build());
            return;
        }
        ListTag opties = data.getListOrEmpty("Opties");
        for (int i = 0; i < opties.size(); i++) {
            CompoundTag o = opties.getCompoundOrEmpty(i);
            // The Id falls back to the list index. For example, a third option without an Id sends
            // 2.
            int id = o.getIntOr("Id", i);
            // The options stack upward from y, with the last option at y and each earlier one 22
            // pixels higher. With three options they sit at y-44, y-22 and y.
            addRenderableWidget(Button.builder(Component.translatable(o.getStringOr("Tekst", "")), b -> send(id))
                    .bounds(x, y - 22 * (opties.size() - 1 - i), BREED, 20).build());
        }
    }

    /** De achtergrond achter het paneel. */
    protected void schermAchtergrond(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Subclasses override this hook to change only the backdrop. The panel, name and text are
        // still drawn on top of it.
        super.extractBackground(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        schermAchtergrond(g, mouseX, mouseY, partialTick);
        int x = (width - BREED) / 2;
        int y = height - 150;
        // The panel runs from 154 to 64 pixels above the bottom, with a 4-pixel margin around the
        // text area at the sides.
        g.fill(x - 4, y - 4, x + BREED + 4, height - 64, PANEEL);
        String naam = nu().getStringOr("Naam", "");
        // The name is a translation key drawn in its own colour. An empty name skips that line,
        // but the text still starts 14 pixels lower.
        if (!naam.isEmpty()) g.text(font, Component.translatable(naam), x, y, 0xFFFFD27F, false);
        int regel = y + 14;
        for (FormattedCharSequence r : font.split(tekst(nu()), BREED)) {
            g.text(font, r, x, regel, 0xFFFFFFFF, false);
            regel += 10;
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a singleplayer world running while the conversation is open.
        return false;
    }

    @Override
    public void onClose() {
        // Closing without a choice still answers, with -1.
        if (!beantwoord) {
            beantwoord = true;
            ClientPacketDistributor.sendToServer(new VerhaalPayloads.Keuze(-1));
        }
        super.onClose();
    }
}
