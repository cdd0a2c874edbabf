// Stand-in for the FTB mods's ClaimChoiceRewardMessage: only the members that the mod calls.
package dev.ftb.mods.ftbquests.net;

/**
 * This class has no members, unlike the FTB Quests network message, which carries the claimed
 * reward and choice.
 */
public class ClaimChoiceRewardMessage {
}
