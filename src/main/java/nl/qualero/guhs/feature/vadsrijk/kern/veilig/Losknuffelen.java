package nl.qualero.guhs.feature.vadsrijk.kern.veilig;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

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
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Flauwvallen;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;

/**
 * "Ik zit vast!" — een paar seconden kanaliseren en je wordt naar een veilige staanplek gebracht.
 *
 * <p>Alleen in het Vadsrijk en niet tijdens een gevecht; daarna volgt een cooldown. Wie zonder vloer onder de bodem
 * valt, wordt direct gered. Sta je lang stil en zit je opgesloten (of hang je zonder vloer in de diepte), dan krijg
 * je een hint met de toets.
 *
 * <p>De bestemming is een veilige plek rond je huidige positie of rond je laatste goede staanplek; lukt dat niet,
 * dan je checkpoint of de standaardplek van Flauwvallen.
 */
public final class Losknuffelen {

    /** Duur van het kanaliseren (ticks). */
    public static final int KANAAL_TICKS = 60;

    /** Cooldown na het losknuffelen (ticks). */
    public static final int COOLDOWN_TICKS = 20 * 60;

    /** Zo lang stilstaan (ticks) voordat we kijken of je opgesloten zit. */
    public static final int VAST_TICKS = 400;

    /** Horizontale straal van de opsluitingscheck. */
    static final int STRAAL_OPSLUITING = 8;

    /** Onder deze hoogte zonder vloer komt de hint eerder; ook de minimumhoogte voor een goede staanplek. */
    public static final int DIEP_Y = 40;

    /** Onder deze hoogte zonder vloer word je direct gered. */
    public static final int BODEM_Y = 20;

    /** Maximaal aantal bezochte posities in de opsluitingscheck. */
    static final int MAX_KNOPEN = 3000;

    private Losknuffelen() {}

    private record Kanaal(Vec3 start, long begin) {}

    /** Bewegingsanker, sinds wanneer je stilstaat, wanneer de volgende hint mag en je laatste goede staanplek. */
    private static final class Waak {
        /**
         * The anchor starts at the origin, so the first check normally moves it and restarts the
         * timer.
         */
        Vec3 anker = Vec3.ZERO;
        long sinds;
        /**
         * Starts at 0, so the first hint is not delayed.
         */
        long hintOp;
        @Nullable Vec3 laatsteGoed;
    }

    private static final Map<UUID, Kanaal> KANALEN = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> KLAAR_OP = new ConcurrentHashMap<>();
    private static final Map<UUID, Waak> WAAK = new ConcurrentHashMap<>();

    public enum Reden { OK, NIET_IN_RIJK, IN_GEVECHT, WACHT, BEZIG }

    /**
     * Checks run in a fixed order: outside the realm wins, then a running channel, then combat,
     * then cooldown. An id with no cooldown stored reads as Long.MIN_VALUE, so it is never told to
     * wait.
     */
    public static Reden mag(UUID id, long nu, boolean inRijk, boolean inGevecht) {
        if (!inRijk) return Reden.NIET_IN_RIJK;
        if (KANALEN.containsKey(id)) return Reden.BEZIG;
        if (inGevecht) return Reden.IN_GEVECHT;
        if (nu < KLAAR_OP.getOrDefault(id, Long.MIN_VALUE)) return Reden.WACHT;
        return Reden.OK;
    }

    public static int wachtSeconden(UUID id, long nu) {
        long op = KLAAR_OP.getOrDefault(id, Long.MIN_VALUE);
        // Ticks are rounded up to whole seconds at 20 ticks per second. For example, 21 ticks left
        // shows 2 seconds, and 1 tick left shows 1.
        return nu >= op ? 0 : (int) Math.ceil((op - nu) / 20.0);
    }

    /** Zet de cooldown na een losknuffelen. */
    static void zetCooldown(UUID id, long nu) {
        // The cooldown is 1200 ticks, which is 60 seconds from now.
        KLAAR_OP.put(id, nu + COOLDOWN_TICKS);
    }

    /** Het begin van het lopende kanaal, of {@code -1} als er geen is. */
    public static long kanaalBegin(UUID id) {
        Kanaal k = KANALEN.get(id);
        return k == null ? -1 : k.begin();
    }

    /**
     * This also drops the cooldown, so the next attempt for this id is allowed right away.
     */
    public static void vergeet(UUID id) {
        KLAAR_OP.remove(id);
        KANALEN.remove(id);
        WAAK.remove(id);
    }

    /**
     * In gevecht als er in de arena op {@code v} een baas leeft, of als {@code v} binnen de straal ligt van een losse
     * {@link VadsrijkBaas} die nog niet geplofd is.
     */
    public static boolean inGevecht(ServerLevel sl, Vec3 v) {
        Arena a = Arenas.op(v.x, v.y, v.z);
        if (a != null && Arenas.baas(sl, a.id()) != null) return true;
        // Only bosses inside a 64-block box around v are looked at. A loose boss counts when v
        // lies within that boss's own losseStraal.
        return !sl.getEntitiesOfClass(VadsrijkBaas.class, new AABB(v, v).inflate(64.0),
                b -> b.arena() == null && b.losseStraal() > 0 && !b.geplofd()
                        && b.position().distanceTo(v) <= b.losseStraal()).isEmpty();
    }

    /** Server-zijde: start een kanaal, of meld waarom dat niet kan. */
    public static void probeer(ServerPlayer p) {
        if (!(p.level() instanceof ServerLevel sl)) return;
        long nu = sl.getGameTime();
        // The combat lookup only runs when the player is in the realm.
        Reden r = mag(p.getUUID(), nu, Vadsrijk.in(p), Vadsrijk.in(p) && inGevecht(sl, p.position()));
        switch (r) {
            case OK -> {
                KANALEN.put(p.getUUID(), new Kanaal(p.position(), nu));
                Tips.toon(p, "vadsrijk.kern.tip.vast");
                p.sendOverlayMessage(Component.translatable("vadsrijk.kern.vast.bezig")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
                sl.playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                        SoundSource.PLAYERS, 0.8F, 0.8F);
            }
            case NIET_IN_RIJK -> p.sendOverlayMessage(Component.translatable("vadsrijk.kern.vast.alleen_rijk")
                    .withStyle(ChatFormatting.GRAY));
            case IN_GEVECHT -> p.sendOverlayMessage(Component.translatable("vadsrijk.kern.vast.gevecht")
                    .withStyle(ChatFormatting.RED));
            case WACHT -> p.sendOverlayMessage(Component.translatable("vadsrijk.kern.vast.wacht",
                            wachtSeconden(p.getUUID(), nu))
                    .withStyle(ChatFormatting.GRAY));
            case BEZIG -> p.sendOverlayMessage(Component.translatable("vadsrijk.kern.vast.bezig")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /** Geraakt worden onderbreekt het kanaal. */
    static void geraakt(ServerPlayer p) {
        // remove returns null when no channel was running, so the message is only sent for a real
        // interruption.
        if (KANALEN.remove(p.getUUID()) != null) {
            p.sendOverlayMessage(Component.translatable("vadsrijk.kern.vast.gestopt.geraakt")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    static void tick(MinecraftServer server) {
        ServerLevel sl = Vadsrijk.level(server);
        if (sl == null) {
            // Without the realm's level, no channel can continue.
            KANALEN.clear();
            return;
        }
        long nu = sl.getGameTime();

        // Kanalen van spelers die niet meer in het rijk zijn opruimen.
        KANALEN.keySet().removeIf(id -> !(sl.getEntity(id) instanceof ServerPlayer));

        for (ServerPlayer p : sl.players()) {
            Kanaal k = KANALEN.get(p.getUUID());
            if (k != null) {
                // The channel is handled before the creative and spectator skip, so those players
                // can still finish a channel.
                kanaal(sl, p, k, nu);
            }

            // Creative and spectator players get no rescue and no stillness watch.
            if (p.isCreative() || p.isSpectator()) continue;

            // Onder de bodem zonder vloer → direct redden.
            if (p.getY() < BODEM_Y && geenVloer(sl, p.blockPosition(), sl.getMinY())) {
                // After a rescue, this player's stillness check is skipped for this tick.
                red(sl, p);
                continue;
            }

            // Eens per seconde per speler, gespreid over de ticks.
            if ((nu + p.getId()) % 20 != 0) continue;
            waak(sl, p, nu);
        }
    }

    private static void kanaal(ServerLevel sl, ServerPlayer p, Kanaal k, long nu) {
        // Moving more than 0.75 blocks from the start position cancels the channel. Squared
        // distances are compared, so no square root is needed.
        if (p.position().distanceToSqr(k.start) > 0.75 * 0.75) {
            KANALEN.remove(p.getUUID());
            p.sendOverlayMessage(Component.translatable("vadsrijk.kern.vast.gestopt.bewogen")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        long t = nu - k.begin;
        // Particles are sent every 4 ticks. Three leaves sit 2.094 rad (about 120°) apart and turn
        // 0.6 rad per tick. They rise from 0 to 2.2 blocks by tick 60.
        if (t % 4 == 0) {
            double a = t * 0.6;
            for (int i = 0; i < 3; i++) {
                double h = (t / (double) KANAAL_TICKS) * 2.2;
                double hoek = a + i * 2.094;
                sl.sendParticles(ParticleTypes.CHERRY_LEAVES,
                        p.getX() + Math.cos(hoek) * 0.8, p.getY() + h, p.getZ() + Math.sin(hoek) * 0.8,
                        1, 0, 0, 0, 0);
            }
            sl.sendParticles(ParticleTypes.END_ROD, p.getX(), p.getY() + 0.2, p.getZ(),
                    1, 0.3, 0.05, 0.3, 0.01);
        }
        // The chime plays at t = 20 and t = 40, with pitch about 1.23 and 1.57.
        if (t % 20 == 0 && t > 0 && t < KANAAL_TICKS) {
            sl.playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.PLAYERS, 0.6F, 0.9F + t / (float) KANAAL_TICKS);
        }
        // The channel is removed and the cooldown set before the teleport. This means the next
        // tick neither sees this channel again nor lets a new one start at once.
        if (t >= KANAAL_TICKS) {
            KANALEN.remove(p.getUUID());
            zetCooldown(p.getUUID(), nu);
            Doel d = doel(sl, p);

            breng(sl, p, d.pos,
                    Component.translatable(d.kampvuur ? "vadsrijk.kern.vast.kampvuur" : "vadsrijk.kern.vast.klaar")
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    private static void waak(ServerLevel sl, ServerPlayer p, long nu) {
        Waak w = WAAK.computeIfAbsent(p.getUUID(), id -> new Waak());

        // Only a spot on the ground, at or above DIEP_Y and not in water, is kept as a fallback.
        // It is updated at most once per second.
        if (p.onGround() && p.getY() >= DIEP_Y && !p.isInWater()) w.laatsteGoed = p.position();

        // Moving more than 3 blocks (3² = 9) from the anchor restarts the stillness timer.
        if (p.position().distanceToSqr(w.anker) > 9.0) {
            w.anker = p.position();
            w.sinds = nu;
        }
        // No hint before hintOp, and none while a channel is running.
        if (nu < w.hintOp || KANALEN.containsKey(p.getUUID())) return;

        // A deep spot with no floor needs no stillness, so the hint can come on the first check.
        boolean diep = p.getY() < DIEP_Y && geenVloer(sl, p.blockPosition(), sl.getMinY());
        if (diep || (nu - w.sinds >= VAST_TICKS
                && Opsluiting.ingesloten(sl, p.blockPosition(), STRAAL_OPSLUITING, MAX_KNOPEN))) {
            // Zonder vloer in de diepte, of echt opgesloten → hint.
            hint(p);
            // The next hint may come after 300 ticks (15 s) when deep, or after 600 ticks (30 s)
            // when enclosed.
            w.hintOp = nu + (diep ? 300 : 600);
        } else if (nu - w.sinds >= VAST_TICKS) {
            // If the player stood still long enough but is not enclosed, the next check waits 200
            // ticks. The BFS then runs at most every 10 seconds instead of on every
            // once-per-second check.
            w.hintOp = nu + 200;
        }
    }

    // Hulpmethoden

    /** Zit er onder {@code voet} alleen lucht t/m de wereldbodem? (geen blok, geen vloeistof) */
    public static boolean geenVloer(BlockGetter w, BlockPos voet, int minY) {
        BlockPos.MutableBlockPos m = voet.mutable();
        // The scan runs from foot height down to minY inclusive. Any collision shape or any fluid
        // counts as a floor.
        for (int y = voet.getY(); y >= minY; y--) {
            m.setY(y);
            BlockState s = w.getBlockState(m);
            if (!s.getCollisionShape(w, m).isEmpty() || !s.getFluidState().isEmpty()) return false;
        }
        return true;
    }

    /** Een zachte hint met de toets om los te knuffelen. */
    static void hint(ServerPlayer p) {
        p.sendOverlayMessage(Component.translatable("vadsrijk.kern.vast.hint",
                        Component.keybind("key.guhs.vr_vast").withStyle(ChatFormatting.YELLOW))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        Tips.toon(p, "vadsrijk.kern.tip.vast");
    }

    /** Brengt de speler direct (zonder kanaal) naar een veilige plek. */
    static void red(ServerLevel sl, ServerPlayer p) {
        // A rescue cancels a running channel but sets no cooldown.
        KANALEN.remove(p.getUUID());
        Doel d = doel(sl, p);
        breng(sl, p, d.pos, Component.translatable("vadsrijk.kern.vast.gered")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        Tips.toon(p, "vadsrijk.kern.tip.vast");
    }

    /** Een bestemming + of dat de terugvalplek is (checkpoint of standaardplek). */
    record Doel(BlockPos pos, boolean kampvuur) {}

    /** Kies de bestemming: een veilige plek rond waar je zit of zat, anders je checkpoint of de standaardplek. */
    static Doel doel(ServerLevel sl, ServerPlayer p) {
        // This can be null if waak never ran for this player, for example after a rescue before
        // the first check.
        Waak w = WAAK.get(p.getUUID());
        BlockPos b = zoek(sl, p.position());
        // The last good spot is only searched when nothing valid is found around the current
        // position.
        if (b == null && w != null && w.laatsteGoed != null) b = zoek(sl, w.laatsteGoed);
        if (b != null) return new Doel(b, false);
        BlockPos c = Spelers.data(p).checkpoint;
        // kampvuur is true for both the checkpoint and the default spot.
        return new Doel(c != null ? c : Flauwvallen.standaard(p), true);
    }

    /** Een geldige veilige plek binnen 64 blokken rond {@code van}, of {@code null}. */
    @Nullable static BlockPos zoek(ServerLevel sl, Vec3 van) {
        List<VeiligePlekken.Plek> kand = VeiligePlekken.rond(sl.getServer(), van, 64);
        return VeiligePlekken.kies(kand, van, pl -> geldig(sl, pl));
    }

    /** Mag je naar {@code pl} teleporteren? Niet bij een gevecht; niet-geladen plekken alleen als soort niet 2 is. */
    static boolean geldig(ServerLevel sl, VeiligePlekken.Plek pl) {
        BlockPos b = pl.pos();
        // The combat check uses the bottom centre of the block, which is where breng places the
        // player.
        if (inGevecht(sl, Vec3.atBottomCenterOf(b))) return false;

        // An unloaded position cannot be checked block by block. It is accepted unless its soort
        // is 2.
        if (!sl.isLoaded(b)) return pl.soort() != 2;
        return staanplek(sl, b);
    }

    /** Past er een speler op {@code b}? (2 blokken vrij, vaste grond eronder, geen water of lava) */
    static boolean staanplek(ServerLevel sl, BlockPos b) {
        return Opsluiting.vrij(sl, b) && Opsluiting.vrij(sl, b.above())
                && !sl.getBlockState(b.below()).getCollisionShape(sl, b.below()).isEmpty()
                && !sl.getFluidState(b).is(FluidTags.WATER) && !sl.getFluidState(b).is(FluidTags.LAVA);
    }

    /**
     * Breng de speler naar {@code doel} met deeltjes, geluid en bericht, en begin de waak opnieuw op de nieuwe plek.
     */
    static void breng(ServerLevel sl, ServerPlayer p, BlockPos doel, Component bericht) {
        // Vertrekpunt: een kleine wolk.
        sl.sendParticles(ParticleTypes.POOF, p.getX(), p.getY() + 1.0, p.getZ(), 15, 0.4, 0.6, 0.4, 0.02);
        p.teleport(new TeleportTransition(sl, Vec3.atBottomCenterOf(doel), Vec3.ZERO, 0F, 0F,
                Relative.ROTATION, TeleportTransition.DO_NOTHING));
        // Clearing the momentum and fall distance prevents fall damage on arrival, which matters
        // after a rescue from a deep fall.
        p.setDeltaMovement(Vec3.ZERO);
        p.resetFallDistance();
        // Aankomst: bladeren en hartjes.
        sl.sendParticles(ParticleTypes.CHERRY_LEAVES, doel.getX() + 0.5, doel.getY() + 1.0, doel.getZ() + 0.5,
                30, 0.7, 0.8, 0.7, 0.02);
        sl.sendParticles(ParticleTypes.HEART, doel.getX() + 0.5, doel.getY() + 2.0, doel.getZ() + 0.5,
                3, 0.4, 0.2, 0.4, 0.0);
        sl.playSound(null, doel, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0F, 1.5F);
        p.sendOverlayMessage(bericht);
        // Waak opnieuw beginnen op de nieuwe plek.
        Waak w = WAAK.computeIfAbsent(p.getUUID(), id -> new Waak());
        // Resetting the anchor and timer stops an immediate hint at the new spot. The destination
        // becomes the last good spot even if it would fail the waak test.
        w.anker = p.position();
        w.sinds = sl.getGameTime();
        w.laatsteGoed = p.position();
    }
}
