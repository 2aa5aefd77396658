// Part of the stand-in for the trace processor server: a loaded trace and the Perfetto SQL it runs.
package stubs.traceprocessor

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager
import org.sqlite.Function

/** Columns and rows of a query; cells are Long, Double, String or null. */
internal class Table(val columns: List<String>, val rows: List<List<Any?>>) {
  companion object {
    val EMPTY = Table(emptyList(), emptyList())
  }
}

/**
 * Stands in for one trace loaded into the trace processor: an in-memory SQLite database made of
 * schema.sql and the trace (an SQL script). Queries in Perfetto SQL are turned into SQLite here.
 */
internal class Capture(trace: Path) {
  private val conn: Connection = DriverManager.getConnection("jdbc:sqlite::memory:")
  private var traceStart: Long? = null
  private var traceEnd: Long? = null
  private val windows = HashMap<String, Window>()
  private val spans = LinkedHashMap<String, SpanJoin>()
  private val mipmaps = HashSet<String>()

  /** The window virtual table: rows (ts, dur, quantum_ts) over [start, start + dur) in quantum pieces. */
  private class Window(var start: Long = 0, var dur: Long = Long.MAX_VALUE, var quantum: Long = 0)

  init {
    try {
      Function.create(conn, "trace_start", object : Function() {
        override fun xFunc() = traceStart?.let { result(it) } ?: result()
      })
      Function.create(conn, "trace_end", object : Function() {
        override fun xFunc() = traceEnd?.let { result(it) } ?: result()
      })
      val schema = Capture::class.java.getResourceAsStream("/traceprocessor/schema.sql")!!.use { String(it.readAllBytes()) }
      script(schema)
      conn.autoCommit = false
      script(Files.readString(trace))
      conn.commit()
      conn.autoCommit = true
      conn.createStatement().use { st ->
        st.executeQuery("SELECT start_ts, end_ts FROM trace_bounds").use { rs ->
          if (rs.next()) {
            traceStart = rs.getLong(1)
            traceEnd = rs.getLong(2)
          }
        }
      }
    } catch (e: Exception) {
      conn.close()
      throw e
    }
  }

  private fun script(sql: String) {
    conn.createStatement().use { st ->
      for (stmt in SqlLexer.lex(sql).splitTop(";")) if (stmt.solid().isNotEmpty()) st.executeUpdate(stmt.text())
    }
  }

  /** Runs the statements of [sql] in order, with [params] bound, and answers the last one's result. */
  @Synchronized
  fun query(sql: String, params: List<JsonElement>): Table {
    var result = Table.EMPTY
    for (stmt in bind(SqlLexer.lex(sql), params).splitTop(";")) {
      if (stmt.solid().isNotEmpty()) result = run(stmt)
    }
    return result
  }

  /** Puts each parameter (`?` or `?N`) into the SQL as a literal. */
  private fun bind(toks: List<Tok>, params: List<JsonElement>): List<Tok> {
    var next = 0
    return toks.map { t ->
      if (t.kind != Tok.Kind.PARAM) return@map t
      val n = if (t.text.length > 1) t.text.substring(1).toInt() else next + 1
      next = maxOf(next, n)
      require(n in 1..params.size) { "no value for parameter ${t.text} (#$n)" }
      Tok(Tok.Kind.NUMBER, literal(params[n - 1]))
    }
  }

  private fun literal(v: JsonElement): String {
    require(v is JsonPrimitive) { "parameters are numbers, strings or null: $v" }
    return when {
      v is JsonNull -> "NULL"
      v.isString -> "'" + v.content.replace("'", "''") + "'"
      else -> {
        require(v.content.toDoubleOrNull() != null) { "bad parameter: ${v.content}" }
        if (v.content.startsWith("-")) "(${v.content})" else v.content
      }
    }
  }

  private fun run(stmt: List<Tok>): Table {
    val w = stmt.solid()
    fun word(i: Int) = w.getOrNull(i)?.takeIf { it.kind == Tok.Kind.WORD }?.text?.uppercase()
    return when {
      word(0) == "INCLUDE" && word(1) == "PERFETTO" -> Table.EMPTY
      word(0) == "CREATE" && word(1) == "PERFETTO" -> createPerfetto(stmt)
      word(0) == "CREATE" && word(1) == "VIRTUAL" -> createVirtual(stmt, w)
      word(0) == "DROP" -> {
        w.last().ident?.let { forget(it) }
        plain(stmt, recompute = false)
      }
      word(0) == "UPDATE" && w[1].ident in windows -> updateWindow(stmt, w)
      else -> plain(stmt)
    }
  }

  private fun forget(name: String) {
    windows.remove(name)
    spans.remove(name)
    mipmaps.remove(name)
  }

  /** `CREATE PERFETTO INDEX|TABLE|VIEW name[(cols)] ...`: the SQLite form, without PERFETTO and the column list. */
  private fun createPerfetto(stmt: List<Tok>): Table {
    val w = stmt.solid()
    var out = stmt.filter { it !== w[1] }
    if (w[2].isWord("TABLE") || w[2].isWord("VIEW")) {
      val at = out.indexOfFirst { it === w[3] }
      val open = (at + 1 until out.size).firstOrNull { out[it].kind != Tok.Kind.SPACE }
      if (open != null && out[open].isPunct("(")) out = out.subList(0, open) + out.subList(out.closing(open) + 1, out.size)
    }
    return plain(out)
  }

  /** `CREATE VIRTUAL TABLE name USING window | span_join(..) | span_left_join(..) | __intrinsic_slice_mipmap((select))`. */
  private fun createVirtual(stmt: List<Tok>, w: List<Tok>): Table {
    val name = w[3]
    val key = name.ident!!
    val module = w[5].ident
    val args = if (w.getOrNull(6)?.isPunct("(") == true) {
      val open = stmt.indexOfFirst { it === w[6] }
      stmt.subList(open + 1, stmt.closing(open))
    } else {
      emptyList()
    }
    when (module) {
      "window" -> {
        val window = Window()
        exec("CREATE TABLE ${name.text}(ts INTEGER, dur INTEGER, quantum_ts INTEGER)")
        windows[key] = window
        fill(name.text, window)
      }
      "span_join", "span_left_join" -> {
        val sides = args.splitTop(",").map { spec ->
          val s = spec.solid()
          SpanJoin.Side(s[0].text, if (s.getOrNull(1)?.isWord("PARTITIONED") == true) s[2].text else null)
        }
        require(sides.size == 2) { "$module needs two tables: ${args.text()}" }
        val span = SpanJoin(name.text, sides[0], sides[1], module == "span_left_join")
        refresh(SqlLexer.lex("${span.left.table} ${span.right.table}"))
        span.materialize(conn)
        spans[key] = span
      }
      "__intrinsic_slice_mipmap" -> {
        plain(SqlLexer.lex("CREATE TABLE ${name.text} AS SELECT id, ts, dur, depth FROM ") + args)
        mipmaps += key
      }
      else -> throw IllegalArgumentException("unknown virtual table module: ${w[5].text}")
    }
    return Table.EMPTY
  }

  /** `UPDATE window SET window_start = a, window_dur = b, quantum = c WHERE rowid = 0`. */
  private fun updateWindow(stmt: List<Tok>, w: List<Tok>): Table {
    val window = windows[w[1].ident]!!
    val set = stmt.indexOfFirst { it.isWord("SET") }
    val where = (set until stmt.size).firstOrNull { stmt[it].isWord("WHERE") } ?: stmt.size
    val assignments = stmt.subList(set + 1, where).splitTop(",").map { a ->
      val eq = a.indexOfFirst { it.isPunct("=") }
      a.subList(0, eq).solid().single().ident!! to a.subList(eq + 1, a.size).text()
    }
    val values = query("SELECT " + assignments.joinToString(", ") { it.second }, emptyList()).rows.single()
    assignments.forEachIndexed { i, (col, _) ->
      val v = (values[i] as Number).toLong()
      when (col) {
        "window_start" -> window.start = v
        "window_dur" -> window.dur = v
        "quantum" -> window.quantum = v
        else -> throw IllegalArgumentException("window has no column $col")
      }
    }
    fill(w[1].text, window)
    return Table.EMPTY
  }

  private fun fill(table: String, window: Window) {
    exec("DELETE FROM $table")
    val end = saturatedEnd(window.start, window.dur)
    val rows = if (window.quantum <= 0) {
      listOf(arrayOf<Any?>(window.start, window.dur, 0L))
    } else {
      generateSequence(0L) { it + 1 }
        .map { i -> window.start + i * window.quantum }
        .takeWhile { it < end }
        .mapIndexed { i, ts -> arrayOf<Any?>(ts, minOf(window.quantum, end - ts), i.toLong()) }
        .toList()
    }
    insertAll(conn, table.trim('"', '`'), 3, rows)
  }

  /** Any other statement: mipmap calls become subqueries, the span tables it reads are recomputed. */
  private fun plain(stmt: List<Tok>, recompute: Boolean = true): Table {
    val toks = rewriteMipmaps(stmt)
    if (recompute) refresh(toks)
    conn.prepareStatement(toks.text()).use { ps ->
      if (!ps.execute()) return Table.EMPTY
      ps.resultSet.use { rs ->
        val md = rs.metaData
        val columns = (1..md.columnCount).map { md.getColumnLabel(it) }
        val rows = mutableListOf<List<Any?>>()
        while (rs.next()) {
          rows += (1..columns.size).map { normalize(rs.getObject(it)).let { v -> if (v is ByteArray) null else v } }
        }
        return Table(columns, rows)
      }
    }
  }

  private fun exec(sql: String) {
    conn.createStatement().use { it.executeUpdate(sql) }
  }

  /**
   * `mipmap(start, end, resolution)` in FROM: per depth, the slices overlapping [start, end] merged
   * per resolution bucket of their ts; one row per (depth, bucket) with the id and ts of its longest
   * slice, dur up to the end of the last one and count = number merged.
   */
  private fun rewriteMipmaps(stmt: List<Tok>): List<Tok> {
    if (mipmaps.isEmpty()) return stmt
    val out = ArrayList<Tok>()
    var i = 0
    while (i < stmt.size) {
      val t = stmt[i]
      val open = (i + 1 until stmt.size).firstOrNull { stmt[it].kind != Tok.Kind.SPACE }
      if (t.ident in mipmaps && open != null && stmt[open].isPunct("(")) {
        val close = stmt.closing(open)
        val (start, end, res) = stmt.subList(open + 1, close).splitTop(",").map { "(" + it.text() + ")" }
        val bucket = "ts / MAX($res, 1)"
        out += Tok(Tok.Kind.PUNCT, """
          (SELECT id, ts, end_ts - ts AS dur, cnt AS count, depth FROM (
            SELECT id, ts, depth,
              MAX(ts + dur) OVER (PARTITION BY depth, $bucket) AS end_ts,
              COUNT(*) OVER (PARTITION BY depth, $bucket) AS cnt,
              ROW_NUMBER() OVER (PARTITION BY depth, $bucket ORDER BY dur DESC, ts, id) AS rn
            FROM ${t.text} WHERE ts < $end AND ts + dur >= $start)
          WHERE rn = 1)""".trimIndent())
        val alias = (close + 1 until stmt.size).firstOrNull { stmt[it].kind != Tok.Kind.SPACE }?.let { stmt[it] }
        if (alias == null || !(alias.kind == Tok.Kind.QUOTED || (alias.kind == Tok.Kind.WORD && alias.text.uppercase() !in CLAUSE_WORDS))) {
          out += Tok(Tok.Kind.PUNCT, " AS ${t.text}")
        }
        i = close + 1
      } else {
        out += t
        i++
      }
    }
    return out
  }

  /** Recomputes the span tables [toks] read, directly or through views and other span tables. */
  private fun refresh(toks: List<Tok>) {
    if (spans.isEmpty()) return
    val views = HashMap<String, String>()
    conn.createStatement().use { st ->
      st.executeQuery("SELECT lower(name), sql FROM sqlite_master WHERE type = 'view'").use { rs ->
        while (rs.next()) views[rs.getString(1)] = rs.getString(2)
      }
    }
    val order = LinkedHashSet<SpanJoin>()
    val seen = HashSet<String>()
    fun visit(name: String) {
      if (!seen.add(name)) return
      val span = spans[name]
      if (span != null) {
        SqlLexer.lex("${span.left.table} ${span.right.table}").mapNotNull { it.ident }.forEach(::visit)
        order += span
      } else {
        views[name]?.let { sql -> SqlLexer.lex(sql).mapNotNull { it.ident }.forEach(::visit) }
      }
    }
    toks.mapNotNull { it.ident }.forEach(::visit)
    order.forEach { it.materialize(conn) }
  }

  companion object {
    /** Words that may follow a table in FROM and so are no alias. */
    private val CLAUSE_WORDS = setOf(
      "WHERE", "JOIN", "CROSS", "LEFT", "RIGHT", "FULL", "INNER", "OUTER", "NATURAL", "ON", "USING", "GROUP",
      "ORDER", "LIMIT", "UNION", "EXCEPT", "INTERSECT", "HAVING", "WINDOW",
    )
  }
}
