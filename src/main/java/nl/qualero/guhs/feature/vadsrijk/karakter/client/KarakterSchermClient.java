/*
 * Draws the character-selection screen from a CompoundTag the server sends, with one card per
 * entry in its "slots" list, and switches to a create or rename panel when maakSlot or naamSlot is
 * set. Those two indices and the single shared naamVeld are the screen's state: begin and the
 * rename button set an index, zichtbaar shows and focuses the field exactly while an index is set,
 * and opNieuweData resets both. Every user action is sent through doe as a KarakterPayloads.Doe
 * with an argument tag. Enter in the field does the same as the create or save button.
 */
package nl.qualero.guhs.feature.vadsrijk.karakter.client;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.vadsrijk.economie.client.EcoScherm;
import nl.qualero.guhs.feature.vadsrijk.karakter.Badges;
import nl.qualero.guhs.feature.vadsrijk.karakter.Modus;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen;

/**
 * Het karakter-scherm: je ziet je karakters als kaarten naast elkaar, elk slot
 * met z'n eigen modus — normaal, eenvads of knuffelridder. Hier maak je nieuwe
 * karakters, wissel je van karakter en pas je namen aan.
 */
public class KarakterSchermClient extends EcoScherm {

    /** De tab-sleutel in het collectie-paneel. */
    public static final String TAB = "ridders";

    /** Minimale kaart-breedte, de vaste kaart-hoogte en de ruimte tussen de kaarten. */
    private static final int KAART_BASIS = 116, KAART_H = 156, MARGE = 8;
    /** Werkelijke kaartbreedte, afhankelijk van de schermbreedte. */
    private int KAART_W = KAART_BASIS;
    /** Index van een karakter-slot dat nu wacht op een maak-keuze (of -1 = geen). */
    private int maakSlot = -1;
    /** Index van een karakter wiens naam je aanpast (of -1). */
    private int naamSlot = -1;
    /**
     * Null until the first init; one field serves both the create and the rename panel, so every
     * use checks for null.
     */
    @Nullable
    private EditBox naamVeld;

    public KarakterSchermClient(CompoundTag data) {
        super("karakter", Component.translatable("vadsrijk.karakter.scherm.titel"),
                data, List.of(), 380, 226);
    }

    @Override
    protected String collectieTab() {
        return TAB;
    }

    /**
     * A missing "welkom" key counts as false; when set, the welcome text takes the top rows and
     * the cards move down.
     */
    private boolean welkom() {
        return data.getBooleanOr("welkom", false);
    }

    /**
     * Example: with top = 30 the cards start at 74 when the welcome flag is set and at 54
     * otherwise.
     */
    private int kaartTop() {
        return top + (welkom() ? 44 : 24);
    }

    @Override
    protected void init() {
        super.init();
        // A third of the width minus 16 px padding on each side, clamped to 116..160; w = 380
        // gives 348 / 3 = 116, w = 500 gives 156, w = 600 gives 189 which is capped at 160.
        KAART_W = Math.max(KAART_BASIS, Math.min(160, (w - 16 * 2) / 3));
        // init can run again on the same screen and builds a new EditBox each time, so the text
        // typed so far is copied over to the new field.
        String oud = naamVeld == null ? "" : naamVeld.getValue();
        naamVeld = new EditBox(this.font, left + 16, top + 44, 160, 16,
                Component.translatable("vadsrijk.karakter.scherm.naam"));
        naamVeld.setMaxLength(16);
        naamVeld.setHint(Component.translatable("vadsrijk.karakter.scherm.naam_hint")
                .withStyle(ChatFormatting.GRAY));
        naamVeld.setValue(oud);
        addRenderableWidget(naamVeld);
        // The new field has default visibility and focus, so the current panel state is applied
        // again.
        zichtbaar();
    }

    /**
     * Shows and enables the field only while a create or rename panel is open and gives it focus
     * so typing goes straight in; otherwise the screen's focus is cleared.
     */
    private void zichtbaar() {
        if (naamVeld == null) return;
        naamVeld.visible = maakSlot >= 0 || naamSlot >= 0;
        naamVeld.active = naamVeld.visible;
        naamVeld.setFocused(naamVeld.visible);
        this.setFocused(naamVeld.visible ? naamVeld : null);
    }

    @Override
    protected void opNieuweData() {
        // Closes both panels and empties the field, so the view falls back to the card overview.
        naamSlot = -1;
        maakSlot = -1;
        if (naamVeld != null) naamVeld.setValue("");
        zichtbaar();
    }

    @Override
    protected void doe(String actie, CompoundTag args) {
        // "dicht" stops here; every other action is forwarded to the server unchanged.
        if (actie.equals("dicht")) return;
        ClientPacketDistributor.sendToServer(
                new nl.qualero.guhs.feature.vadsrijk.karakter.KarakterPayloads.Doe(actie, args));
    }

    // ===== Toetsenbord =====

    @Override
    public boolean keyPressed(net.minecraft.client.input.KeyEvent event) {
        // Enter/Numpad-Enter dient als bevestig.
        if ((event.key() == 257 || event.key() == 335) && naamVeld != null && naamVeld.visible
                && !naamVeld.getValue().isBlank()) {
            // In the create panel Enter uses the server's "mag" flag as the spelen value, so it
            // creates and plays when that is allowed and only creates otherwise; a blank name
            // never gets here.
            if (maakSlot >= 0) stuurMaak(data.getBooleanOr("mag", false));
            else if (naamSlot >= 0) stuurNaam();
            // The key is consumed so the base screen does not also handle Enter.
            return true;
        }
        return super.keyPressed(event);
    }

    // ===== Inhoud =====

    private List<CompoundTag> slots() {
        // Copies every compound out of the "slots" list; a missing list gives an empty result and
        // no cards are drawn.
        List<CompoundTag> l = new ArrayList<>();
        var lijst = data.getListOrEmpty("slots");
        for (int i = 0; i < lijst.size(); i++) l.add(lijst.getCompoundOrEmpty(i));
        return l;
    }

    @Override
    protected void inhoud(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // An open panel replaces the whole content; if both indices were set, the create panel
        // wins because it is checked first.
        if (maakSlot >= 0) { maakPaneel(g, mx, my); return; }
        if (naamSlot >= 0) { naamPaneel(g, mx, my); return; }
        boolean mag = data.getBooleanOr("mag", false);
        int actief = data.getIntOr("actief", 0);

        if (welkom()) {
            int y = top + 22;
            for (FormattedCharSequence line : this.font.split(
                    Component.translatable("vadsrijk.karakter.scherm.welkom"), w - 24)) {
                g.centeredText(this.font, line, left + w / 2, y, 0xFF4A1E46);
                y += 10;
            }
        }

        List<CompoundTag> slots = slots();
        for (int i = 0; i < slots.size(); i++) {
            // Cards are centred as if there were always three; with w = 380 and KAART_W = 116 the
            // offset is (380 - 348 - 16) / 2 = 8, giving x = left + 8, left + 132 and left + 256.
            int x = left + (w - 3 * KAART_W - 2 * MARGE) / 2 + i * (KAART_W + MARGE);
            kaart(g, mx, my, x, kaartTop(), slots.get(i), i == actief, mag);
        }

        int y = kaartTop() + KAART_H + 5;
        // Without permission the server's "waarom" key is shown in red (falling back to
        // niet.plek); with permission but no welcome a short explanation is shown instead.
        if (!mag || !welkom()) {
            Component uitleg = !mag
                    ? Component.translatable(data.getStringOr("waarom", "vadsrijk.karakter.niet.plek"))
                    : Component.translatable("vadsrijk.karakter.scherm.uitleg_kort");
            for (FormattedCharSequence line : this.font.split(uitleg, w - 24)) {
                g.centeredText(this.font, line, left + w / 2, y, !mag ? 0xFFD0306A : 0xFF8A5A84);
                y += 10;
            }
            // Undoes the last step so y points at the last line drawn rather than below it.
            y -= 10;
        }
        // The continue button only appears for an arrival and only if it fits below the text: y +
        // 28 must not pass the bottom edge.
        if (data.getBooleanOr("aankomst", false) && y + 12 + 16 <= top + h) {
            // An "actief" index outside the list gives an empty tag, so the button label shows
            // "?".
            CompoundTag a = actief < slots.size() ? slots.get(actief) : new CompoundTag();
            knop(g, mx, my, left + w / 2 - 70, top + h - 20, 140, 16,
                    Component.translatable("vadsrijk.karakter.scherm.verder",
                            a.getStringOr("naam", "?")), true, this::onClose);
        }
    }

    private void kaart(GuiGraphicsExtractor g, int mx, int my, int x, int y, CompoundTag s, boolean actief,
                       boolean mag) {
        int slot = s.getIntOr("slot", 0);
        // A stored "modus" string takes precedence; without one the mode is derived from the slot
        // number.
        Modus m = Modus.van(s.getStringOr("modus", Modus.vanSlot(slot).id));
        boolean rust = s.getBooleanOr("pensioen", false);
        // Rand + vulling; het actieve karakter krijgt eigen kleuren.
        g.fill(x, y, x + KAART_W, y + KAART_H, actief ? 0xFFFF4FA8 : 0xFFF0B8D8);
        g.fill(x + 1, y + 1, x + KAART_W - 1, y + KAART_H - 1, actief ? 0xFFFFE6F3 : 0xFFFFF6FB);
        // Modus-band bovenin: eenvads = goud, knuffel = roze, normaal = lila — zo zie je op een blik waar je zit.
        int band = m == Modus.EENVADS ? 0xFFFFD24A : m == Modus.KNUFFEL ? 0xFFFFB8E0 : 0xFFE8D8F0;
        g.fill(x + 1, y + 1, x + KAART_W - 1, y + 15, band);
        // The normal mode gets an empty badge key and no separating space, so only its bold name
        // appears.
        Component kop = Badges.badge(m == Modus.NORMAAL ? "" : m.id)
                .append(Component.literal(m == Modus.NORMAAL ? "" : " "))
                .append(Component.translatable(m.naamKey()).withStyle(ChatFormatting.BOLD));
        g.centeredText(this.font, kop, x + KAART_W / 2, y + 4, 0xFF4A1E46);
        // The tooltip covers the 15 px mode band at the top of the card.
        tip(mx, my, x, y, KAART_W, 15, List.of(
                Component.translatable(m.naamKey()).withStyle(ChatFormatting.BOLD),
                Component.translatable(m.uitlegKey())));
        int ty = y + 19;
        for (FormattedCharSequence line : this.font.split(
                Component.translatable("vadsrijk.karakter.modus." + m.id + ".regel"), KAART_W - 10)) {
            g.centeredText(this.font, line, x + KAART_W / 2, ty, 0xFF8A5A84);
            ty += 9;
        }
        // The body always starts at y + 42, whatever number of lines the rule text wrapped into,
        // so the names line up across cards.
        ty = y + 42;

        // Leeg slot → één knop om hier een nieuw karakter te beginnen.
        if (s.getBooleanOr("leeg", false)) {
            g.centeredText(this.font, Component.translatable("vadsrijk.karakter.scherm.leeg")
                    .withStyle(ChatFormatting.ITALIC), x + KAART_W / 2, ty + 20, 0xFF8A5A84);
            knop(g, mx, my, x + 6, y + KAART_H - 24, KAART_W - 12, 16,
                    Component.translatable("vadsrijk.karakter.scherm.nieuw." + m.id), true, () -> begin(slot));
            return;
        }
        // Titel (badge + naam)
        Component naam = Badges.badge(s.getStringOr("badge", "")).append(Component.literal(" "))
                .append(Component.literal(s.getStringOr("naam", "?")).withStyle(ChatFormatting.BOLD));
        g.centeredText(this.font, naam, x + KAART_W / 2, ty, 0xFF4A1E46);
        ty += 13;

        // Een slot waarvan het karakter met pensioen is: uitleg, het level en een
        // knop om opnieuw te beginnen (niet voor het actieve slot).
        if (rust) {
            for (FormattedCharSequence line : this.font.split(
                    Component.translatable("vadsrijk.karakter.scherm.rust"), KAART_W - 12)) {
                g.centeredText(this.font, line, x + KAART_W / 2, ty, 0xFFB07800);
                ty += 10;
            }
            g.centeredText(this.font, Component.translatable("vadsrijk.karakter.scherm.level",
                    s.getIntOr("glevel", 1)), x + KAART_W / 2, ty + 2, 0xFF8A5A84);
            // The restart button's enabled value is false for the active card, so the character
            // you are playing cannot be restarted from its card.
            knop(g, mx, my, x + 6, y + KAART_H - 24, KAART_W - 12, 16,
                    Component.translatable("vadsrijk.karakter.scherm.nieuw.eenvads_weer"),
                    !actief, () -> begin(slot));
            return;
        }
        // A character that was never played shows a note instead of level, class and coins.
        if (s.getBooleanOr("nieuw", false)) {
            g.centeredText(this.font, Component.translatable("vadsrijk.karakter.scherm.nooit"),
                    x + KAART_W / 2, ty, 0xFF8A5A84);
        } else {
            g.text(this.font, Component.translatable("vadsrijk.karakter.scherm.level",
                    s.getIntOr("glevel", 1)), x + 8, ty, 0xFF4A1E46, false);
            ty += 10;
            // A missing class falls back to "knuffelridder" before its name key is looked up.
            g.text(this.font, Component.translatable("vadsrijk.karakter.scherm.klasse",
                    Component.translatable(Klassen.ofRidder(s.getStringOr("klasse", "knuffelridder")).naamKey()),
                    s.getIntOr("level", 1)), x + 8, ty, 0xFF8A5A84, false);
            ty += 10;
            munten(g, x + 8, ty, s.getLongOr("munten", 0L), false, false);
        }
        // The play button sits at KAART_H - 41 and the rename button 19 px lower, so the latter
        // ends 8 px above the card's bottom edge.
        int by = y + KAART_H - 41;
        if (actief) {
            g.centeredText(this.font, Component.translatable("vadsrijk.karakter.scherm.actief")
                    .withStyle(ChatFormatting.BOLD), x + KAART_W / 2, by + 3, 0xFF2E9E5A);
        } else {
            // Switching is only enabled when the server allows it and sends "wissel" with the
            // card's slot number.
            knop(g, mx, my, x + 6, by, KAART_W - 12, 16,
                    Component.translatable("vadsrijk.karakter.scherm.spelen"), mag, () -> {
                        CompoundTag a = new CompoundTag(); a.putInt("slot", slot); doe("wissel", a);
                    });
        }
        knop(g, mx, my, x + 6, by + 19, KAART_W - 12, 14,
                Component.translatable("vadsrijk.karakter.scherm.hernoem"), true, () -> {
                    // The card's "slot" value is stored, not its list position, and the field is
                    // prefilled with the current name.
                    naamSlot = slot;
                    if (naamVeld != null) naamVeld.setValue(s.getStringOr("naam", ""));
                    zichtbaar();
                });
    }

    /**
     * Opens the create panel for this slot with an empty name field.
     */
    private void begin(int slot) {
        maakSlot = slot;
        if (naamVeld != null) naamVeld.setValue("");
        zichtbaar();
    }

    private void maakPaneel(GuiGraphicsExtractor g, int mx, int my) {
        // The mode here always comes from the slot number, not from the card's "modus" string.
        Modus m = Modus.vanSlot(maakSlot);
        kop(g, Component.translatable("vadsrijk.karakter.scherm.maak." + m.id), left + 16, top + 26);
        g.text(this.font, Component.translatable("vadsrijk.karakter.scherm.naam"), left + 186, top + 48,
                0xFF8A5A84, false);
        int y = top + 72;
        g.text(this.font, Badges.badge(m == Modus.NORMAAL ? "" : m.id)
                        .append(Component.literal(m == Modus.NORMAAL ? "" : " "))
                        .append(Component.translatable(m.naamKey()).withStyle(ChatFormatting.BOLD)),
                left + 16, y, m == Modus.EENVADS ? 0xFFB07800 : 0xFF4A1E46, false);
        y += 13;
        for (FormattedCharSequence line : this.font.split(
                Component.translatable(m.uitlegKey()), w - 32)) {
            g.text(this.font, line, left + 16, y, 0xFF4A1E46, false); y += 10;
        }
        y += 4;
        for (FormattedCharSequence line : this.font.split(
                Component.translatable("vadsrijk.karakter.scherm.vast"), w - 32)) {
            g.text(this.font, line, left + 16, y, 0xFF8A5A84, false); y += 10;
        }
        // The trimmed text only decides whether the buttons are enabled; stuurMaak sends the field
        // text as typed.
        String naam = naamVeld == null ? "" : naamVeld.getValue().trim();
        boolean mag = data.getBooleanOr("mag", false);
        int by = top + h - 26;
        if (!mag) {
            g.text(this.font, Component.translatable(data.getStringOr("waarom", "vadsrijk.karakter.niet.plek")),
                    left + 16, by - 12, 0xFFD0306A, false);
        }
        // Create-and-play needs a non-blank name and server permission; create-only needs just the
        // name.
        knop(g, mx, my, left + 16, by, 120, 18,
                Component.translatable("vadsrijk.karakter.scherm.maak_speel"), !naam.isEmpty() && mag,
                () -> stuurMaak(true));
        knop(g, mx, my, left + 142, by, 100, 18,
                Component.translatable("vadsrijk.karakter.scherm.alleen_maak"), !naam.isEmpty(),
                () -> stuurMaak(false));
        // Going back only clears maakSlot; the typed text stays in the field until begin or
        // opNieuweData empties it.
        knop(g, mx, my, left + w - 16 - 70, by, 70, 18,
                Component.translatable("vadsrijk.karakter.scherm.terug"), true, () -> { maakSlot = -1; zichtbaar(); });
    }

    /**
     * Builds the "maak" request with the slot, the raw name and whether to switch to the new
     * character right away.
     */
    private void stuurMaak(boolean spelen) {
        CompoundTag a = new CompoundTag();
        a.putInt("slot", maakSlot);
        a.putString("naam", naamVeld == null ? "" : naamVeld.getValue());
        a.putBoolean("spelen", spelen);
        doe("maak", a);
    }

    /**
     * Sends the raw field text as the new name for naamSlot; the screen keeps naamSlot set until
     * opNieuweData resets it.
     */
    private void stuurNaam() {
        CompoundTag a = new CompoundTag();
        a.putInt("slot", naamSlot);
        a.putString("naam", naamVeld == null ? "" : naamVeld.getValue());
        doe("naam", a);
    }

    /**
     * Unlike the create panel there is no permission check here: saving only needs a non-blank
     * name.
     */
    private void naamPaneel(GuiGraphicsExtractor g, int mx, int my) {
        kop(g, Component.translatable("vadsrijk.karakter.scherm.hernoem"), left + 16, top + 26);
        String naam = naamVeld == null ? "" : naamVeld.getValue().trim();
        int by = top + 70;
        knop(g, mx, my, left + 16, by, 100, 18,
                Component.translatable("vadsrijk.karakter.scherm.opslaan"), !naam.isEmpty(), this::stuurNaam);
        knop(g, mx, my, left + 122, by, 70, 18,
                Component.translatable("vadsrijk.karakter.scherm.terug"), true, () -> { naamSlot = -1; zichtbaar(); });
    }
}
