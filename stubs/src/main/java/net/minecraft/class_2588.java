// Stand-in for Minecraft's text/TranslatableTextContent (class_2588): only what the mod uses.
// Looks the key up in the current Language and fills %s / %n$s / %% with the args.
package net.minecraft;

import org.jspecify.annotations.Nullable;

public class class_2588 implements class_7417 {
    private final String key;
    private final @Nullable String fallback;
    private final Object[] args;

    public class_2588(String key, @Nullable String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String method_11022() { return key; } // getKey

    @Override
    public String asString() {
        String template = class_2477.method_10517().method_48307(key, fallback != null ? fallback : key);
        StringBuilder sb = new StringBuilder();
        int next = 0;
        for (int i = 0; i < template.length(); i++) {
            char c = template.charAt(i);
            // A lone % at the end of the template is appended as a literal character here, whereas
            // the game rejects it as an unsupported format and shows the raw translation.
            if (c != '%' || i + 1 >= template.length()) {
                sb.append(c);
                continue;
            }
            int j = i + 1;
            while (j < template.length() && Character.isDigit(template.charAt(j))) j++;
            int index;
            if (j > i + 1 && j + 1 < template.length() && template.charAt(j) == '$' && template.charAt(j + 1) == 's') {
                index = Integer.parseInt(template.substring(i + 1, j)) - 1;
                i = j + 1;
            } else if (template.charAt(i + 1) == 's') {
                index = next++;
                i++;
            } else if (template.charAt(i + 1) == '%') {
                sb.append('%');
                i++;
                continue;
            } else {
                return template; // malformed: the game shows the raw translation
            }
            if (index < 0 || index >= args.length) return template;
            Object arg = args[index];
            sb.append(arg instanceof class_2561 t ? t.getString() : String.valueOf(arg));
        }
        return sb.toString();
    }
}
