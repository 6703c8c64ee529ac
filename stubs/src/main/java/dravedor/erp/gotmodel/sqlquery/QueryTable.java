package dravedor.erp.gotmodel.sqlquery;

/** Stand-in of the Dravedor platform: a query of a data set, naming the table it reads. */
public class QueryTable {

    private String tableName;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
