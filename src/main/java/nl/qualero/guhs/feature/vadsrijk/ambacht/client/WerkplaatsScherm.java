/*
 * Client screen for a crafting workshop. The left column lists the recipes from the `data` tag,
 * and the right pane shows the selected recipe's ingredients and stat choices, plus trait or
 * crystal options, inside a clipped scroll area. Pressing make starts a short timing bar: where
 * the player stops the moving marker gives a score of 0, 1 or 2, and that score is sent with the
 * chosen options in a "maak" request to the server. The selected recipe, the choices and the
 * mini-game state live only on this screen. Both the list and the detail pane recompute their
 * scroll bounds on every draw.
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtPayloads;
import nl.qualero.guhs.feature.vadsrijk.economie.client.EcoScherm;
import nl.qualero.guhs.feature.vadsrijk.items.client.SmidTabs;

/**
 * Werkplaatsscherm: links de receptenlijst, rechts ingrediënten en keuzes. Maken
 * start een kort mini-spel waarvan de score met het verzoek meegaat.
 */
public class WerkplaatsScherm extends EcoScherm {

    /**
     * One shared random source for every instance, used only to place the target zone and the
     * marker phase when a mini-game starts.
     */
    private static final RandomSource R = RandomSource.create();

    /**
     * Id of the selected recipe. If it matches no entry, `recept()` falls back to the first
     * recipe, so the list highlight and the detail pane still agree.
     */
    private String gekozen = "";
    /**
     * Stat ids the player has toggled on, kept in click order. Their count is capped at the
     * recipe's `keuzes` value and they are sent comma-joined.
     */
    private final List<String> stats = new ArrayList<>();
    private String eigenschap = "";
    private String kristal = "";

    private int scroll;
    /**
     * Start time of the running mini-game in milliseconds. -1 means no mini-game is active and the
     * make buttons are shown instead of the bar.
     */
    private long miniStart = -1L;
    /**
     * Centre of the target zone on a 0 to 1 scale, drawn between 0.20 and 0.80. The 0.18-wide zone
     * therefore always spans from 0.11 to 0.89 of the bar and stays inside it.
     */
    private double miniDoel;
    private double miniFase;
    private static final int LIJST_B = 178;
    private static final int RIJ = 22;

    /**
     * The title key is built from the `ambacht` entry, and a preselected recipe can come in
     * through `gekozen`.
     */
    public WerkplaatsScherm(CompoundTag data, List<ItemStack> sp) {
        super("ambacht_werk", Component.translatable(
                        "vadsrijk.ambacht.werk.titel." + data.getStringOr("ambacht", "smeden")),
                data, sp, 340, 236);
        gekozen = data.getStringOr("gekozen", "");
    }

    /**
     * Every action is wrapped in a `Doe` payload and sent to the server. Nothing is applied
     * locally.
     */
    @Override protected void doe(String a, CompoundTag ex) {
        ClientPacketDistributor.sendToServer(new AmbachtPayloads.Doe(a, ex));
    }

    /**
     * Looks up the recipe whose id equals `gekozen` with a linear search. If none matches, it
     * returns the first recipe, or an empty tag when the list is empty, which `detail` treats as
     * nothing to draw.
     */
    private CompoundTag recept() {
        ListTag l = data.getListOrEmpty("recepten");
        for (int i = 0; i < l.size(); i++) {
            CompoundTag r = l.getCompoundOrEmpty(i);
            if (r.getStringOr("id", "").equals(gekozen)) return r;
        }
        return l.isEmpty() ? new CompoundTag() : l.getCompoundOrEmpty(0);
    }

    /**
     * Screen rectangles stored as {x0, y0, x1, y1}. They are rewritten on each draw and reused by
     * `mouseScrolled` for hit-testing.
     */
    private int[] lijstVak = new int[4];
    private int[] detailVak = new int[4];

    @Override protected int[] groeit() { return new int[]{460, 260, 560, 330}; }

    @Override protected void inhoud(GuiGraphicsExtractor g, int mx, int my, float pt) {
        g.text(font, Component.translatable("vadsrijk.ambacht.werk.level",
                data.getIntOr("level", 1)), left + 8, top + 23, 0xFF8A5A84, false);
        lijst(g, mx, my);
        detail(g, mx, my);
    }

    /**
     * Draws as many 22-pixel rows as fit above the bottom margin, always at least one, starting at
     * `scroll`.
     */
    private void lijst(GuiGraphicsExtractor g, int mx, int my) {
        ListTag l = data.getListOrEmpty("recepten");
        int x = left + 6, y0 = top + 35;
        int max = Math.max(1, (top + h - 18 - y0) / 22);
        lijstVak = new int[]{x, y0, x + 178, y0 + max * 22};
        // Clamps the list scroll here, because `mouseScrolled` only guards the lower bound. For
        // example, with 20 recipes and 8 visible rows, `scroll` ends up in 0..12.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, l.size() - max)));
        String nu = recept().getStringOr("id", "");
        int y = y0;
        for (int i = scroll, rij = 0; i < l.size() && rij < max; i++, rij++) {
            CompoundTag r = l.getCompoundOrEmpty(i);
            String id = r.getStringOr("id", "");
            boolean kent = r.getBooleanOr("kent", false);
            boolean hover = binnen(mx, my, x, y, 172, 21);
            // The selected row wins over hover, and hover wins over the alternating stripe
            // colours. Unknown recipes (`kent` false) show gray dye and muted text.
            g.fill(x, y, x + 178 - 6, y + 22 - 1,
                    id.equals(nu) ? 0xFFFFB8DC : hover ? 0xFFFFE0F0
                            : (rij % 2 == 0 ? 0xFFFFD6EB : 0xFFFFEEF7));
            slot(g, mx, my, x + 1, y + 1, kent ? item(r.getIntOr("item", -1))
                    : new ItemStack(Items.GRAY_DYE), false);
            g.text(font, SmidTabs.kort(font, Component.translatable(r.getStringOr("naam", "")), 146),
                    x + 22, y + 3, kent ? 0xFF4A1E46 : 0xFF8A5A84, false);
            int kan = r.getIntOr("kan", 0);
            g.text(font, SmidTabs.kort(font, Component.translatable("vadsrijk.ambacht.recept.lv_kan",
                            r.getIntOr("level", 1), kan), 146),
                    x + 22, y + 12, kan > 0 && kent ? 0xFF2E9E5A : 0xFF8A5A84, false);
            // Selecting a recipe resets the detail scroll only when a different recipe is chosen.
            // It always clears stats and trait and cancels any running mini-game, but it leaves
            // `kristal` as it was.
            klikvlak(x, y, 172, 21, () -> { if (!gekozen.equals(id)) detailScroll = 0;
                gekozen = id; stats.clear(); eigenschap = ""; miniStart = -1L; });
            y += 22;
        }
        if (l.size() > max) {
            int bh = lijstVak[3] - lijstVak[1];
            // The thumb height is proportional to the visible share, with a minimum of 10. For
            // example, 8 rows of 22 over 20 recipes gives bh=176 and dh=70, and at scroll 12
            // dy=(176-70)*12/12=106, so the thumb reaches the bottom.
            int dh = Math.max(10, bh * max / l.size());
            int dy = (bh - dh) * scroll / Math.max(1, l.size() - max);
            g.fill(x + 178 - 4, y0, x + 178 - 1, y0 + bh, 0x40C0287C);
            g.fill(x + 178 - 4, y0 + dy, x + 178 - 1, y0 + dy + dh, 0xFFE0489A);
        }
    }

    /**
     * Lays out the detail pane top to bottom, advancing `y` as it goes. The final `y` gives the
     * content height that drives the scroll bar on the next frame.
     */
    private void detail(GuiGraphicsExtractor g, int mx, int my) {
        CompoundTag r = recept();
        if (r.isEmpty()) return;
        int x = left + 178 + 16, rw = left + w - 8 - x;
        g.fill(x - 4, top + 31, x + rw + 4, top + h - 16, 0xFFFFF6FB);
        boolean kent = r.getBooleanOr("kent", false);
        int y = top + 35;
        slot(g, mx, my, x, y, item(r.getIntOr("item", -1)), false);
        g.text(font, SmidTabs.kort(font, Component.translatable(r.getStringOr("naam", ""))
                .copy().withStyle(ChatFormatting.BOLD), rw - 24), x + 22, y + 1, 0xFF4A1E46, false);
        g.text(font, Component.translatable("vadsrijk.ambacht.recept.lv", r.getIntOr("level", 1),
                r.getIntOr("tier", 1)), x + 22, y + 10, kent ? 0xFF8A5A84 : 0xFFD0306A, false);

        // --- ingrediënten ÉN opties in één scrollvlak ---
        int balk = top + h - 40;
        detailVak = new int[]{x - 2, top + 57, x + rw + 2, balk - 4};
        // `detailH` comes from the previous draw, so a change in content height reaches the scroll
        // limit one frame late.
        int maxScroll = Math.max(0, detailH - (detailVak[3] - detailVak[1]));
        detailScroll = Math.min(detailScroll, maxScroll);

        // Narrows the content width by the scroll bar's width whenever the content overflows the
        // pane.
        int bw = rw - (maxScroll > 0 ? 6 : 0); // ruimte voor de scrollbalk
        zetKlip(g, detailVak[0], detailVak[1], detailVak[2], detailVak[3]);
        int y0 = top + 59;
        // Content starts above the pane by the scroll amount. The clip set just before hides
        // whatever falls outside `detailVak`.
        y = y0 - detailScroll;
        ListTag in = r.getListOrEmpty("in");
        boolean genoeg = true;
        for (int k = 0; k < in.size(); k++) {
            CompoundTag c = in.getCompoundOrEmpty(k);
            int heeft = c.getIntOr("heeft", 0), nodig = c.getIntOr("nodig", 1);
            // A negative `heeft` never blocks crafting. It renders as "3x" in green, without the
            // filled slot frame.
            if (heeft >= 0 && heeft < nodig) genoeg = false;
            slot(g, mx, my, x, y, item(c.getIntOr("item", -1)), heeft >= nodig);
            Component naam = Component.translatable(c.getStringOr("naam", ""));
            if (c.getBooleanOr("of", false))
                naam = naam.copy().append(Component.translatable("vadsrijk.ambacht.recept.of_kort"));
            g.text(font, SmidTabs.kort(font, naam, bw - 24), x + 22, y + 1, 0xFF4A1E46, false);
            g.text(font, heeft < 0 ? "3x" : heeft + "/" + nodig, x + 22, y + 10,
                    heeft < nodig && heeft >= 0 ? 0xFFD0306A : 0xFF2E9E5A, false);
            y += 20;
        }

        // niet hier te maken → vindplaats
        if (!r.getBooleanOr("hier", true)) {
            // For recipes that cannot be made here, the tier picks the hint text: 6 and up,
            // exactly 5, or anything lower.
            int tr = r.getIntOr("tier", 1);
            y = SmidTabs.regels(font, g, Component.translatable(tr >= 6 ? "vadsrijk.ambacht.werk.zijdeland"
                            : tr >= 5 ? "vadsrijk.ambacht.werk.gilde" : "vadsrijk.ambacht.werk.gilde4"),
                    x, y + 2, bw, 0xFFD0306A) + 2;
        }

        // --- keuzes ---
        String soort = r.getStringOr("soort", "");
        int keuzes = r.getIntOr("keuzes", 0);
        if (keuzes > 0) {
            y = SmidTabs.regels(font, g,
                    Component.translatable("vadsrijk.ambacht.werk.kies_n", keuzes, stats.size()), x,
                    y + 2, bw, 0xFF4A1E46) + 2;
            ListTag st = data.getListOrEmpty("stats");
            int kw = (bw - 4) / 2;
            for (int i = 0; i < st.size(); i++) {
                String s = st.getString(i).orElse("");
                boolean aan = stats.contains(s);
                // Stat buttons run in two columns of 17-pixel rows. For example, index 3 lands in
                // the right column of the second row.
                int bx = x + (i % 2) * (kw + 4), by = y + (i / 2) * 17;
                // Te lang voor de knop: tooltip toont het hele verhaal.
                Component vol = Component.translatable("vadsrijk.kern.stat." + s);
                Component toon = vol;
                // Only labels that are too wide in bold and have a " (" part get cut at that
                // point. The full text then goes into a tooltip over the button.
                if (font.width(vol.copy().withStyle(ChatFormatting.BOLD)) > kw - 6
                        && vol.getString().contains(" (")) {
                    toon = Component.literal(vol.getString().substring(0, vol.getString().indexOf(" (")));
                    tip(mx, my, bx, by, kw, 15, List.of(vol));
                }
                knop(g, mx, my, bx, by, kw, 15, toon.copy().withStyle(aan ? ChatFormatting.BOLD
                        : ChatFormatting.RESET), true, () -> {
                    // Clicking toggles the stat off, or on only while fewer than `keuzes` are
                    // chosen. Extra clicks past the limit do nothing.
                    if (aan) stats.remove(s);
                    else if (stats.size() < keuzes) stats.add(s);
                });
                if (aan) g.fill(bx, by, bx + 3, by + 15, 0xFF4AC87A);
            }
            // Advances past the stat grid using ceil(count/2) rows. For example, 5 stats take 3
            // rows, so 3*17+3=54 pixels.
            y += ((st.size() + 1) / 2) * 17 + 3;
            // Master recipes also need exactly one trait. Clicking a trait replaces the previous
            // one rather than toggling it.
            if (soort.equals("meester")) {
                ListTag e = data.getListOrEmpty("eigenschappen");
                for (int i = 0; i < e.size(); i++) {
                    CompoundTag c = e.getCompoundOrEmpty(i);
                    String id = c.getStringOr("id", "");
                    boolean aan = id.equals(eigenschap);
                    knop(g, mx, my, x, y, bw, 15,
                            Component.translatable(c.getStringOr("key", ""), c.getIntOr("procent", 0))
                                    .withStyle(aan ? ChatFormatting.BOLD : ChatFormatting.RESET), true,
                            () -> eigenschap = id);
                    if (aan) g.fill(x, y, x + 3, y + 15, 0xFFFFD84A);
                    y += 17;
                }
            }
        }
        if (soort.equals("slijp")) {
            // Recipe ids ending in "stralend" read each crystal's `geslepen` count; all others
            // read `ruw`.
            int q = r.getStringOr("id", "").endsWith("stralend") ? 1 : 0;
            ListTag kr = data.getListOrEmpty("kristallen");
            // Crystal cells are 38 pixels wide with at least one column. For example, bw=190 gives
            // 5 columns, so 7 crystals fill 2 rows.
            int kol = Math.max(1, bw / 38);
            for (int i = 0; i < kr.size(); i++) {
                CompoundTag c = kr.getCompoundOrEmpty(i);
                String id = c.getStringOr("id", "");
                int n = c.getIntOr(q == 0 ? "ruw" : "geslepen", 0);
                int bx = x + (i % kol) * 38, by = y + (i / kol) * 21;
                slot(g, mx, my, bx, by, item(c.getIntOr("item", -1)), id.equals(kristal));
                g.text(font, String.valueOf(n), bx + 20, by + 5,
                        n >= 3 ? 0xFF2E9E5A : 0xFF8A5A84, false);
                klikvlak(bx, by, 18, 18, () -> kristal = id);
            }
            y += ((kr.size() + kol - 1) / kol) * 21;
        }

        geenKlip(g);
        // Adding `detailScroll` back cancels the scroll offset, so `detailH` is the full content
        // height plus 4 pixels of padding.
        detailH = y + detailScroll - y0 + 4;
        if (maxScroll > 0) { // scrollbalk rechts in het detailvlak
            int bh = detailVak[3] - detailVak[1];
            // Thumb size is the visible height scaled by visible over total. For example, bh=100
            // and detailH=250 give dh=40, and since maxScroll=150, dy=60*scroll/150.
            int dh = Math.max(10, bh * bh / Math.max(1, detailH));
            int dy = (bh - dh) * detailScroll / maxScroll;
            g.fill(detailVak[2] - 4, detailVak[1], detailVak[2] - 1, detailVak[3], 0x40C0287C);
            g.fill(detailVak[2] - 4, detailVak[1] + dy, detailVak[2] - 1, detailVak[1] + dy + dh, 0xFFE0489A);
        }
        g.fill(x - 4, balk - 3, x + rw + 4, balk - 2, 0x40C0287C);
        // The choices are complete when enough stats are picked, a master recipe has a trait, and
        // a grinding recipe has a crystal.
        boolean klaarKeuze = (stats.size() >= keuzes) && (!soort.equals("meester") || !eigenschap.isEmpty())
                && (!soort.equals("slijp") || !kristal.isEmpty());
        // Grinding recipes skip the ingredient check, so for them only knowledge and complete
        // choices enable making.
        boolean kan = kent && klaarKeuze && (genoeg || soort.equals("slijp"));
        // While a mini-game runs, the timing bar replaces both make buttons, and the rest of the
        // method is skipped.
        if (miniStart >= 0L) { mini(g, mx, my, x, balk, rw); return; }
        // Massa-knop erbij voor eten, drank en slijp: tien in één keer, zonder mini-spel.
        boolean massa = soort.equals("eten") || soort.equals("drank") || soort.equals("slijp");
        // When the bulk button is shown, the width is split in two around a 6-pixel gap.
        int knopB = massa ? (rw - 6) / 2 : rw;
        knop(g, mx, my, x, balk, knopB, 20, Component.translatable("vadsrijk.ambacht.werk.maak")
                .withStyle(ChatFormatting.BOLD), kan, () -> {
            // Setting the start time puts the screen in mini-game mode. The target centre and a
            // random phase are drawn so that each round differs.
            miniStart = System.currentTimeMillis();
            miniDoel = 0.20 + R.nextDouble() * 0.60;
            miniFase = R.nextDouble() * Math.PI * 2;
        });
        // The bulk button needs the recipe's `kan` count to be at least 10. It skips the mini-game
        // and always sends score 0.
        if (massa) knop(g, mx, my, x + knopB + 6, balk, rw - knopB - 6, 20,
                Component.translatable("vadsrijk.ambacht.werk.maak10"),
                kent && klaarKeuze && r.getIntOr("kan", 0) >= 10, () -> maak(0, 10));
    }

    private double marker() {
        double t = (System.currentTimeMillis() - miniStart) / 1000.0;
        // The marker moves at 1.7π radians per second, so one full back-and-forth takes 2/1.7,
        // about 1.18 seconds.
        return 0.5 + 0.5 * Math.sin(t * 1.7 * Math.PI + miniFase); // heen-en-weer tussen 0 en 1
    }

    private void mini(GuiGraphicsExtractor g, int mx, int my, int x, int y, int rw) {
        int nw = Math.max(56, font.width(Component.translatable("vadsrijk.ambacht.werk.nu")) + 16);
        int bw = rw - nw - 8;
        g.fill(x, y + 4, x + bw, y + 16, 0xFF5A3A5A);
        // The zone starts 0.09 before the target centre and is 0.18 wide, so it is centred on
        // `miniDoel`. The white stripe covers `miniDoel` ±0.0225.
        int dx = (int) ((miniDoel - 0.09) * bw); // doelvak ~18% breed
        g.fill(x + dx, y + 4, x + dx + (int) (0.18 * bw), y + 16, 0xFFFF6FB5);
        g.fill(x + dx + (int) (0.0675 * bw), y + 4, x + dx + (int) (0.1125 * bw), y + 16, 0xFFFFFFFF);
        int m = x + (int) (marker() * bw);
        g.fill(m - 1, y + 1, m + 1, y + 19, 0xFF4A1E46);
        knop(g, mx, my, x + bw + 8, y, nw, 20,
                Component.translatable("vadsrijk.ambacht.werk.nu").withStyle(ChatFormatting.BOLD), true,
                () -> {
                    double d = Math.abs(marker() - miniDoel);
                    // The score thresholds match the drawn widths. For example, with target 0.50
                    // and marker 0.56, d=0.06, which is outside the stripe but within the zone, so
                    // score 1.
                    int s = d <= 0.0225 ? 2 : d <= 0.09 ? 1 : 0; // middenstreep = 2, doelvak = 1
                    // Pitch rises with the score: 1.0, 1.2 or 1.4.
                    geluid(s == 2 ? SoundEvents.AMETHYST_BLOCK_CHIME : SoundEvents.UI_BUTTON_CLICK.value(),
                            1.0F + 0.2F * s);
                    maak(s, 1);
                });
        // After 5 seconds without a press, a request is sent anyway with score 0 and the mini-game
        // closes.
        if (System.currentTimeMillis() - miniStart > 5000L) maak(0, 1); // te laat: score 0
    }

    private void maak(int score, int aantal) {
        CompoundTag a = new CompoundTag();
        // Uses `recept()` rather than `gekozen`, so the request names the recipe actually shown,
        // including the first-recipe fallback.
        a.putString("recept", recept().getStringOr("id", ""));
        a.putString("keuzes", String.join(",", stats));
        a.putString("eigenschap", eigenschap);
        a.putString("kristal", kristal);
        a.putInt("score", score);
        a.putInt("aantal", aantal);
        // Clears the mini-game before sending, so the next frame shows the make buttons again and
        // the timeout cannot fire a second request.
        miniStart = -1L;
        doe("maak", a);
    }

    /**
     * On new data, the local selection is replaced only when the data names a recipe. An empty
     * `gekozen` keeps the player's current choice.
     */
    @Override protected void opNieuweData() {
        String g = data.getStringOr("gekozen", "");
        if (!g.isEmpty()) gekozen = g;
    }

    private int detailScroll;
    private int detailH;

    @Override public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        if (binnen((int) mx, (int) my, detailVak[0], detailVak[1],
                detailVak[2] - detailVak[0], detailVak[3] - detailVak[1])) {
            // Scrolling inside the detail pane moves 14 pixels per notch, clamped to the same
            // limit that `detail` computes.
            detailScroll = Math.max(0, Math.min(detailScroll - (int) Math.signum(dy) * 14,
                    Math.max(0, detailH - (detailVak[3] - detailVak[1]))));
            return true;
        }
        // Outside the detail pane, scrolling moves the list one row per notch. Only the lower
        // bound is checked here; `lijst` applies the upper bound on the next draw.
        scroll = Math.max(0, scroll - (int) Math.signum(dy));
        return true;
    }
}
