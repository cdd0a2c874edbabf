/*
 * Shows one ghost build from a CompoundTag snapshot and turns each button press into a Bedien
 * packet to the server, carrying the ghost's id, the action's ordinal, an int and a string. update
 * swaps in a new snapshot and rebuilds the widgets, and init reads that snapshot to decide which
 * buttons exist and which are active. While Status is 1, tick asks the server for a refresh every
 * 40 ticks. extractBackground reads the tag afresh each frame to draw the panel, size, status,
 * progress, out-of-range warning, missing items and helpers.
 */
package nl.qualero.guhs.feature.bouwhulp.client;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.bouwhulp.kern.SpookPayloads;
import nl.qualero.guhs.feature.gids.client.GidsTekst;

/**
 * Het scherm van één gespookt gebouw: maat, status, wat er ontbreekt,
 * en knoppen om het te verplaatsen, te draaien of te bouwen. Wordt elke 40 ticks
 * ververst zolang er gebouwd wordt.
 */
public class SpookScherm extends Screen {

    /**
     * Panel size in GUI pixels; init centres it, and every widget and text position is an offset
     * from left and top.
     */
    private static final int W = 340;
    private static final int H = 270;

    private static final int PANEEL = 0xF0FFF6FA;
    private static final int RAND = 0xFFE58CB8;
    private static final int KOP = 0xFFFBE0EE;
    private static final int DONKER = 0xFF5A2C44;
    private static final int TEKST = 0xFF6A4058;
    private static final int LICHT = 0xFFA07A90;
    private static final int GROEN = 0xFF4E8A3A;
    private static final int ROOD = 0xFFB0484A;

    /**
     * Latest snapshot, replaced by update; init and every frame read it directly, so no value from
     * it is kept elsewhere.
     */
    private CompoundTag data;
    /**
     * Read once from the first tag, so later update calls keep sending actions for the same ghost
     * even if a newer tag carries another Id.
     */
    private final UUID id;
    private int left;
    private int top;
    /**
     * Only counts up while Status is 1, because the condition in tick short-circuits before the
     * increment.
     */
    private int tik;
    private EditBox vriend;

    public SpookScherm(CompoundTag data) {
        super(Component.translatable("gui.guhs.bouwhulp.spook.titel"));
        this.data = data;
        this.id = data.read("Id", UUIDUtil.CODEC).orElse(new UUID(0L, 0L));
    }

    public UUID id() {
        return id;
    }

    public void update(CompoundTag nieuw) {
        this.data = nieuw;
        // init builds a fresh, empty EditBox, so the rebuild is put off while the name field has
        // focus to keep what is being typed; text drawn in extractBackground still shows the new
        // data, but button states stay as they were until the next rebuild.
        if (vriend != null && vriend.isFocused()) return;
        rebuildWidgets();
    }

    /**
     * A missing Mag reads as false, so a tag without it gives a view-only screen with most
     * controls disabled.
     */
    private boolean mag() {
        return data.getBooleanOr("Mag", false);
    }

    private int status() {
        return data.getIntOr("Status", 0);
    }

    /**
     * The action travels as its ordinal number rather than its name, together with an int and a
     * string whose use depends on the action.
     */
    private void doe(SpookPayloads.Actie a, int waarde, String tekst) {
        ClientPacketDistributor.sendToServer(new SpookPayloads.Bedien(id, a.ordinal(), waarde, tekst));
    }

    /** Schuift het spook, relatief aan je kijkrichting, of omhoog en omlaag. */
    private void schuif(int stap) {
        // With no client or player, the look direction falls back to north so the arrow buttons
        // still send a direction.
        LocalPlayer p = minecraft == null ? null : minecraft.player;
        Direction kijk = p == null ? Direction.NORTH : p.getDirection();
        // Codes 0 to 3 are forward, back, left and right relative to the player's horizontal
        // facing; 4 is up and any other code down. Facing east, code 2 turns counter-clockwise to
        // north and code 3 clockwise to south.
        Direction d = switch (stap) {
            case 0 -> kijk;
            case 1 -> kijk.getOpposite();
            case 2 -> kijk.getCounterClockWise();
            case 3 -> kijk.getClockWise();
            case 4 -> Direction.UP;
            default -> Direction.DOWN;
        };
        // The chosen direction is sent as its ordinal in the int slot; the string is unused.
        doe(SpookPayloads.Actie.SCHUIF, d.ordinal(), "");
    }

    @Override
    protected void init() {
        left = (width - W) / 2;
        top = (height - H) / 2;
        // Moving, rotating and mirroring need both permission and a Status other than 1, while
        // build/pause and cancel need only permission.
        boolean mag = mag();
        boolean bouwt = status() == 1;
        boolean vrij = mag && !bouwt;

        // Kruis: naar de kant waar je heen kijkt (vier richtingen),
        // en de rechterkolom omhoog en omlaag ongeacht waar je heen kijkt.
        int y = top + 92;
        int ax = left + 10;
        // Arrow pad: forward, left, right and back sit in a cross 20 pixels apart, with up and
        // down in a separate column to the right.
        knop(ax + 22, y, 20, "↑", b -> schuif(0), vrij, "gui.guhs.bouwhulp.spook.vooruit");
        knop(ax, y + 20, 20, "←", b -> schuif(2), vrij, "gui.guhs.bouwhulp.spook.links");
        knop(ax + 44, y + 20, 20, "→", b -> schuif(3), vrij, "gui.guhs.bouwhulp.spook.rechts");
        knop(ax + 22, y + 40, 20, "↓", b -> schuif(1), vrij, "gui.guhs.bouwhulp.spook.achteruit");
        knop(ax + 72, y, 20, "▲", b -> schuif(4), vrij, "gui.guhs.bouwhulp.spook.hoger");
        knop(ax + 72, y + 40, 20, "▼", b -> schuif(5), vrij, "gui.guhs.bouwhulp.spook.lager");

        // Rotate and mirror send no value; they share the same enable rule as the arrows.
        Button draai = Button.builder(Component.translatable("gui.guhs.bouwhulp.spook.draai"),
                        b -> doe(SpookPayloads.Actie.DRAAI, 0, "")).bounds(ax + 100, y, 80, 18).build();
        Button spiegel = Button.builder(Component.translatable("gui.guhs.bouwhulp.spook.spiegel"),
                        b -> doe(SpookPayloads.Actie.SPIEGEL, 0, "")).bounds(ax + 100, y + 22, 80, 18).build();
        spiegel.active = vrij;
        draai.active = vrij;
        addRenderableWidget(draai);
        addRenderableWidget(spiegel);
        // The tooltip changes with whether Tekort is empty, and the button below is only enabled
        // when there is something missing.
        Button lijstje = Button.builder(Component.translatable("gui.guhs.bouwhulp.lijstje.knop"),
                        b -> doe(SpookPayloads.Actie.LIJSTJE, 0, ""))
                .bounds(left + 196, top + 200, 134, 18)
                .tooltip(Tooltip.create(Component.translatable(data.getListOrEmpty("Tekort").isEmpty()
                        ? "gui.guhs.bouwhulp.lijstje.niets.uitleg"
                        : "gui.guhs.bouwhulp.lijstje.uitleg")))
                .build();
        lijstje.active = !data.getListOrEmpty("Tekort").isEmpty();
        addRenderableWidget(lijstje);

        // The action row sits 46 pixels above the panel bottom, and the friend row 24 above it.
        int by = top + H - 46;
        // Only when the server asks about building anyway and this player may act do yes and no
        // replace the usual three buttons.
        if (data.getBooleanOr("VraagAlsnog", false) && mag) {
            // Vraag of er alsnog gebouwd moet worden.
            Button ja = Button.builder(Component.translatable("gui.guhs.bouwhulp.spook.alsnog.ja"),
                    b -> doe(SpookPayloads.Actie.ALSNOG, 0, "")).bounds(left + 10, by, 136, 18).build();
            // Yes stays disabled while TeWeinig is set, so the question can be shown without being
            // answerable.
            ja.active = !data.getBooleanOr("TeWeinig", false);
            addRenderableWidget(ja);
            // No only clears the flag in the local tag and rebuilds; nothing is sent, so a later
            // update with the flag still set brings the question back.
            addRenderableWidget(Button.builder(Component.translatable("gui.guhs.bouwhulp.spook.alsnog.nee"),
                    b -> { data.putBoolean("VraagAlsnog", false); rebuildWidgets(); })
                    .bounds(left + 152, by, 136, 18).build());
        } else {
            // Drie knoppen, op gelijke breedte: bouwen of pauzeren, terugdraaien en annuleren.
            Button bouw = bouwt
                    ? Button.builder(Component.translatable("gui.guhs.bouwhulp.spook.pauze"),
                            b -> doe(SpookPayloads.Actie.PAUZE, 0, "")).bounds(left + 10, by, 90, 18).build()
                    : Button.builder(Component.translatable("gui.guhs.bouwhulp.spook.bouw").withStyle(ChatFormatting.BOLD),
                            b -> doe(SpookPayloads.Actie.BOUW, 0, "")).bounds(left + 10, by, 90, 18).build();
            // This slot shows pause while Status is 1 and build otherwise; either one needs only
            // permission.
            bouw.active = mag;
            addRenderableWidget(bouw);
            // The label includes the Ongedaan count, and the button is enabled only when that
            // count is above zero.
            Button terug = Button.builder(Component.translatable("gui.guhs.bouwhulp.spook.terug",
                            data.getIntOr("Ongedaan", 0)),
                    b -> doe(SpookPayloads.Actie.TERUG, 0, ""))
                    .bounds(left + 104, by, 90, 18)
                    .tooltip(Tooltip.create(Component.translatable("gui.guhs.bouwhulp.spook.terug.uitleg"))).build();
            terug.active = data.getIntOr("Ongedaan", 0) > 0;
            addRenderableWidget(terug);
            Button weg = Button.builder(Component.translatable("gui.guhs.bouwhulp.spook.weg"),
                    b -> doe(SpookPayloads.Actie.ANNULEER, 0, ""))
                    .bounds(left + 198, by, 90, 18)
                    .tooltip(Tooltip.create(Component.translatable("gui.guhs.bouwhulp.spook.weg.uitleg"))).build();
            weg.active = mag;
            addRenderableWidget(weg);
        }

        // Vriend toevoegen of weghalen.
        int vy = top + H - 24;
        // A new box on each init, so typed text is lost on any rebuild except the ones update
        // skips.
        vriend = new EditBox(font, left + 10, vy, 96, 16, Component.translatable("gui.guhs.bouwhulp.spook.vriend"));
        // Sixteen characters matches the longest Minecraft player name.
        vriend.setMaxLength(16);
        vriend.setHint(Component.translatable("gui.guhs.bouwhulp.spook.vriend").withStyle(ChatFormatting.GRAY));
        vriend.setEditable(mag);
        addRenderableWidget(vriend);
        // Both buttons send whatever is typed, possibly empty, as the string; the int slot stays
        // 0.
        Button erbij = Button.builder(Component.literal("+"),
                b -> doe(SpookPayloads.Actie.TOEVOEGEN, 0, vriend.getValue()))
                .bounds(left + 108, vy, 18, 16)
                .tooltip(Tooltip.create(Component.translatable("gui.guhs.bouwhulp.spook.vriend.erbij"))).build();
        Button eraf = Button.builder(Component.literal("−"),
                b -> doe(SpookPayloads.Actie.WEGHALEN, 0, vriend.getValue()))
                .bounds(left + 128, vy, 18, 16)
                .tooltip(Tooltip.create(Component.translatable("gui.guhs.bouwhulp.spook.vriend.eraf"))).build();
        erbij.active = eraf.active = mag && data.getBooleanOr("Mag", false);
        addRenderableWidget(erbij);
        addRenderableWidget(eraf);

        addRenderableWidget(Button.builder(Component.translatable("gui.guhs.bouwkeet.sluit"), b -> onClose())
                .bounds(left + W - 58, vy - 1, 48, 18).build());
    }

    /**
     * Shared builder for the arrow pad: an 18-pixel-high button with a literal label and a
     * translated tooltip.
     */
    private void knop(int x, int y, int w, String tekst, Button.OnPress actie, boolean actief, String uitleg) {
        Button b = Button.builder(Component.literal(tekst), actie).bounds(x, y, w, 18)
                .tooltip(Tooltip.create(Component.translatable(uitleg))).build();
        b.active = actief;
        addRenderableWidget(b);
    }

    @Override
    public void tick() {
        super.tick();
        // Terwijl de bouwer werkt, ververst de voortgang uit zichzelf.
        if (status() == 1 && ++tik % 40 == 0) {
            doe(SpookPayloads.Actie.VERVERS, 0, "");
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
        super.extractBackground(g, mx, my, pt);
        // Painted back to front: a one-pixel border, the panel, an 18-pixel header band, then a
        // one-pixel line under it.
        g.fill(left - 1, top - 1, left + W + 1, top + H + 1, RAND);
        g.fill(left, top, left + W, top + H, PANEEL);
        g.fill(left, top, left + W, top + 18, KOP);
        g.fill(left, top + 18, left + W, top + 19, RAND);

        String naam = data.getStringOr("Naam", "");
        // An empty or missing Naam falls back to the screen title.
        Component kop = naam.isEmpty() ? title : Component.literal(naam);
        g.text(font, kop.copy().withStyle(ChatFormatting.BOLD), left + 8, top + 5, DONKER, false);
        Component van = Component.translatable("gui.guhs.bouwhulp.spook.van", data.getStringOr("Eigenaar", "?"));
        // Players without permission see a view-only note appended after the owner's name.
        if (!mag()) {
            van = van.copy().append(" ")
                    .append(Component.translatable("gui.guhs.bouwhulp.spook.alleen_kijken").withStyle(ChatFormatting.ITALIC));
        }
        GidsTekst.passend(g, van, left + W - 8, top + 5, 150, 0.75F, LICHT, true);

        // Maat en status.
        int[] gr = data.getIntArray("Grootte").orElse(new int[]{0, 0, 0});
        int x = left + 10;
        int y = top + 24;
        GidsTekst.passend(g, Component.translatable("gui.guhs.bouwhulp.spook.maat",
                gr[0], gr[1], gr[2], data.getIntOr("Blokken", 0)), x, y, 320, 0.875F, TEKST, false);
        // The translation key is built from the status number, so Status 2 looks up the key ending
        // in status.2.
        Component st = Component.translatable("gui.guhs.bouwhulp.spook.status." + status(),
                data.getIntOr("Gedaan", 0), data.getIntOr("Rest", 0), data.getIntOr("Mist", 0));
        GidsTekst.passend(g, st, x, y + 12, 320, 0.875F, status() == 1 ? GROEN : TEKST, false);

        // The bar fraction is Gedaan over Gedaan plus Rest; with 30 done and 90 left it fills 30 /
        // 120 = 0.25. The tot > 0 check avoids dividing by zero.
        int tot = data.getIntOr("Gedaan", 0) + data.getIntOr("Rest", 0);
        if (status() == 1 && tot > 0) {
            GidsTekst.balk(g, x, y + 26, 320, 5, (float) data.getIntOr("Gedaan", 0) / tot);
        }

        // Blokken buiten bereik, met een tip wat eraan te doen.
        int buiten = data.getIntOr("Buiten", 0);
        if (buiten > 0) {
            // If BereikVolgend is present, the tip names that next range; otherwise it shows the
            // maximum-range text.
            Component tip = data.contains("BereikVolgend")
                    ? Component.translatable("gui.guhs.bouwhulp.bereik.tip.volgend",
                            data.getIntOr("BereikVolgend", 0))
                    : Component.translatable("gui.guhs.bouwhulp.bereik.tip.max");
            GidsTekst.alinea(g, Component.translatable("gui.guhs.bouwhulp.bereik.buiten",
                    buiten, data.getIntOr("Bereik", 0)).append(" ").append(tip),
                    x, y + 34, 320, 0.7F, ROOD);
        }

        // Rechts: wat er ontbreekt.
        int lx = left + 196;
        int ly = top + 92;

        // Vraag of de bouw alsnog door moet, met de dekking als die bekend is.
        ListTag tekort = data.getListOrEmpty("Tekort");
        // With Dekking known, the text either shows coverage against MinDekking (defaulting to 80)
        // when TeWeinig is set, or the uncovered share; Dekking 85 gives 100 − 85 = 15.
        if (data.getBooleanOr("VraagAlsnog", false)) {
            Component vraag = data.contains("Dekking")
                    ? (data.getBooleanOr("TeWeinig", false)
                            ? Component.translatable("gui.guhs.bouwhulp.spook.dekking.te_weinig",
                                    data.getIntOr("Dekking", 0), data.getIntOr("MinDekking", 80))
                            : Component.translatable("gui.guhs.bouwhulp.spook.dekking.vraag",
                                    100 - data.getIntOr("Dekking", 0), data.getIntOr("Open", 0)))
                    : Component.translatable("gui.guhs.bouwhulp.spook.alsnog.vraag");
            GidsTekst.alinea(g, vraag, left + 10, top + 156, 180, 0.75F, ROOD);
        }

        if (tekort.isEmpty()) {
            GidsTekst.alinea(g, Component.translatable("gui.guhs.bouwhulp.spook.alles_er"),
                    lx, ly, 134, 0.75F, GROEN);
        } else {
            GidsTekst.passend(g, Component.translatable("gui.guhs.bouwhulp.spook.tekort").withStyle(ChatFormatting.BOLD),
                    lx, ly, 134, 0.75F, ROOD, false);
            // At most five rows, 17 pixels apart, each with an item icon and its count.
            for (int i = 0; i < Math.min(5, tekort.size()); i++) {
                CompoundTag c = tekort.getCompoundOrEmpty(i);
                int iy = ly + 10 + i * 17;
                Optional<Item> item = BuiltInRegistries.ITEM.getOptional(Identifier.parse(c.getStringOr("Id", "minecraft:air")));
                // An id missing from the item registry is skipped but still uses its row, leaving
                // an empty gap.
                if (item.isEmpty()) continue;
                ItemStack s = new ItemStack(item.get());
                g.item(s, lx, iy);
                GidsTekst.passend(g, Component.literal(c.getIntOr("N", 0) + "× ").withStyle(ChatFormatting.BOLD)
                        .append(s.getHoverName().copy().withStyle(ChatFormatting.RESET)),
                        lx + 18, iy + 5, 114, 0.7F, ROOD, false);
            }
            // With eight entries, the line below the five rows reports 8 − 5 = 3 more.
            if (tekort.size() > 5) {
                GidsTekst.passend(g, Component.translatable("gui.guhs.bouwhulp.spook.meer", tekort.size() - 5),
                        lx, ly + 10 + 5 * 17, 134, 0.7F, LICHT, false);
            }
        }

        // Wie mee mag helpen.
        ListTag helpers = data.getListOrEmpty("Helpers");
        // Helper names are joined with commas in list order; an entry that cannot be read as a
        // string appears as empty text.
        if (!helpers.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < helpers.size(); i++) {
                sb.append(i == 0 ? "" : ", ").append(helpers.getStringOr(i, ""));
            }
            GidsTekst.passend(g, Component.translatable("gui.guhs.bouwhulp.spook.helpers", sb.toString()),
                    left + 150, top + H - 20, 90, 0.6F, LICHT, false);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
