package nl.qualero.guhs.feature.guhwinter.spellen;

import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.kermiskraam.KermisKraamFeature;

import org.slf4j.Logger;

/** Oliebollen bakken: een minigame op de client. De server houdt per speler een sessie bij,
 *  begrenst de ingestuurde score naar de gespeelde tijd en geeft die door aan wie de ronde startte. */
public final class Oliebollen {
    private static final Logger LOG = LogUtils.getLogger();

    public static final String MINIGAME = "guhwinter_oliebollen";
    /** Vlag: de eenmalige kraambeloning is al gegeven. */
    public static final String VLAG_KRAAM = "oliebollen_kraam";
    public static final int DUUR = 45;
    /** Minstens zó lang moet een ronde duren om te tellen. */
    public static final int MIN_SECONDEN = 3;
    /** Eenmalige beloning bij de kraam. */
    public static final int EERSTE_KRAAM = 5;
    /** Minstens zó veel score nodig voor de eenmalige beloning. */
    public static final int EERSTE_DREMPEL = 50;
    /**
     * spel is the round number. A client report only counts if it carries the same number.
     */
    private record Sessie(int spel, boolean airfryer, long startMs, Consumer<Integer> klaar) {}

    private static final Map<UUID, Sessie> SESSIES = new ConcurrentHashMap<>();
    /**
     * The counter is shared by all players, so round numbers never repeat while the server runs.
     */
    private static final AtomicInteger TELLER = new AtomicInteger();

    private Oliebollen() {
    }

    static void register() {
        // A player counts as busy with this minigame for as long as a session exists.
        Minigames.registerGame(MINIGAME, p -> SESSIES.containsKey(p.getUUID()));
    }

    /** Begint een ronde; de opbrengst landt bij {@code score}. */
    public static void start(ServerPlayer p, Consumer<Integer> score) {
        start(p, false, score);
    }

    /** Begint een ronde, eventueel in de airfryer-versie. Een lopende ronde wordt eerst
     *  afgebroken met score -1. */
    public static void start(ServerPlayer p, boolean airfryer, Consumer<Integer> score) {
        // The old session is removed before its callback gets -1, so it can't also be finished by
        // a late client report.
        Sessie oud = SESSIES.remove(p.getUUID());
        if (oud != null) {
            roep(oud, -1);
        }
        int spel = TELLER.incrementAndGet();
        SESSIES.put(p.getUUID(), new Sessie(spel, airfryer, System.currentTimeMillis(), score));
        Minigames.startKeeping(p);
        PacketDistributor.sendToPlayer(p, new SpellenPayloads.OlieOpen(spel, airfryer, p.getRandom().nextLong()));
    }

    public static boolean bezig(ServerPlayer p) {
        return SESSIES.containsKey(p.getUUID());
    }

    private static void roep(Sessie s, int score) {
        // A failing callback is only logged. The session has already been removed by then, so
        // cleanup stands.
        try {
            s.klaar().accept(score);
        } catch (RuntimeException e) {
            LOG.warn("Guhwinter oliebollen: the score callback failed", e);
        }
    }

    /** De hoogste score die na zoveel milliseconden spelen geloofwaardig is. */
    public static int maxVoorTijd(long ms) {
        // Below 40 s the cap is ms * 100 / 45,000 + 5, with a maximum of 100. For example, 9,000
        // ms allows 25. At 40 s the formula would give only 93, so from there on the full 100 is
        // allowed.
        if (ms >= 40000L) {
            return 100;
        }
        return (int) Math.min(100, Math.max(0, ms * 100 / (DUUR * 1000L) + 5));
    }

    /** De client meldt dat de ronde voorbij is. */
    static void klaar(ServerPlayer p, int spel, int score, boolean klaar) {
        Sessie s = SESSIES.get(p.getUUID());
        // Een bericht voor een oude of onbekende ronde wordt genegeerd.
        if (s == null || s.spel() != spel) {
            return;
        }
        // The session is removed before scoring, so a repeated report for the same round is
        // ignored.
        SESSIES.remove(p.getUUID());
        Minigames.forget(p);
        long ms = System.currentTimeMillis() - s.startMs();
        // Korter dan MIN_SECONDEN telt niet (-1); anders wordt de score begrensd naar de gespeelde tijd.
        int telt = ms < MIN_SECONDEN * 1000L ? -1 : Math.max(0, Math.min(score, maxVoorTijd(ms)));
        if (telt >= 0) {
            SpellenData.get(p.level().getServer()).zet(p, "oliebollen", telt);
        }
        roep(s, telt);
    }

    /** De speler is weg: een lopende ronde wordt afgebroken met score -1. */
    static void vergeet(ServerPlayer p) {
        Sessie s = SESSIES.remove(p.getUUID());
        if (s != null) {
            roep(s, -1);
        }
    }

    /**
     * This drops every session without calling any callback.
     */
    static void vergeetAlles() {
        SESSIES.clear();
    }

    /** Rechtsklik op de kraam: start een ronde (alleen rond oudjaar) en beloont de opbrengst
     *  met oliebollen. */
    public static void bijKraam(ServerPlayer p) {
        if (!SpelBrug.oudjaar(p.level().getServer())) {
            p.sendSystemMessage(Component.translatable("AFGELOPEN".equals(SpelBrug.fase(p.level().getServer()))
                    ? "gui.guhs.guhwinter_spellen.voorbij" : "gui.guhs.guhwinter_spellen.olie.nog_niet")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        if (Minigames.busyElsewhere(p, MINIGAME)) {
            p.sendSystemMessage(Component.translatable("gui.guhs.guhwinter_spellen.bezig").withStyle(ChatFormatting.GRAY));
            return;
        }
        start(p, false, score -> beloonKraam(p, score));
    }

    private static void beloonKraam(ServerPlayer p, int score) {
        // -1 means the round was aborted or too short, so nothing is given.
        if (score < 0 || p.hasDisconnected()) {
            return;
        }
        // One oliebol per 25 points, so 74 gives 2 and anything under 25 gives none.
        int bollen = score / 25;
        if (bollen > 0) {
            Minigames.give(p, new ItemStack(KermisKraamFeature.OLIEBOLLEN.get(), bollen));
            p.sendSystemMessage(Component.translatable("gui.guhs.guhwinter_spellen.olie.kraam", score, bollen)
                    .withStyle(ChatFormatting.GOLD));
        } else {
            p.sendSystemMessage(Component.translatable("gui.guhs.guhwinter_spellen.olie.kraam_niets", score)
                    .withStyle(ChatFormatting.GRAY));
        }
        // Eenmalige beloning zodra de score de drempel haalt.
        SpellenData data = SpellenData.get(p.level().getServer());
        if (score >= EERSTE_DREMPEL && !data.vlag(p.getUUID(), VLAG_KRAAM)) {
            // The flag is set before geef, so the one-off reward is not retried even if geef
            // returns false.
            data.zetVlag(p.getUUID(), VLAG_KRAAM, true);
            if (SpelBrug.geef(p, EERSTE_KRAAM)) {
                p.sendSystemMessage(Component.translatable("gui.guhs.guhwinter_spellen.olie.noten", EERSTE_KRAAM)
                        .withStyle(ChatFormatting.YELLOW));
            }
        }
    }
}
