-- SQL Server stand-in: the server's own procedures and functions, as H2 aliases to the Java
-- methods of stubs.sqlserver.Procedimentos (schema DBO).
CREATE ALIAS P_EST_NF_SAI_CANCELAMENTO FOR "stubs.sqlserver.Procedimentos.cancelarSaida";
CREATE ALIAS P_EST_NF_ENT_CANCELAMENTO FOR "stubs.sqlserver.Procedimentos.cancelarEntrada";
CREATE ALIAS P_ATUALIZA_SALDO_CONVENIADO FOR "stubs.sqlserver.Procedimentos.atualizaSaldoConveniado";
CREATE ALIAS GETDATE_FUSO_HORARIO FOR "stubs.sqlserver.Procedimentos.getdateFusoHorario";
CREATE ALIAS F_PAD_STRING FOR "stubs.sqlserver.Procedimentos.padString";
CREATE ALIAS UFD_VALIDACAO_IMPOSTO_ETAPAS FOR "stubs.sqlserver.Procedimentos.validacaoImpostoEtapas";
