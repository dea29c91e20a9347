package japanese.width;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts Japanese text between half-width and full-width
 * forms and between hiragana and katakana.
 *
 * <p>
 * The conversions to be made are selected by a bit mask.
 * The bit for each option letter is listed in
 * {@link #optionFlags KanaWidthConverter.optionFlags}:
 * <ol>
 *
 * <li><code>A</code>: half-width ASCII (and space) to full-width</li>
 *
 * <li><code>a</code>: full-width ASCII (and space) to half-width</li>
 *
 * <li><code>R</code>: half-width symbols to full-width</li>
 *
 * <li><code>r</code>: full-width symbols to half-width</li>
 *
 * <li><code>N</code>: half-width digits to full-width</li>
 *
 * <li><code>n</code>: full-width digits to half-width</li>
 *
 * <li><code>S</code>: half-width space to full-width</li>
 *
 * <li><code>s</code>: full-width space to half-width</li>
 *
 * <li><code>K</code>: half-width katakana to full-width katakana</li>
 *
 * <li><code>k</code>: full-width katakana to half-width katakana</li>
 *
 * <li><code>H</code>: half-width katakana to hiragana</li>
 *
 * <li><code>h</code>: hiragana to half-width katakana</li>
 *
 * <li><code>C</code>: hiragana to full-width katakana</li>
 *
 * <li><code>c</code>: full-width katakana to hiragana</li>
 *
 * </ol>
 *
 * <p>
 * When half-width katakana are converted, a following
 * dakuten or handakuten mark is merged into the character.
 * The bit 0x100000 turns this merging off. When katakana are
 * converted to half-width, voiced characters are written as
 * the base character followed by the half-width mark.
 */

public class KanaWidthConverter {
    // public constants
    public final static Map<Character, Integer> optionFlags = new HashMap<Character, Integer>();
    static {
        // Lowercase letters use the higher nibbles of the same positions as their uppercase
        // counterparts. convertExcluding tests these raw values, so the numbers must stay in step
        // with it.
        optionFlags.put('A', 0x00001); // half->full ASCII
        optionFlags.put('a', 0x00010); // full->half ASCII
        optionFlags.put('R', 0x00002); // half->full symbol
        optionFlags.put('r', 0x00020); // full->half symbol
        optionFlags.put('N', 0x00004); // half->full digit
        optionFlags.put('n', 0x00040); // full->half digit
        optionFlags.put('S', 0x00008); // half->full space
        optionFlags.put('s', 0x00080); // full->half space
        // K and H are tested together in convertExcluding. When both are set, the result is
        // full-width katakana.
        optionFlags.put('K', 0x00100); // half->full Katakana
        optionFlags.put('k', 0x01000); // full->half Katakana
        optionFlags.put('h', 0x02000); // Hiragana->half Katakana
        optionFlags.put('C', 0x10000); // Hiragana->full Katakana
        optionFlags.put('H', 0x00200); // half Katakana->Hiragana
        optionFlags.put('c', 0x20000); // full Katakana->Hiragana

    }

    // protected constants
    protected static final Map<Character, Character> halfToFullKana = new HashMap<Character, Character>();
    static {
        // Besides katakana, this table also covers the half-width punctuation 0xff61 to 0xff65 and
        // the two marks 0xff9e and 0xff9f. An unmerged mark is therefore widened on its own.
        halfToFullKana.put('\uff61', '\u3002');
        halfToFullKana.put('\uff62', '\u300c');
        halfToFullKana.put('\uff63', '\u300d');
        halfToFullKana.put('\uff64', '\u3001');
        halfToFullKana.put('\uff65', '\u30fb');
        halfToFullKana.put('\uff66', '\u30f2');
        halfToFullKana.put('\uff67', '\u30a1');
        halfToFullKana.put('\uff68', '\u30a3');
        halfToFullKana.put('\uff69', '\u30a5');
        halfToFullKana.put('\uff6a', '\u30a7');
        halfToFullKana.put('\uff6b', '\u30a9');
        halfToFullKana.put('\uff6c', '\u30e3');
        halfToFullKana.put('\uff6d', '\u30e5');
        halfToFullKana.put('\uff6e', '\u30e7');
        halfToFullKana.put('\uff6f', '\u30c3');
        halfToFullKana.put('\uff70', '\u30fc');
        halfToFullKana.put('\uff71', '\u30a2');
        halfToFullKana.put('\uff72', '\u30a4');
        halfToFullKana.put('\uff73', '\u30a6');
        halfToFullKana.put('\uff74', '\u30a8');
        halfToFullKana.put('\uff75', '\u30aa');
        halfToFullKana.put('\uff76', '\u30ab');
        halfToFullKana.put('\uff77', '\u30ad');
        halfToFullKana.put('\uff78', '\u30af');
        halfToFullKana.put('\uff79', '\u30b1');
        halfToFullKana.put('\uff7a', '\u30b3');
        halfToFullKana.put('\uff7b', '\u30b5');
        halfToFullKana.put('\uff7c', '\u30b7');
        halfToFullKana.put('\uff7d', '\u30b9');
        halfToFullKana.put('\uff7e', '\u30bb');
        halfToFullKana.put('\uff7f', '\u30bd');
        halfToFullKana.put('\uff80', '\u30bf');
        halfToFullKana.put('\uff81', '\u30c1');
        halfToFullKana.put('\uff82', '\u30c4');
        halfToFullKana.put('\uff83', '\u30c6');
        halfToFullKana.put('\uff84', '\u30c8');
        halfToFullKana.put('\uff85', '\u30ca');
        halfToFullKana.put('\uff86', '\u30cb');
        halfToFullKana.put('\uff87', '\u30cc');
        halfToFullKana.put('\uff88', '\u30cd');
        halfToFullKana.put('\uff89', '\u30ce');
        halfToFullKana.put('\uff8a', '\u30cf');
        halfToFullKana.put('\uff8b', '\u30d2');
        halfToFullKana.put('\uff8c', '\u30d5');
        halfToFullKana.put('\uff8d', '\u30d8');
        halfToFullKana.put('\uff8e', '\u30db');
        halfToFullKana.put('\uff8f', '\u30de');
        halfToFullKana.put('\uff90', '\u30df');
        halfToFullKana.put('\uff91', '\u30e0');
        halfToFullKana.put('\uff92', '\u30e1');
        halfToFullKana.put('\uff93', '\u30e2');
        halfToFullKana.put('\uff94', '\u30e4');
        halfToFullKana.put('\uff95', '\u30e6');
        halfToFullKana.put('\uff96', '\u30e8');
        halfToFullKana.put('\uff97', '\u30e9');
        halfToFullKana.put('\uff98', '\u30ea');
        halfToFullKana.put('\uff99', '\u30eb');
        halfToFullKana.put('\uff9a', '\u30ec');
        halfToFullKana.put('\uff9b', '\u30ed');
        halfToFullKana.put('\uff9c', '\u30ef');
        halfToFullKana.put('\uff9d', '\u30f3');
        halfToFullKana.put('\uff9e', '\u309b');
        halfToFullKana.put('\uff9f', '\u309c');
    }
    protected static final Map<Character, Character> voicedKana = new HashMap<Character, Character>();
    static {
        // These are the half-width bases that accept a dakuten. Any other base followed by 0xff9e
        // is not merged.
        voicedKana.put('\uff73', '\u30f4');
        voicedKana.put('\uff76', '\u30ac');
        voicedKana.put('\uff77', '\u30ae');
        voicedKana.put('\uff78', '\u30b0');
        voicedKana.put('\uff79', '\u30b2');
        voicedKana.put('\uff7a', '\u30b4');
        voicedKana.put('\uff7b', '\u30b6');
        voicedKana.put('\uff7c', '\u30b8');
        voicedKana.put('\uff7d', '\u30ba');
        voicedKana.put('\uff7e', '\u30bc');
        voicedKana.put('\uff7f', '\u30be');
        voicedKana.put('\uff80', '\u30c0');
        voicedKana.put('\uff81', '\u30c2');
        voicedKana.put('\uff82', '\u30c5');
        voicedKana.put('\uff83', '\u30c7');
        voicedKana.put('\uff84', '\u30c9');
        voicedKana.put('\uff8a', '\u30d0');
        voicedKana.put('\uff8b', '\u30d3');
        voicedKana.put('\uff8c', '\u30d6');
        voicedKana.put('\uff8d', '\u30d9');
        voicedKana.put('\uff8e', '\u30dc');
    }
    protected static final Map<Character, Character> semiVoicedKana = new HashMap<Character, Character>();
    static {
        // These bases also appear in voicedKana, so the marker alone decides which table is used.
        semiVoicedKana.put('\uff8a', '\u30d1');
        semiVoicedKana.put('\uff8b', '\u30d4');
        semiVoicedKana.put('\uff8c', '\u30d7');
        semiVoicedKana.put('\uff8d', '\u30da');
        semiVoicedKana.put('\uff8e', '\u30dd');
    }
    protected static final Map<Character, Character> fullToHalfKana = new HashMap<Character, Character>();
    static {
        fullToHalfKana.put('\u3002', '\uff61');
        fullToHalfKana.put('\u300c', '\uff62');
        fullToHalfKana.put('\u300d', '\uff63');
        fullToHalfKana.put('\u3001', '\uff64');
        fullToHalfKana.put('\u30fb', '\uff65');
        fullToHalfKana.put('\u30a1', '\uff67');
        fullToHalfKana.put('\u30a3', '\uff68');
        fullToHalfKana.put('\u30a5', '\uff69');
        fullToHalfKana.put('\u30a7', '\uff6a');
        fullToHalfKana.put('\u30a9', '\uff6b');
        fullToHalfKana.put('\u30e3', '\uff6c');
        fullToHalfKana.put('\u30e5', '\uff6d');
        fullToHalfKana.put('\u30e7', '\uff6e');
        fullToHalfKana.put('\u30c3', '\uff6f');
        fullToHalfKana.put('\u30fc', '\uff70');
        fullToHalfKana.put('\u30a2', '\uff71');
        fullToHalfKana.put('\u30a4', '\uff72');
        fullToHalfKana.put('\u30a6', '\uff73');
        // Several full-width characters share one half-width base. The voicing is restored by the
        // mark from voicingMarks, which is appended after the base.
        fullToHalfKana.put('\u30f4', '\uff73');
        fullToHalfKana.put('\u30a8', '\uff74');
        fullToHalfKana.put('\u30aa', '\uff75');
        fullToHalfKana.put('\u30ab', '\uff76');
        fullToHalfKana.put('\u30ac', '\uff76');
        fullToHalfKana.put('\u30ad', '\uff77');
        fullToHalfKana.put('\u30ae', '\uff77');
        fullToHalfKana.put('\u30af', '\uff78');
        fullToHalfKana.put('\u30b0', '\uff78');
        fullToHalfKana.put('\u30b1', '\uff79');
        fullToHalfKana.put('\u30b2', '\uff79');
        fullToHalfKana.put('\u30b3', '\uff7a');
        fullToHalfKana.put('\u30b4', '\uff7a');
        fullToHalfKana.put('\u30b5', '\uff7b');
        fullToHalfKana.put('\u30b6', '\uff7b');
        fullToHalfKana.put('\u30b7', '\uff7c');
        fullToHalfKana.put('\u30b8', '\uff7c');
        fullToHalfKana.put('\u30b9', '\uff7d');
        fullToHalfKana.put('\u30ba', '\uff7d');
        fullToHalfKana.put('\u30bb', '\uff7e');
        fullToHalfKana.put('\u30bc', '\uff7e');
        fullToHalfKana.put('\u30bd', '\uff7f');
        fullToHalfKana.put('\u30be', '\uff7f');
        fullToHalfKana.put('\u30bf', '\uff80');
        fullToHalfKana.put('\u30c0', '\uff80');
        fullToHalfKana.put('\u30c1', '\uff81');
        fullToHalfKana.put('\u30c2', '\uff81');
        fullToHalfKana.put('\u30c4', '\uff82');
        fullToHalfKana.put('\u30c5', '\uff82');
        fullToHalfKana.put('\u30c6', '\uff83');
        fullToHalfKana.put('\u30c7', '\uff83');
        fullToHalfKana.put('\u30c8', '\uff84');
        fullToHalfKana.put('\u30c9', '\uff84');
        fullToHalfKana.put('\u30ca', '\uff85');
        fullToHalfKana.put('\u30cb', '\uff86');
        fullToHalfKana.put('\u30cc', '\uff87');
        fullToHalfKana.put('\u30cd', '\uff88');
        fullToHalfKana.put('\u30ce', '\uff89');
        fullToHalfKana.put('\u30cf', '\uff8a');
        fullToHalfKana.put('\u30d0', '\uff8a');
        fullToHalfKana.put('\u30d1', '\uff8a');
        fullToHalfKana.put('\u30d2', '\uff8b');
        fullToHalfKana.put('\u30d3', '\uff8b');
        fullToHalfKana.put('\u30d4', '\uff8b');
        fullToHalfKana.put('\u30d5', '\uff8c');
        fullToHalfKana.put('\u30d6', '\uff8c');
        fullToHalfKana.put('\u30d7', '\uff8c');
        fullToHalfKana.put('\u30d8', '\uff8d');
        fullToHalfKana.put('\u30d9', '\uff8d');
        fullToHalfKana.put('\u30da', '\uff8d');
        fullToHalfKana.put('\u30db', '\uff8e');
        fullToHalfKana.put('\u30dc', '\uff8e');
        fullToHalfKana.put('\u30dd', '\uff8e');
        fullToHalfKana.put('\u30de', '\uff8f');
        fullToHalfKana.put('\u30df', '\uff90');
        fullToHalfKana.put('\u30e0', '\uff91');
        fullToHalfKana.put('\u30e1', '\uff92');
        fullToHalfKana.put('\u30e2', '\uff93');
        fullToHalfKana.put('\u30e4', '\uff94');
        fullToHalfKana.put('\u30e6', '\uff95');
        fullToHalfKana.put('\u30e8', '\uff96');
        fullToHalfKana.put('\u30e9', '\uff97');
        fullToHalfKana.put('\u30ea', '\uff98');
        fullToHalfKana.put('\u30eb', '\uff99');
        fullToHalfKana.put('\u30ec', '\uff9a');
        fullToHalfKana.put('\u30ed', '\uff9b');
        fullToHalfKana.put('\u30ef', '\uff9c');
        fullToHalfKana.put('\u30ee', '\uff9c');
        // These characters have no half-width form of their own and are narrowed to a base that is
        // also used by other characters. No mark follows them, so the narrowing cannot be
        // reversed.
        fullToHalfKana.put('\u30f0', '\uff72');
        fullToHalfKana.put('\u30f1', '\uff74');
        fullToHalfKana.put('\u30f2', '\uff66');
        fullToHalfKana.put('\u30f3', '\uff9d');
        fullToHalfKana.put('\u309b', '\uff9e');
        fullToHalfKana.put('\u309c', '\uff9f');
    }
    // The half-width dakuten or handakuten mark that has to follow
    // a voiced full-width katakana once it is converted to half-width.
    protected static final Map<Character, Character> voicingMarks = new HashMap<Character, Character>();
    static {
        // Every voiced full-width katakana in fullToHalfKana needs an entry here. Otherwise its
        // voicing is lost when it is narrowed.
        voicingMarks.put('\u30f4', '\uff9e');
        voicingMarks.put('\u30ac', '\uff9e');
        voicingMarks.put('\u30ae', '\uff9e');
        voicingMarks.put('\u30b0', '\uff9e');
        voicingMarks.put('\u30b2', '\uff9e');
        voicingMarks.put('\u30b4', '\uff9e');
        voicingMarks.put('\u30b6', '\uff9e');
        voicingMarks.put('\u30b8', '\uff9e');
        voicingMarks.put('\u30ba', '\uff9e');
        voicingMarks.put('\u30bc', '\uff9e');
        voicingMarks.put('\u30be', '\uff9e');
        voicingMarks.put('\u30c0', '\uff9e');
        voicingMarks.put('\u30c2', '\uff9e');
        voicingMarks.put('\u30c5', '\uff9e');
        voicingMarks.put('\u30c7', '\uff9e');
        voicingMarks.put('\u30c9', '\uff9e');
        voicingMarks.put('\u30d0', '\uff9e');
        voicingMarks.put('\u30d3', '\uff9e');
        voicingMarks.put('\u30d6', '\uff9e');
        voicingMarks.put('\u30d9', '\uff9e');
        voicingMarks.put('\u30dc', '\uff9e');
        voicingMarks.put('\u30d1', '\uff9f');
        voicingMarks.put('\u30d4', '\uff9f');
        voicingMarks.put('\u30d7', '\uff9f');
        voicingMarks.put('\u30da', '\uff9f');
        voicingMarks.put('\u30dd', '\uff9f');
    }

    /**
     * Combines a half-width katakana with a following
     * dakuten or handakuten mark.
     *
     * @param  ch the half-width katakana to be combined
     *
     * @param  marker 0xff9e (dakuten) or 0xff9f (handakuten)
     *
     * @return the voiced or semi-voiced full-width katakana,
     * or ch as it is if ch and marker do not combine
     */
    protected static char composeVoiced(char ch, char marker) {
        char newCh = ch; // temporary return char

        // Any other marker value, including '\0', leaves ch unchanged.
        if (marker == '\uff9e') { // dakuten
            if (voicedKana.containsKey(ch)) {
                newCh = voicedKana.get(ch);
            }
        } else if (marker == '\uff9f') { // handakuten
            // Only the five characters from 0xff8a to 0xff8e take a handakuten.
            if (semiVoicedKana.containsKey(ch)) {
                newCh = semiVoicedKana.get(ch);
            }
        }

        return newCh;
    }

    /**
     * Converts the given character to full-width ASCII,
     * if the given character is a half-width ASCII.
     *
     * @param ch this character will be checked
     *
     * @return the full-width representation of ch,
     *         if ch is a half-width ASCII
     */
    protected static char asciiToFullwidth(char ch) {
        char newCh; // temporary return char

        if (CharClassifier.isHalfwidthAscii(ch)) {
            // Half-width ASCII and its full-width form differ by a fixed offset. For example, 'A'
            // 0x41 + 0xfee0 = 0xff21.
            newCh = (char) (ch + 0xfee0);
        } else if (ch == '\u0020') {
            newCh = '\u3000'; // special treatment
        } else {
            newCh = ch;
        }

        return newCh;
    }

    /**
     * Converts the given character to full-width symbol,
     * if the given character is a half-width symbol.
     *
     * @param ch this character will be checked
     *
     * @return the full-width representation of ch,
     *         if ch is a half-width symbol
     */
    protected static char symbolToFullwidth(char ch) {
        char newCh; // temporary return char

        if (CharClassifier.isHalfwidthSymbol(ch)) {
            // The same 0xfee0 offset as for ASCII applies to symbols.
            newCh = (char) (ch + 0xfee0);
        } else {
            newCh = ch;
        }

        return newCh;
    }

    /**
     * Converts the given character to full-width digit,
     * if the given character is a half-width digit.
     *
     * @param ch this character will be checked
     *
     * @return the full-width representation of ch,
     *         if ch is a half-width digit
     */
    protected static char digitToFullwidth(char ch) {
        char newCh; // temporary return char

        if (CharClassifier.isHalfwidthDigit(ch)) {
            // Digits use the same offset as well. For example, '0' 0x30 becomes 0xff10.
            newCh = (char) (ch + 0xfee0);
        } else {
            newCh = ch;
        }

        return newCh;
    }

    /**
     * Converts the given character to full-width space,
     * if the given character is a half-width space.
     *
     * @param ch this character will be checked
     *
     * @return the full-width space, if ch is a half-width space,
     *         otherwise ch is returned as it is
     */
    protected static char spaceToFullwidth(char ch) {
        char newCh; // temporary return char

        if (ch == '\u0020') {
            newCh = '\u3000';
        } else {
            newCh = ch;
        }

        return newCh;
    }

    /**
     * Converts the characters of pTarget selected by
     * pOptionFlags. Character encoding of this method's input
     * parameters and return value is UTF-16.
     *
     * @param pTarget the input string to be converted
     *
     * @param pOptionFlags a bit array of pOptionFlags will be used
     * to determine what letters in pTarget will be converted
     *
     * @return the converted input string (pTarget)
     */
    public static String convert(String pTarget, int pOptionFlags) {
        // Passing an empty exceptions string means that every character is subject to the options.
        return convertExcluding(pTarget, pOptionFlags, "");
    }

    /**
     * Converts the characters of pTarget selected by
     * pOptionFlags with exception of pExceptions. Character
     * encoding of this method's input parameters and return
     * value is UTF-16.
     *
     * @param pTarget the input string to be converted
     *
     * @param pOptionFlags a bit array of pOptionFlags will be used
     * to determine what letters in pTarget will be converted. Refer
     * to {@link #optionFlags
     *        KanaWidthConverter.optionFlags} for details.
     *
     * @param pExceptions a String of all characters for which
     * no conversion must be executed
     *
     * @return the converted input string (pTarget)
     */
    public static String convertExcluding(String pTarget,
            int pOptionFlags, String pExceptions) {
        // An empty input returns at once. A null pTarget throws a NullPointerException here.
        if (pTarget.equals("")) {
            return "";
        }
        // Zero returns the input unchanged. So does any negative value, where bit 31 is set, even
        // if other option bits are also set.
        if (pOptionFlags <= 0) {
            return pTarget;
        }

        // merge a following dakuten / handakuten unless 0x100000 is set
        boolean skipNext = (pOptionFlags & 0x100000) == 0;

        // process string
        char currentChar; // current pTarget char
        char currentChar_original; // current pTarget char (original)
        char nextChar_original; // next pTarget char (original)
        boolean hasConverted; // for dakuten/handakuten
        char cTemp1, cTemp2; // 1: precondition, 2: result

        StringBuffer tempStr = new StringBuffer();
        int length = pTarget.length();
        char voicingMarkBlock;
        for (int i = 0; i < length; ++i) {
            hasConverted = false;

            currentChar_original = pTarget.charAt(i);
            // The next character is read before any conversion so that a half-width katakana can
            // be merged with a following dakuten or handakuten. At the end of the string '\0'
            // stands in, which composeVoiced never matches, so the last character is never merged.
            nextChar_original = (i < length - 1) ? pTarget.charAt(i + 1)
                    : '\0';

            // Excluded characters are copied verbatim. No option applies to them, and they are
            // never merged with a mark.
            if (isExcluded(currentChar_original, pExceptions)) {
                tempStr.append(currentChar_original);
                continue;
            }

            // convert halfwidth ASCII characters
            // to fullwidth ASCII
            currentChar = currentChar_original;
            if ((pOptionFlags & 0x1) != 0) {
                currentChar = asciiToFullwidth(currentChar);
            }

            // convert halfwidth symbol characters
            // to fullwidth symbol characters
            if (currentChar == currentChar_original
                    && (pOptionFlags & 0x2) != 0) {
                currentChar = symbolToFullwidth(currentChar);
            }
            // convert halfwidth digit characters
            // to fullwidth digit characters
            if (currentChar == currentChar_original
                    && (pOptionFlags & 0x4) != 0) {
                currentChar = digitToFullwidth(currentChar);
            }
            // convert halfwidth space
            // to fullwidth space
            if (currentChar == currentChar_original
                    && (pOptionFlags & 0x8) != 0) {
                currentChar = spaceToFullwidth(currentChar);
            }
            // convert halfwidth Katakana
            // to fullwidth Katakana or Hiragana
            if (currentChar == currentChar_original) {
                // check if K and / or H option flags are set
                // (K -> to fullwidth katakana)
                // (H -> to hiragana)
                if ((pOptionFlags & 0x100) != 0
                        || (pOptionFlags & 0x200) != 0) {
                    if (skipNext) {
                        // composeVoiced returns currentChar unchanged when the pair does not
                        // combine. The comparison that follows relies on this to tell a merge
                        // apart from no merge.
                        cTemp1 = composeVoiced(currentChar, nextChar_original);
                    } else {
                        cTemp1 = currentChar;
                    }
                    if (cTemp1 != currentChar) {
                        currentChar = cTemp1;
                        // The merged mark has been consumed together with the current character,
                        // so it is skipped here and never appended as a separate character. For
                        // example, 0xff76 followed by 0xff9e yields the single character 0x30ac.
                        ++i;
                        hasConverted = true;
                    } else {
                        cTemp2 = toFullwidthKana(currentChar);
                        if (cTemp2 != currentChar) {
                            currentChar = cTemp2;
                            hasConverted = true;
                        }
                    }

                    // 0x100 is the K (katakana) OPTION_FLAG
                    if (hasConverted && (pOptionFlags & 0x100) == 0) {
                        // With H set and K not set, the full-width katakana just produced is
                        // turned into hiragana. When both K and H are set, K wins and the result
                        // stays katakana. A character that was not converted is left alone.
                        currentChar = katakanaToHiragana(currentChar);
                    }
                }
            }

            // convert fullwidth ASCII characters
            // to halfwidth ASCII
            if (currentChar == currentChar_original
                    && (pOptionFlags & 0x10) != 0) {
                currentChar = toHalfwidthAscii(currentChar);
            }

            // convert fullwidth symbol characters
            // to halfwidth symbol characters
            if (currentChar == currentChar_original
                    && (pOptionFlags & 0x20) != 0) {
                currentChar = symbolToHalfwidth(currentChar);
            }
            // convert fullwidth digit characters
            // to halfwidth digit characters
            if (currentChar == currentChar_original
                    && (pOptionFlags & 0x40) != 0) {
                currentChar = digitToHalfwidth(currentChar);
            }
            // convert fullwidth space
            // to halfwidth space
            if (currentChar == currentChar_original
                    && (pOptionFlags & 0x80) != 0) {
                currentChar = spaceToHalfwidth(currentChar);
            }
            // convert fullwidth katakana to halfwidth katakana
            if (currentChar == currentChar_original
                    && (pOptionFlags & 0x1000) != 0) {
                // The mark is looked up on the full-width character before it is narrowed, because
                // the narrowed form no longer carries the voicing. For example, 0x30ac becomes
                // 0xff76 with 0xff9e appended after it.
                voicingMarkBlock = voicingMark(currentChar);
                currentChar = toHalfwidthKana(currentChar);
            } else {
                // '\0' means no mark. The check after appending relies on this value.
                voicingMarkBlock = '\0';
            }
            // convert hiragana to fullwidth katakana
            cTemp1 = katakanaToHiragana(currentChar);
            // Only a character that is not katakana goes through the hiragana step.
            // hiraganaToKatakana leaves anything that is not hiragana as it is.
            if (currentChar == currentChar_original
                    && cTemp1 == currentChar
                    && ((pOptionFlags & 0x10000) != 0
                            || (pOptionFlags & 0x2000) != 0)) {
                currentChar = hiraganaToKatakana(currentChar);
                // convert hiragana to halfwidth katakana
                if ((pOptionFlags & 0x2000) != 0) {
                    // Narrowing katakana that came from hiragana also splits off the voicing mark.
                    // A voiced hiragana therefore produces two characters.
                    voicingMarkBlock = voicingMark(currentChar);
                    currentChar = toHalfwidthKana(currentChar);
                }
            }

            // convert fullwidth katakana to hiragana
            if (currentChar == currentChar_original
                    && ((pOptionFlags & 0x20000) != 0)) {
                currentChar = cTemp1;
            }

            tempStr.append(currentChar);

            // Only a real dakuten or handakuten is appended. The '\0' from voicingMark is never
            // written out.
            if (voicingMarkBlock == '\uff9e'
                    || voicingMarkBlock == '\uff9f') {
                tempStr.append(voicingMarkBlock);
            }
        }

        return tempStr.toString();
    }

    /**
     * Converts a halfwidth katakana or symbol into its
     * fullwidth equivalent.
     * 
     * @param ch the character to be converted
     * into fullwidth representation
     *
     * @return the fullwidth representative of ch,
     * if ch is a halfwidth katakana or symbol, ch as it is
     * in all other cases
     */
    protected static char toFullwidthKana(char ch) {
        char newCh;
        // Characters missing from the table, including those already full-width, pass through
        // unchanged.
        if (halfToFullKana.containsKey(ch)) {
            newCh = (halfToFullKana.get(ch));
        } else {
            newCh = ch;
        }

        return newCh;
    }

    /**
     * Converts the given character to half-width ASCII,
     * if the given character is a full-width ASCII.
     *
     * @param ch this character will be checked
     *
     * @return the half-width representation of ch,
     *         if ch is a full-width ASCII
     */
    protected static char toHalfwidthAscii(char ch) {
        char newCh; // temporary return char

        if (CharClassifier.isFullwidthAscii(ch)) {
            // This is the reverse of the 0xfee0 offset. For example, 0xff21 - 0xfee0 = 0x41 'A'.
            newCh = (char) (ch - 0xfee0);
        } else if (ch == '\u3000') {
            newCh = '\u0020'; // special treatment
        } else {
            newCh = ch;
        }

        return newCh;
    }

    /**
     * Converts hiragana into katakana.
     * @param ch the character to be converted
     * into katakana
     *
     * @return the representative katakana of ch,
     * if ch is a hiragana, ch as it is in all other cases
     */
    protected static char hiraganaToKatakana(char ch) {
        char newCh; // temporary return char

        if (CharClassifier.isHiragana(ch)) {
            // Hiragana and full-width katakana differ by 0x60. For example, 0x3042 + 0x60 =
            // 0x30a2.
            newCh = (char) (ch + 0x0060);
        } else {
            newCh = ch;
        }

        return newCh;
    }

    /**
     * Converts Katakana into halfwidth equivalent.
     *
     * @param ch the character to be converted into
     * halfwidth representation.
     *
     * @return the halfwidth representative of ch,
     * if ch is a fullwidth katakana, ch as it is
     * in all other cases.
     */
    protected static char toHalfwidthKana(char ch) {
        char newCh;

        // Characters missing from the table pass through unchanged, including hiragana and already
        // half-width characters.
        if (fullToHalfKana.containsKey(ch)) {
            newCh = fullToHalfKana.get(ch);
        } else {
            newCh = ch;
        }

        return newCh;
    }

    /**
     * Converts katakana into hiragana.
     *
     * @param ch the character to be converted into
     * hiragana
     *
     * @return the represented hiragana of ch, if ch
     * is a katakana, ch as it is in all other cases
     */
    protected static char katakanaToHiragana(char ch) {
        char newCh;
        if (CharClassifier.isKatakana(ch)) {
            // This is the reverse of hiraganaToKatakana's offset. For example, 0x30a2 - 0x60 =
            // 0x3042.
            newCh = (char) (ch - 0x0060);
        } else {
            newCh = ch;
        }

        return newCh;
    }

    /**
     * Converts the given character to half-width symbol,
     * if the given character is a full-width symbol.
     *
     * @param ch this character will be checked
     *
     * @return the half-width representation of ch,
     * if ch is a full-width symbol
     */
    protected static char symbolToHalfwidth(char ch) {
        char newCh; // temporary return char

        if (CharClassifier.isFullwidthSymbol(ch)) {
            // Full-width symbols are narrowed by subtracting the same 0xfee0 offset.
            newCh = (char) (ch - 0xfee0);
        } else {
            newCh = ch;
        }

        return newCh;
    }

    /**
     * Converts the given character to half-width digit,
     * if the given character is a full-width digit.
     *
     * @param ch this character will be checked
     *
     * @return the half-width representation of ch,
     * if ch is a full-width digit
     */
    protected static char digitToHalfwidth(char ch) {
        char newCh; // temporary return char

        if (CharClassifier.isFullwidthDigit(ch)) {
            // For example, 0xff10 - 0xfee0 = 0x30 '0'.
            newCh = (char) (ch - 0xfee0);
        } else {
            newCh = ch;
        }

        return newCh;
    }

    /**
     * Converts the given character to half-width space.
     *
     * @param ch this character will be checked
     *
     * @return the half-width space, if ch is a full-width space,
     * otherwise ch as it is
     */
    protected static char spaceToHalfwidth(char ch) {
        char newCh; // temporary return char

        if (ch == '\u3000') {
            newCh = '\u0020';
        } else {
            newCh = ch;
        }

        return newCh;
    }

    /**
     * If character is a katakana, this method will return
     * the proper dakuten or handakuten mark.
     *
     * @param ch the character to be checked
     *
     * @return the dakuten mark for voiced katakana characters
     * and the handakuten mark for semi-voiced katakana characters,
     * the empty char in all other cases
     */
    protected static char voicingMark(char ch) {
        // '\0' is returned for characters that take no mark. The caller appends nothing in that
        // case.
        char newCh;

        if (voicingMarks.containsKey(ch)) {
            newCh = voicingMarks.get(ch);
        } else {
            newCh = '\0';
        }

        return newCh;
    }

    /**
     * Returns true if the exceptions string contains ch.
     *
     * @param ch the char to be tested
     * @param exceptions the exceptions string as described in
     * convertExcluding.
     *
     * @return whether the exceptions contain ch.
     */
    protected static boolean isExcluded(char ch, String exceptions) {
        boolean b = false;

        // An empty exceptions string excludes nothing.
        int numExceptions = exceptions.length();
        for (int i = 0; i < numExceptions; ++i) {
            if (ch == exceptions.charAt(i)) {
                b = true;
                break;
            }
        }

        return b;
    }
}
