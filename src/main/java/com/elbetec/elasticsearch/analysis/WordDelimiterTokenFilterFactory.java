/*
 * Builds a Lucene WordDelimiterFilter for an Elasticsearch analysis chain. The constructor folds
 * nine boolean settings into one flag bitmask, once per filter definition. create then wraps each
 * incoming stream with that mask and a protected-word set. The set ignores the token text and
 * checks the stream's current token type, so marker-typed tokens are never split.
 */
package com.elbetec.elasticsearch.analysis;

import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.miscellaneous.WordDelimiterFilter;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.env.Environment;
import org.elasticsearch.index.IndexSettings;
import org.elasticsearch.index.analysis.AbstractTokenFilterFactory;

import static org.apache.lucene.analysis.miscellaneous.WordDelimiterFilter.*;

/**
 * Splits words with Lucene's WordDelimiterFilter, flags read under the names and defaults of the
 * word_delimiter filter. Tokens typed ContentTokenizer.HG_MARKER pass through whole.
 */
public class WordDelimiterTokenFilterFactory extends AbstractTokenFilterFactory {
    /**
     * Bitwise OR of the enabled WordDelimiterFilter constants; set once in the constructor and
     * reused by every stream that create wraps.
     */
    private final int flags;

    public WordDelimiterTokenFilterFactory(IndexSettings indexSettings, Environment environment, String name, Settings settings) {
        super(indexSettings, name, settings);
        // Absent keys take the given default. For example, with only preserve_original set to
        // true, the mask holds the five default-true bits plus PRESERVE_ORIGINAL, and the three
        // catenate options add 0.
        flags = flag(settings, "generate_word_parts", true, GENERATE_WORD_PARTS)
            | flag(settings, "generate_number_parts", true, GENERATE_NUMBER_PARTS)
            | flag(settings, "split_on_case_change", true, SPLIT_ON_CASE_CHANGE)
            | flag(settings, "split_on_numerics", true, SPLIT_ON_NUMERICS)
            | flag(settings, "stem_english_possessive", true, STEM_ENGLISH_POSSESSIVE)
            | flag(settings, "catenate_words", false, CATENATE_WORDS)
            | flag(settings, "catenate_numbers", false, CATENATE_NUMBERS)
            | flag(settings, "catenate_all", false, CATENATE_ALL)
            | flag(settings, "preserve_original", false, PRESERVE_ORIGINAL);
    }

    /**
     * Yields the constant when the setting, or its default if absent, is true, and 0 otherwise, so
     * a disabled option never sets a bit in the OR.
     */
    private static int flag(Settings settings, String key, boolean defaultValue, int flag) {
        return settings.getAsBoolean(key, defaultValue) ? flag : 0;
    }

    @Override
    public TokenStream create(TokenStream tokenStream) {
        // The filter treats protected words as whole tokens; here a token is protected when the
        // stream types it as a marker.
        final TypeAttribute typeAtt = tokenStream.addAttribute(TypeAttribute.class);
        // The set stays empty, with capacity 1 and case-sensitive matching. The overridden
        // contains ignores its text arguments and reads typeAtt, which belongs to the same
        // attribute source the filter reads tokens from, so the answer reflects the token the
        // filter is handling.
        CharArraySet markers = new CharArraySet(1, false) {
            @Override
            public boolean contains(char[] text, int off, int len) {
                return ContentTokenizer.HG_MARKER.equals(typeAtt.type());
            }
        };
        return new WordDelimiterFilter(tokenStream, flags, markers);
    }
}
