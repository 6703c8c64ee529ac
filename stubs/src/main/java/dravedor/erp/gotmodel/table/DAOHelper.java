package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.exception.ERPException;
import dravedor.osclass.LoadClass;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** Stand-in of the Dravedor platform: runs a record query ("from ..." text) as SQL on the stand-in database. */
public class DAOHelper {

    public static DravedorRecord getUniqueRecord(Class<? extends DravedorRecord> type, String hql, Object[] args,
            boolean forUpdate) {
        List<DravedorRecord> records = query(type, "select * " + hql + (forUpdate ? " for update" : ""), args);
        return records.isEmpty() ? null : records.get(0);
    }

    public static DravedorRecord findByRecId(Class<? extends DravedorRecord> type, long recId, boolean forUpdate) {
        return getUniqueRecord(type, "from " + type.getSimpleName() + " where RecId = ?", new Object[] { recId },
                forUpdate);
    }

    public static List<DravedorRecord> findList(Class<? extends DravedorRecord> type, String hql) {
        return query(type, "select * " + (hql == null ? "from " + type.getSimpleName() : hql), new Object[0]);
    }

    private static List<DravedorRecord> query(Class<? extends DravedorRecord> type, String sql, Object[] args) {
        List<DravedorRecord> records = new ArrayList<>();
        try (PreparedStatement statement = DravedorSession.connection().prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                statement.setObject(i + 1, args[i]);
            }
            try (ResultSet rows = statement.executeQuery()) {
                ResultSetMetaData columns = rows.getMetaData();
                while (rows.next()) {
                    DravedorRecord record = LoadClass.NewInstance(type);
                    for (int c = 1; c <= columns.getColumnCount(); c++) {
                        record.setFieldValue(columns.getColumnLabel(c), rows.getObject(c));
                    }
                    records.add(record);
                }
            }
        } catch (SQLException e) {
            throw new ERPException(e.getMessage());
        }
        return records;
    }
}
