/*
 * Splits text into search tokens and treats three kinds of markup specially. Content of
 * {hg:tel}…{/hg:tel} goes to PhoneNumberTokenStream, which yields the raw number and its digit
 * prefixes. http(s) links of the form …/at/<type>/action?<query> become marker tokens such as
 * "f/e" and "f/42", plus words taken from their parameters. Other {hg:…} or {/hg:…} tags are
 * dropped, and all other text is split on whitespace. reset() loads the whole input into
 * tokenMatcher, and incrementToken() then reads from three sources in a fixed order: the queue
 * filled by a link, the running phone stream, and only then the next regex match.
 */
package com.elbetec.elasticsearch.analysis;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.rest.RestUtils;

public class ContentTokenizer extends Tokenizer {
    private static final Logger logger = Loggers.getLogger(ContentTokenizer.class);

    /**
     * Type set on every marker token built from a link; all other tokens keep the default type.
     */
    public static final String HG_MARKER = "<HG_MARKER>";
    private final TypeAttribute typeAtt = addAttribute(TypeAttribute.class);
    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
    /**
     * Alternatives are tried in order at each position: a tel tag with its lazily matched content;
     * a link whose path has /at/<resourceType>/action? followed by a query string; any other
     * opening or closing hg tag plus the whitespace after it, which incrementToken skips;
     * otherwise a non-whitespace run cut just before an hg tag, so "abc{hg:x}" yields "abc" and
     * then the tag. Only "tel" can fill the tag group.
     */
    private static final String HG_TOKEN_REGEX = "(?:\\{hg:(?<tag>tel)[^\\}]*\\}(?<tagContent>.*?)\\{/hg:\\k<tag>\\}|" +
        "(?<activeContent>https?://[^\\p{javaWhitespace}]+/at/(?<resourceType>[^\\p{javaWhitespace}]+)/action\\?" +
        "(?<qs>[^\\p{javaWhitespace}]+))|" +
        "(?<ignoredTag>\\{/?hg:[^\\}]*\\}\\p{javaWhitespace}*)|" +
        "(?<token>(?:[^\\p{javaWhitespace}]+?(?=\\{/?hg:[^\\}]*\\})|[^\\p{javaWhitespace}]+)))";
    /**
     * Runs over the string loaded by reset(); its position carries over between incrementToken()
     * calls.
     */
    private Matcher tokenMatcher;
    /**
     * Reused to split decoded parameter values (nm, body, name) into whitespace-separated words.
     */
    private Matcher wordMatcher;
    private PhoneNumberTokenStream phoneNumberTokenStream;
    /**
     * Tokens made from one link but not yet returned; they are drained first-in first-out before
     * any other source is read.
     */
    private Queue<TokenAttributes> pendingAttributes;
    /**
     * Maps the resource type in a link's path to the short code used as its marker prefix; a type
     * not listed takes the "unknown" case.
     */
    private static final Map<String, String> resourceTypes;
    /**
     * Maps the lowercased mt parameter of a file link to the code in its "f/<code>" marker.
     */
    private static final Map<String, String> mtTypes;
    /**
     * Parameter names that the unknown-type case leaves to the generic id/name handling instead of
     * queueing their values as markers.
     */
    private static final Set<String> knownValues;

    static {
        Map<String, String> tmp = new HashMap<>();
        tmp.put("person", "p");
        tmp.put("board", "bo");
        tmp.put("topic", "to");
        tmp.put("event", "ev");
        tmp.put("bot", "b");
        tmp.put("file", "f");
        tmp.put("link", "l");
        tmp.put("giphy", "gif");
        tmp.put("hashtag", "ht");
        tmp.put("conversation", "co");
        tmp.put("message", "ms");
        resourceTypes = Collections.unmodifiableMap(tmp);

        Map<String, String> tmp1 = new HashMap<>();
        tmp1.put("video", "v");
        tmp1.put("audio", "a");
        tmp1.put("image", "i");
        tmp1.put("doc", "d");
        tmp1.put("other", "o");
        tmp1.put("arch", "ar");
        mtTypes = Collections.unmodifiableMap(tmp1);

        Set<String> tmp2 = new HashSet<>();
        tmp2.add("id");
        tmp2.add("name");
        knownValues = Collections.unmodifiableSet(tmp2);
    }

    /**
     * One queued token; its offsets stay uncorrected until addAttributes() applies correctOffset()
     * when the token is emitted.
     */
    private class TokenAttributes {
        private String term;
        private int startOffset;
        private int endOffset;
        private boolean marker;

        public TokenAttributes(String term, int startOffset, int endOffset, boolean marker) {
            this.term = term;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
            this.marker = marker;
        }

        public String getTerm() {
            return term;
        }

        public int getStartOffset() {
            return startOffset;
        }

        public int getEndOffset() {
            return endOffset;
        }

        public boolean marker() {
            return marker;
        }
    }

    /**
     * Both matchers start on an empty string and get real text later. The phone stream starts in
     * its final state, so it yields nothing until a tel tag resets it.
     */
    public ContentTokenizer() {
        Pattern tokenPattern = Pattern.compile(HG_TOKEN_REGEX);
        tokenMatcher = tokenPattern.matcher("");

        Pattern wordPattern = Pattern.compile("[^\\p{javaWhitespace}]+");
        wordMatcher = wordPattern.matcher("");

        phoneNumberTokenStream = new PhoneNumberTokenStream(termAtt, offsetAtt);
        pendingAttributes = new ArrayDeque<>();
    }

    /**
     * Appends, so the term must have been emptied by clearAttributes() first. Only markers get a
     * type; other tokens keep the default restored by clearAttributes(). Offsets are corrected
     * back to the text before any char filter.
     */
    private void addAttributes(String token, int start, int end, boolean marker) {
        termAtt.append(token);
        offsetAtt.setOffset(correctOffset(start), correctOffset(end));
        if (marker) {
            typeAtt.setType(HG_MARKER);
        }
    }

    /**
     * Queued tokens come out after the current one, in the order they were queued.
     */
    private void queueAttributes(String token, int start, int end, boolean marker) {
        pendingAttributes.add(new TokenAttributes(token, start, end, marker));
    }

    /**
     * Each source that is still producing is drained before the matcher moves on, so tokens stay
     * in text order.
     */
    @Override
    final public boolean incrementToken() {
        clearAttributes();

        if (incrementPendingTokens()) {
            return true;
        }

        if (phoneNumberTokenStream.incrementToken()) {
            correctPhoneOffsets();
            return true;
        }

        // Loops only past matches that yield nothing, such as skipped hg tags and links whose
        // query string fails to decode.
        boolean done = false;
        while (!done) {
            done = true;
            if (tokenMatcher.find()) {
                String token = tokenMatcher.group("token");
                if (token != null) {
                    addAttributes(token, tokenMatcher.start("token"), tokenMatcher.end("token"), false);
                } else if (tokenMatcher.group("tag") != null) {
                    done = incrementContentTagToken();
                } else if (tokenMatcher.group("activeContent") != null) {
                    done = incrementActiveContentToken();
                } else {
                    // An ignored hg tag gives no token, so the next match is tried.
                    done = false;
                }
            } else {
                return false;
            }
        }

        return true;
    }

    private boolean incrementPendingTokens() {
        if (!pendingAttributes.isEmpty()) {
            TokenAttributes attrs = pendingAttributes.remove();
            addAttributes(attrs.getTerm(), attrs.getStartOffset(), attrs.getEndOffset(), attrs.marker());
            return true;
        }
        return false;
    }

    /**
     * Starts the phone stream on the tag's content and passes the content's start in the input, so
     * phone offsets land inside the original text. The stream's first token, the raw content,
     * becomes the current token.
     */
    private boolean incrementContentTagToken() {
        String tag = tokenMatcher.group("tag");
        String tagContent = tokenMatcher.group("tagContent");

        if (tag.equals("tel")) {
            if (tagContent != null) {
                phoneNumberTokenStream.reset(tagContent, tokenMatcher.start("tagContent"));
                phoneNumberTokenStream.incrementToken();
                correctPhoneOffsets();
                return true;
            }
        }

        return false;
    }

    /** Phone tokens set offsets into the tokenizer's input; this maps them as addAttributes() does. */
    private void correctPhoneOffsets() {
        offsetAtt.setOffset(correctOffset(offsetAtt.startOffset()), correctOffset(offsetAtt.endOffset()));
    }

    /**
     * Emits an "<code>/e" marker now and queues the rest, all with the offsets of the whole link.
     * For example, ".../at/file/action?id=42&nm=q3%20report&ext=pdf&mt=Doc" gives "f/e", then
     * "f/42", "q3", "report", "pdf", "f/pdf" and "f/d".
     */
    private boolean incrementActiveContentToken() {
        String rt = tokenMatcher.group("resourceType");
        int start = tokenMatcher.start("activeContent");
        int end = tokenMatcher.end("activeContent");
        Map<String, String> params = new HashMap<>();
        try {
            // If the query string fails to decode, the link yields no tokens and incrementToken
            // moves on to the next match.
            RestUtils.decodeQueryString(tokenMatcher.group("qs"), 0, params);
        } catch (Exception e) {
            return false;
        }

        rt = resourceTypes.getOrDefault(rt, "unknown");
        String param;
        String mt;
        // Markers have the form "<code>/<value>"; words from free-text parameters are plain
        // tokens.
        switch (rt) {
            case "f":
                param = params.get("id");
                if ((param != null) && !param.isEmpty()) {
                    queueAttributes(rt + "/" + param, start, end, true);
                }

                param = params.get("nm");
                if (param != null) {
                    wordMatcher.reset(param);
                    while (wordMatcher.find()) {
                        queueAttributes(wordMatcher.group(), start, end, false);
                    }
                }

                // The extension is queued twice, once as a word and once as a marker.
                param = params.get("ext");
                if ((param != null) && !param.isEmpty()) {
                    queueAttributes(param, start, end, false);
                    queueAttributes(rt + "/" + param, start, end, true);
                }

                param = params.get("mt");
                if (param != null) {
                    // mt is matched regardless of case; a value not in mtTypes adds no marker.
                    mt = mtTypes.get(param.toLowerCase());
                    if (mt != null) {
                        queueAttributes(rt + "/" + mt, start, end, true);
                    }
                }
                break;

            // The url value is queued whole as one plain token, not split into words.
            case "l":
            case "gif":
                param = params.get("url");
                if ((param != null) && !param.isEmpty()) {
                    queueAttributes(param, start, end, false);
                }
                break;

            case "ms":
                param = params.get("id");
                if ((param != null) && !param.isEmpty()) {
                    queueAttributes(rt + "/" + param, start, end, true);
                }

                param = params.get("body");
                if (param != null) {
                    wordMatcher.reset(param);
                    while (wordMatcher.find()) {
                        queueAttributes(wordMatcher.group(), start, end, false);
                    }
                }
                break;

            // For a type not in resourceTypes, the prefix is the first two characters of the raw
            // type, or one if it has only one, so "widget" gives "wi/7" and "wi/e". Each parameter
            // other than id and name is queued as a marker holding only its value, in the map's
            // iteration order.
            case "unknown":
                int idx = Integer.min(tokenMatcher.group("resourceType").length(), 2);
                rt = tokenMatcher.group("resourceType").substring(0, idx);
                for (String key : params.keySet()) {
                    if (!knownValues.contains(key)) {
                        queueAttributes(params.get(key), start, end, true);
                    }
                }
                // falls through to the generic id/name handling
            default:
                // Known types without a case of their own (p, bo, to, ev, b, ht, co) and unknown
                // types build a marker from id and split name into words.
                param = params.get("id");
                if ((param != null) && !param.isEmpty()) {
                    queueAttributes(rt + "/" + param, start, end, true);
                }

                param = params.get("name");
                if (param != null) {
                    wordMatcher.reset(param);
                    while (wordMatcher.find()) {
                        queueAttributes(wordMatcher.group(), start, end, false);
                    }
                }
                break;
        }

        // Written directly rather than queued, so it comes before every queued token of this link.
        addAttributes(rt + "/e", start, end, true);
        return true;
    }

    /**
     * The matcher needs a String, so the whole input is read at once. The phone stream is replaced
     * so that it starts in its final state again.
     */
    @Override
    final public void reset() throws IOException {
        super.reset();
        try {
            // IOUtils.toString reads the Reader to its end.
            tokenMatcher.reset(IOUtils.toString(input));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        clearAttributes();
        // Drops tokens still pending from a stream that was not read to its end.
        pendingAttributes.clear();
        phoneNumberTokenStream = new PhoneNumberTokenStream(termAtt, offsetAtt);
    }

    /**
     * Sets both offsets to the corrected end of the text.
     */
    @Override
    final public void end() throws IOException {
        super.end();
        // After reset() the matcher's region ends at the input's length.
        int finalOffset = correctOffset(tokenMatcher.regionEnd());
        offsetAtt.setOffset(finalOffset, finalOffset);
    }
}
