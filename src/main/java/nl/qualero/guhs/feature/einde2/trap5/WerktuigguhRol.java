/*
 * Runs the conversation with the machine-building quest giver and hands out the quest's items
 * along the way. Each right-click ends in praat with the player's current step of E2Trap5.lijn():
 * step 0 hands over the building plan and starts project 1, steps 1 to 7 move the player one step
 * on and present the next project with its kit, step 8 hands out the rewards, and later steps fall
 * through to after-quest talk. Items are given through geefEenmalig under keys such as "plan",
 * "kit_3" and "beloning", so repeat clicks never hand out duplicates. The shop sells a replacement
 * plan, and shift-click opens it only for players whose saved flag says they had the plan.
 */
package nl.qualero.guhs.feature.einde2.trap5;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.wereld.QuestRol;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModItems;
import nl.qualero.guhs.registry.ModSounds;

/**
 * Werktuigguh: geeft het bouwplan, deelt per project een bouwkit uit en reikt het
 * diploma uit zodra alle projecten af zijn.
 */
public final class WerktuigguhRol extends QuestRol {

    static final String Q = "quest.guhs.einde2_trap5_machines.werktuigguh.";
    /**
     * Number of after-quest tips; na picks index 0 to TIPS-1, so keys "tip0" to "tip4" must exist.
     */
    static final int TIPS = 5;

    /**
     * Luisteraars voor het gesprek na afloop van de quest; de eerste die true geeft
     * neemt het over, anders volgt een willekeurige tip.
     */
    public static final List<BiPredicate<GuhNpcEntity, ServerPlayer>> NA_KLAAR =
            new CopyOnWriteArrayList<>();

    public WerktuigguhRol() {
        super(E2Trap5.lijn());
    }

    @Override
    protected void praat(GuhNpcEntity guh, ServerPlayer speler, int stap) {
        guh.level().playSound(null, guh, ModSounds.GUH_AMBIENT.get(), SoundSource.NEUTRAL, 1.0F, 0.9F);

        if (!E2Trap5.open(speler)) {
            zeg(speler, guh, Q + "nog_niet");
            return;
        }

        // Shiftklik opent de winkel, maar pas als de speler het plan al eens kreeg.
        if (speler.isShiftKeyDown() && heeftPlanGehad(speler)) {
            guh.openShop(speler);
            return;
        }

        // Runs on every click past the gate, including the finished steps.
        E2Trap5.lijn().begin(speler);

        switch (stap) {
            case 0 -> {
                zeg(speler, guh, Q + "welkom1");
                zeg(speler, guh, Q + "welkom2");
                zeg(speler, guh, Q + "welkom3");
                geefEenmalig(speler, "plan", new ItemStack(E2Trap5Feature.BOUWPLAN.get()));
                hint(speler, Q + "hint.plan");
                verder(speler, 0);
                E2Trap5.vooruit(speler);
                // project receives the step after vooruit, so on a fresh quest it presents project
                // 1.
                project(guh, speler, E2Trap5.lijn().stap(speler));
            }
            case 8 -> {
                // The rewards and celebration only run when verder accepts step 8, so a player who
                // has not finished the projects hears nothing new here.
                if (verder(speler, 8)) {
                    zeg(speler, guh, Q + "klaar1");
                    zeg(speler, guh, Q + "klaar2");
                    zeg(speler, guh, Q + "klaar3");
                    geefEenmalig(speler, "beloning",
                            new ItemStack(E2Trap5Feature.DIPLOMA.get()),
                            new ItemStack(E2Trap5Feature.THUISPOORT_ITEM.get()));
                    zichtbaar(speler, "guheinde/einde2_trap5_machines_klaar");
                    feest(guh);
                    hint(speler, Q + "hint.ballon");
                }
            }
            default -> {
                // The default branch handles steps 1 to 7 and anything above 8. Steps of 9 or more
                // mean the quest is finished, so the player is not moved on further.
                if (stap >= 9) {
                    na(guh, speler);
                    return;
                }
                // Example: at step 3 the player moves to step 4 and project 4 is presented with
                // its two tube items.
                E2Trap5.vooruit(speler);
                project(guh, speler, E2Trap5.lijn().stap(speler));
            }
        }
    }

    @Override
    public void tick(GuhNpcEntity guh) {
        // Af en toe een knutselanimatie, soms met vonkjes.
        if (guh.speelt().isEmpty() && guh.tickCount % 40 == 0 && guh.getRandom().nextInt(6) == 0) {
            guh.speel("knutsel");
            if (guh.level() instanceof ServerLevel level && guh.getRandom().nextBoolean()) {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, guh.getX(), guh.getY() + 1.0, guh.getZ(), 4, 0.3, 0.2, 0.3, 0.02);
            }
        }
    }

    /** Vertelt over project {@code stap} (1..7) en geeft eenmalig de bijbehorende kit; bij 8 is alles af. */
    private void project(GuhNpcEntity guh, ServerPlayer speler, int stap) {
        // Anything outside 1..8 is ignored, so a call made after the quest ended does nothing.
        if (stap < 1 || stap > 8) {
            return;
        }
        if (stap == 8) {
            zeg(speler, guh, Q + "alles_af");
            return;
        }
        zeg(speler, guh, Q + "project" + stap + ".a");
        zeg(speler, guh, Q + "project" + stap + ".b");
        List<ItemStack> kit = switch (stap) {
            case 1 -> List.of(
                    new ItemStack(E2Trap5Feature.ZENDER_ITEM.get()),
                    new ItemStack(E2Trap5Feature.ONTVANGER_ITEM.get())
            );
            case 2 -> List.of(new ItemStack(E2Trap5Feature.TERMINAL_ITEM.get()));
            case 3 -> List.of(new ItemStack(E2Trap5Feature.BESTELBALIE_ITEM.get()));
            case 4 -> List.of(new ItemStack(E2Trap5Feature.POORTBUIS_ITEM.get(), 2));
            case 5 -> List.of(new ItemStack(E2Trap5Feature.THUISPOORT_ITEM.get(), 2));
            default -> List.<ItemStack>of(); // project 6 en 7 hebben geen kit
        };
        // The "kit" line is only spoken when geefEenmalig reports that the items were actually
        // given now, not on a repeat visit.
        if (!kit.isEmpty() && geefEenmalig(speler, "kit_" + stap, kit.toArray(ItemStack[]::new))) {
            zeg(speler, guh, Q + "kit");
        }
        hint(speler, Q + "hint.project" + stap);
    }

    /** Gesprek na afloop: eerst de luisteraars uit {@link #NA_KLAAR}, anders een tip. */
    private void na(GuhNpcEntity guh, ServerPlayer speler) {
        for (BiPredicate<GuhNpcEntity, ServerPlayer> duw : NA_KLAAR) {
            if (duw.test(guh, speler)) {
                return;
            }
        }
        zeg(speler, guh, Q + "tip" + guh.getRandom().nextInt(TIPS));
    }

    /** Een nieuw bouwplan voor acht kaasknabbels. */
    @Override
    @Nullable
    public MerchantOffers offers(GuhNpcEntity guh) {
        MerchantOffers hand = new MerchantOffers();
        // One 8-cheese-snack trade for a plan with no second cost. The use limit is
        // Integer.MAX_VALUE, so the trade never runs out, and it gives zero experience and has a
        // zero price multiplier.
        hand.add(new MerchantOffer(
                new ItemCost(ModItems.KAAS_KNABBELS.get(), 8),
                Optional.empty(),
                new ItemStack(E2Trap5Feature.BOUWPLAN.get()),
                Integer.MAX_VALUE, 0, 0.0F
        ));
        return hand;
    }

    /** Of de speler het bouwplan al eens van hem kreeg. */
    private boolean heeftPlanGehad(ServerPlayer speler) {
        // A player with no saved flag counts as never having had the plan, which keeps the shop
        // closed to them.
        return GuhQuests.saved(speler).getBooleanOr("guhs_werktuigguh_e_plan", false);
    }

    /** Eureka-animatie met geluid en deeltjes. */
    private static void feest(GuhNpcEntity guh) {
        guh.speel("eureka");
        guh.level().playSound(null, guh, SoundEvents.PLAYER_LEVELUP, SoundSource.NEUTRAL, 1.0F, 1.1F);
        if (guh.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.END_ROD, guh.getX(), guh.getY() + 1.2, guh.getZ(), 24, 0.6, 0.6, 0.6, 0.02);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, guh.getX(), guh.getY() + 1.5, guh.getZ(), 16, 0.5, 0.4, 0.5, 0.05);
        }
    }
}
