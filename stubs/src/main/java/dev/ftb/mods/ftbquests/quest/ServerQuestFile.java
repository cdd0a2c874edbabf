// Stand-in for the FTB mods's ServerQuestFile: only the members that the mod calls.
package dev.ftb.mods.ftbquests.quest;

public class ServerQuestFile {
}
