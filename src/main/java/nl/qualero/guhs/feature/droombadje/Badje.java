/*
 * Runs the dream-bath float ride. A per-tick listener boards a player who stands at the island's
 * start point and then pushes them each tick toward the next route point. At a stop the ride waits
 * until the stop's item is picked, the wait runs out, or the item is already owned. Collected
 * items are stored as booleans in the player's persistent data under KEY, while the ride itself
 * lives only in the in-memory RITTEN map. Talking to the NPC tagged NPC_TAG with every item kind
 * owned grants the BAD piece, after a cutscene when one starts. None of this runs until register
 * has put the listeners on the event bus.
 */
package nl.qualero.guhs.feature.droombadje;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.dromen.DroomEilanden;
import nl.qualero.guhs.feature.dromen.DroomReis;
import nl.qualero.guhs.feature.dromen.DroomVoortgang;
import nl.qualero.guhs.feature.verhaal.Cutscenes;

/**
 * Het droombadje: vanaf de steiger drijft de speler langs de route van
 * {@link BadjeOpzet}, pakt onderweg de badspulletjes, en met alle drie
 * geeft Snoes het stukje "bad".
 */
public final class Badje {

    /** De voortgang op de speler. */
    static final String KEY = "guhs_droombadje";
    /** Het rolletje op Snoes. */
    public static final String NPC_TAG = "guhs_droombadje";

    /** Hoe hard het badje langs de route gaat (blokken per tick). */
    static final double SNELHEID = 0.32;
    /** Zo dicht moet de speler bij een routepunt zijn om er te zijn. */
    static final double DAAR = 0.7;
    /** Hoogstens zoveel ticks hangt het badje stil bij een stop. */
    static final int WACHT = 160;

    private Badje() {}

    /** Per speler de lopende rit. Niet in de wereld opgeslagen. */
    static final class Rit {
        int punt;      // naar welk routepunt we rijden
        int wacht;     // ticks al stilgehangen bij een stop
        boolean gepakt;// bij deze stop al iets gepakt
    }
    /**
     * Keyed by player UUID, and having an entry is exactly what rijdt treats as riding. Entries
     * are added by start and removed by stop, logout or respawn. The concurrent map allows access
     * from more than one thread.
     */
    static final Map<UUID, Rit> RITTEN = new ConcurrentHashMap<>();

    static void register() {
        NeoForge.EVENT_BUS.addListener(Badje::onTick);
        // HIGH priority makes onPraat run before normal-priority listeners, so it can cancel the
        // interaction before they see it.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, Badje::onPraat);
        // Logout and respawn drop the ride directly without calling stop, so no particles, message
        // or fall-distance reset happen then.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> RITTEN.remove(e.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent e) -> RITTEN.remove(e.getEntity().getUUID()));
    }

    // -- Voortgang --------------------------------------------------------

    static CompoundTag data(ServerPlayer p) {
        // Putting the tag back under KEY stores a freshly created empty tag, so later putBoolean
        // calls on the returned tag end up in the persistent data.
        CompoundTag t = p.getPersistentData().getCompoundOrEmpty(KEY);
        p.getPersistentData().put(KEY, t);
        return t;
    }

    public static boolean heeft(ServerPlayer p, BadspulletjeBlock.Soort s) {
        // A kind that was never picked has no key and reads as false.
        return data(p).getBooleanOr(s.id(), false);
    }

    /**
     * Loops over every Soort value, so the result ranges from 0 to the number of kinds.
     */
    public static int aantal(ServerPlayer p) {
        int n = 0;
        for (BadspulletjeBlock.Soort s : BadspulletjeBlock.Soort.values()) {
            if (heeft(p, s)) n++;
        }
        return n;
    }

    public static void vergeet(ServerPlayer p) {
        // Removing the whole tag forgets every collected item at once; a running ride in RITTEN is
        // left alone.
        p.getPersistentData().remove(KEY);
    }

    // -- Het spulletje pakken ---------------------------------------------

    /** Het spulletje is gepakt. */
    public static void pak(ServerPlayer p, BadspulletjeBlock.Soort soort, BlockPos pos) {
        ServerLevel level = p.level();
        // Wie bij een stop iets pakt, hoeft daar niet langer te wachten.
        Rit rit = RITTEN.get(p.getUUID());
        // The flag is set before the duplicate check, so touching an already owned item also ends
        // the wait at the current stop.
        if (rit != null) rit.gepakt = true;

        // A duplicate pickup only shows an overlay and returns, so the count and effects stay
        // unchanged.
        if (heeft(p, soort)) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.droombadje.al")
                    .withStyle(ChatFormatting.AQUA));
            return;
        }
        data(p).putBoolean(soort.id(), true);
        // Counted after storing, so the first new item gives n = 1.
        int n = aantal(p);

        level.sendParticles(ParticleTypes.HEART, pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5,
                5, 0.4, 0.3, 0.4, 0.02);
        level.sendParticles(ParticleTypes.BUBBLE_POP, pos.getX() + 0.5, pos.getY() + 0.8, pos.getZ() + 0.5,
                20, 0.5, 0.5, 0.5, 0.05);
        level.playSound(null, pos, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, SoundSource.PLAYERS, 1.0f, 1.3f);
        // The chime pitch rises with the count: 0.9 + 0.2 * n gives 1.1, 1.3 and 1.5 for one, two
        // and three items.
        level.playSound(null, pos, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.PLAYERS, 0.7f, 0.9f + 0.2f * n);

        p.sendSystemMessage(Component.translatable("gui.guhs.droombadje.pak",
                        Component.translatable("gui.guhs.droombadje.spulletje." + soort.id()), n)
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        // Because duplicates return early, this gold message is sent only on the pickup that
        // completes the set.
        if (n == BadspulletjeBlock.Soort.values().length) {
            p.sendSystemMessage(Component.translatable("gui.guhs.droombadje.alle")
                    .withStyle(ChatFormatting.GOLD));
        }
    }

    // -- Instappen en varen -----------------------------------------------

    public static boolean rijdt(ServerPlayer p) {
        return RITTEN.containsKey(p.getUUID());
    }

    /** Begint een rit, als er een route is en de speler nog niet rijdt. */
    public static boolean start(ServerPlayer p) {
        BadjeOpzet o = BadjeOpzet.get();
        // Fails when the route file did not load, the route is empty, or the player already rides;
        // a new Rit starts at point 0 with no wait.
        if (o == null || o.route().isEmpty() || rijdt(p)) return false;
        RITTEN.put(p.getUUID(), new Rit());
        ServerLevel level = p.level();
        level.sendParticles(ParticleTypes.BUBBLE_POP, p.getX(), p.getY() + 1.0, p.getZ(), 25, 0.6, 0.8, 0.6, 0.05);
        level.playSound(null, p.blockPosition(), SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE,
                SoundSource.PLAYERS, 1.0f, 1.3f);
        p.sendOverlayMessage(Component.translatable("gui.guhs.droombadje.start")
                .withStyle(ChatFormatting.AQUA));
        return true;
    }

    /** Aan het eind van de route, of als de speler uitstapt. */
    static void stop(ServerPlayer p, boolean klaar) {
        // Removing first turns a repeated stop into a silent no-op when the player is not riding.
        if (RITTEN.remove(p.getUUID()) == null) return;
        ServerLevel level = p.level();
        // Na het zweven geen valschade.
        p.resetFallDistance();
        level.sendParticles(ParticleTypes.BUBBLE_POP, p.getX(), p.getY() + 1.0, p.getZ(), 30, 0.6, 0.8, 0.6, 0.05);
        level.playSound(null, p.blockPosition(), SoundEvents.BUBBLE_POP, SoundSource.PLAYERS, 1.0f, 1.1f);
        p.sendOverlayMessage(Component.translatable(klaar ? "gui.guhs.droombadje.klaar" : "gui.guhs.droombadje.uit")
                .withStyle(ChatFormatting.AQUA));
    }

    private static void onTick(PlayerTickEvent.Post event) {
        // Only server players inside the dream are handled; outside it, an existing ride entry is
        // neither advanced nor removed.
        if (!(event.getEntity() instanceof ServerPlayer p) || !DroomReis.inDroom(p)) return;
        BadjeOpzet o = BadjeOpzet.get();
        if (o == null) return;

        Rit rit = RITTEN.get(p.getUUID());
        if (rit == null) {
            // Wie op de steiger van het badje-eiland staat, stapt vanzelf in.
            if (p.onGround() && p.tickCount % 5 == 0
                    && dichtbij(p.position(), wereld(o.start()), 1.2, 1.5)
                    && DroomEilanden.dichtstbij(p.position()).equals("badje")) {
                start(p);
            }
            return;
        }

        // Any of these ends the ride with klaar false, which shows the stepped-out message instead
        // of the finished one.
        if (p.isShiftKeyDown() || p.isSpectator() || p.getAbilities().flying) {
            // Sluipen, toeschouwen of vliegen: uitstappen.
            stop(p, false);
            return;
        }

        rij(p, o, rit);
    }

    /** Beweegt de speler een tick verder naar het volgende routepunt, of wacht bij een stop. */
    static void rij(ServerPlayer p, BadjeOpzet o, Rit rit) {
        ServerLevel level = p.level();
        // Once punt has moved past the last index, the next tick ends the ride; with 8 route
        // points that happens when punt reaches 8.
        if (rit.punt >= o.route().size()) {
            stop(p, true);
            return;
        }
        Vec3 doel = wereld(o.route().get(rit.punt));
        Vec3 naar = doel.subtract(p.position());
        BadjeOpzet.Stop stop = o.stopBij(rit.punt);

        if (naar.length() < DAAR) {
            // On reaching a point, the ride moves on unless it is a stop whose item is not yet
            // picked or owned and the wait is under WACHT. Waiting counts wacht from 0 to 159, and
            // at 160 ticks, about 8 seconds at 20 ticks per second, it moves on anyway.
            if (stop == null || rit.gepakt || rit.wacht >= WACHT || heeft(p, stop.soort())) {
                rit.punt++;
                rit.wacht = 0;
                rit.gepakt = false;
            } else {
                // Bij een stop stilhangen, tot het spulletje is gepakt.
                if (rit.wacht == 0) {
                    p.sendOverlayMessage(Component.translatable("gui.guhs.droombadje.stop")
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
                }
                rit.wacht++;
                // Een beetje laten deinen, zodat het leeft.
                p.setDeltaMovement(naar.scale(0.2).add(0.0, 0.01, 0.0));
            }
        } else {
            // This branch runs only at 0.7 blocks or more from the target, so the speed is
            // SNELHEID. A point 3.2 blocks away takes about 10 ticks.
            p.setDeltaMovement(naar.normalize().scale(Math.min(SNELHEID, naar.length())));
        }
        // Beweging naar de client sturen, en zweven zonder valschade.
        p.hurtMarked = true;
        p.resetFallDistance();

        // Particles every fourth tick and the ambient sound every thirtieth tick keep the effects
        // sparse.
        if (p.tickCount % 4 == 0) {
            level.sendParticles(ParticleTypes.BUBBLE_POP, p.getX(), p.getY() + 0.9, p.getZ(),
                    4, 0.7, 0.9, 0.7, 0.01);
            level.sendParticles(ParticleTypes.END_ROD, p.getX(), p.getY() + 1.0, p.getZ(),
                    1, 0.8, 0.9, 0.8, 0.0);
        }
        if (p.tickCount % 30 == 0) {
            level.playSound(null, p.blockPosition(), SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT,
                    SoundSource.PLAYERS, 0.4f, 1.4f);
        }
    }

    /**
     * Route points are relative to the island and become world positions through the bath island's
     * placement.
     */
    static Vec3 wereld(Vec3 rel) {
        return DroomEilanden.wereld("badje", rel);
    }

    /**
     * Checks a cylinder: squared horizontal distance against the squared radius, avoiding a square
     * root. For dx 1 and dz 0.5 the sum is 1.25, within 1.44 for a radius of 1.2.
     */
    static boolean dichtbij(Vec3 a, Vec3 b, double horizontaal, double verticaal) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return dx * dx + dz * dz <= horizontaal * horizontaal && Math.abs(a.y - b.y) <= verticaal;
    }

    // -- Snoes ------------------------------------------------------------

    private static void onPraat(PlayerInteractEvent.EntityInteract event) {
        // Only main-hand clicks on a GuhNpcEntity whose roleData has NPC_TAG set to true are
        // handled; every other interaction passes through untouched.
        if (!(event.getTarget() instanceof GuhNpcEntity npc)
                || !(event.getEntity() instanceof ServerPlayer p)
                || event.getHand() != InteractionHand.MAIN_HAND
                || !npc.roleData.getBooleanOr(NPC_TAG, false)) return;
        // Cancelling with SUCCESS stops later handlers and the default interaction from also
        // acting on the click.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        praat(p, npc);
    }

    /**
     * snoes may be null, and the tests call it that way.
     */
    public static void praat(ServerPlayer p, @Nullable GuhNpcEntity snoes) {
        if (DroomVoortgang.heeft(p, DroomVoortgang.Stukje.BAD)) {
            p.sendSystemMessage(Component.translatable("gui.guhs.droombadje.snoes.al")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return;
        }
        int n = aantal(p);
        // With fewer than all kinds, Snoes only reports the current count and nothing is granted.
        if (n < BadspulletjeBlock.Soort.values().length) {
            p.sendSystemMessage(Component.translatable("gui.guhs.droombadje.snoes.nog", n)
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return;
        }

        BlockPos anker = DroomEilanden.midden("badje");
        // A cutscene is attempted only in a server level inside the dream; when it starts, klaar
        // runs later as its end callback.
        boolean gestart = p.level() instanceof ServerLevel
                && DroomReis.inDroom(p)
                && Cutscenes.speel(p, BadjeScene.BAD, anker, Rotation.NONE, Badje::klaar);
        if (!gestart) {
            // Zonder filmpje meteen klaar.
            klaar(p);
        }
    }

    static void klaar(ServerPlayer p) {
        // The message and level-up sound follow only when geef reports true.
        if (DroomVoortgang.geef(p, DroomVoortgang.Stukje.BAD)) {
            p.sendSystemMessage(Component.translatable("gui.guhs.droombadje.stukje",
                            DroomVoortgang.aantal(p))
                    .withStyle(ChatFormatting.GOLD));
            if (p.level() instanceof ServerLevel level) {
                level.playSound(null, p.blockPosition(), SoundEvents.PLAYER_LEVELUP,
                        SoundSource.PLAYERS, 0.6f, 1.6f);
            }
        }
    }
}
