package nl.qualero.guhs.feature.einde2.geestwezens;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * De Mistreiger-guh - staat stil op z'n plek tot een speler te dichtbij komt.
 * Dan vliegt hij op en cirkelt hoog boven z'n thuis, tot de wachttijd om is en
 * niemand hem meer opschrikt; daarna vliegt hij terug naar z'n plek.
 */
public class MistreigerEntity extends GeestWezen {

    /** Binnen deze afstand schrikt hij van een speler die niet sluipt. */
    static final double SCHRIK = 5.0;
    /** Binnen deze afstand schrikt hij ook van een sluipende speler. */
    static final double SCHRIK_SLUIP = 2.0;
    /** Blokjes per tick. */
    static final double SNEL = 0.22;
    /** Zo hoog boven z'n thuis cirkelt hij. */
    static final double HOOG = 7.0;
    /** Straal van het rondje boven z'n thuis. */
    static final double RONDJE = 5.0;
    /** Zo lang blijft hij minstens weg, in ticks (WEG_MAX exclusief). */
    static final int WEG_MIN = 120;
    /**
     * Exclusive upper bound: the wait is 120 to 219 ticks.
     */
    static final int WEG_MAX = 220;

    /** Z'n rustplek; wordt bij de eerste tick gezet als hij niet bewaard was. */
    @Nullable
    private Vec3 thuis;
    /** Tot deze tick blijft hij minstens weg; -1 als hij op z'n plek staat. */
    private int wegTot = -1;
    /**
     * Set only when this tick's step was larger than about 0.01 block.
     */
    private boolean vliegt;

    public MistreigerEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public boolean isOpgevlogen() {
        // wegTot is -1 only while resting on his spot.
        return wegTot >= 0;
    }

    /** Schrikt hij van deze speler? */
    private boolean schrikt(Player p) {
        double d = distanceTo(p);
        // A sneaking player scares him only within 2 blocks, anyone else within 5. Spectators
        // never do.
        return !p.isSpectator() && (d < SCHRIK_SLUIP || (d < SCHRIK && !p.isShiftKeyDown()));
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;
        if (thuis == null) thuis = position();
        vliegt = false;
        if (isNoAi() || onzichtbaar()) {
            return;
        }

        // Only the nearest player within SCHRIK is looked at.
        Player p = level().getNearestPlayer(this, SCHRIK);
        if (wegTot < 0) {
            if (p == null || !schrikt(p)) {
                // Rustig op z'n plek, af en toe poetsen.
                if (random.nextInt(600) == 0) zetAnimatie("poets");
                setDeltaMovement(Vec3.ZERO);
                return;
            }
            // For example, at tick 1000 he stays up until tick 1120 to 1219.
            wegTot = tickCount + WEG_MIN + random.nextInt(WEG_MAX - WEG_MIN);
            zetAnimatie("opvlieg");
        }
        // Pas terug als de tijd om is en niemand hem meer opschrikt.
        boolean terug = tickCount >= wegTot && (p == null || !schrikt(p));
        Vec3 doel;
        if (terug) {
            doel = thuis;
            // A squared distance of 0.05 is about 0.22 blocks.
            if (position().distanceToSqr(thuis) < 0.05) {
                // Weer thuis.
                snapTo(thuis.x, thuis.y, thuis.z, getYRot(), 0);
                wegTot = -1;
                return;
            }
        } else {
            // Langzaam rondcirkelen hoog boven z'n thuis.
            double a = tickCount * 0.05 + getId();
            doel = thuis.add(Math.cos(a) * RONDJE, HOOG + Math.sin(a * 0.7), Math.sin(a) * RONDJE);
        }
        Vec3 stap = doel.subtract(position());
        if (stap.length() > SNEL) stap = stap.normalize().scale(SNEL);
        move(MoverType.SELF, stap);
        setDeltaMovement(Vec3.ZERO);
        kijkLangs(stap);
        vliegt = stap.lengthSqr() > 1.0E-4;
    }

    @Override
    protected boolean isBezig() {
        return vliegt;
    }

    @Override
    public void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput tag) {
        super.addAdditionalSaveData(tag);
        if (thuis != null) {
            tag.putDouble("ThuisX", thuis.x);
            tag.putDouble("ThuisY", thuis.y);
            tag.putDouble("ThuisZ", thuis.z);
        }
    }

    // Zonder bewaarde ThuisY wordt thuis bij de volgende tick opnieuw gezet.
    @Override
    public void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput tag) {
        super.readAdditionalSaveData(tag);
        double y = tag.getDoubleOr("ThuisY", Double.NaN);
        // Only ThuisY decides whether a home was stored. A missing X or Z reads as 0.
        thuis = Double.isNaN(y) ? null : new Vec3(tag.getDoubleOr("ThuisX", 0), y, tag.getDoubleOr("ThuisZ", 0));
        // Loaded away from home, he flies straight back instead of hanging where he was.
        wegTot = thuis != null && position().distanceToSqr(thuis) >= 0.05 ? 0 : -1;
    }
}
