/*
 * Applies a form's rules to its field models and their views. Field triggers, rule script results
 * and advanced form rule actions all end in performAction. That method changes a field's model
 * (hidden, enabled, required, value, colours) and then updates or re-renders its view, or it
 * applies the action to the fields of a section. Every condition goes through evaluateCondition,
 * which compares against the text that getValueStrings builds from a field. Field lookups try the
 * passed field map first and the form second. Each run appends RuleDebugItems to a list that
 * resetAllFormRules clears. The static helpers evaluate summary, alert and task-button triggers on
 * a Form that has no views.
 */
package com.sydadex.fastfield.utility;

import android.view.View;

import com.sydadex.fastfield.data.RuleDebugItem;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.ActionButtonsTrigger;
import com.sydadex.fastfield.fieldmodels.AdvancedFormRule;
import com.sydadex.fastfield.fieldmodels.Alert;
import com.sydadex.fastfield.fieldmodels.CommonForm;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.Page;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fieldmodels.SubForm;
import com.sydadex.fastfield.fieldmodels.SummaryItem;
import com.sydadex.fastfield.fieldmodels.SummarySection;
import com.sydadex.fastfield.fieldmodels.SummaryTrigger;
import com.sydadex.fastfield.fieldmodels.Trigger;
import com.sydadex.fastfield.fieldmodels.Variable;
import com.sydadex.fastfield.fields.FieldRefreshFilterListener;
import com.sydadex.fastfield.fields.FieldRefreshListener;
import com.sydadex.fastfield.fields.FieldRuleListener;
import com.sydadex.fastfield.rules.Action;
import com.sydadex.fastfield.rules.Condition;
import com.sydadex.fastfield.rules.ConditionBlock;
import com.sydadex.fastfield.variables.VariableConditionBlock;
import com.sydadex.fastfield.variables.VariableFunction;
import com.sydadex.fastfield.variables.VariableParameter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the rules of a form (or of one sub form item) against its rendered field views: field
 * triggers (fieldRules), the actions returned by field rule scripts (rules.js actionResult()),
 * advanced form rules with their condition blocks, and variables. The static helpers evaluate
 * summary triggers, alert triggers and the task button triggers on a form without views.
 */
public class RuleUtilities {

    private static final String TAG = "RuleUtilities";

    // Actions of triggers, rule scripts and advanced form rules.
    public static final String ACTION_SHOW = "show";
    public static final String ACTION_HIDE = "hide";
    public static final String ACTION_ENABLE = "enable";
    public static final String ACTION_DISABLE = "disable";
    public static final String ACTION_REQUIRED = "required";
    public static final String ACTION_NOT_REQUIRED = "notrequired";
    public static final String ACTION_CLEAR = "clear";
    /**
     * setvalue is the only action that uses a value. Triggers and form rule actions pass null, so
     * for them it empties the field.
     */
    public static final String ACTION_SET_VALUE = "setvalue";

    /**
     * A block whose match type is "any" matches on its first true condition. Any other match type,
     * null included, needs every condition to be true.
     */
    public static final String MATCH_ANY = "any";

    /**
     * Serves as the fallback for field lookups and as the form that rules run by name act on.
     */
    private final CommonForm mForm;
    /**
     * Keyed by field key and also by section key, so that section views can be shown and hidden.
     */
    private final LinkedHashMap<String, View> mFormFieldViews;
    private final LinkedHashMap<String, Field> mFields;
    private final LinkedHashMap<String, Section> mSections;
    private final List<Field> mTriggers;
    /**
     * Maps a rule name to the names of the rules that runFormRuleByName runs after it.
     */
    private final LinkedHashMap<String, List<String>> mAssociatedRules;
    private final List<AdvancedFormRule> mRules;
    private final List<Variable> mVariables;
    /**
     * Maps a variable name to the keys of the fields that show its value as text.
     */
    private final LinkedHashMap<String, List<String>> mVariablesConnectedToFields;
    /**
     * Maps a field key to the list picker fields whose choices are filtered by that field's value.
     */
    private final LinkedHashMap<String, List<Field>> mReferencedFilterFields;

    /**
     * Grows with every rule, condition, action and variable run until resetAllFormRules clears it.
     */
    private final List<RuleDebugItem> ruleDebugItems = new ArrayList<>();

    public RuleUtilities(CommonForm form, LinkedHashMap<String, View> formFieldViews, LinkedHashMap<String, Field> fields,
                         LinkedHashMap<String, Section> sections, List<Field> triggers,
                         LinkedHashMap<String, List<String>> associatedRules, List<AdvancedFormRule> rules,
                         List<Variable> variables, LinkedHashMap<String, List<String>> variablesConnectedToFields,
                         LinkedHashMap<String, List<Field>> referencedFilterFields) {
        mForm = form;
        // Null arguments become empty collections, so the rest of the class uses these fields
        // without null checks.
        mFormFieldViews = formFieldViews != null ? formFieldViews : new LinkedHashMap<>();
        mFields = fields != null ? fields : new LinkedHashMap<>();
        mSections = sections != null ? sections : new LinkedHashMap<>();
        mTriggers = triggers != null ? triggers : new ArrayList<>();
        mAssociatedRules = associatedRules != null ? associatedRules : new LinkedHashMap<>();
        mRules = rules != null ? rules : new ArrayList<>();
        mVariables = variables != null ? variables : new ArrayList<>();
        mVariablesConnectedToFields = variablesConnectedToFields != null ? variablesConnectedToFields : new LinkedHashMap<>();
        mReferencedFilterFields = referencedFilterFields != null ? referencedFilterFields : new LinkedHashMap<>();
    }

    // MARK: - Rule scripts

    /**
     * Applies the result of one rule script: the JSON array of {action, targetKey, value} that
     * rules.js actionResult() returns. A blank or unreadable result does nothing.
     */
    public void performRuleAction(String actionResult) {
        if (Utilities.stringIsBlank(actionResult)) {
            return;
        }
        try {
            JSONArray actions = new JSONArray(actionResult);
            for (int i = 0; i < actions.length(); i++) {
                // Entries that are not objects are skipped. A JSON null value gives a null value
                // rather than the text "null". For example,
                // [{"action":"setvalue","targetKey":"f1","value":"5"}] sets f1 to "5".
                JSONObject action = actions.optJSONObject(i);
                if (action != null) {
                    performAction(action.optString("action"), action.optString("targetKey"),
                            action.isNull("value") ? null : action.optString("value", null));
                }
            }
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError(TAG, "performRuleAction() : invalid rule result " + actionResult + ", " + ex.getMessage());
        }
    }

    // MARK: - Triggers

    /**
     * Runs the triggers of every trigger field; nothing happens while triggers are disabled.
     */
    public void performAllTriggers(boolean enableTriggers) {
        if (!enableTriggers) {
            return;
        }
        // Iterates over a copy, so changes to the trigger list during the pass do not disturb the
        // loop.
        for (Field field : new ArrayList<>(mTriggers)) {
            executeTrigger(field);
        }
    }

    /**
     * Evaluates each trigger of the field on its current value and applies the trigger's action to
     * its target keys, or its else-action when the condition does not hold.
     */
    public void executeTrigger(Field field) {
        if (field == null || field.getTriggers() == null) {
            return;
        }
        for (Trigger trigger : field.getTriggers()) {
            try {
                // The trigger's values are compared with every text form of the field's value; see
                // getValueStrings.
                boolean matched = evaluateCondition(trigger.getCondition(), trigger.getValues(), getValueStrings(field));
                String action = matched ? trigger.getAction() : trigger.getElseAction();
                // If the chosen branch has a blank action, nothing happens. For example, a trigger
                // without an else-action leaves its targets unchanged when the condition is false.
                if (!Utilities.stringIsBlank(action) && trigger.getTargetKeys() != null) {
                    for (String targetKey : trigger.getTargetKeys()) {
                        performAction(action, targetKey, null);
                    }
                }
            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError(TAG, "executeTrigger() : field " + field.getFieldKey() + ", " + ex.getMessage());
            }
        }
    }

    // MARK: - Advanced form rules

    public void resetAllFormRules() {
        resetAllFormRules(mForm);
    }

    /**
     * Marks every rule and variable as not executed and takes back the alerts that rule actions
     * had added to the form, so the next run starts again from the pre-actions.
     */
    public void resetAllFormRules(CommonForm form) {
        ruleDebugItems.clear();
        for (Variable variable : mVariables) {
            variable.setExecuted(false);
        }
        for (AdvancedFormRule rule : mRules) {
            rule.setExecuted(false);
            // Each rule's own field goes back to false along with the rule's executed flag.
            setRuleField(rule.getName(), false);
            if (form != null && rule.getConditionBlocks() != null) {
                for (ConditionBlock block : rule.getConditionBlocks()) {
                    if (block.getActions() == null) continue;
                    // Only the alerts of condition block actions are removed here. Alerts of
                    // pre-actions stay on the form.
                    for (Action action : block.getActions()) {
                        if (action.getAlerts() == null) continue;
                        for (Alert alert : action.getAlerts()) {
                            form.removeAlertResult(alert);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs every rule in list order. It does not follow mAssociatedRules, unlike
     * runFormRuleByName.
     */
    public void runAllFormRules(CommonForm form) {
        for (AdvancedFormRule rule : mRules) {
            runFormRule(rule, form);
        }
    }

    /**
     * Runs the named rule, then the rules that depend on it.
     */
    public void runFormRuleByName(String name) {
        runFormRuleByName(name, new HashSet<>());
    }

    /**
     * The running set holds the names on the current call path and stops cycles. If A lists B and
     * B lists A, running A runs B, and B's call for A returns at once. Names are removed on the
     * way out, so a rule reached by two different paths runs twice.
     */
    private void runFormRuleByName(String name, HashSet<String> running) {
        if (!running.add(name)) {
            return;
        }
        // Only the first rule with the name runs, and it acts on mForm rather than on a form
        // passed in.
        for (AdvancedFormRule rule : mRules) {
            if (rule.getName() != null && rule.getName().equals(name)) {
                runFormRule(rule, mForm);
                List<String> associated = mAssociatedRules.get(name);
                if (associated != null) {
                    for (String other : associated) {
                        if (!other.equals(name)) {
                            runFormRuleByName(other, running);
                        }
                    }
                }
                running.remove(name);
                return;
            }
        }
        // An unknown name runs nothing.
        running.remove(name);
    }

    /**
     * Applies the pre-actions, then the actions of the first condition block whose conditions
     * match. A matching block marks the rule executed and sets its form rule field to true.
     */
    private void runFormRule(AdvancedFormRule rule, CommonForm form) {
        try {
            ruleDebugItems.add(new RuleDebugItem(Field.FORMRULE, rule.getName(), true));
            if (rule.getPreActions() != null) {
                for (Action action : rule.getPreActions()) {
                    // Pre-actions always run, before any condition is checked, and they are logged
                    // as not successful.
                    performFormRuleAction(action, form, false);
                }
            }

            boolean matched = false;
            if (rule.getConditionBlocks() != null) {
                for (ConditionBlock block : rule.getConditionBlocks()) {
                    // Blocks are tried in order and only the first matching block acts. A block
                    // with no conditions always matches, so any later blocks never run.
                    boolean blockMatched = evaluateConditions(block.getMatchType(), block.getConditions());
                    ruleDebugItems.add(new RuleDebugItem(Field.CONDITION_BLOCK, block.getMatchType(), blockMatched));
                    if (blockMatched) {
                        if (block.getActions() != null) {
                            for (Action action : block.getActions()) {
                                performFormRuleAction(action, form, true);
                            }
                        }
                        matched = true;
                        break;
                    }
                }
            }
            // When no block matches, both the executed flag and the rule field become false.
            rule.setExecuted(matched);
            setRuleField(rule.getName(), matched);
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError(TAG, "runFormRule() : rule " + rule.getName() + ", " + ex.getMessage());
        }
    }

    private void performFormRuleAction(Action action, CommonForm form, boolean success) {
        ruleDebugItems.add(new RuleDebugItem(Field.ACTION, String.format("%s %s", action.getAction(),
                action.getTargetKeys() != null ? action.getTargetKeys() : ""), success));

        // A setnextformstatus action only replaces the status overrides, and only on a Form. Its
        // alerts and target keys are ignored.
        if (Action.SET_NEXT_FORM_STATUS.equalsIgnoreCase(action.getAction())) {
            if (form instanceof Form && action.getTargetFormStatuses() != null) {
                ((Form) form).setFormStatusOverrides(new HashSet<>(action.getTargetFormStatuses()));
            }
            return;
        }

        // Alerts are added for pre-actions as well as for matched block actions.
        if (action.getAlerts() != null && form != null) {
            for (Alert alert : action.getAlerts()) {
                form.addAlertResult(alert);
            }
        }

        if (action.getTargetKeys() != null) {
            for (String targetKey : action.getTargetKeys()) {
                performAction(action.getAction(), targetKey, null);
            }
        }
    }

    private void setRuleField(String name, boolean executed) {
        // If a field has the rule's name as its key, that field holds the rule's result as a
        // Boolean.
        Field ruleField = name != null ? mFields.get(name) : null;
        if (ruleField != null) {
            ruleField.setValue(executed);
        }
    }

    // MARK: - Variables

    public void runAllVariables() {
        // Variables run in list order. A parameter that reads a later variable's field sees the
        // value from that variable's previous run.
        for (Variable variable : mVariables) {
            runVariable(variable);
        }
    }

    public void runVariableByName(String name) {
        for (Variable variable : mVariables) {
            // Runs only the first variable with the name. Rules and other variables are not run
            // again afterwards.
            if (variable.getName() != null && variable.getName().equals(name)) {
                runVariable(variable);
                return;
            }
        }
    }

    /**
     * The variable takes the value of its initial function, then the value of the function of
     * the first condition block that matches. The value is stored in the variable's field and in
     * the Variable fields that show it.
     */
    private void runVariable(Variable variable) {
        try {
            ruleDebugItems.add(new RuleDebugItem(Field.VARIABLE, variable.getName(), true));
            // The value stays null when there is no initial function and no block with a function
            // matches.
            Object value = null;
            if (variable.getInitialFunction() != null) {
                value = evaluateFunction(variable.getInitialFunction(), variable.getDataType());
                ruleDebugItems.add(new RuleDebugItem(Field.FUNCTION, String.format("%s = %s", variable.getInitialFunction().getName(), value), false));
            }
            if (variable.getConditionBlocks() != null) {
                for (VariableConditionBlock block : variable.getConditionBlocks()) {
                    // The first matching block ends the search. If that block has no function, the
                    // value from the initial function is kept.
                    boolean matched = evaluateConditions(block.getMatchType(), block.getConditions());
                    ruleDebugItems.add(new RuleDebugItem(Field.CONDITION_BLOCK, block.getMatchType(), matched));
                    if (matched) {
                        if (block.getConditionFunction() != null) {
                            value = evaluateFunction(block.getConditionFunction(), variable.getDataType());
                            ruleDebugItems.add(new RuleDebugItem(Field.FUNCTION, String.format("%s = %s", block.getConditionFunction().getName(), value), true));
                        }
                        break;
                    }
                }
            }

            Field variableField = mFields.get(variable.getName());
            if (variableField != null) {
                // The variable's own field keeps the raw result (Double, Boolean or String) and is
                // not re-rendered.
                variableField.setValue(value);
            }
            List<String> connectedFields = mVariablesConnectedToFields.get(variable.getName());
            if (connectedFields != null) {
                for (String fieldKey : connectedFields) {
                    Field field = mFields.get(fieldKey);
                    if (field != null) {
                        // Connected fields get text. For example, a sum of 5 is stored as "5.0".
                        field.setValue(value == null ? null : String.valueOf(value));
                        refreshView(field);
                    }
                }
            }
            variable.setExecuted(true);
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError(TAG, "runVariable() : variable " + variable.getName() + ", " + ex.getMessage());
        }
    }

    /**
     * sum/add, subtract, multiply, divide, average, min, max and count work on the numbers of the
     * parameters; concat joins their text; any other name (set, value) gives the first parameter.
     * Boolean variables get "true"/"false".
     */
    private Object evaluateFunction(VariableFunction function, String dataType) {
        // One entry per parameter, nulls included. count and concat skip nulls; the default case
        // may return one.
        List<String> values = new ArrayList<>();
        if (function.getParameters() != null) {
            for (VariableParameter parameter : function.getParameters()) {
                values.add(getParameterValue(parameter));
            }
        }

        // Function names match without case. A null name falls to the default case.
        String name = function.getName() == null ? "" : function.getName().toLowerCase();
        Object result;
        switch (name) {
            case "sum":
            case "add":
            case "subtract":
            case "multiply":
            case "divide":
            case "average":
            case "min":
            case "max": {
                // The total stays null until the first number arrives, and text that is not a
                // number is skipped. For example, subtract over "10", "x", "3" gives 7.0.
                Double total = null;
                int count = 0;
                for (String v : values) {
                    Double d = toDouble(v);
                    if (d == null) continue;
                    count++;
                    if (total == null) {
                        total = d;
                    } else if (name.equals("subtract")) {
                        total -= d;
                    } else if (name.equals("multiply")) {
                        total *= d;
                    } else if (name.equals("divide")) {
                        // Division by zero sets the total to null and leaves the loop, so the
                        // result is null. For example, divide over 10, 0, 5 gives null.
                        total = d == 0 ? null : total / d;
                        if (total == null) break;
                    } else if (name.equals("min")) {
                        total = Math.min(total, d);
                    } else if (name.equals("max")) {
                        total = Math.max(total, d);
                    } else {
                        total += d;
                    }
                }
                // count here counts only the numeric values. For example, average over "2", "x",
                // "4" gives 6 / 2 = 3.0.
                if (total != null && name.equals("average") && count > 0) {
                    total = total / count;
                }
                result = total;
                break;
            }
            case "count": {
                int count = 0;
                for (String v : values) {
                    if (!Utilities.stringIsBlank(v)) count++;
                }
                // Counts every non-blank value, numbers or not, and returns the count as a Double.
                result = (double) count;
                break;
            }
            case "concat": {
                StringBuilder builder = new StringBuilder();
                for (String v : values) {
                    if (v != null) builder.append(v);
                }
                result = builder.toString();
                break;
            }
            default:
                result = values.isEmpty() ? null : values.get(0);
        }

        if (Field.VAR_BOOLEAN.equalsIgnoreCase(dataType)) {
            // Boolean variables get true for "true", "yes" or a non-zero number. A null result
            // gives false.
            return result != null && isTrue(String.valueOf(result));
        }
        return result;
    }

    /**
     * A constant gives its value; a field gives its value, or its yes/no/na score when the
     * parameter has one.
     */
    private String getParameterValue(VariableParameter parameter) {
        // A constant parameter returns its value text unchanged, without scores.
        if (Field.CONSTANT.equalsIgnoreCase(parameter.getType())) {
            return parameter.getValue();
        }
        // Any other parameter type treats its value as a field key. An unknown key gives null.
        Field field = getField(parameter.getValue());
        if (field == null) {
            return null;
        }
        List<String> strings = getValueStrings(field);
        String value = strings.isEmpty() ? null : strings.get(0);
        if (value != null) {
            // Scores are looked up for the first value string only, and the matching ignores case.
            if (!Utilities.stringIsBlank(parameter.getYesScore()) && (value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true"))) {
                return parameter.getYesScore();
            }
            if (!Utilities.stringIsBlank(parameter.getNoScore()) && (value.equalsIgnoreCase("no") || value.equalsIgnoreCase("false"))) {
                return parameter.getNoScore();
            }
            if (!Utilities.stringIsBlank(parameter.getNaScore()) && value.equalsIgnoreCase("na")) {
                return parameter.getNaScore();
            }
        }
        // Because getValueStrings adds both the name and the value of a list item, an item named
        // "A" with value "2" gives ["A","2"]. "A" is not a number, so "A" is returned. Selections
        // "2" and "3" give "5.0".
        if (strings.size() > 1) {
            // Several list selections: their numbers are added when they all are numbers.
            double total = 0;
            for (String s : strings) {
                Double d = toDouble(s);
                if (d == null) return value;
                total += d;
            }
            return String.valueOf(total);
        }
        return value;
    }

    // MARK: - Conditions

    private boolean evaluateConditions(String matchType, List<Condition> conditions) {
        // A missing or empty condition list counts as a match, for both match types.
        if (conditions == null || conditions.isEmpty()) {
            return true;
        }
        boolean any = MATCH_ANY.equalsIgnoreCase(matchType);
        for (Condition condition : conditions) {
            List<String> keyValues;
            // For a constant key, the key text itself is compared with the values.
            if (condition.getKeyType() == Condition.KeyType.CONSTANT) {
                keyValues = new ArrayList<>();
                keyValues.add(condition.getKey());
            } else {
                keyValues = getValueStrings(getField(condition.getKey()));
            }
            boolean result = evaluateCondition(condition.getCondition(), condition.getValues(), keyValues);
            ruleDebugItems.add(new RuleDebugItem(Field.CONDITION, String.format("%s %s %s", condition.getKey(), condition.getCondition(),
                    condition.getValues() != null ? condition.getValues() : ""), result));
            // Returns early on the first true condition for "any" and on the first false condition
            // for "all". After the loop, "any" gives false and "all" gives true.
            if (any && result) return true;
            if (!any && !result) return false;
        }
        return !any;
    }

    /**
     * equals: a value of the field is one of the values (or both are empty); notequals: the
     * opposite; containsall: every value is among the field's values; containsany: some value is;
     * notcontains: none is. Text compares without case, numbers by their value.
     */
    static boolean evaluateCondition(String condition, List<String> values, List<String> fieldValues) {
        if (condition == null) {
            return false;
        }
        // Null values are treated as an empty list.
        List<String> targets = values != null ? values : new ArrayList<>();
        switch (condition.toLowerCase()) {
            case Field.EQUALS:
                // A field with no value, or only blank values, equals an empty list of values. For
                // example, no value against [""] is true.
                return matchesAny(targets, fieldValues) || (isEmpty(fieldValues) && isEmpty(targets));
            case Field.NOT_EQUALS:
                return !(matchesAny(targets, fieldValues) || (isEmpty(fieldValues) && isEmpty(targets)));
            case Field.CONTAINS_ALL:
                for (String target : targets) {
                    if (!contains(fieldValues, target)) return false;
                }
                // containsall with no values is false, even though the loop finds nothing missing.
                return !targets.isEmpty();
            case Field.CONTAINS_ANY:
                return matchesAny(targets, fieldValues);
            case Field.NOT_CONTAINS:
                return !matchesAny(targets, fieldValues);
            // An unknown condition is false, so a trigger with an unknown condition takes its
            // else-action.
            default:
                return false;
        }
    }

    /**
     * A list holding only null or blank strings counts as empty.
     */
    private static boolean isEmpty(List<String> list) {
        if (list == null) return true;
        for (String s : list) {
            if (!Utilities.stringIsBlank(s)) return false;
        }
        return true;
    }

    private static boolean matchesAny(List<String> targets, List<String> fieldValues) {
        for (String target : targets) {
            if (contains(fieldValues, target)) return true;
        }
        return false;
    }

    private static boolean contains(List<String> fieldValues, String target) {
        if (fieldValues == null || target == null) return false;
        for (String value : fieldValues) {
            if (sameValue(value, target)) return true;
        }
        return false;
    }

    private static boolean sameValue(String a, String b) {
        if (a == null || b == null) return false;
        // Text matches after trimming and without case, so "abc" matches " ABC". Otherwise both
        // sides are compared as numbers, so "5" matches "5.00".
        if (a.trim().equalsIgnoreCase(b.trim())) return true;
        Double da = toDouble(a);
        Double db = toDouble(b);
        return da != null && db != null && da.doubleValue() == db.doubleValue();
    }

    private static Double toDouble(String value) {
        if (Utilities.stringIsBlank(value)) return null;
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static boolean isTrue(String value) {
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes")) return true;
        Double d = toDouble(value);
        // "0" and "no" give false. "2.5" gives true.
        return d != null && d != 0;
    }

    /**
     * The field's value as text: one entry per selected list item (its name and its value), the
     * text of any other value, nothing for no value.
     */
    static List<String> getValueStrings(Field field) {
        List<String> strings = new ArrayList<>();
        if (field == null || field.getValue() == null) {
            return strings;
        }
        Object value = field.getValue();
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                // A list item counts as both its name and its value; the value is added only when
                // it differs from the name. So an item named "Red" with value "R" gives
                // ["Red","R"], and a condition on either matches.
                if (item instanceof DataSource) {
                    DataSource ds = (DataSource) item;
                    if (ds.getName() != null) strings.add(ds.getName());
                    if (ds.getValue() != null && !ds.getValue().equals(ds.getName())) strings.add(ds.getValue());
                } else if (item != null) {
                    strings.add(String.valueOf(item));
                }
            }
        } else {
            // Any other value becomes one string. For example, a Boolean rule field gives "true"
            // or "false".
            strings.add(String.valueOf(value));
        }
        return strings;
    }

    // MARK: - Actions on fields and sections

    /**
     * Applies one action to a field key, or to every field of a section key: show, hide, enable,
     * disable, required, notrequired, clear, setvalue, or an alert colour (success, info, warning,
     * error, none).
     */
    private void performAction(String action, String targetKey, String value) {
        if (Utilities.stringIsBlank(action) || Utilities.stringIsBlank(targetKey)) {
            return;
        }
        // The action is trimmed and lower-cased before it is compared. The target key is used
        // exactly as given.
        String act = action.trim().toLowerCase();
        // The key is looked up as a field first and then as a section. A key that is neither is
        // ignored without a log entry.
        Field field = getField(targetKey);
        if (field == null) {
            Section section = getSectionBySectionKey(targetKey);
            if (section != null) {
                performSectionAction(act, section);
            }
            return;
        }

        View view = mFormFieldViews.get(field.getFieldKey());
        switch (act) {
            case ACTION_SHOW:
            case ACTION_HIDE:
                field.setHidden(act.equals(ACTION_HIDE));
                if (view != null) {
                    // The view stays gone while the field's section is hidden, even after a show
                    // action on the field.
                    view.setVisibility(field.isHidden() || field.isSectionHidden() ? View.GONE : View.VISIBLE);
                }
                break;
            case ACTION_ENABLE:
            case ACTION_DISABLE:
                field.setEnabled(act.equals(ACTION_ENABLE));
                // Only views that implement FieldRuleListener are updated. The model changes in
                // every case.
                if (view instanceof FieldRuleListener) {
                    ((FieldRuleListener) view).setEnabled(field.getEnabled());
                }
                break;
            case ACTION_REQUIRED:
            case ACTION_NOT_REQUIRED:
                field.setRequired(act.equals(ACTION_REQUIRED));
                refreshView(field);
                break;
            case ACTION_CLEAR:
                field.setValue(null);
                if (view instanceof FieldRuleListener) {
                    ((FieldRuleListener) view).clearValue();
                }
                refreshView(field);
                refreshFilteredFields(field);
                break;
            case ACTION_SET_VALUE:
                // For list pickers the text is converted with Field.convertListValueToDataSource.
                // Other fields store the text unchanged.
                if (field.getFieldType() == FieldType.LIST_PICKER || field.getFieldType() == FieldType.GLOBAL_LIST_PICKER
                        || field.getFieldType() == FieldType.LOOKUP_LIST_PICKER) {
                    field.setValue(value == null ? null : Field.convertListValueToDataSource(field, value));
                } else {
                    field.setValue(value);
                }
                refreshView(field);
                // After clear and setvalue, the pickers filtered by this field are also
                // re-rendered with its new value.
                refreshFilteredFields(field);
                break;
            default:
                // Any other action is taken as an alert colour name. A name that is not a colour
                // is only logged.
                AlertColor color = AlertColor.getColor(act);
                if (color != null) {
                    field.setBgColor(color.getBgColor());
                    field.setFontColor(color.getFontColor());
                    refreshView(field);
                } else {
                    Utilities.logInfo(TAG, "performAction() : unknown action " + action);
                }
        }
    }

    private void performSectionAction(String act, Section section) {
        switch (act) {
            case ACTION_SHOW:
            case ACTION_HIDE:
                section.setHidden(act.equals(ACTION_HIDE));
                View sectionView = mFormFieldViews.get(section.getSectionKey());
                if (sectionView != null) {
                    sectionView.setVisibility(section.isHidden() ? View.GONE : View.VISIBLE);
                }
                // Each field view is shown only when both the section and the field are shown.
                for (Field field : section.getField()) {
                    View view = mFormFieldViews.get(field.getFieldKey());
                    if (view != null) {
                        view.setVisibility(section.isHidden() || field.isHidden() ? View.GONE : View.VISIBLE);
                    }
                }
                break;
            default:
                AlertColor color = AlertColor.getColor(act);
                if (color != null) {
                    for (Field field : section.getField()) {
                        field.setBgColor(color.getBgColor());
                        field.setFontColor(color.getFontColor());
                        refreshView(field);
                    }
                } else {
                    // Any other action is applied to each field of the section with a null value.
                    // So setvalue on a section empties its fields.
                    for (Field field : section.getField()) {
                        performAction(act, field.getFieldKey(), null);
                    }
                }
        }
    }

    private void refreshView(Field field) {
        View view = mFormFieldViews.get(field.getFieldKey());
        if (view instanceof FieldRefreshListener) {
            ((FieldRefreshListener) view).render(field);
        }
    }

    /**
     * Re-renders the list pickers that are filtered by this field with its new value.
     */
    private void refreshFilteredFields(Field field) {
        // Only fields listed under this field's key are re-rendered, and only when their views
        // implement FieldRefreshFilterListener.
        List<Field> filtered = mReferencedFilterFields.get(field.getFieldKey());
        if (filtered == null) {
            return;
        }
        for (Field filteredField : filtered) {
            View view = mFormFieldViews.get(filteredField.getFieldKey());
            if (view instanceof FieldRefreshFilterListener) {
                ((FieldRefreshFilterListener) view).render(filteredField, field.getFilteredValue());
            }
        }
    }

    private Field getField(String key) {
        if (key == null) return null;
        Field field = mFields.get(key);
        if (field == null && mForm != null) {
            // Keys missing from the field map are looked up on the form.
            field = mForm.getField(key);
        }
        return field;
    }

    public Section getSectionBySectionKey(String sectionKey) {
        return sectionKey == null ? null : mSections.get(sectionKey);
    }

    public List<RuleDebugItem> getRuleDebugItems() {
        // Returns the live list, which later runs and resets change.
        return ruleDebugItems;
    }

    // MARK: - Summary, alerts and task buttons (no views)

    /**
     * The summary of the form: per section, the fields whose summary trigger holds, with the
     * fields they include; sub form items give nested sections.
     */
    public static List<SummarySection> fireAllSummaryRulesForForm(Form form) {
        List<SummarySection> summarySections = new ArrayList<>();
        if (form == null || form.getPage() == null) {
            return summarySections;
        }
        for (Page page : form.getPage()) {
            for (Section section : page.getSection()) {
                // The repeated copies of a repeatable section each become their own summary
                // section, after the original.
                addSummarySection(summarySections, section, form, null, 0);
                if (section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section repeatingSection : section.getRepeatingSections()) {
                        addSummarySection(summarySections, repeatingSection, form, null, 0);
                    }
                }
            }
        }
        return summarySections;
    }

    /**
     * Calls itself for the sections of sub form items, passing the sub form field's key and the
     * item's number.
     */
    private static void addSummarySection(List<SummarySection> summarySections, Section section, Form form,
                                          String containingSubFormKey, int subFormInstanceNumber) {
        SummarySection summarySection = new SummarySection();
        summarySection.setSectionKey(section.getSectionKey());
        summarySection.setRepeatAppend(section.getAppended());
        summarySection.setContainingSubFormKey(containingSubFormKey);

        for (Field field : section.getField()) {
            SummaryTrigger trigger = field.getSummaryTrigger();
            if (trigger != null && evaluateCondition(trigger.getCondition(), trigger.getValues(), getValueStrings(field))) {
                SummaryItem item = new SummaryItem();
                item.setTriggerFieldKey(field.getFieldKey());
                item.setTriggerFieldName(field.getFieldName());
                item.setTriggerFieldValue(field.getValue());
                item.setTriggerFieldType(field.getFieldType());
                item.setAppended(section.getAppended());
                if (containingSubFormKey != null) {
                    item.setContainingSubFormFieldKey(containingSubFormKey);
                    item.setSubFormInstanceNumber(subFormInstanceNumber);
                }
                if (trigger.getIncludeFields() != null) {
                    for (String includeKey : trigger.getIncludeFields()) {
                        Field includeField = null;
                        for (Field sectionField : section.getField()) {
                            // The loop does not stop at the first match, so the last field with
                            // the key wins. Outside this section, include fields are looked up on
                            // the form only at the top level; inside sub forms they are dropped.
                            if (sectionField.getFieldKey().equals(includeKey)) includeField = sectionField;
                        }
                        if (includeField == null && containingSubFormKey == null) includeField = form.getField(includeKey);
                        if (includeField != null) item.addIncludeItem(includeField);
                    }
                }
                summarySection.addSummaryItem(item);
            }

            if (field.getFieldType() == FieldType.SUB_FORM_PICKER && field.getSubformPages() != null) {
                // Numbering starts at 1 and also counts null items, so each number follows the
                // item's position in the list.
                int instance = 0;
                for (SubForm subForm : field.getSubformPages()) {
                    instance++;
                    if (subForm == null || subForm.getSection() == null) continue;
                    List<SummarySection> subFormSections = new ArrayList<>();
                    for (Section subFormSection : subForm.getSection()) {
                        addSummarySection(subFormSections, subFormSection, form, field.getFieldKey(), instance);
                    }
                    for (SummarySection subFormSummarySection : subFormSections) {
                        summarySection.addSubformSummarySection(subFormSummarySection);
                    }
                }
            }
        }

        // Sections with no items and no nested sub form sections are left out.
        if (!summarySection.getSummaryItems().isEmpty()
                || (summarySection.getSubFormSummarySections() != null && !summarySection.getSubFormSummarySections().isEmpty())) {
            summarySections.add(summarySection);
        }
    }

    /**
     * Adds to the list the alerts of every field trigger whose condition holds, and takes out
     * those whose condition does not (alerts are the same when their codes are).
     */
    public static void performAllAlertTriggers(Form form, List<Alert> alertList) {
        if (form == null || alertList == null) {
            return;
        }
        // Covers every field in the form's field map, whether or not it is visible.
        for (Field field : form.getFieldMap().values()) {
            if (field.getTriggers() == null) continue;
            for (Trigger trigger : field.getTriggers()) {
                // Triggers without alerts are skipped and do not change the list.
                if (trigger.getActionAlerts() == null || trigger.getActionAlerts().isEmpty()) continue;
                boolean matched = evaluateCondition(trigger.getCondition(), trigger.getValues(), getValueStrings(field));
                for (Alert alert : trigger.getActionAlerts()) {
                    Iterator<Alert> iterator = alertList.iterator();
                    boolean present = false;
                    while (iterator.hasNext()) {
                        Alert existing = iterator.next();
                        // Codes match without case. An existing alert with a null code never
                        // matches. A false condition removes every alert with the code, including
                        // ones added for other triggers.
                        if (existing.getCode() != null && existing.getCode().equalsIgnoreCase(alert.getCode())) {
                            if (matched) {
                                present = true;
                            } else {
                                iterator.remove();
                            }
                        }
                    }
                    // A matched alert is added only when no alert with its code is already in the
                    // list.
                    if (matched && !present) {
                        alertList.add(alert);
                    }
                }
            }
        }
    }

    /**
     * The alerts as JSON, or null when there are none.
     */
    public static JSONArray generateAlertJson(List<Alert> alertList) {
        // No alerts give null rather than an empty array.
        if (alertList == null || alertList.isEmpty()) {
            return null;
        }
        JSONArray jsonArray = new JSONArray();
        for (Alert alert : alertList) {
            jsonArray.put(alert.toJson());
        }
        return jsonArray;
    }

    /**
     * Whether the field's task (action) buttons show: only when the field has them, and when its
     * action buttons trigger, if it has one, holds for its current value.
     */
    public static boolean evaluateActionButtonsDisplay(Field field, Map<String, Field> fieldMap) {
        if (field == null || !field.isShowActionButtons()) {
            return false;
        }
        ActionButtonsTrigger trigger = field.getActionButtonsTrigger();
        // A field with buttons but no trigger, or with a blank condition, always shows them.
        if (trigger == null || Utilities.stringIsBlank(trigger.getCondition())) {
            return true;
        }
        // The current value comes from the field map when the key is present there, and otherwise
        // from the field passed in.
        Field current = fieldMap != null && fieldMap.get(field.getFieldKey()) != null ? fieldMap.get(field.getFieldKey()) : field;
        return evaluateCondition(trigger.getCondition(), trigger.getValues(), getValueStrings(current));
    }
}
