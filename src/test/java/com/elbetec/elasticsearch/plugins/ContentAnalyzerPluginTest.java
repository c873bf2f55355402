/*
 * Exercises the plugin's analyzers end to end. Before any test runs, it builds one index analysis
 * registry from the plugin, a temporary home directory and index settings that define four
 * analyzers. Each test feeds text through a named analyzer using the analyze helper and compares
 * the resulting token strings. In those strings, "#" marks marker-typed tokens, and start-end
 * offsets appear when requested.
 */
package com.elbetec.elasticsearch.plugins;

import static org.junit.Assert.assertEquals;

import com.elbetec.elasticsearch.analysis.ContentTokenizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;
import org.elasticsearch.Version;
import org.elasticsearch.cluster.metadata.IndexMetaData;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.env.Environment;
import org.elasticsearch.index.IndexSettings;
import org.elasticsearch.index.analysis.IndexAnalyzers;
import org.elasticsearch.indices.analysis.AnalysisModule;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ContentAnalyzerPluginTest {
    /**
     * As a ClassRule, the folder exists before the BeforeClass method reads it as the node home
     * path, and it is removed after all tests finish.
     */
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    /**
     * Built once in buildAnalyzers and shared by every test.
     */
    private static IndexAnalyzers analyzers;

    @BeforeClass
    public static void buildAnalyzers() throws IOException {
        Settings nodeSettings = Settings.builder().put(Environment.PATH_HOME_SETTING.getKey(), home.getRoot().getPath()).build();
        AnalysisModule module = new AnalysisModule(new Environment(nodeSettings), Collections.singletonList(new ContentAnalyzerPlugin()));
        // The content analyzer uses only the tokenizer. The delimited analyzer adds
        // hg_word_delimiter with default flags. The preserved analyzer uses the custom preserving
        // filter, which has preserve_original on. The stripped analyzer runs html_strip before the
        // tokenizer so offset correction can be checked.
        Settings indexSettings = Settings.builder()
            .put(IndexMetaData.SETTING_VERSION_CREATED, Version.CURRENT)
            .put(IndexMetaData.SETTING_NUMBER_OF_SHARDS, 1)
            .put(IndexMetaData.SETTING_NUMBER_OF_REPLICAS, 0)
            .put("index.analysis.analyzer.content.tokenizer", "hg_content_tokenizer")
            .put("index.analysis.analyzer.delimited.tokenizer", "hg_content_tokenizer")
            .put("index.analysis.analyzer.delimited.filter", "hg_word_delimiter")
            .put("index.analysis.filter.preserving.type", "hg_word_delimiter")
            .put("index.analysis.filter.preserving.preserve_original", true)
            .put("index.analysis.analyzer.preserved.tokenizer", "hg_content_tokenizer")
            .put("index.analysis.analyzer.preserved.filter", "preserving")
            .put("index.analysis.analyzer.stripped.char_filter", "html_strip")
            .put("index.analysis.analyzer.stripped.tokenizer", "hg_content_tokenizer")
            .build();
        // The version-created, shard and replica settings are what IndexMetaData needs to build
        // the index named test.
        IndexMetaData metaData = IndexMetaData.builder("test").settings(indexSettings).build();
        analyzers = module.getAnalysisRegistry().build(new IndexSettings(metaData, nodeSettings));
    }

    /**
     * Each token as its term, "#" after a marker-typed one, then "@start-end" when asked, and then
     * "@finalOffset".
     */
    private static List<String> analyze(String analyzer, String text, boolean offsets) throws IOException {
        List<String> tokens = new ArrayList<>();
        // Closing the stream at the end of the try block lets the analyzer hand out its next
        // stream, since Lucene requires the previous one to be closed first.
        try (TokenStream stream = analyzers.get(analyzer).tokenStream("field", text)) {
            CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
            OffsetAttribute offset = stream.addAttribute(OffsetAttribute.class);
            TypeAttribute type = stream.addAttribute(TypeAttribute.class);
            // The TokenStream contract requires reset before the first incrementToken.
            stream.reset();
            while (stream.incrementToken()) {
                tokens.add(term + (ContentTokenizer.HG_MARKER.equals(type.type()) ? "#" : "")
                    + (offsets ? "@" + offset.startOffset() + "-" + offset.endOffset() : ""));
            }
            // end() sets the final offset, so the offset read afterwards is the input length. For
            // example, the phone test text has 42 characters, which produces "@42".
            stream.end();
            if (offsets) {
                tokens.add("@" + offset.endOffset());
            }
        }
        return tokens;
    }

    private static List<String> analyze(String analyzer, String text) throws IOException {
        return analyze(analyzer, text, false);
    }

    @Test
    public void wordsAndHgTags() throws IOException {
        // The {hg:b} tags split words and emit no tokens of their own.
        assertEquals(Arrays.asList("hi", "there", "x"), analyze("content", "hi{hg:b}there{/hg:b} x"));
    }

    @Test
    public void actionLinks() throws IOException {
        // In the expected tokens, the file link's name is percent-decoded and split into words,
        // the widget link yields only its type and id, and the link with malformed escape %zz
        // yields nothing.
        assertEquals(Arrays.asList("see", "f/e#", "f/7#", "My", "Report", "pdf", "f/pdf#", "f/d#",
                "and", "wi/e#", "wi/42#", "end"),
            analyze("content", "see http://x.io/at/file/action?id=7&nm=My%20Report&ext=pdf&mt=DOC and "
                + "http://x.io/at/widget/action?id=42 http://x.io/at/file/action?%zz end"));
    }

    @Test
    public void eachLinkTypeTakesItsOwnParameters() throws IOException {
        // In the expected tokens, parameters that a link type does not take are dropped, such as
        // name on the link type and an unlisted mt. The bot link with an empty id yields only its
        // type marker.
        assertEquals(Arrays.asList("p/e#", "p/ab#", "Ann", "Lee", "l/e#", "http://y.io/a", "ms/e#", "ms/9#", "hello", "you",
                "b/e#", "wi/e#", "blue#", "wi/42#", "w", "f/e#"),
            analyze("content", "http://x.io/at/person/action?id=ab&name=Ann%20Lee "
                + "http://x.io/at/link/action?url=http%3A%2F%2Fy.io%2Fa&name=no "
                + "http://x.io/at/message/action?id=9&body=hello%20you "
                + "http://x.io/at/bot/action?id= "
                + "http://x.io/at/widget/action?id=42&name=w&color=blue "
                + "http://x.io/at/file/action?mt=unlisted"));
    }

    @Test
    public void phoneNumbers() throws IOException {
        // The original span comes first, followed by digit prefixes with the country code, each at
        // least 3 digits, and then the national form with a leading 0, shrinking. Every token
        // starts at offset 13, and each end offset falls on its last source digit: 442 ends after
        // "+44 2", at 13+5=18.
        assertEquals(Arrays.asList("call@0-4", "+44 20 7946 0000@13-29",
                "442@13-18", "4420@13-19", "44207@13-21", "442079@13-22", "4420794@13-23", "44207946@13-24",
                "442079460@13-26", "4420794600@13-27", "44207946000@13-28", "442079460000@13-29",
                "02079460000@13-29", "0207946000@13-28", "020794600@13-27", "02079460@13-26", "0207946@13-24",
                "020794@13-23", "02079@13-22", "0207@13-21", "020@13-19", "now@39-42", "@42"),
            analyze("content", "call {hg:tel}+44 20 7946 0000{/hg:tel} now", true));
        // Without a leading plus, as in 555 12, only the plain digit prefixes follow the original
        // span.
        assertEquals(Arrays.asList("a", "+40 721", "407", "4072", "40721", "721", "b", "555 12", "555", "5551", "55512", "c"),
            analyze("content", "a {hg:tel}+40 721{/hg:tel} b {hg:tel}555 12{/hg:tel} c"));
    }

    @Test
    public void offsetsPointIntoTextBeforeCharFilters() throws IOException {
        // Offsets point into the raw input, so the tags removed by html_strip still count, and the
        // final offset 73 is the raw text length.
        assertEquals(Arrays.asList("bold@3-11", "x@12-13", "123@22-25", "123@22-25", "p/e#@35-68", "p/1#@35-68", "@73"),
            analyze("stripped", "<b>bold</b> x {hg:tel}123{/hg:tel} http://x.io/at/person/action?id=1 <i/>", true));
    }

    @Test
    public void wordDelimiterSplitsWordsAndKeepsMarkersWhole() throws IOException {
        String text = "Wi-Fi PowerShot http://x.io/at/person/action?id=ab-12";
        // The default flags split on the hyphen and on the case change, while the marker p/ab-12
        // stays whole despite its hyphen.
        assertEquals(Arrays.asList("Wi", "Fi", "Power", "Shot", "p/e#", "p/ab-12#"), analyze("delimited", text));
        // With preserve_original on, each split word is emitted whole before its parts.
        assertEquals(Arrays.asList("Wi-Fi", "Wi", "Fi", "PowerShot", "Power", "Shot", "p/e#", "p/ab-12#"),
            analyze("preserved", text));
    }
}
