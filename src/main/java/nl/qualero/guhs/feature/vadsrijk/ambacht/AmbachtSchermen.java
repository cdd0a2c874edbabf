/*
 * Builds the two craft screens, the craft book with its tabs and the workshop, and dispatches the
 * actions a client sends back from them. Each screen goes out through AmbachtPayloads as a
 * CompoundTag plus a parallel ItemStack list. Entries in the tag point into that list by index.
 * Per-player workshop state lives in WERK. werkplaats fills it, the "maak" action and the workshop
 * recipe list read it, open exposes it, and vergeet removes it. Most book actions first run their
 * operation and then re-render a fixed tab, showing the message key the operation returned.
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.piep.sfeer.PiepGebied;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.VoltooiingRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone2.systemen.Kristallen;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Z3Data;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;

/**
 * De schermen van het ambacht: het ambachtboek met zijn tabs en de
 * werkplaats. Beide worden als payload met losse items naar de speler
 * gestuurd.
 */
public final class AmbachtSchermen {

    /** Tabs van het ambachtboek. */
    public static final List<String> TABS =
        List.of("overzicht", "recepten", "bestel", "opdracht", "winkel", "rang", "plekken");

    /**
     * bij is the position the player must stay near while crafting. It is null only when the
     * workshop was opened without an npc, and then the distance check in "maak" is skipped.
     */
    private record Open(Ambacht ambacht, @Nullable BlockPos bij, @Nullable String npc) {}

    /**
     * Keyed by player UUID and concurrent, so it can be read and written from different threads.
     * Each werkplaats call replaces the entry, and within this class only vergeet removes it.
     */
    private static final Map<UUID, Open> WERK = new ConcurrentHashMap<>();

    private AmbachtSchermen() {}

    /**
     * Clears both the workshop entry and the Imkeren state for the player, so neither survives
     * once the player is forgotten.
     */
    static void vergeet(UUID id) {
        WERK.remove(id);
        Imkeren.vergeet(id);
    }

    /** Het open werkplaats-scherm van de speler als {@code ambacht@npc}, of null. */
    @Nullable
    static String open(ServerPlayer p) {
        // String concatenation turns a null npc into the text "null", so a workshop opened without
        // an npc reads as the craft id followed by "@null".
        Open o = WERK.get(p.getUUID());
        return o == null ? null : o.ambacht().id + "@" + o.npc();
    }

    /**
     * Voert een actie van het scherm uit. Buiten het Vadsrijk gebeurt
     * er niets; onbekende acties worden genegeerd.
     */
    static void doe(ServerPlayer p, String actie, CompoundTag data) {
        // This guard runs before any data is read, so actions from outside the Vadsrijk leave no
        // trace.
        if (!Vadsrijk.in(p)) return;
        switch (actie) {
            // Missing keys fall back to harmless defaults: an empty spot, a score of 0 and not
            // over.
            case "oogst" -> Verzamelen.oogst(
                p, data.getStringOr("spot", ""), data.getIntOr("score", 0),
                data.getBooleanOr("over", false));
            // The lijst value is only used by the rang tab. A null from Ambacht.van is later
            // replaced by VERZAMELEN inside boek.
            case "boek" -> boek(p, data.getStringOr("tab", "overzicht"),
                Ambacht.van(data.getStringOr("ambacht", "verzamelen")),
                data.getStringOr("lijst", ""), "");
            // A missing slot arrives as -1. The message returned by the claim is shown on the
            // bestel tab, and the null craft makes the book fall back to VERZAMELEN.
            case "claim" -> boek(p, "bestel", null, "",
                Bestelbord.claim(p, data.getIntOr("slot", -1)));
            case "ruil" -> boek(p, "bestel", null, "",
                Bestelbord.ruil(p, data.getIntOr("slot", -1)));
            case "koop" -> boek(p, "winkel", null, "",
                Knutselwinkel.koop(p, data.getStringOr("id", "")));
            // A missing aantal defaults to 1 and a missing reward to 0. The result message is
            // shown on the opdracht tab.
            case "opdracht_plaats" -> boek(p, "opdracht", null, "",
                Opdrachten.plaats(p, data.getStringOr("recept", ""),
                    data.getIntOr("aantal", 1), data.getLongOr("beloning", 0L)));
            case "opdracht_lever" -> boek(p, "opdracht", null, "",
                Opdrachten.lever(p, data.getLongOr("id", -1L)));
            case "opdracht_trek" -> boek(p, "opdracht", null, "",
                Opdrachten.trekIn(p, data.getLongOr("id", -1L)));
            case "opdracht_haal" -> boek(p, "opdracht", null, "",
                Opdrachten.haalOp(p));
            // The checks run in a fixed order, and the first failure decides the message key. The
            // order is: an open workshop whose craft matches the recipe, then a squared distance
            // of at most 144 (12 blocks), then whether the npc allows the recipe, then the actual
            // crafting.
            case "maak" -> {
                Open o = WERK.get(p.getUUID());
                Recepten.Recept r = Recepten.van(data.getStringOr("recept", ""));
                String m;
                if (o == null || r == null || r.ambacht() != o.ambacht()) {
                    m = "vadsrijk.ambacht.werk.niet_hier";
                } else if (o.bij() != null && o.bij().distSqr(p.blockPosition()) > 144.0) {
                    // Meer dan 12 blokken van de werkplaats weggelopen.
                    m = "vadsrijk.ambacht.werk.te_ver";
                } else if (!Werkplaats.magHier(o.npc(), r)) {
                    m = Werkplaats.nietHier(r.tier());
                } else {
                    List<Stat> keuzes = new ArrayList<>();
                    // The choices arrive as comma-separated stat names. Blank pieces are skipped
                    // and names that Stat.van rejects are dropped silently. An empty string splits
                    // into one blank piece, which gives an empty list.
                    for (String s : data.getStringOr("keuzes", "").split(",")) {
                        try {
                            if (!s.isBlank()) keuzes.add(Stat.van(s));
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                    // Werkplaats.maak returns the message key that is shown on the refreshed
                    // workshop screen.
                    m = Werkplaats.maak(p, r.id(), keuzes,
                        data.getStringOr("eigenschap", ""), data.getStringOr("kristal", ""),
                        data.getIntOr("score", 0), data.getIntOr("aantal", 1));
                }
                // When no workshop is open, nothing is sent back at all. Otherwise the recipe id
                // is passed as gekozen so the screen keeps it selected; an unknown recipe passes
                // an empty id.
                if (o != null) stuurWerk(p, o.ambacht(), m, r == null ? "" : r.id());
            }
            case "korf_wissel" -> Imkeren.wissel(
                p, data.getStringOr("weg", ""), data.getStringOr("spot", ""));
            case "wijs" -> {
                // After pointing the way, the player goes back to wherever the request came from:
                // the completion book when terug is "boek", otherwise the plekken tab.
                PlekGids.wijs(p, data.getStringOr("groep", ""));
                // Opgeroepen vanuit het voltooiingsboek: dat weer openen.
                if (data.getStringOr("terug", "").equals("boek"))
                    VoltooiingRegistry.open(p);
                else boek(p, "plekken", null, "", "");
            }
            // Only the Imkeren state is cleared here. The WERK entry stays until vergeet runs or
            // the next werkplaats call replaces it.
            case "dicht" -> Imkeren.vergeet(p.getUUID());
            default -> {}
        }
    }

    /**
     * Public entry point without a ranking list choice and without a message.
     */
    public static void boek(ServerPlayer p, String tab, @Nullable Ambacht ambacht) {
        boek(p, tab, ambacht, "", "");
    }

    /**
     * Stelt de payload van het ambachtboek samen voor de gegeven tab en
     * stuurt hem met de bijbehorende items naar de speler.
     */
    static void boek(ServerPlayer p, String tab, @Nullable Ambacht ambacht,
                     String lijst, String melding) {
        // Nothing is sent outside the Vadsrijk.
        if (!Vadsrijk.in(p)) return;
        if (ambacht == null) ambacht = Ambacht.VERZAMELEN;
        CompoundTag d = new CompoundTag();
        List<ItemStack> items = new ArrayList<>();

        d.putString("scherm", "boek");
        // An unknown tab is stored as "overzicht". Because the switch below reads the stored value
        // back, an invalid tab never renders a tab section.
        d.putString("tab", TABS.contains(tab) ? tab : "overzicht");
        d.putString("ambacht", ambacht.id);
        d.putString("melding", melding);
        d.putLong("munten", Spelers.data(p).munten);
        d.putLong("uitgerust", AmbachtData.uitgerust(p));
        d.putInt("cap", AmbachtXp.CAP);
        d.putInt("penningen", Knutselwinkel.penningen(p));

        // A tile is built for every craft, whatever craft the book is opened on, so the overview
        // always shows all levels.
        ListTag tegels = new ListTag();
        for (Ambacht x : Ambacht.values()) {
            CompoundTag t = new CompoundTag();
            long xp = AmbachtData.xp(p, x);
            int lv = AmbachtXp.levelVan(xp);
            t.putString("id", x.id);
            t.putInt("level", lv);
            t.putLong("in", AmbachtXp.inLevel(xp));
            // At or above the cap, nodig is 0 because there is no next level; below it, nodig is
            // the xp needed for the current level.
            t.putLong("nodig", lv >= AmbachtXp.CAP ? 0L : AmbachtXp.xpVoor(lv));
            t.putInt("verhaal", AmbachtData.verhaal(p, x));
            t.putString("icoon", x.icoon);
            t.putInt("kleur", x.kleur);
            // Master status is a fixed level of 60 or higher and does not depend on CAP.
            t.putBoolean("meester", lv >= 60);
            Meesterproeven.scherm(p, x, t);
            tegels.add(t);
        }
        d.put("tegels", tegels);
        // Eten adds its own HUD fields to the same tag.
        Eten.hud(p, d);

        switch (d.getStringOr("tab", "")) {
            case "recepten" -> d.put("recepten", recepten(p, ambacht, items, false));
            case "bestel" -> bestel(p, d);
            // Without an explicit list name, the ranking of the current craft is shown.
            case "rang" -> rang(p, d, lijst.isEmpty() ? ambacht.id : lijst);
            case "plekken" -> plekken(p, d);
            case "opdracht" -> Opdrachten.scherm(p, d, items);
            case "winkel" -> Knutselwinkel.scherm(p, d, items);
            default -> {}
        }

        // The tag and its item list are sent together, so every item index stored above matches
        // the position in this list.
        AmbachtPayloads.stuur(p, d, items);
    }

    /**
     * De recepten van een ambacht met hun ingrediënten; op de
     * werkplaats ook of ze te maken zijn en of dat hier mag.
     */
    static ListTag recepten(ServerPlayer p, Ambacht a, List<ItemStack> items, boolean werk) {
        // Shared by the book, where werk is false, and the workshop, where werk is true. Each
        // entry's item index is items.size() taken right before the add. For example, a first
        // recipe with two ingredients gets icon 0 and ingredients 1 and 2, and the next recipe's
        // icon is 3.
        ListTag l = new ListTag();
        for (Recepten.Recept r : opVolgorde(p, a)) {
            // Verhaalrecepten die nog niet vrij zijn en Piep-recepten zonder Piep blijven verborgen.
            if (r.soort().equals("verhaal") && !AmbachtVerhaal.magMaken(p, r.id())) continue;
            // Piep recipes are hidden until the player knows Piep.
            if (PiepHaken.recept(r) && !PiepHaken.kent(p)) continue;
            CompoundTag e = new CompoundTag();
            e.putString("id", r.id());
            e.putString("naam", r.naamKey());
            e.putInt("level", r.level());
            e.putInt("tier", r.tier());
            e.putBoolean("kent", Werkplaats.kent(p, r));
            e.putString("soort", r.soort());
            e.putInt("keuzes", r.keuzes());
            // Index van het icoon van het recept in de items-lijst.
            e.putInt("item", items.size());
            items.add(Recepten.toon(r));
            ListTag in = new ListTag();
            for (Recepten.Ingredient i : r.in()) {
                CompoundTag c = new CompoundTag();
                // The name and the shown stack come from the first option only. The "of" flag
                // tells the client that other options also count, and heeft counts everything
                // i.past() accepts.
                c.putString("naam", "item.guhs.vr_amb_" + kort(i.opties().get(0)));
                c.putBoolean("of", i.opties().size() > 1);
                c.putInt("nodig", i.aantal());
                c.putInt("heeft", MateriaalTas.tel(p, i.past()));
                c.putInt("item", items.size());
                items.add(Materialen.stack(i.opties().get(0), 0, i.aantal()));
                in.add(c);
            }
            // Slijpen vraagt daarnaast kristal van het doel-niveau.
            if (r.soort().equals("slijp")) {
                CompoundTag c = new CompoundTag();
                c.putString("naam", "vadsrijk.ambacht.werk.kristal_in." + r.doel());
                c.putBoolean("of", true);
                c.putInt("nodig", 3);
                c.putInt("heeft", -1); // niet geteld
                c.putInt("item", items.size());
                items.add(Kristallen.stack("rozekwarts", Integer.parseInt(r.doel()), 3));
                in.add(c);
            }
            e.put("in", in);
            // Workshop-only fields. When no workshop is open, hier is true, so nothing is marked
            // as not allowed.
            if (werk) {
                e.putInt("kan", Werkplaats.kan(p, r, null));
                Open o = WERK.get(p.getUUID());
                e.putBoolean("hier", o == null || Werkplaats.magHier(o.npc(), r));
            }
            l.add(e);
        }
        return l;
    }

    /** Maakbare verhaalrecepten vooraan, daarna de rest in oorspronkelijke volgorde. */
    static List<Recepten.Recept> opVolgorde(ServerPlayer p, Ambacht a) {
        // Sorting a copy leaves the source list of Recepten.van untouched. List.sort is stable, so
        // within each key (0 for makeable story recipes, 1 for all others) the original order is
        // kept.
        List<Recepten.Recept> l = new ArrayList<>(Recepten.van(a));
        l.sort(Comparator.comparingInt(r ->
            r.soort().equals("verhaal") && AmbachtVerhaal.magMaken(p, r.id()) ? 0 : 1));
        return l;
    }

    /** De itemnaam van een materiaal; kernmaterialen krijgen {@code kern_} ervoor. */
    private static String kort(String id) {
        // Core materials have item names prefixed with kern_. Other ids are used unchanged.
        return Materialen.KERN.containsKey(id) ? "kern_" + id : id;
    }

    /**
     * Rows are built in slot order. A slot whose id is missing from POOL is skipped, but i still
     * advances, so the indices passed to tekstDelen, voortgang, klaar and geclaimd stay aligned
     * with the real slots.
     */
    private static void bestel(ServerPlayer p, CompoundTag d) {
        Bestelbord.vandaag(p);
        ListTag l = new ListTag();
        List<String> ids = Bestelbord.ids(p);
        for (int i = 0; i < ids.size(); i++) {
            Bestelbord.Bestelling b = Bestelbord.POOL.get(ids.get(i));
            if (b == null) continue;
            CompoundTag e = new CompoundTag();
            String[] t = Bestelbord.tekstDelen(p, i);
            e.putString("key", t[0]);
            e.putString("gever", t[1]);
            e.putString("ding", t[2]);
            e.putString("ambacht", b.ambacht().id);
            e.putInt("aantal", b.aantal());
            // For "breng" orders, progress is what the bag holds, capped at the order size. For
            // example, needing 5 while holding 8 shows 5.
            e.putInt("voortgang", b.soort().equals("breng")
                ? Math.min(b.aantal(), MateriaalTas.tel(p, Bestelbord.past(b)))
                : Bestelbord.voortgang(p, i));
            e.putBoolean("klaar", Bestelbord.klaar(p, i));
            e.putBoolean("geclaimd", Bestelbord.geclaimd(p, i));
            l.add(e);
        }
        d.put("bestel", l);
        // Stand van vandaag en van de week.
        CompoundTag t = Bestelbord.vandaag(p);
        d.putBoolean("geruild", t.getBooleanOr("geruild", false));
        d.putInt("weekN", t.getIntOr("weekN", 0));
        // The weekly goal is fixed at 12.
        d.putInt("weekDoel", 12);
        d.putBoolean("weekKist", t.getBooleanOr("weekKist", false));
        d.putLong("reset", Z3Data.secondenTotReset());
    }

    private static void rang(ServerPlayer p, CompoundTag d, String lijst) {
        // Ranglijst.bij(p) is called before the list is read.
        Ranglijst.bij(p);
        List<Ranglijst.Plek> l = Ranglijst.get(p.level().getServer()).lijst(lijst);
        ListTag top = new ListTag();
        int eigen = -1;
        // The loop runs over the whole list so the player's own 1-based rank is found even outside
        // the top 10, while only indices 0 to 9 are added to top. eigen stays -1 when the player
        // is not listed.
        for (int i = 0; i < l.size(); i++) {
            Ranglijst.Plek x = l.get(i);
            if (x.uuid().equals(p.getUUID())) eigen = i + 1;
            if (i >= 10) continue;
            CompoundTag e = new CompoundTag();
            e.putString("naam", x.naam());
            e.putInt("level", x.level());
            e.putLong("xp", x.xp());
            e.putBoolean("jij", x.uuid().equals(p.getUUID()));
            top.add(e);
        }
        d.putString("lijst", lijst);
        d.put("top", top);
        d.putInt("eigen", eigen);
        d.putInt("aantal", l.size());
    }

    /**
     * Wat er te vinden is: per zone en per soort hoeveel plekken
     * gevonden zijn, de groepen voor de gids, en de verzamelde vissen,
     * honing en recepten.
     */
    static void plekken(ServerPlayer p, CompoundTag d) {
        ListTag l = new ListTag();
        for (int zone : AmbachtPlekken.zones()) {
            // Zone 99 stays hidden until the player knows Piep.
            if (zone == 99 && !PiepHaken.kent(p)) continue; // Piep is er nog niet
            if (Zone9Haken.verborgen(zone)) continue;
            for (NodeSoort a : NodeSoort.values()) {
                if (a == NodeSoort.DUIK) continue; // telt mee bij vissen
                int tot = 0, gev = 0;
                for (AmbachtPlekken.Groep g : AmbachtPlekken.GROEPEN) {
                    if (g.zone() != zone) continue;
                    // Dive spots are counted under the fish type, which is why DUIK itself is
                    // skipped above. Combinations with no groups at all produce no row.
                    if (g.soort() != a && !(a == NodeSoort.VIS && g.soort() == NodeSoort.DUIK)) continue;
                    tot++;
                    if (AmbachtData.heeft(p, "plekken", g.id())) gev++;
                }
                if (tot == 0) continue;
                CompoundTag e = new CompoundTag();
                e.putInt("zone", zone);
                e.putString("soort", a.id);
                e.putString("ambacht", a.ambacht.id);
                e.putInt("gevonden", gev);
                e.putInt("totaal", tot);
                l.add(e);
            }
        }
        d.put("plekken", l);

        // Piep-groepen alleen als de speler Piep kent.
        ListTag groepen = new ListTag();
        for (AmbachtPlekken.Groep g : AmbachtPlekken.GROEPEN) {
            if (PiepHaken.is(g) && !PiepHaken.kent(p)) continue;
            CompoundTag e = PlekGids.rij(p, g);
            e.putInt("zone", g.zone());
            groepen.add(e);
        }
        d.put("groepen", groepen);
        // Inside the Piep area, and only for a player who knows Piep, the current zone is reported
        // as 99. Otherwise it comes from ZonePoort.
        d.putInt("hier", PiepGebied.in(p.getX(), p.getY(), p.getZ()) && PiepHaken.kent(p)
            ? 99 : ZonePoort.zoneOp(p.getX(), p.getY(), p.getZ()));

        // Paradijsvissen tellen pas mee als ze gevangen zijn.
        int vis = 0, visTot = 0;
        for (Materialen.Materiaal m : Materialen.ALLE.values()) {
            // Paradise fish count toward the total only once caught, so uncaught ones stay
            // invisible and vis can never exceed visTot.
            if (!m.vis() || (m.paradijs() && !AmbachtData.heeft(p, "vissen", m.id()))) continue;
            visTot++;
            if (AmbachtData.heeft(p, "vissen", m.id())) vis++;
        }
        d.putInt("vissen", vis);
        d.putInt("vissenTot", visTot);
        d.putInt("honing", AmbachtData.lijst(p, "honing").size());
        // Paradise honey follows the same rule as paradise fish.
        d.putInt("honingTot", (int) AmbachtPlekken.honingSoorten().stream()
            .filter(id -> !Materialen.ALLE.get(id).paradijs()
                || AmbachtData.heeft(p, "honing", id)).count());
        d.putInt("recepten", AmbachtData.lijst(p, "gemaakt").size());
        // Piep recipes count toward the total only after they have been made.
        d.putInt("receptenTot", (int) Recepten.ALLE.values().stream()
            .filter(r -> !PiepHaken.recept(r) || AmbachtData.heeft(p, "gemaakt", r.id())).count());
    }

    public static void werkplaats(ServerPlayer p, Ambacht a, @Nullable String npc) {
        // Zonder npc geen plek; zonder bekende npc-plek geldt waar de speler staat.
        BlockPos bij = npc == null ? null : AmbachtNpcs.waar(npc);
        WERK.put(p.getUUID(), new Open(a, npc == null ? null
            : (bij != null ? bij : p.blockPosition()), npc));
        // Opening always starts with an empty message and no selected recipe.
        stuurWerk(p, a, "", "");
    }

    /**
     * Stuurt het werkplaats-scherm: recepten, te kiezen stats,
     * eigenschappen en de kristallen van de speler.
     */
    static void stuurWerk(ServerPlayer p, Ambacht a, String melding, String gekozen) {
        // Builds the workshop screen. The recipe list uses the same items list first, so the
        // crystal icon indices continue after the recipe items.
        CompoundTag d = new CompoundTag();
        List<ItemStack> items = new ArrayList<>();
        d.putString("scherm", "werkplaats");
        d.putString("ambacht", a.id);
        d.putString("melding", melding);
        d.putString("gekozen", gekozen);
        d.putLong("munten", Spelers.data(p).munten);
        d.putInt("level", AmbachtData.level(p, a));
        d.put("recepten", recepten(p, a, items, true));
        ListTag stats = new ListTag();
        for (Stat s : Maatwerk.keuzes()) stats.add(StringTag.valueOf(s.name().toLowerCase(Locale.ROOT)));
        d.put("stats", stats);
        ListTag eig = new ListTag();
        for (Maatwerk.Eigenschap e : Maatwerk.Eigenschap.values()) {
            CompoundTag c = new CompoundTag();
            c.putString("id", e.id);
            c.putString("key", e.key());
            c.putInt("procent", e.procent);
            eig.add(c);
        }
        d.put("eigenschappen", eig);
        ListTag kr = new ListTag();
        for (Kristallen.Soort s : Kristallen.SOORTEN.values()) {
            CompoundTag c = new CompoundTag();
            c.putString("id", s.id());
            // Level 0 is counted as raw and level 1 as cut, and both counts come from the material
            // bag.
            c.putInt("ruw", MateriaalTas.tel(p, Werkplaats.kristalVan(s.id(), 0)));
            c.putInt("geslepen", MateriaalTas.tel(p, Werkplaats.kristalVan(s.id(), 1)));
            c.putInt("item", items.size());
            items.add(Kristallen.stack(s.id(), 0, 1));
            kr.add(c);
        }
        d.put("kristallen", kr);
        AmbachtPayloads.stuur(p, d, items);
    }
}
