/*
 * Checks that claiming the vitrine reward of the quests is refused inside and works at home. Both
 * steps find the reward with vitrineBeloning, take the player's team data, claim the reward and
 * compare the claimed state and the vitrine count in the inventory before and after. Results go
 * through GrensCheck.check so they count in the same totals.
 */
package nl.qualero.guhs.feature.vadsrijk.scheiding;

import dev.ftb.mods.ftbquests.quest.ServerQuestFile;
import dev.ftb.mods.ftbquests.quest.TeamData;
import dev.ftb.mods.ftbquests.quest.reward.ItemReward;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.ftb.FtbClaimRegel;
import nl.qualero.guhs.feature.vadsrijk.vitrine.Vitrine;

/**
 * De FTB Quests-kant van de grenscheck, in een eigen klasse zodat FTB-klassen
 * alleen geladen worden als ftbquests aanwezig is; de aanroepers controleren
 * eerst {@code isLoaded("ftbquests")}.
 */
final class GrensCheckFtb {
    private GrensCheckFtb() {}

    @Nullable
    static ItemReward vitrineBeloning() {
        // Returns the first ItemReward whose item is the vitrine, or null when there is no quest
        // file or no such reward.
        ServerQuestFile bestand = ServerQuestFile.getInstance();
        if (bestand == null) return null;
        for (ItemReward b : bestand.collect(ItemReward.class)) {
            if (b.getItem().is(Vitrine.ITEM.get()))
                return b;
        }
        return null;
    }

    static void binnen(ServerPlayer speler) {
        // Binnen claimen moet door FtbClaimRegel geweigerd worden.
        ItemReward beloning = vitrineBeloning();
        TeamData team = beloning == null ? null
                : ServerQuestFile.getInstance().getTeamData(speler).orElse(null);
        // Without reward or team data the claim below cannot be run, so only this FAIL is counted.
        if (!GrensCheck.check(speler, beloning != null && team != null,
                "FTB: the vitrine reward of the rekruut quest exists")) return;
        // Snapshot of the refusal counter; a refusal must raise it by exactly one.
        int voor = FtbClaimRegel.geweigerd;
        int items = speler.getInventory().countItem(Vitrine.ITEM.get());
        // A reward that was already claimed makes the check below fail, since a refusal could not
        // be told apart from it.
        boolean alGeclaimd = team.isRewardClaimed(speler.getUUID(), beloning);
        team.claimReward(speler, beloning, true, System.currentTimeMillis());
        // Geweigerd: niet als geclaimd gemarkeerd, de teller één hoger en
        // geen item erbij.
        GrensCheck.check(speler,
                !alGeclaimd
                        && FtbClaimRegel.geweigerd == voor + 1
                        && !team.isRewardClaimed(speler.getUUID(), beloning)
                        && speler.getInventory().countItem(Vitrine.ITEM.get()) == items,
                "FTB: claiming the vitrine reward inside is refused (not marked claimed, no item)");
    }

    static void thuis(ServerPlayer speler) {
        ItemReward beloning = vitrineBeloning();
        TeamData team = beloning == null ? null
                : ServerQuestFile.getInstance().getTeamData(speler).orElse(null);
        // A missing reward or team is counted as a FAIL and the claim is skipped.
        if (beloning == null || team == null) {
            GrensCheck.check(speler, false, "FTB: the vitrine reward exists");
            return;
        }
        int items = speler.getInventory().countItem(Vitrine.ITEM.get());
        team.claimReward(speler, beloning, true, System.currentTimeMillis());
        // Passes only when the reward is now claimed and exactly one more vitrine sits in the
        // inventory.
        GrensCheck.check(speler,
                team.isRewardClaimed(speler.getUUID(), beloning)
                        && speler.getInventory().countItem(Vitrine.ITEM.get()) == items + 1,
                "FTB: claiming the vitrine reward at home works (claimed, the vitrine is in the inventory)");
    }
}
