/*
 * Runs a three-phase boss fight: the base class switches phase at the thresholds from fases() and
 * calls opFase, and each combat tick it calls vecht and kiesAanval. Phase 2 spawns up to four
 * balloon targets whose destruction stuns and damages the boss, and while one is hittable a vads
 * floor applies. Phase 3 starts the zinkT countdown; when it reaches zero opWrak becomes true, and
 * from then on the arena centre, radius and participant checks all move to the wreck position. The
 * fields zinkT, opWrak and wrakT are shared state between opFase, vecht, bijWrak and the
 * overridden arena queries. After the plof, tick drifts the boss upward under the synced PARAPLU
 * flag.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.bazen.werf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.kern.beleving.Beleving;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.vfx.BaasVfx;
import nl.qualero.guhs.feature.vadsrijk.vfx.Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Baas;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3BazenPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3BazenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Hulpje;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Toegang;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Z3Xp;

/**
 * Kapitein Roquefort, eindbaas van de werf. Drie fasen: enteraanvallen en matrozen, ballonnen met
 * kantelend dek, en het zinkende schip waarna het gevecht op het wrak verdergaat.
 */
public class Roquefort extends Z3Baas {
    /**
     * Synced to clients so they can show the umbrella; defined false in defineSynchedData and only
     * set true in opPlof.
     */
    private static final EntityDataAccessor<Boolean> PARAPLU = SynchedEntityData.defineId(Roquefort.class, EntityDataSerializers.BOOLEAN);
    /**
     * Filled by spawnBallonnen; discarded balloons stay in the list, so every count filters on
     * isRemoved.
     */
    private final List<Z3Doel> ballonnen = new ArrayList<>();
    /**
     * Cooldowns in ticks, decremented once per vecht call and allowed to go negative, since checks
     * use <= 0; enterT of -1 means no dash is running and kantelT counts the remaining push ticks.
     */
    private int enterCd = 60, kantelCd = 0, matroosCd = 200, salvoCd = 100, enterT = -1, kantelT;
    /** Zinktimer: >0 = aan het zinken, 0 = afgeteld, <0 = niet gestart. */
    private int zinkT = -1;
    /** Na het zinken staat Roquefort op het wrak. */
    private boolean opWrak;
    public static final int ZINK_TICKS = 200;
    public static final double WRAK_VEILIG = 7.0;
    public static final double WRAK_ROMP = 10.0;
    public static final double ZINK_SCHADE = 0.3;
    public static final int ZINK_ZACHT = 2;
    /**
     * Public and mutable; wrakPlek reads it on every call, so changing it moves the wreck zone
     * immediately.
     */
    public BlockPos wrak = Z3BazenPlekken.ROQUEFORT_WRAK;
    private int wrakT;
    /**
     * Incremented once per popped balloon in doelKapot.
     */
    public int geprikt;
    /** Per speler de zinkschade-fracties die op het wrak zijn uitgedeeld. */
    public final Map<UUID, List<Double>> zinkHits = new HashMap<>();
    /* Enter-aanval. */
    private Vec3 van = Vec3.ZERO, naar = Vec3.ZERO;
    /**
     * Holds the players already hit by the current dash; add returning false stops a second hit,
     * and it is cleared when a new dash starts.
     */
    private final Set<UUID> enterGeraakt = new HashSet<>();
    /* Kantel-aanval. */
    private Vec3 kantel = Vec3.ZERO;

    public Roquefort(EntityType<? extends Monster> type, Level level) { super(type, level); }

    /**
     * The super call comes first so the base class's synced fields are registered before PARAPLU.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder b) { super.defineSynchedData(b); b.define(PARAPLU, false); }
    public boolean paraplu() { return entityData.get(PARAPLU); }

    @Override public String baasId() { return "roquefort"; }
    @Override public String kerker() { return "werf"; }
    @Override public boolean eindbaas() { return true; }
    @Override protected boolean isMika() { return true; }
    @Override protected String[] actieAnimaties() { return new String[]{"sabel", "slag", "sprong", "worp"}; }
    /**
     * Example: level 10 gives 6200 + 2600 = 8800.
     */
    @Override protected double hp(int level) { return 6200 + 260 * level; }
    /**
     * Example: level 10 gives 18 + 21 = 39.
     */
    @Override protected double klap(int level) { return 18 + 2.1 * level; }
    /**
     * The level passed to the XP table is capped at 50.
     */
    @Override public int xp() { return Z3Xp.baas(Math.min(50, mobLevel())); }
    @Override public Element standaardElement() { return Element.VUUR; }
    /**
     * 0.335 in vadsVloer lies just above the second threshold 0.33 here.
     */
    @Override protected double[] fases() { return new double[]{0.66, 0.33}; }
    /** In fase 2 geldt een vads-vloer zolang er nog een raakbare ballon is. */
    @Override protected double vadsVloer() {
        // Returns the floor only in phase 2 and only while at least one balloon is neither removed
        // nor untouchable; otherwise 0.
        return fase() == 2 && ballonnen.stream().anyMatch(b -> !b.isRemoved() && b.raakbaar()) ? 0.335 : 0;
    }

    @Override protected String immuunKey() { return "vadsrijk.z3bazen.rq.ballonnen_eerst"; }

    /* Op het wrak ligt het midden van de arena bij het wrak. */
    @Override public Vec3 zMidden() { return opWrak ? wrakPlek() : super.zMidden(); }

    /**
     * Bottom centre of the block: x + 0.5, same y, z + 0.5.
     */
    private Vec3 wrakPlek() { return Vec3.atBottomCenterOf(wrak); }

    /** Resterende zinktijd in ticks (-1 = niet zinkend). */
    public int zinkRest() { return zinkT; }

    /** Of Roquefort al op het wrak staat. */
    public boolean opWrak() { return opWrak; }

    /** Veilig: horizontaal dicht bij het wrak, ver eronder, of iets verder weg maar onder dekhoogte. */
    public boolean veiligOpWrak(Vec3 v) {
        // d is the squared horizontal distance, so 49 is a radius of 7 and 100 a radius of 10.
        Vec3 w = wrakPlek(); double dx = v.x - w.x, dz = v.z - w.z; double d = dx * dx + dz * dz;
        // Example: a player 8 blocks out and 1 block below deck has d = 64 and y below w.y - 0.4,
        // so is safe; the same spot at deck height is not.
        return d <= 49 || v.y <= w.y - 12 || d <= 100 && v.y < w.y - 0.4;
    }

    /** Speler in de wrakzone, zodra het zinken begonnen is. */
    private boolean bijWrak(Player p) {
        // zinkT drops to -1 one tick after reaching zero, so opWrak keeps the zone active after
        // the jump.
        if (zinkT < 0 && !opWrak) return false;
        Vec3 w = wrakPlek(); double dx = p.getX() - w.x, dz = p.getZ() - w.z, dy = p.getY() - w.y;
        // A cylinder of radius 10 from 6 below to 14 above the wreck base.
        return dx * dx + dz * dz <= 100 && dy > -6 && dy < 14;
    }

    /* Spelers bij het wrak doen ook mee, mits ze toegang hebben. */
    @Override public boolean zDoetMee(Player p) {
        // Non-server players skip the access check; server players near the wreck join only if
        // Z3Toegang allows it.
        return super.zDoetMee(p)
                || (!p.isSpectator() && p.isAlive() && bijWrak(p)
                && (!(p instanceof ServerPlayer sp) || Z3Toegang.mag(sp, this)));
    }

    @Override public boolean inGevecht(Player p) {
        // Unlike zDoetMee, this needs neither a living player nor access rights.
        return super.inGevecht(p) || (!p.isSpectator() && bijWrak(p));
    }

    /** Op het wrak is de arena kleiner. */
    @Override public double zStraal() { return opWrak ? 9 : super.zStraal(); }

    /**
     * Melee bite uses the sabel animation and a 1.1 damage factor.
     */
    @Override protected void bijt(ServerLevel sl, ServerPlayer d) { speel("sabel"); raak(d, 1.1, "sabel"); }

    /* ---- fases ----------------------------------------------------------- */

    @Override protected void opFase(int fase) {
        // Phase effects spawn entities and send packets, so they only run on the server.
        if (!(level() instanceof ServerLevel sl)) return;
        if (fase == 2) {
            kaart("vadsrijk.z3bazen.rq.fase2", 0xA040FF);
            spawnBallonnen(sl);
            // Resetting the cooldown makes the first attack chosen in phase 2 a tilt.
            kantelCd = 0;
        } else if (fase == 3) {
            /* Bij het zinken verdwijnen de ballonnen. */
            ballonnen.forEach(Z3Doel::discard);
            // The same t drives the countdown, both telegraph circles, the cast effect and the
            // title duration.
            int t = tg(200);
            // Clears the per-player record so only hits from this sinking are kept.
            zinkT = t; wrakT = 0; zinkHits.clear();
            Vec3 w = wrakPlek();
            Telegraaf.cirkel(sl, w, 6, t, 0xFF5FC8);
            /* Tweede cirkel aan de kant waar Roquefort stond, net buiten de veilige wrakstraal,
               alleen als er genoeg ruimte is. */
            Vec3 m = super.zMidden();
            // Horizontal offset from the wreck to the original arena centre.
            Vec3 weg = m.subtract(w).multiply(1, 0, 1);
            double straal = super.zStraal(), ver = weg.length();
            // Fills the strip from 7.5 out to the far arena edge, capped at the arena radius: with
            // straal 12 and ver 15, r = (15 + 12 - 7.5) / 2 = 9.75, so the circle spans 7.5 to 27.
            double r = Math.min(straal, (ver + straal - 7 - 0.5) / 2);
            // ver > 0.01 keeps normalize off a near-zero vector, and r >= 3 drops circles too
            // small to matter.
            if (ver > 0.01 && r >= 3) {
                Vec3 c = w.add(weg.normalize().scale(7.5 + r));
                // Uses the arena's height, not the wreck's.
                Telegraaf.cirkel(sl, new Vec3(c.x, m.y, c.z), r, t, 0xFF2A2A);
            }
            BaasVfx.cast(this, "zinkend_schip", t);
            for (ServerPlayer p : sl.players()) if (zDoetMee(p))
                RijkScenes.titel(p, Component.translatable("vadsrijk.z3bazen.rq.fase3").withStyle(ChatFormatting.BOLD),
                        Component.translatable("vadsrijk.z3bazen.rq.fase3.onder"), t, 0xFF2A2A);
            // (zinkT + 19) / 20 rounds up to whole seconds: 200 and 181 both give 10, 180 gives 9.
            zinkMelding();
            wrakBaken(sl);
        }
    }

    private void zinkMelding() { zeg("vadsrijk.z3bazen.rq.zinkt", ChatFormatting.RED, (zinkT + 19) / 20); }

    /** Zuil boven het wrak, zodat spelers het kunnen vinden. */
    private void wrakBaken(ServerLevel sl) {
        Vfx.zuil(sl, wrakPlek(), 24, 0xFF5FC8, 80);
    }

    /** Vier ballonnen in een ring rond het midden, om en om wat hoger. */
    private void spawnBallonnen(ServerLevel sl) {
        // Uses the base centre directly, independent of the wreck override.
        Vec3 m = super.zMidden();
        for (int i = 0; i < 4; i++) {
            Z3Doel b = Z3BazenRegistry.BALLON.get().create(sl, EntitySpawnReason.EVENT);
            // A failed create skips that slot, leaving fewer than four balloons.
            if (b == null) continue;
            // Angles of 45, 135, 225 and 315 degrees.
            double a = Math.PI / 4 + i * (Math.PI / 2);
            // Three blocks inside the arena edge; even indices float at 4.5, odd at 6.0.
            Vec3 v = ring(m, zStraal() - 3, a).add(0, 4.5 + (i % 2) * 1.5, 0);
            b.koppel(this, i, maxVads() * 0.05, v);
            sl.addFreshEntity(b); ballonnen.add(b);
        }
        zeg("vadsrijk.z3bazen.rq.ballonnen", ChatFormatting.LIGHT_PURPLE);
    }

    /** Een ballon is kapot: verdooft Roquefort kort en kost hem vads. */
    @Override public void doelKapot(Z3Doel d, @Nullable LivingEntity bron) {
        if (!(level() instanceof ServerLevel sl)) return;
        geprikt++;
        sl.sendParticles(ParticleTypes.POOF, d.getX(), d.getY() + 0.5, d.getZ(), 30, 0.6, 0.6, 0.6, 0.08);
        sl.playSound(null, d.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1, 1.8f);
        // Discarded before counting, so the popped balloon is not in over; the first pop reports 4
        // - 3 = 1.
        d.discard();
        long over = ballonnen.stream().filter(b -> !b.isRemoved() && b.raakbaar()).count();
        zeg("vadsrijk.z3bazen.rq.geprikt", ChatFormatting.GREEN, 4 - over);
        Statussen.geef(this, Status.VERDOOFD, 20, 1, null);
        // Deals 6% of max vads, credited to the popping player when the source is one.
        krijgSchade(maxVads() * 0.06, bron instanceof ServerPlayer p ? p : null);
    }

    /* ---- aanvallen ------------------------------------------------------- */

    @Override protected void kiesAanval(ServerLevel sl, List<ServerPlayer> l) {
        // Priority order: tilt in phase 2, then sailors unless on the wreck, then the dash once
        // its cooldown has run out.
        if (fase() == 2 && kantelCd <= 0) { kantel(sl, l); kantelCd = 180; rustT = 40; laatsteAanval = "kantel"; return; }
        if (matroosCd <= 0 && !opWrak) {
            // Sailors appear at random angles on a ring of radius 6 around the current centre.
            for (int i = 0; i < adds(2); i++)
                Z3Hulpje.maak(sl, Z3BazenRegistry.MATROOS.get(), this,
                        ring(zMidden(), 6, getRandom().nextDouble() * Math.PI * 2));
            zeg("vadsrijk.z3bazen.rq.matrozen", ChatFormatting.GOLD);
            matroosCd = 400; rustT = 20; laatsteAanval = "matrozen"; return;
        }
        // On cooldown the boss only rests 10 ticks before choosing again.
        if (enterCd > 0) { rustT = 10; return; }
        // A ranged target is chosen if anyone is at range, otherwise on a coin flip.
        ServerPlayer v = iemandOpAfstand() || getRandom().nextBoolean() ? afstandsDoel() : zDoel();
        if (v == null) { rustT = 10; return; }
        van = position();
        Vec3 r = voetVan(v).subtract(van).multiply(1, 0, 1);
        // Falls back to +x when the target stands almost straight above or below.
        r = r.lengthSqr() < 0.01 ? new Vec3(1, 0, 0) : r.normalize();
        // The dash overshoots the target by 4 and runs at least 8: a target 5 away gives 9, one 2
        // away gives 8.
        naar = voetVan(van.add(r.scale(Math.max(8, voetVan(v).distanceTo(van) + 4))));
        Telegraaf.lijn(sl, van, naar, 3, tg(25), 0xFF2A2A);
        BaasVfx.windup(this, tg(25));
        // Movement happens only in the last 10 of these ticks, after the telegraph windup.
        enterT = tg(25) + 10; enterGeraakt.clear(); speel("sprong");
        // Rest covers the whole dash plus 15 ticks.
        enterCd = 130; rustT = enterT + 15; laatsteAanval = "enter";
    }

    private void kantel(ServerLevel sl, List<ServerPlayer> l) {
        double a = getRandom().nextDouble() * Math.PI * 2;
        // Random horizontal tilt direction; vecht pushes players along it for 60 ticks.
        kantel = new Vec3(Math.cos(a), 0, Math.sin(a)); kantelT = 60;
        Vec3 m = zMidden(); double r = zStraal() - 1; Vec3 dwars = new Vec3(-kantel.z, 0, kantel.x);
        for (int i = -1; i <= 1; i++) {
            // Three barrel lanes across the tilt, about -5, 0 and 5 blocks out, each jittered by
            // up to 1.
            Vec3 o = dwars.scale(i * 5 + (getRandom().nextDouble() - 0.5) * 2);
            // Each barrel rolls through the centre from one edge to the opposite, one block inside
            // the radius.
            rol(m.add(o).subtract(kantel.scale(r)), m.add(o).add(kantel.scale(r)), 2.6, 30, 24, 0.3, "kist",
                    new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BARREL.defaultBlockState()), null);
        }
        for (ServerPlayer p : l) Beleving.schud(p, 0.9f, 50);
        sl.playSound(null, blockPosition(), SoundEvents.WOOD_BREAK, SoundSource.HOSTILE, 2, 0.5f);
        zeg("vadsrijk.z3bazen.rq.kantel", ChatFormatting.LIGHT_PURPLE);
    }

    /* ---- vecht-ontwikkeling --------------------------------------------- */

    @Override protected void vecht(ServerLevel sl, List<ServerPlayer> l) {
        // Runs every combat tick, so cooldowns count in ticks.
        enterCd--; kantelCd--; matroosCd--; salvoCd--;
        if (tickCount % 10 == 0) for (Z3Doel b : ballonnen) if (!b.isRemoved())
            sl.sendParticles(new DustParticleOptions(0xA040FF, 1.8f), b.getX(), b.getY() - 0.2, b.getZ(), 8, 0.5, 0.1, 0.5, 0);
        // 0.035 per tick for 60 ticks; hurtMarked makes the server send the changed velocity to
        // the client.
        if (kantelT > 0) { kantelT--; for (ServerPlayer p : l) { p.push(kantel.x * 0.035, 0, kantel.z * 0.035); p.hurtMarked = true; } }
        if (enterT > 0) {
            enterT--;
            if (enterT < 10) {
                // f grows from 0.1 at enterT 9 to 1.0 at enterT 0, so the boss lands exactly on
                // naar.
                double f = 1 - enterT / 10.0; Vec3 v = van.lerp(naar, f); setPos(v.x, v.y, v.z); setDeltaMovement(Vec3.ZERO);
                // 5.76 is 2.4 squared.
                for (ServerPlayer p : l) if (p.distanceToSqr(this) < 5.76 && enterGeraakt.add(p.getUUID())) {
                    mech(p, 0.35, "enter"); duw(p, position(), 1.1);
                }
            }
        }
        /* Zinkticker: melding per seconde; bij nul springt Roquefort naar het wrak. */
        if (zinkT >= 0) {
            zinkT--;
            // At zinkT 0 the jump happens instead of another message.
            if (zinkT > 0 && zinkT % 20 == 0) zinkMelding();
            if (zinkT == 0) {
                opWrak = true; wrakT = 0;
                // Sets opWrak first, so zMidden and zStraal switch to the wreck from this tick.
                zSpring(wrakPlek(), 20, 6);
                sl.playSound(null, blockPosition(), SoundEvents.WOOD_BREAK, SoundSource.HOSTILE, 3, 0.4f);
            }
        }
        /* Baken boven het wrak, elke twee seconden. */
        if ((zinkT > 0 || opWrak) && tickCount % 40 == 0) wrakBaken(sl);
        /* Op het wrak: wie niet veilig staat krijgt elke seconde zinkschade (eerst zacht) en wordt naar het wrak getrokken. */
        if (opWrak && ++wrakT % 20 == 0) {
            Vec3 w = wrakPlek();
            // wrakT reaches 20 and 40 at 0.15, then 60 onward at 0.3.
            double f = wrakT / 20 <= 2 ? 0.15 : 0.3;
            for (ServerPlayer p : l) if (!veiligOpWrak(p.position())) {
                // Appends this tick's fraction to the player's list.
                zinkHits.computeIfAbsent(p.getUUID(), k -> new ArrayList<>()).add(f);
                mech(p, f, "zinkt");
                // An unsafe player is never at the wreck's exact x and z (d = 0 counts as safe),
                // so normalize gets a nonzero vector.
                Vec3 r = w.subtract(p.position()).multiply(1, 0, 1).normalize();
                // Launches the player toward the wreck with 0.5 upward speed.
                p.setDeltaMovement(r.x * 0.9, 0.5, r.z * 0.9); p.hurtMarked = true;
            }
        }
        /* Op het wrak: vuursalvo op elke speler. */
        if (opWrak && vahoeg() && salvoCd <= 0) {
            // Fire salvos repeat every 100 ticks, one on each player's feet.
            salvoCd = 100;
            for (ServerPlayer p : l)
                inslag(voetVan(p), 2.5, 30, 0.25, "salvo", Status.BRANDEND, ParticleTypes.LAVA);
        }
    }

    /* ---- plof: Roquefort vlucht aan zijn paraplu ------------------------ */

    @Override protected void opPlof() {
        if (!(level() instanceof ServerLevel sl)) return;
        entityData.set(PARAPLU, true);
        // Without gravity the manual setPos drift in tick is not pulled back down.
        setNoGravity(true);
        rook(sl, position(), 1.0);
        spreek("vadsrijk.z3bazen.rq.vlucht");
    }

    /** Duur van de vlucht in ticks. */
    @Override protected int plofDuur() { return 90; }

    @Override public void tick() {
        super.tick();
        // Drift runs only on the server and only after the plof.
        if (level().isClientSide() || !geplofd() || !(level() instanceof ServerLevel sl)) return;
        // Velocity is zeroed so only the manual offset moves the boss.
        setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        /* Stijgt traag schuin weg. */
        setPos(getX() + 0.06, getY() + 0.12, getZ());
        if (tickCount % 3 == 0) sl.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, getX(), getY(), getZ(), 1, 0.1, 0.1, 0.1, 0.01);
        // A final smoke puff each tick from 88 onward.
        if (plofTicks() >= 88) rook(sl, position(), 1.0);
    }

    /**
     * Balloons are discarded along with the boss so none outlive it.
     */
    @Override public void remove(Entity.RemovalReason reason) { ballonnen.forEach(Z3Doel::discard); super.remove(reason); }
}
