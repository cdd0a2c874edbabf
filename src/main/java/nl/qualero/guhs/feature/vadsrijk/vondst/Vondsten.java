package nl.qualero.guhs.feature.vadsrijk.vondst;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcHaken;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestPlek;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestStap;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;

/**
 * Vindbare dingen voor quests: zichtbaar in de buurt van de speler, op te pakken binnen
 * bereik of langsrijdend. Het uiterlijk staat in [VondstLook], de teller in [Questlog].
 */
public final class Vondsten {

    public static final int ZICHT = 72;   // zichtstraal in blokken voor quest-vondsten
    static final double BEREIK = 7, RIJDEND = 3; // oppak-bereik en langsrijd-afstand in blokken
    /** Ticks sinds de laatste vondst waarna een puzzel zijn plek noemt. */
    public static final int PUZZEL_HULP = 6_000;
    static final int NOG_MAX = 4; // zoveel namen noemt nog(), de rest als "+n"

    /** Wordt aangeroepen wanneer een speler een vondst pakt. */
    @FunctionalInterface public interface Vind {
        void vind(ServerPlayer speler, ServerLevel level, String id, BlockPos b);
    }

    public record Soort(String doel, Function<ServerPlayer, Map<String, BlockPos>> mist, @Nullable Vind vind) {}

    /**
     * Quest id prefixes whose doelen appear one at a time, see elk.
     */
    public static final Set<String> IN_VOLGORDE = ConcurrentHashMap.newKeySet();
    private static final Map<String, Soort> SOORTEN = new ConcurrentHashMap<>();
    // speler -> (doel -> game-tijd van de laatste vondst); de klok van de puzzel-hint
    private static final Map<UUID, Map<String, Long>> LAATST = new ConcurrentHashMap<>();
    /** speler -> laatst verstuurde tag, zodat ongewijzigde frames geen pakket sturen */
    private static final Map<UUID, CompoundTag> VERSTUURD = new ConcurrentHashMap<>();
    /** Zichtstraal in blokken voor altijd-zichtbare vondsten. */
    public static final int ALTIJD_ZICHT = 24;

    private Vondsten() {}

    /** Een vondst op een teller, met als doel "teller:" + teller. */
    public static void vondst(String teller, Map<String, BlockPos> plekken, Vind vind) {
        vondst("teller:" + teller, teller, plekken, vind);
    }

    public static void vondst(String doel, String map, Map<String, BlockPos> plekken, Vind vind) {
        // The plekken map is kept as given and filtered on every call.
        SOORTEN.put(doel, new Soort(doel, p -> over(p, map, plekken), vind));
    }

    /** Een vondst met eigen mist-logica. */
    public static void vondst(String doel, Function<ServerPlayer, Map<String, BlockPos>> mist, Vind vind) {
        SOORTEN.put(doel, new Soort(doel, mist, vind));
    }

    /** Een doel met plekken maar zonder vind-functie. */
    public static void doelwit(String doel, Function<ServerPlayer, Map<String, BlockPos>> mist) {
        SOORTEN.put(doel, new Soort(doel, mist, null));
    }

    /** Een altijd-zichtbare vondst, los van actieve quests; met een [Vind] is hij aan te klikken. */
    private record Altijd(Function<ServerPlayer, Map<String, BlockPos>> plekken, @Nullable Vind klik) {}
    private static final Map<String, Altijd> ALTIJD = new ConcurrentHashMap<>();

    public static void altijd(String doel, Function<ServerPlayer, Map<String, BlockPos>> plekken, @Nullable Vind klik) {
        ALTIJD.put(doel, new Altijd(plekken, klik));
    }

    /** De plekken uit [plekken] die in map [map] van [p] nog niet afgevinkt zijn. */
    public static Map<String, BlockPos> over(ServerPlayer p, String map, Map<String, BlockPos> plekken) {
        CompoundTag g = Questlog.map(p, map);
        Map<String, BlockPos> m = new LinkedHashMap<>();
        plekken.forEach((id, b) -> {
            // An id missing from the map counts as not yet ticked off.
            if (!g.getBooleanOr(id, false)) m.put(id, b);
        });
        return m;
    }

    /** Is teller [teller] een vondst met vind-functie die niet vanzelf telt? */
    public static boolean neemtOver(String teller) {
        Soort s = SOORTEN.get("teller:" + teller);
        VondstLook l = VondstLook.van("teller:" + teller);
        // Only a teller with a vind function that does not count by itself is handled here.
        return s != null && s.vind() != null && l != null && !l.vanzelf();
    }

    /** Als [neemtOver(String)], en [p] heeft nog een onvoltooid doel [doel] in een actieve quest. */
    public static boolean neemtOver(ServerPlayer p, String doel) {
        Soort s = SOORTEN.get(doel);
        VondstLook l = VondstLook.van(doel);
        if (s == null || s.vind() == null || l == null || l.vanzelf()) return false;
        for (Quest q : Questlog.actieve(p))
            for (int i = 0; i < q.doelen().size(); i++)
                if (q.doelen().get(i).doel().equals(doel) && !Questlog.doelKlaar(p, q, i)) return true;
        return false;
    }

    /** De nog te vinden plekken van het doel voor deze speler. */
    public static Map<String, BlockPos> mist(ServerPlayer p, Quest.Doel d) {
        Soort s = SOORTEN.get(d.doel());
        if (s != null) return s.mist().apply(p);
        // zonder soort maar met look: de vaste plek van het doel
        if (VondstLook.van(d.doel()) != null && d.plek() != null && !d.plek().isEmpty()) {
            BlockPos b = gebied(p, d);
            return b == null ? Map.of() : Map.of("plek", b);
        }
        return Map.of();
    }

    /** De vaste plek van een doel, of null zonder plek. */
    private static @Nullable BlockPos gebied(ServerPlayer p, Quest.Doel d) {
        return d.plek() == null || d.plek().isEmpty() ? null
                : QuestPlek.pos(
                        p.level() instanceof ServerLevel sl ? sl : null, d.plek());
    }

    /** De vertaalde naam van het gebied van een doel, of 'overal' zonder plek. */
    private static Component gebiedNaam(Quest.Doel d) {
        return Component.translatable(d.plek() == null || d.plek().isEmpty()
                ? "vadsrijk.npc.plek.overal" : QuestPlek.tekstKey(d.plek()));
    }

    /** Waar de speler nu heen moet. */
    public record Volgende(Component waar, @Nullable Component nog, BlockPos pos) {}

    @FunctionalInterface
    private interface Bezoek { void bezoek(Quest quest, Quest.Doel d, VondstLook look, String id, BlockPos b); }

    /** quest-id -> doel-indices die samen een groep vormen. */
    private static final Map<String, List<Integer>> GROEPEN = new ConcurrentHashMap<>();

    public static void groep(String quest, Integer... doelen) { GROEPEN.put(quest, List.of(doelen)); }
    /** Kiest binnen de groep van doel [i] het dichtstbijzijnde onvoltooide lid; anders [i]. */
    public static int kies(ServerPlayer p, Quest q, int i) {
        int beste = i; double bd = Double.MAX_VALUE;
        for (int j : groepVan(q, i)) {
            var b = Questlog.doelKlaar(p, q, j) ? null
                    : mist(p, q.doelen().get(j)).values().stream().findFirst()
                        .orElse(gebied(p, q.doelen().get(j)));
            // Squared distances are compared. A doel with no missing places falls back to its
            // fixed area. If no member has a position, i is kept.
            if (b != null && b.distToCenterSqr(p.position()) < bd) { bd = b.distToCenterSqr(p.position()); beste = j; }
        }
        return beste;
    }

    /** De overige onvoltooide leden van de groep van doel [i], of null als er geen zijn. */
    public static @Nullable Component nogGroep(ServerPlayer p, Quest q, int i) {
        var uit = Component.empty(); int n = 0;
        for (int j : groepVan(q, i)) {
            if (j == i || Questlog.doelKlaar(p, q, j)) continue;
            var d = q.doelen().get(j);
            Component naam = d.type() == Quest.Doel.Type.PRAAT
                    ? QuestStap.naam(d.doel())
                    : plekNaam(d, mist(p, d).keySet().stream().findFirst().orElse(""));
            // The separator goes before every name except the first.
            uit.append(n++ > 0 ? ", " : "").append(naam);
        }
        return n == 0 ? null : Component.translatable("vadsrijk.vondst.nog", uit);
    }
    private static List<Integer> groepVan(Quest q, int i) {
        var l = GROEPEN.getOrDefault(q.id(), List.of());
        // A doel outside its quest's group gets an empty list, so kies returns i itself and
        // nogGroep returns null.
        return l.contains(i) ? l : List.of();
    }

    /** De dichtstbijzijnde te vinden plek met wat er daarna nog ligt, of null als niets mist.
     *  Bij een puzzel zonder hulp wordt alleen het gebied genoemd. */
    public static @Nullable Volgende volgende(ServerPlayer p, Quest.Doel d) {
        Soort s = SOORTEN.get(d.doel());
        Map<String, BlockPos> mist = s == null ? Map.of() : s.mist().apply(p);
        if (mist.isEmpty()) return null;
        VondstLook look = VondstLook.van(d.doel());
        boolean puzzel = look != null && look.puzzel();
        var l = new ArrayList<>(mist.entrySet());
        // Nearest first by squared distance. The list is not empty, so get(0) exists.
        l.sort(Comparator.comparingDouble(e -> e.getValue().distToCenterSqr(p.position())));
        if (puzzel && !hulp(p, d.doel())) {
            // eigen gebied van de dichtstbijzijnde plek, anders het gebied van het doel
            String eigen = look.gebied(l.get(0).getKey());
            BlockPos g = eigen.isEmpty() ? null : QuestPlek.pos(
                    p.level() instanceof ServerLevel sl ? sl : null, eigen);
            Component naam = g != null ? Component.translatable(
                    QuestPlek.tekstKey(eigen)) : gebiedNaam(d);
            // Falls back to the area of the doel. If that has no position either, nothing is
            // returned even though places are still missing.
            g = g != null ? g : gebied(p, d);
            return g == null ? null
                    : new Volgende(naam, Component.translatable("vadsrijk.vondst.puzzel"), g);
        }
        Component waar = Component.translatable("vadsrijk.vondst.volgende", plekNaam(d, l.get(0).getKey()));
        // A puzzle past its hint time shows the exact place but never the list of what remains.
        return new Volgende(waar, puzzel ? null : nog(d, l.subList(1, l.size())), l.get(0).getValue());
    }

    /** De namen van de overige plekken, met aantallen, tot NOG_MAX namen. */
    private static @Nullable Component nog(Quest.Doel d, List<Map.Entry<String, BlockPos>> l) {
        Map<Component, Integer> namen = new LinkedHashMap<>();
        // Places without a translation share the area name, so they merge into one entry with a
        // count.
        l.forEach(e -> namen.merge(plekNaam(d, e.getKey()), 1, Integer::sum));
        if (namen.isEmpty()) return null;
        var uit = Component.empty();
        int i = 0, rest = 0;
        for (var e : namen.entrySet()) {
            // Counts of names past NOG_MAX are added up, not the names. Names A(2), B, C, D, E(3),
            // F give "A (2x), B, C, D +4".
            if (i >= NOG_MAX) { rest += e.getValue(); continue; }
            uit.append(i++ > 0 ? ", " : "").append(e.getKey());
            if (e.getValue() > 1) uit.append(" (" + e.getValue() + "x)");
        }
        if (rest > 0) uit.append(" +" + rest);
        return Component.translatable("vadsrijk.vondst.nog", uit);
    }

    /** De naam van een plek als die vertaald is, anders de naam van het gebied. */
    static Component plekNaam(Quest.Doel d, String id) {
        String k = VondstLook.plekKey(d.doel(), id);
        return Language.getInstance().has(k)
                ? Component.translatable(k) : gebiedNaam(d);
    }

    /** Zijn er PUZZEL_HULP ticks verstreken sinds de laatste vondst van dit doel? */
    static boolean hulp(ServerPlayer p, String doel) {
        long nu = p.level().getGameTime();
        // The first question for a doel stores the current time as its clock. So a doel that was
        // never found gets no hint until PUZZEL_HULP ticks after it was first asked about, not at
        // once.
        long sinds = LAATST.computeIfAbsent(p.getUUID(), u -> new ConcurrentHashMap<>())
                .computeIfAbsent(doel, k -> nu);
        return nu - sinds >= PUZZEL_HULP;
    }

    /** Stuurt elke 10 ticks de zichtbare vondsten naar de spelers en vangt langsrijden af. */
    public static void tick(MinecraftServer server) {
        // Runs on ticks where the count modulo 10 is 3, so at most once every 10 ticks. Because
        // 100 is a multiple of 10, the forced send in the loop below always lands on one of these
        // ticks (for example 103, 203, …).
        if (server.getTickCount() % 10 != 3) return;
        ServerLevel sl = Vadsrijk.level(server);
        if (sl == null) return;
        for (ServerPlayer p : sl.players()) {
            if (p.isSpectator() || RijkScenes.bezig(p)) continue;
            // elke 100 ticks altijd versturen, anders alleen bij verandering
            sync(p, sl, server.getTickCount() % 100 == 3);
            if (p.isPassenger()) rijdend(p, sl);
        }
    }

    /** Bezoekt alle nog te vinden plekken van de actieve quests van [p]. Bij quests in
     *  IN_VOLGORDE tellen na het eerste onvoltooide doel alleen zijn groep en doelen met soort. */
    private static void elk(ServerPlayer p, Bezoek b) {
        for (Quest q : Questlog.actieve(p)) {
            boolean wacht = false; List<Integer> vrij = List.of();
            for (int i = 0; i < q.doelen().size(); i++) {
                Quest.Doel d = q.doelen().get(i);
                VondstLook look = VondstLook.van(d.doel());
                if (Questlog.doelKlaar(p, q, i)) continue;
                // A doel without a look has nothing to show and is skipped. While waiting, only
                // the group of the first open doel and doelen with a registered Soort still show.
                if (look != null && (!wacht || vrij.contains(i) || SOORTEN.containsKey(d.doel())))
                    mist(p, d).forEach((id, pos) -> b.bezoek(q, d, look, id, pos));
                // The switch to waiting happens only after the first unfinished doel has itself
                // been visited. Finished doelen skip this line through the continue above, so they
                // never start the wait. IN_VOLGORDE holds prefixes of quest ids, not whole ids.
                if (!wacht && IN_VOLGORDE.stream().anyMatch(q.id()::startsWith)) { wacht = true; vrij = groepVan(q, i); }
            }
        }
    }

    /** Bouwt het frame en stuurt het bij [altijd] of als het anders is dan het vorige. */
    static void sync(ServerPlayer p, ServerLevel sl, boolean altijd) {
        ListTag l = lijst(p, sl);
        var c = new CompoundTag(); c.put("l", l);
        var vorige = VERSTUURD.get(p.getUUID());
        // zonder vorig frame alleen sturen als er iets te zien is
        if (altijd || (vorige == null ? !l.isEmpty() : !vorige.equals(c))) {
            VERSTUURD.put(p.getUUID(), c);
            VondstPayloads.stuur(p, c);
        }
    }

    /** Alle vondsten die deze speler binnen de zichtstraal kan zien, als tags. */
    public static ListTag lijst(ServerPlayer p, ServerLevel sl) {
        ListTag l = new ListTag();
        elk(p, (q, d, look, id, pos) -> {
            // Compared squared: 72 × 72 = 5184.
            if (pos.distToCenterSqr(p.position()) > ZICHT * ZICHT) return;
            Soort s = SOORTEN.get(d.doel());
            l.add(ding(sl, d.doel(), look, id, pos, s != null && s.vind() != null && !look.vanzelf()));
        });
        // altijd-zichtbare vondsten, gemarkeerd met "altijd"
        ALTIJD.forEach((doel, a) -> {
            VondstLook look = VondstLook.van(doel);
            if (look == null) return;
            a.plekken().apply(p).forEach((id, pos) -> {
                // 24 × 24 = 576, a smaller radius than for quest vondsten.
                if (pos.distToCenterSqr(p.position()) > ALTIJD_ZICHT * ALTIJD_ZICHT) return;
                CompoundTag t = ding(sl, doel, look, id, pos, a.klik() != null);
                t.putBoolean("altijd", true);
                l.add(t);
            });
        });
        return l;
    }

    /** Een vondst als tag: doel/id/klik, positie en de uiterlijk-sleutels uit [VondstLook]. */
    private static CompoundTag ding(ServerLevel sl, String doel, VondstLook look, String id, BlockPos pos, boolean klik) {
        var t = new CompoundTag();
        t.putString("doel", doel); t.putString("id", id); t.putBoolean("klik", klik);
        Vec3 v = plaats(sl, look, id, pos);
        t.putDouble("x", v.x); t.putDouble("y", v.y); t.putDouble("z", v.z);
        look.schrijf(t, id);
        return t;
    }

    /** Het midden van het blok; bij opGrond en een geladen blok op de vloer eronder. */
    static Vec3 plaats(ServerLevel sl, VondstLook look, String id, BlockPos pos) {
        // For an unloaded block there is no floor lookup; the block's own y is used.
        double y = !look.opGrond(id) || !sl.isLoaded(pos)
                ? pos.getY() : Npcs.vloer(sl, pos);
        // Centred on x and z only; y is not shifted.
        return new Vec3(pos.getX() + 0.5, y, pos.getZ() + 0.5);
    }

    /** Binnen BEREIK vanaf ooghoogte, gemeten naar de plek of naar de verschoven plek. */
    private static boolean inBereik(ServerPlayer p, ServerLevel sl, VondstLook look, String id, BlockPos b) {
        Vec3 v = plaats(sl, look, id, b);
        double r = BEREIK * BEREIK;
        // Either the placed point or the point shifted by the look's offset is enough.
        return p.getEyePosition().distanceToSqr(v) <= r
                || p.getEyePosition().distanceToSqr(v.add(look.verschuiving(id))) <= r;
    }

    /** Pakt voor een rijdende speler de eerste vondst waar hij langs komt. */
    private static void rijdend(ServerPlayer p, ServerLevel sl) {
        // Collects candidates first and runs the vind function only after elk has finished. The
        // quest state then does not change while the active quests are still being walked.
        var doe = new ArrayList<Runnable>();
        elk(p, (q, d, look, id, pos) -> {
            Soort s = SOORTEN.get(d.doel());
            if (s != null && s.vind() != null && !look.vanzelf()
                    && NpcHaken.bij(p, pos, RIJDEND, 4))
                doe.add(() -> vind(p, sl, q, d, s, id, pos));
        });
        // At most one pickup per ride check, so one every 10 ticks. It is the first in quest and
        // doel order, not the nearest.
        if (!doe.isEmpty()) doe.get(0).run();
    }

    /** Pakt een vondst op verzoek van de klient, na controle van doel, quest en bereik. true bij succes. */
    public static boolean pak(ServerPlayer p, String doel, String id) {
        if (!(p.level() instanceof ServerLevel sl) || p.isSpectator()) return false;
        Soort s = SOORTEN.get(doel);
        VondstLook look = VondstLook.van(doel);
        // altijd-zichtbare vondst: klik = oppakken
        Altijd a = ALTIJD.get(doel);
        // An altijd-vondst with a klik takes precedence over a quest Soort with the same doel.
        // Without a klik it falls through to the quest path.
        if (a != null && a.klik() != null && look != null) {
            BlockPos b = a.plekken().apply(p).get(id);
            // Range here is measured only to the placed point, not also to the shifted point as in
            // inBereik.
            if (b == null || p.getEyePosition().distanceToSqr(plaats(sl, look, id, b)) > BEREIK * BEREIK) return false;
            a.klik().vind(p, sl, id, b);
            return true;
        }
        if (s == null || s.vind() == null || look == null || look.vanzelf()) return false;
        for (Quest q : Questlog.actieve(p))
            for (int i = 0; i < q.doelen().size(); i++) {
                Quest.Doel d = q.doelen().get(i);
                // Only an unfinished doel with this name in an active quest counts. The first such
                // quest where the id is in range wins.
                BlockPos b = d.doel().equals(doel) && !Questlog.doelKlaar(p, q, i)
                        ? s.mist().apply(p).get(id) : null;
                if (b == null || !inBereik(p, sl, look, id, b)) continue;
                vind(p, sl, q, d, s, id, b);
                return true;
            }
        return false;
    }

    /** Voert de vind-functie uit, meldt de vondst en stuurt meteen een nieuw frame. */
    private static void vind(ServerPlayer p, ServerLevel sl, Quest q, Quest.Doel d, Soort s, String id, BlockPos b) {
        s.vind().vind(p, sl, id, b);
        gevonden(p, q, d);
        // Forced send so the client drops the picked item right away instead of waiting up to 10
        // ticks.
        sync(p, sl, true);
    }

    /** Onthoudt de tijd van de vondst en meldt de stand, met wat er nog te vinden is. */
    public static void gevonden(ServerPlayer p, Quest q, Quest.Doel d) {
        LAATST.computeIfAbsent(p.getUUID(), u -> new ConcurrentHashMap<>())
                .put(d.doel(), p.level().getGameTime());
        // If d is not among the quest's doelen, the index is -1 and the count shown is 0.
        int i = q.doelen().indexOf(d), n = i < 0 ? 0 : Questlog.waarde(p, q, i);
        VondstLook look = VondstLook.van(d.doel());
        MutableComponent t = Component.translatable("vadsrijk.vondst.gevonden",
                Component.translatable(q.titelKey()), n, d.n());
        // puzzels noemen niets; anders de overige plekken, of bij een voltooid doel de rest van de groep
        Component nog = look != null && look.puzzel() ? null
                : n < d.n() ? nog(d, new ArrayList<>(mist(p, d).entrySet())) : i < 0 ? null : nogGroep(p, q, i);
        if (nog != null) t.append(" ").append(nog);
        p.sendOverlayMessage(t.withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /** Vergeet de gegevens van een speler. */
    public static void vergeet(UUID id) { LAATST.remove(id); VERSTUURD.remove(id); }

    /**
     * A snapshot; later registrations do not show up in it.
     */
    public static Map<String, Soort> alle() { return Map.copyOf(SOORTEN); }
}
