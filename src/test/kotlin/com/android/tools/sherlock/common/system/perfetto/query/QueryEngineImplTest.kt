/*
 * Runs QueryEngineImpl against one server and capture shared by all tests, set up once in the
 * companion's BeforeAll. The tests check that queries runs statements one after another and
 * returns the last result, and that a failing statement fails the future with the server's
 * exception and skips the rest. Others cover parameter binding and typed cell reads (including
 * nulls), expectOneRow's row count check, and that arg sets read in bulk match those read one at a
 * time.
 */
package com.android.tools.sherlock.common.system.perfetto.query

import com.android.tools.sherlock.common.system.editor.PerfettoFileEditor
import com.android.tools.sherlock.common.system.server.Client
import java.util.concurrent.ExecutionException
import java.util.stream.LongStream
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import testutil.TestTraces

class QueryEngineImplTest {
  companion object {
    /**
     * Shared across tests, so tables created by one test remain for the others; each test uses its
     * own table names.
     */
    private lateinit var qe: QueryEngine

    /**
     * JvmStatic is needed because JUnit calls BeforeAll methods statically unless the class uses a
     * per-class lifecycle.
     */
    @JvmStatic
    @BeforeAll
    fun connect() {
      val project = TestTraces.project()
      val file = TestTraces.sampleFile()
      val client = TestTraces.loadClient(project, PerfettoFileEditor(project, file))
      qe = QueryEngineImpl(project, client, runBlocking { client.loadCaptureAwait(file.path) }, file)
    }
  }

  @Test
  fun statementsRunInOrderAndGiveTheLastResult() {
    val result = qe.queries(
      QueryEngineImpl.dropTable("order_test"),
      QueryEngineImpl.createTableAs("order_test", "SELECT 1 AS x"),
      "INSERT INTO order_test VALUES (2)",
      "SELECT sum(x) FROM order_test",
    ).get()
    // 1 from the create plus 2 from the insert; a different order would fail the insert or change
    // the sum.
    assertEquals(3L, result.getRow(0).getLong(0))
  }

  @Test
  fun aFailingStatementFailsTheFutureAndStopsTheRest() {
    val e = assertThrows(ExecutionException::class.java) {
      qe.queries("CREATE TABLE stop_test(x INT)", "SELECT nothing FROM nowhere", "INSERT INTO stop_test VALUES (1)").get()
    }
    assertInstanceOf(Client.ServerException::class.java, e.cause)
    // The table exists, so the first statement ran, and it is empty, so the insert after the
    // failing statement did not run.
    assertEquals(0L, qe.query("SELECT count(*) FROM stop_test").get().getRow(0).getLong(0))
  }

  @Test
  fun bindsParametersAndReadsTypedCells() {
    val row = qe.query("SELECT ? AS a, ? AS b, ? AS c, ? AS d", 5L, "x", 2.5, null).get().getRow(0)
    assertEquals(5L, row.getLong(0))
    assertEquals("x", row.getString(1))
    assertEquals(2.5, row.getDouble(2))
    assertTrue(row.isNull(3))
    // A null cell reads as an empty string, and getLong with a default returns that default for
    // null.
    assertEquals("", row.getString(3))
    assertEquals(-1L, row.getLong(3, -1))
  }

  @Test
  fun expectOneRowFailsOnOtherCounts() {
    assertThrows(ExecutionException::class.java) {
      // The query returns no rows, which expectOneRow turns into a failed future.
      QueryEngineImpl.expectOneRow(qe.query("SELECT 1 WHERE 0")).get()
    }
  }

  @Test
  fun readsArgSetsById() {
    val first = qe.query("SELECT arg_set_id, count(*) FROM args GROUP BY arg_set_id ORDER BY arg_set_id LIMIT 2").get()
    val ids = (0 until first.numRows).map { first.getRow(it).getLong(0) }
    // -42 matches no arg set, and the key check below shows that ids without args are left out of
    // the map.
    val all = qe.getAllArgs(LongStream.of(*ids.toLongArray(), -42)).get()
    assertEquals(ids.toSet(), all.keys)
    // Each set's value count matches its row count from the grouped query.
    ids.forEachIndexed { i, id -> assertEquals(first.getRow(i).getLong(1), all[id]!!.values.size.toLong()) }
    assertEquals(all[ids[0]]!!.values, qe.getArgs(ids[0]).get().values)
  }
}
