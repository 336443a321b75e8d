-- Principal database: the tables and columns that the DAOs in the build use.

CREATE TABLE RC_CLI (
    CD_EMP INT,
    CD_CLI INT,
    MARKETPLACE_ID VARCHAR(255)
);

CREATE TABLE EST_PED_VD_PAG (
    CD_EMP INT,
    CD_FILIAL INT,
    CD_PED INT,
    CD_ORC_PAG INT
);

CREATE TABLE TELE_ORC_EST_PED_VD (
    CD_EMP INT,
    CD_FILIAL INT,
    CD_PED INT,
    CD_ORC INT
);

CREATE TABLE TELE_ORC (
    CD_EMP INT,
    CD_FILIAL INT,
    CD_ORC INT,
    CD_CLI_PBM INT
);
