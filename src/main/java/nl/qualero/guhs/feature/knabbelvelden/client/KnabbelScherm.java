/*
 * Client screen that lists creatures in two columns, home and the fields, built from a CompoundTag
 * the server sends. The constructor and update() parse that tag into Kaart records. filter() then
 * rebuilds each column's visible list from the type filter, the search text and the sort order,
 * and refreshes which buttons are enabled. Clicking a card toggles its id in the column's
 * selection set. The arrow and travel buttons send KnabbelPayloads.Actie packets with the portal
 * position. If a selected home card has a non-empty bezig value, a confirmation panel stored in
 * vraag blocks the cards and most buttons until ja or nee is pressed.
 */
package nl.qualero.guhs.feature.knabbelvelden.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhPersonality;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.band.client.AndereVadsjesTab;
import nl.qualero.guhs.feature.band.client.GuhPop;
import nl.qualero.guhs.feature.gids.client.GidsTekst;
import nl.qualero.guhs.feature.knabbelvelden.KnabbelPayloads;
import nl.qualero.guhs.registry.ModItems;
import nl.qualero.guhs.registry.ModSounds;
import nl.qualero.guhs.taal.Tekst;

/**
 * Overzicht van alle guhs thuis en in De Knabbelvelden, in een raster met
 * nummer, naam en popje; zoek, filter, sorteer, en stuur ze met de
 * pijlknoppen heen en weer. Rechts staan de details van de aangeklikte kaart.
 */
public class KnabbelScherm extends Screen {

    /**
     * Colours are 32-bit ARGB with alpha in the top byte, so the F6 alpha of PANEEL lets a little
     * of the background show through.
     */
    static final int PANEEL = 0xF6FFF8F0;
    static final int RAND = 0xFFF2C14E;
    static final int KOP = 0xFFFFE08A;
    static final int ROZE = 0xFFE0629E;
    static final int DONKER = 0xFF5A2A48;
    static final int GRIJS = 0xFF9A7890;
    static final int ORANJE = 0xFFD9822B;
    static final int VAK = 0xFFFFFBFD;
    static final int VAK_RAND = 0xFFF4C6DC;
    static final int GEKOZEN = 0xFFFFD6EA;

    /** Hoe groot één tegel is. */
    private static final int CW = 58;
    /**
     * Tiles are placed CW and CH apart, but kaart() draws each one 3 px smaller, which leaves the
     * gap between neighbouring cards.
     */
    private static final int CH = 72;

    /** Hoe de kaarten gesorteerd worden — nummer is de standaard. */
    enum Sorteer { NUMMER, NAAM, VACHT, DATUM }

    /** Thuis en de velden, naast elkaar. */
    private final Kolom thuis = new Kolom(false);
    /**
     * Both columns use the same Kolom code; the boolean picks the column's heading, colours and
     * selection rule.
     */
    private final Kolom velden = new Kolom(true);

    /**
     * The sort button steps through the constants in declaration order and wraps back to NUMMER.
     */
    private Sorteer sorteer = Sorteer.NUMMER;
    /** Welke soort je ziet; leeg = alles. */
    private String soortFilter = "";

    /**
     * Stays null until init() runs, which is why werkKnoppenBij() checks it before use.
     */
    private Button soortKnop;

    private EditBox zoek;
    private Button stuurKnop;
    private Button haalKnop;
    private Button reisKnop;
    private Button sorteerKnop;
    private Button jaKnop;
    private Button neeKnop;

    /**
     * The last tag received from the server; besides the two lists it provides Pos, InVelden and
     * Dag.
     */
    private CompoundTag data;
    /**
     * Panel bounds and the detail-panel and column offsets; they are all recomputed in init() on
     * every resize.
     */
    private int left;
    private int top;
    private int w;
    private int h;
    private int detailX;
    private int detailW;
    private int kolomY;

    /** De guh waarvan je de details ziet ({@code null} = niemand). */
    @Nullable
    private Kaart focus;

    /** Popjes per kaart, gecachet. */
    private final Map<UUID, GuhEntity> poppen = new HashMap<>();

    /**
     * A server message shows while meldingTijd is above zero; update() sets it to 120 and tick()
     * counts it down.
     */
    private Component melding;
    private int meldingTijd;
    /**
     * Tick counter copied into each puppet's tickCount so the puppets animate while the screen is
     * open.
     */
    private int tijd;
    /** De draaistand van het popje (graden), instelbaar met slepen. */
    private float draai = 25f;

    /** De keuze die nog bevestigd moet worden, omdat er iemand bezig is. */
    @Nullable
    private List<Kaart> vraag;

    /**
     * update() runs before init(), so zoek and the buttons are still null here; filter() then
     * treats the search as empty and werkKnoppenBij() returns early.
     */
    public KnabbelScherm(CompoundTag data) {
        super(Component.translatable("gui.guhs.knabbelvelden.scherm.titel"));
        update(data);
    }

    /** Neemt de nieuwe lijsten van de server over. */
    public void update(CompoundTag nieuw) {
        // Replaces both lists completely; any selections whose ids disappear are pruned later in
        // filter().
        this.data = nieuw;
        this.lees(thuis, nieuw.getListOrEmpty("Thuis"), false);
        this.lees(velden, nieuw.getListOrEmpty("Velden"), true);
        if (nieuw.contains("Melding")) {
            this.melding = Tekst.get(nieuw, "Melding");
            this.meldingTijd = 120;
        }
        // Focus is looked up again by id in the column the old card belonged to, so a guh that
        // moved to the other column loses focus.
        if (this.focus != null) {
            Kaart f = this.focus;
            this.focus = null;
            for (Kaart k : (f.velden() ? velden : thuis).alle) {
                if (k.id().equals(f.id())) this.focus = k;
            }
        }
        // A pending question refers to old Kaart objects, so any server update cancels it and the
        // player has to choose again.
        this.vraag = null;
        this.filter();
    }

    /**
     * Entries without a readable Id are skipped. Missing fields default to Nr 0, Sinds -1, Soort
     * "guh", empty bezig/niet strings and an empty plek.
     */
    private static void lees(Kolom kolom, List<Tag> lijst, boolean inVelden) {
        kolom.alle.clear();
        for (Tag raw : lijst) {
            CompoundTag t = (CompoundTag) raw;
            UUID id = t.read("Id", UUIDUtil.CODEC).orElse(null);
            if (id == null) continue;
            kolom.alle.add(new Kaart(id, t.getIntOr("Nr", 0), Tekst.get(t, "Naam"),
                t.getCompoundOrEmpty("Looks"), t.getLongOr("Sinds", -1L),
                t.getStringOr("Bezig", ""), t.getStringOr("Niet", ""),
                t.getBooleanOr("Onderweg", false), inVelden,
                t.getStringOr("Soort", "guh"),
                t.contains("Plek") ? Tekst.get(t, "Plek") : Component.empty()));
        }
    }

    /**
     * Runs on every search keystroke, sort or type change and server update.
     */
    private void filter() {
        this.thuis.filter();
        this.velden.filter();
        this.werkKnoppenBij();
    }

    /**
     * Pos is a packed block position; the same long is sent back unchanged in every Actie.
     */
    private BlockPos portaal() {
        return BlockPos.of(this.data.getLongOr("Pos", 0));
    }

    @Override
    protected void init() {
        // Example for a 480×240 window: w = min(472, max(340, 384)) = 384 and h = min(232,
        // max(214, 192)) = 214, so small windows still get at least 340×214 unless that exceeds
        // the window minus 8.
        this.w = Math.min(this.width - 8, Math.max(340, (int) (this.width * 0.8f)));
        this.h = Math.min(this.height - 8, Math.max(214, (int) (this.height * 0.8f)));
        this.left = (this.width - this.w) / 2;
        this.top = (this.height - this.h) / 2;
        // With w = 384, 22% is 84, which the clamp raises to 110.
        this.detailW = Mth.clamp((int) (this.w * 0.22f), 110, 170);
        int mid = 30;
        // The two columns share what is left after the margins, the detail panel and the 30 px
        // middle gap: (384 − 20 − 110 − 8 − 30) / 2 = 108.
        int kolomW = (this.w - 20 - this.detailW - 8 - mid) / 2;
        this.kolomY = this.top + 52;
        // With h = 214 this gives 214 − 52 − 46 = 116, so each list area is 104 px high after its
        // 12 px heading. That fits one 72 px row of tiles.
        int kolomH = this.h - (this.kolomY - this.top) - 12 - 34;
        this.thuis.x = this.left + 10;
        this.velden.x = this.thuis.x + kolomW + mid;
        this.thuis.w = this.velden.w = kolomW;
        this.thuis.y = this.velden.y = this.kolomY + 12;
        this.thuis.h = this.velden.h = kolomH - 12;
        // The detail panel starts 8 px to the right of the fields column.
        this.detailX = this.velden.x + kolomW + 8;

        this.zoek = new EditBox(this.font, this.left + 10, this.top + 33,
            Math.min(150, kolomW - 4), 14, Component.translatable("gui.guhs.knabbelvelden.scherm.zoek"));
        this.zoek.setHint(Component.translatable("gui.guhs.knabbelvelden.scherm.zoek").withStyle(ChatFormatting.GRAY));
        this.zoek.setMaxLength(40);
        // Every change to the text refilters both columns straight away.
        this.zoek.setResponder(s -> this.filter());
        this.addRenderableWidget(this.zoek);

        this.sorteerKnop = this.addRenderableWidget(Button.builder(this.sorteerTekst(), b -> {
            // Example: from DATUM, (3 + 1) % 4 = 0 wraps back to NUMMER.
            this.sorteer = Sorteer.values()[(this.sorteer.ordinal() + 1) % Sorteer.values().length];
            b.setMessage(this.sorteerTekst());
            this.filter();
        }).bounds(this.zoek.getX() + this.zoek.getWidth() + 6, this.top + 32, 110, 16).build());

        // Wisselt door de soorten heen.
        this.soortKnop = this.addRenderableWidget(Button.builder(this.soortTekst(), b -> {
            // soorten() resets soortFilter to "" when that type no longer exists, and "" is always
            // at index 0, so indexOf never returns −1 here. With ["", "guh", "x"] and filter
            // "guh", the next value is "x".
            List<String> soorten = this.soorten();
            int i = soorten.indexOf(this.soortFilter);
            this.soortFilter = soorten.get((i + 1) % soorten.size());
            b.setMessage(this.soortTekst());
            this.filter();
        }).bounds(this.sorteerKnop.getX() + this.sorteerKnop.getWidth() + 4, this.top + 32, 120, 16).build());

        // Centres the 22 px arrow buttons in the 30 px gap between the columns, 4 px from each
        // side, one above and one below the vertical middle.
        int mx = this.thuis.x + kolomW + (mid - 22) / 2;
        int my = this.thuis.y + this.thuis.h / 2;
        this.stuurKnop = this.addRenderableWidget(Button.builder(Component.literal("\u2192"), b -> this.stuur())
            .tooltip(Tooltip.create(Component.translatable("gui.guhs.knabbelvelden.scherm.stuur")))
            .bounds(mx, my - 24, 22, 20).build());
        this.haalKnop = this.addRenderableWidget(Button.builder(Component.literal("\u2190"), b -> this.haal())
            .tooltip(Tooltip.create(Component.translatable("gui.guhs.knabbelvelden.scherm.haal")))
            .bounds(mx, my + 4, 22, 20).build());

        // Read only once in init(), so the travel button's label and direction stay fixed until
        // the screen is rebuilt.
        boolean inVelden = this.data.getBooleanOr("InVelden", false);
        this.reisKnop = this.addRenderableWidget(Button.builder(
                Component.translatable(inVelden ? "gui.guhs.knabbelvelden.scherm.naar_huis" : "gui.guhs.knabbelvelden.scherm.naar_velden"),
                b -> this.reis(inVelden))
            .bounds(this.left + (this.w - 200) / 2, this.top + this.h - 28, 200, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.guhs.knuffeldal.doei"), b -> this.onClose())
            .bounds(this.left + 10, this.top + this.h - 28, 70, 20).build());

        // The same centred 240×90 box that vraagPaneel() draws; ja and nee sit side by side near
        // its bottom edge.
        int vx = this.left + (this.w - 240) / 2;
        int vy = this.top + (this.h - 90) / 2;
        // The pending list is cleared before sending, so the confirmed action goes out once with
        // bevestigd set to true.
        this.jaKnop = this.addRenderableWidget(Button.builder(Component.translatable("gui.guhs.knabbelvelden.scherm.vraag.ja"), b -> {
            List<Kaart> v = this.vraag;
            this.vraag = null;
            if (v != null) this.verstuur(v, true);
            this.werkKnoppenBij();
        }).bounds(vx + 10, vy + 62, 105, 20).build());
        this.neeKnop = this.addRenderableWidget(Button.builder(Component.translatable("gui.guhs.knabbelvelden.scherm.vraag.nee"), b -> {
            this.vraag = null;
            this.werkKnoppenBij();
        }).bounds(vx + 125, vy + 62, 105, 20).build());

        // Runs again now that the buttons exist, so their active and visible states match the
        // current data.
        this.filter();
    }

    /** Alle soorten om op te filteren: eerst alles, dan guh, dan de rest
        op volgorde. */
    private List<String> soorten() {
        // "" (all) always comes first. "guh" is added once if any card is a guh, and the other
        // types follow in TreeSet order.
        List<String> uit = new ArrayList<>(List.of(""));
        TreeSet<String> rest = new TreeSet<>();
        for (Kolom k : List.of(this.thuis, this.velden)) {
            for (Kaart c : k.alle) {
                if (c.maatje()) rest.add(c.soort());
                else if (!uit.contains("guh")) uit.add("guh");
            }
        }
        uit.addAll(rest);
        // A side effect: a filter whose type is gone from both lists falls back to showing
        // everything.
        if (!uit.contains(this.soortFilter)) this.soortFilter = "";
        return uit;
    }

    /**
     * The label is "all", "guh" or the species name from AndereVadsjesTab, wrapped in one shared
     * translation.
     */
    private Component soortTekst() {
        Component wat = this.soortFilter.isEmpty()
            ? Component.translatable("gui.guhs.knabbelvelden.scherm.soort.alles")
            : "guh".equals(this.soortFilter)
                ? Component.translatable("gui.guhs.knabbelvelden.scherm.soort.guh")
                : AndereVadsjesTab.soortNaam(this.soortFilter);
        return Component.translatable("gui.guhs.knabbelvelden.scherm.soort", wat);
    }

    /**
     * The translation key is built from the lower-case enum name, so renaming a constant needs a
     * matching language entry.
     */
    private Component sorteerTekst() {
        return Component.translatable("gui.guhs.knabbelvelden.scherm.sorteer",
            Component.translatable("gui.guhs.knabbelvelden.sorteer." + this.sorteer.name().toLowerCase(Locale.ROOT)));
    }

    /**
     * While a question is open every action button is disabled and only ja and nee are visible.
     */
    private void werkKnoppenBij() {
        if (this.stuurKnop == null) return;
        boolean v = this.vraag != null;
        // Sending is enabled when at least one selected home card has an empty niet value.
        this.stuurKnop.active = !v && this.thuis.gekozen.stream().anyMatch(id -> kaart(this.thuis, id) != null
            && kaart(this.thuis, id).niet().isEmpty());
        this.haalKnop.active = !v && !this.velden.gekozen.isEmpty();
        this.jaKnop.visible = this.neeKnop.visible = v;
        this.reisKnop.active = !v;
        this.sorteerKnop.active = !v;
        if (this.soortKnop != null) this.soortKnop.active = !v;
    }

    /**
     * Linear search by id in the column's full list, not its filtered one; returns null when the
     * id is no longer present.
     */
    @Nullable
    private static Kaart kaart(Kolom k, UUID id) {
        for (Kaart c : k.alle) if (c.id().equals(id)) return c;
        return null;
    }

    /**
     * Keeps only selected home cards that are allowed and not already on the way. If any of them
     * is busy, the list is stored in vraag for confirmation instead of being sent.
     */
    private void stuur() {
        List<Kaart> kies = new ArrayList<>();
        for (UUID id : this.thuis.gekozen) {
            Kaart k = kaart(this.thuis, id);
            if (k != null && k.niet().isEmpty() && !k.onderweg()) kies.add(k);
        }
        if (kies.isEmpty()) return;
        if (kies.stream().anyMatch(k -> !k.bezig().isEmpty())) {
            this.vraag = kies;
            this.werkKnoppenBij();
            return;
        }
        this.verstuur(kies, false);
    }

    /**
     * The selection is cleared here, but the lists only change once the server replies and
     * update() runs.
     */
    private void verstuur(List<Kaart> kies, boolean bevestigd) {
        List<UUID> ids = new ArrayList<>();
        for (Kaart k : kies) ids.add(k.id());
        this.thuis.gekozen.clear();
        ClientPacketDistributor.sendToServer(new KnabbelPayloads.Actie(this.portaal().asLong(), 0, ids, bevestigd));
    }

    /**
     * The ids are copied into a new list before the set is cleared, and they keep click order
     * because the set is a LinkedHashSet. The packet uses action code 1.
     */
    private void haal() {
        if (this.velden.gekozen.isEmpty()) return;
        List<UUID> ids = new ArrayList<>(this.velden.gekozen);
        this.velden.gekozen.clear();
        ClientPacketDistributor.sendToServer(new KnabbelPayloads.Actie(this.portaal().asLong(), 1, ids, false));
    }

    /**
     * Action code 3 is sent when naarHuis is true and 2 otherwise, with no ids. The screen closes
     * without waiting for a reply.
     */
    private void reis(boolean naarHuis) {
        ClientPacketDistributor.sendToServer(new KnabbelPayloads.Actie(this.portaal().asLong(), naarHuis ? 3 : 2, List.of(), false));
        this.onClose();
    }

    /**
     * While a question is open, card clicks are ignored and the event goes to the widgets, so ja
     * and nee still work.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (this.vraag == null) {
            for (Kolom k : List.of(this.thuis, this.velden)) {
                Kaart c = k.onder(event.x(), event.y());
                if (c != null) {
                    // Klikken kiest of ontkiest; thuis kun je kaarten die niet
                    // mogen niet kiezen, maar je ziet wel hun details.
                    if (!k.gekozen.remove(c.id()) && (k.velden || c.niet().isEmpty())) {
                        k.gekozen.add(c.id());
                    }
                    this.focus = c;
                    this.werkKnoppenBij();
                    this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(ModSounds.GUH_HAPPY.get(), 1.6f, 0.25f));
                    return true;
                }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    /** Slepen in het vak draait het popje. */
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Only drags inside the top 100 px of the detail panel turn the puppet: each pixel of
        // horizontal movement adds 2.5 degrees.
        if (event.x() >= this.detailX && event.x() < this.detailX + this.detailW
            && event.y() >= this.kolomY && event.y() < this.kolomY + 100) {
            this.draai += (float) dx * 2.5f;
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Scroll is counted in rows. Scrolling up (positive sy) lowers it by one, and the result
        // is clamped to 0..maxScroll().
        for (Kolom k : List.of(this.thuis, this.velden)) {
            if (mx >= k.x && mx < k.x + k.w && my >= k.y && my < k.y + k.h) {
                k.scroll = Mth.clamp(k.scroll - (int) Math.signum(sy), 0, k.maxScroll());
                return true;
            }
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While the search box has focus it takes every key except code 256, which goes to the
        // base screen.
        if (this.zoek != null && this.zoek.isFocused() && event.key() != 256) {
            this.zoek.keyPressed(event);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Three nested fills make a 2 px frame: the outer RAND ring, a lighter 1 px ring, then the
        // panel.
        super.extractBackground(g, mouseX, mouseY, partialTick);
        g.fill(this.left - 2, this.top - 2, this.left + this.w + 2, this.top + this.h + 2, RAND);
        g.fill(this.left - 1, this.top - 1, this.left + this.w + 1, this.top + this.h + 1, 0xFFFFE9A8);
        g.fill(this.left, this.top, this.left + this.w, this.top + this.h, PANEEL);
        g.fillGradient(this.left, this.top, this.left + this.w, this.top + 30, GEKOZEN, PANEEL);

        // Wolkjes onderaan het paneel.
        for (int i = 0; i * 34 + 20 < this.w; i++) {
            // One cloud every 34 px along the bottom edge; with w = 384 the loop runs for i =
            // 0..10, which is 11 clouds.
            int cx = this.left + 18 + i * 34;
            int cy = this.top + this.h - 3;
            g.fill(cx - 11, cy - 5, cx + 11, cy, 0x40FFFFFF);
            g.fill(cx - 6, cy - 9, cx + 6, cy - 5, 0x40FFFFFF);
        }

        Component titel = Component.literal("\u2601 ").append(this.title).append(" \u2601").withStyle(ChatFormatting.BOLD);
        g.text(this.font, titel, this.left + (this.w - this.font.width(titel)) / 2, this.top + 7, ROZE, false);
        Component sub = Component.translatable("gui.guhs.knabbelvelden.scherm.sub");
        GidsTekst.passend(g, sub, this.left + (this.w - Math.min(this.font.width(sub), this.w - 20)) / 2,
            this.top + 19, this.w - 20, 1f, GRIJS, false);

        // The heading counts every card in the column, not just the ones the filter leaves
        // visible.
        for (Kolom k : List.of(this.thuis, this.velden)) {
            Component kop = Component.translatable(
                k.velden ? "gui.guhs.knabbelvelden.scherm.velden" : "gui.guhs.knabbelvelden.scherm.thuis",
                k.alle.size());
            GidsTekst.passend(g, kop.copy().withStyle(ChatFormatting.BOLD), k.x + 2, this.kolomY + 1, k.w - 4, 1f,
                k.velden ? 0xFFC0901A : DONKER, false);
            g.fill(k.x - 1, k.y - 1, k.x + k.w + 1, k.y + k.h + 1, VAK_RAND);
            g.fill(k.x, k.y, k.x + k.w, k.y + k.h, k.velden ? 0xFFFFF8E2 : VAK);
        }
        // Paneeltje voor de details, rechts van de lijsten.
        g.fill(this.detailX - 1, this.kolomY - 1, this.detailX + this.detailW + 1, this.thuis.y + this.thuis.h + 1, VAK_RAND);
        // The detail background runs from the heading line down to the bottom of the lists, level
        // with both columns.
        g.fillGradient(this.detailX, this.kolomY, this.detailX + this.detailW, this.thuis.y + this.thuis.h, 0xFFE8F4FF, 0xFFFFE6F2);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Widgets are drawn first; cards, details and any dialog are drawn over them.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // At most one column can have a card under the mouse; the last non-null result is the one
        // used for the tooltip.
        Kaart over = null;
        for (Kolom k : List.of(this.thuis, this.velden)) {
            Kaart o = this.kolom(g, k, mouseX, mouseY);
            if (o != null) over = o;
        }
        this.detail(g);
        if (this.melding != null && this.meldingTijd > 0) {
            int mw = this.font.width(this.melding);
            // The message ends 12 px from the right edge but never starts left of the sort
            // button's right side plus 8.
            int mx = Math.max(this.sorteerKnop.getX() + this.sorteerKnop.getWidth() + 8, this.left + this.w - 12 - mw);
            GidsTekst.passend(g, this.melding, mx, this.top + 36, this.left + this.w - 10 - mx, 1f, 0xFFB07A10, false);
        }
        if (this.vraag != null) {
            this.vraagPaneel(g);
            // Drawn a second time so the two buttons show on top of the dialog's translucent
            // overlay.
            this.jaKnop.extractRenderState(g, mouseX, mouseY, partialTick);
            this.neeKnop.extractRenderState(g, mouseX, mouseY, partialTick);
        } else if (over != null) {
            List<Component> tip = new ArrayList<>();
            tip.add(over.naam().copy().withStyle(ChatFormatting.BOLD));
            // niet takes precedence over bezig; the place is added only for the "opgepakt" state
            // and only when it is non-empty.
            if (!over.niet().isEmpty()) {
                tip.add(Component.translatable("gui.guhs.knabbelvelden.niet." + over.niet()).withStyle(ChatFormatting.GOLD));
            } else if (!over.bezig().isEmpty()) {
                tip.add(Component.translatable("gui.guhs.knabbelvelden.bezig." + over.bezig()).withStyle(ChatFormatting.GOLD));
                if ("opgepakt".equals(over.bezig()) && !over.plek().getString().isEmpty()) {
                    tip.add(over.plek().copy().withStyle(ChatFormatting.GRAY));
                }
            }
            if (over.onderweg()) {
                tip.add(Component.translatable("gui.guhs.knabbelvelden.scherm.onderweg").withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            g.setComponentTooltipForNextFrame(this.font, tip, mouseX, mouseY);
        }
    }

    @Nullable
    private Kaart kolom(GuiGraphicsExtractor g, Kolom k, int mouseX, int mouseY) {
        // The empty text tells "no guhs here" apart from "the filter hides all of them".
        if (k.zichtbaar.isEmpty()) {
            Component leeg = Component.translatable(k.alle.isEmpty()
                ? (k.velden ? "gui.guhs.knabbelvelden.scherm.leeg_velden" : "gui.guhs.knabbelvelden.scherm.leeg_thuis")
                : "gui.guhs.knabbelvelden.scherm.niks_gevonden");
            GidsTekst.passend(g, leeg, k.x + 6, k.y + k.h / 2 - 4, k.w - 12, 0.85f, GRIJS, false);
            return null;
        }
        // No hover highlight or tooltip while a question is open.
        Kaart over = this.vraag == null ? k.onder(mouseX, mouseY) : null;
        int per = k.perRij();
        // Centres the grid: with w = 108 and one tile per row, off = (108 − 58) / 2 = 25.
        int off = (k.w - per * CW) / 2;
        // The scissor clips tiles at the column edges.
        g.enableScissor(k.x, k.y, k.x + k.w, k.y + k.h);
        for (int r = 0; r < k.rijen(); r++) {
            for (int c = 0; c < per; c++) {
                // Visible index = (scroll + row) × perRow + column. For example scroll 2, 3 per
                // row, row 0, column 1 gives 7.
                int i = (k.scroll + r) * per + c;
                if (i >= k.zichtbaar.size()) break;
                this.kaart(g, k, k.zichtbaar.get(i), k.x + off + c * CW, k.y + 1 + r * CH, k.zichtbaar.get(i) == over);
            }
        }
        g.disableScissor();
        if (k.maxScroll() > 0) {
            // n is the total number of rows. Example: h = 104, one visible row, maxScroll 4 → n =
            // 5, bar = max(12, 104/5) = 20, and at scroll 2 it sits (104 − 20) × 0.5 = 42 px down.
            int n = k.maxScroll() + k.rijen();
            int bar = Math.max(12, k.h * k.rijen() / n);
            int by = k.y + (int) ((k.h - bar) * ((float) k.scroll / k.maxScroll()));
            g.fill(k.x + k.w - 3, by, k.x + k.w - 1, by + bar, 0xFFE8A0C4);
        }
        return over;
    }

    /**
     * Border and fill colours show selected first, then hovered, then normal; unavailable cards
     * get a white wash at the very end.
     */
    private void kaart(GuiGraphicsExtractor g, Kolom k, Kaart kaart, int x, int y, boolean over) {
        boolean gekozen = k.gekozen.contains(kaart.id());
        boolean kanNiet = !kaart.niet().isEmpty();
        int x2 = x + CW - 3;
        int y2 = y + CH - 3;
        g.fill(x, y, x2, y2, gekozen ? ROZE : (over ? 0xFFF4B8D4 : VAK_RAND));
        g.fill(x + 1, y + 1, x2 - 1, y2 - 1, gekozen ? GEKOZEN : (over ? 0xFFFFF0F7 : 0xFFFFFFFF));
        // The icon is centred at x + 27, which is the middle of the 55 px visible tile.
        if (kaart.maatje()) {
            // Andere vadsjes hebben geen popje, maar hun icoon in het midden.
            icoon(g, kaart, x + 27, y + 23, 2f);
        } else {
            GuhEntity g0 = this.pop(kaart);
            if (g0 != null) {
                // The cached puppet's tick counter follows the screen's own counter, so tile and
                // detail views animate in step.
                g0.tickCount = this.tijd;
                GuhPop.teken(g, x + 2, y + 2, x2 - 2, y + 44, g0, 30f, -5f);
            }
            // Het nummer linksboven.
            GidsTekst.passend(g, Component.literal("#" + kaart.nr()), x + 3, y + 3, CW - 28, 0.7f, ROZE, false);
        }
        GidsTekst.passend(g, kaart.naam(), x + 3, y + 46, CW - 9, 0.75f,
            kanNiet ? GRIJS : DONKER, false);
        GidsTekst.passend(g, Component.literal(kaart.vacht()), x + 3, y + 55, CW - 9, 0.6f, GRIJS, false);
        // Uitroepteken: ze zijn ergens mee bezig.
        if (!kaart.bezig().isEmpty() && !kanNiet) {
            // The busy badge is shown only on cards that are otherwise allowed; cards with a niet
            // reason already look greyed out.
            g.fill(x2 - 9, y + 2, x2 - 2, y + 9, ORANJE);
            g.text(this.font, "!", x2 - 7, y + 2, 0xFFFFFFFF, false);
        }
        // Puntjes: onderweg.
        if (kaart.onderweg()) {
            // The ellipsis marks a card that is on the way.
            GidsTekst.passend(g, Component.literal("\u2026"), x2 - 12, y + 34, 10, 1f, ROZE, false);
        }
        if (kanNiet) {
            // Drawn last, so it fades the puppet, name and badges together.
            g.fill(x + 1, y + 1, x2 - 1, y2 - 1, 0x70FFFFFF);
        }
    }

    /**
     * One puppet per id is built from its looks on first use and then reused; other species get
     * null and use their item icon instead.
     */
    @Nullable
    private GuhEntity pop(Kaart k) {
        // Andere vadsjes hebben geen popje — hun icoontje is hun tegel.
        return k.maatje() ? null : this.poppen.computeIfAbsent(k.id(), id -> GuhPop.van(k.looks()));
    }

    /** Het icoon van een ander vadsje, geschaald rond (cx, cy). */
    private static void icoon(GuiGraphicsExtractor g, Kaart k, int cx, int cy, float schaal) {
        // A 16 px item is drawn at 0,0 after scaling, so shifting by 8 × schaal centres it; at
        // scale 2 it is 32 px wide and shifted 16 px.
        g.pose().pushMatrix();
        g.pose().translate(cx - 8 * schaal, cy - 8 * schaal);
        g.pose().scale(schaal, schaal);
        g.item(AndereVadsjesTab.icoon(k.soort()), 0, 0);
        g.pose().popMatrix();
    }

    /**
     * Draws the focused card from top to bottom, with ty as a running y cursor; without focus it
     * shows only a hint.
     */
    private void detail(GuiGraphicsExtractor g) {
        int x = this.detailX;
        int y = this.kolomY;
        int dw = this.detailW;
        if (this.focus == null) {
            GidsTekst.passend(g, Component.translatable("gui.guhs.knabbelvelden.scherm.kies"), x + 6, y + 40,
                dw - 12, 0.85f, GRIJS, false);
            return;
        }
        Kaart k = this.focus;
        // Licht vlakje onder de voeten.
        g.fill(x + 14, y + 84, x + dw - 14, y + 92, 0x70FFFFFF);
        // Sleep om het popje te draaien.
        if (k.maatje()) {
            // Geen popje: het icoon, groot in het vak.
            icoon(g, k, x + dw / 2, y + 50, 3f);
        } else {
            // The same cached puppet as in the tile, but turned by the draggable angle instead of
            // a fixed one.
            GuhEntity pop = this.pop(k);
            if (pop != null) {
                pop.tickCount = this.tijd;
                GuhPop.teken(g, x + 2, y + 4, x + dw - 2, y + 92, pop, this.draai, 8f);
            }
        }
        int ty = y + 96;
        GidsTekst.passend(g, k.naam().copy().withStyle(ChatFormatting.BOLD), x + 6, ty, dw - 12, 1f, DONKER, false);
        ty += 11;
        // Guhs show "#number · coat"; other species show only their species name.
        GidsTekst.passend(g, Component.literal(k.maatje() ? k.vacht() : "#" + k.nr() + " \u00b7 " + k.vacht()), x + 6, ty,
            dw - 12, 0.8f, ROZE, false);
        ty += 10;
        // The place line appears only for home cards that have one.
        if (!k.velden() && !k.plek().getString().isEmpty()) {
            GidsTekst.passend(g, k.plek(), x + 6, ty, dw - 12, 0.7f, GRIJS, false);
            ty += 9;
        }
        // Aard (alleen de guhs hebben persoonlijkheden).
        GuhPersonality aard = k.maatje() ? null : GuhPersonality.byId(k.looks().getStringOr("Personality", ""));
        // Personality is looked up from the Personality string in looks; when byId finds nothing,
        // the line is left out.
        if (aard != null) {
            GidsTekst.passend(g, Component.translatable("gui.guhs.knabbelvelden.scherm.aard", aard.displayName()),
                x + 6, ty, dw - 12, 0.75f, DONKER, false);
            ty += 9;
        }
        // De kleren per slot.
        CompoundTag kleren = k.looks().getCompoundOrEmpty("Clothes");
        // One entry for each clothing slot whose stored id maps to a known piece, named after the
        // matching item.
        List<Component> stukken = new ArrayList<>();
        boolean kleding = !k.maatje();
        for (GuhClothes.Slot slot : GuhClothes.Slot.values()) {
            GuhClothes c = GuhClothes.byId(kleren.getStringOr(slot.name(), ""));
            if (c != null) stukken.add(new ItemStack(ModItems.clothingItem(c)).getHoverName());
        }
        if (kleding) {
            GidsTekst.passend(g, Component.translatable("gui.guhs.knabbelvelden.scherm.kleding"), x + 6, ty, dw - 12, 0.75f, DONKER, false);
            ty += 9;
        }
        if (kleding && stukken.isEmpty()) {
            GidsTekst.passend(g, Component.translatable("gui.guhs.knabbelvelden.scherm.geen_kleding"), x + 10, ty, dw - 16, 0.7f, GRIJS, false);
            ty += 8;
        }
        for (Component c : stukken) {
            // Stops listing clothes 26 px above the bottom of the lists, to leave room for the
            // date and status lines.
            if (ty > this.thuis.y + this.thuis.h - 26) break;
            GidsTekst.passend(g, Component.literal("\u2022 ").append(c), x + 10, ty, dw - 16, 0.7f, GRIJS, false);
            ty += 8;
        }
        ty += 3;
        // Dag is the current day from the server; for field cards sinds at or after it means they
        // retired today.
        long dag = this.data.getLongOr("Dag", 0);
        // Home cards with the default −1 get the "long ago" text; otherwise the text shows the
        // stored day number.
        Component sinds = k.velden()
            ? (k.sinds() >= dag ? Component.translatable("gui.guhs.knabbelvelden.scherm.pensioen_vandaag")
                : Component.translatable("gui.guhs.knabbelvelden.scherm.pensioen_sinds", k.sinds()))
            : (k.sinds() < 0 ? Component.translatable("gui.guhs.knabbelvelden.scherm.al_lang")
                : Component.translatable("gui.guhs.knabbelvelden.scherm.van_jou_sinds", k.sinds()));
        GidsTekst.passend(g, sinds, x + 6, ty, dw - 12, 0.75f, 0xFFC0901A, false);
        ty += 10;
        // Builds the translation-key suffix; niet wins over bezig, and with neither no status line
        // is drawn.
        String status = !k.niet().isEmpty() ? "niet." + k.niet() : (!k.bezig().isEmpty() ? "bezig." + k.bezig() : null);
        if (status != null) {
            GidsTekst.passend(g, Component.translatable("gui.guhs.knabbelvelden." + status),
                x + 6, ty, dw - 12, 0.7f, ORANJE, false);
        }
    }

    /**
     * Dims the whole panel, then draws the centred box. Only the busy guhs are named, although the
     * whole pending list is sent on ja.
     */
    private void vraagPaneel(GuiGraphicsExtractor g) {
        int vx = this.left + (this.w - 240) / 2;
        int vy = this.top + (this.h - 90) / 2;
        g.fill(this.left, this.top, this.left + this.w, this.top + this.h, 0x80FFFFFF);
        g.fill(vx - 2, vy - 2, vx + 242, vy + 92, RAND);
        g.fill(vx, vy, vx + 240, vy + 90, PANEEL);
        List<String> namen = new ArrayList<>();
        for (Kaart k : this.vraag) if (!k.bezig().isEmpty()) namen.add(k.naam().getString());
        // At most four names are shown; with six busy guhs the first four appear, followed by ",
        // …".
        String lijst = String.join(", ", namen.subList(0, Math.min(4, namen.size())))
            + (namen.size() > 4 ? ", \u2026" : "");
        GidsTekst.passend(g, Component.translatable("gui.guhs.knabbelvelden.scherm.vraag.titel").withStyle(ChatFormatting.BOLD),
            vx + 8, vy + 8, 224, 1f, ROZE, false);
        GidsTekst.passend(g, Component.translatable("gui.guhs.knabbelvelden.scherm.vraag.tekst", lijst),
            vx + 8, vy + 24, 224, 0.8f, DONKER, false);
        GidsTekst.passend(g, Component.translatable("gui.guhs.knabbelvelden.scherm.vraag.uitleg"),
            vx + 8, vy + 40, 224, 0.7f, GRIJS, false);
    }

    @Override
    public void tick() {
        // The screen closes once the player is gone or more than 10 blocks from the centre of the
        // portal block.
        this.tijd++;
        if (this.meldingTijd > 0) this.meldingTijd--;
        if (this.minecraft.player == null
            || this.minecraft.player.position().distanceTo(Vec3.atCenterOf(this.portaal())) > 10.0) {
            this.onClose();
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }

    /** Eén lijst: thuis of de velden — dezelfde logica, twee kanten. */
    private final class Kolom {
        /**
         * Inner class: filter() reads the search box, the type filter and the sort order from the
         * enclosing screen.
         */
        final boolean velden;
        final List<Kaart> alle = new ArrayList<>();
        final List<Kaart> zichtbaar = new ArrayList<>();
        /**
         * Ordered set of selected ids in click order; it may hold ids that are currently hidden by
         * the filter.
         */
        final Set<UUID> gekozen = new LinkedHashSet<>();
        int x;
        int y;
        int w;
        int h;
        /**
         * Scroll offset in whole rows, kept within 0..maxScroll().
         */
        int scroll;

        Kolom(boolean velden) {
            this.velden = velden;
        }

        /**
         * At least one tile per row; w = 108 gives (108 − 4) / 58 = 1.
         */
        int perRij() {
            return Math.max(1, (this.w - 4) / CW);
        }

        /**
         * Only full rows count; partly visible rows are neither drawn nor clickable.
         */
        int rijen() {
            return Math.max(1, (this.h - 2) / CH);
        }

        /**
         * Number of rows needed (rounded up) minus the visible rows: 7 cards at 3 per row need 3
         * rows, so with 1 visible row maxScroll is 2.
         */
        int maxScroll() {
            return Math.max(0, (this.zichtbaar.size() + this.perRij() - 1) / this.perRij() - this.rijen());
        }

        /**
         * The search is trimmed and lower-cased; a card passes if the name or coat contains it, or
         * if it equals the number with or without "#".
         */
        void filter() {
            String z = KnabbelScherm.this.zoek == null ? ""
                : KnabbelScherm.this.zoek.getValue().trim().toLowerCase(Locale.ROOT);
            this.zichtbaar.clear();
            for (Kaart k : this.alle) {
                if (!KnabbelScherm.this.soortFilter.isEmpty()
                    && !KnabbelScherm.this.soortFilter.equals(k.soort())) continue;
                if (!z.isEmpty() && !k.naam().getString().toLowerCase(Locale.ROOT).contains(z)
                    && !k.vacht().toLowerCase(Locale.ROOT).contains(z)
                    && !("#" + k.nr()).equals(z)
                    && !String.valueOf(k.nr()).equals(z)) continue;
                this.zichtbaar.add(k);
            }
            Comparator<Kaart> op = switch (KnabbelScherm.this.sorteer) {
                case NUMMER -> Comparator.comparingInt(Kaart::nr);
                case NAAM -> Comparator.comparing((Kaart kk) -> kk.naam().getString().toLowerCase(Locale.ROOT))
                    .thenComparingInt(Kaart::nr);
                case VACHT -> Comparator.comparing(Kaart::vacht).thenComparingInt(Kaart::nr);
                // DATUM puts the highest sinds value first; each mode breaks ties by number.
                case DATUM -> Comparator.<Kaart>comparingLong(Kaart::sinds).reversed().thenComparingInt(Kaart::nr);
            };
            this.zichtbaar.sort(op);
            // Selections are pruned against the full list, so hiding a card with the filter does
            // not deselect it.
            this.gekozen.removeIf(id -> this.alle.stream().noneMatch(kk -> kk.id().equals(id)));
            // Re-clamps scroll because a shorter visible list can lower maxScroll().
            this.scroll = Mth.clamp(this.scroll, 0, this.maxScroll());
        }

        /** De kaart onder de muis. */
        @Nullable
        Kaart onder(double mx, double my) {
            // Maps a mouse point to a tile with the same off, CW and CH values that kolom() uses
            // for drawing.
            if (mx < this.x || mx >= this.x + this.w || my < this.y || my >= this.y + this.h) return null;
            int per = this.perRij();
            int off = (this.w - per * CW) / 2;
            int c = (int) ((mx - this.x - off) / CW);
            int r = (int) ((my - this.y - 1) / CH);
            // The extra check is needed because the int cast truncates toward zero, so a point
            // just left of the grid would otherwise land in column 0.
            if (c < 0 || c >= per || mx - this.x - off < 0) return null;
            int i = (this.scroll + r) * per + c;
            // Points in the blank area after the last card, or below the last full row, return
            // null.
            return i >= 0 && i < this.zichtbaar.size() && r < this.rijen() ? this.zichtbaar.get(i) : null;
        }
    }

    /** Eén kaart. */
    record Kaart(UUID id, int nr, Component naam, CompoundTag looks, long sinds,
                 String bezig, String niet, boolean onderweg, boolean velden,
                 String soort, Component plek) {
        /** Een ander vadsje in plaats van een guh (icoon i.p.v. popje). */
        boolean maatje() {
            // Any type other than "guh", including one that was missing and defaulted, decides
            // between icon and puppet.
            return !"guh".equals(this.soort);
        }

        /**
         * For other species this is the species name; for guhs it is the display name of the
         * Variant stored in looks.
         */
        String vacht() {
            return this.maatje()
                ? AndereVadsjesTab.soortNaam(this.soort).getString()
                : GuhVariant.byId(this.looks.getStringOr("Variant", "")).displayName().getString();
        }
    }
}
