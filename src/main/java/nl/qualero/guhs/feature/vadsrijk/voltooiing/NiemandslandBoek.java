package nl.qualero.guhs.feature.vadsrijk.voltooiing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import nl.qualero.guhs.feature.vadsrijk.indeling.GrauweNevel;
import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;

/**
 * Het niemandsland-boek: per zone een pagina met de zij-quests en de dingen uit de geregistreerde
 * bronnen die in die zone liggen.
 */
public final class NiemandslandBoek {

    /** Een bron van boek-dingen onder één categorie. */
    private record Bron(String categorie, String naamKey, String icoon, Supplier<List<Voltooiing.Ding>> dingen) {}

    /** Welke quest-ids bij deze bron horen en waar de plek van zo'n quest ligt. */
    private record QuestBron(Predicate<String> ids, Function<Quest, BlockPos> plek) {}

    /** Een plekje dat als gezien telt zodra je er langs loopt. */
    private record Plekje(String id, String naamKey, BlockPos plek) {}

    /**
     * Copy-on-write lists can be iterated in stap and bouw while another registration adds to
     * them.
     */
    private static final List<Bron> BRONNEN = new CopyOnWriteArrayList<>();
    private static final List<QuestBron> QUESTS = new CopyOnWriteArrayList<>();
    private static final List<Plekje> PLEKJES = new CopyOnWriteArrayList<>();
    /** De zones die een pagina hebben. */
    private static final TreeSet<Integer> PAGINAS = new TreeSet<>();

    /** Horizontale straal (in blokken) rond een plekje. */
    public static final int STRAAL = 6;

    /** Verticaal bereik (in blokken) rond een plekje. */
    public static final int HOOGTE = 8;

    private NiemandslandBoek() {}

    /** Het id van een zone-pagina: `zone<nr>_niemandsland`. */
    public static String id(int zone) {
        // For example, zone 3 gives "zone3_niemandsland".
        return "zone" + zone + "_niemandsland";
    }

    /**
     * Registreer de pagina van zone `zone`. De inhoud wordt pas gebouwd als het boek erom vraagt,
     * zodat de volgorde van registreren er niet toe doet.
     *
     * @param beloning wat de pagina oplevert
     */
    public static void pagina(int zone, long beloning) {
        // Added before the book registration, so dichtsteZone already sees this zone when the page
        // is first built.
        PAGINAS.add(zone);
        Voltooiing.registreer(new Voltooiing.ZoneBoek(id(zone), "vadsrijk.voltooiing.zone." + id(zone),
                "", beloning, () -> bouw(zone)));
    }

    /** De zones met een pagina, oplopend. */
    public static java.util.List<Integer> paginas() {
        // An ascending copy, so callers cannot change the registered set.
        return java.util.List.copyOf(PAGINAS);
    }

    /** Registreer een bron die zegt welke quests bij welke plek (en dus zone) horen. */
    public static void quests(Predicate<String> ids, Function<Quest, BlockPos> plek) {
        QUESTS.add(new QuestBron(ids, plek));
    }

    /** Of dit quest-id door een van de questbronnen gedekt wordt. */
    public static boolean isQuest(String id) {
        return QUESTS.stream().anyMatch(b -> b.ids().test(id));
    }

    /** Voeg een ding-soort toe: `dingen` wordt bij elke opbouw opnieuw gelezen. */
    public static void bron(String categorie, String naamKey, String icoon,
            Supplier<List<Voltooiing.Ding>> dingen) {
        BRONNEN.add(new Bron(categorie, naamKey, icoon, dingen));
    }

    /** Voeg plekjes toe als bron; de naam-key van elk plekje is `naamPrefix` + zijn id. */
    public static void plekjes(String categorie, String naamKey, String icoon, String naamPrefix,
            Map<String, BlockPos> plekken) {
        // The list is fixed here: later changes to `plekken` do not reach PLEKJES or the bron.
        List<Plekje> l = plekken.entrySet().stream()
                .map(e -> new Plekje(e.getKey(), naamPrefix + e.getKey(), e.getValue())).toList();
        PLEKJES.addAll(l);
        // The KLAAR/NIETS state is computed per player, from his "plekjes" map, each time the page
        // is built.
        bron(categorie, naamKey, icoon, () -> l.stream()
                .map(x -> new Voltooiing.Ding(x.id(), x.naamKey(), "", "vadsrijk.voltooiing.hint.plekje", "",
                        false, p -> gezien(p, x.id()) ? Voltooiing.Staat.KLAAR : Voltooiing.Staat.NIETS, x.plek()))
                .toList());
    }

    /** De dichtstbijzijnde open zone met een pagina voor deze kolom; 0 als er geen is. */
    public static int dichtsteZone(double x, double z) {
        int beste = 0;
        double best = Double.MAX_VALUE;
        for (int n : PAGINAS) {
            // Closed zones are skipped, so a spot near a closed zone counts toward the nearest
            // open one instead.
            if (GrauweNevel.dicht("z" + n)) continue;
            // Throws if a page was registered for a number with no matching Z<nr> constant.
            var zo = VadsrijkZones.Zone.valueOf("Z" + n);
            // Distance from the column to the zone's block rectangle, 0 when inside it. The edge
            // block maxX spans up to maxX + 1, so with minX 0 and maxX 15, x 15.5 gives 0 and x 20
            // gives 4.
            double dx = Math.max(Math.max(zo.minX - x, x - (zo.maxX + 1)), 0);
            double dz = Math.max(Math.max(zo.minZ - z, z - (zo.maxZ + 1)), 0);
            double d = Math.hypot(dx, dz);
            // Strict < means that on a tie, including two zones both at distance 0, the lowest
            // zone number wins, because PAGINAS iterates in ascending order.
            if (d < best) {
                best = d;
                beste = n;
            }
        }
        return beste;
    }

    /** Hoort deze plek bij `zone` en ligt hij niet in de nevel (diepte >= 0)? */
    private static boolean hoort(int zone, @Nullable BlockPos b) {
        // A null spot never belongs to a page. Spots in the mist (negative depth) are left out
        // even when the zone matches.
        return b != null && dichtsteZone(b.getX(), b.getZ()) == zone
                && GrauweNevel.diepte(b.getX(), b.getZ()) >= 0;
    }

    /** De categorieën van de pagina van `zone`, alleen die waarin iets ligt. */
    static List<Voltooiing.Categorie> bouw(int zone) {
        List<Voltooiing.Categorie> l = new ArrayList<>();
        // Voorop de zij-quests, dan de bron-categorieën in de volgorde waarin ze het eerst voorkomen.
        List<Voltooiing.Ding> zij = new ArrayList<>();
        for (Quest q : Quests.alle().values()) {
            for (QuestBron b : QUESTS)
                if (b.ids().test(q.id()) && hoort(zone, b.plek().apply(q))) {
                    zij.add(ZoneBoeken.quest(q));
                    break;
                }
        }
        if (!zij.isEmpty()) l.add(new Voltooiing.Categorie("zij", "vadsrijk.voltooiing.cat.zij",
                "minecraft:paper", List.copyOf(zij)));

        Map<String, Bron> eerste = new LinkedHashMap<>();
        Map<String, List<Voltooiing.Ding>> per = new LinkedHashMap<>();
        // Every supplier is re-read on each build. Bronnen sharing a category merge into one list,
        // whose name and icon come from the first Bron that has something in this zone.
        for (Bron b : BRONNEN) for (Voltooiing.Ding d : b.dingen().get()) if (hoort(zone, d.plek())) {
            eerste.putIfAbsent(b.categorie(), b);
            per.computeIfAbsent(b.categorie(), k -> new ArrayList<>()).add(d);
        }
        // per.get(id) is never null, because both maps are filled together. Categories with
        // nothing in this zone never get an entry.
        eerste.forEach((id, b) -> l.add(new Voltooiing.Categorie(id, b.naamKey, b.icoon, List.copyOf(per.get(id)))));
        return l;
    }

    // -- plekjes: of een speler er geweest is staat in zijn map "plekjes".

    static boolean gezien(ServerPlayer p, String id) {
        // A spot never visited has no key and reads as false.
        return Voltooiing.map(p, "plekjes").getBooleanOr(id, false);
    }

    /** Markeer de plekjes binnen bereik van de speler als gezien, met een melding en een geluid. */
    static void stap(ServerPlayer p) {
        // Spectators never mark spots.
        if (p.isSpectator()) return;
        for (Plekje x : PLEKJES) {
            double dx = p.getX() - (x.plek().getX() + 0.5);
            double dz = p.getZ() - (x.plek().getZ() + 0.5);
            // Squared horizontal circle around the block centre, so no square root: within 6
            // blocks means a sum of at most 36.
            if (dx * dx + dz * dz > STRAAL * STRAAL) continue;
            // Vertical check is a box of ±8 against the block's own Y.
            if (Math.abs(p.getY() - x.plek().getY()) > HOOGTE) continue;
            // An already seen spot gives no new message or sound.
            if (gezien(p, x.id())) continue;
            Voltooiing.map(p, "plekjes").putBoolean(x.id(), true);
            p.sendSystemMessage(Component.translatable("vadsrijk.voltooiing.plekje.gevonden",
                    Component.translatable(x.naamKey)).withStyle(ChatFormatting.LIGHT_PURPLE));
            p.level().playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8f, 1.5f);
            // Saved once per newly found spot, so two finds in one step save twice.
            Spelers.opgeslagen(p);
        }
    }
}
