// Part of the stand-in for the trace processor server: the SQL tokenizer its Perfetto-SQL rewrites work on.
package stubs.traceprocessor

/** One lexical token of an SQL text; the texts of all tokens joined give the text back. */
internal class Tok(val kind: Kind, val text: String) {
  enum class Kind { WORD, QUOTED, STRING, NUMBER, PARAM, PUNCT, SPACE }

  /** The lower-case name this token stands for when it is a word or a quoted identifier. */
  val ident: String?
    get() = when (kind) {
      Kind.WORD -> text.lowercase()
      Kind.QUOTED -> text.substring(1, text.length - 1).lowercase()
      else -> null
    }

  fun isWord(w: String): Boolean = kind == Kind.WORD && text.equals(w, ignoreCase = true)

  fun isPunct(p: String): Boolean = kind == Kind.PUNCT && text == p
}

/** Splits SQL into tokens (strings, quoted names and comments kept whole), so multi-line SQL is rewritten safely. */
internal object SqlLexer {
  fun lex(sql: String): List<Tok> {
    val out = ArrayList<Tok>()
    val n = sql.length
    var i = 0
    while (i < n) {
      val c = sql[i]
      val start = i
      val kind: Tok.Kind
      when {
        c.isWhitespace() -> {
          while (i < n && sql[i].isWhitespace()) i++
          kind = Tok.Kind.SPACE
        }
        sql.startsWith("--", i) -> {
          i = sql.indexOf('\n', i).let { if (it < 0) n else it }
          kind = Tok.Kind.SPACE
        }
        sql.startsWith("/*", i) -> {
          i = sql.indexOf("*/", i + 2).let { if (it < 0) n else it + 2 }
          kind = Tok.Kind.SPACE
        }
        c == '\'' -> { i = closeQuote(sql, i, '\''); kind = Tok.Kind.STRING }
        c == '"' || c == '`' -> { i = closeQuote(sql, i, c); kind = Tok.Kind.QUOTED }
        c == '[' -> { i = sql.indexOf(']', i).let { if (it < 0) n else it + 1 }; kind = Tok.Kind.QUOTED }
        c.isDigit() || (c == '.' && i + 1 < n && sql[i + 1].isDigit()) -> {
          i++
          while (i < n && (sql[i].isLetterOrDigit() || sql[i] == '.' ||
              ((sql[i] == '+' || sql[i] == '-') && sql[i - 1].lowercaseChar() == 'e' && !sql.startsWith("0x", start, true)))) i++
          kind = Tok.Kind.NUMBER
        }
        c == '?' -> {
          i++
          while (i < n && sql[i].isDigit()) i++
          kind = Tok.Kind.PARAM
        }
        c.isLetter() || c == '_' -> {
          while (i < n && (sql[i].isLetterOrDigit() || sql[i] == '_' || sql[i] == '$')) i++
          kind = Tok.Kind.WORD
        }
        else -> { i++; kind = Tok.Kind.PUNCT }
      }
      out += Tok(kind, sql.substring(start, i))
    }
    return out
  }

  private fun closeQuote(sql: String, open: Int, q: Char): Int {
    var j = open + 1
    while (true) {
      val k = sql.indexOf(q, j)
      if (k < 0) return sql.length
      if (k + 1 < sql.length && sql[k + 1] == q) j = k + 2 else return k + 1
    }
  }
}

internal fun List<Tok>.text(): String = joinToString("") { it.text }

internal fun List<Tok>.solid(): List<Tok> = filter { it.kind != Tok.Kind.SPACE }

/** Index of the ")" closing the "(" at [open]. */
internal fun List<Tok>.closing(open: Int): Int {
  var depth = 0
  for (i in open until size) {
    if (this[i].isPunct("(")) depth++
    if (this[i].isPunct(")") && --depth == 0) return i
  }
  throw IllegalArgumentException("unbalanced parentheses: ${text()}")
}

/** Splits at the [sep] tokens outside parentheses. */
internal fun List<Tok>.splitTop(sep: String): List<List<Tok>> {
  val parts = mutableListOf<List<Tok>>()
  var depth = 0
  var from = 0
  forEachIndexed { i, t ->
    if (t.isPunct("(")) depth++
    if (t.isPunct(")")) depth--
    if (depth == 0 && t.isPunct(sep)) {
      parts += subList(from, i)
      from = i + 1
    }
  }
  parts += subList(from, size)
  return parts
}
