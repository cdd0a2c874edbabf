package nl.qualero.guhs.feature.vadsrijk.zone8.bazen;

import java.util.Iterator;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;

/**
 * Het <b>nachtschaap</b>: een schaapje dat 's nachts in kamer drie logeert en
 * overdag weer verdwijnt. Alleen spelers met de vlag {@link #VLAG} zien het.
 */
public class NachtSchaap extends Z3Doel {

    /** Statusrecord-tak. */
    public static final String DATA = "z8bazen";
    /** Vlag: Draak Blij (Gloei) weet van het logeerschaap. */
    public static final String VLAG = "draak_blij";

    /** Aantal schapen in het rooster; elke nacht logeert een ander. */
    public static final int ROOSTER = 7;

    /** Het levende schaapje in deze wereld (voor remove/herkenning). */
    @Nullable
    static UUID nu;

    /** Zet de vlag: deze speler kent voortaan het logeerschaap. */
    public static void onthoud(ServerPlayer p) {
        Spelers.data(p).extra(DATA).putBoolean(VLAG, true);
    }

    /** Kent deze speler het logeerschaap (Draak Blij)? */
    public static boolean ziet(ServerPlayer p) {
        return Spelers.data(p).extra(DATA).getBooleanOr(VLAG, false);
    }

    /** Welk schaap logeert vannacht? 1&ndash;7, gelijk voor iedereen. */
    public static int vannacht(ServerLevel sl) {
        // The day count is the overworld clock time divided by 24000 ticks per day. floorMod keeps
        // the result in 0..6 even for negative time, and +1 gives 1..7. For example, time 50000 is
        // day 2, so sheep 3.
        return Math.floorMod(sl.getOverworldClockTime() / 24000, ROOSTER) + 1;
    }

    public NachtSchaap(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /** Alleen spelers die het logeerschaap kennen krijgen het te zien. */
    @Override
    public boolean broadcastToPlayer(ServerPlayer player) {
        return ziet(player);
    }

    /**
     * Het logeerbeheer, elke 40 ticks: 's <b>nachts</b>, zodra een speler die het
     * schaap kent in de buurt van <b>kamer drie</b> is, verschijnt het schaap;
     * anders wordt het weggehaald.
     */
    static void beheer(MinecraftServer server) {
        ServerLevel sl = Vadsrijk.level(server);
        // Work happens only on one tick in every 40, the one whose game time leaves remainder 7. A
        // missing level skips the round.
        if (sl == null || sl.getGameTime() % 40 != 7) {
            return;
        }
        boolean logeert = false;
        BlockPos k3 = Z8BazenPlekken.KAMER3;
        if (!sl.isBrightOutside()) {
            // Nacht: logeert alleen als iemand met de vlag binnen 48 blokken van kamer drie is.
            for (ServerPlayer p : sl.players()) {
                // closerThan is strict: the player must be less than 48 blocks from kamer drie.
                // One flagged player nearby is enough.
                if (ziet(p) && p.blockPosition().closerThan(k3, 48)) {
                    logeert = true;
                    break;
                }
            }
        }
        beheer(sl, k3, logeert);
    }

    static void beheer(ServerLevel sl, BlockPos k3, boolean logeert) {
        // Only the UUID is kept, shared across the server. The entity is looked up again each
        // round, and one that is gone, removed or of another class counts as absent.
        NachtSchaap wiebie = nu != null && sl.getEntity(nu) instanceof NachtSchaap s && !s.isRemoved()
                ? s : null;
        // By day, or with no flagged player near, any sheep is discarded and the UUID forgotten,
        // so the next night spawns a fresh one.
        if (!logeert) {
            if (wiebie != null) {
                wiebie.discard();
            }
            nu = null;
            return;
        }
        // A sheep is spawned only when none is alive and kamer drie is loaded. Otherwise this
        // round does nothing and a later round tries again.
        if (wiebie == null && sl.isLoaded(k3)) {
            NachtSchaap s = Z8BazenRegistry.NACHTSCHAAP.get().create(sl, EntitySpawnReason.SPAWNER);
            // create can return null; nothing is remembered then, so the next round retries.
            if (s == null) {
                return;
            }
            // Iets naast het midden van kamer drie, met de logeer-houder.
            s.koppel(HOUDER, 0, 1, 10, Vec3.atBottomCenterOf(k3).add(1.2, 0.0, 0.6));
            s.zetRaakbaar(false); // niet te raken
            sl.addFreshEntity(s);
            nu = s.getUUID();
        }
    }

    /** Bij gebruik: een bericht met de naam van het schaap, een blaatje en hartjes. */
    private static final nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel.Doelhouder HOUDER =
            new nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel.Doelhouder() {
        @Override public boolean bestaat() {
            return true;
        }

        @Override public boolean magRaken(Player pp) {
            // Only server players with the flag may use the sheep; any other Player gets false.
            return pp instanceof ServerPlayer sp && ziet(sp);
        }

        @Override public void kapot(Z3Doel mij, @Nullable LivingEntity doder) {
            // wordt nooit geraakt
        }

        @Override public void gebruikt(Z3Doel mij, ServerPlayer p) {
            // The night number 1..7 is the suffix of the name key, so the language table needs
            // name keys 1 to 7.
            int maan = vannacht((ServerLevel) mij.level());
            p.sendSystemMessage(Component
                    .translatable("vadsrijk.z8bazen.nacht.schaap",
                            Component.translatable("vadsrijk.z8bazen.nacht.naam." + maan))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            mij.level().playSound(null, mij.blockPosition(), SoundEvents.SHEEP_AMBIENT,
                    SoundSource.NEUTRAL, 0.8F, 0.8F);
            ((ServerLevel) mij.level()).sendParticles(p, ParticleTypes.HEART, false, false,
                    mij.getX(), mij.getY() + 1.0, mij.getZ(), 3, 0.3, 0.2, 0.3, 0.0);
        }
    };
}
