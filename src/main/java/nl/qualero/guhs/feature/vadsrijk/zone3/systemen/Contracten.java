package nl.qualero.guhs.feature.vadsrijk.zone3.systemen;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;

import org.slf4j.Logger;

/**
 * <h2>JACHTCONTRACTEN</h2>
 *
 * <p>Elke dag staan {@value #PER_DAG} contracten op het bord (dagzaad-keuze).
 * Een verslagen doelwit geeft XP, munten en penningen, met een kleine kans
 * ({@value #VEERKANS}) op een gouden veer. Het spawnen loopt via de
 * z3-wezens-module ({@code Z3Contracten}), die via reflectie wordt gekoppeld.</p>
 */
public final class Contracten {
    private Contracten() {}

    public static final int MIN_LEVEL = 45;
    public static final int PER_DAG = 2;
    public static final int PENNINGEN = 25;
    public static final double VEERKANS = 0.03;

    /** Alle mogelijke doelwitten van een contract. */
    public static final List<String> DOELWITTEN = List.of(
            "ouwe_rotkeiler", "moeder_wesp", "de_harsreus",
            "kapitein_kaaskop", "grootvader_rups", "de_stille_ziener",
            "slangenkoningin_sapsie", "bramzwijn_de_brede");

    /** Spawnt het doelwit voor de speler; true als dat lukte. */
    public static volatile BiFunction<ServerPlayer, String, Boolean> SPAWN =
            (p, id) -> false;

    private static final Logger LOG = LogUtils.getLogger();

    /** De contracten op het bord voor vandaag (zaad uit {@link Z3Data#dag}). */
    public static List<String> vandaag() {
        // The seed depends only on the day value, so every call on the same day gives the same
        // board. The multiplication is done in long.
        RandomSource r = RandomSource.create(Z3Data.dag().hashCode() * 7919L + 13L);
        // Drawing from a copy and removing each pick keeps the two targets distinct. PER_DAG must
        // stay at most DOELWITTEN.size().
        List<String> pool = new java.util.ArrayList<>(DOELWITTEN);
        List<String> l = new java.util.ArrayList<>();
        while (l.size() < PER_DAG) l.add(pool.remove(r.nextInt(pool.size())));
        return l;
    }

    /** Actief contract in de tag ("" wanneer geen). */
    public static String actief(ServerPlayer p) {
        return Z3Data.tag(p).getStringOr("contract", "");
    }

    public static String naamKey(String id) {
        return "vadsrijk.z3.systemen.contract." + id;
    }

    /** Neemt het contract; geeft een msg-sleutel terug.
     *  Wordt geweigerd als level &lt;45, het contract niet van vandaag is of
     *  het spawnen niet lukt. */
    public static String neem(ServerPlayer p, String id) {
        // Order of refusals: level first, then today's board, then spawn. The contract is only
        // written once the spawn has succeeded.
        if (Spelers.level(p) < MIN_LEVEL) return "vadsrijk.z3.systemen.contract.te_laag";
        if (!vandaag().contains(id)) return "vadsrijk.z3.systemen.contract.niet_vandaag";
        // Any non-TRUE result, including null, counts as a failed spawn.
        if (!Boolean.TRUE.equals(SPAWN.apply(p, id)))
            return "vadsrijk.z3.systemen.contract.verstopt";
        Z3Data.tag(p).putString("contract", id);
        p.level().playSound(null, p.blockPosition(),
                net.minecraft.sounds.SoundEvents.VILLAGER_WORK_CARTOGRAPHER,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.8F, 1.0F);
        return "vadsrijk.z3.systemen.contract.genomen";
    }

    /** Beloont de speler als het verslagen doelwit zijn actieve contract was. */
    public static void verslagen(ServerPlayer p, String id) {
        CompoundTag t = Z3Data.tag(p);
        // A kill of anything other than the active contract gives nothing.
        if (!id.equals(t.getStringOr("contract", ""))) return;
        // Cleared before any reward is paid, so a second report for the same target pays nothing.
        t.putString("contract", "");
        int lv = Spelers.level(p);
        Spelers.geefXpDoel(p, Z3Xp.contract(lv), "contract", ZonePoort.zoneTop(3));
        // Example: level 50 gives 300 + 500 = 800 coins.
        Spelers.geefMunten(p, 300L + 10L * lv);
        Z3Data.geefPenningen(p, PENNINGEN);
        p.sendSystemMessage(Component.translatable("vadsrijk.z3.systemen.contract.klaar",
                        Component.translatable(naamKey(id)), PENNINGEN)
                .withStyle(ChatFormatting.GOLD));
        // kleine kans op een gouden veer
        if (p.getRandom().nextDouble() < VEERKANS) GoudenVeren.geef(p, 1);
        Spelers.sync(p);
    }

    /** Het doelwit is vertrokken: het contract vervalt voor de betrokken spelers. */
    public static void vertrokken(String id, List<UUID> spelers, MinecraftServer server) {
        for (UUID u : spelers) {
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            if (p == null || !id.equals(actief(p))) continue;
            Z3Data.tag(p).putString("contract", "");
            p.sendSystemMessage(Component.translatable("vadsrijk.z3.systemen.contract.weg",
                    Component.translatable(naamKey(id))).withStyle(ChatFormatting.GRAY));
        }
    }

    // ================================================================
    //  Z3-WEZENS HANDSHAKE
    // ================================================================

    @SuppressWarnings({"unchecked", "rawtypes"})
    static void koppel(Supplier<MinecraftServer> server) {
        try {
            Class<?> c = Class.forName(
                    "nl.qualero.guhs.feature.vadsrijk.zone3.wezens.Z3Contracten");
            java.lang.reflect.Method spawn = c.getMethod("spawnElite",
                    ServerPlayer.class, String.class);
            // The hook returns true only when spawnElite returns a non-null object. A reflection
            // failure is logged and counts as a failed spawn.
            SPAWN = (p, id) -> {
                try { return spawn.invoke(null, p, id) != null; }
                catch (ReflectiveOperationException e) {
                    LOG.warn("z3-systemen: Z3Contracten.spawnElite failed", e);
                    return false;
                }
            };
            java.lang.reflect.Field v = c.getField("VERSLAGEN");
            ((List) v.get(null)).add(
                    (java.util.function.BiConsumer) (java.util.function.BiConsumer<ServerPlayer, String>) Contracten::verslagen);
            java.lang.reflect.Field w = c.getField("VERTROKKEN");
            ((List) w.get(null)).add((java.util.function.BiConsumer) (java.util.function.BiConsumer<String, List>) (id, l) -> {
                // The server is fetched when the event fires, not during wiring. With no server,
                // the event is ignored.
                MinecraftServer s = server.get();
                if (s != null) vertrokken(id, (List<UUID>) l, s);
            });
            LOG.info("z3-systemen: hunting contracts wired to z3-wezens Z3Contracten");
        } catch (ClassNotFoundException e) {
            // module missing → SPAWN stays false; the board still reads.
        } catch (ReflectiveOperationException | ClassCastException e) {
            LOG.warn("z3-systemen: could not wire Z3Contracten", e);
        }
    }
}
