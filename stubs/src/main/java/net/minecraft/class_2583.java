// Stand-in for Minecraft's text/Style (class_2583): only what the mod uses; holds applied formattings.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_2583 {
    public static final class_2583 field_24360 = new class_2583(List.of()); // EMPTY
    private final List<class_124> formattings;

    private class_2583(List<class_124> formattings) {
        this.formattings = formattings;
    }

    /**
     * Appends, so order and repeats change equality, unlike the game's Style.
     */
    public class_2583 method_27706(class_124 f) { // withFormatting
        List<class_124> list = new ArrayList<>(formattings);
        list.add(f);
        return new class_2583(List.copyOf(list));
    }

    @Override
    public boolean equals(Object o) { return o instanceof class_2583 s && s.formattings.equals(formattings); }

    @Override
    public int hashCode() { return formattings.hashCode(); }
}
