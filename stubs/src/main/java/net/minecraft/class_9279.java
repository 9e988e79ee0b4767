// Stand-in for Minecraft's server/ServerTickManager (class_9279): a tick sprint counter (the plain server does
// not wait between ticks anyway).
package net.minecraft;

public class class_9279 {
    private long sprintTicks;

    public boolean method_54677(int ticks) { // startSprint
        boolean was = sprintTicks > 0;
        sprintTicks = ticks;
        return was;
    }

    public boolean method_54678() { // stopSprinting
        boolean was = sprintTicks > 0;
        sprintTicks = 0;
        return was;
    }

    public boolean sprinting() { return sprintTicks > 0; }

    public void tick() {
        if (sprintTicks > 0) sprintTicks--;
    }
}
