package nl.qualero.guhs.feature.mijnspellen.kegelgrot;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.techbeurs.VadslampBlock;
import nl.qualero.guhs.feature.vadskracht.MachineBlockEntity;

/**
 * De kegelzetter van een baan: een vadslamp boven de baan levert de kracht, en een
 * bordje toont of de zetter aan of uit staat.
 */
public final class Kegelzetter {
    /** Afstand vanaf het baanbegin tot de lamp. */
    public static final int U = 15;
    /** Afstand vanaf het baanbegin tot het bordje. */
    public static final int BORD_U = 14;
    /** Hoogte van het bordje boven het baanbegin. */
    public static final int DY = 3;

    /** Vertaalsleutels van het bordje; het regelnummer komt erachter. */
    static final String AAN = "sign.guhs.kegelen.zetter_aan_";
    static final String UIT = "sign.guhs.kegelen.zetter_uit_";

    /** De vadslamp voor deze baan: de middelste of een ernaast, vier blokken hoog. */
    @Nullable
    public static BlockPos lamp(ServerLevel level, BlockPos begin, Direction f) {
        // Tries side offsets -1, 0 and +1, where + is clockwise of the lane direction, and returns
        // the first lamp found. Unloaded spots are skipped, so no chunk gets loaded. Example:
        // begin (0,64,0) facing north checks (-1,68,-15), then (0,68,-15), then (1,68,-15).
        Direction r = f.getClockWise();
        for (int v = -1; v <= 1; v++) {
            BlockPos p = begin.relative(f, U).relative(r, v).above(4);
            if (level.isLoaded(p) && level.getBlockState(p).getBlock() instanceof VadslampBlock) {
                return p;
            }
        }
        return null;
    }

    /** Heeft de lamp kracht? null als er geen lamp is. */
    @Nullable
    public static Boolean kracht(ServerLevel level, BlockPos begin, Direction f) {
        BlockPos lamp = lamp(level, begin, f);
        if (lamp == null) {
            return null;
        }
        // There are three outcomes: null with no lamp, false when the lamp has no powered
        // MachineBlockEntity, and true otherwise.
        return level.getBlockEntity(lamp) instanceof MachineBlockEntity m && m.heeftKracht();
    }

    /** Plek van het bordje. */
    public static BlockPos bord(BlockPos begin, Direction f) {
        return begin.relative(f, BORD_U).above(DY);
    }

    /** Zet de bordjes op de stand van de lamp; staan ze al zo, dan laten we ze met rust. */
    public static void toon(ServerLevel level, BlockPos begin, Direction f, boolean aan) {
        BlockPos p = bord(begin, f);
        if (!level.isLoaded(p) || !(level.getBlockEntity(p) instanceof SignBlockEntity sign)) {
            return;
        }
        String nu = sleutel(sign);
        String wil = (aan ? AAN : UIT) + "0";
        // Only signs whose first line already holds a zetter key get rewritten, and only when line
        // 0 differs from the wanted state. Any other sign stays as placed.
        if (nu == null || !nu.startsWith(AAN) && !nu.startsWith(UIT) || nu.equals(wil)) {
            return;
        }
        SignText tekst = sign.getFrontText();
        for (int i = 0; i < 4; i++) {
            tekst = tekst.setMessage(i, Component.translatable((aan ? AAN : UIT) + i));
        }
        // setChanged marks it for saving, and flag 3 sends the new text to clients.
        sign.setText(tekst, true);
        sign.setChanged();
        level.sendBlockUpdated(p, sign.getBlockState(), sign.getBlockState(), 3);
    }

    @Nullable
    public static String sleutel(SignBlockEntity sign) {
        return sign.getFrontText().getMessage(0, false).getContents() instanceof TranslatableContents t
                ? t.getKey() : null;
    }

    /** Vonken van de lamp naar het dek, met een zuigergeluid. */
    static void show(ServerLevel level, BlockPos lamp, Vec3 dek) {
        var van = Vec3.atCenterOf(lamp);
        // Seven points in steps of one sixth, from the lamp to the deck inclusive.
        for (int i = 0; i <= 6; i++) {
            var p = van.lerp(dek, i / 6.0);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    p.x, p.y, p.z, 2, 0.15, 0.1, 0.15, 0.02);
        }
        level.sendParticles(ParticleTypes.END_ROD,
                dek.x, dek.y + 0.3, dek.z, 6, 0.5, 0.2, 0.5, 0.01);
        level.playSound(null, lamp, SoundEvents.PISTON_EXTEND,
                SoundSource.BLOCKS, 0.35F, 1.6F);
    }

    private Kegelzetter() {
    }
}
