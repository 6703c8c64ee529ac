package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.exception.ERPException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in of the Dravedor platform: a row of the table named by the record's class, its fields by
 * name in any case; RecId is the generated key.
 */
public abstract class DravedorRecord {

    private final Map<String, Object> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public void init() {
        fields.clear();
    }

    public void setFieldValue(String name, Object value) {
        fields.put(name, value);
    }

    public Object getFieldValue(String name) {
        return fields.get(name);
    }

    public long getRecId() {
        return ((Number) fields.get("RecId")).longValue();
    }

    public void insert() {
        doInsert();
    }

    public void doInsert() {
        Map<String, Object> values = valuesWithoutRecId();
        execute("insert into " + getClass().getSimpleName() + " (" + String.join(", ", values.keySet()) + ") values ("
                + String.join(", ", Collections.nCopies(values.size(), "?")) + ")", new ArrayList<>(values.values()));
    }

    public void update() {
        Map<String, Object> values = valuesWithoutRecId();
        List<Object> args = new ArrayList<>(values.values());
        args.add(getRecId());
        execute("update " + getClass().getSimpleName() + " set " + String.join(" = ?, ", values.keySet())
                + " = ? where RecId = ?", args);
    }

    public void doDelete() {
        execute("delete from " + getClass().getSimpleName() + " where RecId = ?", Collections.singletonList(getRecId()));
    }

    private Map<String, Object> valuesWithoutRecId() {
        Map<String, Object> values = new TreeMap<>(fields);
        values.remove("RecId");
        return values;
    }

    private void execute(String sql, List<Object> args) {
        try (PreparedStatement statement = DravedorSession.connection().prepareStatement(sql,
                Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < args.size(); i++) {
                statement.setObject(i + 1, args.get(i));
            }
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                if (keys.next()) {
                    fields.put("RecId", keys.getLong(1));
                }
            }
        } catch (SQLException e) {
            throw new ERPException(e.getMessage());
        }
    }
}
