/* Stand-in for the platform's query filter: one comparison of a property with a value. */
package kd.bos.orm.query;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** The column of a property of entity E in table t_E: bizctrlrange.id is fbizctrlrange. */
    public static String column(String property) {
        return "f" + property.trim().replaceAll("\\.id$", "").replace(".", "");
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The SQL condition, with the value as a parameter. */
    public String toSql() {
        return column(property) + " " + cp + " ?";
    }

    public Object getValue() {
        return value;
    }
}
