package nl.qualero.guhs.feature.park.plek;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vogels.Vogeltje;
import nl.qualero.guhs.quest.GuhAdvancements;

/**
 * De Duifguhtjes van <b>Park B</b>. Ze fladderen rond spelers met voer in de hand en strijken neer
 * bij gestrooide kruimels.
 */
public class DuifguhtjeEntity extends Vogeltje {

    /** Binnen dit bereik lokt een speler met voer in de hand een Duifguhtje. */
    public static final double VOER_ZICHT = 10.0;
    /** Hoe ver van de plek waar voer gestrooid is een Duifguhtje neerstrijkt. */
    public static final int VOER_STRAAL = 2;

    /**
     * Countdown in ticks to the next coo. It runs down both while sitting and while flying, and
     * every koer() resets it.
     */
    private int koerTijd = 100;

    public DuifguhtjeEntity(EntityType<? extends Vogeltje> type, Level level) {
        super(type, level);
    }

    @Override
    public String naam() {
        return "duifguhtje";
    }

    @Override
    protected double vliegSnelheid() {
        return 0.3;
    }

    @Override
    public boolean lekker(net.minecraft.world.item.ItemStack stack) {
        return stack.is(PlekB.KRUIMELS.get())
                || stack.is(net.minecraft.world.item.Items.BREAD)
                || stack.is(net.minecraft.world.item.Items.WHEAT_SEEDS);
    }

    @Override
    protected net.minecraft.sounds.SoundEvent roep() {
        return PlekB.ROEKOE.get();
    }

    @Override
    public double schrikAfstand() {
        return 1.6;
    }

    @Override
    protected String[] extraActies() {
        return new String[]{"koer"};
    }

    /**
     * De dichtstbijzijnde levende speler (geen toeschouwer) binnen {@link #VOER_ZICHT} met voer in een
     * van beide handen, of {@code null}.
     */
    @Nullable
    public net.minecraft.world.entity.player.Player voerder() {
        net.minecraft.world.entity.player.Player best = null;
        // The search box is a cube grown by VOER_ZICHT on every side, so along a diagonal a feeder
        // can be further than 10 blocks away.
        for (var p : this.level().getEntitiesOfClass(net.minecraft.world.entity.player.Player.class,
                this.getBoundingBox().inflate(VOER_ZICHT),
                s -> !s.isSpectator() && s.isAlive())) {
            if (!lekker(p.getMainHandItem()) && !lekker(p.getOffhandItem())) {
                continue;
            }
            // The comparison is strict, so when two feeders are equally close the first one found
            // stays.
            if (best == null
                    || p.distanceToSqr(this) < best.distanceToSqr(this)) {
                best = p;
            }
        }
        return best;
    }

    /** Koert: nieuwe wachttijd, de 'koer'-animatie en het roepgeluid. */
    public void koer() {
        // nextInt(240) gives 0..239, so the next coo comes after 160 to 399 ticks.
        this.koerTijd = 160 + this.random.nextInt(240);
        this.triggerAnim("actie", "koer");
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                roep(), SoundSource.NEUTRAL, 0.7F, 0.9F + this.random.nextFloat() * 0.2F);
    }

    /**
     * Er is voer gestrooid: vlieg op als hij nog zit en zoek meteen een nieuwe landplek
     * ({@link #eigenLandplek}).
     */
    public void kom(BlockPos waar) {
        if (!vliegt()) {
            startVliegen(null, 1);
        }
        // Clears the current landing spot so that a spot chosen before the food appeared is not
        // kept.
        landplek = null;
        vliegTijd = 1;
    }

    @Override
    protected void zitStap() {
        if (--koerTijd <= 0) {
            koer();
        }
        // Af en toe pikken als er voer in de buurt ligt.
        @Nullable BlockPos voer = this.level() instanceof ServerLevel sl
                ? DuivenOma.voerplek(sl, this.blockPosition(), VOER_STRAAL + 2) : null;
        // Only on the ground, and on average once every 18 ticks while food is near.
        if (voer != null && this.onGround() && this.random.nextInt(18) == 0) {
            this.triggerAnim("actie", "peck");
            // One peck in four shows a heart, about once every 72 ticks.
            if (this.random.nextInt(4) == 0 && this.level() instanceof ServerLevel sl) {
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.HEART,
                        this.getX(), this.getY() + this.getBbHeight() + 0.1, this.getZ(),
                        1, 0.1, 0.1, 0.1, 0.0);
            }
        }
        // Elke halve seconde kijken of iemand voer in de hand heeft; dan opvliegen.
        if (this.tickCount % 10 == 0 && voerder() != null) {
            startVliegen(null, 160);
        }
    }

    /** Cirkelt rond de voerder zolang die er is; zonder voerder gewoon vliegen. */
    @Override
    protected boolean vliegStap() {
        net.minecraft.world.entity.player.Player voerder = voerder();
        if (voerder == null) {
            // Returning false hands the step back to normal flight.
            return false;
        }
        // Niet landen zolang er een voerder is.
        this.landplek = null;
        // Keeps at least 60 ticks of flight left, so the bird does not land while circling.
        this.vliegTijd = Math.max(this.vliegTijd, 60);
        // Hoek en straal per duif verschillend, zodat ze niet op elkaar vliegen.
        double hoek = this.tickCount * 0.09 + this.getId() * 1.9;
        // id % 3 gives radii of 1.3, 1.65 or 2.0 blocks.
        double straal = 1.3 + (this.getId() % 3) * 0.35;
        // The target bobs between 1.1 and 1.9 blocks above the feeder's position.
        this.stuur(voerder.position().add(Math.cos(hoek) * straal,
                1.5 + 0.4 * Math.sin(this.getId() + this.tickCount * 0.15),
                Math.sin(hoek) * straal), vliegSnelheid());

        if (--koerTijd <= 0) {
            koer();
        }
        return true;
    }

    /** Landt bij gestrooid voer in de buurt; ligt er geen voer, dan geen eigen landplek. */
    @Override
    @Nullable
    protected BlockPos eigenLandplek() {
        if (this.level() instanceof ServerLevel sl) {
            // A wider reach (VOER_STRAAL + 18 = 20) than for pecking, so birds called by strooi
            // from up to 20 blocks away still find the food.
            @Nullable BlockPos voer = DuivenOma.voerplek(sl, this.blockPosition(), VOER_STRAAL + 18);
            if (voer == null) {
                return null;
            }
            // At most 10 random tries. If all fail, the bird has no landing spot of its own.
            for (int i = 0; i < 10; i++) {
                // The offset is -2..2 on each axis, a 5 by 5 square around the food.
                int x = voer.getX() + this.random.nextInt(VOER_STRAAL * 2 + 1) - VOER_STRAAL;
                int z = voer.getZ() + this.random.nextInt(VOER_STRAAL * 2 + 1) - VOER_STRAAL;
                BlockPos top = new BlockPos(x, this.level().getHeight(
                        Heightmap.Types.MOTION_BLOCKING, x, z), z);
                // Niet te ver boven of onder het voer.
                if (Math.abs(top.getY() - voer.getY()) <= 3 && magLanden(top)) {
                    return top;
                }
            }
            return null;
        }
        return null;
    }

    @Override
    protected void geland(BlockPos plek) {
        this.triggerAnim("actie", "peck");
    }

    @Override
    protected void gevoerd(ServerPlayer player, ItemStack stack) {
        // Feeding also resets the coo countdown.
        koer();
        player.sendOverlayMessage(Component.translatable("gui.guhs.parkb.duif.gevoerd")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        GuhAdvancements.grant(player, "parkb_duif_gevoerd");
    }

    @Nullable
    public Vec3 vliegDoel() {
        return this.doel;
    }
}
