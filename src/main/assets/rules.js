// Field rule scripts. Before running, the form screen fills in, in the lines below, the section
// map (section key -> keys of its fields), the data (field key -> current value of the fields the
// rules read), the list numbers (field key -> summed numbers of the selected list items) and, at
// the end, one function per rule field; each function clears scriptResult, sets currentField and
// currentSection, runs the rule and returns actionResult().
// Rule actions are collected in scriptResult as a JSON array of {action, targetKey, value} that
// the form screen applies (RuleUtilities.performRuleAction).

var sectionFields = [$SECTION_FIELDS$][0] || {};
var data = [$CALC_DATA$][0] || {};
var calcNumbers = [$CALC_NUMBERS$][0] || {};

var scriptResult = '';
var currentField = '';
var currentSection = '';

function value(key) {
    var v = data[key];
    return (v === undefined || v === null) ? '' : v;
}

function valueNumber(key) {
    if (calcNumbers[key] !== undefined && calcNumbers[key] !== null) {
        return Number(calcNumbers[key]);
    }
    return valueAsNumber(key);
}

function valueAsNumber(key) {
    var v = value(key);
    if (v instanceof Array) {
        v = v.length > 0 ? v[0] : '';
    }
    var n = parseFloat(v);
    return isNaN(n) ? 0 : n;
}

function addAction(action, key, newValue) {
    var list = scriptResult ? JSON.parse(scriptResult) : [];
    var item = {action: action, targetKey: (key === undefined || key === null) ? currentField : String(key)};
    if (newValue !== undefined) {
        item.value = (newValue === null) ? null : String(newValue);
    }
    list.push(item);
    scriptResult = JSON.stringify(list);
}

function show(key) { addAction('show', key); }
function hide(key) { addAction('hide', key); }
function enable(key) { addAction('enable', key); }
function disable(key) { addAction('disable', key); }
function required(key) { addAction('required', key); }
function notRequired(key) { addAction('notrequired', key); }
function clearValue(key) { addAction('clear', key); }
function setValue(key, newValue) { addAction('setvalue', key, newValue); }
function setColor(key, color) { addAction(String(color).toLowerCase(), key); }

function showSection(key) { addAction('show', key === undefined ? currentSection : key); }
function hideSection(key) { addAction('hide', key === undefined ? currentSection : key); }

function actionResult() {
    return scriptResult;
}

$FIELD_RULES$
