package br.zenrotec.nfe.core.intefaces;

import br.zenrotec.core.exececao.RetornoException;

/**
 * Gravação extra de um erro registrado, feita com a conexão de quem grava os erros.
 */
public interface IProcessaGravaErroExtra<T> {

    void gravarErroExtra(IConexao conexao, T entidade) throws RetornoException;
}
