package nl.qualero.guhs.feature.vadsrijk.zone5.wezens.mob;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Getallen;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootBundel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.Z5WezensApi;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;

/**
 * Oefenwezens:
 *
 * <ul>
 *   <li>{@link Sparringridder} — begint pas na een <strong>aanklik</strong> een oefengevecht met
 *   de speler: hij blokt af en toe en zwaait met een getelegrafeerde klap. Wie hem tot de vloer
 *   van zijn vads brengt wint; wie te vaak geraakt wordt of wegloopt verliest.</li>
 *   <li>{@link BezetenOefenpop} — staat stil (houding 9) tot een speler binnen ~5 blokken komt,
 *   valt dan aan en slaat af en toe rondom zich met een draai. Zonder doel wordt hij na een
 *   tijdje weer stil.</li>
 * </ul>
 */
public final class Proef {

    private Proef() {
    }

    /**
     * De <strong>Sparringridder</strong> — vredelievend: een aanklik start een sparsessie, en hij
     * doet geen echte schade.
     */
    public static class Sparringridder extends Z5Wezen {

        /** Maximale duur van een sparsessie (ticks). */
        public static final int DUUR = 1800;
        /** Aantal kussenklappen waarna de speler de sessie verliest. */
        public static final int PLUIMPJES = 3;
        /** Houding-ids voor de animaties. */
        public static final int BLOK = 1, SWING = 2, BUIG = 3;

        /** Wie er aan het sparren is; {@code null} = niemand. */
        private @Nullable UUID partner;
        private int t;            //totale spar-tijd
        private int swing = -1, blok = -1;   //actie-timers (>=0 = bezig)
        private int swingPauze = 60, blokPauze = 140;
        private int pluimpjes;
        private int buig = -1; //buiging bij winst
        private Vec3 swingRichting = Vec3.ZERO;

        /** Hoe vaak een speler van hem won / van hem verloor. */
        public int gewonnen, verloren;

        public Sparringridder(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override
        public String naam() {
            return "sparringridder";
        }

        @Override
        public Z5Wezen.Soort soort() {
            return Z5Wezen.Soort.GUH;
        }

        @Override
        public Element standaardElement() {
            return Element.ROZE;
        }

        @Override
        protected double basisVads(int l) {
            return vads5(40, l);
        }

        @Override
        protected double basisSchade(int l) {
            // This pairs with krijgSchade: sparring never truly harms either side.
            return 0;     //Doet geen enkele schade
        }

        @Override
        public int xp() {
            return 0;
        }

        @Override
        public @Nullable String lootTabel() {
            return null;
        }

        @Override
        protected SoundEvent piepGeluid() {
            return SoundEvents.WOOL_HIT;
        }

        @Override
        protected String houdingAnim(int houding) {
            return houding == BLOK ? "blok" : houding == SWING ? "mik" : houding == BUIG ? "buig" : null;
        }

        @Override
        protected void registerGoals() {
            //Alleen drijven en rondkijken; bewegen tijdens het sparren gebeurt in tick().
            goalSelector.addGoal(0, new FloatGoal(this));
            goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
            goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        }

        /**
         * Left empty so that goals and other code can never give him a target.
         */
        @Override
        public void setTarget(@Nullable LivingEntity target) {
            //Geen "doelwit" — hij is geen vijand.
        }

        @Override
        public boolean isPushable() {
            return false;
        }

        /** De speler die nu aan het sparren is. */
        public @Nullable UUID partner() {
            return partner;
        }

        /** Is hij op dit moment aan het blokken? */
        public boolean blokt() {
            return blok >= 0;
        }

        @Override
        protected InteractionResult mobInteract(Player player, InteractionHand hand) {
            if (hand != InteractionHand.MAIN_HAND || !(player instanceof ServerPlayer sp) || !(level() instanceof ServerLevel sl)) {
                return InteractionResult.PASS;
            }
            // The click is still consumed so the other player only sees the busy message.
            if (partner != null && !partner.equals(sp.getUUID())) {
                sp.sendOverlayMessage(Component.translatable("vadsrijk.z5wezens.sparren.bezet").withStyle(ChatFormatting.GOLD));
                return InteractionResult.SUCCESS_SERVER;
            }
            // A click from the current partner during a session does nothing. Only a free,
            // non-bowing knight starts a session from a click.
            if (partner == null && buig < 0) {
                begin(sl, sp);
            }
            return InteractionResult.SUCCESS_SERVER;
        }

        /** Start (of herstart) een sparringsessie met {@code p}. */
        public void begin(ServerLevel sl, ServerPlayer p) {
            // Every counter and pause is reset here, so the values the fields start with are
            // replaced as soon as a session begins.
            partner = p.getUUID();
            t = 0;
            pluimpjes = 0;
            swing = blok = -1;
            swingPauze = 50;
            blokPauze = 130;
            heal(maxVads());
            zetHouding(0);
            Tips.toon(p, "vadsrijk.z5wezens.tip.sparringridder");
            p.sendSystemMessage(Component.translatable("vadsrijk.z5wezens.sparren.start").withStyle(ChatFormatting.LIGHT_PURPLE));
            sl.playSound(null, blockPosition(), SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.NEUTRAL, 1f, 1.4f);
        }

        private @Nullable ServerPlayer partnerSpeler(ServerLevel sl) {
            return partner != null && sl.getPlayerByUUID(partner) instanceof ServerPlayer p && p.isAlive() ? p : null;
        }

        /**
         * Alleen de sparpartner kan hem raken. Tijdens een blok doet een klap niets; wie zijn vads
         * tot 5% van het maximum brengt, wint de sessie.
         */
        @Override
        public void krijgSchade(double hoeveelheid, @Nullable LivingEntity bron) {
            if (geplofd() || !(level() instanceof ServerLevel sl)) {
                return;
            }
            // Hits from anyone other than the partner, including hits without a source, never
            // change vads.
            if (partner == null || bron == null || !partner.equals(bron.getUUID())) {
                if (bron instanceof ServerPlayer p) {
                    p.sendOverlayMessage(Component.translatable("vadsrijk.z5wezens.sparren.eerst_klikken").withStyle(ChatFormatting.LIGHT_PURPLE));
                }
                return;
            }
            if (blokt()) {
                Getallen.tekst(sl, getX(), getY() + getBbHeight() + 0.4, getZ(),
                        Component.translatable("vadsrijk.z5wezens.sparren.geblokt"), 0.8f);
                sl.playSound(null, blockPosition(), SoundEvents.SHIELD_BLOCK.value(), SoundSource.NEUTRAL, 1f, 1.3f);
                return;
            }
            //Hij gaat nooit dood: onder de vloer blijft hij op de vloer staan en wint de speler.
            double vloer = maxVads() * 0.05;
            // The floor is 5% of maximum vads, and a hit that would reach it ends the session as a
            // win instead of lowering vads further. For example, with 400 maximum vads the floor
            // is 20; at 50 vads a hit of 35 would leave 15, so vads is set to 20 and the player
            // wins.
            if (vads() - hoeveelheid <= vloer) {
                // The amount is negative whenever vads is above the floor, so heal lowers vads to
                // exactly the floor.
                heal(vloer - vads());
                if (bron instanceof ServerPlayer p) {
                    gewonnen(sl, p);
                }
                return;
            }
            heal(-hoeveelheid);
            hurtTime = 10;
            sl.broadcastEntityEvent(this, (byte) 2);
            if (bron instanceof ServerPlayer p) {
                Getallen.toon(sl, this, hoeveelheid, false, Element.ROZE, 1.0);
            }
        }

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || !(level() instanceof ServerLevel sl)) {
                return;
            }
            if (buig >= 0) {
                getNavigation().stop();
                // A bow set to 50 lasts 51 ticks. During the bow mobInteract does not start a
                // session, and the bow ends with a full heal.
                if (buig-- == 0) {
                    zetHouding(0);
                    heal(maxVads());
                }
                return;
            }
            if (partner == null) {
                //Zonder partner geneest hij af en toe volledig.
                if (tickCount % 40 == 0 && vads() < maxVads()) {
                    heal(maxVads());
                }
                return;
            }
            ServerPlayer p = partnerSpeler(sl);
            // Short-circuiting means t only counts ticks where the partner is present and within
            // 16 blocks. The session ends on tick DUUR + 1, which is 1801 ticks.
            if (p == null || p.distanceTo(this) > 16 || ++t > DUUR) {
                //Partner weg, te ver weg, of de tijd is om.
                if (p != null) {
                    verloren(sl, p, "weg");
                } else {
                    stop();
                }
                return;
            }
            lookAt(p, 30, 30);
            double afstand = p.distanceTo(this);
            //------ Plaatsing: op sparafstand blijven. ------
            if (swing < 0 && blok < 0) {
                // He only re-paths every 10 ticks while farther than 3.2 blocks. Between 1.6 and
                // 3.2 blocks any current path keeps running.
                if (afstand > 3.2 && tickCount % 10 == 0) {
                    getNavigation().moveTo(p, 0.9);
                } else if (afstand < 1.6) {
                    getNavigation().stop();
                }
            }
            //------ Blok ------
            if (blok >= 0) {
                // A block set to 30 lasts 31 ticks. Hits are ignored for as long as blok >= 0.
                if (blok-- == 0) {
                    zetHouding(0);
                }
                if (blok > 0 && blok % 5 == 0) {
                    sl.sendParticles(new DustParticleOptions(0xFF5FC8, 1.2f), getX() + swingVoor().x * 0.8,
                            getY() + 1.1, getZ() + swingVoor().z * 0.8, 3, 0.2, 0.3, 0.2, 0);
                }
            }
            //------ Zwaai: aan het eind van de telegraaf raakt hij wie in de strook staat. ------
            if (swing >= 0) {
                getNavigation().stop();
                // With the post-decrement, the hit resolves when the counter reads 0 and then
                // leaves swing at -1. zwaaiNu relies on this by setting swing to 0.
                if (swing-- == 0) {
                    zetHouding(0);
                    speel("aanval");
                    sl.playSound(null, blockPosition(), SoundEvents.WOOL_PLACE, SoundSource.NEUTRAL, 1.4f, 1.2f);
                    sl.sendParticles(ParticleTypes.CLOUD, getX() + swingRichting.x * 2, getY() + 1.0,
                            getZ() + swingRichting.z * 2, 10, 1.0, 0.3, 1.0, 0.02);
                    // The length of 4.5 and width of 2.6 must stay equal to the telegraphed line,
                    // or the warning will not match the hit area.
                    if (inStrook(position(), swingRichting, 4.5, 2.6, p.position())) {
                        pluimpjes++;
                        Getallen.tekst(sl, p.getX(), p.getY() + 2.2, p.getZ(),
                                Component.translatable("vadsrijk.z5wezens.sparren.kussenklap", pluimpjes, PLUIMPJES),
                                0.9f);
                        duw(p, swingRichting.scale(0.6).add(0, 0.25, 0));
                        if (pluimpjes >= PLUIMPJES) {
                            verloren(sl, p, "klappen");
                        }
                    }
                }
                // No new action is planned while a swing is running.
                return;
            }
            //------ Volgende blok of zwaai plannen. ------
            if (--blokPauze <= 0) {
                // The next block comes 130 to 169 ticks later.
                blokPauze = 130 + getRandom().nextInt(40);
                blok = 30;
                zetHouding(BLOK);
            } else if (--swingPauze <= 0 && afstand < 5) {
                // The next swing comes 55 to 69 ticks later.
                swingPauze = 55 + getRandom().nextInt(15);
                // 16 matches the telegraph duration below, so the hit lands on the tick after the
                // line disappears. The direction is fixed now, so stepping out of the strip avoids
                // the hit.
                swing = 16;
                swingRichting = richting(position(), p.position());
                zetHouding(SWING);
                Telegraaf.lijn(sl, position(), position().add(swingRichting.scale(4.5)), 2.6, 16, 0xFF2A2A);
            }
        }

        /** De richting waarin hij kijkt. */
        private Vec3 swingVoor() {
            return voor();
        }

        /** Beëindig de sessie en genees volledig. */
        private void stop() {
            partner = null;
            swing = blok = -1;
            zetHouding(0);
            heal(maxVads());
        }

        /**
         * Laat de zwaai zonder telegraaf in de volgende tick uitvoeren, gericht op de huidige
         * partner.
         */
        public void zwaaiNu(ServerLevel sl) {
            ServerPlayer p = partnerSpeler(sl);
            if (p != null) {
                swingRichting = richting(position(), p.position());
                // The strike resolves on the next tick, without any telegraph, in the direction of
                // the partner's position at this moment.
                swing = 0;
            }
        }

        private void verloren(ServerLevel sl, ServerPlayer p, String waarom) {
            verloren++;
            p.sendSystemMessage(Component.translatable("vadsrijk.z5wezens.sparren.verloren." + waarom).withStyle(ChatFormatting.GOLD));
            stop();
        }

        /**
         * stop() must come before the bow, because it resets the pose to 0 and would cancel BUIG.
         */
        private void gewonnen(ServerLevel sl, ServerPlayer p) {
            gewonnen++;
            stop();
            buig = 50;
            zetHouding(BUIG);
            speel("aanval");
            sl.sendParticles(ParticleTypes.HEART, getX(), getY() + getBbHeight() + 0.3, getZ(), 6, 0.4, 0.3, 0.4, 0);
            sl.sendParticles(new DustParticleOptions(0xFFD62A, 1.4f), getX(), getY() + 1, getZ(), 30, 0.8, 0.8, 0.8, 0);
            sl.playSound(null, blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.NEUTRAL, 0.8f, 1.5f);
            //Overwinningen per speler tellen
            CompoundTag extra = Spelers.data(p).extra("z5wezens");
            // The count is stored per player and starts at 0 when absent. A count of 1 guarantees
            // loot below.
            int aantal = extra.getIntOr("sparren", 0) + 1;
            extra.putInt("sparren", aantal);
            Spelers.opgeslagen(p);
            p.sendSystemMessage(Component.translatable("vadsrijk.z5wezens.sparren.gewonnen", aantal)
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            //XP, en loot: altijd bij de eerste overwinning, daarna met 30% kans.
            Spelers.geefXpDoel(p, xp5(6), "sparren", ZonePoort.zoneTop(5));
            LootTabel tabel = LootTabellen.van("z5wezens:sparren");
            if (tabel != null && (aantal == 1 || getRandom().nextDouble() < 0.3)) {
                LootBundel.laatVallen(p, position().add(0, 0.8, 0),
                        tabel.rol(Math.max(56, mobLevel()), getRandom()), 0);
            }
            Z5WezensApi.gespard(p, aantal);
        }
    }

    /**
     * De <strong>Bezeten oefenpop</strong> — staat stil tot een speler binnen ~5 blokken komt,
     * valt dan aan en slaat af en toe met een draai rondom zich.
     */
    public static class BezetenOefenpop extends Z5Wezen {

        /** Houding-id voor de draai. */
        public static final int DRAAI = 1;

        /** Aftelling tot de draaiklap (>=0 = bezig). */
        private int draai = -1;
        /** Ticks tot de volgende draai. */
        private int draaiPauze = 80;
        /** Ticks zonder geldig doel; daarna wordt hij weer stil. */
        private int verveeld;

        public BezetenOefenpop(EntityType<? extends Monster> type, Level level) {
            super(type, level);
            // He starts in pose 9, the still pose.
            zetHouding(9);
        }

        @Override
        public String naam() {
            return "bezeten_oefenpop";
        }

        @Override
        public Z5Wezen.Soort soort() {
            return Z5Wezen.Soort.GRAUW;
        }

        @Override
        protected double basisVads(int l) {
            return vads5(46, l);
        }

        @Override
        protected double basisSchade(int l) {
            return schade5(8, l);
        }

        @Override
        public double aggroBereik() {
            return 5;
        }

        @Override
        protected SoundEvent piepGeluid() {
            return SoundEvents.WOOL_HIT;
        }

        @Override
        protected String houdingAnim(int houding) {
            return houding == 9 ? "stil" : houding == DRAAI ? "draai" : null;
        }

        @Override
        protected void registerGoals() {
            standaardDoelen(1.0, true);
        }

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || isNoAi() || stil() || !(level() instanceof ServerLevel sl)) {
                return;
            }
            if (verborgen()) {
                getNavigation().stop();
                setDeltaMovement(0, getDeltaMovement().y, 0);
                //Stilstaan tot een speler dichtbij komt of hij een spelersdoel heeft.
                Player p = sl.getNearestPlayer(this, 5);
                // Creative and spectator players do not wake him. An existing player target wakes
                // him at any distance.
                if ((p != null && !p.isCreative() && !p.isSpectator()) || getTarget() instanceof Player) {
                    zetHouding(0);
                    speel("aanval");
                    zegBoven(sl, "oefenpop.wakker");
                    sl.sendParticles(new DustParticleOptions(0x9A9AA6, 1.4f), getX(), getY() + 1.2, getZ(), 20, 0.4, 0.6, 0.4, 0);
                    // An existing target is kept, and the nearby player only becomes the target
                    // when there is none.
                    if (p != null && getTarget() == null) {
                        setTarget(p);
                    }
                    verveeld = 0;
                }
                return;
            }

            LivingEntity doel = getTarget();
            if (!geldig(doel)) {
                // A spin that is still counting down is dropped when the target is lost.
                if (draai >= 0) {
                    draai = -1;
                    zetHouding(0);
                }
                // After 300 ticks without a valid target he returns to pose 9, but never in the
                // middle of a spin. The counter keeps rising after that.
                if (++verveeld > 300 && draai < 0) {
                    //Te lang zonder doel: terug naar houding 9.
                    zetHouding(9);
                }
                return;
            }
            verveeld = 0;

            if (draai >= 0) {
                //Stilstaan tijdens de draai; aan het eind een klap rondom.
                getNavigation().stop();
                if (draai-- == 0) {
                    zetHouding(0);
                    sl.playSound(null, blockPosition(), SoundEvents.WOOL_BREAK, SoundSource.HOSTILE, 1.4f, 0.6f);
                    sl.sendParticles(ParticleTypes.SWEEP_ATTACK, getX(), getY() + 1.0, getZ(), 6, 1.6, 0.2, 1.6, 0);
                    // The 3.2 radius must stay equal to the telegraphed circle.
                    klapRond(position(), 3.2, 1.6, Schade.Soort.MELEE, "oefenpop_draai");
                }
                return;
            }
            // draaiPauze keeps counting down while the target is 5 or more blocks away. An overdue
            // spin then starts as soon as the target comes within 5.
            if (--draaiPauze <= 0 && distanceTo(doel) < 5) {
                // The next spin comes 120 to 159 ticks later.
                draaiPauze = 120 + getRandom().nextInt(40);
                // 20 matches the circle telegraph duration. The hit resolves on the 21st tick.
                draai = 20;
                zetHouding(DRAAI);
                Telegraaf.cirkel(sl, position(), 3.2, 20, 0xFF2A2A);
            }
        }
    }
}
