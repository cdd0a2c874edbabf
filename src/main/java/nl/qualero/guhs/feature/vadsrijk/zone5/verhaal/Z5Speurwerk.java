/*
 * tracks a detective investigation: which evidence each player has found, open interrogations, and
 * a board from which a suspect can be accused. laad reads all evidence lists, suspects and
 * interrogations once from a JSON resource into static collections, and init registers the two
 * scene listeners that receive dialogue choices. Found evidence is stored as boolean flags in a
 * per-player Questlog map, while the open interrogation and the pending unmasking live only in
 * memory, keyed by player UUID. Asking an interrogation's key question books its evidence; once
 * every ZEKER item is held, the board offers one accusation option per suspect.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.verhaal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.verhaal.Praat;

import org.slf4j.Logger;

/**
 * het speurwerk: bewijzen, verdachten en verhoren.
 *
 * <p>alle tekst en de vragen staan in {@code speurwerk.json}. deze klasse
 * houdt bij welke bewijzen de speler vond, voert de verhoren en toont het bord.
 */
public final class Z5Speurwerk {

    private static final Logger LOG = LogUtils.getLogger();

    /** data: het hele speurwerk in een blik: bewijzen, verdachten, verhoren. */
    public static final String BESTAND = "/data/guhs/vadsrijk/z5verhaal/speurwerk.json";

    /** de map waarin het geboekte speurwerk op de speler staat. */
    public static final String MAP = "z5_bewijs";

    /** de scène-sleutels voor het verhoor en het bord. */
    static final String SLEUTEL_VERHOOR = "vr_z5_verhoor";
    /**
     * the two scene keys route dialogue choices back to verhoorAntwoord and bordAntwoord through
     * the listeners registered in init.
     */
    static final String SLEUTEL_BORD = "vr_z5_bord";

    /** het optie-nummer waarmee je het verhoor afsluit. */
    static final int KLAAR = 99;
    /** het optie-nummer voor 'ik ga verder met speuren'. */
    static final int VERDER = 98;
    /** waar de 'beschuldig X'-keuzes beginnen: nummer = BESCHULDIG + index. */
    static final int BESCHULDIG = 40;

    /** de vertaalprefix van alle z5-zinnen. */
    static final String Z = "vadsrijk.z5verhaal.";

    public record Verhoor(String id, String npc, String bewijs, int sleutel,
                          List<String> intro, List<List<String>> vragen) {}

    /**
     * vrij is the evidence id that clears this suspect; the board marks a suspect cleared once the
     * player holds it.
     */
    public record Verdachte(String id, String npc, String vrij) {
        /** deze verdachte heeft geen vrijpleitend bewijs: dit is de verrader. */
        public boolean verrader() {
            return vrij.isEmpty();
        }
    }

    // de bron
    static final List<String> BEWIJS = new ArrayList<>();
    /**
     * every id here must be held before the board offers accusations; EXTRA ids only add a remark
     * on the board and are optional in the file.
     */
    static final List<String> ZEKER = new ArrayList<>();
    static final List<String> EXTRA = new ArrayList<>();
    /**
     * LinkedHashMap keeps file order, which bord and bordAntwoord both rely on to map accusation
     * option numbers back to suspects.
     */
    static final Map<String, Verdachte> VERDACHTEN = new LinkedHashMap<>();
    static final Map<String, Verhoor> VERHOREN = new LinkedHashMap<>();

    /** welk verhoor open staat, en welke vragen er al zijn gesteld. */
    private record Open(String id, int entity, Set<Integer> gevraagd) {}

    /**
     * per player, the interrogation currently shown, the entity id of the npc (or -1) and the
     * question indices already asked.
     */
    private static final Map<UUID, Open> OPEN = new ConcurrentHashMap<>();
    /** wie net juist beschuldigde en na het sluiten van de scène ontmaskert. */
    private static final Set<UUID> ONTMASKER_NA = ConcurrentHashMap.newKeySet();

    private Z5Speurwerk() {}

    /**
     * set before reading, so every later call returns at once, also when the read failed and the
     * lists stayed empty.
     */
    private static volatile boolean geladen;

    /** lees de bron, eenmalig. */
    static synchronized void laad() {
        if (geladen) {
            return;
        }
        geladen = true;
        try (InputStream in = Z5Speurwerk.class.getResourceAsStream(BESTAND)) {
            if (in == null) {
                LOG.error("Vadsrijk z5verhaal: {} is missing", BESTAND);
                return;
            }
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();

            // bewijs, zeker, verdachten and verhoren are required; a missing key throws, is logged
            // below, and leaves the collections partly filled.
            root.getAsJsonArray("bewijs").forEach(e -> BEWIJS.add(e.getAsString()));
            root.getAsJsonArray("zeker").forEach(e -> ZEKER.add(e.getAsString()));
            if (root.has("extra")) {
                root.getAsJsonArray("extra").forEach(e -> EXTRA.add(e.getAsString()));
            }
            for (var e : root.getAsJsonObject("verdachten").entrySet()) {
                JsonObject o = e.getValue().getAsJsonObject();
                VERDACHTEN.put(e.getKey(), new Verdachte(e.getKey(),
                        o.get("npc").getAsString(), o.get("vrij").getAsString()));
            }
            for (var e : root.getAsJsonObject("verhoren").entrySet()) {
                JsonObject o = e.getValue().getAsJsonObject();
                List<String> intro = new ArrayList<>();
                o.getAsJsonArray("intro").forEach(x -> intro.add(x.getAsString()));
                List<List<String>> vragen = new ArrayList<>();
                for (JsonElement v : o.getAsJsonArray("vragen")) {
                    List<String> l = new ArrayList<>();
                    v.getAsJsonArray().forEach(x -> l.add(x.getAsString()));
                    // each question is a list of speaker markers, one per answer line, turned into
                    // keys by regels.
                    vragen.add(List.copyOf(l));
                }
                VERHOREN.put(e.getKey(), new Verhoor(e.getKey(),
                        o.get("npc").getAsString(), o.get("bewijs").getAsString(),
                        o.get("sleutel").getAsInt(), List.copyOf(intro), List.copyOf(vragen)));
            }
        } catch (Exception e) {
            LOG.error("Vadsrijk z5verhaal: could not read {}", BESTAND, e);
        }
    }

    /**
     * both listeners must be registered before any verhoor or bord scene is opened, or the choices
     * would not reach this class.
     */
    static void init() {
        laad();
        Praat.luister(SLEUTEL_VERHOOR, Z5Speurwerk::verhoorAntwoord);
        Praat.luister(SLEUTEL_BORD, Z5Speurwerk::bordAntwoord);
    }

    // --- bewijs op de speler --------------------------------------------

    public static boolean heeft(ServerPlayer p, String bewijs) {
        // an unknown or never-set id reads as false.
        return Questlog.map(p, MAP).getBooleanOr(bewijs, false);
    }

    /**
     * counts only ids listed in BEWIJS, so flags set for other ids do not raise the total.
     */
    public static int aantal(ServerPlayer p) {
        int n = 0;
        for (String b : BEWIJS) {
            if (heeft(p, b)) {
                n++;
            }
        }
        return n;
    }

    /** boekt nieuw bewijs, met geluid, melding en tip. */
    public static void vind(ServerPlayer p, String bewijs) {
        // returns early for evidence already held or not in BEWIJS, so repeated finds give no
        // second sound or message.
        CompoundTag m = Questlog.map(p, MAP);
        if (m.getBooleanOr(bewijs, false) || !BEWIJS.contains(bewijs)) {
            return;
        }
        // the flag is set before aantal is called, so the message already counts the new find:
        // with 2 of 5 held, it reports 3 of 5.
        m.putBoolean(bewijs, true);
        p.level().playSound(null, p.blockPosition(), SoundEvents.BOOK_PAGE_TURN,
                SoundSource.PLAYERS, 1.0f, 1.1f);
        p.sendSystemMessage(Component.translatable("vadsrijk.z5verhaal.bewijs.gevonden",
                Component.translatable("vadsrijk.z5verhaal.bewijs." + bewijs + ".titel"),
                aantal(p), BEWIJS.size())
                .withStyle(ChatFormatting.AQUA));
        Tips.toon(p, "vadsrijk.npc.tip.z5_bord");
    }

    // --- verhoor --------------------------------------------------------

    /** het open verhoor van deze npc voor deze speler, null als er geen is. */
    @Nullable
    static Verhoor open(ServerPlayer p, String npc) {
        // returns the first interrogation in file order whose npc matches and for which
        // Z5Haken.wachtOp is true for "z5_verhoor:" plus its id.
        for (Verhoor v : VERHOREN.values())
            if (v.npc().equals(npc) && Z5Haken.wachtOp(p, "z5_verhoor:" + v.id())) {
                return v;
            }
        return null;
    }

    public static void verhoor(ServerPlayer p, @Nullable Entity npc, Verhoor v) {
        // replaces any interrogation the player had open, starting with no questions asked; -1
        // marks that no npc entity was given.
        Open o = new Open(v.id(), npc == null ? -1 : npc.getId(), new HashSet<>());
        OPEN.put(p.getUUID(), o);
        List<Praat.Regel> r = regels(p, npc, v.intro(),
                Z + "verhoor." + v.id() + ".intro.");
        Praat.scene(p, SLEUTEL_VERHOOR, r, vragen(v, o));
        Tips.toon(p, "vadsrijk.npc.tip.z5_verhoor");
    }

    /** de vraagkeuzes: elke nog niet gestelde vraag, plus 'ik heb genoeg' zodra
     * de sleutelvraag (de bewijsvraag) gesteld is, of als alles al gesteld is. */
    private static Praat.Optie[] vragen(Verhoor v, Open o) {
        // options use the question index as number, so KLAAR (99) and VERDER (98) stay clear of
        // them as long as there are fewer than 98 questions.
        List<Praat.Optie> l = new ArrayList<>();
        for (int k = 0; k < v.vragen().size(); k++)
            if (!o.gevraagd().contains(k)) {
                l.add(new Praat.Optie(k, Z + "verhoor." + v.id() + ".vraag." + k));
            }
        // with three questions and key question 1: after asking 1 the choices are 0, 2 and KLAAR;
        // after asking 0 only, KLAAR is not offered until 1 or all are asked.
        if (o.gevraagd().contains(v.sleutel()) || l.isEmpty()) {
            l.add(new Praat.Optie(KLAAR, Z + "verhoor.klaar"));
        }
        return l.toArray(new Praat.Optie[0]);
    }

    /**
     * a negative option, which this code treats as the scene ending, and KLAAR both forget the
     * open interrogation; only KLAAR also closes the scene.
     */
    private static void verhoorAntwoord(ServerPlayer p, @Nullable Entity spreker, int optie) {
        Open o = OPEN.get(p.getUUID());
        if (o == null) {
            return;
        }
        Verhoor v = VERHOREN.get(o.id());
        if (optie < 0 || optie == KLAAR || v == null) {
            OPEN.remove(p.getUUID());
            if (optie == KLAAR) {
                Praat.sluit(p);
            }
            return;
        }
        // out-of-range numbers such as VERDER are ignored and keep the interrogation open.
        if (optie >= v.vragen().size()) {
            return;
        }
        // falls back to the stored entity id when no speaker is passed; with id -1 or a despawned
        // npc the lookup can give null.
        vraag(p, spreker != null ? spreker : p.level().getEntity(o.entity()), v, o, optie);
    }

    static void vraag(ServerPlayer p, @Nullable Entity npc,
                               Verhoor v, Open o, int k) {
        // recording the index before building the options removes this question from the next
        // choice list.
        o.gevraagd().add(k);
        if (k == v.sleutel()) {
            if (v.bewijs().equals("kaastest")) {
                // de kaastest kost één kaasje uit de inventaris.
                p.getInventory().clearOrCountMatchingItems(s -> s.is(
                        Z5VerhaalRegistry.item("kaasje")), 1, p.inventoryMenu.getCraftSlots());
            }
            // vind books the evidence once; NpcApi.meld then reports this interrogation with its
            // id.
            vind(p, v.bewijs());
            // het verhoor is compleet zodra het bewijs boven water kwam; dat is nu.
            NpcApi.meld(p, "z5_verhoor", v.id());
        }
        // answer lines use keys of the form prefix plus line index, for example ".antwoord.2.0",
        // ".antwoord.2.1".
        List<Praat.Regel> r = regels(p, npc, v.vragen().get(k),
                Z + "verhoor." + v.id() + ".antwoord." + k + ".");
        Praat.scene(p, SLEUTEL_VERHOOR, r, vragen(v, o));
    }

    /** voor tests: stel direct een vraag, per nummer. */
    static boolean vraagVoorTest(ServerPlayer p, int k) {
        // works only while an interrogation is open, and passes no npc, so npc lines get a null
        // speaker.
        Open o = OPEN.get(p.getUUID());
        Verhoor v = o == null ? null : VERHOREN.get(o.id());
        if (v == null) {
            return false;
        }
        vraag(p, null, v, o, k);
        return true;
    }

    /** regels opbouwen; "jij" spreekt de speler zelf. */
    static List<Praat.Regel> regels(ServerPlayer p, @Nullable Entity npc,
                                     List<String> sprekers, String prefix) {
        // a marker "jij" makes the player speak under the vadsrijk.npc.jij name key; any other
        // marker gives the npc with an empty name key.
        List<Praat.Regel> l = new ArrayList<>();
        for (int i = 0; i < sprekers.size(); i++) {
            l.add(sprekers.get(i).equals("jij")
                    ? new Praat.Regel(p, "vadsrijk.npc.jij", prefix + i)
                    : new Praat.Regel(npc, "", prefix + i));
        }
        return l;
    }

    /** beschuldigen mag zolang de quest strikt op de juiste beschuldiging wacht. */
    static boolean magBeschuldigen(ServerPlayer p) {
        // the strict check is on the "z5_beschuldigd:juist" step; bord and bordAntwoord both call
        // it.
        return Z5Haken.wachtOpStreng(p, "z5_beschuldigd:juist");
    }

    /** toont het bord: gevonden sporen, verdachten en, als het mag, de
     * beschuldigkeuzes. */
    public static void bord(ServerPlayer p, @Nullable Entity spreker) {
        // the item can open the board directly, so loading is ensured here; after the first call
        // laad returns at once.
        laad();
        MutableComponent sporen = Component.empty();
        for (String b : BEWIJS) {
            boolean ja = heeft(p, b);
            // found evidence shows a green tick and its title; missing evidence shows a grey dot
            // and a shared unknown label, so the board reveals no names early.
            sporen.append(Component.literal(ja ? "\n✔ " : "\n• ")
                    .withStyle(ja ? ChatFormatting.DARK_GREEN : ChatFormatting.GRAY))
                    .append(ja ? Component.translatable("vadsrijk.z5verhaal.bewijs." + b + ".titel")
                    : Component.translatable(Z + "bord.onbekend"));
        }
        MutableComponent wie = Component.empty();
        for (Verdachte v : VERDACHTEN.values()) {
            wie.append(Component.literal("\n• "))
                    .append(Component.translatable(Z + "verdachte." + v.id()));
            // suspects counted as verrader are never marked cleared.
            if (!v.verrader() && heeft(p, v.vrij())) {
                wie.append(Component.literal(" (")).append(Component.translatable(Z + "bord.vrij"))
                        .append(Component.literal(")"));
            }
        }
        // with no speaker entity the lines use a board name key; with one, the empty name key is
        // passed.
        String naam = spreker == null ? Z + "bord.naam" : "";
        List<Praat.Regel> r = new ArrayList<>();
        r.add(new Praat.Regel(spreker, naam, Z + "bord.sporen", aantal(p), BEWIJS.size(), sporen));
        r.add(new Praat.Regel(spreker, naam, Z + "bord.verdachten", wie));

        // if ZEKER is empty, allMatch is true and accusations are offered at once.
        boolean zeker = ZEKER.stream().allMatch(b -> heeft(p, b));
        if (zeker) {
            r.add(new Praat.Regel(spreker, naam, Z + "bord.zeker"));
            List<String> extra = EXTRA.stream().filter(b -> heeft(p, b)).toList();
            // when EXTRA is empty the list of found extras is empty too, so neither extra line is
            // added.
            if (!extra.isEmpty() && extra.size() == EXTRA.size()) {
                // alle extra's gevonden.
                r.add(new Praat.Regel(spreker, naam, Z + "bord.extra"));
            } else if (!extra.isEmpty()) {
                // een deel van de extra's gevonden: noem het eerste.
                r.add(new Praat.Regel(spreker, naam, Z + "bord.extra.een",
                        Component.translatable("vadsrijk.z5verhaal.bewijs." + extra.get(0) + ".titel")));
            }
        }
        List<Praat.Optie> o = new ArrayList<>();
        // while accusation is allowed but ZEKER is incomplete, a "not yet" line replaces the
        // accusation options.
        if (magBeschuldigen(p)) {
            if (zeker) {
                int i = 0;
                for (Verdachte v : VERDACHTEN.values()) {
                    // option number is BESCHULDIG plus position, so the second suspect in file
                    // order gets 41.
                    o.add(new Praat.Optie(BESCHULDIG + i++, Z + "bord.optie.beschuldig." + v.id()));
                }
            } else {
                r.add(new Praat.Regel(spreker, naam, Z + "bord.nog_niet"));
            }
        }
        // VERDER is always offered, so the board can be left in every state.
        o.add(new Praat.Optie(VERDER, Z + "bord.optie.verder"));
        Praat.scene(p, SLEUTEL_BORD, r, o.toArray(new Praat.Optie[0]));
    }

    private static void bordAntwoord(ServerPlayer p, @Nullable Entity spreker, int optie) {
        if (optie < 0) {
            // remove returns true only for a player who accused correctly, so the unmasking runs
            // at most once per correct accusation.
            if (ONTMASKER_NA.remove(p.getUUID())) {
                // na een juiste beschuldiging volgt de ontmaskering.
                Z5Verhaal.ontmasker(p);
            }
            return;
        }
        if (optie == VERDER) {
            Praat.sluit(p);
            return;
        }
        // 41 becomes index 1, the second suspect in VERDACHTEN order; other numbers fall outside
        // the range and are ignored.
        int i = optie - BESCHULDIG;
        List<Verdachte> l = new ArrayList<>(VERDACHTEN.values());
        // permission is checked again here, so a choice from an older board is honoured only while
        // the quest still waits for the accusation.
        if (i >= 0 && i < l.size() && magBeschuldigen(p)) {
            beschuldig(p, spreker, l.get(i).id());
        }
    }

    /** beschuldigt een verdachte; alleen de verrader is juist. */
    static boolean beschuldig(ServerPlayer p, @Nullable Entity spreker, String id) {
        Verdachte v = VERDACHTEN.get(id);
        if (v == null) {
            return false;
        }
        String naam = spreker == null ? "vadsrijk.npc.naam.z5_inspecteur" : "";
        if (!v.verrader()) {
            // a wrong accusation names the clearing evidence when the player holds it, otherwise
            // shows a general line; only VERDER is offered after it.
            Praat.Regel fout = heeft(p, v.vrij())
                    ? new Praat.Regel(spreker, naam, Z + "bord.fout",
                    Component.translatable("vadsrijk.z5verhaal.bewijs." + v.vrij()))
                    : new Praat.Regel(spreker, naam, Z + "bord.fout.algemeen");
            Praat.scene(p, SLEUTEL_BORD, List.of(fout),
                    new Praat.Optie(VERDER, Z + "bord.optie.verder"));
            return false;
        }
        // juiste beschuldiging: melden, en na de scène ontmaskeren.
        NpcApi.meld(p, "z5_beschuldigd", "juist");
        ONTMASKER_NA.add(p.getUUID());
        Praat.scene(p, SLEUTEL_BORD,
                List.of(new Praat.Regel(spreker, naam, Z + "bord.juist.0"),
                        new Praat.Regel(spreker, naam, Z + "bord.juist.1")));
        return true;
    }

    // --- het boekje -------------------------------------------------------

    /**
     * het boekje: gebruiken toont het bord ({@link Z5Speurwerk#bord}).
     */
    public static final class Boekje extends Item {
        public Boekje(Item.Properties p) {
            super(p);
        }

        @Override
        public InteractionResult use(Level level, Player player, InteractionHand hand) {
            // on the client side nothing is shown, but SUCCESS is returned on both sides.
            if (player instanceof ServerPlayer sp) {
                bord(sp, null);
            }
            return InteractionResult.SUCCESS;
        }
    }

    /** volledige wis voor reset. */
    static void vergeet(ServerPlayer p) {
        // clears both in-memory states and the stored evidence map, so the player starts the
        // investigation over.
        OPEN.remove(p.getUUID());
        ONTMASKER_NA.remove(p.getUUID());
        Questlog.data(p).remove(MAP);
    }

    /** het bewijs boeken zonder geluid, melding of tip. */
    static void vindStil(ServerPlayer p, String bewijs) {
        // unlike vind, the id is not checked against BEWIJS and an existing flag is simply set
        // again.
        Questlog.map(p, MAP).putBoolean(bewijs, true);
    }

    /**
     * marks every id in BEWIJS, and with it every ZEKER or EXTRA id that also appears there,
     * without sound, message or tip.
     */
    static void allesGevonden(ServerPlayer p) {
        for (String b : BEWIJS) {
            Questlog.map(p, MAP).putBoolean(b, true);
        }
    }

}
