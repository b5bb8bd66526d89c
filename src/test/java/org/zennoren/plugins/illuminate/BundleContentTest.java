/*
 * Checks that the production bundle content factory reads each part of a bundle ZIP built in
 * memory by Bundles. It covers metadata from bundle.toml, rules from processing-content.toml, CSV
 * lookup tables wherever they sit in the archive, and index templates and updates filed under
 * elasticsearch/v<major>/. The second test builds a ZIP without bundle.toml: the factory still
 * accepts it, and the error only surfaces when the metadata is read.
 */
package org.zennoren.plugins.illuminate;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.graylog2.standin.Host;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.illuminate.bundle.content.BundleContent;
import org.zennoren.plugins.illuminate.bundle.content.BundleContentException;
import org.zennoren.plugins.illuminate.bundle.content.BundleFile;
import org.zennoren.plugins.illuminate.bundle.content.BundleMetadata;
import org.zennoren.plugins.illuminate.bundle.content.BundleProcessingContent;
import org.zennoren.plugins.illuminate.bundle.content.ProductionBundleContentFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BundleContentTest {
    private final ProductionBundleContentFactory factory;

    /**
     * JUnit Jupiter creates a new instance for each test method by default, so each test gets its
     * own injector and factory.
     */
    BundleContentTest() throws Exception {
        factory = Host.createInjector(Host.settings(null)).getInstance(ProductionBundleContentFactory.class);
    }

    @Test
    void readsEachPartOfABundle() throws Exception {
        // Map.of has no defined iteration order, so the ZIP entries come out in any order; every
        // assertion below looks parts up by name, never by position.
        final BundleContent content = factory.create(Bundles.zip(Map.of(
                "bundle.toml", Bundles.bundleToml("1.0.0"),
                "processing-content.toml", Bundles.PROCESSING_CONTENT,
                "hosts.csv", "host\n",
                "lookup/deep/users.csv", "user\n",
                "elasticsearch/v7/template.json", "{\"template\":true}",
                "elasticsearch/v8/update.json", "{\"update\":true}")));

        final BundleMetadata metadata = content.readMetadata();
        assertEquals("1.0.0", metadata.version());
        // Index 1 is the ssh pack, the second [[packs]] table in Bundles.bundleToml: not core, and
        // requiring the single index ssh_index.
        assertEquals(new BundleMetadata.Pack("ssh", "SSH", "SSH logins", false, Set.of("ssh_index")), metadata.packs().get(1));
        final List<BundleProcessingContent.Rule> rules = content.readProcessingContent().rules();
        // The rule's when table becomes the second argument and its set table the third, both as
        // plain string maps.
        assertEquals(new BundleProcessingContent.Rule("Tag SSH", Map.of("application", "sshd"), Map.of("category", "authentication")), rules.get(0));
        // CSV files are found at the root (hosts.csv) and in nested folders
        // (lookup/deep/users.csv), and their names keep the full path inside the ZIP.
        assertEquals(Set.of("hosts.csv", "lookup/deep/users.csv"), content.readCSVLookupTableFiles().stream().map(BundleFile::fileName).collect(Collectors.toSet()));
        final BundleFile template = content.readIndexTemplate(7, "template.json");
        // Unlike CSV names, an index template's name drops its elasticsearch/v7/ folder prefix.
        assertEquals("template.json", template.fileName());
        assertEquals("{\"template\":true}", new String(template.data(), StandardCharsets.UTF_8));
        assertEquals("{\"update\":true}", new String(content.readIndexUpdate(8, "update.json").data(), StandardCharsets.UTF_8));
        assertTrue(content.indexTemplateFileExists(7, "template.json"));
        assertTrue(content.indexUpdateFileExists(8, "update.json"));
        assertTrue(content.csvLookupTableFileExists("lookup/deep/users.csv"));
        // template.json exists only under v7, so asking for major version 8 gives false: lookups
        // are made per version folder.
        assertFalse(content.indexTemplateFileExists(8, "template.json"));
        assertFalse(content.csvLookupTableFileExists("missing.csv"));
    }

    @Test
    void missingMetadataFileIsNamed() throws Exception {
        // create succeeds even though bundle.toml is missing.
        final BundleContent content = factory.create(Bundles.zip(Map.of("processing-content.toml", Bundles.PROCESSING_CONTENT)));

        final BundleContentException e = assertThrows(BundleContentException.class, content::readMetadata);

        assertTrue(e.getMessage().contains("bundle.toml"));
    }
}
