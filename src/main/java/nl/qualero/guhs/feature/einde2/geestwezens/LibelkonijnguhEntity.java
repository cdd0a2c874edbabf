package nl.qualero.guhs.feature.einde2.geestwezens;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * De Libelkonijn-guh - zweeft rond z'n basis en komt nieuwsgierig bij spelers
 * kijken. Al het gefladder komt van de animatie; de vlieger kiest een zacht
 * doel en duwt zich daar per tick richting.
 *
 * Komt een speler te dichtbij (of heel soms zomaar), dan schiet hij een eind
 * weg en houdt daarna een tijdje afstand van spelers.
 *
 * Huisdier: met een eigenaar fladdert hij rond diens hoofd; staat de eigenaar
 * op "blijven", dan zweeft hij gewoon rond z'n basis. Raakt hij meer dan 20
 * blokken achter, dan springt hij terug naar z'n baasje.
 */
public class LibelkonijnguhEntity extends GeestWezen {

    /** Zo ver kijkt hij naar een nieuwsgierige speler. */
    static final double NIEUWSGIERIG = 10.0;
    /** Komt een speler dichterbij dan dit, dan schiet hij weg. */
    static final double TE_DICHTBIJ = 1.3;
    /** Zo ver zweeft hij standaard uit z'n basis. */
    static final double RONDJE = 6.0;
    /** Blokjes per tick, zacht. */
    static final double SNEL = 0.16;
    /** Tempo tijdens het wegschieten, in blokjes per tick. */
    static final double WEG = 0.55;
    /** Basislocatie; wordt bij de eerste tick gezet. */
    @Nullable
    private Vec3 thuis;
    /**
     * Current target the flyer steers toward. It is null until the first pick; the flee, normal
     * and pet paths all overwrite it.
     */
    @Nullable
    private Vec3 doel;
    /**
     * Ticks left before a new target is picked. Both tick() and huisdier() count it down.
     */
    private int nieuwDoelOver;
    /** Het wegschieten loopt nog tot deze tick. */
    private int wegTot;
    /** Tot deze tick komt hij na het wegschieten niet bij spelers kijken. */
    private int rustTot;
    /** Of hij deze tick bewoog. */
    private boolean vliegt;
    /** De eigenaar als hij een huisdier is. */
    @Nullable
    private UUID eigenaar;
    /** Verder dan dit van z'n baasje springt hij naar hem terug. */
    static final double KWIJT = 20.0;

    public LibelkonijnguhEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    /** Koppel 'm aan z'n baasje. */
    public void zetEigenaar(@Nullable UUID wie) {
        this.eigenaar = wie;
        // With honk at 0, kiesDoel falls back to RONDJE as the hover radius.
        if (wie != null) zetHonk(0);
    }

    @Nullable
    public UUID eigenaar() {
        return eigenaar;
    }

    /** Z'n baasje, als die in deze wereld is. */
    @Nullable
    private ServerPlayer baasje() {
        // Null when there is no owner, or when the owner is not a ServerPlayer in this level.
        return eigenaar != null && level().getPlayerByUUID(eigenaar) instanceof ServerPlayer p ? p : null;
    }

    /** Is hij nog aan het wegschieten? */
    public boolean schietWeg() {
        // Strictly greater, so the flee is already over on tick wegTot itself.
        return wegTot > tickCount;
    }

    @Nullable
    private Player nieuwsgierigNaar() {
        Player p = level().getNearestPlayer(this, NIEUWSGIERIG);
        // Only the nearest player within NIEUWSGIERIG is checked. If that one is a spectator, the
        // result is null even when another player is in range.
        return p != null && !p.isSpectator() ? p : null;
    }

    /**
     * Kies een zacht nieuw doel - rond een speler als hij niet rust, of anders
     * rond de basis.
     */
    private void kiesDoel(@Nullable Player speler) {
        // Players are only approached once the rest after a flee has run out.
        if (speler != null && rustTot <= tickCount) {
            double a = random.nextDouble() * Math.PI * 2;
            // Picks a point on a 2.2 block circle around the eyes, from 0.2 below to 0.6 above eye
            // height.
            doel = speler.getEyePosition()
                    .add(Math.cos(a) * 2.2, random.nextDouble() * 0.8 - 0.2, Math.sin(a) * 2.2);
        } else {
            double straal = honk() > 0 ? honk() : RONDJE;
            double a = random.nextDouble() * Math.PI * 2;
            double r = random.nextDouble() * straal;
            // thuis has already been set by tick(). The point lies up to straal blocks out and 0
            // to 2 blocks up.
            doel = thuis.add(Math.cos(a) * r, random.nextDouble() * 2.0, Math.sin(a) * r);
        }
        // Keeps this target for 30 to 69 ticks unless reached earlier.
        nieuwDoelOver = 30 + random.nextInt(40);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;
        if (thuis == null) thuis = position();
        vliegt = false;
        // While frozen, velocity is cleared every tick so nothing drifts.
        if (stil() || isNoAi()) {
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        // Huisdier? Dan regelt huisdier() de beweging.
        if (eigenaar != null && huisdier()) return;
        Player speler = nieuwsgierigNaar();
        // Te dichtbij, of heel soms zomaar: schiet weg van de speler, schuin omhoog.
        if (!schietWeg() && speler != null
                && (distanceTo(speler) < TE_DICHTBIJ || random.nextInt(400) == 0)) {
            // Horizontal direction away from the player; y is dropped.
            Vec3 weg = position().subtract(speler.position()).multiply(1, 0, 1);
            // A player straight above or below gives a near-zero vector, which cannot be
            // normalized, so +x is used.
            weg = weg.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : weg.normalize();
            doel = position().add(weg.scale(7.0)).add(0, 1.5, 0);
            wegTot = tickCount + wezen.duur("schiet_weg");
            // Rests 100 to 199 ticks before approaching players again.
            rustTot = tickCount + 100 + random.nextInt(100);
            nieuwDoelOver = 30;
            zetAnimatie("schiet_weg");
        }
        // The decrement is skipped when doel is null. While fleeing no new target is picked, so
        // the flee point is kept until the flee ends.
        if (doel == null || --nieuwDoelOver <= 0 || position().distanceToSqr(doel) < 0.3) {
            if (!schietWeg()) kiesDoel(speler);
        }
        // doel is non-null here, because schietWeg() only becomes true together with a flee
        // target.
        Vec3 stap = doel.subtract(position());
        double snel = schietWeg() ? WEG : SNEL;
        // Caps the step: a target 2 blocks away gives a 0.16 step, or 0.55 while fleeing.
        if (stap.length() > snel) stap = stap.normalize().scale(snel);
        // Een klein extra wiebeltje op en neer.
        stap = stap.add(0, Math.sin(tickCount * 0.3) * 0.02, 0);
        move(MoverType.SELF, stap);
        // Movement comes only from move(). Clearing velocity keeps leftover motion from adding to
        // the next tick.
        setDeltaMovement(Vec3.ZERO);
        // Kijkt naar de speler als hij nieuwsgierig is, anders in de vliegrichting.
        if (speler != null && !schietWeg() && rustTot <= tickCount) {
            kijkLangs(speler.position().subtract(position()));
        } else {
            kijkLangs(stap);
        }
        // Counts as flying only above about 0.01 block per tick.
        vliegt = stap.lengthSqr() > 1.0E-4;
    }

    /**
     * Beweging als huisdier: fladdert rond het hoofd van z'n baasje.
     * Returnt `true` als de tick daarmee afgehandeld is - en dan slaat het gewone doel-zoeken over.
     */
    private boolean huisdier() {
        ServerPlayer baas = baasje();
        if (baas == null) {
            // Baasje niet op de server? Wacht dan ter plekke.
            if (eigenaar != null
                    && level().getServer() != null
                    && level().getServer().getPlayerList().getPlayer(eigenaar) == null) {
                setDeltaMovement(Vec3.ZERO);
                return true;
            }
            return false;
        }
        if (!Libelkonijnguh.isVan(baas, this)) {
            // Hoort hij niet meer bij z'n baasje, dan verdwijnt hij.
            discard();
            return true;
        }
        if (Libelkonijnguh.blijft(baas)) return false; // blijft: gewoon rondzweven rond de basis

        // Same value as KWIJT.
        if (distanceTo(baas) > 20.0) {
            // Te ver achter: spring naar z'n baasje.
            Vec3 bij = baas.getEyePosition().add(0, 0.3, 0);
            snapTo(bij.x, bij.y, bij.z, getYRot(), 0);
            // The base jumps along, so a later "blijven" hovers around the new spot.
            thuis = position();
        }
        if (doel == null || --nieuwDoelOver <= 0 || position().distanceToSqr(doel) < 0.3) {
            // Nieuw doel rond het hoofd van z'n baasje.
            double a = random.nextDouble() * Math.PI * 2;
            // Radius 1.6 around the owner's eyes, 0.1 to 0.8 above them.
            doel = baas.getEyePosition().add(Math.cos(a) * 1.6, 0.1 + random.nextDouble() * 0.7,
                    Math.sin(a) * 1.6);
            // A new target every 20 to 49 ticks at most.
            nieuwDoelOver = 20 + random.nextInt(30);
        }
        Vec3 stap = doel.subtract(position());
        // Beyond 4 blocks he moves at 0.33 per tick, about twice SNEL.
        double snel = distanceTo(baas) > 4 ? 0.33 : SNEL; // sneller als hij achterop raakt
        if (stap.length() > snel) stap = stap.normalize().scale(snel);
        move(MoverType.SELF, stap.add(0, Math.sin(tickCount * 0.3) * 0.02, 0));
        setDeltaMovement(Vec3.ZERO);
        // Meestal in de vliegrichting, soms naar z'n baasje.
        kijkLangs(random.nextInt(3) == 0 ? baas.position().subtract(position()) : stap);
        vliegt = stap.lengthSqr() > 1.0E-4;
        // Keeps the base under him, so switching to "blijven" hovers where he is.
        thuis = position(); // de basis schuift mee

        return true;
    }

    /**
     * Z'n baasje klikt: met shift wisselt hij tussen blijven en meegaan,
     * anders schiet hij even weg met een praatje.
     */
    @Override
    public net.minecraft.world.InteractionResult mobInteract(
            Player player, net.minecraft.world.InteractionHand hand) {
        // Only the owner's main-hand click on the server is handled here. Others go to the parent.
        if (eigenaar != null
                && eigenaar.equals(player.getUUID())
                && hand == net.minecraft.world.InteractionHand.MAIN_HAND
                && !level().isClientSide()
                && player instanceof ServerPlayer sp) {
            if (sp.isShiftKeyDown()) {
                boolean blijf = Libelkonijnguh.wisselBlijf(sp);
                zetAnimatie("praat");
                nl.qualero.guhs.quest.GuhQuests.say(
                        sp,
                        this,
                        "quest.guhs.einde2_geestmodellen.praatje.huisdier." + (blijf ? "blijf" : "mee"));
            } else {
                zetAnimatie("schiet_weg");
                nl.qualero.guhs.quest.GuhQuests.say(
                        sp, this, "quest.guhs.einde2_geestmodellen.praatje.huisdier." + random.nextInt(2));
            }
            // Consumes the click whether or not shift was held.
            return net.minecraft.world.InteractionResult.SUCCESS;
        }
        return super.mobInteract(player, hand);
    }

    // Het baasje wordt bewaard.
    @Override
    public void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput tag) {
        super.addAdditionalSaveData(tag);
        // Stored as a string. With no owner the key is left out, and reading then yields null.
        if (eigenaar != null) tag.putString("Eigenaar", eigenaar.toString());
    }

    // UUID via een String; een ongeldige waarde telt als geen baasje.
    @Override
    public void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput tag) {
        super.readAdditionalSaveData(tag);
        String e = tag.getStringOr("Eigenaar", "");
        try {
            eigenaar = e.isEmpty() ? null : UUID.fromString(e);
        } catch (IllegalArgumentException ex) {
            eigenaar = null;
        }
    }

    @Override
    protected boolean isBezig() {
        return vliegt || (!stil() && !isNoAi());
    }
}
