/*
 * Runs the park quest line, a Verhaallijn in which the player reads three plaques, feeds three
 * caged deer guhs, hands in six wheat and then returns to the warden. Progress is kept per player
 * as the line's step plus named flags (plaquette_N, hert_N, klusje_uitleg). lees and voer set
 * these flags and try to move the line on once the count is full, while the warden and keeper
 * roles move it on through dialogue. klik is the entry point for a right-click and routes it to
 * voer or poseer. The factory kooiHert tags new deer with a GuhHooks flag that the other kooiHert
 * overload checks.
 */
package nl.qualero.guhs.feature.park;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.knus.GuhHooks;
import nl.qualero.guhs.feature.verhaal.Doel;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.feature.wereld.QuestRol;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModItems;
import nl.qualero.guhs.registry.ModSounds;
import nl.qualero.guhs.world.ModDimensions;

public final class Park {
    // stappen
    public static final int START = 0, PLAQUETTES_STAP = 1, VOEREN = 2, KLUSJE = 3, TERUG = 4, KLAAR = 5;
    /**
     * These are the target counts. gelezen and gevoerd loop from 1 up to PLAQUETTES and HERTEN, so
     * only flags numbered in that range count.
     */
    public static final int PLAQUETTES = 3, HERTEN = 3, HOOI = 6;

    private static final String Q = "quest.guhs.park.";

    /**
     * The needs lambda returns one entry for each of steps 1 to 3 and an empty list for any other
     * step. The target is always the knabbelpark structure in GUHMENSION, whatever the step.
     */
    public static final Verhaallijn LIJN = Verhaallijn.maak("knabbelpark", "knabbelpark").stappen(5)
            .icoon("guhs:park_eigen_beeld")
            .nodig((p, stap) -> switch (stap) {
                case PLAQUETTES_STAP -> List.of(Verhaallijn.nodig("minecraft:oak_sign", "gui.guhs.park.nodig.plaquettes", gelezen(p), PLAQUETTES));
                case VOEREN -> List.of(Verhaallijn.nodig("guhs:kaas_knabbels", "gui.guhs.park.nodig.herten", gevoerd(p), HERTEN));
                case KLUSJE -> List.of(Verhaallijn.nodig("minecraft:wheat", GuhQuests.count(p, Items.WHEAT), HOOI));
                default -> List.of();
            })
            .beloningen(p -> {
                // This lambda reads LIJN, so it must only run after registreer has assigned the
                // field. Both rewards get the same klaar result.
                boolean klaar = Park.LIJN.klaar(p);
                return List.of(Verhaallijn.beloning("guhs:park_eigen_beeld", klaar),
                        Verhaallijn.beloning("guhs:kaas_knabbels", "gui.guhs.park.beloning.hertguhtje", klaar));
            })
            .doel((p, stap) -> Doel.structuur(ModDimensions.GUHMENSION, "knabbelpark",
                    Component.translatable("structure.guhs.knabbelpark")))
            .registreer();

    private Park() {}

    /** Lees een plaquette voor en tel hem mee voor de lijn. */
    public static void lees(ServerPlayer p, int nr) {
        // The scene, sound and advancement happen on every read. Counting happens only during
        // PLAQUETTES_STAP, and only once for each plaque number.
        Praat.scene(p, "park_plaquette", List.of(
                new Praat.Regel(null, "gui.guhs.park.plaquette.naam", "gui.guhs.park.plaquette." + nr)));
        p.level().playSound(null, p.blockPosition(), ModSounds.GUH_HAPPY.get(), SoundSource.NEUTRAL, 0.3F, 1.4F);
        GuhAdvancements.grant(p, "park_plaquette_" + nr);
        // Reading the same plaque again, or reading at another step, stops here without changing
        // progress.
        if (LIJN.stap(p) != PLAQUETTES_STAP || LIJN.vlag(p, "plaquette_" + nr)) return;
        LIJN.vlag(p, "plaquette_" + nr, true);
        // Second distinct plaque: gelezen is 2, below 3, so the overlay shows 2/3. Third plaque: 3
        // >= 3, so verder is tried. If verder returns false, the overlay is shown instead of the
        // hint.
        if (gelezen(p) >= PLAQUETTES && LIJN.verder(p, PLAQUETTES_STAP)) {
            GuhQuests.hint(p, Q + "hint.herten");
        } else {
            p.sendOverlayMessage(Component.translatable("gui.guhs.park.gelezen", gelezen(p), PLAQUETTES).withStyle(ChatFormatting.GOLD));
        }
    }

    public static int gelezen(ServerPlayer p) {
        int n = 0;
        // Only numbers 1 to PLAQUETTES are counted. A read with a number outside that range sets a
        // flag that never adds to the total.
        for (int nr = 1; nr <= PLAQUETTES; nr++) n += LIJN.vlag(p, "plaquette_" + nr) ? 1 : 0;
        return n;
    }

    /** Is dit guhtje een kooihert van het park? */
    public static boolean kooiHert(GuhEntity guh) {
        // This checks the same GuhHooks value that the kooiHert factory sets.
        return GuhHooks.heeft(guh, 536870912);
    }

    /** Een rechterklik op een guh: een knabbel voeren aan een kooihert, of een eigen beeldje poseren. Geeft PASS terug als er niets te doen is. */
    static InteractionResult klik(GuhEntity guh, Player speler, InteractionHand hand) {
        // SUCCESS is returned on client and server alike, but the actual work runs only for a
        // ServerPlayer. Any other click returns PASS.
        ItemStack stack = speler.getItemInHand(hand);
        if (kooiHert(guh) && stack.is(ModItems.KAAS_KNABBELS.get())) {
            if (speler instanceof ServerPlayer sp) voer(guh, sp, stack);
            return InteractionResult.SUCCESS;
        }
        // Posing works only for a tame guh owned by the clicking player. A stranger's guh falls
        // through to PASS.
        if (stack.is(ParkFeature.EIGEN_BEELD_ITEM.get()) && guh.isTame() && guh.isOwnedBy(speler)) {
            if (speler instanceof ServerPlayer sp) poseer(guh, sp, stack);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    /** Voer een knabbel aan een kooihert. */
    static void voer(GuhEntity guh, ServerPlayer p, ItemStack stack) {
        ServerLevel level = p.level();
        // In creative mode the knabbel is not used up.
        if (!p.getAbilities().instabuild) stack.shrink(1);
        level.playSound(null, guh, ModSounds.GUH_EAT.get(), SoundSource.NEUTRAL, 1F, 1.3F);
        level.playSound(null, guh, ModSounds.GUH_HAPPY.get(), SoundSource.NEUTRAL, 0.8F, 1.4F);
        level.sendParticles(ParticleTypes.HEART, guh.getX(), guh.getY() + 0.9, guh.getZ(),
                6, 0.35, 0.3, 0.35, 0.05);
        // een klein vreugdesprongetje
        if (guh.onGround()) {
            // The 0.42 upward push happens only on the ground, so repeated feeding cannot stack
            // jumps in mid-air. hurtMarked makes the new velocity reach clients.
            guh.setDeltaMovement(guh.getDeltaMovement().add(0, 0.42, 0));
            guh.hurtMarked = true;
        }
        // achievement "hert gevoerd" — altijd krijgbaar, ongeacht quest
        GuhAdvancements.grant(p, "park_hert_gevoerd");
        // The effects and advancement above happen on every feed. Quest counting happens only at
        // the VOEREN step.
        if (LIJN.stap(p) != VOEREN) return;
        // A deer without a matching bezetting gets number 0, so its flag is hert_0, which gevoerd
        // never counts.
        String vlag = "hert_" + hertNummer(guh);
        if (LIJN.vlag(p, vlag)) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.park.al_gevoerd").withStyle(ChatFormatting.GOLD));
            return;
        }
        LIJN.vlag(p, vlag, true);
        // Example: feeding the third distinct deer makes gevoerd 3 >= 3, so verder is tried and
        // the keeper hint follows.
        if (gevoerd(p) >= HERTEN && LIJN.verder(p, VOEREN)) {
            GuhQuests.hint(p, Q + "hint.verzorger");
        } else {
            p.sendOverlayMessage(Component.translatable("gui.guhs.park.gevoerd", gevoerd(p), HERTEN)
                    .withStyle(ChatFormatting.GOLD));
        }
    }

    /** Welk hertnummer (1..3) dit guhtje heeft, uit zijn bezetting; 0 als er geen is. */
    static int hertNummer(GuhEntity guh) {
        // The check is a prefix match: "park_hert_2" gives 2, and an empty or other bezetting
        // gives 0. The upper bound 3 matches HERTEN.
        String bezetting = guh.getPersistentData().getStringOr("guhs_bezetting", "");
        for (int nr = 1; nr <= 3; nr++) if (bezetting.startsWith("park_hert_" + nr)) return nr;
        return 0;
    }

    public static int gevoerd(ServerPlayer p) {
        int n = 0;
        for (int nr = 1; nr <= HERTEN; nr++) n += LIJN.vlag(p, "hert_" + nr) ? 1 : 0;
        return n;
    }

    /** Maak een kooihert (een klein, passief hertguhtje) op de gegeven plek. */
    static GuhEntity kooiHert(ServerLevel level, Vec3 plek) {
        // create may return null, and callers must handle that. The guh is configured and
        // positioned here but not added to the level.
        GuhEntity guh = ModEntities.GUH.get().create(level, EntitySpawnReason.STRUCTURE);
        if (guh == null) return null;
        guh.setVariant(GuhVariant.HERTGUHTJE);
        guh.setBehavior(GuhEntity.Behavior.PASSIVE);
        guh.setGuhScale(0.85F);
        GuhHooks.zet(guh, 536870912, true);
        // The yaw is random between 0 and 360 degrees, so spawned deer face different ways.
        guh.snapTo(plek.x, plek.y, plek.z, level.getRandom().nextFloat() * 360F, 0);
        return guh;
    }

    /** Geeft de prullenbak-advancement (los van de quest; altijd krijgbaar). */
    static void weggegooid(ServerPlayer p) {
        GuhAdvancements.grant(p, "park_prullenbak");
    }

    /** Laat een eigen guh poseren: het eigen-beeld-item krijgt zijn variant en naam. */
    static void poseer(GuhEntity guh, ServerPlayer p, ItemStack stack) {
        // het eigen-beeld-item onthoudt welke guh erop staat
        var naam = guh.hasCustomName() ? guh.getCustomName() : guh.getVariant().displayName();
        // schrijf overwrites the same keys, so posing another guh replaces the earlier pose on the
        // stack.
        BeeldBlockEntity.schrijf(stack, guh.getVariant(), naam);
        ServerLevel level = p.level();
        level.sendParticles(ParticleTypes.WAX_ON, guh.getX(), guh.getY() + 0.8, guh.getZ(),
                14, 0.4, 0.4, 0.4, 0.4);
        level.playSound(null, guh, ModSounds.GUH_HAPPY.get(), SoundSource.NEUTRAL, 1F, 1.2F);
        p.sendOverlayMessage(Component.translatable("gui.guhs.park.poseert", naam)
                .withStyle(ChatFormatting.GOLD));
    }

    /** De wachter — start de lijn en geeft de beloning. */
    static final class WachterRol extends QuestRol {
        WachterRol() { super(LIJN); }

        private static final int HELPEN = 1, VERHAAL = 2, DANK = 3;

        @Override
        protected void praat(GuhNpcEntity npc, ServerPlayer p, int stap) {
            // At START, begin runs on every greeting, before the two options are shown.
            switch (stap) {
                case START -> {
                    LIJN.begin(p);
                    scherm(p, npc, Q + "wachter.hallo",
                            new Praat.Optie(HELPEN, Q + "optie.helpen"),
                            new Praat.Optie(VERHAAL, Q + "optie.park"));
                }
                case PLAQUETTES_STAP -> { zeg(p, npc, Q + "wachter.plaquettes", gelezen(p), PLAQUETTES); hint(p, Q + "hint.plaquettes"); }
                case VOEREN -> { zeg(p, npc, Q + "wachter.herten"); hint(p, Q + "hint.herten"); }
                case KLUSJE -> { zeg(p, npc, Q + "wachter.verzorger"); hint(p, Q + "hint.verzorger"); }
                case TERUG -> {
                    scherm(p, npc, Q + "wachter.klaar", new Praat.Optie(DANK, Q + "optie.dank"));
                }
                // Any step without its own case, such as KLAAR, picks one of four "later" lines
                // (suffix 0 to 3).
                default -> zeg(p, npc, Q + "wachter.later" + p.getRandom().nextInt(4));
            }
        }

        @Override
        protected void antwoord(GuhNpcEntity npc, ServerPlayer p, int stap, int optie) {
            // VERHAAL shows the park story and offers HELPEN again, leaving the step at START.
            // HELPEN gives the start text only when verder moves the line on from START.
            if (stap == START && optie == VERHAAL) {
                scherm(p, npc, Q + "wachter.park", new Praat.Optie(HELPEN, Q + "optie.helpen"));
            } else if (stap == START && optie == HELPEN && verder(p, START)) {
                zeg(p, npc, Q + "wachter.start");
                hint(p, Q + "hint.plaquettes");
            } else if (stap == TERUG && optie == DANK && verder(p, TERUG)) {
                beloon(npc, p);
            }
        }

        private void beloon(GuhNpcEntity npc, ServerPlayer p) {
            // het eigen beeldje, eenmalig
            geefEenmalig(p, "eigen_beeld", new ItemStack(ParkFeature.EIGEN_BEELD_ITEM.get()));
            // een tam hertguhtje, eenmalig
            if (lijn().eenmalig(p, "hertguhtje")) {
                ServerLevel level = p.level();
                GuhEntity guh = ModEntities.GUH.get().create(level, EntitySpawnReason.TRIGGERED);
                if (guh != null) {
                    guh.setVariant(GuhVariant.HERTGUHTJE);
                    // The deer appears 1.5 blocks ahead of the player on the horizontal plane, at
                    // the player's height, turned 180 degrees to face them.
                    Vec3 waar = p.position().add(p.getLookAngle().multiply(1.5, 0, 1.5));
                    guh.snapTo(waar.x, p.getY(), waar.z, p.getYRot() + 180F, 0);
                    // The guh is made persistent and added to the level before tame is called on
                    // it.
                    guh.setPersistenceRequired();
                    level.addFreshEntity(guh);
                    guh.tame(p);
                    level.broadcastEntityEvent(guh, (byte) 7); // hartjes
                    level.sendParticles(ParticleTypes.HEART, guh.getX(), guh.getY() + 0.8, guh.getZ(),
                            12, 0.6, 0.5, 0.6, 0.05);
                    level.playSound(null, guh, ModSounds.GUH_HAPPY.get(), SoundSource.NEUTRAL, 1F, 1.1F);
                }
            }
            zeg(p, npc, Q + "wachter.beloning");
            hint(p, Q + "hint.beeld");
            verborgen(p, "park_klaar");
        }
    }

    /** De verzorger — helpt bij het voeren en geeft het hooi-klusje. */
    static final class VerzorgerRol extends QuestRol {
        VerzorgerRol() { super(LIJN); }

        @Override
        protected void praat(GuhNpcEntity npc, ServerPlayer p, int stap) {
            switch (stap) {
                // The first two steps share the same greeting.
                case START, PLAQUETTES_STAP -> zeg(p, npc, Q + "verzorger.hallo");
                case VOEREN -> { zeg(p, npc, Q + "verzorger.voeren", gevoerd(p), HERTEN); hint(p, Q + "hint.herten"); }
                case KLUSJE -> {
                    // de uitleg één keer; daarna telkens het tekort / de dank
                    if (!LIJN.vlag(p, "klusje_uitleg") && GuhQuests.count(p, Items.WHEAT) < HOOI) {
                        LIJN.vlag(p, "klusje_uitleg", true);
                        zeg(p, npc, Q + "verzorger.klusje", HOOI);
                        hint(p, Q + "hint.hooi");
                    } else if (lever(p, npc, KLUSJE, Items.WHEAT, HOOI, Q + "verzorger.tekort")) {
                        zeg(p, npc, Q + "verzorger.dank");
                        hint(p, Q + "hint.terug");
                        p.level().playSound(null, npc.blockPosition(), ModSounds.GUH_HAPPY.get(),
                                SoundSource.NEUTRAL, 1F, 1.2F);
                    }
                }
                case TERUG -> zeg(p, npc, Q + "verzorger.terug");
                // After the line ends, one of three "later" lines is picked at random (suffix 0 to
                // 2).
                default -> zeg(p, npc, Q + "verzorger.later" + p.getRandom().nextInt(3));
            }
        }
    }
}
