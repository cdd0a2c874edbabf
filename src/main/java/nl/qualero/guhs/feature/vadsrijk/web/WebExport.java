/*
 * Collects live game state on the server thread and writes it as static JSON files into an export
 * folder, where the site reads them. laadConfig sets the on/off switch, the target folder and one
 * interval per file. gestart and nu create the single daemon writer thread, tick writes each file
 * on its own interval, and stopt leaves an offline status before shutting the writer down. Player
 * snapshots from snapshot are stored through WebStats, so offline players stay ranked. hiscores
 * reads those snapshots back, keeps rows with a valid name, and writes one ranking per list, one
 * profile per player and an index.
 */
package nl.qualero.guhs.feature.vadsrijk.web;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.ToLongFunction;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.ambacht.Ambacht;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Sieraden;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.ArenaData;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klasse;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.momenten.Karavaan;
import nl.qualero.guhs.feature.vadsrijk.momenten.KaravaanStaat;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.VahoegModus;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Contracten;

import org.slf4j.Logger;

/**
 * Schrijft de live data als statische JSON naar een map, waar de site ze leest.
 *
 * <p>De hele feature is uit tot {@code aan=true} in de config staat. De server-thread
 * verzamelt de data, het schrijven gaat altijd naar de achtergrond.
 */
public final class WebExport {
    private static final Logger LOG = LogUtils.getLogger();

    public static final String CONFIG = "guhs-vadsrijk-web.properties";
    /**
     * HTML escaping is off, so characters such as < and & in names and keys reach the JSON as
     * themselves rather than as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** Een echte Minecraft-naam. Wat daar niet in past krijgt geen profiel en telt niet. */
    private static final Pattern VEILIGE_NAAM = Pattern.compile("[A-Za-z0-9_]{1,16}");
    /** De namen van de ranglijsten. */
    public static final List<String> LIJSTEN = List.of("generiek", "knuffelridder", "pluisjager", "vadsmagier", "opgevrolijkt", "bazen", "verkenning");

    /** Aan of uit. Standaard uit, tot de config het aanzet. */
    static boolean aan;
    /**
     * Extra hiscores-schrijvers, aangeroepen bij elke hiscores-ronde. Een fout in een
     * ervan wordt gelogd en houdt de rest niet tegen.
     */
    public static final List<Consumer<MinecraftServer>> EXTRA_HISCORES = new CopyOnWriteArrayList<>();
    /** Waar de bestanden landen. */
    static Path map = Path.of("web", "live");
    /**
     * Intervals in seconds, one per export file; tick turns them into server ticks by multiplying
     * by 20, and laadConfig never sets them below 5.
     */
    static int statusS = 60;
    static int wereldS = 30;
    static int hiscoresS = 300;
    static int spelersS = 600;
    static int positiesS = 10;

    /**
     * Wall-clock start in milliseconds, set by gestart and used for uptime_s in status.
     */
    private static long start;
    /**
     * Server tick counter since gestart; tick tests it against each interval with a modulo.
     */
    private static int tick;
    /** Alle bestandswrites gaan door een enkele dunne achtergrond-draad. */
    @Nullable
    private static ExecutorService schrijver;

    private WebExport() {}

    // ----- config -----

    static void laadConfig(MinecraftServer server) {
        // The config lives in the server's config folder under the CONFIG file name.
        Path f = server.getServerDirectory().resolve("config").resolve(CONFIG);
        Properties p = new Properties();
        // The defaults go into the Properties first, so load only overrides the keys the file
        // actually contains, and a missing file gets exactly these defaults written out.
        p.setProperty("aan", "false");
        p.setProperty("map", "web/live");
        p.setProperty("status_s", "60");
        p.setProperty("wereld_s", "30");
        p.setProperty("hiscores_s", "300");
        p.setProperty("spelers_s", "600");
        p.setProperty("posities_s", "10");
        try {
            if (Files.exists(f)) {
                try (InputStream in = Files.newInputStream(f)) {
                    p.load(in);
                }
            } else {
                // With no file yet, the folder is created and the defaults are stored, so an
                // operator has a file to edit.
                Files.createDirectories(f.getParent());
                try (OutputStream out = Files.newOutputStream(f)) {
                    p.store(out, "Guhs Vadsrijk web export (site.example/vadsrijk live data). "
                            + "aan=true to write JSON into 'map' (served as live.site.example).");
                }
            }
        } catch (IOException e) {
            // A read or write failure is only logged; whatever p holds at that point is still
            // applied below.
            LOG.warn("[vadsrijk web] config {} not readable: {}", f, e.toString());
        }
        // Boolean.parseBoolean ignores case, so only the text true in any case switches the export
        // on; any other value leaves it off.
        aan = Boolean.parseBoolean(p.getProperty("aan", "false").trim());
        Path m = Path.of(p.getProperty("map", "web/live").trim());
        // A relative map is resolved against the server directory, not the working directory; for
        // example, the default web/live ends up under the server's own web/live.
        map = m.isAbsolute() ? m : server.getServerDirectory().resolve(m);
        statusS = getal(p, "status_s", 60);
        wereldS = getal(p, "wereld_s", 30);
        hiscoresS = getal(p, "hiscores_s", 300);
        spelersS = getal(p, "spelers_s", 600);
        positiesS = getal(p, "posities_s", 10);
        LOG.info("[vadsrijk web] export {} -> {}", aan ? "AAN" : "uit", map);
    }

    private static int getal(Properties p, String k, int standaard) {
        try {
            // Values below 5 are raised to 5 seconds, so status_s=2 gives 5; text that is not an
            // integer falls back to the given default.
            return Math.max(5, Integer.parseInt(p.getProperty(k, "" + standaard).trim()));
        } catch (NumberFormatException e) {
            return standaard;
        }
    }

    // ----- levenscyclus -----

    static void gestart(MinecraftServer server) {
        // Uptime and the tick counter restart on every start, so each interval first fires one
        // full period after this point.
        start = System.currentTimeMillis();
        tick = 0;
        laadConfig(server);
        // With the export off, no writer is created, so tick and schrijf both do nothing.
        if (aan) {
            schrijver = maakSchrijver();
            alles(server); //  de site vindt direct iets, zonder te wachten op de eerste interval
        }
    }

    private static ExecutorService maakSchrijver() {
        // A single thread runs writes in submission order, so a later version of a file never
        // lands before an earlier one.
        return Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "guhs-vadsrijk-web");
            t.setDaemon(true); //  mag nooit een server-stop tegenhouden
            return t;
        });
    }

    /**
     * Handmatige export: start zo nodig de schrijver en schrijft alles in een keer.
     * Zet de automatische interval niet aan; {@code aan} blijft zoals de config het zegt.
     * Geeft de exportmap terug.
     */
    public static Path nu(MinecraftServer server) {
        // The writer is created only when none exists, and the config is reloaded for the target
        // folder; aan is left as loaded, so when it is false tick still skips the periodic writes.
        if (schrijver == null) {
            laadConfig(server);
            schrijver = maakSchrijver();
        }
        alles(server);
        return map;
    }

    static void stopt(MinecraftServer server) {
        if (schrijver != null) {
            // The final status starts from the live one and then overwrites the online, player and
            // count fields to say the server is gone.
            JsonObject s = status(server);
            s.addProperty("online", false);
            s.add("spelers", new JsonArray());
            s.addProperty("aantal", 0);
            schrijf("status.json", s); //  zeg netjes dat we weg zijn
            // The offline status is queued before shutdown, because shutdown still runs tasks
            // already queued but refuses new ones.
            schrijver.shutdown();
            try {
                // Waits at most three seconds for queued writes, then lets the server stop go on.
                schrijver.awaitTermination(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so code further up still sees the interrupt.
                Thread.currentThread().interrupt();
            }
            // Clearing the field turns schrijf and tick into no-ops until gestart or nu creates a
            // new writer.
            schrijver = null;
        }
    }

    // ----- ticken -----

    static void tick(MinecraftServer server) {
        // Needs both the config switch and a writer; a writer created by nu alone does not start
        // the periodic export.
        if (!aan || schrijver == null) return;
        tick++;
        // Ticks per interval are the seconds times 20, so status_s=60 writes status.json every
        // 1200 ticks; files whose intervals share a multiple are all written on the same tick.
        if (tick % (statusS * 20) == 0) schrijf("status.json", status(server));
        if (tick % (wereldS * 20) == 0) schrijf("wereld.json", wereld(server));
        if (tick % (positiesS * 20) == 0) schrijf("posities.json", WebPosities.bouw(server));
        // Only online players get a new snapshot; offline players keep the last one stored in
        // WebStats.
        if (tick % (spelersS * 20) == 0) server.getPlayerList().getPlayers().forEach(p -> bewaar(server, p));
        // hiscores runs after the snapshots on a shared tick, so on that tick the rankings include
        // the fresh values.
        if (tick % (hiscoresS * 20) == 0) hiscores(server);
    }

    /** Alles in een keer. Handig als je net wat veranderd hebt en niet een interval wilt wachten. */
    public static void alles(MinecraftServer server) {
        // Snapshots come first, so the hiscores call at the end reads this round's player data.
        server.getPlayerList().getPlayers().forEach(p -> bewaar(server, p));
        schrijf("posities.json", WebPosities.bouw(server));
        schrijf("status.json", status(server));
        schrijf("wereld.json", wereld(server));
        hiscores(server);
    }

    // ----- wat we bewaren -----

    /** Sla de stand van een speler op zodat hij in de ranglijsten blijft, ook offline. */
    static void bewaar(MinecraftServer server, ServerPlayer p) {
        // The snapshot is stored under the player's UUID; hiscores later reads these stored tags,
        // not the live players.
        WebStats.get(server).zet(p.getUUID(), snapshot(p));
    }

    /**
     * De stand van één speler, opgeschoond. {@link SpelerData} is write-on-access:
     * een lezer die niks vaststelt mag toch geen {@code extra}-entry achterlaten.
     * Meten moet waarnemen, niet muteren. Dus na het lezen ruimen we wat we net
     * aangemaakt hebben weer op.
     */
    public static CompoundTag snapshot(ServerPlayer p) {
        SpelerData d = Spelers.data(p);
        // Deep copies of every extra entry as it stood before reading, so the cleanup compares
        // against the state before snapshotLees could add anything.
        Map<String, CompoundTag> voor = new java.util.HashMap<>();
        d.extra.forEach((k, v) -> voor.put(k, v.copy())); //  bevroren: wat dit al had, mag niet weg
        try {
            // The cleanup in finally also runs when reading throws, so a failed read leaves no new
            // empty entries behind either.
            return snapshotLees(p, d);
        } finally {
            //  nieuwe, lege entries weer weghalen
            d.extra.keySet().removeIf(k -> !voor.containsKey(k) && leeg(d.extra.get(k)));
            voor.forEach((k, v) -> {
                // For keys that existed before, ruimLeeg removes only the nested keys that are
                // both new and empty.
                CompoundTag na = d.extra.get(k);
                if (na != null) ruimLeeg(v, na); //  zelfde vorm, wel verse waarden
            });
        }
    }

    /**
     * A compound counts as empty when every child is empty, recursively, so {a:{b:{}}} is empty;
     * any non-compound tag, even an int 0, counts as content, and null is not empty.
     */
    private static boolean leeg(@Nullable Tag t) {
        if (t instanceof CompoundTag c) {
            for (String k : c.keySet()) if (!leeg(c.get(k))) return false;
            return true;
        }
        return false;
    }

    private static void ruimLeeg(CompoundTag voor, CompoundTag na) {
        // The loop runs over a copy of the keys, because na.remove changes the key set while it
        // runs.
        for (String k : new ArrayList<>(na.keySet())) {
            Tag x = na.get(k);
            Tag oud = voor.get(k);
            // A key that was absent before is removed only if it is empty now; a key that existed
            // before keeps its value even when empty.
            if (oud == null) {
                if (leeg(x)) na.remove(k);
            } else if (oud instanceof CompoundTag o && x instanceof CompoundTag c) {
                ruimLeeg(o, c);
            }
        }
    }

    private static CompoundTag snapshotLees(ServerPlayer p, SpelerData d) {
        // The keys written here are the ones that hiscores, lijst and profiel read back later.
        CompoundTag t = new CompoundTag();
        t.putString("naam", p.getName().getString());
        t.putString("uuid", p.getUUID().toString());
        t.putInt("lv", d.level());
        t.putLong("xp", d.generiekXp);
        t.putString("klasse", d.klasse);

        CompoundTag kl = new CompoundTag();
        // Each class stores its level under the class id and its xp under id_xp; hiscores ranks by
        // the xp, and profiel drops the _xp keys.
        for (Klasse k : Klassen.alle()) {
            kl.putInt(k.id(), d.level(k.id()));
            kl.putLong(k.id() + "_xp", d.xp(k.id()));
        }
        t.put("klassen", kl);

        t.putInt("opgevrolijkt", d.opgevrolijkt);

        //  het boek: per zichtbare zone en totaal
        CompoundTag boek = new CompoundTag();
        int som = 0, n = 0;
        for (Voltooiing.ZoneBoek z : Voltooiing.zones()) {
            // Zones the player cannot see count neither in the per-zone map nor in the total.
            if (!Voltooiing.zichtbaar(p, z)) continue;
            Voltooiing.Telling tel = Voltooiing.tel(p, z);
            boek.putInt(z.id(), tel.procent());
            som += tel.klaar();
            n += tel.totaal();
        }
        t.put("boek", boek);
        // The total is weighted by item counts rather than averaging zone percentages, and it
        // rounds down: 3 done of 8 gives floor(37.5) = 37; with no visible items it is 0.
        t.putInt("boek_totaal", n == 0 ? 0 : (int) Math.floor(som * 100.0 / n));

        //  huisdieren en rijdieren: aantal en maximum
        t.putInt("huisdieren", Huisdieren.aantal(p));
        // Each stored tag carries both the count and its ceiling, so the profile can show them
        // side by side.
        t.putInt("huisdieren_max", Huisdieren.alle().size());
        int rd = 0;
        // Counts the mount kinds the player has, out of every RijdierSoort value.
        for (RijdierSoort s : RijdierSoort.values()) if (Rijdieren.heeft(p, s)) rd++;
        t.putInt("rijdieren", rd);
        t.putInt("rijdieren_max", RijdierSoort.values().length);

        t.putString("titel", Spelers.titelKey(p));

        //  uitrusting: per slot het type, de zeldzaamheid en wat je ervan gemaakt hebt
        CompoundTag gear = new CompoundTag();
        // The weapon comes from Spelers.wapen, so the loop below skips the WAPEN slot.
        gear(gear, "wapen", Spelers.wapen(p));
        for (Slot s : Slot.values()) {
            if (s == Slot.WAPEN) continue;
            // Slots with a vanilla equipment slot read the worn item; the others are read through
            // Sieraden.
            ItemStack st = s.vanilla != null ? p.getItemBySlot(s.vanilla) : Sieraden.get(p, s);
            // An empty or missing stack passes null, which gear turns into no entry, so unfilled
            // slots are absent from the tag.
            gear(gear, s.name().toLowerCase(java.util.Locale.ROOT),
                    st == null || st.isEmpty() ? null : Rollen.van(st));
        }
        t.put("gear", gear);

        //  het vak: level en xp per ambacht, plus de zone-voortgang
        ambacht(p, t);

        //  vandaag gezien, in Amsterdamse tijd
        t.putString("gezien", java.time.LocalDate.now(java.time.ZoneId.of("Europe/Amsterdam")).toString());
        //  level 50 of hoger: tijdstip mee, voor de gelijkstand in de ranglijsten
        if (d.level() >= 50) t.putLong("eerste_50", System.currentTimeMillis());
        return t;
    }

    /** Schrijft het vak en de zone-voortgang van een speler in {@code t}. */
    static void ambacht(ServerPlayer p, CompoundTag t) {
        // One sub-tag per Ambacht id, with the level derived from the raw xp.
        CompoundTag a = new CompoundTag();
        for (Ambacht am : Ambacht.values()) {
            long xp = nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtData.xpLees(p, am);
            CompoundTag e = new CompoundTag();
            e.putInt("lv", nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtXp.levelVan(xp));
            e.putLong("xp", xp);
            a.put(am.id, e);
        }
        t.put("ambacht", a);
        t.putInt("ambacht_cap", nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtXp.CAP);
        //  hoogste zone, en de zone waar je toegang toe hebt
        t.putInt("zone_hoogste", nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort.hoogsteLees(p));
        // Reads the boek compound written earlier in snapshotLees, so ambacht must run after the
        // book section; without it every zone percentage reads as 0.
        CompoundTag boek = t.getCompoundOrEmpty("boek");
        // The access zone is computed from the per-zone percentages, looked up under keys formed
        // from zone plus the number, with 0 when absent.
        int toegang = nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort.toegangLees(p,
                n -> boek.getIntOr("zone" + n, 0));
        t.putInt("zone_toegang", toegang);

        //  het verhaal van je zone: waar je staat in het werk dat openstaat
        int[] tel = nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtVerhaal.tellingLees(p, toegang);
        CompoundTag st = new CompoundTag();
        st.putInt("zone", toegang);
        st.putInt("klaar", tel[0]);
        st.putInt("alle", tel[1]);
        String open = nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtVerhaal.eersteOpenLees(p, toegang);
        // open is set only when AmbachtVerhaal returns a step; profiel reads a missing value as
        // empty and then omits it.
        if (open != null) st.putString("open", open);
        t.put("ambacht_stappen", st);
    }

    private static void gear(CompoundTag gear, String slot, @Nullable nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting u) {
        // A null item writes nothing, leaving the slot out of the gear compound.
        if (u == null) return;
        CompoundTag g = new CompoundTag();
        g.putString("type", u.type());
        g.putString("zeldzaamheid", u.zeldzaamheid().name().toLowerCase(java.util.Locale.ROOT));
        g.putInt("lv", u.level());
        g.putInt("sterren", u.sterren());
        g.putInt("flavour", u.flavour());
        // Only the number of sokjes is stored, not what they are.
        g.putInt("sokjes", u.sokjes().size());
        gear.put(slot, g);
    }

    // ----- de grote JSON's -----

    static JsonObject status(MinecraftServer server) {
        // Built fresh on each call from the current player list; stopt reuses it and overrides the
        // online fields.
        JsonObject o = new JsonObject();
        o.addProperty("online", true);
        o.addProperty("tijd", Instant.now().toString());
        o.addProperty("versie", versie());
        // Whole seconds since gestart, using integer division.
        o.addProperty("uptime_s", (System.currentTimeMillis() - start) / 1000);
        List<ServerPlayer> ps = server.getPlayerList().getPlayers();
        o.addProperty("aantal", ps.size());
        o.addProperty("max", server.getMaxPlayers());
        JsonArray namen = new JsonArray();
        int inRijk = 0;
        for (ServerPlayer p : ps) {
            namen.add(p.getName().getString());
            // in_vadsrijk counts the online players for whom Vadsrijk.in is true, so it is at most
            // aantal.
            if (Vadsrijk.in(p)) inRijk++;
        }
        o.add("spelers", namen);
        o.addProperty("in_vadsrijk", inRijk);
        return o;
    }

    static JsonObject wereld(MinecraftServer server) {
        JsonObject o = new JsonObject();
        o.addProperty("tijd", Instant.now().toString());
        //  de dagreset (06:00 Amsterdamse tijd)
        ZonedDateTime nu = ZonedDateTime.now(ZoneId.of("Europe/Amsterdam"));
        // Today's 06:00 in the same zone, moved a day ahead when it is not after now: at 05:30 the
        // reset is today at 06:00, and at exactly 06:00 or at 14:00 it is tomorrow at 06:00.
        ZonedDateTime reset = nu.toLocalDate().atTime(6, 0).atZone(nu.getZone());
        if (!reset.isAfter(nu)) reset = reset.plusDays(1);
        // Written as an instant string, so a reader does not need the zone.
        o.addProperty("dagreset", reset.toInstant().toString());
        o.addProperty("weekzegel", VahoegModus.zegel().key());
        JsonArray c = new JsonArray();
        try {
            // A runtime failure while listing contracts leaves the array empty instead of failing
            // the whole world file.
            Contracten.vandaag().forEach(contract -> c.add(Contracten.naamKey(contract)));
        } catch (RuntimeException ignored) {
            //  geen contracten beschikbaar: de lijst blijft leeg
        }
        o.add("contracten", c);

        //  de bazen: wanneer komen ze terug
        JsonArray bazen = new JsonArray();
        ServerLevel sl = Vadsrijk.level(server);
        // Without the Vadsrijk level, the game time counts as 0 and the caravan section is left
        // out.
        long nuTick = sl == null ? 0 : sl.getGameTime();
        ArenaData ad = ArenaData.get(server);
        for (String id : Arenas.ids()) {
            Arena a = Arenas.van(id);
            // Ids without an arena, or ids starting with test, are not exported.
            if (a == null || id.startsWith("test")) continue;
            JsonObject b = new JsonObject();
            b.addProperty("arena", id);
            b.addProperty("titel", a.titelKey());
            long op = ad.respawnOp(id);
            // Remaining seconds from game ticks: a respawn at tick 12400 with now at 12000 gives
            // 400 / 20 = 20; a negative respawn tick, or one already passed, gives 0.
            long over = op < 0 ? 0 : Math.max(0, (op - nuTick) / 20);
            b.addProperty("terug_over_s", over);
            //  nog niet terug: verslagen, anders wacht de baas
            b.addProperty("staat", over > 0 ? "verslagen" : "wacht");
            b.addProperty("respawn_s", a.respawnSeconden());
            bazen.add(b);
        }
        o.add("bazen", bazen);

        //  de karavaan: waar nu, en voor hoelang
        if (sl != null) {
            KaravaanStaat k = Karavaan.staat(sl.getRandom());
            JsonObject kv = new JsonObject();
            kv.addProperty("fase", k.fase().name().toLowerCase(java.util.Locale.ROOT));
            kv.addProperty("stop", k.stop() == null ? "" : k.stop());
            kv.addProperty("richting", k.richting());
            // The covered fraction of the route, rounded to three decimals: s=250 on a route of
            // length 1000 gives 0.25; the length is floored at 1.0, so a zero-length route never
            // divides by zero.
            kv.addProperty("route_fractie", (double) Math.round(
                    k.s() / Math.max(1.0, k.route().lengte()) * 1000) / 1000);
            // The position at distance s along the route, rounded to whole block coordinates; only
            // x and z are exported.
            Vec3 v = k.route().op(k.s());
            kv.addProperty("x", (int) Math.round(v.x));
            kv.addProperty("z", (int) Math.round(v.z));
            if (k.fase() == KaravaanStaat.Fase.STOP) {
                // Time left at the stop, in whole seconds from the tick timer, never negative.
                kv.addProperty("vertrekt_over_s", Math.max(0, k.timer() / 20));
            }
            o.add("karavaan", kv);
        }
        return o;
    }

    static void hiscores(MinecraftServer server) {
        // Works on a copy of the stored map, so changes to WebStats during this round do not
        // affect the rows.
        Map<UUID, CompoundTag> alle = new LinkedHashMap<>(WebStats.get(server).spelers);
        //  alleen spelers met een veilige naam doen mee
        List<CompoundTag> rijen = new ArrayList<>();
        alle.values().forEach(tag -> {
            // The name later becomes part of a file path, so only 1 to 16 letters, digits and
            // underscores pass; a missing name reads as empty and fails the pattern.
            if (VEILIGE_NAAM.matcher(tag.getStringOr("naam", "")).matches()) {
                // Each row is copied, so nothing done here can change the stored tag.
                rijen.add(tag.copy());
            }
        });

        String tijd = Instant.now().toString();
        lijst("generiek", rijen, t -> t.getLongOr("xp", 0) + t.getIntOr("lv", 0) * 0L, t -> t.getIntOr("lv", 0), tijd);
        // One list per class under the class id, ranked by that class's xp and showing its level.
        for (Klasse k : Klassen.alle()) {
            lijst(k.id(), rijen, t -> t.getCompoundOrEmpty("klassen").getLongOr(k.id() + "_xp", 0),
                    t -> t.getCompoundOrEmpty("klassen").getIntOr(k.id(), 0), tijd);
        }
        // For these three lists, the score and the shown value are the same number.
        lijst("opgevrolijkt", rijen, t -> t.getIntOr("opgevrolijkt", 0), t -> t.getIntOr("opgevrolijkt", 0), tijd);
        lijst("bazen", rijen, WebExport::bazenTotaal, WebExport::bazenTotaal, tijd);
        lijst("verkenning", rijen, t -> t.getIntOr("boek_totaal", 0), t -> t.getIntOr("boek_totaal", 0), tijd);

        //  profielen + de index
        JsonArray index = new JsonArray();
        // Every row that passed the name filter gets a profile and an index entry, including
        // players with no positive score in any list.
        for (CompoundTag t : rijen) {
            String naam = t.getStringOr("naam", "");
            schrijf("spelers/" + naam.toLowerCase(java.util.Locale.ROOT) + ".json", profiel(t));
            JsonObject r = new JsonObject();
            r.addProperty("naam", naam);
            r.addProperty("lv", t.getIntOr("lv", 0));
            index.add(r);
        }
        JsonObject idx = new JsonObject();
        idx.addProperty("tijd", tijd);
        idx.add("spelers", index);
        schrijf("spelers/index.json", idx);

        //  extra lijsten van elders; een fout daar houdt de rest niet tegen
        for (var extra : EXTRA_HISCORES) {
            try {
                extra.accept(server);
            } catch (RuntimeException e) {
                LOG.warn("[vadsrijk web] extra hiscores: {}", e.toString());
            }
        }
    }

    /** De exportmap. */
    public static Path map() {
        return map;
    }

    private static long bazenTotaal(CompoundTag t) {
        // Sums every int under the player's bazen compound; a missing compound gives 0.
        CompoundTag b = t.getCompoundOrEmpty("bazen");
        long n = 0;
        for (String k : b.keySet()) n += b.getIntOr(k, 0);
        return n;
    }

    private static void lijst(String id, List<CompoundTag> rijen, ToLongFunction<CompoundTag> score,
                              ToLongFunction<CompoundTag> toon, String tijd) {
        // Sorts a copy with the highest score first; among equal scores, rows without eerste_50
        // count as Long.MAX_VALUE and so come after rows that have it.
        List<CompoundTag> l = new ArrayList<>(rijen);
        //  gelijkstand: eerst wie het eerst level 50 had, dan op naam
        l.sort(Comparator.comparingLong(score).reversed()
                .thenComparingLong(t -> t.getLongOr("eerste_50", Long.MAX_VALUE))
                .thenComparing(t -> t.getStringOr("naam", "")));
        JsonObject o = new JsonObject();
        o.addProperty("lijst", id);
        o.addProperty("tijd", tijd);
        JsonArray a = new JsonArray();
        // plek counts only written rows: rows with a score of 0 or less are skipped without using
        // a place, so places stay consecutive.
        int plek = 0;
        for (CompoundTag t : l) {
            long s = score.applyAsLong(t);
            if (s <= 0) continue;
            JsonObject r = new JsonObject();
            r.addProperty("plek", ++plek);
            r.addProperty("naam", t.getStringOr("naam", ""));
            r.addProperty("waarde", toon.applyAsLong(t));
            // The xp column is added only for the level-based lists, where the score is xp and
            // waarde is the level.
            if (!id.equals("opgevrolijkt") && !id.equals("bazen") && !id.equals("verkenning")) {
                r.addProperty("xp", s);
            }
            a.add(r);
            // At most 500 rows are written per list.
            if (plek >= 500) break;
        }
        o.add("rijen", a);
        schrijf("hiscores/" + id + ".json", o);
    }

    /**
     * Every field has a default, so older or partial snapshots still produce a complete profile
     * object.
     */
    static JsonObject profiel(CompoundTag t) {
        JsonObject o = new JsonObject();
        for (String k : List.of("naam", "uuid", "klasse", "titel", "gezien")) {
            o.addProperty(k, t.getStringOr(k, ""));
        }
        for (String k : List.of("lv", "opgevrolijkt", "boek_totaal",
                "huisdieren", "huisdieren_max", "rijdieren", "rijdieren_max")) {
            o.addProperty(k, t.getIntOr(k, 0));
        }
        o.addProperty("bazen_totaal", bazenTotaal(t));
        //  laatst bekende plek, als die er is
        String waar = WebPosities.WAAR.get(t.getStringOr("naam", "").toLowerCase(java.util.Locale.ROOT));
        if (waar != null) o.addProperty("waar", waar);
        // With metXp false, map drops the _xp keys, so klassen holds levels only.
        o.add("klassen", GSON.toJsonTree(map(t.getCompoundOrEmpty("klassen"), false)));
        o.add("boek", GSON.toJsonTree(map(t.getCompoundOrEmpty("boek"), false)));
        o.add("bazen", GSON.toJsonTree(map(t.getCompoundOrEmpty("bazen"), false)));
        JsonObject gear = new JsonObject();
        CompoundTag g = t.getCompoundOrEmpty("gear");
        for (String slot : g.keySet()) {
            CompoundTag s = g.getCompoundOrEmpty(slot);
            JsonObject j = new JsonObject();
            j.addProperty("type", s.getStringOr("type", ""));
            // A missing rarity reads as gewoon.
            j.addProperty("zeldzaamheid", s.getStringOr("zeldzaamheid", "gewoon"));
            j.addProperty("lv", s.getIntOr("lv", 0));
            j.addProperty("sterren", s.getIntOr("sterren", 0));
            j.addProperty("sokjes", s.getIntOr("sokjes", 0));
            gear.add(slot, j);
        }
        o.add("gear", gear);
        // The ambacht section and its zone fields are written only when the snapshot has an
        // ambacht tag.
        if (t.contains("ambacht")) {
            JsonObject am = new JsonObject();
            CompoundTag a = t.getCompoundOrEmpty("ambacht");
            for (String k : a.keySet()) {
                CompoundTag e = a.getCompoundOrEmpty(k);
                JsonObject j = new JsonObject();
                // A missing level defaults to 1, as do the zone fields below, while counts default
                // to 0.
                j.addProperty("lv", e.getIntOr("lv", 1));
                j.addProperty("xp", e.getLongOr("xp", 0));
                am.add(k, j);
            }
            o.add("ambacht", am);
            o.addProperty("ambacht_cap", t.getIntOr("ambacht_cap", 0));
            o.addProperty("zone_hoogste", t.getIntOr("zone_hoogste", 1));
            o.addProperty("zone_toegang", t.getIntOr("zone_toegang", 1));
            CompoundTag st = t.getCompoundOrEmpty("ambacht_stappen");
            JsonObject sj = new JsonObject();
            sj.addProperty("zone", st.getIntOr("zone", 1));
            sj.addProperty("klaar", st.getIntOr("klaar", 0));
            sj.addProperty("alle", st.getIntOr("alle", 0));
            String open = st.getStringOr("open", "");
            if (!open.isEmpty()) sj.addProperty("open", open);
            o.add("ambacht_stappen", sj);
        }
        // eerste_50 is stored in epoch milliseconds and shown only as an Amsterdam calendar date;
        // a value of 0 or a missing one leaves it out.
        long e50 = t.getLongOr("eerste_50", 0);
        if (e50 > 0) {
            o.addProperty("eerste_50", java.time.LocalDateTime
                    .ofInstant(Instant.ofEpochMilli(e50), ZoneId.of("Europe/Amsterdam"))
                    .toLocalDate().toString());
        }
        return o;
    }

    /**
     * Keeps the tag's key order in a LinkedHashMap and reads each value as a long, using 0 when
     * getLongOr cannot read one.
     */
    private static Map<String, Long> map(CompoundTag t, boolean metXp) {
        Map<String, Long> m = new LinkedHashMap<>();
        for (String k : t.keySet()) {
            if (!metXp && k.endsWith("_xp")) continue;
            m.put(k, t.getLongOr(k, 0));
        }
        return m;
    }

    private static String versie() {
        // The version of the loaded mod with id guhs, or ? when no such mod is loaded.
        return net.neoforged.fml.ModList.get().getModContainerById("guhs")
                .map(c -> c.getModInfo().getVersion().toString()).orElse("?");
    }

    // ----- het schrijven -----

    /** Schrijft {@code o} als JSON naar {@code naam} onder de exportmap, op de achtergrond. Zonder schrijver gebeurt er niets. */
    public static void schrijf(String naam, JsonObject o) {
        // The field is read once, so the null check and the submit use the same executor.
        ExecutorService s = schrijver;
        if (s == null) return;
        // The path is resolved when the call is made, against the map current at that moment.
        Path doel = map.resolve(naam);
        // o is serialized later on the writer thread, so a caller must not change it after handing
        // it in.
        s.execute(() -> {
            try {
                schrijfAtomisch(doel, GSON.toJson(o));
            } catch (IOException e) {
                // A failed write is logged and dropped; the target is only replaced by the move,
                // so a failure before it leaves the previous file as it was.
                LOG.warn("[vadsrijk web] {}: {}", doel, e.toString());
            }
        });
    }

    /** Eerst naar een .tmp-bestand, dan hernoemen: een lezer ziet nooit half geschreven JSON. */
    static void schrijfAtomisch(Path doel, String tekst) throws IOException {
        // Creates any missing parent folders, such as spelers and hiscores on the first write.
        Files.createDirectories(doel.getParent());
        // The temp file sits beside the target on the same file system, so the move can be a
        // rename.
        Path tmp = doel.resolveSibling(doel.getFileName() + ".tmp");
        Files.writeString(tmp, tekst, StandardCharsets.UTF_8);
        try {
            Files.move(tmp, doel, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (java.nio.file.AtomicMoveNotSupportedException e) {
            // Where an atomic move is not supported, a plain replacing move is used instead.
            Files.move(tmp, doel, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
