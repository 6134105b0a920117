package com.sydadex.fastfield.data;

/**
 * One line of the rules debug list: what ran (Variable, FormRule, Block, Function, Action,
 * Condition), its text and whether it succeeded.
 */
public class RuleDebugItem {

    public String type;
    public String ruleDebugText;
    public boolean success;

    public RuleDebugItem(String type, String ruleDebugText, boolean success) {
        this.type = type;
        this.ruleDebugText = ruleDebugText;
        this.success = success;
    }
}
