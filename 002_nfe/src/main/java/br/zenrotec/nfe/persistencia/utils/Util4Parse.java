/*
 * Maps an incoming fiscal note, which carries external codes and CNPJ/CPF strings, onto the
 * internal registry codes, writing the results back into the note and its items. It resolves
 * parties by document number, products through the GLB_DEPARA table or by EAN (creating missing
 * products), series, and operation type. When the operation does not generate ICMS or ICMS-ST, it
 * zeroes those amounts. Every lookup runs on the connection inherited from ObjetoDAO and searches
 * only company 1. setCdEmitenteDestinatarioByCnpjCpf sets the note's branch code, which
 * setCdProdutos copies into every item. setNaturezaOperacao replaces the note's MovimentoOperacao,
 * which the party lookup and ajusteIcms later read.
 */
package br.zenrotec.nfe.persistencia.utils;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ETipoNota;
import br.zenrotec.nfe.core.enums.ETipoSerie;
import br.zenrotec.nfe.core.enums.ETipoTributacao;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.core.persistencia.produto.ProdutoDao;
import br.zenrotec.nfe.entidades.NotaSaida;
import br.zenrotec.nfe.entidades.TipoTributacaoConsulta;
import br.zenrotec.nfe.entidades.notasfiscais.CheckOutItem;
import br.zenrotec.nfe.entidades.notasfiscais.Icms;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;
import br.zenrotec.nfe.entidades.produto.Produto;
import br.zenrotec.nfe.entidades.produto.ProdutoArvoreMercadologica;
import br.zenrotec.nfe.entidades.produto.ProdutoCodigoBarra;
import br.zenrotec.nfe.entidades.produto.ProdutoComplemento;
import br.zenrotec.nfe.persistencia.notasfiscais.CheckOutItemDao;
import br.zenrotec.nfe.persistencia.notasfiscais.MovimentoOperacaoDao;
import br.zenrotec.util.Utils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Each lookup method throws RetornoException, with the SQLException as its cause, when a required
 * row is missing, except getCdProdutoDepara, which returns 0.
 */
public class Util4Parse extends ObjetoDAO {

    public Util4Parse(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * <p>
     * Encontra o código do emitente e do destinatário pelo CNPJ ou CPF
     *
     * @param nf
     * @throws RetornoException Caso ocorra erro ou não encontre
     */
    public void setCdEmitenteDestinatarioByCnpjCpf(NotaFiscal nf) throws RetornoException {
        // The operation is reloaded by its code into a local variable only. The note keeps its own
        // MovimentoOperacao object, and the reloaded one only decides direction and origin below.
        MovimentoOperacao movimentoOperacao = nf.getMovimentoOperacao();
        MovimentoOperacaoDao operacaoDao = new MovimentoOperacaoDao(conexao);
        movimentoOperacao = operacaoDao.getMovimentoOperacaoByMovimentacao(movimentoOperacao.getCdMovOp(), true);

        Pessoa pessoaFilial, pessoa;
        // On an entry (type 0) the branch is the recipient and the counterpart is the emitter. Any
        // other type swaps them.
        if (movimentoOperacao.getTpMovOpTransa() == 0) {// Entrada
            pessoaFilial = nf.getDestinatario();
            pessoa = nf.getEmitente();
        } else {
            pessoa = nf.getDestinatario();
            pessoaFilial = nf.getEmitente();
        }
        // destOrig picks the registry searched for the counterpart. Any value other than 0, 1 or 2
        // aborts before the branch is resolved.
        switch (movimentoOperacao.getDestOrig()) {
            case 0://0 = Cliente 
                setCdDestinatarioRemetenteCliente(pessoa);
                break;
            case 1://1 = Fornecedor
                setCdDestinatarioRemetenteFornecedor(pessoa);
                break;
            case 2://2 = Filial
                setCdDestinatarioRemetenteEmitenteFilial(pessoa);
                break;
            default:
                throw new RetornoException("Origem não reconhecida");

        }
        // The branch side is always resolved in PRC_FILIAL, and its code becomes the note's
        // cdFilial. With destOrig 2, both parties are looked up there.
        setCdDestinatarioRemetenteEmitenteFilial(pessoaFilial);
        nf.setCdFilial(pessoaFilial.getCodigo());
    }

    /**
     * <p>
     * Método que deve encontrar pelo CPF/CNPJ o cadastro da pessoa.</p>
     *
     * @param pessoa
     * @throws RetornoException Caso ocorra erro ou não encontre
     */
    public void setCdDestinatarioRemetenteCliente(Pessoa pessoa) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            // Dots, dashes and slashes are stripped from the stored document, so
            // "12.345.678/0001-90" matches the parameter only when getCnpj holds "12345678000190".
            // When duplicates exist, the first row wins.
            sql.append("SELECT A.CD_CLI FROM RC_CLI A WHERE A.CD_EMP = 1 AND REPLACE(REPLACE(REPLACE(A.CGC_CPF, '.', ''), '-', ''), '/', '') = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setString(1, pessoa.getCnpj());
            resultSet = pstmt.executeQuery();

            // A missing client is raised as SQLException so that the catch below wraps it. The
            // detailed message survives only as the cause.
            if (!resultSet.next()) {
                throw new SQLException("Nenhum cliente com o CPF/CNPJ " + pessoa.getCnpj() + " cadastrado");
            }
            pessoa.setCodigo(resultSet.getInt("CD_CLI"));
        } catch (SQLException ex) {
            throw new RetornoException("Destinatário/Remetente cliente não encontrado", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Same matching as the client lookup, but against suppliers in PG_FORN. It writes CD_FORN into
     * pessoa.
     */
    public void setCdDestinatarioRemetenteFornecedor(Pessoa pessoa) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT A.CD_FORN FROM PG_FORN A WHERE A.CD_EMP = 1 AND REPLACE(REPLACE(REPLACE(A.CGC_CPF, '.', ''), '-', ''), '/', '') = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setString(1, pessoa.getCnpj());
            resultSet = pstmt.executeQuery();

            if (!resultSet.next()) {
                throw new SQLException("Nenhum fornecedor com o CPF/CNPJ " + pessoa.getCnpj() + " cadastrado");
            }
            pessoa.setCodigo(resultSet.getInt("CD_FORN"));
        } catch (SQLException ex) {
            throw new RetornoException("Destinatário/Remetente fornecedor não encontrado", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Same matching against PRC_FILIAL.CGC. It writes CD_FILIAL into pessoa and is used for both
     * the branch side and a branch counterpart.
     */
    public void setCdDestinatarioRemetenteEmitenteFilial(Pessoa pessoa) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT A.CD_FILIAL FROM PRC_FILIAL A WHERE A.CD_EMP = 1 AND REPLACE(REPLACE(REPLACE(A.CGC, '.', ''), '-', ''), '/', '') = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setString(1, pessoa.getCnpj());
            resultSet = pstmt.executeQuery();

            if (!resultSet.next()) {
                throw new SQLException("Nenhuma filial com o CPF/CNPJ " + pessoa.getCnpj() + " cadastrado");
            }
            pessoa.setCodigo(resultSet.getInt("CD_FILIAL"));
        } catch (SQLException ex) {
            throw new RetornoException("Destinatário/Remetente filial  não encontrado", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Translates an external product code into the internal one through GLB_DEPARA rows of type
     * SAP_PROD, comparing FK_REG cast to BIGINT. A missing mapping returns 0, which setCdProdutos
     * treats as "create a new product".
     */
    public int getCdProdutoDepara(int cdProdSap) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT PK_REG FROM GLB_DEPARA WHERE TP_REG = 'SAP_PROD' AND cast(FK_REG AS BIGINT) = ?");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdProdSap);
            resultSet = pstmt.executeQuery();

            if (!resultSet.next()) {
                return 0;
            }
            return resultSet.getInt("PK_REG");
        } catch (SQLException ex) {
            throw new RetornoException("Depara SAP Produto não encontrado", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Same table with type SAP_SERIE, but here a missing mapping throws. PK_REG is returned as a
     * raw string, and the caller trims it.
     */
    public String getCdSerieDepara(int cdSerieSap) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT PK_REG FROM GLB_DEPARA WHERE TP_REG = 'SAP_SERIE' AND cast(FK_REG AS BIGINT) = ?");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdSerieSap);
            resultSet = pstmt.executeQuery();

            if (!resultSet.next()) {
                throw new SQLException("Nenhum Série com o código ".concat(String.valueOf(cdSerieSap)).concat(" cadastrado no de/para"));
            }
            return resultSet.getString("PK_REG");
        } catch (SQLException ex) {
            throw new RetornoException("Depara SAP Serie não encontrado", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Writes the mapping in the direction getCdProdutoDepara reads it: PK_REG is the internal
     * code, FK_REG the external code, CPL1 the EAN. For an EAN-only item the external code stored
     * is 0.
     */
    public void addProdutoDepara(int cdProdSAP, int cdProdGestao, String ean) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO GLB_DEPARA (TP_REG, PK_REG, FK_REG, CPL1 ) VALUES('SAP_PROD', ?,?,? )");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdProdGestao);
            pstmt.setInt(2, cdProdSAP);
            pstmt.setString(3, ean);
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException("Produto não encontrado", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * For each item, the method copies company and branch from the note, resolves or creates the
     * internal product, then reloads the item's taxation and operation-type code. A failure on one
     * item stops the loop, and the items before it stay changed, including any products already
     * inserted.
     */
    public void setCdProdutos(NotaFiscal nf) throws RetornoException {
        CheckOutItemDao itemDao = new CheckOutItemDao(conexao);
        UtilDao ud = new UtilDao(conexao);
        ProdutoDao produtoDao = new ProdutoDao(conexao);
        Produto produto;
        Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
        for (NotaFiscalItem nfi : itens) {
            nfi.setCdEmp(nf.getCdEmp());
            nfi.setCdFilial(nf.getCdFilial());
            // An item needs either a positive external code or a non-empty EAN. Otherwise nothing
            // can identify its product.
            if (nfi.getCdProd() == 0 && (nfi.getEan() == null || nfi.getEan().isEmpty())) {
                throw new RetornoException("Exite produto na nota fiscal sem a informação do código do produto ou EAN");
            } else {
                int cdProdItec;
                // A positive code is always resolved through the de/para table. The EAN path is
                // taken only when the code is 0 or negative.
                if (nfi.getCdProd() > 0) {
                    cdProdItec = getCdProdutoDepara(nfi.getCdProd());
                } else {
                    // No product with this EAN gives 0, so the item gets a new product below.
                    CheckOutItem produtoEan = itemDao.getProdutoByCdBarra(nfi.getEan());
                    cdProdItec = produtoEan == null ? 0 : produtoEan.getCdProd();
                }

                // The product is built from the item's own data whether or not it already exists.
                // dtCad comes from the database clock and cdUsu is fixed at 1.
                produto = new Produto();
                produto.setCdEmp(nfi.getCdEmp());
                produto.setCdFilial(nfi.getCdFilial());
                produto.setDsProd(nfi.getDsProd());
                produto.setDsUsual(produto.getDsProd());
                produto.setNrNcm(nfi.getNcm());
                produto.setDtCad(getDateDB());
                produto.setCdUsu(1);

                // For an existing product, a complement row is added only if isExistProdutoFilial
                // reports none. tpProd is 10 for service items and 7 otherwise.
                if (cdProdItec > 0) {
                    nfi.setCdProd(cdProdItec);
                    produto.setCdProd(cdProdItec);
                    produto.setComplemento(new ProdutoComplemento());
                    if (!produtoDao.isExistProdutoFilial(produto.getComplemento())) {
                        produto.getComplemento().setTpProd(nfi.isProdutoServico() ? 10 : 7);
                        produtoDao.addProdutoComplemento(produto.getComplemento());
                    }
                } else {
                    // produto.getCdProd() is read afterwards for the de/para row and the item, so
                    // addProduto must leave the new code on produto.
                    produtoDao.addProduto(produto);
                    produto.setComplemento(new ProdutoComplemento());
                    produto.getComplemento().setTpProd(nfi.isProdutoServico() ? 10 : 7);

                    produto.setArvoreMercadologica(new ProdutoArvoreMercadologica());

                    // A barcode list is built only when the item has an EAN. addProdutoCodigoBarra
                    // is still called when it has none.
                    if (nfi.getEan() != null && !nfi.getEan().isEmpty()) {
                        List<ProdutoCodigoBarra> codigosBarra = new ArrayList<ProdutoCodigoBarra>();
                        ProdutoCodigoBarra barra = new ProdutoCodigoBarra();
                        barra.setCdBarra(nfi.getEan());
                        codigosBarra.add(barra);
                        produto.setCodigoBarras(codigosBarra);
                    }
                    produtoDao.addProdutoComplemento(produto.getComplemento());
                    produtoDao.addProdutoArvoreMercadologica(produto.getArvoreMercadologica());
                    produtoDao.addProdutoCodigoBarra(produto.getCodigoBarras());
                    // Must come before setCdProd below: here nfi.getCdProd() still holds the
                    // external code (0 for EAN-only items), and the next line overwrites it with
                    // the internal one.
                    addProdutoDepara(nfi.getCdProd(), produto.getCdProd(), nfi.getEan());
                    nfi.setCdProd(produto.getCdProd());
                }
                nfi.setDtEnt(nf.getDtCad());
                // The taxation is reloaded by its CD_TRIB_FC, passed through Utils.padLeft with
                // width 3. Whatever was on the item beyond that code is replaced by the looked-up
                // record.
                nfi.setTributacao(
                        ud.getTributacao(
                                new TipoTributacaoConsulta(
                                        ETipoTributacao.CD_TRIB_FC,
                                        Utils.padLeft(3, Integer.valueOf(nfi.getTributacao().getCdTribFc()))
                                )
                        )
                );
                // The operation-type code comes from the item's CFOP, not from the note's
                // MovimentoOperacao.
                nfi.setCdNtOp(ud.getCdNaturezaOperacaoCFOP(nfi.getCfop()).getCdNtOp());
            }
        }
    }

    /**
     * Finds the internal operation whose SAP description and transaction type match the note. The
     * column is upper-cased but the parameter is not, so dsMovOp only matches when it is already
     * upper case.
     */
    public void setNaturezaOperacao(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            MovimentoOperacaoDao operacaoDao = new MovimentoOperacaoDao(conexao);

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT A.CD_MOV_OP FROM SAP_GLB_MOV_OP A ");
            sql.append("       INNER JOIN GLB_MOV_OP B ON ");
            sql.append("       A.CD_MOV_OP = B.CD_MOV_OP AND ");
            sql.append("       B.TP_MOV_OP_TRANSA = ? ");
            sql.append("WHERE UPPER(DS_MOV_OP_SAP) = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getMovimentoOperacao().getTpMovOpTransa());
            pstmt.setString(2, nf.getMovimentoOperacao().getDsMovOp());
            resultSet = pstmt.executeQuery();

            if (!resultSet.next()) {
                throw new SQLException("Natureza de operação '"
                        .concat(nf.getMovimentoOperacao().getDsMovOp())
                        .concat(" para ")
                        .concat(nf.getMovimentoOperacao().getTpMovOpTransa() == 0 ? "Entrda" : "Saída")
                        .concat(" ' não encontrado na tabela de de/para SAP_GLB_MOV_OP")
                );
            }
            // The whole MovimentoOperacao on the note is replaced by the internal record, loaded
            // with flag false. The SAP description and type used for the match are not kept.
            nf.setMovimentoOperacao(operacaoDao.getMovimentoOperacaoByMovimentacao(resultSet.getInt("CD_MOV_OP"), false));
        } catch (SQLException ex) {
            throw new RetornoException("Natureza de operação não encontrado", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    public void setSerie(NotaFiscal nf) throws RetornoException {
        UtilDao ud = new UtilDao(conexao);
        // Séries de 700 a 850 são convertidas pelo de/para GLB_DEPARA
        if (nf.getCdNfSerie() > 699 && nf.getCdNfSerie() < 851) {
            // Boundaries are inclusive: 700 and 850 go through the de/para table, while 699 and
            // 851 take the direct path. Mapped series are always treated as product series.
            nf.setCdNfSerie(ud.getCdNfSerie(getCdSerieDepara(nf.getCdNfSerie()).trim(), ETipoSerie.PRODUTO, ETipoNota.NFE));
        } else {
            // 55 = PRODUTO; demais = SERVIÇO
            if (nf.getModNota() == 55) {
                // Direct path: series 1 on a model-55 note becomes ud.getCdNfSerie("1", PRODUTO,
                // NFE).
                nf.setCdNfSerie(ud.getCdNfSerie(String.valueOf(nf.getCdNfSerie()), ETipoSerie.PRODUTO, ETipoNota.NFE));
            } else {
                nf.setCdNfSerie(ud.getCdNfSerie(String.valueOf(nf.getCdNfSerie()), ETipoSerie.SERVICO, ETipoNota.NFE));

            }

        }
    }

    /**
     * Builds one Produto per item, in the collection's iteration order, carrying only company and
     * branch. Nothing is read from or written to the database.
     */
    public List<Produto> parseProduto(NotaFiscal nf) {
        List<Produto> produtos = new ArrayList<Produto>();
        Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
        for (NotaFiscalItem item : itens) {
            Produto produto = new Produto();
            produto.setCdEmp(item.getCdEmp());
            produto.setCdFilial(item.getCdFilial());
            produtos.add(produto);
        }
        return produtos;
    }

    public void setDadosSaida(NotaFiscal nf) {
        NotaSaida notaSaida = new NotaSaida();

        // Any NotaSaida already on the note is replaced by a new empty one.
        nf.setNotaSaida(notaSaida);
    }

    /**
     * <p>
     * Zera os valores de ICMS e de ICMS-ST quando a operação não os gera
     *
     * @param nf Objeto principal da nota fiscal
     */
    public void ajusteIcms(NotaFiscal nf) {
        MovimentoOperacao mo = nf.getMovimentoOperacao();
        // When ICMS is not generated, the note totals and every item's rate, value, base and base
        // reduction are zeroed, both on the item and on its Imposto.
        if (mo.getGeraIcms() == 0) {
            Icms icms = nf.getIcms();
            icms.setVlrBaseIcms(BigDecimal.ZERO);
            icms.setVlrIcms(BigDecimal.ZERO);

            Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
            for (NotaFiscalItem item : itens) {
                item.setAliqIcms(BigDecimal.ZERO);
                item.setVlrIcmsIt(BigDecimal.ZERO);
                item.setVlrBaseIcms(BigDecimal.ZERO);

                Imposto imposto = item.getImposto();
                imposto.setAliqIcms(BigDecimal.ZERO);
                imposto.setVlrIcms(BigDecimal.ZERO);
                item.setPercReduBaseIcms(BigDecimal.ZERO);
                imposto.setVlrBaseIcms(BigDecimal.ZERO);
            }
        }
        // ICMS-ST is not dropped but moved into other charges. With vlrOutros 10.00 and
        // vlrIcmsSubs 2.50, the note ends with 12.50 in outros and 0 ST. The add must run before
        // the ST fields are zeroed.
        if (mo.getGeraIcmsSubs() == 0) {
            Icms icms = nf.getIcms();
            nf.setVlrOutros(nf.getVlrOutros().add(icms.getVlrIcmsSubs()));
            icms.setVlrBaseIcmsSubs(BigDecimal.ZERO);
            icms.setVlrIcmsSubs(BigDecimal.ZERO);

            Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
            for (NotaFiscalItem item : itens) {
                Imposto imposto = item.getImposto();
                // The same transfer happens per item, from the Imposto's ST value into the item's
                // other expenses, before both are zeroed.
                item.setVlrOutrasDespesas(item.getVlrOutrasDespesas().add(imposto.getVlrIcmsSubs()));
                // This branch also zeroes the item's ICMS rate, even when geraIcms is not 0.
                item.setAliqIcms(BigDecimal.ZERO);//AliqICMS	0,00
                item.setPercReduBaseSubs(BigDecimal.ZERO);
                item.setAliqIcmsInterno(BigDecimal.ZERO);
                item.setVlrIcmsSubs(BigDecimal.ZERO);
                item.setVlrBaseSubs(BigDecimal.ZERO);

                imposto.setPercIcmsSubs(BigDecimal.ZERO);
                imposto.setVlrIcmsSubs(BigDecimal.ZERO);
                imposto.setVlrBaseIcmsSubs(BigDecimal.ZERO);
            }
        }
    }

}
