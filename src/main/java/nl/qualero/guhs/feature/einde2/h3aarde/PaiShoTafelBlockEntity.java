/*
 * Runs a two-seat Pai Sho game on a table block. The first tapper takes side 'a' and waits. A
 * second player tapping during the wait takes side 'b'. If the first player taps again or the wait
 * runs out, a computer-controlled guh takes that seat instead. Moves arrive through klik,
 * serverTick schedules the guh's replies, and each change is sent as a Stand payload to nearby
 * seated players. Board, seats and status are saved, but the wait and think timers are not.
 */
package nl.qualero.guhs.feature.einde2.h3aarde;

import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import nl.qualero.guhs.network.ModNetworking;

/** De Pai Sho-tafel — tikken zit je aan, een tweede speler neemt de andere stoel.
 *  Na het wachten speelt een guh mee: "guh" in de stand. */
public class PaiShoTafelBlockEntity extends BlockEntity {

    /**
     * Ticks a seated player waits for a partner before the guh joins.
     */
    public static final int WACHT = 200; // tien seconden op een partner
    /**
     * Ticks the guh waits on its turn before moving.
     */
    public static final int DENK = 18;
    /**
     * Stored in opponent in place of a UUID string to mark the guh as side 'b'.
     */
    static final String GUH = "guh";

    private String bord = PaiSho.NIEUW;
    @Nullable private UUID firstPlayer;   // speler A
    private String opponent = "";         // speler-UUID, "guh", of leeg bij wachten
    private int status = 2;               // 0 bezig · 1 wachten · 2 klaar
    /**
     * Game tick at which the wait ends; only read while status is 1.
     */
    private long wachtTot;
    /**
     * Game tick at which the guh moves; 0 means no move is scheduled.
     */
    private long denkTot;

    private final Random random = new Random();

    public PaiShoTafelBlockEntity(BlockPos pos, BlockState state){
        super((BlockEntityType) E2H3AardeFeature.PAI_SHO_TAFEL_BE.get(), pos, state);
    }

    /** Tik: zitten, uitdagen of de stand zien. */
    void open(ServerPlayer p){
        long nu = level.getGameTime();
        // A finished table, or one without a first player, is reset and the tapper becomes side
        // 'a'.
        if(status==2 || firstPlayer==null){
            nieuw(p, nu);
        } else if(status==1){
            // The waiting player tapping again skips the timer and plays the guh at once.
            if(p.getUUID().equals(firstPlayer)) begin(GUH);
            else {
                begin(p.getStringUUID());
                Player eerste = level.getPlayerByUUID(firstPlayer);
                if(eerste instanceof ServerPlayer sp)
                    sp.sendSystemMessage(Component.translatable("gui.guhs.einde2_h3_aarde.pai_sho.tegen", p.getName())
                            .withStyle(ChatFormatting.GOLD));
            }
        }
        // A tap during a running game changes nothing and only shows the current board.
        stuur(p);
        stuurSpelers();
    }

    private void nieuw(ServerPlayer p, long nu){
        bord = PaiSho.NIEUW;
        firstPlayer = p.getUUID();
        opponent = "";
        status = 1;
        wachtTot = nu + WACHT;
        denkTot = 0;
        p.sendSystemMessage(Component.translatable("gui.guhs.einde2_h3_aarde.pai_sho.wacht")
                .withStyle(ChatFormatting.GOLD));
        setChanged();
    }

    private void begin(String tegen){
        opponent = tegen;
        status = 0;
        setChanged();
        level.playSound(null, worldPosition, SoundEvents.DECORATED_POT_INSERT, SoundSource.BLOCKS, 1.0f, 0.9f);
    }

    /** Klik op een vak, of -2 voor opnieuw. */
    void klik(ServerPlayer p, int cel){
        // Restart with -2 only works on a finished game and makes the clicker the new side 'a'.
        if(cel==-2){
            if(status==2){ nieuw(p, level.getGameTime()); stuur(p); }
            return;
        }
        if(cel<0 || status!=0 /* bezig */) return;
        // The side comes from the clicker's UUID: 'a' for the first player, 'b' for the stored
        // opponent; anyone else is refused.
        char wie = p.getUUID().equals(firstPlayer) ? 'a'
                : p.getStringUUID().equals(opponent) ? 'b' : '.';
        if(wie=='.') return; // niet jouw spel
        String na = PaiSho.zet(bord, cel, wie);
        if(na==null) return; // ongeldige zet: het bord blijft
        gezet(na);
    }

    private void gezet(String na){
        bord = na;
        level.playSound(null, worldPosition, SoundEvents.DECORATED_POT_INSERT, SoundSource.BLOCKS, 0.8f,
                PaiSho.beurt(na)=='a' ? 1.3f : 1.0f);
        if(PaiSho.klaar(na)){
            status = 2;
            // A draw (winner '.') chimes lower than a win.
            level.playSound(null, worldPosition, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.0f,
                    PaiSho.winnaar(na)=='.' ? 0.8f : 1.4f);
        }
        setChanged();
        stuurSpelers();
    }

    /** Per tick: wachttijd van de partner en de denker van de guh. */
    void serverTick(){
        if(!(level instanceof ServerLevel)) return;
        long nu = level.getGameTime();
        // When the wait runs out with nobody joining, the guh takes the second seat.
        if(status==1 && nu>=wachtTot){
            begin(GUH);
            stuurSpelers();
        }
        if(status==0 && GUH.equals(opponent) && PaiSho.beurt(bord)=='b' && denkTot==0){
            // Set once per guh turn; because these checks run in order, it can be set in the very
            // tick the guh joined.
            denkTot = nu + DENK;
        }
        if(status==0 && GUH.equals(opponent) && denkTot>0 && nu>=denkTot){
            denkTot = 0;
            int c = PaiSho.guhZet(bord, 'b', random, 0.15);
            // If the guh finds no valid move, denkTot is already 0, so the next tick schedules
            // another try 18 ticks later.
            String na = c<0 ? null : PaiSho.zet(bord, c, 'b');
            if(na!=null) gezet(na);
        }
    }

    /** Stand naar de tikker. */
    void stuur(ServerPlayer p){
        // jij is 1 for side 'a', 2 for side 'b' and 0 for a spectator.
        int jij = p.getUUID().equals(firstPlayer) ? 1
                : p.getStringUUID().equals(opponent) ? 2 : 0;
        char w = PaiSho.winnaar(bord);
        String uitslag = status!=2 ? ""
                : w=='.' ? "gui.guhs.einde2_h3_aarde.pai_sho.gelijk"
                : (w=='a' && jij==1) || (w=='b' && jij==2)
                        ? "gui.guhs.einde2_h3_aarde.pai_sho.gewonnen"
                : jij==0 ? "gui.guhs.einde2_h3_aarde.pai_sho.uit." + w
                : "gui.guhs.einde2_h3_aarde.pai_sho.verloren";
        ModNetworking.sendTo(p, new H3Payloads.Stand("tafel", worldPosition, bord,
                naam(firstPlayer==null ? "" : firstPlayer.toString()), naam(opponent), jij, status, uitslag));
    }

    private void stuurSpelers(){
        // Only real players get the state: empty seats and the guh are skipped, and so is anyone
        // more than 12 blocks from the table.
        for(String id : new String[]{firstPlayer==null ? "" : firstPlayer.toString(), opponent}){
            if(id.isEmpty() || GUH.equals(id)) continue;
            try {
                Player pl = level.getPlayerByUUID(UUID.fromString(id));
                if(pl instanceof ServerPlayer sp && worldPosition.closerToCenterThan(sp.position(), 12))
                    stuur(sp);
            } catch(IllegalArgumentException ignored){}
        }
    }

    /** Naam of #-vertaalsleutel voor een speler-id. */
    private String naam(String id){
        // An empty seat, the guh and a player not found in this level each get their own "#" key;
        // an id that is not a UUID shows as "?".
        if(id.isEmpty()) return "#gui.guhs.einde2_h3_aarde.pai_sho.niemand";
        if(GUH.equals(id)) return "#gui.guhs.einde2_h3_aarde.pai_sho.guh";
        try {
            Player pl = level.getPlayerByUUID(UUID.fromString(id));
            return pl==null ? "#gui.guhs.einde2_h3_aarde.pai_sho.weg" : pl.getName().getString();
        } catch(IllegalArgumentException e){ return "?"; }
    }

    @Override
    protected void loadAdditional(ValueInput in){
        super.loadAdditional(in);
        bord = in.getStringOr("Bord", PaiSho.NIEUW);
        // A stored board of any length other than 25 is replaced by a fresh board.
        if(bord.length()!=25) bord = PaiSho.NIEUW;
        String sa = in.getStringOr("A", "");
        try {
            firstPlayer = sa.isEmpty() ? null : UUID.fromString(sa);
        } catch(IllegalArgumentException e){ firstPlayer = null; }
        opponent = in.getStringOr("B", "");
        status = in.getIntOr("Status", 2);
        // Since wachtTot is not saved, a waiting table comes back as a running game if an opponent
        // was stored, else as finished, so the next tap starts a new game.
        if(status==1) status = opponent.isEmpty() ? 2 : 0; // oude wachters vervallen bij het opladen
    }

    @Override
    protected void saveAdditional(ValueOutput out){
        super.saveAdditional(out);
        // wachtTot and denkTot are not written and start at 0 after loading; a guh on move then
        // gets a fresh think delay on the next tick.
        out.putString("Bord", bord);
        out.putString("A", firstPlayer==null ? "" : firstPlayer.toString());
        out.putString("B", opponent);
        out.putInt("Status", status);
    }
}
