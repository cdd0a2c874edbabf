package nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import nl.qualero.guhs.feature.vadsrijk.karakter.Karakter;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelKern;
import nl.qualero.guhs.world.TikWacht;

import org.slf4j.Logger;

/**
 * Base for a zone-9 game. Each player has at most one running game, held in BEZIG. stop() is the
 * only way out, and it frees both this map and the shared Z8SpelKern slot.
 */
public abstract class Z9Taak {

    static final Logger LOG = LogUtils.getLogger();

    public static final String K = "vadsrijk.z9spelen.";

    private static final Map<UUID, Z9Taak> BEZIG = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> ZACHT = new ConcurrentHashMap<>();
    private static boolean eenmaal;

    public final String spel;
    protected final Vec3 midden;
    protected final double straal;
    protected int tik;
    private boolean weg;

    /** Testmodus: {@link #inRijk} is dan altijd waar. */
    public static boolean test;

    protected Z9Taak(String spel, Vec3 midden, double straal) {
        this.spel = spel;
        this.midden = midden;
        this.straal = straal;
    }

    /** Eén speltik voor {@code p}. Geeft {@code true} als het spel klaar is. */
    protected abstract boolean stap(ServerPlayer p);

    /** Rondt het spel van {@code p} af, met {@code reden}. */
    protected void klaar(ServerPlayer p, Z9Stop reden) {}

    /** Start-effecten voor {@code p}; {@link Z8SpelKern#begin} is dan al gedaan. */
    protected void begin(ServerPlayer p) {}

    @Nullable
    public static Z9Taak van(Player p) {
        return BEZIG.get(p.getUUID());
    }

    public static boolean bezig(Player p) {
        return BEZIG.containsKey(p.getUUID());
    }

    /** {@code true} als de speler precies dit spel (id) nú speelt. */
    public static boolean bezig(Player p, String spel) {
        Z9Taak t = van(p);
        return t != null && t.spel.equals(spel);
    }

    /**
     * Waarom de speler nu geen spel mag beginnen, als vertaalsleutel; {@code null} als het mag.
     */
    @Nullable
    public static String magNiet(ServerPlayer p) {
        // A running zone-8 game blocks a zone-9 start too, because both share the Z8SpelKern slot.
        if (bezig(p) || Z8SpelKern.bezig(p)) return K + "bezig";
        if (RijkScenes.bezig(p) || !p.isAlive() || p.isSpectator() || p.isPassenger()) return K + "nu_niet";
        return null;
    }

    /** Start spel {@code t} voor {@code p}; weigert als hij niet mag. */
    public static boolean start(ServerPlayer p, Z9Taak t) {
        String nee = magNiet(p);
        if (nee != null) {
            p.sendOverlayMessage(Component.translatable(nee).withStyle(ChatFormatting.GOLD));
            return false;
        }
        // Claims the shared slot under "z9_" plus the id. The game is recorded only once this
        // succeeds.
        if (!Z8SpelKern.begin(p, "z9_" + t.spel)) return false;
        BEZIG.put(p.getUUID(), t);
        try {
            t.begin(p);
        } catch (RuntimeException ex) {
            LOG.warn("z9 spelen: {} did not start", t.spel, ex);
            stop(p, Z9Stop.FOUT);
            return false;
        }
        // begin() may itself call stop(). In that case the player is no longer busy and start
        // reports false.
        return bezig(p);
    }

    /** Stopt het spel van {@code p} (idempotent), met {@code reden}. */
    public static void stop(ServerPlayer p, Z9Stop reden) {
        // Removing first makes a second stop(), including one called from inside klaar(), find
        // nothing and return.
        Z9Taak t = BEZIG.remove(p.getUUID());
        if (t == null) return;
        // The shared slot is freed even when klaar() is skipped below.
        Z8SpelKern.einde(p.getUUID());
        // klaar() runs at most once per instance, even if the same instance is passed to start()
        // again.
        if (t.weg) return;
        t.weg = true;
        try {
            t.klaar(p, reden);
        } catch (RuntimeException ex) {
            LOG.warn("z9 spelen: {} did not end cleanly ({})", t.spel, reden, ex);
        }
    }

    /** Stopt zowel het spel als de effecten van {@code p}. */
    public static void stopAlles(ServerPlayer p, Z9Stop reden) {
        stop(p, reden);
        Z9Effect.stopAlles(p, reden);
    }

    /**
     * Beschermt {@code p} {@code duurTicks} lang tegen valschade; de eerstvolgende val
     * binnen die tijd wordt in {@link #init} onschadelijk gemaakt.
     */
    public static void zacht(ServerPlayer p, int duurTicks) {
        ZACHT.put(p.getUUID(), p.level().getGameTime() + duurTicks);
        p.resetFallDistance();
    }

    /** Is {@code p} nû (nog) tegen valschade beveiligd? */
    public static boolean valtZacht(ServerPlayer p) {
        Long t = ZACHT.get(p.getUUID());
        return t != null && p.level().getGameTime() <= t;
    }

    public static synchronized void init() {
        // Listeners are registered only once. The method is synchronized so two callers cannot
        // both pass this check.
        if (eenmaal) return;
        eenmaal = true;

        TikWacht.post("Z9Taak", e -> tick(e.getServer()));

        Haken.FLAUW.add(p -> stopAlles(p, Z9Stop.FLAUW));

        Haken.BINNEN.add((p, in) -> {
            if (!in) stopAlles(p, Z9Stop.DIMENSIE);
        });

        Karakter.VOOR_WISSEL.add(p -> stopAlles(p, Z9Stop.PERSONAGE));

        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                stopAlles(p, Z9Stop.UITGELOGD);
                // Fall protection is dropped only here, on server stop, or on the first protected
                // landing.
                ZACHT.remove(p.getUUID());
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) stopAlles(p, Z9Stop.DIMENSIE);
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> {
            for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) stopAlles(p, Z9Stop.SERVER);
            // Clears entries of players no longer in the player list, which the loop above cannot
            // reach.
            BEZIG.clear();
            ZACHT.clear();
        });

        // een zacht landende speler geen hartje valschade
        NeoForge.EVENT_BUS.addListener((LivingFallEvent e) -> {
            // The first fall inside the window uses up the protection, however short that fall is.
            if (e.getEntity() instanceof ServerPlayer p && valtZacht(p)) {
                e.setDistance(0.0);
                e.setDamageMultiplier(0.0F);
                ZACHT.remove(p.getUUID());
            }
        });
    }

    static void tick(MinecraftServer s) {
        // kopie: een stap kan zelf stop() roepen (halverwege de lus)
        for (Map.Entry<UUID, Z9Taak> e : new ArrayList<>(BEZIG.entrySet())) {
            // An offline player has no ServerPlayer, so klaar() cannot be called. The entry is
            // only dropped.
            ServerPlayer p = s.getPlayerList().getPlayer(e.getKey());
            if (p == null) {
                // speler is offline: alleen opruimen, zonder klaar()
                BEZIG.remove(e.getKey());
                Z8SpelKern.einde(e.getKey());
                continue;
            }
            stapVan(p, e.getValue());
        }
        // de effecten lopen ook zonder spel verder
        Z9Effect.tick(s);
    }

    public static void stapVan(ServerPlayer p, Z9Taak t) {
        // Order matters: death wins over a scene, and a scene wins over leaving the area, so the
        // reason is the first that applies.
        if (!p.isAlive()) {
            stop(p, Z9Stop.FLAUW);
            return;
        }
        if (RijkScenes.bezig(p)) {
            stop(p, Z9Stop.SCENE);
            return;
        }
        double dx = p.getX() - t.midden.x;
        double dz = p.getZ() - t.midden.z;
        // hoogte is ruim: alleen "ongeveer dezelfde verdieping"
        if (dx * dx + dz * dz > t.straal * t.straal || Math.abs(p.getY() - t.midden.y) > t.straal + 30) {
            stop(p, Z9Stop.WEG);
            return;
        }
        // Incremented before stap(), so the first step sees tik == 1.
        t.tik++;
        boolean af;
        try {
            af = t.stap(p);
        } catch (RuntimeException ex) {
            LOG.warn("z9 spelen: {} stopped", t.spel, ex);
            stop(p, Z9Stop.FOUT);
            return;
        }
        if (af) stop(p, Z9Stop.KLAAR);
    }

    /* ----------------------------------------------------- hulpen voor scènes -- */

    /** De wereld van {@code p}. */
    public static net.minecraft.server.level.ServerLevel level(ServerPlayer p) {
        return p.level();
    }

    /** Boodschap (balk) aan {@code p}. */
    public static void balk(ServerPlayer p, net.minecraft.network.chat.Component c) {
        p.sendOverlayMessage(c);
    }

    /** Vertaalde boodschap (balk) aan {@code p}. */
    public static void balk(ServerPlayer p, String sleutel, Object... args) {
        p.sendOverlayMessage(Component.translatable("vadsrijk.z9spelen." + sleutel, args)
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /** Systeem-boodschap (chat) aan {@code p}, vertaald. */
    public static void zeg(ServerPlayer p, String sleutel, Object... args) {
        p.sendSystemMessage(Component.translatable("vadsrijk.z9spelen." + sleutel, args)
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /** Speelt een geluid (categorie platen) voor alléén {@code p} af. */
    public static void geluid(ServerPlayer p, net.minecraft.core.Holder<SoundEvent> s, float volume, float toon) {
        try {
            // The packet goes to p alone, so no other player hears it. Players without a
            // connection are skipped, and send failures are ignored.
            if (p.connection != null) p.connection.send(new ClientboundSoundPacket(s, SoundSource.RECORDS,
                    p.getX(), p.getY(), p.getZ(), volume, toon, p.getRandom().nextLong()));
        } catch (RuntimeException ignored) {}
    }

    public static void geluid(ServerPlayer p, SoundEvent s, float volume, float toon) {
        geluid(p, net.minecraft.core.Holder.direct(s), volume, toon);
    }

    /** Wervelt deeltjes rond {@code v}, voor alléén {@code p}. */
    public static void vonk(ServerPlayer p, ParticleOptions deeltje, Vec3 v, int aantal, double spreiding, double snel) {
        try {
            // Sent to p only. The long-distance flag keeps the particles visible far from p.
            level(p).sendParticles(p, deeltje, true, true, v.x, v.y, v.z, aantal, spreiding, spreiding, spreiding, snel);
        } catch (RuntimeException ignored) {}
    }

    /** Zet {@code p} op {@code v} neer, met kijkrichting {@code yaw}. */
    public static void zetNeer(ServerPlayer p, Vec3 v, float yaw) {
        p.stopRiding();
        // Dismounts first, then teleports with no relative axes and pitch 0. Resetting fall
        // distance keeps earlier falling from hurting on arrival.
        p.teleportTo(level(p), v.x, v.y, v.z, Set.of(), yaw, 0, false);
        p.resetFallDistance();
    }

    /** "22,1" of bij de minuut "2:22,1". */
    public static String tijd(int ticks) {
        // At 20 ticks per second, ticks / 2 gives tenths of a second. For example, 443 ticks gives
        // 221, shown as "22,1"; 2642 ticks gives 1321, shown as "2:22,1".
        int t = ticks / 2;
        return t >= 600 ? t / 600 + ":" + String.format("%02d,%d", t / 10 % 60, t % 10) : t / 10 + "," + t % 10;
    }

    /** Mag {@code l} een zone-9 spel houden? Altijd waar in testmodus. */
    public static boolean inRijk(Level l) {
        return test || Vadsrijk.in(l);
    }
}
