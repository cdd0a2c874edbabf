/*
 * Runs a jousting match as a tick-driven state machine. Each duel pairs two sides, each a player
 * or a ladder rider, on freshly spawned jousting horses and runs three rides through line-up,
 * riding and aftermath, then a closing pause. During a ride, toetsen turns timed forward presses
 * into strokes and side keys into a shield position, lans and mik fix each lance aim, and klap at
 * ride tick 55 turns hits into points, throwing off anyone three points behind in that ride.
 * eindDuel keeps each participant's best duel in its Staat and, with more than two participants,
 * moves the winner into door and pulls the next pair through volgendDuel. stuurStaat pushes the
 * duel state to each player side after changes and every ten ticks.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.steekspel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.rijdier.Uiterlijk;
import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.RuiterEntity;
import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.Z8Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.Z8RijdierenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Deelnemer;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Potje;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelSoort;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Spelinvoer;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Stopreden;
import nl.qualero.guhs.taal.Tekst;

/** Het steekspel: duels te paard, tegen een ladderruiter of een andere speler,
 *  en een toernooi bij meer dan twee deelnemers. */
public class SteekPotje extends Potje {
    /**
     * Ticks of line-up before a ride. Because start() sets stapT to 36, the first line-up of the
     * match lasts 24 ticks, and later ones, which reset stapT to 0, last the full 60.
     */
    public static final int OPSTEL = 60;
    public static final int EERST = 24;
    public static final int NA = 20;
    /**
     * Ticks the EINDE step waits after the third ride before eindDuel runs.
     */
    public static final int EINDE = 60;
    private static final String voorvoegsel = "vadsrijk.z8spelen.steek.";
    /** Gevraagde ladderruiter per speler voor het volgende duel. */
    static final Map<UUID, SteekLadder.Ruiter> GEVRAAGD = new ConcurrentHashMap<>();

    public static final int PLOF = 3;

    /** Beste uitslag van een deelnemer over zijn duels. */
    static final class Staat {
        /**
         * Points of the participant and of the opponent in the best duel so far, plus the number
         * of duels finished while present; eindDuel decides which duel counts as best.
         */
        int ik, hij, duels;
        /**
         * True when the recorded best duel was a win; sterren gives no stars otherwise.
         */
        boolean gewonnen;
    }

    /** Een kant in het huidige duel: speler of ladderruiter. */
    final class Kant {
        /**
         * A player side is built with deelnemer set and npc null; a ladder side gets a null
         * deelnemer and the rider in npc.
         */
        final @Nullable Deelnemer deelnemer;
        final @Nullable SteekLadder.Ruiter npc;
        /**
         * True for the second side; selects this side's start point and heading on the field, and
         * the direction plof throws the rider.
         */
        final boolean tweede;
        @Nullable SteekpaardEntity paard;
        @Nullable RuiterEntity rijder;
        /**
         * Scripted ride of a ladder rider, rebuilt in opstellen before every ride; when set,
         * toetsen reads shield and strokes from it instead of from input.
         */
        @Nullable SteekRit.Npc plan;
        /**
         * punten adds up over the three rides; schild is 0, 1 or 2 (right, back, left input) and
         * starts at 1; slagen counts strokes landed this ride; raak is the hit zone from klap, -1
         * before it; ritPunten is what klap scored this ride.
         */
        int punten, schild = 1, slagen, raak, ritPunten;
        /**
         * One entry per stroke tick in SteekRit.SLAGEN, reset to -1 in opstellen.
         */
        final int[] slag = new int[SteekRit.SLAGEN.length];
        /**
         * vorigVooruit holds last tick's forward key so only a fresh press counts; plof marks a
         * rider thrown this ride, which keeps volg from remounting them until zetKlaar.
         */
        boolean vorigVooruit, plof;
        /**
         * Drawn from kans for every ride; feeds the player's lance wobble and the ladder rider's
         * plan, and is sent to the client.
         */
        long seed;
        /** Mikpunt bij de klap, vastgelegd door mik(). */
        double mikX = 9, mikH;

        Kant(@Nullable Deelnemer deelnemer, @Nullable SteekLadder.Ruiter npc, boolean tweede) {
            this.deelnemer = deelnemer;
            this.npc = npc;
            this.tweede = tweede;
        }

        @Nullable ServerPlayer speler() {
            // Resolved through the enclosing match on each call; null for a ladder side.
            return deelnemer == null ? null : SteekPotje.this.speler(deelnemer);
        }

        boolean weg() {
            // Ladder sides never count as gone.
            return deelnemer != null && deelnemer.weg;
        }

        Component naam(@Nullable ServerPlayer kijker) {
            // A ladder rider's name may depend on the viewer; a side with neither player nor rider
            // shows a question mark.
            return npc != null ? npc.naam(kijker) : Component.literal(deelnemer == null ? "?" : deelnemer.naam);
        }
    }

    /**
     * OPSTELLEN lines up, RIJDEN covers ride ticks 0 to 55, NA lasts until 130 ticks after ride
     * start, EINDE pauses after the third ride.
     */
    private enum Stap {OPSTELLEN, RIJDEN, NA, EINDE}

    /**
     * Field layout captured once when the match is built; start points, headings and waiting spots
     * all come from it.
     */
    private final SteekVeld veld = SteekVeld.nu();
    /**
     * Drives the per-ride side seeds and tournament tie breaks; cosmetic picks use the level
     * random instead, so they leave this sequence untouched.
     */
    private final Random kans; // vaste seed voor dit potje

    /**
     * Current pair; both null between duels and after cleanup, which makes tik end the match.
     */
    @Nullable Kant eersteKant, tweedeKant;
    private Stap stap = Stap.OPSTELLEN;
    /**
     * Ticks spent in the current step, raised at the start of each tick before the step runs.
     */
    private int stapT;
    /**
     * Current ride index, 0 to 2 while riding; it is 3 only during EINDE.
     */
    private int rit;
    /**
     * Game time of ride tick 0, one tick after the line-up ends.
     */
    private long start;
    /** Wie in deze ronde nog moet rijden en wie al door is. */
    private final List<Deelnemer> ronde = new ArrayList<>(), door = new ArrayList<>();
    /**
     * Set by opgeruimd; once true, tik only calls klaar.
     */
    private boolean over;
    private static Staat staat(Deelnemer d) {
        // Creates the Staat on first use, so the readers below never see null.
        if (d.staat == null) d.staat = new Staat();
        return (Staat) d.staat;
    }

    public SteekPotje(SpelSoort soort, ServerLevel level, long seed) {
        super(soort, level, seed);
        this.kans = new Random(seed);
    }

    @Override
    protected void klaarzetten() {
        // All active participants enter the first round in list order, which fixes the first
        // pairing.
        ronde.addAll(actief());
        if (ronde.size() > 2)
            zeg(Component.translatable(voorvoegsel + "toernooi", ronde.size()).withStyle(ChatFormatting.GOLD));
        // The result is not checked: if no duel can be formed, both sides stay null and the next
        // tik ends the match.
        volgendDuel();
    }

    @Override
    protected boolean plaats(Deelnemer d, ServerPlayer p) {
        // Ensures a Staat exists even for someone who never rides.
        staat(d);
        Kant k = kant(d);
        // Someone not in the current duel waits at the spot for their lane.
        if (k == null) {
            naar(d, p, veld.wachtplek(d.baan), p.getYRot(), 0);
            return true;
        }
        // Otherwise placement succeeds only if the horse exists and the player could mount it.
        return stijgOp(k);
    }

    @Override
    protected boolean houdVast() {
        return false;
    }

    @Override
    protected void start() {
        stap = Stap.OPSTELLEN;
        // 36 instead of 0 shortens the first line-up to 24 ticks.
        stapT = 36;
        kondigAan();
    }

    @Override
    protected int duur() {
        // 14400 ticks, twelve minutes at 20 ticks per second.
        return 14400;
    }

    @Override
    protected boolean magOp(Entity e)
    {
        // Only the two current duel horses may be mounted, not while out of play, and only when
        // they carry no player or that player is sneaking.
        return e instanceof SteekpaardEntity s
                && !s.uit
                && (eersteKant != null && eersteKant.paard == s || tweedeKant != null && tweedeKant.paard == s)
                && (!(e.getFirstPassenger() instanceof ServerPlayer p) || p.isShiftKeyDown());
    }

    @Override
    protected int sterren(Deelnemer d) {
        Staat s = staat(d);
        // Without a finished duel the base rating applies; afterwards only a won best duel earns
        // stars.
        if (s.duels == 0) return super.sterren(d);
        return s.gewonnen ? SteekRit.sterren(s.ik, s.hij) : 0;
    }

    @Override
    protected Component uitslagTekst(Deelnemer d) {
        Staat s = staat(d);
        // Score of the best duel, own points first.
        return Component.literal(s.ik + " - " + s.hij);
    }

    @Override
    protected net.minecraft.world.phys.Vec3 veilig(Deelnemer d) {
        return veld.TEST != null ? veld.wachtplek(d.baan) : super.veilig(d);
    }

    @Override
    protected void verlaat(Deelnemer d, @Nullable ServerPlayer p, Stopreden r) {
        Kant k = kant(d);
        // The leaving player's horse is marked out of play, so magOp refuses it, and emptied.
        if (k != null && k.paard != null) {
            k.paard.uit = true;
            k.paard.ejectPassengers();
        }
        // Sends an empty state tag to the leaving player.
        if (p != null) SteekPayloads.stuur(p, new CompoundTag());
        // Removing from both lists keeps volgendDuel from pairing them again.
        ronde.remove(d);
        door.remove(d);
    }

    @Override
    protected void opgeruimd() {
        over = true;
        eersteKant = null;
        tweedeKant = null;
    }

    @Override
    protected void hud(Deelnemer d, CompoundTag tag) {
        Kant k = kant(d);
        if (k == null) return;
        Kant ander = k == eersteKant ? tweedeKant : eersteKant;
        // Ride number shown 1-based and capped at 3, because rit is 3 during EINDE.
        regel(tag, Component.translatable(voorvoegsel + "rit", Math.min(3, rit + 1), 3));
        regel(tag, Component.translatable(voorvoegsel + "stand", k.punten, ander == null ? 0 : ander.punten));
    }

    @Nullable Kant kant(Deelnemer d) {
        // Matched by identity; null for anyone not riding in the current duel.
        return eersteKant != null && eersteKant.deelnemer == d ? eersteKant
                : tweedeKant != null && tweedeKant.deelnemer == d ? tweedeKant : null;
    }

    private Kant andere(Kant k) {
        // For the second side this gives the first; any other argument also gives the first side.
        return k == eersteKant ? tweedeKant : eersteKant;
    }

    /** Ruimt het vorige duel op en zet het volgende klaar; false als er geen duel meer is. */
    private boolean volgendDuel() {
        // Old horses and riders go first, so both sides are null while pairing.
        ruimDuel();
        ronde.removeIf(d -> d.weg);
        door.removeIf(d -> d.weg);
        // A round ends when ronde is empty; two or more winners then form the next round.
        if (ronde.isEmpty() && door.size() > 1) {
            ronde.addAll(door);
            door.clear();
        }
        if (ronde.isEmpty()) return false;
        // Pairs are taken from the front in list order.
        Deelnemer een = ronde.remove(0), twee = ronde.isEmpty() ? null : ronde.remove(0);
        // Odd one out with more than one participant: they join the front of door and, if that
        // makes two or more, a new round starts from it. With A, B, C: A beats B, door is [A],
        // ronde is [C]; door becomes [C, A] and the recursion pairs C against A.
        if (twee == null && deelnemers().size() > 1) {
            // No winner yet to join means no opponent, so no duel.
            if (door.isEmpty()) return false;
            door.add(0, een);
            if (door.size() > 1) {
                ronde.addAll(door);
                door.clear();
                return volgendDuel();
            }
            // A single entrant left over means the tournament is decided.
            return false;
        }
        eersteKant = new Kant(een, null, false);
        ServerPlayer p = speler(een);
        SteekLadder.Ruiter r = null;
        if (twee == null) {
            // alleen: tegen een gevraagde of de volgende ladderruiter
            r = p == null ? null : GEVRAAGD.remove(p.getUUID());
            // A request is removed when used, so it applies to one duel; without one the player
            // meets the ladder's next rider, and without a player the first rider.
            if (r == null) r = p == null ? SteekLadder.ALLE.get(0) : SteekLadder.volgende(p);
        }
        tweedeKant = new Kant(twee, r, true);
        // Ride 0 starts from the unswapped ends, so horses placed here use the normal start
        // points.
        rit = 0;
        zetPaard(eersteKant);
        zetPaard(tweedeKant);
        return true;
    }

    private void zetPaard(Kant k) {
        ServerPlayer p = k.speler();
        // Spawned anew for each duel; if creation fails the side has no horse and later steps skip
        // it.
        SteekpaardEntity e = Z8RijdierenRegistry.STEEKPAARD.get().create(level, EntitySpawnReason.EVENT);
        if (e == null) return;
        e.vanPotje = true;
        e.potje = this;
        // Ladder riders take their coat from the rider data; player sides use the player's horse
        // look, or an empty one without a player.
        e.zetUiterlijk(k.npc != null ? Uiterlijk.maak(k.npc.vacht(), "", "") : p == null ? "" : Z8Rijdieren.paardLook(p));
        boolean om = rit % 2 == 1;
        e.opstellen(veld.start(k.tweede, om), veld.heen(k.tweede, om));
        // maak may return null, in which case no rider is made either.
        k.paard = maak(e);
        if (k.npc != null && k.paard != null) {
            // A ladder side has no player, so the rider's name is resolved for the opposing
            // player.
            RuiterEntity g = RuiterEntity.maak(level, k.npc.variant(), k.npc.kleren(),
                    k.npc.naam(p == null ? ander(k) : p));
            if (g != null) {
                g.zichtbaar = e::zichtbaarVoor; // zelfde zichtbaarheid als het paard
                // Placed two blocks above the horse, then forced into the saddle.
                g.snapTo(e.getX(), e.getY() + 2, e.getZ(), e.getYRot(), 0);
                k.rijder = maak(g);
                if (k.rijder != null) k.rijder.startRiding(k.paard, true, false);
            }
        }
    }

    @Nullable
    private ServerPlayer ander(Kant k)
    {
        Kant o = andere(k);
        return o == null ? null : o.speler();
    }

    private void ruimDuel() {
        // Horses are marked out of play and emptied before the entities are removed, so players
        // are dismounted first.
        for (Kant k : new Kant[]{eersteKant, tweedeKant}) {
            if (k == null) continue;
            if (k.paard != null) {
                k.paard.uit = true;
                k.paard.ejectPassengers();
            }
            weg(k.rijder);
            weg(k.paard);
        }
        eersteKant = null;
        tweedeKant = null;
    }

    /** Zet de speler van deze kant op zijn paard. */
    private boolean stijgOp(Kant k) {
        ServerPlayer p = k.speler();
        // Without a player a side counts as ready when its horse exists; without a horse mounting
        // fails.
        if (p == null || k.paard == null) return k.paard != null;
        if (p.getVehicle() == k.paard) return true;
        net.minecraft.world.phys.Vec3 w = k.paard.position();
        // Teleports the player to the horse's position and heading and reports the move before
        // forcing the mount.
        naar(k.deelnemer, p, w, k.paard.getYRot(), 0);
        verplaatst(k.deelnemer);
        p.setYRot(k.paard.getYRot());
        return p.startRiding(k.paard, true, true);
    }

    private void kondigAan() {
        if (eersteKant == null || tweedeKant == null) return;
        for (Deelnemer d : actief()) {
            ServerPlayer p = speler(d);
            if (p == null) continue;
            p.sendSystemMessage(Component.translatable(voorvoegsel + "tegen",
                    eersteKant.naam(p), tweedeKant.naam(p)).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            // One of six trumpet lines, drawn from the level random so kans is not disturbed.
            p.sendSystemMessage(Component.translatable(voorvoegsel + "trompetje." + level.getRandom().nextInt(6))
                    .withStyle(ChatFormatting.YELLOW, ChatFormatting.ITALIC));
            // A ladder rider also speaks a line, chosen per viewer.
            if (tweedeKant.npc != null)
                p.sendSystemMessage(Component.literal("").append(tweedeKant.naam(p)).append(": ")
                        .append(tweedeKant.npc.zin(p)).withStyle(ChatFormatting.GRAY));
            geluid(p, SoundEvents.GOAT_HORN_SOUND_VARIANTS.get(0), 0.5f, 1.2f);
        }
        stuurStaat(true);
    }

    @Override
    protected void tik(int t) {
        // No current duel or cleanup done: the match is finished.
        if (over || eersteKant == null || tweedeKant == null) {
            klaar();
            return;
        }
        // een kant is weg: het duel eindigt meteen
        if (eersteKant.weg() || tweedeKant.weg()) {
            // The side that stayed is told, if it is a present player; eindDuel then applies the
            // walkover rule.
            Kant rest = eersteKant.weg() ? tweedeKant : eersteKant;
            if (rest.deelnemer != null && !rest.weg())
                balk(rest.deelnemer, Component.translatable(voorvoegsel + "weg").withStyle(ChatFormatting.GRAY));
            eindDuel();
            return;
        }
        stapT++;
        switch (stap) {
            case OPSTELLEN -> opstellen();
            case RIJDEN -> rijden();
            case NA -> {
                volg();
                // Counts from ride tick 0, so NA lasts until tick 130 before the next ride or the
                // end.
                if (level.getGameTime() - start >= 130L) {
                    rit++;
                    // After the third ride rit stays at 3 for EINDE.
                    if (rit >= 3) {
                        stap = Stap.EINDE;
                        stapT = 0;
                        meldEinde();
                    } else {
                        stap = Stap.OPSTELLEN;
                        stapT = 0;
                        zetKlaar();
                    }
                }
            }
            case EINDE -> {
                if (stapT >= EINDE) eindDuel();
            }
        }
        // Besides the immediate sends after changes, the state is refreshed every ten ticks.
        if (!over && tikken() % 10 == 0) stuurStaat(false);
    }

    /** Zet beide kanten klaar voor de volgende rit, ook wie eraf geploft is. */
    private void zetKlaar() {
        boolean om = rit % 2 == 1; // elke rit van de andere kant
        for (Kant k : new Kant[]{eersteKant, tweedeKant}) {
            if (k.paard != null) {
                // Back in play even after a plof, placed at the start of this ride's end.
                k.paard.uit = false;
                k.paard.opstellen(veld.start(k.tweede, om), veld.heen(k.tweede, om));
                // A thrown ladder rider is put back in the saddle; a thrown player is remounted by
                // stijgOp below.
                if (k.plof && k.rijder != null) k.rijder.startRiding(k.paard, true, false);
            }
            if (k.deelnemer != null) {
                verplaatst(k.deelnemer);
                stijgOp(k);
            }
            // Clearing plof lets volg remount this side again.
            k.plof = false;
        }
        zegBeiden(k -> Component.translatable(voorvoegsel + "rit", rit + 1, 3)
                .withStyle(ChatFormatting.GOLD));
        stuurStaat(true);
    }

    private void opstellen() {
        for (Kant k : new Kant[]{eersteKant, tweedeKant}) {
            // Keeps present players in the saddle during line-up.
            if (k.deelnemer != null && !k.weg() && k.speler() != null && k.speler().getVehicle() != k.paard)
                stijgOp(k);
            // A tick of -1 lets a player change shield but not strike, and skips the ladder plan.
            toetsen(k, -1);
        }
        // The part below runs once per ride, when stapT reaches OPSTEL.
        if (stapT < OPSTEL) return;
        // Plus one so the next tick, the first in RIJDEN, reads ride tick 0.
        start = level.getGameTime()+1;
        for (Kant k : new Kant[]{eersteKant, tweedeKant}) {
            k.slagen = 0;
            Arrays.fill(k.slag, -1); // -1 = nog niet, 0 = mis, 1 = goed, 2 = perfect
            k.raak = -1;
            k.ritPunten = 0;
            k.vorigVooruit = true; // een al ingedrukte voorwaarts-toets telt niet als nieuwe slag
            // Drawn in side order, first then second, so a match seed repeats the sequence.
            k.seed = kans.nextLong();
            // The plan gets its own Random from that seed, leaving kans untouched.
            k.plan = k.npc == null ? null : k.npc.rit(rit, new Random(k.seed));
            if (k.paard != null) k.paard.rij(start);
        }
        stap = Stap.RIJDEN;
        stapT = 0;
        zegBeiden(k -> Component.translatable(voorvoegsel + "hoefslag").withStyle(ChatFormatting.YELLOW));
        stuurStaat(true);
    }

    private void rijden() {
        int t = (int) (level.getGameTime() - start);
        volg();
        for (Kant k : new Kant[]{eersteKant, tweedeKant}) {
            toetsen(k, t);
            // A gallop sound on every stroke tick marks the timing players aim for.
            for (int slag : SteekRit.SLAGEN) if (t == slag && k.paard != null)
                level.playSound(null, k.paard.getX(), k.paard.getY(), k.paard.getZ(),
                        SoundEvents.HORSE_GALLOP, SoundSource.NEUTRAL, 0.9f, 1);
            lans(k, t);
        }
        // Tells riders to aim seven ticks after the third stroke tick.
        if (t == SteekRit.SLAGEN[2] + 6 + 1)
            zegBeiden(k -> Component.translatable(voorvoegsel + "richt").withStyle(ChatFormatting.AQUA));
        // mikpunt vastleggen vlak voor de klap
        if (t == 28 + 19) {
            // The aim is fixed at ride tick 47, eight ticks before the hit; lans stops following a
            // player's view after this tick.
            for (Kant k : new Kant[]{eersteKant, tweedeKant}) mik(k);
        }
        // The hit is resolved once, on ride tick 55.
        if (t == 55) klap();
        if (t >= 56) {
            stap = Stap.NA;
            stapT = 0;
        }
    }

    /** Zet een speler die van zijn paard is maar er dichtbij staat weer op. */
    private void volg() {
        for (Kant k : new Kant[]{eersteKant, tweedeKant}) {
            // Thrown riders are skipped so they stay off until the next ride.
            if (k.deelnemer == null || k.weg() || k.plof) continue;
            ServerPlayer p = k.speler();
            // Within 10 blocks (squared distance below 100); without a horse the distance is zero
            // and stijgOp then fails.
            if (p != null && p.getVehicle() != k.paard
                    && p.position().distanceToSqr(k.paard == null ? p.position() : k.paard.position()) < 100)
                stijgOp(k);
        }
    }

    /** Leest schild en slagen uit het plan van de ladderruiter of uit de invoer van de speler. */
    private void toetsen(Kant k, int t) {
        if (k.plan != null) {
            // The plan applies only on ride ticks 0 to 55, never during line-up.
            if (t >= 0 && t <= 55) {
                k.schild = k.plan.schild(t);
                // At each stroke tick the plan lands its first plan.slagen strokes as good and
                // misses the rest.
                for (int i = 0; i < SteekRit.SLAGEN.length; i++)
                    if (t == SteekRit.SLAGEN[i]) k.slag[i] = i < k.plan.slagen ? 1 : 0;
                k.slagen = k.plan.slagen;
            }
        } else if (k.speler() != null) {
            ServerPlayer p = k.speler();
            Input in = Spelinvoer.van(p);
            // schild wisselen kan tot vlak voor de klap
            if (t < 53) {
                // Left alone gives 2, right alone 0, back 1; no key or both side keys keep the
                // current shield. Checked up to ride tick 52.
                int s = in.left() && !in.right() ? 2
                        : in.right() && !in.left() ? 0
                        : in.backward() ? 1 : k.schild;
                // Only a real change plays the sound and resends the state.
                if (s != k.schild) {
                    k.schild = s;
                    geluid(p, SoundEvents.ARMOR_EQUIP_IRON, 0.5f, 1.3f);
                    stuurStaat(true);
                }
            }
            // Only a fresh press counts: forward held since the previous tick is ignored.
            if (t >= 0 && in.forward() && !k.vorigVooruit) {
                // vertraging van de verbinding verrekenen, hoogstens 6 tikken
                double tt = t - Math.min(6.0, Math.max(0, vertraging(p) / 50.0));
                // Picks an unused stroke within 6 ticks of the corrected time; if several qualify,
                // the loop keeps the last one.
                int beste = -1;
                for (int i = 0; i < SteekRit.SLAGEN.length; i++)
                    if (Math.abs(tt - SteekRit.SLAGEN[i]) <= 6.0 && k.slag[i] < 0) beste = i;
                // Nothing in reach: the first unused stroke within 9 ticks is spent as a miss, so
                // a press slightly off still costs it.
                if (beste < 0) {
                    for (int i = 0; i < SteekRit.SLAGEN.length; i++)
                        if (k.slag[i] < 0 && Math.abs(tt - SteekRit.SLAGEN[i]) < 9.0) {
                            k.slag[i] = 0;
                            p.sendOverlayMessage(Component.translatable(voorvoegsel + "slag.mis").withStyle(ChatFormatting.GRAY));
                            break;
                        }
                } else {
                    // Quality 1 or 2 from SteekRit.slag; every hit raises slagen.
                    int q = SteekRit.slag(beste, tt);
                    k.slag[beste] = q;
                    k.slagen++;
                    p.sendOverlayMessage(Component.translatable(voorvoegsel + (q == 2 ? "slag.perfect" : "slag.goed"))
                            .withStyle(q == 2 ? ChatFormatting.GOLD : ChatFormatting.GREEN));
                    // Pitch rises with each stroke landed this ride.
                    geluid(p, SoundEvents.NOTE_BLOCK_XYLOPHONE, 0.9f, 1 + 0.2f * k.slagen);
                    if (k.paard != null)
                        level.sendParticles(ParticleTypes.CLOUD, k.paard.getX(), k.paard.getY() + 0.3,
                                k.paard.getZ(), 6, 0.5, 0.1, 0.5, 0.03);
                }
                stuurStaat(true);
            }
            // Stored every tick the player exists, so the next tick can detect a new press.
            k.vorigVooruit = in.forward();
        }
        // The horse shows the shield for both kinds of side, line-up included.
        if (k.paard != null) k.paard.zetSchild(k.schild);
    }

    /** Vertraging van de verbinding in milliseconden. */
    private static int vertraging(ServerPlayer p) {
        return p.connection == null ? 0 : p.connection.latency();
    }

    /** Richt de lans: spelers met hun blik, ladderruiters op het paard van de tegenstander. */
    private void lans(Kant k, int t) {
        if (k.paard == null) return;
        // Before the third stroke tick the lance is held lowered and straight.
        if (t < SteekRit.SLAGEN[2]) {
            k.paard.zetLans(0, -25);
            return;
        }
        if (t > 55) return;
        Kant o = andere(k);
        ServerPlayer p = k.speler();
        if (t > 47 && p != null) return; // na het mikmoment staat de lans van een speler vast
        if (p != null) {
            // Wobble from this ride's seed, the tick and the strokes landed is added to the view;
            // relative yaw is clamped to 40 degrees either way and pitch to 30.
            double[] z = SteekRit.zwabber(k.seed, t, k.slagen);
            k.paard.zetLans((float) Mth.clamp(Mth.wrapDegrees(p.getYRot() + z[0] - k.paard.getYRot()),
                            -40.0, 40.0),
                    (float) Mth.clamp(-p.getXRot() - z[1], -30, 30));
        } else if (k.plan != null && o.paard != null) {
            // A ladder rider points at the opponent horse: yaw from the horizontal offset, pitch
            // from a target height chosen by plan.mikt above a base of 2.4.
            Vec3 d = o.paard.position().subtract(k.paard.position());
            // mikt 2, 1 and other values give heights 1.45, 0.15 and -0.85; at 10 blocks mikt 2
            // tilts the lance up about 8.25 degrees.
            double h = (k.plan.mikt == 2 ? 3.85 : k.plan.mikt == 1 ? 2.55 : 1.55) - 2.4;
            float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
            k.paard.zetLans(Mth.clamp(Mth.wrapDegrees(yaw - k.paard.getYRot()), -40, 40),
                    (float) Math.toDegrees(Math.atan2(h, Math.max(4, d.horizontalDistance()))));
        }
    }

    private double[] mikpunt(Kant k) {
        Kant o = andere(k);
        ServerPlayer p = k.speler();
        // A side without a player, or an opponent without a horse, gets the miss value {9, 0};
        // ladder hits come from the plan instead.
        if (p == null || o.paard == null) return new double[]{9, 0};
        // Uses the wobble of tick 47, the tick mik is called.
        double[] z = SteekRit.zwabber(k.seed, 47.0, k.slagen);
        return mikpunt(p.getEyePosition(), p.getYRot() + z[0], p.getXRot() + z[1], o.paard.position());
    }

    /** Zijwaartse afwijking en hoogte van het mikpunt bij het doel; {9, 0} bij een misser. */
    static double[] mikpunt(net.minecraft.world.phys.Vec3 oog, double yaw, double pitch,
                            net.minecraft.world.phys.Vec3 doel) {
        net.minecraft.world.phys.Vec3 d = doel.subtract(oog);
        // Horizontal distance floored at 1 block.
        double ver = Math.max(1, d.horizontalDistance());
        // Yaw error between view and target direction, wrapped to the range -180 to 180 degrees;
        // atan2(-x, z) follows Minecraft's yaw convention.
        double fout = Mth.wrapDegrees(yaw - Math.toDegrees(Math.atan2(-d.x, d.z)));
        if (Math.abs(fout) > 60) return new double[]{9, 0}; // te ver naast het doel
        double r = Math.toRadians(fout);
        // Sideways offset is distance times tan of the error; height is eye height minus the drop
        // along the line of sight, relative to the target. Ten blocks straight ahead, eye 2.6
        // above the target, looking 5 degrees down: {0, about 1.73}.
        return new double[]{ver * Math.tan(r),
                oog.y - ver / Math.cos(r) * Math.tan(Math.toRadians(pitch)) - doel.y};
    }

    private void mik(Kant k) {
        // Stored on the side so klap uses the aim from tick 47.
        double[] m = mikpunt(k);
        k.mikX = m[0];
        k.mikH = m[1];
    }

    private void klap() {
        for (Kant k : new Kant[]{eersteKant, tweedeKant}) {
            Kant o = andere(k);
            // Each hit is resolved against the opponent's shield as it stands at tick 55.
            k.raak = k.plan != null ? k.plan.raakt(o.schild) : SteekRit.trefpunt(k.mikX, k.mikH, o.schild);
        }
        // Points depend on whether the opponent's lance struck this side's shield, so they are
        // computed only after both hits are known.
        for (Kant k : new Kant[]{eersteKant, tweedeKant}) {
            k.ritPunten = SteekRit.punten(k.raak, k.slagen, andere(k).raak == 1);
            k.punten += k.ritPunten;
        }
        // Effects play 2.4 above the field centre.
        Vec3 m = veld.midden().add(0, 2.4, 0);
        level.playSound(null, m.x, m.y, m.z, SoundEvents.WOOL_BREAK, SoundSource.NEUTRAL, 1.6f, 0.7f);
        level.playSound(null, m.x, m.y, m.z, SoundEvents.SHIELD_BLOCK.value(), SoundSource.NEUTRAL, 0.7f, 1.2f);
        level.sendParticles(ParticleTypes.CLOUD, m.x, m.y, m.z, 20, 1.2, 0.8, 1.2, 0.05);
        level.sendParticles(ParticleTypes.WAX_ON, m.x, m.y, m.z, 24, 1.4, 1.0, 1.4, 0.2);
        for (Kant k : new Kant[]{eersteKant, tweedeKant}) {
            Kant o = andere(k);
            if (k.deelnemer != null && !k.weg()) {
                // raak 3, 2, 1 and other values give plume, body, shield and air messages; 2 and
                // up show in gold.
                String wat = k.raak == 3 ? "pluim" : k.raak == 2 ? "buik"
                        : k.raak == 1 ? "schild" : "lucht";
                MutableComponent c = Component.translatable(voorvoegsel + "raak." + wat).withStyle(k.raak >= 2
                        ? ChatFormatting.GOLD : ChatFormatting.WHITE);
                // Adds a block note when the opponent's lance struck this side's shield.
                if (o.raak == 1) c.append("  ")
                        .append(Component.translatable(voorvoegsel + "weer").withStyle(ChatFormatting.AQUA));
                balk(k.deelnemer, c);
            }
            // drie punten achter in deze rit: eraf
            if (o.ritPunten - k.ritPunten >= 3) plof(k);
        }
        stuurStaat(true);
    }

    /** Laat de rijder van deze kant zijwaarts van zijn paard vallen. */
    private void plof(Kant k) {
        // Set first, even without a horse, so volg leaves this side alone until zetKlaar.
        k.plof = true;
        if (k.paard == null) return;
        k.paard.uit = true;
        // Side direction from the difference of two field start points; the rider lands 2.4 blocks
        // beside the horse.
        var zij = veld.start(k.tweede, false).subtract(veld.start(!k.tweede, true)).normalize();
        var w = k.paard.position().add(zij.scale(2.4));
        ServerPlayer p = k.speler();
        if (p != null) {
            p.stopRiding();
            // Only moved if the dismount actually took effect.
            if (p.getVehicle() == null) {
                verplaatst(k.deelnemer);
                naar(k.deelnemer, p, w.add(0, 0.2, 0), p.getYRot(), p.getXRot());
                // Sixty ticks of slow falling without particles or icon cushion the throw.
                p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60, 0, false, false, false));
                p.setDeltaMovement(zij.x * 0.2, 0.45, zij.z * 0.2);
                // hurtMarked makes the server send the new velocity to the client.
                p.hurtMarked = true;
            }
            p.sendSystemMessage(Component.translatable(voorvoegsel + "plof").withStyle(ChatFormatting.LIGHT_PURPLE));
        } else if (k.rijder != null) {
            k.rijder.stopRiding();
            k.rijder.snapTo(w.x, w.y, w.z, k.paard.getYRot(), 0);
        }
        level.sendParticles(ParticleTypes.CHERRY_LEAVES, w.x, w.y + 1, w.z, 60, 0.9, 0.6, 0.9, 0.05);
        level.sendParticles(ParticleTypes.POOF, w.x, w.y + 0.4, w.z, 16, 0.8, 0.3, 0.8, 0.03);
        level.playSound(null, w.x, w.y, w.z, SoundEvents.WOOL_FALL, SoundSource.NEUTRAL, 1.5f, 0.8f);
    }

    private void meldEinde() {
        for (Kant k : new Kant[]{eersteKant, tweedeKant}) {
            if (k.deelnemer == null || k.weg()) continue;
            Kant o = andere(k);
            // A tie is no win and gets its own message.
            boolean win = k.punten > o.punten;
            Component c = Component.translatable(voorvoegsel + (win ? "win"
                            : k.punten == o.punten ? "gelijk" : "verlies"), k.punten, o.punten)
                    .withStyle(win ? ChatFormatting.GOLD : ChatFormatting.WHITE);
            ServerPlayer p = k.speler();
            if (p != null) {
                p.sendSystemMessage(c);
                geluid(p, win ? Holder.direct(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE) : SoundEvents.NOTE_BLOCK_BELL,
                        0.7f, 1.2f);
            }
            if (k.paard != null)
                level.sendParticles(win ? ParticleTypes.HAPPY_VILLAGER : ParticleTypes.HEART,
                        k.paard.getX(), k.paard.getY() + 3, k.paard.getZ(), 14, 0.6, 0.4, 0.6, 0);
        }
        stuurStaat(true);
    }

    private void eindDuel() {
        // Local copies, since volgendDuel below replaces the fields.
        Kant a = eersteKant, b = tweedeKant;
        for (Kant k : new Kant[]{a, b}) {
            // Only present players record the duel; ladder sides and leavers are skipped.
            if (k.deelnemer == null || k.weg()) continue;
            Kant o = k == a ? b : a;
            Staat s = staat(k.deelnemer);
            s.duels++;
            // Win on points, or a walkover: the opponent left after at least one full ride, and
            // this side has scored and is not behind.
            boolean win = k.punten > o.punten
                    // wie blijft wint van wie wegging, als er al gereden en gescoord is
                    || o.weg() && rit > 0 && k.punten >= o.punten && k.punten > 0;
            // het beste duel telt
            if (s.duels == 1 || win && !s.gewonnen || win && k.punten > s.ik) {
                s.ik = k.punten;
                s.hij = o.punten;
                s.gewonnen = win;
                // The base score follows the recorded duel.
                k.deelnemer.score = k.punten;
            }
            // Beating a ladder rider is recorded with versla; if that returns true and the
            // player's count equals the ladder size, the completion message is sent.
            if (win && o.npc != null && k.speler() != null && SteekLadder.versla(k.speler(), o.npc)
                    && SteekLadder.aantal(k.speler()) == SteekLadder.ALLE.size())
                k.speler().sendSystemMessage(Component.translatable(voorvoegsel + "ladder.klaar")
                        .withStyle(ChatFormatting.GOLD));
        }
        // toernooi: de winnaar gaat door, de verliezer naar de wachtplek
        if (deelnemers().size() > 2) {
            // A leaver loses; otherwise more points win, and a tie is broken with kans.
            Kant wint = a.weg() ? b : b.weg() ? a
                    : a.punten != b.punten ? (a.punten > b.punten ? a : b) : (kans.nextBoolean() ? a : b);
            if (wint.deelnemer != null && !wint.weg()) door.add(wint.deelnemer);
            Kant verloor = wint == a ? b : a;
            ServerPlayer p = verloor.speler();
            if (p != null) {
                // The loser's horse is emptied before the player goes to the waiting spot.
                ruimVoor(verloor);
                naar(verloor.deelnemer, p, veld.wachtplek(verloor.deelnemer.baan), p.getYRot(), 0);
                level.sendParticles(ParticleTypes.CHERRY_LEAVES, p.getX(), p.getY() + 2, p.getZ(), 40, 1, 0.5, 1, 0.05);
            }
            // Another pair found: a full 60-tick line-up, mounting and announcement, and the match
            // keeps running.
            if (volgendDuel()) {
                stap = Stap.OPSTELLEN;
                stapT = 0;
                for (Kant k : new Kant[]{eersteKant, tweedeKant}) {
                    if (k.deelnemer != null) stijgOp(k);
                }
                kondigAan();
                return;
            }
            // No pair left: the one remaining in door won the tournament.
            if (!door.isEmpty()) {
                zeg(Component.translatable(voorvoegsel + "toernooi.win", door.get(0).naam)
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            }
        }
        klaar();
    }

    private void ruimVoor(Kant k) {
        if (k.paard == null) return;
        k.paard.uit = true;
        k.paard.ejectPassengers();
    }

    private void zegBeiden(Function<Kant, Component> f) {
        // Skips ladder sides and leavers.
        for (Kant k : new Kant[]{eersteKant, tweedeKant})
            if (k != null && k.deelnemer != null && !k.weg())
                balk(k.deelnemer, f.apply(k));
    }

    /** Stuurt de stand van het duel naar beide spelers. */
    private void stuurStaat(boolean nu) {
        for (Kant k : new Kant[]{eersteKant, tweedeKant}) {
            ServerPlayer p = k == null ? null : k.speler();
            if (p == null) continue;
            Kant o = andere(k);
            CompoundTag t = new CompoundTag();
            t.putString("stap", stap.name());
            // -1 outside riding and aftermath, like ritTik.
            t.putLong("start", stap != Stap.RIJDEN && stap != Stap.NA ? -1 : start);
            // 1-based ride number, capped at 3.
            t.putInt("rit", Math.min(rit + 1, 3));
            t.putInt("ik", k.punten);
            t.putInt("hij", o.punten);
            t.putInt("schild", k.schild);
            t.putInt("slagen", k.slagen);
            // A copy, so later changes to the side's array do not alter the tag.
            t.putIntArray("slag", k.slag.clone());
            t.putLong("seed", k.seed);
            t.putInt("paard", k.paard == null ? -1 : k.paard.getId());
            t.putInt("ander", o.paard == null ? -1 : o.paard.getId());
            // Opponent's name resolved for this player.
            Tekst.put(t, "naam", o.naam(p));
            SteekPayloads.stuur(p, t);
        }
    }

    int rit() {
        return rit;
    }

    /** Tikken sinds de start van deze rit, of -1 buiten het rijden. */
    int ritTik() {
        return stap != Stap.RIJDEN && stap != Stap.NA ? -1 : (int) (level.getGameTime() - start);
    }

    /** Eigen punten en die van de tegenstander. */
    int[] punten(Deelnemer d) {
        Kant k = kant(d);
        // Outside a duel the stored best-duel result is returned.
        return k == null ? new int[]{staat(d).ik, staat(d).hij} : new int[]{k.punten, andere(k).punten};
    }

    /** Het paard van deze deelnemer. */
    @Nullable SteekpaardEntity paard(Deelnemer d) {
        Kant k = kant(d);
        return k == null ? null : k.paard;
    }

    /** Het paard van de tegenstander. */
    @Nullable SteekpaardEntity paardVanAnder(Deelnemer d) {
        Kant k = kant(d);
        return k == null ? null : andere(k).paard;
    }
}
