// Stand-in for Minecraft's entity/boss/dragon/phase/PhaseType (class_1527): only what the mod uses.
// Phases without a stand-in class of their own are class_1526's plain phases.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

public class class_1527<T extends class_1521> {
    private static final List<class_1527<?>> TYPES = new ArrayList<>();

    public static final class_1527<class_1521> field_7069 = register("HoldingPattern", class_1526.HoldingPattern::new); // HOLDING_PATTERN
    public static final class_1527<class_1525> field_7076 = register("StrafePlayer", (d, t) -> new class_1525(d)); // STRAFE_PLAYER
    public static final class_1527<class_1521> field_7071 = register("LandingApproach", class_1526.LandingApproach::new); // LANDING_APPROACH
    public static final class_1527<class_1518> field_7067 = register("Landing", (d, t) -> new class_1518(d)); // LANDING
    public static final class_1527<class_1521> field_7077 = register("Takeoff", class_1526.Takeoff::new); // TAKEOFF
    public static final class_1527<class_1523> field_7072 = register("SittingFlaming", (d, t) -> new class_1523(d)); // SITTING_FLAMING
    public static final class_1527<class_1521> field_7081 = register("SittingScanning", class_1526.SittingScanning::new); // SITTING_SCANNING
    public static final class_1527<class_1521> field_7073 = register("SittingAttacking", class_1526.SittingAttacking::new); // SITTING_ATTACKING
    public static final class_1527<class_1513> field_7078 = register("ChargingPlayer", (d, t) -> new class_1513(d)); // CHARGING_PLAYER
    public static final class_1527<class_1521> field_7068 = register("Dying", class_1526.Dying::new); // DYING
    public static final class_1527<class_1521> field_7075 = register("Hover", class_1526.Hover::new); // HOVER

    private final int id;
    private final String name;
    private final BiFunction<class_1510, class_1527<T>, T> factory;

    private class_1527(int id, String name, BiFunction<class_1510, class_1527<T>, T> factory) {
        this.id = id;
        this.name = name;
        this.factory = factory;
    }

    private static <T extends class_1521> class_1527<T> register(String name, BiFunction<class_1510, class_1527<T>, T> factory) {
        class_1527<T> type = new class_1527<>(TYPES.size(), name, factory);
        TYPES.add(type);
        return type;
    }

    /**
     * Calls the factory given to register and passes this type, so a plain phase can report it
     * from getType. The game instead builds each phase by reflection, through its phase class's
     * constructor that takes the dragon.
     */
    T create(class_1510 dragon) { return factory.apply(dragon, this); }

    public int method_6871() { return id; } // getTypeId
    public static int method_6869() { return TYPES.size(); } // count

    @Override
    public String toString() { return name + " (#" + id + ")"; }
}
