package com.sydadex.fastfield.data;

/**
 * One line of the rule debug list. type is Variable, FormRule, Block, Function, Action or
 * Condition; success tells whether that step matched or ran.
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
