/*
 * Looks up the operation movements and products used for reimbursement and adjudication. Each call
 * builds a new MovimentoOperacaoDao or ProdutoDao on the connection handed to the superclass and
 * passes it fixed codes. The methods share no other state and can be called in any order.
 */
package br.zenrotec.nfe.persistencia.utils;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.core.persistencia.produto.ProdutoDao;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.produto.ProdutoBasico;
import br.zenrotec.nfe.persistencia.notasfiscais.MovimentoOperacaoDao;

public class UtilRessarcimentoDao extends ObjetoDAO {
    
    public UtilRessarcimentoDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    public MovimentoOperacao getMovimentoOperacaoRessarcimento() throws RetornoException {
        // Errors from the lookup reach the caller as RetornoException; nothing is caught or
        // defaulted here.
        return new MovimentoOperacaoDao(conexao).getMovimentoOperacaoByTipoMovimentacao(1, 1, 25); 
    }
            
    public int getSaidaProdutoRessarcimento(int cdEmp) throws RetornoException {
        // This is the same lookup as getEntradaProdutoRessarcimento(int) with the last two fixed
        // arguments swapped: 1, 0 here and 0, 1 there.
        return new ProdutoDao(conexao).getProdutoRessarcimento(cdEmp, 1, 0) ;
    }
    public ProdutoBasico getSaidaProdutoRessarcimento(int cdEmp, int  cdFilial, int cdProd) throws RetornoException {
         return new ProdutoDao(conexao).getProdutoRessarcimentoByProduto(cdEmp,  cdFilial,  cdProd) ;
    }

    public MovimentoOperacao getMovimentoOperacaoAdjudicacao() throws RetornoException {
        return new MovimentoOperacaoDao(conexao).getMovimentoOperacaoByTipoMovimentacao(2, 0, 52); 
    }

    public int getEntradaProdutoRessarcimento(int cdEmp) throws RetornoException {
        return new ProdutoDao(conexao).getProdutoRessarcimento(cdEmp, 0, 1) ;
    }
    public ProdutoBasico getEntradaProdutoRessarcimento(int cdEmp, int  cdFilial, int cdProd) throws RetornoException {
         // Entry and exit use one per-product lookup, because this delegates to the exit overload,
         // so any change there changes both.
         return getSaidaProdutoRessarcimento( cdEmp,  cdFilial,  cdProd) ;
    }

}
