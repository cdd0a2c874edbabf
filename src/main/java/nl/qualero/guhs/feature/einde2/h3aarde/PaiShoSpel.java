/*
 * Runs one-player Pai Sho games against Miroh, keeping one game per player UUID in a concurrent
 * map. metMiroh creates or resumes a game, and zet plays the player's move as side 'a' and
 * schedules Miroh's reply. The server tick later plays Miroh's move as side 'b'. Some ticks after
 * the board finishes, the tick removes the game and reports the winner to H3Rollen. Each change
 * goes to the client as a Stand payload, while "tafel" clicks are forwarded to a nearby table
 * block entity.
 */
package nl.qualero.guhs.feature.einde2.h3aarde;

import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.einde2.audio.E2Audio;
import nl.qualero.guhs.network.ModNetworking;

/** Miroh's Pai Sho spel — de stand staat in geheugen, Miroh denkt na elke beurt. */
public final class PaiShoSpel {

    /**
     * Ticks between the player's move and Miroh's reply.
     */
    public static final int DENK = 16;
    public static final double MIROH_KANS = 0.3;

    private PaiShoSpel(){}

    /** Stand van een spel tegen Miroh. */
    private record Spel(String bord, long denkTot, long klaarOp){}

    private static final Map<UUID,Spel> MIROH = new ConcurrentHashMap<>();
    private static final Random R = new Random();

    /** Begint of hervat een spel tegen Miroh. */
    static void metMiroh(ServerPlayer p){
        // computeIfAbsent keeps an unfinished game, so talking to Miroh again resumes the board
        // instead of resetting it.
        Spel s = MIROH.computeIfAbsent(p.getUUID(), k -> new Spel(PaiSho.NIEUW, 0, 0));
        stuur(p, s);
        E2Audio.stinger(p, "deuntje.pai_sho");
    }

    private static void stuur(ServerPlayer p, Spel s){
        char w = PaiSho.winnaar(s.bord());
        // Winner 'a' is the player and 'b' is Miroh; a full board without a winner is a draw, and
        // an empty key means play continues.
        String uitslag = w=='a' ? "gui.guhs.einde2_h3_aarde.pai_sho.gewonnen"
                : w=='b' ? "gui.guhs.einde2_h3_aarde.pai_sho.miroh_wint"
                : PaiSho.vol(s.bord()) ? "gui.guhs.einde2_h3_aarde.pai_sho.gelijk" : "";
        // Mode "miroh" has no table, so its position is BlockPos.ZERO; the viewer is always side
        // 1, and status is 2 once the board is finished, else 0.
        ModNetworking.sendTo(p, new H3Payloads.Stand("miroh", BlockPos.ZERO, s.bord(),
                p.getName().getString(), "#entity.guhs.guh_npc.oom_miroh",
                1, PaiSho.klaar(s.bord()) ? 2 : 0, uitslag));
    }

    /** Speler-klik: aan een tafel of bij Miroh. */
    static void zet(ServerPlayer p, String spel, BlockPos tafel, int cel){
        if("tafel".equals(spel)){
            // Table clicks only count within 8 blocks of the table and while the block there is
            // still a Pai Sho table.
            if(tafel.closerToCenterThan(p.position(), 8)
                    && p.level().getBlockEntity(tafel) instanceof PaiShoTafelBlockEntity be)
                be.klik(p, cel);
            return;
        }
        Spel s = MIROH.get(p.getUUID());
        // Clicks are ignored while Miroh is thinking.
        if(s==null || cel<0 || s.denkTot()>0) return;
        String na = PaiSho.zet(s.bord(), cel, 'a');
        if(na==null) return;
        p.level().playSound(null, p.blockPosition(), SoundEvents.DECORATED_POT_INSERT, SoundSource.PLAYERS, 0.8f, 1.3f);
        long nu = p.level().getGameTime();
        // Example: a move at tick 1000 either finishes the game, handed off at 1050, or makes
        // Miroh move at 1016.
        Spel nieuw = PaiSho.klaar(na) ? new Spel(na, 0, nu+50)
                : new Spel(na, nu + DENK, 0);
        MIROH.put(p.getUUID(), nieuw);
        stuur(p, nieuw);
    }

    /** Serverticker: Miroh's denker + de uitslag. */
    static void opTick(ServerTickEvent.Post event){
        if(MIROH.isEmpty()) return;
        for(var e : MIROH.entrySet()){
            ServerPlayer p = event.getServer().getPlayerList().getPlayer(e.getKey());
            // Games of players no longer online are dropped; ConcurrentHashMap allows removing
            // entries during this iteration.
            if(p==null){ MIROH.remove(e.getKey()); continue; }
            Spel s = e.getValue();
            long nu = p.level().getGameTime();
            if(s.denkTot()>0 && nu >= s.denkTot()){
                int c = PaiSho.guhZet(s.bord(), 'b', R, MIROH_KANS);
                // If Miroh finds no move or it is rejected, the board stays unchanged but the
                // think timer is still cleared, so the game does not wait on Miroh forever.
                String na = c<0 ? s.bord() : PaiSho.zet(s.bord(), c, 'b');
                if(na==null) na = s.bord();
                Spel nieuw = new Spel(na, 0, PaiSho.klaar(na) ? nu+50 : 0);
                MIROH.put(e.getKey(), nieuw);
                p.level().playSound(null, p.blockPosition(), SoundEvents.DECORATED_POT_INSERT,
                        SoundSource.PLAYERS, 0.8f, 1.0f);
                stuur(p, nieuw);
            } else if(s.klaarOp()>0 && nu>=s.klaarOp()){
                MIROH.remove(e.getKey());
                // The winner is read from the stored board, since the entry has just been removed.
                H3Rollen.paiShoKlaar(p, PaiSho.winnaar(s.bord()));
            }
        }
    }

    static void vergeet(ServerPlayer p){ MIROH.remove(p.getUUID()); }

    /** Geeft de prijs: een eigen Pai Sho-tafel. */
    static void prijs(ServerPlayer p){
        Minigames.give(p, new ItemStack((ItemLike) E2H3AardeFeature.PAI_SHO_TAFEL_ITEM.get()));
    }

    /** Zoekt Miroh in de stad van de speler. */
    static Entity miroh(ServerPlayer p){
        var stad = E2H3Aarde.Stad.van(p.level());
        return stad==null ? null : H3Thee.vind(stad, GuhNpcEntity.Kind.OOM_MIROH, "miroh");
    }
}
