// Stand-in for the host server's directory search filter: a term on an attribute (a comparison,
// possibly negated) that the LDAP layer writes as an LDAP filter.
package com.lorlanix.cs.account;

public class EntrySearchFilter {

    private final Term term;

    public EntrySearchFilter(Term term) {
        this.term = term;
    }

    public Term getTerm() {
        return term;
    }

    /** A part of a filter. */
    public abstract static class Term {
        private final boolean negation;

        protected Term(boolean negation) {
            this.negation = negation;
        }

        public boolean isNegation() {
            return negation;
        }
    }

    /**
     * One comparison of an attribute with a value: eq, has (contains), startswith, endswith, ge, le,
     * gt or lt.
     */
    public static class Single extends Term {
        private final String lhs;
        private final String operator;
        private final String rhs;

        public Single(boolean negation, String lhs, String operator, String rhs) {
            super(negation);
            this.lhs = lhs;
            this.operator = operator;
            this.rhs = rhs;
        }

        public String getLhs() {
            return lhs;
        }

        public String getOperator() {
            return operator;
        }

        public String getRhs() {
            return rhs;
        }
    }
}
