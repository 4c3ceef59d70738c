/*
 * Validates space-separated tokens against either a list of allowed values or a regex, and can
 * optionally accept null or empty input. Each string is split on single spaces, and every token
 * must pass. The first failing token sets message and ends the check. Array input applies the same
 * check to each element.
 */
package com.lorlanix.restore.ngbackup.validation;

import com.lorlanix.common.util.StringUtil;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;

/**
 * This class is generic rule which can be used to execute simple rules
 * like expected values and regex check
 */

public class SimpleRule implements Rule {

    /**
     * When true, null or empty input passes without any further checks.
     */
    private boolean emptyAllowed;
    /**
     * Tokens are upper-cased before they are looked up here, so an entry containing lower-case
     * letters can never match.
     */
    private List<String> expectedValues;
    private boolean regexRule;
    private String regex;
    private Pattern regexCompiled;
    private String message;

    public SimpleRule(boolean emptyAllowed, List<String> expectedValues) {
        this.emptyAllowed = emptyAllowed;
        this.expectedValues = expectedValues;
    }

    /**
     * The regex is compiled when the rule is built, so an invalid pattern fails at construction.
     */
    public SimpleRule(boolean emptyAllowed, boolean regexRule, String regex){
        this.emptyAllowed = emptyAllowed;
        this.regexRule = regexRule;
        this.regex = regex;
        this.regexCompiled = Pattern.compile(regex);
    }

    public boolean execute(String inputValue) {
        if (regexRule && regexCompiled == null) {
            throw new RuntimeException("provide regex pattern");
        }
        if (!emptyAllowed && StringUtil.isNullOrEmpty(inputValue)) {
            message = "Empty value not allowed";
            return false;
        }
        if (!StringUtil.isNullOrEmpty(inputValue)) {
            // Example: "a b" with expectedValues [A, B] splits into a and b, upper-cases each, and
            // passes; "a c" fails on c.
            String[] inputValuesToValidate = inputValue.split(" ");
            if (CollectionUtils.isNotEmpty(expectedValues)) {
                for (String value : inputValuesToValidate) {
                    if (!expectedValues.contains(value.toUpperCase())) {
                        message = "'" + value + "' is not a valid value , valid values are :" + expectedValues;
                        return false;
                    }
                }
            } else {
                for (String value : inputValuesToValidate) {
                    if (regexRule) {
                        // String.matches requires the whole token to match, so the regex "[0-9]+"
                        // accepts 42 but rejects 42a.
                        if (!value.matches(regex)) {
                            message = "'" + value + "' is not a valid value. ";
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    public boolean execute(String[] inputValue) {
        if (regexRule && regexCompiled == null) {
            throw new RuntimeException("provide regex pattern");
        }
        if (inputValue == null || (inputValue != null && inputValue.length == 0)) {
            message = "Empty value not allowed";
            return false;
        }

        for (String value : inputValue) {
            if (!execute(value)) {
                return false;
            }
        }
        return true;
    }

    public String getMessage() {
        return message;
    }
}
