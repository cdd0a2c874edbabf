/*
 * Runs a boss fight that hides among spawned decoys, leaps through players in a straight line,
 * drops smoke and reappears behind a target, and in its last phase spawns three valves that
 * players must turn shut. kiesAanval picks the next attack, and vecht counts down the cooldowns
 * and advances an active disguise, leap or gas effect. opFase changes behaviour when the phase
 * changes. Decoys and valves are tracked by UUID and report back through doelGeraakt and
 * doelGebruikt, which read and update the disguise flag, kliks and dicht. remove and verslagen
 * discard these helpers.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.wezens.baas;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Getallen;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.Z5WezensRegistry;

/**
 * Zilverstaart (Mika):
 *  - VERMOMT: verstopt zich tussen 4 lokpoppen tot een speler haar raakt.
 *  - SPELDSPRONG: springt in een rechte lijn door de spelers heen.
 *  - ROOKBOM: verdwijnt in walm, verschijnt achter je.
 *  - VENTIELEN (fase 3, ontsnapping): 3 kleppen dicht draaien (3 klikken elk).
 *  - Fases op 70 / 35%.
 */
public class Zilverstaart extends Z5Baas {

    /**
     * Disguise flag kept in synched entity data rather than a plain field; vermom sets it, while
     * ontmasker and verslagen clear it, and bezig and krijgSchade branch on it.
     */
    private static final EntityDataAccessor<Boolean> VERMOMD =
            SynchedEntityData.defineId(Zilverstaart.class, EntityDataSerializers.BOOLEAN);

    /**
     * vermom lays out LOKPOPPEN + 1 spots so the real boss takes one of them; with 4 that gives
     * five spots 72 degrees apart.
     */
    public static final int LOKPOPPEN = 4;
    /**
     * Sizes kliks and dicht and bounds the valve numbers that doelGebruikt accepts.
     */
    public static final int VENTIELEN = 3;
    /**
     * Uses needed per valve, so closing all three takes 3 x 3 = 9 uses in total.
     */
    public static final int KLIKS = 3;
    /**
     * Loaded into vermomT; after this many disguised vecht calls the boss unmasks without a player
     * having found it.
     */
    public static final int ZOEK_TICKS = 500;

    // cooldowns / timers
    private int sprongCd = 80, rookCd = 160, vermomCd = 30;
    /**
     * -1 means not disguised; it is only counted down inside the disguised branch of vecht.
     */
    private int vermomT = -1;
    private int ontmaskerdT = 0;   // door speler gevonden → tijdelijk extra kwetsbaar
    private int sprongT = -1;      // spring-rondje (ticks), -1 = niet bezig
    /**
     * Only checked for the hat-pin attack, which kiesAanval allows just during the escape.
     */
    private int speldCd = 60;
    /**
     * Start and landing point of the current leap, set in kiesAanval and interpolated between in
     * vecht.
     */
    private Vec3 van = Vec3.ZERO, naar = Vec3.ZERO;
    /**
     * Players already struck in the current leap; it is cleared when a leap starts, and add
     * returning false stops repeat hits.
     */
    private final Set<UUID> gesprongen = new HashSet<>();
    /**
     * Stored as UUIDs and resolved through sl.getEntity, so entries whose entity no longer exists
     * are skipped during cleanup.
     */
    private final List<UUID> lokpoppen = new ArrayList<>();
    private final List<UUID> ventielen = new ArrayList<>();
    /**
     * Use count and closed flag per valve, indexed by the valve's nummer 0 to 2.
     */
    private final int[] kliks = new int[VENTIELEN];
    private final boolean[] dicht = new boolean[VENTIELEN];
    /**
     * Set only by ontsnap and never reset in this class; it blocks new disguises and enables
     * hat-pins, gas and the health floor.
     */
    private boolean ontsnapping;

    /**
     * lokpopMis counts decoys broken by players; gevonden counts unmaskings where a player hit the
     * real boss.
     */
    public int lokpopMis, gevonden;

    public Zilverstaart(EntityType<? extends Monster> type, Level level) { super(type, level); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        // The parent entries are defined first, then VERMOMD starts as false.
        super.defineSynchedData(b);
        b.define(VERMOMD, false);
    }

    public boolean vermomd() { return entityData.get(VERMOMD); }

    @Override public String baasId() { return "zilverstaart"; }
    @Override protected boolean isMika() { return true; }
    @Override protected String[] actieAnimaties() { return new String[]{"aanval", "spuug", "speciaal", "klap"}; }
    /**
     * Health grows linearly with level, for example level 5 gives 12000 + 2000 = 14000.
     */
    @Override protected double hp(int level) { return 12000 + 400 * level; }
    /**
     * For example, level 5 gives 24 + 13 = 37.
     */
    @Override protected double klap(int level) { return 24 + 2.6 * level; }
    @Override public Element standaardElement() { return Element.VUUR; }
    @Override protected double[] fases() { return new double[]{0.70, 0.35}; }
    @Override protected double jaagSnelheid() { return 1.25; }

    /** Bezig met vermommen of springen. */
    @Override
    protected boolean bezig() { return vermomd() || sprongT >= 0; }

    /** Net door een speler ontmaskerd → tijdelijk 1.5x schade. */
    @Override
    protected double schadeFactor(@Nullable LivingEntity bron) { return ontmaskerdT > 0 ? 1.5 : 1.0; }

    /** Ontsnapping actief → vloer van 0.10 zolang niet alle 3 ventielen dicht zijn. */
    @Override
    protected double vadsVloer() { return ontsnapping && dichtAantal() < VENTIELEN ? 0.10 : 0.0; }

    @Override protected String immuunKey() { return "vadsrijk.z5wezens.zs.ventielen_eerst"; }

    /**
     * Counts the true entries in dicht; the value 3 lifts the floor in vadsVloer and stops the gas
     * in vecht.
     */
    public int dichtAantal() { int n = 0; for (boolean b : dicht) if (b) n++; return n; }

    @Override
    protected void opFase(int fase) {
        // The message key is built from the phase number, for example fase3, in red for phase 3
        // and purple otherwise.
        kaart("vadsrijk.z5wezens.zs.fase" + fase, fase == 3 ? 0xFF2A2A : 0xA040FF);
        // Cuts the disguise cooldown to 20 so the first disguise follows soon after phase 2
        // begins.
        if (fase == 2) vermomCd = 20;
        if (fase == 3 && level() instanceof ServerLevel sl) ontsnap(sl);
    }

    // ── VERMOMEN ─────────────────────────────────────────────────────────────

    public void vermom(ServerLevel sl) {
        // Smoke is left at the old position before the boss teleports into the ring.
        rook(sl, position(), 1.2);               // verdwijnt in een rookwalm
        entityData.set(VERMOMD, true);
        getNavigation().stop();
        // 5 plekken in een cirkel rond het midden: 4 lokpoppen en de échte boss
        int echt = getRandom().nextInt(LOKPOPPEN + 1);
        // A random start angle rotates the ring; the spots lie at start + i * 2π / 5 on a radius
        // of 7 around zMidden.
        double start = getRandom().nextDouble() * Math.PI * 2;
        // Any earlier decoys are removed first, so only this round's decoys are in the list.
        ruimLokpoppen(sl);
        for (int i = 0; i <= LOKPOPPEN; i++) {
            Vec3 v = voetVan(ring(zMidden(), 7.0, start + i * Math.PI * 2 / (LOKPOPPEN + 1)));
            if (i == echt) { teleportTo(v.x, v.y, v.z); continue; }
            Z3Doel d = Z5WezensRegistry.LOKPOP.get().create(sl, EntitySpawnReason.MOB_SUMMONED);
            // If creation fails, that spot stays empty and the round has fewer decoys.
            if (d == null) continue;
            // Numbers 100 + i (for example 102 for i = 2) let doelGeraakt tell decoys apart from
            // valves, which use 0 to 2.
            d.koppel(this, 100 + i, 50, v);      // >=100 = lokpop-marker
            // The yaw comes from the offset toward the centre, using the same (-sin, cos)
            // convention as voor, so each decoy faces the middle.
            d.kijk((float) Math.toDegrees(Math.atan2(-(zMidden().x - v.x), zMidden().z - v.z)));
            sl.addFreshEntity(d);
            lokpoppen.add(d.getUUID());
            sl.sendParticles(ParticleTypes.LARGE_SMOKE, v.x, v.y + 1.0, v.z, 15, 0.4, 0.6, 0.4, 0.02);
        }
        vermomT = ZOEK_TICKS;
        zeg("vadsrijk.z5wezens.zs.welke", ChatFormatting.LIGHT_PURPLE);
        praat("zs.vermom");
    }

    private void ruimLokpoppen(ServerLevel sl) {
        // Decoys that can no longer be found are skipped, and the list is emptied in every case.
        for (UUID u : lokpoppen) if (sl.getEntity(u) instanceof Z3Doel d) {
            sl.sendParticles(ParticleTypes.POOF, d.getX(), d.getY() + 1.0, d.getZ(), 15, 0.3, 0.6, 0.3, 0.04);
            d.discard();
        }
        lokpoppen.clear();
    }

    private void ontmasker(ServerLevel sl, boolean gevondenDoorSpeler) {
        entityData.set(VERMOMD, false);
        vermomT = -1;
        ruimLokpoppen(sl);
        rook(sl, position(), 1.2);
        speel("speciaal");
        if (gevondenDoorSpeler) {
            gevonden++;
            // While this counts down in vecht, schadeFactor returns 1.5, so the bonus lasts 160
            // vecht calls.
            ontmaskerdT = 160;
            zeg("vadsrijk.z5wezens.zs.gevonden", ChatFormatting.GOLD);
            praat("zs.betrapt");
        } else {
            // niet gevonden → verrassingsaanval op alle strijders
            praat("zs.haha");
            // Every entry from strijders is hit through mech with 0.25.
            for (ServerPlayer p : strijders()) mech(p, 0.25, "verrassing");
        }
        // A long cooldown, so kiesAanval does not disguise again right away.
        vermomCd = 1000;   // niet direct weer
        rustT = 30;
    }

    @Override
    public void krijgSchade(double n, @Nullable LivingEntity bron) {
        // Only damage from a player while disguised unmasks the boss; the damage is still passed
        // to the parent afterwards.
        if (vermomd() && bron instanceof ServerPlayer && level() instanceof ServerLevel sl)
            ontmasker(sl, true);   // de echte geraakt → ontmaskerd
        super.krijgSchade(n, bron);
    }

    @Override
    public void doelGeraakt(Z3Doel d, double n, @Nullable LivingEntity bron) {
        // Decoy hits are handled only on the server level.
        if (!(level() instanceof ServerLevel sl)) return;
        // Valves have numbers below 100 and are ignored here.
        if (d.nummer >= 100) {    // raakgeslagen op een lokpop-marker
            // Removed from the list first, so a later ruimLokpoppen does not look it up again.
            lokpoppen.remove(d.getUUID());
            sl.sendParticles(ParticleTypes.POOF, d.getX(), d.getY() + 1.0, d.getZ(), 20, 0.3, 0.6, 0.3, 0.05);
            sl.sendParticles(new DustParticleOptions(0xFFD62A, 1.2f), d.getX(), d.getY() + 1.2, d.getZ(), 20, 0.4, 0.5, 0.4, 0);
            sl.playSound(null, d.blockPosition(), SoundEvents.WOOL_BREAK, SoundSource.HOSTILE, 1.4f, 1.4f);
            d.discard();
            // Only player hits count as a miss and get punished; other sources just break the
            // decoy.
            if (bron instanceof ServerPlayer p) {
                lokpopMis++;
                Getallen.tekst(sl, d.getX(), d.getY() + 2.2, d.getZ(),
                        Component.translatable("vadsrijk.z5wezens.zs.lokpop"), 0.9f);
                mech(p, 0.10, "lokpop");    // verkeerde lokpop
            }
        }
    }

    // ── VENTIELEN (ontsnapping) ─────────────────────────────────────────────────

    private Vec3 ventielPlek(int i) { return voetVan(zMidden().add(-11, 0, (i - 1) * 6)); }

    /**
     * Unmasking here takes the not-found branch, so every player also gets the surprise hit.
     */
    public void ontsnap(ServerLevel sl) {
        if (vermomd()) ontmasker(sl, false);   // vermomming eerst opheffen
        ontsnapping = true;
        praat("zs.ontsnap");
        // Valves from an earlier call are discarded before kliks and dicht are reset.
        for (UUID u : ventielen) if (sl.getEntity(u) != null) sl.getEntity(u).discard();
        ventielen.clear();
        for (int i = 0; i < VENTIELEN; i++) {
            dicht[i] = false;
            kliks[i] = 0;
            Z3Doel d = Z5WezensRegistry.KLEP.get().create(sl, EntitySpawnReason.MOB_SUMMONED);
            if (d == null) continue;
            // nummer equals the array index; ventielPlek puts the valves 11 blocks from the centre
            // on x, at z offsets -6, 0 and +6.
            d.koppel(this, i, 100, ventielPlek(i));
            // Not hittable, so players reach them through doelGebruikt instead of doelGeraakt.
            d.zetRaakbaar(false);     // niet raakbaar, alleen te gebruiken
            d.zetStand(2);
            sl.addFreshEntity(d);
            ventielen.add(d.getUUID());
        }
        // Heads 13 blocks out on x, past the line of valves.
        getNavigation().moveTo(zMidden().x - 13, zMidden().y, zMidden().z, 1.3);
    }

    @Override
    public void doelGebruikt(Z3Doel d, ServerPlayer p) {
        if (!(level() instanceof ServerLevel sl)) return;
        // Rejects decoy numbers, out-of-range numbers and valves already closed, so extra uses do
        // not count.
        if (d.nummer < 0 || d.nummer >= VENTIELEN || dicht[d.nummer]) return;
        int i = d.nummer;
        kliks[i]++;
        // Pitch rises with each use: 1.0, then 1.2, then 1.4 on the closing use.
        sl.playSound(null, d.blockPosition(), SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 1.0f, 0.8f + 0.2f * kliks[i]);
        if (kliks[i] >= KLIKS) {
            dicht[i] = true;
            d.zetStand(0);
            sl.sendParticles(new DustParticleOptions(0xFF8AC8, 1.4f), d.getX(), d.getY() + 1.4, d.getZ(), 15, 0.4, 0.6, 0.4, 0);
            zeg("vadsrijk.z5wezens.zs.ventiel_dicht", ChatFormatting.LIGHT_PURPLE, dichtAantal(), VENTIELEN);
            // With the last valve closed, vadsVloer drops to 0.
            if (dichtAantal() >= VENTIELEN) praat("zs.route_weg");
        } else {
            // Progress is shown to the user, for example 1/3 after the first use.
            p.sendOverlayMessage(Component.translatable("vadsrijk.z5wezens.gz.klep_draai", kliks[i], KLIKS)
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    // ── AANVALLEN ──────────────────────────────────────────────────────────────

    @Override
    protected void kiesAanval(ServerLevel sl, List<ServerPlayer> l) {
        // Fase 2: vermommen
        if (fase() == 2 && vermomCd <= 0 && !ontsnapping && level() instanceof ServerLevel) {
            vermom(sl);
            rustT = 20;
            laatsteAanval = "vermom";
            return;
        }
        // Tijdens de ontsnapping: hoedenspelden op een willekeurige speler
        if (ontsnapping && speldCd <= 0) {
            // Requires a non-empty list, because nextInt(0) throws.
            ServerPlayer v = l.get(getRandom().nextInt(l.size()));
            Vec3 a = position();
            // The aim is flattened to horizontal; an almost zero offset falls back to +x so that
            // normalize is not given a zero vector.
            Vec3 r = voetVan(v).subtract(a).multiply(1, 0, 1);
            r = r.lengthSqr() < 0.01 ? new Vec3(1, 0, 0) : r.normalize();
            // The path runs 20 blocks along that direction from the boss.
            rol(a, a.add(r.scale(20)), 1.6, 24, 14, 0.2, "hoedenspeld", ParticleTypes.CRIT, null);
            speel("spuug");
            speldCd = 50;
            rustT = 25;
            laatsteAanval = "speld";
            return;
        }
        // Speldsprong richting iemand
        if (sprongCd <= 0) {
            // A player at range is preferred over zDoel.
            ServerPlayer v = iemandOpAfstand() ? afstandsDoel() : zDoel();
            if (v != null) {
                van = position();
                Vec3 r = voetVan(v).subtract(van).multiply(1, 0, 1);
                r = r.lengthSqr() < 0.01 ? new Vec3(1, 0, 0) : r.normalize();
                // The landing overshoots the target by 3 blocks but is at least 8 away; a target
                // 10 away gives a landing 13 away.
                naar = voetVan(van.add(r.scale(Math.max(8, voetVan(v).distanceTo(van) + 3))));
                Telegraaf.lijn(sl, van, naar, 2.0, tg(18), 0xFF2A2A);
                // The last 8 ticks of this countdown are the glide in vecht, and the rest covers
                // the telegraph.
                sprongT = tg(18) + 8;
                gesprongen.clear();
                sprongCd = 140;
                rustT = sprongT + 10;
                laatsteAanval = "sprong";
                return;
            }
        }
        // Rookbom achter je
        if (rookCd <= 0) {
            ServerPlayer v = l.get(getRandom().nextInt(l.size()));
            Vec3 c = voetVan(v);
            Telegraaf.cirkel(sl, c, 4.0, tg(22), 0x8A8A8A);
            // Goes off after the same delay as the telegraph, at the centre captured now, so
            // players who move out of the circle are not hit.
            later(tg(22), () -> {
                sl.sendParticles(ParticleTypes.LARGE_SMOKE, c.x, c.y + 0.5, c.z, 60, 2.0, 0.6, 2.0, 0.02);
                // Players returned by mechRond are blinded for 60 ticks.
                for (ServerPlayer p : mechRond(c, 4.0, 0.15, "rookbom"))
                    p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0, false, false));
                // Verdwijnt in de walm en staat ineens achter je.
                ServerPlayer ver = afstandsDoel();
                if (ver != null) {
                    // A point 2 blocks behind the target's horizontal look direction.
                    Vec3 achter = voetVan(ver.position().subtract(ver.getLookAngle().multiply(1, 0, 1).normalize().scale(2)));
                    rook(sl, position(), 1.0);
                    teleportTo(achter.x, achter.y, achter.z);
                    rook(sl, position(), 1.0);
                }
            });
            rookCd = 220;
            rustT = 30;
            laatsteAanval = "rook";
            return;
        }
        // No attack was ready, so the boss takes a short rest before trying again.
        rustT = 10;
    }

    @Override
    protected void bijt(ServerLevel sl, ServerPlayer d) {
        speel("aanval");   // naald
        zRaak(d, 1.0, "speldsteek");
    }

    @Override
    protected void vecht(ServerLevel sl, List<ServerPlayer> l) {
        // Cooldowns decrement on every call and may go below zero; kiesAanval only checks for
        // values of 0 or less.
        sprongCd--; rookCd--; vermomCd--; speldCd--;
        if (ontmaskerdT > 0) ontmaskerdT--;
        // Vermomd: stilstaan, af en toe een glinstering bij de staart, tot de zoektijd op is.
        if (vermomd()) {
            setDeltaMovement(Vec3.ZERO);
            // A glint every 25 ticks, 0.7 blocks behind the facing, gives players a hint.
            if (tickCount % 25 == 0) {
                Vec3 staart = position().subtract(voor().scale(0.7)).add(0, 0.5, 0);
                sl.sendParticles(ParticleTypes.END_ROD, staart.x, staart.y, staart.z, 2, 0.05, 0.05, 0.05, 0.005);
            }
            // Pre-decrement: starting from 500, the 500th call unmasks the boss.
            if (--vermomT <= 0) ontmasker(sl, false);
            return;
        }
        // Spring gaande?
        if (sprongT >= 0) {
            sprongT--;
            // The boss only moves in the final 8 ticks; the fraction goes from 0.125 at 7 to 1.0
            // at 0, ending exactly at naar.
            if (sprongT >= 0 && sprongT < 8) {      // laatste stuk: naar de landing glijden
                Vec3 v = van.lerp(naar, 1.0 - sprongT / 8.0);
                setPos(v.x, v.y, v.z);
                setDeltaMovement(Vec3.ZERO);
                // A squared distance below 2.2² counts as a hit, once per player per leap.
                for (ServerPlayer p : l) if (p.distanceToSqr(this) < 2.2 * 2.2 && gesprongen.add(p.getUUID())) mech(p, 0.3, "speldsprong");
            }
        }
        // Ontsnapping: elke 60 ticks grauw gas uit de open ventielen
        if (ontsnapping && dichtAantal() < VENTIELEN && tickCount % 60 == 0) {
            for (ServerPlayer p : l) mech(p, 0.06, "grauwgas");
            for (int i = 0; i < VENTIELEN; i++) if (!dicht[i]) {
                Vec3 k = ventielPlek(i);
                sl.sendParticles(new DustParticleOptions(0x7A7A86, 2.2f), k.x, k.y + 1.5, k.z, 30, 0.6, 1.0, 0.6, 0.02);
            }
        }
    }

    private Vec3 voor() {
        // Turns yaw into a horizontal unit vector; yaw 0 gives (0, 0, 1).
        double a = Math.toRadians(getYRot());
        return new Vec3(-Math.sin(a), 0, Math.cos(a));
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Decoys and valves are discarded with the boss, on the server only.
        if (level() instanceof ServerLevel sl) {
            ruimLokpoppen(sl);
            for (UUID u : ventielen) if (sl.getEntity(u) != null) sl.getEntity(u).discard();
        }
        super.remove(reason);
    }

    @Override
    public void verslagen(@Nullable LivingEntity laatste) {
        // geplofd is captured before the parent call, so the cleanup and the closing line only
        // happen on the first transition.
        boolean was = geplofd();
        if (!was && level() instanceof ServerLevel sl) {
            ruimLokpoppen(sl);
            entityData.set(VERMOMD, false);
        }
        super.verslagen(laatste);
        if (!was && geplofd()) praat("zs.weg");
    }

    @Override
    protected void naVerslagen(ServerPlayer p) { Z5Bazen.spionVerslagen(p); }
}
