/*
 * Runs a boss fight with three cooldown-driven attacks chosen in kiesAanval: zones laid under
 * fighters' feet, a delayed half-circle sweep from the room's centre, and a ground strike at its
 * own feet. The Dempzones object sst holds the laid zones; vecht ticks it each call along with the
 * cooldowns, and weg clears it. Each phase change summons helpers at the room's centre, scaled to
 * the number of fighters.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.kerker.baas;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone7.kerker.Z7KerkerPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone7.kerker.Z7Toegang;

/**
 * <b>De Opperdemper</b> — eindbaas van de raderkamer. Legt dempzones onder
 * de strijders, zwaait een brede boog vanuit het midden van de raderkamer en
 * roept bij elke fase dempers op.
 */
public class Opperdemper extends Z7Baas {

    /**
     * The single Dempzones instance: sst lays zones into it, vecht ticks it, weg clears it, and
     * zones() hands it out.
     */
    private final Dempzones sst = new Dempzones();
    /**
     * Cooldowns drop by one per vecht call; kiesAanval acts once one reaches zero or below. The
     * start values make the zones come first, then the strike, then the sweep.
     */
    private int sstCd = 100;
    private int zwaaiCd = 180;
    private int stokCd = 140;
    /**
     * Counts sweeps started; it rises before the delayed hit lands.
     */
    public int zwaaien;

    public Opperdemper(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected boolean automaat() {
        return false;
    }

    @Override
    public String baasId() {
        return "opperdemper";
    }

    @Override
    protected String[] actieAnimaties() {
        return new String[]{"aanval", "zwaai", "stamp", "fluit"};
    }

    @Override
    protected double hp(int level) {
        // For example, level 10 gives 9800 + 3400 = 13200.
        return 9800 + 340 * level;
    }

    @Override
    protected double klap(int level) {
        // For example, level 10 gives 20.0 + 22.0 = 42.0.
        return 20.0 + 2.2 * level;
    }

    @Override
    public Element standaardElement() {
        return Element.ROZE;
    }

    @Override
    protected double[] fases() {
        // Two thresholds; only fase() 2 or higher changes a cooldown, the zone one.
        return new double[]{0.66, 0.33};
    }

    @Override
    protected double jaagSnelheid() {
        return 0.9;
    }

    public Dempzones zones() {
        return sst;
    }

    static int dempers(int n) {
        // 0 or 1 fighters give 1, 2–3 give 2, 4 or more give 3.
        return n <= 1 ? 1 : n <= 3 ? 2 : 3;
    }

    @Override
    protected void opFase(int fase) {
        if (!(level() instanceof ServerLevel sl)) return;
        kaart("vadsrijk.z7kerker.opperdemper.fase", 0xA040FF);
        speel("fluit");
        // The message shows the count roep returns, not the count requested.
        int n = roep(sl, "demper", dempers(strijders().size()),
                Vec3.atBottomCenterOf(Z7KerkerPlekken.RADERKAMER), 6);
        zegAlle("vadsrijk.z7kerker.opperdemper.dempers", ChatFormatting.GRAY, n);
        sl.playSound(null, blockPosition(), SoundEvents.NOTE_BLOCK_FLUTE.value(),
                SoundSource.HOSTILE, 2f, 1.6f);
    }

    /** Legt dempzones onder de voeten van ongeveer de helft van de strijders. */
    public void sst(ServerLevel sl) {
        List<ServerPlayer> l = strijders();
        // Half the fighters rounded up, at least one: 5 fighters give 3. With no fighters the loop
        // bound stops before nextInt(0) is reached.
        int n = Math.max(1, (l.size() + 1) / 2);
        for (int i = 0; i < n && i < l.size(); i++) {
            // A fresh random offset is drawn each pass, so the same player can get more than one
            // zone.
            sst.leg(sl, voetVan(l.get((i + getRandom().nextInt(l.size())) % l.size())),
                    3.0, tg(30), 200);
        }
        speel("stamp");
        praat("opperdemper.sst");
    }

    /** Haar raderzwaai: een brede boog vanuit het midden van de raderkamer naar de richting. */
    public void raderzwaai(ServerLevel sl, Vec3 richting) {
        zwaaien++;
        Vec3 c = voetVan(Vec3.atBottomCenterOf(Z7KerkerPlekken.RADERKAMER));
        Vec3 r = richting.subtract(c).multiply(1, 0, 1);
        Vec3 dir = r.lengthSqr() < 0.01 ? new Vec3(1, 0, 0) : r.normalize();
        // A radius of 10 and a 180-degree cone match the half-disc hit test below.
        Z6Vfx.kegel(sl, c, dir, 10.0, 180.0, tg(40), 0xFF2A2A);
        speel("zwaai");
        sl.playSound(null, c.x, c.y, c.z, SoundEvents.CHAIN_PLACE,
                SoundSource.HOSTILE, 2f, 0.5f);
        later(tg(40), () -> {
            // de arm komt rond: elke speler in de boog krijgt een mechanische tik en een duw
            sl.playSound(null, c.x, c.y, c.z, SoundEvents.ANVIL_LAND,
                    SoundSource.HOSTILE, 1.4f, 0.6f);
            sl.sendParticles(ParticleTypes.CRIT, c.x + dir.x * 4, c.y + 1, c.z + dir.z * 4,
                    60, 3, 0.5, 3, 0.2);
            for (ServerPlayer p : strijders()) {
                Vec3 v = p.position().subtract(c).multiply(1, 0, 1);
                // The hit area is within 10 blocks horizontally and strictly in front of the
                // centre (dot > 0), a half disc, checked when the delay ends.
                if (v.lengthSqr() > 10 * 10 || v.dot(dir) <= 0) continue;
                if (Math.abs(p.getY() - c.y) >= 3) continue;
                mech(p, 0.30, "raderzwaai");
                // Pushes the player away from the room's centre.
                duw(p, c, 0.8);
            }
        });
    }

    @Override
    protected void kiesAanval(ServerLevel sl, List<ServerPlayer> l) {
        if (l.isEmpty()) return;
        // Priority order: zones, then sweep, then strike, else a 10-tick rest.
        if (sstCd <= 0) {
            sst(sl);
            sstCd = fase() >= 2 ? 200 : 260;
            rustT = 30;
            laatsteAanval = "sst";
        } else if (zwaaiCd <= 0) {
            raderzwaai(sl, l.get(getRandom().nextInt(l.size())).position());
            zwaaiCd = 240;
            // The rest covers the 40-tick wind-up plus 20.
            rustT = tg(40) + 20;
            laatsteAanval = "raderzwaai";
        } else if (stokCd <= 0) {
            Z6Vfx.windup(this, tg(24));
            // The strike lands on its own feet after 24 ticks; the stamp animation is delayed to
            // the same moment.
            inslag(voetVan(position()), 4.0, 24, 0.2, "dempstok", null,
                    ParticleTypes.CLOUD);
            later(tg(24), () -> speel("stamp"));
            stokCd = 160;
            rustT = tg(24) + 10;
            laatsteAanval = "dempstok";
        } else {
            rustT = 10;
        }
    }

    @Override
    protected void vecht(ServerLevel sl, List<ServerPlayer> l) {
        sstCd--;
        zwaaiCd--;
        stokCd--;
        // Zones tick once per fight call, after the cooldowns.
        sst.tick(sl, this, 0.05);
    }

    @Override
    protected void weg(ServerLevel sl) {
        super.weg(sl);
        // Clears the zones so none stay after the fight ends.
        sst.wis();
    }

    @Override
    protected void naVerslagen(ServerPlayer p) {
        Z7Toegang.meld(p, "opperdemper");
    }
}
