/*
 * Runs the zone 8 boss, a dragon. It uses normal attacks until its health crosses a phase
 * threshold. At that point it stops to count sheep: it spawns sheep, becomes immune and stops
 * moving. Players pick up a sheep by using it and lead it to a gate at the arena edge. Any sheep
 * that is not being led walks to the gate by itself after a delay. When no sheep are left,
 * counting ends, and the dragon is stunned and takes extra damage for a while. The synced TELT
 * flag, the follower map volgt and the tick counter telT are shared by tel, doelGebruikt,
 * schapenTick and allesTerug.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.bazen;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.bazen.BazenRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.Z7Vfx;

/**
 * Baas van zone 8: <b>DRAAK HEIMWEE</b>. Bij elke fase telt de draak schapen, die de strijders
 * naar het hek moeten leiden.
 */
public class DraakHeimwee extends Z8Baas {

    /**
     * Synced to clients. tel sets it, and allesTerug and opPlof clear it. bezig and immuun read it
     * through telt().
     */
    private static final EntityDataAccessor<Boolean> TELT =
            SynchedEntityData.defineId(DraakHeimwee.class, EntityDataSerializers.BOOLEAN);

    /**
     * Only used as the total in the "home" message. It equals 1+2+2 from PER_KEER.
     */
    public static final int SCHAPEN = 5;

    /** Na zoveel ticks lopen de schapen vanzelf naar het hek. */
    public static final int VANZELF = 20 * 60;

    /** Aantal schapen per telronde. */
    private static final int[] PER_KEER = {1, 2, 2};

    /**
     * Maps a sheep UUID to the UUID of the player leading it. doelGebruikt keeps it to one sheep
     * per player, because it checks containsValue before adding.
     */
    private final Map<UUID, UUID> volgt = new HashMap<>();

    /**
     * Counts ticks since the last tel call. It drives the gate marker every 40 ticks, the VANZELF
     * walk-off and the tear rain.
     */
    private int telT;

    /** Ticks waarin de draak extra schade krijgt. */
    private int blij;
    /**
     * Cooldowns in ticks. vecht lowers each one every call, and kiesAanval resets the one it
     * fires. The starting values space out the first attacks.
     */
    private int traanCd = 80, zuchtCd = 120, staartCd = 160, knuffelCd = 120, liedCd = 100;

    /** Tellers voor schapen thuis, telrondes, knuffels en liederen. */
    public int terug, getallen, knuffels, liederen;

    public DraakHeimwee(EntityType<? extends Monster> type, Level level) { super(type, level); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(TELT, false);
    }

    /** Of de draak nu schapen telt. */
    public boolean telt() { return entityData.get(TELT); }

    // --- identiteit --------------------------------------------------------------------

    @Override public String baasId() { return "draak"; }
    @Override protected String melding() { return "draak"; }
    @Override protected String standInThema() { return "spiegelzucht"; }
    @Override protected String[] actieAnimaties() { return new String[]{"aanval", "snik", "zucht", "staart", "knuffel", "lied"}; }

    /**
     * Example for level 10: 13000 + 4100 = 17100 health, with klap giving 25 + 27 = 52.
     */
    @Override protected double hp(int level) { return 13000 + 410 * level; }
    @Override protected double klap(int level) { return 25.0 + 2.7 * level; }
    @Override public Element standaardElement() { return Element.VUUR; }
    @Override protected double[] fases() { return new double[]{0.75, 0.5, 0.25}; }
    @Override protected double jaagSnelheid() { return 0.6; }

    /** Tijdens het tellen valt de draak niet aan. */
    @Override protected boolean bezig() { return telt(); }

    /**
     * Counting adds immunity on top of whatever the parent already makes immune.
     */
    @Override protected boolean immuun() { return telt() || super.immuun(); }

    /** Zolang de draak blij is, krijgt hij +40% schade. */
    @Override protected double schadeFactor(@Nullable LivingEntity bron) {
        return blij > 0 ? 1.40 : 1.0;
    }

    @Override public boolean isPushable() { return false; }

    // --- de weg naar huis --------------------------------------------------------------

    /**
     * Het hek waar de schapen heen moeten: aan de rand van de arena, richting KAMER3;
     * zonder arena of bij een onbruikbare richting langs de x-as.
     */
    public Vec3 hek(ServerLevel sl) {
        // The direction from the arena centre towards KAMER3 is flattened to the horizontal plane.
        // It is replaced by +x when there is no arena, when the target is under 1 block away, or
        // when it is over 400 blocks away, because normalizing a near-zero or unrelated vector
        // would aim the gate badly. For a radius of 20, the gate sits max(6, 16) = 16 blocks out
        // and is then dropped to the floor.
        Vec3 m = zMidden();
        Vec3 d = Vec3.atBottomCenterOf(Z8BazenPlekken.KAMER3).subtract(m).multiply(1, 0, 1);
        if (arena() == null || d.lengthSqr() < 1.0 || d.lengthSqr() > 400.0 * 400.0) d = new Vec3(1, 0, 0);
        Vec3 v = m.add(d.normalize().scale(Math.max(6.0, zStraal() - 4.0)));
        return RoestigeReus.opVloer(sl, v);
    }

    // --- fasen + tellen ----------------------------------------------------------------

    @Override
    protected void opFase(int fase) {
        kaart(key("draak.fase" + fase), 0xA040FF);
        // Phase n starts round n-2, and tel clamps that value. Phase 3 gives keer 1, which means 2
        // sheep and the line draak.tel.2.
        if (level() instanceof ServerLevel sl) tel(sl, fase - 2);
    }

    /** Zet schapen uit die de strijders naar het hek moeten leiden. */
    public void tel(ServerLevel sl, int keer) {
        // Removes leftover sheep and followers from an earlier round first. This stops old UUIDs
        // from blocking doelGebruikt.
        ruim(Z8BazenRegistry.SCHAAP.get());
        volgt.clear();
        getallen++;
        ontwaak();
        telT = 0;
        entityData.set(TELT, true);
        getNavigation().stop();

        // Clamping keer to 0..2 keeps the PER_KEER index in range for any phase number.
        int n = PER_KEER[Math.max(0, Math.min(2, keer))];
        Vec3 weg = zMidden().subtract(hek(sl)).multiply(1, 0, 1);
        // weg points from the gate to the centre, so this angle places the sheep on the ring on
        // the far side from the gate. Two sheep spread ±0.7 rad, and each gets up to ±0.3 rad of
        // jitter.
        double start = Math.atan2(weg.z, weg.x);
        for (int i = 0; i < n; i++) {
            // Waaiervormig aan de kant tegenover het hek.
            double h = start + (n == 1 ? 0 : (i == 0 ? -0.7 : 0.7)) + (getRandom().nextDouble() - 0.5) * 0.6;
            Vec3 v = RoestigeReus.opVloer(sl, voetVan(ring(zMidden(), Math.max(5, zStraal() - 5), h)));
            zetDoel(sl, Z8BazenRegistry.SCHAAP.get(), i, 0, v);
        }
        praat("draak.tel." + Math.max(1, Math.min(3, keer + 1)));
        zegAlle(key("draak.schapen"), ChatFormatting.LIGHT_PURPLE, n);
        sl.playSound(null, blockPosition(), SoundEvents.SHEEP_AMBIENT, SoundSource.HOSTILE, 2.0f, 0.9f);
    }

    // --- het leiden --------------------------------------------------------------------

    @Override
    public void doelGebruikt(Z3Doel d, ServerPlayer p) {
        // Ignores anything that is not a sheep, and any sheep already being led. A sheep stays
        // with its first leader.
        if (d.getType() != Z8BazenRegistry.SCHAAP.get() || volgt.containsKey(d.getUUID())) return;
        if (volgt.containsValue(p.getUUID())) {
            p.sendOverlayMessage(Component.translatable(key("draak.al_een")).withStyle(ChatFormatting.GRAY));
            return;
        }
        volgt.put(d.getUUID(), p.getUUID());
        p.sendOverlayMessage(Component.translatable(key("draak.volgt")).withStyle(ChatFormatting.GOLD));
        level().playSound(null, d.blockPosition(), SoundEvents.SHEEP_AMBIENT, SoundSource.PLAYERS, 1.0f, 1.4f);
    }

    /**
     * De schapen-tick: een schaap loopt achter z'n strijder aan, of na {@link #VANZELF} ticks
     * vanzelf naar het hek; bij het hek is het thuis.
     */
    private void schapenTick(ServerLevel sl) {
        Vec3 hek = hek(sl);
        telT++;
        // Shows on the first tick after tel, because tel sets telT to 0 and it is incremented just
        // above. It then repeats every 40 ticks.
        if (telT % 40 == 1) { // markeer het hek
            Z6Vfx.veilig(sl, hek, 3.5, 42);
            Z6Vfx.zuil(sl, hek, 7, 0xFF5FC8, 42);
        }
        for (Z3Doel d : doelen(Z8BazenRegistry.SCHAAP.get())) {
            UUID wie = volgt.get(d.getUUID());
            ServerPlayer p = wie != null && sl.getEntity(wie) instanceof ServerPlayer s
                    && s.isAlive() && zDoetMee(s) ? s : null;
            // Drops the pairing when the leader has left, died or stopped taking part, so the
            // sheep waits or heads home alone.
            if (wie != null && p == null) volgt.remove(d.getUUID());
            // With no leader and telT at VANZELF or below, there is no target, so the sheep stands
            // still and only plays notes.
            Vec3 naar = p != null ? p.position() : (telT > VANZELF ? hek : null);
            if (naar == null) {
                // Sheep numbered 0 and 1 play at telT%50 values 0 and 10, so their notes do not
                // coincide.
                if (telT % 50 == d.nummer * 10) // een noot per schaap, verspreid in de tijd
                    sl.sendParticles(ParticleTypes.NOTE, d.getX(), d.getY() + 1.3, d.getZ(), 1, 0, 0, 0, 1);
                continue;
            }
            Vec3 nu = d.position();
            Vec3 weg = naar.subtract(nu).multiply(1, 0, 1);
            double afstand = weg.length();
            // A led sheep stops 1.8 blocks from its player so it does not push into them. A sheep
            // walking alone closes to 0.3 blocks. Steps are capped at 0.30 and 0.16 per tick, and
            // never exceed the remaining distance.
            if (afstand > (p != null ? 1.8 : 0.3)) {
                Vec3 stap = weg.normalize().scale(Math.min(p != null ? 0.30 : 0.16, afstand));
                Vec3 v = RoestigeReus.opVloer(sl, new Vec3(nu.x + stap.x, nu.y, nu.z + stap.z));
                // Height change is clamped to ±0.5 per tick, so a drop or ledge found by opVloer
                // is crossed over several ticks.
                Vec3 n = new Vec3(v.x, nu.y + Math.max(-0.5, Math.min(0.5, v.y - nu.y)), v.z);
                d.zetPlek(n);
                d.setPos(n.x, n.y, n.z);
                // Uses Minecraft's yaw convention, atan2(-x, z), so the sheep faces its step.
                d.kijk((float) Math.toDegrees(Math.atan2(-stap.x, stap.z)));
            }
            // The 3.5-block horizontal range matches the radius of the gate marker.
            if (d.position().subtract(hek).multiply(1, 0, 1).length() <= 3.5) schaapThuis(sl, d);
        }
        // Runs after the loop, so the round ends on the tick the last sheep is removed.
        if (doelen(Z8BazenRegistry.SCHAAP.get()).isEmpty()) allesTerug(sl);
    }

    /** Een schaap is bij het hek aangekomen. */
    public void schaapThuis(ServerLevel sl, Z3Doel d) {
        Vec3 v = d.position();
        volgt.remove(d.getUUID());
        doelWeg(d);
        // terug is not reset by tel, so the message counts across rounds: 1/5 after the first
        // round and 3/5 after the second.
        terug++;
        sl.sendParticles(ParticleTypes.HEART, v.x, v.y + 1, v.z, 8, 0.4, 0.4, 0.4, 0);
        sl.playSound(null, BlockPos.containing(v), SoundEvents.SHEEP_AMBIENT, SoundSource.PLAYERS, 1.4f, 1.6f);
        zegAlle(key("draak.thuis"), ChatFormatting.LIGHT_PURPLE, terug, SCHAPEN);
    }

    /** Alle schapen thuis: de draak stopt met tellen, wordt blij en is even verdoofd. */
    private void allesTerug(ServerLevel sl) {
        entityData.set(TELT, false);
        // 140 ticks of the +40% from schadeFactor, together with a 100-tick stun.
        blij = 140;
        Statussen.geef(this, Status.VERDOOFD, 100, 1.0, null);
        speel("snik");
        praat("draak.terug." + (1 + getRandom().nextInt(2)));
        sl.sendParticles(ParticleTypes.HEART, getX(), getY() + getBbHeight(), getZ(), 12, 1.0, 0.5, 1.0, 0);
    }

    // --- aanvallen ---------------------------------------------------------------------

    /** Zucht: een kegel rook en vuur in de kijkrichting. */
    public void zucht(ServerLevel sl, @Nullable ServerPlayer op) {
        ServerPlayer d = op != null ? op : zDoel();
        if (d == null) return;
        kijkNaar(d.position());
        // The centre and direction are captured at cast time, so the delayed hit uses the cone
        // that was drawn even if the dragon turns.
        Vec3 c = position();
        Vec3 dir = voor();
        final double LENGTE = 11;
        final double HOEK = 70; // ±35°
        Z7Vfx.kegel(sl, c, dir, LENGTE, HOEK, tg(28), 0xFF2A2A);
        speel("zucht");
        Z6Vfx.cast(this, "draak_zucht", tg(28));
        later(tg(28), () -> {
            for (int i = 1; i <= 10; i++) { // rook en vlammen langs de kegel
                Vec3 q = c.add(dir.scale(i)).add(0, 1.2, 0);
                sl.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, q.x, q.y, q.z, 5, 0.12 * i, 0.3, 0.12 * i, 0.01);
                sl.sendParticles(ParticleTypes.SMALL_FLAME, q.x, q.y, q.z, 8, 0.14 * i, 0.3, 0.14 * i, 0.01);
            }
            sl.playSound(null, blockPosition(), SoundEvents.ENDER_DRAGON_FLAP, SoundSource.HOSTILE, 2.0f, 0.6f);
            for (ServerPlayer p : strijders()) {
                Vec3 v = p.position().subtract(c).multiply(1, 0, 1);
                // Vlak bij de draak telt als geraakt, ongeacht de richting.
                if (v.lengthSqr() <= LENGTE * LENGTE
                        && (v.lengthSqr() < 3 || v.normalize().dot(dir) > Math.cos(Math.toRadians(HOEK / 2)))
                        && Math.abs(p.getY() - c.y) < 4) {
                    mech(p, 0.22, "draak_zucht");
                    duw(p, c, 0.8);
                }
            }
        });
    }

    /** Staartzwaai: raakt een ring rond de draak. */
    public void staart(ServerLevel sl) {
        Vec3 c = position();
        Z7Vfx.donut(sl, c, 2.6, 7.5, tg(26), 0xA040FF);
        speel("staart");
        later(tg(26), () -> {
            Z7Vfx.golf(sl, c, 7.5, 0x70C090);
            for (ServerPlayer p : strijders()) {
                double q = vlak(p, c);
                // The band is inclusive at both ends, from 2.6 to 7.5, so a player standing right
                // beside the dragon is not hit.
                if (q >= 2.6 && q <= 7.5 && Math.abs(p.getY() - c.y) < 4) {
                    mech(p, 0.18, "draak_staart");
                    duw(p, c, 1.0);
                }
            }
        });
    }

    /** Knuffel: een gedeelde inslag; lukt het, dan wordt de draak blij. */
    public void knuffel(ServerLevel sl, @Nullable ServerPlayer op) {
        ServerPlayer d = op != null ? op : zDoel();
        if (d == null) return;
        knuffels++;
        speel("knuffel");
        praat("draak.knuffel");
        stapel(voetVan(d), 3.5, 56, 0.4, 0.3, 2, "draak_knuffel", ok -> {
            if (ok) {
                // Max keeps a longer blij, for example the 140 from allesTerug, from being cut
                // down to 60.
                blij = Math.max(blij, 60);
                sl.sendParticles(ParticleTypes.HEART, getX(), getY() + getBbHeight(), getZ(), 8, 1.0, 0.5, 1.0, 0);
            }
        });
    }

    /** Lied: drie ringen na elkaar, van binnen naar buiten. */
    public void lied(ServerLevel sl) {
        liederen++;
        Vec3 c = position();
        speel("lied");
        praat("draak.lied");
        double[][] r = {{0, 5}, {5, 10}, {10, 15}};
        for (int i = 0; i < 3; i++) {
            // The rings land after tg(30), tg(52) and tg(74). Their ranges are [0,5), [5,10) and
            // [10,15), and the pitch rises 0.7, 0.9, 1.1. b, u and toon are per-iteration locals,
            // so each delayed check uses its own ring.
            int w = tg(30 + 22 * i);
            double b = r[i][0];
            double u = r[i][1];
            if (i == 0) Z7Vfx.cirkel(sl, c, u, w, 0xFF2A2A);
            else Z7Vfx.donut(sl, c, b, u, w, 0xFF2A2A);
            float toon = 0.7f + 0.2f * i;
            later(w, () -> {
                Z7Vfx.golf(sl, c, u, 0x70C090);
                sl.playSound(null, blockPosition(), SoundEvents.NOTE_BLOCK_FLUTE.value(), SoundSource.HOSTILE, 3.0f, toon);
                for (ServerPlayer p : strijders()) {
                    double q = vlak(p, c);
                    if (q >= b && q < u && Math.abs(p.getY() - c.y) < 4) {
                        mech(p, 0.18, "draak_lied");
                    }
                }
            });
        }
    }

    /**
     * One impact under each listed player, applying PLAKKERIG.
     */
    private void tranen(List<ServerPlayer> l) {
        speel("snik");
        for (ServerPlayer p : l) {
            inslag(voetVan(p), 2.6, 28, 0.15, "draak_traan", Status.PLAKKERIG, ParticleTypes.SPLASH);
        }
    }

    @Override
    protected void kiesAanval(ServerLevel sl, List<ServerPlayer> l) {
        if (l.isEmpty()) return;
        // Priority runs lied, knuffel, zucht, staart, tranen, and only the first ready attack
        // fires. lied and knuffel also need phase 4 or 3. rustT covers the windup of the chosen
        // attack plus a margin; for lied that is tg(74), the last ring. When nothing is ready, the
        // dragon waits 10 ticks.
        if (fase() >= 4 && liedCd <= 0) {
            lied(sl);
            liedCd = 340;
            rustT = tg(74) + 20;
            laatsteAanval = "lied";
        } else if (fase() >= 3 && knuffelCd <= 0) {
            knuffel(sl, null);
            knuffelCd = 360;
            rustT = tg(56) + 10;
            laatsteAanval = "knuffel";
        } else if (zuchtCd <= 0) {
            zucht(sl, null);
            zuchtCd = 200;
            rustT = tg(28) + 20;
            laatsteAanval = "zucht";
        } else if (staartCd <= 0) {
            staart(sl);
            staartCd = 240;
            rustT = tg(26) + 20;
            laatsteAanval = "staart";
        } else if (traanCd <= 0) {
            tranen(l);
            traanCd = 170;
            rustT = 30;
            laatsteAanval = "tranen";
        } else {
            rustT = 10;
        }
    }

    @Override
    protected void bijt(ServerLevel sl, ServerPlayer d) {
        speel("aanval");
        zRaak(d, 0.9, "draak_poot");
    }

    @Override
    protected void vecht(ServerLevel sl, List<ServerPlayer> l) {
        // Cooldowns keep running while counting, so attacks can be ready as soon as counting ends.
        traanCd--;
        zuchtCd--;
        staartCd--;
        knuffelCd--;
        liedCd--;
        if (telt()) {
            schapenTick(sl);
            // Tijdens het tellen af en toe tranen op alle strijders.
            if (telt() && telT % 70 == 60 && !l.isEmpty()) {
                for (ServerPlayer p : l) {
                    inslag(voetVan(p), 2.4, 28, 0.12, "draak_traan", null, ParticleTypes.SPLASH);
                }
            }
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (level() instanceof ServerLevel sl) {
            // On the second tick, the dragon snaps to the floor at the arena centre and records
            // that as home.
            if (tickCount == 2 && arena() != null) {
                BlockPos g = Z8BazenPlekken.opDeGrond(sl, arena().centrum());
                setPos(g.getX() + 0.5, g.getY(), g.getZ() + 0.5);
                zetThuis(Vec3.atBottomCenterOf(g));
            }
            if (blij > 0) blij--;
            // While geplofd, horizontal motion is cancelled and only downward vertical speed is
            // kept.
            if (geplofd()) setDeltaMovement(0, Math.min(0, getDeltaMovement().y), 0);
        }
    }

    @Override protected int plofDuur() { return 240; }

    @Override
    protected void opPlof() {
        // Clears counting first, so schapenTick and the counting immunity stop once the dragon is
        // beaten.
        entityData.set(TELT, false);
        super.opPlof();
        praat("draak.blij.1");
        if (level() instanceof ServerLevel sl) {
            // The second line waits 70 ticks and is skipped if the dragon was removed in the
            // meantime.
            BazenRegistry.later(sl.getServer(), 70, () -> {
                if (!isRemoved()) praat("draak.blij.2");
            });
        }
    }

    @Override
    protected void opgevrolijkt(ServerPlayer p) {
        // Each cheered player is passed to NachtSchaap.onthoud.
        NachtSchaap.onthoud(p);
    }

    @Override
    protected void opgevrolijktAlle(ServerLevel sl, Set<ServerPlayer> wie) {
        zegAlle(key("draak.klaar"), ChatFormatting.LIGHT_PURPLE);
    }
}
