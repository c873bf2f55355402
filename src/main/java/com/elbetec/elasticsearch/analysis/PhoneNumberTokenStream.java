/*
 * Produces the tokens of one phone number into attributes owned by ContentTokenizer, which calls
 * reset() with the tag content and its start offset and then calls incrementToken() until it
 * returns false. The first token is the text as written. Next come prefixes of its digits, 3 up to
 * 15 long. A number written with a leading plus that parses then adds prefixes of its
 * national-format digits, from longest down to 3. Every token starts at the text's beginning and
 * ends just past the last digit it contains, shifted by the base offset; terms are appended, so
 * the caller clears them first.
 */
package com.elbetec.elasticsearch.analysis;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

public class PhoneNumberTokenStream {
    private String originalNumber;
    private String normalizedNumber;
    private String nationalNumber;
    /**
     * Start of the number within the tokenizer's input, added to every offset.
     */
    private int baseOffset;
    private CharTermAttribute termAtt;
    private OffsetAttribute offsetAtt;

    private enum State {
        IDLE, NORMALIZED_NUMBER_PROCESSING, NATIONAL_NUMBER_PROCESSING, FINAL;
    }
    /**
     * FINAL until reset(); IDLE means the raw number comes next.
     */
    private State state;

    private static final int MIN_NGRAM_SIZE = 3;
    private static final int MAX_NGRAM_SIZE = 15;
    /**
     * Position in originalNumber just past the last matched digit; the next search starts from it.
     */
    private int endOffset;
    private int ngramSize;
    private int maxNgramSize;

    public PhoneNumberTokenStream(CharTermAttribute _termAtt, OffsetAttribute _offsetAtt) {
        termAtt = _termAtt;
        offsetAtt = _offsetAtt;
        state = State.FINAL;
    }

    public boolean incrementToken() {
        switch (state) {
            case IDLE:
                return parseOriginalNumber();
            case NORMALIZED_NUMBER_PROCESSING:
                return incrementNormalizedNumberToken();
            case NATIONAL_NUMBER_PROCESSING:
                return incrementNationalNumberToken();
            default:
                return false;
        }
    }

    private void addAttributes(String token, int start, int end) {
        termAtt.append(token);
        offsetAtt.setOffset(baseOffset + start, baseOffset + end);
    }

    /**
     * A parse failure only leaves nationalNumber empty; the raw token is still emitted and the
     * method always returns true.
     */
    private boolean parseOriginalNumber() {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        normalizedNumber = PhoneNumberUtil.normalizeDigitsOnly(originalNumber);

        try {
            Phonenumber.PhoneNumber number = phoneUtil.parse(originalNumber, "ZZ");
            if ((number.hasCountryCode()) && (number.getCountryCodeSource() == Phonenumber.PhoneNumber.CountryCodeSource.FROM_NUMBER_WITH_PLUS_SIGN)) {
                String rawNationalNumber = String.valueOf(number.getNationalNumber());
                // National prefixes are skipped unless the digits as typed end with the national
                // number the parser found.
                if (normalizedNumber.endsWith(rawNationalNumber)) {
                    nationalNumber = PhoneNumberUtil.normalizeDigitsOnly(phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
                }
            }
        } catch (NumberParseException e) {
            // ignore
        }

        addAttributes(originalNumber, 0, originalNumber.length());

        // With fewer than three digits, the raw text is the only token.
        if (normalizedNumber.length() >= MIN_NGRAM_SIZE) {
            transitionToNormalizedNumberProcessingState();
        } else {
            transitionToFinalState();
        }

        return true;
    }

    private void transitionToNormalizedNumberProcessingState() {
        maxNgramSize = Math.min(normalizedNumber.length(), MAX_NGRAM_SIZE);
        ngramSize = MIN_NGRAM_SIZE;
        endOffset = 0;

        // Align endOffset with the MIN_NGRAM_SIZE -1 character
        for (int i = 0; i < MIN_NGRAM_SIZE - 1; ++i) {
            endOffset = originalNumber.indexOf(normalizedNumber.codePointAt(i), endOffset) + 1;
        }

        state = State.NORMALIZED_NUMBER_PROCESSING;
    }

    /**
     * Each prefix's end is found by searching forward for its last digit, starting from the
     * previous end. For "+44 20 7946" (digits "44207946"), "442" ends at 5, "4420" at 6, and so on
     * up to "44207946" at 11.
     */
    private boolean incrementNormalizedNumberToken() {
        if (ngramSize <= maxNgramSize) {
            String token = normalizedNumber.substring(0, ngramSize);
            endOffset = originalNumber.indexOf(normalizedNumber.codePointAt(ngramSize - 1), endOffset) + 1;
            addAttributes(token, 0, endOffset);
            ++ngramSize;
            return true;
        } else if (!nationalNumber.isEmpty()) {
            transitionToNationalNumberProcessingState();
            return incrementNationalNumberToken();
        }

        transitionToFinalState();
        return false;
    }

    private void transitionToNationalNumberProcessingState() {
        // National prefixes go from longest down to three digits, searched backwards from the end
        // of the text, each before the last digit of the previous (longer) prefix.
        ngramSize = nationalNumber.length();
        endOffset = originalNumber.length() + 1;
        state = State.NATIONAL_NUMBER_PROCESSING;
    }

    /**
     * Searches backward for each prefix's last digit, starting just before the previous one. If
     * the national digits were "0207946" for "+44 20 7946", sizes 7 down to 3 would end at 11, 10,
     * 9, 8 and 5. A first digit missing from the text is never searched for.
     */
    private boolean incrementNationalNumberToken() {
        if (ngramSize >= MIN_NGRAM_SIZE) {
            String token = nationalNumber.substring(0, ngramSize);
            endOffset = originalNumber.lastIndexOf(nationalNumber.codePointAt(ngramSize - 1), endOffset - 2) + 1;
            addAttributes(token, 0, endOffset);
            --ngramSize;
            return true;
        }

        transitionToFinalState();
        return false;
    }

    private void transitionToFinalState() {
        state = State.FINAL;
    }

    /**
     * Clears the previous number's results, so the next incrementToken() emits this text first.
     */
    public void reset(String input, int offsetBy) {
        originalNumber = input;
        normalizedNumber = "";
        nationalNumber = "";
        baseOffset = offsetBy;
        state = State.IDLE;
    }
}
