// Stand-in for Minecraft's MutableComponent, written from the mod's calls; not the game's code.
// A translatable text resolves through the language table, filling %s and %n$s from its arguments.
package net.minecraft.network.chat;

import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text;
    private final Object[] args;
    private final boolean translatable;

    MutableComponent(String text, Object[] args, boolean translatable) {
        this.text = text;
        this.args = args;
        this.translatable = translatable;
    }

    @Override
    public String getString() {
        if (!translatable) {
            return text;
        }
        String format = Language.getInstance().getOrDefault(text);
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int index = 0; index < format.length(); index++) {
            char c = format.charAt(index);
            if (c != '%' || index + 1 >= format.length()) {
                out.append(c);
                continue;
            }
            char following = format.charAt(index + 1);
            if (following == '%') {
                out.append('%');
                index++;
            } else if (following == 's') {
                out.append(argument(next++));
                index++;
            } else if (Character.isDigit(following) && format.indexOf("$s", index) > index) {
                int end = format.indexOf("$s", index);
                out.append(argument(Integer.parseInt(format.substring(index + 1, end)) - 1));
                index = end + 1;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * An index out of range gives an empty string here, whereas the game treats such a translation
     * as unformattable and shows its raw text.
     */
    private String argument(int index) {
        if (index < 0 || index >= args.length) {
            return "";
        }
        return args[index] instanceof Component component ? component.getString() : String.valueOf(args[index]);
    }

    @Override
    public String toString() {
        return getString();
    }
}
