// Stand-in for Minecraft's client/gui/hud/InGameHud (class_329): holds the boss bar HUD and records the
// action-bar message it is given.
package net.minecraft;

public class class_329 {
    private final class_337 bossBarHud;
    /** Stand-in: the last overlay (action-bar) message. */
    public class_2561 overlayMessage;

    public class_329(class_310 client) {
        this.bossBarHud = new class_337(client);
    }

    public void method_1758(class_2561 message, boolean tinted) { // setOverlayMessage
        this.overlayMessage = message;
    }

    public class_337 method_1740() { // getBossBarHud
        return bossBarHud;
    }
}
