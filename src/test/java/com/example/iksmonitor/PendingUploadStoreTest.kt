/*
 * Checks that PendingUploadStore returns rows oldest first with ties kept in insertion order,
 * gives distinct ids, counts attempts, deletes by id, and keeps what is left for a store opened
 * afterwards.
 */
package com.example.iksmonitor

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PendingUploadStoreTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun reading(number: String) = IksData(4012, 321, 12345678L, number, "phone-1", "IK...$number")

    @Test
    fun queuesOldestFirstCountsAttemptsAndKeepsWhatIsLeftForANewStore() {
        PendingUploadStore(app).use { store ->
            store.enqueue(reading("late"), 2_000)
            store.enqueue(reading("early"), 1_000)
            // Same receive time as "late" but inserted later, so it must come after it.
            store.enqueue(reading("same-time"), 2_000)

            val queued = store.oldest()
            assertEquals(listOf("early", "late", "same-time"), queued.map { it.bleNumber })
            assertEquals(3, queued.map { it.id }.toSet().size)
            assertEquals(
                PendingUpload(queued[0].id, 4012, 321, 12345678L, "early", "phone-1", "IK...early", 1_000, 0),
                queued[0]
            )

            store.markAttempt(queued[1].id)
            // Two attempts on "late" and the removal of "early" should leave two rows, with "late"
            // at count 2.
            store.markAttempt(queued[1].id)
            store.remove(queued[0].id)
            assertEquals(2, store.count())
        }

        // A second store instance opens the same database file and sees the rows left by the
        // first.
        PendingUploadStore(app).use { store ->
            assertEquals(listOf("late" to 2, "same-time" to 0), store.oldest().map { it.bleNumber to it.attemptCount })
        }
    }
}
