// Stand-in for the FTB mods's ItemReward: only the members that the mod calls.
package dev.ftb.mods.ftbquests.quest.reward;

public class ItemReward {
}
