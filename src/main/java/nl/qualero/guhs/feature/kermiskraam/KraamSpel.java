package nl.qualero.guhs.feature.kermiskraam;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModItems;

/**
 * De kermisspellen aan de serverkant: wachttijd, lopende rondes en prijzen.
 *
 * <p>Het spel leeft op de client, de tijd en de buit op de server. De
 * wachttijd staat dus ook op de server.
 */
public final class KraamSpel {

    public static final int WACHT = 900;
    public static final int KORTST = 10;
    public static final int LANGST = 20 * 180;
    static final double BIJ = 12.0;
    private static final String T = "gui.guhs.kermiskraam.";

    public enum Start {
        OK, WACHT
    }

    public record Prijs(int bonnen, int knabbels) {}

    record Ronde(Kraam kraam, BlockPos blok, long seed, long begin) {}

    private static final Map<UUID, Ronde> RONDES = new ConcurrentHashMap<>();
    private static final Map<UUID, Map<Kraam, Long>> VOLGENDE = new ConcurrentHashMap<>();

    private KraamSpel() {}

    /** Score omzetten naar buit: 2 bonnen, 1 bon of een troost-knabbel; een negatieve score levert niets. */
    public static Prijs prijs(Kraam kraam, int score) {
        if (score < 0) {
            return new Prijs(0, 0);
        }
        if (score >= kraam.hoogste) {
            return new Prijs(2, 0);
        }
        if (score * 2 >= kraam.hoogste) {
            return new Prijs(1, 0);
        }
        return new Prijs(0, 1);
    }

    /** Probeert een ronde te beginnen, tenzij de wachttijd voor dit kraam nog loopt. */
    public static Start start(ServerPlayer p, Kraam kraam, BlockPos blok) {
        var nu = p.level().getGameTime();

        var tijden = VOLGENDE.computeIfAbsent(p.getUUID(), u -> new ConcurrentHashMap<>());
        var vanaf = tijden.getOrDefault(kraam, 0L);
        if (vanaf > nu) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.kermiskraam.wacht", (vanaf - nu + 19) / 20));
            return Start.WACHT;
        }
        tijden.put(kraam, nu + WACHT);

        var seed = p.getRandom().nextLong();
        RONDES.put(p.getUUID(), new Ronde(kraam, blok.immutable(), seed, nu));
        PacketDistributor.sendToPlayer(p, new KraamPayloads.Open(kraam.id, seed));
        return Start.OK;
    }

    /** Vergeet de ronde en de wachttijden van deze speler. */
    static void vergeet(ServerPlayer p) {
        RONDES.remove(p.getUUID());
        VOLGENDE.remove(p.getUUID());
    }

    /** Seed van de lopende ronde, of 0 als er geen is. */
    static long seed(ServerPlayer p) {
        var r = RONDES.get(p.getUUID());
        return r == null ? 0L : r.seed();
    }

    /** Schuift het begin van de lopende ronde {@code ticks} tikken terug. */
    static void spoel(ServerPlayer p, int ticks) {
        RONDES.computeIfPresent(p.getUUID(), (u, r) -> new Ronde(r.kraam(), r.blok(), r.seed(), r.begin() - ticks));
    }

    /** De client meldt dat hij klaar is. */
    public static Prijs klaar(ServerPlayer p, long seed, int score) {
        var r = RONDES.get(p.getUUID());
        if (r == null || r.seed() != seed) {
            return null; // geen ronde, of een oude seed
        }
        RONDES.remove(p.getUUID());

        var duur = p.level().getGameTime() - r.begin();
        if (duur < KORTST || duur > LANGST || !p.blockPosition().closerThan(r.blok(), BIJ)) {
            return null; // te snel, te traag of te ver van het kraam
        }

        score = Math.min(score, r.kraam().hoogste);
        var prijs = prijs(r.kraam(), score);
        if (score < 0) {
            return prijs;
        }

        var uit = prijs.bonnen() > 0
                ? new ItemStack(ModItems.KERMISBON.get(), prijs.bonnen())
                : new ItemStack(ModItems.KAAS_KNABBELS.get(), prijs.knabbels());
        p.getInventory().placeItemBackInInventory(uit);

        var top = score >= r.kraam().hoogste;
        p.sendOverlayMessage(Component.translatable("gui.guhs.kermiskraam."
                + (top ? "prijs.perfect" : prijs.bonnen() > 0 ? "prijs.bon" : "prijs.troost")));

        advancement(p, "kermiskraam_gespeeld");
        if (top) {
            perfect(p, r.kraam());
        }
        return prijs;
    }

    private static void perfect(ServerPlayer p, Kraam kraam) {
        var saved = GuhQuests.saved(p);
        var g = saved.getCompoundOrEmpty(PERFECT);
        g.putBoolean(kraam.id, true);
        saved.put(PERFECT, g);

        var alle = true;
        for (var k : Kraam.values()) {
            alle &= !k.isSpel() || g.getBooleanOr(k.id, false);
        }
        if (alle) {
            advancement(p, "kermiskraam_alle_perfect");
        }
    }

    static void advancement(ServerPlayer p, String naam) {
        var holder = p.level().getServer().getAdvancements().get(Guhs.id("quest/" + naam));
        if (holder == null) {
            return; // advancement ontbreekt in de data
        }
        var progress = p.getAdvancements().getOrStartProgress(holder);
        for (var criterium : progress.getRemainingCriteria()) {
            p.getAdvancements().award(holder, criterium);
        }
    }

    static final String PERFECT = "guhs_kermiskraam_perfect";
}
