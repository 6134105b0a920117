/*
 * Matches a Variable whose getName() equals the given name exactly, case included; testing a
 * variable with a null name throws.
 */
package com.sydadex.fastfield.utility;

import com.sydadex.fastfield.fieldmodels.Variable;

import java.util.function.Predicate;

final class VariableNamePredicate implements Predicate<Variable> {
    private final String testVariableName;

    public VariableNamePredicate(String variableName) {
        this.testVariableName = variableName;
    }

    @Override
    public boolean test(Variable variable) {
        return variable.getName().equals(testVariableName);
    }
}
