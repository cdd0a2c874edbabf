/*
 * Runs a scripted airship chase during an Appa flight: begin spawns the ship with Zuka riding it
 * behind Appa, sets Appa flying to the landing and starts the chase audio, then the caller invokes
 * tick once per game tick until it returns false. Each tick advances the timeline of lines, steers
 * the ship beside Appa, turns fresh key presses into dodges, fires fireballs on a fixed rhythm and
 * moves them, counting hits and dodges. When every shot is resolved the ship sinks away, both
 * entities are discarded and klaar restores the normal flight and reports the score; stop removes
 * the entities early.
 */
package nl.qualero.guhs.feature.einde2.reizen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.einde2.appa.Appa;
import nl.qualero.guhs.feature.einde2.appa.AppaGuhEntity;
import nl.qualero.guhs.feature.einde2.audio.E2Audio;
import nl.qualero.guhs.feature.ring.Zicht;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.registry.ModEntities;

/**
 * Achtervolging door Zuka's schip tijdens een vlucht op Appa: het schip vuurt
 * vuurballen af (6, of 8 bij H2_H3) en de speler ontwijkt ze met de toetsen.
 */
final class Jacht {

    /**
     * Ticks between two shots; shots fall at EERSTE_SCHOT, +50, +100 and so on, so six shots land
     * on ticks 200 to 450.
     */
    static final int TUSSEN = 50;
    /**
     * Ticks a fireball needs to reach its aim point; it also sets how far ahead of Appa's movement
     * the shot is aimed.
     */
    static final int VLUCHT = 28;
    /**
     * Distance in blocks from Appa's centre (1.6 above its position) at which a fireball counts as
     * a hit.
     */
    static final double RAAK = 3.2;

    /** Grootte van de duw bij uitwijken: opzij, omhoog en omlaag. */
    static final double OPZIJ = 0.95, OP = 0.6, NEER = 0.5;
    /**
     * Minimum number of ticks between two accepted dodges.
     */
    static final int DUIK_WACHT = 14;
    /**
     * Tick of the opening announcement; because t is raised before the checks, the first tick is
     * 1.
     */
    static final int KOMT = 1;

    /** Tik waarop Zuka roept. */
    static final int ZUKA_ROEPT = 50;

    /** Tik waarop het team roept. */
    static final int TEAM = 110;

    /** Tik van de uitleg over de jacht. */
    static final int UITLEG = 170;

    /** Tik van het eerste schot. */
    static final int EERSTE_SCHOT = 200;

    /** Welke vlucht dit is. */
    final E2Reizen.Vlucht soort;
    /**
     * Total number of shots, 8 for the H2_H3 flight and 6 for every other flight; it also decides
     * when the ship switches sides and when the ending starts.
     */
    final int schoten;

    /**
     * Tick counter of this chase, the clock for all the scripted moments.
     */
    private int t;
    private int gevuurd;
    private int ontweken;
    private int geraakt;

    /**
     * Starts far in the past so the very first key press is not blocked by DUIK_WACHT.
     */
    private int laatsteDuik = -100;
    /**
     * Key state of the previous tick, used to react only to the moment a key goes down and not
     * while it is held.
     */
    private boolean vorigeToets;
    /**
     * Tick at which the ending began, or -1 while the chase is still running.
     */
    private int eindeSinds = -1;

    /** Eén vuurbal in de lucht. */
    private record Vuurbal(Vec3 pos, Vec3 v, int leeftijd, boolean raak) {}

    /**
     * Fireballs in flight; records are immutable, so each tick replaces an entry with a moved
     * copy.
     */
    private final List<Vuurbal> ballen = new ArrayList<>();
    @Nullable private UUID schip;
    @Nullable private UUID zuka;

    /** Aan welke kant van Appa het schip vliegt. */
    private int kant = 1;

    /**
     * The flight kind is fixed here, so the number of shots can never change during a chase.
     */
    Jacht(E2Reizen.Vlucht soort) {
        this.soort = soort;
        this.schoten = soort == E2Reizen.Vlucht.H2_H3 ? 8 : 6;
    }

    /** Spawn het schip met Zuka erop achter Appa. */
    void begin(ServerPlayer p, AppaGuhEntity appa, Reis reis) {
        ServerLevel level = (ServerLevel) appa.level();
        Vec3 voor = vooruit(appa, reis);
        // Horizontal vector at right angles to the flight direction, used as "sideways" for all
        // placement.
        Vec3 opzij = new Vec3(-voor.z, 0, voor.x);
        // Start point 70 blocks behind Appa, 30 to the side and 26 up; for example, flying towards
        // +Z, the ship starts at Appa plus (-30, 26, -70).
        Vec3 plek = appa.position()
                .subtract(voor.scale(70))
                .add(opzij.scale(30))
                .add(0, 26, 0);

        // If the ship cannot be created, begin ends here: no Zuka is spawned, Appa is not sent on
        // and no chase audio plays.
        ZukaSchipEntity s = E2ReizenFeature.ZUKA_SCHIP.get().create(level, EntitySpawnReason.TRIGGERED);
        if (s == null) {
            return;
        }
        // The ship gets the ids of every current viewer of the journey, whereas Zuka below is only
        // handed the rider's id.
        Set<UUID> wie = new HashSet<>();
        for (ServerPlayer k : reis.kijkers(p)) {
            wie.add(k.getUUID());
        }
        s.zetKijkers(wie);
        s.snapTo(plek.x, plek.y, plek.z, appa.getYRot(), 0);
        s.addTag("guhs_einde2_reizen_tijdelijk");
        s.stuur(plek, appa.position());
        level.addFreshEntity(s);
        schip = s.getUUID();

        GuhNpcEntity z = ModEntities.GUH_NPC.get().create(level, EntitySpawnReason.TRIGGERED);
        if (z != null) {
            z.setKind(GuhNpcEntity.Kind.ZUKA_BALLING);
            z.snapTo(plek.x, plek.y + 2, plek.z, appa.getYRot(), 0);
            z.setInvulnerable(true);
            z.addTag("guhs_einde2_reizen_tijdelijk");
            Zicht.alleenVoor(z, p.getUUID());
            level.addFreshEntity(z);
            // Zuka is added to the level before mounting, so startRiding works on an entity that
            // already exists in the world.
            z.startRiding(s, true, false);
            zuka = z.getUUID();
        }

        // Appa vliegt alvast door naar de landing.
        Appa.vlieg(p, reis.landing, false);
        for (ServerPlayer k : reis.kijkers(p)) {
            E2Audio.moment(k, "appa_achtervolging");
        }
    }

    /** Eén tik; {@code true} zolang de jacht nog draait. */
    boolean tick(ServerPlayer p, AppaGuhEntity appa, Reis reis) {
        // Raised first, so every check below sees the current tick number.
        t++;
        ServerLevel level = (ServerLevel) appa.level();
        // Looks the ship up again by its id each tick; if it has been removed or is no longer a
        // ZukaSchipEntity, the chase ends at once.
        ZukaSchipEntity s = schip == null
                ? null
                : level.getEntity(schip) instanceof ZukaSchipEntity z ? z : null;
        if (s == null) {
            // Het schip is weg — netjes afsluiten.
            klaar(p, appa, reis);
            return false;
        }

        // Flight name in lower case forms the suffix of the translation keys, for example
        // "...jacht.zuka.h2_h3".
        String vlucht = soort.name().toLowerCase(Locale.ROOT);
        List<ServerPlayer> kijkers = reis.kijkers(p);
        if (t == KOMT) {
            zeg(kijkers, "", "gui.guhs.einde2_reizen.jacht.komt");
            level.playSound(null, s.getX(), s.getY(), s.getZ(),
                    E2ReizenFeature.SCHIP.get(), SoundSource.NEUTRAL, 6f, 0.7f);
        } else if (t == ZUKA_ROEPT) {
            zeg(kijkers, "zuka_balling", "gui.guhs.einde2_reizen.jacht.zuka." + vlucht);
        } else if (t == TEAM) {
            zeg(kijkers, soort == E2Reizen.Vlucht.H2_H3 ? "sokka" : "aang",
                    "gui.guhs.einde2_reizen.jacht.team." + vlucht);
        } else if (t == UITLEG) {
            zeg(kijkers, "", "gui.guhs.einde2_reizen.jacht.uitleg");
        }

        Vec3 voor = vooruit(appa, reis);
        Vec3 opzij = new Vec3(-voor.z, 0, voor.x);

        // Halverwege de schoten wisselt het schip van kant.
        if (gevuurd == schoten / 2 && t % TUSSEN == 0) {
            // Only reachable on a multiple of TUSSEN while exactly half the shots are out; with 6
            // shots that is tick 350, just before the fourth shot fires in the same tick. Nothing
            // in this class sets kant back to 1.
            kant = -1;
        }

        // During the ending the ship drifts 1.2 blocks back and 0.45 down each tick, and it is
        // removed once more than 110 ticks have passed.
        if (eindeSinds >= 0) {
            // Na het einde zakt het schip weg; daarna wordt alles opgeruimd.
            Vec3 weg = s.position()
                    .subtract(voor.scale(1.2))
                    .add(0, -0.45, 0);
            s.stuur(weg, s.position().add(voor));
            if (t - eindeSinds > 110) {
                s.ejectPassengers();
                Entity z = zuka == null ? null : level.getEntity(zuka);
                if (z != null) {
                    z.discard();
                }
                s.discard();
                klaar(p, appa, reis);
                return false;
            }
            return true;
        }

        // Het schip blijft naast en achter Appa.
        Vec3 plek = appa.position()
                .add(opzij.scale(22 * kant))
                .subtract(voor.scale(t < EERSTE_SCHOT ? 14 : 6))
                .add(0, 6, 0);
        // The ship hangs 22 blocks to the side and 14 blocks back until the first shot, then 6
        // back, always 6 up, facing a point 8 blocks ahead of Appa.
        s.stuur(plek, appa.position().add(voor.scale(8)));

        // Toetsen van de speler laten Appa uitwijken.
        duik(p, appa);

        // A shot fires only exactly on the rhythm ticks; with 6 shots, that is when t - 200 is 0,
        // 50, ... 250.
        if (t >= EERSTE_SCHOT && gevuurd < schoten && (t - EERSTE_SCHOT) % TUSSEN == 0) {
            vuur(level, s, appa, kijkers);
        }
        ballen(level, appa, kijkers);

        // The ending needs all shots fired, no fireball left and more than 70 ticks since the last
        // scheduled shot, so with 6 shots it starts at tick 521 at the earliest and with 8 at tick
        // 621.
        if (gevuurd >= schoten && ballen.isEmpty()
                && t - (EERSTE_SCHOT + (schoten - 1) * TUSSEN) > 70) {
            eindeSinds = t;
            s.sputter();
            zeg(kijkers, "zuka_balling", "gui.guhs.einde2_reizen.jacht.eer");
            for (ServerPlayer k : kijkers) {
                E2Audio.stinger(k, "stinger.mijn_eer");
            }
            level.playSound(null, s.getX(), s.getY(), s.getZ(),
                    E2ReizenFeature.SCHIP.get(), SoundSource.NEUTRAL, 6f, 0.45f);
        }
        return true;
    }

    /**
     * Horizontal unit vector from Appa towards the journey's goal; closer than 0.01 blocks it
     * falls back to +Z so normalize never divides by zero.
     */
    private static Vec3 vooruit(AppaGuhEntity appa, Reis reis) {
        Vec3 d = new Vec3(reis.doel.x - appa.getX(), 0, reis.doel.z - appa.getZ());
        return d.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : d.normalize();
    }

    /** Een nieuwe toetsdruk geeft Appa een duw opzij, omhoog of omlaag. */
    private void duik(ServerPlayer p, AppaGuhEntity appa) {
        // Uses the last input the client sent, so holding a key gives only one dodge.
        Input in = p.getLastClientInput();
        boolean toets = in.left() || in.right() || in.jump() || in.shift();
        boolean nieuw = toets && !vorigeToets;
        vorigeToets = toets;
        // Ignores held keys, presses within 14 ticks of the last dodge and anything before tick
        // 150.
        if (!nieuw || t - laatsteDuik < DUIK_WACHT || t < 150) {
            return;
        }
        laatsteDuik = t;
        // Invoer in de richting van Appa.
        float yaw = appa.getYRot() * (float) (Math.PI / 180);
        // Appa's yaw in degrees is turned into radians and the X unit vector is rotated with it to
        // get a sideways direction relative to Appa's heading.
        Vec3 links = new Vec3(1, 0, 0).yRot(-yaw);
        // When several keys go down together, left wins, then right, then jump; only shift alone
        // pushes down.
        Vec3 impuls = in.left()
                ? links.scale(OPZIJ)
                : in.right()
                ? links.scale(-OPZIJ)
                : in.jump()
                ? new Vec3(0, OP, 0)
                : new Vec3(0, -NEER, 0);
        appa.duw(impuls);
        appa.level().playSound(null, appa.getX(), appa.getY(), appa.getZ(),
                SoundEvents.ENDER_DRAGON_FLAP, SoundSource.NEUTRAL, 0.7f, 1.5f);
    }

    /**
     * Adds one fireball from the ship's cannon and warns every viewer with a gold overlay text.
     */
    private void vuur(ServerLevel level, ZukaSchipEntity s, AppaGuhEntity appa, List<ServerPlayer> kijkers) {
        gevuurd++;
        Vec3 van = s.kanon();
        Vec3 midden = appa.position().add(0, 1.6, 0);
        // Voorsprong op Appa's vaarrichting.
        Vec3 naar = midden.add(appa.getDeltaMovement().scale(VLUCHT));
        // Velocity is the distance to the aim point divided by 28, so the ball reaches the spot
        // Appa would be at after 28 ticks at its present speed.
        ballen.add(new Vuurbal(van, naar.subtract(van).scale(1.0 / VLUCHT), 0, false));
        level.playSound(null, van.x, van.y, van.z,
                E2ReizenFeature.VUURBAL.get(), SoundSource.NEUTRAL, 4f, 0.9f + level.getRandom().nextFloat() * 0.2f);
        for (ServerPlayer k : kijkers) {
            k.sendOverlayMessage(Component.translatable("gui.guhs.einde2_reizen.jacht.vuurbal")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        }
    }

    /**
     * Moves each fireball one step, draws its trail for every viewer and then settles it as a hit,
     * a dodge or still in flight.
     */
    private void ballen(ServerLevel level, AppaGuhEntity appa, List<ServerPlayer> kijkers) {
        Vec3 midden = appa.position().add(0, 1.6, 0);
        ListIterator<Vuurbal> it = ballen.listIterator();
        while (it.hasNext()) {
            Vuurbal b = it.next();
            // The new position is used for particles and the hit test, and only stored if the ball
            // survives this tick.
            Vec3 pos = b.pos().add(b.v());
            int leeftijd = b.leeftijd() + 1;
            for (ServerPlayer k : kijkers) {
                deeltjes(level, k, ParticleTypes.FLAME, pos, 8, 0.35);
                deeltjes(level, k, ParticleTypes.LARGE_SMOKE, pos.subtract(b.v().scale(1.5)), 1, 0.2);
                // A lava spark appears every third tick of a ball's life, for example at ages 3, 6
                // and 9.
                if (leeftijd % 3 == 0) {
                    deeltjes(level, k, ParticleTypes.LAVA, pos, 1, 0.2);
                }
            }

            // A hit pushes Appa along the ball's direction with strength 0.9 plus 0.35 upwards.
            if (pos.distanceTo(midden) < RAAK) {
                it.remove();
                geraakt++;
                // Appa slingert weg in de richting van de vuurbal.
                appa.duw(b.v().normalize().scale(0.9).add(0, 0.35, 0));
                level.playSound(null, pos.x, pos.y, pos.z,
                        E2ReizenFeature.VUURBAL_PLOF.get(), SoundSource.NEUTRAL, 3f, 1.0f);
                for (ServerPlayer k : kijkers) {
                    deeltjes(level, k, ParticleTypes.POOF, pos, 20, 1.0);
                    deeltjes(level, k, ParticleTypes.LARGE_SMOKE, pos, 10, 1.2);
                    k.sendOverlayMessage(Component.translatable("gui.guhs.einde2_reizen.jacht.geraakt")
                            .withStyle(ChatFormatting.RED));
                }
            } else if (leeftijd > 42) {
                // Te lang onderweg: telt als ontweken.
                it.remove();
                ontweken++;
                for (ServerPlayer k : kijkers) {
                    deeltjes(level, k, ParticleTypes.SMOKE, pos, 6, 0.4);
                    k.sendOverlayMessage(Component.translatable("gui.guhs.einde2_reizen.jacht.ontweken")
                            .withStyle(ChatFormatting.GREEN));
                }
            } else {
                // Fireballs older than 42 ticks have already been counted as dodged above, so a
                // surviving ball is at most 42 ticks old.
                it.set(new Vuurbal(pos, b.v(), leeftijd, false));
            }
        }
    }

    private static void deeltjes(ServerLevel level, ServerPlayer k, ParticleOptions d,
                                 Vec3 pos, int n, double spreiding) {
        // Sends the particles only to the given player, so each viewer gets their own copy.
        level.sendParticles(k, d, true, true, pos.x, pos.y, pos.z, n, spreiding, spreiding, spreiding, 0.01);
    }

    private void klaar(ServerPlayer p, AppaGuhEntity appa, Reis reis) {
        // Sends Appa on to the landing again only while the player still rides it and it still has
        // a flight goal.
        if (p.getVehicle() == appa && appa.vluchtDoel() != null) {
            Appa.vlieg(p, reis.landing, true);
        }
        for (ServerPlayer k : reis.kijkers(p)) {
            E2Audio.moment(k, "appa");
            // If the chase ended before the first shot, there is no advancement, closing line or
            // score.
            if (gevuurd > 0) {
                GuhAdvancements.grant(k, "einde2_reizen_jacht");
                zeg(List.of(k), "", "gui.guhs.einde2_reizen.jacht.weg");
                k.sendSystemMessage(Component.translatable("gui.guhs.einde2_reizen.jacht.score",
                        ontweken, gevuurd).withStyle(ChatFormatting.GOLD));
            }
        }
    }

    /**
     * Without a server nothing is removed; otherwise the ids are searched in every level because
     * either entity can be in any of them.
     */
    void stop(@Nullable MinecraftServer server) {
        if (server == null) {
            return;
        }
        for (ServerLevel level : server.getAllLevels()) {
            // A null id is skipped, so stop also works when begin ended early.
            for (UUID id : new UUID[]{zuka, schip}) {
                Entity e = id == null ? null : level.getEntity(id);
                if (e != null) {
                    e.ejectPassengers();
                    e.discard();
                }
            }
        }
    }

    private static void zeg(List<ServerPlayer> kijkers, String spreker, String key) {
        for (ServerPlayer k : kijkers) {
            E2Reizen.zeg(k, spreker, key);
        }
    }

    /**
     * New array on each call in the order fired, dodged, hit.
     */
    int[] stand() {
        return new int[]{gevuurd, ontweken, geraakt};
    }
}
