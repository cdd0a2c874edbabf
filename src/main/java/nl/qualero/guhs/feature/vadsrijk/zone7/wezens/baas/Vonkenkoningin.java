/*
 * Runs a boss fight around four coil entities set on a ring about the arena centre. A coil counts
 * as charged unless `geaard` maps its UUID to a game tick that has not yet been reached. A player
 * who uses a coil puts it into that map. Each call of `vecht` re-places lost coils, counts down
 * the cooldowns, fires arcs between neighbouring charged coils and resets a coil's stand once it
 * recharges. While the synced crown flag is set she is pinned seven blocks above the centre and is
 * immune. When one or no coils remain charged, `val` drops her, stuns her and raises the damage
 * she takes for 160 ticks; each phase change on a server level crowns her again.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.wezens.baas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.Z7Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.Z7WezensRegistry;

/**
 * De Vonkenkoningin.
 *
 * Vier Tesla-spoelen staan rond haar midden. Geladen spoelen vormen bogen die
 * strijders raken. Een strijder kan een spoel aarden; met de kroon op zweeft zij
 * immuun boven het midden, tot er hoogstens één spoel geladen is: dan valt zij,
 * is verdoofd en neemt een tijd meer schade.
 */
public class Vonkenkoningin extends Z7Baas {

    /**
     * Synced so clients see the crown state as well; kroonOp sets it, and val and opPlof clear it.
     */
    private static final EntityDataAccessor<Boolean> KROON =
            SynchedEntityData.defineId(Vonkenkoningin.class, EntityDataSerializers.BOOLEAN);

    /** Aantal spoelen. */
    public static final int SPOELEN = 4;

    /** Straal van de vier spoelen rond haar midden. */
    public static final int SPOEL_STRAAL = 11;

    /** Spoel-aarding in ticks (~20s). */
    public static final int AARDING = 400;

    /** UUIDs van haar vier spoelen. */
    private final List<UUID> spoelen = new ArrayList<>();

    /** Spoel → tick waarop hij weer geladen is. Ontbreekt = geladen. */
    private final Map<UUID, Long> geaard = new HashMap<>();

    /**
     * Attack cooldowns in ticks, each lowered by one per vecht call; these start values hold back
     * the first arc, rain and chain for that many calls.
     */
    private int boogCd = 80;
    private int regenCd = 120;
    private int kettingCd = 160;
    /** Ticks dat zij na een kroon-val kwetsbaar is. */
    private int gevallen;

    /** Tellers: bogen, kettingen en vallen. */
    public int bogen, kettingen, keerGevallen;

    public Vonkenkoningin(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /**
     * Adds the crown flag, starting false, next to the synced fields of the base class.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(KROON, false);
    }

    /** Kroon op? */
    public boolean kroon() {
        return entityData.get(KROON);
    }

    @Override
    public String baasId() {
        return "vonkenkoningin";
    }

    @Override
    protected String[] actieAnimaties() {
        return new String[] {"aanval", "boog", "kroon", "ketting", "val"};
    }

    @Override
    protected double hp(int level) {
        // At her arena level 69 this gives 19000 + 600 × 69 = 60400.
        return 19000 + 600 * level;
    }

    @Override
    protected double klap(int level) {
        // At level 69 this gives 27 + 2.9 × 69 = 227.1.
        return 27 + 2.9 * level;
    }

    @Override
    public Element standaardElement() {
        return Element.ROZE;
    }

    @Override
    protected double[] fases() {
        return new double[] {0.60, 0.30};
    }

    @Override
    protected double jaagSnelheid() {
        return 0.9;
    }

    @Override
    protected boolean bezig() {
        // Counts as busy while crowned, on top of whatever the base class reports.
        return kroon() || super.bezig();
    }

    @Override
    protected boolean immuun() {
        // Immune exactly while the crown flag is set; immuunKey supplies the message key for that
        // case.
        return kroon();
    }

    @Override
    protected String immuunKey() {
        return "vadsrijk.z7wezens.vk.immuun";
    }

    /** Gevallen: 50% meer schade. */
    @Override
    protected double schadeFactor(@Nullable LivingEntity bron) {
        // The factor is 1.5 while the post-fall counter is above zero, which lasts 160 vecht calls
        // after a fall.
        return gevallen > 0 ? 1.5 : 1.0;
    }

    /** Haar spoelen die nog bestaan. */
    public List<Z3Doel> spoelen(ServerLevel sl) {
        // Resolves the stored UUIDs in spawn order and skips any that are not loaded or are not a
        // Z3Doel, so the list can be shorter than four.
        List<Z3Doel> l = new ArrayList<>();
        for (UUID u : spoelen)
            if (sl.getEntity(u) instanceof Z3Doel d) l.add(d);
        return l;
    }

    /** Geladen? Nog geaard = uit. */
    public boolean geladen(ServerLevel sl, Z3Doel d) {
        // Expired entries are never removed; they only compare as past. For example, a coil
        // grounded at tick 1000 for 400 ticks is charged again from tick 1400.
        Long t = geaard.get(d.getUUID());
        return t == null || sl.getGameTime() >= t;
    }

    /** Aantal geladen spoelen. */
    public int geladen(ServerLevel sl) {
        // Coils that cannot be resolved are not counted, so they do not count as charged.
        int n = 0;
        for (Z3Doel d : spoelen(sl)) if (geladen(sl, d)) n++;
        return n;
    }

    /** Ontbreekt er een spoel, dan worden alle vier opnieuw geplaatst. */
    public void zetSpoelen(ServerLevel sl) {
        // Drops every UUID whose entity is gone, is not a Z3Doel or is dead.
        spoelen.removeIf(id -> {
            Entity e = sl.getEntity(id);
            return !(e instanceof Z3Doel d) || !d.isAlive();
        });
        // With all four still standing nothing changes; otherwise the partial set is discarded and
        // a fresh set is placed with every grounding cleared.
        if (spoelen.size() >= SPOELEN) return;
        // ruim wat er nog staat op
        for (UUID u : spoelen) if (sl.getEntity(u) instanceof Z3Doel d) d.discard();
        spoelen.clear();
        geaard.clear();
        for (int i = 0; i < SPOELEN; i++) {
            // Angles are π/4 + i·π/2, so the coils stand at 45°, 135°, 225° and 315° around
            // zMidden at radius 11.
            Vec3 v = voetVan(ring(zMidden(), SPOEL_STRAAL, Math.PI / 4 + i * Math.PI / 2));
            // If create yields no Z3Doel, that coil is skipped and the list stays short, so the
            // next call replaces the whole set again.
            if (Z7WezensRegistry.TESLASPOEL.get().create(sl, EntitySpawnReason.MOB_SUMMONED)
                    instanceof Z3Doel d) {
                d.koppel(this, i, 1000, v);
                d.zetRaakbaar(false);
                sl.addFreshEntity(d);
                spoelen.add(d.getUUID());
            }
        }
    }

    @Override
    public void doelGebruikt(Z3Doel d, ServerPlayer p) {
        // Ignores client-side calls and coils that do not belong to this boss.
        if (!(level() instanceof ServerLevel sl) || !spoelen.contains(d.getUUID())) return;
        // A coil that is already grounded is not extended; the player only gets a notice.
        if (!geladen(sl, d)) {
            p.sendOverlayMessage(Component.translatable("vadsrijk.z7wezens.vk.al_geaard")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // fase 3: kortere aarding
        int duur = fase() >= 3 ? 300 : AARDING;
        geaard.put(d.getUUID(), sl.getGameTime() + duur);
        // Stand 1 while grounded; vecht sets it back to 0 once the coil is charged again.
        d.zetStand(1);
        d.speel("klop");
        sl.playSound(null, d.blockPosition(), SoundEvents.BEACON_DEACTIVATE,
                SoundSource.PLAYERS, 1.2f, 1.2f);
        sl.sendParticles(ParticleTypes.SMOKE, d.getX(), d.getY() + 2, d.getZ(),
                12, 0.3, 0.4, 0.3, 0.02);
        // The message carries the number of coils still charged after this grounding.
        zeg("vadsrijk.z7wezens.vk.geaard", ChatFormatting.LIGHT_PURPLE, geladen(sl));
        // Falls at once instead of waiting for the next vecht check.
        if (kroon() && geladen(sl) <= 1) val(sl);
    }

    /** Bogen tussen naburige geladen spoelen; na de telegraaf worden strijders in een boog geraakt. */
    public void bogen(ServerLevel sl) {
        List<Z3Doel> s = spoelen(sl);
        // Fewer than two resolvable coils means no pairs, so nothing happens.
        if (s.size() < 2) return;
        List<Vec3[]> lijnen = new ArrayList<>();
        // Pairs each coil with the next one in list order, wrapping at the end; with four coils
        // that gives 0-1, 1-2, 2-3 and 3-0.
        for (int i = 0; i < s.size(); i++) {
            Z3Doel a = s.get(i), b = s.get((i + 1) % s.size());
            if (geladen(sl, a) && geladen(sl, b)) {
                lijnen.add(new Vec3[] {a.position(), b.position()});
                lijn(sl, a.position(), b.position());
            }
        }
        // With no charged neighbour pair there is no telegraph and the arc counter stays
        // unchanged.
        if (lijnen.isEmpty()) return;
        bogen++;
        speel("boog");
        sl.playSound(null, blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                SoundSource.HOSTILE, 2.0f, 1.8f);
        // Segment ends are fixed at telegraph time. After the delay a player takes damage once for
        // each segment whose strip accepts them and whose first coil is within 4 blocks of their
        // height.
        later(tg(24), () -> {
            double dmg = 0.20;
            for (Vec3[] l : lijnen) {
                Z7Vfx.boog(sl, l[0].add(0, 2.4, 0), l[1].add(0, 2.4, 0), 8);
                for (ServerPlayer p : strijders()) {
                    if (inStrook(p.position(), l[0], l[1], 2.0)
                            && Math.abs(p.getY() - l[0].y) < 4)
                        mech(p, dmg, "spoelboog");
                }
            }
            sl.playSound(null, blockPosition(), SoundEvents.LIGHTNING_BOLT_THUNDER,
                    SoundSource.HOSTILE, 0.5f, 1.6f);
        });
    }

    private void lijn(ServerLevel sl, Vec3 a, Vec3 b) {
        // The warning line stays for tg(24) ticks, the same delay as the hit in bogen.
        Z7Vfx.lijn(sl, a, b, 2.0, tg(24), 0xFF2A2A);
    }

    /** Kroon op: alle spoelen geladen, zij zweeft boven het midden en is immuun. */
    public void kroonOp(ServerLevel sl) {
        // Ensures a full coil set, then clears every grounding so all coils count as charged and
        // show stand 0.
        zetSpoelen(sl);
        geaard.clear();
        for (Z3Doel d : spoelen(sl)) d.zetStand(0);
        entityData.set(KROON, true);
        // Gravity is off and she is placed 7 above the centre; vecht pins her there on each call
        // while crowned.
        setNoGravity(true);
        Vec3 m = zMidden();
        setPos(m.x, m.y + 7, m.z);
        speel("kroon");
        kaart("vadsrijk.z7wezens.vk.kroon", 0xA040FF);
        sl.playSound(null, blockPosition(), SoundEvents.BEACON_ACTIVATE,
                SoundSource.HOSTILE, 3.0f, 1.4f);
    }

    /** De kroon valt: zij landt, is verdoofd en neemt een tijd meer schade. */
    private void val(ServerLevel sl) {
        // Restores gravity and puts her back at centre height.
        entityData.set(KROON, false);
        setNoGravity(false);
        Vec3 m = zMidden();
        setPos(m.x, m.y, m.z);
        keerGevallen++;
        // Counted down once per vecht call; schadeFactor returns 1.5 while it is above zero.
        gevallen = 160; // 8s
        Statussen.geef(this, Status.VERDOOFD, 100, 1.0, this);
        speel("val");
        Z7Vfx.vonken(sl, position().add(0, 1.5, 0), 3.0);
        zeg("vadsrijk.z7wezens.vk.gevallen", ChatFormatting.GOLD);
        sl.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND,
                SoundSource.HOSTILE, 1.2f, 1.6f);
    }

    /** Ketting-bliksem op een strijder, overspringend naar strijders dichtbij. */
    public void ketting(ServerLevel sl, @Nullable ServerPlayer op) {
        // Uses the given player or falls back to zDoel; without either nothing happens.
        ServerPlayer p = op != null ? op : zDoel();
        if (p == null) return;
        kettingen++;
        speel("ketting");
        // The marker lasts tg(30) ticks, matching the delay before the strike.
        Z7Vfx.cirkel(sl, voetVan(p), 1.4, tg(30), 0xA040FF);
        zeg("vadsrijk.z7wezens.vk.ketting", ChatFormatting.LIGHT_PURPLE, p.getDisplayName());
        later(tg(30), () -> {
            // The strike is skipped if the target died during the telegraph.
            if (!p.isAlive()) return;
            Z7Vfx.boog(sl, position().add(0, getBbHeight() * 0.8, 0),
                    p.position().add(0, 1, 0), 6);
            mech(p, 0.20, "kettingbliksem");
            // overspringen naar strijders binnen 6 blokken
            for (ServerPlayer q : strijders()) {
                if (q != p && q.distanceTo(p) < 6f) {
                    Z7Vfx.boog(sl, p.position().add(0, 1, 0), q.position().add(0, 1, 0), 6);
                    mech(q, 0.15, "kettingbliksem");
                }
            }
        });
    }

    @Override
    protected void opFase(int fase) {
        // Phase 3 uses a different banner colour; every phase change crowns her again.
        kaart("vadsrijk.z7wezens.vk.fase" + fase, fase == 3 ? 0xFF2A2A : 0xA040FF);
        if (level() instanceof ServerLevel sl) kroonOp(sl);
    }

    @Override
    protected void kiesAanval(ServerLevel sl, List<ServerPlayer> l) {
        // With no players the rest timer is left unchanged.
        if (l.isEmpty()) return;
        // ketting eerst, alleen in fase 3 en zonder kroon
        if (fase() >= 3 && kettingCd <= 0 && !kroon()) {
            ketting(sl, null);
            kettingCd = 260;
            rustT = tg(30) + 20;
            laatsteAanval = "kettingbliksem";
            return;
        }
        // anders: vonkenregen op elke strijder
        if (regenCd <= 0) {
            for (ServerPlayer p : l)
                inslag(voetVan(p), 2.2, tg(24), 0.14, "vonkenregen",
                        null, ParticleTypes.ELECTRIC_SPARK);
            // While crowned the rain returns after 70 ticks instead of 200.
            regenCd = kroon() ? 70 : 200;
            rustT = 25;
            laatsteAanval = "vonkenregen";
            return;
        }
        // When no attack is ready she rests briefly before choosing again.
        rustT = 10;
    }

    @Override
    protected void vecht(ServerLevel sl, List<ServerPlayer> l) {
        // Runs every call, so losing any coil replaces the whole set and also clears all
        // groundings.
        zetSpoelen(sl);
        regenCd--;
        kettingCd--;
        if (gevallen > 0) gevallen--;
        // The cooldown is reset before bogen, so an attempt with no charged pairs still waits the
        // full 100, or 70 in phase 3.
        if (--boogCd <= 0) {
            boogCd = fase() >= 3 ? 70 : 100;
            bogen(sl);
        }
        for (Z3Doel d : spoelen(sl)) {
            boolean aan = geladen(sl, d);
            // A coil still in stand 1 after recharging is switched back to 0, with a sound.
            if (aan && d.stand() != 0) { // weer geladen
                d.zetStand(0);
                sl.playSound(null, d.blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                        SoundSource.HOSTILE, 0.8f, 1.6f);
            }
            // Charged coils spark on every tenth tick.
            if (aan && tickCount % 10 == 0)
                Z7Vfx.vonken(sl, d.position().add(0, 2.6, 0), 0.3);
        }
        // kroon: zweef boven het midden; bij hoogstens één geladen spoel valt zij
        if (kroon()) {
            // Re-pinned on each call with zero motion, so she stays at 7 above the centre.
            Vec3 m = zMidden();
            setPos(m.x, m.y + 7, m.z);
            setDeltaMovement(Vec3.ZERO);
            if (tickCount % 6 == 0)
                for (Z3Doel d : spoelen(sl)) if (geladen(sl, d))
                    Z7Vfx.boog(sl, d.position().add(0, 2.6, 0), position().add(0, 1, 0), 4);
            // Also catches coils lost or recharged between groundings, not only grounding through
            // doelGebruikt.
            if (geladen(sl) <= 1) val(sl);
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Her coils are discarded with her.
        if (level() instanceof ServerLevel sl)
            for (UUID u : spoelen)
                if (sl.getEntity(u) instanceof Z3Doel d) d.discard();
        super.remove(reason);
    }

    @Override
    protected void opPlof() {
        // Clears the crown and gravity before the base celebration, so a defeated boss does not
        // stay hovering.
        entityData.set(KROON, false);
        setNoGravity(false);
        super.opPlof();
        zegAlle("vadsrijk.z7wezens.vk.blij", ChatFormatting.LIGHT_PURPLE);
    }

    public boolean blij() {
        return geplofd();
    }
}
