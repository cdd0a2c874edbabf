// Stand-in for the FTB mods's TeamData: only the members that the mod calls.
package dev.ftb.mods.ftbquests.quest;

public class TeamData {
}
