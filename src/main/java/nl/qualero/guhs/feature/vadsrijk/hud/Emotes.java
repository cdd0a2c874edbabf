/*
 * Tracks, per player UUID, the running emote and the game time of the last accepted start, and
 * drives both from the server. speel checks magNiet and the cooldown, then start stores an Actief
 * with start tick and position, sends an EmoteSpeel payload to the player and everyone tracking
 * them, and plays the opening effect; afterwards the NA_EMOTE hooks run and KNUFFEL pulls in the
 * nearest player. tick must run every server tick to drop offline players, break off emotes after
 * movement, expire one-shot emotes and repeat looping effects. inBeeld replays a running emote to
 * a new viewer, and vergeet clears both maps.
 */
package nl.qualero.guhs.feature.vadsrijk.hud;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * De emote-motor van uHUD: start emotes, breekt ze af als iemand beweegt
 * en vertelt spelers die iemand in beeld krijgen welke emote er loopt.
 * Geluid en deeltjes draaien server-zijde, dus alle kijkers zien en horen ze.
 */
public final class Emotes {
    private Emotes() {}

    /** Afstand waarbinnen knuffelen lukt (blokken). */
    public static final double KNUFFEL_AFSTAND = 3.5;
    /** Cooldown tussen emotes in ticks. */
    private static final int WACHT = 10;

    /** Wat een speler nu doet. */
    public record Actief(Emote emote, long start, Vec3 waar) {}

    /**
     * At most one Actief per player; any new start overwrites the previous one, including a
     * KNUFFEL forced onto a hug partner.
     */
    private static final Map<UUID, Actief> ACTIEF = new ConcurrentHashMap<>();
    /**
     * Game time of the last accepted start; only the initiating player is stamped here, never the
     * hug partner.
     */
    private static final Map<UUID, Long> LAATST = new ConcurrentHashMap<>();

    /**
     * Haken die na het starten van een emote draaien. Krijgen de speler en
     * de emote, en geven terug of ze zelf iets gedaan hebben; dan meldt de
     * kern bij knuffelen zonder maatje niets.
     */
    public static final List<BiPredicate<ServerPlayer, Emote>> NA_EMOTE =
            new CopyOnWriteArrayList<>();

    @Nullable
    public static Actief actief(Player p) {
        // Returns the stored entry as is, so a finished one-shot emote stays visible here until
        // tick removes it.
        return ACTIEF.get(p.getUUID());
    }

    /**
     * Probeer een emote. Geeft de reden terug als het niet mag, de melding
     * als er niemand te knuffelen valt, en anders null.
     */
    @Nullable
    public static String speel(ServerPlayer p, Emote e, boolean melden) {
        String nee = magNiet(p);
        long nu = p.level().getGameTime();
        // The default of -1000 lets a first emote always pass. With WACHT 10, a start at tick 100
        // followed by a try at 105 gives 5 < 10 and is refused; a try at 110 passes. The cooldown
        // is only checked when magNiet found no reason, so its reason wins.
        if (nee == null && nu - LAATST.getOrDefault(p.getUUID(), -1000L) < WACHT) {
            nee = "vadsrijk.uhud.emote.even_wachten";
        }
        if (nee != null) {
            // The true flag shows the message in the action bar overlay instead of chat.
            if (melden) p.sendSystemMessage(Component.translatable(nee), true);
            return nee;
        }
        // Stamped before the hooks and the hug search, so a hug without a partner still starts the
        // cooldown.
        LAATST.put(p.getUUID(), nu);
        start(p, e, nu);

        boolean guhKnuffel = false;
        // The non-short-circuit |= makes every hook run, even after an earlier one returned true.
        for (BiPredicate<ServerPlayer, Emote> h : NA_EMOTE) guhKnuffel |= h.test(p, e);
        String melding = null;

        if (e == Emote.KNUFFEL) {
            // The partner gets KNUFFEL without a magNiet or cooldown check, replacing whatever
            // emote they had.
            ServerPlayer ander = knuffelMaatje(p);
            if (ander != null) {
                start(ander, Emote.KNUFFEL, nu);
                ander.sendSystemMessage(Component.translatable(
                        "vadsrijk.uhud.emote.knuffel.jij", p.getDisplayName()), true);
                p.sendSystemMessage(Component.translatable(
                        "vadsrijk.uhud.emote.knuffel.ander", ander.getDisplayName()), true);
                if (p.level() instanceof ServerLevel sl) {
                    // Midpoint between both players; the hearts appear 1.9 blocks above it.
                    Vec3 m = p.position().add(ander.position()).scale(0.5);
                    sl.sendParticles(ParticleTypes.HEART, m.x, m.y + 1.9, m.z, 6, 0.4, 0.3, 0.4, 0.02);
                }
            } else if (!guhKnuffel) {
                melding = "vadsrijk.uhud.emote.knuffel.niemand";
                if (melden) p.sendSystemMessage(Component.translatable(melding), true);
            }
        }
        // Null on success, except a partnerless hug, which returns the message key even though the
        // emote did start.
        return melding;
    }

    /** Waarom je nu géén emote kunt, of null. */
    @Nullable
    static String magNiet(ServerPlayer p) {
        // Both refusal branches return the same key, so callers cannot tell the reasons apart.
        if (p.isSpectator() || !p.isAlive()) return "vadsrijk.uhud.emote.nu_niet";
        if (p.isPassenger() || p.isFallFlying() || p.isSwimming()
                || p.getAbilities().flying || p.isSleeping())
            return "vadsrijk.uhud.emote.nu_niet";
        return null;
    }

    private static void start(ServerPlayer p, Emote e, long nu) {
        // This position is the reference that bewogen compares against on every tick.
        ACTIEF.put(p.getUUID(), new Actief(e, nu, p.position()));
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,
                new UHudPayloads.EmoteSpeel(p.getId(), e.id, 0));
        effect(p, e, true);
    }

    public static void stop(ServerPlayer p) {
        // The clear payload with an empty id is only sent when something was active, so repeated
        // stops send nothing.
        if (ACTIEF.remove(p.getUUID()) != null) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,
                    new UHudPayloads.EmoteSpeel(p.getId(), "", 0));
        }
    }

    /** Dichtstbijzijnde speler binnen knuffel-afstand, of null. */
    @Nullable
    public static ServerPlayer knuffelMaatje(ServerPlayer p) {
        ServerPlayer beste = null;
        // Compares squared distances: 3.5² = 12.25, so a player 3 blocks away (9) qualifies and
        // one 4 blocks away (16) does not. d then shrinks to the best match, and with <= a later
        // player at equal distance wins.
        double d = KNUFFEL_AFSTAND * KNUFFEL_AFSTAND;
        for (Player o : p.level().players()) {
            if (o == p || !(o instanceof ServerPlayer sp)) continue;
            if (sp.isSpectator() || !sp.isAlive()) continue;
            if (sp.distanceToSqr(p) <= d) {
                d = sp.distanceToSqr(p);
                beste = sp;
            }
        }
        return beste;
    }

    static void tick(MinecraftServer server) {
        if (ACTIEF.isEmpty()) return;
        for (Map.Entry<UUID, Actief> en : ACTIEF.entrySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(en.getKey());
            Actief a = en.getValue();
            // Offline players are dropped without a clear payload; removing during iteration is
            // allowed on a ConcurrentHashMap.
            if (p == null) { ACTIEF.remove(en.getKey()); continue; }
            long t = p.level().getGameTime() - a.start();
            // Bewogen of de emote mag nu niet meer -> afbreken.
            if (bewogen(p, a) || magNiet(p) != null) {
                stop(p);
                continue;
            }
            // A one-shot emote ends silently once its duration has passed, e.g. ZWAAI (50 ticks)
            // started at tick 200 is removed at 250.
            if (!a.emote().loop && t >= a.emote().ticks) {
                ACTIEF.remove(en.getKey());
                continue;
            }
            // Looping-emotes krijgen af en toe opnieuw hun effect.
            if (a.emote().loop && t > 0 && t % (a.emote() == Emote.SLAAP ? 50 : 16) == 0) {
                effect(p, a.emote(), false);
            }
        }
    }

    static boolean bewogen(Player p, Actief a) {
        Vec3 w = a.waar();
        double dx = p.getX() - w.x, dz = p.getZ() - w.z;
        // Horizontal limit 0.2 blocks, compared squared (0.04): dx = dz = 0.15 gives 0.045 and
        // counts as movement. The vertical limit is 0.6 blocks.
        return dx * dx + dz * dz > 0.2 * 0.2 || Math.abs(p.getY() - w.y) > 0.6;
    }

    /** Bij binnen-beeld-komst: vertel de nieuwe kijker de lopende emote (met timing). */
    static void inBeeld(ServerPlayer kijker, Player doel) {
        Actief a = ACTIEF.get(doel.getUUID());
        if (a == null) return;
        // Skips a one-shot emote that has ended but is still in the map.
        if (!a.emote().loop && doel.level().getGameTime() - a.start() >= a.emote().ticks) return;
        PacketDistributor.sendToPlayer(kijker, new UHudPayloads.EmoteSpeel(doel.getId(),
                a.emote().id, (int) Math.min(100_000L, doel.level().getGameTime() - a.start())));
    }

    static void vergeet(UUID id) {
        ACTIEF.remove(id);
        LAATST.remove(id);
    }

    private static void effect(ServerPlayer p, Emote e, boolean begin) {
        // Outside a ServerLevel no particles or sounds are sent.
        if (!(p.level() instanceof ServerLevel sl)) return;
        double x = p.getX(), y = p.getY(), z = p.getZ();
        switch (e) {
            case ZWAAI -> {
                deeltjes(sl, ParticleTypes.HAPPY_VILLAGER,
                        p.position().add(zij(p, -0.4)).add(0, 2.2, 0), 3, 0.15);
                geluid(sl, p, SoundEvents.AMETHYST_BLOCK_CHIME, 0.7F, 1.7F);
            }
            case KNUFFEL -> geluid(sl, p, SoundEvents.CAT_PURR_BABY.value(), 0.8F, 1.1F);
            case DANS -> {
                deeltjes(sl, ParticleTypes.NOTE, new Vec3(x, y + 2.2, z), 2, 0.4);
                geluid(sl, p, SoundEvents.NOTE_BLOCK_BELL.value(), 0.5F,
                        0.8F + p.getRandom().nextFloat() * 0.8F);
            }
            case JUICH -> {
                deeltjes(sl, ParticleTypes.TOTEM_OF_UNDYING, new Vec3(x, y + 2.0, z), 14, 0.4);
                geluid(sl, p, SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.6F, 1.2F);
            }
            case ZIT -> {
                if (begin) {
                    deeltjes(sl, ParticleTypes.POOF, new Vec3(x, y + 0.2, z), 4, 0.2);
                    geluid(sl, p, SoundEvents.WOOL_PLACE, 0.8F, 0.9F);
                }
            }
            case SLAAP -> {
                deeltjes(sl, ParticleTypes.CLOUD, new Vec3(x, y + 0.6, z), 1, 0.05);
                geluid(sl, p, SoundEvents.FOX_SLEEP, 0.6F, 1.2F);
            }
            case LACH -> {
                deeltjes(sl, ParticleTypes.HAPPY_VILLAGER, new Vec3(x, y + 2.0, z), 5, 0.3);
                geluid(sl, p, SoundEvents.VILLAGER_CELEBRATE, 0.7F, 1.6F);
            }
            case WIJS -> {
                Vec3 kijk = p.getLookAngle();
                for (int i = 1; i <= 5; i++) {
                    // Five crit points from 1.4 to 3.8 blocks along the look direction (0.8 +
                    // i·0.6).
                    Vec3 v = p.getEyePosition().add(kijk.scale(0.8 + i * 0.6));
                    sl.sendParticles(ParticleTypes.CRIT, v.x, v.y, v.z, 1, 0, 0, 0, 0);
                }
                geluid(sl, p, SoundEvents.ITEM_PICKUP, 0.5F, 1.4F);
            }
            case HARTJE -> {
                deeltjes(sl, ParticleTypes.HEART, new Vec3(x, y + 2.5, z), 5, 0.3);
                geluid(sl, p, SoundEvents.AMETHYST_BLOCK_CHIME, 0.8F, 1.2F);
            }
        }
    }

    private static Vec3 zij(Player p, double afstand) {
        // Cosine and sine of the body yaw give the x and z offset, scaled by afstand.
        double r = Math.toRadians(p.yBodyRot);
        return new Vec3(Math.cos(r) * afstand, 0, Math.sin(r) * afstand);
    }

    private static void deeltjes(ServerLevel sl, ParticleOptions d,
                                 Vec3 v, int n, double spreid) {
        // Vertical spread is half the horizontal spread; particle speed is fixed at 0.02.
        sl.sendParticles(d, v.x, v.y, v.z, n, spreid, spreid * 0.5, spreid, 0.02);
    }

    private static void geluid(ServerLevel sl, ServerPlayer p, SoundEvent s, float vol, float pitch) {
        // A null player in playSound sends the sound to every nearby listener, including p.
        sl.playSound(null, p.getX(), p.getY(), p.getZ(), s, SoundSource.PLAYERS, vol, pitch);
    }
}
