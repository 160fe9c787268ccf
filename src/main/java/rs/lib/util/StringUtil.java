package rs.lib.util;

public class StringUtil {

    /**
     * True when every letter of the text is in the Latin script.
     */
    public static boolean isLatin(String text) {
        for (int i = 0; i < text.length(); ) {
            int c = text.codePointAt(i);
            // Only letters are checked. Digits, spaces and punctuation pass, so empty or
            // letterless text gives true.
            if (Character.isLetter(c) && Character.UnicodeScript.of(c) != Character.UnicodeScript.LATIN) {
                return false;
            }
            // Steps by code point, so a surrogate pair is checked as one character.
            i += Character.charCount(c);
        }
        return true;
    }

    /**
     * True when the text holds only ASCII characters.
     */
    public static boolean isEnglish(String text) {
        for (int i = 0; i < text.length(); i++) {
            // Anything above 127 is outside ASCII. Empty text gives true.
            if (text.charAt(i) > 127) {
                return false;
            }
        }
        return true;
    }
}
