/*
 * A boss that takes only a quarter of incoming damage unless its rings are aligned, with the ring
 * count and alignment stored in synced entity data. Each vecht call counts down the attack
 * cooldowns and the alignment timer, alternating between LIJN_ELKE ticks unaligned and LIJN_DUUR
 * ticks aligned through lijnUit. kiesAanval uses a ring sweep when its cooldown is up and
 * otherwise a brass beam. Both attacks telegraph first and then resolve damage in a task delayed
 * with later. opFase raises the ring count, which adds sweep bands and shortens the sweep
 * cooldown.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.wezens.baas;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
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

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6Vfx;

/** De Astrolabiumwachter: neemt maar een kwart schade, behalve wanneer zijn
 *  ringen uitgelijnd staan. Per fase komt er een ring bij, en elke ring is
 *  een band in zijn ringzwaai. */
public class Astrolabiumwachter extends Z6Baas {

    /**
     * Ring count, starting at 1. Only opFase changes it, capped at 4, and it sets both the number
     * of sweep bands and the sweep cooldown.
     */
    private static final EntityDataAccessor<Integer> RINGEN =
            SynchedEntityData.defineId(Astrolabiumwachter.class, EntityDataSerializers.INT);

    /**
     * True only during an alignment window. schadeFactor reads it to grant full damage, and vecht
     * reads it to decide which phase of the cycle ends.
     */
    private static final EntityDataAccessor<Boolean> UITGELIJND =
            SynchedEntityData.defineId(Astrolabiumwachter.class, EntityDataSerializers.BOOLEAN);

    /** Tikken tussen het einde van een lijn en de volgende. */
    public static final int LIJN_ELKE = 120;

    /** Tikken dat de ringen uitgelijnd blijven. */
    public static final int LIJN_DUUR = 100;

    /**
     * Ticks until the first ring sweep. vecht decrements it, and kiesAanval resets it once it
     * reaches 0 or below.
     */
    private int zwaaiCd = 80;

    /**
     * Ticks until the first brass beam. It is checked only when the sweep is not ready, because
     * the sweep takes priority.
     */
    private int straalCd = 140;

    /** Aftellen tot de lijn begint of eindigt. */
    private int lijnT = LIJN_ELKE;

    /**
     * Game time before which no further deflect message is sent. It starts at 0, so the first
     * reduced hit always shows one.
     */
    private long kaatsBericht;

    /** Aantal ringzwaaien. */
    public int zwaaien;

    /**
     * Counts each player hit by a ring sweep. It is incremented inside the delayed damage check.
     */
    public int geraaktDoorRing;

    public Astrolabiumwachter(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(RINGEN, 1);
        builder.define(UITGELIJND, false);
    }

    public int ringen() {
        return this.entityData.get(RINGEN);
    }

    public boolean uitgelijnd() {
        return this.entityData.get(UITGELIJND);
    }

    @Override
    protected boolean construct() {
        return true;
    }

    @Override
    public String baasId() {
        return "astrolabiumwachter";
    }

    @Override
    protected String[] actieAnimaties() {
        return new String[]{"aanval", "zwaai", "lijn", "straal"};
    }

    /**
     * At level 60 this gives 11000 + 380·60 = 33800.
     */
    @Override
    protected double hp(int level) {
        return 11000 + 380 * level;
    }

    @Override
    protected double klap(int level) {
        // At level 60 this gives 20 + 2.3·60 = 158.
        return 20.0 + 2.3 * level;
    }

    @Override
    public Element standaardElement() {
        return Element.ROZE;
    }

    @Override
    protected double[] fases() {
        // Per fase een ring erbij.
        return new double[]{0.75, 0.5, 0.25};
    }

    @Override
    protected double jaagSnelheid() {
        return 0.55;
    }

    @Override
    protected double schadeFactor(@Nullable LivingEntity bron) {
        // Alleen tijdens de lijn volle schade; daarbuiten een kwart, met
        // hooguit elke 40 tikken een melding aan de speler.
        if (uitgelijnd()) {
            return 1.0;
        }
        // Only player sources get the message, and at most once per 40 game ticks. Other sources
        // still get the 0.25 factor silently.
        if (bron instanceof ServerPlayer p && this.level().getGameTime() > this.kaatsBericht) {
            this.kaatsBericht = this.level().getGameTime() + 40L;
            p.sendOverlayMessage(Component.translatable("vadsrijk.z6wezens.aw.kaatst")
                    .withStyle(ChatFormatting.GOLD));
        }
        return 0.25;
    }

    @Override
    protected void opFase(int fase) {
        // The ring count follows the phase number capped at 4, and it grows the sweep on the next
        // kiesAanval.
        this.entityData.set(RINGEN, Math.min(4, fase));
        kaart("vadsrijk.z6wezens.aw.fase", 0xA040FF);
        zeg("vadsrijk.z6wezens.aw.ring_erbij", ChatFormatting.GOLD, Math.min(4, fase));
    }

    // ==== Aanvallen ====

    /** Kiest een ringzwaai of een messingstraal op een willekeurige strijder,
     *  zodra de betreffende cooldown op is. */
    @Override
    protected void kiesAanval(ServerLevel sl, List<ServerPlayer> l) {
        if (l.isEmpty()) {
            return;
        }
        if (this.zwaaiCd <= 0) {
            ringzwaai(sl);
            // Meer ringen = vaker een ringzwaai.
            this.zwaaiCd = 180 - 20 * ringen();
            this.rustT = tg(28) + 20;
            this.laatsteAanval = "ringzwaai";
            return;
        }
        if (this.straalCd <= 0) {
            // Aims at a random fighter from the list passed in, measuring on the horizontal plane
            // only.
            ServerPlayer d = l.get(this.getRandom().nextInt(l.size()));
            Vec3 a = voetVan(position());
            Vec3 r = voetVan(d).subtract(a).multiply(1, 0, 1);
            // If the target stands within 0.1 blocks horizontally of the boss, the flattened
            // vector is near zero, so a fixed +x direction is used instead of normalizing it.
            r = r.lengthSqr() < 0.01 ? new Vec3(1, 0, 0) : r.normalize();
            Vec3 b = a.add(r.scale(zStraal() + 2));
            Z6Vfx.lijn(sl, a, b, 2.4, tg(20), 0xFF2A2A);
            Z6Vfx.windup(this, tg(20));
            // Damage resolves after the same delay as the windup and checks strijders() at that
            // moment. Players who left the 2.4-wide strip, or who are 3 or more blocks above or
            // below, are spared.
            later(tg(20), () -> {
                speel("straal");
                Z6Vfx.straal(sl, a.add(0, 1.4, 0), b.add(0, 1.4, 0), 0.8, 0xFFC040, 8);
                for (ServerPlayer p : strijders()) {
                    if (inStrook(p.position(), a, b, 2.4) && Math.abs(p.getY() - a.y) < 3) {
                        mech(p, 0.2, "messingstraal");
                    }
                }
            });
            this.straalCd = 160;
            this.rustT = 30;
            this.laatsteAanval = "messingstraal";
            return;
        }
        // No attack is ready, so it waits a short 10-tick rest before checking again.
        this.rustT = 10;
    }

    /** Ringzwaai: elke ring raakt een band om hem heen, met in elke band
     *  twee veilige gaten tegenover elkaar. */
    public void ringzwaai(ServerLevel sl) {
        this.zwaaien++;
        int n = ringen();
        Vec3 c = voetVan(position());
        // Bands are contiguous rings from radius 1.5 outward, each at least 2.2 wide. With zStraal
        // 13.5 the step is (13.5-1.5)/4 = 3, so four rings cover 1.5 to 13.5. With zStraal 8 the
        // step falls back to 2.2.
        double stap = Math.max(2.2, (zStraal() - 1.5) / 4.0);
        List<double[]> banden = new ArrayList<>();
        List<Vec3> gaten = new ArrayList<>();
        for (int k = 0; k < n; k++) {
            double binnen = 1.5 + k * stap;
            double buiten = binnen + stap;
            banden.add(new double[]{binnen, buiten});
            Z6Vfx.donut(sl, c, binnen, buiten, tg(28), 0xFF2A2A);
            // Each band gets its own random angle, and its two gaps sit at that angle and directly
            // opposite it, at the band's mid-radius.
            double a0 = this.getRandom().nextDouble() * Math.PI * 2;
            for (int g = 0; g < 2; g++) {
                double a = a0 + g * Math.PI;
                Vec3 v = voetVan(c.add(Math.cos(a) * (binnen + buiten) / 2, 0, Math.sin(a) * (binnen + buiten) / 2));
                gaten.add(v);
                Z6Vfx.veilig(sl, v, 1.4, tg(28));
            }
        }
        speel("zwaai");
        Z6Vfx.cast(this, "ringzwaai", tg(28));
        sl.playSound(null, blockPosition(), SoundEvents.CHAIN_PLACE, SoundSource.HOSTILE, 2.0F, 0.6F);
        later(tg(28), () -> {
            sl.playSound(null, blockPosition(), SoundEvents.BELL_RESONATE, SoundSource.HOSTILE, 2.0F, 0.8F);
            for (double[] b : banden) {
                Z6Vfx.golf(sl, c, b[1], 0xFFC040);
            }
            for (ServerPlayer p : strijders()) {
                // This is the horizontal distance from the centre, because the player's own Y is
                // used.
                double d = Math.sqrt(p.distanceToSqr(c.x, p.getY(), c.z));
                boolean inBand = banden.stream().anyMatch(b -> d >= b[0] && d <= b[1]);
                // 2.25 is 1.5², so a player within 1.5 blocks horizontally of any gap, including a
                // gap belonging to another band, is spared.
                boolean inGat = gaten.stream().anyMatch(g -> p.position().distanceToSqr(g.x, p.getY(), g.z) <= 2.25);
                if (inBand && !inGat && Math.abs(p.getY() - c.y) < 3) {
                    this.geraaktDoorRing++;
                    mech(p, 0.3, "ringzwaai");
                }
            }
        });
    }

    @Override
    protected void vecht(ServerLevel sl, List<ServerPlayer> l) {
        this.zwaaiCd--;
        this.straalCd--;
        // De lijn.
        if (--this.lijnT <= 0) {
            if (uitgelijnd()) {
                this.entityData.set(UITGELIJND, false);
                this.lijnT = LIJN_ELKE;
            } else {
                lijnUit(sl);
            }
        }
    }

    /** De lijn: LIJN_DUUR tikken staan de ringen uitgelijnd en neemt hij
     *  volle schade. */
    public void lijnUit(ServerLevel sl) {
        // Setting lijnT to LIJN_DUUR makes the next expiry in vecht end the alignment. The pillar
        // effect is given the same duration so it lasts exactly as long.
        this.entityData.set(UITGELIJND, true);
        this.lijnT = LIJN_DUUR;
        speel("lijn");
        Z6Vfx.zuil(sl, position(), getBbHeight() + 6, 0xFFC040, LIJN_DUUR);
        zeg("vadsrijk.z6wezens.aw.nu", ChatFormatting.YELLOW);
        sl.playSound(null, blockPosition(), SoundEvents.BELL_BLOCK, SoundSource.HOSTILE, 2.0F, 1.4F);
    }

}
