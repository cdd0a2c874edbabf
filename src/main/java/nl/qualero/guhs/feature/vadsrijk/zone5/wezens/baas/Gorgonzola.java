/*
 * Runs a fire boss fight built around four valve entities (Z3Doel) on a ring around the arena
 * centre. The dicht and kliks arrays are indexed by valve number. kleppen holds each valve's UUID
 * at the same index, and vecht rebuilds the valves through kleppenKlaar when they are missing. The
 * boss closes valves through attacks or on entering phase 3. Players reopen one by using it KLIKS
 * times through doelGebruikt. The number of closed valves sets the damage factor, the phase 3
 * floor, the periodic cold damage and the marker colors. The belly slide is planned in kiesAanval
 * and carried out tick by tick in vecht.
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
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.Z5WezensRegistry;

/** Gorgonzola: baas met vier kleppen (Z3Doel) rond de arena. Hij draait ze dicht,
 *  spelers draaien ze met een aantal kliks weer open. */
public class Gorgonzola extends Z5Baas {

    /**
     * The valve ring has radius 9; three uses reopen a valve; there are four valves, and the
     * arrays below are sized by this constant.
     */
    public static final double KLEP_AFSTAND = 9;
    public static final int KLIKS = 3;
    public static final int KLEPPEN = 4;

    /**
     * UUIDs in valve-number order. Index i here must match index i in dicht and kliks, because
     * each valve is linked with its number through koppel.
     */
    private final List<UUID> kleppen = new ArrayList<>();
    private final int[] kliks = new int[KLEPPEN];
    private final boolean[] dicht = new boolean[KLEPPEN];
    private int klepCd = 400;
    private int zwaaiCd = 70;
    private int bomCd = 110;
    private int schuifCd = 180;
    /**
     * Ticks left in the current slide; −1 means no slide is running.
     */
    private int schuifT = -1;
    private Vec3 van = Vec3.ZERO;
    private Vec3 naar = Vec3.ZERO;
    /**
     * Players already hit during the current slide. It is cleared when each slide is planned, so a
     * player takes the hit at most once per slide.
     */
    private final Set<UUID> geschoven = new HashSet<>();

    public Gorgonzola(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override public String baasId() { return "gorgonzola"; }
    @Override protected boolean isMika() { return true; }
    @Override protected String[] actieAnimaties() {
        return new String[]{"aanval", "hef", "klap", "spuug"};
    }
    @Override protected double hp(int level) { return 11000 + 380 * level; }
    @Override protected double klap(int level) { return 24 + 2.6 * level; }
    @Override public Element standaardElement() { return Element.VUUR; }
    @Override protected double[] fases() { return new double[]{0.60, 0.25}; }

    public int dichtAantal() {
        int n = 0;
        for (boolean b : dicht) if (b) n++;
        return n;
    }
    public boolean dicht(int i) { return dicht[i]; }

    /** Elke dichte klep verlaagt de factor met 0,15, tot minimaal 0,4. */
    @Override
    protected double schadeFactor(@Nullable LivingEntity bron) {
        // Worked numbers: 1 closed gives 0.85, 3 give 0.55, and all 4 give 0.4.
        return Math.max(0.4, 1.0 - 0.15 * dichtAantal());
    }

    /** In fase 3 met minstens twee dichte kleppen: vloer van 0,15. */
    @Override
    protected double vadsVloer() { return fase() >= 3 && dichtAantal() >= 2 ? 0.15 : 0; }

    @Override
    protected String immuunKey() {
        return "vadsrijk.z5wezens.gz.kleppen_eerst";
    }

    @Override
    protected void opFase(int fase) {
        kaart("vadsrijk.z5wezens.gz.fase" + fase, fase == 3 ? 0xFF2A2A : 0xA040FF);
        if (!(level() instanceof ServerLevel sl)) return;
        if (fase == 2) {
            praat("gz.fluit");
            // Adds stand at radius 6 at angle i·π, so the first two are on opposite sides. Each
            // add targets the first fighter.
            for (int i = 0; i < adds(2); i++) {
                if (Z5WezensRegistry.MIKA_SABOTEUR.get().create(sl,
                        EntitySpawnReason.MOB_SUMMONED)
                        instanceof VadsrijkMob m) {
                    var v = ring(zMidden(), 6, i * Math.PI);
                    m.snapTo(v.x, v.y + 0.2, v.z, 0, 0);
                    m.stelIn(57, null, false, Set.of());
                    sl.addFreshEntity(m);
                    if (!strijders().isEmpty()) m.setTarget(strijders().get(0));
                }
            }
        }
        if (fase == 3) {
            praat("gz.alles_dicht");
            // All valves close at once; sluit also wipes any partial reopen progress.
            for (int i = 0; i < KLEPPEN; i++) sluit(sl, i);
        }
    }

    /**
     * The valves sit at 45°, 135°, 225° and 315° on the ring, raised 0.1.
     */
    private Vec3 klepPlek(int i) {
        return ring(zMidden(), KLEP_AFSTAND, Math.PI / 4 + i * Math.PI / 2)
                .add(0, 0.1, 0);
    }

    @Nullable
    private Z3Doel klep(ServerLevel sl, int i) {
        // Returns null when the index has no UUID yet, or the entity is missing or removed.
        if (i >= kleppen.size()) return null;
        return sl.getEntity(kleppen.get(i)) instanceof Z3Doel d && !d.isRemoved() ? d : null;
    }

    private void kleppenKlaar(ServerLevel sl) {
        // The quick check needs four UUIDs and a live valve 0. Otherwise every known valve is
        // discarded and all four are spawned again.
        if (kleppen.size() == KLEPPEN && klep(sl, 0) != null) return;
        for (UUID u : kleppen) {
            if (sl.getEntity(u) != null) sl.getEntity(u).discard();
        }
        kleppen.clear();
        for (int i = 0; i < KLEPPEN; i++) {
            var d = Z5WezensRegistry.KLEP.get().create(sl,
                    EntitySpawnReason.MOB_SUMMONED);
            // A failed create stops the rebuild with fewer than four UUIDs, so the next call
            // rebuilds again.
            if (d == null) return;
            d.koppel(this, i, 100, klepPlek(i));
            d.zetRaakbaar(false);
            // A new valve copies the stored closed state, so a rebuild keeps which valves are
            // closed.
            d.zetStand(dicht[i] ? 1 : 0);
            // The yaw is computed from the offset between valve and centre, so each valve faces
            // the arena centre.
            d.kijk((float) Math.toDegrees(Math.atan2(
                    -(zMidden().x - klepPlek(i).x),
                    zMidden().z - klepPlek(i).z)));
            sl.addFreshEntity(d);
            kleppen.add(d.getUUID());
        }
    }

    /**
     * Closing also resets the click count, even on an already closed valve.
     */
    public void sluit(ServerLevel sl, int i) {
        dicht[i] = true;
        kliks[i] = 0;
        var d = klep(sl, i);
        if (d != null) {
            d.zetStand(1);
            sl.sendParticles(new DustParticleOptions(0x8C8C98, 1.8f),
                    d.getX(), d.getY() + 1, d.getZ(), 25, 0.4, 0.6, 0.4, 0);
        }
        sl.playSound(null, blockPosition(), SoundEvents.IRON_DOOR_CLOSE, SoundSource.HOSTILE, 1.5f, 0.6f);
    }

    @Override
    public void doelGebruikt(Z3Doel d, ServerPlayer p) {
        if (!(level() instanceof ServerLevel sl)) return;
        int i = d.nummer;
        // Ignores valves whose number is outside the array range.
        if (i < 0 || i >= KLEPPEN) return;
        // An open valve only gets a message; no click is counted.
        if (!dicht[i]) {
            p.sendOverlayMessage(Component.translatable(
                    "vadsrijk.z5wezens.gz.klep_open")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return;
        }
        kliks[i]++;
        d.speel("pomp");
        sl.playSound(null, d.blockPosition(), SoundEvents.CHAIN_PLACE,
                SoundSource.BLOCKS, 1, 0.8f + 0.2f * kliks[i]);
        // The third click reopens the valve: closed is cleared, the count goes back to 0 and the
        // valve is shown open. The chat line reports how many valves are still closed.
        if (kliks[i] >= KLIKS) {
            dicht[i] = false;
            kliks[i] = 0;
            d.zetStand(0);
            sl.sendParticles(ParticleTypes.CLOUD,
                    d.getX(), d.getY() + 1.4, d.getZ(), 20, 0.3, 0.6, 0.3, 0.05);
            sl.sendParticles(new DustParticleOptions(0xFF8AC8, 1.4f),
                    d.getX(), d.getY() + 1.4, d.getZ(), 15, 0.4, 0.6, 0.4, 0);
            sl.playSound(null, d.blockPosition(), SoundEvents.BREEZE_IDLE_GROUND,
                    SoundSource.BLOCKS, 1, 1.4f);
            zeg("vadsrijk.z5wezens.gz.klep_weer_open", ChatFormatting.LIGHT_PURPLE, dichtAantal());
        } else {
            p.sendOverlayMessage(Component.translatable(
                    "vadsrijk.z5wezens.gz.klep_draai", kliks[i], KLIKS)
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    @Override
    protected void kiesAanval(ServerLevel sl, List<ServerPlayer> l) {
        // Picks only from open valves, so the list is never empty. The valve closes after tg(30),
        // when the purple line telegraph ends.
        if (klepCd <= 0 && dichtAantal() < KLEPPEN) {
            List<Integer> open = new ArrayList<>();
            for (int i = 0; i < KLEPPEN; i++) if (!dicht[i]) open.add(i);
            int i = open.get(getRandom().nextInt(open.size()));
            // Lijn naar de klep die hij gaat sluiten.
            Telegraaf.lijn(sl, position(), klepPlek(i), 1.2, tg(30), 0xA040FF);
            zeg("vadsrijk.z5wezens.gz.draait", ChatFormatting.LIGHT_PURPLE);
            speel("hef");
            later(tg(30), () -> sluit(sl, i));
            klepCd = 500; rustT = 40; laatsteAanval = "klep"; return;
        }
        if (schuifCd <= 0) {
            // Aims at a distant player when there is one, otherwise at the current target. Without
            // a target, the chain falls through to the next attacks.
            var v = iemandOpAfstand() ? afstandsDoel() : zDoel();
            if (v != null) {
                van = position();
                var r = voetVan(v).subtract(van).multiply(1, 0, 1);
                r = r.lengthSqr() < 0.01 ? new Vec3(1, 0, 0) : r.normalize();
                // The end point overshoots the target by 3 but is at least 8 away. A target 5
                // blocks off gives 8; one 12 blocks off gives 15.
                naar = voetVan(van.add(r.scale(Math.max(8, voetVan(v).distanceTo(van) + 3))));
                Telegraaf.lijn(sl, van, naar, 3, tg(25), 0xFF2A2A);
                // Ten extra ticks after the telegraph make up the moving window in vecht. rustT
                // covers the whole slide plus 15.
                schuifT = tg(25) + 10;
                geschoven.clear();
                schuifCd = 200; rustT = schuifT + 15;
                laatsteAanval = "schuif"; return;
            }
        }
        if (bomCd <= 0) {
            // Picks a random fighter from l, which must not be empty. From phase 2 on the cooldown
            // drops from 150 to 110.
            var v = l.get(getRandom().nextInt(l.size()));
            speel("spuug");
            inslag(voetVan(v), 3.0, 30, 0.25, "kaasgasbom",
                    Status.PLAKKERIG, ParticleTypes.LARGE_SMOKE);
            bomCd = fase() >= 2 ? 110 : 150; rustT = 25; laatsteAanval = "bom"; return;
        }
        // The melee swing fires only when the current target is within 6 blocks.
        if (zwaaiCd <= 0 && zDoel() != null && zDoel().distanceTo(this) < 6) {
            speel("klap");
            inslag(position(), 4, 22, 0.3, "moersleutel", null, ParticleTypes.CRIT);
            zwaaiCd = 90; rustT = 30; laatsteAanval = "zwaai"; return;
        }
        rustT = 10;
    }

    @Override
    protected void vecht(ServerLevel sl, List<ServerPlayer> l) {
        // Valves are checked before anything else, so klep() and the markers find live entities.
        kleppenKlaar(sl);
        klepCd--; zwaaiCd--; bomCd--; schuifCd--;
        // The counter is lowered first. The move happens while it is 9 down to 0, so 9 puts the
        // boss 10% along and 0 puts it on naar.
        if (schuifT >= 0) {
            schuifT--;
            if (schuifT >= 0 && schuifT < 10) { // de laatste tien ticks schuift hij van 'van' naar 'naar'
                var v = van.lerp(naar, 1 - schuifT / 10.0);
                setPos(v.x, v.y, v.z);
                setDeltaMovement(Vec3.ZERO);
                for (var p : l) {
                    // add returns false for a player already in the set, so each player is hit and
                    // pushed once per slide.
                    if (p.distanceToSqr(this) < 2.6 * 2.6 && geschoven.add(p.getUUID())) {
                        mech(p, 0.3, "buikschuiver");
                        duw(p, position(), 1.6);
                    }
                }
            }
        }
        // Zolang er kleppen dicht zijn: kouschade.
        if (dichtAantal() > 0 && tickCount % 60 == 0) {
            // Every 60 ticks, while at least one valve is closed, every fighter takes cold damage.
            for (var p : l) {
                mech(p, 0.06, "kou");
                sl.sendParticles(ParticleTypes.SNOWFLAKE,
                        p.getX(), p.getY() + 1, p.getZ(), 8, 0.4, 0.6, 0.4, 0.01);
            }
        }
        if (tickCount % 10 == 0) { // kleur boven elke klep toont of die dicht is
            for (int i = 0; i < KLEPPEN; i++) {
                var k = klepPlek(i);
                // Grey dust above a valve means closed; orange means open.
                sl.sendParticles(dicht[i] ? new DustParticleOptions(0x8C8C98, 1.2f)
                                : new DustParticleOptions(0xFFB07A, 1.0f),
                        k.x, k.y + 2.2, k.z, 2, 0.15, 0.3, 0.15, 0);
            }
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // The valves are discarded together with the boss, so none stay behind in the arena.
        if (level() instanceof ServerLevel sl) {
            for (UUID u : kleppen) if (sl.getEntity(u) != null) sl.getEntity(u).discard();
        }
        super.remove(reason);
    }

    @Override
    public void verslagen(@Nullable LivingEntity laatste) {
        // The plof state before and after the parent call is compared, so the farewell line plays
        // only on the call that turns the plof on.
        boolean was = geplofd();
        super.verslagen(laatste);
        if (!was && geplofd()) praat("gz.weg");
    }
}
