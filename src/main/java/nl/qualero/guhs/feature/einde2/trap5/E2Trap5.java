/*
 * Tracks the machine story line and moves a player through its nine steps as project flags get
 * set. The static lijn is filled by registreerLijn, and meld and vooruit do nothing while it is
 * null, so registration must happen before any report. meld records a flag once, grants the
 * advancement and, if the line is open and started, shows a message, sound and particles. It then
 * calls vooruit, which uses stapGedaan and projectVan to walk past every step whose work is
 * already done. nodig and doel give the line its progress counters and target place.
 */
package nl.qualero.guhs.feature.einde2.trap5;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.verhaal.E2Verhaal;
import nl.qualero.guhs.feature.gids.GidsFeature;
import nl.qualero.guhs.feature.gids.VerhaalStand;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Doel;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Einde 2 — trap 5, Werktuigguh: een verhaallijn over machines. De stappen gaan vanzelf verder
 * zodra de bijbehorende projectvlaggen gezet zijn (zie {@link #meld} en {@link #vooruit}).
 */
public final class E2Trap5 {
    private E2Trap5() {}

    public static final String LIJN = "werktuigguh";

    // Stappen.
    public static final int S_PRAAT = 0;
    public static final int S_ZENDER = 1;
    public static final int S_TERMINAL = 2;
    public static final int S_BESTEL = 3;
    public static final int S_POORTBUIS = 4;
    public static final int S_THUISPOORT = 5;
    public static final int S_ELEMENTEN = 6;
    public static final int S_BRONNEN = 7;
    public static final int S_TERUG = 8;
    /**
     * Number of steps handed to the line, one more than the highest index S_TERUG.
     */
    public static final int STAPPEN = 9;

    // Projectvlaggen.
    public static final String P_ZENDER = "p_zender";
    public static final String P_TERMINAL = "p_terminal";
    public static final String P_BESTEL = "p_bestel";
    public static final String P_POORTBUIS = "p_poortbuis";
    public static final String P_THUISPOORT = "p_thuispoort";
    public static final String P_LUCHT = "p_lucht";
    public static final String P_WATER = "p_water";
    public static final String P_AARDE = "p_aarde";
    public static final String P_VUUR = "p_vuur";
    public static final String P_ENDERGUHRAD = "p_enderguhrad";
    public static final String P_KOMEET = "p_komeet";
    /**
     * S_ELEMENTEN counts as done only when all four of these flags are set; nodig shows how many
     * of them are.
     */
    public static final List<String> ELEMENTEN = List.of(P_LUCHT, P_WATER, P_AARDE, P_VUUR);

    static final String E_PLAN = "plan";
    static final String E_KIT = "kit_";
    static final String E_BELONING = "beloning";

    /** Client-kant: of de deur open is; niet opgeslagen. */
    public static volatile boolean klantOpen = false;

    /** Ontwikkelschakelaar: opent de deur voor iedereen. */
    static volatile boolean devOpen = false;

    /**
     * Key in the saved quest data; once it is true, doel gives no target for S_BRONNEN.
     */
    public static final String KOMEET_GEPAKT = "guhs_einde2_trap5_machines_komeet";

    private static Verhaallijn lijn;

    public static Verhaallijn lijn() {
        return lijn;
    }

    static void registreerLijn() {
        // The reward lambdas read lijn when they run, which is after this assignment, so
        // lijn.klaar sees the registered line.
        lijn = Verhaallijn.maak(LIJN, "techniek")
                .stappen(STAPPEN)
                .icoon("guhs:vadszender")
        .doelregel(true)
                .nodig(E2Trap5::nodig)
                .beloningen(p -> List.of(
                        Verhaallijn.beloning("guhs:einde2_trap5_machines_bouwplan", heeftPlan(p)),
                        Verhaallijn.beloning("guhs:einde2_trap5_machines_diploma", lijn.klaar(p)),
                        Verhaallijn.beloning("guhs:thuispoort", "gui.guhs.einde2_trap5_machines.beloning.thuispoort", lijn.klaar(p))))
                .doel(E2Trap5::doel)
                .registreer();
    }

    /** Of de speler het bouwplan al heeft. */
    private static boolean heeftPlan(ServerPlayer p) {
        // A missing key counts as not having the plan.
        return GuhQuests.saved(p).getBooleanOr("guhs_werktuigguh_e_plan", false);
    }

    /** De finale van Einde 2 is klaar. */
    public static boolean open(ServerPlayer p) {
        return E2Verhaal.finaleKlaar(p);
    }

    /** Is het technische deel open? (client: {@link #klantOpen}; server: voortgang.) */
    public static boolean deurOpen(Player p) {
        // The developer switch is checked first, so it opens the door on client and server alike.
        if (devOpen) {
            return true;
        }
        if (p.level().isClientSide()) {
            return klantOpen;
        }
        // On the server side, a player that is not a ServerPlayer gets a closed door.
        return p instanceof ServerPlayer sp && open(sp);
    }

    /** De projectvlag van een stap, of null voor stappen zonder eigen vlag. */
    static @Nullable String projectVan(int stap) {
        // S_PRAAT, S_ELEMENTEN, S_BRONNEN and S_TERUG fall to null here; stapGedaan handles the
        // two flag groups itself.
        return switch (stap) {
            case S_ZENDER -> P_ZENDER;
            case S_TERMINAL -> P_TERMINAL;
            case S_BESTEL -> P_BESTEL;
            case S_POORTBUIS -> P_POORTBUIS;
            case S_THUISPOORT -> P_THUISPOORT;
            default -> null;
        };
    }

    /** Is het werk van deze stap al af, volgens de projectvlaggen. */
    static boolean stapGedaan(ServerPlayer p, int stap) {
        // S_BRONNEN needs both the enderguhrad flag and the komeet flag.
        if (stap == S_ELEMENTEN) {
            return ELEMENTEN.stream().allMatch(f -> lijn.vlag(p, f));
        } else if (stap == S_BRONNEN) {
            return lijn.vlag(p, P_ENDERGUHRAD) && lijn.vlag(p, P_KOMEET);
        }
        String f = projectVan(stap);
        // A step without its own flag is never done here, so S_PRAAT and S_TERUG never pass
        // automatically.
        return f != null && lijn.vlag(p, f);
    }

    /** Server-zijde: een project is opgeleverd. */
    public static void meld(@Nullable ServerPlayer p, String project) {
        // Without a player or a registered line the report is dropped, and vooruit is not called
        // either.
        if (p == null || lijn == null) return;
        // A flag is recorded and rewarded only the first time; a repeat report skips to vooruit.
        if (!lijn.vlag(p, project)) {
            lijn.vlag(p, project, true);
            GuhAdvancements.grant(p, "einde2_trap5_machines_" + project);
            // The flag is stored even before the finale is done or the line is begun, so vooruit
            // can pass the step later.
            if (open(p) && lijn.begonnen(p)) {
                p.sendSystemMessage(Component.translatable("gui.guhs.einde2_trap5_machines.project." + project)
                        .withStyle(ChatFormatting.GOLD));
                if (p.level() instanceof ServerLevel sl) {
                    sl.playSound(null, p.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.5f, 1.4f);
                    Schijn.deeltjes(p, ParticleTypes.HAPPY_VILLAGER,
                            p.position().add(0, 1.2, 0), 12, 0.5, 0);
                }
            }
        }
        // Called on every report, also for a flag that was already set.
        vooruit(p);
    }

    /** Zet de lijn stap voor stap door zolang de huidige stap al af is. */
    public static void vooruit(ServerPlayer p) {
        if (lijn == null || !open(p)) return;
        int stap = lijn.stap(p);
        // Starts only from step 1, so S_PRAAT never passes by itself, and stops after S_BRONNEN,
        // before S_TERUG. The loop also stops when verder returns false. For example, at step 1
        // with p_zender and p_terminal set but not p_bestel: step 1 goes to 2, step 2 goes to 3,
        // and step 3 stops the loop.
        while (stap >= 1 && stap <= S_BRONNEN && stapGedaan(p, stap) && lijn.verder(p, stap)) {
            stap++;
            // Passing S_THUISPOORT inside this loop gives the halfway guide entry.
            if (stap == S_ELEMENTEN) {
                GidsFeature.grant(p, "guheinde/einde2_trap5_machines_halverwege");
            }
        }
    }

    private static List<VerhaalStand.Nodig> nodig(ServerPlayer p, int stap) {
        if (stap == S_ELEMENTEN) {
            // For example, with water, earth and fire set, this shows 3 of 4.
            int n = (int) ELEMENTEN.stream().filter(f -> lijn.vlag(p, f)).count();
            return List.of(Verhaallijn.nodig("guhs:vuurkorf", "gui.guhs.einde2_trap5_machines.nodig.elementen", n, ELEMENTEN.size()));
        } else if (stap == S_BRONNEN) {
            return List.of(
                    Verhaallijn.nodig("guhs:enderguhrad", "gui.guhs.einde2_trap5_machines.nodig.enderguhrad", lijn.vlag(p, P_ENDERGUHRAD) ? 1 : 0, 1),
                    Verhaallijn.nodig("guhs:komeetkern", "gui.guhs.einde2_trap5_machines.nodig.komeetkern", lijn.vlag(p, P_KOMEET) ? 1 : 0, 1));
        }
        return List.of();
    }

    /** De doelplek van de huidige stap, of null. */
    private static @Nullable Doel doel(ServerPlayer p, int stap) {
        // Without a server or a guheinde level, no step has a target.
        ServerLevel guheinde = p.level().getServer() == null ? null
                : p.level().getServer().getLevel(GuheindeFeature.GUHEINDE);
        if (guheinde == null) return null;
        return switch (stap) {
            case S_PRAAT, S_TERUG -> {
                // The target is given only when the place is already known in guheinde; otherwise
                // it is null.
                BlockPos pos = Plekken.bekend(guheinde, "zuidelijke_luchttempel")
                        ? Plekken.wereld(guheinde, "zuidelijke_luchttempel", "werktuigguh") : null;
                yield pos == null ? null
                        : Doel.plek(GuheindeFeature.GUHEINDE, pos,
                        Component.translatable("gui.guhs.einde2_trap5_machines.doel.werkplaats"));
            }
            case S_BRONNEN -> {
                // Once the komeet is taken, the bronnen step points nowhere.
                if (GuhQuests.saved(p).getBooleanOr(KOMEET_GEPAKT, false)) yield null;
                BlockPos pos = Plekken.bekend(guheinde, "vuurnatie_hoofdstad")
                        ? Plekken.wereld(guheinde, "vuurnatie_hoofdstad", "komeetscherf") : null;
                yield pos == null ? null
                        : Doel.plek(GuheindeFeature.GUHEINDE, pos,
                        Component.translatable("gui.guhs.einde2_trap5_machines.doel.komeet"));
            }
            // All other steps have no target place.
            default -> null;
        };
    }
}
