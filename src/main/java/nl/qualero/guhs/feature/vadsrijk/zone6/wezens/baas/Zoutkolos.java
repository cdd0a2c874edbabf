/*
 * Runs the zone 6 boss: a water-element monster whose health and hit scale with a level argument
 * and whose phase changes drive its attacks. When phase 3 starts, opFase sets the synced GLOEIT
 * flag. While that flag is on, hartFactor raises the damage taken from a player who looks straight
 * at the chest. Each fight tick, vecht counts down the cooldowns, drops dead crystals and triggers
 * singing, then kiesAanval uses those cooldowns to pick one attack. The kristallen UUID list is
 * shared by throwing, singing, doelKapot, vecht and remove, and these keep it in step with the
 * living crystal entities.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.wezens.baas;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Getallen;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6WezensRegistry;

/**
 * Zoutkolos — baas van zone 6.
 * In fase 3 GLOEIT het hart: treffers van voren doen ×2 schade, ×2,5 met een Sterrenlens in de hand.
 * Mechanieken: Zoutgolven, Kristallen Worp, Kristallen Zang en (fase 3) Zoutregen.
 */
public class Zoutkolos extends Z6Baas {

    /**
     * Kept in synced entity data so the client can read the glowing state, and gloeit() reads it
     * on both sides.
     */
    private static final EntityDataAccessor<Boolean> GLOEIT =
            SynchedEntityData.defineId(Zoutkolos.class, EntityDataSerializers.BOOLEAN);

    /**
     * Counters that vecht lowers by one per call; the start values let the first crystal throw
     * come before the first wave and delay the first salt rain.
     */
    private int golfCd = 60, kristalCd = 40, regenCd = 160, zingT = 60;
    /**
     * Holds UUIDs instead of entity references, so every use looks the entity up again in the
     * server level and skips it if it is missing.
     */
    private final List<UUID> kristallen = new ArrayList<>();
    public int golven, gezongen, hartTreffers;

    public Zoutkolos(EntityType<? extends Monster> t, Level l) { super(t, l); }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b); b.define(GLOEIT, false); }
    public boolean gloeit() { return entityData.get(GLOEIT); }

    @Override protected boolean construct() { return true; }
    @Override public String baasId() { return "zoutkolos"; }
    @Override protected String[] actieAnimaties() { return new String[]{"aanval", "stamp", "gooi", "hart"}; }
    /**
     * Example: level 10 gives 17000 + 10 × 520 = 22200 health.
     */
    @Override protected double hp(int l) { return 17000 + l * 520; }
    @Override protected double klap(int l) { return 24 + l * 2.6; }
    @Override public Element standaardElement() { return Element.WATER; }
    @Override protected double[] fases() { return new double[]{0.6, 0.3}; }
    @Override protected double jaagSnelheid() { return 0.7; }
    /**
     * Reach is half the bounding-box width plus 2.6 blocks, so it grows with the model's size.
     */
    @Override protected double bereik() { return getBbWidth() / 2f + 2.6D; }

    /** Aantal actieve kristallen. */
    public int kristallen() { return kristallen.size(); }

    /** Als het hart gloeit is hij ×2 (×2,5 met Sterrenlens) kwetsbaar voor spelers die recht naar het hart kijken. */
    public double hartFactor(@Nullable LivingEntity bron) {
        if (!gloeit() || !(bron instanceof Player p)) return 1;
        // The target point is the body position raised by 55% of the hitbox height, which is
        // roughly the chest, measured from the player's eyes.
        Vec3 naar = position().add(0, getBbHeight() * 0.55, 0).subtract(p.getEyePosition());
        // Only players more than 0.1 blocks and at most 16 blocks from that point count.
        if (naar.lengthSqr() < 0.01 || naar.length() > 16) return 1;    // te dichtbij of te ver telt niet
        // A dot product of at least 0.9 between the unit direction and the look vector means the
        // player looks within about 25.8 degrees of the chest.
        if (naar.normalize().dot(p.getLookAngle()) < 0.9) return 1;     // ±25° kegel
        // Counted on every qualifying call, so each boosted hit adds one.
        hartTreffers++;
        return heeftLens(p) ? 2.5D : 2D;
    }

    public static boolean heeftLens(Player p) {
        for (ItemStack s : new ItemStack[]{p.getMainHandItem(), p.getOffhandItem()})
            if (!s.isEmpty() && BuiltInRegistries.ITEM.getKey(s.getItem()).getPath().contains("sterrenlens")) return true;
        return false;
    }

    @Override protected double schadeFactor(@Nullable LivingEntity bron) {
        double f = hartFactor(bron);
        // Floating text appears only when the game time is a multiple of 10, so a burst of boosted
        // hits shows it at most once per ten ticks.
        if (f > 1 && bron instanceof ServerPlayer p && level() instanceof ServerLevel sl && sl.getGameTime() % 10 == 0)
            Getallen.tekst(sl, getX(), getY() + getBbHeight() * 0.6, getZ(),
                    Component.translatable("vadsrijk.z6wezens.zk.hart"), 0.9f);
        return f;
    }

    @Override protected void opFase(int f) {
        kaart("vadsrijk.z6wezens.zk.fase" + f, f == 3 ? 0xFF2A2A : 0xA040FF);
        if (f == 3) { entityData.set(GLOEIT, true); speel("hart");
            zeg("vadsrijk.z6wezens.zk.gloeit", ChatFormatting.GOLD); }
    }

    /** ZOUTGOLVEN — 4 (fase 3: 6) brede lijnen vanuit het lichaam; wie op een lijn staat krijgt schade. */
    public void zoutgolven(ServerLevel sl) {
        golven++;
        // A random start angle turns the whole star of lines on each cast; with n = 4 the lines
        // sit 90 degrees apart, and with n = 6 they sit 60 degrees apart.
        double start = getRandom().nextDouble() * Math.PI * 2;
        List<Vec3[]> lijnen = new ArrayList<>();
        int n = fase() >= 3 ? 6 : 4;
        for (int i = 0; i < n; i++) {
            double a = start + i * Math.PI * 2 / n;
            // Each line runs 16 blocks out from the ground point under the boss, in the xz plane.
            Vec3 van = voetVan(position()), naar = van.add(Math.cos(a) * 16, 0, Math.sin(a) * 16);
            lijnen.add(new Vec3[]{van, naar});
            Z6Vfx.lijn(sl, van, naar, 3.0, tg(30), 0xFF2A2A);
        }
        speel("stamp"); Z6Vfx.windup(this, tg(30)); Z6Vfx.cast(this, "zoutgolf", tg(30));
        // The lines are captured before the delay, so damage lands where the warning was drawn
        // even if the boss moves.
        later(tg(30), () -> {
            Z6Vfx.treffer(this, position(), 4.0, 0xC8C4D4);
            sl.playSound(null, blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 3f, 0.6f);
            for (Vec3[] l : lijnen) {
                // Steps 0, 2, …, 16 place nine crust patches along each 16-block line.
                for (int i = 0; i <= 16; i += 2)
                    Z6Vfx.zoutKorst(sl, l[0].lerp(l[1], i / 16.0).add(0, 0.3, 0), 0.8);
                for (ServerPlayer p : strijders())
                    if (inStrook(p.position(), l[0], l[1], 3.0) && Math.abs(p.getY() - l[0].y) < 4)
                        mech(p, 0.25, "zoutgolf");
            }
        });
    }

    /** KRISTALLEN WORP — tot 3 kristallen (Z3-doelen) rond het midden van de zone. */
    public void kristallenGooien(ServerLevel sl) {
        speel("gooi");
        for (int i = 0; i < 3 && kristallen.size() < 6; i++) {
            // The radius is 5 plus a random share of (zone radius minus 8); for example, a zone
            // radius of 20 gives 5 to 17 blocks from the centre.
            Vec3 v = voetVan(ring(zMidden(), 5 + getRandom().nextDouble() * (zStraal() - 8),
                    getRandom().nextDouble() * Math.PI * 2));
            inslag(v, 2.0, tg(20), 0.15, "kristalworp", null, ParticleTypes.END_ROD);
            later(tg(20), () -> {
                Entity kr = Z6WezensRegistry.ZINGKRISTAL.get().create(sl, EntitySpawnReason.MOB_SUMMONED);
                // If the registered type does not create a Z3Doel, that throw silently produces
                // nothing.
                if (!(kr instanceof Z3Doel k)) return;
                // The list size is read when the delayed spawn runs, not when the throw starts.
                k.koppel(this, kristallen.size(), maxVadsZonderZone() * 0.025, v);
                sl.addFreshEntity(k); kristallen.add(k.getUUID());
            });
        }
        zeg("vadsrijk.z6wezens.zk.kristallen", ChatFormatting.LIGHT_PURPLE);
    }

    /** KRISTALLEN ZANG — elk kristal raakt spelers in een ring eromheen (DUIZELIG). */
    public void zing(ServerLevel sl) {
        List<Vec3> plekken = new ArrayList<>();
        for (UUID u : kristallen)
            if (sl.getEntity(u) instanceof Z3Doel k) { plekken.add(k.position());
                Z6Vfx.donut(sl, k.position(), 1.2, 4.0, tg(20), 0xA040FF);
                k.speel("zing"); }
        // With no live crystal, no sound or delayed hit is scheduled.
        if (plekken.isEmpty()) return;
        sl.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 3f, 1.8f);
        later(tg(20), () -> {
            gezongen++;
            for (Vec3 v : plekken) {
                Z6Vfx.golf(sl, v, 4.0, 0xF4B8D0);
                for (ServerPlayer p : strijders()) {
                    double d = p.position().distanceTo(new Vec3(v.x, p.getY(), v.z));     // horizontale afstand
                    // The hit zone is a ring: horizontal distance above 1.2 and up to 4 blocks,
                    // and within 3 blocks vertically of the crystal.
                    if (d > 1.2 && d <= 4 && Math.abs(p.getY() - v.y) < 3) {
                        mech(p, 0.2, "zingend_kristal");
                        Statussen.geef(p, Status.DUIZELIG, 40, 1, this);
                    }
                }
            }
        });
    }

    @Override public void doelKapot(Z3Doel d, @Nullable LivingEntity bron) {
        // Acts only when the UUID was actually in the list, so an unknown target or a second
        // report of the same crystal is ignored.
        if (!(level() instanceof ServerLevel sl) || !kristallen.remove(d.getUUID())) return;
        Z6Vfx.glinster(sl, d.position().add(0, 0.6, 0), 1.2);
        sl.playSound(null, d.blockPosition(), SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.HOSTILE, 1.5f, 1.4f);
        d.discard();
    }

    @Override protected void kiesAanval(ServerLevel sl, List<ServerPlayer> l) {
        if (l.isEmpty()) return;
        // Priority order: crystals from phase 2, then salt rain in phase 3, then waves; the first
        // ready one runs and resets its own cooldown and rest time.
        if (fase() >= 2 && kristalCd <= 0) { kristallenGooien(sl); kristalCd = 500; rustT = 40; laatsteAanval = "kristallen"; return; }
        if (fase() >= 3 && regenCd <= 0) {
            for (ServerPlayer p : l)
                inslag(voetVan(p), 2.5, tg(26), 0.18, "zoutregen", null, ParticleTypes.END_ROD);
            regenCd = 240; rustT = 30; laatsteAanval = "zoutregen"; return;
        }
        if (golfCd <= 0) {
            zoutgolven(sl);
            golfCd = fase() >= 3 ? 150 : 200; rustT = tg(30) + 20; laatsteAanval = "zoutgolf"; return;
        }
        // With nothing ready, only a short rest of 10 is set before the next choice.
        rustT = 10;
    }

    @Override protected void vecht(ServerLevel sl, List<ServerPlayer> l) {
        golfCd--; kristalCd--; regenCd--;
        // Pruning before the sing check means zingT only runs down while at least one live crystal
        // exists.
        kristallen.removeIf(u -> !(sl.getEntity(u) instanceof Z3Doel k) || !k.isAlive());
        // Singing starts once every 60 calls that have crystals, and then the timer resets.
        if (!kristallen.isEmpty() && --zingT <= 0) { zingT = 60; zing(sl); }
        // While glowing, particles rise from the chest height every sixth tick.
        if (gloeit() && tickCount % 6 == 0)
            sl.sendParticles(ParticleTypes.END_ROD, getX(), getY() + getBbHeight() * 0.55, getZ(), 2, 0.4, 0.4, 0.4, 0.01);
    }

    @Override public void remove(Entity.RemovalReason r) {
        // Crystals are discarded before the boss itself is removed, so none stay behind.
        if (level() instanceof ServerLevel sl) for (UUID u : kristallen)
            if (sl.getEntity(u) instanceof Z3Doel k) k.discard();
        super.remove(r);
    }

    /**
     * Clears the glow before the base handling runs.
     */
    @Override protected void opPlof() { entityData.set(GLOEIT, false); super.opPlof();
        zegAlle("vadsrijk.z6wezens.zk.weg", ChatFormatting.GRAY); }
}
