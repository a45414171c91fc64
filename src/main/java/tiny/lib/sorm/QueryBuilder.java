/*
 * Fluent calls append clauses in order and return the builder, so calls chain; build() then walks
 * the list once into a token list and joins it with spaces. Neither build() nor its helpers change
 * the clauses, so build() can run repeatedly. groupDepth counts only groups opened through
 * groupStart(), and only closeOpenGroups() brings it back down.
 */
package tiny.lib.sorm;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a WHERE clause from a list of clauses. Values never enter the SQL text: each becomes a
 * "?" with its string form in Selection.selectionArgs, except that an equality or inequality
 * with null is written as IS NULL or IS NOT NULL. build() tolerates loose input: two
 * conditions in a row are joined with AND, connectives with nothing to join and empty groups are
 * dropped, and groups still open at the end are closed.
 */
public class QueryBuilder {

    /**
     * EQUALS, NOT_EQUALS and LIKE are conditions carrying a column and a value; the others are
     * structural and carry neither.
     */
    public enum Operator {
        EQUALS, NOT_EQUALS, LIKE, AND, OR, NOT, GROUP_START, GROUP_END
    }

    public static class Clause {
        public final Operator operator;
        public final String column;
        /**
         * Already in argument form. With EQUALS or NOT_EQUALS, null means a null test; with LIKE,
         * null is still bound as an argument.
         */
        public final String value;

        public Clause(Operator operator) {
            this(operator, null, null);
        }

        public Clause(Operator operator, String column, String value) {
            this.operator = operator;
            this.column = column;
            this.value = value;
        }
    }

    /**
     * The i-th "?" in selection takes selectionArgs[i], in clause order.
     */
    public static class Selection {
        public final String selection;
        public final String[] selectionArgs;

        public Selection(String selection, String[] selectionArgs) {
            this.selection = selection;
            this.selectionArgs = selectionArgs;
        }
    }

    public final List<Clause> clauses = new ArrayList<Clause>();
    public int groupDepth;

    public QueryBuilder where(String column, Object value) {
        // The value is converted here, so where("done", true) stores "1".
        clauses.add(new Clause(Operator.EQUALS, column, toSqlValue(value)));
        return this;
    }

    public QueryBuilder like(String column, String pattern) {
        clauses.add(new Clause(Operator.LIKE, column, pattern));
        return this;
    }

    public QueryBuilder and() {
        clauses.add(new Clause(Operator.AND));
        return this;
    }

    public QueryBuilder or() {
        clauses.add(new Clause(Operator.OR));
        return this;
    }

    public QueryBuilder groupStart() {
        clauses.add(new Clause(Operator.GROUP_START));
        groupDepth++;
        return this;
    }

    public QueryBuilder closeOpenGroups() {
        // Adds one GROUP_END per open group, leaving groupDepth at 0; two groupStart() calls give
        // two ends.
        for (; groupDepth > 0; groupDepth--)
            clauses.add(new Clause(Operator.GROUP_END));
        return this;
    }

    public Clause lastClause() {
        return clauses.isEmpty() ? null : clauses.get(clauses.size() - 1);
    }

    /**
     * The argument form of a value: null stays null, a Boolean becomes "1" or "0", anything else
     * its toString().
     */
    public static String toSqlValue(Object value) {
        if (value == null)
            return null;
        if (value instanceof Boolean)
            return ((Boolean) value) ? "1" : "0";
        return value.toString();
    }

    public Selection build() {
        List<String> parts = new ArrayList<String>();
        List<String> args = new ArrayList<String>();
        // Counts "(" tokens emitted in this build only, apart from groupDepth, so a GROUP_END
        // without a matching start is ignored.
        int depth = 0;
        for (Clause clause : clauses) {
            switch (clause.operator) {
                case AND:
                case OR:
                    String connective = clause.operator == Operator.AND ? "AND" : "OR";
                    // After an operand the connective is appended; after AND, OR or NOT it
                    // replaces that token, so the later one wins. At the start or right after "("
                    // it is dropped.
                    if (endsOperand(parts))
                        parts.add(connective);
                    else if (endsConnective(parts))
                        parts.set(parts.size() - 1, connective);
                    break;
                case NOT:
                    // A NOT following an operand gets an implicit AND, giving "a = ? AND NOT b =
                    // ?".
                    joinOperand(parts);
                    parts.add("NOT");
                    break;
                case GROUP_START:
                    joinOperand(parts);
                    parts.add("(");
                    depth++;
                    break;
                case GROUP_END:
                    if (depth > 0) {
                        closeGroup(parts);
                        depth--;
                    }
                    break;
                default:
                    joinOperand(parts);
                    // A null test adds no argument, which keeps the "?" count equal to the length
                    // of args.
                    if (clause.value == null && clause.operator != Operator.LIKE) {
                        parts.add(clause.column
                                + (clause.operator == Operator.EQUALS ? " IS NULL" : " IS NOT NULL"));
                        break;
                    }
                    String sign = clause.operator == Operator.EQUALS ? " = ?"
                            : clause.operator == Operator.NOT_EQUALS ? " <> ?" : " LIKE ?";
                    parts.add(clause.column + sign);
                    args.add(clause.value);
                    break;
            }
        }
        // Groups still open get their ")" here, after dangling connectives inside them are
        // trimmed.
        for (; depth > 0; depth--)
            closeGroup(parts);
        // where("a", 1).and() builds "a = ?" with args ["1"], because the trailing AND is removed.
        trimConnectives(parts);

        StringBuilder sb = new StringBuilder();
        String previous = null;
        for (String part : parts) {
            // No space after "(" or before ")", so a group reads "(a = ? OR b = ?)".
            if (previous != null && !"(".equals(previous) && !")".equals(part))
                sb.append(' ');
            sb.append(part);
            previous = part;
        }
        // With no clauses the selection text is empty and the args array has length 0.
        return new Selection(sb.toString(), args.toArray(new String[args.size()]));
    }

    private static String last(List<String> parts) {
        return parts.isEmpty() ? null : parts.get(parts.size() - 1);
    }

    private static boolean endsConnective(List<String> parts) {
        String last = last(parts);
        // NOT counts as a connective, so a trailing NOT is trimmed and a later AND or OR replaces
        // it.
        return "AND".equals(last) || "OR".equals(last) || "NOT".equals(last);
    }

    private static boolean endsOperand(List<String> parts) {
        // An operand is a condition or ")"; a "(" or a connective is not.
        return last(parts) != null && !"(".equals(last(parts)) && !endsConnective(parts);
    }

    private static void joinOperand(List<String> parts) {
        if (endsOperand(parts))
            parts.add("AND");
    }

    private static void trimConnectives(List<String> parts) {
        // Removes every trailing connective, not just the last.
        while (endsConnective(parts))
            parts.remove(parts.size() - 1);
    }

    /**
     * Trims dangling connectives first; if only "(" is left, the empty group is removed, so
     * groupStart(), and(), closeOpenGroups() emits nothing.
     */
    private static void closeGroup(List<String> parts) {
        trimConnectives(parts);
        if ("(".equals(last(parts)))
            parts.remove(parts.size() - 1);
        else
            parts.add(")");
    }
}
