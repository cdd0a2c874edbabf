package nl.qualero.guhs.feature.vadsrijk.luchtschip;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import nl.qualero.guhs.Guhs;

/**
 * Beweging van passagiers over het dek van het luchtschip: stappen van de
 * client, standen van de server en de loopanimatie.
 */
public final class LuchtschipDek {

    /** Hoe ver je per tick over het dek mag lopen. */
    static final double MAX_STAP = 0.45;

    /** Levert het entity-id van de eigen speler; standaard -1. */
    public static java.util.function.IntSupplier eigen = () -> -1;

    /** Tick van de laatste stap per speler. */
    private static final java.util.Map<java.util.UUID, Long> LAATSTE = new java.util.HashMap<>();

    /** De laatst door de server gezette eigen dekplek. */
    public static volatile Vec3 correctie;

    private LuchtschipDek() {}

    static int eigenId() {
        return eigen.getAsInt();
    }

    public record Stap(int schip, float x, float z) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Stap> TYPE =
            new CustomPacketPayload.Type<>(Guhs.id("vr_luchtschip_stap"));

        public static final StreamCodec<ByteBuf, Stap> STREAM_CODEC =
            StreamCodec.of(
                (buf, p) -> { buf.writeInt(p.schip); buf.writeFloat(p.x); buf.writeFloat(p.z); },
                buf -> new Stap(buf.readInt(), buf.readFloat(), buf.readFloat()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** De dekplekken van alle passagiers van een schip. */
    public record Stand(int schip, int[] ids, float[] xs, float[] zs, boolean eigen) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Stand> TYPE =
            new CustomPacketPayload.Type<>(Guhs.id("vr_luchtschip_dek"));

        public static final StreamCodec<ByteBuf, Stand> STREAM_CODEC =
            StreamCodec.of(
                (buf, p) -> {
                    buf.writeInt(p.schip);
                    buf.writeBoolean(p.eigen);
                    buf.writeShort(p.ids.length);
                    for (int i = 0; i < p.ids.length; i++) {
                        buf.writeInt(p.ids[i]);
                        buf.writeFloat(p.xs[i]);
                        buf.writeFloat(p.zs[i]);
                    }
                },
                buf -> {
                    int schip = buf.readInt();
                    boolean eigen = buf.readBoolean();
                    int n = Math.min(64, buf.readShort());
                    int[] ids = new int[n];
                    float[] xs = new float[n], zs = new float[n];
                    for (int i = 0; i < n; i++) {
                        ids[i] = buf.readInt();
                        xs[i] = buf.readFloat();
                        zs[i] = buf.readFloat();
                    }
                    return new Stand(schip, ids, xs, zs, eigen);
                });

        static Stand van(LuchtschipEntity e, boolean eigen) {
            var q = new java.util.ArrayList<>(e.getPassengers());
            int[] ids = new int[q.size()];
            float[] xs = new float[q.size()], zs = new float[q.size()];
            for (int i = 0; i < q.size(); i++) {
                Vec3 v = e.dekPlek(q.get(i));
                ids[i] = q.get(i).getId();
                xs[i] = (float) v.x;
                zs[i] = (float) v.z;
            }
            return new Stand(e.getId(), ids, xs, zs, eigen);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Verwerkt een stap van de speler; een te grote stap wordt ingekort en teruggestuurd. */
    static void stap(ServerPlayer p, Stap s) {
        // Steps for a ship the player is not riding, or for another ship id, are dropped without a
        // reply.
        if (!(p.getVehicle() instanceof LuchtschipEntity e) || e.getId() != s.schip) {
            return;
        }
        Vec3 oud = e.dekPlek(p);
        Vec3 nieuw = LuchtschipEntity.klem(s.x, s.z);
        long nu = p.level().getServer().getTickCount();
        // A player with no recorded step gets the one-tick allowance, as if the last step were one
        // tick ago.
        long vorig = LAATSTE.getOrDefault(p.getUUID(), nu - 1);
        // Meer ticks sinds de vorige stap geven meer ruimte, tot tien ticks.
        double mag = MAX_STAP * Math.max(1, Math.min(10, nu - vorig)) + 0.1;
        // The time is recorded before the distance check, so a step that gets shortened also
        // restarts the window.
        LAATSTE.put(p.getUUID(), nu);
        if (nieuw.distanceTo(oud) > mag) {
            // Inkorten tot de toegestane afstand en de speler zijn eigen stand sturen.
            nieuw = LuchtschipEntity.klem(
                oud.x + (nieuw.x - oud.x) * mag / nieuw.distanceTo(oud),
                oud.z + (nieuw.z - oud.z) * mag / nieuw.distanceTo(oud));
            // The shortened spot points from the old spot toward the requested one. Example: from
            // (0,0) toward (2,0) with 0.55 allowed, the player lands at (0.55,0).
            e.zetDek(p, nieuw);
            // Only the stepping player gets a stand with eigen set, so their client overwrites its
            // own spot with the server's.
            PacketDistributor.sendToPlayer(p, Stand.van(e, true));
            return;
        }
        // Accepted steps are not echoed back. They reach watchers through stuur, because zetDek
        // marks the deck dirty.
        e.zetDek(p, nieuw);
    }

    /**
     * Stuurt de dekstand naar wie het schip volgt: als er iets wijzigde, of
     * met altijd zolang er passagiers zijn.
     */
    static void stuur(LuchtschipEntity e, boolean altijd) {
        // With altijd set, an empty ship still sends nothing unless the deck is dirty.
        if (!e.dekVuil && !(altijd && !e.getPassengers().isEmpty())) {
            return;
        }
        // On the client the dirty flag stays set; only the server clears it and sends.
        if (e.level().isClientSide()) {
            return;
        }
        e.dekVuil = false;
        PacketDistributor.sendToPlayersTrackingEntity(e, Stand.van(e, false));
    }

    static void vergeet(ServerPlayer p) {
        // Without this, the map keeps one entry per player UUID. A later first step falls back to
        // the one-tick default.
        LAATSTE.remove(p.getUUID());
    }

    /**
     * Verwerkt een dekstand. De eigen plek wordt alleen overgenomen als de
     * stand voor de eigen speler bedoeld is of als die plek nog ontbreekt.
     */
    public static void ontvang(Level level, Stand s) {
        // A stand for a ship that is not loaded here is ignored.
        if (!(level.getEntity(s.schip) instanceof LuchtschipEntity e)) {
            return;
        }
        int ik = eigenId();
        // Clearing the targets stops gliding for passengers missing from this stand; dek itself
        // keeps their last spot.
        e.dekDoel.clear();
        for (int i = 0; i < s.ids.length; i++) {
            Vec3 v = LuchtschipEntity.klem(s.xs[i], s.zs[i]);
            if (s.ids[i] == ik) {
                // Broadcast stands do not overwrite a known own spot, so local walking is not
                // pulled back. A correction, or a first stand, does overwrite it.
                if (s.eigen || !e.dek.containsKey(ik)) {
                    e.dek.put(ik, v);
                    correctie = v;
                }
            } else {
                // Other passengers get a target only; dekVolgen moves them toward it.
                e.dekDoel.put(s.ids[i], v);
            }
        }
    }

    /** Zet de eigen dekplek direct. */
    public static void zetEigen(LuchtschipEntity e, Entity p, Vec3 plek) {
        // Not clamped and not marked dirty, unlike zetDek.
        e.dek.put(p.getId(), plek);
    }

    /* ---------------------------------------------------------------------
     *  Loopanimatie voor wie over het dek beweegt.
     * --------------------------------------------------------------------- */

    /** Id → {snelheid, positie, vorige snelheid}. */
    private static final Map<Integer, float[]> LOOP = new HashMap<>();

    /**
     * Smooths a walk speed from the deck distance covered this tick, per entity id.
     */
    static void loopAnimatie(Entity q, float afstand) {
        if (!(q instanceof net.minecraft.world.entity.LivingEntity) || geenVelden) {
            return;
        }
        float[] st = LOOP.computeIfAbsent(q.getId(), id -> new float[3]);
        // Doelsnelheid uit de afgelegde afstand deze tick.
        float doel = Math.min(afstand * 4, 1f);
        st[2] = st[0];
        // Moves 40% of the way to the target each tick. From rest toward 1 this gives 0.4, 0.64,
        // 0.784.
        st[0] += (doel - st[0]) * 0.4f;
        st[1] += st[0];
        // Once at rest the entry is dropped, and zetLoop then leaves the entity's own walk
        // animation alone.
        if (st[0] < 0.001f && doel == 0f) {
            LOOP.remove(q.getId());
        }
    }

    /**
     * Overwrites the entity's walkAnimation with the smoothed deck values, since riding gives no
     * ground movement to animate from.
     */
    static void zetLoop(Entity q) {
        float[] st = LOOP.get(q.getId());
        if (st == null || !(q instanceof net.minecraft.world.entity.LivingEntity le) || geenVelden) {
            return;
        }
        try {
            // The three fields are looked up once, on first use.
            if (fSnel == null) {
                fSnelOud = veld("speedOld");
                fSnel = veld("speed");
                fPlek = veld("position");
            }
            var w = le.walkAnimation;
            fSnelOud.setFloat(w, st[2]);
            fSnel.setFloat(w, st[0]);
            fPlek.setFloat(w, st[1]);
        } catch (ReflectiveOperationException | RuntimeException falt) {
            // Velden niet bruikbaar: de loopanimatie op het dek voortaan overslaan.
            geenVelden = true;
        }
    }

    private static boolean geenVelden;
    private static java.lang.reflect.Field fSnelOud, fSnel, fPlek;

    /**
     * The names must match the declared fields of WalkAnimationState at run time. A missing name
     * throws here and switches the animation off in zetLoop.
     */
    private static java.lang.reflect.Field veld(String naam) throws NoSuchFieldException {
        java.lang.reflect.Field f = net.minecraft.world.entity.WalkAnimationState.class.getDeclaredField(naam);
        f.setAccessible(true);
        return f;
    }
}
