// Part of the stand-in for the trace processor server: its span_join / span_left_join tables.
package stubs.traceprocessor

import java.sql.Connection

/**
 * Stands in for the trace processor's span_join / span_left_join virtual tables: the table [name]
 * holds the intersections of the intervals (ts, dur) of two tables, within each value of the
 * partition column when one is named (an unpartitioned side is shared by every partition). The
 * left form also keeps the parts of left intervals no right interval covers, with nulls. Columns:
 * ts, dur, the partition column, then the other columns of the left and of the right table.
 * It is computed again each time a statement reads it, so it follows changes of its inputs.
 */
internal class SpanJoin(val name: String, val left: Side, val right: Side, val isLeftJoin: Boolean) {
  /** A table of the join; [table] as written in the SQL. */
  class Side(val table: String, val partition: String?)

  private class Input(val columns: List<String>, val rows: List<Array<Any?>>, val ts: Int, val dur: Int, val part: Int) {
    fun start(r: Array<Any?>): Long = r[ts] as Long
    fun end(r: Array<Any?>): Long = saturatedEnd(r[ts] as Long, r[dur] as Long)
  }

  fun materialize(conn: Connection) {
    val a = read(conn, left)
    val b = read(conn, right)
    val partName = left.partition ?: right.partition
    val skip = setOfNotNull("ts", "dur", partName?.lowercase())
    val aCols = a.columns.indices.filter { a.columns[it].lowercase() !in skip }
    val taken = aCols.map { a.columns[it].lowercase() }.toSet() + skip
    val bCols = b.columns.indices.filter { b.columns[it].lowercase() !in taken }
    val columns = listOf("ts", "dur") + listOfNotNull(partName) + aCols.map { a.columns[it] } + bCols.map { b.columns[it] }

    val out = ArrayList<Array<Any?>>()
    fun emit(ts: Long, dur: Long, key: Any?, ra: Array<Any?>, rb: Array<Any?>?) {
      val row = ArrayList<Any?>(columns.size)
      row += ts
      row += dur
      if (partName != null) row += key
      aCols.forEach { row += ra[it] }
      bCols.forEach { row += rb?.get(it) }
      out += row.toTypedArray()
    }

    val aGroups = if (a.part >= 0) a.rows.groupBy { it[a.part] } else null
    val bGroups = if (b.part >= 0) b.rows.groupBy { it[b.part] } else null
    val keys = aGroups?.keys ?: bGroups?.keys ?: listOf(null)
    for (key in keys) {
      val la = aGroups?.get(key) ?: if (aGroups == null) a.rows else emptyList()
      val lb = bGroups?.get(key) ?: if (bGroups == null) b.rows else emptyList()
      var first = 0
      for (ra in la) {
        val aStart = a.start(ra)
        val aEnd = a.end(ra)
        // Right rows are sorted by ts, so those ending before this left row never overlap a later one.
        while (first < lb.size && b.end(lb[first]) <= aStart) first++
        var cursor = aStart
        var j = first
        while (j < lb.size && b.start(lb[j]) < aEnd) {
          val rb = lb[j++]
          if (b.end(rb) <= aStart) continue
          val s = maxOf(aStart, b.start(rb))
          val e = minOf(aEnd, b.end(rb))
          if (isLeftJoin && s > cursor) emit(cursor, s - cursor, key, ra, null)
          if (e > s) emit(s, e - s, key, ra, rb)
          cursor = maxOf(cursor, e)
        }
        if (isLeftJoin && cursor < aEnd) emit(cursor, aEnd - cursor, key, ra, null)
      }
    }

    conn.createStatement().use { st ->
      st.executeUpdate("DROP TABLE IF EXISTS ${quote(name)}")
      // Only ts and dur get a type: the other columns keep each value's own type.
      val defs = columns.mapIndexed { i, c -> if (i < 2) "${quote(c)} INTEGER" else quote(c) }
      st.executeUpdate("CREATE TABLE ${quote(name)}(${defs.joinToString(", ")})")
    }
    insertAll(conn, name, columns.size, out)
  }

  private fun read(conn: Connection, side: Side): Input {
    val columns = mutableListOf<String>()
    val rows = mutableListOf<Array<Any?>>()
    conn.createStatement().use { st ->
      st.executeQuery("SELECT * FROM ${side.table}").use { rs ->
        val md = rs.metaData
        for (i in 1..md.columnCount) columns += md.getColumnLabel(i)
        while (rs.next()) rows += Array(columns.size) { normalize(rs.getObject(it + 1)) }
      }
    }
    fun index(col: String) = columns.indexOfFirst { it.equals(col, ignoreCase = true) }
    val ts = index("ts")
    val dur = index("dur")
    require(ts >= 0 && dur >= 0) { "span_join: ${side.table} has no ts and dur columns" }
    val part = side.partition?.let { p -> index(p).also { require(it >= 0) { "span_join: ${side.table} has no column $p" } } } ?: -1
    // Intervals without a length can not intersect anything.
    val kept = rows.filter { it[ts] is Long && it[dur] is Long && (it[dur] as Long) > 0 }.sortedBy { it[ts] as Long }
    return Input(columns, kept, ts, dur, part)
  }
}

internal fun saturatedEnd(ts: Long, dur: Long): Long = if (dur > Long.MAX_VALUE - ts) Long.MAX_VALUE else ts + dur

internal fun quote(name: String): String = "\"" + name.replace("\"", "\"\"") + "\""

/** JDBC values as the server keeps them: integers as Long, reals as Double. */
internal fun normalize(v: Any?): Any? = when (v) {
  is Int -> v.toLong()
  is Short -> v.toLong()
  is Float -> v.toDouble()
  else -> v
}

internal fun insertAll(conn: Connection, table: String, width: Int, rows: List<Array<Any?>>) {
  val marks = List(width) { "?" }.joinToString(", ")
  val auto = conn.autoCommit
  conn.autoCommit = false
  try {
    conn.prepareStatement("INSERT INTO ${quote(table)} VALUES ($marks)").use { ps ->
      for (row in rows) {
        row.forEachIndexed { i, v -> ps.setObject(i + 1, v) }
        ps.addBatch()
      }
      ps.executeBatch()
    }
    conn.commit()
  } finally {
    conn.autoCommit = auto
  }
}
