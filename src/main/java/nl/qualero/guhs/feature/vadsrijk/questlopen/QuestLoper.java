package nl.qualero.guhs.feature.vadsrijk.questlopen;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.karakter.Karakter;
import nl.qualero.guhs.feature.vadsrijk.kern.KernPayloads;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcPlekken;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestPlek;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestStap;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.verhaal.Praat;

import org.slf4j.Logger;

/**
 * De questloper: loopt voor een beheerder de quest-stappen één voor één af.
 *
 * <p>De acties zelf staan in {@link QlDoe}, de scène-checks in {@link QlHaken}, de stappen in {@link QlStappen}, de
 * pakketten in {@link QlNet}; deze klasse houdt de toestand bij (de {@link Sessie}) en drijft die op de servertik.</p>
 */
public final class QuestLoper {

    static final Logger LOG = LogUtils.getLogger();
    static final String K = "vadsrijk.questlopen.";

    private QuestLoper() {
    }

    /** De fase van een lopende sessie. */
    enum Fase { RUST, NAAR, WACHT, AANKOMST, BAAS_IN, VERSLA, VECHT, SPOEL, HERHAAL }

    /** De looptoestand van één speler, voor één karakterslot. */
    static final class Sessie {
        /**
         * -1 until a slot is assigned; a session created here without one is replaced on first
         * use.
         */
        int slot = -1;
        boolean begrepen;
        /** Verwachte levels in plaats van minimale; adv en rijdier bepalen mee welke stappen er zijn. */
        boolean verwacht;
        boolean adv;
        boolean rijdier;
        Fase fase = Fase.RUST;
        int stap = -1;
        int poging;
        long sinds;
        int rust;
        boolean versla; // de loper maakt de baas zelf af
        /** Of de intro van deze baas al speelde. */
        boolean introGezien;
        int slagen; // aantal automatische slagen op de baas
        @Nullable BlockPos baasPlek; // waar de baas hoort
        /**
         * -1 while no jump is pending.
         */
        int springNaar = -1; // Spring: vooruitspoelen naar deze stap
        boolean stil;
        @Nullable Component melding;
        /** Opgevangen scène- en titelpakketten van de laatste stap, voor Herhaal. */
        final List<CustomPacketPayload> scenes = new ArrayList<>();
        int herhaal;
        /**
         * Server tick at which the next replay packet is due.
         */
        long herhaalOp;
        int gespoeld;
        /** De laatste veilige plek op vaste grond. */
        @Nullable Vec3 veilig;
        /** Tik waarop de baas tijdens het vechten wegviel; -1 zolang hij er is. */
        long baasWeg = -1;
    }

    private static final Map<UUID, Sessie> SESSIES = new ConcurrentHashMap<>();

    /** De sessie van de speler voor het actieve karakter; een sessie hoort bij één slot. */
    static Sessie sessie(ServerPlayer speler) {
        // A session belongs to one character slot. When the active slot differs, the old session
        // is replaced whole, so toggles, begrepen and captured scenes start over for the other
        // character.
        Sessie liggend = SESSIES.computeIfAbsent(speler.getUUID(), k -> new Sessie());
        int slot = Karakter.slot(speler);
        if (liggend.slot == slot) {
            return liggend;
        }
        Sessie nieuwe = new Sessie();
        nieuwe.slot = slot;
        SESSIES.put(speler.getUUID(), nieuwe);
        return nieuwe;
    }

    @Nullable static Sessie bestaand(ServerPlayer speler) {
        return SESSIES.get(speler.getUUID());
    }

    /** Alleen een beheerder mag de loper gebruiken. */
    public static boolean op(ServerPlayer speler) {
        return speler.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /** De stappenlijst voor de klasse van de speler en de keuzes van deze sessie. */
    public static List<QlStap> lijst(ServerPlayer speler, Sessie sessie) {
        return QlStappen.lijst(Spelers.data(speler).klasse, sessie.adv, sessie.rijdier);
    }

    static long nu(ServerPlayer speler) {
        MinecraftServer server = speler.level().getServer();
        // Without a server all times read 0, so waits measured against sinds never run out.
        return server == null ? 0L : server.getTickCount();
    }

    /** Is er niets bezig — geen gesprek, geen scène en niets uit de scène-checks? */
    public static boolean rustig(ServerPlayer speler) {
        if (Praat.lopend(speler) != null || RijkScenes.bezig(speler)) {
            return false;
        }
        return zonesRustig(speler);
    }

    /** Vraagt de scène-checks van {@link QlHaken}; een check die faalt telt niet als bezig. */
    static boolean zonesRustig(ServerPlayer speler) {
        // A check that throws is logged and skipped, so one broken check cannot keep the runner
        // waiting forever.
        for (Predicate<ServerPlayer> check : QlHaken.SCENE) {
            try {
                if (check.test(speler)) {
                    return false;
                }
            } catch (RuntimeException fout) {
                LOG.warn("questlopen: scene check", fout);
            }
        }
        return true;
    }

    // -------------------------------------------------------------------- bediening

    /** Opent het paneel met de stand op dit moment; loopt er nog iets, dan met een wachtmelding. */
    public static void open(ServerPlayer speler) {
        if (!op(speler)) {
            return;
        }
        Sessie sessie = sessie(speler);
        // Only at rest, during a fight or while fast-forwarding does the panel open without the
        // wait message.
        if (sessie.fase == Fase.RUST || sessie.fase == Fase.VECHT || sessie.fase == Fase.SPOEL) {
            stuur(speler, sessie, true);
        } else {
            sessie.melding = Component.translatable("vadsrijk.questlopen.melding.wacht");
            stuur(speler, sessie, true);
        }
    }

    /** Een knop/schuif uit het scherm. */
    public static void actie(ServerPlayer speler, String wat, int arg) {
        if (!op(speler)) {
            return;
        }
        Sessie sessie = sessie(speler);
        if (wat.equals("open")) {
            open(speler);
            return;
        }
        if (wat.equals("begrepen")) {
            sessie.begrepen = true;
            stuur(speler, sessie, false);
            return;
        }
        // De toggles werken ook vóór 'begrepen'.
        if (wat.equals("level") || wat.equals("adv") || wat.equals("rijdier")) {
            switch (wat) {
                case "level" -> sessie.verwacht = arg != 0;
                case "adv" -> sessie.adv = arg != 0;
                default -> sessie.rijdier = arg != 0;
            }
            stuur(speler, sessie, false);
            return;
        }
        if (!sessie.begrepen) {
            return;
        }
        // De nood-knoppen werken altijd, behalve tijdens het spoelen.
        if (sessie.fase != Fase.SPOEL && (wat.equals("overslaan") || wat.equals("veilig"))) {
            sessie.melding = null;
            if (wat.equals("overslaan")) {
                overslaan(speler, sessie);
            } else {
                naarVeilig(speler, sessie, true);
            }
            return;
        }
        // Terwijl er iets loopt, mag alleen stop.
        boolean spoelt = sessie.fase != Fase.RUST && sessie.fase != Fase.VECHT;
        if (spoelt && !wat.equals("stop")) {
            sessie.melding = Component.translatable("vadsrijk.questlopen.melding.wacht");
            stuur(speler, sessie, false);
            return;
        }
        sessie.melding = null;
        switch (wat) {
            case "volgende" -> volgende(speler, sessie);
            case "zelf" -> baas(speler, sessie, false);
            case "versla" -> {
                if (sessie.fase == Fase.VECHT) {
                    // Midden in het gevecht alsnog laten afmaken.
                    sessie.fase = Fase.VERSLA;
                    sessie.sinds = nu(speler);
                    sessie.slagen = 0;
                    sluit(speler);
                } else {
                    baas(speler, sessie, true);
                }
            }
            case "terug" -> terug(speler, sessie);
            case "spring" -> spring(speler, sessie, arg);
            case "herhaal" -> herhaal(speler, sessie);
            case "teleport" -> alleenTeleport(speler, sessie);
            case "reset" -> reset(speler, sessie);
            case "stop" -> {
                if (sessie.fase == Fase.SPOEL) {
                    eindeSpoel(speler, sessie, false);
                } else {
                    sessie.fase = Fase.RUST;
                    stuur(speler, sessie, false);
                }
            }
            default -> { }
        }
    }

    // -------------------------------------------------------------------- looppas

    /** Doet de volgende stap — een normale stap zelf, een baas via {@link #baas}. */
    static void volgende(ServerPlayer speler, Sessie sessie) {
        List<QlStap> stappen = lijst(speler, sessie);
        QlStap stap = QlStappen.huidig(speler, stappen);
        if (stap == null) {
            sessie.melding = Component.translatable("vadsrijk.questlopen.melding.klaar").withStyle(ChatFormatting.GOLD);
            stuur(speler, sessie, false);
            return;
        }
        if (stap.baas()) {
            baas(speler, sessie, true);
            return;
        }
        zetLevelVoor(speler, sessie, stap);
        sessie.scenes.clear();
        sessie.stap = stap.nr();
        BlockPos plek = QlPlek.van(speler, stap);
        // Within 16 blocks inside the realm the step runs on the spot. Otherwise the player is
        // teleported, and NAAR runs the step 20 ticks later.
        if (plek == null || (Vadsrijk.in(speler) && QlPlek.afstand(speler, plek) <= 16)) {
            voer(speler, sessie, stap);
            return;
        }
        // Eerst erheen; de fase NAAR voert de stap daarna uit.
        QlPlek.naar(speler, plek, afstand(stap));
        sessie.fase = Fase.NAAR;
        sessie.sinds = nu(speler);
        sluit(speler);
    }

    /** Voert de stap echt uit en wacht in WACHT op de voltooiing. */
    static void voer(ServerPlayer speler, Sessie sessie, QlStap stap) {
        // The phase is set to WACHT and the panel closed before the action runs. If echt throws,
        // the failure is logged and WACHT still escalates through hook and force.
        sessie.stap = stap.nr();
        sessie.poging = 0;
        sessie.rust = 0;
        sessie.fase = Fase.WACHT;
        sessie.sinds = nu(speler);
        sluit(speler);
        try {
            QlDoe.echt(speler, stap, false);
        } catch (RuntimeException fout) {
            LOG.warn("questlopen: step {} failed", stap, fout);
        }
    }

    /** Brengt je naar de baas van de huidige stap; met versla maakt de loper hem zelf af. Geen baasstap, dan
     * gewoon de volgende stap. */
    static void baas(ServerPlayer speler, Sessie sessie, boolean versla) {
        List<QlStap> stappen = lijst(speler, sessie);
        QlStap stap = QlStappen.huidig(speler, stappen);
        if (stap == null || !stap.baas()) {
            volgende(speler, sessie);
            return;
        }
        zetLevelVoor(speler, sessie, stap);
        sessie.scenes.clear();
        sessie.stap = stap.nr();
        sessie.versla = versla;
        sessie.introGezien = false;
        sessie.slagen = 0;
        sessie.baasPlek = QlPlek.baasPos(stap);
        sessie.sinds = nu(speler);
        sessie.baasWeg = -1L;
        onthoudVeilig(speler, sessie);
        sluit(speler);
        if (sessie.baasPlek == null) {
            sessie.melding = Component.translatable("vadsrijk.questlopen.melding.geen_baas");
            sessie.fase = Fase.WACHT;
            // Attempt 1 because the hook runs right here; the first failed check in WACHT
            // therefore forces the step.
            sessie.poging = 1; // de haak wordt hier al geprobeerd
            sessie.rust = 0;
            QlDoe.haak(speler, stap);
            return;
        }
        // In een arena naar binnen, anders vlak bij de baasplek.
        Arena arena = Arenas.op(sessie.baasPlek.getX() + 0.5, sessie.baasPlek.getY() + 0.5, sessie.baasPlek.getZ() + 0.5);
        if (arena != null) {
            QlPlek.naar(speler, QlPlek.inArena(arena), 0);
        } else {
            QlPlek.naar(speler, sessie.baasPlek, 6);
        }
        sessie.fase = Fase.BAAS_IN;
    }

    /** Zet de stand een stap terug. */
    static void terug(ServerPlayer speler, Sessie sessie) {
        // Na het terugzetten kan de stand toch verder uitkomen; probeer dan tot zes stappen verder terug.
        List<QlStap> stappen = lijst(speler, sessie);
        QlStap cur = QlStappen.huidig(speler, stappen);
        // When every step is done, huidig returns null and the list size counts as the current
        // position, so back or jump works from past the end.
        int c = cur == null ? stappen.size() : cur.nr();
        int doel = c - 1;
        // Setting the stand back can land further along than the target. Each pass moves the
        // target one lower and stops at the first one the stand does not pass. With step 10
        // current, the targets tried are 9, 8, 7 and onwards, at most six of them.
        for (int poging = 0; doel >= 0 && poging < 6; doel--, poging++) {
            QlStappen.zetStand(speler, stappen, doel);
            QlStap nu = QlStappen.huidig(speler, stappen);
            if (nu == null || nu.nr() <= doel) {
                break;
            }
        }
        // A target below zero means there was nothing to go back to, so the panel is only
        // refreshed.
        if (doel < 0) {
            stuur(speler, sessie, false);
            return;
        }
        sessie.melding = Component.translatable("vadsrijk.questlopen.melding.terug");
        naarStap(speler, sessie, stappen.get(doel));
    }

    /** Springt terug naar de stap met die index, of spoelt vooruit tot daar. */
    static void spring(ServerPlayer speler, Sessie sessie, int naar) {
        List<QlStap> stappen = lijst(speler, sessie);
        if (naar < 0 || naar >= stappen.size()) {
            return;
        }
        QlStap cur = QlStappen.huidig(speler, stappen);
        int c = cur == null ? stappen.size() : cur.nr();
        // This includes naar equal to the current step, which resets that step and teleports there
        // without fast-forwarding.
        if (naar <= c) {
            QlStappen.zetStand(speler, stappen, naar);
            sessie.melding = Component.translatable("vadsrijk.questlopen.melding.terug");
            zetLevelVoor(speler, sessie, stappen.get(naar));
            naarStap(speler, sessie, stappen.get(naar));
            return;
        }
        // Vooruit: de fase SPOEL doet de stappen ertussen stil, een paar tikken per stap.
        sessie.springNaar = naar;
        sessie.fase = Fase.SPOEL;
        sessie.stil = true;
        sessie.rust = 0;
        sessie.sinds = nu(speler);
        sessie.gespoeld = 0;
        sessie.melding = Component.translatable("vadsrijk.questlopen.melding.spoelen", c + 1, naar + 1);
        stuur(speler, sessie, false);
    }

    /** Speelt de opgevangen scènes van de laatste stap nog eens af. Zonder scènes komt er alleen een melding. */
    static void herhaal(ServerPlayer speler, Sessie sessie) {
        if (sessie.scenes.isEmpty()) {
            sessie.melding = Component.translatable("vadsrijk.questlopen.melding.geen_scene");
            stuur(speler, sessie, false);
            return;
        }
        sessie.fase = Fase.HERHAAL;
        sessie.herhaal = 0;
        // The first packet replays five ticks after the button.
        sessie.herhaalOp = nu(speler) + 5;
        sessie.rust = 0;
        sluit(speler);
    }

    /** Teleport naar deze stap zonder hem te doen. */
    static void alleenTeleport(ServerPlayer speler, Sessie sessie) {
        List<QlStap> stappen = lijst(speler, sessie);
        QlStap stap = QlStappen.huidig(speler, stappen);
        if (stap != null) {
            naarStap(speler, sessie, stap);
        }
    }

    /** Wist alle questvoortgang, ook de opening en de bam, en gaat naar de eerste stap. */
    static void reset(ServerPlayer speler, Sessie sessie) {
        Questlog.wisAlles(speler);
        // Removing these seen flags lets the opening and bam play again.
        Spelers.data(speler).gezien.remove("npc:opening");
        Spelers.data(speler).gezien.remove("npc:bam");
        sessie.scenes.clear();
        sessie.melding = Component.translatable("vadsrijk.questlopen.melding.reset");
        List<QlStap> stappen = lijst(speler, sessie);
        // The step list must hold at least one step.
        naarStap(speler, sessie, stappen.get(0));
    }

    /** Zet je op de plek van de stap en wacht in AANKOMST tot alles rustig is. */
    static void naarStap(ServerPlayer speler, Sessie sessie, QlStap stap) {
        BlockPos plek = QlPlek.van(speler, stap);
        if (plek != null) {
            QlPlek.naar(speler, plek, afstand(stap));
        }
        sessie.fase = Fase.AANKOMST;
        sessie.sinds = nu(speler);
        sessie.rust = 0;
        sluit(speler);
    }

    /** Hoe dicht je bij de plek komt: 2 bij een NPC, anders 0. */
    static int afstand(QlStap stap) {
        Quest.Doel doel = stap.d();
        boolean npc = stap.soort() == QlStap.Soort.NEEM
                || stap.soort() == QlStap.Soort.LEVER
                || doel != null && (doel.type() == Quest.Doel.Type.PRAAT || doel.type() == Quest.Doel.Type.ESCORTE || doel.plek().startsWith("npc:"));
        return npc ? 2 : 0;
    }

    /** Zet het level voor deze stap — klasse-level alleen bij klasse-stappen, anders het algemene level. */
    static void zetLevelVoor(ServerPlayer speler, Sessie sessie, QlStap stap) {
        int niveau = sessie.verwacht ? stap.verwachtLv() : stap.minLv();
        Quest quest = stap.q();
        QlDoe.zetLevel(speler, stap.klasseLv() && quest != null ? quest.klasse() : null, niveau);
    }

    /** Staat deze speler in een arena? */
    static boolean inArena(ServerPlayer speler) {
        return Vadsrijk.in(speler) && Arenas.op(speler.getX(), speler.getY(), speler.getZ()) != null;
    }

    /** Onthoudt de huidige plek als veilig, mits je niet rijdt, niet in een arena staat en op vaste grond staat. */
    static void onthoudVeilig(ServerPlayer speler, Sessie sessie) {
        ServerLevel wereld = QlPlek.level(speler);
        // Only spots in the quest level count as safe: not while riding, not in an arena, and only
        // on solid ground.
        if (wereld == null || speler.level() != wereld || speler.isPassenger() || inArena(speler)) {
            return;
        }
        if (QlPlek.staanOp(wereld, speler.blockPosition())) {
            sessie.veilig = speler.position();
        }
    }

    /** Slaat de huidige stap over door hem af te dwingen, en gaat door naar de volgende. */
    static void overslaan(ServerPlayer speler, Sessie sessie) {
        List<QlStap> stappen = lijst(speler, sessie);
        QlStap stap = QlStappen.huidig(speler, stappen);
        if (stap == null) {
            sessie.fase = Fase.RUST;
            stuur(speler, sessie, true);
            return;
        }
        sessie.stap = stap.nr();
        RijkScenes.vergeet(speler);
        Praat.sluit(speler);
        // Eerst de haak, dan dwingen.
        try {
            // Hook and flush come first and forcing only if still needed. A throw is logged, and
            // the motor and conversation are cleaned up either way.
            if (!QlStappen.klaar(speler, stap)) {
                QlDoe.haak(speler, stap);
                QlDoe.spoel(speler);
            }
            if (!QlStappen.klaar(speler, stap)) {
                QlDoe.dwing(speler, stap);
            }
        } catch (RuntimeException fout) {
            LOG.warn("questlopen: skip step {}", stap, fout);
        }
        QuestMotor.afronden(speler);
        Praat.vergeet(speler);
        // A step that is still not done stops at rest with the stuck message instead of moving on.
        if (!QlStappen.klaar(speler, stap)) {
            sessie.melding = Component.translatable("vadsrijk.questlopen.melding.vast");
            sessie.fase = Fase.RUST;
            stuur(speler, sessie, true);
            return;
        }
        sessie.melding = Component.translatable("vadsrijk.questlopen.melding.overgeslagen");
        sluit(speler);
        naStap(speler, sessie, stappen);
    }

    /**
     * Brengt je naar de laatste veilige plek; anders naar de plek van de huidige stap, of naar het kampplein.
     *
     * @param knop true als dit de knop was; dan stopt ook wat er liep en komt er een melding
     */
    static void naarVeilig(ServerPlayer speler, Sessie sessie, boolean knop) {
        ServerLevel wereld = QlPlek.level(speler);
        if (wereld == null) {
            return;
        }
        if (knop) {
            RijkScenes.vergeet(speler);
            Praat.sluit(speler);
            sessie.fase = Fase.RUST;
            sessie.versla = false;
        }
        BlockPos doel;
        // A remembered safe spot wins. Otherwise the current step's place is used, except for boss
        // steps, and the camp square as the last fallback.
        if (sessie.veilig != null) {
            doel = BlockPos.containing(sessie.veilig);
        } else {
            QlStap stap = QlStappen.huidig(speler, lijst(speler, sessie));
            BlockPos plek = stap == null || stap.baas() ? null : QlPlek.van(speler, stap);
            doel = plek != null ? plek : NpcPlekken.KAMPPLEIN;
        }
        QlPlek.naar(speler, doel, 0);
        if (knop) {
            sessie.melding = Component.translatable("vadsrijk.questlopen.melding.veilig");
            stuur(speler, sessie, true);
        }
    }

    // -------------------------------------------------------------------- de motor

    /** De servertik: laat elke actieve sessie tikken; een sessie zonder speler valt terug op rust. */
    static void tick(MinecraftServer server) {
        for (Map.Entry<UUID, Sessie> entry : SESSIES.entrySet()) {
            Sessie sessie = entry.getValue();
            if (sessie.fase == Fase.RUST) {
                continue;
            }
            ServerPlayer speler = server.getPlayerList().getPlayer(entry.getKey());
            // A player who is offline ends at rest, and silence is lifted. The session itself
            // stays in the map for when the player returns.
            if (speler == null) {
                if (sessie.stil) {
                    sessie.stil = false;
                }
                sessie.fase = Fase.RUST;
                continue;
            }
            try {
                tik(speler, sessie);
            } catch (RuntimeException ex) {
                LOG.warn("questlopen: tick", ex);
                sessie.stil = false;
                sessie.fase = Fase.RUST;
                // The error text is literal, not a translation key.
                sessie.melding = Component.literal("Fout: " + ex);
                stuur(speler, sessie, true);
            }
        }
    }

    /**
     * At 20 ticks a second, 6000 ticks is 300 seconds.
     */
    static final int MAX_WACHT = 6000; // ~5 minuten; daarna geef je op

    static void tik(ServerPlayer speler, Sessie sessie) {
        long nu = nu(speler);
        List<QlStap> stappen = lijst(speler, sessie);
        // The stored index can fall outside the list when the adv or rijdier toggles change the
        // step list; the step is then null.
        QlStap stap = sessie.stap >= 0 && sessie.stap < stappen.size() ? stappen.get(sessie.stap) : null;
        switch (sessie.fase) {
            case NAAR -> {
                // Twenty ticks after the teleport give the destination time to load before the
                // step is run.
                if (nu - sessie.sinds >= 20 && stap != null) {
                    voer(speler, sessie, stap);
                }
            }
            case WACHT -> {
                if (stap == null) {
                    sessie.fase = Fase.RUST;
                    return;
                }
                if (!rustig(speler)) {
                    sessie.rust = 0;
                    // The timeout counts from sinds, not from the last quiet tick, so a step that
                    // keeps flickering busy still ends after MAX_WACHT.
                    if (nu - sessie.sinds > MAX_WACHT) {
                        sessie.melding = Component.translatable("vadsrijk.questlopen.melding.hangt");
                        sessie.fase = Fase.RUST;
                        stuur(speler, sessie, true);
                    }
                    return;
                }
                // Tien rustige tikken voor de volgende controle.
                if (++sessie.rust < 10) {
                    return;
                }
                if (QlStappen.klaar(speler, stap)) {
                    naStap(speler, sessie, stappen);
                    return;
                }
                // Each further check comes only after another ten quiet ticks. Attempt 1 tries the
                // hook, attempt 2 forces the step, and attempt 3 gives up at rest.
                sessie.poging++;
                sessie.rust = 0;
                // Eerst de haak, dan dwingen, dan opgeven.
                if (sessie.poging == 1) {
                    QlDoe.haak(speler, stap);
                } else if (sessie.poging == 2) {
                    QlDoe.dwing(speler, stap);
                } else {
                    sessie.melding = Component.translatable("vadsrijk.questlopen.melding.vast");
                    sessie.fase = Fase.RUST;
                    stuur(speler, sessie, true);
                }
            }
            case AANKOMST -> {
                if (!rustig(speler)) {
                    sessie.rust = 0;
                    if (nu - sessie.sinds > MAX_WACHT) {
                        sessie.fase = Fase.RUST;
                        stuur(speler, sessie, true);
                    }
                    return;
                }
                // Arrival needs twenty consecutive quiet ticks before the panel opens again at
                // rest.
                if (++sessie.rust < 20) {
                    return;
                }
                sessie.fase = Fase.RUST;
                stuur(speler, sessie, true);
            }
            case BAAS_IN -> {
                // A step that is already done goes to WACHT with attempt 0. WACHT then sees it
                // complete after ten quiet ticks and moves on through naStap.
                if (stap == null || QlStappen.klaar(speler, stap)) {
                    naarWacht(speler, sessie, 0);
                    return;
                }
                VadsrijkBaas baas = vindBaas(speler, sessie, stap);
                if (baas == null) {
                    // After 200 ticks without a boss, which is ten seconds, it falls back to
                    // waiting with attempt 1, so the next failed check already forces the step.
                    if (nu - sessie.sinds > 200) {
                        sessie.melding = Component.translatable("vadsrijk.questlopen.melding.geen_baas");
                        naarWacht(speler, sessie, 1);
                        QlDoe.haak(speler, stap);
                    }
                    return;
                }
                // Wacht tot de intro en elke scène voorbij zijn.
                if (baas.inIntro() || RijkScenes.bezig(speler)) {
                    sessie.introGezien = true;
                    return;
                }
                // Zonder intro nog even wachten of er een begint.
                if (!sessie.introGezien && nu - sessie.sinds < 60) {
                    return;
                }
                sessie.sinds = nu;
                sessie.slagen = 0;
                if (sessie.versla) {
                    sessie.fase = Fase.VERSLA;
                    return;
                }
                sessie.fase = Fase.VECHT;
                speler.sendSystemMessage(Component.translatable("vadsrijk.questlopen.vecht").withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            case VERSLA -> {
                if (stap == null || QlStappen.klaar(speler, stap)) {
                    naarWacht(speler, sessie, 0);
                    return;
                }
                VadsrijkBaas baas = vindBaas(speler, sessie, stap);
                if (baas == null || baas.geplofd()) {
                    naarWacht(speler, sessie, 0);
                    return;
                }
                // Om de vijf tikken een slag; na veertien slagen geeft de loper het op.
                if ((nu - sessie.sinds) % 5 != 0) {
                    return;
                }
                sessie.slagen++;
                // The first eight blows each deal 15% of the maximum plus one, so eight of them
                // outweigh a full bar: with a maximum of 200 that is 31 per blow and 248 in total.
                // Blows nine to fourteen each deal the remaining vads plus one; the fifteenth blow
                // gives up instead.
                if (sessie.slagen <= 8) {
                    baas.krijgSchade(baas.maxVads() * 0.15 + 1, speler);
                } else if (sessie.slagen <= 14) {
                    baas.krijgSchade(baas.vads() + 1, speler);
                } else {
                    sessie.melding = Component.translatable("vadsrijk.questlopen.melding.immuun");
                    naarWacht(speler, sessie, 1);
                    QlDoe.haak(speler, stap);
                }
            }
            case VECHT -> {
                if (stap == null || QlStappen.klaar(speler, stap)) {
                    naarWacht(speler, sessie, 0);
                    return;
                }
                VadsrijkBaas baas = vindBaas(speler, sessie, stap);
                // A boss that is back resets the absence timer.
                if (baas != null && !baas.geplofd()) {
                    sessie.baasWeg = -1;
                    return;
                }
                // De baas is weg: na 100 tikken en zodra het rustig is, verder met wachten op de stap.
                if (sessie.baasWeg < 0) {
                    sessie.baasWeg = nu;
                    return;
                }
                if (nu - sessie.baasWeg <= 100 || !rustig(speler)) {
                    return;
                }
                sessie.baasWeg = -1;
                naarWacht(speler, sessie, 0);
            }
            case SPOEL -> spoelTik(speler, sessie, stappen);
            case HERHAAL -> {
                // Speel de pakketten een voor een af en wacht daarna tot het rustig is.
                if (sessie.herhaal < sessie.scenes.size()) {
                    if (nu >= sessie.herhaalOp) {
                        CustomPacketPayload pakket = sessie.scenes.get(sessie.herhaal++);
                        if (pakket instanceof KernPayloads.Scene sc) {
                            RijkScenes.speel(speler, sc.scene());
                            sessie.herhaalOp = nu + sc.scene().duur() + 5;
                        } else if (pakket instanceof KernPayloads.Titel ti) {
                            KernPayloads.stuur(speler, ti);
                            sessie.herhaalOp = nu + ti.ticks() + 5;
                        }
                    }
                    return;
                }
                // After the last packet, wait for its duration and for quiet before reopening the
                // panel.
                if (nu >= sessie.herhaalOp && rustig(speler)) {
                    sessie.fase = Fase.RUST;
                    stuur(speler, sessie, true);
                }
            }
            default -> { }
        }
    }

    /**
     * The attempt passed in decides the escalation: 0 starts with the hook, 1 goes straight to
     * forcing on the next failed check.
     */
    static void naarWacht(ServerPlayer speler, Sessie sessie, int poging) {
        sessie.fase = Fase.WACHT;
        sessie.poging = poging;
        sessie.rust = 0;
        sessie.sinds = nu(speler);
    }

    /** Na een stap: naar de plek van de volgende als die ver is of je in een arena staat, anders zo nodig uit de
     * arena; daarna wachten in AANKOMST. */
    static void naStap(ServerPlayer speler, Sessie sessie, List<QlStap> stappen) {
        QlStap volgend = QlStappen.huidig(speler, stappen);
        if (volgend != null) {
            zetLevelVoor(speler, sessie, volgend);
            BlockPos plek = QlPlek.van(speler, volgend);
            // Teleport to the next step when outside the realm, more than six blocks away, or
            // standing in an arena. Boss steps land six blocks off, like in baas.
            if (plek != null && (!Vadsrijk.in(speler) || QlPlek.afstand(speler, plek) > 6 || inArena(speler))) {
                QlPlek.naar(speler, plek, volgend.baas() ? 6 : afstand(volgend));
                sessie.fase = Fase.AANKOMST;
                sessie.sinds = nu(speler);
                sessie.rust = 0;
                return;
            }
        }
        // With no next step, or one close by, an arena is still left through the safe spot.
        // Passing false keeps the phase and adds no message.
        if (inArena(speler)) {
            naarVeilig(speler, sessie, false);
        }
        sessie.fase = Fase.AANKOMST;
        sessie.sinds = nu(speler);
        sessie.rust = 0;
    }

    @Nullable static VadsrijkBaas vindBaas(ServerPlayer speler, Sessie sessie, QlStap stap) {
        ServerLevel wereld = QlPlek.level(speler);
        BlockPos plek = sessie.baasPlek;
        if (wereld == null || plek == null) {
            return null;
        }
        // Eerst de baas van de arena op de baasplek.
        Arena arena = Arenas.op(plek.getX() + 0.5, plek.getY() + 0.5, plek.getZ() + 0.5);
        if (arena != null) {
            VadsrijkBaas ingebouwd = Arenas.baas(wereld, arena.id());
            if (ingebouwd != null) {
                return ingebouwd;
            }
        }
        // Anders de dichtstbijzijnde levende baas, van het gevraagde type als de stap dat noemt.
        Quest.Doel doel = stap.d();
        // A type is only taken from a BAAS goal that does not name an area. A type without a colon
        // gets the guhs namespace, so x is matched as guhs:x.
        String type = doel == null || doel.type() != Quest.Doel.Type.BAAS || doel.doel().startsWith("gebied:")
                ? null : doel.doel();
        VadsrijkBaas beste = null;
        double bd = Double.MAX_VALUE;
        for (VadsrijkBaas b : wereld.getEntitiesOfClass(VadsrijkBaas.class,
                new AABB(plek).inflate(48), e -> !e.geplofd() && e.isAlive())) {
            if (type != null && !BuiltInRegistries.ENTITY_TYPE.getKey(b.getType()).toString()
                    .equals(type.contains(":") ? type : "guhs:" + type)) {
                continue;
            }
            // Squared distance to the block corner; only the order matters, so no square root is
            // needed.
            double dd = b.distanceToSqr(plek.getX(), plek.getY(), plek.getZ());
            if (dd < bd) {
                bd = dd;
                beste = b;
            }
        }
        return beste;
    }

    // -------------------------------------------------------------------- vooruitspoelen

    /** Eén tik spoelen: ruimt scènes en gesprekken op en doet om de twee rustige tikken stil de volgende stap. */
    static void spoelTik(ServerPlayer speler, Sessie sessie, List<QlStap> stappen) {
        long nu = nu(speler);
        // Every fast-forward tick drops scenes, and a running conversation is finished and
        // forgotten.
        RijkScenes.vergeet(speler);
        if (Praat.lopend(speler) != null) {
            QuestMotor.afronden(speler);
            Praat.vergeet(speler);
        }
        // Loopt er nog iets, dan eerst spoelen; blijft het bezig, wacht dan tot 1200 tikken sinds de vorige stap.
        if (!zonesRustig(speler)) {
            QlDoe.spoel(speler);
            if (!zonesRustig(speler)) {
                sessie.rust = 0;
                if (nu - sessie.sinds < 1200) {
                    return;
                }
            }
        }
        // After the checks, a step runs only every second quiet tick.
        if (++sessie.rust < 2) {
            return;
        }
        sessie.rust = 0;
        sessie.sinds = nu;

        QlStap cur = QlStappen.huidig(speler, stappen);
        // Steps already past the jump target, or no current step, end the fast-forward.
        if (cur != null && cur.nr() < sessie.springNaar) {
            stilStap(speler, sessie, cur);
            sessie.gespoeld++;
            // Om de vijf stappen een tussenstand.
            if (sessie.gespoeld % 5 == 0) {
                sessie.melding = Component.translatable("vadsrijk.questlopen.melding.spoelen", cur.nr() + 1, sessie.springNaar + 1);
                stuur(speler, sessie, false);
            }
            return;
        }
        eindeSpoel(speler, sessie, true);
    }

    /** Doet één stap stil: echt, dan de haak, dan dwingen; daarna gesprekken en motor opruimen. */
    static void stilStap(ServerPlayer speler, Sessie sessie, QlStap cur) {
        zetLevelVoor(speler, sessie, cur);
        try {
            // Boss steps are never run for real; they rely on the hook and forcing.
            if (!cur.baas()) {
                QlDoe.echt(speler, cur, true);
            }
            if (!QlStappen.klaar(speler, cur)) {
                QlDoe.haak(speler, cur);
                QlDoe.spoel(speler);
            }
            if (!QlStappen.klaar(speler, cur)) {
                QlDoe.dwing(speler, cur);
            }
        } catch (RuntimeException fout) {
            LOG.warn("questlopen: fast-forward step {}", cur, fout);
            // A second force runs outside the try. If it throws too, the exception reaches tick,
            // which stops the session at rest.
            QlDoe.dwing(speler, cur);
        }
        QuestMotor.afronden(speler);
        Praat.vergeet(speler);
    }

    /** Klaar met spoelen — met teleport naar de doelstap, anders terug naar rust. */
    static void eindeSpoel(ServerPlayer speler, Sessie sessie, boolean teleport) {
        // Silence is lifted first, so the HUD and questlog updates below reach the client.
        sessie.stil = false;
        RijkScenes.vergeet(speler);
        Praat.sluit(speler);
        QuestMotor.vergeet(speler);
        KernPayloads.stuurHud(speler);
        Questlog.kijkLive(speler);
        sessie.melding = Component.translatable("vadsrijk.questlopen.melding.gesprongen");
        List<QlStap> stappen = lijst(speler, sessie);
        if (teleport && sessie.springNaar >= 0 && sessie.springNaar < stappen.size()) {
            QlStap stap = stappen.get(sessie.springNaar);
            zetLevelVoor(speler, sessie, stap);
            naarStap(speler, sessie, stap);
        } else {
            sessie.fase = Fase.RUST;
            stuur(speler, sessie, true);
        }
        // Cleared only after naarStap has used the target.
        sessie.springNaar = -1;
    }

    /** Spoelt zonder paneel in één keer door tot stap {@code naar} en zet het level voor die stap. */
    public static void springDirect(ServerPlayer speler, boolean adv, boolean rijdier, int naar) {
        Sessie sessie = sessie(speler);
        sessie.adv = adv;
        sessie.rijdier = rijdier;
        sessie.stil = true;
        try {
            List<QlStap> stappen = lijst(speler, sessie);
            int n = 0;
            // The bound of list size plus five stops a step that never completes from looping
            // forever.
            while (n < stappen.size() + 5) {
                QlStap stap = QlStappen.huidig(speler, stappen);
                if (stap == null || stap.nr() >= naar) {
                    break;
                }
                stilStap(speler, sessie, stap);
                QlDoe.spoel(speler);
                n++;
            }
            if (naar >= 0 && naar < stappen.size()) {
                zetLevelVoor(speler, sessie, stappen.get(naar));
            }
        } finally {
            sessie.stil = false;
            sessie.fase = Fase.RUST;
        }
    }

    /**
     * Loopt de hele lijst stil af en geeft per stap een regel terug met hoe hij klaar kwam (echt, haak, dwing) of
     * dat hij vastliep.
     */
    public static List<String> loopAlles(ServerPlayer speler) {
        Sessie sessie = sessie(speler);
        sessie.stil = true;

        List<String> resultaat = new ArrayList<>();
        try {
        List<QlStap> stappen = lijst(speler, sessie);
        int tijdens = -1;
        for (int n = 0; n < stappen.size() + 5; n++) {
            QlStap stap = QlStappen.huidig(speler, stappen);
            if (stap == null) {
                break;
            }
            // Komt dezelfde stap twee keer, dan zit hij vast: zet de stand er voorbij.
            if (stap.nr() == tijdens) {
                resultaat.add("VAST " + stap.nr() + " " + stap.quest() + " " + stap.soort() + " " + stap.doel());
                QlStappen.zetStand(speler, stappen, stap.nr() + 1);
                tijdens = -1;
                continue;
            }
            tijdens = stap.nr();
            zetLevelVoor(speler, sessie, stap);
            // No free slot means a full inventory. The whole inventory is cleared so step rewards
            // have room.
            if (speler.getInventory().getFreeSlot() < 0) {
                // Volle inventaris: leegmaken zodat beloningen passen.
                speler.getInventory().clearContent();
            }
            String tier = "VAST";
            try {
                if (!stap.baas()) {
                    QlDoe.echt(speler, stap, true);
                    QlDoe.spoel(speler);
                }
                if (QlStappen.klaar(speler, stap)) {
                    tier = "echt";
                } else {
                    QlDoe.haak(speler, stap);
                    QlDoe.spoel(speler);
                    if (QlStappen.klaar(speler, stap)) {
                        tier = "haak";
                    } else {
                        QlDoe.dwing(speler, stap);
                        QlDoe.spoel(speler);
                        if (QlStappen.klaar(speler, stap)) {
                            tier = "dwing";
                        }
                    }
                }
            } catch (RuntimeException fout) {
                tier = "FOUT " + fout;
                LOG.warn("questlopen loopAlles: step {}", stap, fout);
            }
            QuestMotor.afronden(speler);
            Praat.vergeet(speler);
            RijkScenes.vergeet(speler);

            String regel = stap.nr() + " z" + stap.zone() + " " + stap.quest() + " " + stap.soort()
                    + (stap.soort() == QlStap.Soort.DOEL ? " " + stap.doel() : "") + (stap.baas() ? " [baas]" : "")
                    + ": " + tier;
            // Na een baas: meld het als de volgende stap in een arena ligt.
            if (stap.baas()) {
                QlStap nxt = QlStappen.huidig(speler, stappen);
                BlockPos plek = nxt == null ? null : QlPlek.van(speler, nxt);
                if (nxt != null && !nxt.baas() && plek != null
                        && Arenas.op(plek.getX() + 0.5, plek.getY() + 0.5, plek.getZ() + 0.5) != null) {
                    regel += "  ARENA: de volgende stap ligt in een arena";
                }
            }
            resultaat.add(regel);
            // Stuck or failed steps appear twice: in order, and again prefixed with VAST so they
            // are easy to find.
            if (tier.equals("VAST") || tier.startsWith("FOUT")) {
                resultaat.add("VAST " + regel);
            }
        }
        return resultaat;
        } finally {
            sessie.stil = false;
            sessie.fase = Fase.RUST;
        }
    }

    // -------------------------------------------------------------------- net

    /** Bekijkt een uitgaand pakket: vangt scènes en titels op voor Herhaal, en geeft true voor scènes en titels
     * tijdens stil spoelen. */
    static boolean voorStuur(ServerPlayer speler, CustomPacketPayload pakket) {
        Sessie sessie = SESSIES.get(speler.getUUID());
        if (sessie == null) {
            return false;
        }
        // While silent, scenes and titles are answered with true and never recorded, so
        // fast-forwarding does not fill the replay list.
        if (sessie.stil) {
            return pakket instanceof KernPayloads.Scene || pakket instanceof KernPayloads.Titel;
        }
        // Hoogstens zestien pakketten bewaren.
        if (sessie.fase != Fase.HERHAAL && sessie.fase != Fase.RUST
                && (pakket instanceof KernPayloads.Scene || pakket instanceof KernPayloads.Titel)
                && sessie.scenes.size() < 16) {
            sessie.scenes.add(pakket);
        }
        return false;
    }

    /** Sluit het paneel. */
    static void sluit(ServerPlayer speler) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("sluit", true);

        QlNet.stuur(speler, new QlNet.Stand(tag, List.of()));
    }

    /** Stuurt de stand naar het paneel van deze speler. */
    static void stuur(ServerPlayer speler, Sessie sessie, boolean open) {
        // A safe spot is recorded only when the panel opens at rest.
        if (open && sessie.fase == Fase.RUST) {
            onthoudVeilig(speler, sessie);
        }
        List<Component> regels = new ArrayList<>();
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("open", open);
        tag.putString("karakter", Karakter.naam(speler));
        tag.putBoolean("begrepen", sessie.begrepen);
        tag.putBoolean("verwacht", sessie.verwacht);
        tag.putBoolean("adv", sessie.adv);
        tag.putBoolean("rijdier", sessie.rijdier);
        tag.putString("fase", sessie.fase.name());
        tag.putInt("level", Spelers.level(speler));
        tag.putInt("klasseLevel", Spelers.klasseLevel(speler));
        tag.putBoolean("scenes", !sessie.scenes.isEmpty());
        if (sessie.melding != null) {
            // The message, if any, is always line 0 of regels.
            tag.putInt("melding", regels.size());
            regels.add(sessie.melding);
        }

        List<QlStap> stappen = lijst(speler, sessie);
        QlStap cur = QlStappen.huidig(speler, stappen);
        tag.putInt("huidig", cur == null ? -1 : cur.nr());
        ListTag stappenTag = new ListTag();
        for (QlStap stap : stappen) {
            CompoundTag stapTag = new CompoundTag();
            stapTag.putInt("z", stap.zone());
            // The step kind goes out as its enum ordinal, so reordering QlStap.Soort changes what
            // the panel shows.
            stapTag.putInt("s", stap.soort().ordinal());
            stapTag.putInt("lv", stap.minLv());
            stapTag.putInt("vl", stap.verwachtLv());
            stapTag.putBoolean("kl", stap.klasseLv());
            stapTag.putBoolean("x", stap.extra());
            stapTag.putBoolean("k", QlStappen.klaar(speler, stap));
            stapTag.putBoolean("b", stap.baas());
            stapTag.putString("q", stap.quest());
            // Index of the first of this step's text lines in regels. Every branch of teksten adds
            // exactly four lines, so with a message at index 0, step 0 points to 1 and step 1
            // points to 5.
            stapTag.putInt("t", regels.size());
            teksten(speler, stap, regels);
            stappenTag.add(stapTag);
        }
        tag.put("stappen", stappenTag);

        QlNet.stuur(speler, new QlNet.Stand(tag, regels));
    }

    /** De titel- en wat/waar/wie-regels van één stap. */
    static void teksten(ServerPlayer speler, QlStap stap, List<Component> regels) {
        Quest quest = stap.q();
        if (stap.soort() == QlStap.Soort.OPENING || quest == null) {
            regels.add(Component.translatable("vadsrijk.questlopen.opening"));
            regels.add(Component.translatable("vadsrijk.questlopen.opening.wat"));
            regels.add(QuestStap.gebiedPlek("knuffelkamp"));
            // Een lege wie-regel.
            regels.add(Component.empty());
            return;
        }

        regels.add(Component.translatable(quest.titelKey()));
        switch (stap.soort()) {
            case NEEM -> {
                regels.add(Component.translatable("vadsrijk.questlopen.wat.neem"));
                regels.add(QuestStap.npcPlek(quest.gever()));
                regels.add(QuestStap.naam(quest.gever()));
            }
            case LEVER -> {
                regels.add(Component.translatable("vadsrijk.questlopen.wat.lever"));
                regels.add(QuestStap.npcPlek(quest.inleveren()));
                regels.add(QuestStap.naam(quest.inleveren()));
            }
            default -> {
                Quest.Doel doel = stap.d();
                MutableComponent wat = Component.translatable(quest.doelKey(stap.doel())).copy();
                if (doel != null && doel.n() > 1) {
                    wat.append(Component.literal(" (" + doel.n() + "×)"));
                }
                regels.add(wat);
                regels.add(waar(quest, doel));
                // The name comes from an npc: place first, then from the target of a talk or
                // escort goal; otherwise the line is left empty.
                String wie = doel == null ? ""
                        : doel.plek().startsWith("npc:") ? doel.plek().substring(4)
                        : doel.type() == Quest.Doel.Type.PRAAT || doel.type() == Quest.Doel.Type.ESCORTE ? doel.doel()
                        : "";
                regels.add(wie.isEmpty() ? Component.empty() : QuestStap.naam(wie));
            }
        }
    }

    /** De waar-regel van een doel: een ingevulde {@code plek} wint, anders volgt hij uit het type. */
    static Component waar(Quest quest, @Nullable Quest.Doel doel) {
        if (doel == null) {
            return Component.empty();
        }
        if (!doel.plek().isEmpty()) {
            return Component.translatable(QuestPlek.tekstKey(doel.plek()));
        }
        String P = "vadsrijk.npc.plek.";
        return switch (doel.type()) {
            case PRAAT, ESCORTE -> QuestStap.npcPlek(doel.doel());
            // The poi: prefix is four characters long. For areas, only the part before a bar is
            // used.
            case GEBIED, GEHEIM -> doel.doel().startsWith("poi:") ? QuestStap.poiPlek(doel.doel().substring(4))
                    : doel.type() == Quest.Doel.Type.GEBIED ? QuestStap.gebiedPlek(doel.doel().split("\\|")[0])
                    : Component.translatable(P + "overal." + doel.doel());
            case KAMPVUUR -> doel.doel().equals("*") ? Component.translatable(P + "overal")
                    : Component.translatable(P + "kampvuur." + doel.doel());
            case OPVROLIJK, ELITE -> doel.doel().startsWith("gebied:") ? QuestStap.gebiedPlek(doel.doel().substring(7).split("\\|")[0])
                    : Component.translatable(P + "overal");
            case VERZAMEL -> doel.bron().startsWith("gebied:") ? QuestStap.gebiedPlek(doel.bron().substring(7).split("\\|")[0])
                    : Component.translatable(P + "overal");
            // For a boss the key uses what follows gebied:, or else the part after the first
            // colon; without a colon indexOf gives -1, so the whole goal is used.
            case BAAS -> Component.translatable(P + "baas." + (doel.doel().startsWith("gebied:") ? doel.doel().substring(7) : doel.doel().substring(doel.doel().indexOf(':') + 1)));
            case KLASSE -> QuestStap.npcPlek("priesteres");
            case POP -> Component.translatable(P + "training");
            case MELD -> doel.doel().startsWith("quiz:") ? QuestStap.npcPlek(quest.gever())
                    : doel.doel().equals("zwamtempel:deur") ? QuestStap.poiPlek("tempelpoort")
                    : Component.translatable(P + "overal");
            default -> Component.translatable(P + "overal");
        };
    }
}
