/* Stand-in for the platform's query service: entity E is table t_E, rows keyed by the fields as written. */
package kd.bos.servicehelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /**
     * This stub turns each field into a column of table t_E by name alone, unlike the platform's
     * ORM, which resolves fields through the entity's metadata.
     */
    public static List<DynamicObject> query(String entityName, String selectFields, QFilter[] filters) {
        String[] fields = selectFields.split(",");
        StringBuilder sql = new StringBuilder("select ");
        for (int i = 0; i < fields.length; i++) {
            sql.append(i == 0 ? "" : ", ").append(QFilter.column(fields[i]));
        }
        sql.append(" from t_").append(entityName);
        for (int i = 0; i < filters.length; i++) {
            sql.append(i == 0 ? " where " : " and ").append(filters[i].toSql());
        }
        try (Connection connection = DB.getConnection(); PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            for (int i = 0; i < filters.length; i++) {
                statement.setObject(i + 1, filters[i].getValue());
            }
            List<DynamicObject> rows = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    DynamicObject row = new DynamicObject(entityName);
                    for (int i = 0; i < fields.length; i++) {
                        row.set(fields[i].trim(), resultSet.getObject(i + 1));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
