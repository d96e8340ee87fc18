package ai.cyrifen.sdk.constants;

import java.util.Locale;

/**
 * List of all the supported languages.
 */
public enum CyrifenLanguage {

    NL("nl_BE"),
    FR("fr_BE"),
    EN("en_EN");

    private String code;

    CyrifenLanguage(String code) {
        this.code = code;
    }

    /**
     * @param code The language code.
     * @return The corresponding language.
     * @throws IllegalArgumentException when the language is not supported.
     */
    public static CyrifenLanguage fromLanguage(String code) {
        // Matches when the given code, ignoring case, is a prefix of a language code. "en" and
        // "FR_be" match, while "nl_NL", one-letter codes and null throw. The first match in
        // declaration order wins.
        if (code != null && code.length() >= 2) {
            for (CyrifenLanguage language : values()) {
                if (language.code.toLowerCase(Locale.ROOT).startsWith(code.toLowerCase(Locale.ROOT))) {
                    return language;
                }
            }
            throw new IllegalArgumentException("Unsupported language: " + code);
        } else {
            throw new IllegalArgumentException("Unsupported language: " + code);
        }
    }

    public String getCode() {
        return code;
    }
}
