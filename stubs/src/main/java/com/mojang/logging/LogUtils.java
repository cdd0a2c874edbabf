// Stand-in for Minecraft's LogUtils: only the members that the mod calls.
package com.mojang.logging;

public class LogUtils {
}
