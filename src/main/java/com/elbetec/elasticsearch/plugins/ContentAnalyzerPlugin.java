/*
 * Registers a custom tokenizer and a custom token filter with the Elasticsearch analysis module,
 * so index analysis settings can refer to them by the names mapped here.
 */
package com.elbetec.elasticsearch.plugins;

import com.elbetec.elasticsearch.analysis.ContentTokenizerFactory;
import com.elbetec.elasticsearch.analysis.WordDelimiterTokenFilterFactory;

import java.util.Collections;
import java.util.Map;

import org.elasticsearch.index.analysis.TokenFilterFactory;
import org.elasticsearch.index.analysis.TokenizerFactory;
import org.elasticsearch.indices.analysis.AnalysisModule;
import org.elasticsearch.plugins.AnalysisPlugin;
import org.elasticsearch.plugins.Plugin;

public class ContentAnalyzerPlugin extends Plugin implements AnalysisPlugin {

    @Override
    public Map<String, AnalysisModule.AnalysisProvider<TokenizerFactory>> getTokenizers() {
        // The constructor reference serves as the provider, so its parameters must match the
        // provider's get signature; a factory is built when an index's analysis settings name this
        // tokenizer.
        return Collections.singletonMap("hg_content_tokenizer", ContentTokenizerFactory::new);
    }

    @Override
    public Map<String, AnalysisModule.AnalysisProvider<TokenFilterFactory>> getTokenFilters() {
        // The map holds one entry and cannot be changed, so this is the only filter the plugin
        // adds.
        return Collections.singletonMap("hg_word_delimiter", WordDelimiterTokenFilterFactory::new);
    }
}
