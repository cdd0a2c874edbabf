/*
 * Runs a boss fight in which pressure waves spawn a valve entity beside randomly chosen free
 * boilers, each with a shared deadline. Using a valve before the deadline removes its entry and
 * counts a vent; reaching the deadline in vecht bursts the boiler and punishes fighters. The list
 * druk is the shared state: overdruk adds entries, doelGebruikt and vecht remove them, and weg
 * discards any valves still standing. kiesAanval picks a pressure wave, a leap slam or a steam
 * thrust by cooldowns that vecht counts down.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.kerker.baas;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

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
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone7.kerker.Z7KerkerPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone7.kerker.Z7KerkerRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone7.kerker.Z7Toegang;

/**
 * <b>De Ketelsmoor</b> — eindbaas van de ketelzaal. Haar overdruk zet een
 * paar ketels tegelijk onder druk; bij elke ketel verschijnt een drukklep.
 * Wie de klep op tijd gebruikt, ontlucht de ketel; anders barst hij en
 * krijgt wie dichtbij staat mechanische straf.
 */
public class Ketelsmoor extends Z7Baas {

    /** Een openstaande klepactie: welke ketel, welke klep, en tot wanneer. */
    record Druk(int ketel, UUID klep, long tot) {
    }

    /**
     * One entry per boiler under pressure; overdruk only picks boilers without an entry, so a
     * boiler index never appears twice.
     */
    private final List<Druk> druk = new ArrayList<>();
    /**
     * Cooldowns drop by one per vecht call and may go negative; kiesAanval acts once one is zero
     * or below, then resets it. The start values make the thrust come first, then the pressure
     * wave, then the slam.
     */
    private int drukCd = 160;
    private int stootCd = 90;
    private int slagCd = 200;
    /**
     * Running tallies of bursts and vents, only ever incremented.
     */
    public int gebarsten;
    public int ontlucht;

    public Ketelsmoor(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    public String baasId() {
        return "ketelsmoor";
    }

    @Override
    protected String[] actieAnimaties() {
        return new String[]{"aanval", "stoot", "deksel", "fluit", "sprong"};
    }

    @Override
    protected double hp(int level) {
        // For example, level 10 gives 9000 + 3200 = 12200.
        return 9000 + 320 * level;
    }

    @Override
    protected double klap(int level) {
        // For example, level 10 gives 18.0 + 21.0 = 39.0.
        return 18.0 + 2.1 * level;
    }

    @Override
    public Element standaardElement() {
        return Element.VUUR;
    }

    @Override
    protected double[] fases() {
        // A single threshold; once fase() reaches 1, kiesAanval resets its cooldowns to the
        // shorter values.
        return new double[]{0.5};
    }

    @Override
    protected double jaagSnelheid() {
        return 0.5;
    }

    @Override
    protected void opFase(int fase) {
        kaart("vadsrijk.z7kerker.ketelsmoor.fase", 0xA040FF);
        zeg("vadsrijk.z7kerker.ketelsmoor.deksel_open", ChatFormatting.GOLD);
        speel("deksel");
    }

    /** Hoeveel ketels ze tegelijk onder druk zet, naar het aantal strijders. */
    public int tegelijk() {
        // An empty fighter list counts as one; 1–2 fighters give one boiler, 3–4 give two, 5 or
        // more give three.
        int n = Math.max(1, strijders().size());
        return n <= 2 ? 1 : n <= 4 ? 2 : 3;
    }

    /** Hoe lang zo'n klepactie open staat voor hij barst. */
    public int drukTijd() {
        int n = Math.max(1, strijders().size());
        // One fighter gives 220, two give 190, three or more give 150, passed through tg before
        // use.
        return tg(n <= 1 ? 220 : n <= 2 ? 190 : 150);
    }

    /** De staanplek voor een ketelklep: een stukje van de ketel naar het midden van de zaal. */
    static Vec3 klepPlek(int ketel) {
        BlockPos k = Z7KerkerPlekken.KETELS.get(ketel);
        Vec3 c = Vec3.atBottomCenterOf(Z7KerkerPlekken.KETELZAAL);
        Vec3 v = Vec3.atBottomCenterOf(k);
        // Horizontal unit direction from the boiler toward the hall centre; y is zeroed so the
        // valve stays at the boiler's floor height.
        Vec3 d = c.subtract(v).multiply(1, 0, 1).normalize();
        return v.add(d.scale(2.8));
    }

    /** Zet een paar vrije ketels op overdruk: bij elke ketel verschijnt een drukklep. */
    public void overdruk(ServerLevel sl) {
        // Collects the boiler indices that have no open entry; ii is an effectively final copy so
        // the lambda can read it.
        List<Integer> vrij = new ArrayList<>();
        for (int i = 0; i < Z7KerkerPlekken.KETELS.size(); i++) {
            int ii = i;
            if (druk.stream().noneMatch(d -> d.ketel() == ii)) vrij.add(i);
        }
        // Capped by the free boilers, so with every boiler under pressure n is 0 and no valve
        // spawns.
        int n = Math.min(tegelijk(), vrij.size());
        // Every valve from one call shares this deadline.
        long tot = sl.getGameTime() + drukTijd();
        for (int i = 0; i < n; i++) {
            // Removing the chosen index from vrij keeps a boiler from being picked twice in the
            // same call.
            int ketel = vrij.remove(getRandom().nextInt(vrij.size()));
            Z3Doel klep = Z7KerkerRegistry.KLEP.get()
                    .create(sl, EntitySpawnReason.SPAWNER);
            if (klep == null) continue;
            klep.koppel(this, ketel, 1000, klepPlek(ketel));
            klep.zetRaakbaar(false);
            sl.addFreshEntity(klep);
            // Only the UUID is kept; later steps find the valve again through sl.getEntity.
            druk.add(new Druk(ketel, klep.getUUID(), tot));
            Vec3 k = Vec3.atBottomCenterOf(Z7KerkerPlekken.KETELS.get(ketel));
            // The duration is the time left to the deadline, so the warning ring and column last
            // until the boiler would burst.
            Z6Vfx.cirkel(sl, k, 7.0, (int) (tot - sl.getGameTime()), 0xFF2A2A);
            Z6Vfx.zuil(sl, klep.position(), 3.0,
                    0xFF7AC8, (int) (tot - sl.getGameTime()));
        }
        speel("fluit");
        zegAlle("vadsrijk.z7kerker.ketelsmoor.overdruk", ChatFormatting.RED, n);
        sl.playSound(null, blockPosition(), SoundEvents.BELL_BLOCK,
                SoundSource.HOSTILE, 2.0f, 0.6f);
    }

    @Override
    public void doelGebruikt(Z3Doel d, ServerPlayer p) {
        if (!(level() instanceof ServerLevel sl)) return;
        // Walks a copy because the matching entry is removed inside the loop; only the first entry
        // whose valve UUID matches is handled, and a valve with no entry does nothing.
        for (Druk k : List.copyOf(druk)) {
            if (!k.klep().equals(d.getUUID())) continue;
            druk.remove(k);
            ontlucht++;
            d.speel("open");
            d.discard();
            Vec3 v = Vec3.atBottomCenterOf(Z7KerkerPlekken.KETELS.get(k.ketel()))
                    .add(0, 3, 0);
            sl.sendParticles(new DustParticleOptions(0xF4C6DC, 2.4f),
                    v.x, v.y, v.z, 60, 0.8, 1.2, 0.8, 0.05);
            sl.sendParticles(ParticleTypes.CLOUD, v.x, v.y, v.z, 20, 0.5, 0.8, 0.5, 0.05);
            sl.playSound(null, v.x, v.y, v.z, SoundEvents.LAVA_EXTINGUISH,
                    SoundSource.BLOCKS, 1.5f, 1.2f);
            p.sendOverlayMessage(Component
                    .translatable("vadsrijk.z7kerker.ketelsmoor.ontlucht")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            // The user takes 3% of maxVadsZonderZone(); with 1000 that is 30.
            Schade.doe(new Schade.Klap(p, this, maxVadsZonderZone() * 0.03,
                    Element.GEEN, Schade.Soort.WAAR, false, "z7kerker_klep"));
            return;
        }
    }

    /** De druk breekt door: mechanische straf voor wie dichtbij staat, stoom voor de rest. */
    private void barst(ServerLevel sl, Druk k) {
        // Called from vecht after the entry has already been removed from druk.
        gebarsten++;
        // The valve may already be gone, so it is looked up before discarding.
        if (sl.getEntity(k.klep()) != null) sl.getEntity(k.klep()).discard();
        Vec3 v = Vec3.atBottomCenterOf(Z7KerkerPlekken.KETELS.get(k.ketel()));
        sl.sendParticles(ParticleTypes.EXPLOSION, v.x, v.y + 2, v.z, 3, 1, 1, 1, 0);
        sl.sendParticles(new DustParticleOptions(0xFFFFFF, 2.6f), v.x, v.y + 2, v.z,
                80, 3, 1.5, 3, 0.1);
        sl.playSound(null, v.x, v.y, v.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 1.6f, 0.8f);
        // Fighters returned by mechRond within 7 blocks take the 0.35 hit; every other fighter
        // takes 0.12 instead, so nobody is hit twice by one burst.
        List<ServerPlayer> dichtbij = mechRond(v, 7.0, 0.35, "overdruk");
        for (ServerPlayer p : strijders()) {
            if (!dichtbij.contains(p)) mech(p, 0.12, "overdruk_stoom");
        }
        zegAlle("vadsrijk.z7kerker.ketelsmoor.barst", ChatFormatting.RED);
    }

    @Override
    protected void kiesAanval(ServerLevel sl, List<ServerPlayer> l) {
        // With no targets nothing is chosen and rustT is left unchanged.
        if (l.isEmpty()) return;
        boolean snel = fase() >= 1;
        // Priority order: pressure wave, then slam, then thrust, else a 10-tick rest. The wave
        // waits until druk is empty, so waves never overlap.
        if (drukCd <= 0 && druk.isEmpty()) {
            overdruk(sl);
            drukCd = snel ? 300 : 380;
            rustT = 30;
            laatsteAanval = "overdruk";
        } else if (slagCd <= 0) {
            ServerPlayer d = l.get(getRandom().nextInt(l.size()));
            Vec3 naar = voetVan(d);
            speel("sprong");
            // The leap and the impact both use a 30-tick delay so the landing matches the hit.
            zSpring(naar, tg(30), 4.0);
            inslag(naar, 4.0, 30, 0.25, "dekselslag", null, ParticleTypes.CLOUD);
            slagCd = snel ? 160 : 220;
            rustT = tg(30) + 20;
            laatsteAanval = "dekselslag";
        } else if (stootCd <= 0) {
            ServerPlayer d = l.get(getRandom().nextInt(l.size()));
            Vec3 a = voetVan(position());
            // Horizontal direction to the target; if the target stands straight above or below,
            // the x axis is used instead of normalising a near-zero vector.
            Vec3 r = voetVan(d).subtract(a).multiply(1, 0, 1);
            r = r.lengthSqr() < 0.01 ? new Vec3(1, 0, 0) : r.normalize();
            Vec3 b = a.add(r.scale(14));
            Z6Vfx.lijn(sl, a, b, 2.6, tg(20), 0xFF2A2A);
            Z6Vfx.windup(this, tg(20));
            // Hits are checked when the delay ends, using fighters' positions at that moment:
            // inside the 2.6-wide, 14-long strip and within 3 blocks of the start height.
            later(tg(20), () -> {
                speel("stoot");
                sl.sendParticles(new DustParticleOptions(0xF4C6DC, 2.0f),
                        (a.x + b.x) / 2, a.y + 1.2, (a.z + b.z) / 2,
                        80, Math.abs(b.x - a.x) / 3, 0.4, Math.abs(b.z - a.z) / 3, 0.02);
                sl.playSound(null, blockPosition(), SoundEvents.LAVA_EXTINGUISH,
                        SoundSource.HOSTILE, 2.0f, 0.6f);
                for (ServerPlayer p : strijders()) {
                    if (inStrook(p.position(), a, b, 2.6)
                            && Math.abs(p.getY() - a.y) < 3) {
                        mech(p, 0.22, "stoomstoot");
                    }
                }
            });
            stootCd = snel ? 100 : 140;
            rustT = 30;
            laatsteAanval = "stoomstoot";
        } else {
            rustT = 10;
        }
    }

    @Override
    protected void vecht(ServerLevel sl, List<ServerPlayer> l) {
        // Cooldowns tick here every call, whether or not kiesAanval ran.
        drukCd--;
        stootCd--;
        slagCd--;
        long nu = sl.getGameTime();
        // Walks a copy because expired entries are removed inside the loop.
        for (Druk k : List.copyOf(druk)) {
            // The deadline is inclusive: at nu == tot the boiler bursts.
            if (nu >= k.tot()) {
                druk.remove(k);
                barst(sl, k);
                continue;
            }
            // Every 10 game ticks each open boiler shows a red warning plume.
            if (nu % 10 == 0) {
                Vec3 v = Vec3.atBottomCenterOf(Z7KerkerPlekken.KETELS.get(k.ketel()))
                        .add(0, 2.5, 0);
                sl.sendParticles(new DustParticleOptions(0xFF2A2A, 1.6f),
                        v.x, v.y, v.z, 12, 1.2, 1.4, 1.2, 0);
                // Checks only happen when nu is a multiple of 10, so exactly one check in four
                // passes and the bell rings once per 40 ticks. Pitch falls as the deadline nears:
                // 200 ticks left gives 1.0, 40 left gives 0.6.
                if ((k.tot() - nu) % 40 < 10) {
                    sl.playSound(null, v.x, v.y, v.z, SoundEvents.NOTE_BLOCK_BELL.value(),
                            SoundSource.HOSTILE, 1.0f, 0.5f + (k.tot() - nu) / 400f);
                }
            }
        }
    }

    @Override
    protected void weg(ServerLevel sl) {
        super.weg(sl);
        // Discards valves still standing and empties druk, so no boiler bursts after the fight
        // ends.
        for (Druk k : druk) {
            if (sl.getEntity(k.klep()) != null) sl.getEntity(k.klep()).discard();
        }
        druk.clear();
    }

    @Override
    protected void naVerslagen(ServerPlayer p) {
        // Reported for each player given to naVerslagen.
        Z7Toegang.meld(p, "ketelsmoor");
    }

    @Override
    protected void naVerslagenAlle(ServerLevel sl, List<ServerPlayer> wie) {
        // Pink dust rises three blocks above every boiler.
        for (BlockPos k : Z7KerkerPlekken.KETELS) {
            Vec3 v = Vec3.atBottomCenterOf(k).add(0, 3, 0);
            sl.sendParticles(new DustParticleOptions(0xFF7AC8, 2.0f),
                    v.x, v.y, v.z, 30, 0.6, 1.0, 0.6, 0.02);
        }
    }

    /** Het aantal lopende klepacties. */
    public int onderDruk() {
        return druk.size();
    }

    /** De klep-UUID van de i-de lopende klepactie, of null. */
    @Nullable
    public UUID klepVan(int i) {
        // Only the upper bound is checked, so i must not be negative.
        return i < druk.size() ? druk.get(i).klep() : null;
    }
}
