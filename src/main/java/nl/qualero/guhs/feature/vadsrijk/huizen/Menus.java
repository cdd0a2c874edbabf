/*
 * Builds the talk screens of the housing quarter (gate, estate agent, mailbox, notice board and
 * Mollie's furniture shop) and turns the option a player picks into the next screen or an action
 * in Kwartier. Each screen method first records in the player's Staat which screen is open, plus
 * its context such as the plot key, chosen house type, shop page or visit list, and then hands
 * speaker lines and numbered options to Praat.scene. antwoord receives the picked number, reads
 * that same Staat and dispatches on it. Codes in the ranges 10+, 20+, 50+, 100+ and 200+ carry an
 * index that is recovered by subtracting the range base. A screen method must therefore run for a
 * player before antwoord will react, and vergeet drops that player's state.
 */
package nl.qualero.guhs.feature.vadsrijk.huizen;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import nl.qualero.guhs.feature.vadsrijk.economie.EcoUtil;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.verhaal.Praat;

/**
 * Praat-schermen van Kwartier-KK: poort, makelaar, brievenbus, prikbord en Mollie.
 */
public final class Menus {

    private Menus() {}

    /**
     * Passed as the scene key on every Praat.scene call in this class, so all screens here share
     * one key.
     */
    public static final String SLEUTEL = "vr_kk";

    // optie-nummers (stabiel: Praat laat ze zien als knoppen)
    static final int DAG = 0;
    static final int NAAR_HUIS = 1;
    static final int NAAR_WIJK = 2;
    static final int BEZOEK = 3;
    static final int UITLEG = 4;
    static final int TERUG = 5;
    // koopkeuze: 10 + soort, 20 + palet
    static final int KOOP_SOORT = 10;
    static final int KOOP_VARIANT = 20;
    // brievenbus
    static final int POST = 30;
    static final int DEUR = 31;
    static final int VRIENDEN = 32;
    static final int GROTER = 33;
    static final int UITERLIJK = 34;
    static final int VERKOOP = 35;
    static final int VERKOOP_JA = 36;
    // vrienden-beheer
    static final int VRIEND_HIER = 37;
    static final int VRIEND_INRICHTEN = 38;
    static final int VRIEND_WEG = 39;
    // terug naar de stad
    static final int NAAR_STAD = 40;
    // uiterlijk 50 + palet
    static final int UITERLIJK_KIES = 50;
    // gasten: 100 + lijst-index (bezoek)
    static final int LIJST = 100;
    // mollie 200 + waar-index
    static final int MOLLIE_KOOP = 200;
    /**
     * Sits just below MOLLIE_KOOP so it can never equal 200 plus a ware index, and antwoord
     * handles it as its own case before any range checks.
     */
    static final int MOLLIE_MEER = 199;
    /**
     * Caps both the number of houses offered on the visit screen and the number of wares shown on
     * one shop page.
     */
    static final int PER_PAGINA = 6;

    /** Een waar bij Mollie: vers gemaakt item plus prijs in munten. */
    record Waar(java.util.function.Supplier<net.minecraft.world.item.ItemStack> item, long prijs) {}
    /**
     * The position in this list is the ware index used in option 200 plus index. Suppliers are
     * stored so that every purchase and every listing gets its own new mutable ItemStack instead
     * of sharing one instance.
     */
    static final List<Waar> WAREN = new ArrayList<>();
    static {
        WAREN.add(new Waar(() -> new net.minecraft.world.item.ItemStack(nl.qualero.guhs.registry.ModBlocks.GUH_STOEL.get()), 40));
        WAREN.add(new Waar(() -> new net.minecraft.world.item.ItemStack(nl.qualero.guhs.registry.ModBlocks.GUH_TAFEL.get()), 60));
        WAREN.add(new Waar(() -> new net.minecraft.world.item.ItemStack(nl.qualero.guhs.registry.ModBlocks.GUH_BANK.get()), 80));
        WAREN.add(new Waar(() -> new net.minecraft.world.item.ItemStack(nl.qualero.guhs.registry.ModBlocks.ZITZAKKEN.get(net.minecraft.world.item.DyeColor.PINK).get()), 50));
        WAREN.add(new Waar(() -> new net.minecraft.world.item.ItemStack(nl.qualero.guhs.registry.ModBlocks.KUSSENS.get(net.minecraft.world.item.DyeColor.MAGENTA).get()), 25));
        WAREN.add(new Waar(() -> new net.minecraft.world.item.ItemStack(nl.qualero.guhs.registry.ModBlocks.VLAGGETJES.get()), 30));
        WAREN.add(new Waar(() -> new net.minecraft.world.item.ItemStack(nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul.VADSRIJK_VAANDEL.get()), 300));
    }
    /** Alle waren van Mollie, elk vers gemaakt. */
    public static java.util.List<net.minecraft.world.item.ItemStack> mollieWaren() {
        // Calls each supplier once per invocation and returns the result through Stream.toList,
        // which yields an unmodifiable list.
        return WAREN.stream().map(w -> w.item().get()).toList();
    }

    /**
     * Per-player screen memory. wat names the open screen ("poort", "bezoek", "koop", "post",
     * "vrienden" or "mollie"), kavel and soort stay at -1 until something is chosen, pagina is the
     * shop page, and lijst holds the house keys behind the visit options.
     */
    private static final class Staat {
        String wat = "";
        int kavel = -1;
        int soort = -1;
        int pagina;
        final List<Integer> lijst = new ArrayList<>();
    }
    /**
     * Keyed by player UUID. An entry lives until vergeet removes it, so context from an earlier
     * screen survives into later answers.
     */
    private static final Map<UUID, Staat> STAAT = new ConcurrentHashMap<>();
    static Staat staat(ServerPlayer p) {
        // Creates an empty Staat on the first screen a player opens; antwoord reads the map
        // directly instead, so it never creates one.
        return STAAT.computeIfAbsent(p.getUUID(), x -> new Staat());
    }
    static void vergeet(UUID id) {
        STAAT.remove(id);
    }

    private static Praat.Regel regel(@Nullable Entity spreker, String naamKey, String tekst, Object... args) {
        return new Praat.Regel(spreker, naamKey, tekst, args);
    }

    /** De buurt-poort: naar huis, naar de wijk, bezoeken of uitleg. */
    public static void poort(ServerPlayer p, @Nullable Entity npc) {
        // eigen is the player's house key, or null when they own none. It decides both the
        // greeting and which buttons appear.
        HuizenData d = Kwartier.data(p.level().getServer());
        Staat s = staat(p);
        s.wat = "poort";
        List<Praat.Optie> o = new ArrayList<>();
        Integer eigen = d.sleutelVan(p.getUUID());
        if (eigen != null) {
            o.add(new Praat.Optie(NAAR_HUIS, "vadsrijk.huizen.optie.naar_huis"));
        }
        // The wijk button is always offered. Owners get a plain label and non-owners a
        // choose-a-wijk label, because antwoord sends non-owners to a wijk that still has a free
        // plot.
        o.add(new Praat.Optie(NAAR_WIJK, eigen == null ? "vadsrijk.huizen.optie.naar_wijk_kies" : "vadsrijk.huizen.optie.naar_wijk")); // altijd een weg-knop
        o.add(new Praat.Optie(BEZOEK, "vadsrijk.huizen.optie.bezoek"));
        o.add(new Praat.Optie(UITLEG, "vadsrijk.huizen.optie.uitleg"));
        o.add(new Praat.Optie(DAG, "vadsrijk.huizen.optie.dag"));
        // A fixed speaker name key is passed only when no entity speaks; with an npc the key is
        // left empty.
        String naam = npc == null ? "vadsrijk.npc.naam.kk_poort" : "";
        Praat.scene(p, SLEUTEL, List.of(
                regel(npc, naam, eigen == null
                        ? "vadsrijk.huizen.poort.hallo" : "vadsrijk.huizen.poort.hallo_eigen")
        ), o.toArray(new Praat.Optie[0]));
    }

    /** Bezoeken: huizen waar je vriend bent, en die van spelers die online zijn. */
    static void bezoekLijst(ServerPlayer p, @Nullable Entity spreker) {
        MinecraftServer server = p.level().getServer();
        HuizenData d = Kwartier.data(server);
        Staat s = staat(p);
        s.wat = "bezoek";
        // The list is rebuilt on every call, so option indices always refer to this fresh order:
        // houses where the player is a friend first, then houses of online players.
        s.lijst.clear();
        for (Integer k : d.vriendVan(p.getUUID())) {
            s.lijst.add(k);
        }
        for (ServerPlayer o : server.getPlayerList().getPlayers()) {
            Integer k = d.sleutelVan(o.getUUID());
            // Skips online players without a house, the player's own entry in this loop, and keys
            // already added from the friend list, so no house appears twice.
            if (k != null && !o.getUUID().equals(p.getUUID()) && !s.lijst.contains(k)) {
                s.lijst.add(k);
            }
        }
        List<Praat.Optie> o = new ArrayList<>();
        // Only the first PER_PAGINA entries become options, numbered 100 plus i. antwoord maps 100
        // plus i back to s.lijst.get(i).
        for (int i = 0; i < s.lijst.size() && i < PER_PAGINA; i++) {
            HuizenData.Huis h = d.huis(s.lijst.get(i));
            // A key that no longer resolves to a house still gets a button, labelled "?".
            o.add(new Praat.Optie(LIJST + i, h == null ? "?" : h.naam));
        }
        o.add(new Praat.Optie(DAG, "vadsrijk.huizen.optie.dag"));
        Praat.scene(p, SLEUTEL, List.of(regel(spreker, spreker == null ? "vadsrijk.npc.naam.kk_poort" : "",
                s.lijst.isEmpty() ? "vadsrijk.huizen.bezoek.niemand" : "vadsrijk.huizen.bezoek.wie")),
                o.toArray(new Praat.Optie[0]));
    }

    /** Koop-keuze: wat voor huis, dan welke kleur. */
    static void teKoop(ServerPlayer p, WijkPlan.Kavel k) {
        HuizenData d = Kwartier.data(p.level().getServer());
        Staat s = staat(p);
        s.wat = "koop";
        // The plot key is stored before the ownership check, so s.kavel is already set even when
        // the purchase is refused below.
        s.kavel = k.sleutel();
        // A player who already owns a house only gets an explanation and no options, so no 10+
        // answer can follow from this screen.
        if (d.huisVan(p.getUUID()) != null) {
            Praat.scene(p, SLEUTEL, List.of(regel(null, "vadsrijk.huizen.naam.makelaar",
                    "vadsrijk.huizen.koop.al_een_uitleg")));
            return;
        }
        List<Praat.Optie> o = new ArrayList<>();
        MutableComponent prijzen = Component.empty();
        for (HuisSoort hs : HuisSoort.values()) {
            o.add(new Praat.Optie(KOOP_SOORT + hs.ordinal(), hs.naamKey()));
            prijzen.append(Component.translatable("vadsrijk.huizen.koop.regel", Component.translatable(hs.naamKey()),
                    Spelers.munten(hs.prijs), hs.level, hs.maxDeco)).append("\n");
        }
        o.add(new Praat.Optie(DAG, "vadsrijk.huizen.optie.dag"));
        Praat.scene(p, SLEUTEL, List.of(regel(null, "vadsrijk.huizen.naam.makelaar",
                "vadsrijk.huizen.koop.hallo", k.nr() + 1, k.wijk() + 1, prijzen,
                Spelers.munten(Spelers.data(p).munten), Spelers.level(p))), o.toArray(new Praat.Optie[0]));
    }

    /** Na de soort: welke variant (palet). */
    static void kiesVariant(ServerPlayer p, HuisSoort hs) {
        Staat s = staat(p);
        // Only the type is stored. wat and kavel still come from teKoop, and antwoord requires wat
        // "koop", soort of at least 0 and kavel of at least 0 before buying.
        s.soort = hs.ordinal();
        List<Praat.Optie> o = new ArrayList<>();
        // Each palette becomes option 20 plus its index, so palette 3 is option 23.
        for (int i = 0; i < Ontwerp.PALETTEN.size(); i++) {
            o.add(new Praat.Optie(KOOP_VARIANT + i, Ontwerp.palet(i).naamKey()));
        }
        o.add(new Praat.Optie(DAG, "vadsrijk.huizen.optie.dag"));
        Praat.scene(p, SLEUTEL, List.of(regel(null, "vadsrijk.huizen.naam.makelaar",
                "vadsrijk.huizen.koop.variant", Component.translatable(hs.naamKey()))), o.toArray(new Praat.Optie[0]));
    }

    /** De brievenbus: beheer voor de eigenaar, anders alleen info over het huis. */
    static void post(ServerPlayer p, WijkPlan.Kavel k, HuizenData.Huis h) {
        Staat s = staat(p);
        s.wat = "post";
        s.kavel = k.sleutel();
        // Anyone who is not the owner gets a read-only card showing name, type, door state and
        // whether Rechten sees them as a friend or a visitor; no options are offered.
        if (!h.eigenaar.equals(p.getUUID())) {
            Praat.scene(p, SLEUTEL, List.of(regel(null, "vadsrijk.huizen.naam.brievenbus",
                    "vadsrijk.huizen.post.van", h.naam, Component.translatable(h.soort.naamKey()),
                    Component.translatable(h.deur.key()),
                    Component.translatable(Rechten.rol(h, p.getUUID()) == Rechten.Rol.VRIEND
                            ? "vadsrijk.huizen.rol.vriend" : "vadsrijk.huizen.rol.bezoeker"))));
            return;
        }
        // Figuranten.bijwerkenVan runs only on the owner's path, before the menu is built.
        Figuranten.bijwerkenVan(p, h);
        List<Praat.Optie> o = new ArrayList<>();
        o.add(new Praat.Optie(POST, "vadsrijk.huizen.optie.post"));
        o.add(new Praat.Optie(DEUR, "vadsrijk.huizen.optie.deur"));
        o.add(new Praat.Optie(VRIENDEN, "vadsrijk.huizen.optie.vrienden"));
        // The upgrade option is offered only when this house type has a larger type.
        if (h.soort.groter() != null) {
            o.add(new Praat.Optie(GROTER, "vadsrijk.huizen.optie.groter"));
        }
        o.add(new Praat.Optie(UITERLIJK, "vadsrijk.huizen.optie.uiterlijk"));
        o.add(new Praat.Optie(VERKOOP, "vadsrijk.huizen.optie.verkoop"));
        o.add(new Praat.Optie(NAAR_STAD, "vadsrijk.huizen.optie.naar_stad"));
        o.add(new Praat.Optie(DAG, "vadsrijk.huizen.optie.dag"));
        // The upgrade price shown is the difference between the two type prices; types costing 500
        // and 1200 would show 700.
        Object groter = h.soort.groter() == null
                ? Component.literal("-")
                : Component.translatable("vadsrijk.huizen.post.groter",
                        Component.translatable(h.soort.groter().naamKey()),
                        Spelers.munten(h.soort.groter().prijs - h.soort.prijs), h.soort.groter().level);
        Praat.scene(p, SLEUTEL, List.of(regel(null, "vadsrijk.huizen.naam.brievenbus",
                "vadsrijk.huizen.post.eigen", Kwartier.postAantal(p),
                Component.translatable(h.deur.key()), h.vrienden.size(), h.geplaatst.size(),
                h.soort.maxDeco, RustXp.pot(p), groter)), o.toArray(new Praat.Optie[0]));
    }

    /** Vrienden-menu: wie staan er in je adresboek, spelers HIER toevoegen. */
    static void vriendenMenu(ServerPlayer p, HuizenData.Huis h) {
        Staat s = staat(p);
        s.wat = "vrienden";
        List<Praat.Optie> o = new ArrayList<>();
        o.add(new Praat.Optie(VRIEND_HIER, "vadsrijk.huizen.optie.vriend_hier"));
        // The button label reflects the current flag, so it reads as switching off when the flag
        // is on.
        o.add(new Praat.Optie(VRIEND_INRICHTEN, h.vriendenInrichten
                ? "vadsrijk.huizen.optie.inrichten_uit" : "vadsrijk.huizen.optie.inrichten_aan"));
        if (!h.vrienden.isEmpty()) {
            o.add(new Praat.Optie(VRIEND_WEG, "vadsrijk.huizen.optie.vrienden_weg"));
        }
        o.add(new Praat.Optie(DAG, "vadsrijk.huizen.optie.dag"));
        // Shows the names saved in the map values when each friend was added, not current profile
        // names.
        String namen = h.vrienden.isEmpty() ? "-" : String.join(", ", h.vrienden.values());
        Praat.scene(p, SLEUTEL, List.of(regel(null, "vadsrijk.huizen.naam.brievenbus",
                "vadsrijk.huizen.vrienden.lijst", namen,
                Component.translatable(h.vriendenInrichten ? "vadsrijk.huizen.ja" : "vadsrijk.huizen.nee"))),
                o.toArray(new Praat.Optie[0]));
    }

    /** Het prikbord van een wijk: wie woont hier, en hoeveel plekken zijn vrij. */
    static void prikbord(ServerPlayer p, int wijk) {
        HuizenData d = Kwartier.data(p.level().getServer());
        MutableComponent bewoners = Component.empty();
        int n = 0;
        // Houses of a wijk have keys wijk times 24 plus 0 to 23, so wijk 2 covers keys 48 to 71.
        for (int i = 0; i < 24; i++) {
            HuizenData.Huis h = d.huis(wijk * 24 + i);
            if (h != null) {
                bewoners.append(Component.translatable("vadsrijk.huizen.prikbord.regel",
                        i + 1, h.naam, Component.translatable(h.soort.naamKey()))).append("\n");
                n++;
            }
        }
        if (n == 0) {
            bewoners.append(Component.translatable("vadsrijk.huizen.prikbord.leeg"));
        }
        List<Praat.Regel> r = new ArrayList<>();
        // Free plots are 24 minus the occupied count; with 5 houses found, 19 is shown. The scene
        // has no options and the Staat is not touched.
        r.add(regel(null, "vadsrijk.huizen.naam.prikbord", "vadsrijk.huizen.prikbord.kop",
                wijk + 1, 24 - n, d.wijken));
        r.add(regel(null, "vadsrijk.huizen.naam.prikbord", "vadsrijk.huizen.prikbord.bewoners", bewoners));
        r.add(regel(null, "vadsrijk.huizen.naam.prikbord", "vadsrijk.huizen.prikbord.tip"));
        Praat.scene(p, SLEUTEL, r);
    }

    /** Mollie: winkel met meubels, per pagina. */
    static void mollie(ServerPlayer p, @Nullable Entity npc, int pagina) {
        Staat s = staat(p);
        s.wat = "mollie";
        // Rounds up to whole pages: 7 wares at 6 per page gives (7 + 5) / 6 = 2 pages.
        int aantal = (WAREN.size() + PER_PAGINA - 1) / PER_PAGINA;
        // floorMod wraps the page in both directions: with 2 pages, page 2 becomes 0 and page -1
        // becomes 1.
        s.pagina = Math.floorMod(pagina, aantal);
        List<Praat.Optie> o = new ArrayList<>();
        MutableComponent prijzen = Component.empty();
        // Covers indices from page times 6 up to the end of the list or the page; page 1 of 7
        // wares shows only index 6.
        for (int i = s.pagina * PER_PAGINA; i < Math.min(WAREN.size(), (s.pagina + 1) * PER_PAGINA); i++) {
            net.minecraft.world.item.ItemStack it = WAREN.get(i).item().get();
            // The option number uses the global ware index, not the position on the page, so
            // antwoord can buy without knowing the page.
            o.add(new Praat.Optie(MOLLIE_KOOP + i, it.getItem().getDescriptionId()));
            prijzen.append(Component.translatable("vadsrijk.huizen.mollie.regel", it.getCount(),
                    it.getHoverName(), Spelers.munten(WAREN.get(i).prijs()))).append("\n");
        }
        // The more button only appears when paging can change anything.
        if (aantal > 1) {
            o.add(new Praat.Optie(MOLLIE_MEER, "vadsrijk.huizen.optie.meer"));
        }
        o.add(new Praat.Optie(DAG, "vadsrijk.huizen.optie.dag"));
        String naam = npc == null ? "vadsrijk.npc.naam.kk_mollie" : "";
        Praat.scene(p, SLEUTEL, List.of(regel(npc, naam, "vadsrijk.huizen.mollie.hallo",
                prijzen, Spelers.munten(Spelers.data(p).munten))), o.toArray(new Praat.Optie[0]));
    }
    /** Koop bij Mollie: alleen in het kwartier en als Regels het toelaat. */
    static boolean koopBijMollie(ServerPlayer p, int i) {
        // An out-of-range index returns false before any check or charge.
        if (i < 0 || i >= WAREN.size()) return false;
        // These checks come before payment, so a refused buyer is never charged.
        if (Regels.nogNietGewisseld(p) || !Kwartier.in(p)) return false;
        Waar w = WAREN.get(i);
        // neemMunten reporting failure means nothing was bought; the player is told the price and
        // false is returned.
        if (!Spelers.neemMunten(p, w.prijs())) {
            EcoUtil.zeg(p, "vadsrijk.huizen.koop.munten", Spelers.munten(w.prijs()));
            return false;
        }
        net.minecraft.world.item.ItemStack it = w.item().get();
        // When the inventory cannot take the stack, it is dropped at the player so the purchase is
        // not lost.
        if (!p.getInventory().add(it)) p.drop(it, false);
        EcoUtil.geluid(p, net.minecraft.sounds.SoundEvents.VILLAGER_YES, 0.6f, 1.6f);
        return true;
    }

    /** Verwerkt een gekozen optie. */
    static void antwoord(ServerPlayer p, @Nullable Entity spreker, int optie) {
        // Uses get rather than staat(), so an answer from a player who never opened a screen here
        // is ignored and no state is created.
        Staat s = STAAT.get(p.getUUID());
        if (s == null || optie < 0) return;
        MinecraftServer server = p.level().getServer();
        HuizenData d = Kwartier.data(server);
        Integer eigen = d.sleutelVan(p.getUUID());
        // h is always the player's own house, whatever house the open screen was about, so every
        // owner action below changes only their own house.
        HuizenData.Huis h = eigen == null ? null : d.huis(eigen);
        switch (optie) {
            case DAG -> Praat.sluit(p);
            case NAAR_HUIS -> {
                Praat.sluit(p);
                if (eigen != null) {
                    Kwartier.naarHuis(p, eigen);
                }
            }
            case NAAR_WIJK -> {
                Praat.sluit(p);
                // Integer division gives the owner's wijk, for example key 50 / 24 = 2; a player
                // without a house goes to d.wijkMetPlek().
                Kwartier.naarWijk(p, eigen != null ? eigen / 24 : d.wijkMetPlek());
            }
            case BEZOEK -> bezoekLijst(p, spreker);
            case UITLEG -> Praat.scene(p, SLEUTEL,
                    List.of(regel(spreker, spreker == null ? "vadsrijk.npc.naam.kk_poort" : "", "vadsrijk.huizen.uitleg.1"),
                            regel(spreker, spreker == null ? "vadsrijk.npc.naam.kk_poort" : "", "vadsrijk.huizen.uitleg.2"),
                            regel(spreker, spreker == null ? "vadsrijk.npc.naam.kk_poort" : "", "vadsrijk.huizen.uitleg.3")));
            case POST -> {
                // The post is collected before the screen closes, and n picks the message: any
                // mail, or the empty-mailbox text.
                int n = Kwartier.haalPost(p);
                Praat.sluit(p);
                p.sendSystemMessage(Component.translatable(n > 0 ? "vadsrijk.huizen.post.gehaald" : "vadsrijk.huizen.post.leeg", n)
                        .withStyle(ChatFormatting.GOLD));
            }
            case DEUR -> {
                if (h != null) {
                    // Cycles to the next door state and marks the data dirty so the change is
                    // saved.
                    h.deur = h.deur.volgende();
                    d.setDirty();
                    // niet open: de deur in de wereld ook echt dicht zetten
                    net.minecraft.server.level.ServerLevel l = Kwartier.level(server);
                    // Only a non-OPEN state is pushed into the world; when the quarter level is
                    // not loaded, only the saved state changes.
                    if (l != null && h.deur != HuizenData.Deur.OPEN) {
                        Regels.deurDicht(l, WijkPlan.kavel(eigen), h);
                    }
                    p.sendOverlayMessage(Component.translatable("vadsrijk.huizen.deur.nu",
                            Component.translatable(h.deur.key())).withStyle(ChatFormatting.LIGHT_PURPLE));
                    // Reopens the mailbox screen so the owner sees the new door state and keeps
                    // their options.
                    post(p, WijkPlan.kavel(eigen), h);
                }
            }
            case VRIENDEN -> {
                if (h != null) {
                    vriendenMenu(p, h);
                }
            }
            case GROTER -> {
                Praat.sluit(p);
                Kwartier.vergroot(p);
            }
            case UITERLIJK -> {
                List<Praat.Optie> o = new ArrayList<>();
                for (int i = 0; i < Ontwerp.PALETTEN.size(); i++) {
                    o.add(new Praat.Optie(UITERLIJK_KIES + i, Ontwerp.palet(i).naamKey()));
                }
                o.add(new Praat.Optie(DAG, "vadsrijk.huizen.optie.dag"));
                Praat.scene(p, SLEUTEL, List.of(regel(null, "vadsrijk.huizen.naam.brievenbus",
                        "vadsrijk.huizen.post.uiterlijk")), o.toArray(new Praat.Optie[0]));
            }
            // The quoted refund is half of what was paid, using integer division, so 301 shows
            // 150; without a house it shows 0. Only VERKOOP_JA then sells.
            case VERKOOP -> Praat.scene(p, SLEUTEL, List.of(regel(null, "vadsrijk.huizen.naam.brievenbus",
                    "vadsrijk.huizen.post.verkoop_zeker", Spelers.munten(h == null ? 0 : h.betaald / 2))),
                    new Praat.Optie(VERKOOP_JA, "vadsrijk.huizen.optie.verkoop_ja"),
                    new Praat.Optie(DAG, "vadsrijk.huizen.optie.nee"));
            case VERKOOP_JA -> {
                Praat.sluit(p);
                Kwartier.verkoop(p);
            }
            case VRIEND_HIER -> {
                if (h != null) {
                    int n = 0;
                    // Looks at players in the same level closer than 10 blocks. The distance is
                    // checked before voegVriendToe, so only nearby players are added, and n counts
                    // only new friends.
                    for (ServerPlayer o : p.level().players()) {
                        if (!o.getUUID().equals(p.getUUID()) && o.distanceTo(p) < 10
                                && voegVriendToe(d, h, o)) {
                            n++;
                            o.sendSystemMessage(Component.translatable("vadsrijk.huizen.vrienden.jij", h.naam)
                                    .withStyle(ChatFormatting.LIGHT_PURPLE));
                        }
                    }
                    p.sendOverlayMessage(Component.translatable("vadsrijk.huizen.vrienden.erbij", n)
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
                    vriendenMenu(p, h);
                }
            }
            case VRIEND_INRICHTEN -> {
                if (h != null) {
                    h.vriendenInrichten = !h.vriendenInrichten;
                    d.setDirty();
                    vriendenMenu(p, h);
                }
            }
            case VRIEND_WEG -> {
                if (h != null) {
                    // Removes every friend at once, then saves and redraws the friends screen.
                    h.vrienden.clear();
                    d.setDirty();
                    vriendenMenu(p, h);
                }
            }
            case NAAR_STAD -> {
                Praat.sluit(p);
                Kwartier.terug(p);
            }
            // The next page is wrapped by mollie itself, so the last page leads back to the first.
            case MOLLIE_MEER -> mollie(p, spreker, s.pagina + 1);
            default -> {
                // The ranged codes are checked in order. The koop and bezoek branches also require
                // the matching s.wat, so a number left over from another screen does nothing.
                if (optie >= KOOP_SOORT && optie < KOOP_SOORT + HuisSoort.values().length
                        && s.wat.equals("koop")) {
                    kiesVariant(p, HuisSoort.values()[optie - KOOP_SOORT]);
                } else if (optie >= KOOP_VARIANT && optie < KOOP_VARIANT + Ontwerp.PALETTEN.size()
                        && s.wat.equals("koop") && s.soort >= 0 && s.kavel >= 0) {
                    Praat.sluit(p);
                    Kwartier.koop(p, s.kavel, HuisSoort.values()[s.soort], optie - KOOP_VARIANT, false);
                } else if (optie >= UITERLIJK_KIES && optie < UITERLIJK_KIES + Ontwerp.PALETTEN.size()) {
                    Praat.sluit(p);
                    Kwartier.uiterlijk(p, optie - UITERLIJK_KIES);
                } else if (optie >= LIJST && optie < LIJST + PER_PAGINA && s.wat.equals("bezoek")
                        && optie - LIJST < s.lijst.size()) {
                    Praat.sluit(p);
                    Kwartier.naarHuis(p, s.lijst.get(optie - LIJST));
                } else if (optie >= MOLLIE_KOOP && optie < MOLLIE_KOOP + WAREN.size()) {
                    // The purchase result is not used; the shop is redrawn on the same page either
                    // way so the coin balance shown is current.
                    koopBijMollie(p, optie - MOLLIE_KOOP);
                    mollie(p, spreker, s.pagina);
                }
            }
        }
    }

    /** Vriend toevoegen + opslaan; true als het NIEUW was. */
    static boolean voegVriendToe(HuizenData d, HuizenData.Huis h, ServerPlayer vriend) {
        // The owner and existing friends return false without saving, which keeps VRIEND_HIER's
        // count limited to newly added friends.
        if (h.eigenaar.equals(vriend.getUUID()) || h.vrienden.containsKey(vriend.getUUID())) {
            return false;
        }
        // Stores the friend's profile name as it is now; the friends screen later shows this
        // stored name.
        h.vrienden.put(vriend.getUUID(), vriend.getGameProfile().name());
        d.setDirty();
        return true;
    }

    /** Klik op de buurt-KK: praatjes voeren. */
    static boolean klik(ServerPlayer p, RijkGuh npc) {
        String id = npc.npcId();
        // Any npc id with this prefix opens the gate screen, so several gate NPCs share one menu.
        if (id.startsWith("kk_poort_")) {
            poort(p, npc);
            return true;
        }
        if (id.equals("kk_mollie")) {
            mollie(p, npc, 0);
            return true;
        }
        // Returns false for other ids, meaning this class did not handle the click.
        return false;
    }
}
