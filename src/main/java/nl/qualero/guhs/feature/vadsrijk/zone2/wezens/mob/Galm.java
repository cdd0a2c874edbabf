/*
 * Defines four hostile creatures as nested classes, plus static helpers for translated text,
 * floating text and the PLAKKERIG status. Each creature overrides its stats and model pose from
 * its base class and runs its own behaviour in server-side ticks or in the flight steering hook.
 * That behaviour is driven by private tick counters. Poses are numeric houding values: 9 and 8
 * mark hidden or charging states and 0 is normal. Two classes also save a boolean so that reloaded
 * creatures resume in a fixed state.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.wezens.mob;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Getallen;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners;
import nl.qualero.guhs.feature.vadsrijk.wezens.mob.Effecten;

/** Galm-wezens. */
public final class Galm {

    /**
     * Private so the holder class is never instantiated; only its nested types and static helpers
     * are used.
     */
    private Galm() {}

    // === Splinterling ===

    /**
     * Splinterling — versteend kristalwezen dat splinters terugschiet naar een bron.
     */
    public static class Splinterling extends Z2Wezen {
        /**
         * Ticks left before another volley may fire. Each volley sets it to 10 and tick counts it
         * down, so volleys come at most once per 10 ticks. It is not saved.
         */
        private int splinterPauze;

        public Splinterling(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override public String naam() { return "splinterling"; }
        @Override public Aard aard() { return Aard.KRISTAL; }
        @Override public boolean versteend() { return true; }
        @Override public Element standaardElement() { return Element.GEEN; }
        @Override protected double basisVads(int level) { return vads(58, level); }
        @Override protected double basisSchade(int level) { return schade(8, level); }
        /**
         * For example, mob level 5 gives 30 + 4 * 5 = 50 experience.
         */
        @Override public int xp() { return 30 + 4 * mobLevel(); }

        @Override protected void registerGoals() {
            standaardDoelen(0.9, true);
        }

        @Override public void tick() {
            super.tick();
            // Stops at zero, so the zero test in splinter works.
            if (splinterPauze > 0) splinterPauze--;
        }

        /** Schiet drie splinters in een waaier naar de bron.
         *  Wordt er niet geschoten, dan blijft de pauze ongebruikt. */
        public void splinter(net.minecraft.world.entity.LivingEntity bron) {
            // These guards run before the pause is set. A call while paused, after geplofd, or on
            // the client leaves the cooldown untouched.
            if (splinterPauze > 0 || geplofd() || !(level() instanceof ServerLevel sl)) return;
            // A source more than 18 blocks away also returns before the pause is set, so the next
            // call in range can still fire at once.
            if (distanceTo(bron) > 18) return;
            splinterPauze = 10;
            speel("speciaal");
            sl.playSound(null, blockPosition(), SoundEvents.AMETHYST_CLUSTER_BREAK,
                    SoundSource.HOSTILE, 1f, 1.3f);
            // Shots start at 70% of the body height. The aim vector naar is not normalised: its
            // length is the distance to a point 0.4 below the source's eyes, so each shot ends
            // about that far out.
            net.minecraft.world.phys.Vec3 van = position().add(0, getBbHeight() * 0.7, 0);
            net.minecraft.world.phys.Vec3 naar =
                    bron.getEyePosition().subtract(0, 0.4, 0).subtract(van);
            // i = -1, 0, 1 rotates naar about the vertical axis by -12, 0 and +12 degrees, leaving
            // y unchanged. At i = 0, cos is 1 and sin is 0, so the middle splinter aims straight
            // at the source.
            for (int i = -1; i <= 1; i++) {
                double a = Math.toRadians(i * 12);
                net.minecraft.world.phys.Vec3 r = new net.minecraft.world.phys.Vec3(
                        naar.x * Math.cos(a) - naar.z * Math.sin(a), naar.y,
                        naar.x * Math.sin(a) + naar.z * Math.cos(a));
                // The callback runs klap with factor 0.35 and ranged damage on each entity a
                // splinter reports, so each of the three shots can hit separately.
                Effecten.schiet(sl, van, van.add(r), 0.7,
                        new net.minecraft.core.particles.DustParticleOptions(0xB8B4C4, 1.2f),
                        p -> klap(p, 0.35, Schade.Soort.AFSTAND, "splinter"));
            }
        }
    }

    // === Galmvleermuis — vliegt; bijt onzichtbaar ===

    /**
     * Galmvleermuis — vliegt in cirkels rond het doel, wordt af en toe onzichtbaar en duikt dan
     * achter het doel op voor een beet.
     */
    public static class Galmvleermuis extends Vliegwezen {
        /**
         * Steps left in the current phase, counted down only while a target exists. Starting at 80
         * delays the first vanish by 80 steps.
         */
        private int fase = 80;
        /**
         * Kept in step with houding 9 and setInvisible. Both are set together in stuur and cleared
         * together in zichtbaar.
         */
        private boolean onzichtbaar;
        /**
         * Cooldown for the visible bite only. It is counted down on every stuur call, even when
         * there is no target.
         */
        private int beetPauze;

        public Galmvleermuis(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override public String naam() { return "galmvleermuis"; }
        @Override public Aard aard() { return Aard.BEEST; }
        @Override public Element standaardElement() { return Element.NATUUR; }
        @Override protected double basisVads(int level) { return vads(34, level); }
        @Override protected double basisSchade(int level) { return schade(7, level); }
        @Override public int xp() { return 26 + 3 * mobLevel(); }

        @Override protected SoundEvent piepGeluid() { return SoundEvents.BAT_HURT; }
        /**
         * The bat flies faster while invisible, to cover the wide 7-block loop.
         */
        @Override protected double snelheid() { return onzichtbaar ? 0.2 : 0.16; }
        @Override protected double minHoogte() { return 1.4; }

        /** Onzichtbaar (houding 9) = verborgen. */
        @Override public boolean verborgen() { return houding() == 9; }

        /**
         * Returns the point to fly towards, or null. There are three branches: no target, the
         * invisible orbit, and the visible circle-and-dive. Each return of null marks a step with
         * no steering goal from here.
         */
        @Override protected Vec3 stuur(ServerLevel sl, @Nullable LivingEntity doel) {
            if (beetPauze > 0) beetPauze--;
            if (doel == null) {
                // Geen doel: weer zichtbaar worden.
                if (onzichtbaar) zichtbaar(sl);
                return null;
            }
            // Because this comes after the null check, the phase freezes while the bat has no
            // target. Losing the target while invisible ends the phase through zichtbaar instead.
            fase--;
            if (onzichtbaar) {
                // Onzichtbaar: brede lus rond het doel, met klanken die de aanval aankondigen.
                hoek += 0.08;
                // Sounds play every 15 steps while invisible, including the final step at 0, since
                // the decrement happens before this check.
                if (fase % 15 == 0) {
                    sl.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                            net.minecraft.sounds.SoundSource.HOSTILE, 0.9f,
                            1.6f + getRandom().nextFloat() * 0.3f);
                    sl.playSound(null, blockPosition(), SoundEvents.BAT_AMBIENT,
                            net.minecraft.sounds.SoundSource.HOSTILE, 0.5f, 0.8f);
                }
                // The chime plays at the target's position 12 steps before the bat reappears, as
                // an audible warning.
                if (fase == 12) {
                    sl.playSound(null, doel.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                            net.minecraft.sounds.SoundSource.HOSTILE, 1.4f, 2.0f);
                }
                // The bat reappears 1.6 blocks behind the target's horizontal look direction and
                // 1.2 up. Vec3.normalize returns the zero vector for a near-zero vector, so a
                // target looking straight up or down gets the bat directly above it.
                if (fase <= 0) {
                    // Verschijn achter het doel en bijt als het dichtbij genoeg is.
                    Vec3 achter = doel.position()
                            .subtract(doel.getLookAngle().multiply(1, 0, 1).normalize().scale(1.6))
                            .add(0, 1.2, 0);
                    setPos(achter.x, achter.y, achter.z);
                    zichtbaar(sl);
                    // Right after setPos, the bat is 1.6 across and 1.2 up from the target's
                    // position, a distance of 2.0. This bite does not consult or set beetPauze.
                    if (distanceTo(doel) < 3.2) {
                        speel("aanval");
                        klap(doel, 1.6, Schade.Soort.MELEE, "galmbeet");
                        sl.playSound(null, blockPosition(), SoundEvents.BAT_HURT,
                                net.minecraft.sounds.SoundSource.HOSTILE, 1f, 0.6f);
                    }
                    return null;
                }
                // Orbits at radius 7 and 2.5 above the target. At 0.08 radians per step, a full
                // lap takes about 79 steps.
                return doel.position().add(Math.cos(hoek) * 7, 2.5, Math.sin(hoek) * 7);
            }
            // The visible phase has ended. The bat vanishes for a new invisible phase of 60 to 89
            // steps.
            if (fase <= 0) {
                onzichtbaar = true;
                fase = 60 + getRandom().nextInt(30);
                zetHouding(9);
                setInvisible(true);
                // Verdwijnmoment: stofwolk + kristalklank.
                sl.sendParticles(new net.minecraft.core.particles.DustParticleOptions(0xC8C0E8, 1.0f),
                        getX(), getY() + 0.4, getZ(), 16, 0.4, 0.3, 0.4, 0.0);
                sl.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                        net.minecraft.sounds.SoundSource.HOSTILE, 1.2f, 1.2f);
                return null;
            }
            hoek += 0.06;
            // Zichtbaar: beurtelings cirkelen en naar het doel duiken; beet als het dichtbij is.
            if (beetPauze <= 0 && distanceTo(doel) < 2.2) {
                beetPauze = 25;
                doHurtTarget(sl, doel);
            }
            // The bat alternates every 20 steps of fase. A visible phase starts at 70 to 99, so 80
            // to 99 (quotient 4) dives, 60 to 79 circles, 40 to 59 dives, and so on. A start at 75
            // begins by circling.
            boolean duik = (fase / 20) % 2 == 0;
            return duik ? doel.position().add(0, 1.0, 0)
                        : doel.position().add(Math.cos(hoek) * 3, 2.2, Math.sin(hoek) * 3);
        }

        /**
         * Sets a visible period of 70 to 99 steps. Particles are sent at the current position, so
         * after a reappearance they appear at the new spot.
         */
        private void zichtbaar(ServerLevel sl) {
            onzichtbaar = false;
            fase = 70 + getRandom().nextInt(30);
            zetHouding(0);
            setInvisible(false);
            sl.sendParticles(new net.minecraft.core.particles.DustParticleOptions(0xC8C0E8, 1.0f),
                    getX(), getY() + 0.4, getZ(), 16, 0.4, 0.3, 0.4, 0.0);
        }
    }

    // === Sneeuwknabbelaar — roedel-springer ===

    /**
     * Sneeuwknabbelaar — roedeldier: roept bij een nieuw doel de maatjes in de buurt erbij en springt
     * vanaf middenafstand op het doel. Vult bij het verschijnen het pak aan met soortgenoten.
     */
    public static class Sneeuwknabbelaar extends Z2Wezen {
        /**
         * Once true, pak never runs for this creature. It is also set by loading and for spawned
         * siblings.
         */
        private boolean pakGemaakt;
        /**
         * Decremented only when tick reaches the jump trigger. It can go below zero, so a jump
         * fires as soon as the other conditions hold.
         */
        private int sprongPauze;
        /** Sprong-toestand: &gt; 0 = oplaad-teller, -2 = in de lucht, -1 = geen sprong. */
        private int sprong = -1;
        /** Al geroepen voor het huidige gevecht. */
        private boolean gehuild;

        public Sneeuwknabbelaar(EntityType<? extends Monster> type, Level level) {
            super(type, level);
            // Niet allemaal op hetzelfde moment klaar om te springen.
            this.sprongPauze = 40 + getRandom().nextInt(40);
        }

        @Override public String naam() { return "sneeuwknabbelaar"; }
        @Override public Aard aard() { return Aard.BEEST; }
        @Override public Element standaardElement() { return Element.WATER; }
        @Override protected double basisVads(int level) { return vads(36, level); }
        @Override protected double basisSchade(int level) { return schade(6.5, level); }
        @Override public int xp() { return 22 + 3 * mobLevel(); }

        /** Houding 8 = loeren. */
        @Override protected String houdingAnim(int houding) {
            // Only pose 8 maps to an animation; every other pose returns null.
            return houding == 8 ? "loer" : null;
        }

        @Override protected void registerGoals() {
            // MeleeAttackGoal does the normal fighting. tick adds the call and the leap on top of
            // it.
            goalSelector.addGoal(0, new net.minecraft.world.entity.ai.goal.FloatGoal(this));
            goalSelector.addGoal(2, new net.minecraft.world.entity.ai.goal.MeleeAttackGoal(this, 1.2, true));
            goalSelector.addGoal(5, new net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal(this, 0.8));
            goalSelector.addGoal(6, new net.minecraft.world.entity.ai.goal.LookAtPlayerGoal(this, net.minecraft.world.entity.player.Player.class, 10f));
            targetSelector.addGoal(1, new net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal(this)
                    .setAlertOthers(Sneeuwknabbelaar.class)); // soortgenoten worden mee gealarmeerd
            targetSelector.addGoal(2, new net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal<>(
                    this, net.minecraft.world.entity.player.Player.class, true));
        }

        @Override public void tick() {
            super.tick();
            // All pack, call and jump logic runs only on the server for a live creature with AI.
            if (level().isClientSide() || geplofd() || isNoAi()) return;
            if (!(level() instanceof ServerLevel sl)) return;

            // Pak eenmalig aanvullen, vanaf de tweede tick.
            if (!pakGemaakt && tickCount >= 2) {
                // pak sets pakGemaakt before doing anything else, so this runs exactly once per
                // creature.
                pak(sl);
            }

            LivingEntity doel = getTarget();
            // With no valid target, tick returns before the jump logic. sprong and the pose stay
            // as they were, so a charge in progress resumes when a target returns.
            if (!geldig(doel)) {
                gehuild = false; // volgend gevecht = opnieuw roepen
                return;
            }

            // Roep: maatjes in de buurt zonder doel krijgen hetzelfde doel.
            if (!gehuild) {
                // Set before the search. This creature has a target, so the null-target filter
                // excludes it.
                gehuild = true;
                speel("speciaal");
                sl.playSound(null, blockPosition(), net.minecraft.sounds.SoundEvents.GOAT_SCREAMING_AMBIENT,
                        net.minecraft.sounds.SoundSource.HOSTILE, 1.2f, 1.2f);
                // The search covers 24 blocks across and 8 vertically. Only members with no target
                // are recruited, and they are marked gehuild so none of them calls in turn.
                for (Sneeuwknabbelaar kameraad : sl.getEntitiesOfClass(Sneeuwknabbelaar.class,
                        getBoundingBox().inflate(24, 8, 24),
                        k -> !k.geplofd() && k.getTarget() == null)) {
                    kameraad.setTarget(doel);
                    kameraad.gehuild = true; // geen kettingroep
                }
            }

            // Sprong opladen; bij 0 de sprong naar het doel.
            if (sprong > 0) {
                // While charging, the creature stops moving and turns to face the target. The
                // return skips the rest of tick.
                getNavigation().stop();
                lookAt(doel, 90f, 90f);
                sprong--;
                if (sprong == 0) {
                    zetHouding(0);
                    Vec3 v = doel.position().subtract(position());
                    // The horizontal push is 0.22 per block of horizontal distance, capped at 1.3.
                    // At 5 blocks that gives 1.1; at 6 blocks, 1.32 is capped to 1.3. The upward
                    // push is always 0.45.
                    Vec3 h = v.multiply(1, 0, 1).normalize()
                            .scale(Math.min(1.3, 0.22 * v.horizontalDistance())); // dichterbij = zwakkere duw
                    setDeltaMovement(h.x, 0.45, h.z);
                    speel("aanval");
                    sl.playSound(null, blockPosition(), net.minecraft.sounds.SoundEvents.POLAR_BEAR_WARNING,
                            net.minecraft.sounds.SoundSource.HOSTILE, 1f, 1.3f);
                    aanvalPauze = 0;
                    sprong = -2; // in de lucht: wachten tot hij raakt of landt
                }
                return;
            }
            // In de lucht: raken of landen → weer normaal.
            if (sprong == -2) {
                // The creature hits at most once per leap, within 1.8 blocks. The y <= 0 test
                // stops the leap tick itself, still on the ground with y at 0.45, from counting as
                // a miss.
                if (distanceTo(doel) < 1.8) {
                    klap(doel, 1.4, Schade.Soort.MELEE, "sprongbeet");
                    sprong = -1;
                } else if (onGround() && getDeltaMovement().y <= 0) {
                    sprong = -1; // gemiste sprong
                }
                return;
            }

            // Sprong-trigger: middenafstand, op de grond en het doel in zicht.
            double d = distanceTo(doel);
            // The leap only triggers between 3.5 and 8 blocks, while on the ground and with the
            // target in sight. The cooldown decrement comes first, so it runs even when the other
            // tests fail.
            if (--sprongPauze <= 0 && d > 3.5 && d < 8.0 && onGround() && hasLineOfSight(doel)) {
                // Laadt een maatje in de buurt al een sprong op, dan kort daarna opnieuw proberen.
                boolean ander = !sl.getEntitiesOfClass(Sneeuwknabbelaar.class,
                        getBoundingBox().inflate(16), k -> k != this && k.sprong > 0).isEmpty();
                // Otherwise the next attempt waits 70 to 109 ticks.
                sprongPauze = ander ? 15 : 70 + getRandom().nextInt(40);
                if (!ander) {
                    // 12 charge ticks, the same number passed to the telegraph of the leap path.
                    sprong = 12; // 12 ticks opladen
                    zetHouding(8);
                    // Telegraaf de sprongbaan.
                    Telegraaf.lijn(sl, position(), doel.position(), 1.4, 12, 0xFF2A2A);
                }
            }
        }

        /** Vult eenmalig het pak aan met soortgenoten van dezelfde spawner, tot het spawner-maximum. */
        private void pak(ServerLevel sl) {
            // The flag is set first, so an early return also counts as the pack having been made.
            pakGemaakt = true;
            if (spawner.isEmpty() || klein()) return;
            // 2 or 3 extra members are requested.
            int vrienden = 2 + getRandom().nextInt(2); // totaal 3–4
            // Nooit boven het spawner-maximum.
            Spawners.Spawner sp = Spawners.van(spawner);
            // An unknown spawner falls back to a maximum of 4.
            int max = sp == null ? 4 : sp.max();
            // The count includes this creature, since its own spawner matches. With a maximum of 4
            // and only itself present, at most 3 are added; with 3 already present, only 1 is
            // added.
            int al = sl.getEntitiesOfClass(Sneeuwknabbelaar.class, getBoundingBox().inflate(40, 16, 40),
                    k -> spawner.equals(k.spawner) && !k.geplofd()).size();
            // al rises on every attempt, even when splits returns something other than a
            // Sneeuwknabbelaar.
            for (int i = 0; i < vrienden && al < max; i++, al++) {
                if (splits(sl, getType(), mobLevel(), false, i) instanceof Sneeuwknabbelaar k) {
                    // Siblings share the spawner and are marked done, so they never start packs of
                    // their own.
                    k.spawner = spawner; // broertjes horen bij dezelfde spawner
                    k.pakGemaakt = true;
                }
            }
        }

        @Override protected void addAdditionalSaveData(ValueOutput out) {
            super.addAdditionalSaveData(out);
            // Always writes true, so every reloaded creature skips pak.
            out.putBoolean("vr_pak", true);
        }

        @Override protected void readAdditionalSaveData(ValueInput in) {
            super.readAdditionalSaveData(in);
            // Geladen wezens maken geen nieuw pak.
            this.pakGemaakt = in.getBooleanOr("vr_pak", true);
        }
    }

    // === Kristalnaaldkruiper — hinderlaag ===

    /**
     * Kristalnaaldkruiper — ligt verstopt in de sneeuw en barst los zodra een speler dichtbij komt.
     * Na lang zonder doel verstopt hij zich weer.
     */
    public static class Kristalnaaldkruiper extends Z2Wezen {
        /** Aftellen tot de uitbarsting: &gt; 0 = loopt, &lt; 0 = geen uitbarsting. */
        private int uitbarsting = -1;
        /**
         * Counts ticks with no valid target. tick resets it whenever a target is valid and after
         * each eruption.
         */
        private int rust; // ticks zonder doel; daarna weer verstoppen

        public Kristalnaaldkruiper(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override public String naam() { return "kristalnaaldkruiper"; }
        @Override public Aard aard() { return Aard.KRISTAL; }
        @Override public boolean versteend() { return true; }
        @Override public Element standaardElement() { return Element.GEEN; }
        @Override protected double basisVads(int level) { return vads(40, level); }
        @Override protected double basisSchade(int level) { return schade(7.5, level); }
        @Override public int xp() { return 28 + 3 * mobLevel(); }

        @Override protected String houdingAnim(int houding) {
            // 9 = verstopt, 8 = trillen vóór de uitbarsting
            return houding == 9 ? "verstopt" : houding == 8 ? "tril" : null;
        }

        @Override protected void registerGoals() {
            // The creature uses the shared goals; its hiding and eruption run in tick.
            standaardDoelen(1.15, false);
        }

        @Override public void stelIn(int level, @Nullable Element element, boolean elite,
                                     java.util.Set<Affix> affixen) {
            // The creature is hidden only on the server, when no countdown is running and no
            // target is set.
            super.stelIn(level, element, elite, affixen);
            // Zonder doel verstopt beginnen.
            if (!level().isClientSide() && uitbarsting < 0 && getTarget() == null) {
                zetHouding(9);
            }
        }

        /** Verstopt of trillend = stil. */
        @Override public boolean stil() {
            // The hidden pose 9 and the trembling pose 8 both count as still, on top of whatever
            // the base class reports.
            return super.stil() || houding() == 9 || houding() == 8;
        }

        @Override public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || isNoAi()) return;
            if (!(level() instanceof ServerLevel sl)) return;

            // Verstopt: geen doel; elke halve seconde naar een nabije speler zoeken.
            if (houding() == 9) {
                // The target is cleared on every hidden tick, so the goals have nothing to pursue
                // until the ambush starts.
                setTarget(null);
                // The search runs every 10 ticks within 5 blocks. Creative and spectator players
                // are skipped.
                if (tickCount % 10 == 0) {
                    Player p = sl.getNearestPlayer(getX(), getY(), getZ(), 5.0,
                            kandidaat -> kandidaat instanceof Player q && !q.isCreative() && !q.isSpectator());
                    if (p != null) {
                        // A 14-tick countdown, the same number given to the warning circle drawn
                        // around the player.
                        uitbarsting = 14;
                        zetHouding(8);
                        setTarget(p);
                        // waarschuwing vóór de uitbarsting
                        Telegraaf.cirkel(sl, p.position(), 2.2, 14, 0xFF2A2A);
                        sl.playSound(null, blockPosition(), SoundEvents.POWDER_SNOW_STEP,
                                net.minecraft.sounds.SoundSource.HOSTILE, 1.4f, 0.5f);
                    }
                }
                return;
            }

            if (uitbarsting > 0) {
                LivingEntity doel = getTarget();
                // The countdown is tested before its decrement, so it sees 14 down to 1, and snow
                // bursts at 12, 8 and 4.
                if (uitbarsting % 4 == 0) { // trillende sneeuw
                    sl.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                                    net.minecraft.core.particles.ParticleTypes.BLOCK, net.minecraft.world.level.block.Blocks.SNOW_BLOCK.defaultBlockState()),
                            getX(), getY() + 0.2, getZ(), 8, 0.6, 0.1, 0.6, 0.1);
                }
                // The pre-decrement fires the eruption on the tick the countdown goes from 1 to 0,
                // 14 ticks after detection.
                if (--uitbarsting == 0) {
                    // Onder het doel opduiken als het dichtbij genoeg is.
                    if (geldig(doel) && distanceTo(doel) < 6) {
                        // The creature takes the target's x and z but keeps its own y. Beyond 6
                        // blocks, it erupts where it stands.
                        setPos(doel.getX(), getY(), doel.getZ());
                    }
                    zetHouding(0);
                    speel("speciaal");
                    sl.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                                    net.minecraft.core.particles.ParticleTypes.BLOCK, net.minecraft.world.level.block.Blocks.SNOW_BLOCK.defaultBlockState()),
                            getX(), getY() + 0.5, getZ(), 40, 0.8, 0.4, 0.8, 0.2);
                    sl.playSound(null, blockPosition(), SoundEvents.AMETHYST_CLUSTER_BREAK,
                            net.minecraft.sounds.SoundSource.HOSTILE, 1.3f, 0.8f);

                    // Alle spelers dichtbij worden geraakt en omhoog gestoten.
                    for (Player p : spelersRond(position(), 2.4)) {
                        klap(p, 1.5, Schade.Soort.MELEE, "hinderlaag");
                        p.push(0, 0.6, 0);
                        // Setting hurtMarked makes the server send the changed velocity to the
                        // player's client.
                        p.hurtMarked = true;
                    }
                    rust = 0;
                }
                return;
            }

            // Lang geen doel (> 200 ticks) en op de grond: weer verstoppen.
            if (!geldig(getTarget())) {
                // Hiding happens on the 201st tick without a target, and only on the ground. An
                // airborne creature keeps counting and hides on its first grounded tick.
                if (++rust > 200 && onGround()) {
                    zetHouding(9);
                    getNavigation().stop();
                    sl.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                                    net.minecraft.core.particles.ParticleTypes.BLOCK, net.minecraft.world.level.block.Blocks.SNOW_BLOCK.defaultBlockState()),
                            getX(), getY() + 0.2, getZ(), 20, 0.5, 0.1, 0.5, 0.1);
                }
            } else {
                rust = 0;
            }
        }

        @Override protected void addAdditionalSaveData(ValueOutput out) {
            super.addAdditionalSaveData(out);
            // Only the hidden pose is saved. A trembling creature is saved as not hidden, and its
            // countdown is lost.
            out.putBoolean("vr_verstopt", houding() == 9);
        }

        @Override protected void readAdditionalSaveData(ValueInput in) {
            super.readAdditionalSaveData(in);
            // Standaard verstopt.
            zetHouding(in.getBooleanOr("vr_verstopt", true) ? 9 : 0);
        }
    }

    // === Gedeelde hulpmiddelen ===

    /** Vertaalbare tekst onder "vadsrijk.z2wezens.". */
    static Component tekst(String sleutel, Object... args) {
        // The prefix is added to every key, and args are passed through for substitution.
        return Component.translatable("vadsrijk.z2wezens." + sleutel, args);
    }

    /** Zwevende tekst boven het wezen. */
    static void zeg(ServerLevel sl, LivingEntity e, String sleutel) {
        // Text appears 0.5 blocks above the top of the bounding box.
        Getallen.tekst(sl, e.getX(),
                e.getY() + e.getBbHeight() + 0.5, e.getZ(), tekst(sleutel), 0.85f);
    }

    /** Geeft de status PLAKKERIG. */
    static void plakkerig(LivingEntity p, int ticks, LivingEntity bron) {
        // The given duration, strength 1.0 and source are passed through unchanged.
        Statussen.geef(p, Status.PLAKKERIG, ticks, 1.0, bron);
    }

}
