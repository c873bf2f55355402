/*
 * Elasticsearch tokenizer factory whose create() returns a new ContentTokenizer and reads no
 * options from its settings.
 */
package com.elbetec.elasticsearch.analysis;

import org.apache.lucene.analysis.Tokenizer;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.env.Environment;
import org.elasticsearch.index.IndexSettings;
import org.elasticsearch.index.analysis.AbstractTokenizerFactory;

public class ContentTokenizerFactory extends AbstractTokenizerFactory {
    public ContentTokenizerFactory(IndexSettings indexSettings, Environment environment, String name, Settings settings) {
        super(indexSettings, name, settings);
    }

    /**
     * A new instance each time, because a tokenizer keeps matcher, queue and phone state between
     * calls.
     */
    @Override
    public Tokenizer create() {
        return new ContentTokenizer();
    }
}
