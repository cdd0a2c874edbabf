package nl.qualero.guhs.feature.vadsrijk.vondst;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcHaken;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcVolg;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestPlek;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.zone7.verhaal.Z7VerhaalPlekken;

/**
 * Hints voor quest-doelen die om een wezen vragen (verzamelen uit een bron, een gebied-mob of een elite-mob): eerst een
 * levend wezen in de buurt, anders de dichtstbijzijnde passende spawner. Daarnaast de merkers die de cliënt op passende
 * wezens rond de speler tekent.
 */
public final class VondstWezens {

    /** een passend levend wezen binnen deze straal wordt direct aangewezen. */
    public static final int DICHTBIJ = 48;
    /** zo ver rondom kijken we naar wezens; een al gekozen wezen blijft gekozen zolang het binnen deze straal is. */
    public static final int KWIJT = 56;
    /** wezens die meer dan zoveel blokken hoger of lager staan dan de speler tellen niet mee. */
    static final int HOOGTE = 16;
    /** straal waarbinnen wezens een merker krijgen. */
    static final int MERK = 28;
    /** hoogstens zoveel wezens krijgen tegelijk een merker. */
    static final int MERK_MAX = 40;
    /** binnen deze afstand van een spawner geldt die als bezocht en tijdelijk leeg. */
    static final int ER = 14;
    /** zo lang (in ticks, ~40s) houden we een bezochte spawner op "leeg". */
    static final long LEEG = 800L;
    /** zoveel blokken moet een andere spawner dichterbij zijn voordat de hint overspringt. */
    static final double SPRONG = 16.0;
    /** zo dicht bij de plek van een doel moet een gevonden wezen zitten. */
    static final double BIJ_PLEK = 40.0;

    /** zo lang blijft de spawner-tabel geldig (in nanoseconden, vijf minuten). */
    private static final long TTL = 5L * 60L * 1_000_000_000L;

    /** spawners die nooit voor een hint gebruikt worden, op id. */
    public static final List<Predicate<String>> NIET = new CopyOnWriteArrayList<>(List.of(
            id -> id.startsWith("test:") || id.startsWith("kern:"),
            id -> id.contains("kerker"),
            id -> id.contains("raid")));

    /** per gebied de gebieden die bij een "bij X"-doel ook meetellen. */
    public static final Map<String, List<String>> GROEPEN = new ConcurrentHashMap<>(Z7VerhaalPlekken.GEBIED_KEUZE);

    private VondstWezens() {}

    /**
     * Welk wezen zoekt dit doel? Het mob-patroon van het doel, {@code "*"} voor verzamelen zonder bron, of {@code null} als
     * het doel niet om een wezen vraagt.
     */
    @Nullable
    public static String mobs(Quest.Doel d) {
        return switch (d.type()) {
            case OPVROLIJK, ELITE -> d.doel();
            // A gathering goal with a chance of zero or less asks for no creature at all. Without
            // a source it matches any creature ("*").
            case VERZAMEL -> d.kans() <= 0 ? null : d.bron().isEmpty() ? "*" : d.bron();
            default -> null;
        };
    }

    static String type(EntityType<?> t) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(t).toString();
    }

    /**
     * Past deze levende mob bij het doel? Het gebied van de mob wordt alleen opgezocht als het patroon om een gebied vraagt,
     * en per mob bewaard in {@code gebieden}.
     */
    static boolean past(Quest.Doel d, String mobs, VadsrijkMob m, Map<Integer, String> gebieden) {
        if (d.type() == Quest.Doel.Type.ELITE && !m.elite()) return false;
        // The area of a mob is looked up only for "gebied:" patterns. The result is cached per
        // entity id, and an empty string means the mob stands in no area.
        String gebied = !mobs.startsWith("gebied:") ? "" : gebieden.computeIfAbsent(m.getId(), k -> {
            Gebieden.Gebied g = Gebieden.op(m.getX(), m.getY(), m.getZ());
            return g == null ? "" : g.id();
        });
        return NpcHaken.pastMob(mobs, type(m.getType()), gebied);
    }

    /**
     * Een spawner op één van zijn stekjes, één per gebied dat zijn spawn-straal raakt.
     *
     * @param spawner id van de spawner
     * @param type    entity-registratiesleutel
     * @param soort   het entity-type
     * @param pos     plek van dit stekje
     * @param vast    de hoogte van {@code pos} ligt vast (lage grot); anders wordt de grond live opgezocht
     * @param midden  dit stekje is het centrum van de spawner
     * @param gebied  id van het gebied van dit stekje
     * @param minLevel vanaf dit level spawnt de spawner
     * @param leider  de spawner maakt altijd elites
     * @param zwak    een leider- of grot-spawner
     * @param nacht   alleen 's nachts (suffix {@code _nacht})
     */
    public record Spot(
            String spawner, String type, EntityType<?> soort, BlockPos pos, boolean vast, boolean midden,
            String gebied, int minLevel, boolean leider, boolean zwak, boolean nacht) {}

    private static volatile List<Spot> alle = List.of();
    private static volatile Map<String, List<Spot>> perDoel = new ConcurrentHashMap<>();
    private static final Map<BlockPos, Integer> GROND = new ConcurrentHashMap<>();
    private static long gemaakt;
    private static int aantal = -1;

    /** Laat de spawner-tabel bij de volgende vraag opnieuw opbouwen. */
    public static synchronized void vergeetSpots() { aantal = -1; }

    private static synchronized void vers() {
        int n = Spawners.alle().size();
        // Rebuilds when the spawner count has changed or the table is older than TTL. Since a size
        // is never -1, setting aantal to -1 always forces a rebuild.
        if (n == aantal && System.nanoTime() - gemaakt < TTL) return;
        List<Spot> l = new ArrayList<>();
        // Iterates over a copy, so changes to the spawner list during the build do not affect this
        // loop.
        for (Spawners.Spawner s : new ArrayList<>(Spawners.alle())) {
            if (NIET.stream().anyMatch(f -> f.test(s.id()))) continue;
            EntityType<?> t = s.type().get();
            boolean leider = s.eliteKans() >= 1.0d;
            boolean grot = s.id().startsWith("grot:") || s.id().contains(":grot_");
            gebieden(s).forEach((g, b) -> l.add(new Spot(
                    s.id(), type(t), t, b, s.grot() && s.maxY() - s.minY() <= 32,
                    b.equals(s.centrum()), g, s.minLevel(), leider, leider || grot,
                    s.id().contains("_nacht"))));
        }
        // The goal cache and the ground heights are replaced together with the table, because they
        // refer to its spots.
        alle = List.copyOf(l);
        perDoel = new ConcurrentHashMap<>();
        GROND.clear();
        aantal = n;
        gemaakt = System.nanoTime();
    }

    /**
     * Per gebied (geen stad) dat binnen de spawn-straal valt het rasterpunt dat het dichtst bij het centrum ligt, gesorteerd
     * op afstand tot het centrum.
     */
    private static Map<String, BlockPos> gebieden(Spawners.Spawner s) {
        Map<String, BlockPos> uit = new HashMap<>();
        Map<String, Integer> ver = new HashMap<>();
        int r = s.straal();
        // Samples a 7x7 grid from -3*stap to +3*stap. Example: radius 20 gives stap 6, points at
        // -18..18, and corner (18,18) is skipped because 648 > 400. A radius below 3 still gives
        // stap 1, so the loop always advances.
        int stap = Math.max(1, r / 3);
        BlockPos c = s.centrum();
        // bij een grot zoeken we het gebied op de halve hoogte van de grot
        double y = s.grot() ? (s.minY() + s.maxY()) / 2.0 : c.getY();
        for (int dx = -stap * 3; dx <= stap * 3; dx += stap) {
            for (int dz = -stap * 3; dz <= stap * 3; dz += stap) {
                int d = dx * dx + dz * dz;
                if (d > r * r) continue;
                Gebieden.Gebied g = Gebieden.op(c.getX() + dx + 0.5, y, c.getZ() + dz + 0.5);
                // Keeps only the grid point closest to the centre for each area; on a tie the
                // first one found stays.
                if (g == null || g.stad() || d >= ver.getOrDefault(g.id(), Integer.MAX_VALUE)) continue;
                ver.put(g.id(), d);
                uit.put(g.id(), c.offset(dx, 0, dz));
            }
        }
        Map<String, BlockPos> op = new LinkedHashMap<>();
        // Sorted by distance to the centre, and the LinkedHashMap keeps that order, so the first
        // spot of a spawner lies nearest its centre.
        uit.entrySet().stream().sorted(Comparator.comparingInt(e -> ver.get(e.getKey())))
                .forEach(e -> op.put(e.getKey(), e.getValue()));
        return op;
    }

    /** De spawner-stekjes die bij dit doel passen, één per spawner; lege lijst als er niets te vinden is. */
    public static List<Spot> spots(Quest.Doel d) {
        String mobs = mobs(d);
        if (mobs == null) return List.of();
        vers();
        // The cache key holds type, pattern and place. The map is replaced on every rebuild, so
        // cached results never outlive the table.
        return perDoel.computeIfAbsent(d.type() + "/" + mobs + "/" + d.plek(), k -> zoek(d, mobs));
    }

    private static List<Spot> zoek(Quest.Doel d, String mobs) {
        String plek = d.plek() == null ? "" : d.plek();
        // A fixed place that is not an area never has spawners, so this returns an empty list.
        if (!plek.isEmpty() && !plek.startsWith("gebied:")) return List.of(); // alleen gebied-plekken hebben spawners
        List<Spot> l = alle.stream().filter(s -> NpcHaken.pastMob(mobs, s.type(), s.gebied())).toList();
        // bij een gebied-plek liefst de stekjes in dat gebied of zijn groep
        if (!mobs.startsWith("gebied:") && !plek.isEmpty()) {
            // The group defaults to just the area itself when GROEPEN has no entry for it.
            List<String> in = GROEPEN.getOrDefault(plek.substring("gebied:".length()), List.of(plek.substring("gebied:".length())));
            l = liefst(l, s -> in.contains(s.gebied()));
        }
        // een elite-doel liefst bij leider-spawners buiten grotten, anders liefst geen zwakke spawners
        boolean elite = d.type() == Quest.Doel.Type.ELITE;
        // Each liefst step narrows the list only if something remains, so these preferences never
        // empty a non-empty list.
        l = liefst(l, s -> elite ? s.leider() && !s.spawner().startsWith("grot:") : !s.zwak());
        l = liefst(l, Spot::midden);
        // één stekje per spawner
        Map<String, Spot> per = new java.util.LinkedHashMap<>();
        // After the filters the first surviving spot of each spawner is kept, which is the one
        // nearest its centre.
        l.forEach(s -> per.putIfAbsent(s.spawner(), s));
        return List.copyOf(per.values());
    }

    /** De spots die aan {@code t} voldoen; als dat er geen zijn, de hele lijst. */
    private static List<Spot> liefst(List<Spot> l, Predicate<Spot> t) {
        List<Spot> l2 = l.stream().filter(t).toList();
        // Returns the original list when the filter leaves nothing, so a preference can never turn
        // a hit into "nothing found".
        return l2.isEmpty() ? l : l2;
    }

    static BlockPos plek(ServerPlayer p, Spot s) {
        if (s.vast())
            return s.pos();
        Integer y = GROND.get(s.pos());
        // Ground is probed only in a loaded chunk. Failures are not cached, so a later call tries
        // again.
        if (y == null && p.level() instanceof ServerLevel sl && sl.isLoaded(s.pos())) {
            Spawners.Spawner sp = Spawners.van(s.spawner());
            int x = s.pos().getX(), z = s.pos().getZ();
            int grond = sp != null && sp.grot()
                    ? Spawners.vloer(sl, x, z, sp.minY(), sp.maxY())
                    : Spawners.grond(sl, x, z);
            // geen bruikbare grond gevonden: dan houden we de hoogte van de speler
            if (grond != Integer.MIN_VALUE && grond > sl.getMinY() + 1) {
                y = grond;
                GROND.put(s.pos(), grond);
            }
        }
        return s.pos().atY(y != null ? y : p.blockPosition().getY());
    }

    private static final class Keuze {
        /** de spawner die de hint nu wijst; {@code null} zolang er nog geen gekozen is */
        @Nullable String spawner;
        /** id van het wezen dat de hint nu wijst, of -1 */
        int mob = -1;
        /** bezochte spawners → gametime tot wanneer ze als leeg gelden */
        final Map<String, Long> leeg = new HashMap<>();
    }

    /** Wat we per speler bijhouden. */
    private static final class Staat {
        /** server-tick en level van de laatste zoekbeurt naar wezens */
        long tik = Long.MIN_VALUE;
        @Nullable ServerLevel level;
        /** de wezens rond de speler bij {@code tik} */
        List<VadsrijkMob> rond = List.of();
        /** per wezen het gebied waarin het staat, geldig tot de volgende zoekbeurt */
        final Map<Integer, String> gebied = new HashMap<>();
        /** per quest-doel de huidige {@link Keuze} */
        final Map<String, Keuze> keuzes = new HashMap<>();
        /** de laatst naar de cliënt gestuurde merkers */
        Map<Integer, Integer> merken = Map.of();
    }

    private static final Map<UUID, Staat> STAAT = new ConcurrentHashMap<>();

    private static Staat staat(ServerPlayer p) {
        return STAAT.computeIfAbsent(p.getUUID(), u -> new Staat());
    }

    /** De levende wezens (geen bazen) rond de speler; hooguit eens per 10 ticks opnieuw gezocht. */
    private static List<VadsrijkMob> rond(ServerPlayer p, ServerLevel sl) {
        Staat st = staat(p);
        long nu = sl.getServer().getTickCount();
        // Searches again on a level change, after ververs(), after 10 ticks, or when the tick
        // count went backwards. The area cache is cleared so it matches the new list.
        if (st.level != sl || st.tik == Long.MIN_VALUE || nu - st.tik >= 10 || nu < st.tik) {
            st.tik = nu;
            st.level = sl;
            st.gebied.clear();
            // The box reaches 24 blocks up and down; levend() narrows this further to HOOGTE.
            AABB doos = p.getBoundingBox().inflate(KWIJT, 24, KWIJT);
            st.rond = sl.getEntitiesOfClass(VadsrijkMob.class, doos,
                    m -> m.isAlive() && !m.geplofd() && !(m instanceof VadsrijkBaas));
        }
        return st.rond;
    }

    /** Laat de wezens rond de speler bij de volgende vraag opnieuw zoeken. */
    static void ververs(ServerPlayer p) {
        staat(p).tik = Long.MIN_VALUE;
    }

    /** Afstand tot de speler; met {@code metY} telt het hoogteverschil dubbel. */
    private static double afstand(ServerPlayer p, double x, double y, double z, boolean metY) {
        double dx = x - p.getX(), dz = z - p.getZ();
        // Height counts double. Example: 30 blocks away and 10 up gives sqrt(900 + 400) ≈ 36.1.
        double dy = metY ? 2.0 * (y - p.getY()) : 0;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static double afstand(ServerPlayer p, Spot s) {
        // Height only counts for spots with a fixed height; the others get their ground later in
        // plek().
        return afstand(p, s.pos().getX() + 0.5, s.pos().getY(), s.pos().getZ() + 0.5, s.vast());
    }

    /**
     * Het dichtstbijzijnde passende levende wezen binnen {@link #DICHTBIJ}; het eerder gekozen wezen blijft gekozen zolang
     * het binnen {@link #KWIJT} staat en het beste niet veel dichterbij is.
     */
    @Nullable
    private static VadsrijkMob levend(ServerPlayer p, ServerLevel sl, Quest.Doel d, String mobs, Keuze k) {
        // bij een vaste plek (geen gebied) moet het wezen in de buurt van die plek staan
        BlockPos bij = d.plek() == null || d.plek().isEmpty() || d.plek().startsWith("gebied:")
                ? null : QuestPlek.pos(sl, d.plek());
        VadsrijkMob best = null, oud = null;
        double bd = DICHTBIJ, od = Double.MAX_VALUE;
        Map<Integer, String> gebieden = staat(p).gebied;
        for (VadsrijkMob m : rond(p, sl)) {
            // Checked again because the list may be up to 10 ticks old.
            if (!m.isAlive() || m.geplofd() || Math.abs(m.getY() - p.getY()) > HOOGTE) continue;
            double a = afstand(p, m.getX(), m.getY(), m.getZ(), true), ooit = a;
            boolean was = m.getId() == k.mob;
            // The previous mob is examined even beyond DICHTBIJ, so it can stay chosen up to
            // KWIJT.
            if (!was && a >= bd) continue;
            // Example: the mob must be within 40 blocks of a fixed place, compared squared as
            // 1600.
            if (bij != null && bij.distToCenterSqr(m.position()) > 40 * 40) continue;
            if (!past(d, mobs, m, gebieden)) continue;
            if (was && a < KWIJT) { oud = m; od = ooit; }
            if (ooit < bd) { best = m; bd = ooit; }
        }
        // Keeps the previous mob unless the best is closer than half its distance. Example:
        // previous at 30, best at 16 keeps the previous; best at 14 switches.
        VadsrijkMob uit = oud != null && (best == null || bd > od * 0.5) ? oud : best;
        // -1 marks that no mob is chosen, so the next call starts fresh.
        k.mob = uit == null ? -1 : uit.getId();
        return uit;
    }

    /**
     * De spawner die de hint wijst: de dichtstbijzijnde passende, met voorkeur voor de vorige keuze. Spawners waar de speler
     * net langs kwam gelden een tijd als leeg.
     */
    @Nullable
    private static Spot spot(ServerPlayer p, ServerLevel sl, Quest q, Quest.Doel d, Keuze k) {
        List<Spot> l = spots(d);
        if (l.isEmpty()) return null;
        // nacht-spawners alleen 's nachts
        boolean nacht = !sl.isBrightOutside();
        l = liefst(l, sp -> nacht || !sp.nacht());
        // liefst spawners die al op dit level spawnen
        int lv = Math.max(Spelers.level(p), q.lv()) + 4;
        l = liefst(l, sp -> sp.minLevel() <= lv);
        long nu = sl.getGameTime();
        // Drops expired marks, and also marks further ahead than LEEG, which only happens when the
        // game time went backwards.
        k.leeg.values().removeIf(t -> t <= nu || t > nu + LEEG);
        l = liefst(l, sp -> !k.leeg.containsKey(sp.spawner()));
        Spot best = null, oud = null;
        double bd = Double.MAX_VALUE, od = 0;
        for (Spot s : l) {
            double a = afstand(p, s);
            if (a < bd) { best = s; bd = a; }
            if (s.spawner().equals(k.spawner)) { oud = s; od = a; }
        }
        // alleen overspringen als de beste duidelijk dichterbij is
        Spot uit = oud != null && (bd + SPRONG >= od || bd >= od * 0.8) ? oud : best;
        if (uit == null) return null;
        k.spawner = uit.spawner();
        // de speler is er: alle spawners hier gelden een tijd als leeg
        if (afstand(p, uit) <= ER)
            for (Spot s : l) if (afstand(p, s) <= ER) k.leeg.put(s.spawner(), nu + LEEG);
        return uit;
    }

    /** De hint voor doel {@code i} van quest {@code q}, of {@code null} als er niets te wijzen is. */
    @Nullable
    public static Vondsten.Volgende volgende(ServerPlayer p, Quest q, int i) {
        // Any runtime error yields no hint instead of propagating to the caller.
        try {
            return volgende0(p, q, i);
        } catch (RuntimeException e) {
            fout(e);
            return null;
        }
    }

    private static boolean gemeld;

    /** Logt alleen de eerste fout. */
    private static void fout(RuntimeException e) {
        // The flag is static and never reset, so only one error is logged per class load.
        if (!gemeld) { gemeld = true; LogUtils.getLogger().error("vondst wezens", e); }
    }

    @Nullable
    private static Vondsten.Volgende volgende0(ServerPlayer p, Quest q, int i) {
        Quest.Doel d = q.doelen().get(i);
        String mobs = mobs(d);
        if (mobs == null || !(p.level() instanceof ServerLevel sl)) return null;
        Keuze k = staat(p).keuzes.computeIfAbsent(q.id() + "/" + i, x -> new Keuze());

        VadsrijkMob m = levend(p, sl, d, mobs, k);
        if (m != null)
            return new Vondsten.Volgende(
                    Component.translatable("vadsrijk.vondst.wezen.vlakbij", m.getType().getDescription()), null,
                    m.blockPosition());

        Spot s = spot(p, sl, q, d, k);
        if (s == null) return null;
        // een andere soort op een stekje vlakbij in hetzelfde gebied noemen we erbij
        MutableComponent wie = Component.empty().append(s.soort().getDescription());
        // Names at most one other type: the first spot within 12 blocks in the same area.
        for (Spot o : spots(d))
            if (!o.type().equals(s.type()) && o.gebied().equals(s.gebied())
                    && o.pos().distSqr(s.pos()) <= 12 * 12) {
                wie.append(" / ").append(o.soort().getDescription());
                break;
            }
        boolean elite = d.type() == Quest.Doel.Type.ELITE;
        return new Vondsten.Volgende(
                Component.translatable("vadsrijk.vondst.wezen." + (elite ? "elite" : "bij"), wie, gebiedNaam(d, s)), null,
                plek(p, s));
    }

    /** De naam van het gebied van de spot, anders de plek van het doel, anders de naam uit de gebieden of "overal". */
    private static Component gebiedNaam(Quest.Doel d, Spot s) {
        // Fallback order: translated area name, then the goal's place text, then the area's own
        // name key, then "overal".
        String k = "vadsrijk.npc.plek.gebied." + s.gebied();
        if (Language.getInstance().has(k))
            return Component.translatable(k);
        if (d.plek() != null && !d.plek().isEmpty())
            return Component.translatable(QuestPlek.tekstKey(d.plek()));
        Gebieden.Gebied g = Gebieden.van(s.gebied());
        return Component.translatable(g != null && Language.getInstance().has(g.naamKey()) ? g.naamKey()
                : "vadsrijk.npc.plek.overal");
    }

    /** Een open doel dat merkers kan geven: rang 0 voor de hoofdquest, 1 voor een klasse-quest, anders 2. */
    private record Wens(Quest q, Quest.Doel d, String mobs) {
        int rang() { return q.hoofd() ? 0 : NpcVolg.isKlasse(q.id()) ? 1 : 2; }
        int kleur() { return q.hoofd() ? 0xFFB21A : NpcVolg.isKlasse(q.id()) ? 0x7AD8FF : 0xFFF27A; }
    }

    /**
     * Welke wezens binnen {@link #MERK} blokken passen bij een open doel van de speler: wezen-id → kleur van het doel met de
     * hoogste rang, dichtstbijzijnde eerst en hooguit {@link #MERK_MAX}.
     */
    public static Map<Integer, Integer> merken(ServerPlayer p, ServerLevel sl) {
        List<Wens> wensen = new ArrayList<>();
        for (Quest q : Questlog.actieve(p))
            for (int i = 0; i < q.doelen().size(); i++) {
                Quest.Doel d = q.doelen().get(i);
                String mobs = mobs(d);
                if (mobs != null && !Questlog.doelKlaar(p, q, i)) wensen.add(new Wens(q, d, mobs));
            }
        if (wensen.isEmpty()) return Map.of();
        // The sort is stable, so within one rank the questlog order stays. The first matching wish
        // decides the colour.
        wensen.sort(Comparator.comparingInt(Wens::rang));
        List<VadsrijkMob> l = new ArrayList<>(rond(p, sl));
        // 28 * 28 is MERK squared.
        l.removeIf(m -> !m.isAlive() || m.geplofd() || m.distanceToSqr(p) > 28 * 28);
        l.sort(Comparator.comparingDouble(m -> m.distanceToSqr(p)));
        // A TreeMap orders entries by entity id.
        Map<Integer, Integer> uit = new TreeMap<>();
        Map<Integer, String> gebieden = staat(p).gebied;
        for (VadsrijkMob m : l) {
            // The list is sorted by distance, so the cap keeps the MERK_MAX nearest mobs.
            if (uit.size() >= MERK_MAX) break;
            for (Wens w : wensen)
                if (past(w.d(), w.mobs(), m, gebieden)) { uit.put(m.getId(), w.kleur()); break; }
        }
        return uit;
    }

    /** Elke 10 ticks de merkers bijwerken en alleen bij een verandering naar de cliënt sturen. */
    public static void tick(MinecraftServer server) {
        // Runs on the fifth tick of every ten.
        if (server.getTickCount() % 10 != 5) return;
        ServerLevel rijk = Vadsrijk.level(server);
        if (rijk == null) return;
        // spelers die weg zijn of niet in het rijk zijn: staat leegmaken
        STAAT.forEach((u, st) -> {
            ServerPlayer s = server.getPlayerList().getPlayer(u);
            // Only the cached mobs and markers are reset; the choices in keuzes stay.
            if (s == null || s.level() != rijk) { st.merken = Map.of(); st.rond = List.of(); st.tik = Long.MIN_VALUE; }
        });
        for (ServerPlayer p : rijk.players()) {
            // During a scene markers are neither computed nor sent, and the last sent set stays
            // recorded.
            if (RijkScenes.bezig(p)) continue;
            try {
                Map<Integer, Integer> m = p.isSpectator() ? Map.of() : merken(p, rijk);
                Staat st = STAAT.get(p.getUUID());
                // Sends only on a change. A player without state is sent a set only if it is
                // non-empty.
                if (st == null ? !m.isEmpty() : !st.merken.equals(m))
                    staat(p).merken = m;
                else
                    continue;
                VondstWezensPayload.stuur(p, m);
            } catch (RuntimeException e) {
                fout(e);
            }
        }
    }

    /** Vergeet alles van deze speler. */
    public static void vergeet(java.util.UUID id) {
        // Drops all state, including hint choices and empty-spawner marks.
        STAAT.remove(id);
    }
}
