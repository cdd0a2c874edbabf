package nl.qualero.guhs.feature.vadsrijk.menu;

import java.util.List;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.BoomKnoop;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klasse;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen;
import nl.qualero.guhs.feature.vadsrijk.klassen.boom.BoomIndeling;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * GUI-indeling: schaal en maat van elk tabblad-scherm, het Skillboom-kader (hetzelfde als een
 * gewoon tabblad), de losse schermen, het blader-paginatellen en de menu-data.
 */
public class VadsrijkMenuGameTests {

    private static final String BATCH = "vadsrijk_menu";

    /**
     * tabRegister — tabs registreren, sorteren op `volgorde` en splitsen in hoofd- en subtabs,
     * plus de shim `alsNieuw` (een bekende id blijft de echte tab, een onbekende id wordt toegevoegd).
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void tabRegister(GameTestHelper helper) {
        // The register is static, so these ids carry a vr_test_ prefix and are removed in the
        // finally block; otherwise they would stay registered for later tests in the same run.
        String a = "vr_test_a";
        String b = "vr_test_b";
        String sub = "vr_test_sub";
        try {
            // Tab b goes in first with the higher volgorde, so a before b in hoofdtabs proves
            // sorting and not insertion order.
            MenuIndeling.zet(new MenuIndeling.Tab(b, () -> ItemStack.EMPTY, () -> Component.literal("B"), () -> {
            }, 9002, null));
            MenuIndeling.zet(new MenuIndeling.Tab(a, () -> ItemStack.EMPTY, () -> Component.literal("A"), () -> {
            }, 9001, null));
            // een tab met ouder a is een subtab van a, geen hoofdtab:
            MenuIndeling.zet(new MenuIndeling.Tab(sub, () -> ItemStack.EMPTY, () -> Component.literal("S"), () -> {
            }, 10, a));

            // hoofdtabs: a vóór b (volgorde), de sub-tab is geen hoofdtab:
            List<String> hoofd = MenuIndeling.hoofdtabs().stream().map(MenuIndeling.Tab::id).toList();
            helper.assertTrue(hoofd.indexOf(a) >= 0 && hoofd.indexOf(a) < hoofd.indexOf(b),
                "main tabs sorted by order: " + hoofd);
            helper.assertTrue(!hoofd.contains(sub), "a sub-tab is not a main tab");

            // subtabs(a) = [a, sub] (de hoofdtab vooraan, dan zijn subs), subtabs(b) = leeg:
            List<String> subs = MenuIndeling.subtabs(a).stream().map(MenuIndeling.Tab::id).toList();
            helper.assertTrue(subs.equals(List.of(a, sub)), "sub-tabs = the main tab first, then its subs: " + subs);
            helper.assertTrue(MenuIndeling.subtabs(b).isEmpty(), "no sub-tabs = empty");

            // hoofdVan: een subtab → zijn hoofdtab; een hoofdtab → zichzelf; onbekend → zichzelf:
            helper.assertTrue(MenuIndeling.hoofdVan(sub).equals(a) && MenuIndeling.hoofdVan(a).equals(a)
                && MenuIndeling.hoofdVan("onbekend").equals("onbekend"), "hoofdVan");

            // de shim: een bekende id houdt zijn echte tab, een onbekende id wordt een gewone tab:
            MenuIndeling.alsNieuw(a, 1, () -> Component.literal("oud"), () -> {
            });
            // The shim call passed volgorde 1 and name "oud"; both fields must still hold the
            // original 9001 and "A".
            helper.assertTrue(MenuIndeling.vind(a).volgorde() == 9001
                && MenuIndeling.vind(a).naam().get().getString().equals("A"), "shim keeps the real tab");
            MenuIndeling.alsNieuw("vr_test_nieuw", 9003, () -> Component.literal("N"), () -> {
            });
            helper.assertTrue(MenuIndeling.vind("vr_test_nieuw") != null, "shim adds an unknown id");

            // zet = upsert:
            MenuIndeling.zet(new MenuIndeling.Tab(b, () -> ItemStack.EMPTY, () -> Component.literal("B2"), () -> {
            }, 9004, null));
            // Tab b was set again with a new volgorde; exactly one entry with that id shows zet
            // replaces rather than appends.
            helper.assertTrue(MenuIndeling.alle().stream().filter(t -> t.id().equals(b)).count() == 1,
                "one tab per id");
        } finally {
            // schoon: deze testtabs niet achterlaten
            for (String id : List.of(a, b, sub, "vr_test_nieuw")) {
                // Every id is removed even if an assertion failed before it was added, so weg must
                // tolerate an unknown id.
                MenuIndeling.weg(id);
            }
        }
        // Called after the finally block, so the test tabs are removed before success is reported.
        helper.succeed();
    }

    /**
     * Voor elke logische schermmaat: de logische oppervlakte × schaal = de echte maat, en het kader
     * (incl. de tab-rij erboven) past volledig in die oppervlakte, tussen de minimum- en maximummaat.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void kaderPast(GameTestHelper helper) {
        // Logical sizes as real window divided by GUI scale, e.g. 1920x1080 at GUI 2 gives
        // 960x540.
        int[][] maten = {
            { 960, 540 }, { 960, 505 },
            { 640, 360 }, { 640, 336 },
            { 480, 270 }, { 480, 252 },
            { 455, 256 },
            { 341, 192 },
            { 640, 360 },
            { 426, 240 },
            { 320, 180 },
            { 200, 150 },
            { 1280, 720 },
            { 2560, 1440 } };
        MenuIndeling.Kader eerste = null;
        for (int[] m : maten) {
            // zonder en met een opgegeven benodigde maat:
            for (int[] nodig : new int[][] { { 0, 0 }, { 400, 399 } }) {
                var k = MenuIndeling.kader(m[0], m[1], nodig[0], nodig[1]);
                String w = m[0] + "x" + m[1] + " " + k;
                helper.assertTrue(k.schaal() > 0f && k.schaal() <= 2f, "scale in (0,2]: " + w);
                // de logische oppervlakte × schaal = de echte maat (tot een paar pixels):
                helper.assertTrue(Math.abs(k.lw() * k.schaal() - m[0]) <= 2
                        && Math.abs(k.lh() * k.schaal() - m[1]) <= 2, "logical size = real / scale: " + w);
                // kader + de tab-rij erboven binnen de logische oppervlakte:
                helper.assertTrue(k.left() >= 0 && k.left() + k.w() <= k.lw(), "frame inside the screen (x): " + w);
                // The 20 is the height of the tab row drawn above the frame, so the top must leave
                // that much room.
                helper.assertTrue(k.top() - 20 >= 0 && k.top() + k.h() <= k.lh(),
                        "frame + tab row inside the screen (y): " + w);
                // nooit kleiner dan een paneel nodig heeft:
                helper.assertTrue(k.w() >= 430 && k.h() >= Math.max(250, nodig[1]), "never smaller than a panel needs: " + w);
                // en nooit groter dan de max:
                helper.assertTrue(k.w() <= Math.max(560, nodig[0]) && k.h() <= Math.max(330, nodig[1]),
                        "never larger than the max: " + w);
            }
            // hetzelfde kader voor elk tabblad:
            var k = MenuIndeling.kader(m[0], m[1]);
            // 960x540 is 1080p at GUI 2; this frame is kept to check below that a fresh call
            // returns an equal frame.
            if (m[0] == 960 && m[1] == 540) {
                eerste = k;
                helper.assertTrue(k.schaal() == 1f && k.w() == 560 && k.h() == 330,
                    "GUI 2 at 1080p (no GUI scale given): full size, no scaling");
            }
        }
        helper.assertTrue(eerste != null && eerste.equals(MenuIndeling.kader(960, 540)), "same frame for every tab");
        helper.assertTrue(MenuIndeling.kader(640, 360).schaal() == 1f, "GUI 3 at 1080p: no scaling");
        helper.assertTrue(MenuIndeling.kader(2560, 1440).schaal() == 2f, "GUI 1 at 1440p: scaled up to the max");

        // met een gegeven GUI-schaal:
        MenuIndeling.Kader g2 = MenuIndeling.kader(960, 540, 0, 0, true, 2);
        helper.assertTrue(g2.schaal() == 1.5f && g2.w() >= 480 && g2.h() >= 280,
            "GUI 2 at 1080p: x1.5, still roomy: " + g2);
        // 10 % smaller than 560 x 324 is about 504 x 292; the ranges 495..515 and 284..296 allow
        // for rounding.
        helper.assertTrue(g2.w() >= 495 && g2.w() <= 515 && g2.h() >= 284 && g2.h() <= 296,
            "GUI 2 at 1080p: about 10 % smaller than 560 x 324: " + g2);

        // het kader blijft binnen zijn aandeel van het venster:
        for (int gs = 2; gs <= 3; gs++) {
            // The frame may use at most 80 % of the logical width, and with its 20-pixel tab row
            // 86 % of the height; the .01 absorbs float rounding.
            var k = MenuIndeling.kader(1920 / gs, 1080 / gs, 0, 0, true, gs);
            helper.assertTrue(k.w() <= k.lw() * .80f + .01f && k.h() + 20 <= k.lh() * .86f + .01f,
                "the frame stays within its share of the window at GUI " + gs + ": " + k);
        }
        helper.assertTrue(MenuIndeling.kader(640, 360, 0, 0, true, 3).schaal() == 1f
                && MenuIndeling.kader(480, 270, 0, 0, true, 4).schaal() <= 1f,
            "GUI 3/4 at 1080p: no scale-up");
        // The false flag marks a container screen, which keeps scale 1 even where a normal tab
        // would grow.
        helper.assertTrue(MenuIndeling.kader(960, 540, 0, 0, false, 2).schaal() == 1f,
            "a container screen is never scaled up");
        // een vergroting houdt een gehele echte pixelschaal:
        for (int gs = 1; gs <= 4; gs++) {
            float sc = MenuIndeling.kader(1920 / gs, 1080 / gs, 0, 0, true, gs).schaal();
            // Only a scale-up must give whole real pixels, e.g. 1.5 at GUI 2 is 3 real pixels per
            // logical one; a scale below 1 is exempt.
            helper.assertTrue(sc < 1f || Math.abs(sc * gs - Math.round(sc * gs)) < .0001,
                "a scale-UP keeps a whole real pixel scale at GUI " + gs + ": " + sc);
        }
        helper.succeed();
    }

    /**
     * De Skillboom gebruikt hetzelfde kader als de andere tabs; in elke klasseboom past elke knoop
     * in het scrollbare vlak en is hij door scrollen bereikbaar, en de badges passen eronder.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void skillboomZelfdeKader(GameTestHelper helper) {
        int nodes = 0;
        for (int gs = 1; gs <= 4; gs++) {
            for (int[] venster : new int[][] { { 1920, 1080 }, { 1920, 1009 }, { 1366, 768 },
                    { 1280, 720 }, { 854, 480 }, { 2560, 1440 }, { 3840, 2160 } }) {
                // Integer division, so odd windows lose a pixel, e.g. 1366 / 4 = 341.
                int sw = venster[0] / gs;
                int sh = venster[1] / gs;
                var gewoon = MenuIndeling.kader(sw, sh, 0, 0, true, gs);
                var boom = BoomIndeling.kader(sw, sh, gs);
                String w = sw + "x" + sh + " gui " + gs + " ";
                helper.assertTrue(boom.equals(gewoon),
                        "the Skillboom frame = the frame of a normal tab: " + w + boom + " / " + gewoon);
                for (Klasse k : Klassen.alle()) {
                    // A tree is laid out for at least 4 rows; rij is zero-based, so a node in row
                    // 5 makes 6 rows.
                    int rijen = 4;
                    for (BoomKnoop b : k.boom()) {
                        rijen = Math.max(rijen, b.rij() + 1);
                    }
                    // onder decides whether the badges sit under the tree; they are only checked
                    // in that case.
                    for (boolean onder : new boolean[] { true, false }) {
                        var in = BoomIndeling.van(boom, rijen, onder);
                        String wi = w + k.id() + " " + in;
                        // het boompaneel in het kader, onder de tab-rij:
                        helper.assertTrue(in.left() >= boom.left()
                                && in.left() + in.w() <= boom.left() + boom.w()
                                && in.top() >= boom.top() + 18
                                && in.top() + in.h() <= boom.top() + boom.h(),
                            "the tree panel inside the frame: " + wi);
                        // het kijkvenster in het paneel en hoger dan één knoop:
                        helper.assertTrue(in.vx0() >= in.left() && in.vx1() <= in.left() + in.w()
                                && in.vy0() > in.top() && in.vy1() <= in.top() + in.h() && in.kijkH() >= 34,
                            "the tree view inside the panel, taller than a node: " + wi);
                        // de rechterkant naast de boom houdt zijn ruimte:
                        helper.assertTrue(in.rx() > in.vx1()
                                && in.rw() >= 160
                                && in.rx() + in.rw() <= in.left() + in.w(),
                            "the right side keeps its room: " + wi);
                        // de rijen nooit door elkaar:
                        helper.assertTrue(in.dy() >= 34 && in.dy() <= 38 && in.dy() > 26,
                            "rows never overlap: " + wi);
                        // het scrollbereik:
                        helper.assertTrue(in.klem(-5) == 0 && in.klem(1_000_000_000) == in.maxScroll()
                                && in.maxScroll() == Math.max(0, in.inhoudH() - in.kijkH()),
                            "scroll range: " + wi);
                        for (BoomKnoop b : k.boom()) {
                            if (b.rij() < 0) {
                                continue; // knopen zonder rij worden niet in de boom getekend
                            }
                            nodes++;
                            int x = in.knoopX(b.kolom());
                            int y = in.knoopY(b.rij());
                            // 26 is the node size, 2 a margin around it, and the last 6 pixels of
                            // the view are kept free.
                            helper.assertTrue(x - 2 >= in.vx0() && x + 26 + 2 <= in.vx1() - 6,
                                "node " + b.id() + " inside the view (x): " + wi);
                            helper.assertTrue(y - 2 >= 0 && y + 26 + 2 <= in.inhoudH(),
                                "node " + b.id() + " inside the scrolled content (y): " + wi);
                            // bereikbaar: na scrollen naar zijn rij ligt de knoop in het kijkvenster:
                            int sy = in.vy0() + y - in.scrollVoor(b.rij());
                            // sy is the node's screen y after scrolling to its row; both its first
                            // and its last pixel (x + 25, sy + 25) must fall in the view.
                            helper.assertTrue(sy >= in.vy0() && sy + 26 <= in.vy1()
                                    && in.inKijk(x, sy) && in.inKijk(x + 26 - 1, sy + 26 - 1),
                                "node " + b.id() + " reachable by scrolling: " + wi);
                        }
                        // de badges onder de boom, in het scrollbare vlak:
                        if (onder) {
                            for (int i = 0; i < 3; i++) {
                                // Each badge is 90 x 22 and must lie below the tree's bottom,
                                // inside the scrolled content.
                                helper.assertTrue(in.badgeX(i) >= in.vx0() && in.badgeX(i) + 90 <= in.vx1() - 6
                                        && in.badgeY(i) >= in.boomOnder() && in.badgeY(i) + 22 <= in.inhoudH(),
                                    "badge " + i + " inside the scrolled content: " + wi);
                            }
                        }
                    }
                }
            }
        }
        // Guards against the loops passing without checking a single node.
        helper.assertTrue(nodes > 0, "the class trees have nodes");
        // At 960x540, GUI 2 the Skillboom frame is pinned to exactly 512 x 289 at scale 1.5.
        MenuIndeling.Kader g2 = BoomIndeling.kader(960, 540, 2);
        helper.assertTrue(g2.schaal() == 1.5f && g2.w() == 512 && g2.h() == 289,
            "Skillboom at 1080p GUI 2: " + g2);
        // een lange boom (10 rijen) scrolt, een korte (4 rijen) past ruim:
        BoomIndeling tien = BoomIndeling.van(g2, 10, false);
        BoomIndeling vier = BoomIndeling.van(g2, 4, false);
        // A long tree packs rows at the minimum spacing of 34 and scrolls; a short one gets the
        // roomy 38 and no scroll.
        helper.assertTrue(tien.dy() == 34 && tien.maxScroll() > 0, "10 rows scroll: " + tien);
        helper.assertTrue(vier.dy() == 38 && vier.maxScroll() == 0, "4 rows fit without scrolling, roomy: " + vier);
        helper.succeed();
    }

    /**
     * Losse schermen: de maat blijft tussen min en max, en op schaal ≥ 1 past het paneel in het
     * venster met een gehele echte pixelschaal.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void losSchermPast(GameTestHelper helper) {
        // min-breedte, min-hoogte, max-breedte, max-hoogte:
        int[][] schermen = {
            {300, 228, 300, 228},
            {330, 244, 330, 244},
            {360, 250, 360, 250},
            {380, 256, 380, 256},
            {460, 250, 540, 320},
            {460, 260, 560, 330} };
        for (int gs = 1; gs <= 4; gs++) {
            for (int[] venster : new int[][] { { 1920, 1080 }, { 1366, 768 }, { 1280, 720 },
                    { 854, 480 }, { 2560, 1440 } }) {
                int sw = venster[0] / gs;
                int sh = venster[1] / gs;
                for (int[] m : schermen) {
                    var k = MenuIndeling.los(sw, sh, m[0], m[1], m[2], m[3], gs);
                    String w = sw + "x" + sh + " gui " + gs + " " + k;
                    helper.assertTrue(k.schaal() >= .5f && k.schaal() <= 2f, "scale in [0.5, 2]: " + w);
                    helper.assertTrue(k.w() >= m[0] && k.w() <= m[2] && k.h() >= m[1] && k.h() <= m[3],
                        "size between min and max: " + w);
                    // op schaal ≥ 1 past het, met een gehele echte pixelschaal:
                    if (k.schaal() >= 1) {
                        helper.assertTrue(k.left() >= 0 && k.left() + k.w() <= k.lw()
                                && k.top() >= 0 && k.top() + k.h() <= k.lh(),
                            "panel inside the window: " + w);
                        helper.assertTrue(Math.abs(k.schaal() * gs - Math.round(k.schaal() * gs)) < .0001,
                            "whole real pixel scale: " + w);
                    }
                    // een vergroot los paneel blijft binnen zijn aandeel van het venster:
                    if (k.schaal() > 1) {
                        helper.assertTrue(k.w() <= k.lw() * .86f + .01f && k.h() <= k.lh() * .86f + .01f,
                            "a scaled-up loose screen stays within its share: " + w);
                    }
                }
            }
        }
        // At GUI 2 the logical area is 640x360 at scale 1.5; the panel lands at 512 x 295, between
        // its 460x250 minimum and 540x320 maximum.
        var rem = MenuIndeling.los(960, 540, 460, 250, 540, 320, 2);
        helper.assertTrue(rem.schaal() == 1.5f && rem.w() == 512 && rem.h() == 295,
            "smid at 1080p GUI 2: " + rem);
        // Worked against the 86 % rule at 960x540, GUI 2: a 300x228 panel at scale 2 fits 480x270
        // logical (228 <= 232.2), but 250 high would not, so 360x250 drops to 1.5.
        helper.assertTrue(MenuIndeling.los(960, 540, 300, 228, 300, 228, 2).schaal() == 2f
                && MenuIndeling.los(960, 540, 360, 250, 360, 250, 2).schaal() == 1.5f,
            "fixed loose screens at 1080p GUI 2");
        helper.succeed();
    }

    /**
     * Het blader-paginatellen: aantal pagina's, de pagina van een index, klemmen en de
     * eerste/eind-index per pagina; elke index staat op precies één pagina.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void paginas(GameTestHelper helper) {
        // The count rounds up, e.g. 17 items at 16 per page is 2 pages, and 0 items still gives 1
        // page so there is always a page to show.
        helper.assertTrue(Paginas.aantal(0, 16) == 1 && Paginas.aantal(1, 16) == 1 && Paginas.aantal(16, 16) == 1
                && Paginas.aantal(17, 16) == 2 && Paginas.aantal(28, 16) == 2 && Paginas.aantal(32, 16) == 2
                && Paginas.aantal(33, 16) == 3, "page count");
        // A page is the index divided by the page size; a negative index lands on page 0.
        helper.assertTrue(Paginas.van(0, 16) == 0 && Paginas.van(15, 16) == 0 && Paginas.van(16, 16) == 1
                && Paginas.van(27, 16) == 1 && Paginas.van(-1, 16) == 0,
            "the page of an index (the chosen pet opens on its own page)");
        // klem takes a page, an item count and a page size; with 0 items the only page is 0.
        helper.assertTrue(Paginas.klem(-1, 28, 16) == 0 && Paginas.klem(1, 28, 16) == 1
                && Paginas.klem(2, 28, 16) == 1 && Paginas.klem(5, 0, 16) == 0,
            "a step past the first / last page stays there");
        // The end index is exclusive and capped at the item count, so page 1 of 28 ends at 28, not
        // 32.
        helper.assertTrue(Paginas.eerste(0, 16) == 0 && Paginas.eerste(1, 16) == 16
                && Paginas.eind(0, 28, 16) == 16 && Paginas.eind(1, 28, 16) == 28
                && Paginas.eind(0, 5, 16) == 5, "first and end index of a page");

        // elke index op precies één pagina, elke pagina met 1..16 items:
        for (int makt : new int[] { 1, 15, 16, 17, 28, 40 }) {
            int gezien = 0;
            for (int pg = 0; pg < Paginas.aantal(makt, 16); pg++) {
                int van = Paginas.eerste(pg, 16);
                int tot = Paginas.eind(pg, makt, 16);
                // tot > van means no page is ever empty when there is at least one item.
                helper.assertTrue(tot > van && tot - van <= 16, "page " + pg + " of " + makt + " holds 1..16");
                for (int i = van; i < tot; i++) {
                    helper.assertTrue(Paginas.van(i, 16) == pg, "index " + i + " on page " + pg);
                    gezien++;
                }
            }
            helper.assertTrue(gezien == makt, "all " + makt + " shown once");
        }
        // A page size of 0 acts as 1, so 5 items give 5 pages and index 3 is page 3.
        helper.assertTrue(Paginas.aantal(5, 0) == 5 && Paginas.van(3, 0) == 3,
            "a zero page size counts as 1 (no division by zero)");
        helper.succeed();
    }

    /**
     * De menu-data die de panelen tekenen: level, klasse, klassen, stats, xp, gear-slots en de
     * reiskaart.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void karakterData(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        Spelers.zetLevel(p, 14);
        CompoundTag t = MenuServer.karakter(p);
        helper.assertTrue(t.getIntOr("level", 0) >= 14, "level");
        helper.assertTrue(!t.getStringOr("klasse", "").isEmpty()
                && !t.getStringOr("naam", "").isEmpty()
                && !t.getStringOr("modus", "").isEmpty(), "who: " + t);
        helper.assertTrue(t.getListOrEmpty("klassen").size() >= 3, "all three classes");
        helper.assertTrue(t.getListOrEmpty("stats").size() >= 5, "the main stats are always there");
        helper.assertTrue(t.getLongOr("xpNodig", -1L) >= 0 && t.getLongOr("xp", -1L) >= 0,
            "xp to the next level");
        // The gear list has one entry per GEAR slot, 12 in total.
        helper.assertTrue(MenuServer.gear(p).size() == MenuServer.GEAR.length
                && MenuServer.GEAR.length == 12,
            "12 gear slots incl. the virtual ones");
        // de reiskaart gaat heen en terug door de tag:
        CompoundTag r = MenuServer.reiskaart(p);
        // Checking the list is not empty first keeps the round-trip from passing as 0 == 0.
        helper.assertTrue(!r.getListOrEmpty("plekken").isEmpty()
                && MenuServer.reiskaartVan(r).plekken().size()
                    == r.getListOrEmpty("plekken").size(),
            "the travel map round-trips");
        helper.succeed();
    }
}
