/*
 * Builds bundle ZIP archives for the tests from text parts. bundleToml supplies the metadata with
 * two packs, PROCESSING_CONTENT supplies two rules, and bundle adds a CSV lookup table and a v7
 * index template before handing everything to zip.
 */
package org.zennoren.plugins.illuminate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Bundle ZIPs built in memory.
 */
public class Bundles {
    public static String bundleToml(String version) {
        // The core pack has is_core true and no required indices; ssh is not core and requires
        // ssh_index. The tests assert these exact values.
        return "version = \"" + version + "\"\ntitle = \"Core\"\ndescription = \"Core content\"\n"
                + "[[packs]]\npack_id = \"core\"\ntitle = \"Core pack\"\ndescription = \"Always on\"\nis_core = true\nrequired_indices = []\n"
                + "[[packs]]\npack_id = \"ssh\"\ntitle = \"SSH\"\ndescription = \"SSH logins\"\nis_core = false\nrequired_indices = [\"ssh_index\"]\n";
    }

    /**
     * The second rule's when needs category = authentication, which only the first rule sets. For
     * example, {application: sshd, outcome: failure} gets category from rule one and then alert =
     * true from rule two.
     */
    public static final String PROCESSING_CONTENT = "[[rules]]\ntitle = \"Tag SSH\"\nwhen = { application = \"sshd\" }\nset = { category = \"authentication\" }\n"
            + "[[rules]]\ntitle = \"Tag failures\"\nwhen = { category = \"authentication\", outcome = \"failure\" }\nset = { alert = true }\n";

    public static byte[] bundle(String version) throws IOException {
        // LinkedHashMap keeps insertion order, so bundle.toml is always the first entry in the
        // archive, unlike the Map.of archives built in the tests.
        final Map<String, String> files = new LinkedHashMap<>();
        files.put("bundle.toml", bundleToml(version));
        files.put("processing-content.toml", PROCESSING_CONTENT);
        files.put("lookup/hosts.csv", "host,owner\nweb1,ops\n");
        files.put("elasticsearch/v7/template.json", "{\"template\":true}");
        return zip(files);
    }

    public static byte[] zip(Map<String, String> files) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream in the try writes the ZIP central directory; the bytes read at the
        // return are only a complete archive because the close comes first.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                // Each putNextEntry, and the final close, ends the entry before it, so no explicit
                // closeEntry is needed.
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }
}
