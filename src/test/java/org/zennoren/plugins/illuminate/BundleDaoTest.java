/*
 * Runs BundleDao through one test whose steps depend on the state left by the steps before them.
 * The steps are: save two bundles, read them by id and by version, count them, switch the active
 * bundle, mark packs enabled and disabled, record executed index updates, and delete. The record
 * and pack helpers build bundles with a disabled core pack and a disabled ssh pack, so any enabled
 * flag seen later comes from a DAO call.
 */
package org.zennoren.plugins.illuminate;

import java.util.List;
import java.util.Set;

import org.bson.types.ObjectId;
import org.graylog2.standin.Host;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.illuminate.bundle.dao.BundleDao;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.bundle.dao.SpotlightPackRecord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BundleDaoTest {
    @Test
    void storesBundlesWithOneActiveAtATime() throws Exception {
        final BundleDao dao = Host.createInjector(Host.settings(null)).getInstance(BundleDao.class);
        // save returns the stored record, and readOne returns a record equal to it below.
        final BundleRecord first = dao.save(record("b1", "1.0.0"));
        dao.save(record("b2", "2.0.0"));

        assertEquals(first, dao.readOne("b1").orElseThrow());
        assertEquals("b2", dao.readOneByVersion("2.0.0").orElseThrow().bundleId());
        assertEquals(2, dao.readAll().size());
        assertEquals(1, dao.countBundlesByVersion("1.0.0"));
        assertEquals(2, dao.countTotalBundles());

        dao.enableBundle("b1");
        assertEquals("b1", dao.getActiveBundle().orElseThrow().bundleId());
        // The active bundle is disabled before b2 is enabled; the check that b1 reads as disabled
        // then follows from that sequence.
        dao.disableActiveBundle();
        dao.enableBundle("b2");
        assertEquals("b2", dao.getActiveBundle().orElseThrow().bundleId());
        assertFalse(dao.readOne("b1").orElseThrow().enabled());

        // unknown names no pack of b2, yet the call still succeeds; only ssh changes, and core
        // (index 0) stays disabled.
        dao.markPacksAsEnabled("b2", Set.of("ssh", "unknown"));
        assertTrue(dao.readOne("b2").orElseThrow().hasEnabledNonCorePacks());
        assertFalse(dao.readOne("b2").orElseThrow().packs().get(0).enabled());
        dao.markPacksAsDisabled("b2", Set.of("ssh"));
        // Disabling ssh leaves no enabled non-core pack, so the flag drops back to false.
        assertFalse(dao.readOne("b2").orElseThrow().hasEnabledNonCorePacks());

        dao.markIndexUpdateAsExecuted("b2", "u1");
        // Executed update ids accumulate: after u1 and u2 the record holds both.
        dao.markIndexUpdateAsExecuted("b2", "u2");
        assertEquals(Set.of("u1", "u2"), dao.readOne("b2").orElseThrow().executedIndexUpdates());

        // delete answers the number of records removed, here 1.
        assertEquals(1, dao.delete("b1"));
        assertEquals(List.of("b2"), dao.readAll().stream().map(BundleRecord::bundleId).toList());
    }

    /**
     * Each record gets a fresh ObjectId and a random hex file id, so two calls with the same
     * arguments still differ in those fields.
     */
    private static BundleRecord record(String bundleId, String version) {
        return BundleRecord.builder().id(new ObjectId()).bundleId(bundleId).title("Core").description("Core content")
                .version(version).fileId(new ObjectId().toHexString()).enabled(false)
                .packs(List.of(pack("core", true), pack("ssh", false)))
                .build();
    }

    private static SpotlightPackRecord pack(String packId, boolean isCore) {
        return SpotlightPackRecord.builder().packId(packId).title(packId).description(packId)
                .isCore(isCore).enabled(false).requiredIndices(Set.of()).build();
    }
}
