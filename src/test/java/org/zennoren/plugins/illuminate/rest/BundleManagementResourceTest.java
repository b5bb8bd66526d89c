/*
 * Drives BundleManagementResource mostly through direct method calls on an injector-built
 * instance, and in two tests over HTTP by serving the same injector on a free local port. Several
 * tests upload version 1.0.0 and expect no "already exists" error, so they depend on each injector
 * starting without bundles. The helpers encode the required order of calls: a bundle must be
 * uploaded before it can be enabled or installed, and enabled before processing is restarted. Each
 * direct call returns the records or versions it acted on, and the tests assert on those return
 * values.
 */
package org.zennoren.plugins.illuminate.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.mongodb.client.MongoDatabase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.NotFoundException;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;
import org.graylog2.standin.Host;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.illuminate.Bundles;
import org.zennoren.plugins.illuminate.bundle.BundleManagementService;
import org.zennoren.plugins.illuminate.bundle.content.BundleProcessingContent;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.bundle.dao.SpotlightPackRecord;
import org.zennoren.plugins.pipelineprocessor.processors.ConfigurationStateUpdater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BundleManagementResourceTest {
    private final Injector injector;
    private final BundleManagementResource resource;

    BundleManagementResourceTest() throws IOException {
        injector = Host.createInjector(Host.settings(null));
        resource = injector.getInstance(BundleManagementResource.class);
    }

    @Test
    void bundleEndpointIsRefusedOverHttpWithoutLicence() throws Exception {
        // Other tests call listBundles directly and get data back, while this request over HTTP
        // answers 403 with the licence message as the body.
        final HttpResponse<String> response = http("GET", "/bundles", null);

        assertEquals(403, response.statusCode());
        assertEquals("Could not list bundles. A valid Enterprise license was not found.", response.body());
    }

    @Test
    void uploadStoresADisabledBundleAndAnswersItsVersion() throws Exception {
        // upload answers the version read from the bundle's bundle.toml.
        assertEquals("1.0.0", upload(Bundles.bundle("1.0.0")));

        final BundleRecord bundle = resource.listBundles().get(0);
        assertFalse(bundle.enabled());
        // Upload leaves both the bundle and every pack disabled, the core pack included.
        assertEquals(List.of(false, false), bundle.packs().stream().map(SpotlightPackRecord::enabled).toList());
    }

    @Test
    void listsBundlesAndThePacksOfAVersion() throws Exception {
        upload(Bundles.bundle("1.0.0"));
        upload(Bundles.bundle("2.0.0"));

        // The bundles are compared as a set because their listing order is not asserted; the packs
        // keep bundle.toml order, core then ssh.
        assertEquals(Set.of("1.0.0", "2.0.0"), resource.listBundles().stream().map(BundleRecord::version).collect(Collectors.toSet()));
        assertEquals(List.of("core", "ssh"), resource.listSpotlightPacks("2.0.0").stream().map(SpotlightPackRecord::packId).toList());
    }

    @Test
    void enabledBundleIsTheOnlyEnabledOne() throws Exception {
        upload(Bundles.bundle("1.0.0"));
        upload(Bundles.bundle("2.0.0"));

        resource.enableBundle("1.0.0", new EnableBundleRequest(), null);
        // Enabling 2.0.0 without first disabling 1.0.0 still leaves 2.0.0 as the only enabled
        // bundle.
        resource.enableBundle("2.0.0", new EnableBundleRequest(), null);

        assertEquals(List.of("2.0.0"), resource.listBundles().stream().filter(BundleRecord::enabled).map(BundleRecord::version).toList());
    }

    @Test
    void installAndUninstallMarkTheListedPacks() throws Exception {
        upload(Bundles.bundle("1.0.0"));

        // Each install call returns the packs after the change. With ids {ssh}, true gives [core
        // false, ssh true] and false gives both false.
        assertEquals(List.of(false, true), install(true).stream().map(SpotlightPackRecord::enabled).toList());
        assertEquals(List.of(false, false), install(false).stream().map(SpotlightPackRecord::enabled).toList());
    }

    @Test
    void deleteRemovesTheRecordAndItsStoredZip() throws Exception {
        upload(Bundles.bundle("1.0.0"));

        resource.delete("1.0.0");

        assertTrue(resource.listBundles().isEmpty());
        // The stored ZIP lives in a GridFS bucket, whose file metadata sits in the bucket name
        // plus ".files"; a count of zero shows the deletion also removed the upload's file.
        assertEquals(0, injector.getInstance(MongoDatabase.class).getCollection(BundleManagementService.BUNDLE_FILES_BUCKET + ".files").countDocuments());
    }

    @Test
    void restartPutsTheEnabledBundlesRulesInForce() throws Exception {
        enableAndRestart();

        // After the restart the processing state holds the enabled bundle's two rules, in file
        // order.
        assertEquals(List.of("Tag SSH", "Tag failures"), injector.getInstance(ConfigurationStateUpdater.class).getRules().stream()
                .map(BundleProcessingContent.Rule::title).toList());
    }

    @Test
    void simulateRunsTheRulesInForceOverHttp() throws Exception {
        enableAndRestart();

        // Worked example: sshd with outcome failure gains category from the first rule and alert
        // from the second, and input_id in1 becomes gl2_source_input. nginx matches no rule, and
        // the empty input_id adds no gl2_source_input field.
        final JsonNode matched = new ObjectMapper().readTree(http("POST", "/illuminate/simulate",
                "{\"message\": {\"application\": \"sshd\", \"outcome\": \"failure\"}, \"input_id\": \"in1\"}").body());
        final JsonNode unmatched = new ObjectMapper().readTree(http("POST", "/illuminate/simulate",
                "{\"message\": {\"application\": \"nginx\"}, \"input_id\": \"\"}").body());

        final Map<?, ?> fields = new ObjectMapper().convertValue(matched.get("messages").get(0).get("message"), Map.class);
        assertEquals(Map.of("application", "sshd", "outcome", "failure", "gl2_source_input", "in1", "category", "authentication", "alert", true), fields);
        assertEquals(4, matched.get("simulation_trace").size());
        // took_microseconds is at least the time recorded in the fourth and last trace entry.
        assertTrue(matched.get("took_microseconds").asLong() >= matched.get("simulation_trace").get(3).get("time").asLong());
        assertEquals(Map.of("application", "nginx"), new ObjectMapper().convertValue(unmatched.get("messages").get(0).get("message"), Map.class));
    }

    @Test
    void permissionsReachTheHostWithReadersGettingRead() {
        // Permissions come from a Guice multibinding of Set<PluginPermissions>; the first element
        // holds four permissions, of which readers get only ILLUMINATE_BUNDLE_READ.
        final PluginPermissions permissions = injector.getInstance(Key.get(new TypeLiteral<Set<PluginPermissions>>() {})).iterator().next();

        assertEquals(4, permissions.permissions().size());
        assertEquals(Set.of(BundleManagementRestPermissions.ILLUMINATE_BUNDLE_READ), permissions.readerBasePermissions().stream()
                .map(Permission::permission).collect(Collectors.toSet()));
    }

    @Test
    void errorsMapToNotFoundBadRequestAndForbidden() throws Exception {
        upload(Bundles.bundle("1.0.0"));
        resource.enableBundle("1.0.0", new EnableBundleRequest(), null);

        // An unknown version gives 404 for both the listing and the delete, and the listing's
        // message names the version.
        assertTrue(assertThrows(NotFoundException.class, () -> resource.listSpotlightPacks("9.9.9")).getMessage().contains("9.9.9"));
        assertThrows(NotFoundException.class, () -> resource.delete("9.9.9"));
        // 1.0.0 was enabled at the start of this test, so deleting it is refused with 400 rather
        // than carried out.
        assertThrows(BadRequestException.class, () -> resource.delete("1.0.0"));
        // Uploading a version already stored is refused with 403, and so is a ZIP without
        // bundle.toml, whose message names the missing file.
        assertTrue(assertThrows(ForbiddenException.class, () -> upload(Bundles.bundle("1.0.0"))).getMessage().contains("'1.0.0' already exists"));
        assertTrue(assertThrows(ForbiddenException.class, () -> upload(Bundles.zip(Map.of("processing-content.toml", ""))))
                .getMessage().contains("bundle.toml"));
    }

    private String upload(byte[] bundleZip) {
        // The ZIP is sent as if posted in a form field named file, with the file name bundle.zip.
        return resource.upload(new ByteArrayInputStream(bundleZip), FormDataContentDisposition.name("file").fileName("bundle.zip").build());
    }

    private List<SpotlightPackRecord> install(boolean enabled) {
        final InstallBundleRequest request = new InstallBundleRequest();
        request.enabled = enabled;
        request.ids = Set.of("ssh");
        // The version is always 1.0.0, so callers must upload that bundle first.
        return resource.installBundle("1.0.0", request, null);
    }

    private void enableAndRestart() throws IOException {
        upload(Bundles.bundle("1.0.0"));
        resource.enableBundle("1.0.0", new EnableBundleRequest(), null);
        // The restart comes last, after the bundle whose rules should take effect has been
        // enabled.
        resource.restartProcessing();
    }

    private HttpResponse<String> http(String method, String path, String json) throws Exception {
        final int port;
        // Binding port 0 lets the OS pick a free port, which is read and released so the server
        // below can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // A new server is started for each request and stopped in the finally block below.
        final HttpServer server = Host.serve(injector, "127.0.0.1:" + port);
        try {
            // Every path is prefixed with /api, and the JSON content type is sent even when there
            // is no body.
            return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api" + path))
                    .header("Content-Type", "application/json")
                    .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                    .build(), HttpResponse.BodyHandlers.ofString());
        } finally {
            // shutdownNow runs even when send throws, so the port is released before the next
            // request.
            server.shutdownNow();
        }
    }
}
