/*
 * Defines the book-themed creatures as nested subclasses of Z9Wezen. Each one overrides its stats
 * and sound, and a gevecht method that runs one step of its fight logic per call. Most follow the
 * same cycle: while no attack is pending, pauze is decremented. Once it reaches zero with the
 * target in range, the creature draws a telegraph effect, stores its aim and sets laden. Later
 * calls count laden down, and the attack resolves on the call where it hits zero. Because pauze
 * only changes outside that pending phase, cooldowns tick only between attacks.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.wezens.mob;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.KernPayloads;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.zone9.wezens.VlekPayload;
import nl.qualero.guhs.feature.vadsrijk.zone9.wezens.Z9Vfx;

/**
 * Zone 9 — wezens met een boekthema, elk met een eigen truc.
 */
public final class BoekWezens {

    /**
     * Private constructor: the class only groups the nested creature types and is never
     * instantiated.
     */
    private BoekWezens() {
    }

    /** Doornrank — grijpt met wortels onder de voeten van zijn doel en
     *  zwiept met doorns naar wie dichtbij staat. */
    public static class Doornrank extends Z9Wezen {
        /**
         * Aim of the thorn sweep, fixed when the windup starts, so the sweep follows that line
         * even if the target moves.
         */
        private Vec3 richting = Vec3.ZERO;
        /**
         * Spot where the roots erupt, taken from the target's feet when the root attack starts;
         * whoever stands there when grijp reaches zero is hit, not necessarily the original
         * target.
         */
        private Vec3 plek = Vec3.ZERO;
        /**
         * Cooldown for the root attack, separate from pauze; the first root attack needs at least
         * 120 calls with a target, later ones 150 to 189.
         */
        private int wortel = 120;
        /**
         * Calls left until the roots erupt; -1 and 0 both mean nothing is pending, since only
         * positive values enter the root branch.
         */
        private int grijp = -1;

        public Doornrank(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override
        public String naam() {
            return "doornrank";
        }

        @Override
        protected double hpBasis() {
            return 36.0;
        }

        @Override
        protected double klapBasis() {
            return 6.2;
        }

        @Override
        protected double xpGewicht() {
            return 1.1;
        }

        @Override
        protected SoundEvent piepGeluid() {
            return SoundEvents.AZALEA_LEAVES_STEP;
        }

        @Override
        protected void gevecht(ServerLevel sl, @Nullable LivingEntity d) {
            if (grijp > 0) { // wortels komen omhoog op de gemarkeerde plek
                if (--grijp == 0) {
                    // Resolved once, on the call where grijp drops to zero; each player within 1.8
                    // of plek takes the hit and PLAKKERIG, the same radius the telegraph circle
                    // showed.
                    for (Player p : spelersRond(plek, 1.8)) {
                        klap(p, 0.6, Schade.Soort.MAGIE, "wortel");
                        Statussen.geef(p, Status.PLAKKERIG, 50, 0.4, this);
                        zeg(sl, "wortel");
                    }
                    sl.sendParticles(ParticleTypes.COMPOSTER, plek.x, plek.y + 0.4, plek.z, 14, 0.5, 0.4, 0.5, 0.02);
                    sl.playSound(null, plek.x, plek.y, plek.z, SoundEvents.ROOTS_BREAK, SoundSource.HOSTILE, 1.2F,
                            0.8F);
                }
                // Returning here freezes wortel and pauze during the 22-call root windup and keeps
                // the sweep from starting meanwhile.
                return;
            }
            if (laden > 0) {
                if (--laden == 0) {
                    speel("uithaal");
                    for (Player p : inKegel(richting, 4.4, 0.4)) {
                        klap(p, 1.3, Schade.Soort.MELEE, "zwiep");
                        duw(p, 0.6, 0.25);
                    }
                    sl.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 1.0F,
                            0.7F);
                }
                return;
            }
            if (d == null) {
                return;
            }
            // Short-circuit evaluation decrements wortel on every call with a target, and it stays
            // at or below zero until the target is within 9 and visible; when the check fails the
            // else branch runs in the same call. Example: wortel 1 and target at 12 blocks gives
            // wortel 0, the root check fails, and pauze is decremented instead.
            if (--wortel <= 0 && distanceTo(d) < 9.0F && hasLineOfSight(d)) {
                wortel = 150 + getRandom().nextInt(40);
                grijp = 22;
                plek = voetVan(d);
                speel("speciaal");
                Z9Vfx.cirkel(sl, plek, 1.8, 22, 0xA040FF);
            } else if (--pauze <= 0 && distanceTo(d) < 4.2) {
                pauze = 90 + getRandom().nextInt(30);
                laden = 18;
                richting = naar(d);
                kijk(richting);
                Z9Vfx.kegel(sl, position(), richting, 4.4, 130.0, 18, 0xFF2A2A);
            }
        }
    }

    /** Kabouter — stampt om zich heen; onder de helft van zijn leven
     *  wordt hij boos, sneller en stampt hij vaker. */
    public static class Kabouter extends Z9Wezen {
        /**
         * Set once when life falls below half and never cleared, so the rage effects fire a single
         * time per Kabouter.
         */
        private boolean boos;

        public Kabouter(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override
        public String naam() {
            return "kabouter";
        }

        @Override
        protected double hpBasis() {
            return 31.0;
        }

        @Override
        protected double klapBasis() {
            return 6.0;
        }

        @Override
        protected SoundEvent piepGeluid() {
            return SoundEvents.VILLAGER_NO;
        }

        @Override
        protected void gevecht(ServerLevel sl, @Nullable LivingEntity d) {
            // There is no early return here, so the rage check below also runs on every call
            // during the stamp windup.
            if (laden > 0) {
                if (--laden == 0) {
                    // The stamp is centred on where the Kabouter stands when laden reaches zero,
                    // not where the target was at the start of the windup.
                    Z9Vfx.golf(sl, position().add(0, 0.2, 0), 3.0, 0xFF2A2A);
                    for (Player p : spelersRond(position(), 3.0)) {
                        klap(p, 1.25, Schade.Soort.MELEE, "stamp");
                        duw(p, 0.5, 0.3);
                    }
                    sl.playSound(null, blockPosition(), SoundEvents.GENERIC_BIG_FALL, SoundSource.HOSTILE, 1.2F, 1.2F);
                }
            } else if (d != null && --pauze <= 0 && distanceTo(d) < 3.0F) {
                // Cooldown for the next stamp: 70 when boos, otherwise 95 to 124.
                pauze = boos ? 70 : 95 + getRandom().nextInt(30);
                laden = 18;
                getNavigation().stop();
                speel("speciaal");
                Z9Vfx.cirkel(sl, position(), 3.0, 18, 0xFF2A2A);
            }
            // Checked on each call with a target. Example: with maxVads 40, the switch happens on
            // the first call where vads is below 20. The speed effect lasts 400 ticks at amplifier
            // 1 and is not renewed.
            if (!boos && d != null && vads() < maxVads() * 0.5) {
                boos = true;
                zeg(sl, "boos");
                addEffect(new MobEffectInstance(MobEffects.SPEED, 400, 1, false, false));
                sl.sendParticles(ParticleTypes.ANGRY_VILLAGER, getX(), getY() + getBbHeight(), getZ(), 5, 0.4, 0.2,
                        0.4, 0.0);
                sl.playSound(null, blockPosition(), SoundEvents.VILLAGER_NO, SoundSource.HOSTILE, 1.4F, 0.7F);
            }
        }
    }

    /** Slaapmutswolf — de soezende zin. Zijn gaap slaat een slaapwolk
     *  neer op wie dichtbij komt; wie erin staat sukkelt vertraagd. */
    public static class Slaapmutswolf extends Z9Wezen {
        /** Tot daarhoe reikt de gaap. */
        public static final double BEREIK = 7.0;

        /**
         * Yawn direction, fixed in gaap and reapplied by kijk on every windup call, so the wolf
         * keeps facing it while laden counts down.
         */
        private Vec3 richting = Vec3.ZERO;
        /** Aantal voltooide gapen. */
        public int gegaapt;
        /** Aantal door de gaap geraakte spelers. */
        public int aangestoken;

        public Slaapmutswolf(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override
        public String naam() {
            return "slaapmutswolf";
        }

        @Override
        protected double hpBasis() {
            return 33.0;
        }

        @Override
        protected double klapBasis() {
            return 6.2;
        }

        @Override
        protected SoundEvent piepGeluid() {
            return SoundEvents.FOX_SLEEP;
        }

        @Override
        protected void gevecht(ServerLevel sl, @Nullable LivingEntity d) {
            if (laden > 0) {
                kijk(richting);
                if (--laden == 0) {
                    gegaapt++;
                    for (Player p : inKegel(richting, BEREIK, 0.64)) {
                        // Incremented once per player per yawn, so a player caught in two yawns
                        // counts twice.
                        aangestoken++;
                        // Slowness lasts 70 ticks at amplifier 2 and is added directly to the
                        // player.
                        p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 70, 2, false, true));
                        sl.sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY() + 1.7, p.getZ(), 3, 0.2, 0.1, 0.2,
                                0.01);
                    }
                    // Six cloud bursts, one per step of richting from 1 to 6, with spread 0.1·i so
                    // the cloud widens away from the wolf: at i = 6 the spread is 0.6
                    // horizontally.
                    for (int i = 1; i <= 6; i++) {
                        Vec3 q = position().add(richting.scale(i)).add(0, 1.2, 0);
                        sl.sendParticles(ParticleTypes.CLOUD, q.x, q.y, q.z, 3, 0.1 * i, 0.2, 0.1 * i, 0.01);
                    }
                }
                return;
            }
            if (d == null) {
                return;
            }
            // The starting range of 6.0 is shorter than BEREIK, 7.0, which both the drawn cone and
            // the hit use.
            if (--pauze <= 0 && distanceTo(d) < 6.0) {
                gaap(sl, d);
            }
        }

        /** Zet de gaap in: richt op het doel en toont de kegel waarin
         *  de slaapwolk straks neerslaat. */
        public void gaap(ServerLevel sl, LivingEntity d) {
            // Public, so other code can start a yawn directly; it sets the cooldown to 130–169 and
            // checks neither distance nor sight.
            pauze = 130 + getRandom().nextInt(40);
            laden = 24;
            richting = naar(d);
            kijk(richting);
            speel("uithaal");
            zeg(sl, "gaap");
            Z9Vfx.kegel(sl, position(), richting, BEREIK, 100.0, 24, 0xA040FF);
            sl.playSound(null, blockPosition(), SoundEvents.FOX_SNIFF, SoundSource.HOSTILE, 1.4F, 0.5F);
        }
    }

    /** Inktvlek — lobt een inktspat naar de voeten van zijn doel; wie
     *  geraakt wordt, krijgt een inktvlek op het scherm. Laat onderweg
     *  een inktspoor achter. */
    public static class Inktvlek extends Z9Wezen {
        /** Duur van de inktvlek op het scherm na een spat, in ticks. */
        public static final int VLEK = 50;

        /**
         * Landing spot of the splash, fixed at the target's feet in mik, so the splash lands there
         * even if the target has moved.
         */
        private Vec3 plek = Vec3.ZERO;
        /** Aantal bevlekte spelers. */
        public int vlekken;

        public Inktvlek(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override
        public String naam() {
            return "inktvlek";
        }

        @Override
        protected double hpBasis() {
            return 33.0;
        }

        @Override
        protected double klapBasis() {
            return 6.0;
        }

        @Override
        protected double xpGewicht() {
            return 1.1;
        }

        /** Inkt is water. */
        @Override
        public Element standaardElement() {
            return Element.WATER;
        }

        @Override
        protected SoundEvent piepGeluid() {
            return SoundEvents.SLIME_SQUISH;
        }

        @Override
        protected void gevecht(ServerLevel sl, @Nullable LivingEntity d) {
            // The trail appears on every eighth tickCount, only while horizontal speed squared
            // exceeds 0.0004 (speed above 0.02 per tick); it comes before the laden check, so it
            // continues during the windup.
            if (tickCount % 8 == 0 && getDeltaMovement().horizontalDistanceSqr() > 0.0004) {
                Z9Vfx.inkt(sl, position().subtract(0, 0.15, 0), 0.4, 2);
            }
            if (laden > 0) {
                if (--laden == 0) {
                    spat(sl);
                }
                return;
            }
            if (d == null) {
                return;
            }
            // Needs the target within 10 and visible; pauze stays at or below zero until then, so
            // the first call that qualifies fires at once.
            if (--pauze <= 0 && distanceTo(d) < 10.0F && hasLineOfSight(d)) {
                mik(sl, d);
            }
        }

        /** Het lobben: de cirkel op de grond markeert waar de spat
         *  straks neerkomt. */
        public void mik(ServerLevel sl, LivingEntity d) {
            // Public entry point: sets the cooldown to 85–119 and a 20-call windup, with no range
            // or sight check of its own.
            pauze = 85 + getRandom().nextInt(35);
            laden = 20;
            plek = voetVan(d);
            draaiNaar(d);
            speel("spuug");
            Z9Vfx.cirkel(sl, plek, 2.0, 20, 0xFF2A2A);
        }

        private void spat(ServerLevel sl) {
            // The arc starts at 0.8 of the body height and ends at plek, and the splash covers the
            // same 2.0 radius as the telegraph circle.
            Z9Vfx.boog(sl, position().add(0, getBbHeight() * 0.8, 0), plek, 2.0);
            Z9Vfx.inkt(sl, plek, 2.0, 26);
            for (Player p : spelersRond(plek, 2.0)) {
                klap(p, 1.1, Schade.Soort.AFSTAND, "spat");
                // Every Player in range takes the hit, but only ServerPlayer instances get the
                // screen stain and count toward vlekken.
                if (p instanceof ServerPlayer sp) {
                    vlekken++;
                    vlek(sp, VLEK);
                }
            }
            sl.playSound(null, plek.x, plek.y, plek.z, SoundEvents.SLIME_BLOCK_BREAK, SoundSource.HOSTILE, 1.3F,
                    0.8F);
        }

        /** Stuurt de speler een inktvlek voor het opgegeven aantal ticks. */
        public static void vlek(ServerPlayer p, int ticks) {
            // Send failures are swallowed so they never interrupt the fight logic; a null
            // connection skips the send entirely.
            try {
                if (p.connection != null) {
                    KernPayloads.stuur(p, new VlekPayload(ticks));
                }
            } catch (RuntimeException naastZeker) {
                // versturen mislukt: de vlek is niet belangrijk genoeg om op te falen
            }
        }
    }

    /** Ezelsoor — de stompe kop. Keert zich af en bokt achteruit naar
     *  wie te dichtbij komt, met een voelbare terugduw. */
    public static class Ezelsoor extends Z9Wezen {
        /**
         * Direction from the Ezelsoor toward its target, fixed in bok; it faces the opposite way
         * while the kick cone points along achter, so the kick lands behind it.
         */
        private Vec3 achter = Vec3.ZERO;
        /** Aantal uitgevoerde bokken. */
        public int gebokt;

        public Ezelsoor(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override
        public String naam() {
            return "ezelsoor";
        }

        @Override
        protected double hpBasis() {
            return 37.0;
        }

        @Override
        protected double klapBasis() {
            return 6.4;
        }

        @Override
        protected double xpGewicht() {
            return 1.15;
        }

        @Override
        protected SoundEvent piepGeluid() {
            return SoundEvents.DONKEY_ANGRY;
        }

        @Override
        protected void gevecht(ServerLevel sl, @Nullable LivingEntity d) {
            if (laden > 0) {
                // Reapplying the reversed facing on each call keeps the back turned toward the
                // stored direction for the whole windup.
                kijk(achter.scale(-1));
                laden--;
                // With laden starting at 24, the swing animation begins on the 16th call, leaving
                // 8 calls before the hit.
                if (laden == 8) {
                    speel("uithaal");
                }
                if (laden == 0) {
                    gebokt++;
                    zeg(sl, "bok");
                    for (Player p : inKegel(achter, 4.2, 0.45)) {
                        klap(p, 1.4, Schade.Soort.MELEE, "bok");
                        duw(p, 1.0, 0.4);
                    }
                    // Debris appears two steps of achter out, inside the kick cone.
                    snippers(sl, position().add(achter.scale(2)), 1.0);
                    sl.playSound(null, blockPosition(), SoundEvents.DONKEY_ANGRY, SoundSource.HOSTILE, 1.1F, 1.2F);
                }
            } else if (d != null && --pauze <= 0 && distanceTo(d) < 3.6) {
                // The 95–129 cooldown is set here, not in bok, so calling bok directly leaves
                // pauze unchanged.
                pauze = 95 + getRandom().nextInt(35);
                bok(sl, d);
            }
        }

        /** Zet de bok in: de ezel draait zijn achterkant naar het doel. */
        public void bok(ServerLevel sl, LivingEntity d) {
            // Public entry point that starts the 24-call windup and draws the 4.2 cone that the
            // kick in gevecht uses.
            laden = 24;
            achter = naar(d);
            kijk(achter.scale(-1));
            Z9Vfx.kegel(sl, position(), achter, 4.2, 120.0, 24, 0xFF2A2A);
        }
    }

    /** Zetfoutje — roept af en toe iets verkeerds en schiet een strook
     *  letters op zijn doel af. */
    public static class Zetfoutje extends Z9Wezen {
        /** Letters waaruit zijn uiterlijk gekozen wordt. */
        public static final String LETTERS = "gebsprtzah";
        /** Aantal verschillende zinnen dat hij kan roepen. */
        public static final int ROEPT = 6;
        /** Tot daarhoe de letters scheren. */
        private static final double LANG = 9.0;

        private Vec3 richting = Vec3.ZERO;
        /**
         * Cooldown for the shouted phrases, independent of pauze; the first shout needs 40 calls
         * with a target, later ones 160 to 279.
         */
        private int roep = 40;

        public Zetfoutje(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override
        public String naam() {
            return "zetfoutje";
        }

        /** De letter van dit exemplaar. */
        public char letter() {
            // The index comes from keus over the length of LETTERS, so the letter depends on what
            // keus returns for this creature.
            return LETTERS.charAt(keus(LETTERS.length()));
        }

        /** Het gezicht draagt zijn letter. */
        @Override
        public String look(boolean blij) {
            // Example: if letter() gives 'g', the result is "zetfoutje_g_blij" when blij is true
            // and "zetfoutje_g" otherwise.
            return "zetfoutje_" + letter() + (blij ? "_blij" : "");
        }

        @Override
        protected double hpBasis() {
            return 30.0;
        }

        @Override
        protected double klapBasis() {
            return 6.0;
        }

        @Override
        protected void gevecht(ServerLevel sl, @Nullable LivingEntity d) {
            // This runs before the laden check, so shouts continue during the windup; the key is
            // "verkeerd." plus 0 to ROEPT − 1, e.g. "verkeerd.3".
            if (d != null && --roep <= 0) {
                roep = 160 + getRandom().nextInt(120);
                zeg(sl, "verkeerd." + getRandom().nextInt(ROEPT));
            }
            if (laden > 0) {
                if (--laden == 0) {
                    Vec3 start = position();
                    Vec3 eind = start.add(richting.scale(LANG));
                    // The int counter is compared against the double LANG, so i runs from 1 to 9,
                    // one particle burst per step up to the strip end.
                    for (int i = 1; i <= LANG; i++) {
                        Vec3 q = start.add(richting.scale(i)).add(0, 0.9, 0);
                        sl.sendParticles(ParticleTypes.ENCHANT, q.x, q.y + 0.4, q.z, 5, 0.3, 0.3, 0.3, 0.4);
                    }
                    // start is taken when the hit lands, so if the creature moved during the
                    // windup, the hit strip is shifted from the line drawn at its start; the 1.8
                    // width matches that line.
                    for (Player p : inStrook(start, eind, 1.8)) {
                        klap(p, 1.2, Schade.Soort.AFSTAND, "letters");
                    }
                    sl.playSound(null, blockPosition(), SoundEvents.DISPENSER_LAUNCH, SoundSource.HOSTILE, 1.0F,
                            1.3F);
                }
                return;
            }
            if (d == null) {
                return;
            }
            // Needs the target within 8 and visible; afterwards the cooldown is 90–124 calls.
            if (--pauze <= 0 && distanceTo(d) < 8.0 && hasLineOfSight(d)) {
                pauze = 90 + getRandom().nextInt(35);
                laden = 18;
                richting = naar(d);
                kijk(richting);
                speel("spuug");
                Z9Vfx.lijn(sl, position(), position().add(richting.scale(LANG)), 1.8, 18, 0xFF2A2A);
            }
        }
    }

    /** Vouwvogel — de kraanvogel in papier. Springt op en duikt dan
     *  recht op zijn doel af; mist hij, dan duizelt hij even. Sommige
     *  exemplaren zijn in brand en hebben een eigen uiterlijk en eigen
     *  zinnen. */
    public static class Vouwvogel extends Z9Wezen {
        /** Lengte van de getoonde duiklijn. */
        private static final double LANG = 9.0;
        /**
         * Dive direction, fixed at the start of the windup and kept through the dive even if the
         * target moves.
         */
        private Vec3 richting = Vec3.ZERO;
        /**
         * Calls left in the current dive; a positive value takes priority over every other branch
         * in gevecht.
         */
        private int duik;
        /**
         * Cleared when a dive begins and set on the first hit, so each dive hits at most one
         * player, once.
         */
        private boolean raak;

        public Vouwvogel(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override
        public String naam() {
            return "vouwvogel";
        }

        /** Een op de acht is in brand. */
        public boolean brand() {
            // The bird is burning only when keus(8) returns 0, and that single test switches look,
            // spreektAls and kiesZin together.
            return keus(8) == 0;
        }

        /** De trede van een brandende vogel (0–2). */
        public int berg() {
            // Integer division of keus(24) by 8: 0–7 give 0, 8–15 give 1, 16–23 give 2, e.g. 17 /
            // 8 = 2.
            return keus(24) / 8;
        }

        /** In brand: een eigen look, blij per trede. */
        @Override
        public String look(boolean blij) {
            if (!brand()) {
                return super.look(blij);
            }
            // Only the happy look carries the step number, e.g. "vouwvogel_brand_blij1"; the plain
            // burning look is the same for every step.
            return blij ? "vouwvogel_brand_blij" + berg() : "vouwvogel_brand";
        }

        @Override
        protected String spreektAls() {
            return brand() ? "vouwvogel_brand" : naam();
        }

        @Override
        protected int kiesZin(int n) {
            // A burning bird picks the phrase for its step, clamped to the last index: with n = 2
            // and berg() 2, the result is 1.
            return brand() ? Math.min(n - 1, berg()) : super.kiesZin(n);
        }

        @Override
        protected double hpBasis() {
            return 28.0;
        }

        @Override
        protected double klapBasis() {
            return 5.8;
        }

        @Override
        protected SoundEvent piepGeluid() {
            return SoundEvents.PARROT_FLY;
        }

        @Override
        public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
            return false; // geen valschade
        }

        @Override
        protected void gevecht(ServerLevel sl, @Nullable LivingEntity d) {
            if (duik > 0) { // de duik zelf
                duik--;
                // Horizontal velocity is overwritten on each dive call with 0.8 times richting;
                // vertical velocity is kept, so gravity still acts.
                setDeltaMovement(richting.x * 0.8, getDeltaMovement().y, richting.z * 0.8);
                // The raak flag means only the first player found within 1.5 is hit, even though
                // the check repeats on every dive call.
                for (Player p : spelersRond(position(), 1.5)) {
                    if (!raak) {
                        raak = true;
                        klap(p, 1.3, Schade.Soort.MELEE, "duik");
                        duw(p, 0.6, 0.25);
                    }
                }
                if (horizontalCollision) {
                    duik = 0; // muur geraakt
                }
                // A dive that ends without a hit, by running out or by striking a wall, stuns the
                // bird itself with VERDOOFD for 25.
                if (duik == 0 && !raak) {
                    Statussen.geef(this, Status.VERDOOFD, 25, 1.0, this);
                    zeg(sl, "duizel");
                }
                return;
            }
            if (laden > 0) {
                kijk(richting);
                if (--laden == 0) {
                    speel("ram");
                    raak = false;
                    duik = 11; // ~0.55s
                    snippers(sl, position(), 0.6);
                    sl.playSound(null, blockPosition(), SoundEvents.PARROT_FLY, SoundSource.HOSTILE, 1.4F, 0.7F);
                }
                return;
            }
            if (d == null) {
                return;
            }
            // The dive needs the target between 2.0 and 8.0 away; a target that is too close keeps
            // pauze at or below zero until it backs off.
            if (--pauze <= 0 && distanceTo(d) > 2.0F && distanceTo(d) < 8.0) {
                pauze = 95 + getRandom().nextInt(35);
                laden = 18;
                richting = naar(d);
                kijk(richting);
                // The hop is only added on the ground, so a bird already in the air gains no extra
                // height.
                if (onGround()) {
                    setDeltaMovement(getDeltaMovement().add(0, 0.35, 0));
                }
                Z9Vfx.lijn(sl, position(), position().add(richting.scale(LANG)), 1.8, 18, 0xFF2A2A);
            }
        }
    }
}
