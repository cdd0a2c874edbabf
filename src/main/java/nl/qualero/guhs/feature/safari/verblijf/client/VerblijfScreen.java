/*
 * Shows the state of one corral sign from a CompoundTag snapshot the server sends. Button and
 * slider clicks go back as Doe payloads that carry the sign's position, an action ordinal, a
 * number and a string. init builds the widgets for the current tab, or for the family composer
 * when samenstellen is set. extractBackground draws the matching text, bars and item icons and
 * collects hover spots into tips, which extractRenderState checks against the mouse each frame.
 * update swaps in a new snapshot and rebuilds the widgets unless a slider or name field has focus,
 * while the static LAATSTE_TAB map remembers the open tab per sign across screens.
 */
package nl.qualero.guhs.feature.safari.verblijf.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.bouwhulp.client.BouwkeetScreen;
import nl.qualero.guhs.feature.gids.client.GidsTekst;
import nl.qualero.guhs.feature.safari.camera.Foto;
import nl.qualero.guhs.feature.safari.camera.client.SafariDexTab;
import nl.qualero.guhs.feature.safari.verblijf.VerblijfFeature;
import nl.qualero.guhs.feature.safari.verblijf.VerblijfPayloads;
import nl.qualero.guhs.feature.safari.verblijf.VerblijfWinkel;
import nl.qualero.guhs.feature.safari.verblijf.VerblijfsbordBlockEntity;

/**
 * The screen of a corral sign: family, corral shape, contentment, gifts, info,
 * building and delivery, each on its own tab.
 */
public class VerblijfScreen extends Screen {

    /**
     * Panel size in GUI units; init centres the panel by subtracting these from the screen size
     * and halving the rest.
     */
    private static final int W = 480;
    private static final int H = 330;
    /**
     * ARGB colours shared by the drawing code for the panel fill, border, header strip and text
     * tones; GROEN and ROOD mark met and failed checks on the contentment tab.
     */
    private static final int PANEEL = 0xF0FFF8EE;
    private static final int RAND = 0xFFC9A46A;
    private static final int KOP = 0xFFF6E7C8;
    private static final int DONKER = 0xFF4A3420;
    private static final int TEKST = 0xFF5A4630;
    private static final int LICHT = 0xFF9A8060;
    private static final int GROEN = 0xFF4E8A3A;
    private static final int ROOD = 0xFFB0484A;

    /** The pages of the screen. */
    private enum Tab { FAMILIE, VERBLIJF, TEVREDEN, CADEAUTJES, INFO, BOUW, BEZORGEN }

    /** One hover spot over a drawn piece of the page. */
    private record Tip(int x, int y, int w, int h, List<Component> tekst) {
        /**
         * Half-open test: the right and bottom edges lie outside, so a spot that ends exactly
         * where the next one starts does not share a pixel with it.
         */
        boolean onder(int mx, int my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /** The snapshot the sign last sent. */
    private CompoundTag data;
    /**
     * Decoded from the snapshot's Pos long. Every payload carries it, and LAATSTE_TAB is keyed by
     * its asLong form.
     */
    private BlockPos pos;

    /**
     * Reset to FAMILIE in init when the snapshot no longer offers this tab.
     */
    private Tab tab = Tab.FAMILIE;
    /**
     * Top-left corner of the panel, recomputed on each init so the panel follows a resized window.
     */
    private int left;
    private int top;
    /** The name fields on the family tab. */
    private final List<EditBox> namen = new ArrayList<>();

    /** The hover spots collected while drawing this frame. */
    private final List<Tip> tips = new ArrayList<>();
    /** Index of the chosen friend in the delivery list. */
    private int vriend;

    /** Whether the family composer is open. */
    private boolean samenstellen;
    /**
     * One role per family slot, always man, vrouw or baby after startKeuze, sized like the sign's
     * FAMILIE array so inactive slots have an entry too; the composer edits these and sends them
     * joined by commas.
     */
    private final String[] keuze = new String[VerblijfsbordBlockEntity.FAMILIE.length];
    /** Which tab each sign left you on, for as long as the client runs. */
    private static final Map<Long, Tab> LAATSTE_TAB = new HashMap<>();
    /** Row height in the family composer. */
    private static final int RIJ = 36;

    /**
     * The title names the species from the Soort key. The tab is restored from LAATSTE_TAB for
     * this position, and a snapshot flagged Samenstellen opens straight into the composer.
     */
    public VerblijfScreen(CompoundTag data) {
        super(Component.translatable("gui.guhs.verblijf.titel",
                Component.translatable("entity.guhs.safari." + data.getStringOr("Soort", ""))));
        this.data = data;
        // A snapshot without Pos decodes 0, so the screen then works on the origin position.
        this.pos = BlockPos.of(data.getLongOr("Pos", 0));
        this.tab = LAATSTE_TAB.getOrDefault(pos.asLong(), Tab.FAMILIE);
        this.samenstellen = data.getBooleanOr("Samenstellen", false);
        // keuze has to be filled before any widget is built, because the composer buttons and
        // heeftOuder read every entry.
        startKeuze();
    }

    /** The keuze starts where the sign does: the dieren as they already stand. */
    private void startKeuze() {
        // Slot i takes its role from the i-th Dieren entry, or the FAMILIE default when the list
        // is shorter or the entry has no Rol; any role other than man or vrouw becomes baby.
        // Example: two Dieren entries with roles vrouw and an unknown role, over a three-slot
        // FAMILIE, give vrouw, baby, then FAMILIE[2] mapped the same way.
        var dieren = data.getListOrEmpty("Dieren");
        for (int i = 0; i < keuze.length; i++) {
            String rol = i < dieren.size()
                    ? dieren.getCompoundOrEmpty(i).getStringOr("Rol", VerblijfsbordBlockEntity.FAMILIE[i])
                    : VerblijfsbordBlockEntity.FAMILIE[i];
            keuze[i] = rol.equals("man") || rol.equals("vrouw") ? rol : "baby";
        }
    }

    public BlockPos pos() {
        return pos;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game from pausing while the sign is open.
        return false;
    }

    /** New data from the server: redraw, unless a slider or name field has focus. */
    public void update(CompoundTag nieuw) {
        // A Samenstellen flag from the server forces the composer open and resets the picks.
        // Otherwise the picks reset only while the composer is closed, so a snapshot arriving
        // mid-composition keeps the user's unsent choices.
        data = nieuw;
        if (nieuw.getBooleanOr("Samenstellen", false)) {
            samenstellen = true;
            startKeuze();
        } else if (!samenstellen) {
            startKeuze();
        }
        // Rebuilding replaces every widget, which would drop a slider drag or a half-typed name,
        // so a focused slider or field skips the rebuild. The drawing code reads data every frame,
        // so text still shows the new snapshot at once; the widgets catch up on a later update
        // that finds nothing focused.
        for (GuiEventListener w : children()) {
            if (w instanceof AbstractSliderButton s && s.isFocused()) return;
            if (w instanceof EditBox e && e.isFocused()) return;
        }
        rebuildWidgets();
    }

    private boolean mag() {
        // Mag decides whether this player may change the sign. A missing key means no, which locks
        // every control that passes nietJouw as its reason.
        return data.getBooleanOr("Mag", false);
    }

    /** Sends one action to the server. */
    private void doe(VerblijfPayloads.Actie a, int waarde, String tekst) {
        // The action travels as its ordinal, so reordering the Actie constants changes the number
        // each action is sent as. waarde and tekst carry a slot index, size or id, depending on
        // the action.
        ClientPacketDistributor.sendToServer(
                new VerblijfPayloads.Doe(pos, a.ordinal(), waarde, tekst));
    }

    /** The delivery tab only shows for a bezorger. */
    private List<Tab> tabs() {
        // The six fixed tabs always appear; BEZORGEN is appended only when the snapshot sets
        // Bezorger, so the tab row splits into six or seven columns.
        List<Tab> t = new ArrayList<>(List.of(Tab.FAMILIE, Tab.VERBLIJF, Tab.TEVREDEN,
                Tab.CADEAUTJES, Tab.INFO, Tab.BOUW));
        if (data.getBooleanOr("Bezorger", false)) t.add(Tab.BEZORGEN);
        return t;
    }

    /**
     * Gives the suffix of each tab's translation keys, used for both the label and the .uitleg
     * tooltip in init.
     */
    private static String sleutel(Tab t) {
        return switch (t) {
            case FAMILIE -> "familie";
            case VERBLIJF -> "verblijf";
            case TEVREDEN -> "tevreden";
            case CADEAUTJES -> "cadeautjes";
            case INFO -> "info";
            case BOUW -> "bouw";
            case BEZORGEN -> "bezorgen";
        };
    }

    /** A button with an explaining tooltip; disabled, with the reason on top, when a reason is given. */
    private Button knop(Component tekst, int x, int y, int w, Runnable actie, String uitleg,
                        Component reden) {
        // Every button is 20 high. A non-null reden disables it and puts the reason in red above
        // the grey explanation, with a blank line between. The button is registered as a screen
        // widget, so rebuildWidgets discards it with the rest.
        Button b = Button.builder(tekst, k -> actie.run()).bounds(x, y, w, 20).build();
        b.active = reden == null;
        Component tip = Component.translatable(uitleg);
        if (reden != null) {
            tip = reden.copy().withStyle(ChatFormatting.RED)
                    .append(Component.literal("\n\n"))
                    .append(tip.copy().withStyle(ChatFormatting.GRAY));
        }
        b.setTooltip(Tooltip.create(tip));
        return addRenderableWidget(b);
    }

    /**
     * Returns the reason that locks owner-only controls, naming the Eigenaar, or null when the
     * player may act.
     */
    private Component nietJouw() {
        return mag() ? null : Component.translatable("gui.guhs.verblijf.reden.niet_jouw",
                data.getStringOr("Eigenaar", "?"));
    }

    /**
     * Reason why no new build may start: null when Bouw has no Project, otherwise a message naming
     * the running task. A task of verblijf uses the proposal wording and the corral-build label
     * instead of a taak key.
     */
    private Component alKlus() {
        var p = data.getCompoundOrEmpty("Bouw").getCompoundOrEmpty("Project");
        if (!data.getCompoundOrEmpty("Bouw").contains("Project")) return null;
        String taak = p.getStringOr("Taak", "");
        Component naam = Component.translatable(taak.equals("verblijf")
                ? "gui.guhs.verblijf.tevreden.bouw" : "gui.guhs.verblijf.taak." + taak);
        return Component.translatable(taak.equals("verblijf")
                ? "gui.guhs.verblijf.reden.al_voorstel" : "gui.guhs.verblijf.reden.al_klus", naam);
    }

    /** The first reason from the left, if there is one. */
    private static Component eerste(Component... redenen) {
        // The first non-null argument wins, so callers list nietJouw first and the ownership
        // reason beats any task reason; a null result leaves the button enabled.
        for (Component c : redenen) if (c != null) return c;
        return null;
    }

    @Override
    protected void init() {
        // Centres the panel: on a 640-wide screen left is (640 - 480) / 2 = 80.
        left = (width - W) / 2;
        top = (height - H) / 2;
        // Only the family tab refills namen, so it is emptied before the widgets are recreated.
        namen.clear();
        // The composer replaces the tab row and all tab content, including the close button.
        if (samenstellen) {
            samenstelKnoppen();
            return;
        }
        List<Tab> tabs = tabs();
        // A remembered BEZORGEN tab falls back to FAMILIE when this player is no longer a
        // bezorger.
        if (!tabs.contains(tab)) tab = Tab.FAMILIE;

        // Splits the inner width evenly: with seven tabs (480 - 12) / 7 = 66, so each button is 64
        // wide after a 2-pixel gap. Integer division leaves any remainder unused at the right.
        int tw = (W - 12) / tabs.size();
        for (int i = 0; i < tabs.size(); i++) {
            Tab t = tabs.get(i);
            // Clicking stores the tab for this sign before rebuilding, so reopening the sign later
            // lands on the same tab.
            Button b = Button.builder(Component.translatable("gui.guhs.verblijf.tab." + sleutel(t)), k -> {
                tab = t;
                LAATSTE_TAB.put(pos.asLong(), t);
                rebuildWidgets();
            }).bounds(left + 6 + i * tw, top + 22, tw - 2, 20).build();
            // The current tab's button is disabled to mark it as selected.
            b.active = t != tab;
            b.setTooltip(Tooltip.create(Component.translatable("gui.guhs.verblijf.tab." + sleutel(t) + ".uitleg")));
            addRenderableWidget(b);
        }

        // Tab content starts below the header and tab row.
        int y = top + 54;
        Component nietJouw = nietJouw();
        switch (tab) {
            case FAMILIE -> {
                // One row per animal, 40 pixels apart to line up with the rows familie draws. The
                // rename button sends the slot index together with whatever the field holds at
                // click time.
                var dieren = data.getListOrEmpty("Dieren");
                for (int i = 0; i < dieren.size(); i++) {
                    CompoundTag d = dieren.getCompoundOrEmpty(i);
                    int ry = y + 6 + i * 40;
                    var e = new EditBox(font, left + 140, ry, 170, 20,
                            Component.translatable("gui.guhs.verblijf.hernoem"));
                    // Names are capped at 24 characters. Non-owners can still read the field but
                    // cannot edit it.
                    e.setMaxLength(24);
                    e.setValue(d.getStringOr("Naam", ""));
                    e.setHint(Component.translatable("gui.guhs.verblijf." + d.getStringOr("Rol", "baby"))
                            .withStyle(ChatFormatting.GRAY));
                    e.setEditable(mag());
                    e.setTooltip(Tooltip.create(Component.translatable("gui.guhs.verblijf.hernoem.veld.uitleg")));
                    namen.add(e);
                    addRenderableWidget(e);
                    // A final copy of the loop index for the lambda, since i itself changes.
                    final int lid = i;
                    knop(Component.translatable("gui.guhs.verblijf.hernoem"), left + 316, ry, 70,
                            () -> doe(VerblijfPayloads.Actie.NAAM, lid, e.getValue()),
                            "gui.guhs.verblijf.hernoem.uitleg", nietJouw);
                }
                knop(Component.translatable("gui.guhs.verblijf.terugroepen"), left + 14,
                        top + H - 62, 220,
                        () -> doe(VerblijfPayloads.Actie.TERUG, 0, ""),
                        "gui.guhs.verblijf.terugroepen.uitleg", nietJouw);
                knop(Component.translatable("gui.guhs.verblijf.verstoppen"), left + 246,
                        top + H - 62, 220,
                        () -> doe(VerblijfPayloads.Actie.VERSTOP, 0, ""),
                        "gui.guhs.verblijf.verstoppen.uitleg", nietJouw);
                // Opening the composer resets the picks to the current roles first, so picks from
                // a cancelled earlier attempt do not linger.
                knop(Component.translatable("gui.guhs.verblijf.samenstellen.knop"), left + 14,
                        top + H - 30, 220,
                        () -> {
                            startKeuze();
                            samenstellen = true;
                            rebuildWidgets();
                        },
                        "gui.guhs.verblijf.samenstellen.knop.uitleg", nietJouw);
            }
            case VERBLIJF -> {
                // The label shows the current shape. The click sends 0 when the shape is
                // rectangular and 1 when it is circular.
                boolean rechthoek = data.getBooleanOr("Rechthoek", false);
                knop(Component.translatable(rechthoek ? "gui.guhs.verblijf.vorm.rechthoek" : "gui.guhs.verblijf.vorm.cirkel"),
                        left + 14, y, 220,
                        () -> doe(VerblijfPayloads.Actie.VORM, rechthoek ? 0 : 1, ""),
                        "gui.guhs.verblijf.vorm.uitleg", nietJouw);
                // Rectangles get width and depth sliders starting at 4, circles one radius slider
                // starting at 8. Schuif tops every slider out at 32, and a missing size defaults
                // to 12.
                if (rechthoek) {
                    addRenderableWidget(new Schuif(left + 14, y + 30, 220,
                            VerblijfPayloads.Actie.BREEDTE, "gui.guhs.verblijf.breedte",
                            data.getIntOr("Breedte", 12), 4));
                    addRenderableWidget(new Schuif(left + 246, y + 30, 220,
                            VerblijfPayloads.Actie.DIEPTE, "gui.guhs.verblijf.diepte",
                            data.getIntOr("Diepte", 12), 4));
                } else {
                    addRenderableWidget(new Schuif(left + 14, y + 30, W - 28,
                            VerblijfPayloads.Actie.STRAAL, "gui.guhs.verblijf.straal",
                            data.getIntOr("Straal", 12), 8));
                }
                // showing the border is client-side only, so anyone may toggle it
                boolean randAan = VerblijfRand.aan(pos);
                // Toggling rebuilds so the label switches between showing and hiding the border.
                // It passes a null reason, so any viewer may use it.
                knop(Component.translatable(randAan ? "gui.guhs.verblijf.rand.verstop" : "gui.guhs.verblijf.rand"),
                        left + 246, y, 220, () -> {
                            VerblijfRand.wissel(data);
                            rebuildWidgets();
                        }, "gui.guhs.verblijf.rand.uitleg", null);
                // After sending the action, the border is shown via VerblijfRand.toon with 2400
                // and the screen closes.
                knop(Component.translatable("gui.guhs.verblijf.thuisplek.wijs"), left + 14, y + 66,
                        220,
                        () -> {
                            doe(VerblijfPayloads.Actie.SLAAPPLEK_WIJS, 0, "");
                            VerblijfRand.toon(data, 2400);
                            onClose();
                        }, "gui.guhs.verblijf.thuisplek.wijs.uitleg", nietJouw);
                // Removing is locked for non-owners and when the snapshot has no Slaapplek.
                knop(Component.translatable("gui.guhs.verblijf.thuisplek.weghalen"), left + 246,
                        y + 66, 220,
                        () -> doe(VerblijfPayloads.Actie.SLAAPPLEK_WEG, 0, ""),
                        "gui.guhs.verblijf.thuisplek.weghalen.uitleg",
                        eerste(nietJouw, data.contains("Slaapplek") ? null
                                : Component.translatable("gui.guhs.verblijf.reden.geen_slaapplek")));
                // the size sliders only work for the owner
                for (GuiEventListener w : children()) if (w instanceof Schuif s) {
                    s.active = mag();
                    s.setTooltip(Tooltip.create(nietJouw != null ? nietJouw
                            : Component.translatable("gui.guhs.verblijf.schuif.uitleg")));
                }
            }
            case TEVREDEN -> {
                // While Bouw.Voorstel is set, this tab offers cancel, shopping list and accept
                // instead of the build button. The break leaves the switch, so the build button
                // below is not added.
                CompoundTag bouw = data.getCompoundOrEmpty("Bouw");
                if (bouw.getBooleanOr("Voorstel", false)) {
                    knop(Component.translatable("gui.guhs.verblijf.voorstel.annuleren"), left + 14,
                            top + H - 62, 160,
                            () -> doe(VerblijfPayloads.Actie.VERBLIJF_WEG, 0, ""),
                            "gui.guhs.verblijf.voorstel.annuleren.uitleg", nietJouw);
                    // The list button is also locked when Bouw.Tekort is empty.
                    knop(Component.translatable("gui.guhs.bouwhulp.lijstje.knop"), left + 178,
                            top + H - 62, 44,
                            () -> doe(VerblijfPayloads.Actie.VERBLIJF_LIJSTJE, 0, ""),
                            "gui.guhs.verblijf.voorstel.lijstje.uitleg",
                            eerste(nietJouw, data.getCompoundOrEmpty("Bouw").getListOrEmpty("Tekort").isEmpty()
                                    ? Component.translatable("gui.guhs.verblijf.reden.niets_nodig") : null));
                    knop(Component.translatable("gui.guhs.verblijf.voorstel.goed").withStyle(ChatFormatting.BOLD),
                            left + W - 254, top + H - 62, 240,
                            () -> doe(VerblijfPayloads.Actie.VERBLIJF_GOED, 0, ""),
                            "gui.guhs.verblijf.voorstel.goed.uitleg", nietJouw);
                    break;
                }
                // Starting a corral build is locked for non-owners and, through alKlus, while any
                // project runs.
                knop(Component.translatable("gui.guhs.verblijf.tevreden.bouw"), left + W - 254,
                        top + H - 62, 240,
                        () -> doe(VerblijfPayloads.Actie.BOUW_VERBLIJF, 0, ""),
                        "gui.guhs.bouwopdracht.verblijf.uitleg", eerste(nietJouw, alKlus()));
            }
            case CADEAUTJES -> {
                // A gift slot counts when its Id is non-empty. Example: ids "", "" and one item id
                // set iets to true, and the collect button is enabled for the owner.
                boolean iets = false;
                var c = data.getListOrEmpty("Cadeaus");
                for (int i = 0; i < c.size(); i++) iets |= !c.getCompoundOrEmpty(i).getStringOr("Id", "").isEmpty();
                knop(Component.translatable("gui.guhs.verblijf.cadeautjes.pak"), left + 14, top + H - 62,
                        220,
                        () -> doe(VerblijfPayloads.Actie.CADEAUS, 0, ""),
                        "gui.guhs.verblijf.cadeautjes.pak.uitleg",
                        eerste(nietJouw, iets ? null : Component.translatable("gui.guhs.verblijf.reden.geen_cadeaus")));
            }
            // The info tab has no controls besides the close button.
            case INFO -> {}
            case BOUW -> bouwKnoppen(nietJouw);
            case BEZORGEN -> {
                // vriend moves to the index whose Id equals Bestemming. With no match it keeps its
                // old value, which may point past a shorter list, so the label clamps it with
                // Math.min.
                var vrienden = data.getListOrEmpty("Vrienden");
                String gekozen = data.getStringOr("Bestemming", "");
                for (int i = 0; i < vrienden.size(); i++) {
                    if (vrienden.getCompoundOrEmpty(i).getStringOr("Id", "").equals(gekozen)) vriend = i;
                }
                Component naar = vrienden.isEmpty()
                        ? Component.translatable("gui.guhs.verblijf.bezorgen.niemand")
                        : Component.translatable("gui.guhs.verblijf.bezorgen.naar",
                        vrienden.getCompoundOrEmpty(Math.min(vriend, vrienden.size() - 1)).getStringOr("Naam", "?"));
                // Each click steps cyclically: with 3 friends and vriend at 2 the next is (2 + 1)
                // % 3 = 0. The chosen Id is sent, and the label changes only when a later snapshot
                // rebuilds the widgets.
                knop(naar, left + 14, y + 70, 300, () -> {
                    if (!vrienden.isEmpty()) {
                        vriend = (vriend + 1) % vrienden.size();
                        doe(VerblijfPayloads.Actie.BEZORG_KIES, 0,
                                vrienden.getCompoundOrEmpty(vriend).getStringOr("Id", ""));
                    }
                }, "gui.guhs.verblijf.bezorgen.kies.uitleg",
                        eerste(nietJouw, vrienden.isEmpty()
                                ? Component.translatable("gui.guhs.verblijf.reden.geen_vrienden") : null));
                // Sending is locked for non-owners, when no Bestemming is set, or while a delivery
                // is Onderweg, with the reason taken in that order.
                knop(Component.translatable("gui.guhs.verblijf.bezorgen.stuur"), left + 14, y + 98, 300,
                        () -> doe(VerblijfPayloads.Actie.BEZORG_STUUR, 0, ""),
                        "gui.guhs.verblijf.bezorgen.stuur.uitleg",
                        eerste(nietJouw,
                                gekozen.isEmpty() ? Component.translatable("gui.guhs.verblijf.reden.geen_bestemming") : null,
                                data.getBooleanOr("Onderweg", false)
                                        ? Component.translatable("gui.guhs.verblijf.bezorgen.onderweg") : null));
            }
        }

        // Added on every tab; the composer returns before this point and has its own leave button.
        Button sluit = Button.builder(Component.translatable("gui.guhs.verblijf.sluit"), k -> onClose())
                .bounds(left + W - 76, top + H - 30, 66, 20).build();
        addRenderableWidget(sluit);
    }

    /** Whether slot i holds an active animal. */
    private boolean actief(int i) {
        // Slots past the end of Dieren count as inactive; an entry without Actief counts as
        // active.
        var dieren = data.getListOrEmpty("Dieren");
        return i < dieren.size() && dieren.getCompoundOrEmpty(i).getBooleanOr("Actief", true);
    }

    /**
     * True when at least one active slot is picked as man or vrouw; the composer's done button
     * stays locked until it is.
     */
    private boolean heeftOuder() {
        for (int i = 0; i < keuze.length; i++) {
            if (actief(i) && !keuze[i].equals("baby")) return true;
        }
        return false;
    }

    /** The role for a new parent: a father once there is a mother, otherwise a mother. */
    private String nieuweOuder() {
        // With no active vrouw the toggled slot becomes vrouw; once one exists, every further new
        // parent becomes man.
        for (int i = 0; i < keuze.length; i++) {
            if (actief(i) && keuze[i].equals("vrouw")) return "man";
        }
        return "vrouw";
    }

    /** Role buttons per active animal; klaar only when at least one is a parent. */
    private void samenstelKnoppen() {
        // Rows count only active slots, so inactive ones leave no gap. samenstellenTekenen counts
        // the same way, which keeps its labels level with these buttons.
        Component nietJouw = nietJouw();
        int rij = 0;
        for (int i = 0; i < keuze.length; i++) {
            if (!actief(i)) continue;
            final int lid = i;
            final int ry = top + 78 + rij++ * RIJ;
            boolean kind = keuze[i].equals("baby");
            knop(Component.translatable(kind ? "gui.guhs.verblijf.samenstellen.kind"
                            : "gui.guhs.verblijf.samenstellen.ouder"),
                    left + 170, ry, 140, () -> {
                        // Toggles between child and parent; a new parent gets its role from
                        // nieuweOuder.
                        keuze[lid] = keuze[lid].equals("baby") ? nieuweOuder() : "baby";
                        rebuildWidgets();
                    }, "gui.guhs.verblijf.samenstellen.ouder_kind.uitleg", nietJouw);
            // The gender button appears only for parents.
            if (!kind) {
                boolean man = keuze[i].equals("man");
                knop(Component.translatable(man ? "gui.guhs.verblijf.samenstellen.man"
                                : "gui.guhs.verblijf.samenstellen.vrouw"),
                        left + 318, ry, 140, () -> {
                            // Flips this slot alone between man and vrouw; other slots are not
                            // adjusted.
                            keuze[lid] = keuze[lid].equals("man") ? "vrouw" : "man";
                            rebuildWidgets();
                        }, "gui.guhs.verblijf.samenstellen.geslacht.uitleg", nietJouw);
            }
        }
        // FamilieGekozen defaults to true and selects the cancel label. When it is false, the same
        // action is labelled as leaving the family as it is.
        boolean gekozen = data.getBooleanOr("FamilieGekozen", true);
        knop(Component.translatable(gekozen ? "gui.guhs.verblijf.samenstellen.annuleren"
                        : "gui.guhs.verblijf.samenstellen.zo_laten"),
                left + 14, top + H - 30, 160,
                () -> {
                    // Leaving resets keuze to the sign's roles and sends nothing to the server.
                    samenstellen = false;
                    startKeuze();
                    rebuildWidgets();
                }, "gui.guhs.verblijf.samenstellen.annuleren.uitleg", null);
        knop(Component.translatable("gui.guhs.verblijf.samenstellen.klaar").withStyle(ChatFormatting.BOLD),
                left + W - 254, top + H - 30, 240,
                () -> {
                    // Sends every slot, inactive ones included, joined by commas, for example
                    // vrouw,man,baby for three slots. The screen then returns to the family tab
                    // and remembers it for this sign.
                    doe(VerblijfPayloads.Actie.FAMILIE, 0, String.join(",", keuze));
                    samenstellen = false;
                    tab = Tab.FAMILIE;
                    LAATSTE_TAB.put(pos.asLong(), tab);
                    rebuildWidgets();
                }, "gui.guhs.verblijf.samenstellen.klaar.uitleg",
                eerste(nietJouw, heeftOuder() ? null
                        : Component.translatable("gui.guhs.verblijf.samenstellen.reden.geen_ouder")));
    }

    /**
     * Draws the composer text behind the buttons from samenstelKnoppen, using the same start at
     * top + 78 and the same RIJ step per active slot.
     */
    private void samenstellenTekenen(GuiGraphicsExtractor g) {
        int x = left + 14;
        g.text(font, Component.translatable("gui.guhs.verblijf.samenstellen.titel").withStyle(ChatFormatting.BOLD),
                x, top + 30, DONKER, false);
        Component soort = Component.translatable("entity.guhs.safari." + data.getStringOr("Soort", ""));
        // Geslacht selects the explanation variant; both name the species.
        boolean geslacht = data.getBooleanOr("Geslacht", false);
        Component uitleg = Component.translatable(geslacht
                ? "gui.guhs.verblijf.samenstellen.uitleg.geslacht" : "gui.guhs.verblijf.samenstellen.uitleg", soort);
        GidsTekst.alinea(g, uitleg, x, top + 44, W - 28, 0.875f, LICHT);
        var dieren = data.getListOrEmpty("Dieren");
        int rij = 0;
        for (int i = 0; i < keuze.length; i++) {
            if (!actief(i)) continue;
            int ry = top + 78 + rij * RIJ;
            // Rows alternate between two translucent fills by parity. rij is incremented before
            // the label is drawn, so the first animal is numbered 1.
            g.fill(x - 2, ry - 4, left + W - 14, ry + 26, rij % 2 == 0 ? 0x18C9A46A : 0x0CC9A46A);
            rij++;
            String naam = dieren.getCompoundOrEmpty(i).getStringOr("Naam", "");
            g.text(font, Component.translatable("gui.guhs.verblijf.samenstellen.dier", rij)
                    .withStyle(ChatFormatting.BOLD), x + 2, ry + 1, DONKER, false);
            // An unnamed animal is shown by its picked role.
            Component wie = naam.isEmpty() ? Component.translatable("gui.guhs.verblijf.samenstellen.wie." + keuze[i])
                    : Component.literal(naam);
            GidsTekst.passend(g, wie, x + 2, ry + 13, 150, 0.875f, LICHT, false);
        }
        // The hint sits just below the last row: with two active slots it is drawn at top + 78 + 2
        // * 36 + 4 = top + 154.
        GidsTekst.passend(g, Component.translatable("gui.guhs.verblijf.samenstellen.wissel")
                        .withStyle(ChatFormatting.ITALIC),
                x, top + 78 + rij * RIJ + 4, W - 28, 0.875f, LICHT, false);
    }

    /** The build list: a button per task on the left, the chosen task's actions on the right. */
    private void bouwKnoppen(Component nietJouw) {
        // Without Taken no buttons are added; bouw draws the matching explanation instead.
        CompoundTag b = data.getCompoundOrEmpty("Bouw");
        var taken = b.getListOrEmpty("Taken");
        if (taken.isEmpty()) return;
        // This local keuze hides the field; here it holds the chosen task id from Bouw.
        String keuze = b.getStringOr("Keuze", "");
        int y = top + 54;
        for (int i = 0; i < taken.size(); i++) {
            String t = taken.getStringOr(i, "");
            final int index = i;
            // Task buttons stack 22 apart and send their own index. The chosen task's button is
            // disabled as the selection marker.
            Button k = Button.builder(Component.translatable("gui.guhs.verblijf.taak." + t),
                    o -> doe(VerblijfPayloads.Actie.BOUW_KIES, index, ""))
                    .bounds(left + 14, y + i * 22, 150, 20).build();
            k.active = !t.equals(keuze);
            k.setTooltip(Tooltip.create(Component.translatable("gui.guhs.bouwopdracht.uitleg." + t)));
            addRenderableWidget(k);
        }
        // The right column starts 176 in and ends 14 from the right edge: 480 - 176 - 14 = 290
        // wide.
        int x = left + 176;
        int w = W - (x - left) - 14;
        CompoundTag project = b.getCompoundOrEmpty("Project");
        boolean bezig = b.contains("Project");
        Component klus = alKlus();
        // The variant button appears only with more than one variant. Its label key joins the task
        // id and the current Variant index.
        if (b.getIntOr("Varianten", 1) > 1) {
            knop(Component.translatable("gui.guhs.bouwopdracht.variant",
                            Component.translatable("gui.guhs.bouwopdracht.variant." + keuze
                                    + "." + b.getIntOr("Variant", 0))),
                    x, y + 70, w, () -> doe(VerblijfPayloads.Actie.BOUW_VARIANT, 0, ""),
                    "gui.guhs.bouwopdracht.variant.uitleg", nietJouw);
        }
        // Search and point share one row, each half the column minus a 2-pixel gap: 290 / 2 - 2 =
        // 143. Both are locked while a project runs.
        knop(Component.translatable("gui.guhs.bouwopdracht.zoek"), x, y + 96, w / 2 - 2,
                () -> doe(VerblijfPayloads.Actie.BOUW_ZOEK, 0, ""),
                "gui.guhs.bouwopdracht.zoek.uitleg", eerste(nietJouw, klus));
        // The label switches when Punten is 2. The screen closes right after sending.
        knop(Component.translatable(b.getIntOr("Punten", 1) == 2
                        ? "gui.guhs.bouwopdracht.wijs_twee" : "gui.guhs.bouwopdracht.wijs"),
                x + w / 2 + 2, y + 96, w / 2 - 2, () -> {
                    doe(VerblijfPayloads.Actie.BOUW_WIJS, 0, "");
                    onClose();
                }, "gui.guhs.bouwopdracht.wijs.uitleg", eerste(nietJouw, klus));
        // Project controls appear only while Bouw has a Project. spook is true when that project
        // has a Status entry.
        if (bezig) {
            boolean spook = project.contains("Status");
            boolean bouwt = "BOUWT".equals(project.getStringOr("Status", ""));
            // Three equal buttons with 4-pixel gaps: (290 - 8) / 3 = 94 each.
            int bw = (w - 8) / 3;
            knop(Component.translatable("gui.guhs.bouwopdracht.bedien"), x, y + 186, bw, () -> {
                        doe(VerblijfPayloads.Actie.BOUW_BEDIEN, 0, "");
                        onClose();
                    }, "gui.guhs.bouwopdracht.bedien.uitleg",
                    eerste(nietJouw, spook ? null : Component.translatable("gui.guhs.verblijf.reden.geen_spook")));
            // Recalculating needs a Status and is refused while that Status is BOUWT.
            knop(Component.translatable("gui.guhs.bouwopdracht.herbereken"), x + bw + 4, y + 186, bw,
                    () -> doe(VerblijfPayloads.Actie.BOUW_HERBEREKEN, 0, ""),
                    "gui.guhs.bouwopdracht.herbereken.uitleg",
                    eerste(nietJouw, !spook ? Component.translatable("gui.guhs.verblijf.reden.geen_spook")
                            : bouwt ? Component.translatable("gui.guhs.verblijf.reden.bouwt_al") : null));
            // Stopping needs nothing but ownership.
            knop(Component.translatable("gui.guhs.bouwopdracht.stop"), x + 2 * bw + 8, y + 186, bw,
                    () -> doe(VerblijfPayloads.Actie.BOUW_STOP, 0, ""),
                    "gui.guhs.bouwopdracht.stop.uitleg", nietJouw);
        }
    }

    /** A size slider: sends each new value and previews the border with it. */
    private class Schuif extends AbstractSliderButton {
        /**
         * actie selects which size is sent. laatst holds the last value sent, so a drag that stays
         * within one whole step sends nothing.
         */
        private final VerblijfPayloads.Actie actie;
        private final String sleutel;
        private final int min;
        private int laatst;

        Schuif(int x, int y, int w, VerblijfPayloads.Actie actie, String sleutel, int waarde, int min) {
            // Slider position runs from 0 to 1 across min..32: with min 4 and size 12 it starts at
            // (12 - 4) / 28 ≈ 0.286.
            super(x, y, w, 20, Component.empty(), (waarde - min) / (double) (32 - min));
            this.actie = actie;
            this.sleutel = sleutel;
            this.min = min;
            this.laatst = waarde;
            updateMessage();
        }

        private int getal() {
            // The inverse of the constructor mapping, rounded: position 0.5 with min 8 gives 8 +
            // round(12) = 20.
            return min + (int) Math.round(value * (32 - min));
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable(sleutel, getal()));
        }

        @Override
        protected void applyValue() {
            // Only whole-number changes are sent, one payload per step.
            int g = getal();
            if (g == laatst) return;
            laatst = g;
            doe(actie, g, "");
            // preview the border with the new size before the server answers
            var nu = data.copy();
            nu.putInt(actie == VerblijfPayloads.Actie.BREEDTE ? "Breedte"
                    : actie == VerblijfPayloads.Actie.DIEPTE ? "Diepte" : "Straal", g);
            VerblijfRand.toon(nu, 200);
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Cleared here and refilled by the tab drawers while this frame is drawn, so spots from an
        // earlier tab or frame never show tooltips.
        super.extractBackground(g, mouseX, mouseY, partialTick);
        tips.clear();
        // The border is a rectangle one pixel larger on every side, covered by the panel, then a
        // 20-high header strip with a 1-pixel line under it.
        g.fill(left - 1, top - 1, left + W + 1, top + H + 1, RAND);
        g.fill(left, top, left + W, top + H, PANEEL);
        g.fill(left, top, left + W, top + 20, KOP);
        g.fill(left, top + 20, left + W, top + 21, RAND);
        g.text(font, title.copy().withStyle(ChatFormatting.BOLD), left + 8, top + 6, DONKER, false);
        Component van = Component.translatable("gui.guhs.verblijf.van", data.getStringOr("Eigenaar", "?"));
        // Non-owners see an italic view-only note after the owner's name.
        if (!mag()) {
            van = van.copy().append(" ").append(Component.translatable("gui.guhs.verblijf.alleen_kijken")
                    .withStyle(ChatFormatting.ITALIC));
        }
        GidsTekst.passend(g, van, left + W - 8, top + 6, 220, 0.875f, LICHT, true);
        // The composer replaces all tab content.
        if (samenstellen) {
            samenstellenTekenen(g);
            return;
        }

        int x = left + 14;
        int y = top + 54;
        switch (tab) {
            case FAMILIE -> familie(g, x, y);
            case VERBLIJF -> {
                // A Slaapplek, when present, is decoded from its long and shown in short
                // coordinate form.
                Component plek = data.contains("Slaapplek")
                        ? Component.translatable("gui.guhs.verblijf.thuisplek.is",
                        BlockPos.of(data.getLongOr("Slaapplek", 0)).toShortString())
                        : Component.translatable("gui.guhs.verblijf.thuisplek.geen");
                GidsTekst.passend(g, plek, x, y + 96, W - 28, 1f, TEKST, false);
                GidsTekst.alinea(g, Component.translatable("gui.guhs.verblijf.verblijf.uitleg"),
                        x, y + 116, W - 28, 0.875f, LICHT);
            }
            case TEVREDEN -> tevreden(g, x, y);
            case CADEAUTJES -> cadeautjes(g, x, y);
            case INFO -> info(g, x, y);
            case BOUW -> bouw(g, x, y);
            case BEZORGEN -> {
                GidsTekst.alinea(g, Component.translatable("gui.guhs.verblijf.bezorgen.uitleg"),
                        x, y, W - 28, 0.875f, TEKST);
                // The in-transit note appears only while Onderweg is set.
                if (data.getBooleanOr("Onderweg", false)) {
                    GidsTekst.passend(g, Component.translatable("gui.guhs.verblijf.bezorgen.onderweg")
                                    .withStyle(ChatFormatting.ITALIC),
                            x, y + 130, W - 28, 1f, GROEN, false);
                }
            }
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // super draws the widgets first. Only the first spot under the mouse sets a tooltip, so
        // overlapping spots resolve in the order they were added.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // the first hover spot under the mouse shows its tooltip
        for (Tip t : tips) {
            if (t.onder(mouseX, mouseY)) {
                g.setComponentTooltipForNextFrame(font, t.tekst(), mouseX, mouseY);
                break;
            }
        }
    }

    /**
     * Rows are 40 apart and 32 high, matching the name fields that init places 6 pixels lower in
     * each row.
     */
    private void familie(GuiGraphicsExtractor g, int x, int y) {
        var dieren = data.getListOrEmpty("Dieren");
        for (int i = 0; i < dieren.size(); i++) {
            CompoundTag d = dieren.getCompoundOrEmpty(i);
            int ry = y + i * 40;
            g.fill(x - 2, ry, left + W - 14, ry + 32, i % 2 == 0 ? 0x18C9A46A : 0x0CC9A46A);
            g.text(font, Component.translatable("gui.guhs.verblijf." + d.getStringOr("Rol", "baby"))
                            .withStyle(ChatFormatting.BOLD),
                    x + 2, ry + 5, DONKER, false);
            String stemming = d.getStringOr("Stemming", "");
            // A negative or missing Entity shows the animal as away; otherwise the Stemming key is
            // used, with an empty value meaning tevreden. Only mopperig is drawn in red.
            Component s = d.getIntOr("Entity", -1) < 0
                    ? Component.translatable("gui.guhs.verblijf.weg")
                    : Component.translatable("gui.guhs.verblijf.stemming."
                    + (stemming.isEmpty() ? "tevreden" : stemming));
            GidsTekst.schaal(g, s, x + 2, ry + 18, 0.875f, stemming.equals("mopperig") ? ROOD : LICHT, false);
            // A Weg flag adds a hidden note at the right side of the row.
            if (d.getBooleanOr("Weg", false)) {
                GidsTekst.schaal(g, Component.translatable("gui.guhs.verblijf.verstopt"),
                        left + W - 86, ry + 12, 0.875f, LICHT, false);
            }
        }
        // The riding note sits above the bottom buttons at top + H - 86.
        if (data.getBooleanOr("Rijdier", false)) {
            GidsTekst.passend(g, Component.translatable("gui.guhs.verblijf.rijden"),
                    x, top + H - 86, W - 28, 0.875f, GROEN, false);
        }
    }

    private void tevreden(GuiGraphicsExtractor g, int x, int y) {
        CompoundTag t = data.getCompoundOrEmpty("Tevreden");
        int score = t.getIntOr("Score", 0);
        g.text(font, Component.translatable("gui.guhs.verblijf.tevreden.balk", score)
                        .withStyle(ChatFormatting.BOLD),
                x, y, DONKER, false);
        // The bar fill is score / 100, so 75 fills three quarters of the 280-pixel bar; values
        // outside 0..100 are passed on unchanged.
        GidsTekst.balk(g, x + 170, y + 1, 280, 8, score / 100f);
        GidsTekst.passend(g, Component.translatable("gui.guhs.verblijf.tevreden.hover")
                        .withStyle(ChatFormatting.ITALIC),
                x, y + 13, W - 28, 0.75f, LICHT, false);
        // requirements in two columns
        int ry = y + 28;
        int kolom = 226;
        var eisen = t.getListOrEmpty("Eisen");
        for (int i = 0; i < eisen.size(); i++) {
            CompoundTag e = eisen.getCompoundOrEmpty(i);
            // A requirement is met once Aantal reaches Min; a missing Min counts as 1 and a
            // missing Aantal as 0.
            boolean met = e.getIntOr("Aantal", 0) >= e.getIntOr("Min", 1);
            MutableComponent regel = Component.literal(met ? "✔ " : "✘ ")
                    .append(Component.translatable("gui.guhs.verblijf.eis." + e.getStringOr("Id", "")))
                    .append(Component.literal("  " + e.getIntOr("Aantal", 0) + "/" + e.getIntOr("Min", 1))
                            .withStyle(ChatFormatting.GRAY));
            // Two columns 226 wide: entry i goes to column i % 2 and row i / 2, so entry 3 lands
            // in the second column, one 14-pixel row down.
            int rx = x + (i % 2) * kolom;
            int rr = ry + (i / 2) * 14;
            GidsTekst.passend(g, regel, rx, rr, kolom - 6, 0.875f, met ? GROEN : ROOD, false);
            // Each hover spot starts 2 pixels above its text and is 13 high.
            tips.add(new Tip(rx, rr - 2, kolom - 6, 13, eisTip(e)));
        }
        // Skips past the checklist, rounding the row count up: five requirements take (5 + 1) / 2
        // = 3 rows, so 42 pixels plus 6 of spacing.
        ry += ((eisen.size() + 1) / 2) * 14 + 6;
        // The Speeltje value goes through speeltjeId before it becomes part of a translation key.
        String speeltje = VerblijfFeature.speeltjeId(data.getStringOr("Speeltje", ""));
        Component speeltjeNaam = Component.translatable("gui.guhs.verblijf.speeltje." + speeltje);
        Component[] extra = {
                Component.translatable("gui.guhs.verblijf.tevreden.ruimte"),
                Component.translatable("gui.guhs.verblijf.tevreden.geaaid"),
                Component.translatable("gui.guhs.verblijf.tevreden.speeltje", speeltjeNaam),
                Component.translatable("gui.guhs.verblijf.tevreden.vrienden")
        };
        // ok, extra and uitleg share one index, so all three must keep the same order: space,
        // petted, toy, friends.
        boolean[] ok = {
                t.getBooleanOr("Ruimte", false),
                t.getBooleanOr("Geaaid", false),
                t.getBooleanOr("Speeltje", false),
                t.getBooleanOr("Vrienden", false)
        };
        // hover text for each extra
        List<List<Component>> uitleg = List.of(
                List.of(Component.translatable("gui.guhs.verblijf.tip.ruimte")),
                List.of(Component.translatable("gui.guhs.verblijf.tip.geaaid")),
                List.of(Component.translatable("gui.guhs.verblijf.tip.speeltje", speeltjeNaam)),
                List.of(Component.translatable("gui.guhs.verblijf.tip.vrienden",
                        vriendNamen(t.getListOrEmpty("VriendSoorten")))));
        // The four extras use the same two-column grid; unmet extras are drawn in LICHT rather
        // than red.
        for (int i = 0; i < extra.length; i++) {
            int rx = x + (i % 2) * kolom;
            int rr = ry + (i / 2) * 14;
            GidsTekst.passend(g, Component.literal(ok[i] ? "✔ " : "✘ ").append(extra[i]),
                    rx, rr, kolom - 6, 0.875f, ok[i] ? GROEN : LICHT, false);
            tips.add(new Tip(rx, rr - 2, kolom - 6, 13, uitleg.get(i)));
        }
        // Two rows of extras take 28 pixels, and 36 leaves a gap before the food line.
        ry += 36;
        List<Component> voer = new ArrayList<>();
        // Food ids not found in the item registry are skipped; the rest are listed by item name,
        // comma-separated.
        for (int i = 0; i < data.getListOrEmpty("Voer").size(); i++) {
            String id = data.getListOrEmpty("Voer").getStringOr(i, "");
            BuiltInRegistries.ITEM.getOptional(Identifier.parse(id))
                    .ifPresent(it -> voer.add(new ItemStack(it).getHoverName()));
        }
        MutableComponent lijst = Component.empty();
        for (int i = 0; i < voer.size(); i++) lijst.append(i == 0 ? Component.empty()
                : Component.literal(", ")).append(voer.get(i));
        // alinea returns the height it used, which places the proposal text directly below the
        // food paragraph.
        int h = GidsTekst.alinea(g, Component.translatable("gui.guhs.verblijf.voer.traktatie", lijst),
                x, ry, W - 28, 0.875f, TEKST);
        // With a standing proposal, the explanation follows the food text and the shortages sit
        // near the bottom, above the buttons.
        if (data.getCompoundOrEmpty("Bouw").getBooleanOr("Voorstel", false)) {
            GidsTekst.alinea(g, Component.translatable("gui.guhs.verblijf.voorstel.uitleg"),
                    x, ry + h + 8, W - 28, 0.875f, GROEN);
            voorstelTekort(g, x, top + H - 88);
        }
    }

    /** The items the proposal still lacks, each with a hover tooltip. */
    private void voorstelTekort(GuiGraphicsExtractor g, int x, int y) {
        // With nothing lacking, a single green line says so and no icons are drawn.
        var tekort = data.getCompoundOrEmpty("Bouw").getListOrEmpty("Tekort");
        if (tekort.isEmpty()) {
            GidsTekst.passend(g, Component.translatable("gui.guhs.verblijf.voorstel.alles_er"),
                    x, y + 4, W - 28, 0.875f, GROEN, false);
            return;
        }
        Component kop = Component.translatable("gui.guhs.verblijf.voorstel.nodig");
        GidsTekst.passend(g, kop, x, y + 4, 70, 0.875f, ROOD, false);
        // At most 15 icons, 24 apart after a 72-pixel heading. With 20 shortages a +5 note follows
        // the fifteenth slot.
        int n = Math.min(15, tekort.size());
        for (int i = 0; i < n; i++) {
            CompoundTag c = tekort.getCompoundOrEmpty(i);
            Optional<Item> item = BuiltInRegistries.ITEM.getOptional(
                    Identifier.parse(c.getStringOr("Id", "minecraft:air")));
            int ix = x + 72 + i * 24;
            // An id absent from the registry leaves its slot empty with no tooltip, and the next
            // icon keeps its own position.
            if (item.isPresent()) {
                g.item(new ItemStack(item.get()), ix, y);
                // The count N is drawn small over the lower right of the icon.
                GidsTekst.schaal(g, Component.literal(String.valueOf(c.getIntOr("N", 0))),
                        ix + 17, y + 11, 0.6f, ROOD, true);
                tips.add(new Tip(ix, y, 18, 18, BouwkeetScreen.itemTip(c)));
            }
        }
        if (tekort.size() > n) {
            GidsTekst.schaal(g, Component.literal("+" + (tekort.size() - n)),
                    x + 72 + n * 24, y + 5, 0.75f, LICHT, false);
        }
    }

    /** The hover lines for one requirement of the checklist. */
    private List<Component> eisTip(CompoundTag e) {
        // A water requirement shows only its minimum. Any other lists the accepted blocks from Bl
        // by item name, skipping ids not in the registry, and every tip ends with a grey line.
        List<Component> uit = new ArrayList<>();
        int min = e.getIntOr("Min", 1);
        if ("water".equals(e.getStringOr("Soort", ""))) {
            uit.add(Component.translatable("gui.guhs.verblijf.tip.water", min));
        } else {
            MutableComponent namen = Component.empty();
            var bl = e.getListOrEmpty("Bl");
            for (int i = 0; i < bl.size(); i++) {
                Optional<Item> item = BuiltInRegistries.ITEM.getOptional(
                        Identifier.parse(bl.getStringOr(i, "minecraft:air")));
                if (item.isPresent()) namen.append(i == 0 ? "" : ", ")
                        .append(new ItemStack(item.get()).getHoverName());
            }
            uit.add(Component.translatable("gui.guhs.verblijf.tip.blokken", min, namen));
        }
        uit.add(Component.translatable("gui.guhs.verblijf.tip.waar").withStyle(ChatFormatting.GRAY));
        return uit;
    }

    /** The friend species the corral asks for, as one list. */
    private static Component vriendNamen(ListTag soorten) {
        // An entry of * is shown with the tip.iedereen text, and other entries by species name. An
        // empty list yields the tip.niemand text instead of an empty line.
        MutableComponent uit = Component.empty();
        for (int i = 0; i < soorten.size(); i++) {
            String s = soorten.getStringOr(i, "");
            uit.append(i == 0 ? "" : ", ").append(s.equals("*")
                    ? Component.translatable("gui.guhs.verblijf.tip.iedereen")
                    : Component.translatable("entity.guhs.safari." + s));
        }
        return soorten.isEmpty() ? Component.translatable("gui.guhs.verblijf.tip.niemand") : uit;
    }

    /**
     * Each slot's x cycles every nine entries through i % 9, while y stays fixed at y + 40.
     */
    private void cadeautjes(GuiGraphicsExtractor g, int x, int y) {
        GidsTekst.alinea(g, Component.translatable("gui.guhs.verblijf.cadeautjes.uitleg"),
                x, y, W - 28, 0.875f, TEKST);
        var c = data.getListOrEmpty("Cadeaus");
        boolean iets = false;
        for (int i = 0; i < c.size(); i++) {
            int sx = x + 60 + (i % 9) * 34;
            int sy = y + 40;
            g.fill(sx - 1, sy - 1, sx + 27, sy + 27, RAND);
            g.fill(sx, sy, sx + 26, sy + 26, 0xFFF8EBD2);
            CompoundTag s = c.getCompoundOrEmpty(i);
            String id = s.getStringOr("Id", "");
            if (!id.isEmpty()) {
                Optional<Item> item = BuiltInRegistries.ITEM.getOptional(Identifier.parse(id));
                if (item.isPresent()) {
                    // The stack count is at least 1, so a missing or zero N still shows one item.
                    ItemStack st = new ItemStack(item.get(), Math.max(1, s.getIntOr("N", 1)));
                    g.item(st, sx + 5, sy + 5);
                    g.itemDecorations(font, st, sx + 5, sy + 5);
                    tips.add(new Tip(sx, sy, 26, 26, List.of(st.getHoverName())));
                    iets = true;
                }
            }
        }
        // The empty note shows when no slot resolved to a registered item.
        if (!iets) {
            GidsTekst.passend(g, Component.translatable("gui.guhs.verblijf.cadeautjes.leeg")
                            .withStyle(ChatFormatting.ITALIC),
                    x, y + 80, W - 28, 1f, LICHT, false);
        }
    }

    private void info(GuiGraphicsExtractor g, int x, int y) {
        String soort = data.getStringOr("Soort", "");
        int h = GidsTekst.alinea(g, Component.translatable("gui.guhs.verblijf.feit." + soort),
                x, y, W - 28, 1f, TEKST);
        int ry = y + h + 12;
        int sterren = data.getIntOr("Sterren", 0);
        // Shows sterren filled stars and 3 - sterren empty ones, with the empty count floored at
        // 0: 2 gives ★★☆ and 5 gives five filled stars.
        Component foto = sterren <= 0
                ? Component.translatable("gui.guhs.verblijf.info.geen_foto")
                : Component.translatable("gui.guhs.verblijf.info.sterren",
                "★".repeat(sterren) + "☆".repeat(Math.max(0, 3 - sterren)));
        GidsTekst.passend(g, foto, x, ry, W - 28, 1f, sterren > 0 ? GROEN : LICHT, false);
        // A cooldown of zero or less reads as available now; otherwise VerblijfWinkel.tijd formats
        // the value.
        long cd = data.getLongOr("Cooldown", 0);
        Component cooldown = cd <= 0
                ? Component.translatable("gui.guhs.verblijf.info.cooldown.nu")
                : Component.translatable("gui.guhs.verblijf.info.cooldown", VerblijfWinkel.tijd(cd));
        GidsTekst.passend(g, cooldown, x, ry + 16, W - 28, 1f, TEKST, false);
        // the best photo of this species, taken from the dex
        CompoundTag beste = SafariDexTab.dexRegel(soort).getCompoundOrEmpty("Foto");
        // The photo card appears only with at least one star and a Foto entry in this species' dex
        // row; a Goud photo gets a different border colour.
        if (sterren > 0 && !beste.isEmpty()) {
            int fy = ry + 40;
            boolean goud = beste.getBooleanOr("Goud", false);
            g.fill(x - 2, fy - 2, x + W - 26, fy + 30, goud ? 0xFFE8B830 : RAND);
            g.fill(x, fy, x + W - 28, fy + 28, 0xFFF8EBD2);
            GidsTekst.alinea(g, Foto.onderschrift(beste), x + 4, fy + 3, W - 36, 0.875f, TEKST);
        }
    }

    private void bouw(GuiGraphicsExtractor g, int x, int y) {
        CompoundTag b = data.getCompoundOrEmpty("Bouw");
        var taken = b.getListOrEmpty("Taken");
        // With no tasks only the explanation is drawn, matching bouwKnoppen adding no buttons.
        if (taken.isEmpty()) {
            GidsTekst.alinea(g, Component.translatable("gui.guhs.verblijf.bouw.geen"), x, y, W - 28, 1f, TEKST);
            return;
        }
        int rx = left + 176;
        int w = W - (rx - left) - 14;
        String keuze = b.getStringOr("Keuze", "");
        GidsTekst.passend(g, Component.translatable("gui.guhs.verblijf.taak." + keuze)
                .withStyle(ChatFormatting.BOLD), rx, y, w, 1f, DONKER, false);
        GidsTekst.alinea(g, Component.translatable("gui.guhs.bouwopdracht.uitleg." + keuze),
                rx, y + 14, w, 0.875f, TEKST);
        // Grootte selects the size line, drawn in green when it is 2.
        int grootte = b.getIntOr("Grootte", 0);
        GidsTekst.passend(g, Component.translatable("gui.guhs.bouwopdracht.grootte." + grootte),
                rx, y + 126, w, 0.875f, grootte == 2 ? GROEN : LICHT, false);
        CompoundTag p = b.getCompoundOrEmpty("Project");
        if (b.contains("Project")) {
            // status of the running project
            String taak = p.getStringOr("Taak", "");
            Component naam = Component.translatable(taak.equals("verblijf")
                    ? "gui.guhs.verblijf.tevreden.bouw" : "gui.guhs.verblijf.taak." + taak);
            Component status;
            // The status takes one of three forms: without Status, loopt plus the lowercased
            // Soort; with Lopen set, onderweg; otherwise status plus the lowercased Status,
            // defaulting to SPOOK.
            if (!p.contains("Status")) {
                status = Component.translatable("gui.guhs.bouwopdracht.loopt."
                        + p.getStringOr("Soort", "").toLowerCase(Locale.ROOT), naam);
            } else if (p.getBooleanOr("Lopen", false)) {
                status = Component.translatable("gui.guhs.bouwopdracht.onderweg", naam);
            } else {
                status = Component.translatable("gui.guhs.bouwopdracht.status."
                        + p.getStringOr("Status", "SPOOK").toLowerCase(Locale.ROOT), naam);
            }
            GidsTekst.passend(g, status, rx, y + 142, w, 0.875f, DONKER, false);
            if (p.contains("Totaal")) {
                // Progress is Gedaan over Totaal, with Totaal floored at 1 so a zero total cannot
                // divide by zero: 30 of 120 fills 0.25 of the bar.
                float f = p.getIntOr("Gedaan", 0) / (float) Math.max(1, p.getIntOr("Totaal", 1));
                GidsTekst.balk(g, rx, y + 156, w, 8, f);
                if ("BOUWT".equals(p.getStringOr("Status", ""))) {
                    // The species-specific working line is used only when the current language has
                    // that key; otherwise the generic anders key is used.
                    GidsTekst.passend(g, Component.translatable(Language.getInstance().has("gui.guhs.bouwopdracht.werk."
                                    + data.getStringOr("Soort", ""))
                                    ? "gui.guhs.bouwopdracht.werk." + data.getStringOr("Soort", "")
                                    : "gui.guhs.bouwopdracht.werk.anders")
                                    .withStyle(ChatFormatting.ITALIC),
                            rx, y + 168, w, 0.75f, LICHT, false);
                }
            }
        }
        // The footer shows the Bank state and the Klaar count, with a hover spot covering the same
        // 380-pixel width.
        Component voet = Component.translatable(b.getBooleanOr("Bank", false)
                        ? "gui.guhs.bouwopdracht.bank.ja" : "gui.guhs.bouwopdracht.bank.nee")
                .copy().append(Component.literal("  "))
                .append(Component.translatable("gui.guhs.bouwopdracht.klaar_teller",
                        b.getIntOr("Klaar", 0)));
        GidsTekst.passend(g, voet, x, top + H - 24, 380, 0.75f, LICHT, false);
        tips.add(new Tip(x, top + H - 26, 380, 12,
                List.of(Component.translatable("gui.guhs.bouwopdracht.bank.uitleg"))));
    }
}
