package nl.qualero.guhs.feature.safari.bus;

import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.safari.Safari;
import nl.qualero.guhs.feature.safari.SafariToegang;
import nl.qualero.guhs.feature.safari.gedrag.SafariHoedje;
import nl.qualero.guhs.feature.safari.rit.SchemaRit;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * De busreis heen en terug. Bij instappen wordt het station onthouden, gaan
 * volgende guhs mee en speelt de heen-scène; bij uitstappen gaan ze mee terug
 * en speelt de terug-scène bij het onthouden station.
 */
public final class Busrit {

    /**
     * Key of the saved ride station in the player's quest data.
     */
    public static final String STATION = "guhs_safari_bus_station";

    /** Straal waarbinnen volgende guhs meeliften. */
    public static final double VOLG_STRAAL = 16;

    /** Testhaken: vervangen de echte toegangscontrole en slaan de scènes over. */
    @Nullable static volatile Predicate<ServerPlayer> testHeen;
    @Nullable static volatile Predicate<ServerPlayer> testTerug;

    private Busrit() {}

    /** Instappen bij het station. */
    public static boolean instappen(ServerPlayer p, Busstation.Oord o) {
        if (Cutscenes.bezig(p)) {
            // Al een scène bezig: geen tweede rit.
            p.sendOverlayMessage(Component.translatable("gui.guhs.safari.bus.al_bezig")
                    .withStyle(ChatFormatting.YELLOW));
            return false;
        }
        // Guhs die de speler volgen rijden mee.
        List<GuhEntity> guhs = SchemaRit.volgers(p, VOLG_STRAAL);

        // Het station onthouden voor de terugweg.
        CompoundTag t = new CompoundTag();
        t.putString("Dim", p.level().dimension().identifier().toString());
        t.putInt("X", o.anker().getX());
        t.putInt("Y", o.anker().getY());
        t.putInt("Z", o.anker().getZ());
        t.putInt("Draai", o.draai().ordinal());
        GuhQuests.saved(p).put(STATION, t);
        p.sendSystemMessage(Component.translatable("gui.guhs.safari.bus.instappen")
                .withStyle(ChatFormatting.GOLD));
        Predicate<ServerPlayer> test = testHeen;
        // When a test hook is set, it fully replaces SafariToegang.
        if (test != null ? !test.test(p) : !SafariToegang.naarPark(p)) {
            GuhQuests.saved(p).remove(STATION);
            p.sendOverlayMessage(Component.translatable("gui.guhs.safari.bus.storing")
                    .withStyle(ChatFormatting.RED));
            return false; // storing
        }
        int n = neemMee(p, guhs, true);
        if (n > 0) {
            p.sendSystemMessage(Component.translatable("gui.guhs.safari.bus.guhs_mee", n)
                    .withStyle(ChatFormatting.YELLOW));
        }

        BlockPos anker = BusScenes.parkAnker();
        // The scene is skipped under a test hook, without a lobby bus area, outside the real
        // safari, or before the scenes are registered.
        if (test == null && anker != null && Safari.echt(p.level()) && !BusScenes.HEEN.isEmpty()) {
            Cutscenes.speel(p, BusScenes.heen(p.getRandom()), anker, Rotation.NONE, null);
        }
        return true;
    }

    /** Uitstappen: terug naar het onthouden station. */
    public static boolean uitstappen(ServerPlayer p) {
        if (Cutscenes.bezig(p)) {
            return false;
        }
        // A wider radius on the way back: 24 blocks instead of 16.
        List<GuhEntity> guhs = SchemaRit.volgers(p, VOLG_STRAAL * 1.5);
        // Read before the removal below; the scene still needs it.
        CompoundTag st = GuhQuests.saved(p).getCompound(STATION).orElse(null);
        Predicate<ServerPlayer> test = testTerug;
        if (test != null ? !test.test(p) : !SafariToegang.terug(p)) {
            return false; // geweigerd of storing
        }
        neemMee(p, guhs, false);
        // Removed even when no return scene plays.
        GuhQuests.saved(p).remove(STATION);
        // Terugscène alleen als de speler in de buurt van het onthouden station staat.
        if (st != null && test == null && BusScenes.TERUG != null) {
            Identifier dim = Identifier.tryParse(st.getStringOr("Dim", ""));
            BlockPos anker = new BlockPos(
                    st.getIntOr("X", 0), st.getIntOr("Y", 0), st.getIntOr("Z", 0));
            int draai = st.getIntOr("Draai", 0);
            // Stored data is checked in full. Same dimension (ResourceKey instances are interned,
            // so == works), within 64 blocks (squared 4096), and a rotation ordinal within range.
            if (dim != null
                    && p.level().dimension() == ResourceKey.create(Registries.DIMENSION, dim)
                    && anker.distToCenterSqr(p.position()) < 64.0 * 64.0
                    && draai >= 0 && draai < Rotation.values().length) {
                Cutscenes.speel(p, BusScenes.TERUG, anker, Rotation.values()[draai], null);
            }
        }
        return true;
    }

    /**
     * Zet de guhs in een kring rond de speler ({@code erin=true}: heen, hoedje op;
     * anders hoedje af). Guhs in een andere dimensie worden overgezet. Geeft het
     * aantal meegekomen guhs.
     */
    static int neemMee(ServerPlayer p, List<GuhEntity> guhs, boolean erin) {
        ServerLevel level = p.level();
        int n = 0;
        for (GuhEntity g : guhs) {
            // Angle step 2.4 rad on a radius of 1.6. n=0 lands at (1.6, 0) and n=1 at about
            // (-1.18, 1.08). n only counts guhs that arrived, so a failed teleport leaves no gap.
            double a = n * 2.4;
            Vec3 plek = p.position().add(Math.cos(a) * 1.6, 0, Math.sin(a) * 1.6);
            Entity e;
            if (g.level() == level) {
                g.teleportTo(plek.x, plek.y, plek.z);
                e = g;
            } else {
                // A cross-dimension teleport may return a different entity or null. Only a
                // returned GuhEntity gets the hat and is counted.
                e = g.teleport(new TeleportTransition(level, plek, Vec3.ZERO,
                        p.getYRot(), 0, TeleportTransition.DO_NOTHING));
            }
            if (e instanceof GuhEntity mee) {
                hoedje(mee, erin);
                n++;
            }
        }
        return n;
    }

    static void hoedje(GuhEntity g, boolean op) {
        SafariHoedje.pas(g, op);
    }

    @Nullable
    static CompoundTag station(ServerPlayer p) {
        // Null when the player has no ride stored.
        return GuhQuests.saved(p).getCompound(STATION).orElse(null);
    }

    /** Is dit de echte safari? */
    static boolean inPark(Level level) {
        return Safari.echt(level);
    }
}
