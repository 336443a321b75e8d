/*
 * Only the T-SQL forms listed in the class comment are run here. Every other construct goes to H2
 * as text, so it behaves as H2 makes it behave, not as SQL Server does. Each variable value and IF
 * condition is worked out by a separate H2 query.
 */
package stubs.sqlserver;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.sqlserver.Token.Kind;

/**
 * Part of the SQL Server stand-in: a T-SQL batch, cut into statements as SQL Server reads it, and
 * run statement by statement on an H2 connection. Plain statements go to H2 as they are; this
 * class runs what H2 lacks: several statements in one batch, DECLARE/SET/SELECT of @variables,
 * IF [ELSE] with BEGIN ... END, RAISERROR, and it rewrites the forms that H2 writes differently
 * (CONVERT with a style, a string literal as a column alias, [dbo] in lower case, UPDATE ... FROM,
 * an untyped ? as a select-list column).
 */
final class TsqlBatch {

    /** Statement keywords: each starts a new statement where the one before could not go on. */
    private static final Set<String> INICIO = new HashSet<>(Arrays.asList(
            "DECLARE", "SET", "SELECT", "INSERT", "UPDATE", "DELETE", "MERGE", "IF", "ELSE", "BEGIN",
            "END", "RAISERROR", "EXEC", "EXECUTE", "PRINT", "RETURN", "TRUNCATE"));

    /** Words after which a string literal is a value, not a column alias. */
    private static final Set<String> ANTES_DE_VALOR = new HashSet<>(Arrays.asList(
            "LIKE", "THEN", "ELSE", "WHEN", "IN", "IS", "AND", "OR", "NOT", "SELECT", "BY", "ON", "RETURN",
            "VALUES", "WHERE", "SET", "PRINT", "TOP", "DISTINCT", "ALL", "ESCAPE", "CASE", "EXEC", "EXECUTE"));

    /** A T-SQL statement of the batch. */
    private interface Comando {
        void run(Execucao ex) throws SQLException;
    }

    final List<Token> tokens;
    private final List<Comando> comandos;
    /** True when the batch is one statement that H2 runs as it is written. */
    final boolean simples;

    TsqlBatch(String sql, Connection h2) throws SQLException {
        tokens = Token.lex(sql);
        Leitor leitor = new Leitor(tokens, h2);
        comandos = new ArrayList<>();
        while (leitor.temMais()) {
            comandos.add(leitor.comando());
        }
        boolean escape = tokens.stream().anyMatch(t -> t.isSymbol("{"));
        simples = escape || comandos.size() <= 1
                && (comandos.isEmpty() || comandos.get(0) instanceof Simples && !((Simples) comandos.get(0)).reescrito);
    }

    /** The values a caller bound: each parameter's setter and its arguments. */
    static final class Parametro {
        final Method setter;
        final Object[] args;

        Parametro(Method setter, Object[] args) {
            this.setter = setter;
            this.args = args;
        }
    }

    /** The outcome of one run of the batch: its first result set and its last update count. */
    static final class Execucao {
        final Connection h2;
        final Map<Integer, Parametro> parametros;
        final Map<String, Object> valores = new HashMap<>();
        final Map<String, String> tipos = new HashMap<>();
        final List<PreparedStatement> abertos = new ArrayList<>();
        ResultSet resultado;
        int contagem = -1;

        Execucao(Connection h2, Map<Integer, Parametro> parametros) {
            this.h2 = h2;
            this.parametros = parametros;
        }
    }

    Execucao executar(Connection h2, Map<Integer, Parametro> parametros) throws SQLException {
        Execucao ex = new Execucao(h2, parametros);
        try {
            for (Comando c : comandos) {
                c.run(ex);
            }
        } catch (SQLException | RuntimeException e) {
            for (PreparedStatement ps : ex.abertos) {
                ps.close();
            }
            throw e;
        }
        return ex;
    }

    // ------------------------------------------------------------------ statements

    /** A statement that H2 runs, after the rewrites. */
    private static final class Simples implements Comando {
        final List<Token> tokens;
        final boolean reescrito;

        Simples(List<Token> original, Connection h2) throws SQLException {
            List<Token> t = reescrever(original, h2);
            tokens = t;
            reescrito = t != original || original.stream().anyMatch(k -> k.kind == Kind.VAR);
        }

        @Override
        public void run(Execucao ex) throws SQLException {
            PreparedStatement ps = preparar(ex, tokens);
            ex.abertos.add(ps);
            if (ps.execute()) {
                if (ex.resultado == null) {
                    ex.resultado = ps.getResultSet();
                }
            } else {
                ex.contagem = ps.getUpdateCount();
            }
        }
    }

    /** DECLARE @a TYPE [= value], @b TYPE ... */
    private static final class Declare implements Comando {
        final List<List<Token>> itens;

        Declare(List<Token> t) {
            itens = dividir(t.subList(1, t.size()), ",");
        }

        @Override
        public void run(Execucao ex) throws SQLException {
            for (List<Token> item : itens) {
                String nome = item.get(0).text.toUpperCase();
                int igual = indice(item, "=");
                // A table variable (DECLARE @t TABLE (...)) is kept like a scalar, with "TABLE
                // (...)" as its type text and null as its value. It can't hold rows here as it
                // does in SQL Server.
                List<Token> tipo = item.subList(item.size() > 1 && item.get(1).is("AS") ? 2 : 1, igual < 0 ? item.size() : igual);
                ex.tipos.put(nome, Token.text(tipo));
                ex.valores.put(nome, igual < 0 ? null : avaliar(ex, item.subList(igual + 1, item.size()), ex.tipos.get(nome)));
            }
        }
    }

    /** SET @v = expression. */
    private static final class SetVar implements Comando {
        final String nome;
        final List<Token> expr;

        SetVar(List<Token> t) {
            nome = t.get(1).text.toUpperCase();
            expr = t.subList(3, t.size());
        }

        @Override
        public void run(Execucao ex) throws SQLException {
            ex.valores.put(nome, avaliar(ex, expr, tipo(ex, nome)));
        }
    }

    /** SELECT @a = x, @b = y FROM ...: each row read sets the variables, so the last row wins. */
    private static final class SelectAtribui implements Comando {
        final List<Token> topo;
        final List<String> nomes = new ArrayList<>();
        final List<List<Token>> exprs = new ArrayList<>();
        final List<Token> resto;

        SelectAtribui(List<Token> t, int inicioItens) {
            topo = t.subList(0, inicioItens);
            int from = indicePalavra(t, inicioItens, "FROM");
            for (List<Token> item : dividir(t.subList(inicioItens, from), ",")) {
                nomes.add(item.get(0).text.toUpperCase());
                exprs.add(item.subList(2, item.size()));
            }
            resto = t.subList(from, t.size());
        }

        @Override
        public void run(Execucao ex) throws SQLException {
            List<Token> q = new ArrayList<>(topo);
            for (int i = 0; i < nomes.size(); i++) {
                if (i > 0) {
                    q.add(Token.of(Kind.SYMBOL, ","));
                }
                q.addAll(convertido(exprs.get(i), tipo(ex, nomes.get(i))));
            }
            q.addAll(resto);
            try (PreparedStatement ps = preparar(ex, reescrever(q, ex.h2)); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    for (int i = 0; i < nomes.size(); i++) {
                        ex.valores.put(nomes.get(i), rs.getObject(i + 1));
                    }
                }
            }
        }
    }

    /** IF condition statement [ELSE statement]. */
    private static final class Se implements Comando {
        final List<Token> condicao;
        final Comando entao;
        final Comando senao;

        Se(List<Token> condicao, Comando entao, Comando senao) {
            this.condicao = condicao;
            this.entao = entao;
            this.senao = senao;
        }

        @Override
        public void run(Execucao ex) throws SQLException {
            List<Token> q = new ArrayList<>(Token.lex("SELECT CASE WHEN ("));
            q.addAll(condicao);
            q.addAll(Token.lex(") THEN 1 ELSE 0 END"));
            boolean verdade;
            try (PreparedStatement ps = preparar(ex, reescrever(q, ex.h2)); ResultSet rs = ps.executeQuery()) {
                verdade = rs.next() && rs.getInt(1) == 1;
            }
            if (verdade) {
                entao.run(ex);
            } else if (senao != null) {
                senao.run(ex);
            }
        }
    }

    /** BEGIN ... END. */
    private static final class Bloco implements Comando {
        final List<Comando> comandos;

        Bloco(List<Comando> comandos) {
            this.comandos = comandos;
        }

        @Override
        public void run(Execucao ex) throws SQLException {
            for (Comando c : comandos) {
                c.run(ex);
            }
        }
    }

    /** RAISERROR(message, severity, state [, args]): above severity 10 the batch stops with the message. */
    private static final class Raiserror implements Comando {
        final List<List<Token>> args;

        Raiserror(List<Token> t) {
            int abre = indice(t, "(");
            args = dividir(t.subList(abre + 1, fechamento(t, abre)), ",");
        }

        @Override
        public void run(Execucao ex) throws SQLException {
            List<Token> msg = args.get(0);
            // When the message is a number, its value is used as the text here. SQL Server would
            // look the number up among its defined messages.
            String texto = msg.size() == 1 && msg.get(0).kind == Kind.STRING ? msg.get(0).stringValue()
                    : String.valueOf(avaliar(ex, msg, null));
            int severidade = ((Number) avaliar(ex, args.get(1), "INT")).intValue();
            List<Object> valores = new ArrayList<>();
            for (List<Token> arg : args.subList(3, args.size())) {
                valores.add(avaliar(ex, arg, null));
            }
            // Width, precision and flags such as %5d are matched but ignored: the plain value is
            // inserted. SQL Server applies them.
            Matcher m = Pattern.compile("%%|%[-+ 0#]*\\d*(?:\\.\\d+)?(?:h|l)?[sdiuoxX]").matcher(texto);
            StringBuilder sb = new StringBuilder();
            int proximo = 0;
            while (m.find()) {
                String troca = m.group().equals("%%") ? "%"
                        : proximo < valores.size() ? String.valueOf(valores.get(proximo++)) : "(null)";
                m.appendReplacement(sb, Matcher.quoteReplacement(troca));
            }
            m.appendTail(sb);
            // Throwing ends the batch here, so later statements are skipped. In SQL Server,
            // RAISERROR with severity 11 to 18 does not stop the batch: later statements still
            // run. A message at severity 10 or below is dropped here, while SQL Server sends it as
            // an informational message.
            if (severidade > 10) {
                throw new SQLException(sb.toString(), "S0001", 50000);
            }
        }
    }

    /** Reads the statements of a batch. */
    private static final class Leitor {
        final List<Token> t;
        final Connection h2;
        int pos;

        Leitor(List<Token> t, Connection h2) {
            this.t = t;
            this.h2 = h2;
        }

        boolean temMais() {
            pularPontoEVirgula();
            return pos < t.size();
        }

        void pularPontoEVirgula() {
            while (pos < t.size() && t.get(pos).isSymbol(";")) {
                pos++;
            }
        }

        /**
         * WHILE, TRY...CATCH, PRINT and RETURN get no handling of their own and are passed to H2.
         * SQL Server loops, catches errors, sends PRINT text as a message and leaves the batch at
         * RETURN.
         */
        Comando comando() throws SQLException {
            pularPontoEVirgula();
            Token k = t.get(pos);
            if (k.is("IF")) {
                pos++;
                List<Token> condicao = ate(new ArrayList<>());
                Comando entao = comando();
                pularPontoEVirgula();
                Comando senao = null;
                if (pos < t.size() && t.get(pos).is("ELSE")) {
                    pos++;
                    senao = comando();
                }
                return new Se(condicao, entao, senao);
            }
            if (k.is("BEGIN") && !(pos + 1 < t.size() && (t.get(pos + 1).is("TRAN") || t.get(pos + 1).is("TRANSACTION")))) {
                pos++;
                List<Comando> bloco = new ArrayList<>();
                while (temMais() && !t.get(pos).is("END")) {
                    bloco.add(comando());
                }
                pos++;
                return new Bloco(bloco);
            }
            List<Token> inicio = new ArrayList<>();
            inicio.add(k);
            pos++;
            List<Token> s = ate(inicio);
            if (k.is("DECLARE")) {
                return new Declare(s);
            }
            if (k.is("SET")) {
                // Any other SET does nothing here, whereas SQL Server applies it. This covers
                // options such as SET NOCOUNT ON and compound assignments like SET @v += 1, which
                // the lexer cuts into + and =, so the check for = fails.
                return s.size() > 2 && s.get(1).kind == Kind.VAR && s.get(2).isSymbol("=") ? new SetVar(s) : ex -> { };
            }
            if (k.is("RAISERROR")) {
                return new Raiserror(s);
            }
            if (k.is("SELECT")) {
                int i = 1;
                if (i < s.size() && s.get(i).is("TOP")) {
                    i += s.get(i + 1).isSymbol("(") ? 4 : 2;
                }
                if (i + 1 < s.size() && s.get(i).kind == Kind.VAR && s.get(i + 1).isSymbol("=")) {
                    return new SelectAtribui(s, i);
                }
            }
            return new Simples(s, h2);
        }

        /** Adds tokens to the statement until the next one starts; a ';' ending it is consumed. */
        List<Token> ate(List<Token> s) {
            int nivel = 0;
            int casos = 0;
            while (pos < t.size()) {
                Token k = t.get(pos);
                if (nivel == 0 && casos == 0) {
                    if (k.isSymbol(";")) {
                        pos++;
                        break;
                    }
                    if (k.kind == Kind.WORD && INICIO.contains(k.text.toUpperCase()) && inicia(s, k)) {
                        break;
                    }
                }
                if (k.isSymbol("(")) {
                    nivel++;
                } else if (k.isSymbol(")")) {
                    nivel--;
                } else if (k.is("CASE")) {
                    casos++;
                } else if (k.is("END") && casos > 0) {
                    casos--;
                }
                s.add(k);
                pos++;
            }
            return s;
        }

        /** Whether keyword k starts a new statement after the tokens s of the current one. */
        private static boolean inicia(List<Token> s, Token k) {
            if (s.isEmpty()) {
                return true;
            }
            Token anterior = s.get(s.size() - 1);
            Token primeiro = s.get(0);
            if (k.is("SELECT")) {
                return !(anterior.is("UNION") || anterior.is("ALL") || anterior.is("EXCEPT") || anterior.is("INTERSECT")
                        || primeiro.is("INSERT") && s.stream().noneMatch(x -> x.is("VALUES")));
            }
            if (k.is("INSERT") || k.is("UPDATE") || k.is("DELETE")) {
                return !anterior.is("THEN");
            }
            if (k.is("SET")) {
                for (int i = s.size() - 1; i >= 0; i--) {
                    if (s.get(i).is("SET")) {
                        return true;
                    }
                    if (s.get(i).is("UPDATE")) {
                        return false;
                    }
                }
                return true;
            }
            return true;
        }
    }

    // ------------------------------------------------------------------ rewrites

    /**
     * The rewrites of one statement for H2; the same list when none applies. Each rule stands for
     * one T-SQL form: UPDATE ... FROM, CONVERT with a style, ISNULL(column, '') of a column that
     * is not text, a string literal naming a column, [bracketed] names in any case, and a
     * database..table name, which is the table of the database connected to (NFE, the main one),
     * and GETDATE() - ? (days), whose parameter H2 must know as a number.
     */
    static List<Token> reescrever(List<Token> original, Connection h2) throws SQLException {
        List<Token> t = updateFrom(original);
        List<Token> saida = new ArrayList<>();
        boolean mudou = t != original;
        for (int i = 0; i < t.size(); i++) {
            Token k = t.get(i);
            if (k.is("CONVERT") && i + 1 < t.size() && t.get(i + 1).isSymbol("(")) {
                int fecha = fechamento(t, i + 1);
                List<List<Token>> args = dividir(t.subList(i + 2, fecha), ",");
                if (args.size() == 3) {
                    for (int a = 0; a < args.size(); a++) {
                        args.set(a, reescrever(args.get(a), h2));
                    }
                    saida.addAll(convertEstilo(args));
                    i = fecha;
                    mudou = true;
                    continue;
                }
            }
            if (k.is("ISNULL") && i + 1 < t.size() && t.get(i + 1).isSymbol("(")) {
                int fecha = fechamento(t, i + 1);
                List<List<Token>> args = dividir(t.subList(i + 2, fecha), ",");
                String vazio = args.size() == 2 && Token.text(args.get(1)).equals("''") ? vazioDoTipo(h2, args.get(0)) : null;
                if (vazio != null) {
                    saida.addAll(t.subList(i, i + 2));
                    saida.addAll(args.get(0));
                    saida.addAll(Token.lex(", " + vazio + ")"));
                    i = fecha;
                    mudou = true;
                    continue;
                }
            }
            // A name such as OTHER..TABLE loses its database part, so it reads the table of the
            // database connected to. SQL Server would read the table of the database named.
            if (k.kind == Kind.WORD && i + 2 < t.size() && t.get(i + 1).isSymbol(".") && t.get(i + 2).isSymbol(".")) {
                i += 2;
                mudou = true;
                continue;
            }
            if (k.kind == Kind.BRACKET && !k.text.equals(k.text.toUpperCase())) {
                saida.add(new Token(Kind.BRACKET, k.text.toUpperCase(), k.spaceBefore, 0));
                mudou = true;
                continue;
            }
            if (k.kind == Kind.STRING && i > 0 && apelido(t, i)) {
                saida.add(new Token(Kind.QUOTED, "\"" + k.stringValue() + "\"", k.spaceBefore, 0));
                mudou = true;
                continue;
            }
            if (k.kind == Kind.PARAM && i > 3 && (t.get(i - 1).isSymbol("-") || t.get(i - 1).isSymbol("+")) && t.get(i - 2).isSymbol(")")
                    && t.get(i - 3).isSymbol("(") && t.get(i - 4).is("GETDATE")) {
                saida.addAll(Token.lex("CAST("));
                saida.add(k);
                saida.addAll(Token.lex(" AS INT)"));
                mudou = true;
                continue;
            }
            if (k.kind == Kind.PARAM && itemDeSelect(t, i)) {
                mudou = true;
            }
            saida.add(k);
        }
        return mudou ? saida : original;
    }

    /**
     * T-SQL's ISNULL takes the type of its first argument, and '' converted to a number is 0 and
     * to a date 1900-01-01. For a column that is not text, the value '' stands for; else null.
     */
    private static String vazioDoTipo(Connection h2, List<Token> coluna) throws SQLException {
        Token nome = coluna.get(coluna.size() - 1);
        if (nome.kind != Kind.WORD || coluna.size() != 1 && !(coluna.size() == 3 && coluna.get(1).isSymbol("."))) {
            return null;
        }
        Set<String> tipos = tiposDaColuna(h2, nome.text, coluna.size() == 3 ? coluna.get(0).text : null);
        if (tipos.isEmpty()) {
            tipos = tiposDaColuna(h2, nome.text, null);
        }
        return tipos.size() == 1 && !tipos.contains("''") ? tipos.iterator().next() : null;
    }

    /** What '' stands for in each type a column has, in the table named or in any table. */
    private static Set<String> tiposDaColuna(Connection h2, String coluna, String tabela) throws SQLException {
        Set<String> tipos = new HashSet<>();
        try (PreparedStatement ps = h2.prepareStatement("SELECT DISTINCT DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS "
                + "WHERE TABLE_SCHEMA = 'DBO' AND COLUMN_NAME = ? AND (CAST(? AS VARCHAR) IS NULL OR TABLE_NAME = ?)")) {
            ps.setString(1, coluna.toUpperCase());
            ps.setString(2, tabela == null ? null : tabela.toUpperCase());
            ps.setString(3, tabela == null ? null : tabela.toUpperCase());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String tipo = rs.getString(1);
                    tipos.add(tipo.startsWith("TIME") || tipo.startsWith("DATE") ? "CAST('1900-01-01' AS DATETIME)"
                            : tipo.contains("CHAR") || tipo.contains("CLOB") ? "''" : "0");
                }
            }
        }
        return tipos;
    }

    /** A string literal after AS, or right after a column expression and before ',' or FROM. */
    private static boolean apelido(List<Token> t, int i) {
        Token antes = t.get(i - 1);
        if (antes.is("AS")) {
            return true;
        }
        boolean depoisDeExpr = antes.isSymbol(")") || antes.kind == Kind.BRACKET
                || antes.kind == Kind.WORD && !ANTES_DE_VALOR.contains(antes.text.toUpperCase());
        return depoisDeExpr && (i + 1 == t.size() || t.get(i + 1).isSymbol(",") || t.get(i + 1).is("FROM"));
    }

    /** A ? standing as a select-list column ("SELECT ? AS X", ", ? AS Y"). */
    private static boolean itemDeSelect(List<Token> t, int i) {
        return i > 0 && i + 1 < t.size() && t.get(i + 1).is("AS") && (t.get(i - 1).is("SELECT") || t.get(i - 1).isSymbol(","));
    }

    /** CONVERT(type, value, style) for the date styles 112 (yyyymmdd) and 120 (yyyy-mm-dd hh:mi:ss). */
    private static List<Token> convertEstilo(List<List<Token>> args) {
        String estilo = Token.text(args.get(2)).trim();
        String formato;
        if (estilo.equals("112")) {
            formato = "yyyyMMdd";
        } else if (estilo.equals("120")) {
            formato = "yyyy-MM-dd HH:mm:ss";
        } else {
            // Only styles 112 and 120 are handled, and only for date conversions. SQL Server
            // accepts many more styles, including ones for money and float values.
            throw new IllegalArgumentException("CONVERT style " + estilo + " is not supported by the SQL Server stand-in");
        }
        String tipo = Token.text(args.get(0)).toUpperCase();
        boolean paraData = tipo.startsWith("DATE") || tipo.startsWith("SMALLDATETIME");
        List<Token> r = new ArrayList<>(Token.lex(paraData ? "PARSEDATETIME(" : "CAST(FORMATDATETIME("));
        r.addAll(args.get(1));
        r.addAll(Token.lex(", '" + formato + "')" + (paraData ? "" : " AS " + tipo + ")")));
        return r;
    }

    /**
     * UPDATE a SET c = e, ... FROM t a JOIN ... WHERE w, which H2 lacks, as
     * MERGE INTO t a USING (SELECT a._ROWID_, e, ... FROM t a JOIN ... WHERE w) ... UPDATE SET c = ...
     */
    private static List<Token> updateFrom(List<Token> t) {
        if (t.isEmpty() || !t.get(0).is("UPDATE")) {
            return t;
        }
        int set = indicePalavra(t, 0, "SET");
        int from = indicePalavra(t, set, "FROM");
        if (set != 2 || from == t.size()) {
            return t;
        }
        String alvo = t.get(1).text;
        List<Token> origem = t.subList(from, t.size());
        String tabela = alvo;
        int nivel = 0;
        for (int j = 1; j < origem.size(); j++) {
            Token k = origem.get(j);
            nivel += k.isSymbol("(") ? 1 : k.isSymbol(")") ? -1 : 0;
            if (nivel == 0 && k.text.equalsIgnoreCase(alvo) && (k.kind == Kind.WORD || k.kind == Kind.BRACKET)) {
                int nomeFim = origem.get(j - 1).is("AS") ? j - 2 : j - 1;
                Token nome = origem.get(nomeFim);
                if (nome.kind == Kind.WORD && !nome.is("FROM") && !nome.is("JOIN") || nome.kind == Kind.BRACKET) {
                    int ini = nomeFim;
                    while (ini >= 2 && origem.get(ini - 1).isSymbol(".")) {
                        ini -= 2;
                    }
                    tabela = Token.text(origem.subList(ini, nomeFim + 1));
                }
                break;
            }
        }
        List<List<Token>> itens = dividir(t.subList(set + 1, from), ",");
        List<Token> r = new ArrayList<>(Token.lex("MERGE INTO " + tabela + " " + alvo + " USING (SELECT " + alvo + "._ROWID_ AS ROWID__"));
        for (int i = 0; i < itens.size(); i++) {
            List<Token> item = itens.get(i);
            r.add(Token.of(Kind.SYMBOL, ","));
            r.addAll(item.subList(indice(item, "=") + 1, item.size()));
            r.addAll(Token.lex("AS VALOR" + i + "__"));
        }
        r.addAll(origem);
        r.addAll(Token.lex(") ORIGEM__ ON " + alvo + "._ROWID_ = ORIGEM__.ROWID__ WHEN MATCHED THEN UPDATE SET"));
        for (int i = 0; i < itens.size(); i++) {
            List<Token> item = itens.get(i);
            if (i > 0) {
                r.add(Token.of(Kind.SYMBOL, ","));
            }
            r.add(item.get(indice(item, "=") - 1));
            r.addAll(Token.lex("= ORIGEM__.VALOR" + i + "__"));
        }
        return r;
    }

    // ------------------------------------------------------------------ execution on H2

    /**
     * Prepares tokens on H2: each @variable becomes a typed parameter holding its value, each ?
     * the caller's value bound to it, a ? standing as a select-list column cast to its value's type.
     */
    private static PreparedStatement preparar(Execucao ex, List<Token> tokens) throws SQLException {
        List<Token> sql = new ArrayList<>();
        List<Object> ligacoes = new ArrayList<>();
        for (int i = 0; i < tokens.size(); i++) {
            Token k = tokens.get(i);
            if (k.kind == Kind.VAR) {
                // A system function such as @@ROWCOUNT lexes as a VAR. It is never declared, so
                // tipo throws error 137 here, where SQL Server returns its value.
                String nome = k.text.toUpperCase();
                sql.addAll(Token.lex("CAST(? AS " + tipo(ex, nome) + ")"));
                ligacoes.add(new Object[] {ex.valores.get(nome)});
            } else if (k.kind == Kind.PARAM) {
                Parametro p = ex.parametros.get(k.param);
                if (p == null) {
                    throw new SQLException("The value is not set for the parameter number " + k.param + ".", "07000");
                }
                sql.addAll(itemDeSelect(tokens, i) ? Token.lex("CAST(? AS " + tipoSql(p) + ")") : List.of(k));
                ligacoes.add(p);
            } else {
                sql.add(k);
            }
        }
        PreparedStatement ps = ex.h2.prepareStatement(Token.text(sql));
        try {
            for (int i = 0; i < ligacoes.size(); i++) {
                Object l = ligacoes.get(i);
                if (l instanceof Parametro) {
                    Parametro p = (Parametro) l;
                    Object[] args = p.args.clone();
                    args[0] = i + 1;
                    p.setter.invoke(ps, args);
                } else {
                    ps.setObject(i + 1, ((Object[]) l)[0]);
                }
            }
        } catch (ReflectiveOperationException e) {
            ps.close();
            throw new SQLException(e.getCause() != null ? e.getCause() : e);
        }
        return ps;
    }

    /** The value of an expression, cast to a declared type when one is given. */
    private static Object avaliar(Execucao ex, List<Token> expr, String tipo) throws SQLException {
        List<Token> q = new ArrayList<>(Token.lex("SELECT"));
        q.addAll(tipo == null ? expr : convertido(expr, tipo));
        try (PreparedStatement ps = preparar(ex, reescrever(q, ex.h2)); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    private static List<Token> convertido(List<Token> expr, String tipo) {
        List<Token> r = new ArrayList<>(Token.lex("CAST(("));
        r.addAll(expr);
        r.addAll(Token.lex(") AS " + tipo + ")"));
        return r;
    }

    private static String tipo(Execucao ex, String nome) throws SQLException {
        String tipo = ex.tipos.get(nome);
        if (tipo == null) {
            throw new SQLException("Must declare the scalar variable \"" + nome + "\".", "42000", 137);
        }
        return tipo;
    }

    /** The SQL type of the value a caller bound. */
    private static String tipoSql(Parametro p) throws SQLException {
        Object v = p.args.length > 1 ? p.args[1] : null;
        if (p.setter.getName().equals("setNull")) {
            return JDBCType.valueOf((Integer) v).getName().replace("_", " ");
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return "INT";
        }
        if (v instanceof Long) {
            return "BIGINT";
        }
        if (v instanceof BigDecimal) {
            return "DECIMAL(38," + Math.max(((BigDecimal) v).scale(), 0) + ")";
        }
        if (v instanceof Double || v instanceof Float) {
            return "DOUBLE PRECISION";
        }
        if (v instanceof Boolean) {
            return "BIT";
        }
        if (v instanceof java.sql.Timestamp) {
            return "DATETIME";
        }
        if (v instanceof java.sql.Date) {
            return "DATE";
        }
        if (v instanceof java.sql.Time) {
            return "TIME";
        }
        if (v instanceof byte[]) {
            return "VARBINARY";
        }
        if (v == null || v instanceof String) {
            return "VARCHAR";
        }
        throw new SQLFeatureNotSupportedException("No SQL type for " + v.getClass().getName());
    }

    // ------------------------------------------------------------------ token helpers

    /** Splits tokens at a symbol outside parentheses and CASE. */
    private static List<List<Token>> dividir(List<Token> t, String simbolo) {
        List<List<Token>> partes = new ArrayList<>();
        int nivel = 0;
        int inicio = 0;
        for (int i = 0; i < t.size(); i++) {
            Token k = t.get(i);
            nivel += k.isSymbol("(") || k.is("CASE") ? 1 : k.isSymbol(")") || k.is("END") ? -1 : 0;
            if (nivel == 0 && k.isSymbol(simbolo)) {
                partes.add(t.subList(inicio, i));
                inicio = i + 1;
            }
        }
        partes.add(t.subList(inicio, t.size()));
        return partes;
    }

    /** The first symbol outside parentheses, or -1. */
    private static int indice(List<Token> t, String simbolo) {
        int nivel = 0;
        for (int i = 0; i < t.size(); i++) {
            Token k = t.get(i);
            if (nivel == 0 && k.isSymbol(simbolo)) {
                return i;
            }
            nivel += k.isSymbol("(") ? 1 : k.isSymbol(")") ? -1 : 0;
        }
        return -1;
    }

    /** The first keyword from a position on, outside parentheses, or the size of the list. */
    private static int indicePalavra(List<Token> t, int de, String palavra) {
        int nivel = 0;
        for (int i = de; i < t.size(); i++) {
            Token k = t.get(i);
            nivel += k.isSymbol("(") ? 1 : k.isSymbol(")") ? -1 : 0;
            if (nivel == 0 && k.is(palavra)) {
                return i;
            }
        }
        return t.size();
    }

    /** The ')' that closes the '(' at a position. */
    private static int fechamento(List<Token> t, int abre) {
        int nivel = 0;
        for (int i = abre; i < t.size(); i++) {
            nivel += t.get(i).isSymbol("(") ? 1 : t.get(i).isSymbol(")") ? -1 : 0;
            if (nivel == 0) {
                return i;
            }
        }
        return t.size() - 1;
    }
}
