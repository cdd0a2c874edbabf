/*
 * Runs a three-phase boss fight. The boss rides a companion entity (the kolos), a hatching egg
 * figure sits at a fixed spot, lantern posts ring the arena, and mold fields spread on the floor.
 * One-time setup runs on the first vecht call. After that, vecht ticks the cooldowns, moves the
 * kolos, and grows, burns or applies the mold fields, while kiesAanval chooses at most one attack
 * per call. The two methods share the cooldown counters and the lunge fields lungeT, van and naar.
 * Every post change is recorded with Herstel under H_PALEN, so defeat or discard can restore the
 * blocks.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.bazen.hart;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.bazen.BazenRegistry;
import nl.qualero.guhs.feature.vadsrijk.bazen.Herstel;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.vfx.BaasVfx;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Baas;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3BazenPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3BazenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Blokken;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Figurant;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Vast;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Z3Xp;

/**
 * Baron Bleu, eindbaas van het hart. In fase 1 staat Bleu op de kolos
 * ({@link Z3Doel}) en gaat schade aan de kolos naar Bleu; vanaf fase 2
 * vecht Bleu zelf; in fase 3 grijpt ze met de grijparm naar het ei.
 * Schimmelvelden verbranden bij brandende lantaarnpalen.
 */
public class BaronBleu extends Z3Baas {

    /**
     * Group key for Herstel: every post written by zetPaal is stored under it, and each
     * Herstel.terug call with this key undoes those writes together.
     */
    public static final String H_PALEN = "z3_bleu_palen";

    /**
     * Stays null until setup in vecht, and stays null if create returns null, so every use checks
     * it first.
     */
    @Nullable
    private Z3Doel kolos;
    @Nullable
    private Z3Figurant ei;
    /** Bleu staat op de kolos tot fase 2. */
    private boolean opKolos = true;
    /**
     * Makes the setup block in vecht run only on the first call.
     */
    private boolean opgezet;
    /**
     * All five cooldowns drop by one at the start of every vecht call, and an attack fires once
     * its counter is zero or below. The starting values stagger the first attacks: the first field
     * comes after 60 calls and the first spray after 300.
     */
    private int veldCd = 60;
    private int sprayCd = 300;
    private int degenCd = 50;
    private int kamerCd = 160;
    /**
     * Only read from phase 3 on. It has usually gone negative by then, so opFase sets it back to
     * 40 to give one short wait before the first grab; each grab after that resets it to 240.
     */
    private int grijpCd = 100;
    /** Tellers: verbrande velden, geblokte en gemiste grijparmen. */
    public int verbrand;
    public int geblokt;
    public int gemist;

    public BaronBleu(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override public String baasId() { return "bleu"; }
    @Override public String kerker() { return "hart"; }
    @Override public boolean eindbaas() { return true; }
    @Override protected boolean isMika() { return true; }

    @Override protected String[] actieAnimaties() {
        return new String[]{"slag", "worp", "sprong", "draai"};
    }

    /**
     * Scales linearly with level; level 10 gives 9000 + 3400 = 12400.
     */
    @Override protected double hp(int level) { return 9000 + level * 340; }
    @Override protected double klap(int level) { return 22 + level * 2.5; }
    /**
     * The level is capped at 50 before the lookup, so higher levels give the same XP as level 50.
     */
    @Override public int xp() { return Z3Xp.baas(Math.min(50, mobLevel())); }
    @Override public Element standaardElement() { return Element.WATER; }
    /**
     * Two entries; opFase reacts to phases 2 and 3.
     */
    @Override protected double[] fases() { return new double[]{0.66, 0.33}; }
    /**
     * Zero while riding, so the base chase does not pull Bleu off the kolos; vecht also pins her
     * position each call.
     */
    @Override protected double jaagSnelheid() { return opKolos ? 0 : 1.15; }

    @Override
    protected void bijt(net.minecraft.server.level.ServerLevel sl,
                        net.minecraft.server.level.ServerPlayer d) {
        // alleen als Bleu niet meer op de kolos staat
        if (!opKolos) {
            // While riding, this melee hook does nothing, and the degen branch of kiesAanval
            // throws at range instead.
            speel("slag");
            raak(d, 1.1, "degen");
        }
    }

    @Override
    protected void enragePuls(net.minecraft.server.level.ServerLevel sl,
                              List<net.minecraft.server.level.ServerPlayer> l) {
        super.enragePuls(sl, l);
        // After the base pulse, every listed player gets GESPOREN for 60 ticks at strength 2.
        for (var p : l) Statussen.geef(p, Status.GESPOREN, 60, 2, this);
    }

    @Override
    public void intro(net.minecraft.server.level.ServerPlayer p, boolean eersteKeer) {
        super.intro(p, eersteKeer);
        // Sends one extra chat line, the gold title followed by the white intro text, after the
        // base intro.
        p.sendSystemMessage(Component.translatable(titelKey())
                .withStyle(ChatFormatting.GOLD).append(": ")
                .append(Component.translatable("vadsrijk.z3bazen.bb.intro")
                        .withStyle(ChatFormatting.WHITE)));
    }

    @Nullable
    public Z3Doel kolos() { return kolos; }

    /**
     * Recomputed from the fixed offset on every call rather than stored.
     */
    public net.minecraft.world.phys.Vec3 eiPlek() { return punt(Z3BazenPlekken.BLEU_EI); }

    /**
     * Builds a fresh list on each call, so callers may change it freely; contains() here depends
     * on BlockPos equality.
     */
    public List<net.minecraft.core.BlockPos> palen() {
        List<net.minecraft.core.BlockPos> l = new ArrayList<>();
        for (int[] o : Z3BazenPlekken.BLEU_PALEN) l.add(blok(o));
        return l;
    }

    public int velden() { return velden.size(); }

    /**
     * Writes only when the target is air, replaceable or already a lantern post, so other solid
     * blocks are left alone. The write goes through Herstel so it can be undone.
     */
    private void zetPaal(net.minecraft.server.level.ServerLevel sl,
                         net.minecraft.core.BlockPos b, boolean aan) {
        net.minecraft.world.level.block.state.BlockState s = sl.getBlockState(b);
        if (s.isAir() || s.canBeReplaced()
                || s.getBlock() instanceof Z3Blokken.Lantaarnpaal) {
            Herstel.zet(sl, H_PALEN, b,
                    Z3BazenRegistry.LANTAARNPAAL.get().defaultBlockState()
                            .setValue(Z3Blokken.Lantaarnpaal.LIT, aan));
        }
    }

    @Override
    public boolean paalAan(net.minecraft.server.level.ServerLevel sl,
                           net.minecraft.core.BlockPos pos,
                           net.minecraft.server.level.ServerPlayer p) {
        // Only the configured post positions can be lit; any other position returns false and
        // changes nothing.
        if (!palen().contains(pos)) return false;
        zetPaal(sl, pos, true);
        sl.playSound(null, pos, SoundEvents.FIRECHARGE_USE,
                net.minecraft.sounds.SoundSource.BLOCKS, 1f, 1.4f);
        return true;
    }

    @Override
    public void doelGeraakt(Z3Doel d, double n,
                            @Nullable net.minecraft.world.entity.LivingEntity bron) {
        if (d == kolos) {
            // This applies whatever the phase. The kolos is refilled before the damage is
            // forwarded, so it can never die from hits. Hits on any other target are ignored here.
            d.zetVads(d.maxVads());   // de kolos blijft heel
            krijgSchade(n, bron);     // de schade gaat naar Bleu
        }
    }

    /** Een schimmelveld: plek, groeiende straal en leeftijd in ticks. */
    private record Veld(net.minecraft.world.phys.Vec3 plek,
                        double[] straal, int[] ticks) {}
    /**
     * Veld stores radius and age in one-element arrays because record components are final; vecht
     * changes them in place through these arrays.
     */
    private final List<Veld> velden = new ArrayList<>();

    /**
     * The height is snapped to the arena middle, so fields lie flat on the floor. A new field
     * starts at radius 2.5 and age 0.
     */
    public void veld(net.minecraft.world.phys.Vec3 v) {
        velden.add(new Veld(new net.minecraft.world.phys.Vec3(
                v.x, zMidden().y, v.z), new double[]{2.5}, new int[]{0}));
    }

    @Override
    protected void opFase(int fase) {
        // All phase effects are server-only.
        if (!(level() instanceof ServerLevel sl)) return;
        if (fase == 2) {
            kaart("vadsrijk.z3bazen.bb.fase2", 0xFF2A2A);
            // Clears the riding flag and turns gravity back on after vecht set it off, so from the
            // next call Bleu is no longer pinned to the kolos top.
            opKolos = false;
            setNoGravity(false);
            // springt van de kolos naar het doelwit
            net.minecraft.world.phys.Vec3 doel = zDoel() != null
                    ? voetVan(zDoel()) : zMidden();
            // Jumps to the current target's feet, or to the arena middle when there is no target.
            zSpring(doel, 18, 4);
            speel("sprong");
            spreek("vadsrijk.z3bazen.bb.zelf");
        } else if (fase == 3) {
            kaart("vadsrijk.z3bazen.bb.fase3", 0xFFD62A);
            spreek("vadsrijk.z3bazen.bb.ei");
            grijpCd = 40;
        }
    }

    @Override
    protected void kiesAanval(ServerLevel sl,
                              List<net.minecraft.server.level.ServerPlayer> l) {
        // fase 3: grijparm naar het ei
        if (fase() >= 3 && grijpCd <= 0) {
            // The cooldown is set before stapel is scheduled. In the callback, ok counts as a
            // block; otherwise the grab counts as a miss and heals Bleu by 8% of max, so 992 at a
            // max of 12400.
            grijpCd = 240;
            var ei = eiPlek();
            zeg("vadsrijk.z3bazen.bb.grijparm", ChatFormatting.YELLOW);
            stapel(ei, 3, 60, 0.5, 0.25, 2, "grijparm", ok -> {
                if (ok) {
                    geblokt++;
                    zeg("vadsrijk.z3bazen.bb.geblokt", ChatFormatting.GREEN);
                } else {
                    gemist++;
                    heal(maxVads() * 0.08);
                    zeg("vadsrijk.z3bazen.bb.gegrepen", ChatFormatting.RED);
                }
                sl.playSound(null, ei.x, ei.y, ei.z,
                        SoundEvents.PISTON_EXTEND,
                        net.minecraft.sounds.SoundSource.HOSTILE, 2f, 0.5f);
            });
            // Each branch sets a rest time and returns, so one call fires at most one attack, in
            // priority order: grab, kamer, degen.
            rustT = 40;
            laatsteAanval = "grijparm";
            return;
        }
        // kamer: houdt spelers in de cirkel vast
        if (!opKolos && kamerCd <= 0) {
            // l must not be empty, since nextInt(0) throws.
            var v = l.get(getRandom().nextInt(l.size()));
            // The circle is fixed where the player stood when chosen, not where they are when it
            // fires.
            net.minecraft.world.phys.Vec3 plek = voetVan(v);
            Telegraaf.cirkel(sl, plek, 1.8, tg(30), 0xA040FF);
            later(tg(30), () -> {
                for (var q : inCirkel(plek, 1.8)) {
                    // vasthouden op de huidige plek
                    net.minecraft.world.phys.Vec3 vast = q.position();
                    // The hold point is captured per player after the delay, so the supplier
                    // always returns that fixed spot.
                    Z3Vast.pak(this, q, "kamer", () -> vast, 10, 120, 0.04,
                            () -> mech(q, 0.3, "rijping"));
                    sl.sendParticles(new net.minecraft.core.particles.DustParticleOptions(
                                    0x7A8AB0, 2f), vast.x, vast.y + 1, vast.z,
                            40, 0.6, 1.0, 0.6, 0);
                }
            });
            zeg("vadsrijk.z3bazen.bb.kamer", ChatFormatting.LIGHT_PURPLE);
            kamerCd = 300;
            rustT = 30;
            laatsteAanval = "kamer";
            return;
        }
        // op de kolos: degenworp; daarna: uitval met de degen
        if (degenCd <= 0) {
            // If there is no ranged target, degenCd is not reset and the code falls through to a
            // short rest, so the degen is tried again next call.
            var v = afstandsDoel();
            if (v != null) {
                if (opKolos) {
                    speel("worp");
                    inslag(voetVan(v), 2.5, 25, 0.25, "degenworp",
                            null, net.minecraft.core.particles.ParticleTypes.CRIT);
                } else {
                    // The lunge path runs horizontally from Bleu through the target's feet. If the
                    // target is straight above or below, it runs along +x. Length is the target
                    // distance plus 2, with a minimum of 7: a target 10 blocks away gives 12, and
                    // one 3 blocks away gives 7.
                    van = position();
                    net.minecraft.world.phys.Vec3 r = voetVan(v).subtract(van)
                            .multiply(1, 0, 1);
                    r = r.lengthSqr() < 0.01 ? new net.minecraft.world.phys.Vec3(1, 0, 0)
                            : r.normalize();
                    naar = voetVan(van.add(r.scale(Math.max(7.0,
                            voetVan(v).distanceTo(van) + 2.0))));
                    Telegraaf.lijn(sl, van, naar, 2.4, tg(22), 0xFF2A2A);
                    BaasVfx.windup(this, tg(22));
                    // The telegraph lasts tg(22) ticks and the movement fills the last 8, because
                    // vecht moves Bleu only while lungeT is below 8.
                    lungeT = tg(22) + 8;
                    speel("slag");
                }
                degenCd = 90;
                rustT = 30;
                laatsteAanval = "degen";
                return;
            }
        }
        // No attack fired, so only a short rest is set before the next choice.
        rustT = 10;
    }

    @Override
    protected void vecht(ServerLevel sl,
                         List<net.minecraft.server.level.ServerPlayer> l) {
        // Cooldowns drop here every call, even while an attack is still resolving.
        veldCd--;
        sprayCd--;
        degenCd--;
        kamerCd--;
        grijpCd--;

        // eenmalige opbouw: palen, kolos en ei
        if (!opgezet) {
            opgezet = true;
            // Undoes any earlier post writes first, then lights every post. The kolos spawns 4
            // blocks along +z from the middle, facing 180.
            Herstel.terug(sl, H_PALEN);
            for (var b : palen()) zetPaal(sl, b, true);
            var m = zMidden();
            kolos = Z3BazenRegistry.KOLOS.get().create(sl, EntitySpawnReason.EVENT);
            if (kolos != null) {
                kolos.koppel(this, 0, 1_000_000_000,
                        m.add(0, 0, 4));
                kolos.kijk(180);
                sl.addFreshEntity(kolos);
            }
            ei = Z3Figurant.maak(sl, eiPlek(), 0, "vr_z3_baas_ei",
                    "textures/vadsrijk/z3bazen/ei.png", "vr_z3_baas_ei",
                    "idle", 1.5f);
        }

        // de kolos loopt naar het doelwit; in fase 3 naar een plek naast het ei
        if (kolos != null && !kolos.isRemoved()) {
            net.minecraft.world.phys.Vec3 doel;
            // In phase 3 the goal is 4.5 blocks from the egg toward the arena middle. For an egg
            // at z=10 with the middle at z=0, that is z=5.5. If the two coincide horizontally, the
            // goal is 4 blocks along +z.
            if (fase() >= 3) {
                var ei2 = eiPlek();
                var m = zMidden();
                var r = m.subtract(ei2).multiply(1, 0, 1);
                doel = ei2.add(r.lengthSqr() < 0.01
                        ? new net.minecraft.world.phys.Vec3(0, 0, 4)
                        : r.normalize().scale(4.5));
            } else {
                var d = zDoel();
                doel = d != null ? voetVan(d) : zMidden();
            }
            var k = kolos.position();
            var d = doel.subtract(k).multiply(1, 0, 1);
            // The kolos steps 0.05 blocks per call only while more than 4 blocks away
            // horizontally, and its yaw follows atan2(-dx, dz) in degrees. Once close, it plays an
            // animation every 60 ticks.
            if (d.length() > 4) {
                kolos.zetPlek(k.add(d.normalize().scale(0.05)));
                kolos.kijk((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
            } else if (tickCount % 60 == 0) {
                kolos.speel(fase() >= 3 ? "grijp" : "pomp");
            }
            // Bleu staat bovenop de kolos
            if (opKolos) {
                // Riding is done by teleporting Bleu 4.9 blocks above the kolos every call, with
                // gravity, motion and pathing off, so she cannot drift or fall.
                var top = kolos.position().add(0, 4.9, 0);
                setNoGravity(true);
                setPos(top.x, top.y, top.z);
                setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
                getNavigation().stop();
            }
        }

        // nieuwe schimmelvelden
        if (veldCd <= 0) {
            // Fields spawn faster while riding. One lands at a random player's feet; vahoeg adds
            // two more at random angles on a ring 2 blocks inside the arena radius.
            veldCd = opKolos ? 110 : 160;
            var p = l.get(getRandom().nextInt(l.size()));
            veld(voetVan(p));
            if (vahoeg()) {
                veld(ring(zMidden(), zStraal() - 2, getRandom().nextDouble()
                        * Math.PI * 2));
                veld(ring(zMidden(), zStraal() - 2, getRandom().nextDouble()
                        * Math.PI * 2));
            }
            sl.playSound(null, blockPosition(), SoundEvents.BREWING_STAND_BREW,
                    net.minecraft.sounds.SoundSource.HOSTILE, 2f, 0.5f);
        }

        // de velden groeien, verbranden bij een brandende paal en treffen
        // wie erin staat
        List<net.minecraft.core.BlockPos> lit = palen().stream()
                .filter(b -> Z3Blokken.Lantaarnpaal.aan(sl, b)).toList();
        // lit is computed once per call before this loop and reused by the spray below.
        Iterator<Veld> it = velden.iterator();
        while (it.hasNext()) {
            Veld v = it.next();
            v.ticks()[0]++;
            // Growth is 0.01 per tick, so a field goes from 2.5 to the 4.5 cap in 200 ticks.
            v.straal()[0] = Math.min(4.5, v.straal()[0] + 0.01);
            boolean weg = v.ticks()[0] > 600;
            // The burn range is 6 plus half the radius: 7.25 at radius 2.5 and 8.25 at 4.5.
            // verbrand counts once for each lit post in range.
            for (var b : lit) {
                if (Vec3.atBottomCenterOf(b).distanceTo(v.plek())
                        < 6.0 + v.straal()[0] * 0.5) {
                    weg = true;
                    verbrand++;
                    sl.sendParticles(
                            net.minecraft.core.particles.ParticleTypes.FLAME,
                            v.plek().x, v.plek().y + 0.3, v.plek().z,
                            20, v.straal()[0] * 0.4, 0.1,
                            v.straal()[0] * 0.4, 0.02);
                }
            }
            if (weg) {
                // Removal goes through the iterator to avoid a ConcurrentModificationException.
                it.remove();
                continue;
            }
            // Every 5 ticks, radius × 5 dust points are drawn, so 12 at radius 2.5. The square
            // root spreads them evenly over the disc's area.
            if (v.ticks()[0] % 5 == 0) {
                int n = (int) (v.straal()[0] * 5);
                for (int i = 0; i < n; i++) {
                    double a = getRandom().nextDouble() * Math.PI * 2;
                    double r = Math.sqrt(getRandom().nextDouble()) * v.straal()[0];
                    sl.sendParticles(new net.minecraft.core.particles.DustParticleOptions(
                                    0x6E7E98, 1.6f),
                            v.plek().x + Math.cos(a) * r, v.plek().y + 0.15,
                            v.plek().z + Math.sin(a) * r, 1, 0, 0, 0, 0);
                }
            }
            // Every 20 ticks, each player inside the current radius takes damage and gets GESPOREN
            // and PLAKKERIG for 40 ticks.
            if (v.ticks()[0] % 20 == 0) {
                for (var p : inCirkel(v.plek(), v.straal()[0])) {
                    mech(p, 0.04, "schimmelveld");
                    Statussen.geef(p, Status.GESPOREN, 40, 2, this);
                    Statussen.geef(p, Status.PLAKKERIG, 40, 0.4, this);
                }
            }
        }

        // spray: dooft een brandende paal
        if (sprayCd <= 0 && !lit.isEmpty() && kolos != null) {
            // Needs a lit post and a kolos. The line runs from the kolos to a random lit post, and
            // after tg(40) that post is switched off through zetPaal.
            sprayCd = 400;
            var b = lit.get(getRandom().nextInt(lit.size()));
            Telegraaf.lijn(sl, kolos.position(),
                    net.minecraft.world.phys.Vec3.atBottomCenterOf(b),
                    1.5, tg(40), 0xA040FF);
            zeg("vadsrijk.z3bazen.bb.spray", ChatFormatting.LIGHT_PURPLE);
            later(tg(40), () -> {
                zetPaal(sl, b, false);
                sl.sendParticles(
                        net.minecraft.core.particles.ParticleTypes.SMOKE,
                        b.getX() + 0.5, b.getY() + 1.2, b.getZ() + 0.5,
                        20, 0.2, 0.3, 0.2, 0.02);
            });
        }

        // de lunge
        if (lungeT >= 0) {
            // While lungeT counts from 7 to 0, Bleu moves along van→naar at a fraction of 1 −
            // lungeT/8: 0.125 first, 1.0 last. The hit check runs only at lungeT 4 within 2
            // blocks, so a player is struck at most once per lunge.
            lungeT--;
            if (lungeT >= 0 && lungeT < 8) {
                var v = van.lerp(naar, 1.0 - lungeT / 8.0);
                setPos(v.x, v.y, v.z);
                for (var p : l) {
                    if (p.distanceToSqr(this) < 4 && lungeT == 4) {
                        mech(p, 0.3, "uitval");
                    }
                }
            }
        }
    }

    /** Uitval: resterende ticks en begin- en eindpunt. */
    private int lungeT = -1;
    /**
     * Written by kiesAanval when a lunge starts and read by vecht while it plays out.
     */
    private net.minecraft.world.phys.Vec3 van = net.minecraft.world.phys.Vec3.ZERO;
    private net.minecraft.world.phys.Vec3 naar = net.minecraft.world.phys.Vec3.ZERO;

    @Override
    protected void opPlof() {
        if (!(level() instanceof ServerLevel sl)) return;
        // Gravity stays off so the upward drift in tick is not undone. The kolos is discarded and
        // all fields are cleared.
        setNoGravity(true);
        rook(sl, position(), 1.0);
        spreek("vadsrijk.z3bazen.bb.vlucht");
        if (kolos != null) {
            pluis(sl, kolos.position().add(0, 2.5, 0), 4.0, 5.0);
            sl.playSound(null, kolos.blockPosition(),
                    SoundEvents.ANVIL_DESTROY,
                    net.minecraft.sounds.SoundSource.HOSTILE, 2f, 0.5f);
            kolos.discard();
        }
        velden.clear();
    }

    @Override protected int plofDuur() { return 100; }

    @Override
    public void tick() {
        super.tick();
        // na de plof: langzaam wegdrijven met rook
        if (!level().isClientSide() && geplofd() && level() instanceof ServerLevel sl) {
            setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            setPos(getX(), getY() + 0.15, getZ() - 0.05);
            if (tickCount % 2 == 0) {
                sl.sendParticles(
                        net.minecraft.core.particles.ParticleTypes.CAMPFIRE_COSY_SMOKE,
                        getX(), getY() - 0.2, getZ(), 1, 0.2, 0.1, 0.2, 0.01);
            }
        }
    }

    @Override
    public void verslagen(@Nullable net.minecraft.world.entity.LivingEntity laatste) {
        // Reading geplofd before and after super makes this block run only on the transition into
        // the plof.
        boolean was = geplofd();
        super.verslagen(laatste);
        if (!was && geplofd() && level() instanceof ServerLevel sl) {
            // spelers loslaten en palen aan; na 600 ticks herstellen
            Z3Vast.losAlles(getUUID(), sl.getServer());
            for (var b : palen()) zetPaal(sl, b, true);
            var e = ei;
            BazenRegistry.later(sl.getServer(), 600, () -> {
                Herstel.terug(sl, H_PALEN);
                if (e != null) e.discard();
            });
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // A discard before the plof restores the posts and removes the egg immediately. The kolos
        // is removed for any removal reason.
        if (reason == Entity.RemovalReason.DISCARDED
                && level() instanceof ServerLevel sl && !geplofd()) {
            Herstel.terug(sl, H_PALEN);
            if (ei != null) ei.discard();
        }
        if (kolos != null) kolos.discard();
        super.remove(reason);
    }
}
