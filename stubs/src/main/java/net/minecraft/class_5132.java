// Stand-in for Minecraft's entity/attribute/DefaultAttributeContainer (class_5132): attribute -> base value,
// filled by its Builder; each living entity copies it into its own instances.
package net.minecraft;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_5132 {
    private final Map<class_6880<class_1320>, Double> bases;

    private class_5132(Map<class_6880<class_1320>, Double> bases) {
        this.bases = Collections.unmodifiableMap(new LinkedHashMap<>(bases));
    }


    /** Fresh instances for one entity. */
    Map<class_6880<class_1320>, class_1324> createInstances() {
        Map<class_6880<class_1320>, class_1324> out = new LinkedHashMap<>();
        bases.forEach((a, v) -> out.put(a, new class_1324(a, v)));
        return out;
    }

    public static class_5132.class_5133 method_26861() { return new class_5133(); } // builder

    public static class class_5133 { // Builder
        private final Map<class_6880<class_1320>, Double> bases = new LinkedHashMap<>();

        public class_5132.class_5133 method_26867(class_6880<class_1320> attribute) { // add
            return method_26868(attribute, attribute.comp_349().method_6169());
        }

        public class_5132.class_5133 method_26868(class_6880<class_1320> attribute, double baseValue) { // add
            bases.put(attribute, baseValue);
            return this;
        }

        public class_5132 method_26866() { return new class_5132(bases); } // build
    }
}
