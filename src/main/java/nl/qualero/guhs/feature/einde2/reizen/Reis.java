package nl.qualero.guhs.feature.einde2.reizen;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.einde2.appa.Appa;
import nl.qualero.guhs.feature.einde2.appa.AppaGuhEntity;
import nl.qualero.guhs.feature.einde2.appa.Momo;
import nl.qualero.guhs.feature.einde2.audio.E2Audio;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.registry.ModEntities;

import org.slf4j.Logger;

/**
 * Eén lopende vlucht op Appa: het team zit op zijn rug, er komt onderweg chat, en op sommige
 * vluchten een jacht.
 *
 * <p>Elke regel weet wanneer hij hoort: {@link Wanneer#TIJD} na een aantal seconden vliegen,
 * {@link Wanneer#NA_JACHT} pas na een jacht, {@link Wanneer#EIND} vlak bij het doel. Een regel
 * wordt alleen gezegd als degene die hem zegt aan boord is.
 */
final class Reis {
    static final String TIJDELIJK = "guhs_einde2_reizen_tijdelijk";

    enum Wanneer { TIJD, NA_JACHT, EIND }

    /** Eén chatregel: wanneer, na hoeveel seconden, wie hem zegt, en het nummer van de vertaalsleutel. */
    record Regel(Wanneer wanneer, int sec, String spreker, int n) {}

    private static Regel tijd(int sec, String wat, int nr)  { return new Regel(Wanneer.TIJD, sec, wat, nr); }
    private static Regel na(int sec, String wat, int nr)    { return new Regel(Wanneer.NA_JACHT, sec, wat, nr); }
    private static Regel eind(String wat, int nr)           { return new Regel(Wanneer.EIND, 0, wat, nr); }

    static final Map<E2Reizen.Vlucht, List<Regel>> REGELS = Map.of(
            E2Reizen.Vlucht.START, List.of(
                    tijd(4, "aang", 1), tijd(16, "aang", 2), tijd(30, "momo", 3),
                    tijd(48, "aang", 4), tijd(70, "aang", 5), tijd(95, "aang", 6),
                    eind("aang", 7)),
            E2Reizen.Vlucht.H1_H2, List.of(
                    tijd(4, "aang", 1), tijd(18, "aang", 2),
                    na(4, "aang", 3), na(16, "aang", 4), na(32, "momo", 5),
                    eind("aang", 6)),
            E2Reizen.Vlucht.H2_H3, List.of(
                    tijd(4, "sokka", 1), tijd(16, "katara", 2), tijd(22, "aang", 3), tijd(28, "katara", 4),
                    na(4, "sokka", 5), na(16, "momo", 6), na(26, "sokka", 7),
                    na(40, "katara", 8), na(50, "aang", 9), eind("sokka", 10)),
            E2Reizen.Vlucht.H3_H4, List.of(
                    tijd(4, "toph", 1), tijd(10, "sokka", 2), tijd(24, "katara", 3),
                    tijd(32, "toph", 4), tijd(48, "aang", 5), tijd(62, "sokka", 6),
                    tijd(70, "momo", 7), tijd(86, "toph", 8), tijd(100, "katara", 9),
                    tijd(110, "", 10), eind("katara", 11)),
            // Vrije vluchten hebben geen vaste regels; die kiezen uit VRIJ.
            E2Reizen.Vlucht.VRIJ, List.of());

    /** Losse regels voor vrije vluchten, willekeurig gekozen. */
    static final List<Regel> VRIJ = List.of(
            tijd(0, "aang", 1), tijd(0, "aang", 2), tijd(0, "aang", 3),
            tijd(0, "katara", 4), tijd(0, "katara", 5),
            tijd(0, "sokka", 6), tijd(0, "sokka", 7), tijd(0, "sokka", 8),
            tijd(0, "toph", 9), tijd(0, "toph", 10),
            tijd(0, "zuka", 11), tijd(0, "zuka", 12),
            tijd(0, "momo", 13), tijd(0, "momo", 14),
            tijd(0, "", 15), tijd(0, "", 16));

    final UUID speler;
    final String structuur;
    final E2Reizen.Vlucht soort;
    final Vec3 doel;
    final Appa.Landing landing;
    @Nullable Consumer<ServerPlayer> daarna;
    Vec3 start = Vec3.ZERO;
    double totaal;
    int tik;
    boolean geland;
    private boolean wachtNu;
    /** De UUID's van de team-NPC's van deze reis. */
    private final List<UUID> team = new ArrayList<>();
    /** Wie er aan boord zijn — de chat hangt hier aan, en pas nadat ze echt zaten. */
    private final List<E2Team.Lid> aanBoord = new ArrayList<>();
    private final boolean[] gezegd;
    /**
     * Starting at minus PAUZE lets the first line pass the pause check as soon as it is due,
     * instead of waiting PAUZE ticks after the flight begins.
     */
    private int laatsteRegel = -PAUZE;
    /** Wanneer de laatste jacht voorbij was; -1 zolang er nog geen geweest is. */
    private int naJacht = -1;
    /** Tik waarop de volgende vrije regel mag komen. */
    private int volgendeVrij = 400;
    private int herinner;

    static final int PAUZE = 70, HERINNER_EERST = 1200, HERINNER_DAARNA = 6000;
    /** Binnen deze afstand tot het doel komen de eindregels. */
    static final double EIND = 170.0;

    /** De lopende jacht, als die er is. */
    @Nullable Jacht jacht;
    private boolean jachtGehad;

    Reis(ServerPlayer p, String structuur, E2Reizen.Vlucht soort, Appa.Landing landing,
            @Nullable Consumer<ServerPlayer> daarna) {
        this.speler = p.getUUID();
        this.structuur = structuur;
        this.soort = soort;
        this.doel = landing.appa();
        this.landing = landing;
        this.daarna = daarna;
        // Sized to the fixed lines of this flight. For VRIJ the array is empty, and chat never
        // indexes it on that path.
        this.gezegd = new boolean[REGELS.getOrDefault(soort, List.of()).size()];
    }

    /** Wie er mee op Appa gaat. */
    static List<E2Team.Lid> ledenVoor(ServerPlayer p, E2Reizen.Vlucht soort) {
        return E2Team.opAppa(p);
    }

    /** Zet het team op Appa en start de reis. */
    void begin(AppaGuhEntity appa) {
        ServerPlayer p = appa.baas();
        if (p == null) return;
        this.start = p.position();
        // Never below 1 block, even when the flight starts at its goal.
        this.totaal = Math.max(1, horizontaal(start, doel));
        for (E2Team.Lid l : ledenVoor(p, soort)) zetOp(p, appa, l);
        for (ServerPlayer k : kijkers(p)) E2Audio.moment(k, "appa");
    }

    /** Zet één lid op Appa's rug; geeft terug of dat gelukt is. */
    private boolean zetOp(ServerPlayer p, AppaGuhEntity appa, E2Team.Lid l) {
        ServerLevel level = (ServerLevel) appa.level();
        var npc = ModEntities.GUH_NPC.get().create(level, EntitySpawnReason.TRIGGERED);
        if (npc == null) return false;
        npc.setKind(l.kind(p));
        // The NPC spawns 2.5 blocks above Appa before being seated.
        npc.snapTo(appa.getX(), appa.getY() + 2.5, appa.getZ(), appa.getYRot(), 0);
        npc.setInvulnerable(true);
        npc.addTag(TIJDELIJK);
        level.addFreshEntity(npc);
        // Gelukt is alleen als hij echt op Appa zit.
        if (npc.isRemoved() || !appa.zetTeam(npc)) {
            npc.discard();
            LOGGER.warn("[reizen] {} could not sit on Appa's back (removed: {})", l.id(), npc.getRemovalReason());
            return false;
        }
        team.add(npc.getUUID());
        // A reseated member is not added twice, so lines are not weighted by how often someone was
        // reseated.
        if (!aanBoord.contains(l)) aanBoord.add(l);
        return true;
    }

    /** Zet eens per seconde wie op Appa hoort te zitten maar er niet zit opnieuw op zijn rug. */
    private void teamWacht(ServerPlayer p, AppaGuhEntity appa) {
        // Runs on one tick in every 20.
        if (tik % 20 != 7 || !(appa.level() instanceof ServerLevel level)) return;
        for (E2Team.Lid l : ledenVoor(p, soort)) {
            boolean zit = false;
            for (UUID id : team) {
                Entity e = level.getEntity(id);
                if (e instanceof GuhNpcEntity npc && e.isAlive()
                        && e.getVehicle() == appa && npc.getKind() == l.kind(p)) { zit = true; break; }
            }
            if (zit) continue;
            LOGGER.warn("[reizen] {} was missing from Appa's back on the flight to {}: seated again",
                    l.id(), structuur);
            // Eerst wie niet meer op Appa zit uit de lijst halen.
            team.removeIf(id -> {
                Entity e = level.getEntity(id);
                return e == null || !e.isAlive() || e.getVehicle() != appa;
            });
            zetOp(p, appa, l);
        }
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Wie de chat hoort: de speler en de spelers die als gast op Appa zitten. */
    List<ServerPlayer> kijkers(ServerPlayer p) {
        var uit = new ArrayList<ServerPlayer>();
        uit.add(p);
        var appa = Appa.geladen(p);
        if (appa != null) for (Entity e : appa.gasten()) {
            // The owner comes first, and each guest is listed once.
            if (e instanceof ServerPlayer g && !uit.contains(g)) uit.add(g);
        }
        return uit;
    }

    /** Binnen {@code blokken} horizontaal van het doel, en minder dan 40 blokken hoogteverschil. */
    boolean dichtbij(Player p, double blokken) {
        return horizontaal(p.position(), doel) <= blokken && Math.abs(p.getY() - doel.y) < 40;
    }

    static double horizontaal(Vec3 a, Vec3 b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Of de reis wacht tot de speler weer met Appa vliegt. */
    boolean wacht() { return wachtNu; }

    /** Eén tik van de reis. */
    void tick(ServerPlayer p) {
        tik++;
        // Once landed, the next tick finishes the journey.
        if (geland) { E2Reizen.klaar(p, this); return; }
        AppaGuhEntity appa = Appa.geladen(p);
        boolean rijdt = appa != null && p.getVehicle() == appa;
        boolean vliegt = rijdt && appa.vluchtDoel() != null;
        // Appa vliegt nog, maar zonder de speler op zijn rug: niets doen.
        if (!vliegt && !rijdt && appa != null && appa.vluchtDoel() != null) return;
        if (!vliegt) {
            // Vlak bij het doel en niet meer in de lucht: de reis is klaar.
            if (dichtbij(p, 24) && (!rijdt || !appa.isLucht())) { E2Reizen.klaar(p, this); return; }
            // Het wachten begint: eerste herinnering klaarzetten en een lopende jacht stoppen.
            if (!wachtNu) { wachtNu = true; herinner = HERINNER_EERST;
                // Ending a hunt here sets jachtGehad, so no second hunt starts. naJacht lets the
                // after-hunt lines count from this tick.
                if (jacht != null) { jacht.stop(p.level().getServer()); jacht = null; jachtGehad = true; naJacht = tik; } }
            // herinner counts down on every waiting tick. The first reminder comes after 1200
            // ticks, and later ones every 6000 ticks.
            if (herinner-- <= 0 && soort != E2Reizen.Vlucht.VRIJ && GuheindeFeature.isGuheinde(p.level())) {
                herinner = HERINNER_DAARNA;
                p.sendSystemMessage(Component.translatable("gui.guhs.einde2_reizen.wacht",
                        Component.translatable("structure.guhs." + structuur))
                        .withStyle(ChatFormatting.GOLD));
            }
            // Een vrije vlucht zonder rijder wordt na 600 tikken opgeruimd.
            if (!rijdt && soort == E2Reizen.Vlucht.VRIJ && tik > 600) {
                // Removes the entry only while it still maps to this journey.
                E2Reizen.REIZEN.remove(p.getUUID(), this);
                ruimOp(p.level().getServer());
            }
            return;
        }
        // Flying again clears the waiting state, so the next stop sets up the first reminder
        // again.
        wachtNu = false;
        teamWacht(p, appa);
        if (jacht != null) {
            // Jacht afgelopen: onthouden wanneer.
            if (!jacht.tick(p, appa, this)) { jacht = null; jachtGehad = true; naJacht = tik; }
        } else if (!jachtGehad && magJacht(appa)) {
            jacht = new Jacht(soort);
            jacht.begin(p, appa, this);
        }
        chat(p, appa);
    }

    /** Een jacht alleen op H1_H2 en H2_H3, na 600 tikken, ver van het doel en na een vijfde van de weg. */
    private boolean magJacht(AppaGuhEntity appa) {
        if (soort != E2Reizen.Vlucht.H1_H2 && soort != E2Reizen.Vlucht.H2_H3) return false;
        // 600 ticks is 30 seconds after the flight began.
        if (tik < 600) return false;
        double rest = horizontaal(appa.position(), doel);
        if (rest <= 280.0) return false;
        // Worked example: with totaal 1000 the rest must be above 280 and at least 200 blocks must
        // be flown, so a hunt can start only while the rest is between 280 and 800.
        if (totaal - rest < totaal * 0.20) return false;
        return GuheindeFeature.isGuheinde(appa.level());
    }

    /** Zegt hooguit één regel tegelijk, met een pauze ertussen en niet tijdens een jacht. */
    private void chat(ServerPlayer p, AppaGuhEntity appa) {
        if (tik - laatsteRegel < PAUZE || jacht != null) return;
        if (soort == E2Reizen.Vlucht.VRIJ) {
            // Vrije vlucht: af en toe een willekeurige regel van wie aan boord is.
            if (tik < volgendeVrij || aanBoord.isEmpty()) return;
            // The next free line comes 560 to 940 ticks later, which is 28 to 47 seconds.
            volgendeVrij = tik + 20 * (28 + p.getRandom().nextInt(20));
            List<Regel> kan = new ArrayList<>();
            for (Regel r : VRIJ) if (magZeggen(p, r.spreker())) kan.add(r);
            if (kan.isEmpty()) return;
            zeg(p, kan.get(p.getRandom().nextInt(kan.size())));
            return;
        }
        List<Regel> regels = REGELS.getOrDefault(soort, List.of());
        double rest = horizontaal(appa.position(), doel);
        for (int i = 0; i < regels.size(); i++) {
            if (gezegd[i]) continue;
            Regel r = regels.get(i);
            boolean nu = switch (r.wanneer) {
                // sec counts in seconds of 20 ticks, so tijd(4, ...) is due from tick 80. tik also
                // counts ticks spent waiting.
                case TIJD     -> tik >= r.sec * 20 && rest > EIND;
                case NA_JACHT -> naJacht >= 0 && tik - naJacht >= r.sec * 20 && rest > EIND;
                case EIND     -> rest <= EIND;
            };
            if (!nu) {
                // Tijdregels die voor het einde niet aan de beurt kwamen vallen weg.
                if (r.wanneer == Wanneer.TIJD && rest <= EIND) gezegd[i] = true;
                continue;
            }
            // A line is marked as said before the speaker check, so a line whose speaker is not
            // aboard is dropped for good and the loop moves on to the next line in the same tick.
            gezegd[i] = true;
            if (!magZeggen(p, r.spreker)) continue;
            zeg(p, r);
            // At most one line per tick; the next one then waits PAUZE ticks.
            return;
        }
    }

    private boolean magZeggen(ServerPlayer p, String spreker) {
        // A line with an empty speaker can always be said.
        if (spreker.isEmpty()) return true;
        // Momo's lines depend on Momo.heeft, not on who is aboard.
        if (spreker.equals("momo")) return Momo.heeft(p);
        E2Team.Lid lid = E2Team.Lid.van(spreker);
        return lid != null && aanBoord.contains(lid);
    }

    private void zeg(ServerPlayer p, Regel r) {
        laatsteRegel = tik;
        // For example, H2_H3 with line 5 gives "gui.guhs.einde2_reizen.chat.h2_h3.5".
        String key = "gui.guhs.einde2_reizen.chat." + soort.name().toLowerCase(Locale.ROOT) + "." + r.n;
        // Momo's regels krijgen geen spreker.
        String spreker = r.spreker.equals("momo") ? "" : r.spreker;
        for (ServerPlayer k : kijkers(p)) E2Reizen.zeg(k, spreker, key);
    }

    /** Stopt een lopende jacht en haalt de team-NPC's van deze reis weg. */
    void ruimOp(@Nullable MinecraftServer server) {
        // The hunt is stopped even when server is null. The NPCs are only removed when a server is
        // given.
        if (jacht != null) { jacht.stop(server); jacht = null; }
        if (server == null) return;
        // Each team id is looked up in every level.
        for (ServerLevel level : server.getAllLevels()) {
            for (UUID id : team) {
                Entity e = level.getEntity(id);
                if (e == null) continue;
                // Eerst van Appa's rug af, dan weg.
                e.stopRiding();
                e.discard();
            }
        }
        team.clear();
        aanBoord.clear();
    }

    /** Een kopie van wie er aan boord zijn. */
    List<E2Team.Lid> aanBoord() { return List.copyOf(aanBoord); }
}
