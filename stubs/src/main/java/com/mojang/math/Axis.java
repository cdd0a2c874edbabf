// Stand-in for Minecraft's Axis: only the members that the mod calls.
package com.mojang.math;

public enum Axis {
    ;
}
