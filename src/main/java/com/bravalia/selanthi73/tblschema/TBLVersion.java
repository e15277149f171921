/*
 * Holds the version number of one synced table, or of the schema, together with a description of
 * the update. Every field has a getter and a setter, so a row can be read, its number raised and
 * then written back. The version is an int, so it compares numerically.
 */
package com.bravalia.selanthi73.tblschema;

/**
 * A row of the tblversion table: the version of one synced table, or of the database schema
 * (table name "dbschema").
 */
public class TBLVersion {

    /**
     * Compared as a number. A higher value means the table must be fetched again.
     */
    int versionNo;
    /**
     * Either a table's name or "dbschema" for the schema itself.
     */
    String tableName;
    String updateDesc;

    public TBLVersion(int versionNo, String tableName, String updateDesc) {
        this.versionNo = versionNo;
        this.tableName = tableName;
        this.updateDesc = updateDesc;
    }

    public int GetVersionNo() {
        return versionNo;
    }

    public void SetVersionNo(int versionNo) {
        this.versionNo = versionNo;
    }

    public String GetTableName() {
        return tableName;
    }

    public void SetTableName(String tableName) {
        this.tableName = tableName;
    }

    public String GetUpdateDesc() {
        return updateDesc;
    }

    public void SetUpdateDesc(String updateDesc) {
        this.updateDesc = updateDesc;
    }
}
