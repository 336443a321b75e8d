package br.zenrotec.nfe.core.intefaces;

import br.zenrotec.core.exececao.RetornoException;

import java.sql.Connection;

/**
 * Conexões entregues aos DAOs: a principal e a de Arquivos, em transação até o commit, e as de
 * AutoCommit.
 */
public interface IConexao {

    Connection getConexaoPrincipal() throws RetornoException;

    void fecharConexao();

    void commit() throws RetornoException;

    Connection getConexaoArquivos() throws RetornoException;

    Connection getConexaoAutoCommit() throws RetornoException;

    void fecharConexaoAutoCommit(Connection connection);
}
