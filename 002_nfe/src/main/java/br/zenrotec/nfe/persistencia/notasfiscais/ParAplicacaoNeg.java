/*
 * Loads the application parameters of a branch over its own server connection, falling back to the
 * parameters of a default branch. The instance method reads the default branch first, then reads
 * the requested branch with that default passed in, commits, and calls fecharConexao afterwards.
 * The static helpers copy each declared field of ParAplicacao from one instance onto another
 * through its getter and setter, finding those accessors by name.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ConnectViaServer;
import br.zenrotec.nfe.entidades.ParAplicacao;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ParAplicacaoNeg {

    private IConexao conexao;
    /**
     * Company code used in every lookup; it is 1 unless the int constructor replaces it.
     */
    private int cdEmp = 1;
    CadastraParAplicacao cadastraParAplicacao;

    public ParAplicacaoNeg() throws RetornoException {
        this.conexao = new ConnectViaServer();
        this.cadastraParAplicacao = new CadastraParAplicacao(conexao);
    }

    public ParAplicacaoNeg(int cdEmp) throws RetornoException {
        // Delegating to the no-arg constructor first creates the connection and
        // cadastraParAplicacao; only then is the default company replaced.
        this();
        this.cdEmp = cdEmp;
    }

    public ParAplicacao getParAplicacao(int codigoFilial, int codigoFilialDefault) throws Exception {

        try {
            // The default branch is read with a null fallback, and its result then serves as the
            // fallback for the requested branch in the next call.
            ParAplicacao parAplicacaoDefault = cadastraParAplicacao.consultar(codigoFilialDefault, null, cdEmp);
            ParAplicacao parAplicacao = cadastraParAplicacao.consultar(codigoFilial, parAplicacaoDefault, cdEmp);
            this.conexao.commit();

            return parAplicacao;
        } catch (Exception e) {
            throw e;
        } finally {
            // Runs on success and on failure alike, so after one call this instance's connection
            // has always been passed to fecharConexao.
            this.conexao.fecharConexao();
        }
    }

    public static ParAplicacao getParAplicacao(ParAplicacao parametrosDefault, ParAplicacao parametrosAplicacao) throws Exception {
        try {
            // Mutates and returns parametrosDefault: the value of each declared field in
            // parametrosAplicacao overwrites the default's value, whatever that value is. A field
            // with no matching accessor makes the lookup throw, and the whole copy then fails as
            // one wrapped Exception.
            Field[] fields = ParAplicacao.class.getDeclaredFields();
            for (Field field : fields) {
                Method getMethod = getGetMetodo(field.getName());
                Method setMethod = getSetMetodo(field.getName(), field.getType());
                setMethod.invoke(parametrosDefault, getMethod.invoke(parametrosAplicacao));
            }
            return parametrosDefault;
        } catch (Exception e) {
            throw new Exception("Erro ao carregar par\ufffdmetros da filial.", e);
        }
    }

    public static Method getSetMetodo(String nomeParametro, Class type) throws Exception {
        // For a field named cdFilial, the first character c becomes C, which gives setCdFilial,
        // looked up with the field's exact declared type.
        String fChar = String.valueOf(nomeParametro.charAt(0));
        String sChar = fChar.toUpperCase();
        nomeParametro = nomeParametro.replaceFirst(fChar, sChar);
        return ParAplicacao.class.getMethod("set".concat(nomeParametro), type);
    }

    public static Method getGetMetodo(String nomeParametro) throws Exception {
        Method method;
        String fChar = String.valueOf(nomeParametro.charAt(0));
        String sChar = fChar.toUpperCase();
        nomeParametro = nomeParametro.replaceFirst(fChar, sChar);
        try {
            method = ParAplicacao.class.getMethod("get".concat(nomeParametro));
        } catch (NoSuchMethodException e) {
            method = ParAplicacao.class.getMethod("is".concat(nomeParametro));
        }
        return method;
    }
}
